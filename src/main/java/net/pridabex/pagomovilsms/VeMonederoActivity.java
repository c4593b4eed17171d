/*
 * Lets the user enter a phone number and send a prepared request about it by email or SMS, chosen
 * by the account type stored in a separate preferences file. Each of three buttons sets a
 * destination and opens a confirmation dialog. Its confirm handler fills the shared values array
 * with a body and record text, then calls sendEmail or sendSms. The record is stored through
 * BeneficiaryStore once the email app launches or the SMS is reported delivered. The dialogShowing
 * flag, shared by all these steps, lets one flow run at a time, and restoreSavedNumber ends each
 * flow.
 */
package net.pridabex.pagomovilsms;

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
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.Objects;

public class VeMonederoActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Theme and accent color passed to InstruccionesActivity as extras and to the link helpers, so
     * the screens opened from here match this one.
     */
    private final int themeRes = R.style.AppTheme_Dark_NoActionBar;
    private final int colorRes = R.color.colorAccentDark;
    /**
     * Asks for SEND_SMS at runtime, and its answer goes to onPermissionGranted. It is assigned in
     * the constructor because registerForActivityResult must be called before the activity is
     * started.
     */
    private final ActivityResultLauncher<String> smsPermissionLauncher;
    protected final ActivityLauncher navigator = ActivityLauncher.register(this);
    private final Context context = this;
    private final BeneficiaryStore phoneService = new BeneficiaryStore(this);
    /**
     * Shared by the watcher, the dialogs and the send methods. Slot 0 is the trimmed number typed
     * by the user and slot 1 the message body. Slot 2 is the text passed to insertRegistro. Slot 3
     * is the destination, used as the SMS recipient or formatted into the mail_to URI.
     */
    private final String[] values = {"", "", "", ""};
    /**
     * Main preferences file holding the last number under pm_send_to, the first-use flag and the
     * user id. It is assigned in onCreate, so nothing may read it earlier.
     */
    private SharedPreferences prefs;
    /**
     * Read from the launching intent. True hides the banner, and the value is forwarded to every
     * InstruccionesActivity launch.
     */
    private boolean premium;
    private FrameLayout adContainer;
    private AdView adLoader;
    // Views
    private TextInputEditText numberInput;
    private Button payButton;
    private Button redeemButton;
    private Button registerButton;
    /**
     * Compared with the account_type_mobile string in each button handler. Equal selects the email
     * path, and anything else selects the SMS path.
     */
    private String accountType;
    private boolean inputValid = false;
    /**
     * Set when a flow dialog opens. The cancel handlers, a failed send or delivery, a denied
     * permission, a missing email app and restoreSavedNumber clear it, so a confirmed flow blocks
     * new dialogs until the email returns, the SMS-sent dialog is dismissed, or the number is restored.
     */
    private boolean dialogShowing = false;
    /**
     * Holds the single pending delivery receiver, so a new send can replace it and onDestroy can
     * unregister it. It is set back to null once it fires.
     */
    private BroadcastReceiver deliveredReceiver;

    public VeMonederoActivity() {
        smsPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionGranted);
    }

    // Show save registrar confirmation dialog
    private void showSaveDialog(View view) {
        values[3] = getString(R.string.vemonedero_save_number);
        // A second tap while a flow is open does nothing. The guard set here is cleared by a
        // cancel handler, a failed send, a denied permission or restoreSavedNumber.
        if (!dialogShowing) {
            dialogShowing = true;
            AppUtils.hideKeyboard(this);
            // A mobile account gets an email offer, and any other type gets an SMS question.
            // Example: with the type equal to account_type_mobile, confirming calls
            // confirmSaveByEmail and then sendEmail; any other type leads to confirmSaveBySms and
            // sendSms.
            if (accountType.contentEquals(getString(R.string.account_type_mobile))) {
                String dialogText = getString(R.string.dialog_register_mobile, values[0]);
                AppUtils.buildConfirmDialogWithMessage(context, R.string.what_to_do, dialogText)
                        .setNegativeButton(R.string.no, (DialogInterface dialogInterface, int i) -> cancelSaveDialog(dialogInterface, i))
                        .setPositiveButton(R.string.send_email, (DialogInterface dialogInterface, int i) -> confirmSaveByEmail(dialogInterface, i))
                        .show();
            } else {
                String dialogText = getString(R.string.dialog_register_other, values[0]);
                AppUtils.buildConfirmDialogWithMessage(context, R.string.whatsapp, dialogText)
                        .setNegativeButton(R.string.no, (DialogInterface dialogInterface, int i) -> cancelSaveAltDialog(dialogInterface, i))
                        .setPositiveButton(R.string.yes, (DialogInterface dialogInterface, int i) -> confirmSaveBySms(dialogInterface, i))
                        .show();
            }
            // The number is saved as soon as the dialog opens, before the user answers, so
            // restoreSavedNumber reloads it even when the flow is cancelled.
            prefs.edit().putString(getString(R.string.pm_send_to), values[0]).apply();
        }
    }

    // Go to developer website
    private void openWebsite(View view) {
        AppUtils.openLink(context, Uri.parse(getString(R.string.developer_website)), colorRes);
    }

    // Open the author profile link
    private void showInfoDialog(View view) {
        AppUtils.openTwitterProfile(context, R.string.author_profile, colorRes);
    }

    // Cancel payment dialog
    private void cancelPaymentDialog(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    // Confirm payment
    private void confirmPayment(DialogInterface dialog, int which) {
        // Builds the body and record text for the email payment; the destination in values[3] was
        // already set by onPaymentClicked.
        values[1] = getString(R.string.email_pagomovil, values[0]);
        values[2] = getString(R.string.email_subject_vemonedero, values[0]);
        // sendEmail stores the record once the email app is launched, so none is kept when no
        // email app exists. It is kept if the user abandons the email.
        sendEmail(values[1]); // send the email
    }

    // Cancel redeem dialog
    private void cancelRedeemDialog(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    // Send SMS
    private void confirmRedeemBySms(DialogInterface dialog, int which) {
        // SMS counterpart of confirmPayment, with the same body and a different record text.
        // sendSms may first ask for permission, and the guard stays set meanwhile.
        values[1] = getString(R.string.email_pagomovil, values[0]);
        values[2] = getString(R.string.sms_pagomovil_title, values[0]);
        sendSms();
    }

    // Show payment popup dialog
    private void onPaymentClicked(View v) {
        // The payment and register flows share the vemonedero_number destination; only the save
        // flow uses vemonedero_save_number.
        values[3] = getString(R.string.vemonedero_number);
        if (!dialogShowing) {
            dialogShowing = true;
            AppUtils.hideKeyboard(this);
            if (accountType.contentEquals(getString(R.string.account_type_mobile))) {
                String dialogText = getString(R.string.dialog_pay_mobile, values[0]);
                AppUtils.buildConfirmDialogWithMessage(context, R.string.what_to_do, dialogText)
                        .setNegativeButton(R.string.no, (DialogInterface dialogInterface, int i) -> cancelPaymentDialog(dialogInterface, i))
                        .setPositiveButton(R.string.send_email, (DialogInterface dialogInterface, int i) -> confirmPayment(dialogInterface, i))
                        .show();
            } else {
                String dialogText = getString(R.string.dialog_pay_other, values[0]);
                AppUtils.buildConfirmDialogWithMessage(context, R.string.whatsapp, dialogText)
                        .setNegativeButton(R.string.no, (DialogInterface dialogInterface, int i) -> cancelRedeemDialog(dialogInterface, i))
                        .setPositiveButton(R.string.yes, (DialogInterface dialogInterface, int i) -> confirmRedeemBySms(dialogInterface, i))
                        .show();
            }
            prefs.edit().putString(getString(R.string.pm_send_to), values[0]).apply();
        }
    }

    // Cancel register dialog
    private void cancelRegisterDialog(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    // Confirm register
    private void confirmRegister(DialogInterface dialog, int which) {
        // The register flows use the email_vemonedero body, while the payment and save flows use
        // email_pagomovil.
        values[1] = getString(R.string.email_vemonedero, values[0]);
        values[2] = getString(R.string.email_subject_vemonedero_register, values[0]);
        sendEmail(values[1]); // send the email
    }

    // Cancel register alternative dialog
    private void cancelRegisterAltDialog(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    // Confirm register with sms
    private void confirmRegisterBySms(DialogInterface dialog, int which) {
        values[1] = getString(R.string.email_vemonedero, values[0]);
        values[2] = getString(R.string.email_subject_vemonedero_register_sms, values[0]);
        sendSms();
    }

    // Show register popup dialog
    private void onRegisterClicked(View v) {
        // Wired to redeemButton in onCreate.
        values[3] = getString(R.string.vemonedero_number);
        if (!dialogShowing) {
            dialogShowing = true;
            AppUtils.hideKeyboard(this);
            if (accountType.contentEquals(getString(R.string.account_type_mobile))) {
                String dialogText = getString(R.string.dialog_register_vemonedero_mobile, values[0]);
                AppUtils.buildConfirmDialogWithMessage(context, R.string.what_to_do, dialogText)
                        .setNegativeButton(R.string.no, (DialogInterface dialogInterface, int i) -> cancelRegisterDialog(dialogInterface, i))
                        .setPositiveButton(R.string.send_email, (DialogInterface dialogInterface, int i) -> confirmRegister(dialogInterface, i))
                        .show();
            } else {
                String dialogText = getString(R.string.dialog_register_vemonedero_other, values[0]);
                AppUtils.buildConfirmDialogWithMessage(context, R.string.whatsapp, dialogText)
                        .setNegativeButton(R.string.no, (DialogInterface dialogInterface, int i) -> cancelRegisterAltDialog(dialogInterface, i))
                        .setPositiveButton(R.string.yes, (DialogInterface dialogInterface, int i) -> confirmRegisterBySms(dialogInterface, i))
                        .show();
            }
            prefs.edit().putString(getString(R.string.pm_send_to), values[0]).apply();
        }
    }

    // Cancel save dialog
    private void cancelSaveDialog(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    // Confirm save to phone by Email
    private void confirmSaveByEmail(DialogInterface dialog, int which) {
        values[1] = getString(R.string.email_pagomovil, values[0]);
        values[2] = getString(R.string.email_subject_vemonedero_save, values[0]);
        sendEmail(values[1]); // send the email
    }

    // Cancel save alt dialog
    private void cancelSaveAltDialog(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    // Confirm save to phone by SMS
    private void confirmSaveBySms(DialogInterface dialog, int which) {
        values[1] = getString(R.string.email_pagomovil, values[0]);
        values[2] = getString(R.string.email_subject_vemonedero_save_sms, values[0]);
        sendSms();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Support opens InstruccionesActivity with the how_to_support view and first_use_extra set
        // to false, unlike openInstructions, which passes the stored flag.
        if (id == R.id.nav_support) {
            Intent intent = new Intent(context, InstruccionesActivity.class);
            intent.putExtra(getString(R.string.premium), premium);
            intent.putExtra(getString(R.string.view_id), R.string.how_to_support);
            intent.putExtra(getString(R.string.style_id), themeRes);
            intent.putExtra(getString(R.string.color_id), colorRes);
            intent.putExtra(getString(R.string.first_use_extra), false);
            navigator.launch(intent);
        } else if (id == R.id.nav_instructions) {
            openInstructions(true); // open instructions page regardless of first use
        } else if (id == R.id.nav_reset) {
            showResetDialog();
        } else if (id == R.id.nav_clear) {
            // Reloads the saved number into the field and reopens the dialog guard; nothing is
            // removed from preferences.
            restoreSavedNumber();
        }
        // The drawer is closed and true is returned for every item, including ids that match no
        // branch.
        DrawerLayout drawer = findViewById(R.id.drawer_vemonedero);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_vemonedero);
        // Back closes an open drawer first; the default back handling runs only when the drawer is
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vemonedero);

        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Setup navigation drawer
        DrawerLayout drawer = findViewById(R.id.drawer_vemonedero);
        NavigationView navigationView = findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.nav_drawer_open, R.string.nav_drawer_open){
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // Every drawer state change, including the start of a drag, hides the keyboard so
                // it does not cover the drawer.
                AppUtils.hideKeyboard(VeMonederoActivity.this); // hide keyboard on drawer open or close
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);

        // Get stored preferences and crashlytics
        prefs = getSharedPreferences(getString(R.string.prefs_file_name), MODE_PRIVATE);
        // Two files are read. prefs holds the number, flags and user id, and mobile_pm_file is
        // used here only for the account type.
        SharedPreferences mPreferences = getSharedPreferences(getString(R.string.mobile_pm_file), MODE_PRIVATE);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Crash reports are tagged with the stored user id, or with the empty_text string when
        // none is stored.
        crashlytics.setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.obtain_user_id), getString(R.string.empty_text))));

        // User data from preferences
        accountType = mPreferences.getString(getString(R.string.pm_account_type), getString(R.string.account_type_mobile));
        // premium must be read before initAds below, which either hides the banner or loads it
        // based on this value.
        premium = getIntent().getBooleanExtra(getString(R.string.premium), false);

        // Initialize banner advertising
        initAds();

        // Views initialization
        numberInput = findViewById(R.id.et_ve_number);
        // The three buttons are looked up before the watcher is added because restoreSavedNumber,
        // at the end of onCreate, calls setText, and that fires onTextChanged, which enables or
        // disables them.
        payButton = findViewById(R.id.btn_payment);
        redeemButton = findViewById(R.id.btn_redeem);
        registerButton = findViewById(R.id.btn_register);
        View supportButton = findViewById(R.id.btn_support);

        // Buttons onClick events
        supportButton.setOnClickListener(v -> openSupportSite(v));

        // EditText listener and onLongClick events
        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit, including setText from restoreSavedNumber or clearSavedNumber,
                // refreshes values[0] with surrounding spaces removed.
                values[0] = s.toString().trim();
                inputValid = AppUtils.validateField(getString(R.string.hint_pagomovil_phone), values[0]);
                // All three buttons share one enabled state from validateField, so no flow can
                // start from a number that it rejects.
                payButton.setEnabled(inputValid);
                redeemButton.setEnabled(inputValid);
                registerButton.setEnabled(inputValid);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A long press on the field offers to erase the saved number.
        numberInput.setOnLongClickListener(v -> onClearLongClick(v));

        // Buttons OnClick events
        payButton.setOnClickListener(v -> onPaymentClicked(v));
        // payButton runs the payment flow, redeemButton the register flow, and registerButton the
        // save-to-phone flow.
        redeemButton.setOnClickListener(v -> onRegisterClicked(v));
        registerButton.setOnClickListener(v -> showSaveDialog(v));

        // Format buttons text from HTML
        payButton.setText(HtmlCompat.fromHtml(getString(R.string.pagomovil_title), HtmlCompat.FROM_HTML_MODE_LEGACY));
        redeemButton.setText(HtmlCompat.fromHtml(getString(R.string.register_title), HtmlCompat.FROM_HTML_MODE_LEGACY));
        registerButton.setText(HtmlCompat.fromHtml(getString(R.string.save_title), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // Open instructions
        openInstructions(prefs.getBoolean(getString(R.string.pm_first_use), true));

        // Navigation header views
        View developerButton = header.findViewById(R.id.btn_developer);
        // The developer button and the support button in the layout open the same website link.
        developerButton.setOnClickListener(v -> openWebsite(v));
        View infoButton = header.findViewById(R.id.info_button);
        infoButton.setOnClickListener(v -> showInfoDialog(v));

        // Restore previously saved phone number
        restoreSavedNumber();
    }

    @Override
    protected void onDestroy() {
        // Destroy the banner ad
        if (adLoader != null) {
            // initAds creates the AdView even for premium users, so it exists after onCreate. The
            // same null check guards pause and resume.
            adLoader.destroy();
        }
        // A delivery receiver still waiting for its broadcast is unregistered here so it does not
        // outlive the activity.
        if (deliveredReceiver != null) unregisterReceiver(deliveredReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pause the banner ad
        if (adLoader != null) {
            adLoader.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume the banner ad
        if (adLoader != null) {
            adLoader.resume();
        }
    }

    // Open instructions
    private void openInstructions(boolean instant) {
        // When instant is true the screen always opens. When it is false, the screen opens only
        // while the first-use flag is true or missing. Example: after resetSavedData removes the
        // flag, getBoolean returns its default of true, so openInstructions(false) still opens it.
        if (instant || prefs.getBoolean(getString(R.string.pm_first_use), true)) {
            Intent intent = new Intent(context, InstruccionesActivity.class);
            intent.putExtra(getString(R.string.premium), premium);
            intent.putExtra(getString(R.string.view_id), R.string.vemonedero_instructions);
            intent.putExtra(getString(R.string.style_id), themeRes);
            intent.putExtra(getString(R.string.color_id), colorRes);
            // The flag's key resource id and its current value are passed as extras together with
            // the view to show.
            intent.putExtra(getString(R.string.prefs_key_id), R.string.pm_first_use);
            intent.putExtra(getString(R.string.first_use_extra), prefs.getBoolean(getString(R.string.pm_first_use), true));
            navigator.launch(intent);
        }
    }

    // Request SMS permission
    private void requestSmsPermission(DialogInterface dialog, int which) {
        // Shows the system permission prompt, and its answer arrives in onPermissionGranted.
        smsPermissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    // Called after requesting SMS permission
    private void onPermissionGranted(Boolean granted) {
        // After a grant, sendSms runs again and now passes the permission check. A denial shows a
        // toast and reopens the dialog guard.
        if (granted) sendSms();
        else {
            dialogShowing = false;
            Toast.makeText(context, R.string.permission_denied_message, Toast.LENGTH_SHORT).show();
        }
    }

    // Send SMS
    private void sendSms() {
        // Without SEND_SMS, an explanation dialog comes first. No clears the guard, Allow launches
        // the permission request, and a grant calls sendSms again with the same values.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.hideKeyboard(this);
            AppUtils.buildConfirmDialog(context, R.string.whatsapp, R.string.sms_permission)
                    .setNegativeButton(R.string.no, (dialogInterface, i) -> dialogShowing = false)
                    .setPositiveButton(R.string.allow, (dialogInterface, i) -> requestSmsPermission(dialogInterface, i))
                    .show();
        } else {
            // These action strings match the IntentFilters registered below, which is how the send
            // and delivery results reach the two receivers.
            String SENT = "SMS_SENT_ACTION";
            String DELIVERED = "SMS_DELIVERED_ACTION";
            // The fixed request codes 100 and 200 make repeated sends reuse the same two
            // PendingIntents, updated in place by FLAG_UPDATE_CURRENT. FLAG_IMMUTABLE sets the
            // mutability explicitly, as recent Android versions require.
            PendingIntent sentPendingIntent = PendingIntent.getBroadcast(context, 100, new Intent(SENT), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The message goes to values[3] with values[1] as its text, and these two intents
            // report the send and delivery outcomes.
            PendingIntent deliveredPendingIntent = PendingIntent.getBroadcast(context, 200, new Intent(DELIVERED), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // ---when the SMS has been sent---
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each send registers a fresh sent receiver, which removes itself on its first
                    // result so receivers do not pile up across sends.
                    unregisterReceiver(this);
                    // A successful send is silent. Success is reported to the user only after
                    // delivery. A failed send reopens the dialog guard.
                    if (getResultCode() != Activity.RESULT_OK) dialogShowing = false;
                    // RESULT_OK shows nothing, radio-off and no-service share one message, codes 7
                    // and 8 get their own messages, and every other code gets the generic failure
                    // text.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(context, R.string.sms_no_service, Toast.LENGTH_SHORT).show();
                            break;
                        case 7:
                            Toast.makeText(context, R.string.sms_not_allowed, Toast.LENGTH_SHORT).show();
                            break;
                        case 8:
                            Toast.makeText(context, R.string.sms_never_allowed, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.sms_failed, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }, new IntentFilter(SENT));

            // ---when the SMS has been delivered---
            if (deliveredReceiver != null) unregisterReceiver(deliveredReceiver);
            // An earlier delivery receiver still waiting is unregistered first. The new one is
            // stored in the field so onDestroy can remove it.
            registerReceiver(deliveredReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Fires once: it unregisters itself and clears the field, so onDestroy does
                    // not unregister it a second time, which would throw.
                    unregisterReceiver(this);
                    deliveredReceiver = null;
                    try {
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                // On delivery the record is stored and the sent dialog opened. The
                                // guard stays set until that dialog's OK calls restoreSavedNumber.
                                phoneService.insertRegistro(values[2]); // insert the record
                                showSmsSentDialog();
                                break;
                            default:
                                dialogShowing = false;
                                Toast.makeText(context, R.string.sms_failed, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch(Exception e) {
                        // If storing the record or showing the dialog throws, the exception is
                        // logged, the guard is reopened and a delivery-error toast is shown.
                        e.printStackTrace();
                        dialogShowing = false;
                        Toast.makeText(context, R.string.sms_delivery_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new IntentFilter(DELIVERED));

            // ---Instantiate SmsManager---
            SmsManager smsManager = SmsManager.getDefault();
            // ---Send SMS---
            smsManager.sendTextMessage(values[3], null, values[1], sentPendingIntent, deliveredPendingIntent);
        }
    }

    // Open support site
    private void openSupportSite(View v) {
        // Opens the same link as openWebsite in the drawer header.
        AppUtils.openLink(context, Uri.parse(getString(R.string.developer_website)), colorRes);
    }

    // On phone number clear
    private boolean onClearLongClick(View view) {
        // Checks the number with the hint_vemonedero_phone rule, while the watcher uses
        // hint_pagomovil_phone. Returning true consumes the press, so the field's own long-press
        // handling does not also run.
        if (AppUtils.validateField(getString(R.string.hint_vemonedero_phone), values[0])) showClearDialog();
        return true;
    }

    // Clear saved phone number confirm dialog
    private void showClearDialog() {
        // No passes a null listener, so it only dismisses the dialog.
        AppUtils.buildConfirmDialog(context, R.string.whatsapp, R.string.erase_number_question)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.erase, (dialogInterface, i) -> clearSavedNumber(dialogInterface, i))
                .show();
    }

    // Clear saved phone number
    private void clearSavedNumber(DialogInterface dialog, int which) {
        // Removes the stored number and empties the field. The emptied text goes through the
        // watcher, which updates values[0] and the buttons.
        prefs.edit().remove(getString(R.string.pm_send_to)).apply();
        numberInput.setText("");
    }

    private void showResetDialog() {
        AppUtils.buildConfirmDialog(context, R.string.whatsapp, R.string.reset_dialog_message)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.reset, (dialogInterface, i) -> resetSavedData(dialogInterface, i))
                .show();
    }

    // Initialize banner advertising
    private void initAds() {
        adContainer = findViewById(R.id.ad_banner_view2);
        // The AdView is created even for premium users, so the lifecycle methods always have one
        // to pause, resume and destroy.
        adLoader = new AdView(context);
        // Check premium flag
        if (premium) adContainer.setVisibility(View.GONE);
        else {
            // The ads SDK is started and the request configuration set only for non-premium users.
            // The single listed device id is registered to receive test ads.
            MobileAds.initialize(this);
            // Ads testing
            RequestConfiguration configuration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(Collections.singletonList("ABCDEF012345")).build();
            MobileAds.setRequestConfiguration(configuration);
            // post queues showAd on the UI thread to run after onCreate returns rather than during
            // it.
            adContainer.post(this::showAd);
        }
    }

    // Display banner ad
    private void showAd() {
        // Loads into adContainer using the window manager and the banner unit id resource; the
        // loading itself happens in AppUtils.
        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adLoader, R.string.ad_banner_unit_id_v);
    }

    // Restore saved number
    private void restoreSavedNumber() {
        // The default is empty text when nothing is saved. setText fires the watcher, so values[0]
        // and the button states follow the restored number.
        numberInput.setText(prefs.getString(getString(R.string.pm_send_to), ""));
        numberInput.requestFocus();
        // Clearing the guard here ends the email return, the OK in the SMS-sent dialog, the drawer
        // item and a reset.
        dialogShowing = false;
    }

    // Reset preferences data
    private void resetSavedData(DialogInterface dialog, int which) {
        // Removes only the number and the first-use flag, and leaves the user id and other keys in
        // place.
        prefs.edit()
                .remove(getString(R.string.pm_send_to))
                .remove(getString(R.string.pm_first_use))
                .apply();
        // With the number removed, this empties the field and clears the guard.
        restoreSavedNumber(); // restore phone number if saved
        // The flag was just removed, so its default of true applies and the instructions open.
        openInstructions(false); // first use
        Toast.makeText(context, R.string.reset_data_message, Toast.LENGTH_LONG).show(); // alert user
    }

    // Called when returning from the email app
    private void onEmailResult(ActivityResult result) {
        // Every result, whether sent or abandoned, ends the flow the same way, because the result
        // is not inspected.
        restoreSavedNumber();
    }

    // Send email
    private void sendEmail(String emailBody) {
        AppUtils.hideKeyboard(this);
        // values[3] is formatted into the mail_to string as the recipient, and the body is added
        // as an extra under the email_extra key.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(getString(R.string.mail_to, values[3])));
        intent.putExtra(getString(R.string.email_extra), emailBody);
        try {
            // If either launch or insertRegistro throws, the guard is cleared and a toast shown. A
            // failed insert after a successful launch also ends up here.
            navigator.launch(intent, this::onEmailResult);
            phoneService.insertRegistro(values[2]); // insert the record
        } catch (Exception e) {
            e.printStackTrace();
            dialogShowing = false;
            Toast.makeText(context, R.string.no_email_app, Toast.LENGTH_SHORT).show();
        }
    }

    // SMS sent alert dialog
    private void showSmsSentDialog() {
        // The dialog has only an OK button, and pressing it reloads the number and clears the
        // guard.
        AppUtils.buildConfirmDialog(context, R.string.sent, R.string.sms_register)
                .setPositiveButton(R.string.ok, (DialogInterface dialogInterface, int i) -> restoreSavedNumber())
                .show();
    }
}
