/*
 * Runs one bank's mobile-payment screen. It shows one of six form fragments inside a navigation
 * drawer and sends the form's message either by SMS or through an email app. A fragment hands back
 * its values through onItemsSelected. That call picks the SMS or email path based on the stored
 * flow type. A confirmed delivery or a finished email then records the message and finishes with a
 * result, or shows the current section again. The fields shared by these paths are formValues,
 * sendDetails, section and the three caller flags, and onItemsSelected must set formValues before
 * any send path reads it.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.Objects;

/**
 * Acts as the drawer's item listener and as the listener that form fragments call with their
 * collected values.
 */
public class BancoBanfanbActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, ItemSelectionListener {

    /**
     * Theme and colour resources are fixed in onCreate and passed on to every fragment and child
     * activity this screen opens.
     */
    private int themeRes, colorRes;
    private String flowType;
    /**
     * Filled only by onItemsSelected. Index 9 is the message text, index 10 is handed to
     * insertRegistro, and indices 8, 2, 3, 4 and 6 are saved as a frequent entry.
     */
    private String[] formValues;

    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);
    private final Context context = this;
    private final BeneficiaryStore dataStore = new BeneficiaryStore(this);
    private SharedPreferences prefs;

    /**
     * Current screen. Its getCount() picks the fragment in showSection, and its isEnabled()
     * decides whether back leaves the activity.
     */
    private RetryState section;
    private boolean adsHidden;
    /**
     * Set from the launching intent's extras. When any of these three is true, the drawer is
     * locked and a successful send ends the activity with a result.
     */
    private boolean isCallerResult = false;
    private boolean isSecondaryFlow = false;
    private boolean isTertiaryFlow = false;
    /**
     * Copied from the fragment's save choice, so a delivered SMS also stores the beneficiary
     * fields.
     */
    private boolean sendDetails = false;

    /**
     * Destination of every SMS, and also formatted into the email URI in composeEmail.
     */
    private String phoneNumber = "";
    private DrawerLayout drawer;
    private FrameLayout adContainer;
    private AdView adHelper;
    /**
     * Holds the single pending delivery receiver so it can be replaced on the next send or
     * unregistered in onDestroy.
     */
    private BroadcastReceiver deliveryReceiver;

    /**
     * Registered as a field initializer, because an activity result launcher has to be registered
     * before the activity is started.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // On grant, the send is retried with formValues[9], which onItemsSelected set
                // before the permission request began.
                if (isGranted) sendSms(formValues[9]);
                else Toast.makeText(context, R.string.required_sms_permission, Toast.LENGTH_SHORT).show();
            });

    /**
     * Sends content to phoneNumber and tracks both the sent and the delivered broadcast. Without
     * SEND_SMS, it asks the user for the permission instead.
     */
    private void sendSms(final String content) {

        if (androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.SEND_SMS") == PackageManager.PERMISSION_GRANTED) {

            // The two PendingIntents use different request codes, 100 and 200, so the system keeps
            // them apart. FLAG_UPDATE_CURRENT reuses an existing one for each action.
            PendingIntent sentPI = PendingIntent.getBroadcast(context, 100, new Intent("SMS_SENT_ACTION"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 200, new Intent("SMS_DELIVERED_ACTION"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // The sent receiver unregisters itself on its first broadcast. RESULT_OK stays silent,
            // and each error code maps to its own toast, with an unlisted code falling to the
            // generic failure text.
            registerReceiver(new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    unregisterReceiver(this);
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(context, R.string.no_service, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                            Toast.makeText(context, R.string.short_code_not_allowed, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                            Toast.makeText(context, R.string.short_code_never_allowed, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.sms_send_failed, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }, new IntentFilter("SMS_SENT_ACTION"));

            // Drops the receiver left from an earlier send, so at most one delivery receiver is
            // registered at a time.
            if (deliveryReceiver != null) unregisterReceiver(deliveryReceiver);
            deliveryReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Unregisters on the first delivery report and clears the field, so onDestroy
                    // won't unregister it a second time.
                    unregisterReceiver(this);
                    deliveryReceiver = null;
                    try {
                        if (getResultCode() == Activity.RESULT_OK) {
                            if (sendDetails) {
                                // Saves five of the form values as a frequent beneficiary, only
                                // when the user chose to keep them.
                                dataStore.saveFrecuente(new String[]{
                                        formValues[8],
                                        formValues[2],
                                        formValues[3],
                                        formValues[4],
                                        formValues[6]
                                });
                            }
                            // Records the message, then shows a dialog whose OK button leads to
                            // finishWithResult.
                            dataStore.insertRegistro(formValues[10]);
                            showSendResultDialog();
                        } else {
                            Toast.makeText(context, R.string.sms_send_failed, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Any exception while saving is reported as a save error rather than
                        // ending the activity.
                        e.printStackTrace();
                        Toast.makeText(context, R.string.error_saving, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            registerReceiver(deliveryReceiver, new IntentFilter("SMS_DELIVERED_ACTION"));

            // Both receivers are registered before sending, so no report can arrive ahead of them.
            SmsManager.getDefault().sendTextMessage(phoneNumber, null, content, sentPI, deliveredPI);

        } else {
            // Without the permission, explain why it is needed and offer to request it
            AppUtils.hideKeyboard(this);
            // Selecting allow runs requestSmsPermission, and its callback in permissionLauncher
            // resends the message.
            AppUtils.buildConfirmDialog(context, R.string.title_warning, R.string.message_sms_permission)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.action_allow, (dialog, which) -> requestSmsPermission(dialog, which))
                    .show();
        }
    }

    /**
     * Opens the instructions screen. With force false it opens only when the welcome preference is
     * true and the screen was not started by any caller flow. An unset welcome preference counts
     * as true.
     */
    private void openInstructions(boolean force) {
        if (force ||
                (prefs.getBoolean(getString(R.string.welcome_preference_key), true) &&
                        !isCallerResult &&
                        !isSecondaryFlow &&
                        !isTertiaryFlow)) {

            Intent intent = new Intent(context, InstruccionesActivity.class);
            intent.putExtra(getString(R.string.hide_ads_key), adsHidden);
            intent.putExtra(getString(R.string.bank_key), R.string.instrucciones_banfanb);
            intent.putExtra(getString(R.string.app_theme_key), themeRes);
            intent.putExtra(getString(R.string.app_color_key), colorRes);
            intent.putExtra(getString(R.string.preference_res_key), R.string.welcome_preference_key);
            // Passes the current welcome preference so the instructions screen can show its state.
            intent.putExtra(getString(R.string.main_screen_preference_key), prefs.getBoolean(getString(R.string.welcome_preference_key), true));
            activityLauncher.launch(intent);
        }
    }

    private void requestSmsPermission(DialogInterface dialog, int which) {
        permissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    private void onPhoneClick(View w) {
        dialNumber();
    }

    private void openWebsite(View w) {
        AppUtils.openLink(context,
                Uri.parse(getString(R.string.pagina_banco_banfanb)),
                colorRes);
    }

    private void onSupportClick(View w) {
        AppUtils.openUriRes(context, R.string.email_maquinaria, colorRes);
    }

    /**
     * Dialog callback that ends the activity, used when the caller's form data names another bank.
     */
    private void closeActivity(DialogInterface d, int id) {
        finish();
    }

    private void loadAds() {
        AppUtils.loadBannerAd(context, getWindowManager(),
                adContainer, adHelper, R.string.banner_ad_unit_id);
    }

    /**
     * Removes the saved form values and the welcome flag. Since the welcome flag then reads as
     * true, openInstructions(false) shows the instructions again unless a caller flag is set.
     */
    private void clearSavedData(DialogInterface d, int id) {
        prefs.edit()
                .remove(getString(R.string.remember_checkbox_key))
                .remove(getString(R.string.origin_value_key))
                .remove(getString(R.string.origin_address_key))
                .remove(getString(R.string.beneficiary_value_key))
                .remove(getString(R.string.origin_bank_key))
                .remove(getString(R.string.dest_bank_key))
                .remove(getString(R.string.cci_key))
                .remove(getString(R.string.amount_key))
                .remove(getString(R.string.concept_key))
                .remove(getString(R.string.welcome_preference_key))
                .apply();

        // Returns to the first section, the same value that onCreate uses when no action is given.
        section = new RetryState(true, 0, false);
        showSection(section);
        openInstructions(false);
        Toast.makeText(context, R.string.form_cleared, Toast.LENGTH_LONG).show();
    }

    private void onDeliveryDialogOk(DialogInterface d, int id) {
        finishWithResult();
    }

    /**
     * Callback for the email app's return, whatever its result code.
     */
    private void onActivityResultDone(ActivityResult result) {
        finishWithResult();
    }

    /**
     * Builds the shared arguments and replaces contentPanel with the fragment for
     * state.getCount(). Counts 0 to 5 map to six fragments, and any other count leaves the current
     * fragment in place.
     */
    private void showSection(RetryState state) {
        AppUtils.hideKeyboard(this);

        Bundle data = new Bundle();
        data.putBoolean(getString(R.string.hide_ads_key), adsHidden);
        data.putInt(getString(R.string.app_color_key), colorRes);
        data.putInt(getString(R.string.app_theme_key), themeRes);
        data.putString(getString(R.string.flow_type_key), flowType);
        // For example, the interbank drawer item builds a count of 1, which shows
        // PagoMovilFragment2.
        switch (state.getCount()) {
            case 0:
                Fragment f = new PagoMovilFormFragment14();
                f.setArguments(data);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.contentPanel, f).commit();
                break;
            case 1:
                f = new PagoMovilFragment2();
                f.setArguments(data);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.contentPanel, f).commit();
                break;
            case 2:
                f = new PagoMovilFormFragment13();
                f.setArguments(data);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.contentPanel, f).commit();
                break;
            case 3:
                f = new PagoMovilFormFragment12();
                f.setArguments(data);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.contentPanel, f).commit();
                break;
            case 4:
                f = new PagoMovilFormFragment15();
                f.setArguments(data);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.contentPanel, f).commit();
                break;
            case 5:
                f = new AccountFormFragment2();
                f.setArguments(data);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.contentPanel, f).commit();
                break;
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
     */
    private void dialNumber() {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.telefono_banco_banfanb)));
        activityLauncher.launch(intent);
    }

    /**
     * The flags are checked in order: caller, secondary, tertiary. Only the first true flag sets a
     * RESULT_OK intent with its own key, and then the activity finishes. In every case the current
     * section is shown again afterwards.
     */
    private void finishWithResult() {
        Intent data;
        if (isCallerResult) {
            data = new Intent();
            data.putExtra(getString(R.string.caller_result_key), true);
            setResult(RESULT_OK, data);
            finish();
        } else if (isSecondaryFlow) {
            data = new Intent();
            data.putExtra(getString(R.string.sd_flow_result_key), true);
            setResult(RESULT_OK, data);
            finish();
        } else if (isTertiaryFlow) {
            data = new Intent();
            data.putExtra(getString(R.string.td_flow_result_key), true);
            setResult(RESULT_OK, data);
            finish();
        }
        showSection(section);
    }

    /**
     * An AdView is created even when ads are hidden, so the lifecycle methods always have an
     * object to resume, pause or destroy.
     */
    private void initAds() {
        adContainer = findViewById(R.id.adView);
        adHelper = new AdView(context);
        if (adsHidden) {
            adContainer.setVisibility(View.GONE);
        } else {
            MobileAds.initialize(this);

            // Registers one device id as a test device before any banner is requested.
            RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(Collections.singletonList("ABCDEF012345"))
                    .build();
            MobileAds.setRequestConfiguration(requestConfiguration);

            // The load is posted to the container's queue instead of running inside onCreate.
            adContainer.post(() -> loadAds());
        }
    }

    private void confirmReset() {
        AppUtils.buildConfirmDialog(context, R.string.title_warning, R.string.message_reset_form)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.action_reset, (d, id) -> clearSavedData(d, id))
                .show();
    }

    /**
     * Shown after a confirmed delivery. Its OK button leads to finishWithResult.
     */
    private void showSendResultDialog() {
        AppUtils.buildConfirmDialog(context, R.string.title_data_saved, R.string.message_data_saved)
                .setPositiveButton(R.string.ok, (d, id) -> onDeliveryDialogOk(d, id))
                .show();
    }

    private void composeEmail(String mailContent) {
        AppUtils.hideKeyboard(this);
        // Formats phoneNumber into the email URI and puts the message text under the body key.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(getString(R.string.email_scheme_management, phoneNumber)));
        emailIntent.putExtra(getString(R.string.message_body_key), mailContent);

        try {
            // When the email app returns, onActivityResultDone calls finishWithResult. If the
            // launch throws, the user gets the no-email-app toast instead.
            activityLauncher.launch(emailIntent, r -> onActivityResultDone(r));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.no_email_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The email path records the message before the app opens. The SMS path records it only after
     * delivery is confirmed.
     */
    private void sendPendingEmail() {
        dataStore.insertRegistro(formValues[10]);
        composeEmail(formValues[9]);
    }

    /**
     * Entry point from the form fragments. selectedItems needs at least 11 entries, because
     * indices up to 10 are read on both paths.
     */
    @Override
    public void onItemsSelected(String[] selectedItems, boolean saveMsg) {
        formValues = selectedItems;
        sendDetails = saveMsg;

        // Only the mail flow type sends by email. Any other stored value takes the SMS path.
        if(flowType.contentEquals(getString(R.string.flow_type_mail))) sendPendingEmail();
        else sendSms(formValues[9]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Each section item builds a new RetryState and shows it. The other items open details, open
     * the instructions or confirm a reset. The drawer closes for every item.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.nav_affiliation) {
            Intent detallesIntent = new Intent(this, DetallesAfiliacionActivity.class);
            detallesIntent.putExtra(getString(R.string.bank_name_key), getString(R.string.bnc_name));
            detallesIntent.putExtra(getString(R.string.description_key), getString(R.string.bnc_description));
            detallesIntent.putExtra(getString(R.string.hide_ads_key), adsHidden);
            detallesIntent.putExtra(getString(R.string.app_theme_key), themeRes);
            activityLauncher.launch(detallesIntent);
        } else if (itemId == R.id.nav_open_instructions) {
            openInstructions(true);
        } else if (itemId == R.id.nav_reset_form) {
            confirmReset();
        } else if (itemId == R.id.nav_same_bank_pago) {
            section = new RetryState(true, 0, false);
            showSection(section);
        } else if (itemId == R.id.nav_interbank_pago) {
            section = new RetryState(false, 1, false);
            showSection(section);
        } else if (itemId == R.id.nav_easy_account) {
            section = new RetryState(false, 2, false);
            showSection(section);
        } else if (itemId == R.id.nav_credit_account) {
            section = new RetryState(false, 3, false);
            showSection(section);
        } else if (itemId == R.id.nav_transfers) {
            section = new RetryState(false, 4, false);
            showSection(section);
        } else if (itemId == R.id.nav_clear_cct_da) {
            section = new RetryState(false, 5, false);
            showSection(section);
        }

        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the chosen item as selected in the NavigationView.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise an enabled section leaves the activity, and
        // any other section returns to the first one.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else if (section.isEnabled()) {
            // Only the caller flow reports a result on back. The secondary and tertiary flows
            // leave without setting one.
            if (isCallerResult) {
                Intent data = new Intent();
                data.putExtra(getString(R.string.caller_result_key), true);
                setResult(RESULT_OK, data);
            }
            super.onBackPressed();
        } else {
            // Any other section goes back to the first one
            section = new RetryState(true, 0, false);
            showSection(section);
        }
    }

    /**
     * Reads the caller flags, sets up the drawer unless a caller flow locks it, loads preferences
     * and ads, and picks the first section from the intent action. When a caller passes form data,
     * it then replaces that section with a prefilled form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        themeRes = R.style.FanbTheme;
        colorRes = R.color.app_fanb;
        phoneNumber = getString(R.string.numero_banco_banfanb);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            adsHidden = extras.getBoolean(getString(R.string.hide_ads_key), false);
            isCallerResult = extras.getBoolean(getString(R.string.caller_result_key), false);
            isSecondaryFlow = extras.getBoolean(getString(R.string.sd_flow_result_key), false);
            isTertiaryFlow = extras.getBoolean(getString(R.string.td_flow_result_key), false);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        // A caller flow locks the drawer closed, so the navigation and header listeners are never
        // attached.
        if (isCallerResult || isSecondaryFlow || isTertiaryFlow) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            NavigationView navigationView = findViewById(R.id.nav_view);

            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_open) {
                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    AppUtils.hideKeyboard(BancoBanfanbActivity.this);
                }
            };

            drawer.addDrawerListener(toggle);
            toggle.syncState();
            navigationView.setNavigationItemSelectedListener(this);
            View headerView = navigationView.getHeaderView(0);
            headerView.findViewById(R.id.bank_website).setOnClickListener(w -> openWebsite(w));
            headerView.findViewById(R.id.bank_phone).setOnClickListener(w -> onPhoneClick(w));
            headerView.findViewById(R.id.bank_support).setOnClickListener(w -> onSupportClick(w));
        }

        // Two preference files are used: prefs holds the form and welcome values, and appPrefs
        // holds the flow type.
        prefs = getSharedPreferences(getString(R.string.freq_prefs_key), MODE_PRIVATE);
        SharedPreferences appPrefs = getSharedPreferences(getString(R.string.app_prefs_key), MODE_PRIVATE);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        String app_v = prefs.getString(getString(R.string.app_version_key), getString(R.string.default_version));
        // The Crashlytics user id is the stored app version, or the default version text when none
        // is stored.
        crashlytics.setUserId(Objects.requireNonNull(app_v));

        // The flow type defaults to mail, so a first run with nothing stored sends by email.
        flowType = appPrefs.getString(getString(R.string.flow_type_key),
                getString(R.string.flow_type_mail));

        initAds();

        // A missing action is treated as empty. Each recognised action picks a section, and two of
        // them also open the instructions or the dialer.
        String action = getIntent().getStringExtra(getString(R.string.intent_action_key));
        if (action == null) action = "";
        if (action.isEmpty()) {
            section = new RetryState(true, 0, false);
        } else if (action.equals("fanb-ins")) {
            section = new RetryState(true, 0, false);
            openInstructions(true);
        } else if (action.equals("fanb-tel")) {
            section = new RetryState(true, 0, false);
            dialNumber();
        } else if (action.equals("fanb-cs")) {
            section = new RetryState(false, 1, false);
        } else if (action.equals("fanb-ec")) {
            section = new RetryState(false, 2, false);
        } else if (action.equals("fanb-stdc")) {
            section = new RetryState(false, 3, false);
        } else if (action.equals("fanb-tra")) {
            section = new RetryState(false, 4, false);
        } else if (action.equals("fanb-cctda")) {
            section = new RetryState(false, 5, false);
        }
        showSection(section);
        // The welcome instructions open on their own only when no action was given.
        if (action.isEmpty()) openInstructions(false);

        // Started by another caller with form data: open the form prefilled if the bank matches
        if (extras != null && (isCallerResult || isSecondaryFlow || isTertiaryFlow)) {
            String formData = extras.getString(getString(R.string.caller_form_data_key), "");
            // The form data is split on semicolons, and its first field must occur inside the
            // bnc_names text. For example, empty data splits to one empty field, which fails the
            // check and shows the error dialog.
            String[] receivedData = formData.split(";");
            if (!receivedData[0].isEmpty() && getString(R.string.bnc_names).contains(receivedData[0])) {
                Bundle data = new Bundle();
                data.putBoolean(getString(R.string.hide_ads_key), adsHidden);
                data.putInt(getString(R.string.app_color_key), colorRes);
                data.putInt(getString(R.string.app_theme_key), themeRes);
                data.putString(getString(R.string.flow_type_key), flowType);
                data.putBoolean(getString(R.string.caller_result_key), isCallerResult);
                data.putBoolean(getString(R.string.sd_flow_result_key), isSecondaryFlow);
                data.putBoolean(getString(R.string.td_flow_result_key), isTertiaryFlow);
                // The raw form data and all three flags go to the form fragment, which replaces
                // the one that showSection committed just above.
                data.putString(getString(R.string.caller_form_data_key), extras.getString(getString(R.string.caller_form_data_key), ""));
                Fragment f = new PagoMovilFormFragment14();
                f.setArguments(data);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.contentPanel, f).commit();
            } else {
                // When the bank doesn't match, the only button closes the activity.
                AppUtils.buildConfirmDialog(context, R.string.title_send_section_error, R.string.message_send_section_error)
                        .setPositiveButton(R.string.ok, (d, id) -> closeActivity(d, id))
                        .show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adHelper != null) adHelper.resume();
    }

    @Override
    protected void onPause() {
        // The ad is paused before the superclass call, the reverse of the order used in onResume.
        if (adHelper != null) adHelper.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adHelper != null) adHelper.destroy();
        // Unregisters a delivery receiver still waiting for its report, so it does not outlive the
        // activity.
        if (deliveryReceiver != null) unregisterReceiver(deliveryReceiver);
        super.onDestroy();
    }
}
