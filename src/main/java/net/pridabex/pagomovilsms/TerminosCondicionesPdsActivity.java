/*
 * Shows the terms and conditions, filled with four rates from a server, and records whether the
 * user accepted them. onCreate applies the theme from the intent, wires the checkbox and the two
 * buttons, and presets the activity result. fetchTerms then shows a non-cancelable loading dialog
 * and posts to the settings service. onTermsLoaded fills the text from the response or built-in
 * defaults, while onTermsError shows a toast and closes.
 */
package net.pridabex.pagomovilsms;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.TextViewCompat;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class TerminosCondicionesPdsActivity extends androidx.appcompat.app.AppCompatActivity {
    private final Context appContext=this;
    private TextView termsText;
    private int themeRes=R.color.theme_color;
    /**
     * When the terms were already accepted, this also hides the close button.
     */
    private boolean viewOnly = false;

    /**
     * Accept is enabled only while the checkbox is ticked; the text color and drawable tint are
     * reapplied after each change.
     */
    private void updateAcceptState(TextView acceptButton, CompoundButton buttonView, boolean isChecked){
        acceptButton.setEnabled(isChecked);
        acceptButton.setTextColor(AppUtils.buildColorStateList(appContext));
        TextViewCompat.setCompoundDrawableTintList(acceptButton,AppUtils.buildColorStateList(appContext));
    }

    /**
     * Stores false for acceptance and reports RESULT_CANCELED to the caller.
     */
    private void declineTerms(SharedPreferences preferencias, View btnView){
        preferencias.edit().putBoolean(getString(R.string.acceptTC),false).apply();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * The enabled check means a click counts only while the checkbox is ticked. The stored value
     * is the checkbox state, which is true here.
     */
    private void acceptTerms(TextView acceptButton, SharedPreferences preferencias, CheckBox acceptCheckbox, View btnView){
        if(acceptButton.isEnabled()) {
            preferencias.edit().putBoolean(getString(R.string.acceptTC),acceptCheckbox.isChecked()).apply();
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Clears pendingRequest, then overwrites the defaults with the first four array entries. A
     * parse error keeps whatever defaults remain: a response of ["0.10","0.30"] yields
     * {"0.10","0.30","0.20","0.25"}.
     */
    private void onTermsLoaded(androidx.appcompat.app.AlertDialog loading, String response){
        Log.d("JSONSTR", response);
        pendingRequest = null;
        /*se leen los valores recibidos (con valores por defecto) para el aviso de Términos y Condiciones*/
        String[] rates={"0.05","0.20","0.20","0.25"};
        try {
            JSONArray jsonRates=new JSONArray(response);
            for(int rateNumber=0; rateNumber<4; rateNumber++){rates[rateNumber]=jsonRates.getString(rateNumber);}
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each rate is multiplied by 100 before formatting, so "0.05" becomes 5.0. The third rate
        // fills both the third and the fifth placeholders. Mode 0 is FROM_HTML_MODE_LEGACY.
        termsText.setText(androidx.core.text.HtmlCompat.fromHtml(getString(R.string.termsNoticeWithContent,
                AppUtils.formatDecimalFr(Double.parseDouble(rates[0])*100, 0, true),
                AppUtils.formatDecimalFr(Double.parseDouble(rates[1])*100, 0, true),
                AppUtils.formatDecimalFr(Double.parseDouble(rates[2])*100, 0, true),
                AppUtils.formatDecimalFr(Double.parseDouble(rates[3])*100, 0, true),
                AppUtils.formatDecimalFr(Double.parseDouble(rates[2])*100, 0, true)), 0));
        // The error path may already have dismissed it, so dismiss only if it is still showing.
        if (loading.isShowing()) {

            loading.dismiss();
        }
    }

    /**
     * Closes with whichever result onCreate preset.
     */
    private void onTermsError(com.android.volley.VolleyError error){

        Toast.makeText(appContext, error.getMessage(), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Holds the request in flight; onTermsLoaded clears it.
     */
    private com.android.volley.toolbox.StringRequest pendingRequest=null;
    private void fetchTerms(){
        // The general settings file, not the app file, holds the HTTPS flag.
        SharedPreferences preferencias = getSharedPreferences(getString(R.string.pref_general_key), MODE_PRIVATE);
        //se agrega el cuadro de diálogo con animación de carga
        View loadingToast = getLayoutInflater().inflate(R.layout.loading_toast, (ViewGroup) findViewById(R.id.notionToast));
        // Non-cancelable, so the screen is blocked until a response or an error dismisses the
        // dialog.
        androidx.appcompat.app.AlertDialog loading = new androidx.appcompat.app.AlertDialog.Builder(appContext)
                .setView(loadingToast)
                .setCancelable(false)
                .show();
        if(loading.getWindow()!=null) {
            //fondo transparente detrás del cuadro de animación de carga
            loading.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        String serviceUrl = preferencias.getBoolean(getString(R.string.pref_https_key), true)
                ? "https://servidor.example/wspds/ajustesTyc"
                : NetworkErrorMessage.toHttp("https://servidor.example/wspds/ajustesTyc");
        //se hace una petición POST para obtener los valores a mostrar
        pendingRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, serviceUrl, response -> onTermsLoaded(loading,response), error -> { if (loading.isShowing()) loading.dismiss(); onTermsError(error); }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.wsBodyId), AppUtils.getAppIdentifier());
                params.put(getString(R.string.wsBodyKey), AppUtils.getKeyString());
                params.put(getString(R.string.wsBodyPackage), getPackageName());
                Log.d("PARAMS",params.keySet().toString());
                return params;
            }
        };
        // 60-second timeout, one retry, no backoff growth.
        pendingRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1.0F));
        // Instantiate the cache
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap

        // Set up the network.
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());

        // Instantiate the RequestQueue with the cache and network.
        com.android.volley.RequestQueue requestQueue = new com.android.volley.RequestQueue(cache, network);

        // Start the queue
        requestQueue.start();
        // Stops this one-off queue once its request finishes.
        requestQueue.addRequestFinishedListener(q -> requestQueue.stop());
        // Add the request to the RequestQueue.
        requestQueue.add(pendingRequest);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getExtras();
        // Applied before setContentView so the layout inflates with the theme passed by the
        // caller.
        super.setTheme(args.getInt(getString(R.string.theme),R.style.Theme_App_ScreenLock));
        setContentView(R.layout.activity_terminos_condiciones_pds);
        viewOnly = args.getBoolean(getString(R.string.viewOnly),false);
        themeRes=args.getInt(getString(R.string.theme_id),R.color.theme_color);
        SharedPreferences preferencias = getSharedPreferences(getString(R.string.pref_app_key), MODE_PRIVATE);
        // Falls back to a placeholder user id when no device hash has been stored yet.
        String imei=preferencias.getString(getString(R.string.prefTelephoneIMEI),getString(R.string.crashlytics_telefono_desconocido));
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(imei);
        termsText =findViewById(R.id.termsNotice);
        CheckBox acceptCheckbox =findViewById(R.id.acceptCheckbox);
        TextView declineButton =findViewById(R.id.decline);
        TextView acceptButton =findViewById(R.id.accept);

        acceptCheckbox.setText(R.string.acceptTermsText);
        acceptCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> updateAcceptState(acceptButton,buttonView,isChecked));
        declineButton.setOnClickListener(btnView -> declineTerms(preferencias,btnView));
        acceptButton.setOnClickListener(btnView -> acceptTerms(acceptButton,preferencias,acceptCheckbox,btnView));

        /*si ya se aceptaron los Términos y Condiciones, solo se requiere mostrarlos*/
        if(preferencias.getBoolean(getString(R.string.acceptTC),false)){
            acceptCheckbox.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
            declineButton.setText(R.string.aceptarCierre);
            if(viewOnly)
                declineButton.setVisibility(View.GONE);
            // Presetting RESULT_OK means leaving with the back key still reports acceptance.
            setResult(Activity.RESULT_OK);
        }
        else{
            // Leaving with the back key before accepting reports cancellation.
            setResult(Activity.RESULT_CANCELED);
        }
        // Runs last, after the listeners and the default result are in place.
        fetchTerms();
    }

}
