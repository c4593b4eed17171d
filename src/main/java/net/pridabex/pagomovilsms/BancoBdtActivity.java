/*
 * An Android screen that sends request texts to a bank's SMS number and can return a flag to the
 * activity that launched it. onCreate reads the caller's extras and preferences, sets up the
 * toolbar, the drawer (not in result mode) and ads, acts on an optional "source" extra, and shows
 * PaymentFormFragment11. Drawer items, dialogs and the fragment (through onItemsSelected) all put
 * the text in messageParts[8] and a record label in messageParts[9]. They then either send it
 * directly with SmsManager, tracked by a pair of broadcast receivers, or hand it to an SMS app.
 * After delivery or the SMS app's return, finishWithResult reports the first return flag that is
 * set.
 */
package net.pridabex.pagomovilsms;

import static android.widget.Toast.LENGTH_LONG;
import static android.widget.Toast.LENGTH_SHORT;

import app.host.ItemSelectionListener;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.RequestConfiguration;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

public class BancoBdtActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, ItemSelectionListener {

    /**
     * Read from the launch extras; when true, setupAds hides the ad container. It is also
     * forwarded to every fragment and activity this screen starts.
     */
    private boolean isAffiliated;

    // View Bindings
    private DrawerLayout drawerLayout;
    /**
     * Bound in setupAds, not in the view-binding block of onCreate.
     */
    private FrameLayout adContainer;

    // Ads
    private AdView adView;

