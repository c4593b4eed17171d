/*
 * Runs the license purchase screen: the user picks the payer's bank, and the bank code decides
 * whether a bank-specific screen opens directly, opens after a confirmation dialog, or a fallback
 * message appears. A second panel holds a form for document, phone, reference, account and date.
 * Each field's text and validity sit in the same slot of formValues and fieldValid, and
 * updateSubmitState enables submit only when all seven slots are valid. Submitting shows a
 * summary, then sendPaymentRequest posts the form and amount with Volley, and handleResponse or
 * handleError shows the outcome. The amount starts at the base price from the intent and is
 * tripled on the second tab.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla de compra de licencia de uso. Permite seleccionar el banco del pagador,
 * elegir el monto según la pestaña seleccionada y llenar los datos del pago.
 * Al confirmar, reporta el pago de la licencia al servidor.
 */
public class AdquirirLicenciaActivity extends AppCompatActivity {

    // --- Estado ---

    // Datos de contexto (precio base y si mostrar/ocultar los tabs)
    private double basePrice;
    /**
     * Comes from the launching intent's extras (default false); when true the tab bar is shown at
     * start and is hidden and restored as the user moves between the bank panel and the form.
     */
    private boolean tabsVisible;
    private double amount; // Precio mostrado en el layout y enviado en la compra de la licencia

    /**
     * Used by every navigation in this screen (bank screens, instructions, support) to start other
     * activities.
     */
    private final ActivityLauncher launcher = ActivityLauncher.register(this);
    private final Context context = this;
    /**
     * Supplies the list of banks shown in the chooser; onCreate fills banks from it once.
     */
    private final BeneficiaryStore loader = new BeneficiaryStore(this);

    // Campos del formulario
    private final String[] formValues = {"", "", "", "", "", "", ""}; // códigos: banco, beneficiario, cédula, celular, referencia, cuenta, fecha
    /**
     * One validity flag per slot of formValues, all false at start; slot 0 is set only by choosing
     * a bank and slot 6 only by picking a date, so submit stays disabled until both happen even if
     * the text fields are prefilled.
     */
    private final boolean[] fieldValid = new boolean[7];

    // Referencias UI
    private SharedPreferences prefs, userPrefs;
    /**
     * Shown and hidden in pairs by showForm and the back callback, so exactly one of the two
     * panels is visible after either runs.
     */
    private final RelativeLayout[] panels = new RelativeLayout[2]; // 0 => selección de banco, 1 => formulario
    private TabLayout tabLayout;
    private TextInputEditText nameField, documentField, phoneField, referenceField, dateField;
    private Button submitButton;

    // Lista de bancos y flag del formulario visible para el manejo de onBackPressed
    private List banks = new ArrayList<>();
    /**
     * Read by the back callback: true means back returns to the bank panel, false means back
     * closes the screen.
     */
    private boolean formShown = false;

    /**
     * Holds the in-flight payment request so onDestroy can cancel it; handleResponse clears it
     * once a reply arrives.
     */
    private StringRequest request = null;

    // --- Métodos de Lógica ---

    private void updateSubmitState() {
        // Logical AND over all seven flags; a single false slot leaves the button disabled.
        boolean all = true;
        for (boolean valid : fieldValid) all = all && valid;
        submitButton.setEnabled(all);
    }

    // --- Operaciones ---

