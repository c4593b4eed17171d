/*
 * Hosts a drawer-driven screen that swaps among six form fragments, then sends the text a fragment
 * hands back either as an SMS to the support number or as an email. Fragments call onItemsSelected
 * with a parameter array; the activity stores it in smsParams and sendCopy, which the permission
 * callback and the delivery receiver read later, so those fields must be set before any send
 * starts. onCreate reads launch extras that pick the first fragment and tell whether the screen
 * was opened from another flow; in that case the drawer is locked and finishing hands a flag back
 * to the caller. screenState records the current form, so back presses and resets can return to
 * the first one. Ads are set up unless the launcher passed the hidden flag.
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
import android.view.Menu;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

/**
 * Serves both as the drawer's item listener and as the ItemSelectionListener that receives the
 * assembled message parameters; the drawer path writes screenState and the selection path writes
 * smsParams and sendCopy.
 */
public class BancoBfcActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ItemSelectionListener {

    protected final ActivityLauncher navigator = ActivityLauncher.register(this);
    private final Context context = this;
    private final BeneficiaryStore userStore = new BeneficiaryStore(this);
    private DrawerLayout drawerLayout;
    private int accentColor;
    private int themeId;
    /**
     * These three flags come only from launch extras. When any is set, the drawer is locked, help
     * is not shown automatically, and finishWithResult returns a flag to the caller.
     */
    private boolean fromInsuranceFlow = false;
    private boolean fromTelFlow = false;
    private boolean fromCsFlow = false;
    /**
     * Destination number for sendTextMessage, and also the value formatted into the mailto URI in
     * sendEmail.
     */
    private String supportPhone;
    private FrameLayout adContainer;
    private AdView adManager;
    private SharedPreferences prefs;
    /**
     * Read from preferences with flow_email as the default. It chooses email or SMS in
     * onItemsSelected and is passed to every fragment.
     */
    private String flowType;
    /**
     * Index use as read here: [7] is the message body, [8] goes to insertRegistro after delivery,
     * and [6], [0], [1], [2] and [4] are saved when sendCopy is set.
     */
    private String[] smsParams;
    private boolean sendCopy = false;
    private RetryState screenState;
    private boolean adsHidden;
    /**
     * At most one sent/delivered pair is registered at a time. Each receiver removes itself after
     * its first broadcast, and onDestroy removes any that remain.
     */
    private BroadcastReceiver sentReceiver;
    private BroadcastReceiver deliveredReceiver;
    /**
     * registerForActivityResult runs in a field initializer so the registration exists before the
     * activity starts, which the Activity Result API requires.
     */
    private final ActivityResultLauncher<String> smsPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            result -> onSmsPermissionResult(result));

    /**
     * Without SEND_SMS it only shows a rationale dialog whose accept button requests the
     * permission. The grant callback re-enters this method with smsParams[7], so smsBody is used
     * only on the granted path.
     */
    private void sendSms(String smsBody) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            AppUtils.hideKeyboard(this);
            BancoBfcActivity activity = this;
            AppUtils.buildConfirmDialog(context, R.string.dialog_title_warning, R.string.sms_permission_rationale)
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .setPositiveButton(R.string.dialog_accept,
                            (dialog, which) -> activity.requestSmsPermission(dialog, which))
                    .show();
        } else {
            // The request codes 100 and 200 keep the two broadcasts apart. FLAG_UPDATE_CURRENT
            // reuses an existing pending intent for the same action, and FLAG_IMMUTABLE is
            // required for pending intents on newer Android versions.
            PendingIntent sentIntent = PendingIntent.getBroadcast(context, 100,
                    new Intent("SMS_SENT_ACTION"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent deliveredIntent = PendingIntent.getBroadcast(context, 200,
                    new Intent("SMS_DELIVERED_ACTION"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Drops any receivers left from an earlier send, so a repeated send cannot leave two
            // receivers reacting to the same action.
            unregisterSmsReceivers();
            sentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    // One-shot: nulling the field after unregistering keeps unregisterSmsReceivers
                    // from unregistering it a second time, which would throw
                    // IllegalArgumentException.
                    unregisterReceiver(this);
                    sentReceiver = null;
                    switch (getResultCode()) {
                        // RESULT_OK shows nothing for a successful send. Radio off, null PDU
                        // and no service each have their own message, and any code not listed falls
                        // through to the generic failure toast.
                        case Activity.RESULT_OK:
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            Toast.makeText(receiverContext, R.string.toast_sms_radio_off,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            Toast.makeText(receiverContext, R.string.toast_sms_pdu_null,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(receiverContext, R.string.toast_sms_service_off,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(receiverContext, R.string.toast_sms_generic_fail,
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            };
            registerReceiver(sentReceiver, new IntentFilter("SMS_SENT_ACTION"));

            deliveredReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    // Same one-shot pattern as the sent receiver, for the delivery report.
                    unregisterReceiver(this);
                    deliveredReceiver = null;
                    // An smsParams array with fewer than nine entries, or a failing store write,
                    // throws inside this block and is turned into the other-error toast.
                    try {
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                // With sendCopy, five fields are saved in this order: [6], [0],
                                // [1], [2], [4].
                                if (sendCopy) {
                                    userStore.saveFrecuente(new String[]{
                                            smsParams[6], smsParams[0], smsParams[1], smsParams[2], smsParams[4]});
                                }
                                // This record is written on every RESULT_OK delivery, whether or
                                // not sendCopy is set.
                                userStore.insertRegistro(smsParams[8]);
                                showDeliveryError();
                                break;
                            default:
                                Toast.makeText(receiverContext, R.string.toast_sms_generic_fail,
                                        Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(receiverContext, R.string.toast_sms_other_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            };
            registerReceiver(deliveredReceiver, new IntentFilter("SMS_DELIVERED_ACTION"));

            // Sends as a single text. The sent broadcast fires when the radio finishes, and the
            // delivered broadcast fires only if a delivery report arrives.
            SmsManager.getDefault().sendTextMessage(supportPhone, null, smsBody,
                    sentIntent, deliveredIntent);
        }
    }

    /**
     * The null checks make this a no-op once both one-shot receivers have removed themselves, so
     * sendSms and onDestroy can both call it.
     */
    private void unregisterSmsReceivers() {
        if (sentReceiver != null) unregisterReceiver(sentReceiver);
        if (deliveredReceiver != null) unregisterReceiver(deliveredReceiver);
        sentReceiver = null;
        deliveredReceiver = null;
    }

    /**
     * forced always opens help. Otherwise help opens only while pref_show_help_b reads true (true
     * when absent) and none of the three flow flags is set. With default prefs and an empty
     * filename extra, onCreate therefore shows help.
     */
    private void openInstructions(boolean forced) {
        if (forced || (prefs.getBoolean(getString(R.string.pref_show_help_b), true)
                && !fromInsuranceFlow && !fromTelFlow && !fromCsFlow)) {
            Intent intent = new Intent(context, InstruccionesActivity.class);
            intent.putExtra(getString(R.string.extra_ad_status_b), adsHidden);
            intent.putExtra(getString(R.string.param_activity_title_i), R.string.nav_help);
            intent.putExtra(getString(R.string.param_theme_id_i), themeId);
            intent.putExtra(getString(R.string.param_accent_color_i), accentColor);
            // Puts the preference key's resource id (an int) as the extra, not the resolved key
            // string.
            intent.putExtra(getString(R.string.pref_filename_s), R.string.pref_show_help_b);
            // Sends the current stored value so the instructions screen starts in the same state.
            intent.putExtra(getString(R.string.param_show_help_b),
                    prefs.getBoolean(getString(R.string.pref_show_help_b), true));
            navigator.launch(intent);
        }
    }

    //  permiso de envío de mensajes
    private void requestSmsPermission(DialogInterface dialog, int which) {
        smsPermissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    /**
     * Relies on smsParams having been set by onItemsSelected before the rationale dialog appeared.
     * On grant, sendSms now passes its permission check and sends.
     */
    private void onSmsPermissionResult(Boolean isGranted) {
        if (isGranted) {
            sendSms(smsParams[7]);
        } else {
            Toast.makeText(context, R.string.toast_sms_permission_denied,
                    Toast.LENGTH_SHORT).show();
        }
    }

    //  callbacks 4 eventos
    private void openLinkUrl(View view) {
        AppUtils.openLink(context, Uri.parse(getString(R.string.link_url)), accentColor);
    }

    private void dialSupport(View view) {
        dialSupportPhone();
    }

    private void composeEmail(View view) {
        AppUtils.openTwitterProfile(context, R.string.email_address, accentColor);
    }

    private void closeScreen(DialogInterface dialog, int which) {
        finish();
    }

    private void showAdBanner() {
        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adManager, R.string.ad_unit_b);
    }

    /**
     * Removing the four keys makes each later read fall back to its default. Because help defaults
     * to true, the openInstructions(false) call below shows help again unless a flow flag is set.
     */
    private void clearSavedData(DialogInterface dialog, int which) {
        prefs.edit()
                .remove(getString(R.string.pref_show_sms_b))
                .remove(getString(R.string.pref_show_email_b))
                .remove(getString(R.string.pref_show_data_b))
                .remove(getString(R.string.pref_show_help_b))
                .apply();
        screenState = new RetryState(true, 0, false);
        showFragment(screenState);
        openInstructions(false);
        Toast.makeText(context, R.string.toast_settings_restored,
                Toast.LENGTH_LONG).show();
    }

    private void onDeliveryErrorOk(DialogInterface dialog, int which) {
        finishWithResult();
    }

    private void onEmailResult(ActivityResult result) {
        finishWithResult();
    }

    /**
     * Every fragment gets the same four arguments, and replace keeps one form in R.id.fragment. A
     * count outside 0 to 5 matches no case, and the current fragment stays.
     */
    private void showFragment(RetryState state) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(getString(R.string.extra_ad_status_b), adsHidden);
        bundle.putInt(getString(R.string.param_accent_color_i), accentColor);
        bundle.putInt(getString(R.string.param_theme_id_i), themeId);
        bundle.putString(getString(R.string.param_flow_type_s), flowType);
        switch (state.getCount()) {
            case 0:
                Fragment fragment = new TransferFormFragment();
                fragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();
                break;
            case 1:
                Fragment fragment2 = new SavedPhoneFragment();
                fragment2.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment2).commit();
                break;
            case 2:
                Fragment fragment3 = new BeneficiaryFragment();
                fragment3.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment3).commit();
                break;
            case 3:
                Fragment fragment4 = new PaymentFormFragment12();
                fragment4.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment4).commit();
                break;
            case 4:
                Fragment fragment5 = new PaymentFormFragment();
                fragment5.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment5).commit();
                break;
            case 5:
                Fragment fragment6 = new PaymentFormFragment2();
                fragment6.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment6).commit();
                break;
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in. It places no call, so no
     * CALL_PHONE permission is needed.
     */
    private void dialSupportPhone() {
        navigator.launch(new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.dial_prefix))));
    }

    /**
     * The flags are checked in order (insurance, then tel, then cs), and the first one set chooses
     * which return key is put into the RESULT_OK intent. In every case the method then calls
     * showFragment with screenState.
     */
    private void finishWithResult() {
        if (fromInsuranceFlow) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(getString(R.string.param_return_to_payment_b), true);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } else if (fromTelFlow) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(getString(R.string.param_return_to_tel_b), true);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } else if (fromCsFlow) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(getString(R.string.param_return_to_cs_b), true);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
        showFragment(screenState);
    }

    /**
     * The AdView is created even when ads are hidden, so adManager is non-null after this runs.
     * The banner load is posted to the container, so it runs in a later message, after the current
     * layout work.
     */
    private void setupAds() {
        adContainer = findViewById(R.id.sticky_footer_ad_container);
        adManager = new AdView(context);
        if (adsHidden) {
            adContainer.setVisibility(View.GONE);
        } else {
            MobileAds.initialize(BancoBfcActivity.this);
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                    .setTestDeviceIds(Collections.singletonList("ABCDEF012345"))
                    .build());
            BancoBfcActivity activity = this;
            adContainer.post(() -> activity.showAdBanner());
        }
    }

    /**
     * The cancel button has a null listener, so it only dismisses the dialog. Only the confirm
     * button reaches clearSavedData.
     */
    private void confirmReset() {
        BancoBfcActivity activity = this;
        AppUtils.buildConfirmDialog(context, R.string.dialog_title_warning,
                        R.string.dialog_settings_reset)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.toast_reset_confirm,
                        (dialog, which) -> activity.clearSavedData(dialog, which))
                .show();
    }

    private void showDeliveryError() {
        BancoBfcActivity activity = this;
        AppUtils.buildConfirmDialog(context, R.string.toast_tr_not_found, R.string.dialog_title_oh_oh)
                .setPositiveButton(R.string.dialog_ok,
                        (dialog, which) -> activity.onDeliveryErrorOk(dialog, which))
                .show();
    }

    /**
     * The mailto URI is formatted with supportPhone, and emailBody is put under the email_subject
     * extra key. Whatever result the launched app returns is routed through onEmailResult to
     * finishWithResult.
     */
    private void sendEmail(String emailBody) {
        AppUtils.hideKeyboard(this);

        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse(getString(R.string.mailto_support, supportPhone)));
        intent.putExtra(getString(R.string.email_subject), emailBody);

        try {
            navigator.launch(intent, result ->
                    onEmailResult((ActivityResult) result));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.toast_email_app_missing,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemsSelected(String[] smsParams, boolean sendCopy) {
        this.smsParams = smsParams;
        this.sendCopy = sendCopy;

        // Any flowType other than exactly flow_email's text, including an unexpected stored value,
        // goes to SMS.
        if (flowType.contentEquals(getString(R.string.flow_email))) {
            sendEmail(this.smsParams[7]);
        } else {
            sendSms(this.smsParams[7]);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.nav_transfer) {
            showFragment(screenState = new RetryState(true, 0, false));
        } else if (itemId == R.id.nav_balance) {
            showFragment(screenState = new RetryState(false, 1, false));
        } else if (itemId == R.id.nav_contar) {
            showFragment(screenState = new RetryState(false, 2, false));
        } else if (itemId == R.id.nav_loan) {
            showFragment(screenState = new RetryState(false, 3, false));
        } else if (itemId == R.id.nav_save) {
            showFragment(screenState = new RetryState(false, 4, false));
        } else if (itemId == R.id.nav_trap) {
            showFragment(screenState = new RetryState(false, 5, false));
        } else if (itemId == R.id.nav_reset) {
            confirmReset();
        } else if (itemId == R.id.nav_help) {
            openInstructions(true);
        } else if (itemId == R.id.nav_entity) {
            // The affiliation screen receives its URL, the JSON asset name, the ad flag and the
            // theme. It gets no accent color.
            Intent intent = new Intent(context, DetallesAfiliacionActivity.class);
            intent.putExtra(getString(R.string.param_url_s), getString(R.string.url_mi_afiliacion));
            intent.putExtra(getString(R.string.extra_entity_s), getString(R.string.json_asset));
            intent.putExtra(getString(R.string.extra_ad_status_b), adsHidden);
            intent.putExtra(getString(R.string.param_theme_id_i), themeId);
            navigator.launch(intent);
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (screenState.isEnabled()) {
                if (fromInsuranceFlow) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(getString(R.string.param_return_to_payment_b), true);
                    setResult(Activity.RESULT_OK, resultIntent);
                }
                super.onBackPressed();
            } else {
                screenState = new RetryState(true, 0, false);
                showFragment(screenState);
            }
        }
    }

    //  ciclo de vida de la activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_bfc);

        // Fixed defaults. No extra overrides the theme or the accent color.
        themeId = R.style.AppTheme;
        accentColor = R.color.colorPrimary;
        supportPhone = getString(R.string.support_phone_number);

        // With no extras, all four flags stay false.
        Bundle incomingExtras = getIntent().getExtras();
        if (incomingExtras != null) {
            adsHidden = incomingExtras.getBoolean(getString(R.string.extra_ad_status_b), false);
            fromInsuranceFlow = incomingExtras.getBoolean(getString(R.string.param_return_to_payment_b), false);
            fromTelFlow = incomingExtras.getBoolean(getString(R.string.param_return_to_tel_b), false);
            fromCsFlow = incomingExtras.getBoolean(getString(R.string.param_return_to_cs_b), false);
        }

        Toolbar appToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(appToolbar);
        drawerLayout = findViewById(R.id.drawer_layout);

        // In a flow, the toggle and the navigation listener are never attached, so drawer items
        // cannot be chosen.
        if (fromInsuranceFlow || fromTelFlow || fromCsFlow) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            NavigationView navView = findViewById(R.id.nav_view);
            ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this,
                    drawerLayout, appToolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_open) {
                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    // Hides the keyboard on every drawer state change, so the keyboard is already
                    // gone while the drawer opens.
                    AppUtils.hideKeyboard(BancoBfcActivity.this);
                }
            };
            drawerLayout.addDrawerListener(actionBarDrawerToggle);
            actionBarDrawerToggle.syncState();
            navView.setNavigationItemSelectedListener(this);

            View headerView = navView.getHeaderView(0);
            headerView.findViewById(R.id.nav_contact_url)
                    .setOnClickListener(this::openLinkUrl);
            headerView.findViewById(R.id.nav_contact_phone)
                    .setOnClickListener(this::dialSupport);
            headerView.findViewById(R.id.nav_contact_email)
                    .setOnClickListener(this::composeEmail);
        }

        // prefs must be assigned here, before the openInstructions calls further down read it.
        prefs = getSharedPreferences(getString(R.string.prefs_settings), MODE_PRIVATE);
        SharedPreferences flowPrefs = getSharedPreferences(
                getString(R.string.prefs_preferences), MODE_PRIVATE);
        // Tags crash reports with the stored display name, or with prefs_name_default when the key
        // is absent.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(
                getString(R.string.pref_display_name_s),
                getString(R.string.prefs_name_default))));
        flowType = flowPrefs.getString(
                getString(R.string.param_flow_type_s), getString(R.string.flow_email));

        setupAds();

        // A null extra is treated as empty. For example, "bfc-ins" starts on the first form and
        // forces help, "bfc-tel" starts on the first form and opens the dialer on top, and
        // "bfc-cs" through "bfc-trap" pick the other forms.
        String intentExtra = getIntent().getStringExtra(getString(R.string.param_filename_s));
        if (intentExtra == null) intentExtra = "";
        if (intentExtra.isEmpty()) {
            screenState = new RetryState(true, 0, false);
        } else if (intentExtra.equals("bfc-ins")) {
            screenState = new RetryState(true, 0, false);
            openInstructions(true);
        } else if (intentExtra.equals("bfc-tel")) {
            screenState = new RetryState(true, 0, false);
            dialSupportPhone();
        } else if (intentExtra.equals("bfc-cs")) {
            screenState = new RetryState(false, 1, false);
        } else if (intentExtra.equals("bfc-mc")) {
            screenState = new RetryState(false, 2, false);
        } else if (intentExtra.equals("bfc-ae")) {
            screenState = new RetryState(false, 3, false);
        } else if (intentExtra.equals("bfc-ptdc")) {
            screenState = new RetryState(false, 4, false);
        } else if (intentExtra.equals("bfc-trap")) {
            screenState = new RetryState(false, 5, false);
        }
        showFragment(screenState);
        // Help opens automatically only when no filename extra was given, and openInstructions
        // still applies its own preference and flag checks.
        if (intentExtra.isEmpty()) openInstructions(false);

        if (incomingExtras != null) {
            if (fromInsuranceFlow || fromTelFlow || fromCsFlow) {
                String extraString = incomingExtras.getString(getString(R.string.param_extra_string_s), "");
                // An absent extra becomes "", and splitting it yields a single empty params[0]
                // that is checked against the list.
                String[] params = extraString.split(";");

                // The first ';'-separated field must be one of the space-separated allowed_ids.
                // Anything else shows a dialog whose OK closes the screen.
                if (Arrays.asList(getString(R.string.allowed_ids).split(" ")).contains(params[0])) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(getString(R.string.extra_ad_status_b), adsHidden);
                    bundle.putInt(getString(R.string.param_accent_color_i), accentColor);
                    bundle.putInt(getString(R.string.param_theme_id_i), themeId);
                    bundle.putString(getString(R.string.param_flow_type_s), flowType);
                    bundle.putBoolean(getString(R.string.param_return_to_payment_b), fromInsuranceFlow);
                    bundle.putBoolean(getString(R.string.param_return_to_tel_b), fromTelFlow);
                    bundle.putBoolean(getString(R.string.param_return_to_cs_b), fromCsFlow);
                    // Passes on the whole unsplit string, not the parsed fields. This fragment
                    // replaces the one showFragment committed above.
                    bundle.putString(getString(R.string.param_extra_string_s), incomingExtras.getString(
                            getString(R.string.param_extra_string_s), ""));
                    Fragment fragment = new TransferFormFragment();
                    fragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment, fragment)
                            .commit();
                } else {
                    BancoBfcActivity activity = this;
                    AppUtils.buildConfirmDialog(context,
                                    R.string.dialog_title_attention, R.string.dialog_invalid_url)
                            .setPositiveButton(R.string.dialog_ok,
                                    (dialog, which) -> activity.closeScreen(dialog, which))
                            .show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Removes any receiver still waiting for a report. Otherwise it would stay registered on a
        // destroyed activity, which Android reports as a leaked receiver.
        if (adManager != null) adManager.destroy();
        unregisterSmsReceivers();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pauses the banner while the screen is hidden, and onResume resumes it.
        if (adManager != null) adManager.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adManager != null) adManager.resume();
    }
}
