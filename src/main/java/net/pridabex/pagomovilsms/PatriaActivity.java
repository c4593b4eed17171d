/*
 * Shows a form for a phone number with two buttons that each open a confirmation dialog and then
 * either email the number through an installed mail app or text it by SMS, storing a record once
 * the message goes out. The stored country code picks the path: code_VE leads to email, any other
 * code to SMS. The array smsFields carries one request through the chain: the text watcher fills
 * the number, the button handler sets the destination, and the dialog's positive callback writes
 * body and record text before calling sendSms or sendEmail. The flag dialogShowing stays true from
 * a button press until the flow ends, so repeated taps are ignored meanwhile.
 */
package net.pridabex.pagomovilsms;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.Objects;

public class PatriaActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {
    /**
     * Launches the instruction screen and the mail app; sendEmail passes onSendIntentResult so the
     * form resets when the launched activity returns.
     */
    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);
    private final Context context = this;
    /**
     * Receives insertRegistro(smsFields[2]) after a mail app launch or after a confirmed SMS
     * delivery.
     */
    private final BeneficiaryStore codeStore = new BeneficiaryStore(this);
    /**
     * Slot 0 is the trimmed phone input, 1 the message body, 2 the text stored as a record, 3 the
     * destination used as mailto address or SMS number; all four are overwritten on every request.
     */
    private final String[] smsFields = new String[]{
            "",
            "",
            "",
            "" //Código
    };
    private final int themeRes = R.style.Theme_Blue;
    private final int colorRes = R.color.colorPrimary;
    /**
     * Registered while the activity is constructed, as the Activity Result API requires
     * registration before the activity is started; the answer arrives in onPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    /**
     * Read once in onCreate from a separate preferences file, defaulting to code_VE, so a device
     * with no stored country takes the email path.
     */
    private String countryCode;
    private TextInputEditText phoneInput;
    private Button sendButton;
    private Button confirmButton;
    private SharedPreferences prefs;
    private boolean adsHidden;
    private FrameLayout adContainer;
    private AdView adController;
    private boolean phoneValid = false;
    /**
     * Set by onSendClicked and onConfirmClicked; cleared by every cancel callback, resetInput,
     * permission denial, a failed send and a failed mail launch.
     */
    private boolean dialogShowing = false;
    /**
     * Holds the delivery receiver that is currently registered, so at most one exists and it can
     * be unregistered from several places.
     */
    private BroadcastReceiver deliverReceiver;

    /**
     * Nulls the field after unregistering, so a later call from the sent receiver, a new send or
     * onDestroy does nothing instead of unregistering twice, which Android rejects with
     * IllegalArgumentException.
     */
    private void releaseDeliverReceiver() {
        if (deliverReceiver != null) {
            unregisterReceiver(deliverReceiver);
            deliverReceiver = null;
        }
    }

    private void showBanner() {
        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adController, R.string.banner_ad_unit_id);
    }

    /**
     * Removes both the saved number and the instructions flag; since that flag defaults to true
     * when absent, openInstructions(false) then opens the instruction screen again.
     */
    private void onResetConfirmed(DialogInterface dialog, int which) {
        prefs.edit().remove(getString(R.string.prefs_phone)).remove(getString(R.string.prefs_instrucciones_showed)).apply();
        resetInput();
        openInstructions(false);
        Toast.makeText(context, R.string.toast_device_reinicio, Toast.LENGTH_LONG).show();
    }

    private void onCancelDialog(DialogInterface dialog, int which) {
        resetInput();
    }

    /**
     * Whatever the mail app returns, the field is restored and dialogShowing cleared so the
     * buttons respond again.
     */
    private void onSendIntentResult(ActivityResult result) {
        resetInput();
    }

    /**
     * setText fires the text watcher, so smsFields[0] and the enabled state of both buttons follow
     * the saved number, or an empty one if none was saved.
     */
    private void resetInput() {
        phoneInput.setText(prefs.getString(getString(R.string.prefs_phone), ""));
        phoneInput.requestFocus();
        dialogShowing = false;
    }

    private void showClearDialog() {
        // The cancel button has no listener and only dismisses; confirming wipes the saved number
        // and empties the field.
        AppUtils.buildConfirmDialog(context, R.string.dialog_title_alert, R.string.dialog_message_clear)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .setPositiveButton(R.string.dialog_button_clear, this::clearSavedPhone)
                .show();
    }

    /**
     * The AdView is created even when ads are hidden, so the lifecycle methods below always find a
     * non-null controller after onCreate.
     */
    private void initAds() {
        adContainer = findViewById(R.id.ad_view_container);
        adController = new AdView(context);

        if (adsHidden) {
            adContainer.setVisibility(View.GONE);
        } else {
            MobileAds.initialize(this);
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                    .setTestDeviceIds(Collections.singletonList("ABCDEF012345"))
                    .build());
            // Posting queues showBanner on the UI thread to run after onCreate returns rather than
            // loading inside it.
            adContainer.post(this::showBanner);
        }
    }

    private void showResetDialog() {
        AppUtils.buildConfirmDialog(context, R.string.dialog_title_alert, R.string.dialog_message_reset)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .setPositiveButton(R.string.dialog_button_reset_device, this::onResetConfirmed)
                .show();
    }

    private void showDeliveredDialog() {
        // Its only button runs onCancelDialog, which resets the form and ends the SMS flow.
        AppUtils.buildConfirmDialog(context, R.string.dialog_title_post_notice, R.string.dialog_message_post_notice)
                .setPositiveButton(R.string.dialog_button_ok, this::onCancelDialog)
                .show();
    }

    /**
     * The mailto URI is formatted with smsFields[3] and the body goes in an extra named by a
     * string resource.
     */
    private void sendEmail(String body) {
        AppUtils.hideKeyboard(this);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(getString(R.string.mailto, smsFields[3])));
        intent.putExtra(getString(R.string.intent_body), body);
        try {
            activityLauncher.launch(intent, this::onSendIntentResult);
            // Runs only when launch did not throw, so the record is written as the mail app opens,
            // before any result is known.
            codeStore.insertRegistro(smsFields[2]);
        } catch (Exception e) {
            e.printStackTrace();
            dialogShowing = false;
            Toast.makeText(context, R.string.toast_no_filemanager, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without SEND_SMS the user is first asked in a dialog; accepting requests the permission, and
     * a grant calls this method again, which now takes the sending branch.
     */
    private void sendSms() {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.hideKeyboard(this);
            AppUtils.buildConfirmDialog(context, R.string.dialog_title_alert, R.string.dialog_message_sms_permission)
                    .setNegativeButton(R.string.dialog_button_cancel, this::onCancelSend)
                    .setPositiveButton(R.string.dialog_button_accept, this::requestSmsPermission)
                    .show();
        } else {
            // Distinct request codes 100 and 200 keep the sent and delivered PendingIntents
            // separate; FLAG_UPDATE_CURRENT reuses an existing one with the same code, and
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android releases.
            PendingIntent sentPI = PendingIntent.getBroadcast(context, 100, new Intent("SMS_SENT_ACTION"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 200, new Intent("SMS_DELIVERED_ACTION"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // One-shot receiver for the radio's send result; it only reports errors, leaving
            // success to the delivery receiver.
            BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregistering on the first broadcast keeps each send from leaving a stale
                    // receiver behind.
                    unregisterReceiver(this);
                    // Any send failure means no delivery report is expected, so the flow ends here
                    // and the waiting delivery receiver is dropped.
                    if (getResultCode() != Activity.RESULT_OK) {
                        dialogShowing = false;
                        releaseDeliverReceiver();
                    }
                    // RESULT_OK falls through silently; radio off and no service share one
                    // message, and any unlisted code gets the generic sent error.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(context, R.string.error_sms_no_service, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                            Toast.makeText(context, R.string.error_sms_short_code_not_allowed, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                            Toast.makeText(context, R.string.error_sms_short_code_never_allowed, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.error_sms_sent, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // Only this receiver writes the record on the SMS path, so a message that is sent but
            // never reported delivered stores nothing.
            BroadcastReceiver smsDeliverReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Released before handling so it runs once even if more reports arrive.
                    releaseDeliverReceiver();
                    try {
                        // A delivered result stores smsFields[2] and shows the notice dialog,
                        // whose button resets the form.
                        if (getResultCode() == Activity.RESULT_OK) {
                            codeStore.insertRegistro(smsFields[2]);
                            showDeliveredDialog();
                        } else {
                            Toast.makeText(context, R.string.error_sms_sent, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.error_sms_send, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // Both receivers are registered before sendTextMessage so neither broadcast can arrive
            // unheard; the previous delivery receiver is released first so only the newest stays
            // registered.
            registerReceiver(smsSentReceiver, new IntentFilter("SMS_SENT_ACTION"));
            releaseDeliverReceiver();
            deliverReceiver = smsDeliverReceiver;
            registerReceiver(smsDeliverReceiver, new IntentFilter("SMS_DELIVERED_ACTION"));
            // Sends smsFields[1] to smsFields[3]; the null service centre address lets the
            // platform use its default.
            SmsManager.getDefault().sendTextMessage(smsFields[3], null, smsFields[1], sentPI, deliveredPI);
        }
    }

    /**
     * Opens the screen when forced, or when the stored flag is true or absent, so a first run
     * shows it; the extras pass the flag's key and current value along with theme, colour and
     * text.
     */
    private void openInstructions(boolean showAgain) {
        if (showAgain || prefs.getBoolean(getString(R.string.prefs_instrucciones_showed), true)) {
            Intent intent = new Intent(context, InstruccionesActivity.class);
            intent.putExtra(getString(R.string.prefs_ads), adsHidden);
            intent.putExtra(getString(R.string.intent_show_text_banner), R.string.text_instructions_pato_morado);
            intent.putExtra(getString(R.string.intent_theme), R.style.Theme_Blue);
            intent.putExtra(getString(R.string.intent_color), R.color.colorPrimary);
            intent.putExtra(getString(R.string.intent_checkbox_pref), R.string.prefs_instrucciones_showed);
            intent.putExtra(getString(R.string.intent_checkbox_status), prefs.getBoolean(getString(R.string.prefs_instrucciones_showed), true));
            activityLauncher.launch(intent);
        }
    }

    /**
     * Launches the system permission prompt; the answer comes back through onPermissionResult.
     */
    private void requestSmsPermission(DialogInterface dlg, int w) {
        permissionLauncher.launch(android.Manifest.permission.SEND_SMS);
    }

    /**
     * Denial ends the flow so the buttons work again; nothing is sent.
     */
    private void onPermissionResult(Boolean granted) {
        if (granted) {
            sendSms();
        } else {
            dialogShowing = false;
            Toast.makeText(context, R.string.error_no_permission, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Emptying the field fires the text watcher, which recomputes smsFields[0] and both button
     * states.
     */
    private void clearSavedPhone(DialogInterface dlg, int w) {
        prefs.edit().remove(getString(R.string.prefs_phone)).apply();
        phoneInput.setText("");
    }

    private void openLink(View v) {
        AppUtils.openLink(context, Uri.parse(getString(R.string.url_terminos)), R.color.colorPrimary);
    }

    /**
     * A long press only offers clearing when validateField accepts the current number; returning
     * true consumes the press so no default long-click action follows.
     */
    private boolean onLongClickClear(View v) {
        if (AppUtils.validateField(getString(R.string.toast_phone_field), smsFields[0])) {
            showClearDialog();
        }
        return true;
    }

    /**
     * Confirm button's non-VE path: the consultation body is texted instead of emailed.
     */
    private void sendSmsAfterConfirm(DialogInterface dlg, int w) {
        smsFields[1] = getString(R.string.msg_pagomovil_consulta, smsFields[0]);
        smsFields[2] = getString(R.string.toast_msg_sent, smsFields[0]);
        sendSms();
    }

    /**
     * smsFields[3] is written before the flag check, so a second tap while a dialog is open still
     * sets the destination but opens nothing.
     */
    private void onConfirmClicked(View v) {
        smsFields[3] = getString(R.string.email_consulta);

        if (!dialogShowing) {
            dialogShowing = true;
            AppUtils.hideKeyboard(this);
            // contentEquals compares the characters of the stored code with the code_VE resource.
            if (countryCode.contentEquals(getString(R.string.code_VE))) {
                String dialogMessage = getString(R.string.dialog_consulta_code, smsFields[0]);
                AppUtils.buildConfirmDialogWithMessage(context, R.string.dialog_title_message, dialogMessage)
                        .setNegativeButton(R.string.dialog_button_cancel, this::onCancelReset)
                        .setPositiveButton(R.string.dialog_button_step, this::confirmEmailCode)
                        .show();
            } else {
                String dialogMessage = getString(R.string.dialog_consulta_num_warning, smsFields[0]);
                AppUtils.buildConfirmDialogWithMessage(context, R.string.dialog_title_alert, dialogMessage)
                        .setNegativeButton(R.string.dialog_button_cancel, this::onCancelCode)
                        .setPositiveButton(R.string.dialog_button_continue, this::sendSmsAfterConfirm)
                        .show();
            }
            // The number is saved as soon as the dialog appears, so it persists even if the user
            // then cancels.
            prefs.edit().putString(getString(R.string.prefs_phone), smsFields[0]).apply();
        }
    }

    private void openPrivacyLink(View v) {
        AppUtils.openLink(context, Uri.parse(getString(R.string.url_terminos)), R.color.colorPrimary);
    }

    private void openTerms(View v) {
        AppUtils.openTwitterProfile(context, R.string.url_developer, R.color.colorPrimary);
    }

    /**
     * Like the other cancel handlers below, it only clears dialogShowing so a new request can
     * start.
     */
    private void onCancelSent(DialogInterface dlg, int w) {
        dialogShowing = false;
    }

    /**
     * sendEmail stores the record once the email app opens, so a device without one stores none.
     */
    private void confirmSmsCode(DialogInterface dlg, int w) {
        // Send button's VE path: the payment body is both emailed and placed in smsFields[1].
        smsFields[1] = getString(R.string.msg_pagomovil, smsFields[0]);
        smsFields[2] = getString(R.string.toast_msg_sent_consulta, smsFields[0]);
        sendEmail(smsFields[1]);
    }

    private void onCancelSend(DialogInterface dlg, int w) {
        dialogShowing = false;
    }

    /**
     * Send button's non-VE path: the payment body is texted to the destination chosen in
     * onSendClicked.
     */
    private void sendSmsAfterDecline(DialogInterface dlg, int w) {
        smsFields[1] = getString(R.string.msg_pagomovil, smsFields[0]);
        smsFields[2] = getString(R.string.toast_msg_consulta_sent, smsFields[0]);
        sendSms();
    }

    /**
     * Same flow as onConfirmClicked, but with the email_peticion destination and the payment
     * bodies rather than the consultation bodies.
     */
    private void onSendClicked(View v) {
        smsFields[3] = getString(R.string.email_peticion);

        if (!dialogShowing) {
            dialogShowing = true;
            AppUtils.hideKeyboard(this);

            if (countryCode.contentEquals(getString(R.string.code_VE))) {
                String dialogMessage = getString(R.string.dialog_confirmar_enviar_sms, smsFields[0]);
                AppUtils.buildConfirmDialogWithMessage(context, R.string.dialog_title_message, dialogMessage)
                        .setNegativeButton(R.string.dialog_button_cancel, this::onCancelSent)
                        .setPositiveButton(R.string.dialog_button_step, this::confirmSmsCode)
                        .show();
            } else {
                String dialogMessage = getString(R.string.dialog_sms_num_warning, smsFields[0]);
                AppUtils.buildConfirmDialogWithMessage(context, R.string.dialog_title_alert, dialogMessage)
                        .setNegativeButton(R.string.dialog_button_cancel, this::onCancelSend)
                        .setPositiveButton(R.string.dialog_button_continue, this::sendSmsAfterDecline)
                        .show();
            }

            prefs.edit().putString(getString(R.string.prefs_phone), smsFields[0]).apply();
        }
    }

    private void onCancelReset(DialogInterface dlg, int w) {
        dialogShowing = false;
    }

    /**
     * As in confirmSmsCode, the record is stored as the email app is launched.
     */
    private void confirmEmailCode(DialogInterface dlg, int w) {
        // Confirm button's VE path, emailing the consultation body with the restore record text.
        smsFields[1] = getString(R.string.msg_pagomovil_consulta, smsFields[0]);
        smsFields[2] = getString(R.string.toast_msg_sent_restore, smsFields[0]);
        sendEmail(smsFields[1]);
    }

    private void onCancelCode(DialogInterface dlg, int w) {
        dialogShowing = false;
    }

    /**
     * Instructions opens alternate text with the checkbox status false and no checkbox key;
     * show-again forces the normal screen; reset-device asks before wiping; reset-form restores
     * the saved number. Any item closes the drawer, and true marks it selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_instructions) {
            Intent intent = new Intent(context, InstruccionesActivity.class);
            intent.putExtra(getString(R.string.prefs_ads), adsHidden);
            intent.putExtra(getString(R.string.intent_show_text_banner), R.string.text_instructions_pato_morado_restore);
            intent.putExtra(getString(R.string.intent_theme), R.style.Theme_Blue);
            intent.putExtra(getString(R.string.intent_color), R.color.colorPrimary);
            intent.putExtra(getString(R.string.intent_checkbox_status), false);
            activityLauncher.launch(intent);
        } else if (id == R.id.nav_show_again) {
            openInstructions(true);
        } else if (id == R.id.nav_reset_device) {
            showResetDialog();
        } else if (id == R.id.nav_reset_form) {
            resetInput();
        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Back closes an open drawer first and only leaves the activity when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters: adsHidden is read before initAds, the text watcher is attached before
     * resetInput so the saved number fills smsFields[0] and enables the buttons, and prefs is
     * loaded before anything reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_patria);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        @SuppressWarnings("deprecation")
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_open) {
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // The keyboard is hidden whenever the drawer starts moving, so it never covers the
                // open menu.
                AppUtils.hideKeyboard(PatriaActivity.this);
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        View navHeader = navigationView.getHeaderView(0);
        prefs = getSharedPreferences(getString(R.string.prefs), Context.MODE_PRIVATE);
        SharedPreferences countryPrefs = getSharedPreferences(getString(R.string.prefs_country), MODE_PRIVATE);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        String bank = prefs.getString(getString(R.string.intent_bank), getString(R.string.text_empty));
        // getString returns the text_empty default when no bank is stored; this check guarantees a
        // non-null user id for Crashlytics.
        Objects.requireNonNull(bank);
        crashlytics.setUserId(bank);
        countryCode = countryPrefs.getString(getString(R.string.prefs_country_code), getString(R.string.code_VE));
        // Ads stay visible unless the launching intent explicitly passes true.
        adsHidden = getIntent().getBooleanExtra(getString(R.string.prefs_ads), false);
        initAds();
        phoneInput = findViewById(R.id.phone_input);
        sendButton = findViewById(R.id.send_button);
        confirmButton = findViewById(R.id.confirm_button);

        findViewById(R.id.link_terminos).setOnClickListener(this::openLink);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed so surrounding spaces never reach the message, the saved preference or
                // validation.
                smsFields[0] = s.toString().trim();
                phoneValid = AppUtils.validateField(getString(R.string.toast_phone_confirm), smsFields[0]);
                sendButton.setEnabled(phoneValid);
                confirmButton.setEnabled(phoneValid);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        phoneInput.setOnLongClickListener(this::onLongClickClear);
        sendButton.setOnClickListener(this::onSendClicked);
        confirmButton.setOnClickListener(this::onConfirmClicked);
        // Passing the stored flag as showAgain makes the check inside openInstructions redundant
        // but equivalent: the screen opens when the flag is true or absent.
        openInstructions(prefs.getBoolean(getString(R.string.prefs_instrucciones_showed), true));
        navHeader.findViewById(R.id.link_privacy).setOnClickListener(this::openPrivacyLink);
        navHeader.findViewById(R.id.link_developer).setOnClickListener(this::openTerms);
        resetInput();
    }

    /**
     * Releasing the delivery receiver here keeps a report that never arrived from leaving it
     * registered after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (adController != null) {
            adController.destroy();
        }
        releaseDeliverReceiver();
        super.onDestroy();
    }

    /**
     * Pauses the banner while the activity is hidden; onResume restarts it after super.onResume.
     */
    @Override
    protected void onPause() {
        if (adController != null) {
            adController.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adController != null) {
            adController.resume();
        }
    }
}
