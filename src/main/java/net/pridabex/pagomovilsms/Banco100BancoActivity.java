/*
 * Hosts a drawer screen that puts a transfer form or an account form into a frame. It turns the
 * string array those forms report back into either an SMS to a fixed number or an email, depending
 * on a stored mode. When started with any of three result extras, the drawer is locked and the
 * screen finishes with RESULT_OK after the success dialog is confirmed or the email activity
 * returns. A RetryState value picks the form that showPage builds and decides whether back leaves
 * or returns to the transfer form. A pin taken from the selection is saved or cleared through
 * dialogs shown on back.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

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
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.Objects;

public class Banco100BancoActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ItemSelectionListener {

    // <editor-fold defaultstate="collapsed" desc="Declarations">
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    /**
     * Alias for this activity, used wherever a Context is needed, including inside listeners.
     */
    private final Context context           = Banco100BancoActivity.this;
    /**
     * Used only when a delivery report arrives with RESULT_OK, to record items[5].
     */
    private final BeneficiaryStore store    = new BeneficiaryStore(this);

    private SharedPreferences prefs;

    /**
     * The three result flags come from the launching intent. If any is true, the drawer is locked,
     * automatic instructions are skipped and finishWithResult finishes with a result.
     */
    private boolean resultAccount           = false;
    private boolean resultCard              = false;
    private boolean resultBank              = false;
    /**
     * Set to false by clearPinAndLeave and exitOrShowHome. Any later pass through onBackPressed
     * then skips both pin dialogs.
     */
    private boolean backConfirmEnabled      = true;
    private boolean adsDisabled;

    /**
     * Replaced in onCreate before the first showPage call. It is also reassigned each time the
     * transfer or account form is shown from the drawer or from back.
     */
    private RetryState retryState        = new RetryState(true, 0, true);

    private int themeStyle;
    private int themeColor;
    private String phoneNumber;
    /**
     * Empty until onItemsSelected copies items[6]. While empty, neither pin dialog in
     * onBackPressed can show.
     */
    private String pin      = "";
    private String mode;
    /**
     * Last array reported by a form. Index 4 is the message or email body, index 5 is stored on
     * delivery, and index 6 is the pin, so the array needs at least seven elements.
     */
    private String[] items;

    /**
     * Kept in a field so a new send and onDestroy can unregister a receiver still waiting for its
     * delivery report.
     */
    private BroadcastReceiver deliveryReceiver;

    private DrawerLayout drawerLayout;

    /**
     * Always created in setupAds, even with ads disabled, so the lifecycle methods below always
     * have a view to pause, resume and destroy.
     */
    private AdView adHelper;
    private FrameLayout adContainer;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Activity result launchers">
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
    new ActivityResultContracts.RequestPermission(),
    isGranted -> {

        // On grant, the send is retried with items[4], which onItemsSelected set before the
        // permission was requested. After recreation, items comes from the saved state instead.
        if (isGranted) {
            sendSms(items[4]);
        } else {
            Toast.makeText(context, R.string.permission_denied, Toast.LENGTH_SHORT).show();
        }

    });
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Override methods">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the last reported array first, so a permission result delivered after
        // recreation can still read items[4].
        if (savedInstanceState != null) items = savedInstanceState.getStringArray("items");

        setContentView(R.layout.activity_main);

        // Fixed style, color and phone number for this screen. They are handed to every form and
        // child activity below.
        themeStyle      = R.style.AppTheme_NoActionBar;
        themeColor      = R.color._100bc;
        phoneNumber     = getString(R.string.phone_100banco);

        Bundle extras   = getIntent().getExtras();

        if (extras != null) {
            // Each flag defaults to false when the extra is absent.
            adsDisabled = extras.getBoolean(getString(R.string.extraAdsDisabled) , false);
            resultAccount = extras.getBoolean(getString(R.string.extraResultAccount) , false);
            resultCard = extras.getBoolean(getString(R.string.extraResultCard) , false);
            resultBank = extras.getBoolean(getString(R.string.extraResultBank) , false);
        }

        // Toolbar & drawer
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);

        // With any result flag set, the drawer is locked closed and the navigation view is never
        // wired, so menu items and header buttons are not reachable.
        if (resultAccount || resultCard || resultBank) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            NavigationView navigationView   = findViewById(R.id.nav_view);

            ActionBarDrawerToggle
            toggle  = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.nav_drawer_open, R.string.nav_drawer_open) {

                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    // Hides the soft keyboard on every drawer state change, including the start of
                    // a drag.
                    AppUtils.hideKeyboard(Banco100BancoActivity.this);
                }

            };

            drawerLayout.addDrawerListener(toggle);

            // Called after the listener is added, so the toolbar icon matches the drawer's current
            // state.
            toggle.syncState();

            navigationView.setNavigationItemSelectedListener(this);

            // Header index 0 holds the web, phone and profile buttons.
            View headerView     = navigationView.getHeaderView(0);

            headerView.findViewById(R.id.web).setOnClickListener(Banco100BancoActivity.this::openWebsite);
            headerView.findViewById(R.id.phone).setOnClickListener(Banco100BancoActivity.this::dial);
            headerView.findViewById(R.id.twitter).setOnClickListener(Banco100BancoActivity.this::openTwitter);
        }

        prefs           = getSharedPreferences(getString(R.string.pagomovilPreferences), Context.MODE_PRIVATE);
        SharedPreferences otherPrefs    = getSharedPreferences(getString(R.string.otherPreferences), Context.MODE_PRIVATE);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The crash reporter's user id is the stored send method, falling back to the
        // get_by_default string. requireNonNull stops here rather than passing null on.
        String crashlyticsValue = prefs.getString(getString(R.string.sendMethodPreference), getString(R.string.get_by_default));
        Objects.requireNonNull(crashlyticsValue);
        crashlytics.setUserId(crashlyticsValue);

        // Read from the second preferences file. onItemsSelected compares it with the email value
        // to choose email or SMS.
        mode = otherPrefs.getString(getString(R.string.extraMode), getString(R.string.verification_method_value_email));

        // Runs before any action is handled, so the ad container is set up even when a child
        // activity opens immediately.
        setupAds();

        String action = getIntent().getStringExtra(getString(R.string.extraAction));

        // A missing action becomes "" so the string switch below never receives null.
        if (action == null) action = "";

        if (action.isEmpty()) {
            retryState = new RetryState(true, 0, false);
        } else {
            // Each known action sets the state and may open a child screen. "100-cs" is the only
            // one built with false and 1, the same values the vouchers drawer item uses. An
            // unknown action keeps the field's initial RetryState(true, 0, true).
            switch (action) {
                case "100-ins":
                    retryState = new RetryState(true, 0, false);
                    openInstructions(true);
                    break;
                case "100-tel":
                    retryState = new RetryState(true, 0, false);
                    dial();
                    break;
                case "100-cs":
                    retryState = new RetryState(false, 1, false);
                    break;
                case "100-ab":
                    retryState = new RetryState(true, 0, false);
                    openInstructionsPage(R.raw.account_2_100);
                    break;
                case "100-cct":
                    retryState = new RetryState(true, 0, false);
                    openInstructionsPage(R.raw.card_2_100);
                    break;
            }
        }

        // Runs for every action, so the frame gets a form even when an instructions or dialer
        // activity opens on top.
        showPage(retryState);
        // Only the no-action start offers the general instructions, and then only if
        // openInstructions' preference and flag checks pass.
        if (action.isEmpty()) openInstructions(false);

        // Committed after showPage, so this transfer form replaces the one showPage queued. Unlike
        // showPage's bundle, it carries the result flags and the details string, which defaults to
        // "".
        if (extras != null && (resultAccount || resultCard || resultBank)) {
            Bundle fragmentBundle   = new Bundle();
            fragmentBundle.putBoolean(getString(R.string.extraAdsDisabled), adsDisabled);
            fragmentBundle.putInt(getString(R.string.extraThemeColor), themeColor);
            fragmentBundle.putInt(getString(R.string.extraThemeStyle), themeStyle);
            fragmentBundle.putString(getString(R.string.extraMode), mode);
            fragmentBundle.putBoolean(getString(R.string.extraResultAccount), resultAccount);
            fragmentBundle.putBoolean(getString(R.string.extraResultCard), resultCard);
            fragmentBundle.putBoolean(getString(R.string.extraResultBank), resultBank);
            fragmentBundle.putString(getString(R.string.extraDetails), extras.getString(getString(R.string.extraDetails), ""));

            Fragment fragment   = new TransferFormFragment2();
            fragment.setArguments(fragmentBundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the last reported array, which may still be null, for onCreate to restore.
        outState.putStringArray("items", items);
    }

    @Override
    protected void onDestroy() {
        // A delivery receiver still registered at teardown is unregistered here. The field is
        // nulled so it is not unregistered twice.
        if (deliveryReceiver != null) {
            unregisterReceiver(deliveryReceiver);
            deliveryReceiver = null;
        }

        if (adHelper != null) {
            adHelper.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adHelper != null) {
            adHelper.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adHelper != null) {
            adHelper.resume();
        }

    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first, and nothing else is checked.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            String savedPin = prefs.getString(getString(R.string.pinPreference), "");

            // Treats a stored null as no saved pin.
            if (savedPin == null) savedPin = "";

            // Offers to save only when no pin is stored, the ask-to-save flag (default true) is
            // on, and exactly four characters were entered. Example: nothing saved and pin "1234"
            // shows three choices.
            if (backConfirmEnabled &&
                savedPin.isEmpty() &&
                prefs.getBoolean(getString(R.string.askToSavePreference), true) &&
                pin.length() == 4
            ) {
                // Neutral clears the pin and stops asking. Negative clears it and leaves. Positive
                // saves it and runs back again.
                AppUtils.buildConfirmDialog(context, R.string.dialog_question_title, R.string.dialog_exit_without_save_message)
                .setNeutralButton(R.string.dialog_delete_pin_button_text, this::clearPinAndExit)
                .setNegativeButton(R.string.dialog_exit_without_save_button_text, this::clearPinAndLeave)
                .setPositiveButton(R.string.dialog_accept_button_text, this::savePinAndExit)
                .show();
            } else if (backConfirmEnabled && !savedPin.isEmpty() &&
                       !pin.isEmpty() && !savedPin.equals(pin)
            ) {
                // Reached when a different non-empty pin was entered. Example: saved "1234" and
                // entered "5678". Accept overwrites the stored pin.
                AppUtils.buildConfirmDialog(context, R.string.dialog_question_title, R.string.dialog_exit_pin_change_message)
                .setNegativeButton(R.string.dialog_exit_without_save_button_text, this::exitOrShowHome)
                .setPositiveButton(R.string.dialog_accept_button_text, this::savePinAndContinue)
                .show();
            } else if (retryState.isEnabled()) {
                // The default back behaviour runs only when retryState reports enabled.
                super.onBackPressed();
            } else {
                // Otherwise back returns to the transfer form instead of leaving.
                showPage(retryState = new RetryState(true, 0, false));
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the detail activity with the personal account type and a file name, passing the
        // ads and style settings along.
        if (id == R.id.nav_withholdings) {
            Intent intent = new Intent(context, DetallesAfiliacionActivity.class);
            intent.putExtra(getString(R.string.extraAccount), getString(R.string.account_type_personal));
            intent.putExtra(getString(R.string.extraOperator), getString(R.string.filename_100_withholdings));
            intent.putExtra(getString(R.string.extraAdsDisabled), adsDisabled);
            intent.putExtra(getString(R.string.extraThemeStyle), themeStyle);
            launcher.launch(intent);
        } else if (id == R.id.nav_instructions) {
            openInstructions(true);
        } else if (id == R.id.nav_reset) {
            confirmReset();
        } else if (id == R.id.nav_clients) {
            // Transfer form and account form respectively. Each also replaces retryState, which
            // decides what a later back press does.
            showPage(retryState = new RetryState(true, 0, false));
        } else if (id == R.id.nav_vouchers) {
            showPage(retryState = new RetryState(false, 1, false));
        } else if (id == R.id.nav_account) {
            openInstructionsPage(R.raw.account_2_100);
        } else if (id == R.id.nav_credit_card_to_credit_card) {
            openInstructionsPage(R.raw.card_2_100);
        }

        // Every selection closes the drawer. Returning true marks the item as selected.
        drawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Private methods and interface implementation">
    public void showPage(RetryState withRetry) {
        AppUtils.hideKeyboard(Banco100BancoActivity.this);

        // Carries only the ads, theme and mode values, with no result flags or details, unlike the
        // bundle built in onCreate.
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putBoolean(getString(R.string.extraAdsDisabled), adsDisabled);
        fragmentBundle.putInt(getString(R.string.extraThemeColor), themeColor);
        fragmentBundle.putInt(getString(R.string.extraThemeStyle), themeStyle);
        fragmentBundle.putString(getString(R.string.extraMode), mode);

        Fragment fragment;
        int count   = withRetry.getCount();

        // Count 0 shows the transfer form and count 1 the account form. Any other count leaves the
        // frame as it is.
        switch (count) {
            case 0:
                fragment    = new TransferFormFragment2();
                fragment.setArguments(fragmentBundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
                break;
            case 1:
                fragment    = new AccountFormFragment();
                fragment.setArguments(fragmentBundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
                break;
        }

    }

    private void openInstructions(boolean updateShownPreferences) {
        // An explicit request always opens the instructions. An automatic one opens only when the
        // show preference is true (default) and no result flag is set.
        if (updateShownPreferences ||
            (prefs.getBoolean(getString(R.string.show_instructionsPreference), true) &&
             !resultAccount &&
             !resultCard &&
             !resultBank)
        ) {
            Intent intent = new Intent(context, InstruccionesActivity.class);
            intent.putExtra(getString(R.string.extraAdsDisabled), adsDisabled);
            intent.putExtra(getString(R.string.extraInstructionsResourceID), R.raw.sms_instructions_100);
            intent.putExtra(getString(R.string.extraThemeStyle), themeStyle);
            intent.putExtra(getString(R.string.extraThemeColor), themeColor);
            // Passes the resource id of the preference key, not the key string, together with the
            // preference's current value.
            intent.putExtra(getString(R.string.extraPreferenceKey), R.string.show_instructionsPreference);
            intent.putExtra(getString(R.string.extraChecked), prefs.getBoolean(getString(R.string.show_instructionsPreference), true));
            launcher.launch(intent);
        }

    }

    /**
     * Stores an empty pin and turns ask-to-save off, so the first dialog cannot return. It calls
     * super to leave without rerunning the pin checks.
     */
    private void clearPinAndExit(DialogInterface dialog, int which) {
        prefs
        .edit()
        .putString(getString(R.string.pinPreference), "")
        .putBoolean(getString(R.string.askToSavePreference), false)
        .apply();
        super.onBackPressed();
    }

    /**
     * Clears the pin but keeps ask-to-save as it was. Disabling the back confirm keeps this
     * screen's remaining back presses free of dialogs.
     */
    private void clearPinAndLeave(DialogInterface dialog, int which) {
        prefs.edit().putString(getString(R.string.pinPreference), "").apply();
        backConfirmEnabled = false;
        super.onBackPressed();
    }

    /**
     * Calls this class's onBackPressed, not super, so the checks rerun. With the saved pin now
     * equal to pin and ask-to-save off, both dialogs are skipped and the retryState branch
     * decides.
     */
    private void savePinAndExit(DialogInterface dialog, int which) {
        prefs
        .edit()
        .putString(getString(R.string.pinPreference), pin)
        .putBoolean(getString(R.string.askToSavePreference), false)
        .apply();
        onBackPressed();
    }

    /**
     * Leaves only if retryState is enabled, otherwise shows the transfer form. Back confirms are
     * disabled only on the leaving path.
     */
    private void exitOrShowHome(DialogInterface dialog, int which) {
        if (retryState.isEnabled()) {
            backConfirmEnabled = false;
            super.onBackPressed();
        } else {
            showPage(retryState = new RetryState(true, 0, false));
        }
    }

    /**
     * Stores the new pin, then acts like a plain back press under the current retryState.
     */
    private void savePinAndContinue(DialogInterface dialog, int which) {
        prefs.edit().putString(getString(R.string.pinPreference), pin).apply();

        if (retryState.isEnabled()) {
            super.onBackPressed();
        } else {
            showPage(retryState = new RetryState(true, 0, false));
        }

    }

    private void sendSms(String shortCode) {

        // Without SEND_SMS, the user gets an explanation dialog first. Continue requests the
        // permission, and the grant callback calls this method again with items[4].
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.hideKeyboard(this);
            AppUtils.buildConfirmDialog(context, R.string.dialog_question_title, R.string.permission_request_sms_text)
            .setNegativeButton(R.string.dialog_cancel_button_text, null)
            .setPositiveButton(R.string.dialog_continue_button_text, this::requestSmsPermission)
            .show();
        } else {
            // Distinct request codes, 100 and 200, keep the sent and delivered PendingIntents
            // separate. Android 12 and later require a mutability flag, and FLAG_UPDATE_CURRENT
            // refreshes an existing one.
            PendingIntent sentPendingIntent         = PendingIntent.getBroadcast(context, 100, new Intent("SMS_SENT_ACTION"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent deliveredPendingIntent    = PendingIntent.getBroadcast(context, 200, new Intent("SMS_DELIVERED_ACTION"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Sent intent receiver
            registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // The sent receiver removes itself on its first broadcast, so each send's
                    // report is handled once.
                    unregisterReceiver(this);
                    int resultCode = getResultCode();

                    if (resultCode == Activity.RESULT_OK) {
                        // It doesn't mean the SMS has been delivered, but that it has at least been dispatched
                    } else {
                        switch (resultCode) {
                            // Both no service and radio off show the same message.
                            case SmsManager.RESULT_ERROR_NO_SERVICE:
                            case SmsManager.RESULT_ERROR_RADIO_OFF:
                                Toast.makeText(context, R.string.no_service_error, Toast.LENGTH_SHORT).show();
                                break;
                            case SmsManager.RESULT_ERROR_NULL_PDU:
                                Toast.makeText(context, R.string.null_pdu_error, Toast.LENGTH_SHORT).show();
                                break;
                            case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
                                Toast.makeText(context, R.string.sms_send_limit_exceeded, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(context, R.string.sms_send_error, Toast.LENGTH_SHORT).show();
                                break;
                        }

                    }

                }

            }, new IntentFilter("SMS_SENT_ACTION"));

            // Delivered intent receiver
            if (deliveryReceiver != null) unregisterReceiver(deliveryReceiver);
            // Any receiver left from an earlier send is unregistered just above, so only the
            // newest send's delivery report is handled.
            deliveryReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    unregisterReceiver(this);
                    // Clearing the field stops onDestroy from unregistering this receiver a second
                    // time.
                    deliveryReceiver = null;

                    try {
                        int resultCode = getResultCode();

                        if (resultCode == Activity.RESULT_OK) {
                            // On delivery, items[5] is recorded before the success dialog. Any
                            // exception from the store or the array is caught and reported as an
                            // unexpected error.
                            store.insertRegistro(items[5]);
                            showSuccessDialog();
                        } else {
                            Toast.makeText(context, R.string.sms_send_error, Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                    }

                }

            };
            registerReceiver(deliveryReceiver, new IntentFilter("SMS_DELIVERED_ACTION"));

            SmsManager smsManager   = SmsManager.getDefault();
            // Sends shortCode as the message text to the fixed number. A null service centre uses
            // the default one.
            smsManager.sendTextMessage(phoneNumber, null, shortCode, sentPendingIntent, deliveredPendingIntent);
        }

    }

    private void requestSmsPermission(DialogInterface dialog, int which) {
        // The result arrives in permissionLauncher's callback.
        permissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    private void openWebsite(View view) {
        AppUtils.openLink(context, Uri.parse(getString(R.string.web_100banco)), themeColor);
    }

    private void dial(View view) {
        dial();
    }

    private void openTwitter(View view) {
        AppUtils.openTwitterProfile(context, R.string.twitter_100banco, themeColor);
    }

    private void loadBanner() {
        // Passes the window manager, container and ad view to the shared helper, with the test
        // banner unit id.
        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adHelper, R.string.admob_test_banner_unit_id);
    }

    /**
     * Clears the in-memory pin and removes three preferences. With the show flag removed, it reads
     * as true again, so openInstructions(false) below opens them unless a result flag is set.
     */
    private void resetData(DialogInterface dialog, int which) {
        pin = "";

        prefs
        .edit()
        .remove(getString(R.string.pinPreference))
        .remove(getString(R.string.askToSavePreference))
        .remove(getString(R.string.show_instructionsPreference))
        .apply();

        showPage(retryState = new RetryState(true, 0, false));
        openInstructions(false);
        Toast.makeText(context, R.string.preferences_deleted_message, Toast.LENGTH_LONG).show();
    }

    private void onSuccessConfirmed(DialogInterface dialog, int which) {
        finishWithResult();
    }

    private void onEmailResult(ActivityResult result) {
        finishWithResult();
    }

    private void dial() {
        // ACTION_DIAL only opens the dialer with the number filled in and places no call.
        Intent dialerIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.phone_100banco_dialer)));
        launcher.launch(dialerIntent);
    }

    private void openInstructionsPage(int rawResourceID) {
        Intent intent = new Intent(context, InstruccionesActivity.class);
        intent.putExtra(getString(R.string.extraAdsDisabled), adsDisabled);
        intent.putExtra(getString(R.string.extraInstructionsResourceID), rawResourceID);
        intent.putExtra(getString(R.string.extraThemeStyle), themeStyle);
        intent.putExtra(getString(R.string.extraThemeColor), themeColor);
        // Unlike openInstructions, no preference key is passed, and the checked value is always
        // false.
        intent.putExtra(getString(R.string.extraChecked), false);
        launcher.launch(intent);
    }

    private void finishWithResult() {
        Intent intent;

        // Flags are checked in the order account, card, bank. The first true one is echoed back as
        // the only extra of the RESULT_OK intent.
        if (resultAccount) {
            intent = new Intent();
            intent.putExtra(getString(R.string.extraResultAccount), true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (resultCard) {
            intent = new Intent();
            intent.putExtra(getString(R.string.extraResultCard), true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (resultBank) {
            intent = new Intent();
            intent.putExtra(getString(R.string.extraResultBank), true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        // Runs in every case. With no result flag set, re-showing the form for the current
        // retryState is the method's only effect.
        showPage(retryState);
    }

    private void setupAds() {
        adContainer     = findViewById(R.id.frame_ad_container);
        adHelper        = new AdView(context);

        // With ads disabled, the container is hidden and the ads SDK is never initialised.
        if (adsDisabled) {
            adContainer.setVisibility(View.GONE);
        } else {
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(Banco100BancoActivity.this);

            // The test device list is applied before any banner is requested.
            RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()

            .setTestDeviceIds(Collections.singletonList("ABCDEF012345"))
            .build();

            MobileAds.setRequestConfiguration(requestConfiguration);

            // Load an ad into the AdMob banner view.
            adContainer.post(this::loadBanner);
        }

    }

    private void confirmReset() {
        // Cancel does nothing. Accept runs resetData.
        AppUtils.buildConfirmDialog(context, R.string.dialog_question_title, R.string.dialog_reset_message)
        .setNegativeButton(R.string.dialog_cancel_button_text, null)
        .setPositiveButton(R.string.dialog_accept_button_text, this::resetData)
        .show();
    }

    private void showSuccessDialog() {
        // Its OK button leads to finishWithResult, which finishes only in result mode.
        AppUtils
        .buildConfirmDialog(context, R.string.dialog_success_title, R.string.achievement_unlocked)
        .setPositiveButton(R.string.dialog_ok_button_text, this::onSuccessConfirmed)
        .show();
    }

    private void sendEmail(String body) {
        AppUtils.hideKeyboard(this);
        // The mailto address is built from the same fixed number used for SMS, and the body goes
        // in under the app's own extra key.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(getString(R.string.mailto_uri, phoneNumber)));
        intent.putExtra(getString(R.string.extraMessageBody), body);

        try {
            // Whatever result the email app returns, finishWithResult runs next. Any exception
            // while launching shows the not-installed message instead.
            launcher.launch(intent, result -> onEmailResult(result));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.email_sending_app_not_installed, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onItemsSelected(String[] items, boolean isGreen) {
        // Stores the whole array for later sends and the delivery handler, and takes the pin from
        // index 6.
        this.items  = items;
        pin         = items[6];

        // Only an exact match with the email value sends an email. Any other mode sends an SMS,
        // and both use items[4] as the body.
        if (mode.contentEquals(getString(R.string.verification_method_value_email))) {
            sendEmail(this.items[4]);
        } else {
            sendSms(this.items[4]);
        }

    }
    // </editor-fold>

}
