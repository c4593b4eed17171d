/*
 * Runs a payment form screen for one bank and turns the form's output into an SMS to the bank's
 * number. The SMS is either sent directly through SmsManager or handed to an external messaging
 * app, depending on the flow stored in shared preferences. onCreate reads launch extras into three
 * "from…Result" flags, which decide whether the navigation drawer works and whether a QR-prefilled
 * form replaces the default one. The form fragment reports back through onItemsSelected, which
 * fills formData and shouldSaveForm; sendSms, the permission callback and the delivery receiver
 * all read these fields later, so they must be set before any send.
 */
package net.pridabex.pagomovilsms;

import app.host.SelectionResetListener;

import com.google.android.gms.ads.AdView;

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
import java.util.List;
import java.util.Objects;

/**
 * Serves as the drawer's item listener and, through SelectionResetListener, receives the form's
 * submitted values and its reset request.
 */
public class BancoBancamigaActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SelectionResetListener {
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    private final Context context = this;
    private final BeneficiaryStore formStore = new BeneficiaryStore(this);
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED; the granted flag is forwarded to onSmsPermissionResult.
     */
    private final ActivityResultLauncher<String> smsPermissionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), isGranted -> onSmsPermissionResult((Boolean) isGranted));
    /**
     * The three from…Result flags come only from launch extras in onCreate; shouldSaveForm is
     * replaced on each submit by onItemsSelected.
     */
    private boolean noAds, fromPaymentResult = false, fromConfirmResult = false, fromReviewResult = false, shouldSaveForm = false;
    private AdView adController;
    private FrameLayout adContainer;
    private int themeId, accentColor;
    /**
     * currentFlow selects the sending path in onItemsSelected; phoneNumber is the destination for
     * both paths.
     */
    private String currentFlow, phoneNumber;
    /**
     * Indexes read here: 10 is the message body, 9, 3, 4, 5 and 7 form the saved frequent
     * beneficiary, and 11 is the record stored after delivery.
     */
    private String[] formData;
    private SharedPreferences prefs;
    private DrawerLayout drawer;
    /**
     * Kept in a field so that only one delivery receiver is registered at a time and so that
     * onDestroy can unregister one that is still waiting.
     */
    private BroadcastReceiver deliveryReceiver;

    /**
     * Needs SEND_SMS. Without it, a dialog offers the permission request, and a grant re-enters
     * this method with formData[10]. Otherwise it registers a one-shot sent receiver and a tracked
     * delivery receiver, then hands the text to SmsManager.
     */
    private void sendSms(String smsData) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            // Each of the two broadcasts has its own request code, and FLAG_UPDATE_CURRENT lets
            // repeated sends reuse them; FLAG_IMMUTABLE meets the platform rule that
            // PendingIntents declare their mutability.
            PendingIntent sentIntent = PendingIntent.getBroadcast(
                    context, 100, new Intent("SMS_SENT_ACTION"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent deliveryIntent = PendingIntent.getBroadcast(
                    context, 200, new Intent("SMS_DELIVERED_ACTION"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // This sent-status receiver is not held in any field, so it is removed only when its
            // own broadcast arrives.
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregistering at the start means each registration handles exactly one sent
                    // broadcast.
                    unregisterReceiver(this);
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            break;
                        // Radio off and no service share one message; RESULT_OK shows nothing.
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(context, R.string.toast_err_no_serv_sms, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                            Toast.makeText(context, R.string.toast_err_short_code_not_allowed_sms, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                            Toast.makeText(context, R.string.toast_err_short_code_never_allowed_sms, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.toast_err_generic_sms, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }, new IntentFilter("SMS_SENT_ACTION"));

            // Drops any receiver left from an earlier send so two delivery receivers never act on
            // the same formData.
            if (deliveryReceiver != null) {
                unregisterReceiver(deliveryReceiver);
            }
            deliveryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    unregisterReceiver(this);
                    // Clearing the field stops onDestroy or the next send from unregistering this
                    // receiver a second time, which would throw IllegalArgumentException.
                    deliveryReceiver = null;
                    try {
                        if (getResultCode() == Activity.RESULT_OK) {
                            // On successful delivery the beneficiary is saved first (only if
                            // requested), then the record from index 11, and then the dialog opens
                            // whose button leads to finishWithResult.
                            if (shouldSaveForm) {
                                formStore.saveFrecuente(new String[]{formData[9], formData[3], formData[4], formData[5], formData[7]});
                            }
                            formStore.insertRegistro(formData[11]);
                            showDeliveryFailedDialog();
                        } else {
                            Toast.makeText(context, R.string.toast_err_generic_sms, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.toast_form_save_error, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // Registered before sendTextMessage so that a delivery report cannot arrive before a
            // receiver exists.
            registerReceiver(deliveryReceiver, new IntentFilter("SMS_DELIVERED_ACTION"));

            SmsManager smsManager = SmsManager.getDefault();
            // A null service-center address makes SmsManager use the default one.
            smsManager.sendTextMessage(phoneNumber, null, smsData, sentIntent, deliveryIntent);
        } else {
            // Hides the keyboard so the permission dialog is not covered.
            AppUtils.hideKeyboard(this);
            AppUtils.buildConfirmDialog(context,
                    R.string.generic_dialog_title, R.string.dialog_sms_perm_desc)
                    .setNegativeButton(R.string.generic_dialog_cancel_button, null)
                    .setPositiveButton(R.string.dialog_sms_perm_confirm, this::requestSmsPermission).show();
        }
    }

    /**
     * A forced call always opens the instructions. Otherwise they open only while the preference
     * is true (it defaults to true, so a first run or cleared data shows them) and the activity
     * was not started from any result flow. The preference key and its current value are passed on
     * so the instructions screen can update it.
     */
    private void openInstructions(boolean shouldForce) {
        if (shouldForce || (prefs.getBoolean(
                getString(R.string.pref_ami_instructions_key), true)
                && !fromPaymentResult && !fromConfirmResult && !fromReviewResult)) {
            Intent instructionsIntent = new Intent(context, InstruccionesActivity.class);
            instructionsIntent.putExtra(getString(R.string.flag_no_ads), noAds);
            instructionsIntent.putExtra(getString(R.string.cmv_bank_name), R.string.bank_bancamiga);
            instructionsIntent.putExtra(getString(R.string.flag_theme), themeId);
            instructionsIntent.putExtra(getString(R.string.cmv_theme_color), accentColor);
            instructionsIntent.putExtra(getString(R.string.cmv_pref), R.string.pref_ami_instructions_key);
            instructionsIntent.putExtra(getString(R.string.pref_state_flag),
                    prefs.getBoolean(getString(R.string.pref_ami_instructions_key), true));
            launcher.launch(instructionsIntent);
        }
    }

    /**
     * Takes the dialog-listener signature so it can be used directly as the positive button
     * callback.
     */
    private void requestSmsPermission(DialogInterface dialog, int which) {
        smsPermissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    /**
     * A grant retries with the body held in formData[10], which onItemsSelected set before sendSms
     * could show the permission dialog.
     */
    private void onSmsPermissionResult(Boolean isGranted) {
        if (isGranted) {
            sendSms(formData[10]);
        } else {
            Toast.makeText(context, R.string.toast_sms_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    private void openWebsite(View v) {
        AppUtils.openLink(context,
                Uri.parse(getString(R.string.bancamiga_url)), accentColor);
    }

    private void onCallClicked(View v) {
        dialPhone();
    }

    private void openHelp(View v) {
        AppUtils.openTwitterProfile(context,
                R.string.bancamiga_help, accentColor);
    }

    /**
     * Used by the rejected-QR dialog in onCreate to leave the screen.
     */
    private void closeOnConfirm(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Runs from the container's message queue (see initAds) rather than directly during onCreate.
     */
    private void loadBannerAd() {
        AppUtils.loadBannerAd(context, getWindowManager(),
                adContainer, adController, R.string.admob_banner_id);
    }

    /**
     * Removes the five stored keys, including the instructions flag, so that flag returns to its
     * default of true and the openInstructions(false) call below shows the instructions again
     * unless a result flag is set. The form is rebuilt from fresh arguments.
     */
    private void clearSavedData(DialogInterface d, int id) {
        prefs.edit()
                .remove(getString(R.string.pref_ami_phone_number_key))
                .remove(getString(R.string.pref_ami_cedula_number_key))
                .remove(getString(R.string.pref_ami_beneficiary_name_key))
                .remove(getString(R.string.pref_ami_bank_number_key))
                .remove(getString(R.string.pref_ami_instructions_key))
                .apply();
        showFormFragment();
        openInstructions(false);
        Toast.makeText(context, R.string.toast_clear_data, Toast.LENGTH_LONG).show();
    }

    /**
     * The delivery dialog and the messaging-app return both end in finishWithResult.
     */
    private void onSendRetry(DialogInterface dialog, int which) {
        finishWithResult();
    }

    private void onSmsAppResult(ActivityResult result) {
        finishWithResult();
    }

    /**
     * Uses replace, so repeated calls swap the form rather than stacking copies. These arguments
     * carry no result flags or QR data.
     */
    private void showFormFragment() {
        Bundle formFragArgs = new Bundle();
        formFragArgs.putBoolean(getString(R.string.flag_no_ads), noAds);
        formFragArgs.putInt(getString(R.string.cmv_theme_color), accentColor);
        formFragArgs.putInt(getString(R.string.flag_theme), themeId);
        formFragArgs.putString(getString(R.string.cmv_current_flow), currentFlow);

        Fragment formFragment = new PagoMovilFormFragment8();
        formFragment.setArguments(formFragArgs);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, formFragment).commit();
    }

    /**
     * ACTION_DIAL only fills in the number in the dialer, so no call permission is needed.
     */
    private void dialPhone() {
        Intent callIntent = new Intent(Intent.ACTION_DIAL,
                Uri.parse(getString(R.string.bancamiga_tel)));
        launcher.launch(callIntent);
    }

    /**
     * Checks payment, then confirm, then review, and the first flag that is set decides the
     * RESULT_OK extra. With none set the activity stays open and only the form is reset. finish()
     * only schedules closing, so showFormFragment below runs in every case.
     */
    private void finishWithResult() {
        if (fromPaymentResult) {
            Intent finishIntent = new Intent();
            finishIntent.putExtra(getString(R.string.flag_from_fragment_result), true);
            setResult(Activity.RESULT_OK, finishIntent);
            finish();
        } else if (fromConfirmResult) {
            Intent finishIntent = new Intent();
            finishIntent.putExtra(getString(R.string.flag_from_confirm_result), true);
            setResult(Activity.RESULT_OK, finishIntent);
            finish();
        } else if (fromReviewResult) {
            Intent finishIntent = new Intent();
            finishIntent.putExtra(getString(R.string.flag_from_review_result), true);
            setResult(Activity.RESULT_OK, finishIntent);
            finish();
        }
        showFormFragment();
    }

    private void initAds() {
        adContainer = findViewById(R.id.adContainer);
        // Created even when ads are off, so the null checks in onPause, onResume and onDestroy
        // always find an object.
        adController = new AdView(context);

        if (noAds) {
            adContainer.setVisibility(View.GONE);
        } else {
            // MobileAds is initialized and configured only when ads are enabled.
            MobileAds.initialize(this);
            List<String> testDeviceIds = Collections.singletonList("ABCDEF012345");
            MobileAds.setRequestConfiguration(new com.google.android.gms.ads.RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build());

            // Posting defers the load until after the current layout work in the UI queue.
            adContainer.post(this::loadBannerAd);
        }
    }

    private void showClearDataDialog() {
        AppUtils.buildConfirmDialog(context,
                R.string.generic_dialog_title, R.string.reboot_dialog_description)
                .setNegativeButton(R.string.generic_dialog_cancel_button, null)
                .setPositiveButton(R.string.reboot_dialog_confirm, this::clearSavedData).show();
    }

    private void showDeliveryFailedDialog() {
        AppUtils.buildConfirmDialog(context,
                R.string.dialog_del_failed_title, R.string.dialog_del_failed_desc)
                .setPositiveButton(R.string.error_dialog_confirm_button, this::onSendRetry).show();
    }

    /**
     * The SENDTO URI is built from the sms_target format with phoneNumber, and the body goes in
     * the extra named by sms_extra. The messaging app's result is not inspected; any return leads
     * to finishWithResult.
     */
    private void sendViaSmsApp(String smsData) {
        AppUtils.hideKeyboard(this);
        Intent smsIntent =
                new Intent(Intent.ACTION_SENDTO, Uri.parse(getString(R.string.sms_target, phoneNumber)));
        smsIntent.putExtra(getString(R.string.sms_extra), smsData);

        try {
            launcher.launch(smsIntent, r -> onSmsAppResult((ActivityResult) r));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.toast_fragment_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The values are stored before either path because the permission callback and the delivery
     * receiver read them later. A flow equal to value_sms_flow uses the external app, and any
     * other value sends directly.
     */
    @Override
    public void onItemsSelected(String[] dataValues, boolean shouldSave) {
        formData = dataValues;
        shouldSaveForm = shouldSave;
        if (currentFlow.contentEquals(getString(R.string.value_sms_flow))) {
            sendViaSmsApp(formData[10]);
        } else {
            sendSms(formData[10]);
        }
    }

    /**
     * Calling super skips this class's onBackPressed, so the drawer check and the payment-result
     * extra are both bypassed.
     */
    @Override
    public void onReset() {
        super.onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem itemSelected) {
        int itemID = itemSelected.getItemId();

        if (itemID == R.id.nav_detail) {
            Intent detailsIntent = new Intent(context, DetallesAfiliacionActivity.class);
            detailsIntent.putExtra(getString(R.string.cmv_details_flag), getString(R.string.flag_ami_details));
            detailsIntent.putExtra(getString(R.string.cmv_current_link), getString(R.string.bancamiga_details));
            detailsIntent.putExtra(getString(R.string.flag_no_ads), noAds);
            detailsIntent.putExtra(getString(R.string.flag_theme), themeId);
            launcher.launch(detailsIntent);
        } else if (itemID == R.id.nav_instructions) {
            openInstructions(true);
        } else if (itemID == R.id.nav_clear_data) {
            showClearDataDialog();
        } else if (itemID == R.id.nav_caracas_form) {
            showFormFragment();
        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * An open drawer only closes. Only the payment flow sets a result extra before going back; the
     * confirm and review flows return without one.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (fromPaymentResult) {
                Intent finishIntent = new Intent();
                finishIntent.putExtra(getString(R.string.flag_from_fragment_result), true);
                setResult(Activity.RESULT_OK, finishIntent);
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banco);

        themeId = R.style.AppTheme_DarkGreenerAccent;
        accentColor = R.color.darker_green;
        phoneNumber = getString(R.string.bancamiga_cell);

        Bundle launchExtras = getIntent().getExtras();

        if (launchExtras != null) {
            noAds = launchExtras.getBoolean(getString(R.string.flag_no_ads), false);
            fromPaymentResult = launchExtras.getBoolean(getString(R.string.flag_from_fragment_result), false);
            fromConfirmResult = launchExtras.getBoolean(getString(R.string.flag_from_confirm_result), false);
            fromReviewResult = launchExtras.getBoolean(getString(R.string.flag_from_review_result), false);
        }

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = null;

        // The drawer is wired up only outside result flows; in those flows it stays locked closed
        // and navigationView stays null.
        if (!fromPaymentResult && !fromConfirmResult && !fromReviewResult) {
            navigationView = findViewById(R.id.drawer_navigation_view);

            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.generic_nav_open, R.string.generic_nav_open) {
                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    // Hides the keyboard on any drawer state change so it does not cover the
                    // drawer.
                    AppUtils.hideKeyboard(BancoBancamigaActivity.this);
                }
            };
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            navigationView.setNavigationItemSelectedListener(this);

            View header = navigationView.getHeaderView(0);
            header.findViewById(R.id.action_amibank_site).setOnClickListener(this::openWebsite);
            header.findViewById(R.id.action_amibank_call).setOnClickListener(this::onCallClicked);
            header.findViewById(R.id.action_amibank_help).setOnClickListener(this::openHelp);
        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        prefs = getSharedPreferences(getString(R.string.shared_prefs_ami), Context.MODE_PRIVATE);
        SharedPreferences currentPrefs =
                getSharedPreferences(getString(R.string.shared_prefs_current_data), Context.MODE_PRIVATE);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        String crashlyticsUser = prefs.getString(getString(R.string.pref_crashlytics_user_key),
                getString(R.string.generic_bank_output));
        // Fails fast if the stored user string is null before it reaches Crashlytics.
        Objects.requireNonNull(crashlyticsUser);
        crashlytics.setUserId(crashlyticsUser);

        // Defaults to the external-app flow when nothing is stored.
        currentFlow = currentPrefs.getString(getString(R.string.cmv_current_flow),
                getString(R.string.value_sms_flow));

        initAds();

        String smsLaunchFlag = getIntent().getStringExtra(getString(R.string.cmv_launch_key));
        // Switching on a null String throws NullPointerException, so a missing launch key becomes
        // empty.
        if (smsLaunchFlag == null) {
            smsLaunchFlag = "";
        }

        // The "ami-ins" key forces the instructions and "ami-tel" opens the dialer; any other
        // value does neither.
        switch (smsLaunchFlag) {
            case "ami-ins":
                openInstructions(true);
                break;
            case "ami-tel":
                dialPhone();
                break;
            default:
        }

        // The default form is always shown first, and the automatic instructions run only when no
        // launch key was given.
        showFormFragment();
        if (smsLaunchFlag.isEmpty()) openInstructions(false);

        if (launchExtras != null &&
                (fromPaymentResult || fromConfirmResult || fromReviewResult)) {
            // Keeps the text before the first semicolon, so "abc;123" becomes "abc". A missing
            // extra gives "" and split still returns one element, so index 0 exists.
            String scannedQR = launchExtras.getString(getString(R.string.cmv_scanned_qr), "").split(";")[0];

            // The prefix must match one of the space-separated words in the qr_seed resource;
            // otherwise a dialog closes the activity.
            if (Arrays.asList(getString(R.string.qr_seed).split(" ")).contains(scannedQR)) {
                Bundle formFragArgs = new Bundle();
                formFragArgs.putBoolean(getString(R.string.flag_no_ads), noAds);
                formFragArgs.putInt(getString(R.string.cmv_theme_color), accentColor);
                formFragArgs.putInt(getString(R.string.flag_theme), themeId);
                // Unlike the lookup in onCreate above, this one defaults to an empty string.
                formFragArgs.putString(getString(R.string.cmv_current_flow),
                        currentPrefs.getString(getString(R.string.cmv_current_flow), ""));
                // This fragment replaces the default form and also receives the result flags and
                // the full scanned string.
                formFragArgs.putBoolean(getString(R.string.flag_from_fragment_result), fromPaymentResult);
                formFragArgs.putBoolean(getString(R.string.flag_from_confirm_result), fromConfirmResult);
                formFragArgs.putBoolean(getString(R.string.flag_from_review_result), fromReviewResult);
                formFragArgs.putString(getString(R.string.cmv_scanned_qr),
                        launchExtras.getString(getString(R.string.cmv_scanned_qr), ""));

                Fragment formFragment = new PagoMovilFormFragment8();
                formFragment.setArguments(formFragArgs);

                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, formFragment).commit();
            } else {
                AppUtils.buildConfirmDialog(context, R.string.dialog_qr_title, R.string.dialog_qr_desc)
                        .setPositiveButton(R.string.error_dialog_confirm_button, this::closeOnConfirm).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregisters a delivery receiver still waiting for a report; sent receivers are not
        // tracked here.
        if (deliveryReceiver != null) {
            unregisterReceiver(deliveryReceiver);
            deliveryReceiver = null;
        }
        if (adController != null) {
            adController.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The ad view pauses before super.onPause and resumes after super.onResume below.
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
