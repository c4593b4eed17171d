/*
 * Runs a three-step sign-up and sign-in form against a remote web service. First, a valid
 * identifier enables a request for a code, and the code in the reply is saved to preferences. When
 * the typed code matches that saved code, the name, surname, key and key-confirmation fields
 * unlock. Registration posts the form, and a successful reply leads to a login request. The login
 * reply either ends the activity with a message or saves the session values and opens PdsActivity.
 * Text watchers fill the shared campos and campovalido arrays, which actualizarBotones, the
 * confirmation dialogs and the request bodies all read.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Actividad que propociona mecanismos para el alta, modificación e inicio de sesión en Pago Digital SMS
 */

public class PdsRegistroActivity extends AppCompatActivity
{

    /**
     * Trimmed text of the six inputs, by index: 0 identifier, 1 received code, 2 names, 3
     * surnames, 4 key, 5 key confirmation. Dialogs and request bodies read these values rather
     * than the views, so a field's text reaches the server only after its watcher has run.
     */
    private final String[] campos={"","","","","","",};
    /**
     * Validity flags kept parallel to campos, one per index. The register button is enabled only
     * while all six are true. Each watcher rewrites its own entry on every change.
     */
    private final boolean[] campovalido={false,false,false,false,false ,false};
    private FrameLayout ad_container;
    private AdView ad_view;
    private SharedPreferences prefs;
    private SharedPreferences cfgprefs;
    private TextInputEditText pd_primer_campo;
    private Button pd_bt_solicitar_codigo;
    private TextInputEditText pd_segundo_campo;
    private TextInputEditText pd_tercer_campo;
    private TextInputEditText pd_cuarto_campo;
    private TextInputLayout pd_cga_campoIdentificacion;
    private TextInputEditText pd_quinto_campo;
    private TextInputLayout pd_cga_campoClaveSms;
    private TextInputEditText pd_sexto_campo;
    private Button pd_bt_registrar;
    private Button pd_bt_limpiar;
    /**
     * Read once in onCreate and not refreshed afterwards. It is set as the Crashlytics user id and
     * sent in both the registration and the login bodies.
     */
    private String id_guardado="";
    /**
     * Holds the most recently built request. Each of the three response handlers sets it back to
     * null when a reply arrives.
     */
    private StringRequest jobrequest=null;
    /**
     * True when the launching intent carries the external-call extra. It suppresses the ads and is
     * forwarded unchanged to PdsActivity after a successful login.
     */
    private boolean acividad_iniciada_externamente;
    /**
     * Registered during field initialization, before onCreate runs. It is used to start the update
     * link, the store link and PdsActivity.
     */
    protected final ActivityLauncher lanzador = ActivityLauncher.register(this);
    /**
     * Alias of this, used by the lambdas and the dialog builders.
     */
    private final Context context=this;

