/*
 * Hosts a drawer-driven set of payment fragments, swapping one of five into a single container
 * according to the step held in currentStep. A fragment hands a filled form back through
 * onItemsSelected. The activity then sends formFields[7] either as an SMS to the configured number
 * or through an email intent, chosen by the session mode stored in preferences. SMS sending first
 * waits for the SEND_SMS runtime permission, then follows the sent and delivery broadcasts; a
 * delivered message records the operation and shows a confirmation dialog. When launched with one
 * of three caller flags, the drawer is locked, a prefilled form opens and the caller receives a
 * flagged RESULT_OK.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

import android.Manifest;
import android.annotation.SuppressLint;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

public class BancoBancaribeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ItemSelectionListener {

    protected final ActivityLauncher intentLauncher = ActivityLauncher.register(this);
    private final Context activityContext = this;
    private final BeneficiaryStore requestHandler = new BeneficiaryStore(this);
    private DrawerLayout drawerLayout;
    /**
     * Set from the launching extras. Any of the first three marks a caller-driven launch: it locks
     * the drawer, suppresses the automatic instructions and decides which boolean extra goes back
     * with the result. hasDetails hides the ads and is forwarded to every fragment and child
     * screen.
     */
    private boolean fromInsurance, fromCallback, fromTrack, hasDetails;
    /**
     * showFragment picks the fragment from getCount() (0 to 4), and onBackPressed uses isRoot() to
     * decide whether back leaves the activity or returns to step 0.
     */
    private RetryState currentStep;
    private SharedPreferences prefs;
    /**
     * smsNumber is both the SMS destination and the format argument of the mailto resource in
     * sendEmail.
     */
    private String sessionMode, smsNumber;
    private int themeRes, colorRes;
    /**
     * Kept from the last onItemsSelected call because the permission and delivery callbacks read
     * it later. Index 7 is the message text, index 8 is recorded after delivery, and indices 6, 0,
     * 1, 2 and 4 form the frequent entry.
     */
    private String[] formFields;
    private boolean sendOnSuccess;
    private FrameLayout adContainer;
    private com.google.android.gms.ads.AdView adView;
    /**
     * Holds only the delivery receiver, so that a later send or onDestroy can unregister it; the
     * sent receiver stays local to each send.
     */
    private BroadcastReceiver smsDeliveryReceiver;
    /**
     * registerForActivityResult must be called before the activity reaches STARTED, which a field
     * initializer guarantees. The callback resumes the pending send.
     */
    private final androidx.activity.result.ActivityResultLauncher<String> smsPermissionLauncher =
            registerForActivityResult(
                    new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
                    isGranted -> onSmsPermissionResult(isGranted));

    /**
     * Without SEND_SMS, an explanation dialog is shown and its submit button requests the
     * permission. A grant re-enters this method with formFields[7], so the message is sent on the
     * second pass.
     */
    private void sendSms(String message) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(activityContext, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            AppUtils.hideKeyboard(this);
            AppUtils.buildConfirmDialog(activityContext, R.string.help, R.string.send_sms_msg)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.submit, (dialog, which) -> requestSmsPermission(dialog, which))
                    .show();
        } else {
            // The two request codes keep the sent and delivery PendingIntents distinct.
            // FLAG_UPDATE_CURRENT reuses an existing intent for the same code, and FLAG_IMMUTABLE
            // supplies the mutability flag that apps targeting Android 12 or later must set.
            int sentRequestCode = 100;
            int deliveryRequestCode = 200;
            Intent sentIntent = new Intent("SMS_SENT_ACTION"),
                    deliveryIntent = new Intent("SMS_DELIVERED_ACTION");

            PendingIntent sentPI = PendingIntent.getBroadcast(activityContext, sentRequestCode, sentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE),
                    deliveryPI = PendingIntent.getBroadcast(activityContext, deliveryRequestCode, deliveryIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Unregisters itself on the first broadcast, so each send registers a fresh receiver.
            // RESULT_OK stays silent because success is reported by the delivery receiver.
            // Radio-off and no-service share one message, and any unlisted code gets the generic
            // failure toast.
            BroadcastReceiver sentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    unregisterReceiver(this);
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(context, R.string.sms_no_service, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                            Toast.makeText(context, R.string.sms_short_code_not_allowed, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                            Toast.makeText(context, R.string.sms_short_code_never_allowed, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.sms_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            };

            // Clears smsDeliveryReceiver after unregistering itself so that neither the next send
            // nor onDestroy unregisters it again. Any exception from the store calls or the dialog
            // is caught and reported as a failed operation instead of crashing the broadcast.
            BroadcastReceiver deliveryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    unregisterReceiver(this);
                    smsDeliveryReceiver = null;
                    try {
                        if (getResultCode() == Activity.RESULT_OK) {
                            // saving to frequent
                            if (sendOnSuccess)
                                requestHandler.saveFrecuente(new String[]{formFields[6],
                                        formFields[0], formFields[1], formFields[2], formFields[4]});
                            // Runs on every successful delivery, whether or not the frequent entry
                            // was saved; the result dialog follows only if both store calls
                            // succeed.
                            requestHandler.insertRegistro(formFields[8]);
                            showResultDialog();
                        } else
                            Toast.makeText(context, R.string.sms_failed, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            };

            registerReceiver(sentReceiver, new IntentFilter("SMS_SENT_ACTION"));

            // Only one delivery receiver listens at a time, so an earlier send still awaiting
            // delivery loses its handler once a new send starts.
            if (smsDeliveryReceiver != null)
                unregisterReceiver(smsDeliveryReceiver);
            registerReceiver(smsDeliveryReceiver = deliveryReceiver, new IntentFilter("SMS_DELIVERED_ACTION"));

            SmsManager sms = SmsManager.getDefault();
            // A null service-center address makes SmsManager use the device default; the message
            // goes out as a single part.
            sms.sendTextMessage(smsNumber, null, message, sentPI, deliveryPI);
        }
    }

    /**
     * forceOpen comes from the menu or the "banc-ins" launch. Otherwise the screen opens only when
     * the preference is on (true by default) and the launch is not caller-driven. Both the
     * preference key's resource id and its current value are passed, letting the instructions
     * screen show and change the setting.
     */
    private void openInstructions(boolean forceOpen) {
        if (forceOpen || (prefs.getBoolean(getString(R.string.bancaribe_show_instr), true) && !fromInsurance
                && !fromCallback && !fromTrack)) {
            Intent instIntent = new Intent(activityContext, InstruccionesActivity.class);
            instIntent.putExtra(getString(R.string.has_details), hasDetails);
            instIntent.putExtra(getString(R.string.order_id), R.string.images_order);
            instIntent.putExtra(getString(R.string.theme), themeRes);
            instIntent.putExtra(getString(R.string.accent), colorRes);
            instIntent.putExtra(getString(R.string.show_instr), R.string.bancaribe_show_instr);
            instIntent.putExtra(getString(R.string.show_instr_checked),
                    prefs.getBoolean(getString(R.string.bancaribe_show_instr), true));
            intentLauncher.launch(instIntent);
        }
    }

    /**
     * Only reached from the dialog's positive button; the dialog and button arguments are ignored.
     */
    private void requestSmsPermission(DialogInterface dialog, int which) {
        smsPermissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    /**
     * A denial only shows a toast, and formFields stays set, so a later grant from the next send
     * reuses the newest fields.
     */
    private void onSmsPermissionResult(Boolean isGranted) {
        if (isGranted) {
            sendSms(formFields[7]);
        } else
            Toast.makeText(activityContext, R.string.permission_denied, Toast.LENGTH_SHORT).show();
    }

    /**
     * This and the next two handlers adapt the header click listeners to the helper calls; the
     * View argument is unused.
     */
    private void openWebsite(View v) {
        AppUtils.openLink(activityContext, Uri.parse(getString(R.string.bancaribe_home)), colorRes);
    }

    private void callSupport(View v) {
        dialNumber();
    }

    private void openSupportLink(View v) {
        AppUtils.openTwitterProfile(activityContext, R.string.bancaribe_twitter, colorRes);
    }

    /**
     * Positive action of the dialog shown when the referrer's first field is not an accepted id;
     * it finishes without setting a result.
     */
    private void closeActivity(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Posted from initAds, so it runs on a later main-thread turn after onCreate returns and the
     * container is in the window.
     */
    private void showOverlay() {
        AppUtils.loadBannerAd(activityContext, getWindowManager(), adContainer, adView,
                (R.string.banner_ad_id));
    }

    /**
     * Removing the show-instructions key brings back its default of true, so the following
     * openInstructions(false) opens the screen unless the launch was caller-driven. The view also
     * returns to step 0.
     */
    private void resetSession(DialogInterface dialog, int which) {
        prefs.edit().remove(getString(R.string.bancaribe_id))
                .remove(getString(R.string.bancaribe_ref))
                .remove(getString(R.string.bancaribe_account))
                .remove(getString(R.string.bancaribe_show_instr)).apply();
        currentStep = new RetryState(true, 0, false);
        showFragment(currentStep);
        openInstructions(false);
        Toast.makeText(activityContext, R.string.bancaribe_cleared, Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Both the result dialog and the email return route into finishWithResult.
     */
    private void onRetryClick(DialogInterface dialog, int which) {
        finishWithResult();
    }

    private void onPermissionResult(androidx.activity.result.ActivityResult result) {
        finishWithResult();
    }

    /**
     * Every branch builds a new fragment with the same shared bundle and replaces the container
     * without adding to the back stack, so back navigation is handled through currentStep.
     * Example: nav_transf stores count 3, which shows TransferFragment. A count outside 0 to 4
     * leaves the current fragment in place.
     */
    private void showFragment(RetryState step) {
        AppUtils.hideKeyboard(this);
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putBoolean(getString(R.string.has_details), hasDetails);
        fragmentBundle.putInt(getString(R.string.accent), colorRes);
        fragmentBundle.putInt(getString(R.string.theme), themeRes);

        fragmentBundle.putString(getString(R.string.session_mode), sessionMode);
        Fragment destinoFragment = null;
        switch (step.getCount()) {
            case 0:
                destinoFragment = new PagoMovilFormFragment9();
                destinoFragment.setArguments(fragmentBundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, destinoFragment).commit();
                break;
            case 1:
                destinoFragment = new SavedAccountFragment();
                destinoFragment.setArguments(fragmentBundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, destinoFragment).commit();
                break;
            case 2:
                destinoFragment = new PaymentFormFragment10();
                destinoFragment.setArguments(fragmentBundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, destinoFragment).commit();
                break;
            case 3:
                destinoFragment = new TransferFragment();
                destinoFragment.setArguments(fragmentBundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, destinoFragment).commit();
                break;
            case 4:
                destinoFragment = new PaymentFormFragment9();
                destinoFragment.setArguments(fragmentBundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, destinoFragment).commit();
                break;
            default:
                break;
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so it needs no CALL_PHONE
     * permission.
     */
    private void dialNumber() {
        intentLauncher.launch(new Intent(Intent.ACTION_DIAL,
                Uri.parse(getString(R.string.bancaribe_dialing_number))));
    }

    /**
     * Checks the flags in the order insurance, callback, track, and the first one set picks the
     * boolean extra returned with RESULT_OK. The current step is then redisplayed with a new
     * fragment instance on every path.
     */
    private void finishWithResult() {
        if (fromInsurance) {
            Intent insuranceDataIntent = new Intent();
            insuranceDataIntent.putExtra(getString(R.string.bancaribe_business), true);
            setResult(Activity.RESULT_OK, insuranceDataIntent);
            finish();
        } else if (fromCallback) {
            Intent insuranceDataIntent = new Intent();
            insuranceDataIntent.putExtra(getString(R.string.confirm_callback), true);
            setResult(Activity.RESULT_OK, insuranceDataIntent);
            finish();
        } else if (fromTrack) {
            Intent insuranceDataIntent = new Intent();
            insuranceDataIntent.putExtra(getString(R.string.track), true);
            setResult(Activity.RESULT_OK, insuranceDataIntent);
            finish();
        }
        showFragment(currentStep);
    }

    /**
     * adView is created even when hasDetails hides the container, so the lifecycle methods always
     * find a non-null view. In that case MobileAds is never initialized and no banner is
     * requested.
     */
    private void initAds() {
        adContainer = (findViewById(R.id.ad_container));
        adView = new com.google.android.gms.ads.AdView(activityContext);
        if (hasDetails)
            adContainer.setVisibility(View.GONE);
        else {
            MobileAds.initialize(this);
            com.google.android.gms.ads.RequestConfiguration requestConfiguration = new com.google.android.gms.ads.RequestConfiguration.Builder()
                    .setTestDeviceIds(Collections.singletonList("ABCDEF012345"))
                    .build();
            MobileAds.setRequestConfiguration(requestConfiguration);
            adContainer.post(() -> showOverlay());
        }
    }

    private void showResetDialog() {
        AppUtils.buildConfirmDialog(activityContext, R.string.help, R.string.delete_data)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.erase, (dialog, which) -> resetSession(dialog, which))
                .show();
    }

    /**
     * Shown after a delivered SMS; its only button goes through finishWithResult.
     */
    private void showResultDialog() {
        AppUtils.buildConfirmDialog(activityContext, R.string.send_details,
                R.string.confirm_send_msg)
                .setPositiveButton(R.string.check,
                        (dialog, which) -> onRetryClick(dialog, which)).show();
    }

    /**
     * The mailto URI is built by formatting the resource with smsNumber, and the message goes
     * under the extra key named by the resource. Any exception from launching, such as no matching
     * app, becomes an error toast. The result callback runs finishWithResult whatever the outcome.
     */
    private void sendEmail(String message) {
        AppUtils.hideKeyboard(this);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse(getString(R.string.mailto, smsNumber)));
        emailIntent.putExtra(getString(R.string.email_placeholder), message);
        try {
            intentLauncher.launch(emailIntent,
                    result -> onPermissionResult((androidx.activity.result.ActivityResult) result));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activityContext, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The fields are stored before either send path because both continue asynchronously. Example:
     * when the configured mode equals the link-platform mode, which is also the default if none is
     * stored, the message goes by email; any other mode sends an SMS.
     */
    @Override
    public void onItemsSelected(String[] params, boolean sendOnSuccess) {
        formFields = params;
        this.sendOnSuccess = sendOnSuccess;

        if (sessionMode.contentEquals(getString(R.string.session_link_platform_mode)))
            sendEmail(formFields[7]);
        else
            sendSms(formFields[7]);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Items not listed only close the drawer. Returning true marks the item as selected.
        switch (item.getItemId()) {
            case R.id.nav_about:
                Intent detailsIntent = new Intent(activityContext, DetallesAfiliacionActivity.class);

                detailsIntent.putExtra(getString(R.string.subtitle_placeholder),
                        getString(R.string.what_if_msg));
                detailsIntent.putExtra(getString(R.string.bancaribe_desc), getString(R.string.bancaribe_whatif));

                detailsIntent.putExtra(getString(R.string.has_details), hasDetails);
                detailsIntent.putExtra(getString(R.string.theme), themeRes);
                intentLauncher.launch(detailsIntent);
                break;
            case R.id.nav_intructions:
                openInstructions(true);
                break;
            case R.id.nav_reset_data:
                showResetDialog();
                break;
            case R.id.nav_reqpm:
                currentStep = new RetryState(true, 0, false);
                showFragment(currentStep);
                break;
            case R.id.nav_pay:
                currentStep = new RetryState(false, 1, false);
                showFragment(currentStep);
                break;
            case R.id.nav_credit_payment:
                currentStep = new RetryState(false, 2, false);
                showFragment(currentStep);
                break;
            case R.id.nav_transf:
                currentStep = new RetryState(false, 3, false);
                showFragment(currentStep);
                break;
            case R.id.nav_prepaid:
                currentStep = new RetryState(false, 4, false);
                showFragment(currentStep);
                break;
        }
        // Runs for every item, including showResetDialog and openInstructions, which open their
        // own UI on top.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * An open drawer closes first. A non-root step falls back to step 0. At the root, only the
     * insurance flag sets a result before the default back behavior finishes the activity.
     */
    @Override
    public void onBackPressed() {
        final int drawerId = Gravity.START;
        if (drawerLayout.isDrawerOpen(drawerId))
            drawerLayout.closeDrawer(drawerId);
        else {
            if (currentStep.isRoot()) {
                if (fromInsurance) {
                    Intent insuranceDataIntent = new Intent();
                    insuranceDataIntent.putExtra(getString(R.string.bancaribe_business), true);
                    setResult(Activity.RESULT_OK, insuranceDataIntent);
                }
                super.onBackPressed();
            } else {
                currentStep = new RetryState(true, 0, false);
                showFragment(currentStep);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banco_bancaribe);

        // The theme and accent resource ids are passed by id to every fragment and child activity,
        // not resolved here.
        themeRes = R.style.AppTheme_NoActionBar_Bancaribe;
        colorRes = R.color.primaryBancaribe;
        smsNumber = getString(R.string.bancaribe_sms_number);
        Bundle conditionalBundle = getIntent().getExtras();

        // Without extras, all four flags keep their default false, so the launch behaves as a
        // normal drawer session.
        if (conditionalBundle != null) {
            hasDetails = conditionalBundle.getBoolean(getString(R.string.has_details), false);
            fromInsurance = conditionalBundle.getBoolean(getString(R.string.bancaribe_business), false);
            fromCallback = conditionalBundle.getBoolean(getString(R.string.confirm_callback), false);
            fromTrack = conditionalBundle.getBoolean(getString(R.string.track), false);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);

        // Caller-driven launches lock the drawer closed and skip the navigation and header wiring,
        // so none of the menu items or header links can be reached.
        if (fromInsurance || fromCallback || fromTrack) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            NavigationView navigationView = findViewById(R.id.nav_view);
            androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                    this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                    R.string.navigation_drawer_open) {
                // Hides the soft keyboard on any drawer state change, so it never covers the
                // drawer while it opens.
                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    AppUtils.hideKeyboard(BancoBancaribeActivity.this);
                }
            };
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();
            navigationView.setNavigationItemSelectedListener(this);
            View navigationHeaderView = navigationView.getHeaderView(0);
            navigationHeaderView.findViewById(R.id.link_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebsite(v);
                }
            });
            navigationHeaderView.findViewById(R.id.dial_number_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callSupport(v);
                }
            });
            navigationHeaderView.findViewById(R.id.support_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSupportLink(v);
                }
            });
        }

        prefs = getSharedPreferences(getString(R.string.app_prefs), Context.MODE_PRIVATE);
        SharedPreferences configPrefs = getSharedPreferences(getString(R.string.config_prefs),
                Context.MODE_PRIVATE);
        // Uses the stored full-version value, or the false-value string when none is stored, as
        // the Crashlytics user id.
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.full_version),
                getString(R.string.false_value))));
        // Must be read before showFragment because every fragment bundle carries sessionMode.
        sessionMode = configPrefs.getString(getString(R.string.session_mode),
                getString(R.string.session_link_platform_mode));
        initAds();

        // A null extra becomes empty. Empty, "banc-ins" and "banc-tel" all use step 0, adding
        // automatic instructions, forced instructions or the dialer respectively. "banc-cs",
        // "banc-trap", "banc-trat" and "banc-trao" go to steps 1 to 4.
        String idToLaunch = getIntent().getStringExtra(getString(R.string.to_launch));
        idToLaunch = idToLaunch == null ? "" : idToLaunch;
        if (idToLaunch.isEmpty()) {
            currentStep = new RetryState(true, 0, false);
        } else if (idToLaunch.equals("banc-ins")) {
            currentStep = new RetryState(true, 0, false);
            openInstructions(true);
        } else if (idToLaunch.equals("banc-tel")) {
            currentStep = new RetryState(true, 0, false);
            dialNumber();
        } else if (idToLaunch.equals("banc-cs")) {
            currentStep = new RetryState(false, 1, false);
        } else if (idToLaunch.equals("banc-trap")) {
            currentStep = new RetryState(false, 2, false);
        } else if (idToLaunch.equals("banc-trat")) {
            currentStep = new RetryState(false, 3, false);
        } else if (idToLaunch.equals("banc-trao")) {
            currentStep = new RetryState(false, 4, false);
        }
        showFragment(currentStep);
        if (idToLaunch.isEmpty()) openInstructions(false);

        // When launched by another screen, open the payment form prefilled with the referrer data
        if (conditionalBundle != null && (fromInsurance || fromCallback || fromTrack)) {
            String conditionalData = conditionalBundle.getString(getString(R.string.referrer_placeholder), "");
            // split(";") always yields at least one element, so params[0] exists. For example,
            // "a;b" gives ["a","b"] and an empty string gives [""].
            String[] params = conditionalData.split(";");
            // The first field must be one of the comma-separated referrer_pay_ids, so an empty
            // referrer does not open the form.
            if (Arrays.asList(getString(R.string.referrer_pay_ids).split(",")).contains(params[0])) {
                // Builds the same arguments as showFragment plus the three caller flags and the
                // raw referrer string, so the form can prefill itself and knows which caller
                // started it. It replaces the fragment that showFragment just committed.
                Fragment destinoFragment = null;
                Bundle arguments = new Bundle();
                arguments.putBoolean(getString(R.string.has_details), hasDetails);
                arguments.putInt(getString(R.string.accent), colorRes);
                arguments.putInt(getString(R.string.theme), themeRes);
                arguments.putString(getString(R.string.session_mode), sessionMode);

                arguments.putBoolean(getString(R.string.bancaribe_business), fromInsurance);
                arguments.putBoolean(getString(R.string.confirm_callback), fromCallback);
                arguments.putBoolean(getString(R.string.track), fromTrack);
                arguments.putString(getString(R.string.referrer_placeholder),
                        conditionalBundle.getString(getString(R.string.referrer_placeholder),
                                ""));
                destinoFragment = new PagoMovilFormFragment9();
                destinoFragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, destinoFragment).commit();
            } else
                AppUtils.buildConfirmDialog(activityContext, R.string.error_title, R.string.no_pagomovil)
                        .setPositiveButton(R.string.check,
                                (dialog, which) -> closeActivity(dialog, which)).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible in the toolbar.
        getMenuInflater().inflate(R.menu.bancaribe, menu);
        return true;
    }

    /**
     * Unregisters a delivery receiver still waiting for a broadcast so it does not outlive the
     * activity, and releases the banner view.
     */
    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        if (smsDeliveryReceiver != null)
            unregisterReceiver(smsDeliveryReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pairs with onResume so the banner's refresh stops while the activity is not in the
        // foreground.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }
}
