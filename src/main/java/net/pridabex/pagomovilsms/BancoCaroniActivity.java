/*
 * Runs a payment screen that hosts a form fragment and sends the payment message the form hands
 * back through onItemsSelected. That data goes either to a direct SMS, whose sent and delivery
 * reports arrive at two receivers, or to an external messaging app through ACTION_SENDTO. A
 * successful delivery report or a return from the messaging app leads to finishWithResult. That
 * method hands a flag back to the caller when the screen was opened in a return mode, and
 * otherwise reloads a blank form. The smsData and emailMode fields are shared state:
 * onItemsSelected must set them before either send path runs, because the permission callback and
 * the delivery receiver read them later.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.RequestConfiguration;

import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;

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
import android.view.Gravity;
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

/**
 * onItemsSelected from ItemSelectionListener is the entry point for sending. The navigation
 * callback drives the drawer menu.
 */
public class BancoCaroniActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ItemSelectionListener {
    /**
     * Alias for this activity, used as the Context for dialogs, toasts, intents and the store.
     */
    private final Context context = this;
    /**
     * Written to only after a successful delivery report: a frequent entry in emailMode and a
     * record for every delivered message.
     */
    private final BeneficiaryStore sentRecordStore = new BeneficiaryStore(this);
    /**
     * Shared launcher for every intent this screen starts: instructions, association details, the
     * dialer and the messaging app.
     */
    protected final ActivityLauncher intentLauncher = ActivityLauncher.register(this);
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. The granted flag is delivered to onSmsPermissionResult.
     */
    private final ActivityResultLauncher smsPermissionLauncher =
            registerForActivityResult(new RequestPermission(), this::onSmsPermissionResult);
    private DrawerLayout drawerLayout;
    /**
     * These three flags and the two below are read from the caller's extras in onCreate. If any
     * flag is true, the drawer is locked, automatic instructions are skipped and finishWithResult
     * returns to the caller instead of reloading the form.
     */
    private boolean returnsInsurance = false;
    private boolean returnsTelephone = false;
    private boolean returnsOther = false;
    /**
     * Loaded from resources in onCreate. It is both the SMS recipient and the value formatted into
     * the messaging-app URI.
     */
    private String smsNumber;
    /**
     * Main settings file, holding the instructions flag and the sender id.
     */
    private SharedPreferences prefs;
    /**
     * Forwarded to child screens and the form. When true, ads are hidden and never initialised.
     */
    private boolean fromWizard;
    private FrameLayout adContainer;
    private AdView adLoader;
    /**
     * Fixed in onCreate and forwarded to the fragment and child activities, so they share this
     * screen's styling.
     */
    private int themeRes, colorRes;
    /**
     * Array received from the form. Index 8 is the message body, index 9 is stored as a record
     * after delivery, and indices 7, 0, 1, 2 and 4 form a frequent entry.
     */
    private String smsData[];
    /**
     * Set from isRecord. When true, a successful delivery also saves a frequent entry.
     */
    private boolean emailMode = false;
    /**
     * Payment mode read from the form settings. It decides in onItemsSelected whether the message
     * goes to a messaging app or straight out as an SMS.
     */
    private String selectedMode;
    /**
     * Each receiver is non-null only while a send waits for its report, and each clears itself
     * after its first broadcast.
     */
    private BroadcastReceiver sentReceiver, deliveredReceiver;

    /**
     * Unregisters only receivers still registered and nulls both fields, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered. It
     * is called before every new send and in onDestroy.
     */
    private void releaseSmsReceivers() {
        if (sentReceiver != null) unregisterReceiver(sentReceiver);
        if (deliveredReceiver != null) unregisterReceiver(deliveredReceiver);
        sentReceiver = null;
        deliveredReceiver = null;
    }

    /**
     * Without SEND_SMS, shows an explanation dialog whose OK button requests the permission. A
     * grant re-enters here with smsData[8]. With the permission, it registers fresh receivers and
     * then sends one text message.
     */
    private void sendSms(String msg) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.hideKeyboard(this);

