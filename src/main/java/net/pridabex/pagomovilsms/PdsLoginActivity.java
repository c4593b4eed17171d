/*
 * Runs the sign-in screen. Two text fields are validated as the user types, and the login button
 * is enabled only while both pass. Pressing the button posts the typed credentials, plus app and
 * device fields, to a sign-in endpoint. A successful fingerprint check instead posts stored
 * identifiers to a biometric endpoint. Each reply is parsed into a chain of flags that picks one
 * outcome dialog, or on full success stores profile values in prefs and starts PdsActivity. Both
 * flows share prefs, currentRequest and the same progress and error dialogs, and a banner ad is
 * shown unless the d extra was set.
 */
package net.pridabex.pagomovilsms;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class PdsLoginActivity extends AppCompatActivity {
    /**
     * Created in a field initializer, so it is registered while the activity is being constructed,
     * before onCreate runs.
     */
    protected final ActivityLauncher activityLauncher =ActivityLauncher.register(this);
    private final Context context=this;
    private TextInputEditText firstInput, secondInput;
    private CheckBox rememberCheck;
    private Button loginButton;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private SharedPreferences prefs, settingsPrefs;
    /**
     * Index 0 holds the trimmed first field and index 1 the trimmed second field; performLogin
     * sends exactly these strings.
     */
    private final String[] inputValues={"",""};
    /**
     * Validity flags with the same indexes as inputValues; updateLoginButtonState enables the
     * button only when both are true.
     */
    private final boolean[] inputValid={false,false};
    /**
     * Assigned by each login call and set back to null when a response body arrives; the error
     * callbacks leave it as it is.
     */
    private StringRequest currentRequest = null;
    private FrameLayout adContainer;
    /**
     * Read from the launching intent's d extra (false when absent); it is forwarded to
     * PdsActivity, registration and recovery, and it hides the banner when true.
     */
    private boolean fromExternal;
    /**
     * Falls back to the u string resource when prefs has no fd entry; the value is both sent as
     * the fd parameter and used as the crash-report user id.
     */
    private String userId ="";
    private AdView adController;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pds_login);
        prefs=getSharedPreferences(getString(R.string.p),MODE_PRIVATE);
        settingsPrefs=getSharedPreferences(getString(R.string.sp),MODE_PRIVATE);
        userId =prefs.getString(getString(R.string.fd),getString(R.string.u));
        Intent intent=getIntent();
        fromExternal =intent.getBooleanExtra(getString(R.string.d),false);
        firstInput =findViewById(R.id.first_input);
        secondInput=findViewById(R.id.second_input);
        rememberCheck=findViewById(R.id.remember_me_checkbox);
        loginButton =findViewById(R.id.login_button);
        ShapeableImageView sensor=findViewById(R.id.sensor);
        FirebaseCrashlytics.getInstance().setUserId(userId);
        // The main executor makes the biometric callbacks run on the UI thread, so they may touch
        // views and show toasts directly.
        Executor e= ContextCompat.getMainExecutor(this);
        biometricPrompt=new BiometricPrompt(this, e, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public  void onAuthenticationError(int errorCode,  CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // With no enrolled biometrics only a toast is shown, and the sensor stays
                // available for a later attempt.
                if(errorCode==BiometricPrompt.ERROR_NO_BIOMETRICS){
                    Toast.makeText(getApplicationContext(),"El sensor biométrico no está activo en los ajustes del dispositivo.", Toast.LENGTH_LONG).show();
                }else if(errorCode==BiometricPrompt.ERROR_HW_NOT_PRESENT){
                    prefs.edit().putBoolean(getString(R.string.fp),true).apply();
                    sensor.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(),"El sensor biométrico no está activo en los ajustes del dispositivo.", Toast.LENGTH_LONG).show();
                }else {
                    // Any other error, such as the user cancelling, unchecks the remember box and
                    // re-enables it, even if onCreate disabled it.
                    rememberCheck.setChecked(false);
                    rememberCheck.setEnabled(true);
                }
            }

            @Override
            public  void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // A non-matching finger keeps the prompt open; this only informs the user, and the
                // login is not attempted.
                Toast.makeText(getApplicationContext(), R.string.no_coincide_sensor, Toast.LENGTH_SHORT).show();
            }

            @Override
            public  void onAuthenticationSucceeded( BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                performBiometricLogin();
            }
        });
        // Only strong-class biometrics are accepted; because device credentials are not allowed,
        // the builder requires a negative button text.
        promptInfo=new BiometricPrompt.PromptInfo.Builder().setTitle(getString(R.string.sensor_biometrico)).setSubtitle(getString(R.string.sensor_validando)).setNegativeButtonText(getString(R.string.cancelar)).setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).build();
        firstInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed on every keystroke, so "  ana " is stored and sent as "ana", and
                // validated under the i_e rule.
                inputValues[0]=s.toString().trim();
                inputValid[0]=AppUtils.validateField(getString(R.string.i_e), inputValues[0]);
                updateLoginButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        secondInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                inputValues[1]=s.toString().trim();
                // The second field is checked with the password rule; the result feeds the same
                // enable check as the first field.
                inputValid[1]=AppUtils.validateField(getString(R.string.password), inputValues[1]);
                updateLoginButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        rememberCheck.setOnCheckedChangeListener(this::onRememberChanged);
        loginButton.setOnClickListener(this::onLoginClick);
        sensor.setOnClickListener(this::onFingerprintClick);
        findViewById(R.id.register_button).setOnClickListener(this::openRegistration);
        findViewById(R.id.recovery_button).setOnClickListener(this::openRecovery);
        findViewById(R.id.terms_button).setOnClickListener(this::openTerms);
        // The sensor is hidden only when fp is stored as true; a missing fp key leaves it visible.
        sensor.setVisibility(prefs.getBoolean(getString(R.string.fp),false)?View.GONE:View.VISIBLE);
        initAds();
        // While pwc is true the remember box cannot be changed by the user; it is enabled only
        // when pwc is false or absent.
        rememberCheck.setEnabled(!prefs.getBoolean(getString(R.string.pwc),false));
        // fp defaults to true here, so the prompt opens automatically only when fp was explicitly
        // stored as false and pwc is true.
        if(!prefs.getBoolean(getString(R.string.fp),true)&&prefs.getBoolean(getString(R.string.pwc),false)){
            // performClick routes through onFingerprintClick, which checks pwc again before
            // authenticating.
            sensor.performClick();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        if (id == R.id.action_about) {
            // The About dialog only has an OK button; the call still falls through to the
            // superclass handler.
            AppUtils.buildConfirmDialog(context, R.string.about,R.string.about_text).setPositiveButton(R.string.ok, null).show();
        }
        return super.onOptionsItemSelected(item);
    }
    private void updateLoginButtonState(){
        loginButton.setEnabled(inputValid[0]&&inputValid[1]);
    }
    private void performLogin(){
        // The progress dialog is not cancelable, so the user cannot touch the screen until the
        // response or error handler dismisses it.
        View v=getLayoutInflater().inflate(R.layout.prog_dialog_signkek,findViewById(R.id.progress_dialog));
        AlertDialog dialog= new AlertDialog.Builder(context).setView(v).setCancelable(false).show();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // When the pu setting is false the address is passed through NetworkErrorMessage.toHttp;
        // with pu true or unset it is used unchanged.
        String url = !settingsPrefs.getBoolean(getString(R.string.pu), true)
                ? NetworkErrorMessage.toHttp("https://pagos.example/wspds/iniciarSesion")
                : "https://pagos.example/wspds/iniciarSesion";
        // Volley invokes exactly one of the two lambdas, on the main thread, and each receives the
        // progress dialog so it can close it.
        currentRequest =new StringRequest(Request.Method.POST, url,
                (String s)-> handleLoginResponse(dialog,s),
                (VolleyError error)-> showLoginNetworkError(dialog,error)){
            @Override
            protected Map getParams() {
                Map p=new HashMap();
                p.put(getString(R.string.z_a),AppUtils.getKeyString());
                p.put(getString(R.string.z_i),AppUtils.getAppIdentifier());
                p.put(getString(R.string.z_b),getPackageName());
                // ru is copied from prefs, with an empty string when it was never stored.
                p.put(getString(R.string.ru),prefs.getString(getString(R.string.ru),""));
                p.put(getString(R.string.i_e),inputValues[0]);
                p.put(getString(R.string.password),inputValues[1]);
                p.put(getString(R.string.from),getString(R.string.app_name));
                p.put(getString(R.string.fd),userId);
                p.put(getString(R.string.sis), Integer.toString(170));
                // Manufacturer, brand and model are upper-cased with the default locale before
                // sending; the OS release string is sent as is.
                p.put(getString(R.string.dm), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                p.put(getString(R.string.dk), Build.BRAND.toUpperCase(Locale.getDefault()));
                p.put(getString(R.string.dc), Build.MODEL.toUpperCase(Locale.getDefault()));
                p.put(getString(R.string.ver), Build.VERSION.RELEASE);
                // Only the parameter names are logged; the values include the password
                Log.d("PARAMS",p.keySet().toString());
                return p;
            }
        };
        // Timeout of 60000 ms with one retry and a multiplier of 1.0, so there are at most two
        // attempts of 60 seconds each.
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        // A new queue with a 1048576-byte disk cache in the app cache directory is built for every
        // login attempt.
        DiskBasedCache c=new DiskBasedCache(getCacheDir(),1048576);
        BasicNetwork n=new BasicNetwork(new HurlStack());
        RequestQueue rc=new RequestQueue(c, n);
        rc.start();
        // The listener is added before the request, so the queue stops its worker threads once
        // this single request finishes, whether it succeeded or failed.
        rc.addRequestFinishedListener(q -> rc.stop());
        rc.add(currentRequest);
    }
    /**
     * Maps the reply to one outcome. For example, z_code 200 with powerR 0, i_validated 1,
     * i_isActive 0 and keystore 1 reaches the final branch, which saves the profile and opens
     * PdsActivity.
     */
    private void handleLoginResponse(AlertDialog dialog,String s){
        Log.d("JSONSTR",Integer.toString(s.length()));
        currentRequest=null;
        // Defaults are kept for any field whose branch is not taken, for example fr "0" and h "0"
        // when keystore is 0.
        String message="",fr="0",tab="",fn="",ur="",h="0",s1="",s2="",ro="",ms="",ntu="";
        // Starting at 500 sends a reply that fails to parse into the error dialog branch below.
        int responseCode=500;
        boolean powerR=false,isValid=false,blocked=false,deviceLinked=false,v=false,offer=true,notify=true;
        try {
            JSONObject json=new JSONObject(s);
            responseCode=json.getInt(getString(R.string.z_code));
            if(responseCode==200){
                // Written as soon as z_code is 200, before the user object is checked, so the l
                // flag and mc are set even when a later branch rejects the login.
                prefs.edit().putBoolean(getString(R.string.l),true).putBoolean(getString(R.string.mc),rememberCheck.isChecked()).apply();
                tab=json.getString(getString(R.string.tab_register));
                fn=json.getString(getString(R.string.s));
                ur=json.getString(getString(R.string.u1));
                // The u1 field is itself a JSON string that is parsed a second time; the raw text
                // in ur is later forwarded to PdsActivity.
                JSONObject usr=new JSONObject(ur);
                // Each flag comes from an integer compared with 1, so any other number counts as
                // false.
                powerR=usr.getInt(getString(R.string.powerR))==1;
                if(powerR) {
                    message = usr.getString(getString(R.string.message));
                }else {
                    isValid = usr.getInt(getString(R.string.i_validated))==1;
                    if (isValid) {
                        blocked = usr.getInt(getString(R.string.i_isActive))==1;
                        if (!blocked) {
                            deviceLinked=usr.getInt(getString(R.string.keystore))==1;
                            if(deviceLinked) {
                                fr = usr.getString(getString(R.string.from));
                                v = usr.getInt(getString(R.string.verified)) == 1;
                                h = usr.getString(getString(R.string.i_balance));
                                s1 = usr.getString(getString(R.string.st));
                                s2 = usr.getString(getString(R.string.c));
                                ro = usr.getString(getString(R.string.r_p));
                                ms = usr.getString(getString(R.string.m_s_));
                                offer = usr.getInt(getString(R.string.o_)) == 1;
                                notify = usr.getInt(getString(R.string.nt)) == 1;
                                ntu = usr.getString(getString(R.string.token));
                            }else {
                                message = usr.getString(getString(R.string.message));
                            }
                        } else {
                            message = usr.getString(getString(R.string.message));
                        }
                    }else {
                        message = usr.getString(getString(R.string.message));
                    }
                }
            }else {
                message = json.getString(getString(R.string.message));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            responseCode=500;
            message=ex.getLocalizedMessage();
        }
        // The dialog is checked first because it may no longer be showing by the time the reply
        // arrives.
        if(dialog.isShowing())dialog.dismiss();
        // Only the first true case applies: powerR, then not validated, then i_isActive, then
        // keystore, and otherwise success.
        if(responseCode==200) {
            if (powerR) {
                // The only button finishes the activity, despite the open_recovery label.
                AppUtils.buildConfirmDialogWithMessage(context, R.string.cambio_clave, message)
                        .setPositiveButton(R.string.open_recovery, (d, w) -> closeOnAcceptVerified(d, w)).show();
            }else if (!isValid) {
                AppUtils.buildConfirmDialogWithMessage(context, R.string.title_error_login, message)
                        .setPositiveButton(R.string.ok, (d, w) -> closeOnOkPressed(d, w)).show();
            } else if (blocked) {
                AppUtils.buildConfirmDialogWithMessage(context, R.string.title_error_login, message)
                        .setNeutralButton(R.string.store, (d, w) -> openStoreLinkAndFinish(d, w))
                        .setPositiveButton(R.string.soporte, (d, w) -> openSupportLinkAndFinish(d, w)).show();
            } else if (!deviceLinked) {
                AppUtils.buildConfirmDialogWithMessage(context, R.string.nuevo_dispositivo, message)
                        .setPositiveButton(R.string.ok, (d, w) -> closeOnAcknowledge(d, w)).show();
            } else {
                // pe stores the trimmed first field, which lets the biometric login send it later
                // without anything being typed.
                prefs.edit().putBoolean(getString(R.string.l), true)
                        .putString(getString(R.string.pt), tab)
                        .putString(getString(R.string.pp), fn)
                        .putString(getString(R.string.pe), inputValues[0])
                        .putString(getString(R.string.pf), fr)
                        .putString(getString(R.string.a), h)
                        .putString(getString(R.string.ps), s1)
                        .putString(getString(R.string.pc), s2)
                        .putString(getString(R.string.pr), ro)
                        .putString(getString(R.string.pm), ms)
                        .putBoolean(getString(R.string.po), offer)
                        .putBoolean(getString(R.string.pn), notify)
                        .putString(getString(R.string.token), ntu).apply();
                Intent intent = new Intent(context, PdsActivity.class);
                intent.putExtra(getString(R.string.d), fromExternal);
                intent.putExtra(getString(R.string.n_u), v);
                intent.putExtra(getString(R.string.uj), ur);
                // The result of PdsActivity decides whether this screen closes or clears its
                // fields.
                activityLauncher.launch(intent, result -> handlePdsActivityResult(result));
            }
        }else {
            // Non-200 codes and parse failures both land here, and the retry button starts a
            // completely new request.
            AppUtils.buildConfirmDialogWithMessage(context,R.string.error_conexion,message)
                    .setNegativeButton(R.string.dismiss,null)
                    .setPositiveButton(R.string.retry,(d, w) -> retryLoginFromDialog(d, w)).show();
        }
    }
    private void retryLoginFromDialog(DialogInterface dialog, int which){
        performLogin();
    }
    private void showLoginNetworkError(AlertDialog dialog,VolleyError error){
        if(dialog.isShowing())dialog.dismiss();
        // Network-level failures, including timeouts after the retry, show NetworkErrorMessage's
        // text for the VolleyError.
        AppUtils.buildConfirmDialogWithMessage(context,R.string.error_conexion,new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.dismiss,null)
                .setPositiveButton(R.string.retry,(d, w) -> retryLoginAfterError(d, w)).show();
    }
    private void retryLoginAfterError(DialogInterface dialog, int which){
        performLogin();
    }
    private void closeOnAcceptVerified(DialogInterface dialog, int which){
        finish();
    }
    private void closeOnOkPressed(DialogInterface dialog, int which){
        finish();
    }
    /**
     * The store page is opened first, then this activity finishes, so returning does not show the
     * login screen again.
     */
    private void openStoreLinkAndFinish(DialogInterface dialog, int which){
        activityLauncher.launch(new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.store_link))));
        finish();
    }
    private void openSupportLinkAndFinish(DialogInterface dialog, int which){
        activityLauncher.launch(new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.soporte_link))));
        finish();
    }
    private void closeOnAcknowledge(DialogInterface dialog, int which){
        finish();
    }
    /**
     * A result without data finishes the login screen; a result carrying data clears both fields
     * for a fresh sign-in.
     */
    private void handlePdsActivityResult(ActivityResult result){
        if(result.getData()==null){
            finish();
        }else{
            firstInput.setText("");
            secondInput.setText("");
        }
    }
    /**
     * Same request setup as performLogin, but it posts the stored pe and pt values and no
     * password, so it relies on a previous successful typed login.
     */
    private void performBiometricLogin(){
        View v=getLayoutInflater().inflate(R.layout.prog_dialog_signkek,findViewById(R.id.progress_dialog));
        AlertDialog dialog= new AlertDialog.Builder(context).setView(v).setCancelable(false).show();
        if(dialog.getWindow()!=null){
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        String url = !settingsPrefs.getBoolean(getString(R.string.pu), true)
                ? NetworkErrorMessage.toHttp("https://pagos.example/wspds/iniciarSesionBiometrico")
                : "https://pagos.example/wspds/iniciarSesionBiometrico";
        currentRequest = new StringRequest(Request.Method.POST, url,
                (String s) -> handleSecondLoginResponse(dialog, s),
                 (VolleyError error)-> showBiometricNetworkError(dialog,error)){
            @Override
            protected Map getParams() {
                Map p=new HashMap();
                p.put(getString(R.string.z_a),AppUtils.getKeyString());
                p.put(getString(R.string.z_i),AppUtils.getAppIdentifier());
                p.put(getString(R.string.z_b),getPackageName());
                p.put(getString(R.string.ru),prefs.getString(getString(R.string.ru),""));
                p.put(getString(R.string.i_e),prefs.getString(getString(R.string.pe),""));
                p.put(getString(R.string.tab_register),prefs.getString(getString(R.string.pt),""));
                p.put(getString(R.string.from),getString(R.string.app_name));
                p.put(getString(R.string.fd),userId);
                p.put(getString(R.string.sis), Integer.toString(170));
                p.put(getString(R.string.dm), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                p.put(getString(R.string.dk), Build.BRAND.toUpperCase(Locale.getDefault()));
                p.put(getString(R.string.dc), Build.MODEL.toUpperCase(Locale.getDefault()));
                p.put(getString(R.string.ver), Build.VERSION.RELEASE);
                Log.d("PARAMS",p.keySet().toString());
                return p;
            }
        };
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        DiskBasedCache c=new DiskBasedCache(getCacheDir(),1048576);
        BasicNetwork n=new BasicNetwork(new HurlStack());
        RequestQueue rc=new RequestQueue(c, n);
        rc.start();
        rc.addRequestFinishedListener(q -> rc.stop());
        rc.add(currentRequest);
    }
    private void retryBiometricLoginFromDialog(DialogInterface dialog, int which){
        performBiometricLogin();
    }
    /**
     * Mirrors handleLoginResponse, except that mc is forced to false, tab is not read, and pt and
     * pe are not rewritten on success.
     */
    private void handleSecondLoginResponse(AlertDialog dialog,String s){
        Log.d("JSONSTR",Integer.toString(s.length()));
        currentRequest=null;
        String message="",fr="0",fn="",ur="",h="0",s1="",s2="",ro="",ms="",ntu="";
        int responseCode=500;
        boolean powerR=false,isValid=false,blocked=false,deviceLinked=false,v=false,offer=true,notify=true;
        try {
            JSONObject json=new JSONObject(s);
            responseCode=json.getInt(getString(R.string.z_code));
            if(responseCode==200){
                // mc is always stored as false here, regardless of the checkbox state.
                prefs.edit().putBoolean(getString(R.string.l),true).putBoolean(getString(R.string.mc),false).apply();
                fn=json.getString(getString(R.string.s));
                ur=json.getString(getString(R.string.u1));
                JSONObject usr=new JSONObject(ur);
                powerR=usr.getInt(getString(R.string.powerR))==1;
                if(powerR) {
                    message=usr.getString(getString(R.string.message));
                }else{
                    isValid = usr.getInt(getString(R.string.i_validated)) == 1;
                    if (isValid) {
                        blocked = usr.getInt(getString(R.string.i_isActive)) == 1;
                        if (!blocked) {
                            deviceLinked=usr.getInt(getString(R.string.keystore)) == 1;
                            if(deviceLinked) {
                                ntu = usr.getString(getString(R.string.token));
                                fr = usr.getString(getString(R.string.from));
                                v = usr.getInt(getString(R.string.verified)) == 1;
                                h = usr.getString(getString(R.string.i_balance));
                                s1 = usr.getString(getString(R.string.st));
                                s2 = usr.getString(getString(R.string.c));
                                ro = usr.getString(getString(R.string.r_p));
                                ms = usr.getString(getString(R.string.m_s_));
                                offer = usr.getInt(getString(R.string.o_)) == 1;
                                notify = usr.getInt(getString(R.string.nt)) == 1;
                            }else{
                                message=usr.getString(getString(R.string.message));
                            }
                        } else {
                            message = usr.getString(getString(R.string.message));
                        }
                    }else{
                        message=usr.getString(getString(R.string.message));
                    }
                }
            }else{
                message=json.getString(getString(R.string.message));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            responseCode=500;
            message=ex.getLocalizedMessage();
        }
        if(dialog.isShowing())dialog.dismiss();
        if(responseCode==200) {
            if (powerR) {
                AppUtils.buildConfirmDialogWithMessage(context, R.string.cambio_clave, message)
                        .setPositiveButton(R.string.open_recovery, (d, w) -> closeOnConfirmPressed(d, w)).show();
            } else if (!isValid) {
                AppUtils.buildConfirmDialogWithMessage(context, R.string.title_error_login, message)
                        .setPositiveButton(R.string.ok, (d, w) -> closeOnDismissPressed(d, w)).show();
            } else if (blocked) {
                AppUtils.buildConfirmDialogWithMessage(context, R.string.title_error_login, message)
                        .setNeutralButton(R.string.store, (d, w) -> openLinkAndFinish(d, w))
                        .setPositiveButton(R.string.soporte, (d, w) -> openSecondaryLinkAndFinish(d, w)).show();
            } else if (!deviceLinked) {
                AppUtils.buildConfirmDialogWithMessage(context,R.string.nuevo_dispositivo,message)
                        .setPositiveButton(R.string.ok,(d, w) -> closeOnIgnorePressed(d, w)).show();
            } else {
                // tab and pe are left as they were, because this reply does not carry them again.
                prefs.edit().putBoolean(getString(R.string.l), true)
                        .putString(getString(R.string.pp), fn)
                        .putString(getString(R.string.pf), fr)
                        .putString(getString(R.string.a), h)
                        .putString(getString(R.string.ps), s1)
                        .putString(getString(R.string.pc), s2)
                        .putString(getString(R.string.pr), ro)
                        .putString(getString(R.string.pm), ms)
                        .putBoolean(getString(R.string.po), offer)
                        .putBoolean(getString(R.string.pn), notify)
                        .putString(getString(R.string.token), ntu).apply();
                Intent intent = new Intent(context, PdsActivity.class);
                intent.putExtra(getString(R.string.d), fromExternal);
                intent.putExtra(getString(R.string.n_u), v);
                intent.putExtra(getString(R.string.uj), ur);
                // The launch result is handled exactly like the one in the typed-login path.
                activityLauncher.launch(intent,result -> handleRegistrationResult(result));
            }
        }else {
            AppUtils.buildConfirmDialogWithMessage(context,R.string.error_conexion,message)
                    .setNegativeButton(R.string.dismiss,null)
                    .setPositiveButton(R.string.retry,(d, w) -> retryBiometricLoginFromDialog(d, w)).show();
        }
    }
    private void closeOnConfirmPressed(DialogInterface dialog, int which){
        finish();
    }
    private void closeOnDismissPressed(DialogInterface dialog, int which){
        finish();
    }
    private void openLinkAndFinish(DialogInterface dialog, int which){
        activityLauncher.launch(new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.store_link))));
        finish();
    }
    private void openSecondaryLinkAndFinish(DialogInterface dialog, int which){
        activityLauncher.launch(new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.soporte_link))));
        finish();
    }
    private void closeOnIgnorePressed(DialogInterface dialog, int which){
        finish();
    }
    /**
     * Null data finishes the activity; otherwise both inputs are emptied.
     */
    private void handleRegistrationResult(ActivityResult result){
        if(result.getData()==null){
            finish();
        }else{
            firstInput.setText("");
            secondInput.setText("");
        }
    }
    private void retryBiometricAfterError(DialogInterface dialog, int which){
        performBiometricLogin();
    }
    private void showBiometricNetworkError(AlertDialog dialog,VolleyError error){
        if(dialog.isShowing())dialog.dismiss();
        AppUtils.buildConfirmDialogWithMessage(context,R.string.error_conexion,new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.dismiss,null)
                .setPositiveButton(R.string.retry,(d, w) -> retryBiometricAfterError(d, w)).show();
    }
    /**
     * The AdView is created even when the banner is hidden, so adController is never null.
     */
    private void initAds(){
        adContainer=findViewById(R.id.bannerContainer);
        adController=new AdView(context);
        if(fromExternal){
            adContainer.setVisibility(View.GONE);
        }else{
            // The ads SDK is initialised and configured only when the screen was not opened with
            // the d extra set.
            MobileAds.initialize(this);
            RequestConfiguration requestConfiguration =
                    new RequestConfiguration.Builder().setTestDeviceIds(
                                    Collections.singletonList("ABCDEF012345"))
                            .build();
            MobileAds.setRequestConfiguration(requestConfiguration);
            // Posting defers showAd until the container's view queue runs it, after the view has
            // been attached.
            adContainer.post(this::showAd);
        }
    }
    private void onRememberChanged(CompoundButton btn,boolean ch){
        // Saved immediately; a successful typed login later writes mc again from the checkbox
        // state.
        prefs.edit().putBoolean(getString(R.string.mc),ch).apply();
    }
    private void onLoginClick(View v){
        // The keyboard is hidden before the progress dialog appears.
        AppUtils.hideKeyboard(this);
        performLogin();
    }
    private void onFingerprintClick(View v){
        // Without pwc stored as true, the prompt is never shown and the user is told to sign in
        // with email and password first.
        if(prefs.getBoolean(getString(R.string.pwc),false)) {
            biometricPrompt.authenticate(promptInfo);
        }else{
            Toast.makeText(getApplicationContext(),"Debe iniciar sesión con su correo y contraseña para activar el lector de huellas en el perfil.",Toast.LENGTH_LONG).show();
        }
    }
    private void onRegisterResult(ActivityResult result){
        // Only RESULT_OK from registration closes the login screen; any other result leaves it
        // open.
        if(result.getResultCode()== RESULT_OK)finish();
    }
    private void openRegistration(View v){
        Intent intent=new Intent(context,PdsRegistroActivity.class);
        intent.putExtra(getString(R.string.d),fromExternal);
        activityLauncher.launch(intent,result -> onRegisterResult(result));
    }
    private void openRecovery(View v){
        Intent intent=new Intent(context,PdsRecuperarActivity.class);
        intent.putExtra(getString(R.string.d),fromExternal);
        // Recovery is launched without a result callback, so its outcome does not affect this
        // screen.
        activityLauncher.launch(intent);
    }
    private void openTerms(View v){
        // The terms screen receives fixed title and logo values and tc_s1 set to true, and it is
        // launched without a result callback.
        Intent intent=new Intent(context,TerminosCondicionesPdsActivity.class);
        intent.putExtra(getString(R.string.tc_title),2131951690);
        intent.putExtra(getString(R.string.tc_logo),2131099747);
        intent.putExtra(getString(R.string.tc_s1),true);
        activityLauncher.launch(intent);
    }
    private void showAd(){
        // Loads the banner with the login ad unit into the container and the AdView created in
        // initAds.
        AppUtils.loadBannerAd(this, getWindowManager(), adContainer,adController, R.string.banner_pds_login_id);
    }
}
