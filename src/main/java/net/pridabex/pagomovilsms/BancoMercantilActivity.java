/*
 * Hosts a payment form fragment for a module with its own theme, phone number and ad unit, and
 * sends the text the form builds either through the device's messaging app or directly by SMS. The
 * form calls onItemsConfirmed with the split payload and two flags. These are kept in fields that
 * the delivery receiver and the dialog and compose callbacks read later. Three extras from the
 * launching intent (success, failure, pending) lock the drawer, skip the automatic instructions
 * screen and pick the extra that finishWithResult returns. The delivery channel and the
 * show-instructions flag are read from two preference files.
 */
package net.pridabex.pagomovilsms;

import app.host.ConfirmListener;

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
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

public class BancoMercantilActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ConfirmListener {

    /**
     * Used for every screen this activity opens, optionally with a result callback as in
     * sendViaMessagingApp.
     */
    final protected ActivityLauncher intentLauncher = ActivityLauncher.register(this);
    /**
     * Alias of the activity itself, so the SMS receivers are registered on the activity and
     * dialogs use its window.
     */
    private final Context appContext = this;
    /**
     * Receives the beneficiary fields and the operation record once an SMS is reported as
     * delivered.
     */
    private final BeneficiaryStore recordStore = new BeneficiaryStore(this);
    /**
     * Registered in a field initializer, which satisfies the rule that registerForActivityResult
     * is called before the activity is started; the Boolean is the grant result.
     */
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), result -> this.onPermissionResult((Boolean) result));
    private boolean hideAds;
    /**
     * These three result-mode flags are set only from the launching intent; finishWithResult tests
     * success, then failure, then pending, so if several are true only the first counts.
     */
    private boolean fromSuccessResult = false;
    private boolean fromFailureResult = false;
    private boolean fromPendingResult = false;
    private boolean saveRecordOnSuccess = false;
    /**
     * Filled by onItemsConfirmed. Index 11 is the message body, 12 the operation record, and 10,
     * 4, 5, 6 and 8 the beneficiary fields, so a delivered send needs at least 13 entries.
     */
    private String[] payloadParts;
    /**
     * Equal to delivery_option_app means the messaging app is used; any other value sends the SMS
     * directly.
     */
    private String channelMode;
    private String phoneNumber;
    /**
     * One-shot flag, cleared by whichever comes first: the delivery receiver, the send dialog or
     * the compose result; while it is set, back presses are ignored.
     */
    private boolean suppressNextResult = false;
    /**
     * Kept in a field so a later send can replace it and onDestroy can unregister it; the sent
     * receiver is not kept.
     */
    private BroadcastReceiver deliveredReceiver;
    private int themeRes;
    private int accentColor;
    private FrameLayout adContainer;
    private AdView adManager;
    private DrawerLayout drawerLayout;
    private SharedPreferences prefs;

    /**
     * Without SEND_SMS the body passed here is dropped; after a grant, onPermissionResult resends
     * payloadParts[11].
     */
    private void sendSms(String smsBody) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.hideKeyboard(this);
            AppUtils.buildConfirmDialog(appContext, R.string.perm_required, R.string.sms_perm_request)
                    .setNegativeButton(R.string.not_now, null)
                    .setPositiveButton(R.string.continue_, (dialog, which) -> this.requestSmsPermission(dialog, which))
                    .show();
            return;
        }

        // Request codes 100 and 200 keep the two PendingIntents distinct; FLAG_UPDATE_CURRENT
        // reuses an existing one for the same code, and Android 12 and later require a mutability
        // flag.
        PendingIntent sentIntent = PendingIntent.getBroadcast(appContext, 100,
                new Intent("SMS_SENT_ACTION"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent deliveredIntent = PendingIntent.getBroadcast(appContext, 200,
                new Intent("SMS_DELIVERED_ACTION"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A new sent receiver is registered for each send and removes itself on its first
        // broadcast; the broadcast comes from this app's own PendingIntent, so a non-exported
        // receiver still gets it.
        androidx.core.content.ContextCompat.registerReceiver(appContext, new BroadcastReceiver() {

                             @Override
                             public void onReceive(Context context, Intent intent) {
                                 unregisterReceiver(this);
                                 // The result code comes from SmsManager; RESULT_OK shows nothing
                                 // because the user is only told once delivery is confirmed.
                                 int resultCode = getResultCode();
                                 switch (resultCode) {
                                     case Activity.RESULT_OK:
                                         break;
                                     case SmsManager.RESULT_ERROR_RADIO_OFF:
                                     case SmsManager.RESULT_ERROR_NO_SERVICE:
                                         Toast.makeText(context, R.string.no_service_available, Toast.LENGTH_SHORT).show();
                                         break;
                                     case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                                         Toast.makeText(context, R.string.short_code_not_allowed, Toast.LENGTH_SHORT).show();
                                         break;
                                     case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                                         Toast.makeText(context, R.string.short_code_never_allowed, Toast.LENGTH_SHORT).show();
                                         break;
                                     default:
                                         Toast.makeText(context, R.string.sms_not_sent, Toast.LENGTH_SHORT).show();
                                         break;
                                 }
                             }
                         }
                , new IntentFilter("SMS_SENT_ACTION"), androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);

        // Only the latest send's delivery is acted on; the field is nulled after unregistering
        // because unregistering the same receiver twice throws.
        if (deliveredReceiver != null) unregisterReceiver(deliveredReceiver);
        deliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unregisterReceiver(this);
                deliveredReceiver = null;
                // Any exception here, including a payload shorter than 13 entries, ends in the
                // generic error toast instead of a crash.
                try {
                    int resultCode = getResultCode();
                    if (resultCode == Activity.RESULT_OK) {
                        // With the suppress flag set, nothing is stored and only an "unknown
                        // confirmation" dialog is shown, and the flag is cleared here so it is
                        // used only once.
                        if (suppressNextResult) {
                            suppressNextResult = false;
                            AppUtils.buildConfirmDialog(context, R.string.operation_confirmation, R.string.operation_confirmation_unknown)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        } else {
                            // Store the beneficiary and the operation record once the SMS is delivered
                            if (saveRecordOnSuccess)
                                recordStore.saveFrecuente(new String[]{payloadParts[10], payloadParts[4], payloadParts[5], payloadParts[6], payloadParts[8]});
                            // The operation record is stored whether or not the beneficiary was
                            // saved.
                            recordStore.insertRegistro(payloadParts[12]);
                            showSendConfirmDialog();
                        }
                    } else {
                        Toast.makeText(context, R.string.sms_not_sent, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.error_message, Toast.LENGTH_SHORT).show();
                }
            }
        };
        androidx.core.content.ContextCompat.registerReceiver(appContext, deliveredReceiver, new IntentFilter("SMS_DELIVERED_ACTION"), androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);

        // The default subscription sends a single-part message; the null service center makes the
        // carrier default apply.
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(phoneNumber, null, smsBody, sentIntent, deliveredIntent);
    }

    /**
     * With force the screen always opens; otherwise it opens only when the preference is true
     * (true when the key is absent) and no result mode is active. The resource id of the
     * preference key, not its text, is passed along with the current value.
     */
    private void openInstructions(boolean force) {
        if (force || (prefs.getBoolean(getString(R.string.prefs_show_instructions), true) &&
                !fromSuccessResult && !fromFailureResult && !fromPendingResult)) {

            final Intent intent = new Intent(appContext, InstruccionesActivity.class);
            final String idKey = getString(R.string.key_task_id);
            intent.putExtra(getString(R.string.key_hide_ads_flag), hideAds);
            intent.putExtra(idKey, R.string.instructions_mercantil);
            intent.putExtra(getString(R.string.key_module_theme), themeRes);
            intent.putExtra(getString(R.string.key_module_color), accentColor);
            intent.putExtra(getString(R.string.key_show_instructions), R.string.prefs_show_instructions);
            intent.putExtra(getString(R.string.key_show_instructions_flag), prefs
                    .getBoolean(getString(R.string.prefs_show_instructions), true));

            intentLauncher.launch(intent);
        }
    }

    private void requestSmsPermission(DialogInterface dialog, int which) {
        permissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    /**
     * payloadParts was set by onItemsConfirmed before sendSms asked for the permission, so the
     * same body is sent again.
     */
    private void onPermissionResult(Boolean granted) {
        if (granted) {
            sendSms(payloadParts[11]);
        } else {
            Toast.makeText(appContext, R.string.sms_perm_denied, Toast.LENGTH_SHORT).show();
        }
    }

    private void onWebsiteClick(View v) {
        AppUtils.openLink(appContext, Uri.parse(getString(R.string.bng_web_url)), accentColor);
    }

    private void onDialClick(View v) {
        dialPhone();
    }

    private void onEmailClick(View v) {
        // Opens the module's Twitter profile in the accent color, despite the handler's name.
        AppUtils.openTwitterProfile(appContext, R.string.mercantil_twitter_profile, accentColor);
    }

    private void onExitConfirm(DialogInterface dialog, int which) {
        finish();
    }

    private void showAd() {
        AppUtils.loadBannerAd(appContext, getWindowManager(), adContainer, adManager, R.string.mercantil_admob_id);
    }

    /**
     * Removes five keys from the account preferences. channelMode, read from the other preferences
     * file, is not changed. The show-instructions key is gone, so its default of true applies and
     * openInstructions(false) opens the screen unless a result mode is active.
     */
    private void onClearDataConfirm(DialogInterface dialog, int which) {
        prefs.edit()
                .remove(getString(R.string.pref_afiliacion_key))
                .remove(getString(R.string.pref_beneficiarios_key))
                .remove(getString(R.string.pref_records_key))
                .remove(getString(R.string.pref_canales_key))
                .remove(getString(R.string.prefs_show_instructions))
                .apply();
        this.showMainFragment();
        this.openInstructions(false);
        Toast.makeText(appContext, R.string.prefs_saved, Toast.LENGTH_LONG).show();
    }

    /**
     * Same one-shot rule as onComposeResult: a set suppress flag is cleared and the activity
     * stays; otherwise the result is returned.
     */
    private void onSendDialogConfirm(DialogInterface dialog, int which) {
        if (suppressNextResult) suppressNextResult = false;
        else this.finishWithResult();
    }

    /**
     * The messaging app gives no reliable sign of whether the user sent the text, so any return
     * from it is treated like a completed send.
     */
    private void onComposeResult(ActivityResult result) {
        if (suppressNextResult) suppressNextResult = false;
        else this.finishWithResult();
    }

    /**
     * A new fragment replaces the current one each time, so any input already typed into the form
     * is lost.
     */
    private void showMainFragment() {
        final Bundle args = new Bundle();
        args.putBoolean(getString(R.string.key_hide_ads_flag), hideAds);
        args.putInt(getString(R.string.key_module_color), accentColor);
        args.putInt(getString(R.string.key_module_theme), themeRes);
        args.putString(getString(R.string.key_channel_config), channelMode);

        Fragment frag = new PagoMovilFormFragment6();
        frag.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.instr_container, frag)
                .commit();
    }

    private void dialPhone() {
        intentLauncher.launch(new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.bng_phone_uri))));
    }

    /**
     * In a result mode this sets RESULT_OK with one flag extra and finishes. showMainFragment
     * still runs in every case; in normal mode it only resets the form for the next payment.
     */
    private void finishWithResult() {
        if (fromSuccessResult) {
            final Intent data = new Intent();
            data.putExtra(getString(R.string.key_task_success_flag), true);
            setResult(Activity.RESULT_OK, data);
            finish();
        } else if (fromFailureResult) {
            final Intent data = new Intent();
            data.putExtra(getString(R.string.key_task_failed_flag), true);
            setResult(Activity.RESULT_OK, data);
            finish();
        } else if (fromPendingResult) {
            final Intent data = new Intent();
            data.putExtra(getString(R.string.key_task_pending_flag), true);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        showMainFragment();
    }

    private void setupAds() {
        adContainer = findViewById(R.id.ad_container);
        // The AdView is created even when ads are hidden, so onPause, onResume and onDestroy
        // always have an object to call.
        adManager = new AdView(appContext);
        if (hideAds) adContainer.setVisibility(View.GONE);
        else {
            MobileAds.initialize(this);
            MobileAds.setRequestConfiguration(new com.google.android.gms.ads.RequestConfiguration.Builder()
                    .setTestDeviceIds(Collections.singletonList("ABCDEF012345"))
                    .build());
            // Posting to the container defers loading until the view is attached and laid out.
            adContainer.post(this::showAd);
        }
    }

    private void showClearDataDialog() {
        AppUtils.buildConfirmDialog(appContext, R.string.perm_required, R.string.dialog_clear_data)
                .setNegativeButton(R.string.not_now, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> this.onClearDataConfirm(dialog, which))
                .show();
    }

    private void showSendConfirmDialog() {
        // Shown after the records are stored; OK goes through onSendDialogConfirm, which may
        // finish the activity.
        AppUtils.buildConfirmDialog(appContext, R.string.operation_confirmation,
                R.string.operation_confirmation_no_resp)
                .setPositiveButton(R.string.ok, (dialog, which) -> this.onSendDialogConfirm(dialog, which))
                .show();
    }

    private void sendViaMessagingApp(String message) {
        AppUtils.hideKeyboard(this);
        // The recipient comes from the URI and the body from the extra; if launching throws, for
        // example when no app handles the intent, a toast is shown instead.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(getString(R.string.sms_uri_body, phoneNumber)));
        intent.putExtra(getString(R.string.sms_uri_query), message);
        try {
            intentLauncher.launch(intent, result -> this.onComposeResult((ActivityResult) result));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(appContext, R.string.error_opening_sms_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The drawer is closed after any item, and returning true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_item_info) {
            final Intent intent = new Intent(appContext, DetallesAfiliacionActivity.class);
            intent.putExtra(getString(R.string.key_task_detail_section), getString(R.string.tasks_update));
            intent.putExtra(getString(R.string.key_task_detail_content), getString(R.string.mercantil_ad_update_details));
            intent.putExtra(getString(R.string.key_hide_ads_flag), hideAds);
            intent.putExtra(getString(R.string.key_module_theme), themeRes);
            intentLauncher.launch(intent);
        } else if (itemId == R.id.menu_item_instructions) {
            this.openInstructions(true);
        } else if (itemId == R.id.menu_item_clear_data) {
            this.showClearDataDialog();
        } else if (itemId == R.id.menu_item_home) {
            this.showMainFragment();
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * While suppressNextResult is set, back does nothing at all. Only success mode attaches an
     * extra; failure and pending return without one.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else if (!suppressNextResult) {
            if (fromSuccessResult) {
                final Intent data = new Intent();
                data.putExtra(getString(R.string.key_task_success_flag), true);
                setResult(Activity.RESULT_OK, data);
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_activity_main);

        // Set before any fragment or instructions screen reads them.
        themeRes = R.style.mercantilTheme;
        accentColor = R.color.mercantilAccent;

        phoneNumber = getString(R.string.bng_number);

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            hideAds = extras.getBoolean(getString(R.string.key_hide_ads_flag), false);
            fromSuccessResult = extras.getBoolean(getString(R.string.key_task_success_flag), false);
            fromFailureResult = extras.getBoolean(getString(R.string.key_task_failed_flag), false);
            fromPendingResult = extras.getBoolean(getString(R.string.key_task_pending_flag), false);
        }
        final Toolbar toolbar = findViewById(R.id.module_toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);

        // In a result mode the drawer stays closed and its header links are never wired.
        if (fromSuccessResult || fromFailureResult || fromPendingResult)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        else {
            final NavigationView navigationView = findViewById(R.id.nav_view);
            final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawerLayout, toolbar, R.string.nav_drawer_toggle, R.string.nav_drawer_toggle) {
                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    AppUtils.hideKeyboard(BancoMercantilActivity.this);
                }
            };
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();
            navigationView.setNavigationItemSelectedListener(this);
            View headerView = navigationView.getHeaderView(0);
            final View website = headerView.findViewById(R.id.website);
            website.setOnClickListener(this::onWebsiteClick);
            final View phoneNumber = headerView.findViewById(R.id.phone_num);
            phoneNumber.setOnClickListener(this::onDialClick);
            final View twitterProfile = headerView.findViewById(R.id.twitter_profile);
            twitterProfile.setOnClickListener(this::onEmailClick);
        }

        // prefs must be assigned before openInstructions or the clear-data handler read it.
        prefs = this.getSharedPreferences(getString(R.string.account_extras), Context.MODE_PRIVATE);
        final SharedPreferences channelPrefs = getSharedPreferences(getString(R.string.module_extras),
                Context.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.module_id), getString(R.string.bng_code))));
        // Read before showMainFragment, which passes it to the form.
        channelMode = channelPrefs.getString(getString(R.string.key_channel_config),
                getString(R.string.delivery_option_app));

        setupAds();

        // "mer-ins" forces instructions and "mer-tel" opens the dialer; any other value is
        // ignored. The automatic instructions screen opens only when no task was given.
        String navTask = getIntent().getStringExtra(getString(R.string.key_task_new));
        if (navTask == null) navTask = "";
        switch (navTask) {
            case "mer-ins":
                this.openInstructions(true);
                break;
            case "mer-tel":
                this.dialPhone();
                break;
        }

        this.showMainFragment();
        if (navTask.isEmpty()) this.openInstructions(false);

        // The fragment just committed is replaced by one that also carries the result flags and
        // the recent task.
        if (extras != null && (fromSuccessResult || fromFailureResult || fromPendingResult)) {
            final String provider = extras.getString(getString(R.string.key_recent_task), "");
            // Only the text before the first ";" is checked, and it must be one of the
            // comma-separated supported_channels.
            final String idPrefix = provider.split(";")[0];
            if (Arrays.asList(getString(R.string.supported_channels).split(",")).contains(idPrefix)) {
                final Bundle bundle = new Bundle();
                bundle.putBoolean(getString(R.string.key_hide_ads_flag), hideAds);
                bundle.putInt(getString(R.string.key_module_color), accentColor);
                bundle.putInt(getString(R.string.key_module_theme), themeRes);
                bundle.putString(getString(R.string.key_channel_config), channelMode);
                bundle.putBoolean(getString(R.string.key_task_success_flag), fromSuccessResult);
                bundle.putBoolean(getString(R.string.key_task_failed_flag), fromFailureResult);
                bundle.putBoolean(getString(R.string.key_task_pending_flag), fromPendingResult);
                bundle.putString(getString(R.string.key_recent_task), extras.getString(getString(R.string.key_recent_task), ""));
                Fragment frag = new PagoMovilFormFragment6();
                frag.setArguments(bundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.instr_container, frag)
                        .commit();
            } else AppUtils.buildConfirmDialog(appContext, R.string.error, R.string.error_intent)
                    .setPositiveButton(R.string.ok, (dialog, which) -> this.onExitConfirm(dialog, which))
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.module_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (adManager != null)
            adManager.destroy();
        // The sent receiver is not unregistered here; it removes itself only when its broadcast
        // arrives.
        if (deliveredReceiver != null) unregisterReceiver(deliveredReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adManager != null)
            adManager.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adManager != null)
            adManager.resume();
    }

    @Override
    public void onItemsConfirmed(String[] parts, boolean suppressResult, boolean saveOnSuccess) {
        // All three fields are stored before sending because the receivers and dialog callbacks
        // read them later.
        payloadParts = parts;
        saveRecordOnSuccess = saveOnSuccess;
        suppressNextResult = suppressResult;
        if (channelMode.contentEquals(getString(R.string.delivery_option_app))) {
            sendViaMessagingApp(payloadParts[11]);
        } else {
            this.sendSms(payloadParts[11]);
        }
    }
}
