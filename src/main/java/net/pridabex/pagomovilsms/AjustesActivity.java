/*
 * Runs the settings screen. It shows and stores the SMS phone number, the SMS-sending state and
 * the notification state, and offers a connection test and a link to the system app-details page.
 * Row clicks go to handlers that call savePhone, updateSmsState or updateNotifications, and each
 * of these updates the views and writes settingsPrefs in the same step, so the screen and the
 * stored state match. savePhone also posts the phone and device details to the backend, while
 * testConnection posts a probe whose reply or error is shown in testResultText. Both network calls
 * share one lazily created Volley queue, which onDestroy stops.
 */
package net.pridabex.pagomovilsms;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.NoConnectionError;

public class AjustesActivity extends AppCompatActivity {
    private ShapeableImageView smsIcon;
    private ShapeableImageView notificationIcon;
    private TextView phoneText;
    private TextView smsStatus;
    private TextView notificationStatus;
    private TextView testResultText;
    private SwitchMaterial notificationSwitch;
    /**
     * sessionPrefs supplies login data read here (merchant, affiliated bank code) and
     * settingsPrefs holds this screen's own choices. Both are opened in onCreate, so no handler
     * may run before it.
     */
    private SharedPreferences sessionPrefs;
    private SharedPreferences settingsPrefs;
    /**
     * Holds only the latest user-update request. Connection-test requests are never stored here,
     * so onBackPressed cannot cancel them.
     */
    private com.android.volley.toolbox.StringRequest currentRequest;
    /**
     * Created on first use by sendUserUpdate or testConnection and reused by both until onDestroy
     * stops it and sets it back to null.
     */
    private com.android.volley.RequestQueue requestQueue;
    /**
     * Counts errors in the current connection test. It is reset to 0 on each test click and
     * incremented on every error, retried or not.
     */
    private int testAttempts;
    protected final ActivityLauncher intentStarter = ActivityLauncher.register(this);
    private final Context context = this;
    /**
     * Last SMS state string read from settingsPrefs; it is compared with the app_enabled string to
     * get a boolean.
     */
    private String smsState;

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * as the Activity Result API requires; the grant comes back in onPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    public AjustesActivity() {
        this.currentRequest = null;
    }

    /**
     * onCreate also calls this with the stored value, so each time the screen opens the stored
     * number is written back unchanged and posted to the backend again, even when it is empty.
     */
    private void savePhone(String phone) {
        phoneText.setText(phone);
        settingsPrefs.edit().putString(getString(R.string.send_sms_phone), phone).apply();
        sendUserUpdate(phone);
    }

