/*
 * Hosts a payment form for one bank and sends the text the form produces to the bank's phone,
 * either by SMS or through an external app reached with ACTION_SENDTO, depending on the stored
 * user profile. The form fragment hands its fields back through onItemsSelected. Those fields and
 * saveOnSend are then shared with the SMS delivery receiver, which stores a record, and optionally
 * a frequent beneficiary, only when delivery succeeds. screenState decides which fragment
 * showFragment places in the container and what back does. When another screen starts it
 * (fromDetails, fromHistory or fromSummary), the drawer is locked, the guide is not opened
 * automatically, and the activity can finish with RESULT_OK and a flag naming that origin.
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

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Objects;

/**
 * Pantalla del Banco Exterior. Aloja el formulario de Pago Móvil
 * y envía al banco el mensaje generado por el formulario.
 * Desde el menú lateral se pueden ver detalles, instrucciones o resetear.
 */
public class BancoExteriorActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, ItemSelectionListener {

    /** Estado de la pantalla mostrada */
    private RetryState screenState;

    /** Resource ID del tema activo */
    private int themeRes;

    /** Resource ID del color de tint */
    private int tintRes;

    /** Teléfono del banco exterior */
    private String bankPhone;

    /** Datos del formulario recibidos del fragmento */
    private String[] fields;

    /** Contexto de la actividad */
    private final Context context = this;

    /**
     * Assigned in onCreate before any callback uses it; locked closed when the screen was started
     * from another screen, so only back and closeDrawer touch it then.
     */
    private DrawerLayout drawerLayout;
    /**
     * Per-bank preferences opened in onCreate; they hold the guide flag, the session keys cleared
     * by resetSession and the Crashlytics user id.
     */
    private SharedPreferences prefs;

    /** Indica si se debe guardar el beneficiario cuando el SMS se entrega correctamente */
    private boolean saveOnSend = false;

    /** Receptor pendiente del reporte de entrega del SMS */
    private BroadcastReceiver deliveredReceiver;

    /** Perfil del usuario guardado en preferencias */
    private String userProfile;

    /** Repositorio donde se guardan los registros de pagos enviados */
    private final BeneficiaryStore recordStore = new BeneficiaryStore(this);

    // Indicadores de origen: si la actividad fue iniciada desde otra pantalla
    private boolean fromDetails = false;
    private boolean fromHistory = false;
    private boolean fromSummary = false;

