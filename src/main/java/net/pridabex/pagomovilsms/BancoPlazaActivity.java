/*
 * Hosts one bank's payment forms: a drawer picks among five form fragments, and a fragment hands
 * back its filled fields through onItemsSelected. That method sends the prepared text either as an
 * SMS to the bank's number or through a SENDTO intent, depending on the saved transfer mode. SMS
 * sends are followed by two self-removing broadcast receivers; on delivery the fields are stored
 * in BeneficiaryStore and a dialog leads to finishWithResult. Three launch flags lock the drawer,
 * suppress automatic instructions, open the payment form with a preset bank and pick the result
 * extra returned on finishing. Shortcut actions choose the starting screen, and a banner ad loads
 * only when the user is not marked affiliated.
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
import androidx.annotation.NonNull;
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
import java.util.List;
import java.util.Objects;

/**
 * Serves both as the drawer's item listener and as the ItemSelectionListener that the form
 * fragments report their filled fields to.
 */
public class BancoPlazaActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ItemSelectionListener
{
    /**
     * Shared launcher for the instructions, affiliation details, dialer and SENDTO intents; the
     * SENDTO launch is the only one given a result callback.
     */
    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);
    private final Context context = this;
    /**
     * Receives a frequent entry and a record each time a message is reported delivered.
     */
    private final BeneficiaryStore historyStore = new BeneficiaryStore(this);
    /**
     * Fields from the last onItemsSelected call: index 9 is the message text, 10 is stored as a
     * record, and 8, 2, 3, 4 and 6 form a frequent entry. The permission and delivery callbacks
     * read it later, so it must be set before any send.
     */
    private String[] smsFields;
    private SharedPreferences prefs;
    /**
     * Delivery receiver still waiting for its broadcast, kept so that a new send or onDestroy can
     * unregister it.
     */
    private BroadcastReceiver deliveryReceiver;
    /**
     * mode picks the SENDTO path or the SMS path; smsRecipient is the SMS destination and is also
     * formatted into the email URI.
     */
    private String mode, smsRecipient;
    /**
     * Last screen state shown; getCount chooses the fragment in showScreen and isEnabled decides
     * how back behaves.
     */
    private RetryState currentScreen;
    /**
     * The three opened flags come from launch extras and are only set in onCreate; recordSends is
     * set on each onItemsSelected call.
     */
    private boolean affiliated, openedForResult = false, openedForPlan = false, openedForSwitch = false, recordSends = false;
    private DrawerLayout drawerLayout;
    private FrameLayout adContainer;
    private AdView adController;
    /**
     * Theme and logo resource ids, fixed in onCreate and passed to fragments, the instructions
     * screen and the link helpers.
     */
    private int themeRes, logoRes;

    /**
     * Registered in a field initializer because result launchers must be registered before the
     * activity is started; a grant resumes the send with smsFields[9].
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            granted -> handlePermissionResult((Boolean) granted));

    /**
     * Without SEND_SMS it asks the user and returns; after a grant the send restarts from
     * handlePermissionResult, which reads smsFields[9], so the argument passed here is not kept.
     */
    private void sendSmsMessage(String messageText)
    {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
        {
            AppUtils.hideKeyboard(this);
            AppUtils.buildConfirmDialog(context, R.string.aviso, R.string.pedir_permiso_texto).setNegativeButton(R.string.cancelar, null)
                    .setPositiveButton(R.string.conceder_permiso, (dialog, which) -> requestSmsPermission(dialog, which)).show();
            return;
        }
        // Request codes 100 and 200 keep the sent and delivered PendingIntents apart;
        // FLAG_UPDATE_CURRENT reuses an existing one for the same action, and a mutability flag is
        // required on recent Android releases.
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, 100, new Intent("SMS_SENT_ACTION"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent deliveredIntent = PendingIntent.getBroadcast(context, 200, new Intent("SMS_DELIVERED_ACTION"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // A new sent receiver is registered on every call and reports only the first
        // SMS_SENT_ACTION broadcast it gets.
        registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Unregistering first makes this a one-shot receiver, so a later matching
                // broadcast is not handled by it.
                unregisterReceiver(this);
                switch (getResultCode())
                {
                    // Success is silent here; the follow-up work happens in the delivery receiver.
                    case Activity.RESULT_OK:
                        break;
                    // Radio off and no service share the no-service text. Any code not listed, including ones
                    // this switch does not name, falls to the generic failure toast.
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(context, R.string.no_service, Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
                        Toast.makeText(context, R.string.limit_exceeded, Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE:
                        Toast.makeText(context, R.string.fdn_blocked, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(context, R.string.sms_failed_generic, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new IntentFilter("SMS_SENT_ACTION"));
        // Removes a previous delivery receiver that never fired, so no more than one is registered
        // at a time.
        if (deliveryReceiver != null) unregisterReceiver(deliveryReceiver);
        registerReceiver(deliveryReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The field is cleared right after unregistering because unregistering the same
                // receiver twice throws, which the next send or onDestroy would otherwise do.
                unregisterReceiver(this);
                deliveryReceiver = null;
                try
                {
                    switch (getResultCode())
                    {
                        case Activity.RESULT_OK:
                            // A frequent entry is saved only when the fragment marked the
                            // selection repeatable; its fields are taken in the order 8, 2, 3, 4,
                            // 6.
                            if (recordSends)
                            {
                                String[] historyData = new String[]{smsFields[8], smsFields[2], smsFields[3], smsFields[4], smsFields[6]};
                                historyStore.saveFrecuente(historyData);
                            }
                            // Field 10 is recorded for every delivered message, and then the
                            // dialog from showSendFailure opens.
                            historyStore.insertRegistro(smsFields[10]);
                            showSendFailure();
                            break;
                        // Any delivery code other than RESULT_OK shows the generic failure toast.
                        default:
                            Toast.makeText(context, R.string.sms_failed_generic, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, new IntentFilter("SMS_DELIVERED_ACTION"));

        // sendTextMessage does not split long text into parts; both PendingIntents are attached so
        // the receivers above get the outcomes.
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(smsRecipient, null, messageText, sentIntent, deliveredIntent);
    }

    /**
     * Because && binds tighter than ||, showAnyway=true always opens the screen. With false, the
     * preference (default true) must be on and all three opened flags off; for example,
     * openedForPlan=true suppresses it.
     */
    private void openInstructions(boolean showAnyway)
    {
        if (showAnyway || prefs.getBoolean(getString(R.string.show_instructions), true) && !openedForResult && !openedForPlan && !openedForSwitch)
        {
            Intent instructionsIntent = new Intent(context, InstruccionesActivity.class);
            instructionsIntent.putExtra(getString(R.string.key_affiliation_status), affiliated);
            // These extras pass resource ids, not their text, for the mode and the preference key,
            // together with the preference's current value.
            instructionsIntent.putExtra(getString(R.string.key_instructions_mode), R.string.instr_values_affiliated);
            instructionsIntent.putExtra(getString(R.string.key_instructions_theme), themeRes);
            instructionsIntent.putExtra(getString(R.string.key_instructions_logo), logoRes);
            instructionsIntent.putExtra(getString(R.string.key_instructions_key), R.string.show_instructions);
            instructionsIntent.putExtra(getString(R.string.key_instructions_setting_value), prefs.getBoolean(getString(R.string.show_instructions), true));
            activityLauncher.launch(instructionsIntent);
        }
    }

    /**
     * The dialog parameters only match the button listener signature; the answer arrives in
     * handlePermissionResult.
     */
    private void requestSmsPermission(DialogInterface dialog, int which)
    {
        permissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    private void handlePermissionResult(Boolean isGranted)
    {
        // A grant repeats the send with the stored message at index 9; a refusal only shows a
        // toast and sends nothing.
        if (isGranted)
        {
            sendSmsMessage(smsFields[9]);
        }
        else
        {
            Toast.makeText(context, R.string.permiso_necesario, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The three header handlers take a View only to fit OnClickListener, and each passes logoRes
     * to the helper it calls.
     */
    private void openWebsite(View view)
    {
        AppUtils.openLink(context, Uri.parse(getString(R.string.bp_url)), logoRes);
    }

    private void onDialClick(View view)
    {
        dialSupportNumber();
    }

    private void openSupportChat(View view)
    {
        AppUtils.openTwitterProfile(context, R.string.bp_chat_url, logoRes);
    }

    /**
     * Returning true makes the inflated switcher menu show in the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_generic_switcher, menu);
        return true;
    }

    /**
     * Screen items build a RetryState with counts 0 to 4, which showScreen maps to fragments,
     * while other items open activities or dialogs.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.mencmd_afiliacion)
        {
            Intent detailsIntent = new Intent(context, DetallesAfiliacionActivity.class);
            // The details screen gets the test_creds resource as the credentials value, along with
            // the service key, affiliation state and theme.
            detailsIntent.putExtra(getString(R.string.key_creds_array), getString(R.string.test_creds));
            detailsIntent.putExtra(getString(R.string.key_a_service), getString(R.string.a_service_bp));
            detailsIntent.putExtra(getString(R.string.key_affiliation_status), affiliated);
            detailsIntent.putExtra(getString(R.string.key_instructions_theme), themeRes);
            activityLauncher.launch(detailsIntent);
        }
        else if (id == R.id.mencmd_instrucciones)
        {
            openInstructions(true);
        }
        else if (id == R.id.mencmd_restaurar)
        {
            confirmReset();
        }
        else if (id == R.id.mencmd_envio_sms)
        {
            showScreen(currentScreen = new RetryState(true, 0, false));
        }
        else if (id == R.id.mencmd_cs)
        {
            showScreen(currentScreen = new RetryState(false, 1, false));
        }
        else if (id == R.id.mencmd_ctd)
        {
            showScreen(currentScreen = new RetryState(false, 2, false));
        }
        else if (id == R.id.mencmd_cd)
        {
            showScreen(currentScreen = new RetryState(false, 3, false));
        }
        else if (id == R.id.mencmd_vd)
        {
            showScreen(currentScreen = new RetryState(false, 4, false));
        }
        // The drawer closes for every item, including ones not matched above, and returning true
        // marks the item selected.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * An open drawer takes the first back press. After that, an enabled state leaves the activity,
     * and any other state returns to the main form at count 0.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else if (currentScreen.isEnabled())
        {
            // When opened for a result, leaving by back still reports RESULT_OK with the
            // predefined_registration extra.
            if(openedForResult)
            {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(getString(R.string.key_predefined_registration), true);
                setResult(Activity.RESULT_OK, resultIntent);
            }

            super.onBackPressed();
        }
        else
        {
            showScreen(currentScreen = new RetryState(true, 0, false));
        }
    }

    /**
     * Used by the unsupported-bank dialog; it closes the activity without setting a result.
     */
    private void closeOnDismiss(DialogInterface dialog, int which)
    {
        finish();
    }

    /**
     * Posted from setupAds so that it runs on the UI thread after onCreate has returned.
     */
    private void loadAdBanner()
    {
        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adController, R.string.ad_unit_id);
    }

    /**
     * Removes six saved keys, show_instructions among them, so the call below sees the default of
     * true and shows instructions unless an opened flag is set.
     */
    private void resetAffiliation(DialogInterface dialog, int which)
    {
        prefs.edit().remove(getString(R.string.key_id_number)).remove(getString(R.string.key_login_password)).remove(getString(R.string.key_support_phone)).remove(getString(R.string.key_device_id)).remove(getString(R.string.key_support_email)).remove(getString(R.string.show_instructions)).apply();
        showScreen(currentScreen = new RetryState(true, 0, false));
        openInstructions(false);
        Toast.makeText(context, R.string.msg_confirm_affiliation_reset, Toast.LENGTH_LONG).show();
    }

    /**
     * The delivery dialog and the SENDTO return callback both end in finishWithResult.
     */
    private void retryAfterFailure(DialogInterface dialog, int which)
    {
        finishWithResult();
    }

    private void onEmailResult(ActivityResult result)
    {
        finishWithResult();
    }

    /**
     * Every fragment gets the affiliation state, logo, theme and transfer mode in its arguments.
     */
    private void showScreen(RetryState pageState)
    {
        AppUtils.hideKeyboard(this);

        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putBoolean(getString(R.string.key_affiliation_status), affiliated);
        fragmentArguments.putInt(getString(R.string.key_instructions_logo), logoRes);
        fragmentArguments.putInt(getString(R.string.key_instructions_theme), themeRes);
        fragmentArguments.putString(getString(R.string.key_transfer_mode), mode);
        Fragment targetFragment;

        // Count 0 is PagoMovilFormFragment7, 1 SmsPhoneTransferFragment, 2 PhoneFormFragment, 3
        // SmsTransferFragment and 4 PaymentFormFragment8; any other count leaves the container
        // unchanged.
        switch (pageState.getCount())
        {
            case 0:
                targetFragment = new PagoMovilFormFragment7();
                targetFragment.setArguments(fragmentArguments);
                // replace removes whatever is in details_container, so only one form is shown at a
                // time; commit applies the change asynchronously.
                getSupportFragmentManager().beginTransaction().replace(R.id.details_container, targetFragment).commit();
                break;
            case 2:
                targetFragment = new PhoneFormFragment();
                targetFragment.setArguments(fragmentArguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.details_container, targetFragment).commit();
                break;
            case 1:
                targetFragment = new SmsPhoneTransferFragment();
                targetFragment.setArguments(fragmentArguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.details_container, targetFragment).commit();
                break;
            case 3:
                targetFragment = new SmsTransferFragment();
                targetFragment.setArguments(fragmentArguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.details_container, targetFragment).commit();
                break;
            case 4:
                targetFragment = new PaymentFormFragment8();
                targetFragment.setArguments(fragmentArguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.details_container, targetFragment).commit();
                break;
            default:
                break;
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so it does not need the call
     * permission.
     */
    private void dialSupportNumber()
    {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.bp_phone)));
        activityLauncher.launch(dialIntent);
    }

    /**
     * The flags are checked in order and the first true one picks the extra; with openedForResult
     * and openedForPlan both true, only predefined_registration is returned. In every case the
     * current screen is rebuilt afterwards.
     */
    private void finishWithResult()
    {
        if(openedForResult)
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(getString(R.string.key_predefined_registration), true);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
        else if(openedForPlan)
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(getString(R.string.key_get_point_count), true);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
        else if(openedForSwitch)
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(getString(R.string.key_open_sms_deposit), true);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }

        showScreen(currentScreen);
    }

    /**
     * The AdView is created in both branches, so the lifecycle methods below act on it even when
     * the container is hidden.
     */
    private void setupAds()
    {
        adContainer = findViewById(R.id.ad_container);
        adController = new AdView(context);
        if (affiliated)
        {
            adContainer.setVisibility(View.GONE);
        }
        else
        {
            MobileAds.initialize(this);
            // Requests from the listed device id are served as test ads.
            final String testDeviceId = "ABCDEF012345";
            List<String> testDeviceIds = Collections.singletonList(testDeviceId);
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
            // post queues the banner load on the UI thread instead of running it during onCreate.
            adContainer.post(this::loadAdBanner);
        }
    }

    /**
     * The reset only runs after the user confirms in the dialog.
     */
    private void confirmReset()
    {
        AppUtils.buildConfirmDialog(context, R.string.aviso, R.string.pedir_confirmacion_restauracion).setNegativeButton(R.string.cancelar, null).setPositiveButton(R.string.continuar, (dialog, which) -> resetAffiliation(dialog, which)).show();
    }

    /**
     * Its only button runs finishWithResult, which returns a result when an opened flag is set and
     * otherwise redraws the current screen.
     */
    private void showSendFailure()
    {
        // Shown once the SMS has been delivered:
        AppUtils.buildConfirmDialog(context, R.string.dialog_success_title, R.string.envio_rechazado).setPositiveButton(R.string.reintentar, (dialog, which) -> retryAfterFailure(dialog, which)).show();
    }

    /**
     * The recipient is formatted into the email_uri resource and the text goes under the
     * key_sms_body extra. If the launch throws, a toast is shown; when the launched activity
     * returns, finishWithResult runs whatever the result code.
     */
    private void sendEmailMessage(String messageText)
    {
        AppUtils.hideKeyboard(this);
        Uri emailUri = Uri.parse(getString(R.string.email_uri, smsRecipient));
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, emailUri);
        emailIntent.putExtra(getString(R.string.key_sms_body), messageText);
        try
        {
            activityLauncher.launch(emailIntent, result -> onEmailResult((ActivityResult) result));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(context, R.string.no_email_client, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The fields are stored before sending because the permission and delivery callbacks read
     * smsFields later. Since intent_mode is also the default in onCreate, a device with no saved
     * mode takes the SENDTO path.
     */
    @Override
    public void onItemsSelected(String[] items, boolean repeatable)
    {
        smsFields = items;
        recordSends = repeatable;

        if (mode.contentEquals(getString(R.string.intent_mode)))
            sendEmailMessage(smsFields[9]);
        else
            sendSmsMessage(smsFields[9]);
    }

    /**
     * The bank-specific theme, logo and SMS number are fixed here before the extras, drawer,
     * preferences, ads and starting screen are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form);

        themeRes = R.style.Theme_Bpse;
        logoRes = R.color.bpinstr;
        smsRecipient = getString(R.string.bp_number);

        Bundle extrasBundle = getIntent().getExtras();
        if (extrasBundle != null)
        {
            affiliated = extrasBundle.getBoolean(getString(R.string.key_affiliation_status), false);
            openedForResult = extrasBundle.getBoolean(getString(R.string.key_predefined_registration), false);
            openedForPlan = extrasBundle.getBoolean(getString(R.string.key_get_point_count), false);
            openedForSwitch = extrasBundle.getBoolean(getString(R.string.key_open_sms_deposit), false);
        }

        Toolbar topBar = findViewById(R.id.topbar);
        setSupportActionBar(topBar);

        drawerLayout = findViewById(R.id.main_drawer_layout);

        // A launch with any opened flag locks the drawer closed and skips wiring its menu and
        // header, so only the form is reachable.
        if (openedForResult || openedForPlan || openedForSwitch)
        {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        else
        {
            NavigationView navigationView = findViewById(R.id.navigation_menu);
            androidx.appcompat.app.ActionBarDrawerToggle drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, topBar, R.string.abrir_menu, R.string.abrir_menu)
            {
                @Override
                public void onDrawerStateChanged(int newState)
                {
                    super.onDrawerStateChanged(newState);
                    AppUtils.hideKeyboard(BancoPlazaActivity.this);
                }
            };

            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
            navigationView.setNavigationItemSelectedListener(this);

            View navigationHeader = navigationView.getHeaderView(0);
            navigationHeader.findViewById(R.id.social_bbb).setOnClickListener(this::openWebsite);
            navigationHeader.findViewById(R.id.social_tel).setOnClickListener(this::onDialClick);
            navigationHeader.findViewById(R.id.social_chat).setOnClickListener(this::openSupportChat);
        }

        prefs = getSharedPreferences(getString(R.string.config_file), MODE_PRIVATE);
        SharedPreferences transferPrefs = getSharedPreferences(getString(R.string.preferences_file), MODE_PRIVATE);
        // The crash-report user id is the saved app version, or the app_version resource when none
        // is saved.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.key_app_version), getString(R.string.app_version))));
        mode = transferPrefs.getString(getString(R.string.key_transfer_mode), getString(R.string.intent_mode));

        setupAds();

        // Shortcut actions choose the starting screen: pla-ins and pla-tel also open the
        // instructions or the dialer over the main form, and the other four open screens 1 to 4.
        String intentAction = getIntent().getStringExtra(getString(R.string.key_shortcut_action));
        if (intentAction == null) intentAction = "";
        if (intentAction.isEmpty())
        {
            currentScreen = new RetryState(true, 0, false);
        }
        else if (intentAction.equals("pla-ins"))
        {
            currentScreen = new RetryState(true, 0, false);
            openInstructions(true);
        }
        else if (intentAction.equals("pla-tel"))
        {
            currentScreen = new RetryState(true, 0, false);
            dialSupportNumber();
        }
        else if (intentAction.equals("pla-cs"))
        {
            currentScreen = new RetryState(false, 1, false);
        }
        else if (intentAction.equals("pla-ctd"))
        {
            currentScreen = new RetryState(false, 2, false);
        }
        else if (intentAction.equals("pla-cd"))
        {
            currentScreen = new RetryState(false, 3, false);
        }
        else if (intentAction.equals("pla-vd"))
        {
            currentScreen = new RetryState(false, 4, false);
        }

        showScreen(currentScreen);
        // Automatic instructions are considered only for a plain launch, and openInstructions
        // still skips them when an opened flag is set or the preference is off.
        if (intentAction.isEmpty()) openInstructions(false);

        if (extrasBundle != null)
        {
            if (openedForResult || openedForPlan || openedForSwitch)
            {
                // Only the part before the first ';' is checked, so a value of "abc;def" is tested
                // as "abc".
                String transferType = extrasBundle.getString(getString(R.string.key_a_bank), "");
                String[] splitValues = transferType.split(";");
                // It must be one of the space-separated entries of the resource string.
                if (Arrays.asList(getString(R.string.supported_banks_array).split(" ")).contains(splitValues[0]))
                {
                    Bundle arguments = new Bundle();
                    arguments.putBoolean(getString(R.string.key_affiliation_status), affiliated);
                    arguments.putInt(getString(R.string.key_instructions_logo), logoRes);
                    arguments.putInt(getString(R.string.key_instructions_theme), themeRes);
                    arguments.putString(getString(R.string.key_transfer_mode), mode);
                    arguments.putBoolean(getString(R.string.key_predefined_registration), openedForResult);
                    arguments.putBoolean(getString(R.string.key_get_point_count), openedForPlan);
                    arguments.putBoolean(getString(R.string.key_open_sms_deposit), openedForSwitch);
                    arguments.putString(getString(R.string.key_a_bank), extrasBundle.getString(getString(R.string.key_a_bank), ""));

                    // This replace is committed after the one from showScreen, so the preset form,
                    // carrying the opened flags and the full bank value, ends up in
                    // details_container.
                    Fragment pagoMovilFragment = new PagoMovilFormFragment7();
                    pagoMovilFragment.setArguments(arguments);
                    getSupportFragmentManager().beginTransaction().replace(R.id.details_container, pagoMovilFragment).commit();
                }
                else
                {
                    // For a bank that is not supported, the dialog's only button closes the
                    // activity.
                    AppUtils.buildConfirmDialog(context, R.string.error, R.string.soporte_desactualizado).setPositiveButton(R.string.reintentar, (dialog, which) -> closeOnDismiss(dialog, which)).show();
                }
            }
        }
    }

    /**
     * A delivery receiver that is still waiting is unregistered before the activity is destroyed,
     * and the ad view is released.
     */
    @Override
    protected void onDestroy()
    {
        if (deliveryReceiver != null) unregisterReceiver(deliveryReceiver);
        if(adController != null) adController.destroy();
        super.onDestroy();
    }

    /**
     * The banner is paused and resumed with the activity; both checks cover an AdView that has not
     * been created.
     */
    @Override
    protected void onPause()
    {
        if(adController != null) adController.pause();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(adController != null) adController.resume();
    }
}
