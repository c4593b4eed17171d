package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.RequestConfiguration;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

/**
 * Actividad principal para el formulario de Pago Móvil del Banco Banesco.
 * Gestiona la navegación, el envío/guardado de SMS y la interacción con la base de datos.
 */
public class BancoBanescoActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ItemSelectionListener {
    private String phoneNumber;
    private Context context;
    /**
     * These are set by onItemsSelected and read later by the permission callback and the delivery
     * receiver. A send therefore uses whatever values were selected most recently. Index 8 is
     * read, so at least nine entries are expected.
     */
    private String[] params;
    private DrawerLayout drawerLayout;
    private SharedPreferences prefs;
    private boolean adsDisabled,
            fromInscripcion = false,
            fromTelefono = false,
            fromCuenta = false,
            saveFrecuente = false;
    /**
     * Both hold resource ids, not resolved values. They are forwarded unchanged to fragments and
     * child activities.
     */
    private int themeResId, accentColor;
    private String storedMode;
    /**
     * Registered at construction for the same reason as the permission launcher. Every child
     * screen and external intent in this activity goes through it.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    private final BeneficiaryStore dbHelper = new BeneficiaryStore(this);
    private AdView adController;
    private FrameLayout adContainer;
    private RetryState pageState;
    private BroadcastReceiver deliveredReceiver;
    /**
     * Registering during field initialisation keeps this before the activity reaches STARTED,
     * which the Activity Result API requires. Launching later re-enters sendSms with the stored
     * params.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            this::onPermissionResult);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_banco_banesco);

        this.themeResId = R.style.BanescoMode;
        this.accentColor = R.color.banescoAccentColor;
        this.phoneNumber = this.getString(R.string.banesco_numero);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.adsDisabled = extras.getBoolean(
                    getString(R.string.clave_ads_disabled),
                    false);
            this.fromInscripcion = extras.getBoolean(
                    getString(R.string.clave_from_inscripcion),
                    false);
            this.fromTelefono = extras.getBoolean(
                    getString(R.string.clave_from_telefono),
                    false);
            this.fromCuenta = extras.getBoolean(
                    getString(R.string.clave_from_cuenta),
                    false);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // When opened from another flow, the drawer stays shut. No navigation or header listeners
        // are attached, so only the form and the back button are reachable.
        if (fromInscripcion || fromTelefono || fromCuenta)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        else {
            NavigationView navigationView = findViewById(R.id.nav_view);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this,
                    drawerLayout,
                    toolbar,
                    R.string.nav_open_drawer, R.string.nav_open_drawer) {
                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    // Any drag or open of the drawer dismisses the soft keyboard first.
                    AppUtils.hideKeyboard(BancoBanescoActivity.this);
                }
            };
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();
            navigationView.setNavigationItemSelectedListener(this);

            View navHeaderView = navigationView.getHeaderView(0);
            navHeaderView.findViewById(R.id.iv_sang).setOnClickListener(this::onOpenLinkClick);

            navHeaderView.findViewById(R.id.iv_telefono_sang).setOnClickListener(this::onDialClick);

            navHeaderView.findViewById(R.id.iv_twitter_sang).setOnClickListener(this::onTwitterClick);
        }

        prefs = getSharedPreferences(
                getString(R.string.prefs_archivo),
                Context.MODE_PRIVATE);

        SharedPreferences appData = getSharedPreferences(
                getString(R.string.prefs_app_data_archivo), Context.MODE_PRIVATE);

        // The default is non-null, so the lookup yields either the stored id or the placeholder
        // resource. requireNonNull only satisfies nullness checks here.
        FirebaseCrashlytics.getInstance()
                .setUserId(Objects.requireNonNull(prefs.getString(
                        getString(R.string.clave_cedula),
                        getString(R.string.cedula_ficticia))));

        // With no stored mode, it falls back to the enviar_sms string.
        storedMode = appData.getString(getString(R.string.clave_modo),
                getString(R.string.enviar_sms));
        initAds();

        String action = getIntent().getStringExtra(getString(R.string.clave_shortcut_action));
        // A missing extra is treated like an empty one, so the comparisons below cannot throw.
        if (action == null) action = "";
        if (action.isEmpty())
            pageState = new RetryState(true, 0, false);
        else if (action.equals("ban-ins")) {
            pageState = new RetryState(true, 0, false);
            // Shortcuts open the instructions forced, ignoring the "don't show again" preference.
            launchInstructions(true);
        } else if (action.equals("ban-tel")) {
            pageState = new RetryState(true, 0, false);
            dialPhone();
        } else if (action.equals("ban-cs"))
            pageState = new RetryState(false, 1, false);

        showFragment(pageState);
        if (action.isEmpty()) launchInstructions(false);

        // This replaces the form that showFragment just committed with one that also carries the
        // caller flags and the affiliated RIF.
        if (extras != null && (fromInscripcion || fromTelefono || fromCuenta)) {
            // The extra is split on ';' and only the first part is checked. It must be one of the
            // comma-separated entries of the list resource.
            String[] rifHasAffiliation = extras
                    .getString(getString(R.string.clave_rif_afiliado), "")
                    .split(";");

            if (Arrays.asList(getString(R.string.lista_rifs_bancos_inscripcion).split(","))
                    .contains(rifHasAffiliation[0])) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(getString(R.string.clave_ads_disabled),
                        adsDisabled);
                bundle.putInt(getString(R.string.clave_accent_color),
                        accentColor);
                bundle.putInt(getString(R.string.clave_theme_res_id),
                        themeResId);
                bundle.putString(getString(R.string.clave_modo),
                        storedMode);
                bundle.putBoolean(getString(R.string.clave_from_inscripcion),
                        fromInscripcion);
                bundle.putBoolean(getString(R.string.clave_from_telefono),
                        fromTelefono);
                bundle.putBoolean(getString(R.string.clave_from_cuenta),
                        fromCuenta);
                bundle.putString(getString(R.string.clave_rif_afiliado),
                        extras.getString(getString(R.string.clave_rif_afiliado),
                                ""));

                Fragment fragment = new PagoMovilFormFragment11();
                fragment.setArguments(bundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_content_container, fragment)
                        .commit();
            } else {
                // An unlisted RIF leaves only an OK button, and that button finishes the activity.
                AppUtils.buildConfirmDialog(context,
                        R.string.error_generico_titulo,
                        R.string.error_rif_no_afiliado
                )
                        .setPositiveButton(R.string.ok, this::onExitConfirmed)
                        .show();
            }
        }
    }

    @Override
    protected void onPause() {
        // The ad is paused before the activity pauses, resumed only after it resumes, and
        // destroyed before teardown.
        if (adController != null) adController.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adController != null) adController.resume();
    }

    @Override
    protected void onDestroy() {
        if (adController != null) adController.destroy();
        if (deliveredReceiver != null) unregisterReceiver(deliveredReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_principal, menu);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_detalles_afiliacion) {
            Intent details = new Intent(context,
                    DetallesAfiliacionActivity.class);
            details.putExtra(getString(R.string.clave_codigo_banco),
                    getString(R.string.banesco_codigo));
            details.putExtra(getString(R.string.clave_rif),
                    getString(R.string.banesco_rif));
            details.putExtra(getString(R.string.clave_ads_disabled),
                    adsDisabled);
            details.putExtra(getString(R.string.clave_theme_res_id),
                    themeResId);
            launcher.launch(details);

        } else if (id == R.id.nav_instrucciones) {
            launchInstructions(true);

        } else if (id == R.id.nav_reset) {
            showResetDialog();

        } else if (id == R.id.nav_formulario) {
            // Count 0 is the payment form and count 1 is the status query. showFragment picks the
            // fragment from the count alone.
            pageState = new RetryState(true, 0, false);
            showFragment(pageState);

        } else if (id == R.id.nav_consulta_status) {
            pageState = new RetryState(false, 1, false);
            showFragment(pageState);
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer. From the form it leaves the activity. From the status page
        // it returns to the form.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else if (pageState.isEnabled()) {
            // RESULT_OK is reported here only for the inscription caller. The telephone and
            // account callers get no result on back.
            if (fromInscripcion) {
                Intent result = new Intent();
                result.putExtra(getString(R.string.clave_from_inscripcion), true);
                setResult(RESULT_OK, result);
            }
            super.onBackPressed();
        }
        else {
            pageState = new RetryState(true, 0, false);
            showFragment(pageState);
        }
    }

    @Override
    public void onItemsSelected(String[] params, boolean saveFrecuente) {
        this.params = params;
        this.saveFrecuente = saveFrecuente;

        // If the stored mode equals the enviar_sms string, the text goes through sendEmail. Any
        // other mode sends it directly through SmsManager. Entry 7 is the message body in both
        // cases.
        if (storedMode.contentEquals(getString(R.string.enviar_sms)))
            sendEmail(this.params[7]);
        else sendSms(this.params[7]);
    }

    /**
     * Muestra un diálogo de éxito tras el envío del SMS y regresa a {@link #finishWithResult()}.
     */
    private void showSmsSuccessDialog() {
        AppUtils.buildConfirmDialog(context,
                R.string.transaccion_timeout_titulo,
                R.string.transaccion_enviada
        ).setPositiveButton(R.string.ok, this::onRetryConfirmed)
        .show();
    }