            AppUtils.buildConfirmDialog(context,
                    R.string.notice_title, R.string.request_sms_conditionally_necessary)
                    .setNegativeButton(R.string.dismiss, null)
                    .setPositiveButton(R.string.ok, (dialog, id) -> {
                        // The dialog arguments are passed along only so the listener signature
                        // matches.
                        requestSmsPermission(dialog, id);
                    }).show();

        } else {
            // The same action strings build both the PendingIntents and the IntentFilters. If they
            // differed, neither receiver would ever fire.
            String SMS_SENT_ACTION = "SMS_SENT_ACTION";
            String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";
            // FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent across sends.
            // FLAG_IMMUTABLE meets the Android 12 rule that every PendingIntent declares its
            // mutability.
            PendingIntent sentIntent = PendingIntent.getBroadcast(context, 100, new Intent(SMS_SENT_ACTION), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent deliverIntent = PendingIntent.getBroadcast(context, 200, new Intent(SMS_DELIVERED_ACTION), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // the broadcast receiver for sent sms
            releaseSmsReceivers();
            // Both receivers are registered before sendTextMessage, so no report can arrive with
            // no receiver listening.
            registerReceiver(sentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregistering on the first report means one send produces at most one toast.
                    // Nulling the field stops releaseSmsReceivers from unregistering it a second
                    // time.
                    unregisterReceiver(this);
                    sentReceiver = null;
                    // The result code is the one the SMS framework sets when it fires the sent
                    // PendingIntent. Radio-off and no-service share one message.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            // delivery is reported by the other receiver
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(context, R.string.sms_error_no_service, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                            Toast.makeText(context, R.string.sms_error_short_code_not_allowed, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                            Toast.makeText(context, R.string.sms_error_short_code_never_allowed, Toast.LENGTH_SHORT).show();
                            break;
                        // Any other code, such as a generic failure, shows the generic error. The
                        // delivery receiver stays registered until released by the next send or
                        // onDestroy.
                        default:
                            Toast.makeText(context, R.string.sms_error_generic, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }, new IntentFilter(SMS_SENT_ACTION));

            // the broadcast receiver for delivered sms
            registerReceiver(deliveredReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Self-unregisters the same way, so repeated delivery broadcasts for one send
                    // are handled once.
                    unregisterReceiver(this);
                    deliveredReceiver = null;
                    // Guards the smsData indexing and store writes, turning any exception into a
                    // toast instead of a crash inside the broadcast callback.
                    try {
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                // The frequent entry takes five fields in the order 7, 0, 1, 2, 4.
                                // For example, smsData[7] becomes its first element.
                                if (emailMode)
                                    sentRecordStore.saveFrecuente(new String[]{
                                            smsData[7],
                                            smsData[0],
                                            smsData[1],
                                            smsData[2],
                                            smsData[4],
                                    });
                                // Stored for every delivered message, whatever emailMode is.
                                sentRecordStore.insertRegistro(smsData[9]);
                                // Accepting this dialog leads to finishWithResult.
                                showFinishDialog();
                                break;
                            // A failed delivery stores nothing and leaves the current form in
                            // place.
                            default:
                                Toast.makeText(context, R.string.sms_error_generic, Toast.LENGTH_SHORT).show();
                                break;
                        }


                    } catch (Exception e) {
                        e.printStackTrace();

                        Toast.makeText(context, R.string.sms_catch_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new IntentFilter(SMS_DELIVERED_ACTION));

            SmsManager.getDefault().sendTextMessage(smsNumber, null, msg, sentIntent, deliverIntent);
        }
    }

    /**
     * With force set, shows the instructions unconditionally. Otherwise they show only when the
     * preference is true (absent counts as true) and no return flag is set. The preference key and
     * its current value travel as extras.
     */
    private void showInstructions(boolean force) {
        if (force || (prefs.getBoolean(getString(R.string.instructions_triggers_key), true) && !(returnsInsurance || returnsTelephone || returnsOther))) {
            Intent intent = new Intent(context, InstruccionesActivity.class);
            intent.putExtra(getString(R.string.extra_from_wizard_key), fromWizard);
            intent.putExtra(getString(R.string.extra_title_res_key), R.string.activity_title_banco_caroni);
            intent.putExtra(getString(R.string.extra_theme_res_key), themeRes);
            intent.putExtra(getString(R.string.extra_color_res_key), colorRes);
            intent.putExtra(getString(R.string.extra_instructions_show_key_key), R.string.instructions_triggers_key);
            intent.putExtra(getString(R.string.extra_instructions_show_default_key), prefs.getBoolean(getString(R.string.instructions_triggers_key), true));
            intentLauncher.launch(intent);
        }
    }

    /**
     * The dialog arguments are unused. The system permission prompt answers through
     * onSmsPermissionResult.
     */
    private void requestSmsPermission(DialogInterface dialog, int id) {
        smsPermissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    /**
     * A grant retries with smsData[8], the same body onItemsSelected passed to sendSms. A denial
     * only shows a toast.
     */
    private void onSmsPermissionResult(Boolean granted) {
        if (granted) {
            sendSms(smsData[8]);
        } else {
            Toast.makeText(context, R.string.request_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The View argument is ignored; it only lets this serve as a click listener.
     */
    private void openWebsite(View view) {
        AppUtils.openLink(context, Uri.parse(getString(R.string.contact_link_bank_caroni)), colorRes);
    }

    private void onCallClicked(View view) {
        dialNumber();
    }

    private void onSupportClicked(View view) {
        AppUtils.openTwitterProfile(context, R.string.contact_twitter_account_bank_caroni, colorRes);
    }

    /**
     * Closes without setting a result, so the caller gets the default cancelled result.
     */
    private void onCloseConfirmed(DialogInterface dialog, int id) {
        finish();
    }

    private void loadBanner() {
        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adLoader, R.string.banner_consultas_caroni);
    }

    /**
     * Removing the key makes later reads fall back to true. showInstructions(false) can then open
     * the instructions again unless a return flag is set.
     */
    private void onResetConfirmed(DialogInterface dialog, int i) {
        prefs.edit().remove(getString(R.string.instructions_triggers_key)).apply();
        showFragment();
        showInstructions(false);
        Toast.makeText(context, R.string.instructions_hidden, Toast.LENGTH_LONG).show();
    }

    private void onFinishConfirmed(DialogInterface dialog, int i) {
        finishWithResult();
    }

    /**
     * Runs when the messaging app returns, whatever its result, so that path never waits for a
     * delivery report.
     */
    private void onDialResult(ActivityResult result) {
        finishWithResult();
    }

    /**
     * Builds a fresh form carrying only the wizard flag, styling and mode. replace discards the
     * current form and any data typed into it.
     */
    private void showFragment() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(getString(R.string.extra_from_wizard_key), fromWizard);
        bundle.putInt(getString(R.string.extra_color_res_key), colorRes);
        bundle.putInt(getString(R.string.extra_theme_res_key), themeRes);
        bundle.putString(getString(R.string.extra_payment_mode), selectedMode);

        Fragment fragmentS = new PagoMovilFormFragment4();
        fragmentS.setArguments(bundle);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_fragment, fragmentS)
                .commit();
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed. No result callback is attached.
     */
    private void dialNumber() {
        Uri number = Uri.parse(getString(R.string.contact_phone_bank_caroni));
        Intent intent = new Intent(Intent.ACTION_DIAL, number);
        intentLauncher.launch(intent);
    }

    /**
     * Checks the flags in order insurance, telephone, other. The first one set returns RESULT_OK
     * with a matching boolean extra and finishes. With none set, the activity stays and shows a
     * blank form.
     */
    private void finishWithResult() {
        if (returnsInsurance) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(getString(R.string.extra_from_recipes), true);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (returnsTelephone) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(getString(R.string.extra_topups), true);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (returnsOther) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(getString(R.string.extra_other_services), true);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            showFragment();
        }
    }

    /**
     * The AdView is created in every case, so the lifecycle methods always have a target. Wizard
     * mode only hides the container.
     */
    private void initAds() {
        adContainer = findViewById(R.id.banner_container);
        adLoader = new AdView(context);

        if (fromWizard) {
            adContainer.setVisibility(FrameLayout.GONE);
        } else {
            // Initialize the Google Mobile Ads SDK
            MobileAds.initialize(this);
            // Mark current device as a test device to prevent real ads
            RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(Collections.singletonList("ABCDEF012345"))
                    .build();
            // The test-device configuration is applied before the first banner request.
            MobileAds.setRequestConfiguration(requestConfiguration);

            // Posting defers loadBanner to a later pass of the main loop, after the content view
            // has been set up.
            adContainer.post(this::loadBanner);
        }
    }

    private void showResetDialog() {
        AppUtils.buildConfirmDialog(context, R.string.notice_title, R.string.instructions_show_message)
                .setNegativeButton(R.string.dismiss, null)
                .setPositiveButton(R.string.yes, (dialog, id) -> {
                    onResetConfirmed(dialog, id);
                }).show();
    }

    /**
     * Offers a single accept button, which leads to finishWithResult.
     */
    private void showFinishDialog() {
        AppUtils.buildConfirmDialog(context, R.string.confirm_done_title, R.string.confirm_done)
                .setPositiveButton(R.string.accept, (dialogInterface, i) -> onFinishConfirmed(dialogInterface, i))
                .show();
    }

    /**
     * Hands the body to another app instead of sending it directly, so no receivers are registered
     * and nothing is stored on this path. Its return is routed through onDialResult.
     */
    private void sendEmail(String msg) {
        AppUtils.hideKeyboard(this);
        // The URI is built by formatting smsNumber into the resource string.
        Uri uri = Uri.parse(getString(R.string.sms_uri_bank_caroni, smsNumber));

        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(getString(R.string.sms_body_extra_key), msg);
        try {
            // If no installed app can handle the URI, the launch throws and a toast is shown
            // instead.
            intentLauncher.launch(intent, this::onDialResult);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.crash_no_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the data and flag before dispatching, because the permission retry and the delivery
     * receiver read the fields later. For example, a mode equal to messaging_app_mode_value sends
     * smsData[8] through sendEmail, and any other mode sends it as an SMS.
     */
    @Override
    public void onItemsSelected(String[] internalData, boolean isRecord) {
        smsData = internalData;
        emailMode = isRecord;

        if (selectedMode.contentEquals(getString(R.string.messaging_app_mode_value)))
            sendEmail(smsData[8]);
        else sendSms(smsData[8]);
    }


    /**
     * The drawer closes for every item, including ids that match no case. Returning true marks the
     * item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.consult_association:
                Intent intent = new Intent(context, DetallesAfiliacionActivity.class);
                intent.putExtra(getString(R.string.extra_contact_entity_key), getString(R.string.contact_affixion_entity_bank_caroni));
                intent.putExtra(getString(R.string.extra_activity_title_key), getString(R.string.activity_title_consult_association_bank_caroni));
                intent.putExtra(getString(R.string.extra_from_wizard_key), fromWizard);
                intent.putExtra(getString(R.string.extra_theme_res_key), themeRes);
                intentLauncher.launch(intent);
                break;
            case R.id.how_to:
                showInstructions(true);
                break;
            case R.id.reset_instructions:
                showResetDialog();
                break;
            case R.id.form:
                showFragment();
                break;
        }

        // The drawer is closed after the action starts, so a launched screen opens over the
        // closing drawer.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * An open drawer consumes the back press. Otherwise only returnsInsurance sets RESULT_OK with
     * its extra before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            if (returnsInsurance) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(getString(R.string.extra_from_recipes), true);
                setResult(RESULT_OK, returnIntent);
            }
            super.onBackPressed();
        }
    }

    /**
     * The order matters. Styling, number and flags come first because the drawer, ads and
     * fragments read them, and prefs must be loaded before showInstructions reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banco_caroni);

        themeRes = R.style.AppTheme_Caroni;
        colorRes = R.color.colorCaroniPrimary;
        smsNumber = getString(R.string.contact_sms_bank_caroni);

        // With no extras, every flag keeps its false default.
        Bundle callerBundle = getIntent().getExtras();
        if (callerBundle != null) {
            fromWizard = callerBundle.getBoolean(getString(R.string.extra_from_wizard_key), false);
            returnsInsurance = callerBundle.getBoolean(getString(R.string.extra_from_recipes), false);
            returnsTelephone = callerBundle.getBoolean(getString(R.string.extra_topups), false);
            returnsOther = callerBundle.getBoolean(getString(R.string.extra_other_services), false);
        }

        // Layout
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // In return mode the drawer is locked closed, and neither the navigation listener nor the
        // header click listeners are attached.
        if (returnsInsurance || returnsTelephone || returnsOther) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            NavigationView navigationView = findViewById(R.id.nav_view);

            // The same string resource is passed for both the open and close descriptions.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawerLayout, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_open) {

                @Override
                public void onDrawerStateChanged(int newState) {
                    // Any drawer state change, including the start of a drag, hides the soft
                    // keyboard.
                    super.onDrawerStateChanged(newState);
                    AppUtils.hideKeyboard(BancoCaroniActivity.this);
                }
            };
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();
            navigationView.setNavigationItemSelectedListener(this);

            // Nav header stuff
            View headerNav = navigationView.getHeaderView(0);
            // Header actions open the bank's site, dial its number and open its support profile,
            // all through methods defined above.
            View contactLink = headerNav.findViewById(R.id.contact_link);
            contactLink.setOnClickListener(this::openWebsite);
            View callCenter = headerNav.findViewById(R.id.call_center);
            callCenter.setOnClickListener(this::onCallClicked);
            View support = headerNav.findViewById(R.id.support);
            support.setOnClickListener(this::onSupportClicked);
        }

        // Two settings files are used: the main one for instructions and sender id, and the form
        // one for the payment mode.
        prefs = getSharedPreferences(getString(R.string.settings_main_key), Context.MODE_PRIVATE);
        SharedPreferences prefsMain = getSharedPreferences(getString(R.string.settings_form_key), Context.MODE_PRIVATE);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The stored id, or the default, tags crash reports. requireNonNull turns a null into an
        // immediate exception rather than passing it on.
        String senderId = prefs.getString(getString(R.string.sender_id_key), getString(R.string.default_id_value));
        Objects.requireNonNull(senderId);
        crashlytics.setUserId(senderId);

        // With nothing stored, the messaging-app mode is used.
        selectedMode = prefsMain.getString(getString(R.string.extra_payment_mode), getString(R.string.messaging_app_mode_value));

        initAds();

        String intentAction = getIntent().getStringExtra(getString(R.string.intent_extra));
        // A missing extra becomes empty, because a switch on a null String throws
        // NullPointerException.
        if (intentAction == null) intentAction = "";
        switch (intentAction) {
            // "car-ins" forces the instructions and "car-tel" opens the dialer. Any other value
            // does nothing here.
            case "car-ins":
                showInstructions(true);
                break;
            case "car-tel":
                dialNumber();
                break;
        }

        showFragment();
        // Automatic instructions run only without an action, so "car-ins" does not launch them
        // twice.
        if (intentAction.isEmpty()) showInstructions(false);

        // Only return-mode launches reach this prefilled path.
        if (callerBundle != null && (returnsInsurance || returnsTelephone || returnsOther)) {
            // The frequent data is ';'-separated, and its first field must occur somewhere in
            // allowed_auto_recipients as a whole, non-empty entry before the form is prefilled.
            String[] destination = callerBundle.getString(getString(R.string.extra_frecuent_data), "").split(";");
            // For data of the form A;B;C, only A is compared, and it must equal an entry exactly.
            // On a match, this replace is committed after the one in showFragment, so the
            // prefilled form is the one displayed.
            if (Arrays.asList(getString(R.string.allowed_auto_recipients).split(",")).contains(destination[0])) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(getString(R.string.extra_from_wizard_key), fromWizard);
                bundle.putInt(getString(R.string.extra_color_res_key), colorRes);
                bundle.putInt(getString(R.string.extra_theme_res_key), themeRes);
                bundle.putString(getString(R.string.extra_payment_mode), selectedMode);

                bundle.putBoolean(getString(R.string.extra_from_recipes), returnsInsurance);
                bundle.putBoolean(getString(R.string.extra_topups), returnsTelephone);
                bundle.putBoolean(getString(R.string.extra_other_services), returnsOther);
                bundle.putString(getString(R.string.extra_frecuent_data), callerBundle.getString(getString(R.string.extra_frecuent_data), ""));

                Fragment fragmentS = new PagoMovilFormFragment4();
                fragmentS.setArguments(bundle);

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_fragment, fragmentS)
                        .commit();
            } else {
                // With no match, the warning's accept button closes the screen through
                // onCloseConfirmed, without a result.
                AppUtils.buildConfirmDialog(context, R.string.warning_issue, R.string.process_not_avaliable)
                        .setPositiveButton(R.string.accept, (dialogInterface, i) -> onCloseConfirmed(dialogInterface, i))
                        .show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_banco_caroni, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // adLoader is set in initAds, which onCreate always reaches, so the null check only
        // matters if creation stopped earlier.
        if (adLoader != null)
            adLoader.destroy();
        // Releases any receiver still waiting for a report, so none outlives the activity.
        releaseSmsReceivers();

        super.onDestroy();
    }

    /**
     * Called when returning to the activity
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the banner after super.onResume, mirroring the pause below.
        if (adLoader != null) adLoader.resume();
    }

    /**
     * Called when the activity is paused
     */
    @Override
    protected void onPause() {
        // The banner is paused before super.onPause so no ad work continues while the screen is
        // hidden.
        if (adLoader != null) adLoader.pause();

        super.onPause();
    }
}
