/*
 * Shows one of eight form fragments in a container chosen from a navigation drawer or a launch
 * command, and delivers the message that a fragment composes either as an SMS or through an
 * external compose app. The page on screen is held in currentPage: its count picks the fragment in
 * showFragment, and its isEnabled flag decides whether Back leaves the screen or returns to page
 * 0. The ItemCheckCancelListener callback onItemsChecked stores params, phoneNumber and sendCopy,
 * which the permission callback and the SMS broadcast receivers read later, and then routes the
 * message by the saved send mode. When launched with a registration, payment or transfer flag, the
 * drawer is locked and finishWithResult returns a flagged RESULT_OK to the caller.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemCheckCancelListener;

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

public class BancoBvcActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, ItemCheckCancelListener {
    /**
     * Used for every activity launch in this screen; sendByEmail also passes it a result callback.
     */
    protected final ActivityLauncher navigator = ActivityLauncher.register(this);
    private final Context context = this;
    /**
     * Receives the frequent-contact copy and the record string, but only after a delivered-SMS
     * report says RESULT_OK.
     */
    private final BeneficiaryStore bvcHelper = new BeneficiaryStore(this);
    /**
     * Every page built here passes true as the first argument only together with count 0, so
     * onBackPressed leaves the screen from page 0 and returns to page 0 from any other page.
     */
    private RetryState currentPage;
    /**
     * These three flags come from the launching intent. They lock the drawer, suppress the
     * automatic instructions screen and pick which result extra finishWithResult sends.
     */
    private boolean fromRegistration = false;
    private boolean fromPayment = false;
    private boolean fromTransfer = false;
    /**
     * Holds a style resource id and is forwarded to child screens and fragments under the
     * action_bar_title key.
     */
    private int titleRes;
    private int colorRes;
    private boolean noAds;
    private FrameLayout adContainer;
    private AdView adManager;
    private SharedPreferences prefs;
    /**
     * Read in onCreate from the user_created_prefs file; onItemsChecked compares it with
     * send_mode_email to choose between the compose app and SMS.
     */
    private String savedMode;
    /**
     * Set by the last onItemsChecked call and read again later. Index 9 is the message body, 10 is
     * the record stored on delivery, and 0, 3, 4, 6 and 8 feed the frequent-contact copy, so the
     * array must stay unchanged until the delivery report arrives.
     */
    private String[] params;
    /**
     * Resolved from the string resource id the fragment passes in; it is the SMS destination and
     * the value formatted into the compose URI.
     */
    private String phoneNumber;
    private boolean sendCopy = false;
    private DrawerLayout drawerLayout;
    /**
     * Kept in fields so that a new send and onDestroy can unregister whichever receivers have not
     * fired yet.
     */
    private BroadcastReceiver sentReceiver;
    private BroadcastReceiver deliveredReceiver;
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; the granted flag goes to onPermissionResult.
     */
    private final ActivityResultLauncher<String> smsPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            result -> onPermissionResult((Boolean) result));

    @Override
    public void onCancel() {
        // Calls the superclass directly, which bypasses this class's onBackPressed, so the drawer
        // and page checks and the from_registration result are all skipped.
        super.onBackPressed();
    }

    @Override
    public void onItemsChecked(String[] items, int textOrigin, boolean sendCopy) {
        params = items;
        phoneNumber = getString(textOrigin);
        this.sendCopy = sendCopy;
        // Both branches send params[9]; any stored mode other than the email mode falls through to
        // SMS.
        if (savedMode.contentEquals(getString(R.string.send_mode_email)))
            sendByEmail(params[9]);
        else sendSms(params[9]);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every page item replaces currentPage with a fresh state and renders it; pmcs goes back
        // to page 0, the only page from which Back leaves the screen.
        int id = item.getItemId();

        if (id == R.id.crearafiliacion) {
            // Opens the affiliation screen with the screen id, the banner slot, the ad flag and
            // the title, and registers no result callback.
            Intent intent = new Intent(context, DetallesAfiliacionActivity.class);
            intent.putExtra(getString(R.string.screen_id), getString(R.string.bvc_cid));
            intent.putExtra(getString(R.string.front_banner_slot), getString(R.string.bvc_banner));
            intent.putExtra(getString(R.string.no_ads), noAds);
            intent.putExtra(getString(R.string.action_bar_title), titleRes);
            navigator.launch(intent);

        } else if (id == R.id.pmins) {
            openInstructions(true);

        } else if (id == R.id.pmborrarcampos) {
            confirmClearData();

        } else if (id == R.id.pmcs) {
            currentPage = new RetryState(true, 0, false);
            showFragment(currentPage);

        } else if (id == R.id.pme) {
            currentPage = new RetryState(false, 1, false);
            showFragment(currentPage);

        } else if (id == R.id.pmcp) {
            currentPage = new RetryState(false, 2, false);
            showFragment(currentPage);

        } else if (id == R.id.pmdc) {
            currentPage = new RetryState(false, 3, false);
            showFragment(currentPage);

        } else if (id == R.id.pmp) {
            currentPage = new RetryState(false, 4, false);
            showFragment(currentPage);

        } else if (id == R.id.pmt) {
            currentPage = new RetryState(false, 5, false);
            showFragment(currentPage);

        } else if (id == R.id.pmsf) {
            currentPage = new RetryState(false, 6, false);
            showFragment(currentPage);

        } else if (id == R.id.pmsa) {
            currentPage = new RetryState(false, 7, false);
            showFragment(currentPage);
        }

        // Runs for every item, including unknown ids; returning true marks the item as selected in
        // the drawer.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: an open drawer is closed first; otherwise the screen is
        // left only from page 0, and any other page returns to page 0.
        if ( drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else if (currentPage.isEnabled()) {
            // Only the registration flag sets a result here, so payment and transfer callers that
            // back out get the default RESULT_CANCELED.
            if (fromRegistration) {
                Intent intent = new Intent();
                intent.putExtra(getString(R.string.from_registration), true);
                setResult(RESULT_OK, intent);
            }
            super.onBackPressed();
        }
        else {
            currentPage = new RetryState(true, 0, false);
            showFragment(currentPage);
        }
    }

    /**
     * Positive button of the success dialog; both dialog arguments are ignored.
     */
    private void onErrorAcknowledged(DialogInterface d, int w) {
        finishWithResult();
    }

    /**
     * The first matching flag wins. finish() does not return from this method, so showFragment
     * still runs afterwards; with no flag set the screen stays open and the current page is
     * replaced by a fresh fragment instance.
     */
    private void finishWithResult() {
        /*Pregunta si se vino desde crear, pagar o transferir; la pantalla de donde vino, termina
        y devuelve el mensaje de transacción exitosa */
        if (fromRegistration) {
            Intent intent = new Intent();
            intent.putExtra(getString(R.string.from_registration), true);
            setResult(RESULT_OK, intent);
            finish();

        } else if (fromPayment) {
            Intent intent = new Intent();
            intent.putExtra(getString(R.string.from_payment), true);
            setResult(RESULT_OK, intent);
            finish();

        } else if (fromTransfer) {
            Intent intent = new Intent();
            intent.putExtra(getString(R.string.from_transfer), true);
            setResult(RESULT_OK, intent);
            finish();
        }
        showFragment(currentPage);
    }

    /**
     * Checks the permission first. Without it, the dialog's positive button requests the
     * permission, and onPermissionResult later resends params[9], so params must not change in
     * between.
     */
    private void sendSms(String sms) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.hideKeyboard(this);
            AppUtils.buildConfirmDialog(
                    context,
                    R.string.attention, R.string.msg_sms)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(
                            R.string.request_approve,
                            (d, w) -> requestSmsPermission(d, w)
                    )
                    .show();
            return;
        }

        // The different request codes, 100 and 200, keep the two broadcasts apart.
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent, and FLAG_IMMUTABLE is required on
        // Android 12 and later. The action strings must match the IntentFilters registered below.
        PendingIntent sentSet = PendingIntent.getBroadcast(context, 100, new Intent("SMS_SENT_ACTION"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent deliverSet = PendingIntent.getBroadcast(context, 200, new Intent("SMS_DELIVERED_ACTION"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Drops receivers left from an earlier send that has not finished, so each broadcast is
        // handled by only the newest pair.
        unregisterSmsReceivers();

        //---cuando el SMS se envía---
        sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver is one-shot. It clears the field only if the field still points to
                // itself, so a receiver registered by a newer send is not lost.
                unregisterReceiver(this);
                if (sentReceiver == this) sentReceiver = null;
                // The result code is the one SmsManager sets on the sent PendingIntent. RESULT_OK
                // shows nothing and leaves the outcome to the delivery receiver.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(context, R.string.msg_error_no_service, Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                        Toast.makeText(context, R.string.msg_error_short_code, Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                        Toast.makeText(context, R.string.msg_error_short_code_never, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(context, R.string.msg_error, Toast.LENGTH_SHORT).show();
                }
            }
        };
        registerReceiver(sentReceiver, new IntentFilter("SMS_SENT_ACTION"));

        //---cuando el SMS ha sido entregado---
        deliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Same one-shot unregistration as the sent receiver.
                unregisterReceiver(this);
                if (deliveredReceiver == this) deliveredReceiver = null;
                try {
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            // Saves five fields: params[8], a label chosen by whether params[0]
                            // equals credit_mode (menCP if it does, menMP if not), then params[3],
                            // params[4] and params[6].
                            if (sendCopy) bvcHelper.saveFrecuente(new String[]{
                                    params[8],
                                    getString(params[0].equals(getString(R.string.credit_mode)) ?
                                            R.string.menCP : R.string.menMP),
                                    params[3],
                                    params[4],
                                    params[6]});
                            // Stores the record before showing the success dialog. An exception
                            // here or in the copy above, such as a params array that is too short,
                            // shows the register error instead of the success dialog.
                            bvcHelper.insertRegistro(params[10]);
                            showSendSuccess();
                            break;
                        // Any delivery result other than RESULT_OK, including RESULT_CANCELED,
                        // shows the generic error toast.
                        case Activity.RESULT_CANCELED:
                        default:
                            Toast.makeText(context, R.string.msg_error, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.msg_register_error, Toast.LENGTH_SHORT).show();
                }
            }
        };
        registerReceiver(deliveredReceiver, new IntentFilter("SMS_DELIVERED_ACTION"));

        // The null service-centre argument uses the device default; the results arrive through the
        // two receivers above.
        SmsManager.getDefault().sendTextMessage(phoneNumber, null, sms, sentSet, deliverSet);
    }

    /** Abre una aplicación externa con el texto del mensaje para el número destino;
     * si no se puede abrir muestra un mensaje de error */
    private void sendByEmail(String body) {
        // The URI is the mail_subject string formatted with phoneNumber, and the body travels
        // under the compose_extra_key extra. The result callback finishes regardless of the
        // outcome; a launch that throws, for example because no app handles the intent, shows the
        // error toast instead.
        AppUtils.hideKeyboard(this);
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse(getString(R.string.mail_subject, phoneNumber)));
        intent.putExtra(getString(R.string.compose_extra_key), body);
        try {
            navigator.launch(intent, this::onComposeResult);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.msg_error_base, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without forced, the screen opens only when the show_instructions preference is true (its
     * default) and no caller flag is set. It also passes the preference key's resource id and the
     * key's current value.
     */
    private void openInstructions(boolean forced) {
        if (!forced && (!prefs.getBoolean(getString(R.string.show_instructions), true)
                || fromRegistration || fromPayment || fromTransfer)) return;
        Intent intent = new Intent(context, InstruccionesActivity.class);
        intent.putExtra(getString(R.string.no_ads), noAds);
        intent.putExtra(getString(R.string.back_banner_slot), R.string.instructions_back_banner);
        intent.putExtra(getString(R.string.action_bar_title), titleRes);
        intent.putExtra(getString(R.string.action_bar_color), colorRes);
        intent.putExtra(getString(R.string.prefs_check_name), R.string.show_instructions);
        intent.putExtra(getString(R.string.prefs_check_value),
                prefs.getBoolean(getString(R.string.show_instructions), true));
        navigator.launch(intent);
    }

    /** manejo de permisos */
    private void requestSmsPermission(DialogInterface d, int w) {
        // Both dialog arguments are ignored; the signature only matches the button listener.
        smsPermissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    /**
     * When the permission is granted the send is retried with the stored body; when it is denied,
     * nothing is sent.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            sendSms(params[9]);
        } else {
            Toast.makeText(context, R.string.sms_not_authorized, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every result, including a cancelled compose, is treated as completion.
     */
    private void onComposeResult(ActivityResult result) {
        finishWithResult();
    }

    /**
     * The parameter shadows the field. Counts 0 to 7 each map to one fragment class that receives
     * the same extras; any other count leaves the container as it is.
     */
    private void showFragment(RetryState currentPage) {
        // Inicializamos el fragment del formulario
        Fragment fragment = null;

        int currentMode = currentPage.getCount();

        Bundle extras = new Bundle();
        extras.putBoolean(getString(R.string.no_ads), noAds);
        extras.putInt(getString(R.string.action_bar_color), colorRes);
        extras.putInt(getString(R.string.action_bar_title), titleRes);
        extras.putString(getString(R.string.send_mode), savedMode);

        if (currentMode == 0) {
            fragment = new PaymentFormFragment5();
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containerFragments, fragment)
                    .commit();
        } else if (currentMode == 1) {
            fragment = new CredentialsFragment();
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containerFragments, fragment)
                    .commit();
        } else if (currentMode == 2) {
            fragment = new PaymentFormFragment4();
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containerFragments, fragment)
                    .commit();
        } else if (currentMode == 3) {
            fragment = new CardFormFragment();
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containerFragments, fragment)
                    .commit();
        } else if (currentMode == 4) {
            fragment = new PagoMovilFormFragment2();
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containerFragments, fragment)
                    .commit();
        } else if (currentMode == 5) {
            fragment = new PagoMovilFormFragment3();
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containerFragments, fragment)
                    .commit();
        } else if (currentMode == 6) {
            fragment = new PaymentFormFragment6();
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containerFragments, fragment)
                    .commit();
        } else if (currentMode == 7) {
            fragment = new PaymentFormFragment7();
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containerFragments, fragment)
                    .commit();
        }
    }

    /**
     * Closes the screen without setting a result.
     */
    private void closeScreen(DialogInterface d, int w) {
        finish();
    }

    /**
     * The null checks stop a receiver from being unregistered twice, since receivers that already
     * fired have cleared their own fields.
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
     * The AdView is created even when ads are off, so the pause, resume and destroy calls in the
     * lifecycle methods always have a target.
     */
    private void setupAds() {
        adContainer = findViewById(R.id.banner_container_base);
        adManager = new AdView(this.context);

        if (noAds) {
            adContainer.setVisibility(View.GONE);
        } else {
            // The SDK is initialized and configured only when ads are shown. Posting to the
            // container defers the banner load to a later turn of the main thread, after the
            // layout from onCreate has been applied.
            MobileAds.initialize(this);
            RequestConfiguration configuration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(Collections.singletonList("ABCDEF012345")).build();
            MobileAds.setRequestConfiguration(configuration);
            adContainer.post(() -> showBannerAd());
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so it needs no call permission.
     */
    private void dialSupport() {
        Intent intent = new Intent(Intent.ACTION_DIAL,
                Uri.parse(getString(R.string.telefono)));
        navigator.launch(intent);
    }

    /**
     * The clicked view is ignored; the same dial path is used as for the bvc-tel command.
     */
    private void callNumber(View v) {
        dialSupport();
    }

    /**
     * Opens the website with the screen's colour resource.
     */
    private void openWebsite(View v) {
        AppUtils.openLink(context, Uri.parse(getString(R.string.website)),
                colorRes);
    }

    /**
     * Opens the help URL resource with the screen's colour resource.
     */
    private void openHelpPage(View v) {
        AppUtils.openUriRes(context, R.string.url_help, colorRes);
    }

    /**
     * Clearing happens only through the dialog's delete button.
     */
    private void confirmClearData() {
        AppUtils.buildConfirmDialog(
                context,
                R.string.attention, R.string.clear_data_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (d, w) -> clearSavedData(d, w))
                .show();
    }

    private void clearSavedData(DialogInterface d, int w) {
        // Removing show_instructions resets it to its default of true. apply() updates the
        // in-memory values at once, so openInstructions(false) below already sees the reset and
        // shows the instructions again, unless a caller flag is set.
        prefs.edit()
                .remove(getString(R.string.client_dni))
                .remove(getString(R.string.client_type))
                .remove(getString(R.string.client_bank))
                .remove(getString(R.string.client_phone))
                .remove(getString(R.string.mobile_number))
                .remove(getString(R.string.client_name))
                .remove(getString(R.string.show_instructions))
                .apply();

        // Returns to page 0 after clearing, whatever page was open.
        currentPage = new RetryState(true, 0, false);
        showFragment(currentPage);
        openInstructions(false);

        Toast.makeText(context, R.string.account_removed, Toast.LENGTH_LONG).show();
    }

    private void showBannerAd() {
        AppUtils.loadBannerAd(
                context,
                getWindowManager(),
                adContainer, adManager, R.string.banner_instrucciones);
    }

    private void showSendSuccess() {
        // Accepting leads to finishWithResult, which returns to a flagged caller or resets the
        // current form.
        AppUtils.buildConfirmDialog(context, R.string.msg_success, R.string.msg_success_bvc)
                .setPositiveButton(R.string.accept, (d, w) -> onErrorAcknowledged(d, w))
                .show();
    }

    /**
     * Steps run in this order: flags, then drawer, then preferences, ads and page. Flags must be
     * read before the drawer is set up, savedMode before showFragment, and currentPage before it
     * is rendered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigator);

        titleRes = R.style.BvcTheme;
        colorRes = R.color.baseActionBar;

        // Obtenemos la información necesaria para mostrar el fragment del formulario
        Bundle savedValues = getIntent().getExtras();

        // Determina en que pantalla estaba el usuario
        if (savedValues != null) {
            // Missing extras leave every flag false; with no extras at all, the caller-flag path
            // at the end is skipped.
            noAds = savedValues.getBoolean(getString(R.string.no_ads), false);
            fromRegistration = savedValues.getBoolean(getString(R.string.from_registration), false);
            fromPayment = savedValues.getBoolean(getString(R.string.from_payment), false);
            fromTransfer = savedValues.getBoolean(getString(R.string.from_transfer), false);
        }

        // Declaramos el toolbar/AppBarLayout de la ventana
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        drawerLayout = findViewById(R.id.drawer_layout);

        // Decidimos si el toolbar usará el navigationView como menú
        if (fromRegistration || fromPayment || fromTransfer) {
            // No toggle or item listener is installed, so the drawer cannot be opened and
            // isDrawerOpen in onBackPressed stays false.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        } else {
            NavigationView navigationView = findViewById(R.id.nav_view);

            // Configura el toggle para abrir el menú desde la esquina
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawerLayout, myToolbar, R.string.open_menu, R.string.open_menu) {

                // Hides the keyboard whenever the drawer begins to move, so the keyboard does not
                // cover the menu.
                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    AppUtils.hideKeyboard(BancoBvcActivity.this);
                }
            };
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();
            navigationView.setNavigationItemSelectedListener(this);

            // The header links are wired only when the drawer is usable.
            View navigationHeader = navigationView.getHeaderView(0);

            // Carga los enlaces del menú desplegable
            View web = navigationHeader.findViewById(R.id.web_nav);
            web.setOnClickListener(this::openWebsite);

            View phone = navigationHeader.findViewById(R.id.call_support);
            phone.setOnClickListener(this::callNumber);

            View help = navigationHeader.findViewById(R.id.help_nav);
            help.setOnClickListener(this::openHelpPage);
        }

        // Obtenemos las preferencias de usuario
        prefs = getSharedPreferences(getString(R.string.app_prefs), MODE_PRIVATE);
        SharedPreferences selectedFormat = getSharedPreferences(getString(R.string.user_created_prefs), MODE_PRIVATE);
        // The stored crash user key, or store_version when it is missing, becomes the Crashlytics
        // user id; requireNonNull throws if a stored null comes back.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.crash_user_key), getString(R.string.store_version))));
        String defaultValue = getString(R.string.send_mode_email);
        // When no mode has been saved, the email mode is used, so messages go through the compose
        // app.
        savedMode = selectedFormat.getString(getString(R.string.send_mode), defaultValue);

        setupAds();

        // The page command selects the page: "bvc-ins" opens page 0 and forces the instructions,
        // "bvc-tel" opens page 0 and the dialer, and "bvc-cs" through "bvc-tra" open pages 1 to 7
        // in order.
        String pageCommand = getIntent().getStringExtra(getString(R.string.payment_page));

        String parsedText;
        if (pageCommand != null) parsedText = pageCommand;
        else parsedText = "";

        if (parsedText.isEmpty()) {
            currentPage = new RetryState(true, 0, false);
        } else {
            if (parsedText.equals("bvc-ins")) {
                currentPage = new RetryState(true, 0, false);
                openInstructions(true);

            } else if (parsedText.equals("bvc-tel")) {
                currentPage = new RetryState(true, 0, false);
                dialSupport();

            } else if (parsedText.equals("bvc-cs")) {
                currentPage = new RetryState(false, 1, false);

            } else if (parsedText.equals("bvc-mc")) {
                currentPage = new RetryState(false, 2, false);

            } else if (parsedText.equals("bvc-stdc")) {
                currentPage = new RetryState(false, 3, false);

            } else if (parsedText.equals("bvc-mtdc")) {
                currentPage = new RetryState(false, 4, false);

            } else if (parsedText.equals("bvc-ptdc")) {
                currentPage = new RetryState(false, 5, false);

            } else if (parsedText.equals("bvc-sf")) {
                currentPage = new RetryState(false, 6, false);

            } else if (parsedText.equals("bvc-tra")) {
                currentPage = new RetryState(false, 7, false);
            }
        }

        // Inicializamos el fragment del formulario correspondiente por defecto
        showFragment(currentPage);
        // Automatic instructions appear only when there is no command, and openInstructions still
        // checks the preference and the caller flags.
        if (parsedText.isEmpty()) openInstructions(false);

        // For a flagged caller, user_uri is split on semicolons and its first field is checked
        // against the comma-separated payment_headers. For example, "X;a;b" checks "X". An empty
        // string splits to a single empty field, so index 0 always exists.
        if (!(savedValues == null) && (fromRegistration || fromPayment || fromTransfer)) {
            String[] userUri = savedValues.getString(getString(R.string.user_uri), "").split(";");

            // The first field must be one of the comma-separated payment_headers.
            if (Arrays.asList(getString(R.string.payment_headers).split(",")).contains(userUri[0])) {

                Bundle extras = new Bundle();
                extras.putBoolean(getString(R.string.no_ads), noAds);
                extras.putInt(getString(R.string.action_bar_color), colorRes);
                extras.putInt(getString(R.string.action_bar_title), titleRes);
                extras.putString(getString(R.string.send_mode), savedMode);

                extras.putBoolean(getString(R.string.from_registration), fromRegistration);
                extras.putBoolean(getString(R.string.from_payment), fromPayment);
                extras.putBoolean(getString(R.string.from_transfer), fromTransfer);
                // The fragment receives the whole unsplit string, not the split fields.
                extras.putString(getString(R.string.user_uri), savedValues.getString(getString(R.string.user_uri), ""));

                // This transaction is committed after the one from showFragment, so this fragment
                // replaces the page 0 form shown just before.
                Fragment fragment = new PaymentFormFragment5();
                fragment.setArguments(extras);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.containerFragments, fragment)
                        .commit();

            } else {
                // Muestra un aviso y cierra la pantalla al aceptar
                AppUtils.buildConfirmDialog(
                        context,
                        R.string.banking_push, R.string.banking_push_message)
                        .setPositiveButton(R.string.accept, (d, w) -> closeScreen(d, w))
                        .show();
            }
        }
    }

    // Inicializa el menú de la app bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Infla el menú de la app bar
        getMenuInflater().inflate(R.menu.menu_bancobvc, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops the receivers from outliving the activity, so delivery reports
        // that arrive after destruction are not handled.
        if (adManager != null) adManager.destroy();
        unregisterSmsReceivers();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The ad is paused before the superclass pause, and resumed only after the superclass
        // resume.
        if (adManager != null) adManager.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adManager != null) adManager.resume();
    }
}