    /*
     * @param Bundle bundle
     * Método para inicializar los campos de texto y widgets
     * Método para inicializar valores en componentes
     * Método para asociar listeners a componentes
     */
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_pds_registro);
        // Two preference files are used. prefs holds form progress (identifier, code and key
        // entries) and the session values saved after login. cfgprefs is only read for the
        // http/https selector.
        prefs =getSharedPreferences(getString(R.string.nombre_preferencias_forma), Context.MODE_PRIVATE);
        cfgprefs =getSharedPreferences(getString(R.string.nombre_preferencias_configuracion),Context.MODE_PRIVATE);
        id_guardado=prefs.getString(getString(R.string.tag_secure_id),getString(R.string.valor_id_por_defecto));
        // Defaults to false when the extra is absent, so a normal launch shows ads.
        acividad_iniciada_externamente=getIntent().getBooleanExtra(getString(R.string.actividad_llamada_externamente_extra),false);
        FirebaseCrashlytics crashlytics=FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(id_guardado);
        pd_primer_campo=findViewById(R.id.pd_primer_campo);
        pd_bt_solicitar_codigo=findViewById(R.id.pd_bt_solicitar_codigo);
        pd_segundo_campo=findViewById(R.id.pd_segundo_campo);
        pd_tercer_campo=findViewById(R.id.pd_tercer_campo);
        pd_cuarto_campo=findViewById(R.id.pd_cuarto_campo);
        pd_cga_campoIdentificacion=findViewById(R.id.pd_cga_campoIdentificacion);
        pd_quinto_campo=findViewById(R.id.pd_quinto_campo);
        pd_cga_campoClaveSms=findViewById(R.id.pd_cga_campoClaveSms);
        pd_sexto_campo=findViewById(R.id.pd_sexto_campo);
        pd_bt_registrar=findViewById(R.id.pd_bt_registrar);
        pd_bt_limpiar=findViewById(R.id.pd_bt_limpiar);
        // The identifier watcher enables the request-code button only while AppUtils.validateField
        // accepts the trimmed text. It then recomputes the register and clear buttons.
        pd_primer_campo.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count)
            {
                campos[0]=cs.toString().trim();
                campovalido[0]=AppUtils.validateField(getString(R.string.campo_identificacion),campos[0]);
                pd_bt_solicitar_codigo.setEnabled(campovalido[0]);
                actualizarBotones();
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
        });
        // Returning true consumes the long press, so the field's default long-press action does
        // not run. The same is done for every input below.
        pd_primer_campo.setOnLongClickListener( v -> {
            return true;
        });
        pd_bt_solicitar_codigo.setOnClickListener( v -> {
            AppUtils.hideKeyboard(this);
            // The confirmation message is formatted with the current identifier. Only the positive
            // button sends the code request; cancel just closes the dialog.
            AppUtils.buildConfirmDialogWithMessage(context,R.string.titulo_mensajeconfirmacionregistros,getString(R.string.mensajeenvio_codigo,campos[0]))
                    .setNegativeButton(R.string.texto_boton_params_cancelar,null)
                    .setPositiveButton(R.string.texto_boton_params_continuar,(dialogInterface, i) -> {
                        solicitarCodigo(dialogInterface,i);
                    })
                    .show();
        });
        // The code watcher compares the typed code against the code saved by
        // procesarRespuestaJSONcodigosms. If nothing was saved, the codigo_no_registrado resource
        // is used as the comparison value. For example, with a saved code of 4821, typing 482
        // leaves the flag false; the final 1 makes it true and unlocks the form.
        pd_segundo_campo.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count)
            {
                campos[1]=cs.toString().trim();
                String codebuffer=prefs.getString(getString(R.string.forma_codigo),getString(R.string.codigo_no_registrado));
                campovalido[1]=campos[1].equals(codebuffer);
                // On a match, the identifier, code and request button are locked so the verified
                // identifier cannot change. The remaining four fields are enabled and focus moves
                // to the names field. A later edit only clears the flag: nothing here relocks the
                // form, and only the clear button re-enables the identifier.
                if(campovalido[1])
                {
                    pd_primer_campo.setEnabled(false);
                    pd_segundo_campo.setEnabled(false);
                    pd_bt_solicitar_codigo.setEnabled(false);
                    pd_tercer_campo.setEnabled(true);
                    pd_cuarto_campo.setEnabled(true);
                    pd_quinto_campo.setEnabled(true);
                    pd_sexto_campo.setEnabled(true);
                    pd_tercer_campo.requestFocus();
                }
                actualizarBotones();
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
        });
        pd_segundo_campo.setOnLongClickListener( v -> {
            return true;
        });
        pd_tercer_campo.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count)
            {
                campos[2]=cs.toString().trim();
                // Names are validated under the forma_atributo_nombres field name. The same
                // resource key names the attribute in the registration body.
                campovalido[2]=AppUtils.validateField(getString(R.string.forma_atributo_nombres),campos[2]);
                actualizarBotones();
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
        });
        pd_tercer_campo.setOnLongClickListener( v -> {
            return true;
        });
        pd_cuarto_campo.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count)
            {
                campos[3]=cs.toString().trim();
                // Surnames are validated under their own field name. The flag feeds only the
                // register button.
                campovalido[3]=AppUtils.validateField(getString(R.string.nombre_campo_apellidos_form),campos[3]);
                actualizarBotones();
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
        });
        pd_cuarto_campo.setOnLongClickListener( v -> {
            return true;
        });
        // The key and confirmation watchers both call validarCampos, because the confirmation
        // depends on both values. Editing the key therefore re-checks the confirmation too.
        pd_quinto_campo.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count)
            {
                campos[4]=cs.toString().trim();
                validarCampos();
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
        });
        pd_quinto_campo.setOnLongClickListener( v -> {
            return true;
        });
        pd_sexto_campo.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count)
            {
                campos[5]=cs.toString().trim();
                validarCampos();
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
        });
        pd_sexto_campo.setOnLongClickListener( v -> {
            return true;
        });
        pd_bt_registrar.setOnClickListener( v -> {
            AppUtils.hideKeyboard(this);
            // The message receives names, surnames, identifier and key, in that order, as format
            // arguments. Accepting sends the registration through reintentarRegistro.
            AppUtils.buildConfirmDialogWithMessage(context,R.string.titulo_mensajeconfirmacionregistros,getString(R.string.mensajeenvio_datos_registro,campos[2],campos[3],campos[0],campos[4]))
                    .setNegativeButton(R.string.texto_boton_params_cancelar,null)
                    .setPositiveButton(R.string.texto_boton_params_continuar,(dialogInterface, i) -> {
                        reintentarRegistro(dialogInterface,i);
                    })
                    .show();
        });
        // The arrays are reset first. Each setText call then fires its watcher, which recomputes
        // its own entry from the now-empty text. Only the identifier and code enablement are set
        // here.
        pd_bt_limpiar.setOnClickListener( v -> {
            Arrays.fill(campos,"");
            Arrays.fill(campovalido,false);
            pd_primer_campo.setText("");
            pd_segundo_campo.setText("");
            pd_tercer_campo.setText("");
            pd_cuarto_campo.setText("");
            pd_quinto_campo.setText("");
            pd_sexto_campo.setText("");
            pd_primer_campo.setEnabled(true);
            pd_segundo_campo.setEnabled(false);
            // The stored identifier, code and key entries are removed, so reopening the activity
            // does not restore this form.
            prefs.edit().remove(getString(R.string.forma_identificacion)).remove(getString(R.string.forma_codigo)).remove(getString(R.string.forma_clave)).apply();
            actualizarBotones();
            pd_primer_campo.requestFocus();
        });
        // Restores the identifier from forma_identificacion and the second field from forma_clave.
        // Because setText fires the watchers, a restored value matching the stored code unlocks
        // the rest of the form at once.
        pd_primer_campo.setText(prefs.getString(getString(R.string.forma_identificacion),""));
        pd_segundo_campo.setText(prefs.getString(getString(R.string.forma_clave),""));
        inicializarPublicidad();
        // The result stays RESULT_CANCELED unless the login reply reaches the valid-session
        // branch, which sets RESULT_OK before finishing.
        setResult(RESULT_CANCELED);

    }

    /*
     * Método para iniciar servicios de admob
     */
    private void inicializarPublicidad()
    {
        ad_container=findViewById(R.id.ad_container);
        // The AdView is created in both branches, but it is only loaded when the activity was
        // launched normally.
        ad_view=new AdView(this);
        if(acividad_iniciada_externamente)
        {
            // When launched externally, the ad SDK is neither initialized nor configured, and the
            // container is removed from layout.
            ad_container.setVisibility(View.GONE);
        }else
            {
                MobileAds.initialize(this);
                RequestConfiguration configuration=new RequestConfiguration.Builder().setTestDeviceIds(Collections.singletonList("ABCDEF012345")).build();
                MobileAds.setRequestConfiguration(configuration);
                // post defers the banner load to a later pass of the UI thread, once the container
                // is in the view hierarchy. getWindowManager is passed along to
                // AppUtils.loadBannerAd.
                ad_container.post(() -> {
                    AppUtils.loadBannerAd(context,getWindowManager(),ad_container,ad_view,R.string.codigo_anuncio_container_banner_pago_digital_sms);
                });
            }
    }

    /*
     * Método para verificar si los campos del formulario de registro de usuario son válidos
     */
    private void validarCampos()
    {
        // The key and its confirmation are checked under the same field name. The confirmation
        // must also equal the key. For example, key 123456 with confirmation 123455 sets
        // campovalido[5] to false.
        campovalido[4]= AppUtils.validateField(getString(R.string.nombre_campo_claveSms_form),campos[4]);
        campovalido[5]= AppUtils.validateField(getString(R.string.nombre_campo_claveSms_form),campos[5]) && campos[5].equals(campos[4]);
        // Errors appear only for non-empty text, so blank fields are never marked. The key's error
        // is shown on the layout held in pd_cga_campoIdentificacion. The confirmation's error is
        // shown on pd_cga_campoClaveSms.
        if( !campos[4].isEmpty() && !campovalido[4] )
        {
            pd_cga_campoIdentificacion.setError(getString(R.string.clave_debe_tener_6_digitos));
            pd_cga_campoIdentificacion.setErrorEnabled(true);
        }else{
                pd_cga_campoIdentificacion.setErrorEnabled(false);
            }
        if( !campos[5].isEmpty() && ( !campovalido[5] || !campos[5].equals(campos[4]) ))
        {
            pd_cga_campoClaveSms.setError(getString(R.string.confirmacion_clave_incorrecta));
            pd_cga_campoClaveSms.setErrorEnabled(true);
        }else{
                pd_cga_campoClaveSms.setErrorEnabled(false);
            }
        actualizarBotones();
    }

    /*
     * Método para acualizar la visibilidad y estado de ctivación de algunos botones del formulario
     */
    private void actualizarBotones()
    {
        // Logical AND over all six flags: a single false entry keeps registration disabled.
        boolean botoneah=true;
        for(boolean b:campovalido)
        {
            botoneah=botoneah && b;
        }
        pd_bt_registrar.setEnabled(botoneah);
        // El botón de limpiar solo se oculta cuando todos los campos están vacíos
        boolean vacio=true;
        // The watchers store trimmed text, so a field holding only spaces counts as empty and does
        // not make the clear button visible.
        for(String s:campos)
        {
            vacio=vacio && s.isEmpty();
        }
        pd_bt_limpiar.setVisibility(vacio?View.GONE:View.VISIBLE);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_formularioregistro, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item shows an explanatory dialog. super is still called and its result returned
        // for every item, including this one.
        if(item.getItemId() == R.id.action_info)
        {
            AppUtils.buildConfirmDialog(context, R.string.titulo_ventana_pds, R.string.mensaje_ventana_pds)
                    .setPositiveButton(R.string.texto_boton_params_aceptar,null)
                    .show();
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * @param DialogInterface di
     * @param int which
     * Método que permite finalizar la ejecución de la actividad
     */
    private void finalizarTareas(DialogInterface di, int which)
    {
        // The dialog parameters exist only to match the button-callback shape. The activity
        // finishes with whatever result was last set, RESULT_CANCELED in these paths.
        finish();
    }

    private void abrirEnlace(DialogInterface dialogInterface, int i)
    {
        // Opens the update link through the launcher, then finishes at once without waiting for
        // the launched screen.
        lanzador.launch(new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.enlace_actualizacion))));
        finish();
    }

    private void abrirTienda(DialogInterface dialogInterface, int i)
    {
        // Same as abrirEnlace, but for the store link.
        lanzador.launch(new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.enlace_tienda))));
        finish();
    }

    private void finalizarTareasSiAceptar(DialogInterface di, int which)
    {
        finish();
    }

    private void reiniciarSesionSiAceptar(DialogInterface dialogInterface, int i)
    {
        // Retries the full login request, which builds a new progress dialog and a new queue.
        solicitarInicioSesion();
    }

    /*
     * @param String jstr
     * Método que gestiona la respuesta del WebService de inicio de sesión
     * La respuesta positiva puede indicar que la sesión está ocupada, que no se permiten varios dispositivos,
     * que el usuario es nuevo, que la sesión no es válida o que la sesión puede iniciarse
     */
    private void procesarRespuestaJSONCuentaPDS(AlertDialog _d, String jstr)
    {
        // The raw reply is logged before parsing.
        Log.d("JSONSTR",jstr);
        jobrequest=null;
        // Starts at 500, so a reply whose response code cannot be read falls into the error dialog
        // with an empty message.
        int responsecode=500;
        String nombre="";
        String apellidos="";
        String sesion="";
        // These defaults are saved only in the valid-session branch. If a later key in that branch
        // is missing, parsing stops and the remaining defaults are stored. For example, a missing
        // intentos entry leaves 1 and 10000 for the last two values.
        String seguridad="0";
        String tiempoborrado="0";
        String txbancacontactos="";
        String txbancasincontactos="";
        String msgcontactos="";
        String msgsincontactos="";
        boolean balanceoculto=false;
        boolean mostrarayuda=true;
        boolean bnhnune=true;
        int intentosestrellas=1;
        int logbuffest=10000;
        String mensaje="";
        boolean sesion_ocupada=false;
        boolean permitir_varios=false;
        boolean usuario_nuevo=false;
        boolean sesion_valida=false;
        try
        {
            JSONObject jo=new JSONObject(jstr);
            responsecode=jo.getInt(getString(R.string.tag_jobj_response_code));
            if(responsecode==200)
            {
                // Every 200 reply clears the session flag first. Only the full valid-session path
                // sets it back to true.
                prefs.edit().putBoolean(getString(R.string.sesion_iniciada),false).apply();
                nombre=jo.getString(getString(R.string.forma_atributo_nombres));
                apellidos=jo.getString(getString(R.string.forma_atributo_apellidos));
                sesion=jo.getString(getString(R.string.status_attr_usuario));
                // The status attribute is itself a JSON string and is parsed a second time. The
                // raw string is later forwarded to PdsActivity as an extra.
                JSONObject joses=new JSONObject(sesion);
                // Checks run in a fixed order: occupied, multiple devices allowed, new user,
                // session valid. Each failing step reads only the server message, and later flags
                // keep their false defaults.
                sesion_ocupada=joses.getInt(getString(R.string.status_sesion_usuario_atributo_ocupado))==1;
                if(sesion_ocupada)
                {
                    mensaje=joses.getString(getString(R.string.tag_jobj_mensaje));
                }else
                    {
                        permitir_varios=joses.getInt(getString(R.string.status_sesion_atributo_permitirvarios))==1;
                        if(permitir_varios)
                        {
                            usuario_nuevo=joses.getInt(getString(R.string.status_sesion_atributo_usuarionuevo))==1;
                            if(usuario_nuevo)
                            {
                                mensaje=joses.getString(getString(R.string.tag_jobj_mensaje));
                            }else
                                {
                                    sesion_valida=joses.getInt(getString(R.string.status_sesion_atributo_valida))==1;
                                    if(sesion_valida)
                                    {
                                        seguridad=joses.getString(getString(R.string.activa_pds_seguridad));
                                        balanceoculto=joses.getInt(getString(R.string.status_atributo_balance_oculto))==1;
                                        tiempoborrado=joses.getString(getString(R.string.status_atributo_tiempo_borrado));
                                        txbancacontactos=joses.getString(getString(R.string.msg_adquiere_token_con_contactos));
                                        txbancasincontactos=joses.getString(getString(R.string.msg_adquiere_token_sin_contactos));
                                        msgcontactos=joses.getString(getString(R.string.msg_cancelar_adquisicion_con_contactos));
                                        msgsincontactos=joses.getString(getString(R.string.msg_cancelar_adquisicion_sin_contactos));
                                        mostrarayuda=joses.getInt(getString(R.string.status_atributo_mostrar_ayuda))==1;
                                        bnhnune=joses.getInt(getString(R.string.status_banancuentasnohabilitadasnousuernuevo))==1;
                                        intentosestrellas=joses.getInt(getString(R.string.status_intentos_estrellas));
                                        logbuffest=joses.getInt(getString(R.string.status_atributo_log_bf));
                                    }else
                                        {
                                            mensaje=joses.getString(getString(R.string.tag_jobj_mensaje));
                                        }
                                }
                        }else
                            {
                                mensaje=joses.getString(getString(R.string.tag_jobj_mensaje));
                            }
                    }

            }else
                {
                    mensaje=jo.getString(getString(R.string.tag_jobj_mensaje));
                }
        }catch(JSONException e)
            {
                e.printStackTrace();
            }
        if(_d.isShowing())
        {
            _d.dismiss();
        }
        // The dialogs mirror the parse order. Because unparsed flags stay false, the first step
        // that failed decides the dialog. For example, a 200 reply whose status cannot be parsed
        // shows the informational dialog with an empty message and then finishes.
        if(responsecode==200)
        {
            if(sesion_ocupada)
            {
                AppUtils.buildConfirmDialogWithMessage(context,R.string.titulo_sesion_ocupada,mensaje)
                        .setPositiveButton(R.string.texto_boton_params_entendido,(dialogInterface, i) -> {
                            finalizarTareas(dialogInterface,i);
                        })
                        .show();
            }else if(!permitir_varios)
            {
                AppUtils.buildConfirmDialogWithMessage(context,R.string.titulo_mensajeinformativo,mensaje)
                        .setPositiveButton(R.string.texto_boton_params_aceptar,(dialogInterface, i) -> {
                            finalizarTareas(dialogInterface,i);
                        })
                        .show();
            }else if(usuario_nuevo)
            {
                // There is no cancel button: both the update and store choices open a link and
                // finish the activity.
                AppUtils.buildConfirmDialogWithMessage(context,R.string.titulo_mensajeinformativo,mensaje)
                        .setNeutralButton(R.string.texto_boton_params_actualizar,(dialogInterface, i) -> {
                            abrirEnlace(dialogInterface,i);
                        })
                        .setPositiveButton(R.string.texto_boton_params_tienda,(dialogInterface, i) -> {
                            abrirTienda(dialogInterface,i);
                        })
                        .show();
            }else if(!sesion_valida)
            {
                AppUtils.buildConfirmDialogWithMessage(context,R.string.titulo_mensajeerror,mensaje)
                        .setPositiveButton(R.string.texto_boton_params_aceptar,(dialogInterface, i) -> {
                            finalizarTareasSiAceptar(dialogInterface,i);
                        })
                        .show();
            }else
                {
                    // apply updates the in-memory preferences immediately, so PdsActivity can read
                    // these values when it starts. The identifier saved is the one typed in this
                    // form, campos[0], not a value from the reply.
                    prefs.edit()
                            .putBoolean(getString(R.string.sesion_iniciada),true)
                            .putString(getString(R.string.forma_nombres),nombre)
                            .putString(getString(R.string.forma_apellidos),apellidos)
                            .putString(getString(R.string.sesion_identificacion),campos[0])
                            .putString(getString(R.string.forma_activa_pds_seguridad),seguridad)
                            .putString(getString(R.string.forma_tiempo_borrado),tiempoborrado)
                            .putString(getString(R.string.memo_mensaje_compartir_con_contactos),txbancacontactos)
                            .putString(getString(R.string.memo_mensaje_compartir_sin_contactos),txbancasincontactos)
                            .putString(getString(R.string.memo_mensaje_activar_con_contactos),msgcontactos)
                            .putString(getString(R.string.memo_mensaje_activar_sin_contactos),msgsincontactos)
                            .putBoolean(getString(R.string.mostrar_ayuda),mostrarayuda)
                            .putBoolean(getString(R.string.bnhnune),bnhnune)
                            .putInt(getString(R.string.intentos_estrellas_contrasena),intentosestrellas)
                            .putInt(getString(R.string.forma_atributo_log_bf),logbuffest)
                            .apply();
                    // Launches the next screen, marks the result OK and finishes, so this form
                    // does not remain in the back stack.
                    Intent intende=new Intent(context,PdsActivity.class);
                    intende.putExtra(getString(R.string.actividad_llamada_externamente_extra),acividad_iniciada_externamente);
                    intende.putExtra(getString(R.string.balance_ocultodevuelto),balanceoculto);
                    intende.putExtra(getString(R.string.extra_sesion_usuario),sesion);
                    lanzador.launch(intende);
                    setResult(RESULT_OK);
                    finish();
                }
        }else
            {
                // Non-200 replies and unreadable replies offer either a full retry of the login or
                // a plain cancel.
                AppUtils.buildConfirmDialogWithMessage(context,R.string.titulo_mensajeinformativo_ah_ocurrido_un_error,mensaje)
                        .setNegativeButton(R.string.texto_boton_params_cancelar,null)
                        .setPositiveButton(R.string.texto_boton_params_reintentar_envio,(dialogInterface, i) -> {
                            reiniciarSesionSiAceptar(dialogInterface,i);
                        })
                        .show();
            }
    }

    private void reiniciarSesionSiError(DialogInterface dialogInterface, int i)
    {
        solicitarInicioSesion();
    }

    /*
     * @param VolleyError volleyError
     * Método que muestra un mensaje de error cuando se detecta una falla de conexión al probar iniciar sesión en /PDS
     */
    private void mostrarErrorInicioSesionPDS(AlertDialog _d, VolleyError volleyError)
    {
        // The progress dialog is dismissed before the error dialog appears. NetworkErrorMessage
        // turns the Volley error into the message text.
        if(_d.isShowing())
        {
            _d.dismiss();
        }
        AppUtils.buildConfirmDialogWithMessage(context,R.string.titulo_mensajeinformativo_ah_ocurrido_un_error,new NetworkErrorMessage(volleyError).toString())
                .setNegativeButton(R.string.texto_boton_params_cancelar,null)
                .setPositiveButton(R.string.texto_boton_params_reintentar_envio,(dialogInterface, i) -> {
                    reiniciarSesionSiError(dialogInterface,i);
                })
                .show();
    }

    /*
     * Método para solicitar remotamente al WebService /PDS para iniciar una sesión
     */
    private void solicitarInicioSesion()
    {
        // The progress dialog is non-cancelable, so it stays up until the success or error handler
        // dismisses it.
        View v= getLayoutInflater().inflate(R.layout.diaogo_progreso_circular_borrado,(ViewGroup) findViewById(R.id.cpb_progress_container));
        AlertDialog ad=new AlertDialog.Builder(context)
                .setView(v)
                .setCancelable(false)
                .show();
        // A transparent window background leaves only the inflated progress layout visible.
        if(ad.getWindow() != null)
        {
            ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The selector defaults to true, meaning the https address. When it is false, the same
        // address is passed through NetworkErrorMessage.toHttp.
        String url=cfgprefs.getBoolean(getString(R.string.valor_selector_https),true)?"https://servicios.example/wspds/iniciarSesion":NetworkErrorMessage.toHttp("https://servicios.example/wspds/iniciarSesion");
        // Both callbacks receive the progress dialog so they can dismiss it. Success goes to the
        // JSON handler and failure to the error dialog.
        jobrequest=new StringRequest(Request.Method.POST, url, _s -> procesarRespuestaJSONCuentaPDS(ad,_s), volleyError -> mostrarErrorInicioSesionPDS(ad,volleyError) ){
            @Override
            protected Map getParams()
            {
                // Volley sends these entries as the form-encoded POST body. The identifier and key
                // come from campos[0] and campos[4]. Device fields are upper-cased, except the OS
                // release.
                Map boddy=new HashMap();
                boddy.put(getString(R.string.tag_version_pds),AppUtils.getAppIdentifier());
                boddy.put(getString(R.string.api_key_campo_json),AppUtils.getKeyString());
                boddy.put(getString(R.string.valor_packagename),getPackageName());
                boddy.put(getString(R.string.tag_id_unica_dispositivo),prefs.getString(getString(R.string.tag_id_unica_dispositivo),""));
                boddy.put(getString(R.string.campo_identificacion),campos[0]);
                boddy.put(getString(R.string.campo_clave_sms),campos[4]);
                boddy.put(getString(R.string.activa_pds_seguridad),getString(R.string.valor_activa_pds_seguridad));
                boddy.put(getString(R.string.tag_secure_id),id_guardado);
                boddy.put(getString(R.string.ccode),Integer.toString(170));
                boddy.put(getString(R.string.tag_manufacturer),Build.MANUFACTURER.toUpperCase());
                boddy.put(getString(R.string.tag_brand),Build.BRAND.toUpperCase());
                boddy.put(getString(R.string.tag_model),Build.MODEL.toUpperCase());
                boddy.put(getString(R.string.tag_os_version),Build.VERSION.RELEASE);
                return boddy;
            }
        };
        // A 60000 ms timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        jobrequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Each call builds its own queue with a 1 MiB disk cache in the app's cache directory. The
        // finished listener is added before the request, so the queue is sure to stop once this
        // request ends.
        Cache cache = new DiskBasedCache(this.getCacheDir(), 1024*1024);
        Network network = new BasicNetwork(new HurlStack());
        RequestQueue mRequestQueue = new RequestQueue(cache, network);
        mRequestQueue.start();
        mRequestQueue.addRequestFinishedListener(q -> mRequestQueue.stop());
        mRequestQueue.add(jobrequest);
    }

    /*
     * Método para iniciar sesión en PDS
     */
    private void iniciarSesionPDS(DialogInterface di, int which)
    {
        // Called after a successful registration. It logs in with the identifier and key still
        // held in campos.
        solicitarInicioSesion();
    }

    private void reiniciarSolicitudCodigoSiFalla(DialogInterface dialogInterface, int i)
    {
        // Retries the code request directly, skipping the confirmation dialog.
        solicitarCodigo2();
    }

    /*
     * @param VolleyError volleyError
     * Método que muestra un mensaje de error cuando se detecta una falla de conexión al probar solicitar un código en /PDS
     */
    private void mostrarErrorSolicitarCodigo(AlertDialog _d, VolleyError volleyError)
    {
        // Dismisses the progress dialog, then offers a retry of the code request or a plain
        // cancel.
        if(_d.isShowing())
        {
            _d.dismiss();
        }
        AppUtils.buildConfirmDialogWithMessage(context,R.string.titulo_mensajeinformativo_ah_ocurrido_un_error,new NetworkErrorMessage(volleyError).toString())
                .setNegativeButton(R.string.texto_boton_params_cancelar,null)
                .setPositiveButton(R.string.texto_boton_params_reintentar_envio,(dialogInterface, i) -> {
                    reiniciarSolicitudCodigoSiFalla(dialogInterface,i);
                })
                .show();
    }

    /*
     * @param String jstr
     * Método que gestiona la respuesta del WebService de registro del usuario
     */
    private void procesarRespuestaJSONRegistro(AlertDialog _d, String jstr)
    {
        // Reads the response code and message. A missing message after a readable code leaves the
        // message empty but keeps the code.
        Log.d("JSONSTR",jstr);
        jobrequest=null;
        int responsecode=500;
        String mensaje="";
        try
        {
            JSONObject jo=new JSONObject(jstr);
            responsecode=jo.getInt(getString(R.string.tag_jobj_response_code));
            mensaje=jo.getString(getString(R.string.tag_jobj_mensaje));
        }catch(JSONException e)
            {
                e.printStackTrace();
            }
        if(_d.isShowing())
        {
            _d.dismiss();
        }
        // On success the stored identifier, code and key entries are cleared, so the form will not
        // be restored on the next launch. Accepting the dialog moves straight on to login.
        if(responsecode==200)
        {
            prefs.edit()
                    .remove(getString(R.string.forma_identificacion))
                    .remove(getString(R.string.forma_codigo))
                    .remove(getString(R.string.forma_clave))
                    .apply();
            AppUtils.buildConfirmDialogWithMessage(context,R.string.titulo_mensajeregistroexitoso,mensaje)
                    .setPositiveButton(R.string.texto_boton_params_aceptar,(dialogInterface, i) -> {
                        iniciarSesionPDS(dialogInterface,i);
                    })
                    .show();
        }else
            {
                AppUtils.buildConfirmDialogWithMessage(context,R.string.titulo_mensajeinformativo_ah_ocurrido_un_error,mensaje)
                        .setNegativeButton(R.string.texto_boton_params_cancelar,null)
                        .setPositiveButton(R.string.texto_boton_params_reintentar_envio,(dialogInterface, i) -> {
                            // A failed registration can be resent, with the same campos values,
                            // from this dialog.
                            reintentarRegistro(dialogInterface,i);
                        })
                        .show();
            }
    }

    private void reintentarRegistro(DialogInterface dialogInterface, int i)
    {
        // Shared entry point for the confirmation dialog and both failure dialogs, so every path
        // resends the current form.
        comunicacionWSPDSRegistro();
    }

    /*
     * @param VolleyError volleyError
     * Método que muestra un mensaje de error cuando se detecta una falla de conexión al probar enviar los datos en /PDS
     */
    private void mostrarErrorWSRegistro(AlertDialog _d, VolleyError volleyError)
    {
        // Connection failures get the same retry choice as server-side rejections.
        if(_d.isShowing())
        {
            _d.dismiss();
        }
        AppUtils.buildConfirmDialogWithMessage(context,R.string.titulo_mensajeinformativo_ah_ocurrido_un_error,new NetworkErrorMessage(volleyError).toString())
                .setNegativeButton(R.string.texto_boton_params_cancelar,null)
                .setPositiveButton(R.string.texto_boton_params_reintentar_envio,(dialogInterface, i) -> {
                    reintentarRegistro(dialogInterface,i);
                })
                .show();
    }

    /*
     * Para mandar a llamar al WebService de registro del usuario
     */
    private void comunicacionWSPDSRegistro()
    {
        // Follows the same dialog, URL and queue pattern as solicitarInicioSesion. Only the
        // address and body differ.
        View v= getLayoutInflater().inflate(R.layout.diaogo_progreso_circular_borrado,(ViewGroup) findViewById(R.id.cpb_progress_container));
        AlertDialog ad=new AlertDialog.Builder(context)
                .setView(v)
                .setCancelable(false)
                .show();
        if(ad.getWindow() != null)
        {
            ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        String url=cfgprefs.getBoolean(getString(R.string.valor_selector_https),true)?"https://servicios.example/wspds/registro2":NetworkErrorMessage.toHttp("https://servicios.example/wspds/registro2");
        jobrequest=new StringRequest(Request.Method.POST, url, _s -> procesarRespuestaJSONRegistro(ad,_s), volleyError -> mostrarErrorWSRegistro(ad,volleyError) ){
            @Override
            protected Map getParams()
            {
                // The body carries identifier, names, surnames and key. The confirmation in
                // campos[5] is checked only on the device and is not sent.
                Map boddy=new HashMap();
                boddy.put(getString(R.string.tag_version_pds),AppUtils.getAppIdentifier());
                boddy.put(getString(R.string.api_key_campo_json),AppUtils.getKeyString());
                boddy.put(getString(R.string.valor_packagename),getPackageName());
                boddy.put(getString(R.string.tag_id_unica_dispositivo),prefs.getString(getString(R.string.tag_id_unica_dispositivo),""));
                boddy.put(getString(R.string.tag_secure_id),id_guardado);
                boddy.put(getString(R.string.campo_identificacion),campos[0]);
                boddy.put(getString(R.string.forma_atributo_nombres),campos[2]);
                boddy.put(getString(R.string.forma_atributo_apellidos),campos[3]);
                boddy.put(getString(R.string.campo_clave_sms),campos[4]);
                boddy.put(getString(R.string.tag_manufacturer),Build.MANUFACTURER.toUpperCase());
                boddy.put(getString(R.string.tag_brand),Build.BRAND.toUpperCase());
                boddy.put(getString(R.string.tag_model),Build.MODEL.toUpperCase());
                boddy.put(getString(R.string.tag_os_version),Build.VERSION.RELEASE);
                return boddy;
            }
        };
        jobrequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Cache cache = new DiskBasedCache(this.getCacheDir(), 1024*1024);
        Network network = new BasicNetwork(new HurlStack());
        RequestQueue mRequestQueue = new RequestQueue(cache, network);
        mRequestQueue.start();
        mRequestQueue.addRequestFinishedListener(q -> mRequestQueue.stop());
        mRequestQueue.add(jobrequest);
    }

    /*
     * Para solicitar un código de registro al WebService /PDS
     */
    private void solicitarCodigo2()
    {
        // Same dialog, URL and queue pattern again. The body holds only the app identification
        // fields and the identifier.
        View v= getLayoutInflater().inflate(R.layout.diaogo_progreso_circular_borrado,(ViewGroup) findViewById(R.id.cpb_progress_container));
        AlertDialog ad=new AlertDialog.Builder(context)
                .setView(v)
                .setCancelable(false)
                .show();
        if(ad.getWindow() != null)
        {
            ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        String url=cfgprefs.getBoolean(getString(R.string.valor_selector_https),true)?"https://servicios.example/wspds/solicitarCodigo":NetworkErrorMessage.toHttp("https://servicios.example/wspds/solicitarCodigo");
        jobrequest=new StringRequest(Request.Method.POST, url, _s -> procesarRespuestaJSONcodigosms(ad,_s), volleyError -> mostrarErrorSolicitarCodigo(ad,volleyError) ){
            @Override
            protected Map getParams()
            {
                Map boddy=new HashMap();
                boddy.put(getString(R.string.tag_version_pds),AppUtils.getAppIdentifier());
                boddy.put(getString(R.string.api_key_campo_json),AppUtils.getKeyString());
                boddy.put(getString(R.string.valor_packagename),getPackageName());
                boddy.put(getString(R.string.campo_identificacion),campos[0]);
                return boddy;
            }
        };
        jobrequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Cache cache = new DiskBasedCache(this.getCacheDir(), 1024*1024);
        Network network = new BasicNetwork(new HurlStack());
        RequestQueue mRequestQueue = new RequestQueue(cache, network);
        mRequestQueue.start();
        mRequestQueue.addRequestFinishedListener(q -> mRequestQueue.stop());
        mRequestQueue.add(jobrequest);
    }

    private void focusEnSegundoCampo(DialogInterface di, int which)
    {
        // Enables the code field, which the clear button turns off, and moves focus to it so the
        // user can type the received code.
        pd_segundo_campo.setEnabled(true);
        pd_segundo_campo.requestFocus();
    }

    /*
     * @param String jstr
     * Método que gestiona la respuesta del WebService de solicitud de código
     * Si la respuesta es positiva se guardan la identificación y el código recibido
     */
    private void procesarRespuestaJSONcodigosms(AlertDialog _d, String jstr)
    {
        // The code attribute is read only when the response code is 200. If it is missing, parsing
        // stops with code and message still empty while the response code stays 200.
        Log.d("JSONSTR",jstr);
        jobrequest=null;
        int responsecode=500;
        String mensaje="";
        String code="";
        try
        {
            JSONObject jo=new JSONObject(jstr);
            responsecode=jo.getInt(getString(R.string.tag_jobj_response_code));
            code=(responsecode==200)?jo.getString(getString(R.string.campo_orden_registrado)):"";
            mensaje=jo.getString(getString(R.string.tag_jobj_mensaje));
        }catch(JSONException e)
            {
                e.printStackTrace();
            }
        if(_d.isShowing())
        {
            _d.dismiss();
        }
        if(responsecode==200)
        {
            // The identifier and the received code are written together. The code watcher compares
            // typed input against this stored value, so code matching happens on the device.
            prefs.edit()
                    .putString(getString(R.string.forma_identificacion),campos[0])
                    .putString(getString(R.string.forma_codigo),code)
                    .apply();
            AppUtils.buildConfirmDialogWithMessage(context,R.string.titulo_mensajecodigoenviado,mensaje)
                    .setPositiveButton(R.string.texto_boton_params_aceptar,(dialogInterface, i) -> {
                        focusEnSegundoCampo(dialogInterface,i);
                    })
                    .show();
        }else
            {
                // On failure, retrying goes back through solicitarCodigo and resends the current
                // identifier.
                AppUtils.buildConfirmDialogWithMessage(context,R.string.titulo_mensajeinformativo_ah_ocurrido_un_error,mensaje)
                        .setNegativeButton(R.string.texto_boton_params_cancelar,null)
                        .setPositiveButton(R.string.texto_boton_params_reintentar_envio,(dialogInterface, i) -> {
                            solicitarCodigo(dialogInterface,i);
                        })
                        .show();
            }
    }

    /**
     * Adapter with the dialog-callback signature, used by the identifier confirmation and the
     * failure dialog. It forwards to solicitarCodigo2.
     */
    private void solicitarCodigo(DialogInterface dialogInterface, int i)
    {
        solicitarCodigo2();
    }

}
