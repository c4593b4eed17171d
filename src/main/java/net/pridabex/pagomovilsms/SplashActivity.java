/*
 * Shows a splash screen, stores deep-link parameters and the device's biometric capability in the
 * app preferences, then after a 500 ms delay chooses the next screen. If no hashed phone
 * identifier is stored yet, it asks for the phone-state permission, stores a salted SHA-1 fragment
 * of the IMEI (or of the Android ID when the IMEI can't be read) and opens the main screen. If the
 * lock flag is set, it asks the server whether to unlock first. Otherwise it forwards
 * push-notification extras to the login or main screen. The paths end by launching one activity
 * and finishing this one, or by finishing from a dialog button.
 */
package net.pridabex.pagomovilsms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"HardwareIds", "CustomSplashScreen"})
public class SplashActivity extends androidx.appcompat.app.AppCompatActivity {

    // All navigation out of this activity goes through this launcher: the routing, both identifier
    // paths and the app-settings screen.
    protected final ActivityLauncher router = ActivityLauncher.register(this);
    private final Context appContext = this;
    // Only hasPin() is used here, to choose between the login screen and the main screen.
    private final BeneficiaryStore sessionManager = new BeneficiaryStore(this);
    // The view whose system UI flags hide the bars, so it must be found before hideSystemBars
    // runs.
    private ShapeableImageView logoImage;

    // General settings file, read only for the HTTPS flag; it is assigned in onCreate before the
    // delayed call that can reach sendUnlockRequest.
    private SharedPreferences settingsPrefs;


    // Copies to the next screen's intent only the payload keys that belong to the notification
    // type. For example, type "url" carries type, click action, url, title and message.
    // "bloqueo-desbloqueo" copies nothing extra and writes the lock flag and reason to preferences
    // instead. An unknown type carries only type and click action, and null extras produce an
    // intent with no extras.
    private void routeFromExtras(Bundle extras) {

        //se define la actividad a mostrar al finalizar (si se necesita autenticar usuario, se elige login. Caso contrario, se elige pantalla principal)
        Intent target = new Intent(appContext,sessionManager.hasPin()?LoginActivity.class:MainActivity.class);

        if(extras!=null) {
            // Opened here because only the lock case writes to it.
            SharedPreferences preferencias = getSharedPreferences(getString(R.string.pref_app_key), MODE_PRIVATE);
            //agregando parámetros extras, recibidos mediante notificaciones push, al intent
            target.putExtra(getString(R.string.type),extras.getString(getString(R.string.type),""));
            target.putExtra(getString(R.string.clickAction),extras.getString(getString(R.string.clickAction),""));

            // A missing type reads as "", which matches no case, so only the two keys above are
            // forwarded.
            switch (extras.getString(getString(R.string.type),"")){
                case "imagen":
                    target.putExtra(getString(R.string.imageUrl),extras.getString(getString(R.string.imageUrl)));
                    target.putExtra(getString(R.string.message),extras.getString(getString(R.string.message)));
                    break;
                case "simple":
                case "programa-de-referidos":
                case "ayuda":
                    target.putExtra(getString(R.string.title),extras.getString(getString(R.string.title)));
                    target.putExtra(getString(R.string.message),extras.getString(getString(R.string.message)));
                    break;
                case "url":
                    target.putExtra(getString(R.string.url),extras.getString(getString(R.string.url)));
                    target.putExtra(getString(R.string.title),extras.getString(getString(R.string.title)));
                    target.putExtra(getString(R.string.message),extras.getString(getString(R.string.message)));
                    break;
                case "imagen-url":
                    target.putExtra(getString(R.string.url),extras.getString(getString(R.string.url)));
                    target.putExtra(getString(R.string.imageUrl),extras.getString(getString(R.string.imageUrl)));
                    target.putExtra(getString(R.string.message),extras.getString(getString(R.string.message)));
                    break;
                case "bloqueo-desbloqueo":
                    // The lock flag becomes true only when the payload value equals the
                    // enabled-flag string; a missing value compares as "0". apply() updates the
                    // in-memory preferences at once, so the screen launched below already sees the
                    // new flag.
                    preferencias.edit()
                            .putBoolean(getString(R.string.prefBiometric),extras.getString(getString(R.string.prefBiometric),"0").equals(getString(R.string.flagEnabledValue)))
                            .putString(getString(R.string.prefBiometricReason),extras.getString(getString(R.string.prefBiometricReason),""))
                            .apply();
                    break;
                case "encuesta-simple":
                    target.putExtra(getString(R.string.title),extras.getString(getString(R.string.title)));
                    target.putExtra(getString(R.string.title2),extras.getString(getString(R.string.title2)));
                    target.putExtra(getString(R.string.message),extras.getString(getString(R.string.message)));
                    target.putExtra(getString(R.string.message2),extras.getString(getString(R.string.message2)));
                    target.putExtra(getString(R.string.message3),extras.getString(getString(R.string.message3)));
                    break;
                case "encuesta-multiple":
                    target.putExtra(getString(R.string.message3),extras.getString(getString(R.string.message3)));
                    target.putExtra(getString(R.string.title2),extras.getString(getString(R.string.title2)));
                    target.putExtra(getString(R.string.title),extras.getString(getString(R.string.title)));
                    target.putExtra(getString(R.string.message),extras.getString(getString(R.string.message)));
                    target.putExtra(getString(R.string.message2),extras.getString(getString(R.string.message2)));
                    break;
                case "atencion-al-usuario":
                    target.putExtra(getString(R.string.phoneNumber),extras.getString(getString(R.string.phoneNumber)));
                    break;
            }
        }

        // Finishing right after the launch removes the splash from the back stack.
        router.launch(target);
        finish();
    }

