/*
 * Lets the user recover their credentials. Two text fields feed parallel value and validity
 * arrays, and the recover button is enabled only when both fields are valid. Tapping it hides the
 * keyboard and POSTs a form with the inputs, app keys, stored app name, user id and device
 * details. A non-cancelable progress dialog stays up until the Volley response or error callback
 * dismisses it. A JSON result of 200 shows a success dialog and then finishes the activity. Any
 * other result, unparsable JSON or a network error offers a retry that sends the request again. A
 * banner ad is set up unless the launching intent disables ads.
 */
package net.pridabex.pagomovilsms;

import com.google.android.gms.ads.AdView;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import com.android.volley.Request;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PdsRecuperarActivity extends androidx.appcompat.app.AppCompatActivity {

    private Button recoverButton;

    private FrameLayout adContainer;
    private boolean adsDisabled;
    private final Context context = this;
    protected final ActivityLauncher activityDelegate = ActivityLauncher.register(this);

    private SharedPreferences preferences;
    private SharedPreferences settingsPreferences;
    private AdView adBanner;
    private String userId = "";
    /**
     * Holds the request last built by showRecoverDialog; handleResponse clears it when a response
     * arrives.
     */
    private com.android.volley.toolbox.StringRequest request = null;

    /**
     * Trimmed username at index 0 and password at index 1, refreshed on every keystroke and read
     * by getParams when the request body is built.
     */
    private final String[] inputValues = {"", ""};
    /**
     * Per-field validity in the same order as inputValues; both start false, so updateSubmitState
     * enables the button only after both fields have passed AppUtils.validateField.
     */
    private final boolean[] inputValid = {false, false};

    private void onRecoverClick(View view) {
        AppUtils.hideKeyboard(PdsRecuperarActivity.this);
        showRecoverDialog();
    }

    private void loadBannerAd() {
        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adBanner, 2131886216);
    }

    private void finishOnOk(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Neutral-button handler that copies the returned text to the clipboard with a confirmation
     * message; the click closes the dialog but, unlike the accept button, leaves the activity
     * open.
     */
    private void showSuccessMessage(String copySms, DialogInterface success, int btn) {
        AppUtils.copyToClipboardWithMessage(context, copySms, getString(R.string.message_copied_rec));
    }

    private void finishOnDismiss(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void retryOnError(DialogInterface dialogInterface, int i) {
        showRecoverDialog();
    }

    /**
     * Runs when the HTTP call succeeds, but the JSON body still decides the outcome. res starts at
     * 500, so a body missing the result or message key throws JSONException, is reported as a
     * parse error and falls through to the error dialog.
     */
    private void handleResponse(androidx.appcompat.app.AlertDialog progressDialog, String response) {
        Log.d("JSONSTR", response);

        request = null;
        int res = 500;
        String copySms = "";
        String mensaje = "";
        try {
            JSONObject jommval = new JSONObject(response);
            res = jommval.getInt(getString(R.string.TAG_RESULTADO));
            // The copy text is optional and defaults to empty, which selects the single-button
            // success dialog below.
            copySms = jommval.optString(getString(R.string.TAG_JSON_COPYSMS), "");
            mensaje = jommval.getString(getString(R.string.TAG_MENSAJE));
        } catch (JSONException e) {
            e.printStackTrace();
            res = 500;
            mensaje = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }
        // Guarded by isShowing so the dismiss is skipped if the dialog is already gone.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        // Only an explicit 200 counts as success; any other code, including the 500 default, shows
        // the error dialog, where Retry resends through showRecoverDialog and Ignore just closes
        // it.
        if (res == 200) {
            String finalCopySms = copySms;
            com.google.android.material.dialog.MaterialAlertDialogBuilder dlg =
                    AppUtils.buildConfirmDialogWithMessage(context, R.string.exito, mensaje);
            // With no copy text, accepting finishes the activity; otherwise a Copy button is added
            // beside accept.
            if (finalCopySms.isEmpty())
                dlg.setPositiveButton(R.string.btn_aceptar, this::finishOnOk).show();
            else
                dlg.setNeutralButton(R.string.btn_copiar, (dialogInterface, i) -> showSuccessMessage(finalCopySms, dialogInterface, i))
                        .setPositiveButton(R.string.btn_aceptar, this::finishOnDismiss).show();
        } else
            AppUtils.buildConfirmDialogWithMessage(context, R.string.error, mensaje)
                    .setNegativeButton(R.string.btn_ignorar, null)
                    .setPositiveButton(R.string.btn_reintentar, this::retryOnError).show();
    }

    private void onRetryClick(DialogInterface dialogInterface, int i) {
        showRecoverDialog();
    }

    /**
     * Network-level failure, such as no connection, an HTTP error or a timeout after the retry:
     * closes the progress dialog and shows the Volley error text with the same Ignore/Retry choice
     * as a failed result.
     */
    private void handleError(androidx.appcompat.app.AlertDialog progressDialog, com.android.volley.VolleyError error) {
        if (progressDialog.isShowing()) progressDialog.dismiss();
        AppUtils.buildConfirmDialogWithMessage(context, R.string.error,
                        new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.btn_ignorar, null)
                .setPositiveButton(R.string.btn_reintentar, this::onRetryClick).show();
    }

    private void setupAds() {
        adContainer = findViewById(R.id.adLayout1);

        adBanner = new AdView(context);
        if (adsDisabled)
            adContainer.setVisibility(View.GONE);
        else {
            // Initializes the ads SDK and registers the test device list before the first banner
            // load.
            MobileAds.initialize(this);
            MobileAds.setRequestConfiguration(new com.google.android.gms.ads.RequestConfiguration.Builder().setTestDeviceIds(Collections.singletonList("ABCDEF012345")).build());
            // Queued with post so the banner loads after the current layout work instead of inside
            // onCreate.
            adContainer.post(this::loadBannerAd);
        }
    }

    /**
     * Called from both text watchers, so after every edit the button reflects the latest validity
     * of both fields.
     */
    private void updateSubmitState() {
        boolean e = inputValid[0] && inputValid[1];
        recoverButton.setEnabled(e);
    }

    /**
     * Sends one recovery request; each call, from the button or from Retry, builds its own
     * progress dialog, request and queue.
     */
    private void showRecoverDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.dlg_espera, findViewById(R.id.snackbar));

        // Not cancelable, so the user cannot leave it while waiting; only handleResponse or
        // handleError dismisses it.
        final androidx.appcompat.app.AlertDialog progressDialog =
                new androidx.appcompat.app.AlertDialog.Builder(context).setView(alertLayout).setCancelable(false).show();
        // A transparent window background leaves only the inflated layout visible; the null check
        // covers a dialog without a window.
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        String solicitud = "https://api.example/wspds/recuperar";
        // Defaults to true, so HTTPS is used unless the setting is stored as false.
        boolean usarSSL = settingsPreferences.getBoolean(getString(R.string.config_usar_ssl), true);
        // Plain HTTP is used when SSL is turned off in the settings
        if (!usarSSL) solicitud = NetworkErrorMessage.toHttp(solicitud);

        request = new com.android.volley.toolbox.StringRequest(Request.Method.POST,
                solicitud,
                response -> handleResponse(progressDialog, response),
                error -> handleError(progressDialog, error)) {
            // Form fields for the POST body, with keys taken from string resources; username,
            // password and user id are read when Volley builds the body, so they carry the field
            // contents at that moment.
            @Override
            protected Map getParams() {
                Map params = new HashMap<>();
                //noinspection SpellCheckingInspection
                params.put(getString(R.string.appid), AppUtils.getAppIdentifier());
                //noinspection SpellCheckingInspection
                params.put(getString(R.string.StrKey), AppUtils.getKeyString());
                params.put(getString(R.string.PARAM_NOMBRE_PAQUETE), getPackageName());
                params.put(getString(R.string.nombreapp), preferences.getString(getString(R.string.nombreapp), ""));
                params.put(getString(R.string.PARAM_PDS_USUARIO), inputValues[0]);
                params.put(getString(R.string.PARAM_PDS_PASSWORD), inputValues[1]);
                params.put(getString(R.string.PARAM_ID_USUARIO), userId);
                // Manufacturer, brand and model are upper-cased in the default locale; the OS
                // release is sent unchanged.
                params.put(getString(R.string.PARAM_FABRICA), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.PARAM_MARCA), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.PARAM_MODELO), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.PARAM_VERSION), Build.VERSION.RELEASE);
                return params;
            }
        };
        int timeout = 60000;
        // 60 s per attempt, one retry and a backoff multiplier of 1.0 allow at most two 60 s
        // attempts, so a silent server keeps the progress dialog up about two minutes before
        // handleError runs.
        com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(timeout, 1, 1.0F);
        request.setRetryPolicy(policy);
        // Each call gets a private queue with a 1 MiB (1024 × 1024 bytes) disk cache in the app
        // cache directory.
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(getCacheDir(), 1024 * 1024);
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
        com.android.volley.RequestQueue mRequestQueue = new com.android.volley.RequestQueue(cache, network);
        mRequestQueue.start();
        // The listener is registered before the request is added, so the finish event cannot be
        // missed, and it stops the queue once its single request is done.
        mRequestQueue.addRequestFinishedListener(q -> mRequestQueue.stop());
        mRequestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pds_recuperar);
        preferences = getSharedPreferences(getString(R.string.NombrePref), Context.MODE_PRIVATE);
        settingsPreferences = getSharedPreferences(getString(R.string.SettingsName), Context.MODE_PRIVATE);
        userId = preferences.getString(getString(R.string.PARAM_ID_USUARIO), getString(R.string.default_id_usr));
        adsDisabled = getIntent().getBooleanExtra(getString(R.string.ads_disabled), false);
        FirebaseCrashlytics.getInstance().setUserId(userId);

        TextInputEditText usr = findViewById(R.id.editTextUsuario);
        TextInputEditText pw = findViewById(R.id.editTextPassword);
        recoverButton = findViewById(R.id.btnRecuperar);

        usr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed before validation and storage, so surrounding spaces are neither checked
                // nor sent.
                inputValues[0] = s.toString().trim();
                inputValid[0] = AppUtils.validateField(getString(R.string.PARAM_PDS_USUARIO), inputValues[0]);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        pw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                inputValues[1] = s.toString().trim();
                inputValid[1] = AppUtils.validateField(getString(R.string.PARAM_PDS_PASSWORD), inputValues[1]);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        recoverButton.setOnClickListener(this::onRecoverClick);
        setupAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.helpmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itemHelp)
            AppUtils.buildConfirmDialog(context, R.string.helprecovercreds, R.string.help1)
                    .setPositiveButton(R.string.btn_aceptar, null).show();
        return super.onOptionsItemSelected(item);
    }
}
