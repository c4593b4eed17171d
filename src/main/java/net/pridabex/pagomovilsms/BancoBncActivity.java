/*
 * Runs one bank's screen: a drawer-driven host that swaps four form fragments into fragmentDetail,
 * shows a banner ad, and sends fixed request messages to the bank by email or SMS. onCreate reads
 * the launch flags and an optional selection string, builds navState and shows the matching
 * fragment; drawer items and back presses later replace navState and call showFragment again. The
 * three request dialogs write the message body into messages[4] and a record text into
 * messages[5], then hand off to sendEmail or sendSms depending on selectedBank. Both send paths
 * end in finishWithResult, and the static dialogOpen flag blocks new dialogs until a send ends,
 * fails or is cancelled.
 */
package net.pridabex.pagomovilsms;

import app.host.SelectionResetListener;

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

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

public class BancoBncActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SelectionResetListener {

    /**
     * Used for every outgoing intent here; only sendEmail passes a result callback, so only the
     * email path finishes through onResultReceived once the mail app returns.
     */
    protected final ActivityLauncher intentLauncher = ActivityLauncher.register(this);

    private final Context context = this;
    /**
     * Takes the record text from messages[5]; the email paths store it before the mail app opens,
     * the SMS paths only after a delivery report with RESULT_OK.
     */
    private final BeneficiaryStore messageStore = new BeneficiaryStore(this);
    private SharedPreferences prefs;
    private DrawerLayout drawer;
    /**
     * Holds the delivery receiver of the latest sendSms call so a new send can replace it and
     * onDestroy can unregister one still pending; it is null when none is registered.
     */
    private BroadcastReceiver deliveryReceiver;

    /**
     * getCount() picks the fragment in showFragment (0 to 3) and isEnabled() decides in
     * onBackPressed whether back leaves the activity. onCreate replaces this initial value on
     * every path except a non-empty selection that matches no case.
     */
    private RetryState navState = new RetryState(true, 0, true);
    /**
     * Only indexes 4 (message body) and 5 (record text) are read or written here; onItemsSelected
     * swaps in the caller's array, which the SMS path later reads at index 5, so it needs at least
     * six entries.
     */
    private String[] messages = new String[6];
    /**
     * Serves both as the SMS destination in sendSms and as the argument formatted into the mail_to
     * URI in sendEmail.
     */
    private String phoneNumber;
    private String selectedBank;

    private FrameLayout adContainer;
    private AdView adHelper;

    private int themeResId;
    private int colorRes;

    /**
     * Read from the launch extras. When any of the three from* flags is set, the drawer is locked,
     * instructions are not shown automatically and finishWithResult returns a result to the
     * caller.
     */
    private boolean fromLink;
    private boolean fromEntry = false;
    private boolean fromStatus = false;
    private boolean fromForm = false;