    // oculta la barra de acciones, los botones virtuales y la barra de estado
    private void hideSystemBars(){
        androidx.appcompat.app.ActionBar actionBar=getSupportActionBar();
        if(actionBar != null)
            actionBar.hide();
        // Immersive sticky mode keeps the bars hidden and lets a swipe reveal them only briefly.
        logoImage.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    }


    // Needs READ_PHONE_STATE. Without it, a dialog offers to close or to request the permission,
    // and the answer returns through onPermissionResult, which calls this method again. With it,
    // the IMEI is read (getDeviceId before API 26) and its hash is stored. Note that this path
    // opens MainActivity directly, so it skips the PIN choice and the notification extras in
    // routeFromExtras.
    private void loadDeviceIdAndProceed(){
        if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(appContext,R.string.errorTitlePermiso,R.string.noPermisoAcceso)
            .setNegativeButton(R.string.cerrar, (dialog, which) -> exitOnDialogClose(dialog,which))
            .setPositiveButton(R.string.ajustesTitulo, (dialog, which) -> requestPhonePermission(dialog,which))
           .show();
            // Stop here and wait for the dialog's buttons.
            return;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String deviceId = null;
            //leyendo el número de IMEI del teléfono (ID del teléfono asociado a la línea)
            if (telephonyManager != null) {
                // getImei exists only from API 26.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    deviceId = telephonyManager.getImei();
                } else {
                    deviceId = telephonyManager.getDeviceId();
                }
            }
            //si se leyó el IMEI, se guarda su hash
            if (deviceId != null) {
                SharedPreferences preferencias = getSharedPreferences(getString(R.string.pref_app_key), MODE_PRIVATE);
                // Keeps characters 2 to 13 (12 characters) of the AppUtils.sha1Hex digest of salt
                // plus IMEI. The same preference key is what decideNextScreen checks, so later
                // launches skip this step.
                preferencias.edit().putString(getString(R.string.prefTelephoneIMEI), AppUtils.sha1Hex(getString(R.string.hashSalt) + deviceId).substring(2, 14)).apply();
                router.launch(new Intent(appContext, MainActivity.class));
                finish();
            }
            // caso contrario, se usa el Id Android
            else {
                useAndroidIdFallback();
            }

        } catch (Exception e) {
            e.printStackTrace();
            useAndroidIdFallback();
        }
    }

    // Uses the same salt, hash and substring scheme as the IMEI path but with
    // Settings.Secure.ANDROID_ID. A stored value therefore exists after either path, and the next
    // launch goes straight to the lock check or routing.
    private void useAndroidIdFallback(){
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        SharedPreferences preferencias = getSharedPreferences(getString(R.string.pref_app_key), MODE_PRIVATE);
        preferencias.edit().putString(getString(R.string.prefTelephoneIMEI), AppUtils.sha1Hex(getString(R.string.hashSalt).concat(deviceId)).substring(2, 14)).apply();
        router.launch(new Intent(appContext, MainActivity.class));
        finish();
    }

    // Close button of the missing-permission dialog: ends the app without storing an identifier,
    // so the next launch asks again.
    private void exitOnDialogClose(DialogInterface dialogInterface, int i) {
        finish();
    }

    // The positive button of the first dialog requests the runtime permission rather than opening
    // settings. The user's answer arrives in onPermissionResult.
    private void requestPhonePermission(DialogInterface dialogInterface, int i) {
        permissionLauncher.launch(Manifest.permission.READ_PHONE_STATE);
    }
    // Opens the system details screen for the package URI built from resources. The splash
    // finishes, so the user must relaunch after granting.
    private void openAppSettings(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse(getString(R.string.packageNameTemplate)));
        router.launch(intent);
        finish();
    }
    // Back button of the permission-denied dialog; finishes with nothing stored.
    private void exitApp(DialogInterface dialogInterface, int i) {
        finish();
    }

    // Registered as a field initializer, during construction, because the Activity Result API
    // requires registration before the activity is started.
    private final androidx.activity.result.ActivityResultLauncher<String> permissionLauncher=registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
            this::onPermissionResult);
    // A grant retries the whole identification. A denial shows a second dialog that offers app
    // settings or exit, with no further runtime request.
    private void onPermissionResult(Boolean isGranted){
        if (isGranted) {
            loadDeviceIdAndProceed();
        } else {
            AppUtils.buildConfirmDialogWithMessage(appContext,R.string.errorTitlePermisoDenegado,getString(R.string.noPermiso,getString(R.string.phonePermission)))
                    .setPositiveButton(R.string.ajustes, (dialog, which) -> openAppSettings(dialog,which))
                    .setNegativeButton(R.string.volver, (dialog, which) -> exitApp(dialog,which))
                    .show();
        }
    }
    // Order matters: identity first, then the lock, then normal routing. For example, with an
    // empty stored identifier the lock flag is not consulted on this launch, because the
    // identifier path opens MainActivity itself.
    private void decideNextScreen(SharedPreferences preferencias){
        String imei=preferencias.getString(getString(R.string.prefTelephoneIMEI),"");
        //no se encontró ID del teléfono, se solicita este dato
        if(imei.isEmpty()){
            loadDeviceIdAndProceed();
            return;
        }
        else if(preferencias.getBoolean(getString(R.string.prefBiometric),false)) {
            //se está en bloqueo, se consulta al servidor si se puede desbloquear
            sendUnlockRequest(imei);
            return;
        }
        //se continúa con el flujo normal del aplicativo
        routeFromExtras(getIntent().getExtras());
    }

    // On a network failure the user is routed normally and the lock preferences stay set, so the
    // next launch asks the server again.
    private void onUnlockError(com.android.volley.VolleyError error){
        routeFromExtras(getIntent().getExtras());
    }
    // Only a status of 200 clears the lock flag and reason. Any other status, or a body that is
    // not JSON or lacks the status key (getInt throws and the exception is caught), leaves them
    // untouched. Either way routing continues afterward.
    private void onUnlockResponse(String response){
        Log.d("JSONSTR", response);
        JSONObject data;
        try {
            data = new JSONObject(response);
            int status = data.getInt(getString(R.string.wsStatusKey));
            //se desbloquea, eliminando las preferencias pertinentes cuando el servicio responde que se puede continuar (status 200)
            if(status==200){
                SharedPreferences preferencias = getSharedPreferences(getString(R.string.pref_app_key), MODE_PRIVATE);
                preferencias.edit()
                        .remove(getString(R.string.prefBiometric))
                        .remove(getString(R.string.prefBiometricReason))
                        .apply();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        routeFromExtras(getIntent().getExtras());
    }
    // HTTPS is the default when the flag is absent; otherwise the URL passes through
    // NetworkErrorMessage.toHttp.
    private void sendUnlockRequest(String imei){
        String serviceUrl = settingsPrefs.getBoolean(getString(R.string.pref_https_key), true)
                ? "https://servidor.example/ws/verificarDesbloqueo"
                : NetworkErrorMessage.toHttp("https://servidor.example/ws/verificarDesbloqueo");
        //petición POST (método 1) al servicio de verificación de desbloqueo, con manejo de errores
        com.android.volley.Request jsonRequest = new com.android.volley.toolbox.StringRequest(1, serviceUrl, this::onUnlockResponse, this::onUnlockError){
            //sobreescrita, se agregan los datos de la aplicación a la petición
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this to build the form-encoded POST body: app identifier, key,
                // package name and the stored device hash, under the same key name as its
                // preference.
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.wsBodyId), AppUtils.getAppIdentifier());
                params.put(getString(R.string.wsBodyKey), AppUtils.getKeyString());
                params.put(getString(R.string.wsBodyPackage), getPackageName());
                params.put(getString(R.string.prefTelephoneIMEI), imei);
                // Only the parameter names are logged, not their values.
                Log.d("PARAMS",params.keySet().toString());
                return params;
            }
        };
        //se colocan las políticas de reintentos para las peticiones: tiempo de espera de 60000 ms (60 segundos), un solo reintento y un multiplicador de 1
        jsonRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1.0F));
        // Instantiate the cache
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap

        // Set up the network.
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());

        // Instantiate the RequestQueue with the cache and network.
        com.android.volley.RequestQueue requestQueue = new com.android.volley.RequestQueue(cache, network);

        // Start the queue
        requestQueue.start();
        // Each call builds its own queue, and this listener stops it once the single request
        // finishes, so its dispatcher threads don't keep running.
        requestQueue.addRequestFinishedListener(q -> requestQueue.stop());

        // Add the request to the RequestQueue.
        requestQueue.add(jsonRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flush_layout);
        logoImage = findViewById(R.id.MainLogo);
        // Must follow findViewById because hideSystemBars uses logoImage.
        hideSystemBars();
        SharedPreferences preferencias = getSharedPreferences(getString(R.string.pref_app_key), MODE_PRIVATE);
        settingsPrefs = getSharedPreferences(getString(R.string.pref_general_key), MODE_PRIVATE);
        try {
            // Tags crash reports with the stored device hash, or a placeholder before one exists.
            // Any failure is only logged so the splash continues.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(
                    Objects.requireNonNull(preferencias.getString(getString(R.string.prefTelephoneIMEI),
                            getString(R.string.crashlytics_telefono_desconocido)))
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        //se lee el enlace que inicia esta actividad
        Uri intentUrlData = getIntent().getData();
        //si el enlace fue usado para iniciar la aplicación, se lee y se lo interpreta
        if (intentUrlData != null) {
            try {
                if(intentUrlData.getQuery() != null){
                    // Only the first query parameter is read. For "r=ab12", data is {"r","ab12"}
                    // and "ab12" is saved as the referrer id. A query with no "=" makes data[1]
                    // throw, and the catch below absorbs it.
                    String[] data=intentUrlData.getQuery().split("=");
                    switch (data[0]) {
                        //parámetro c del enlace
                        case "c":
                            preferencias
                                    .edit()
                                    .putString(getString(R.string.prefPersonalId),data[1])
                                    .apply();
                            break;
                        //parámetro r del enlace
                        case "r":
                            preferencias
                                    .edit()
                                    .putString(getString(R.string.prefRecommendedId),data[1])
                                    .apply();
                            break;

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // seleciona la versión de la app para colocarla en la pantalla de Inicio
        TextView versionTextView=findViewById(R.id.app_version);
        // The displayed version is this literal, not read from the package metadata.
        String appVersion="0.1.70";
        versionTextView.setText(getString(R.string.splash_app_version,appVersion));
        //se borra el indicador que informa que se requiere autenticar al usuario
        preferencias.edit().remove(getString(R.string.prefCheckAuth)).apply();
        // se verifica si la autenticación biométrica (15: biometría fuerte) está disponible
        androidx.biometric.BiometricManager biometricManager = androidx.biometric.BiometricManager.from(this);
        //según el resultado se ajustan las preferencias de autenticación
        if (biometricManager.canAuthenticate(15) == 0) {
            // canAuthenticate returned 0 (BIOMETRIC_SUCCESS), so the check-auth flag is stored as
            // false.
            preferencias.edit().putBoolean(getString(R.string.prefCheckAuth),false).apply();
        }
        else{
            // Any nonzero code (no hardware, none enrolled, unavailable) sets the check-auth flag
            // to true and resets both the biometric and the device-credential checked flags to
            // false.
            preferencias.edit().putBoolean(getString(R.string.prefCheckAuth),true).putBoolean(getString(R.string.prefBiometricChecked),false).putBoolean(getString(R.string.prefDeviceCredentialChecked),false).apply();
        }
        //retraso antes de continuar.
        new Handler().postDelayed(()->decideNextScreen(preferencias), 500);
    }

}