    /** Lanzador de actividades */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);

    /** Solicita el permiso SEND_SMS */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    /**
     * Verifica el permiso SEND_SMS y envía el mensaje al banco.
     * Registra receptores para el estado de envío y entrega del SMS.
     */
    private void sendSms(String message) {
        // Without the permission, the else branch explains why and offers the runtime request;
        // onPermissionResult then calls back into this method with fields[7].
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            // Request codes 100 and 200 keep the sent and delivered PendingIntents distinct.
            // FLAG_UPDATE_CURRENT reuses an existing intent with the same action and code, and
            // FLAG_IMMUTABLE keeps the receiving side from altering it.
            final PendingIntent sentPending = PendingIntent.getBroadcast(context, 100,
                    new Intent("SMS_SENT_ACTION"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            final PendingIntent deliveredPending = PendingIntent.getBroadcast(context, 200,
                    new Intent("SMS_DELIVERED_ACTION"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The sent-status receiver is anonymous and unregisters itself on its first broadcast,
            // so each send registers a fresh one that lasts until the radio reports a result.
            registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    unregisterReceiver(this);
                    // RESULT_OK needs no message. Radio-off and no-service share one toast, and
                    // any code not listed falls through to the generic not-sent toast.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(context, R.string.sms_signal_off, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                            Toast.makeText(context, R.string.sms_short_code_not_allowed, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                            Toast.makeText(context, R.string.sms_short_code_never_allowed, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.sms_not_sent, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }, new IntentFilter("SMS_SENT_ACTION"));
            // Only one delivery receiver is held at a time. One still waiting from an earlier send
            // is dropped before this send registers its own, so a delivery report for that earlier
            // message is no longer handled.
            releaseDeliveredReceiver();
            deliveredReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    // Unregistering first makes the receiver one-shot, and clearing the field
                    // keeps onDestroy and the next send from unregistering it a second time.
                    releaseDeliveredReceiver();
                    try {
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                // Reads fields as last set by onItemsSelected. The frequent entry
                                // takes fields 6, 0, 1, 2 and 4 in that order. An array of fewer
                                // than nine entries throws here or on the next line and lands in
                                // the catch, which shows the generic error toast.
                                if (saveOnSend) recordStore.saveFrecuente(new String[]{
                                        fields[6], fields[0], fields[1], fields[2], fields[4]});
                                recordStore.insertRegistro(fields[8]);
                                // Runs only after both store calls succeed; the dialog's accept
                                // button leads to finishWithResult.
                                showSendErrorDialog();
                                break;
                            default:
                                Toast.makeText(context, R.string.sms_not_sent, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // Both receivers are registered before sendTextMessage, so they exist before the
            // platform can broadcast either result.
            registerReceiver(deliveredReceiver, new IntentFilter("SMS_DELIVERED_ACTION"));
            // A null service-center argument lets the platform use its default one.
            SmsManager.getDefault().sendTextMessage(bankPhone, null, message, sentPending, deliveredPending);
        } else {
            // Hides the keyboard before the permission explanation is shown; cancel only closes
            // the dialog.
            AppUtils.hideKeyboard(this);
            AppUtils.buildConfirmDialog(context, R.string.attention, R.string.explanation_send_sms)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.grant_permission, this::requestSmsPermission)
                    .show();
        }
    }

    /** Quita el receptor de entrega pendiente, si existe */
    private void releaseDeliveredReceiver() {
        // The null check makes repeated calls harmless from the receiver itself, from sendSms and
        // from onDestroy.
        if (deliveredReceiver != null) {
            unregisterReceiver(deliveredReceiver);
            deliveredReceiver = null;
        }
    }

    /** Carga Instrucciones si corresponde */
    private void openInstructions(boolean force) {
        // The guide preference defaults to true when absent, so the guide shows on first run and
        // again after resetSession removes the key.
        final boolean showGuide = prefs.getBoolean(getString(R.string.pref_dont_show_guide), true);
        // With force false, the guide opens only when the preference is true and no origin flag is
        // set; force true, from the drawer item or the ext-ins shortcut, skips both checks.
        if (!force && (!showGuide || fromDetails || fromHistory || fromSummary)) return;
        Intent intent = new Intent(context, InstruccionesActivity.class);
        // The extras pass result mode, the guide text resource, theme, tint, the resource id of
        // the guide preference key and that key's current value.
        intent.putExtra(getString(R.string.pref_key_for_result), true);
        intent.putExtra(getString(R.string.pref_background_resource), R.string.instructions_text);
        intent.putExtra(getString(R.string.pref_theme_resource), themeRes);
        intent.putExtra(getString(R.string.pref_tint_resource), tintRes);
        intent.putExtra(getString(R.string.pref_fragment_back), R.string.pref_dont_show_guide);
        intent.putExtra(getString(R.string.pref_is_activated), prefs.getBoolean(getString(R.string.pref_dont_show_guide), true));
        launcher.launch(intent);
    }

    /** Callback para solicitar el permiso SEND_SMS */
    private void requestSmsPermission(DialogInterface dlg, int which) {
        // The user's answer arrives in onPermissionResult.
        permissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    private void onPermissionResult(Boolean granted) {
        // Retries with the same message; fields was set by onItemsSelected before the permission
        // dialog could appear.
        if (granted) sendSms(fields[7]);
        else Toast.makeText(context, R.string.sms_permission_denied, Toast.LENGTH_SHORT).show();
    }

    /** Callback para abrir el sitio web del banco desde el cajón lateral */
    private void openWebsite(View v) {
        // Opens the site URI with the screen's tint colour.
        AppUtils.openLink(context, Uri.parse(getString(R.string.website)), tintRes);
    }

    private void onDialClick(View v) { dialBank(); }

    /** Callback para abrir el cliente de correo desde el cajón lateral */
    private void onEmailClick(View v) {
        AppUtils.openUriRes(context, R.string.exterior_email_uri, tintRes);
    }

    private void onExitConfirmed(DialogInterface dlg, int which) { finish(); }

    /** Elimina las preferencias de sesión y vuelve al formulario inicial. */
    private void resetSession(DialogInterface dlg, int which) {
        // Removes the transaction count, active date and guide flag. apply writes to disk
        // asynchronously, but later reads in this process already see the removal.
        prefs.edit()
                .remove(getString(R.string.pref_transaction_count))
                .remove(getString(R.string.pref_active_date))
                .remove(getString(R.string.pref_dont_show_guide))
                .apply();
        // State (true, 0, false) puts the main form back and lets back close the screen.
        screenState = new RetryState(true, 0, false);
        showFragment(screenState);
        // Because the guide key was just removed, it reads as true, so the guide opens again
        // unless an origin flag is set.
        openInstructions(false);
        Toast.makeText(context, R.string.reset_app, Toast.LENGTH_LONG).show();
    }

    /** Callback para volver con el resultado si la actividad fue iniciada desde otra pantalla */
    private void onRetryClick(DialogInterface dlg, int which) { finishWithResult(); }

    /**
     * Whatever the external app returns is ignored; the same exit path as the success dialog runs.
     */
    private void onAffiliationResult(ActivityResult result) { finishWithResult(); }

    /**
     * Muestra el fragmento correspondiente según el estado.
     * - 0 → formulario de PM
     * - 1 → fragmento de PM alterno
     */
    private void showFragment(RetryState state) {
        // Both fragments receive the same arguments: result mode, tint, theme and the user
        // profile.
        final Bundle args = new Bundle();
        args.putBoolean(getString(R.string.pref_key_for_result), true);
        args.putInt(getString(R.string.pref_tint_resource), tintRes);
        args.putInt(getString(R.string.pref_theme_resource), themeRes);
        args.putString(getString(R.string.pref_user_profile), userProfile);
        // Counts other than 0 and 1 add no fragment and leave the container as it was.
        switch (state.getCount()) {
            case 0: {
                Fragment f = new PagoMovilFormFragment5();
                f.setArguments(args); getSupportFragmentManager().beginTransaction().replace(R.id.fragment_pga1, f).commit(); break;
            }
            case 1: {
                Fragment f = new PagoMovilFragment();
                f.setArguments(args); getSupportFragmentManager().beginTransaction().replace(R.id.fragment_pga1, f).commit(); break;
            }
        }
    }

    /** Inicia el marcado al teléfono del banco sin necesidad de permisos */
    private void dialBank() {
      launcher.launch(new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.phone_banco_uri))));
    }

    /**
     * Finaliza la actividad devolviendo RESULT_OK con la clave de retorno
     * correspondiente al origen que inició esta pantalla.
     */
    private void finishWithResult() {
        // Origins are checked in the order details, history, summary, and only the first true flag
        // sets its return key. With none set, the activity is not finished and just redraws the
        // fragment for screenState.
        if (fromDetails) {
            final Intent returnIntent = new Intent();
            returnIntent.putExtra(getString(R.string.pref_used_for_result_details), true);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (fromHistory) {
            final Intent returnIntent = new Intent();
            returnIntent.putExtra(getString(R.string.pref_used_for_result_history), true);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (fromSummary) {
            final Intent returnIntent = new Intent();
            returnIntent.putExtra(getString(R.string.pref_used_for_result_summary), true);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
        showFragment(screenState);
    }

    /** Muestra el diálogo de confirmación antes de borrar los datos de sesión */
    private void showResetDialog() {
        // The cancel button has no listener, so it only closes the dialog.
        AppUtils.buildConfirmDialog(context, R.string.attention, R.string.reset_app_info)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, this::resetSession)
                .show();
    }

    /** Muestra el diálogo de éxito tras la entrega del SMS */
    private void showSendErrorDialog() {
        // The only button is accept, which runs finishWithResult through onRetryClick.
        AppUtils.buildConfirmDialog(context, R.string.done, R.string.transaction_submitted)
                .setPositiveButton(R.string.accept, this::onRetryClick)
                .show();
    }

    /**
     * Envía el mensaje mediante una aplicación externa (ACTION_SENDTO)
     * dirigida al teléfono del banco.
     */
    private void sendEmail(String message) {
        AppUtils.hideKeyboard(this);
        // The target URI is formatted from sendto_uri with the bank phone as its argument; the
        // message travels in the extra named by extra_message_body.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(getString(R.string.sendto_uri, bankPhone)));
        intent.putExtra(getString(R.string.extra_message_body), message);
        // Any exception thrown by the launch is caught and reported with a toast instead of ending
        // the activity.
        try {
          launcher.launch(intent, result -> onAffiliationResult(result));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.email_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemsSelected(String[] items, boolean withPersist) {
        // Stores the items and the persist flag first, since the delivery receiver and the
        // permission callback read them later.
        fields = items;
        saveOnSend = withPersist;
        // The default profile sends through an external app and any other profile sends SMS; both
        // use fields[7] as the message text.
        if (userProfile.contentEquals(getString(R.string.default_profile))) sendEmail(fields[7]);
        else sendSms(fields[7]);
    }

    /**
     * Maneja las opciones del menú lateral (navigation drawer).
     * Detalles, Fragment PM, Instrucciones o Resetear.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each branch acts, then the drawer closes; returning true marks the item as handled.
        int id = item.getItemId();
        if (id == R.id.nav_affiliation_details) {
            Intent intent = new Intent(context, DetallesAfiliacionActivity.class);
            intent.putExtra(getString(R.string.pref_launched_from), getString(R.string.pref_key_for_detail));
            intent.putExtra(getString(R.string.pref_fragment_name), getString(R.string.titulo_detalles));
            intent.putExtra(getString(R.string.pref_key_for_result), true);
            intent.putExtra(getString(R.string.pref_theme_resource), themeRes);
            launcher.launch(intent);
        } else if (id == R.id.nav_instructions) {
            openInstructions(true);
        } else if (id == R.id.nav_reset) {
            showResetDialog();
        } else if (id == R.id.nav_fragment_pm) {
            // The two fragment items differ in state: (true, 0, false) shows the form and lets
            // back leave, while (false, 1, false) shows the other fragment and makes back return
            // to the form.
            screenState = new RetryState(true, 0, false);
            showFragment(screenState);
        } else if (id == R.id.nav_fragment_pga_i) {
            screenState = new RetryState(false, 1, false);
            showFragment(screenState);
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Si el cajón está abierto, lo cierra. Si el estado lo permite, cierra la actividad
     * (con resultado si vino del detalle). Si no, vuelve al formulario inicial.
     */
    @Override
    public void onBackPressed() {
        // An open drawer is checked first, so back never leaves the screen while the drawer is
        // visible.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (screenState.isEnabled()) {
            // Only the details origin sets a result here; history and summary origins leave
            // through super without one.
            if (fromDetails) {
                final Intent returnIntent = new Intent();
                returnIntent.putExtra(getString(R.string.pref_used_for_result_details), true);
                setResult(RESULT_OK, returnIntent);
            }
            super.onBackPressed();
        } else {
            // With back disabled, the main form is restored instead of leaving.
            screenState = new RetryState(true, 0, false);
            showFragment(screenState);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banco_exterior);

        // Theme and tint are fixed here and passed on to every launched screen and fragment.
        themeRes = R.style.PagoMovilPluginTheme;
        tintRes = R.color.branding_tint_light_theme;
        bankPhone = getString(R.string.phone_banco);

        final Bundle extras = getIntent().getExtras();
        // All three origin flags stay false when the extras lack them or there are no extras at
        // all.
        if (extras != null) {
            fromDetails = extras.getBoolean(getString(R.string.pref_used_for_result_details), false);
            fromHistory = extras.getBoolean(getString(R.string.pref_used_for_result_history), false);
            fromSummary = extras.getBoolean(getString(R.string.pref_used_for_result_summary), false);
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Started from another screen, the drawer is locked shut and no drawer listeners are set,
        // so onNavigationItemSelected is not called in that mode.
        if (fromDetails || fromHistory || fromSummary) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            NavigationView navigationView = findViewById(R.id.nav_view);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.nav_drawer_description, R.string.nav_drawer_description) {
                // Closes the keyboard on every drawer state change, so it does not stay open over
                // the drawer.
                @Override public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    AppUtils.hideKeyboard(BancoExteriorActivity.this);
                }
            };
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();
            navigationView.setNavigationItemSelectedListener(this);
            // The header at index 0 holds the labels that open the site, the dialer and the mail
            // client.
            View view = navigationView.getHeaderView(0);
            view.findViewById(R.id.navigation_view_label_png).setOnClickListener(this::openWebsite);
            view.findViewById(R.id.navigation_view_label_telefono).setOnClickListener(this::onDialClick);
            view.findViewById(R.id.navigation_view_label_email).setOnClickListener(this::onEmailClick);
        }

        // Two preference files are used: the bank file for the user id and guide flag, the shared
        // file for the user profile.
        prefs = getSharedPreferences(getString(R.string.pref_name_banco_exterior), MODE_PRIVATE);
        SharedPreferences prefsDestination = getSharedPreferences(getString(R.string.pref_name_shared), MODE_PRIVATE);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The Crashlytics user id falls back to the anonymous string when the key is missing;
        // requireNonNull fails fast on a null id before it reaches Crashlytics.
        String userId = prefs.getString(getString(R.string.pref_sec_user_id), getString(R.string.anonymous));
        Objects.requireNonNull(userId);
        crashlytics.setUserId(userId);
        // The profile chooses the send path in onItemsSelected; a missing profile means
        // default_profile, which routes to the external app.
        userProfile = prefsDestination.getString(getString(R.string.pref_user_profile), getString(R.string.default_profile));

        final String shortcutAction = getIntent().getStringExtra(getString(R.string.pref_shortcut_action));
        // A null shortcut action becomes empty, meaning a normal launch.
        final String source = shortcutAction != null ? shortcutAction : "";
        // ext-ins and ext-tel keep the form and also open the guide or the dialer, and ext-cs
        // shows the alternate fragment with back returning to the form; only an empty source runs
        // the non-forced guide check below.
        if (source.isEmpty()) {
            screenState = new RetryState(true, 0, false);
        } else if (source.equals("ext-ins")) {
            screenState = new RetryState(true, 0, false);
            openInstructions(true);
        } else if (source.equals("ext-tel")) {
            screenState = new RetryState(true, 0, false);
            dialBank();
        } else if (source.equals("ext-cs")) {
            screenState = new RetryState(false, 1, false);
        }
        showFragment(screenState);
        if (source.isEmpty()) openInstructions(false);

        // Started from another screen, the form is replaced again with arguments that add the
        // origin flags and the raw pga_i value; if that value's first field is not allowed, only
        // an exit dialog is shown over the existing fragment.
        if (extras != null && (fromDetails || fromHistory || fromSummary)) {
            // Only the first ';'-separated field is checked: "a;b" gives "a". It must be one of the
            // comma-separated used_args.
            final String[] extraParts = extras.getString(getString(R.string.pref_pga_i), "").split(";");
            // An absent value splits to a single empty field, so index 0 always exists. For
            // example, with used_args "x,y" the value "y;z" passes and "z;y" does not.
            if (Arrays.asList(getString(R.string.used_args).split(",")).contains(extraParts[0])) {
                final Bundle formArgs = new Bundle();
                formArgs.putBoolean(getString(R.string.pref_key_for_result), true);
                formArgs.putInt(getString(R.string.pref_tint_resource), tintRes);
                formArgs.putInt(getString(R.string.pref_theme_resource), themeRes);
                formArgs.putString(getString(R.string.pref_user_profile), userProfile);
                formArgs.putBoolean(getString(R.string.pref_used_for_result_details), fromDetails);
                formArgs.putBoolean(getString(R.string.pref_used_for_result_history), fromHistory);
                formArgs.putBoolean(getString(R.string.pref_used_for_result_summary), fromSummary);
                formArgs.putString(getString(R.string.pref_pga_i), extras.getString(getString(R.string.pref_pga_i), ""));
                Fragment f = new PagoMovilFormFragment5();
                f.setArguments(formArgs);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_pga1, f).commit();
            } else {
                // The only button is accept, which finishes the activity through onExitConfirmed.
                AppUtils.buildConfirmDialog(context, R.string.exit_title, R.string.exit_msg)
                        .setPositiveButton(R.string.accept, this::onExitConfirmed)
                        .show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a delivery receiver still waiting, so it does not stay registered after the
        // activity is gone.
        releaseDeliveredReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu show in the toolbar.
        getMenuInflater().inflate(R.menu.banco_exterior, menu);
        return true;
    }

}