    private void sendPaymentRequest(final String[] formValues) {
        // Oscurecer screen y mostrar progreso de carga
        final View progressView = getLayoutInflater().inflate(R.layout.progress, findViewById(R.id.progress_mask));
        // Modal and not cancelable, so the user cannot interact with the form while the request
        // runs; both response handlers dismiss it.
        AlertDialog alertDialog = new AlertDialog.Builder(context).setView(progressView).setCancelable(false).show();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Uses the https address unless the user's secure-connection preference is off (default
        // on), in which case the same address is converted to plain http by
        // NetworkErrorMessage.toHttp.
        String phpUrl = userPrefs.getBoolean(getString(R.string.shared_pref_secure_connection), true) ? "https://licencias.example/ws/reportarPagoLicencia" : NetworkErrorMessage.toHttp("https://licencias.example/ws/reportarPagoLicencia");


        // Success goes to handleResponse and failure to handleError, both receiving the progress
        // dialog so they can close it; the error path also gets formValues so a retry can resend
        // the same data.
        this.request = new StringRequest(Request.Method.POST, phpUrl, response -> handleResponse(alertDialog, response), error -> handleError(alertDialog, formValues, error)) {
            @Override
            protected Map getParams() {
                // Volley calls this when building the POST body, so the values are read at send
                // time, not when the request object is created.
                Map params = new HashMap<String, String>();

                params.put(getString(R.string.param_app_version), Integer.toString(170));
                params.put(getString(R.string.param_app_build), AppUtils.getKeyString());
                params.put(getString(R.string.param_package), getPackageName());
                params.put(getString(R.string.param_documento_banco), prefs.getString(getString(R.string.param_documento_banco), ""));
                // The amount currently shown, formatted to two decimals, e.g. a base price of
                // 100.00 on the second tab is sent as 300.00.
                params.put(getString(R.string.param_monto), AppUtils.formatTwoDecimals(amount));

                params.put(getString(R.string.param_beneficiario_banco), formValues[1]);
                params.put(getString(R.string.param_documento), formValues[2]);
                params.put(getString(R.string.param_telefono_banco), formValues[3]);
                params.put(getString(R.string.param_referencia), formValues[4]);
                params.put(getString(R.string.param_numero_cuenta_orig_b), formValues[5]);
                // The date is stored in display form in slot 6 and converted to ISO form only here
                // for the server.
                params.put(getString(R.string.param_fecha), AppUtils.toIsoDate(formValues[6]));
                params.put(getString(R.string.param_nombre_banco), "");

                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };

        // Volley's DefaultRetryPolicy takes a timeout in milliseconds, a retry count and a backoff
        // multiplier: here a 60 second timeout with one automatic retry.
        this.request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // A 1 MiB disk cache in the app cache directory (1024 * 1024 bytes).
        Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        Network network = new BasicNetwork(new HurlStack());
        // A new queue is built for each send rather than shared; the listener below stops it as
        // soon as its request finishes, so repeated sends and retries each get their own
        // short-lived queue.
        final RequestQueue mRequestQueue = new RequestQueue(cache, network);
        mRequestQueue.start();
        mRequestQueue.addRequestFinishedListener(q -> mRequestQueue.stop());
        mRequestQueue.add(this.request);
    }

    // --- Bancos y UI ---

    private void onBankSelected(int selectedIndex) {
        // Se indica que el banco ha sido seleccionado y se capturan los datos.
        fieldValid[0] = true;
        // Bank chooser positions map directly onto the banks list, since showBankChooser built the
        // dialog items from the same list.
        formValues[0] = ((OptionItem) banks.get(selectedIndex)).getCode();

        // The name field is shown, and slot 1 cleared for the user to fill, unless the document
        // field equals the "inscrito" string or the bank is the code in cod_bank_mercantil; in
        // those cases the field is hidden and slot 1 gets the exemption constant instead.
        nameField.setVisibility(!formValues[2].equals(getString(R.string.inscrito)) && !formValues[0].equals(getString(R.string.cod_bank_mercantil)) ? View.VISIBLE : View.GONE);
        formValues[1] = (!formValues[2].equals(getString(R.string.inscrito)) && !formValues[0].equals(getString(R.string.cod_bank_mercantil)) ? "" : getString(R.string.beneficiario_exemption_constant));

        // Each listed bank code opens its own activity; two codes first show a confirmation
        // dialog, and any code not listed shows the fallback message.
        switch (formValues[0]) {
            // Ir al formulario
            case "0102" -> startBankActivity(new Intent(context, BancoBdvActivity.class));
            case "0104" -> startBankActivity(new Intent(context, BancoBvcActivity.class));
            case "0105" -> startBankActivity(new Intent(context, BancoMercantilActivity.class));
            case "0114" -> startBankActivity(new Intent(context, BancoBancaribeActivity.class));
            case "0115" -> startBankActivity(new Intent(context, BancoExteriorActivity.class));
            case "0128" -> startBankActivity(new Intent(context, BancoCaroniActivity.class));
            case "0134" -> startBankActivity(new Intent(context, BancoBanescoActivity.class));
            case "0138" -> startBankActivity(new Intent(context, BancoPlazaActivity.class));
            case "0151" -> startBankActivity(new Intent(context, BancoBfcActivity.class));
            // Mostrar mensaje antes de ir al formulario
            case "0156" -> confirmBankActivity(new Intent(context, Banco100BancoActivity.class));
            case "0163" -> startBankActivity(new Intent(context, BancoBdtActivity.class));
            case "0172" -> startBankActivity(new Intent(context, BancoBancamigaActivity.class));
            case "0177" -> startBankActivity(new Intent(context, BancoBanfanbActivity.class));
            case "0191" -> confirmBankActivity(new Intent(context, BancoBncActivity.class));
            default -> showFallbackDialog();
        }

        // The callback is bound to this activity's lifecycle and enabled from creation, so it
        // takes over the back action once a bank has been chosen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // When the form is open, back restores the bank panel, the tabs if enabled and the
                // bank-selection title instead of leaving the screen.
                if (formShown) {
                    if (tabsVisible) tabLayout.setVisibility(View.VISIBLE);
                    panels[0].setVisibility(View.VISIBLE);
                    panels[1].setVisibility(View.GONE);
                    if (getSupportActionBar() != null) getSupportActionBar().setTitle(getString(R.string.lbl_select_bank));

                    formShown = false;
                } else finish();
            }
        });
    }

    private void showFallbackDialog() {
        // The stored preference is expected as two parts separated by ";": part 0 and part 1 feed
        // the message, and the paymobile_na string is used when nothing is stored.
        String[] preferredPayMobile = prefs.getString(getString(R.string.shared_pref_pref_paymobile), getString(R.string.paymobile_na)).split(";");

        AppUtils.buildConfirmDialogWithMessage(context, R.string.info_app, getString(R.string.msg_fallback, preferredPayMobile[1], AppUtils.translateText(context, preferredPayMobile[0]), preferredPayMobile[0], AppUtils.formatDecimalFr(amount, 2, true)))
                .setPositiveButton(R.string.lbl_close, null)
                .show();
    }

    /**
     * Adapts the dialog item callback: the clicked index becomes the bank selection, then the
     * chooser closes.
     */
    private void onBankChosen(DialogInterface dialog, int which) {
        onBankSelected(which);
        dialog.dismiss();
    }

    /**
     * The keyboard is hidden first so it does not cover the bank list dialog.
     */
    private void showBankChooser(final View view) {
        AppUtils.hideKeyboard(this);
        AppUtils.buildDialogFromRes(context, R.string.title_select_bank).setItems(OptionItem.namesOf(banks), (d, w) -> onBankChosen(d, w)).show();
    }

    /**
     * Switches from the bank panel to the form panel and sets formShown so the back callback knows
     * to return instead of finishing.
     */
    private void showForm(final View view) {
        // Oculta el container principal y muestra el formulario
        if (tabsVisible) tabLayout.setVisibility(View.GONE);
        panels[0].setVisibility(View.GONE);
        panels[1].setVisibility(View.VISIBLE);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(getString(R.string.lbl_choose_account));

        formShown = true;
        // Posicionar el cursor según los campos sin datos
        if (formValues[2].isEmpty()) {
            // The first empty field among document, phone and reference gets the cursor, placed at
            // the end of its current text; if document and phone are both filled, the reference
            // field is chosen.
            documentField.setSelection(formValues[2].length());
        } else if (formValues[3].isEmpty()) {
            phoneField.setSelection(formValues[3].length());
        } else {
            referenceField.setSelection(formValues[4].length());
        }
        nameField.requestFocus();
    }

    /**
     * Opens the instructions screen with resource ids as extras, so that screen loads the title
     * and instruction text itself.
     */
    private void openInstructions(final View view) {
        Intent intent = new Intent(context, InstruccionesActivity.class);
        intent.putExtra(getString(R.string.ima_as_header), false);
        intent.putExtra(getString(R.string.src_title_app), R.string.paymobile_instructions);
        intent.putExtra(getString(R.string.src_instructions), R.string.instructions_paymobile);
        intent.putExtra(getString(R.string.limit_char), false);
        launcher.launch(intent);
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Con la acción "siguiente" abrir el selector de fecha si aún no hay fecha válida
        if (actionId == EditorInfo.IME_ACTION_NEXT && !fieldValid[6]) {
            // Simulating a click opens the same date picker as tapping the field, so "next" from
            // the account field leads straight to the date; once a valid date exists the action
            // does nothing.
            dateField.performClick();
        }
        // Always returns true, consuming the action so the keyboard's default "next" handling does
        // not also run.
        return true;
    }

    private void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months are zero-based, hence month + 1; e.g. picking March passes 2 and is
        // stored as 3.
        formValues[6] = AppUtils.formatDate(day, month + 1, year);
        dateField.setText(formValues[6]);
        // The date counts as valid only when the formatted text is exactly 10 characters long.
        fieldValid[6] = formValues[6].length() == 10;

        updateSubmitState();
    }

    private void showDatePicker(final View view) {
        // Elegir la fecha
        DatePickerFragment newFragment = DatePickerFragment.newInstance((a, y, m, d) -> onDateSet(a, y, m, d));
        // The listener passed to the fragment routes the chosen date back into onDateSet, which
        // updates slot 6 and the submit state.
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private void confirmAndSave(DialogInterface dialog, int which) {
        // The request is started before saving, and the fields are saved regardless of the
        // eventual server result.
        sendPaymentRequest(formValues);

        // Guardar datos brindados por el pagador, para uso futuro
        userPrefs.edit().putString(getString(R.string.shared_pref_telef_celular), formValues[3]).apply();
        // These stored values are read back in onCreate to prefill the document, reference and
        // account fields; the phone goes to userPrefs instead, where onCreate also reads it.
        prefs.edit().putString(getString(R.string.shared_pref_cedula), formValues[2]).putString(getString(R.string.param_referencia), formValues[4]).putString(getString(R.string.param_numero_cuenta_orig_b), formValues[5]).apply();
    }

    private void showConfirmation(final View view) {
        AppUtils.hideKeyboard(this);
        // Muestra el diálogo con el resumen de la transacción
        AppUtils.buildConfirmDialogWithMessage(context, R.string.title_confirm, getString(R.string.msg_confirm, AppUtils.formatDecimalFr(amount, 2, true), formValues[2], formValues[3], formValues[4], formValues[5], formValues[6], getString(R.string.currency))).setNegativeButton(R.string.lbl_cancel, null).setPositiveButton(R.string.lbl_purchase, (d, w) -> confirmAndSave(d, w)).show();
    }

    /**
     * Used after the confirmation dialog for the two confirm-first banks; it adds the same header
     * and back-exemption extras as startBankActivity but a different message built from the amount
     * and part 1 of the stored preference.
     */
    private void launchWithExtras(final Intent intent, DialogInterface dialog, int which) {
        intent.putExtra(getString(R.string.ima_as_header), false);
        intent.putExtra(getString(R.string.exemption_ir_back), true);
        intent.putExtra(getString(R.string.title_shared_pref_msg), getString(R.string.confirm_receive_sms, AppUtils.formatTwoDecimals(amount), prefs.getString(getString(R.string.shared_pref_pref_paymobile), getString(R.string.paymobile_na)).split(";")[1]));
        launcher.launch(intent);
    }

    private void onSupportConfirmed(DialogInterface dialog, int which) {
        openSupportScreen();
    }

    /**
     * Closing the success dialog also closes this screen.
     */
    private void onCloseConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    // --- procesamiento respuesta ---

    private void handleResponse(AlertDialog dialog, String response) {
        Log.d("JSONSTR", response);

        // Defaults to 500 so any JSON parse failure takes the server-error branch, showing an
        // empty message with the option to contact support.
        int errorCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        // Cleared before parsing so that a later destroy call skips a request that
        // has already completed.
        this.request = null;
        String serverMsg = "";

        try {
            // Leer el código y el mensaje del JSON de respuesta
            JSONObject jsonResponse = new JSONObject(response);

            // Both keys must be present; if the code parses but the message key is missing, the
            // code keeps its parsed value and the message stays empty.
            errorCode = jsonResponse.getInt(getString(R.string.param_code));
            serverMsg = jsonResponse.getString(getString(R.string.server_msg_param));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // The dialog is dismissed only if still showing, since the activity may have closed it
        // already.
        if (dialog.isShowing()) dialog.dismiss();

        // Only code 500 counts as a failure here; every other code, including ones other than 200,
        // shows the success title with the server's message.
        if (errorCode == HttpURLConnection.HTTP_INTERNAL_ERROR) { /* ERROR DEL SERVIDOR */
            AppUtils.buildConfirmDialogWithMessage(context, R.string.lbl_problem_server, serverMsg).setNegativeButton(R.string.lbl_cancel, null).setPositiveButton(R.string.lbl_contact_support, (d, w) -> onSupportConfirmed(d, w)).show();
        } else {
            AppUtils.buildConfirmDialogWithMessage(context, R.string.title_ok, serverMsg).setPositiveButton(R.string.lbl_close, (d, w) -> onCloseConfirmed(d, w)).show();
        }
    }

    /**
     * A retry resends the same form array through sendPaymentRequest, which builds a new progress
     * dialog, request and queue.
     */
    private void onRetryConfirmed(final String[] formValues, DialogInterface dialog, int which) {
        sendPaymentRequest(formValues);
    }

    private void handleError(AlertDialog dialog, final String[] formValues, VolleyError error) {
        if (dialog.isShowing()) dialog.dismiss();

        // Mostrar mensaje de error y reintentar envío manual
        NetworkErrorMessage errorFormatter = new NetworkErrorMessage(error);
        AppUtils.buildConfirmDialogWithMessage(context, R.string.lbl_problem_server, errorFormatter.toString()).setNegativeButton(R.string.lbl_cancel, null).setPositiveButton(R.string.lbl_retry, (d, w) -> onRetryConfirmed(formValues, d, w)).show();
    }

    // --- Navegación e intents ---

    private void startBankActivity(final Intent intent) {
        // Abre el formulario del banco seleccionado, llevando el monto.
        String[] preferredPayMobile = prefs.getString(getString(R.string.shared_pref_pref_paymobile), getString(R.string.paymobile_na)).split(";");

        intent.putExtra(getString(R.string.ima_as_header), false);
        intent.putExtra(getString(R.string.exemption_ir_back), true);
        // The bank screen receives a ready-made message with the amount formatted to two decimals,
        // e.g. 100.0 becomes "100.00".
        intent.putExtra(getString(R.string.title_shared_pref_msg), getString(R.string.yp_phone_change_msg, preferredPayMobile[1], AppUtils.formatTwoDecimals(amount), preferredPayMobile[0]));
        launcher.launch(intent);
    }

    private void confirmBankActivity(final Intent intent) {
        // Para bancos con paso intermedio confirmar antes de ir al formulario
        String[] preferredPayMobile = prefs.getString(getString(R.string.shared_pref_pref_paymobile), getString(R.string.paymobile_na)).split(";");

        // The recheck button only closes the dialog and leaves the user on the bank panel; the
        // purchase button continues to the bank screen through launchWithExtras.
        AppUtils.buildConfirmDialogWithMessage(context, R.string.info_bank, getString(R.string.yp_alt_phone_desc, preferredPayMobile[1], AppUtils.translateText(context, preferredPayMobile[0]), preferredPayMobile[0], AppUtils.formatDecimalFr(amount, 2, true))).setNegativeButton(R.string.lbl_recheck, null).setPositiveButton(R.string.lbl_payment_purchase, (d, w) -> this.launchWithExtras(intent, d, w)).show();
    }

    /**
     * Reached only from the server-error dialog in handleResponse.
     */
    private void openSupportScreen() {
        Intent intent = new Intent(context, AtencionAlUsuarioActivity.class);
        intent.putExtra(getString(R.string.aviso_legal_shared), false);
        launcher.launch(intent);
    }

    // --- Ciclo de vida ---

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parametros introducidos al intent
        Bundle extras = getIntent().getExtras();
        // Extras are read before the layout is set; a missing amount extra falls back to "100.00",
        // which parseAmount turns into the base price.
        basePrice = AppUtils.parseAmount(extras.getString(getString(R.string.param_monto), "100.00"));
        tabsVisible = extras.getBoolean(getString(R.string.show_tabs), false);
        setContentView(R.layout.activity_adquirir_licencia);

        // Preferencias
        prefs = getSharedPreferences(getString(R.string.shared_pref_file), MODE_PRIVATE);
        userPrefs = getSharedPreferences(getString(R.string.shared_pref_user), MODE_PRIVATE);

        // Tags crash reports with the stored bank document, or the unknown string when none is
        // stored; requireNonNull guards the result of getString.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.param_documento_banco), getString(R.string.unknown))));

        // Lista de bancos disponibles
        banks = loader.getBancosForPago(true);

        // Bindings UI
        panels[0] = this.findViewById(R.id.normal_container);
        // Index 0 is the bank panel and index 1 the form panel, matching how showForm and the back
        // callback toggle them.
        panels[1] = this.findViewById(R.id.exception_container);

        TextInputEditText amountField = this.findViewById(R.id.selected_amount_field);
        tabLayout = this.findViewById(R.id.formas_de_pago);

        TextView helpTextView = this.findViewById(R.id.yp_payment_method);
        nameField = this.findViewById(R.id.yp_name);
        documentField = this.findViewById(R.id.yp_document);
        phoneField = this.findViewById(R.id.yp_phone);
        referenceField = this.findViewById(R.id.yp_form_reference);
        TextInputEditText accountField = this.findViewById(R.id.yp_account);
        dateField = this.findViewById(R.id.yp_date);
        submitButton = this.findViewById(R.id.yp_submit);

        // The tab bar is shown only on request, and its listener below only changes the amount
        // when a tab is selected.
        if (tabsVisible) tabLayout.setVisibility(View.VISIBLE);

        // Comportamientos
        tabLayout.addOnTabSelectedListener(new com.google.android.material.tabs.TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(com.google.android.material.tabs.TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(com.google.android.material.tabs.TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 1: {
                        // The second tab charges three times the base price, e.g. 100.00 becomes
                        // 300.00; the help text and amount field are refreshed to match.
                        amount = basePrice * 3D;
                        helpTextView.setText(HtmlCompat.fromHtml(getString(R.string.info_amount_extended, getString(R.string.yearly), AppUtils.formatDecimalFr(amount, 2, true)), 0));
                        amountField.setText(AppUtils.formatDecimalFr(amount, 2, true));
                        break;
                    }
                    case 0:
                        // The first tab restores the base price and its help text.
                        amount = basePrice;
                        helpTextView.setText(HtmlCompat.fromHtml(getString(R.string.info_amount, getString(R.string.monthly), AppUtils.formatDecimalFr(amount, 2, true), "(Pago anual)"), 0));
                        amountField.setText(AppUtils.formatDecimalFr(amount, 2, true));
                        break;
                }
            }

            @Override
            public void onTabReselected(com.google.android.material.tabs.TabLayout.Tab tab) {
            }
        });

        // Por cada campo, agregar un listener de cambio que guarda y valida el valor.
        findViewById(R.id.btn_choose_bank).setOnClickListener(this::showBankChooser);
        // Clicking this view opens the form panel through showForm.
        findViewById(R.id.back_to_bank_list).setOnClickListener(this::showForm);
        findViewById(R.id.btn_open_instructions).setOnClickListener(this::openInstructions);

        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* N/A */ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke trims the text, stores it in slot 1, revalidates and refreshes
                // the submit button; the other watchers follow the same pattern for their slots.
                formValues[1] = s.toString().trim();
                fieldValid[1] = AppUtils.validateField(getString(R.string.tit_beneficiario_banco), formValues[1]);

                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) { /* N/A */ }
        });

        documentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* N/A */ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[2] = s.toString().trim();
                fieldValid[2] = AppUtils.validateField(getString(R.string.shared_pref_cedula), formValues[2]);

                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) { /* N/A */ }
        });

        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* N/A */ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[3] = s.toString().trim();
                fieldValid[3] = AppUtils.validateField(getString(R.string.tit_beneficiario_banco), formValues[3]);

                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) { /* N/A */ }
        });

        referenceField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* N/A */ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[4] = s.toString().trim();
                fieldValid[4] = AppUtils.validateField(getString(R.string.tit_form_yp_reference), formValues[4]);

                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) { /* N/A */ }
        });

        accountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* N/A */ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the other fields, the account number has all spaces removed rather than
                // only being trimmed, so "0102 1234" is stored as "01021234".
                formValues[5] = s.toString().replace(" ", "");
                fieldValid[5] = AppUtils.validateField(getString(R.string.param_numero_cuenta_orig_b), formValues[5]);

                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) { /* N/A */ }
        });

        // Lets the "next" key on the account field open the date picker when no valid date is set
        // yet.
        accountField.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        dateField.setOnClickListener(this::showDatePicker);
        submitButton.setOnClickListener(this::showConfirmation);

        // Por defecto se muestra el precio base
        amount = basePrice;
        helpTextView.setText(HtmlCompat.fromHtml(getString(R.string.info_amount, getString(R.string.monthly), AppUtils.formatDecimalFr(amount, 2, true)), 0));
        amountField.setText(AppUtils.formatDecimalFr(amount, 2, true));

        // Recuperar datos guardados o iniciar en vacio
        documentField.setText(prefs.getString(getString(R.string.shared_pref_cedula), ""));
        phoneField.setText(userPrefs.getString(getString(R.string.shared_pref_telef_celular), ""));
        referenceField.setText(prefs.getString(getString(R.string.param_referencia), ""));
        accountField.setText(prefs.getString(getString(R.string.param_numero_cuenta_orig_b), ""));
    }

    // --- Menu callbacks ---

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_secondary, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels a payment still in flight so its callbacks do not run against a destroyed
        // screen; handleResponse clears the field once a reply arrives, so finished requests are
        // skipped.
        if (this.request != null) this.request.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The finish action closes the screen, and the item is still passed to the superclass
        // afterwards.
        if (item.getItemId() == R.id.action_finish) finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
