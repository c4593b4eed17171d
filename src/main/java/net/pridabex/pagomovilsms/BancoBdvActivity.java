/*
 * Hosts one bank's flows in a drawer-driven activity: a section number picks the fragment shown in
 * the content area, and a fragment's checklist comes back through onItemsChecked as an array of
 * message fields. The profile type then chooses the channel: the personal profile opens an email
 * composer through activityLauncher, and any other profile sends the text straight through
 * SmsManager once SEND_SMS is granted. The chosen message, its record key and the recipient are
 * kept in fields between dialog callbacks, so each step of a chain reads what the step before it
 * stored. A delivered SMS or a finished composer ends in finishWithResult, which returns RESULT_OK
 * with a flag when the activity was opened in one of its return modes.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemCheckListener;

import com.google.android.gms.ads.AdView;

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
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class BancoBdvActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, ItemCheckListener {

    /**
     * Registered while the activity is being constructed, because result launchers must be
     * registered before the activity reaches STARTED.
     */
    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);
    /**
     * Alias of this activity, used wherever a Context is needed, including inside the anonymous
     * receivers.
     */
    private final Context context = this;
    /**
     * Store used to insert the record key of each completed action and to save frequent entries
     * after a delivered SMS.
     */
    private final BeneficiaryStore smsHelper = new BeneficiaryStore(this);
    /**
     * Preferences file named by prefsContactos, loaded in onCreate; openInstructions and
     * resetPreferences read and edit it.
     */
    private SharedPreferences prefs;
    private AdView adManager;
    private FrameLayout adContainer;
    /**
     * Compared with profilePersonal to choose email, when it matches, or SMS for any other value.
     */
    private String profileType;
    /**
     * Theme and accent resource ids are set to fixed values in onCreate and are only forwarded to
     * fragments and child activities.
     */
    private int themeResId;
    private int accentColorResId;
    /**
     * Read from the launch extras; when true, the ad container is hidden and no ad SDK call is
     * made.
     */
    private boolean adsDisabled;
    /**
     * Return modes: when any of the three flags is true, the drawer is locked closed, instructions
     * are not opened automatically, and finishWithResult reports the first true flag to the
     * caller.
     */
    private boolean returnsEnrollment = false;
    private boolean returnsUnenrollment = false;
    private boolean returnsUpdate = false;
    // DrawerLayout
    private DrawerLayout drawerLayout;
    // Datos del formato de pago
    private String[] formData = new String[9];
    /**
     * Destination for the next send, used directly as the SMS address or formatted into the mailto
     * URI; every send path sets it before sending.
     */
    private String recipientNumber;
    /**
     * Set from the checklist; when true, a delivered SMS also saves a frequent entry.
     */
    private boolean sendRecordEnabled = false;
    /**
     * Current section: getCount picks the fragment (0 to 5) and isEnabled decides whether Back
     * leaves the activity or returns to section 0.
     */
    private RetryState currentSection;
    /**
     * Delivered receiver still waiting for its broadcast, kept so that the next send or onDestroy
     * can unregister it; null when none is registered.
     */
    private BroadcastReceiver pendingDelivery;
    /**
     * Permission request launcher; its Boolean result goes to onSmsPermissionResult, which retries
     * the pending send.
     */
    private final ActivityResultLauncher smsPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    granted -> onSmsPermissionResult((Boolean) granted)
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banco_bdv);

        // Valores por defecto
        themeResId = 2131951658;
        accentColorResId = 2131099739;

        // Extras are absent when the activity is launched without them; the flags then keep their
        // false defaults and no return mode is active.
        Bundle params = getIntent().getExtras();

        if (params != null) {
            adsDisabled = params.getBoolean(getString(R.string.keyAdsDisabled), false);
            returnsEnrollment = params.getBoolean(getString(R.string.keyReturnsEnrollment), false);
            returnsUnenrollment = params.getBoolean(getString(R.string.keyReturnsUnenrollment), false);
            returnsUpdate = params.getBoolean(getString(R.string.keyReturnsUpdate), false);
        }

        // Toolbar
        var barra = (Toolbar) findViewById(R.id.barra);
        setSupportActionBar(barra);
        drawerLayout = findViewById(R.id.drawer_layout);

        // In a return mode, the drawer is locked and no navigation or header listeners are
        // attached, so the user can only finish the single flow shown.
        if (returnsEnrollment || returnsUnenrollment || returnsUpdate) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            var navegacion = (NavigationView) findViewById(R.id.navView);
            // Both accessibility strings are the same resource; the overridden callback hides the
            // soft keyboard whenever the drawer starts to move.
            var toggle = new ActionBarDrawerToggle(this, drawerLayout, barra, R.string.if_you_can_see_this, R.string.if_you_can_see_this) {
                @Override
                public void onDrawerStateChanged(int nuevoEstado) {
                    super.onDrawerStateChanged(nuevoEstado);

                    AppUtils.hideKeyboard(BancoBdvActivity.this);
                }
            };
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();
            navegacion.setNavigationItemSelectedListener(this);

            // Botones de la cabecera del menú
            var vistaCabecera = navegacion.getHeaderView(0);

            // Header buttons open the website, the dialer and the contact form; they exist only
            // when the drawer is unlocked.
            vistaCabecera.findViewById(R.id.ibtDesarrolladora)
                    .setOnClickListener(this::openWebsite);
            vistaCabecera.findViewById(R.id.ibtTelefono)
                    .setOnClickListener(this::callSupport);
            vistaCabecera.findViewById(R.id.ibtMail)
                    .setOnClickListener(this::openContactForm);
        }

        // Cargar preferencias
        prefs = getSharedPreferences(getString(R.string.prefsContactos), MODE_PRIVATE);
        // Separate preferences file that holds the profile type.
        var prefsHidden = getSharedPreferences(getString(R.string.prefsHidden), MODE_PRIVATE);

        // Registrar en Crashlytics el identificador guardado
        var analyticsIdAccount = prefs.getString(getString(R.string.preRegisterAnalyticsIdAccount), getString(R.string.profileGeneral));
        var miCrashlytics = FirebaseCrashlytics.getInstance();
        Objects.requireNonNull(analyticsIdAccount);
        miCrashlytics.setUserId(analyticsIdAccount);

        // Tipo de perfil; por defecto el personal.
        profileType = prefsHidden.getString(getString(R.string.keyProfileType), getString(R.string.profilePersonal));

        // Runs after adsDisabled has been read from the extras, because setupAds branches on it.
        setupAds();

        // Intent de acceso directo
        var slotCode = getIntent().getStringExtra(getString(R.string.keyCallsDirectaccessEsic));

        // A missing shortcut extra is treated as an empty string, so the equals chain below needs
        // no null checks.
        if (slotCode == null) {
            slotCode = "";
        }

        // Shortcut codes map to a section and an optional action; for example "bdv-mtdc" gives
        // section 2 with isEnabled false, so Back later returns to section 0, while "bdv-tel"
        // stays on section 0 and opens the dialer. Unknown codes fall back to section 0.
        if (slotCode.isEmpty()) {
            currentSection = new RetryState(true, 0, false);
        } else if (slotCode.equals("bdv-ins")) {
            currentSection = new RetryState(true, 0, false);
            openInstructions(true);
        } else if (slotCode.equals("bdv-tel")) {
            currentSection = new RetryState(true, 0, false);
            dialSupportNumber();
        } else if (slotCode.equals("bdv-cs")) {
            currentSection = new RetryState(true, 0, false);
            showInquiryDialog();
        } else if (slotCode.equals("bdv-mc")) {
            currentSection = new RetryState(false, 1, false);
        } else if (slotCode.equals("bdv-stdc")) {
            currentSection = new RetryState(true, 0, false);
            showTransferDialog();
        } else if (slotCode.equals("bdv-mtdc")) {
            currentSection = new RetryState(false, 2, false);
        } else if (slotCode.equals("bdv-sta")) {
            currentSection = new RetryState(false, 3, false);
        } else if (slotCode.equals("bdv-stms")) {
            currentSection = new RetryState(false, 4, false);
        } else if (slotCode.equals("bdv-cv")) {
            currentSection = new RetryState(false, 5, false);
        } else {
            currentSection = new RetryState(true, 0, false);
        }

        // The section's fragment is committed after any shortcut action above has been launched;
        // the transaction is committed asynchronously either way.
        showSection(currentSection);
        // Only a launch without a shortcut code opens the instructions on its own, and
        // openInstructions(false) still checks the preference and the return modes.
        if (slotCode.isEmpty()) openInstructions(false);

        if (params != null) {
            if (returnsEnrollment || returnsUnenrollment || returnsUpdate) {
                // A missing identifier becomes "", whose split yields one empty element, so
                // identifier[0] always exists; for "A;B" it is "A".
                var identifier = params.getString(getString(R.string.keyNotyIdentifier), "").split(";");

                // The first ;-separated field must be one of the comma-separated entries of the
                // configured bank code.
                if (Arrays.asList(getString(R.string.bankCodeBdv).split(",")).contains(identifier[0])) {
                    // Mostrar el formato con el identificador recibido
                    var bundle = new Bundle();
                    bundle.putBoolean(getString(R.string.keyAdsDisabled), adsDisabled);
                    bundle.putInt(getString(R.string.keyAccentcolor), accentColorResId);
                    bundle.putInt(getString(R.string.keySelectedTheme), themeResId);
                    bundle.putString(getString(R.string.keyProfileType), profileType);
                    bundle.putBoolean(getString(R.string.keyReturnsEnrollment), returnsEnrollment);
                    bundle.putBoolean(getString(R.string.keyReturnsUnenrollment), returnsUnenrollment);
                    bundle.putBoolean(getString(R.string.keyReturnsUpdate), returnsUpdate);
                    bundle.putString(getString(R.string.keyNotyIdentifier), params.getString(getString(R.string.keyNotyIdentifier), ""));

                    // This replace is committed after the one from showSection above, and
                    // transactions run in commit order, so this form with the identifier is what
                    // stays on screen.
                    var frag = new PagoMovilFormFragment16();
                    frag.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction().replace(R.id.contentMain, frag).commit();
                } else {
                    // An identifier that does not belong to the bank shows an error dialog whose
                    // only button finishes the activity.
                    AppUtils.buildConfirmDialog(
                                    context,
                                    R.string.titleError,
                                    R.string.infoNotyInvalidIdentifier
                            )
                            .setPositiveButton(R.string.textClose, this::closeActivity)
                            .show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_banco_bdv, menu);

        return true;
    }

    /**
     * ACTION_DIAL only fills in the number in the dialer, so no call permission is needed.
     */
    private void dialSupportNumber() {
        Intent intento = new Intent(
                Intent.ACTION_DIAL,
                Uri.parse(getString(R.string.linkPhone1))
        );

        activityLauncher.launch(intento);
    }

    /**
     * Only the first true flag is reported, in the order enrollment, unenrollment, update. In the
     * normal mode none is true and the call only shows the current section again.
     */
    private void finishWithResult() {
        if (returnsEnrollment) {
            Intent retorno = new Intent();
            retorno.putExtra(getString(R.string.keyReturnsEnrollment), true);
            setResult(RESULT_OK, retorno);
            finish();
        } else if (returnsUnenrollment) {
            Intent retorno = new Intent();
            retorno.putExtra(getString(R.string.keyReturnsUnenrollment), true);
            setResult(RESULT_OK, retorno);
            finish();
        } else if (returnsUpdate) {
            Intent retorno = new Intent();
            retorno.putExtra(getString(R.string.keyReturnsUpdate), true);
            setResult(RESULT_OK, retorno);
            finish();
        }

        // Runs even after finish() in a return mode; in the normal mode it resets the screen to
        // the current section's fragment after a completed action.
        showSection(currentSection);
    }

    /**
     * The AdView is created in both branches, so adManager is non-null after this runs and the
     * lifecycle methods can forward to it.
     */
    private void setupAds() {
        adContainer = findViewById(R.id.adView);
        adManager = new AdView(context);

        if (adsDisabled) {
            adContainer.setVisibility(View.GONE);
        } else {
            // Inicializar SDK de AdMob
            MobileAds.initialize(this);

            // Identificadores para dispositivos de prueba
            List<String> testDevices = Collections.singletonList("ABCDEF012345");

            // Devices with the listed ids receive test ads instead of live ones.
            MobileAds.setRequestConfiguration(
                    new com.google.android.gms.ads.RequestConfiguration.Builder().setTestDeviceIds(
                            testDevices
                    ).build()
            );

            // Posted to the container's queue, so the banner is loaded after onCreate returns
            // rather than during it.
            adContainer.post(
                    this::showAdOverlay
            );
        }
    }

    /**
     * Every fragment gets the same four arguments; a count outside 0 to 5 matches no case and
     * leaves the current fragment in place.
     */
    private void showSection(RetryState state) {
        AppUtils.hideKeyboard(this);

        var args = new Bundle();
        args.putBoolean(getString(R.string.keyAdsDisabled), adsDisabled);
        args.putInt(getString(R.string.keyAccentcolor), accentColorResId);
        args.putInt(getString(R.string.keySelectedTheme), themeResId);
        args.putString(getString(R.string.keyProfileType), profileType);

        // Section number from the state, for example 3 from the bdv-sta shortcut, which shows
        // PhoneEntryFragment.
        var section = state.getCount();

        switch (section) {
            case 0:
                var frag = new PagoMovilFormFragment16();
                frag.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.contentMain, frag)
                        .commit();
                break;

            case 1:
                var frag2 = new RegisterFragment();
                frag2.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.contentMain, frag2)
                        .commit();
                break;

            case 2:
                var frag3 = new PhoneNumberFragment();
                frag3.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.contentMain, frag3)
                        .commit();
                break;

            case 3:
                var frag4 = new PhoneEntryFragment();
                frag4.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.contentMain, frag4)
                        .commit();
                break;

            case 4:
                var frag5 = new AccountEntryFragment();
                frag5.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.contentMain, frag5)
                        .commit();
                break;

            case 5:
                var frag6 = new RecipientPickerFragment();
                frag6.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.contentMain, frag6)
                        .commit();
                break;
        }
    }

    /**
     * Dialog button callback that only closes the activity.
     */
    private void closeActivity(DialogInterface dialog, int which) {
        finish();
    }

    private void showAdOverlay() {
        AppUtils.loadBannerAd(
                context,
                getWindowManager(),
                adContainer,
                adManager,
                R.string.titleAdAdvice
        );
    }

    /**
     * Asks for confirmation first, because the reset clears stored affiliation data.
     */
    private void confirmReset() {
        AppUtils.buildConfirmDialog(
                        context,
                        R.string.titleAction,
                        R.string.infoHelperClosesActivity
                )
                .setNegativeButton(R.string.textCancel, null)
                .setPositiveButton(R.string.textConfirm, this::resetPreferences)
                .show();
    }

    /**
     * Removes the affiliation keys and the instructions flag; with the flag gone, getBoolean falls
     * back to true, so the openInstructions(false) call below opens the instructions again unless
     * a return mode is active.
     */
    private void resetPreferences(DialogInterface dialog, int which) {
        prefs.edit()
                .remove(getString(R.string.preRegisterAfiliacion))
                .remove(getString(R.string.preRegisterAfiliacionMobile))
                .remove(getString(R.string.preRegisterAfiliacionCode))
                .remove(getString(R.string.preRegisterAfiliacionDocument))
                .remove(getString(R.string.preRegisterAfiliacionPhone))
                .remove(getString(R.string.preRegisterAfiliacionBank))
                .remove(getString(R.string.preRegisterAfiliacionIdentifier))
                .remove(getString(R.string.preViewInstruccionesAlInicio))
                .apply();

        // Goes back to section 0, which Back treats as the exit point.
        currentSection = new RetryState(true, 0, false);

        showSection(currentSection);
        openInstructions(false);

        Toast.makeText(context, R.string.infoCachedDataCleared, Toast.LENGTH_LONG)
                .show();
    }

    /**
     * && binds tighter than ||, so forzar = true always launches, even in a return mode, while
     * forzar = false needs the preference set to true and all three return flags false.
     */
    private void openInstructions(boolean forzar) {
        if (forzar ||
                prefs.getBoolean(getString(R.string.preViewInstruccionesAlInicio), true)
                        && !returnsEnrollment && !returnsUnenrollment && !returnsUpdate) {
            var intento = new Intent(context, InstruccionesActivity.class);
            intento.putExtra(getString(R.string.keyAdsDisabled), adsDisabled);
            // The instructions activity gets the preference key and its current value, so it can
            // show and change the start-up flag.
            intento.putExtra(getString(R.string.keyLayoutFragment), R.string.instructionsBdv);
            intento.putExtra(getString(R.string.keySelectedTheme), themeResId);
            intento.putExtra(getString(R.string.keyAccentcolor), accentColorResId);
            intento.putExtra(getString(R.string.keyHandlerSection), getString(R.string.apiEc));
            intento.putExtra(getString(R.string.keyHandlerViewKey), R.string.preViewInstruccionesAlInicio);
            intento.putExtra(getString(R.string.keyHandlerViewExternal), prefs.getBoolean(getString(R.string.preViewInstruccionesAlInicio), true));

            activityLauncher.launch(intento);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the ad view's resources.
        if (adManager != null) {
            adManager.destroy();
        }

        // Removes a delivered receiver whose broadcast never arrived; sent receivers are removed
        // only when their own broadcast arrives.
        if (pendingDelivery != null) {
            unregisterReceiver(pendingDelivery);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ad lifecycle follows the activity: resume after super.onResume, pause before
        // super.onPause.
        if (adManager != null) {
            adManager.resume();
        }
    }

    @Override
    protected void onPause() {
        if (adManager != null) {
            adManager.pause();
        }

        super.onPause();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Section items set currentSection and show it; the inquiry and transfer items show the
        // current section again and then start their dialog chains.
        int id = item.getItemId();

        if (id == R.id.item_ins) {
            openInstructions(true);
        } else if (id == R.id.item_obtener_dc) {
            showSection(currentSection = new RetryState(true, 0, false));
        } else if (id == R.id.item_obtener_md) {
            showSection(currentSection = new RetryState(false, 1, false));
        } else if (id == R.id.item_obtener_mc) {
            showSection(currentSection = new RetryState(false, 2, false));
        } else if (id == R.id.item_actualizar_sas) {
            showSection(currentSection = new RetryState(false, 3, false));
        } else if (id == R.id.item_actualizar_sms) {
            showSection(currentSection = new RetryState(false, 4, false));
        } else if (id == R.id.item_actualizar_md) {
            showSection(currentSection = new RetryState(false, 5, false));
        } else if (id == R.id.item_consultar_cs) {
            showSection(currentSection);
            showInquiryDialog();
        } else if (id == R.id.item_details) {
            var intento = new Intent(context, DetallesAfiliacionActivity.class);
            intento.putExtra(getString(R.string.keyProfileView), getString(R.string.preAfiliacionBdv));
            intento.putExtra(getString(R.string.keyPrefRecord), getString(R.string.apiEc));
            intento.putExtra(getString(R.string.keyAdsDisabled), adsDisabled);
            intento.putExtra(getString(R.string.keySelectedTheme), themeResId);
            intento.putExtra(getString(R.string.keyAccentcolor), accentColorResId);

            activityLauncher.launch(intento);
        } else if (id == R.id.item_reset) {
            confirmReset();
        } else if (id == R.id.item_enviar_stdc) {
            showSection(currentSection);
            showTransferDialog();
        }

        // The drawer is closed after every selection, and returning true marks the item as
        // handled.
        drawerLayout.closeDrawer(Gravity.START);

        return true;
    }

    /**
     * The denied case only shows a toast; the granted case resends formData[7] to the
     * recipientNumber stored before the privacy dialog appeared.
     */
    private void onSmsPermissionResult(Boolean isGranted) {
        if (isGranted) {
            sendSms(formData[7]);
        } else {
            Toast.makeText(context, R.string.infoNoPermissionPerformAction, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void requestSmsPermission(DialogInterface dialog, int which) {
        // Requests SEND_SMS only after the user has accepted the privacy notice.
        smsPermissionLauncher.launch("android.permission.SEND_SMS");
    }

    /**
     * Secondary-recipient button of the transfer SMS chain.
     */
    private void sendSmsToSecondaryRecipient(DialogInterface dialog, int which) {
        recipientNumber = getString(R.string.linkSecondaryRecipient);
        sendSms(formData[7]);
    }

    /**
     * Primary-recipient button of the transfer SMS chain.
     */
    private void sendSmsToPrimaryRecipient(DialogInterface dialog, int which) {
        recipientNumber = getString(R.string.linkPrimaryRecipient);
        sendSms(formData[7]);
    }

    /**
     * Inquiry chain for non-personal profiles: stores the balance query body and record key, then
     * asks which recipient gets the SMS. The negative button is the primary recipient and the
     * positive button the secondary one.
     */
    private void showSmsOptionsDialog(DialogInterface dialog, int which) {
        formData[7] = getString(R.string.formSmsQueryBalance);
        formData[8] = getString(R.string.preRegisterBalance);

        // Diálogo de elección de destinatario
        AppUtils.buildConfirmDialog(context, R.string.titleChooseRecipient, R.string.infoChooseSms)
                .setNeutralButton(R.string.textCancel, null)
                .setNegativeButton(R.string.linkPrimaryRecipient, this::sendSmsToRecipientOne)
                .setPositiveButton(R.string.linkSecondaryRecipient, this::sendSmsToRecipientTwo)
                .show();
    }

    /**
     * Secondary-recipient button of the inquiry SMS chain; the record key is inserted later, by
     * the delivered receiver.
     */
    private void sendSmsToRecipientTwo(DialogInterface dialog, int which) {
        recipientNumber = getString(R.string.linkSecondaryRecipient);
        sendSms(formData[7]);
    }

    /**
     * Primary-recipient button of the inquiry SMS chain.
     */
    private void sendSmsToRecipientOne(DialogInterface dialog, int which) {
        recipientNumber = getString(R.string.linkPrimaryRecipient);
        sendSms(formData[7]);
    }

    /**
     * On the email path, the record is inserted before the composer opens, so it is written even
     * if the user then leaves the composer without sending.
     */
    private void onSmsRecipientTwoSelected(DialogInterface dialog, int which) {
        smsHelper.insertRegistro(formData[8]);

        recipientNumber = getString(R.string.linkSecondaryRecipient);
        sendEmail(formData[7]);
    }

    /**
     * Same as the secondary case, with the primary recipient.
     */
    private void onSmsRecipientOneSelected(DialogInterface dialog, int which) {
        smsHelper.insertRegistro(formData[8]);

        recipientNumber = getString(R.string.linkPrimaryRecipient);
        sendEmail(formData[7]);
    }

    /**
     * Inquiry chain for the personal profile: same body as the SMS chain but a savings record key,
     * and the recipient is used for email.
     */
    private void showSecondarySmsDialog(DialogInterface dialog, int which) {
        formData[7] = getString(R.string.formSmsQueryBalance);
        formData[8] = getString(R.string.preRegisterBalanceSavings);

        // Diálogo de elección de destinatario
        AppUtils.buildConfirmDialog(context, R.string.titleChooseRecipient, R.string.infoChooseMail)
                .setNeutralButton(R.string.textCancel, null)
                .setNegativeButton(R.string.linkPrimaryRecipient, this::onSmsRecipientOneSelected)
                .setPositiveButton(R.string.linkSecondaryRecipient, this::onSmsRecipientTwoSelected)
                .show();
    }

    /**
     * The personal profile is sent to the email chain, and every other profile to the SMS chain,
     * each behind a first confirmation dialog.
     */
    private void showInquiryDialog() {
        AppUtils.hideKeyboard(this);

        if (profileType.contentEquals(getString(R.string.profilePersonal))) {
            AppUtils.buildConfirmDialog(
                            context,
                            R.string.titleAdvice,
                            R.string.infoInquirySecondaryBalance
                    )
                    .setNegativeButton(R.string.textCancel, null)
                    .setPositiveButton(R.string.textSend, this::showSecondarySmsDialog)
                    .show();
        } else {
            AppUtils.buildConfirmDialog(
                            context,
                            R.string.titleAction,
                            R.string.infoInquirySmsBalance
                    )
                    .setNegativeButton(R.string.textCancel, null)
                    .setPositiveButton(R.string.textContinue, this::showSmsOptionsDialog)
                    .show();
        }
    }

    /**
     * Formats recipientNumber into the mailto URI and puts the body under the configured key. The
     * composer's result, whatever its code, ends the flow through onSmsComposeResult.
     */
    private void sendEmail(String info) {
        AppUtils.hideKeyboard(this);

        var intento = new Intent(
                Intent.ACTION_SENDTO,
                Uri.parse(getString(R.string.mailtoAddress, recipientNumber))
        );
        intento.putExtra(getString(R.string.keyMessageBody), info);

        // Any exception thrown while launching, such as no app handling mailto, is caught and
        // shown as a toast, so the flow stays on the current screen.
        try {
            activityLauncher.launch(intento, this::onSmsComposeResult);
        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(context, R.string.errorUnhandled, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Transfer chain for the personal profile: stores the transfer body and notifier record key,
     * then asks for the email recipient.
     */
    private void showEmailOptionsDialog(DialogInterface dialog, int which) {
        formData[7] = getString(R.string.formMailSala);
        formData[8] = getString(R.string.preRegisterNotifierSala);

        // Diálogo de elección de destinatario
        AppUtils.buildConfirmDialog(context, R.string.titleChooseRecipient, R.string.infoChooseMail)
                .setNeutralButton(R.string.textCancel, null)
                .setNegativeButton(R.string.linkPrimaryRecipient, this::onEmailRecipientOneSelected)
                .setPositiveButton(R.string.linkSecondaryRecipient, this::onEmailRecipientTwoSelected)
                .show();
    }

    /**
     * Records the transfer before opening the composer to the secondary recipient.
     */
    private void onEmailRecipientTwoSelected(DialogInterface dialog, int which) {
        smsHelper.insertRegistro(formData[8]);

        recipientNumber = getString(R.string.linkSecondaryRecipient);
        sendEmail(formData[7]);
    }

    /**
     * Records the transfer before opening the composer to the primary recipient.
     */
    private void onEmailRecipientOneSelected(DialogInterface dialog, int which) {
        smsHelper.insertRegistro(formData[8]);

        recipientNumber = getString(R.string.linkPrimaryRecipient);
        sendEmail(formData[7]);
    }

    /**
     * Transfer chain for other profiles: same body as the email chain but a different record key,
     * sent by SMS, so the record is written only after delivery.
     */
    private void showOperatorChoice(DialogInterface dialog, int which) {
        formData[7] = getString(R.string.formMailSala);
        formData[8] = getString(R.string.preRegisterNotifier);

        // Diálogo de elección de destinatario
        AppUtils.buildConfirmDialog(context, R.string.titleChooseRecipient, R.string.infoChooseSms)
                .setNeutralButton(R.string.textCancel, null)
                .setNegativeButton(R.string.linkPrimaryRecipient, this::sendSmsToPrimaryRecipient)
                .setPositiveButton(R.string.linkSecondaryRecipient, this::sendSmsToSecondaryRecipient)
                .show();
    }

    /**
     * Chooses the transfer chain by profile, just as showInquiryDialog does for the inquiry.
     */
    private void showTransferDialog() {
        AppUtils.hideKeyboard(this);

        if (profileType.contentEquals(getString(R.string.profilePersonal))) {
            AppUtils.buildConfirmDialog(
                            context,
                            R.string.titleAdvice,
                            R.string.infoTransferMailSala
                    )
                    .setNegativeButton(R.string.textCancel, null)
                    .setPositiveButton(R.string.textSend, this::showEmailOptionsDialog)
                    .show();
        } else {
            AppUtils.buildConfirmDialog(
                            context,
                            R.string.titleAction,
                            R.string.infoTransferSmsNotify
                    )
                    .setNegativeButton(R.string.textCancel, null)
                    .setPositiveButton(R.string.textContinue, this::showOperatorChoice)
                    .show();
        }
    }

    /**
     * Shown only from the delivered receiver; its single button ends the flow through
     * finishWithResult.
     */
    private void showSuccessDialog() {
        AppUtils.buildConfirmDialog(
                        context,
                        R.string.titleSend,
                        R.string.infoActionCompletedPart3Exit
                )
                .setPositiveButton(R.string.textClose, this::onFlowDismissed)
                .show();
    }

    /**
     * Dialog callback that finishes the flow.
     */
    private void onFlowDismissed(DialogInterface dialog, int which) {
        finishWithResult();
    }

    private void sendSms(String info) {
        // Without the permission, the privacy notice asks for it first, and sending stops here.
        // Once permission is granted, onSmsPermissionResult calls
        // sendSms again with formData[7] and the recipientNumber chosen earlier, so both must
        // still hold the pending message at that point.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.SEND_SMS") != PackageManager.PERMISSION_GRANTED) {
            AppUtils.hideKeyboard(this);

            AppUtils.buildConfirmDialog(
                            context,
                            R.string.titleAction,
                            R.string.infoBdvSmsPrivacy
                    )
                    .setNegativeButton(R.string.textCancel, null)
                    .setPositiveButton(R.string.textAccept, this::requestSmsPermission)
                    .show();

            return;
        }

        // Request codes 100 and 200 keep the sent and delivered PendingIntents distinct; the
        // immutable flag is needed for PendingIntents on recent Android releases.
        var piSend = PendingIntent.getBroadcast(
                context,
                100,
                new Intent("SMS_SENT_ACTION"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        var piDelivery = PendingIntent.getBroadcast(
                context,
                200,
                new Intent("SMS_DELIVERED_ACTION"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Reports only failures, because success is handled by the delivered receiver.
        var sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context contexto, Intent intent) {
                // Un receptor por envío
                unregisterReceiver(this);

                // Radio off and no service share one notice; any code not listed falls to the
                // generic notice16.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        break;

                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(contexto, R.string.notice19, Toast.LENGTH_SHORT)
                                .show();

                        break;

                    case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                        Toast.makeText(contexto, R.string.notice18, Toast.LENGTH_SHORT)
                                .show();

                        break;

                    case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                        Toast.makeText(contexto, R.string.notice17, Toast.LENGTH_SHORT)
                                .show();

                        break;

                    default:
                        Toast.makeText(contexto, R.string.notice16, Toast.LENGTH_SHORT)
                                .show();

                        break;
                }
            }
        };

        // Completes the flow: records the action and shows the success dialog only for a delivered
        // message.
        var deliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context contexto, Intent intent) {
                // Un receptor por envío
                unregisterReceiver(this);
                // Cleared together with the unregistration, so neither the next send nor onDestroy
                // unregisters this receiver a second time, which would throw.
                pendingDelivery = null;

                try {
                    // Only a delivered message is recorded. The frequent entry is saved only when
                    // the checklist asked for it. Its type is V for the Venezolano option and E
                    // otherwise, as the form itself saves it. Any failure
                    // while saving is caught, so the receiver shows errorTryLater instead of
                    // throwing.
                    if (getResultCode() == Activity.RESULT_OK) {
                        if (sendRecordEnabled) {
                            smsHelper.saveFrecuente(new String[]{
                                    formData[6],
                                    getString(formData[0].equals(getString(R.string.msgSkelTipoTextoCuenta)) ? R.string.msgTipoTextoPrincipal : R.string.msgTipoTextoCuenta),
                                    formData[1],
                                    formData[2],
                                    formData[4]
                            });
                        }

                        // The record key is inserted on every delivered message, whether or not a
                        // frequent entry was saved.
                        smsHelper.insertRegistro(formData[8]);

                        showSuccessDialog();
                    } else {
                        Toast.makeText(contexto, R.string.notice16, Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    Toast.makeText(contexto, R.string.errorTryLater, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };

        // Both receivers are registered before sendTextMessage so that a fast status broadcast
        // cannot arrive before anyone is listening. Each send registers a fresh pair, and each
        // receiver removes itself on its first broadcast. A delivered receiver still waiting from
        // an earlier send is removed first.
        registerReceiver(sentReceiver, new IntentFilter("SMS_SENT_ACTION"));
        if (pendingDelivery != null) {
            unregisterReceiver(pendingDelivery);
        }
        registerReceiver(pendingDelivery = deliveredReceiver, new IntentFilter("SMS_DELIVERED_ACTION"));

        // A null service center makes the platform use the default one; the two PendingIntents
        // trigger the receivers registered above.
        SmsManager.getDefault().sendTextMessage(recipientNumber, null, info, piSend, piDelivery);
    }

    /**
     * The composer's result code is ignored; returning from the composer always ends the flow.
     */
    private void onSmsComposeResult(ActivityResult result) {
        finishWithResult();
    }

    /**
     * Header button: opens the website with the accent color.
     */
    private void openWebsite(View vista) {
        AppUtils.openLink(
                context,
                Uri.parse(getString(R.string.linkWeb)),
                accentColorResId
        );
    }

    /**
     * Header phone button, same as the telephone shortcut.
     */
    private void callSupport(View vista) {
        dialSupportNumber();
    }

    /**
     * Header mail button: opens the service desk form by resource id.
     */
    private void openContactForm(View vista) {
        AppUtils.openUriRes(
                context,
                R.string.linkServiceDeskForm,
                accentColorResId
        );
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Section 0 (isEnabled true) leaves the activity,
        // setting the result only for an enrollment return. Sections 1 to 5 go back to section 0,
        // so reaching the bdv-mtdc section and pressing Back twice exits.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (currentSection.isEnabled()) {
            if (returnsEnrollment) {
                Intent retorno = new Intent();
                retorno.putExtra(getString(R.string.keyReturnsEnrollment), true);
                setResult(RESULT_OK, retorno);
            }

            super.onBackPressed();
        } else {
            showSection(currentSection = new RetryState(true, 0, false));
        }
    }

    @Override
    public void onItemsChecked(String[] itemsChecked, int textId, boolean record) {
        // Called by the fragments with the completed checklist: the array is kept as given, textId
        // names the recipient resource, and record decides whether a delivered SMS saves a
        // frequent entry. These sends skip the recipient dialogs, and the email path inserts no
        // record here.
        formData = itemsChecked;
        recipientNumber = getString(textId);
        sendRecordEnabled = record;

        if (profileType.contentEquals(getString(R.string.profilePersonal))) {
            sendEmail(formData[7]);
        } else {
            sendSms(formData[7]);
        }
    }
}