    /**
     * Acción a ejecutar cuando el usuario confirma el diálogo tras el éxito del SMS.
     */
    private void onRetryConfirmed(DialogInterface dialog, int which) {
        finishWithResult();
    }

    /**
     * Muestra el fragmento que corresponde a la página del estado indicado.
     *
     * @param state el estado con la página del formulario.
     */
    private void showFragment(RetryState state) {
        AppUtils.hideKeyboard(this);
        Bundle bundle = new Bundle();
        bundle.putBoolean(getString(R.string.clave_ads_disabled),
                adsDisabled);
        bundle.putInt(getString(R.string.clave_accent_color),
                accentColor);
        bundle.putInt(getString(R.string.clave_theme_res_id),
                themeResId);
        bundle.putString(getString(R.string.clave_modo),
                storedMode);

        // Counts other than 0 and 1 replace nothing and leave the current fragment on screen.
        switch (state.getCount()) {
            case 0 -> {
                Fragment fragment = new PagoMovilFormFragment11();
                fragment.setArguments(bundle); // Pasa todos los datos
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_content_container, fragment)
                        .commit();
            }
        case 1 -> {
            Fragment fragment = new PagoMovilFormFragment10();
            fragment.setArguments(bundle); // Pasa todos los datos
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_content_container, fragment)
                    .commit();
        }
        }
    }

    /**
     * Abre la aplicación de teléfono invocando la intención ACTION_DIAL.
     */
    private void dialPhone() {
        launcher.launch(new Intent(Intent.ACTION_DIAL,
                Uri.parse(getString(R.string.banesco_tel))));
    }

    /**
     * Devuelve el resultado a la actividad que abrió esta pantalla, si corresponde,
     * y vuelve a mostrar el fragmento del estado actual.
     */
    private void finishWithResult() {
        // Only the first set flag is reported. finish() does not return early, so the fragment is
        // still re-shown afterwards, and callers without a flag simply go back to that page.
        if (fromInscripcion) {
            Intent result = new Intent();
            result.putExtra(getString(R.string.clave_from_inscripcion), true);
            setResult(RESULT_OK, result);
            finish();
        } else if (fromTelefono) {
            Intent result = new Intent();
            result.putExtra(getString(R.string.clave_from_telefono), true);
            setResult(RESULT_OK, result);
            finish();
        } else if (fromCuenta) {
            Intent result = new Intent();
            result.putExtra(getString(R.string.clave_from_cuenta), true);
            setResult(RESULT_OK, result);
            finish();
        }
        showFragment(pageState);
    }

    /**
     * Inicializa el controlador de anuncios; oculta el contenedor si los anuncios están deshabilitados,
     * o configura AdMob y carga el banner.
     */
    private void initAds() {
        adContainer = findViewById(R.id.ad_container);
        adController = new AdView(this);
        // The controller is created even when ads are off, so the lifecycle methods always have an
        // instance to call.
        if (adsDisabled)
            adContainer.setVisibility(View.GONE);
        else {
            MobileAds.initialize(this);
            RequestConfiguration configuration = new RequestConfiguration
                    .Builder()
                    .setTestDeviceIds(Collections.singletonList("ABCDEF012345"))
                    .build();
            MobileAds.setRequestConfiguration(configuration);
            // Posting defers loading until the container has been laid out, so the banner can be
            // sized from the measured width.
            adContainer.post(this::loadAds);
        }
    }

    /**
     * Carga el banner una vez que el contenedor de anuncios ya fue dispuesto en pantalla.
     */
    private void loadAds() {
        AppUtils.loadBannerAd(this,
                getWindowManager(),
                adContainer,
                adController,
                R.string.banner_ad_id);
    }

    /**
     * Envía un SMS con el texto proporcionado. Maneja los permisos de SEND_SMS si aún no se ha concedido. Crea PendingIntents para el seguimiento de envío y entrega del mensaje.
     *
     * @param text El cuerpo del mensaje SMS a enviar
     */
    private void sendSms(String text) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.hideKeyboard(this);
            AppUtils.buildConfirmDialog(context,
                    R.string.atencion,
                    R.string.permiso_sms_mensaje
            )
                    .setNegativeButton(R.string.cancelar, null)
                    .setPositiveButton(R.string.continuar, this::requestSmsPermission)
                    .show();
        } else {
            // The fixed request codes 100 and 200 mean every send reuses the same two
            // PendingIntents. FLAG_UPDATE_CURRENT replaces their extras. Android 12 and later
            // require an explicit mutability flag.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            Intent sent = new Intent("SMS_SENT_ACTION");
            PendingIntent sentPI = PendingIntent.getBroadcast(context,
                    100, sent, flags);

            Intent delivered = new Intent("SMS_DELIVERED_ACTION");
            PendingIntent deliveredPI = PendingIntent.getBroadcast(context,
                    200, delivered, flags);

            // New receivers are registered for each send, and each unregisters itself on its first
            // broadcast. A delivered receiver still waiting from an earlier send is removed first,
            // so one report saves and confirms only once.
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Cada envío registra receptores nuevos; este ya no se necesita
                    BancoBanescoActivity.this.unregisterReceiver(this);
                    // A successful send shows nothing here. Success is only acted on when the
                    // delivery report arrives.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK -> {
                            // La confirmación se maneja en el receptor de entrega
                        }
                        case SmsManager.RESULT_ERROR_RADIO_OFF,
                             SmsManager.RESULT_ERROR_NO_SERVICE ->
                                Toast.makeText(context,
                                        R.string.sms_error_sin_servicio,
                                        Toast.LENGTH_SHORT
                                ).show();
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED ->
                                Toast.makeText(context,
                                        R.string.sms_error_not_allowed,
                                        Toast.LENGTH_SHORT
                                ).show();
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED ->
                                Toast.makeText(context,
                                        R.string.sms_error_never_allowed,
                                        Toast.LENGTH_SHORT
                                ).show();
                        default -> Toast.makeText(context,
                                R.string.sms_error_generico,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
            }, new IntentFilter("SMS_SENT_ACTION"));

            // Saving and the success dialog depend on the carrier's delivery report. If no report
            // ever comes, nothing is stored and no dialog appears.
            if (deliveredReceiver != null) unregisterReceiver(deliveredReceiver);
            registerReceiver(deliveredReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Cada envío registra receptores nuevos; este ya no se necesita
                    BancoBanescoActivity.this.unregisterReceiver(this);
                    deliveredReceiver = null;
                    try {
                        if (getResultCode() == Activity.RESULT_OK) {
                            // A frequent entry is built from params 6, 0, 1, 2 and 4, in that
                            // order.
                            if (saveFrecuente)
                                dbHelper
                                        .saveFrecuente(new String[]{
                                                params[6],
                                                params[0], params[1],
                                                params[2], params[4]
                                        });
                            // The record is inserted after the optional frequent save. If either
                            // throws, the catch shows sms_no_enviado and no dialog.
                            dbHelper.insertRegistro(params[8]);
                            showSmsSuccessDialog();
                        }
                        else Toast.makeText(context,
                                R.string.sms_error_generico,
                                Toast.LENGTH_SHORT
                        ).show();
                    } catch (Exception e) {
                        // The exception is only printed and turned into a toast. The receiver is
                        // already unregistered by this point.
                        e.printStackTrace();
                        Toast.makeText(context,
                                R.string.sms_no_enviado,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
            }, new IntentFilter("SMS_DELIVERED_ACTION"));

            // Receivers are registered before sending so neither broadcast can arrive unobserved.
            // No service center is given, so the default one is used.
            SmsManager.getDefault().sendTextMessage(phoneNumber,
                    null, text, sentPI, deliveredPI);
        }
    }

    /**
     * Gestiona el resultado de la solicitud de permiso de envío de SMS.
     * Si se otorgó, reintenta enviar el SMS; si se denegó, notifica al usuario.
     *
     * @param isGranted El booleano que indica si el permiso fue otorgado.
     */
    private void onPermissionResult(boolean isGranted) {
        // After a grant, the stored params[7] is sent again, so onItemsSelected must have run
        // first.
        if (isGranted)
            sendSms(params[7]);
        else Toast.makeText(context,
                R.string.permiso_sms_denegado,
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Lanza la solicitud de permiso de SEND_SMS.
     */
    private void requestSmsPermission(DialogInterface dialog, int which) {
        permissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    /**
     * Al volver de la app de mensajería, sin importar el resultado, finaliza el flujo.
     *
     * @param result el resultado devuelto por la app de mensajería.
     */
    private void onSmsIntentResult(ActivityResult result) {
        finishWithResult();
    }

    /**
     * Abre, mediante ACTION_SENDTO, la dirección formada con el número del banco
     * llevando el texto indicado, y avisa si no hay una app que la atienda.
     *
     * @param text El cuerpo del mensaje a enviar
     */
    private void sendEmail(String text) {
        AppUtils.hideKeyboard(this);
        Intent i = new Intent(Intent.ACTION_SENDTO,
                Uri.parse(getString(R.string.banesco_email, phoneNumber)));
        i.putExtra(getString(R.string.clave_texto_mensaje), text);

        try {
            // The catch covers launch failures, such as no app being able to handle the SENDTO
            // address, and turns them into a toast.
            launcher.launch(i, this::onSmsIntentResult);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context,
                    R.string.no_email_app,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Muestra un diálogo de confirmación de reinicio de preferencias.
     * Al confirmar, se borran las preferencias guardadas del Banco Banesco
     * y se vuelve a la página del formulario.
     */
    private void showResetDialog() {
        AppUtils.buildConfirmDialog(context,
                R.string.atencion,
                R.string.borrar_datos_mensaje
        ).setNegativeButton(R.string.cancelar, null)
        .setPositiveButton(R.string.restablecer, this::onResetConfirmed)
        .show();
    }

    /**
     * Abre el enlace del Banco Banesco configurado en los recursos.
     */
    private void onOpenLinkClick(View v) {
        AppUtils.openLink(context,
                Uri.parse(getString(R.string.instrucciones_banesco)),
                accentColor);
    }

    /**
     * Llama al número de teléfono del Banco Banesco.
     */
    private void onDialClick(View v) {
        dialPhone();
    }

    /**
     * Abre el perfil de Twitter configurado para el Banco Banesco.
     */
    private void onTwitterClick(View v) {
        AppUtils.openTwitterProfile(context,
                R.string.twitter_banesco,
                accentColor);
    }

    /**
     * Cierra la actividad actual, terminando el flujo.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * La acción que se ejecuta al confirmar el borrado de la información
     * relacionada con Banco Banesco guardada en el archivo de configuración.
     */
    private void onResetConfirmed(DialogInterface dialog, int which) {
        // The instructions flag is cleared along with the bank data. This lets the non-forced call
        // below show the instructions again, since a missing key reads as true.
        prefs
                .edit()
                .remove(getString(R.string.clave_cedula_banco))
                .remove(getString(R.string.clave_telefono))
                .remove(getString(R.string.clave_correo))
                .remove(getString(R.string.clave_nacimiento))
                .remove(getString(R.string.clave_cuenta))
                .remove(getString(R.string.clave_mostrar_instrucciones_banco))
                .apply();
        pageState = new RetryState(true, 0, false);
        showFragment(pageState);
        // Not forced, so it is still suppressed when the activity was opened from another flow.
        launchInstructions(false);

        Toast.makeText(context,
                R.string.mensaje_datos_borrados,
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Muestra la actividad de instrucciones si no se ha marcado previamente para no volver a mostrar o fue llamado manualmente por el usuario con el parámetro forced.
     *
     * @param forced un booleano que indica si la invocación fue manual por parte del usuario.
     */
    private void launchInstructions(boolean forced) {
        // Unless forced, instructions show only while the preference is true (or missing) and no
        // caller flag is set.
        if (forced || (
                (prefs.getBoolean(
                        getString(R.string.clave_mostrar_instrucciones_banco),
                        true)
                        && !fromInscripcion
                        && !fromTelefono
                        && !fromCuenta
                ))) {
            Intent instructions = new Intent(context,
                    InstruccionesActivity.class);
            instructions.putExtra(getString(R.string.clave_ads_disabled),
                    adsDisabled);
            // Passes the resource id of the text, not the text itself.
            instructions.putExtra(getString(R.string.clave_texto_instrucciones),
                    R.string.texto_instrucciones_banesco);
            instructions.putExtra(getString(R.string.clave_theme_res_id),
                    themeResId);
            instructions.putExtra(getString(R.string.clave_accent_color),
                    accentColor);
            // Passes the resource id of the preference key so the instructions screen can store
            // the choice. The current value travels separately in clave_currentpref.
            instructions.putExtra(getString(R.string.clave_mostrar_instrucciones),
                    R.string.clave_mostrar_instrucciones_banco);
            instructions.putExtra(getString(R.string.clave_currentpref),
                    prefs.getBoolean(getString(R.string.clave_mostrar_instrucciones_banco), true));
            launcher.launch(instructions);
        }
    }
}
