package net.pridabex.pagomovilsms;

import com.android.volley.Request;
import app.host.PagoCallback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class HidrocapitalFragment
extends Fragment {
    private double balance;
    private Button submitButton;
    private AmountRange limits;
    private String bankId;
    private String message;
    private TextView feeInfo;
    private ShapeableImageView clearButton;
    private TextInputEditText phoneInput;
    private TextInputEditText amountInput;
    private TextInputLayout amountLayout;
    private TextView contactLink;
    private boolean showFavorites, dialogOpen;
    private double amount =0.00, total;

    private PagoCallback listener;
    private androidx.fragment.app.FragmentActivity activity;

    private SharedPreferences prefs, configPrefs;
    private com.android.volley.toolbox.StringRequest pendingRequest =null;

    //registrar el lanzador que devuelve el resultado de la actividad
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    private final String[] values = new String[2];
    private final boolean[] valid = new boolean[2];


    @Override //guardar el host como listener
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PagoCallback) {
            this.listener = (PagoCallback) context;

        } else {
            throw new RuntimeException(getString( /*R.string.must_implement_pagocallback*/ 2131886777, context.toString()));
        }
    }


    @Override //Dejar la referencia del listener al estado inicial
    public void onDetach() {
        super.onDetach();
        this.listener = null;
        if (this.pendingRequest != null) this.pendingRequest.cancel();
    }

    private static boolean onAmountLongClick(View view) {

        return true;
    }

    private void openFrequentList(View view) {

        Intent frecuentes = new Intent(this.activity, PdsFrecuentesActivity.class);
        //pasar banco origen
        frecuentes.putExtra(getString( /*R.string.keyBankId*/ 2131887728), this.bankId);
        frecuentes.putExtra(getString( /*R.string.keyShowFavorites*/ 2131887585), this.showFavorites);

        this.launcher.launch(frecuentes, given -> {
            androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) given;

            //recibir contacto Bancario Personal seleccionado de la lista
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                //mostrarlo en pantalla
                this.phoneInput.setText(result.getData().getStringExtra(getString( /*R.string.keyResultPhone*/2131887607)));
                if (this.values[1].equals(getString( /*R.string.defaultAmount*/ 2131886107)))
                    this.values[1] = "";

                if (this.values[1].isEmpty()) this.amountInput.requestFocus();
            }
        });
    }

    //Inicializar datos del fragmento
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity=this.getActivity();
        this.setHasOptionsMenu(true);
        Arrays.fill(this.values,"");
        Arrays.fill(this.valid,false);
        if (this.getArguments() != null) {
            this.bankId =this.getArguments().getString(getString( /*R.string.keyBankId*/ 2131887728));
            this.showFavorites = this.getArguments().getBoolean(getString( /*R.string.keyShowFavorites*/ 2131887585));
            this.message = this.getArguments().getString(getString( /*R.string.keyMessage*/2131887572));
            // variables de límites
            this.limits = new AmountRange(this.getArguments().getDouble(getString( /*R.string.keyLowerBound*/ 2131887580)),
                    this.getArguments().getDouble(getString( /*R.string.keyUpperBound*/ 2131887596)),
                    this.getArguments().getDouble(getString( /*R.string.keyMinFee*/ 2131887571)),
                    this.getArguments().getDouble(getString( /*R.string.keyRate*/ 2131887475)));
        }

        //inicializar objeto SharedPreferences
        this.prefs = this.activity.getSharedPreferences(getString( /*R.string.prefs_name*/2131888068), Context.MODE_PRIVATE);
        this.configPrefs = this.activity.getSharedPreferences(getString( /*R.string.prefs_config*/ 2131888067), Context.MODE_PRIVATE);

        //Asociar identificador global con Crashlytics
        FirebaseCrashlytics.getInstance()
                .setUserId(this.prefs.getString(getString( /*R.string.keyUserID*/ 2131887459), getString( /*R.string.errorUser*/ 2131886238)));

        //Balance disponible
       this.balance = AppUtils.parseAmount(this.prefs.getString(getString( /*R.string.keyBalance*/2131887631),getString( /*R.string.defaultAmount*/2131886080)));



    }


    //Mostrar mensaje informativo
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131493050/*R.layout.fragment_recarga*/, container, false);
        if (!this.message.isEmpty())
            AppUtils.buildConfirmDialogWithMessage(this.activity, /*R.string.info_msg*/ 2131886256, this.message)
                    .setPositiveButton( /*R.string.on_continue*/2131886192, null).show();


        //elementos de la vista
        TextInputLayout textInputLayout1 = view.findViewById(/*R.id.textInputLayout11*/2131297033);  //layout
        this.phoneInput = view.findViewById(/*R.id.etPhone*/2131296969);  //edittext
        this.amountLayout = view.findViewById(/*R.id.textInputLayout13*/2131297028);  //layout
        this.amountInput = view.findViewById(/*R.id.etMonto*/2131296964);  //edittext
        this.feeInfo = view.findViewById(/*R.id.tvFeeInfo*/2131297132);
        this.contactLink = view.findViewById(/*R.id.tvContactInfo*/2131297111);
        this.submitButton = view.findViewById(/*R.id.btRecarga*/2131296358);  // boton enviar mensaje
        this.clearButton = view.findViewById(/*R.id.fabClear*/2131296657);  // boton borrar

        //Listener de toque corto para mostrar mensaje
        this.contactLink.setOnClickListener(this::onContactClick);

        //Listener del campo de Teléfono
        this.phoneInput.addTextChangedListener(new TextWatcher() {
            @Override  //nada
            public void beforeTextChanged(CharSequence s,int start,int count,int after){}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Leer teléfono
                values[0] = s.toString().trim();

                //Validar teléfono
                valid[0] = AppUtils.validateField(bankId, values[0]);

                //Cambiar visibilidad del botón
                clearButton.setVisibility(View.VISIBLE);

                //Habilitar o deshabilitar botón de recarga
                updateSubmitState();
            }
            @Override //nada
            public void afterTextChanged(Editable s){}

        });
        this.phoneInput.setOnEditorActionListener(this::onEditorAction);
        this.phoneInput.setOnLongClickListener(this::onPhoneLongClick);

        //Abrir la lista de frecuentes desde el icono del campo
        textInputLayout1.setEndIconOnClickListener(this::openFrequentList);

        //Listener del campo de Monto
        this.amountInput.addTextChangedListener( new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s,int start,int before,int count) {
                //Leer y validar monto
                String value = s.toString().trim().replace(",", ".");

                //Poner un cero delante si se ingresa un punto decimal de primero
                if (!value.isEmpty() && value.startsWith(".") && value.length() == 1) {
                    amountInput.setText("0.");
                    //mover cursor al final del texto
                    amountInput.setSelection(2);
                    value = "0.";
                }
                amount = AppUtils.validateField(getString( /*R.string.keyDecimal*/2131887499), value)? Double.parseDouble(value) : 0.00;

                values[1] = AppUtils.formatTwoDecimals(amount);
                //Calcular y mostrar comisión y total a cobrarse
                updateFeeDisplay();
                //Validar monto
                valid[1] = amount >= limits.getLowerBound() && total<=balance ;

                // Cambiar visibilidad del botón
                clearButton.setVisibility(View.VISIBLE);

                //Aclarar y habilitar/deshabilitar botón de recarga
                if (amount > 0.00)
                    amountLayout.setHint(getString( /*R.string.amtHintFee*/ 2131887159, AppUtils.formatDecimalFr(amount,2,true)));
                else
                    amountLayout.setHint( /*R.string.amtHint*/2131887158);

                updateSubmitState();
            }

            @Override //nada
            public void beforeTextChanged(CharSequence s,int start,int count,int after){}

            @Override //nada
            public void afterTextChanged(Editable s){}
        });
        this.amountInput.setOnLongClickListener(HidrocapitalFragment::onAmountLongClick);

        //Listener de toque sencillo sobre el mensaje de la Comisión
        this.feeInfo.setOnClickListener(this::showBreakdown);

        //Listener del botón para Hacer Recarga
        this.submitButton.setOnClickListener(this::onSubmitClick);

        //Listener del botón para Restablecer campos
        this.clearButton.setOnClickListener(this::resetForm);


        //Init: recuperar teléfono
        this.phoneInput.setText(this.prefs.getString(getString( /*R.string.keyPhone*/2131887649), ""));


        if (this.values[0].isEmpty()) //para mostrar el teclado virtual
            this.phoneInput.requestFocus();

        //ocultar botón
        this.clearButton.setVisibility(View.GONE);


        return view;
    }
    
    //Toque largo sobre el teléfono: ofrecer borrar el teléfono guardado
    private boolean onPhoneLongClick(View view) {
        if (AppUtils.validateField(getString(2131887600), this.values[0]))
            confirmClearPhone();
        return true;
    }

    private void confirmClearPhone() {
        AppUtils.buildConfirmDialog(this.activity, /*R.string.confirmar*/2131886680, 2131886655)
                .setNegativeButton( /*R.string.cancelar*/ 2131886579, null)
                .setPositiveButton(2131888024, this::onClearConfirmed)
                .show();
    }

    //Comprobar si están activos el botón y Validadas las entradas de phone y monto
    private void updateSubmitState() {

        this.submitButton.setEnabled(this.valid[0] && this.valid[1]);
    }

    //Editar mensaje PDS basado en los datos del usuario
    private void onSubmitClick(View view) {
        if (!this.dialogOpen) {
            this.dialogOpen =true;

           String msg = getString( /*R.string.msgRecargaTlf*/2131887831,
                    getString( /*R.string.recarga*/2131886612),
                    AppUtils.formatPhoneNumber(this.values[0]),
                   AppUtils.formatParsedAmountFr(this.values[1], 2, true));
           AppUtils.buildConfirmDialogWithMessage(this.activity, /*R.string.confirmar*/2131886680,msg)
                    .setNegativeButton( /*R.string.cancelar*/ 2131886579, this::dismissOnCancel)
                    .setPositiveButton(2131888023, this::onConfirmRecharge)
                    .show();
        }
    }

    //Notificar al host y permitir un nuevo envío
    
    private void finishRecharge() {
        if (this.listener != null) this.listener.refreshBalanceTitle();
        this.dialogOpen = false;
    }

    private void showRequestError(androidx.appcompat.app.AlertDialog pdsSending, com.android.volley.VolleyError error) {
        if (pdsSending.isShowing()) pdsSending.dismiss();
        AppUtils.buildConfirmDialogWithMessage(this.activity, /*R.string.errorSending*/ 2131886231,
                new NetworkErrorMessage(error).toString())
                .setNegativeButton( /*R.string.cancelar*/2131886579, this::dismissOnError)
                .setPositiveButton( /*R.string.on_retry*/2131887926, this::onRetryRecharge)
                .show();
    }

    //enviar el mensaje con los datos por internet
    private void sendRechargeRequest() {

        //mostrar dialogo esperando respuesta al web service
        View progressBar = this.getLayoutInflater().inflate(/*R.layout.progress_bar*/ 2131493207, null);
        androidx.appcompat.app.AlertDialog pds_sending = new androidx.appcompat.app.AlertDialog.Builder(this.activity)
                .setView(progressBar)
                .setCancelable(false)
                .show();
        if (pds_sending.getWindow()!=null)
            pds_sending.getWindow().setBackgroundDrawable(new ColorDrawable( Color.TRANSPARENT));

        //elegir si se envía por http o https
        String url = (this.configPrefs.getBoolean(this.getString( /*R.string.keyUseHttps*/2131887751), true))?
                "https://recharge-service.example/wspds/recargar": NetworkErrorMessage.toHttp("https://recharge-service.example/wspds/recargar");

        //establecer metodo,  url y callbacks respuesta  y error
        this.pendingRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST,
                url, response -> {
            String jsonStr = response;

            // Leer y mostrar la respuesta del web service
            Log.d("JSONSTR",jsonStr);

            String message = "";
            int code = 500;
            String balance="0";
            this.pendingRequest = null;
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                code = jsonObject.getInt(getString( /*R.string.keyResponseCode*/ 2131887721));
                message = jsonObject.getString(getString( /*R.string.keyMessage*/2131887572));
                //en caso de éxito leer el balance
                if(code ==200) balance = jsonObject.getString(getString( /*R.string.keyBalance*/2131887433));
            } catch (JSONException e) {
                e.printStackTrace();
                code = 500;
                if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
            }

            if (pds_sending.isShowing()) pds_sending.dismiss();

            if (code == 200) {
                //guardar en las preferencias el nuevo Balance disponible
                this.prefs.edit().putString(this.getString( /*R.string.keyBalance*/2131887631), balance).apply();
                this.balance = AppUtils.parseAmount(this.prefs.getString(this.getString( /*R.string.keyBalance*/2131887631), this.getString( /*R.string.defaultAmount*/2131886080)));
                //mostrar mensaje de la respuesta
                AppUtils.buildConfirmDialogWithMessage(this.activity, /*R.string.success*/2131887935,message)
                        .setPositiveButton( /*R.string.on_continue*/ 2131886192, this::clickClearButton).show();
                finishRecharge();
            } else {
                AppUtils.buildConfirmDialogWithMessage(this.activity, /*R.string.errorSending*/2131886231, message)
                        .setPositiveButton( /*R.string.on_continue*/2131886192, this::dismissOnFailure).show();
            }

        }, error -> HidrocapitalFragment.this.showRequestError(pds_sending,error)){


            @Override  //parámetros del POST
            protected Map<String, String> getParams() {
                Map<String, String> values = new HashMap<>();
                values.put(HidrocapitalFragment.this.getString( /*R.string.keyPackage*/2131887781), AppUtils.getAppIdentifier());
                values.put(HidrocapitalFragment.this.getString( /*R.string.keyDeviceId*/2131887780), AppUtils.getKeyString());
                values.put(HidrocapitalFragment.this.getString( /*R.string.keyPackageName*/2131887618), HidrocapitalFragment.this.activity.getPackageName());

                values.put(HidrocapitalFragment.this.getString( /*R.string.keyBank*/2131887745), HidrocapitalFragment.this.prefs.getString(HidrocapitalFragment.this.getString( /*R.string.keyBank*/2131887745), ""));
                values.put(HidrocapitalFragment.this.getString( /*R.string.keyCodCliente*/ 2131887461), HidrocapitalFragment.this.prefs.getString(HidrocapitalFragment.this.getString( /*R.string.keyCodCliente*/2131887637), ""));
                values.put(HidrocapitalFragment.this.getString( /*R.string.keyCodBank*/ 2131887485), HidrocapitalFragment.this.prefs.getString(HidrocapitalFragment.this.getString( /*R.string.keyCodBank*/ 2131887641), ""));
                values.put(HidrocapitalFragment.this.getString( /*R.string.keyUserID*/2131887459), HidrocapitalFragment.this.prefs.getString(HidrocapitalFragment.this.getString( /*R.string.keyUserID*/2131887459), ""));

                values.put(HidrocapitalFragment.this.getString( /*R.string.keyBankDest*/2131887728), HidrocapitalFragment.this.bankId); //banco donde enviar
                values.put(HidrocapitalFragment.this.getString( /*R.string.keyResultPhone*/2131887607), HidrocapitalFragment.this.values[0]);
                values.put(HidrocapitalFragment.this.getString( /*R.string.keyAmount*/2131887584), Double.toString(HidrocapitalFragment.this.total));
                values.put(HidrocapitalFragment.this.getString( /*R.string.keyManufacture*/ 2131887521), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                values.put(HidrocapitalFragment.this.getString( /*R.string.keyBrand*/ 2131887570), Build.BRAND.toUpperCase(Locale.getDefault()));
                values.put(HidrocapitalFragment.this.getString( /*R.string.keyModel*/ 2131887581), Build.MODEL.toUpperCase(Locale.getDefault()));
                values.put(HidrocapitalFragment.this.getString( /*R.string.keyVersion*/ 2131887382), Build.VERSION.RELEASE);

                Log.d("PARAMS",values.keySet().toString());
                return values;
            }
        };

        // tiempo de espera de 1 min, sin reintentos (un pago no se reenvía)
        this.pendingRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 0, 1.0f));

        //hacer la solicitud post
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(activity.getCacheDir(),1048576);
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
        com.android.volley.RequestQueue queue = new com.android.volley.RequestQueue(cache,network);
        queue.start();//iniciar la cola
        queue.addRequestFinishedListener(q -> queue.stop());
        queue.add(this.pendingRequest);
    }

    //Hacer los cálculos aplicables y mostrar la comisión en pantalla
    private void updateFeeDisplay() {
        this.total = AppUtils.roundUpDecimals(this.amount*(1+this.limits.getRate()),2);

        //cambiar visibilidad del enlace a contacto
        this.contactLink.setVisibility(View.GONE);

        if (this.amount < this.limits.getLowerBound()) {
            if(this.amount>0.00){
                //Por debajo del límite inferior
                this.feeInfo.setText(androidx.core.text.HtmlCompat.fromHtml(getString( /*R.string.tvFeeInfo*/2131887174,
                        AppUtils.formatDecimalFr(this.limits.getLowerBound(), 2, true)),0));
                this.feeInfo.setVisibility(View.VISIBLE);
            } else {
                this.feeInfo.setVisibility(View.GONE);
            }
            return;
        }
        if (this.total<=this.balance) {
            //mostrar informativo
            this.feeInfo.setText(androidx.core.text.HtmlCompat.fromHtml(getString( /*R.string.tvFeeInfo3*/2131887982,
                    AppUtils.formatDecimalFr(this.total, 2, true)),0));
        } else {

            double balance_delta = this.total - this.balance;

            //al menos tog_buy_amount
            String buy_amount = (balance_delta < this.prefs.getInt(getString( /*R.string.keyTogAmount*/ 2131887684), 10))?
                    AppUtils.formatDecimalFr(this.prefs.getInt(getString( /*R.string.keyTogAmount*/ 2131887684),10),2,true):
                    AppUtils.formatDecimalFr(Math.ceil(this.total - this.balance),2,true);

            //agregar enlace a contacto, mostrar sugerencia de recarga adicional
            this.feeInfo.setText(androidx.core.text.HtmlCompat.fromHtml(getString( /*R.string.tvFeeInfo2*/2131887176, buy_amount) ,0));
            this.contactLink.setVisibility(View.VISIBLE);
        }
        //Hacer visible el mensaje
        this.feeInfo.setVisibility(View.VISIBLE);
    }


    //listener del elemento contactLink -> Enviar mensaje  al Host para que se muestre en la pantalla principal
    private void onContactClick(View view) {
        if (this.listener != null) this.listener.onToggle(true);
    }


    //Mostrar el desglose de la comisión cuando se toca el mensaje del fee
    private void showBreakdown(View view) {
        if (!this.valid[1])
            return;

        String formatted = getString( /*R.string.msgFeeInfo2*/2131887835,
                AppUtils.formatDecimalFr(this.amount, 2, true),
                AppUtils.formatDecimalFr(this.limits.getRate() * 100, 2, true),
                AppUtils.formatDecimalFr(this.total-this.amount, 2, true),
                AppUtils.formatDecimalFr(this.total, 2, true));

        AppUtils.buildConfirmDialogWithMessage(this.activity, /*R.string.payment_breakdown*/2131886790, formatted)
                .setPositiveButton( /*R.string.on_ok*/2131886192, null)
                .show();
    }


    //despejar los campos en el formulario, quitar los errores que estén presentes
    private void resetForm(View view) {

        Arrays.fill(values,"");
        Arrays.fill(valid,false);

        //Reestablecer campos de texto en el XML
        this.phoneInput.setText(this.prefs.getString(getString( /*R.string.keyPhone*/2131887649), ""));
        this.amountInput.setText("");
        this.feeInfo.setVisibility(View.GONE);
        this.contactLink.setVisibility(View.GONE);

        //Habilitar o deshabilitar botón de recarga
        updateSubmitState();

        //Tener lista otra vez para una nueva transferencia
        this.dialogOpen = false;

        //Cambiar visibilidad del botón
        this.clearButton.setVisibility(View.GONE);

        if (this.values[0].isEmpty()) //para mostrar el teclado virtual
            this.phoneInput.requestFocus();
    }

    //acción Next: pasar al monto u ocultar el teclado
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (this.values[1].isEmpty())
                this.amountInput.requestFocus();
            else
                AppUtils.hideKeyboard(this.activity);
        }
        return true;
    }

    private void clickClearButton(DialogInterface dialogInterface,int x) {
        this.clearButton.performClick();
    }

    private void dismissOnFailure(DialogInterface dialog, int id) {
        this.dialogOpen=false;
    }

    private void dismissOnError(DialogInterface dialog, int id) {
        this.dialogOpen=false;
    }

    private void dismissOnCancel(DialogInterface dialog, int id) {
        this.dialogOpen=false;
    }
    private void onConfirmRecharge(DialogInterface di, int i) {
        //Guardar datos del formulario en las preferencias
        if (this.prefs.getBoolean(getString( /*R.string.keySavePhone*/2131887646), true))
            this.prefs.edit().putString(getString( /*R.string.keyPhone*/2131887649), this.values[0]).apply();

        else
            this.prefs.edit().remove(getString( /*R.string.keyPhone*/2131887649)).apply();

        //Hacer llamados según sea el caso
        this.sendRechargeRequest();
    }
    private void onRetryRecharge(DialogInterface dialog, int id) {
        this.sendRechargeRequest();
    }
    private void onClearConfirmed(DialogInterface dialog, int id) {
        this.prefs.edit().remove(this.getString( /*R.string.keyPhone*/ 2131887649)).apply();
        this.phoneInput.setText("");
        this.phoneInput.requestFocus();
        this.updateSubmitState();
    }

}