    // Activity Result API
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);

    // Other Fields
    private final Context context = this;
    /**
     * Built at field initialization with this activity; the delivery receiver and the SMS-app
     * option handlers write to it.
     */
    private final BeneficiaryStore history = new BeneficiaryStore(this);
    private SharedPreferences prefs;
    /**
     * Loaded from resources in onCreate; used both as the direct-send destination and inside the
     * SMS app URI.
     */
    private String smsNumber;
    /**
     * Read from the bank preferences, defaulting to the bdt_visa_dc string. When it equals that
     * string, every send path opens an SMS app instead of sending directly.
     */
    private String productType;
    /**
     * Slot 8 holds the text to send and slot 9 the record label; slots 0, 1, 2, 4 and 7 make up
     * the frequent entry. onItemsSelected replaces the whole array with the fragment's, so that
     * array needs at least ten slots. The option handlers only overwrite slots 8 and 9 of
     * whichever array is current.
     */
    private String[] messageParts = new String[10];
    private int themeId;
    private int accentColor;
    /**
     * Result-mode flags from the launch extras. finishWithResult checks loan, then card, then
     * savings, so only the first true one is reported.
     */
    private boolean returnsLoan = false;
    private boolean returnsCard = false;
    private boolean returnsSavings = false;
    /**
     * Set only by onItemsSelected; the option handlers leave it as it is. When true, a delivered
     * message also saves a frequent entry.
     */
    private boolean sendEnabled = false;
    /**
     * Each field is null whenever its receiver is not registered; both the receivers and
     * unregisterSmsReceivers rely on this.
     */
    private BroadcastReceiver sentReceiver;
    private BroadcastReceiver deliveredReceiver;

    // Permission Request Launcher
    private final ActivityResultLauncher<String> permissionRequest =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), this::onPermissionResult);


    //region Options Handlers


    private void openSmsApp(@NonNull String _message) {
        // The URI is the at_sms_scheme format filled with smsNumber, and the text goes under the
        // at_sms_body extra key.
        final Intent _intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse(getString(R.string.at_sms_scheme, smsNumber)))
                .putExtra(getString(R.string.at_sms_body), _message);
        AppUtils.hideKeyboard(this);
        try {
            // Going through the launcher means that returning from the SMS app calls onEmailResult
            // and so finishWithResult. If no app handles the intent, the exception is caught and a
            // toast is shown.
            launcher.launch(_intent, this::onEmailResult);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.toast_fail_no_email, LENGTH_SHORT).show();
        }
    }

    /**
     * Without SEND_SMS it only shows a prompt; a later grant resends messageParts[8], not the
     * argument, so callers must store the text there first.
     */
    private void sendSms(@NonNull String _message) {
        // Check if permission has been granted to send SMS messages
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            // Hides the keyboard so the permission prompt is not partly covered.
            AppUtils.hideKeyboard(this);
            AppUtils.buildConfirmDialog(context, R.string.alert_title, R.string.alert_needed_permission)
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.button_ok,
                            (dialog,
                             which) -> {
                                requestSmsPermission(dialog, which);
                            })
                    .show();
        } else {

            // Request codes 100 and 200 keep the sent and delivered PendingIntents separate,
            // because their actions differ and a single code must not merge them. FLAG_IMMUTABLE
            // is required for newer Android targets.
            final PendingIntent _sentPI = PendingIntent.getBroadcast(
                    context, 100,
                    new Intent("SMS_SENT_ACTION"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            final PendingIntent _deliveredPI = PendingIntent.getBroadcast(
                    context, 200,
                    new Intent("SMS_DELIVERED_ACTION"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // A new pair of receivers is registered on every direct send, replacing any earlier
            // pair. The sent receiver stays
            // silent on RESULT_OK because success is handled by the delivery receiver.
            unregisterSmsReceivers();
            registerReceiver(sentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each receiver removes itself after its first broadcast and clears its field,
                    // so unregisterSmsReceivers will not unregister it a second time, which would
                    // throw.
                    unregisterReceiver(this);
                    sentReceiver = null;
                    // RESULT_OK is deliberately empty here; radio-off and no-service share one
                    // toast, and any other code shows the generic failure.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(context, R.string.toast_no_service, LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                            Toast.makeText(context, R.string.toast_short_code_not_allowed,
                                    LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                            Toast.makeText(context, R.string.toast_short_code_never_allowed,
                                    LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.toast_generic_failure,
                                    LENGTH_SHORT).show();
                            break;
                    }
                }
            }, new IntentFilter("SMS_SENT_ACTION"));

            registerReceiver(deliveredReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    unregisterReceiver(this);
                    deliveredReceiver = null;
                    try {
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                // The frequent entry is built in the order 7, 0, 1, 2, 4 from
                                // messageParts as it stands when the delivery report arrives.
                                if (sendEnabled) {
                                    history.saveFrecuente(new String[]{
                                            messageParts[7],
                                            messageParts[0],
                                            messageParts[1],
                                            messageParts[2],
                                            messageParts[4]});
                                }
                                // For direct sends the record is written only after a successful
                                // delivery report; the SMS-app option handlers write theirs before
                                // launching.
                                history.insertRegistro(messageParts[9]);
                                // The alert's only button leads to finishWithResult.
                                showSaleAlert();
                                break;
                            default:
                                Toast.makeText(context, R.string.toast_generic_failure,
                                        LENGTH_SHORT).show();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.toast_record_error, LENGTH_SHORT).show();
                    }
                }
            }, new IntentFilter("SMS_DELIVERED_ACTION"));
            // The message is sent only after both receivers are registered, so neither report can
            // arrive before a receiver is listening.
            SmsManager.getDefault().sendTextMessage(smsNumber, null, _message, _sentPI,
                    _deliveredPI);
        }
    }

    /**
     * && binds tighter than ||, so a forced display skips every other check. Otherwise the intro
     * shows only while the preference is true (true when absent) and no return flag is set.
     * Example: forced false, preference true, returnsCard true gives no intro.
     */
    private void showInstructions(boolean isForcedDisplay) {
        if (isForcedDisplay ||
                prefs.getBoolean(getString(R.string.key_prefs_intro_bdt), true) &&
                        !returnsLoan && !returnsCard && !returnsSavings) {
            // The preference key is passed as a resource id along with its current value, next to
            // the theme, accent and affiliation.
            final Intent _intent = new Intent(context, InstruccionesActivity.class)
                    .putExtra(getString(R.string.affiliation_status), isAffiliated)
                    .putExtra(getString(R.string.message_title), R.string.title_how_to_use_bdt)
                    .putExtra(getString(R.string.theme_resource), themeId)
                    .putExtra(getString(R.string.accent_resource), accentColor)
                    .putExtra(getString(R.string.preference_key), R.string.key_prefs_intro_bdt)
                    .putExtra(getString(R.string.preference_value),
                            prefs.getBoolean(getString(R.string.key_prefs_intro_bdt), true));
            launcher.launch(_intent);
        }
    }

    /**
     * The dialog parameters are unused; the signature only matches
     * DialogInterface.OnClickListener.
     */
    private void requestSmsPermission(DialogInterface dialog, int which) {
        permissionRequest.launch(Manifest.permission.SEND_SMS);
    }

    /**
     * On a grant, sendSms runs again with the stored text and now passes the permission check.
     */
    private void onPermissionResult(@NonNull Boolean _isGranted) {
        if (_isGranted) {
            sendSms(messageParts[8]);
        } else {
            Toast.makeText(context, R.string.toast_no_sms_permission, LENGTH_SHORT).show();
        }
    }

    /**
     * This and the next two handlers take a View so they can be used as click listeners on the
     * drawer header.
     */
    private void openWebLink(View view) {
        final Uri _uri = Uri.parse(getString(R.string.at_bdt_url));
        AppUtils.openLink(context, _uri, accentColor);
    }

    private void onDialClicked(View view) {
        dialSupport();
    }

    private void openMailLink(View view) {
        AppUtils.openUriRes(context, R.string.bdt_support_email, accentColor);
    }


    //endregion


    //region Custom Methods


    private void closeActivity(DialogInterface dialog, int which) {
        // Dialog-listener signature; it finishes without setting any result.
        finish();
    }

    /**
     * Called before each new pair is registered and in onDestroy, so at most one pair is ever
     * live.
     */
    private void unregisterSmsReceivers() {
        if (sentReceiver != null) {
            unregisterReceiver(sentReceiver);
            sentReceiver = null;
        }
        if (deliveredReceiver != null) {
            unregisterReceiver(deliveredReceiver);
            deliveredReceiver = null;
        }
    }

    /**
     * Posted from setupAds, so it runs on a later main-thread turn, after onCreate has returned.
     */
    private void showBannerAd() {
        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adView, R.string.ad_unit_id_banner);
    }

    /**
     * Removing the key makes getBoolean fall back to true, so the following
     * showInstructions(false) shows the intro again unless a return flag is set.
     */
    private void resetAndReload(DialogInterface dialog, int which) {
        prefs.edit().remove(getString(R.string.key_prefs_intro_bdt)).apply();
        showContentFragment();
        showInstructions(false);
        Toast.makeText(context, R.string.preferences_reset, LENGTH_LONG).show();
    }

    /**
     * The Email variants of the three options insert their record at once and hand the text to an
     * SMS app. The Sms variants below only set the text and label and send directly, leaving the
     * record to the delivery receiver.
     */
    private void confirmFirstOptionEmail(DialogInterface dialog, int which) {
        messageParts[8] = getString(R.string.at_sms_body_ndt);
        messageParts[9] = getString(R.string.txt_tx_ndt_at);
        history.insertRegistro(messageParts[9]);
        openSmsApp(messageParts[8]);
    }

    /**
     * Stores the text in slot 8 before sendSms, so the permission-grant path can resend it.
     */
    private void confirmFirstOptionSms(DialogInterface dialog, int which) {
        messageParts[8] = getString(R.string.at_sms_body_ndt);
        messageParts[9] = getString(R.string.txt_tx_ndt);
        sendSms(messageParts[8]);
    }

    private void confirmSecondOptionEmail(DialogInterface dialog, int which) {
        messageParts[8] = getString(R.string.at_sms_body_bdt_sc);
        messageParts[9] = getString(R.string.txt_tx_bdt_sc_at);
        history.insertRegistro(messageParts[9]);
        openSmsApp(messageParts[8]);
    }

    private void confirmSecondOptionSms(DialogInterface dialog, int which) {
        messageParts[8] = getString(R.string.at_sms_body_bdt_sc);
        messageParts[9] = getString(R.string.txt_tx_bdt_sc);
        sendSms(messageParts[8]);
    }

    private void confirmThirdOptionEmail(DialogInterface dialog, int which) {
        messageParts[8] = getString(R.string.at_sms_body_bdt_sme);
        messageParts[9] = getString(R.string.txt_tx_bdt_sme_at);
        history.insertRegistro(messageParts[9]);
        openSmsApp(messageParts[8]);
    }

    private void confirmThirdOptionSms(DialogInterface dialog, int which) {
        messageParts[8] = getString(R.string.at_sms_body_bdt_sme);
        messageParts[9] = getString(R.string.txt_tx_bdt_sme);
        sendSms(messageParts[8]);
    }

    /**
     * Dialog-listener adapter used by the sale alert.
     */
    private void finishAfterAlert(DialogInterface dialog, int which) {
        finishWithResult();
    }

    /**
     * The first true flag gives RESULT_OK with that flag's extra set to true, and then finish.
     * With no flag set the activity stays open.
     */
    private void finishWithResult() {
        if (returnsLoan) {
            final Intent _intent = new Intent();
            _intent.putExtra(getString(R.string.bdtrx_loan), true);
            setResult(RESULT_OK, _intent);
            finish();
        } else if (returnsCard) {
            final Intent _intent = new Intent();
            _intent.putExtra(getString(R.string.bdtrx_card), true);
            setResult(RESULT_OK, _intent);
            finish();
        } else if (returnsSavings) {
            final Intent _intent = new Intent();
            _intent.putExtra(getString(R.string.bdtrx_saving), true);
            setResult(RESULT_OK, _intent);
            finish();
        }
        // Runs in every case, so the form is replaced by a fresh fragment with the default
        // arguments.
        showContentFragment();
    }

    /**
     * The SMS app's result code is ignored; any return counts as done.
     */
    private void onEmailResult(ActivityResult _result) {
        finishWithResult();
    }


    //endregion


    //region Fragments


    private void showContentFragment() {
        // Unlike the result-mode bundle in onCreate, this one carries no return flags and no data
        // string.
        final Bundle _fragmentBundle = new Bundle();
        _fragmentBundle.putBoolean(getString(R.string.affiliation_status), isAffiliated);
        _fragmentBundle.putInt(getString(R.string.accent_resource), accentColor);
        _fragmentBundle.putInt(getString(R.string.theme_resource), themeId);
        _fragmentBundle.putString(getString(R.string.bdt_sc_card_info), productType);
        Fragment contentFragment = new PaymentFormFragment11();
        contentFragment.setArguments(_fragmentBundle);
        // replace drops whatever fragment is in layout_content_main, so each call starts a new
        // form.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.layout_content_main, contentFragment)
                .commit();
    }


    //endregion


    //region Overridden Methods


    @SuppressLint("WrongConstant")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The three option items first rebuild the form and then open their confirmation dialog.
        final int id = item.getItemId();
        if (id == R.id.menu_welcome) {
            final Intent _intent = new Intent(context, DetallesAfiliacionActivity.class)
                    .putExtra(getString(R.string.extra_title), getString(R.string.welcome_title))
                    .putExtra(getString(R.string.message_body),
                            getString(R.string.welcome_message))
                    .putExtra(getString(R.string.affiliation_status), isAffiliated)
                    .putExtra(getString(R.string.theme_resource), themeId);
            launcher.launch(_intent); // Use the launcher to start the activity
        } else if (id == R.id.bdt_instructions) {
            showInstructions(true);
        } else if (id == R.id.reset_preferences) {
            showResetDialog();
        } else if (id == R.id.bdt_content) {
            showContentFragment();
        } else if (id == R.id.bdt_sc) {
            showContentFragment();
            showBdtScDialog();
        } else if (id == R.id.ndt_sa) {
            showContentFragment();
            showNdtSaDialog();
        } else if (id == R.id.bdt_sme) {
            showContentFragment();
            showSmeDialog();
        }
        // The drawer closes for every item, and true marks the item as handled.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // Only the loan flag sets a result on back; the card and savings flags leave the
            // default result.
            if (returnsLoan) {
                final Intent _intent = new Intent();
                _intent.putExtra(getString(R.string.bdtrx_loan), true);
                setResult(RESULT_OK, _intent);
            }
            super.onBackPressed();
        }
    }

    @SuppressLint({"InflateParams", "WrongConstant", "NonConstantResourceId"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_content);

        // Initialize fields and bind views
        themeId = R.style.Activity_Theme;
        // Holds a color resource id, not a color value.
        accentColor = R.color.red_400;
        smsNumber = getString(R.string.bdt_sms_number);

        // Get intent extras if available
        final Bundle _bundle = getIntent().getExtras();
        // With no extras, the affiliation and all three return flags stay false.
        if (_bundle != null) {
            isAffiliated =
                    _bundle.getBoolean(getString(R.string.affiliation_status), false);
            returnsLoan = _bundle.getBoolean(getString(R.string.bdtrx_loan), false);
            returnsCard = _bundle.getBoolean(getString(R.string.bdtrx_card), false);
            returnsSavings = _bundle.getBoolean(getString(R.string.bdtrx_saving), false);
        }

        // Set up toolbar
        final Toolbar _toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);

        drawerLayout = findViewById(R.id.activity_display_content);

        // Result mode keeps the drawer shut and skips the toggle and header listeners.
        if (returnsLoan || returnsCard || returnsSavings) {
            // Lock the drawer when a result is to be returned
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            // Set up navigation drawer
            final NavigationView _navigationView = findViewById(R.id.nav_view);
            final ActionBarDrawerToggle _toggle = new ActionBarDrawerToggle(this, drawerLayout, _toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_open) {
                @Override
                public void onDrawerStateChanged(int _currentState) {
                    super.onDrawerStateChanged(_currentState);
                    // Hides the keyboard on every drawer state change, such as dragging, settling
                    // or idle.
                    AppUtils.hideKeyboard(BancoBdtActivity.this);
                }
            };
            drawerLayout.addDrawerListener(_toggle);
            _toggle.syncState();
            _navigationView.setNavigationItemSelectedListener(this);
            final View _headerView = _navigationView.getHeaderView(0);
            _headerView.findViewById(R.id.at_bdt_website).setOnClickListener(this::openWebLink);
            _headerView.findViewById(R.id.bdt_support_number).setOnClickListener(this::onDialClicked);
            _headerView.findViewById(R.id.bdt_support_email).setOnClickListener(this::openMailLink);
        }

        // Load shared preferences
        prefs = getSharedPreferences(getString(R.string.pref_theme_file), MODE_PRIVATE);
        final SharedPreferences _bank_prefs = getSharedPreferences(getString(R.string.pref_bank_file),
                MODE_PRIVATE);
        // The Crashlytics user id is the bank key stored in the theme preferences, or
        // unknown_short_name when it is absent.
        FirebaseCrashlytics.getInstance()
                .setUserId(Objects.requireNonNull(prefs.getString(
                        getString(R.string.key_prefs_bank),
                        getString(R.string.unknown_short_name))));

        // The default bdt_visa_dc value routes sends through an SMS app until a different product
        // is stored.
        productType =
                _bank_prefs.getString(getString(R.string.bdt_sc_card_info), getString(R.string.bdt_visa_dc));

        // Load banner ad
        setupAds();

        // Handle the action requested by the caller
        final String _intentSource = getIntent().getStringExtra(getString(R.string.source));
        // A missing extra becomes "", which matches no case, so switching on it cannot throw a
        // NullPointerException.
        switch (_intentSource != null ? _intentSource : "") {
            case "bdt-sc":
                showBdtScDialog();
                break;
            case "ndt-sa":
                showNdtSaDialog();
                break;
            case "bdt-ins":
                showInstructions(true);
                break;
            case "bdt-sme":
                showSmeDialog();
                break;
            case "bdt-tel":
                dialSupport();
                break;
        }

        // Initial fragment to show the content
        showContentFragment();
        // The intro is offered only when no source action was requested.
        if (_intentSource == null || _intentSource.isEmpty()) showInstructions(false);

        // When a result is to be returned, load the received data into the form
        if (_bundle != null && (returnsLoan || returnsCard || returnsSavings)) {
            // A missing or empty extra splits to a one-element array [""], so index 0 always
            // exists.
            final String[] _prefsParts =
                    _bundle.getString(getString(R.string.bdtrx_data), "").split(";");
            // The first field must be one of the space-separated allowed values.
            if (Arrays.asList(getString(R.string.bdtrx_values).split(" ")).contains(_prefsParts[0])) {
                // Create fragment arguments
                final Bundle _fragmentBundle = new Bundle();
                // Adds the three flags and the raw data string to the usual arguments, and
                // replaces the fragment committed just above. For example, data "A;b;c" passes
                // only if "A" is one of the words in bdtrx_values.
                _fragmentBundle.putBoolean(getString(R.string.affiliation_status), isAffiliated);
                _fragmentBundle.putInt(getString(R.string.accent_resource), accentColor);
                _fragmentBundle.putInt(getString(R.string.theme_resource), themeId);
                _fragmentBundle.putString(getString(R.string.bdt_sc_card_info), productType);
                _fragmentBundle.putBoolean(getString(R.string.bdtrx_loan), returnsLoan);
                _fragmentBundle.putBoolean(getString(R.string.bdtrx_card), returnsCard);
                _fragmentBundle.putBoolean(getString(R.string.bdtrx_saving), returnsSavings);
                _fragmentBundle.putString(getString(R.string.bdtrx_data),
                        _bundle.getString(getString(R.string.bdtrx_data), ""));

                // Create and show the fragment
                Fragment contentFragment = new PaymentFormFragment11();
                contentFragment.setArguments(_fragmentBundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.layout_content_main, contentFragment)
                        .commit();
            } else {
                // Invalid data ends in a dialog whose only button finishes without a result.
                AppUtils.buildConfirmDialog(context, R.string.title_bdt_shortcut,
                                R.string.bdt_shortcut_no_parts)
                        .setPositiveButton(R.string.button_finish, this::closeActivity)
                        .show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Fills the options menu from bdt_menu.
        getMenuInflater().inflate(R.menu.bdt_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // setupAds always creates adView, even for affiliated users, so this normally runs.
        if (adView != null) {
            adView.destroy();
        }
        // Removes receivers that are still waiting for a report, so they do not outlive the
        // activity.
        unregisterSmsReceivers();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pauses the ad while the activity is not in the foreground.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the ad after super.onResume.
        if (adView != null) {
            adView.resume();
        }
    }


    //endregion


    //region Utility Methods


    private void dialSupport() {
        // ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
        // permission.
        launcher.launch(new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.bdt_support_phone_number))));
    }

    private void setupAds() {
        adContainer = findViewById(R.id.ad_view_container);
        // Created unconditionally, so the lifecycle methods can pause, resume and destroy it
        // either way.
        adView = new AdView(context);

        if (isAffiliated) {
            // Affiliated users see no ads.
            adContainer.setVisibility(View.GONE);
        } else {
            // The ads SDK is initialized only for users who are not affiliated, and the listed
            // device id is set to receive test ads.
            MobileAds.initialize(this);
            MobileAds.setRequestConfiguration(
                    new RequestConfiguration.Builder().setTestDeviceIds(
                            Collections.singletonList("ABCDEF012345")).build());
            // Posted so the banner loads after onCreate has returned.
            adContainer.post(this::showBannerAd);
        }
    }


    //endregion


    //region Dialogs


    private void showResetDialog() {
        // Cancel does nothing; Reset runs resetAndReload.
        AppUtils.buildConfirmDialog(context, R.string.alert_title, R.string.preferences_reset_message)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_reset, this::resetAndReload)
                .show();
    }

    /**
     * Like the two dialogs below, it pairs the email-titled prompt with the SMS-app handler when
     * productType equals bdt_visa_dc, and otherwise the SMS prompt with the direct-send handler.
     */
    private void showNdtSaDialog() {
        AppUtils.hideKeyboard(BancoBdtActivity.this);
        // Show the dialog
        if (productType.contentEquals(getString(R.string.bdt_visa_dc))) {
            AppUtils.buildConfirmDialog(context, R.string.title_email_prompt_dialog, R.string.send_email_prompt)
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.title_send_email, this::confirmFirstOptionEmail)
                    .show();
        } else {
            AppUtils.buildConfirmDialog(context, R.string.alert_title, R.string.send_sms_prompt)
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.title_send_sms, this::confirmFirstOptionSms)
                    .show();
        }
    }

    /**
     * Same routing as showNdtSaDialog, using the second option's handlers.
     */
    private void showBdtScDialog() {
        AppUtils.hideKeyboard(BancoBdtActivity.this);
        // Show the dialog
        if (productType.contentEquals(getString(R.string.bdt_visa_dc))) {
            AppUtils.buildConfirmDialog(context, R.string.title_email_prompt_dialog, R.string.send_email_prompt)
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.title_send_email, this::confirmSecondOptionEmail)
                    .show();
        } else {
            AppUtils.buildConfirmDialog(context, R.string.alert_title, R.string.send_sms_prompt)
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.title_send_sms, this::confirmSecondOptionSms)
                    .show();
        }
    }

    /**
     * Same routing as showNdtSaDialog, using the third option's handlers.
     */
    private void showSmeDialog() {
        AppUtils.hideKeyboard(BancoBdtActivity.this);
        // Show the dialog
        if (productType.contentEquals(getString(R.string.bdt_visa_dc))) {
            AppUtils.buildConfirmDialog(context, R.string.title_email_prompt_dialog, R.string.send_email_prompt)
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.title_send_email, this::confirmThirdOptionEmail)
                    .show();
        } else {
            AppUtils.buildConfirmDialog(context, R.string.alert_title, R.string.send_sms_prompt)
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.title_send_sms, this::confirmThirdOptionSms)
                    .show();
        }
    }


    //endregion


    //region ItemSelectionListener Implementation


    private void showSaleAlert() {
        // The only button calls finishWithResult, which either returns to the caller or rebuilds
        // the form.
        AppUtils.buildConfirmDialog(context, R.string.alert_warning, R.string.alert_message)
                .setPositiveButton(R.string.button_finish, this::finishAfterAlert)
                .show();
    }

    @Override
    public void onItemsSelected(String[] _mensajes, boolean _timed_message) {
        // Keeps the fragment's array itself, not a copy, so later changes by either side are seen
        // by both.
        messageParts = _mensajes;
        // This flag decides whether delivery also saves a frequent entry.
        sendEnabled = _timed_message;
        // Show the dialog
        if (productType.contentEquals(getString(R.string.bdt_visa_dc))) {
            // Routes on productType as the dialogs do, but sends at once with no confirmation. The
            // SMS-app path writes no record here.
            openSmsApp(messageParts[8]);
        } else {
            sendSms(messageParts[8]);
        }
    }


    //endregion


}