    /**
     * Static, so it is shared by every instance of this activity. While it is true, the
     * show*Dialog methods open nothing. The cancel handlers, a send that fails and
     * finishWithResult set it back to false.
     */
    private static boolean dialogOpen;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED; the grant or denial goes to onSmsPermissionResult.
     */
    private final ActivityResultLauncher<String> smsPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    this::onSmsPermissionResult
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);

        themeResId = R.style.Theme_BNC_Activity;
        colorRes = R.color.colorPrimaryBncModerate;
        phoneNumber = getString(R.string.tel_cont_bnc);

        // Extras are null when the activity starts without any; all four flags then keep false and
        // the PaymentFormFragment3 override further down is skipped.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            fromLink = bundle.getBoolean(getString(R.string.intent_key_link),false);

            fromEntry = bundle.getBoolean(getString(R.string.intent_int_from_entry_activity), false);
            fromStatus = bundle.getBoolean(getString(R.string.intent_int_from_status_activity), false);
            fromForm = bundle.getBoolean(getString(R.string.intent_int_from_form_activity), false);

        }

        //create toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //creating activity members

        drawer = findViewById(R.id.drawer_layout);

        // The drawer and its header actions are wired only when no caller flag is set; otherwise
        // the drawer is locked closed so the user cannot leave the flow.
        if(!fromEntry && !fromStatus && !fromForm) {

            //create navigation drawer
            NavigationView navigationView = findViewById(R.id.nav_view);

            //drawer toggle that hides the keyboard whenever the drawer state changes
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_open) {

                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    AppUtils.hideKeyboard(BancoBncActivity.this);
                }

            };

            drawer.addDrawerListener(toggle);
            toggle.syncState();
            navigationView.setNavigationItemSelectedListener(this);

            //create navigation drawer header
            View headerView = navigationView.getHeaderView(0);
            // Header index 0 is the single header of the navigation view; its three images open
            // the bank link, the dialer and the social profile.
            headerView.findViewById(R.id.linkImage).setOnClickListener(this::onLinkClicked);
            headerView.findViewById(R.id.callImage).setOnClickListener(this::onCallClicked);
            headerView.findViewById(R.id.mailImage).setOnClickListener(this::onMailClicked);

        } else {

            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        }

        //create preferences
        prefs = getSharedPreferences(getString(R.string.package_name), MODE_PRIVATE);
        SharedPreferences appPrefs = getSharedPreferences(getString(R.string.shared_preferences_app), MODE_PRIVATE);

        //set the user id for crash reports
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The user id falls back to the null_user_id string when no id has been stored.
        crashlytics.setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.shared_preference_user_id), getString(R.string.null_user_id))));

        // Every email-or-SMS decision compares this value to bank_name_bnc_full: equal means
        // email, anything else means SMS.
        selectedBank = appPrefs.getString(getString(R.string.intent_string_selected_bank), getString(R.string.bank_name_bnc_full));

        //set up banner ads
        setupAds();

        //handle an initial navigation selection
        String selection = getIntent().getStringExtra(getString(R.string.intent_string_argument));
        // A missing extra is treated like an empty one, so both take the branch that shows the
        // default screen and may open instructions.
        if (selection == null) selection = "";

        if (selection.isEmpty()) {

            navState = new RetryState(true, 0, false);

        } else {

            //select the initial screen from the argument
            switch (selection) {
                case "bnc-ins":
                    navState = new RetryState(true, 0, false);
                    openInstructions(true);
                    break;
                case "bnc-tel":
                    navState = new RetryState(true, 0, false);
                    dialPhone();
                    break;
                case "bnc-lc":
                    navState = new RetryState(true, 0, false);
                    showRequestDialog();
                    break;
                case "bnc-cs":
                    navState = new RetryState(true, 0, false);
                    showCardDialog();
                    break;
                case "bnc-mc":
                    navState = new RetryState(false, 1, false);
                    break;
                case "bnc-stdc":
                    navState = new RetryState(true, 0, false);
                    showStatusDialog();
                    break;
                case "bnc-trap":
                    navState = new RetryState(false, 2, false);
                    break;
                case "bnc-ec":
                    navState = new RetryState(false, 3, false);
                    break;
            }
        }

        //setup and show selected fragment
        showFragment(navState);
        // Instructions open automatically only for an empty selection, and openInstructions still
        // checks the preference and the caller flags.
        if (selection.isEmpty()) openInstructions(false);

        // For a caller activity, a second PaymentFormFragment3 replaces the one just committed,
        // this time with the from* flags and the account number (empty when absent) added to the
        // usual arguments.
        if(bundle != null && (fromEntry || fromStatus || fromForm)) {

            Bundle args = new Bundle();

            args.putBoolean(getString(R.string.intent_key_link), fromLink);

            args.putInt(getString(R.string.intent_key_color_id), colorRes);
            args.putInt(getString(R.string.intent_key_theme_id), themeResId);
            args.putString(getString(R.string.intent_string_selected_bank), selectedBank);

            args.putBoolean(getString(R.string.intent_int_from_entry_activity), fromEntry);
            args.putBoolean(getString(R.string.intent_int_from_status_activity), fromStatus);
            args.putBoolean(getString(R.string.intent_int_from_form_activity), fromForm);

            args.putString(getString(R.string.intent_string_account_number), bundle.getString(getString(R.string.intent_string_account_number), ""));

            PaymentFormFragment3 fragment3 = new PaymentFormFragment3();
            fragment3.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentDetail, fragment3).commit();

        }

    }

    //handle navigation drawer option selection
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Every branch either launches another screen, opens a dialog or replaces navState and
        // shows its fragment; assigning inside the call keeps onBackPressed in step with what is
        // displayed.
        if (id == R.id.manage_affiliation) {

            Intent intent = new Intent(context, DetallesAfiliacionActivity.class);

            intent.putExtra(getString(R.string.intent_key_banco), getString(R.string.bank_id_bnc));
            // The bank id and phone number passed on come from fixed resources, not from
            // selectedBank.
            intent.putExtra(getString(R.string.intent_key_phone_number), getString(R.string.bnc_phone));

            intent.putExtra(getString(R.string.intent_key_link), fromLink);
            intent.putExtra(getString(R.string.intent_key_theme_id), themeResId);

            intentLauncher.launch(intent);

        } else if (id == R.id.instructions) {

            openInstructions(true);

        } else if (id == R.id.account) {

            showRequestDialog();

        } else if (id == R.id.m0) {

            showFragment(navState = new RetryState(true, 0, false));

        } else if (id == R.id.card) {

            showCardDialog();

        } else if (id == R.id.m1) {

            showFragment(navState = new RetryState(false, 1, false));

        } else if (id == R.id.status) {

            showStatusDialog();

        } else if (id == R.id.m2) {

            showFragment(navState = new RetryState(false, 2, false));

        } else if (id == R.id.account_label) {

            showFragment(navState = new RetryState(false, 3, false));

        } else if (id == R.id.reset_selection) {

            showResetDialog();

        }

        // The drawer closes for every item, including ids matched by no branch, and true marks the
        // item as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

    @Override
    public void onBackPressed() {

        // An open drawer is closed first. Otherwise navState decides: if enabled, the default back
        // runs; if not, the first-screen state is restored and shown, so the next press is judged
        // by that state.
        if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START);
        else if (navState.isEnabled()) super.onBackPressed();
        else showFragment(navState = new RetryState(true, 0, false));

    }

    private void setupAds() {

        adContainer = findViewById(R.id.adView);

        // The AdView is created even when ads are hidden, so pause, resume and destroy always have
        // an object to act on.
        adHelper = new AdView(context);

        // Launches marked by fromLink hide the banner container and skip SDK initialization
        // entirely.
        if (fromLink) {
            adContainer.setVisibility(View.GONE);
        } else {

            MobileAds.initialize(this);

            RequestConfiguration requestConfiguration =
                    new RequestConfiguration.Builder()
                            .setTestDeviceIds(Collections.singletonList("ABCDEF012345"))
                            .build();

            MobileAds.setRequestConfiguration(requestConfiguration);

            // Posted to the container's queue so loading starts after onCreate returns and the
            // view is attached, when its size is known to the loader.
            adContainer.post(this::showAdOverlay);
        }

    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume, keeping it
        // inactive for the whole time the activity is not in front.
        if (adHelper != null) adHelper.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adHelper != null) adHelper.resume();
    }

    @Override
    protected void onDestroy() {
        if (adHelper != null) adHelper.destroy();
        // A delivery receiver still waiting for its report is unregistered here; the delivery
        // handler clears the field itself, so this never unregisters twice.
        if (deliveryReceiver != null) unregisterReceiver(deliveryReceiver);
        super.onDestroy();
    }

    //display the selected fragment
    public void showFragment(RetryState retryState) {

        // Common arguments go to every fragment; the switch only picks the class from navState's
        // count.
        AppUtils.hideKeyboard(this);

        Bundle bundle;
        Fragment fragment = null;

        bundle = new Bundle();
        bundle.putBoolean(getString(R.string.intent_key_link), fromLink);
        bundle.putInt(getString(R.string.intent_key_color_id), colorRes);
        bundle.putInt(getString(R.string.intent_key_theme_id), themeResId);
        bundle.putString(getString(R.string.intent_string_selected_bank), selectedBank);

        // A count outside 0 to 3 leaves fragment null, and the current fragment stays in place.
        switch (retryState.getCount()) {

            case 0:
                fragment = new PaymentFormFragment3();
                break;

            case 1:
                fragment = new AccountPickerFragment();
                break;

            case 2:
                fragment = new PagoMovilFormFragment();
                break;

            case 3:
                fragment = new AccountLabelFragment();
                break;

        }

        if (fragment != null) {

            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentDetail, fragment).commit();

        }

    }

    private void showAdOverlay() {
        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adHelper, R.string.banner_id_bnc);
    }

    private void openInstructions(boolean reOpen) {

        // reOpen forces the screen open; otherwise it opens only while the show-instructions
        // preference is true (true when absent) and no caller flag is set.
        if (reOpen || (prefs.getBoolean(getString(R.string.shared_preference_show_instructions), true) && !fromEntry && !fromStatus && !fromForm)) {

            Intent intentInstrucciones = new Intent(context, InstruccionesActivity.class);

            intentInstrucciones.putExtra(getString(R.string.intent_key_link), fromLink);
            intentInstrucciones.putExtra(getString(R.string.intent_key_iconId), R.string.banco_bnc);

            intentInstrucciones.putExtra(getString(R.string.intent_key_theme_id), themeResId);
            intentInstrucciones.putExtra(getString(R.string.intent_key_color_id), colorRes);

            // The preference is passed as a resource id, and its current value is passed
            // separately below.
            intentInstrucciones.putExtra(getString(R.string.intent_key_preference), R.string.shared_preference_show_instructions);

            intentInstrucciones.putExtra(getString(R.string.intent_boolean_instructions_show), prefs.getBoolean(getString(R.string.shared_preference_show_instructions), true));
            intentLauncher.launch(intentInstrucciones);

        }

    }

    private void sendEmail(String body) {

        AppUtils.hideKeyboard(this);

        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the address comes from
        // mail_to formatted with phoneNumber.
        Intent intentEmail = new Intent(Intent.ACTION_SENDTO, Uri.parse(getString(R.string.mail_to, phoneNumber)));
        intentEmail.putExtra(getString(R.string.intent_extra_body), body);

        // An exception from launching resets dialogOpen so the dialogs can open again, and a toast
        // reports that no app handled the mail.
        try {
            // The callback finishes the flow whatever result the mail app returns, including a
            // cancel.
            intentLauncher.launch(intentEmail, this::onResultReceived);
        } catch (Exception e) {
            e.printStackTrace();
            dialogOpen = false;
            Toast.makeText(context, R.string.error_no_activity_found, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Removes the stored name, id, phone and password entries and the instructions preference;
     * with that preference gone its default true applies, so openInstructions(false) shows the
     * instructions again when no caller flag is set.
     */
    private void resetSession(DialogInterface dialog, int id) {

        //remove the stored user data and the instructions preference

        prefs.edit()
                .remove(getString(R.string.intent_string_name))
                .remove(getString(R.string.intent_string_ci))
                .remove(getString(R.string.intent_string_telefono))
                .remove(getString(R.string.intent_string_password_register))
                .remove(getString(R.string.shared_preference_show_instructions))
                .apply();

        //reset the current selection
        showFragment(navState = new RetryState(true, 0, false));
        openInstructions(false);
        Toast.makeText(context, R.string.message_selection_reset, Toast.LENGTH_LONG).show();

    }

    private void dialPhone() {
        intentLauncher.launch(new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.tel_uri))));
    }

    private void showResetDialog() {

        AppUtils.buildConfirmDialog(context, R.string.prompt_title_warning, R.string.prompt_message_reset_selection)
                .setPositiveButton(R.string.button_continue, this::resetSession)
                .show();

    }

    //go back when the listener asks for it
    @Override
    public void onReset() {
        // Calls the framework back handling directly, bypassing the drawer and navState checks of
        // onBackPressed.
        super.onBackPressed();
    }

    //send the selected message through the channel of the selected bank
    @Override
    public void onItemsSelected(String[] messages, boolean toastCode) {

        // The caller's array replaces the field, so index 5 of that array becomes the record
        // stored after an SMS delivery report.
        this.messages = messages;

        if (selectedBank.contentEquals(getString(R.string.bank_name_bnc_full))) sendEmail(this.messages[4]);
        else sendSms(this.messages[4]);

    }

    private void showSmsSentDialog() {

        // Accepting this dialog runs finishWithResult, which returns to the caller or redisplays
        // the current fragment.
        AppUtils.buildConfirmDialog(context, R.string.prompt_title_sms_sent, R.string.prompt_message_sms_sent_deposit)
                .setPositiveButton(R.string.button_accept, this::onCloseConfirmed)
                .show();

    }

    private void onCloseConfirmed(DialogInterface dialog, int id) {
        finishWithResult();
    }

    private void onResultReceived(ActivityResult result) {
        finishWithResult();
    }

    /**
     * Clearing dialogOpen first lets the dialogs open again on every exit path. Only the first set
     * flag among entry, status and form is returned, with RESULT_OK. showFragment(navState) runs
     * in every case, also after finish().
     */
    private void finishWithResult() {

        dialogOpen = false;

        //go back to last activity
        if (fromEntry) {

            Intent resultIntent = new Intent();
            resultIntent.putExtra(getString(R.string.intent_int_from_entry_activity), true);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();

        } else if (fromStatus) {

            Intent resultIntent = new Intent();
            resultIntent.putExtra(getString(R.string.intent_int_from_status_activity), true);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();

        } else if (fromForm) {

            Intent resultIntent = new Intent();
            resultIntent.putExtra(getString(R.string.intent_int_from_form_activity), true);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();

        }

        showFragment(navState);

    }

    /**
     * These six negative-button handlers only clear dialogOpen; each cancel path has to do this,
     * or no request dialog would open again until the process restarts.
     */
    private static void unlockDialogRequest(DialogInterface dialog, int id) {
        dialogOpen = false;
    }

    /**
     * The record is stored before the mail app opens, so it is kept even if the user then discards
     * the mail.
     */
    private void onEmailRequestConfirmed(DialogInterface dialog, int id) {
        messages[4] = getString(R.string.mensaje_solicitud_bnc);
        messages[5] = getString(R.string.mensaje_registro_tipo_bnc_solicitud_correo);
        messageStore.insertRegistro(messages[5]);
        sendEmail(messages[4]);
    }

    private static void unlockDialogRequestAlt(DialogInterface dialog, int id) {
        dialogOpen = false;
    }

    /**
     * The record text is only staged here; the delivery receiver in sendSms stores it once the
     * report comes back with RESULT_OK.
     */
    private void onSmsRequestConfirmed(DialogInterface dialog, int id) {
        messages[4] = getString(R.string.mensaje_solicitud_bnc);
        messages[5] = getString(R.string.mensaje_registro_tipo_bnc_solicitud_sms);
        sendSms(messages[4]);
    }

    private static void unlockDialogCard(DialogInterface dialog, int id) {
        dialogOpen = false;
    }

    private void onEmailCardConfirmed(DialogInterface dialog, int id) {
        messages[4] = getString(R.string.mensaje_tarjeta_bnc);
        messages[5] = getString(R.string.mensaje_registro_tipo_bnc_tarjeta_correo);
        messageStore.insertRegistro(messages[5]);
        sendEmail(messages[4]);
    }

    private static void unlockDialogCardAlt(DialogInterface dialog, int id) {
        dialogOpen = false;
    }

    private void onSmsCardConfirmed(DialogInterface dialog, int id) {
        messages[4] = getString(R.string.mensaje_tarjeta_bnc);
        messages[5] = getString(R.string.mensaje_registro_tipo_bnc_tarjeta_sms);
        sendSms(messages[4]);
    }

    private static void unlockDialogStatus(DialogInterface dialog, int id) {
        dialogOpen = false;
    }

    private void onEmailStatusConfirmed(DialogInterface dialog, int id) {
        messages[4] = getString(R.string.mensaje_estado_bnc);
        messages[5] = getString(R.string.mensaje_registro_tipo_bnc_estatus_correo);
        messageStore.insertRegistro(messages[5]);
        sendEmail(messages[4]);
    }

    private static void unlockDialogStatusAlt(DialogInterface dialog, int id) {
        dialogOpen = false;
    }

    private void onSmsStatusConfirmed(DialogInterface dialog, int id) {
        messages[4] = getString(R.string.mensaje_estado_bnc);
        messages[5] = getString(R.string.mensaje_registro_tipo_bnc_estatus_sms);
        sendSms(messages[4]);
    }

    /**
     * The array is cleared even when the guard below blocks the dialog, so an open dialog's
     * confirm handler always rewrites indexes 4 and 5 itself.
     */
    private void showRequestDialog() {

        Arrays.fill(messages, "");

        // dialogOpen is static, so one open request, card or status dialog in any instance blocks
        // all three until a cancel, a failure or finishWithResult clears it.
        if (!dialogOpen) {
            dialogOpen = true;

            AppUtils.hideKeyboard(this);

            // The matching full bank name gets the email variant; any other selected bank gets the
            // SMS variant with its own message and handlers.
            if (selectedBank.contentEquals(getString(R.string.bank_name_bnc_full))) {

                AppUtils.buildConfirmDialog(context, R.string.prompt_title_email, R.string.prompt_message_request)
                        .setNegativeButton(R.string.button_cancel, BancoBncActivity::unlockDialogRequest)
                        .setPositiveButton(R.string.button_email, this::onEmailRequestConfirmed)
                        .show();

            } else {

                AppUtils.buildConfirmDialog(context, R.string.prompt_title_warning, R.string.prompt_message_request_alt)
                        .setNegativeButton(R.string.button_cancel, BancoBncActivity::unlockDialogRequestAlt)
                        .setPositiveButton(R.string.button_sms, this::onSmsRequestConfirmed)
                        .show();

            }

        }

    }

    private void showCardDialog() {

        Arrays.fill(messages, "");

        if (!dialogOpen) {
            dialogOpen = true;

            AppUtils.hideKeyboard(this);

            if (selectedBank.contentEquals(getString(R.string.bank_name_bnc_full))) {

                AppUtils.buildConfirmDialog(context, R.string.prompt_title_email, R.string.prompt_message_card)
                        .setNegativeButton(R.string.button_cancel, BancoBncActivity::unlockDialogCard)
                        .setPositiveButton(R.string.button_email, this::onEmailCardConfirmed)
                        .show();

            } else {

                AppUtils.buildConfirmDialog(context, R.string.prompt_title_warning, R.string.prompt_message_card_alt)
                        .setNegativeButton(R.string.button_cancel, BancoBncActivity::unlockDialogCardAlt)
                        .setPositiveButton(R.string.button_sms, this::onSmsCardConfirmed)
                        .show();

            }

        }

    }

    private void showStatusDialog() {

        Arrays.fill(messages, "");

        if (!dialogOpen) {
            dialogOpen = true;

            AppUtils.hideKeyboard(this);

            if (selectedBank.contentEquals(getString(R.string.bank_name_bnc_full))) {

                AppUtils.buildConfirmDialog(context, R.string.prompt_title_email, R.string.prompt_message_status)
                        .setNegativeButton(R.string.button_cancel, BancoBncActivity::unlockDialogStatus)
                        .setPositiveButton(R.string.button_email, this::onEmailStatusConfirmed)
                        .show();

            } else {

                AppUtils.buildConfirmDialog(context, R.string.prompt_title_warning, R.string.prompt_message_status_alt)
                        .setNegativeButton(R.string.button_cancel, BancoBncActivity::unlockDialogStatusAlt)
                        .setPositiveButton(R.string.button_sms, this::onSmsStatusConfirmed)
                        .show();

            }

        }

    }

    private void sendSms(String message) {

        // Without the permission, a dialog is shown instead of sending. Its cancel button lets
        // the dialogs open again. OK starts the system request, and a grant resends messages[4].
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {

            AppUtils.hideKeyboard(this);

            AppUtils.buildConfirmDialog(context, R.string.prompt_title_warning, R.string.prompt_message_permission_sms)
                    .setNegativeButton(R.string.button_cancel, (d, w) -> dialogOpen = false)
                    .setPositiveButton(R.string.button_ok, this::requestSmsPermission)
                    .show();

        } else {

            // FLAG_IMMUTABLE is required for PendingIntents on recent Android targets, and
            // FLAG_UPDATE_CURRENT reuses a matching intent; the two intents differ by action and
            // request code, so they never match each other.
            int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

            PendingIntent intentSentSms = PendingIntent.getBroadcast(context, 100, new Intent("SMS_SENT_ACTION"), flags);
            PendingIntent intentDeliveredSms = PendingIntent.getBroadcast(context, 200, new Intent("SMS_DELIVERED_ACTION"), flags);

            // Handles the sent report once, then unregisters itself. A failure clears dialogOpen
            // and shows a toast chosen by the error code; RESULT_OK keeps dialogOpen set while the
            // delivery report is awaited.
            registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    unregisterReceiver(this);
                    if (getResultCode() != Activity.RESULT_OK) dialogOpen = false;

                    switch (getResultCode()) {

                        case Activity.RESULT_OK:
                            break;

                        // Radio off and no service share one message; any code not listed falls to
                        // the generic error.
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(context, R.string.result_error_no_service, Toast.LENGTH_SHORT).show();
                            break;

                        case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                            Toast.makeText(context, R.string.result_error_short_code_not_allowed, Toast.LENGTH_SHORT).show();
                            break;

                        case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                            Toast.makeText(context, R.string.result_error_short_code_never_allowed, Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            Toast.makeText(context, R.string.result_error, Toast.LENGTH_SHORT).show();
                            break;

                    }

                }

            }, new IntentFilter("SMS_SENT_ACTION"));

            // Only the latest send's delivery report is handled; an earlier receiver still waiting
            // is dropped before the new one is registered.
            if (deliveryReceiver != null) unregisterReceiver(deliveryReceiver);
            registerReceiver(deliveryReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    unregisterReceiver(this);
                    // Clearing the field after unregistering keeps onDestroy from unregistering
                    // the same receiver a second time, which would throw IllegalArgumentException.
                    deliveryReceiver = null;

                    try {

                        switch (getResultCode()) {

                            case Activity.RESULT_OK:
                                // Delivery confirmed: the staged record is stored and the
                                // confirmation dialog shown; dialogOpen stays set until that
                                // dialog's accept runs finishWithResult. Any other code clears it
                                // and shows a generic error.
                                messageStore.insertRegistro(messages[5]);
                                showSmsSentDialog();
                                break;

                            default:
                                dialogOpen = false;
                                Toast.makeText(context, R.string.result_error, Toast.LENGTH_SHORT).show();

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                    }

                }

            }, new IntentFilter("SMS_DELIVERED_ACTION"));

            // A null service center address uses the default; the sent and delivery intents fire
            // the two receivers registered just above.
            SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, intentSentSms, intentDeliveredSms);

        }

    }

    private void requestSmsPermission(DialogInterface dialog, int id) {
        // Starts the system permission request; the answer arrives in onSmsPermissionResult.
        smsPermissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    private void onSmsPermissionResult(Boolean isGranted) {

        if (isGranted)
            sendSms(messages[4]);
        else {
            // A denial clears dialogOpen so the dialogs can be opened again and tells the user
            // with a toast.
            dialogOpen = false;
            Toast.makeText(context, R.string.prompt_permission_denied, Toast.LENGTH_SHORT).show();
        }

    }

    private void onLinkClicked(View v) {
        // The link opens tinted with this bank's color resource.
        AppUtils.openLink(context, Uri.parse(getString(R.string.bnc_link)), colorRes);
    }

    private void onCallClicked(View v) {
        dialPhone();
    }

    private void onMailClicked(View v) {
        // Opens the social profile given by a string resource, tinted with the same color.
        AppUtils.openTwitterProfile(context, R.string.twitter_profile_id, colorRes);
    }

}