    /**
     * Enabling without SEND_SMS permission stores nothing yet. A dialog offers cancel, which calls
     * this with false, or settings, which launches the permission request whose result calls this
     * again. Only when permission is held is the enabled value written. Because onCreate calls
     * this with the stored state, a stored enabled state whose permission was later revoked brings
     * up the dialog as soon as the screen opens.
     */
    private void updateSmsState(boolean enabled) {
        if (enabled) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                AppUtils.hideKeyboard(this);
                AppUtils.buildConfirmDialog(context, R.string.warning, R.string.request_permission2)
                        .setNegativeButton(R.string.btn_cancel, this::onSmsPermissionDenied)
                        .setPositiveButton(R.string.action_settings, this::requestSmsPermission)
                        .show();
            } else {
                smsIcon.setImageResource(R.drawable.sms_check_icon);
                smsStatus.setText(R.string.app_en);
                settingsPrefs.edit().putString(getString(R.string.sms_state), getString(R.string.app_enabled)).apply();
            }
        } else {
            smsIcon.setImageResource(R.drawable.sms_error_icon);
            smsStatus.setText(R.string.app_dis);
            settingsPrefs.edit().putString(getString(R.string.sms_state), getString(R.string.app_disabled)).apply();
        }
    }

    /**
     * setChecked re-enters through onNotificationsToggled only when the switch value actually
     * changes. The nested call passes the same value, so its setChecked changes nothing and the
     * recursion stops after one level, with the topic calls made twice. Enabling and disabling act
     * on the same eleven topics, so each subscription here has a matching unsubscription.
     */
    private void updateNotifications(boolean enabled) {
        notificationIcon.setImageResource(enabled ? R.drawable.notification_icon : R.drawable.notification_icon_off);
        notificationStatus.setText(enabled ? R.string.notif_en : R.string.notif_dis);
        notificationSwitch.setChecked(enabled);
        settingsPrefs.edit().putBoolean(getString(R.string.app_notif), enabled).apply();
        // A missing bank code becomes an empty string, and the null check also covers a null
        // result, so bank is never null when passed to the topic calls.
        String bankCode = sessionPrefs.getString(getString(R.string.user_banco_affiliated), "");
        String bank = bankCode != null ? bankCode : "";
        if (enabled) {
            FirebaseMessaging.getInstance().subscribeToTopic(bank);
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_maintenance));
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_payment));
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_payment_announcement));
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_active_user));
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_enable));
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_disable));
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_balance_alert));
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_balance_negative));
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_account_change));
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(bank);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.topic_maintenance));
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.topic_payment));
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.topic_payment_announcement));
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.topic_active_user));
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.topic_enable));
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.topic_disable));
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.topic_balance_alert));
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.topic_balance_negative));
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.topic_account_change));
        }
    }

    /**
     * The one-element array lets the text watcher and the OK lambda share a mutable value, since
     * lambdas may only capture effectively final locals. The dialog is prefilled from
     * settingsPrefs; cancel discards the edit and stores nothing, and OK stores the trimmed text
     * through savePhone.
     */
    private void showPhoneDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.enter_notes, findViewById(R.id.dialog_notes_root));
        TextInputEditText phoneInput = dialogView.findViewById(R.id.notas);
        final String[] inputValue = new String[]{settingsPrefs.getString(getString(R.string.send_sms_phone), "")};
        phoneInput.setText(inputValue[0]);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(dialogView).setCancelable(false).setTitle(R.string.phone_sms)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_ok, (d, which) -> onPhoneDialogConfirmed(inputValue, d, which)).show();
        // AlertDialog creates its buttons only when show builds the dialog, so this lookup must
        // follow show.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Sets the initial state from the prefilled value, because the watcher only runs once the
        // text changes.
        okButton.setEnabled(AppUtils.validateField(getString(R.string.phone), inputValue[0]));
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                inputValue[0] = cs.toString().trim();
                okButton.setEnabled(AppUtils.validateField(getString(R.string.phone), inputValue[0]));
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void onSmsPermissionDenied(DialogInterface dialog, int which) {
        updateSmsState(false);
    }

    private void requestSmsPermission(DialogInterface dialog, int which) {
        permissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    private void onPhoneDialogConfirmed(String[] inputValue, DialogInterface dialog, int which) {
        savePhone(inputValue[0]);
    }

    /**
     * A denial shows a toast and stores the disabled state. A grant calls updateSmsState(true),
     * which checks the permission again and then stores the enabled state.
     */
    private void onPermissionResult(Boolean granted) {
        if (!granted) {
            Toast.makeText(context, R.string.request_permission3, Toast.LENGTH_SHORT).show();
        }
        updateSmsState(granted);
    }

    private void onPhoneClick(View view) {
        showPhoneDialog();
    }

    /**
     * Reads the stored state rather than trusting the field, defaulting to disabled. Example:
     * stored app_enabled gives newState false and disables; any other stored string counts as
     * disabled, so a click enables.
     */
    private void onSmsClick(View view) {
        smsState = settingsPrefs.getString(getString(R.string.sms_state), getString(R.string.app_disabled));
        if (smsState == null) smsState = getString(R.string.app_disabled);
        boolean newState = !smsState.equals(getString(R.string.app_enabled));
        updateSmsState(newState);
    }

    private void onNotificationsClick(View view) {
        // The default of true matches onCreate, where a missing flag means notifications are on.
        boolean currentState = settingsPrefs.getBoolean(getString(R.string.app_notif), true);
        updateNotifications(!currentState);
    }

    private void onNotificationsToggled(CompoundButton buttonView, boolean isChecked) {
        updateNotifications(isChecked);
    }

    /**
     * Starts a fresh test. The counter goes back to 0 and settings_onresume to true; onTestError
     * clears that flag on a retry, and onTestResponse checks it to decide whether to ask for a
     * restart.
     */
    private void onTestConnectionClick(View view) {
        testAttempts = 0;
        settingsPrefs.edit().putBoolean(getString(R.string.settings_onresume), true).apply();
        testConnection("https://backend.example/ws/testDeConexion");
    }

    /**
     * Opens the system app-details page for the URI held in the details_settings string, launched
     * through intentStarter.
     */
    private void onAppSettingsClick(View view) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse(getString(R.string.details_settings)));
        intentStarter.launch(intent);
    }

    private static void logResponse(String response) {
        Log.d("JSONSTR", response);
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shows the server message found under the JSON key named by apiMessage. If the body is not
     * JSON or lacks that key, the exception is printed and the testing text stays. If
     * settings_onresume is false, this success came after at least one retry through
     * NetworkErrorMessage.toHttp, so a dialog asks for a restart, and its OK closes the screen
     * with RESULT_CANCELED.
     */
    private void onTestResponse(String response) {
        Log.d("JSONSTR", response);
        try {
            JSONObject json = new JSONObject(response);
            testResultText.setText(json.getString(getString(R.string.apiMessage)));
            testResultText.setTextColor(AppUtils.getColorCompat(context, R.color.colorGrayDark));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!settingsPrefs.getBoolean(getString(R.string.settings_onresume), true)) {
            AppUtils.buildConfirmDialog(context, R.string.new_feature, R.string.restart_required)
                    .setPositiveButton(R.string.btn_ok, this::onExitConfirmed).show();
        }
    }

    /**
     * testAttempts is incremented before the instanceof check, so every error counts. Trace: the
     * first request and ten retries all fail with NoConnectionError while testAttempts goes from 0
     * to 10, and the eleventh error sees 10 < 10 false and shows the message, so at most 11
     * requests go out. Any other error type ends the test at once.
     */
    private void onTestError(com.android.volley.VolleyError error) {
        // Retry up to 10 times while the error is of this connection error type
        if (testAttempts++ < 10 && error instanceof NoConnectionError) {
            settingsPrefs.edit().putBoolean(getString(R.string.settings_onresume), false).apply();
            testConnection(NetworkErrorMessage.toHttp("https://backend.example/ws/testDeConexion"));
        } else {
            // The sentence that points the user to the connection test is removed from the error
            // HTML before it is shown.
            testResultText.setText(HtmlCompat.fromHtml(new NetworkErrorMessage(error).toString().replace(
                    "<br><br>Si el problema persiste, entra en los ajustes y presione en <b>PROBAR CONEXI\u00d3N</b>.", ""), 0));
            testResultText.setTextColor(AppUtils.getColorCompat(context, R.color.colorRed));
            // Resetting the flag to true means a later success on another test will not ask for a
            // restart.
            settingsPrefs.edit().putBoolean(getString(R.string.settings_onresume), true).apply();
        }
    }

    /**
     * Kept in currentRequest so onBackPressed can call k on the most recent update. All calls
     * share one queue, stopped in onDestroy.
     */
    private void sendUserUpdate(String phone) {
        // Success only logs the reply and the error listener is null, so the outcome is never
        // shown. Volley calls getParams when it sends the request, so the merchant is read from
        // sessionPrefs at send time, while phone is the value captured here.
        currentRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST,
                NetworkErrorMessage.toHttp("https://backend.example/ws/actualizarUsuario"),
                AjustesActivity::logResponse, null) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.osversion), AppUtils.getAppIdentifier());
                params.put(getString(R.string.phone_model), AppUtils.getKeyString());
                params.put(getString(R.string.package_name), getPackageName());
                params.put(getString(R.string.user_merchant), sessionPrefs.getString(getString(R.string.user_merchant), ""));
                params.put(getString(R.string.user_phone), phone);
                params.put(getString(R.string.manufacturer), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.brand), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.model), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.android_version), Build.VERSION.RELEASE);
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
        // 60000 ms timeout, one retry, backoff multiplier 1.0; testConnection uses the same
        // policy.
        currentRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1.0F));
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(getCacheDir(), 1048576);
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
        // The queue is built and started only once and is then shared with testConnection.
        if (requestQueue == null) {
            requestQueue = new com.android.volley.RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(currentRequest);
    }

    /**
     * Shows the testing text in blue and posts only the app identifier, key string and package
     * name. Replies go to onTestResponse and errors to onTestError, which may call this again with
     * a rewritten URL.
     */
    private void testConnection(String url) {
        try {
            testResultText.setText(R.string.test_connection);
            testResultText.setTextColor(AppUtils.getColorCompat(context, R.color.colorBlueDark));
            com.android.volley.Request request = new com.android.volley.toolbox.StringRequest(Request.Method.POST, url,
                    this::onTestResponse, this::onTestError) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put(getString(R.string.osversion), AppUtils.getAppIdentifier());
                    params.put(getString(R.string.phone_model), AppUtils.getKeyString());
                    params.put(getString(R.string.package_name), getPackageName());
                    Log.d("PARAMS", params.keySet().toString());
                    return params;
                }
            };
            request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1.0F));
            com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(getCacheDir(), 1048576);
            com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
            if (requestQueue == null) {
                requestQueue = new com.android.volley.RequestQueue(cache, network);
                requestQueue.start();
            }
            requestQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Only the latest user update can be cancelled here; earlier updates and tests keep
        // running until onDestroy stops the queue.
        if (currentRequest != null) {
            currentRequest.cancel();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Nulling the field after stop means any later call would build a new queue instead of
        // adding to a stopped one.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    /**
     * Without the paid_version extra, the notifications flag is forced to true and the
     * notification and advanced sections are hidden, so notifications stay on. View lookups come
     * before savePhone, updateSmsState and updateNotifications, which write to those views.
     * Listeners are attached first, so the switch listener can fire during this setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ajustes_activity);
        Intent intent = getIntent();
        boolean showNotifications = intent.getBooleanExtra(getString(R.string.paid_version), false);
        sessionPrefs = getSharedPreferences(getString(R.string.session), Context.MODE_PRIVATE);
        settingsPrefs = getSharedPreferences(getString(R.string.settings_shared), Context.MODE_PRIVATE);
        // The merchant id, or user_noinfo when none is stored, becomes the crash-report user id.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(sessionPrefs.getString(getString(R.string.user_merchant), getString(R.string.user_noinfo))));
        RelativeLayout phoneRow = findViewById(R.id.phone_layout);
        RelativeLayout smsRow = findViewById(R.id.sms_layout);
        RelativeLayout notificationsRow = findViewById(R.id.notifications_layout);
        RelativeLayout testRow = findViewById(R.id.test_connection_layout);
        RelativeLayout appSettingsRow = findViewById(R.id.appsettings_layout);
        phoneText = findViewById(R.id.phone);
        smsIcon = findViewById(R.id.sms_check_image);
        smsStatus = findViewById(R.id.sms_check_text);
        notificationIcon = findViewById(R.id.notifications_image);
        notificationStatus = findViewById(R.id.notifications_text);
        testResultText = findViewById(R.id.test_connection_text);
        notificationSwitch = findViewById(R.id.notifications_switch);
        View advancedSection = findViewById(R.id.advancedLayout);
        if (!showNotifications) {
            settingsPrefs.edit().putBoolean(getString(R.string.app_notif), true).apply();
            notificationsRow.setVisibility(View.GONE);
            advancedSection.setVisibility(View.GONE);
        }
        phoneRow.setOnClickListener(this::onPhoneClick);
        smsRow.setOnClickListener(this::onSmsClick);
        notificationsRow.setOnClickListener(this::onNotificationsClick);
        notificationSwitch.setOnCheckedChangeListener(this::onNotificationsToggled);
        testRow.setOnClickListener(this::onTestConnectionClick);
        appSettingsRow.setOnClickListener(this::onAppSettingsClick);
        savePhone(settingsPrefs.getString(getString(R.string.send_sms_phone), ""));
        smsState = settingsPrefs.getString(getString(R.string.sms_state), getString(R.string.app_disabled));
        if (smsState == null) smsState = getString(R.string.app_disabled);
        updateSmsState(smsState.equals(getString(R.string.app_enabled)));
        updateNotifications(settingsPrefs.getBoolean(getString(R.string.app_notif), true));
        // Result code 16 stays in place unless onExitConfirmed replaces it with RESULT_CANCELED.
        setResult(16);
    }
}
