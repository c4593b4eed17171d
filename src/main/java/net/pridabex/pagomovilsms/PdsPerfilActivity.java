/*
 * Profile screen that loads the stored username, email, phone, notification switches, SMS sending
 * mode and two server-backed check boxes from the credentials preferences, and reports edits back
 * to the caller as an activity result. Text watchers keep a shared value and validity array in
 * step with the three text fields, and back navigation is allowed only when all three are valid. A
 * phone change goes through a dialog that asks the server for a verification code and accepts the
 * new number only once the typed code matches the code returned for that same number. A password
 * change goes through a dialog that posts the old and new password. The two check boxes post their
 * new state to the server at once and are rolled back to the stored value unless the server
 * answers with status 200. Every server call builds its own Volley queue, and the password and
 * code calls are tracked in currentRequest so that onDestroy can cancel them.
 */
package net.pridabex.pagomovilsms;

import com.google.android.gms.ads.AdView;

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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.android.volley.Request;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result is RESULT_CANCELED by default, set at the end of onCreate. RESULT_OK carries the
 * cambios_perfil flag: it is true, with the new email and phone, when the screen is left by back
 * with changes, and false after the cancel-account confirmation or a successful password change.
 */
public class PdsPerfilActivity extends AppCompatActivity {

    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);
    private SharedPreferences prefs;
    private SharedPreferences configPrefs;
    /**
     * Same object as the activity, held as a Context for dialogs, toasts and the ad view.
     */
    private final Context context = this;
    private TextInputEditText emailField;
    private TextInputEditText phoneField;
    private FrameLayout adContainer;
    /**
     * Created in setupAds even when the banner is hidden, so the lifecycle methods always find a
     * view to pause, resume and destroy after onCreate.
     */
    private AdView adController;
    /**
     * Code returned by the last successful code request. It is reset to null before each new
     * request, so a code sent for an earlier number can no longer match, because equals(null) is
     * false.
     */
    private String verificationCode;
    /**
     * Trimmed text of the username (0), email (1) and phone (2), written by the field watchers.
     */
    private final String[] fieldValues = {"", "", ""};
    /**
     * Validity of the same three fields at indexes 0 to 2. Index 3 is their conjunction,
     * recomputed by updateSubmitEnabled after each edit and read by onBackPressed.
     */
    private final boolean[] fieldValid = {false, false, false, false};
    /**
     * Most recent password-change or code request, kept so that onDestroy can cancel it. The check
     * box requests are not stored here.
     */
    private com.android.volley.toolbox.StringRequest currentRequest = null;
    private String userId;
    /**
     * True when the caller passed the from_intent extra; in that case no ad is loaded.
     */
    private boolean fromIntent;
    /**
     * Gates the CIS check box listener. It is false while the box is set programmatically, at
     * first load and during rollback, so those changes do not post to the server.
     */
    private boolean cisCheckReady = false;
    private boolean gunCheckReady = false;

    /**
     * Leaves only when username, email and phone are all valid. Example: the stored email is a@x
     * and the field now holds b@x, so the result becomes RESULT_OK with the change flag true plus
     * the new email and phone. If nothing changed, the RESULT_CANCELED set in onCreate stays.
     */
    @Override
    public void onBackPressed() {
        if (fieldValid[3]) {
            if (!prefs.getString(getString(R.string.email_key_sp), "").equals(
                    fieldValues[1]) || !prefs.getString(getString(R.string.phone_key_sp), "").equals(fieldValues[2])) {
                Intent data = new Intent();
                data.putExtra(getString(R.string.cambios_perfil_key_intent), true);
                data.putExtra(getString(R.string.email_key_intent), fieldValues[1]);
                data.putExtra(getString(R.string.phone_key_intent), fieldValues[2]);
                setResult(RESULT_OK, data);
            }
            super.onBackPressed();
        } else {
            // Focuses and explains the first invalid field among email and phone. When only the
            // username is invalid, neither branch runs and the press is consumed without a
            // message.
            if (!fieldValid[1]) {
                emailField.requestFocus();
                Toast.makeText(context, R.string.invalid_email, Toast.LENGTH_LONG).show();
            } else if (!fieldValid[2]) {
                phoneField.requestFocus();
                Toast.makeText(context, R.string.invalid_phone, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Every listener is wired before the fields are filled from preferences. Each setText and
     * setChecked below therefore runs the same handlers a user edit would, and that is what fills
     * fieldValues and fieldValid when the screen opens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);
        prefs = getSharedPreferences(getString(R.string.credenciales_preferences), Context.MODE_PRIVATE);
        configPrefs = getSharedPreferences(getString(R.string.configuracion_preferences), Context.MODE_PRIVATE);
        // Falls back to the value_userid_key_sp resource when no user id is stored. The same id is
        // tagged on crash reports and sent with password changes.
        userId = prefs.getString(getString(R.string.userid_key_sp), getString(R.string.value_userid_key_sp));
        fromIntent = getIntent().getBooleanExtra(getString(R.string.from_intent_key_intent), false);

        FirebaseCrashlytics.getInstance().setUserId(userId);
        TextInputEditText usernameField = findViewById(R.id.id_username_perfil);
        emailField = findViewById(R.id.id_password_perfil);

        phoneField = findViewById(R.id.id_phone_perfil);
        TextInputEditText passwordTextField = findViewById(R.id.id_password_mask_perfil);

        SwitchMaterial disablePushSwitch = findViewById(R.id.id_checkbox_disable_push_notifications);
        SwitchMaterial disableReceivedPushSwitch =
                findViewById(R.id.id_checkbox_disable_push_notifications_received);
        RadioGroup radioGroup = findViewById(R.id.id_group_sms_service);
        RadioButton smsGatewayRadio = findViewById(R.id.id_radio_sms_gateway);
        RadioButton androidSmsRadio = findViewById(R.id.id_radio_android_sms);
        RadioButton firebaseSmsRadio = findViewById(R.id.id_radio_firebase_sms);
        RadioButton disableSmsRadio = findViewById(R.id.id_radio_disable_sms);
        CheckBox chkBoxCIS = findViewById(R.id.id_chk_cis_perfil);
        CheckBox chkBoxGUN = findViewById(R.id.id_chk_gun_perfil);

        // Username edits update slot 0. All three fields use the same validator, which is keyed by
        // a parameter-name resource.
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fieldValues[0] = s.toString().trim();
                fieldValid[0] = AppUtils.validateField(getString(R.string.usuario_id_param),
                        fieldValues[0]);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Returning true consumes the long press, so the view's default long-press handling, such
        // as the selection menu, does not start.
        usernameField.setOnLongClickListener(v -> true);

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fieldValues[1] = s.toString().trim();
                fieldValid[1] = AppUtils.validateField(getString(R.string.email_name_param),
                        fieldValues[1]);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fieldValues[2] = s.toString().trim();
                // Validated under the phone_key_intent resource name, the same key used for the
                // phone result extra and the phone request parameter.
                fieldValid[2] = AppUtils.validateField(getString(R.string.phone_key_intent),
                        fieldValues[2]);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping the phone field opens the verification dialog. That dialog's OK button writes
        // the verified number back into this field.
        phoneField.setOnClickListener(v -> {
            showPhoneChangeDialog();
        });

        phoneField.setOnLongClickListener(v -> true);

        // Tapping the masked password field opens the change-password dialog.
        passwordTextField.setOnClickListener(v -> {
            showPasswordChangeDialog();
        });

        passwordTextField.setOnLongClickListener(v -> true);

        // Persists the switch on every change, including the programmatic setChecked calls further
        // down.
        disablePushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> prefs.edit().putBoolean(
                getString(R.string.key_disable_push_notifications), isChecked).apply());

        // Turning on the received-notifications switch stores it, forces the other flag to false,
        // locks the other switch and unchecks it. That setChecked(false) also fires the listener
        // above, which writes false again. Turning it off unlocks the other switch but leaves it
        // unchecked.
        disableReceivedPushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean(getString(R.string.key_disable_push_notifications_received),
                    isChecked).putBoolean(getString(R.string.key_disable_push_notifications),
                    false).apply();
            disablePushSwitch.setEnabled(!isChecked);
            disablePushSwitch.setChecked(false);
        });

        // Maps the chosen radio button to key_send_by codes 1 to 4. Any other id leaves the stored
        // value untouched.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.id_radio_sms_gateway) {
                prefs.edit().putInt(getString(R.string.key_send_by), 1).apply();
            } else if (checkedId == R.id.id_radio_android_sms) {
                prefs.edit().putInt(getString(R.string.key_send_by), 2).apply();
            } else if (checkedId == R.id.id_radio_firebase_sms) {
                prefs.edit().putInt(getString(R.string.key_send_by), 3).apply();
            } else if (checkedId == R.id.id_radio_disable_sms) {
                prefs.edit().putInt(getString(R.string.key_send_by), 4).apply();
            }
        });

        // The toggle shows in the UI at once. The stored value changes only after the server
        // confirms; otherwise revertCheckBox restores the box.
        chkBoxCIS.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cisCheckReady) requestCisChange(isChecked);
        });

        chkBoxGUN.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (gunCheckReady) requestGunChange(isChecked);
        });

        // A confirmed exit finishes with RESULT_OK and the change flag false, so the caller is
        // told no profile fields changed even if some were edited.
        findViewById(R.id.id_cancel_account_perfil).setOnClickListener(view -> AppUtils.buildConfirmDialog(
                context, R.string.confirm_back_title, R.string.confirm_back_message).setNegativeButton(
                R.string.of_acceptance_button_dialog, null).setPositiveButton(R.string.confirm_exit_button_dialog,
                (dialog, which) -> {
                    Intent data = new Intent();
                    data.putExtra(getString(R.string.cambios_perfil_key_intent), false);
                    setResult(RESULT_OK, data);
                    finish();
                }).show());

        // These setText calls trigger the watchers registered above, which fill fieldValues and
        // fieldValid. A missing key gives an empty string, and the validator then judges that
        // string.
        usernameField.setText(prefs.getString(getString(R.string.credentials_key_sp), ""));
        emailField.setText(prefs.getString(getString(R.string.email_key_sp), ""));
        phoneField.setText(prefs.getString(getString(R.string.phone_key_sp), ""));
        disablePushSwitch.setChecked(prefs.getBoolean(getString(R.string.key_disable_push_notifications),
                false));
        // The received-notifications switch is hidden when show_disable_push_notifications_key_sp
        // is true, and shown when it is false or absent.
        disableReceivedPushSwitch.setVisibility(
                prefs.getBoolean(getString(R.string.show_disable_push_notifications_key_sp),
                        false) ? View.GONE : View.VISIBLE);
        // When the switch is visible, its stored state decides whether the other switch is locked.
        // If that state is true, checking the box runs the listener above, which also clears the
        // other flag and unchecks that switch. When the switch is hidden, the other switch stays
        // editable.
        if (disableReceivedPushSwitch.getVisibility() == View.VISIBLE) {
            disableReceivedPushSwitch.setChecked(
                    prefs.getBoolean(getString(R.string.key_disable_push_notifications_received),
                            false));
            disablePushSwitch.setEnabled(!prefs.getBoolean(getString(
                    R.string.key_disable_push_notifications_received), false));
        } else {
            disablePushSwitch.setEnabled(true);
        }
        // A missing key_send_by defaults to 2. The radio listener is already attached, so checking
        // a button writes its code back. Example: with the key absent, the second button is
        // checked and 2 is stored. A stored value outside 1 to 4 checks no button.
        switch (prefs.getInt(getString(R.string.key_send_by), 2)) {
            case 1:
                smsGatewayRadio.setChecked(true);
                break;
            case 2:
                androidSmsRadio.setChecked(true);
                break;
            case 3:
                firebaseSmsRadio.setChecked(true);
                break;
            case 4:
                disableSmsRadio.setChecked(true);
                break;
        }
        // Both boxes default to checked. The ready flags are still false here, so loading them
        // posts nothing.
        chkBoxCIS.setChecked(prefs.getBoolean(getString(R.string.cis_key_sp), true));
        chkBoxGUN.setChecked(prefs.getBoolean(getString(R.string.gun_key_sp), true));
        // From here on, user toggles reach the server.
        cisCheckReady = true;
        gunCheckReady = true;
        setupAds();
        // Default result if the screen closes without an explicit result. The later RESULT_OK
        // paths overwrite it.
        setResult(RESULT_CANCELED);
    }

    /**
     * Hides the ad container when the screen was opened with the from_intent extra. Otherwise it
     * initializes the ads SDK, applies a request configuration that lists a test device id, and
     * posts the banner load.
     */
    private void setupAds() {
        adContainer = findViewById(R.id.id_ad_perfil);
        adController = new AdView(context);
        if (fromIntent) {
            adContainer.setVisibility(View.GONE);
        } else {
            MobileAds.initialize(this);
            com.google.android.gms.ads.RequestConfiguration configuration = new com.google.android.gms.ads.RequestConfiguration.Builder().setTestDeviceIds(
                    Collections.singletonList("ABCDEF012345")).build();
            MobileAds.setRequestConfiguration(configuration);
            // Posting moves the banner load to a later turn of the UI thread, so it runs after
            // onCreate returns rather than inside it.
            adContainer.post(this::showAdBanner);
        }
    }

    /**
     * Recomputes index 3 from the three field flags. It is called after every field edit, so
     * onBackPressed always reads a current value.
     */
    private void updateSubmitEnabled() {
        fieldValid[3] = fieldValid[0] && fieldValid[1] && fieldValid[2];
    }

    /**
     * values holds the typed number (0), the typed code (1) and the number the last code was
     * requested for (2). valids holds whether the number may be sent (0) and whether the code
     * matches (1). The user types a new number, sends it, receives a code and types it; OK then
     * copies the number into the profile phone field.
     */
    private void showPhoneChangeDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_phone,
                findViewById(R.id.id_layout_dialog_phone));
        TextInputEditText phoneInput = dialogView.findViewById(R.id.id_phone_perfil);
        Button sendBtn = dialogView.findViewById(R.id.bt_dialog);
        TextInputEditText codeInput = dialogView.findViewById(R.id.et_code_dialog);
        final String[] values = {"", "", ""};
        final boolean[] valids = {false, false};

        // Both buttons are created with null listeners so that getButton can return them. Their
        // click handlers are then set in the show listener, once the buttons exist.
        AlertDialog dialog = new AlertDialog.Builder(context).setView(
                dialogView).setCancelable(false).setTitle(R.string.title_dialog_phone)
                .setNegativeButton(R.string.of_acceptance_button_dialog, null).setPositiveButton(R.string.ok_button_dialog,
                null).create();

        dialog.setOnShowListener(dialogInterface -> {
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener((v -> dialogInterface.dismiss()));

            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> {
                // Writing the verified number into phoneField fires that field's watcher, so
                // fieldValues[2] and fieldValid[2] pick it up and onBackPressed can return it.
                phoneField.setText(values[0]);
                dialog.dismiss();
            });
        });

        // getButton returns the button only after show, so OK is disabled here and enabled later
        // by a matching code.
        dialog.show();
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                values[0] = s.toString().trim();
                // A number can be sent only if it passes validation and differs from the stored
                // phone; typing the stored number again keeps the send button disabled.
                valids[0] = AppUtils.validateField(getString(R.string.phone_key_intent), values[0]) &&
                        !values[0].equals(prefs.getString(getString(R.string.phone_key_sp), ""));
                sendBtn.setEnabled(valids[0]);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneInput.setOnLongClickListener(v -> true);

        // Send asks for confirmation, then clears any earlier code, records which number the code
        // is for, and requests it.
        sendBtn.setOnClickListener(viewButton -> {
            AppUtils.hideKeyboard(this);
            AppUtils.buildConfirmDialogWithMessage(context, R.string.confirm_back_title,
                            getString(R.string.confirm_message_change_phone, values[0])).setNegativeButton(
                            R.string.of_acceptance_button_dialog, null).setPositiveButton(R.string.send_button_dialog,
                            (dialog2, which) -> {
                                verificationCode = null;
                                values[2] = values[0];
                                requestCodeSend(codeInput, values[0]);
                            })
                    .show();
        });

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                values[1] = s.toString().trim();
                // The code counts only if it equals the server's code and the number box still
                // holds the number the code was sent for. Editing the number after sending makes
                // every code mismatch until a new one is requested. A match locks all inputs and
                // enables OK.
                valids[1] = values[1].equals(verificationCode) && values[0].equals(values[2]);
                if (valids[1]) {
                    phoneInput.setEnabled(false);
                    sendBtn.setEnabled(false);
                    codeInput.setEnabled(false);
                    okButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        codeInput.setOnLongClickListener(v -> true);
    }

    /**
     * values holds the current (0), new (1) and repeated (2) password. OK is enabled only when all
     * three validate and the repeat equals the new password.
     */
    private void showPasswordChangeDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_password, findViewById(
                R.id.id_layout_dialog_password));
        TextInputEditText currentPasswordInput = dialogView.findViewById(R.id.et_password_dialog);
        TextInputEditText repeatPasswordInput = dialogView.findViewById(R.id.et_repeat_dialog);
        TextInputEditText newPasswordInput = dialogView.findViewById(R.id.et_new_dialog);
        final String[] values = {"", "", ""};
        final boolean[] valids = {false, false, false};

        AlertDialog dialog = new AlertDialog.Builder(context).setView(
                dialogView).setCancelable(false).setTitle(R.string.title_dialog_password)
                .setNegativeButton(R.string.of_acceptance_button_dialog, null).setPositiveButton(R.string.ok_button_dialog,
                null).create();

        dialog.setOnShowListener(dialogInterface -> {
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(view -> dialogInterface.dismiss());

            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> {
                // Only the current and new passwords are passed, copied at click time so the
                // request sees the latest text. The dialog stays open until the success dialog's
                // button closes it.
                requestPasswordChange(dialog, Arrays.copyOfRange(values, 0, 2));
            });
        });

        dialog.show();
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);

        currentPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                values[0] = s.toString().trim();
                // All three password inputs are checked with the validator under the name_key_sp
                // key.
                valids[0] = AppUtils.validateField(getString(R.string.name_key_sp), values[0]);
                boolean isValid = valids[0] && valids[1] && valids[2];
                okButton.setEnabled(isValid);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        newPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                values[1] = s.toString().trim();
                valids[1] = AppUtils.validateField(getString(R.string.name_key_sp), values[1]);
                // The repeat check is recomputed here too, so changing the new password after
                // typing the repeat re-evaluates the match. Example: new abc1 and repeat abc1,
                // then new becomes abc12; valids[2] turns false and OK is disabled.
                valids[2] = AppUtils.validateField(getString(R.string.name_key_sp), values[2]) &&
                        values[2].equals(values[1]);
                boolean isValid = valids[0] && valids[1] && valids[2];
                okButton.setEnabled(isValid);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        repeatPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                values[2] = s.toString().trim();
                valids[2] = AppUtils.validateField(getString(R.string.name_key_sp), values[2]) &&
                        values[2].equals(values[1]);
                boolean isValid = valids[0] && valids[1] && valids[2];
                okButton.setEnabled(isValid);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Posts the old and new password with the stored username, phone, user id and device data,
     * behind a non-cancelable progress dialog. dialog1 is the password dialog, closed only on
     * success. A retry calls this method again with the same values array.
     */
    private void requestPasswordChange(AlertDialog dialog1,
                                       String[] values) {
        LayoutInflater inflater2 = getLayoutInflater();
        View dialogView2 = inflater2.inflate(R.layout.dialog_progress,
                findViewById(R.id.id_layout_dialog_progress));
        AlertDialog dialog2 =
                new AlertDialog.Builder(context).setView(dialogView2).setCancelable(false).show();
        // A transparent window background means only the progress layout is drawn.
        if (dialog2.getWindow() != null) {
            dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The URL goes through NetworkErrorMessage.toHttp when the use_https_config_key setting is
        // false. An absent setting counts as true, so the URL is used as written.
        String url = !configPrefs.getBoolean(getString(R.string.use_https_config_key),
                true) ? NetworkErrorMessage.toHttp("https://app-server.example/wspds/cambiarContrasena") :
                "https://app-server.example/wspds/cambiarContrasena";
        currentRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d("JSONSTR", response);
                    currentRequest = null;
                    // status starts at 500, so an unparseable body takes the error branch. If the
                    // status parses but the message key is missing, getString throws after status
                    // is set, which leaves the parsed status with an empty message.
                    int status = 500;
                    String errorMessage = "";
                    try {
                        JSONObject json = new JSONObject(response);
                        status = json.getInt(getString(R.string.status_key_json));
                        errorMessage = json.getString(getString(R.string.message_key_json));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (dialog2.isShowing()) {
                        dialog2.dismiss();
                    }
                    // Success closes the password dialog and finishes with the change flag false,
                    // since email and phone were not changed here.
                    if (status == 200) {
                        AppUtils.buildConfirmDialogWithMessage(context,
                                R.string.password_changed_title, errorMessage).setPositiveButton(
                                R.string.accept_button_dialog, (dialog3, w) -> {
                                    dialog1.dismiss();
                                    Intent data = new Intent();
                                    data.putExtra(getString(R.string.cambios_perfil_key_intent),
                                            false);
                                    setResult(RESULT_OK, data);
                                    finish();
                                }).show();
                    } else {
                        // Retry reposts the same values while the password dialog stays open
                        // underneath.
                        AppUtils.buildConfirmDialogWithMessage(context, R.string.error_title,
                                errorMessage).setNegativeButton(R.string.of_acceptance_button_dialog, null).setPositiveButton(R.string.retry_button_dialog,
                                (dialog3, which) -> requestPasswordChange(dialog1, values)).show();
                    }
                },
                error -> {
                    if (dialog2.isShowing()) {
                        dialog2.dismiss();
                    }
                    AppUtils.buildConfirmDialogWithMessage(context, R.string.error_title,
                            new NetworkErrorMessage(error).toString()).setNegativeButton(
                                    R.string.of_acceptance_button_dialog, null).setPositiveButton(R.string.retry_button_dialog,
                            (dialog3, which) -> requestPasswordChange(dialog1, values)).show();
                }) {
            @Override
            protected Map getParams() {
                // Volley form-encodes the map returned by getParams into the POST body.
                Map params = new HashMap();
                params.put(getString(R.string.clave_ap_param), AppUtils.getAppIdentifier());
                params.put(getString(R.string.key_key_param), AppUtils.getKeyString());
                params.put(getString(R.string.nombre_paquete_param), getPackageName());
                params.put(getString(R.string.usuario_id_param), prefs.getString(
                        getString(R.string.credentials_key_sp), ""));
                params.put(getString(R.string.phone_key_intent), prefs.getString(getString(
                        R.string.phone_key_sp), ""));
                params.put(getString(R.string.pass_old_param), values[0]);
                params.put(getString(R.string.pass_new_param), values[1]);
                params.put(getString(R.string.versionandroid_param),
                        getString(R.string.value_no_sp));
                params.put(getString(R.string.userid_key_sp), userId);
                // Manufacturer and model are upper-cased with the default locale.
                params.put(getString(R.string.fabricante_param),
                        Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.modelo_param),
                        Build.MODEL.toUpperCase(Locale.getDefault()));
                return params;
            }
        };
        // The first attempt has a 60 s timeout and one retry is allowed. With multiplier 1.0,
        // Volley's DefaultRetryPolicy adds the current timeout to itself, so the retry waits 120
        // s, for at most two attempts.
        currentRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1.0f));
        // Each call gets a private queue with a 1 MiB (1024 * 1024 = 1,048,576 bytes) disk cache
        // in the app cache directory and a HurlStack network.
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(getCacheDir(), 1024 * 1024);
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
        com.android.volley.RequestQueue queue = new com.android.volley.RequestQueue(cache, network);
        queue.start();
        // The finished listener stops this queue once its single request completes, whether it
        // succeeded or failed, so its dispatcher threads end.
        queue.addRequestFinishedListener(q -> queue.stop());
        queue.add(currentRequest);
    }

    /**
     * Posts the new state of chkBoxGUN with the stored username and phone. On status 200 the state
     * is saved under gun_key_sp; on any other status or a network error the box is rolled back
     * with a toast.
     */
    private void requestGunChange(final boolean checked) {
        String url = !configPrefs.getBoolean(getString(R.string.use_https_config_key),
                true) ? NetworkErrorMessage.toHttp("https://app-server.example/wspds/cambiarGun") :
                "https://app-server.example/wspds/cambiarGun";
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d("JSONSTR", response);
                    int status = 500;
                    String errorMessage = "";
                    try {
                        JSONObject json = new JSONObject(response);
                        status = json.getInt(getString(R.string.status_key_json));
                        // optString gives an empty string for a missing message, and
                        // revertCheckBox replaces an empty message with a generic parse-error
                        // text.
                        errorMessage = json.optString(getString(R.string.message_key_json));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (status == 200) {
                        prefs.edit().putBoolean(getString(R.string.gun_key_sp), checked).apply();
                    } else {
                        revertCheckBox(R.id.id_chk_gun_perfil, R.string.gun_key_sp, errorMessage);
                    }
                },
                error -> revertCheckBox(R.id.id_chk_gun_perfil, R.string.gun_key_sp, new NetworkErrorMessage(error).toString())) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put(getString(R.string.clave_ap_param), AppUtils.getAppIdentifier());
                params.put(getString(R.string.key_key_param), AppUtils.getKeyString());
                params.put(getString(R.string.nombre_paquete_param), getPackageName());
                params.put(getString(R.string.usuario_id_param), prefs.getString(
                        getString(R.string.credentials_key_sp), ""));
                params.put(getString(R.string.phone_key_intent), prefs.getString(getString(
                        R.string.phone_key_sp), ""));
                // The state is sent as the value_yes_sp or value_no_sp string resource.
                params.put(getString(R.string.estado_param), getString(checked ?
                        R.string.value_yes_sp : R.string.value_no_sp));
                // Only the parameter names are logged, not their values.
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1.0f));
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(getCacheDir(), 1024 * 1024);
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
        com.android.volley.RequestQueue queue = new com.android.volley.RequestQueue(cache, network);
        queue.start();
        queue.addRequestFinishedListener(q -> queue.stop());
        queue.add(request);
    }

    /**
     * Same flow as requestGunChange for chkBoxCIS and cis_key_sp. The two differ only in endpoint,
     * view id and preference key.
     */
    private void requestCisChange(final boolean checked) {
        String url = !configPrefs.getBoolean(getString(R.string.use_https_config_key),
                true) ? NetworkErrorMessage.toHttp("https://app-server.example/wspds/cambiarCis") :
                "https://app-server.example/wspds/cambiarCis";
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d("JSONSTR", response);
                    int status = 500;
                    String errorMessage = "";
                    try {
                        JSONObject json = new JSONObject(response);
                        status = json.getInt(getString(R.string.status_key_json));
                        errorMessage = json.optString(getString(R.string.message_key_json));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (status == 200) {
                        prefs.edit().putBoolean(getString(R.string.cis_key_sp), checked).apply();
                    } else {
                        revertCheckBox(R.id.id_chk_cis_perfil, R.string.cis_key_sp, errorMessage);
                    }
                },
                error -> revertCheckBox(R.id.id_chk_cis_perfil, R.string.cis_key_sp, new NetworkErrorMessage(error).toString())) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put(getString(R.string.clave_ap_param), AppUtils.getAppIdentifier());
                params.put(getString(R.string.key_key_param), AppUtils.getKeyString());
                params.put(getString(R.string.nombre_paquete_param), getPackageName());
                params.put(getString(R.string.usuario_id_param), prefs.getString(
                        getString(R.string.credentials_key_sp), ""));
                params.put(getString(R.string.phone_key_intent), prefs.getString(getString(
                        R.string.phone_key_sp), ""));
                params.put(getString(R.string.estado_param), getString(checked ?
                        R.string.value_yes_sp : R.string.value_no_sp));
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1.0f));
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(getCacheDir(), 1024 * 1024);
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
        com.android.volley.RequestQueue queue = new com.android.volley.RequestQueue(cache, network);
        queue.start();
        queue.addRequestFinishedListener(q -> queue.stop());
        queue.add(request);
    }

    /**
     * Restores the box to its stored preference, which defaults to true, with both ready flags off
     * so that the programmatic setChecked does not post again. Both flags are switched together
     * whichever box is reverted. An empty message is replaced with NetworkErrorMessage's text for
     * a ParseError, and the message is shown as HTML in a long toast.
     */
    private void revertCheckBox(int checkBoxId, int prefKey, String message) {
        cisCheckReady = gunCheckReady = false;
        ((CheckBox) findViewById(checkBoxId)).setChecked(prefs.getBoolean(getString(prefKey), true));
        cisCheckReady = gunCheckReady = true;
        if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError()).toString();
        Toast.makeText(context, androidx.core.text.HtmlCompat.fromHtml(message,
                androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY), Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the server to send a code to number. On status 200 it stores the returned code in
     * verificationCode, which the phone dialog's watcher compares against. The progress dialog,
     * URL choice, retry policy and per-call queue work as in requestPasswordChange. Only the app
     * identifier, key, package name and number are posted.
     */
    private void requestCodeSend(final TextInputEditText textInputEditText, final String number) {

        LayoutInflater inflater2 = getLayoutInflater();
        View dialogView2 = inflater2.inflate(R.layout.dialog_progress,
                findViewById(R.id.id_layout_dialog_progress));
        AlertDialog dialog2 =
                new AlertDialog.Builder(context).setView(dialogView2).setCancelable(false).show();
        if (dialog2.getWindow() != null) {
            dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        String url = !configPrefs.getBoolean(getString(R.string.use_https_config_key),
                true) ? NetworkErrorMessage.toHttp("https://app-server.example/wspds/solicitarCodigo2") :
                "https://app-server.example/wspds/solicitarCodigo2";
        currentRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d("JSONSTR", response);
                    currentRequest = null;
                    int status = 500;
                    String errorMessage = "";
                    try {
                        JSONObject json = new JSONObject(response);
                        status = json.getInt(getString(R.string.status_key_json));
                        // The code is read only on status 200. A failed request leaves
                        // verificationCode at its previous value, which the send button had set to
                        // null.
                        if (status == 200) {
                            verificationCode = json.getString(getString(R.string.codigo_key_json));
                        }
                        errorMessage = json.getString(getString(R.string.message_key_json));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (dialog2.isShowing()) {
                        dialog2.dismiss();
                    }
                    if (status == 200) {
                        AppUtils.buildConfirmDialogWithMessage(context,
                                R.string.code_sent_title, errorMessage).setPositiveButton(
                                R.string.accept_button_dialog, (dialog3, w) -> {
                                    // Accepting enables and focuses the code input so the received
                                    // code can be typed.
                                    textInputEditText.setEnabled(true);
                                    textInputEditText.requestFocus();
                                }).show();
                    } else {
                        // Retry reuses the same code input and number.
                        AppUtils.buildConfirmDialogWithMessage(context, R.string.error_title,
                                errorMessage).setNegativeButton(R.string.of_acceptance_button_dialog, null).setPositiveButton(R.string.retry_button_dialog,
                                (dialog3, which) -> requestCodeSend(textInputEditText, number)).show();
                    }
                },
                error -> {
                    if (dialog2.isShowing()) {
                        dialog2.dismiss();
                    }
                    AppUtils.buildConfirmDialogWithMessage(context, R.string.error_title,
                            new NetworkErrorMessage(error).toString()).setNegativeButton(
                                    R.string.of_acceptance_button_dialog, null).setPositiveButton(R.string.retry_button_dialog,
                            (dialog3, which) -> requestCodeSend(textInputEditText, number)).show();
                }) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put(getString(R.string.clave_ap_param), AppUtils.getAppIdentifier());
                params.put(getString(R.string.key_key_param), AppUtils.getKeyString());
                params.put(getString(R.string.nombre_paquete_param), getPackageName());
                params.put(getString(R.string.phone_key_intent), number);
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
        currentRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1.0f));
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(getCacheDir(), 1024 * 1024);
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
        com.android.volley.RequestQueue queue = new com.android.volley.RequestQueue(cache, network);
        queue.start();
        queue.addRequestFinishedListener(q -> queue.stop());
        queue.add(currentRequest);
    }

    /**
     * Runs from the post in setupAds and loads the banner into adController inside adContainer,
     * using the profile ad unit resource.
     */
    private void showAdBanner() {
        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adController,
                R.string.ad_unit_id_perfil_test);
    }

    /**
     * Resumes the banner along with the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adController != null) {
            adController.resume();
        }
    }

    /**
     * Pauses the banner before the activity itself pauses.
     */
    @Override
    protected void onPause() {
        if (adController != null) {
            adController.pause();
        }
        super.onPause();
    }

    /**
     * Cancels the tracked password or code request; Volley does not deliver responses for canceled
     * requests, so their dialogs are not opened after destruction. Then the banner view is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (currentRequest != null) {
            currentRequest.cancel();
        }
        if (adController != null) {
            adController.destroy();
        }
        super.onDestroy();
    }

}
