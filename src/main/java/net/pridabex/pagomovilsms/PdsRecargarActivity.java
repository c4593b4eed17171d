/*
 * Runs a form in which the user picks a payment type, an amount, a bank, a phone or secondary
 * number and an account, then either hands off to another screen or posts a report to a server.
 * Each field writes a slot in the parallel arrays selections and validFlags (0 type, 1 amount, 2
 * bank or type code, 3 number, 4 account), and every change calls updateSubmitState to enable or
 * disable the continue and pay buttons. The continue button saves a draft to SharedPreferences
 * under keys formatted with the stored user identifier, then branches by type to a bank activity,
 * a QR dialog or a transfer dialog. The pay button confirms the data and calls sendReport, whose
 * Volley callbacks either clear the form or offer a retry. The processing flag blocks repeated
 * taps and is set back to false by the dialog and result handlers.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import qrcode.QrCodeBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PdsRecargarActivity extends AppCompatActivity {

    private Button helpButton;
    private Button continueButton;
    private Button payButton;
    private MaterialTextView infoText;
    private SharedPreferences prefs;
    /**
     * Built in a field initializer with this activity as its context; onCreate reads the bank list
     * from it.
     */
    private final BeneficiaryStore dbHelper = new BeneficiaryStore(this);
    /**
     * Raw list of OptionItem entries. Its order matters: selectPaymentType uses an entry's
     * position to pick its pair of limits, so position 1 reads limits[2] and limits[3].
     */
    private final List paymentTypes = new ArrayList();
    /**
     * Replaced in onCreate by the store's bank list; selectBank and the bank picker both index
     * into it by position.
     */
    private List banks = new ArrayList();
    /**
     * Whole-number amount parsed from amountInput, or 0 when the text fails validation.
     */
    private long amount;
    /**
     * Both bounds start at 0, so until a type is chosen only an amount of 0 passes the range check
     * in the amount watcher.
     */
    private long minAmount = 0;
    private long maxAmount = 0;
    private TextInputEditText typeInput;
    private TextInputLayout amountLayout;
    private TextInputEditText amountInput;
    private TextInputEditText bankNameInput;
    private TextInputEditText numberInput;
    private TextInputEditText confirmInput;
    private TextInputEditText accountInput;
    private TextInputLayout idLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout secondaryLayout;
    private TextInputLayout accountLayout;
    private RelativeLayout actionsLayout;
    private CheckBox rememberCheck;
    /**
     * Current form values by slot: 0 type code, 1 amount text, 2 bank code (or the type code for
     * types with no bank picker), 3 number, 4 account.
     */
    private final String[] selections = {"", "", "", "", ""};
    /**
     * Per-slot validity, using the same indices as selections; updateSubmitState combines these
     * flags to decide which buttons are enabled.
     */
    private final boolean[] validFlags = {false, false, false, false, false};
    /**
     * Min/max pairs for the payment types, filled in order from a semicolon-separated preference
     * string in onCreate.
     */
    private final long[] limits = new long[6];
    /**
     * Set when an action starts (continue or pay) and cleared by the dialog buttons and activity
     * results that end it, so a second tap in the meantime does nothing.
     */
    private boolean processing = false;
    private AdView adView;
    /**
     * Multiplier applied to the amount in the helper text for one payment type; defaults to 24.00
     * when the preference is missing.
     */
    private double rateFactor;
    /**
     * Holds the report request while it is in flight; handleReportResponse sets it back to null.
     */
    private StringRequest pendingRequest = null;
    private FrameLayout adContainer;
    private String userName = "";
    private SharedPreferences settingsPrefs;
    private final Context context = this;
    /**
     * Created while the activity is being constructed, so the launcher exists before any click
     * handler calls launch on it.
     */
    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);
    private boolean fromShortcut;
    private boolean showAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be inflated here, before the findViewById calls below.
        setContentView(2131492925);

        // Variables
        prefs = this.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        // A second preferences file; sendReport reads from it the flag that decides which form of
        // the report URL is used.
        settingsPrefs = this.getSharedPreferences(getString(2131888067), Context.MODE_PRIVATE);
        // Falls back to a string resource when no name is stored; the value is used as the
        // Crashlytics user id and sent with the report.
        userName = prefs.getString(getString(2131887459), getString(2131886238));
        fromShortcut = this.getIntent().getBooleanExtra(getString(2131887385), false);
        boolean openedMainFromPds = this.getIntent().getBooleanExtra(getString(2131887753), false);
        // Ads are hidden only when both extras are true; for example, a shortcut launch without
        // the second extra still shows them.
        showAds = !fromShortcut || !openedMainFromPds;
        String minPayKey = getString(2131887631);
        String minPayDefault = getString(2131886080);
        // Raw minimum-payment text, formatted with two decimals for the header message below.
        String minimumPayment = prefs.getString(minPayKey, minPayDefault);
        // Firebase Crashlytics
        FirebaseCrashlytics.getInstance().setUserId(userName);
        // Tasa de cambio
        rateFactor = prefs.getFloat(getString(2131887419), 24.00f);
        String paymentMethodsKey = getString(2131887714);
        String paymentMethodsDefault = getString(2131887715);
        // Semicolon-separated list of whole numbers holding the per-type amount limits.
        String paymentMethods = prefs.getString(paymentMethodsKey, paymentMethodsDefault);

        // Limites de monto del pago
        String[] parts = paymentMethods.split(";");
        for (int i = 0; i < parts.length; i++) {
            limits[i] = Long.parseLong(parts[i]);
        }

        // Métodos de pago
        String paymentName = getString(2131887800);
        // The first two types are always offered; the next two depend on boolean preferences, so
        // list positions, and therefore limit pairs, follow this insertion order.
        String paymentCode = getString(2131887725);
        paymentTypes.add(new OptionItem(paymentName, paymentCode));

        paymentName = getString(2131888145);
        paymentCode = getString(2131887726);
        paymentTypes.add(new OptionItem(paymentName, paymentCode));

        // Optional type, added only when its preference flag is true.
        if (prefs.getBoolean(getString(2131887443), false)) {
            paymentName = getString(2131886462);
            paymentCode = getString(2131887724);
            paymentTypes.add(new OptionItem(paymentName, paymentCode));
        }

        // Optional type, added only when its preference flag is true; selectPaymentType skips the
        // limits lookup for this type's code.
        if (prefs.getBoolean(getString(2131887711), false)) {
            paymentName = getString(2131886255);
            paymentCode = getString(2131887723);
            paymentTypes.add(new OptionItem(paymentName, paymentCode));
        }

        // Fin de Variables

        // Datos iniciales
        banks = dbHelper.getBancosForPago(true);
        // Fin de datos iniciales

        // Referencias
        TextView msgText = findViewById(R.id.pds_header_text);
        typeInput = findViewById(R.id.payment_type_edit_text);
        infoText = findViewById(R.id.gen_message_text);
        helpButton = findViewById(R.id.pds_help_button);
        amountLayout = findViewById(R.id.amount_textfield);
        amountInput = findViewById(R.id.amount_edit_text);
        idLayout = findViewById(R.id.id_textfield);
        bankNameInput = findViewById(R.id.bank_name_edit_text);
        rememberCheck = findViewById(R.id.remember_bank_check);
        continueButton = findViewById(R.id.cont_button);
        actionsLayout = findViewById(R.id.actions_relative_layout);
        phoneLayout = findViewById(R.id.phone_textfield);
        numberInput = findViewById(R.id.number_edit_text);
        secondaryLayout = findViewById(R.id.number_confirm_textfield);
        confirmInput = findViewById(R.id.number_confirm_edit_text);
        accountLayout = findViewById(R.id.account_textfield);
        accountInput = findViewById(R.id.account_number_edit_text);
        payButton = findViewById(R.id.pay_button);
        // Fin de referencias

        // Values
        msgText.setText(getString(2131886511, AppUtils.formatParsedAmountFr(minimumPayment, 2, true)));
        // Fin de values

        // Listeners

        // Tipos de transacción
        typeInput.setOnClickListener(this::showPaymentTypes);
        // Returning true from the long-click handler consumes the event, so the field's default
        // long-press behaviour does not run.
        typeInput.setOnLongClickListener(PdsRecargarActivity::ignoreLongClick);

        helpButton.setOnClickListener(this::openSupport);

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Verificar que sea un campo numérico
                String input = s.toString().trim();
                // Text that fails the validation pattern counts as 0, so clearing the field or
                // typing letters gives an amount of 0.
                amount = AppUtils.validateField(getString(2131887515), input) ? Long.parseLong(input) : 0;
                // Verificar que el monto entre dentro de los límites establecidos
                validFlags[1] = ((amount >= minAmount) && (amount <= maxAmount));
                // The amount is stored back as text after parsing, so invalid input is saved as
                // "0".
                selections[1] = Long.toString(amount);
                // Activar / desactivar botón
                updateSubmitState();
                // Ayuda debajo de campo
                updateHelperText();
                // Colocar hint del campo
                if (selections[0].equals(getString(2131887724))) {
                    if (amount > 0) {
                        amountLayout.setHint(getString(2131887161, AppUtils.formatDecimalFr(amount, 0, false)));
                    } else {
                        amountLayout.setHint(2131887160);
                    }
                } else {
                    if (amount > 0) {
                        amountLayout.setHint(getString(2131887159, AppUtils.formatDecimalFr(amount, 2, true)));
                    } else {
                        amountLayout.setHint(2131887158);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Long presses on the amount field are consumed in the same way as on the type field.
        amountInput.setOnLongClickListener(PdsRecargarActivity::suppressLongClick);

        bankNameInput.setOnClickListener(this::showBankPicker);

        rememberCheck.setOnCheckedChangeListener(this::onRememberChanged);

        continueButton.setOnClickListener(this::saveAndProceed);

        // Writes slot 3 from the phone number field, validated against its own pattern resource.
        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Guardar valor del campo
                selections[3] = s.toString().trim();
                // Validar los datos introducidos en el campo
                validFlags[3] = AppUtils.validateField(getString(2131887463), selections[3]);
                // Activar / desactivar botón
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Also writes slot 3, validated with a different pattern. Which of the two fields feeds
        // slot 3 depends on the layout selectPaymentType shows for the chosen type.
        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Guardar valor del campo
                selections[3] = s.toString().trim();
                // Validar los datos introducidos en el campo
                validFlags[3] = AppUtils.validateField(getString(2131887752), selections[3]);
                // Activar / desactivar botón
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Spaces are removed before validation, so a grouped entry such as "1234 5678" is checked
        // as "12345678".
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Guardar valor del campo
                selections[4] = s.toString().replace(" ", "").trim();
                // Validar los datos introducidos en el campo
                if (selections[0].equals(getString(2131887724))) {
                    validFlags[4] = AppUtils.isNumericInRange(selections[4], 6, 32);
                } else {
                    validFlags[4] = AppUtils.isNumericInRange(selections[4], 4, 16);
                }
                // Activar / desactivar botón
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The pay button is shown only for the info-only type chosen in selectPaymentType; it
        // starts the confirmation dialog.
        payButton.setOnClickListener(this::confirmPayment);

        // Fin de Listeners

        // Acciones

        // Recuperar lo guardado
        if (!prefs.getString(getString(2131887660, prefs.getString(getString(2131887637), "")), "").isEmpty()) {
            restoreSavedPayment();
        }

        // Runs after the views are bound, because initAds looks up the banner container.
        initAds();

        // Fin de Acciones
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(2131623959, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The FAQ item shows an information dialog; the call still falls through to the
        // superclass.
        if (item.getItemId() == R.id.faq) {
            AppUtils.buildConfirmDialog(context, 2131886975, 2131887000)
                    .setPositiveButton(2131886192, null)
                    .show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // When a draft exists, back offers three choices: continue (focus the next empty field),
        // discard the draft, or leave and keep it; otherwise the screen closes normally.
        if (!prefs.getString(getString(2131887660, prefs.getString(getString(2131887637), "")), "").isEmpty()) {

            AppUtils.buildConfirmDialog(context, 2131886680, 2131886672)
                    .setPositiveButton(2131886579, PdsRecargarActivity.this::focusNextEmptyField)
                    .setNegativeButton(2131886784, PdsRecargarActivity.this::clearSavedPayment)
                    .setNeutralButton(2131886909, PdsRecargarActivity.this::exitScreen)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    // Métodos

    private void selectPaymentType(int typePosition) {

        // Tipo de pago
        Arrays.fill(selections, "");
        Arrays.fill(validFlags, false);

        selections[0] = ((OptionItem) paymentTypes.get(typePosition)).getCode();
        typeInput.setText(((OptionItem) paymentTypes.get(typePosition)).getName());

        validFlags[0] = true;
        // The limits are set before the fields are cleared, because clearing amountInput fires its
        // watcher, which checks the new amount of 0 against minAmount and maxAmount.
        if (!selections[0].equals(getString(2131887723))) {
            // Position 2 * i holds the minimum and 2 * i + 1 the maximum; for example, position 1
            // reads limits[2] and limits[3].
            minAmount = limits[typePosition * 2];
            maxAmount = limits[(typePosition * 2) + 1];
        }

        // Cosas en común
        infoText.setVisibility((selections[0].equals(getString(2131887723))) ? View.VISIBLE : View.GONE);
        payButton.setVisibility((selections[0].equals(getString(2131887723))) ? View.VISIBLE : View.GONE);
        amountInput.setText("");
        bankNameInput.setText("");
        numberInput.setText("");
        confirmInput.setText("");
        accountInput.setText("");
        amountLayout.setVisibility((selections[0].equals(getString(2131887723))) ? View.GONE : View.VISIBLE);
        idLayout.setVisibility((selections[0].equals(getString(2131887725))) ? View.VISIBLE : View.GONE);

        // Cosas diferentes
        switch (selections[0]) {
            case "saldoPM":
                // Restores the bank and phone number remembered for this user; the remember box
                // can be used only once slot 2 holds a valid bank.
                setBankByCode(prefs.getString(getString(2131887629, prefs.getString(getString(2131887637), "")), ""));
                rememberCheck.setEnabled(validFlags[2]);
                rememberCheck.setChecked(prefs.getBoolean(getString(2131887630, prefs.getString(getString(2131887637), "")), false));
                continueButton.setText(2131887783);
                confirmInput.setText("");
                secondaryLayout.setVisibility(View.GONE);
                numberInput.setText(prefs.getString(getString(2131887689, prefs.getString(getString(2131887637), "")), ""));
                phoneLayout.setVisibility(View.VISIBLE);
                break;
            case "saldoBP":
                // This type has no bank picker, so slot 2 holds the type code itself; the
                // secondary field is prefilled with the value saved after the last successful
                // report.
                selections[2] = selections[0];
                continueButton.setText(2131886749);
                numberInput.setText("");
                phoneLayout.setVisibility(View.GONE);
                confirmInput.setText(prefs.getString(getString(2131887691, prefs.getString(getString(2131887637), "")), ""));
                secondaryLayout.setVisibility(View.VISIBLE);
                break;
            case "saldoA":
                // Hides every input and action, leaving only the info text built from a second
                // semicolon-separated preference.
                amountLayout.setVisibility(View.GONE);
                idLayout.setVisibility(View.GONE);
                rememberCheck.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                actionsLayout.setVisibility(View.GONE);

                String payMethodsKey = getString(2131887444);
                String payMethodsDefault = getString(2131886746);
                String paymentMethods = prefs.getString(payMethodsKey, payMethodsDefault);
                String[] parts = paymentMethods.split(";");
                // limits[0], limits[2] and limits[4] are the minimums of the three pairs, shown in
                // order; the third is formatted as a whole number.
                infoText.setText(HtmlCompat.fromHtml(getString(2131886762,
                                parts[1],
                                AppUtils.translateText(context, parts[0]),
                                parts[0],
                                AppUtils.formatDecimalFr(limits[0], 2, true),
                                AppUtils.formatDecimalFr(limits[2], 2, true),
                                AppUtils.formatDecimalFr(limits[4], 0, false)
                        ), HtmlCompat.FROM_HTML_MODE_LEGACY
                ));
                break;
            default:
                // Like the previous case, slot 2 takes the type code, but both number fields are
                // hidden.
                selections[2] = selections[0];
                continueButton.setText(2131886748);
                numberInput.setText("");
                phoneLayout.setVisibility(View.GONE);
                confirmInput.setText("");
                secondaryLayout.setVisibility(View.GONE);
                break;
        }

        // Skipped for the info-only type, which has no inputs or continue button.
        if (!selections[0].equals(getString(2131887723))) {
            rememberCheck.setVisibility((selections[0].equals(getString(2131887725))) ? View.VISIBLE : View.GONE);
            continueButton.setVisibility(View.VISIBLE);
            actionsLayout.setVisibility(View.VISIBLE);
            // The account field is hidden when slot 2 matches either of two specific codes; the
            // field is then filled with fixed text and the number field becomes the last one,
            // hence the Done action.
            accountLayout.setVisibility((selections[2].equals(getString(2131886085)) || selections[2].equals(getString(2131886090))) ? View.GONE : View.VISIBLE);

            if (selections[2].equals(getString(2131886085)) || selections[2].equals(getString(2131886090))) {
                accountInput.setText(2131886127);
                numberInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            } else {
                accountInput.setText("");
                numberInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                confirmInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }

            // Recomputes the buttons and helper text after all the programmatic text changes
            // above, then moves focus to the amount.
            updateSubmitState();
            updateHelperText();
            amountInput.requestFocus();
        }
    }

    /**
     * An empty saved code only clears the field and slot 0; otherwise the full selection runs
     * through the code's position in paymentTypes.
     */
    private void restorePaymentType(String code) {

        // Tipo de pago
        if (code.isEmpty()) {
            selections[0] = code;
            typeInput.setText(code);
        } else {
            selectPaymentType(OptionItem.indexOfCode(paymentTypes, code));
        }
    }

    /**
     * The type is restored first because selectPaymentType resets the arrays and clears every
     * field; the amount is set after it so its watcher checks against the restored limits.
     */
    private void restoreSavedPayment() {

        // Tipo de pago
        restorePaymentType(prefs.getString(getString(2131887660, prefs.getString(getString(2131887637), "")), ""));

        // Cosas en común
        amountInput.setText(prefs.getString(getString(2131887661, prefs.getString(getString(2131887637), "")), ""));
        // Applies again the visibility for the type with a bank picker, since this path does not
        // use the per-type switch in selectPaymentType.
        idLayout.setVisibility(selections[0].equals(getString(2131887725)) ? View.VISIBLE : View.GONE);
        phoneLayout.setVisibility(selections[0].equals(getString(2131887725)) ? View.VISIBLE : View.GONE);

        // Cosas diferentes
        if (selections[0].equals(getString(2131887725))) {
            // Código del banco
            setBankByCode(prefs.getString(getString(2131887629, prefs.getString(getString(2131887637), "")), ""));
        } else if (selections[0].equals(getString(2131887724))) {
            selections[2] = selections[0];
            numberInput.setText("");
            // Prefills the secondary number saved for this user after the last successful report
            // of this type.
            confirmInput.setText(prefs.getString(getString(2131887691, prefs.getString(getString(2131887637), "")), ""));
        } else {
            selections[2] = selections[0];
            numberInput.setText("");
        }

        // Mostrar botón y campos correspondientes
        rememberCheck.setVisibility((selections[0].equals(getString(2131887725))) ? View.VISIBLE : View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        actionsLayout.setVisibility(View.VISIBLE);
        // Same account-field rule as in selectPaymentType: hidden and prefilled for the two
        // special codes, otherwise empty and followed by a Next action.
        accountLayout.setVisibility((selections[2].equals(getString(2131886085)) || selections[2].equals(getString(2131886090))) ? View.GONE : View.VISIBLE);
        if (!selections[2].equals(getString(2131886085)) && !selections[2].equals(getString(2131886090))) {
            accountInput.setText("");
            numberInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            confirmInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            accountInput.setText(2131886127);
            numberInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        // Validar y mostrar ayuda
        updateSubmitState();
        updateHelperText();
    }

    /**
     * An empty code clears slot 2 and the bank name but leaves validFlags[2] as it was.
     */
    private void setBankByCode(String code) {

        if (code.isEmpty()) {
            selections[2] = code;
            bankNameInput.setText(code);
            return;
        }

        // Looks up the bank's position from its code, then selects it as if it had been picked
        // from the list.
        int position = OptionItem.indexOfCode(banks, code);
        selectBank(position);
    }

    private void updateHelperText() {
        // For one type the helper text shows the whole amount together with amount * rateFactor;
        // for example, 100 with a factor of 24 shows 100 and 2,400.00 in the configured format.
        if (selections[0].equals(getString(2131887724))) {
            if (validFlags[1]) {
                String[] parts = {
                        AppUtils.formatDecimalFr(amount, 0, false),
                        AppUtils.formatDecimalFr(amount * rateFactor, 2, true)
                };

                amountLayout.setHelperTextColor(ColorStateList.valueOf(AppUtils.getColorCompat(context, 2131099826)));
                amountLayout.setHelperText(HtmlCompat.fromHtml(getString(2131887843, parts[0], parts[1]), HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                // When the amount is out of range, the helper switches to a second colour and
                // shows the allowed minimum and maximum.
                amountLayout.setHelperTextColor(ColorStateList.valueOf(AppUtils.getColorCompat(context, 2131100500)));
                amountLayout.setHelperText(HtmlCompat.fromHtml(getString(2131887845,
                        AppUtils.formatDecimalFr(minAmount, 0, false),
                        AppUtils.formatDecimalFr(maxAmount, 0, false)
                ), HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
        } else {
            // The other types show the amount with two decimals and the type's display name,
            // looked up from paymentTypes by code.
            if (validFlags[1]) {
                String[] parts = {
                        AppUtils.formatDecimalFr(amount, 2, true),
                        OptionItem.nameForCode(paymentTypes, selections[0])
                };
                amountLayout.setHelperTextColor(ColorStateList.valueOf(AppUtils.getColorCompat(context, 2131099826)));
                amountLayout.setHelperText(HtmlCompat.fromHtml(getString(2131887842, parts[0], parts[1], parts[0]), HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                amountLayout.setHelperTextColor(ColorStateList.valueOf(AppUtils.getColorCompat(context, 2131100500)));
                amountLayout.setHelperText(HtmlCompat.fromHtml(getString(2131887844,
                        AppUtils.formatDecimalFr(minAmount, 2, false),
                        AppUtils.formatDecimalFr(maxAmount, 2, true)
                ), HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
        }
    }

    /**
     * Resets the slots, text fields and processing flag after a successful report; the saved
     * preference draft is not touched here.
     */
    private void clearForm() {

        // Limpiar campos
        Arrays.fill(selections, "");
        Arrays.fill(validFlags, false);
        accountInput.setText("");
        numberInput.setText("");
        actionsLayout.setVisibility(View.GONE);
        rememberCheck.setVisibility(View.GONE);
        idLayout.setVisibility(View.GONE);
        amountInput.setText("");
        typeInput.setText("");
        processing = false;
        // Activar / desactivar botón
        updateSubmitState();
    }

    /**
     * Posts the current form as a report. The non-cancelable progress dialog stays up until one of
     * the Volley callbacks dismisses it.
     */
    private void sendReport() {

        // Mostrar diálogo de carga comunicándose con el servidor
        final View dialogView = getLayoutInflater().inflate(2131493207, findViewById(R.id.app_progress_dialog));
        final AlertDialog progressDialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(false)
                .show();

        // The window can be null, so the transparent background is set only when it exists.
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Enviar reporte
        String reportUrl = !settingsPrefs.getBoolean(getString(2131887751), true) ? NetworkErrorMessage.toHttp("https://api.example/wspds/reportar") : "https://api.example/wspds/reportar";

        pendingRequest = new StringRequest(
                Request.Method.POST,
                reportUrl,
                stringResponse -> handleReportResponse(progressDialog, stringResponse),
                volleyError -> showReportError(progressDialog, volleyError)) {

            @Override
            protected Map getParams() {

                Map params = new HashMap();

                params.put(getString(2131887781), AppUtils.getAppIdentifier());
                params.put(getString(2131887780), AppUtils.getKeyString());
                params.put(getString(2131887618), context.getPackageName());
                params.put(getString(2131887745), prefs.getString(getString(2131887745), ""));
                params.put(getString(2131887461), prefs.getString(getString(2131887637), ""));
                params.put(getString(2131887485), prefs.getString(getString(2131887641), ""));
                params.put(getString(2131887459), userName);
                params.put(getString(2131887728), selections[0]);
                // The amount is sent as a whole number with no decimals.
                params.put(getString(2131887584), AppUtils.formatDecimalFr(amount, 0, false));
                params.put(getString(2131887614), selections[2]);
                // Slot 3 goes under one of two parameter names depending on the type; the other
                // name is sent empty.
                if (selections[0].equals(getString(2131887724))) {
                    params.put(getString(2131887735), "");
                    params.put(getString(2131887752), selections[3]);
                } else {
                    params.put(getString(2131887735), selections[3]);
                    params.put(getString(2131887752), "");
                }
                params.put(getString(2131887716), selections[4]);
                // Device details are upper-cased with the default locale before sending.
                params.put(getString(2131887521), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(2131887570), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(2131887581), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(2131887382), Build.VERSION.RELEASE);
                return params;
            }
        };

        // Política de reintentos
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f
        ));

        // Agregar solicitud a la cola
        DiskBasedCache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        RequestQueue queue = new RequestQueue(cache, network);
        queue.start();
        queue.addRequestFinishedListener(q -> queue.stop());

        queue.add(pendingRequest);
    }

    // Listeners

    // Diálogo para tipo de pago
    private void showPaymentTypes(View v) {

        // Cerrar teclado
        AppUtils.hideKeyboard(this);

        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(context, 2131887140);

        // Before a type is chosen the dialog is a plain list; afterwards it is a single-choice
        // list with the current type checked.
        if (selections[0].isEmpty()) {

            builder.setItems(OptionItem.namesOf(paymentTypes), PdsRecargarActivity.this::confirmPaymentType);
        } else {

            builder.setSingleChoiceItems(OptionItem.namesOf(paymentTypes), OptionItem.indexOfCode(paymentTypes, selections[0]), this::selectPaymentTypeAndClose);
        }

        builder.show();
    }

    /**
     * Returning true marks the long click as consumed.
     */
    private static boolean ignoreLongClick(View v) {

        return true;
    }

    // Abrir ayuda
    private void openSupport(View v) {

        // Opens the support screen and passes on whether this screen was launched from a shortcut.
        Intent support = new Intent(context, AtencionAlUsuarioActivity.class);
        support.putExtra(getString(2131886239), fromShortcut);
        support.putExtra(getString(2131887719), true);
        activityLauncher.launch(support);
    }

    /**
     * Returning true marks the long click as consumed.
     */
    private static boolean suppressLongClick(View v) {

        return true;
    }

    private void showBankPicker(View v) {

        // Cerrar teclado
        AppUtils.hideKeyboard(this);

        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(context, 2131887989);

        // Same pattern as the type chooser: plain list first, then a single-choice list with the
        // current bank checked.
        if (selections[2].isEmpty()) {

            builder.setItems(OptionItem.namesOf(banks), PdsRecargarActivity.this::onBankPicked);
        } else {

            builder.setSingleChoiceItems(OptionItem.namesOf(banks), OptionItem.indexOfCode(banks, selections[2]), PdsRecargarActivity.this::onBankPickedFromList);
        }

        builder.show();
    }

    // Recordar banco del PM
    private void onRememberChanged(CompoundButton buttonView, boolean isChecked) {

        // Checking the box saves the current bank code and a true flag under the user's keys;
        // unchecking removes both keys.
        if (isChecked) {
            prefs.edit()
                    .putString(getString(2131887629, prefs.getString(getString(2131887637), "")), selections[2])
                    .putBoolean(getString(2131887630, prefs.getString(getString(2131887637), "")), true)
                    .apply();
        } else {
            prefs.edit()
                    .remove(getString(2131887629, prefs.getString(getString(2131887637), "")))
                    .remove(getString(2131887630, prefs.getString(getString(2131887637), "")))
                    .apply();
        }
    }

    // Guardar datos y continuar según el tipo de pago
    private void saveAndProceed(View v) {

        if (!processing) {
            processing = true;

            prefs.edit()
                    .putString(getString(2131887660, prefs.getString(getString(2131887637), "")), selections[0])
                    .putString(getString(2131887661, prefs.getString(getString(2131887637), "")), selections[1])
                    .putString(getString(2131887629, prefs.getString(getString(2131887637), "")), selections[2])
                    .putBoolean(getString(2131887630, prefs.getString(getString(2131887637), "")), rememberCheck.isChecked())
                    .apply();

            // Each of the three listed type codes leads to its own next step.
            switch (selections[0]) {
                case "saldoPM":
                    openBankActivity();
                    break;
                case "saldoBP":
                    showQrCode();
                    break;
                case "saldoT":
                    showConfirmTransfer();
                    break;
            }
        }
    }

    // Confirmar monto
    private void confirmPayment(View v) {

        if (!processing) {
            processing = true;

            String message;
            switch (selections[0]) {
                case "saldoPM":
                    message = getString(2131887847,
                            AppUtils.formatParsedAmountFr(selections[1], 2, true),
                            AppUtils.formatPhone11(selections[3])
                    );

                    // The account is added to the text only when slot 2 is not one of the two
                    // codes that hide the account field.
                    if (!selections[2].equals(getString(2131886085)) && !selections[2].equals(getString(2131886090))) {
                        message = getString(2131887848, message, selections[4]);
                    }
                    break;
                case "saldoT":
                    message = getString(2131887849,
                            AppUtils.formatParsedAmountFr(selections[1], 2, true),
                            selections[4]
                    );
                    break;
                default:
                    // The fallback shows the amount with no decimals, followed by slots 3 and 4.
                    message = getString(2131887846,
                            AppUtils.formatParsedAmountFr(selections[1], 0, false),
                            selections[3],
                            selections[4]
                    );
                    break;
            }

            message = message.concat(getString(2131886223));

            AppUtils.buildConfirmDialogWithMessage(context, 2131886680, message)
                    .setNegativeButton(2131886579, PdsRecargarActivity.this::resetProcessing)
                    .setPositiveButton(2131888023, PdsRecargarActivity.this::retryReport)
                    .show();
        }
    }

    private void resetProcessing(DialogInterface dialogInterface, int i) {
        processing = false;
    }

    // Confirmar transferencia
    private void showConfirmTransfer() {

        // Cerrar teclado
        AppUtils.hideKeyboard(this);
        // Diálogo
        String message = getString(2131886732, AppUtils.formatParsedAmountFr(selections[1], 2, true));

        MaterialAlertDialogBuilder builder = AppUtils.buildConfirmDialogWithMessage(context, 2131886748, message);
        // The buttons are given null listeners here and bound in the OnShowListener below, where
        // replacing a button's click listener stops the dialog from closing on its own.
        builder
                .setNeutralButton(2131886715, null)
                .setPositiveButton(2131886603, null);

        AlertDialog showAlertDialog = builder.create();

        // Listener
        showAlertDialog.setOnShowListener(dialog -> bindTypeDialogButtons(showAlertDialog, dialog));
        // Mostrar diálogo
        showAlertDialog.show();
    }

    /**
     * Shows a QR code for a fixed string resource, not for the form data, together with the amount
     * as a whole number.
     */
    private void showQrCode() {
        // Cerrar teclado
        AppUtils.hideKeyboard(this);

        // The code is rendered at 256 by 256 pixels with UTF-8 text and error-correction level M.
        Bitmap bitmap = QrCodeBuilder
                .create(getString(2131886911))
                .setSize(256, 256)
                .characterSet("UTF-8")
                .errorCorrection(ErrorCorrectionLevel.M)
                .toBitmap();

        final View qrDialogView = getLayoutInflater().inflate(2131493209, findViewById(R.id.app_qr_dialog));
        ShapeableImageView qrImageView = qrDialogView.findViewById(R.id.qr_view);
        TextView paidMessage = qrDialogView.findViewById(R.id.paid_dialog_msg);
        paidMessage.setText(HtmlCompat.fromHtml(getString(2131887090, AppUtils.formatParsedAmountFr(selections[1], 0, false)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        qrImageView.setImageBitmap(bitmap);

        // Non-cancelable, so the dialog closes only through the positive button bound in
        // bindPaymentDialogButtons.
        final AlertDialog showAlertDialog = new AlertDialog.Builder(this)
                .setView(qrDialogView)
                .setCancelable(false)
                .setTitle(2131886749)
                .setNeutralButton(2131886717, null) // Listener
                .setPositiveButton(2131886603, null) // Listener
                .create();

        showAlertDialog.setOnShowListener(dialog -> bindPaymentDialogButtons(showAlertDialog, dialog));

        showAlertDialog.show();
    }

    // Seleccionar banco
    private void selectBank(int bankPosition) {

        // Banco
        validFlags[2] = true;

        // Compared against the remembered code before slot 2 is overwritten. A different bank
        // unchecks the box, which fires onRememberChanged and removes the remembered entries.
        boolean rememberedBank = ((OptionItem) banks.get(bankPosition)).getCode().equals(
                prefs.getString(getString(2131887629, prefs.getString(getString(2131887637), "")), ""));
        selections[2] = ((OptionItem) banks.get(bankPosition)).getCode();
        bankNameInput.setText(((OptionItem) banks.get(bankPosition)).getName());
        if (!rememberedBank) {
            rememberCheck.setChecked(false);
        }
        rememberCheck.setEnabled(true);
        // Mostrar botón para continuar
        continueButton.setVisibility(View.VISIBLE);

        // Applies the same account-field rule as the type selection, since the special codes can
        // also come from the bank list.
        accountLayout.setVisibility((selections[2].equals(getString(2131886085)) || selections[2].equals(getString(2131886090))) ? View.GONE : View.VISIBLE);
        if (selections[2].equals(getString(2131886085)) || selections[2].equals(getString(2131886090))) {
            accountInput.setText(2131886127);
            numberInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            accountInput.setText("");
            numberInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

        // Activar / desactivar botón
        updateSubmitState();
    }

    /**
     * Both chooser callbacks apply the choice and then close the dialog.
     */
    private void selectPaymentTypeAndClose(DialogInterface dialog, int which) {
        selectPaymentType(which);
        dialog.dismiss();
    }

    private void confirmPaymentType(DialogInterface dialog, int which) {
        selectPaymentType(which);
        dialog.dismiss();
    }

    /**
     * Both bank callbacks select by list position and then close the dialog.
     */
    private void onBankPicked(DialogInterface dialog, int which) {
        selectBank(which);
        dialog.dismiss();
    }

    private void onBankPickedFromList(DialogInterface dialog, int which) {
        selectBank(which);
        dialog.dismiss();
    }

    // Continuar: enfocar el siguiente campo pendiente
    private void focusNextEmptyField(DialogInterface dialog, int id) {

        if (phoneLayout.getVisibility() == View.VISIBLE) {
            if (selections[3].isEmpty()) {
                numberInput.requestFocus();
            } else {
                accountInput.requestFocus();
            }
        } else if (secondaryLayout.getVisibility() == View.VISIBLE) {
            if (selections[3].isEmpty()) {
                confirmInput.requestFocus();
            } else {
                accountInput.requestFocus();
            }
        } else {
            accountInput.requestFocus();
        }
    }

    // Descartar
    private void clearSavedPayment(DialogInterface dialog, int id) {

        prefs.edit()
                .remove(getString(2131887660, prefs.getString(getString(2131887637), "")))
                .remove(getString(2131887661, prefs.getString(getString(2131887637), "")))
                .apply();

        if (!prefs.getBoolean(getString(2131887630, prefs.getString(getString(2131887637), "")), false)) {
            prefs.edit()
                    .remove(getString(2131887629, prefs.getString(getString(2131887637), "")))
                    .remove(getString(2131887630, prefs.getString(getString(2131887637), "")))
                    .apply();
        }

        // Calls the superclass directly so this class's onBackPressed, and its dialog, is skipped.
        super.onBackPressed();
    }

    // Salir
    private void exitScreen(DialogInterface dialog, int id) {

        super.onBackPressed();
    }

    // Diálogo para resumen
    private void showSummaryDialog() {

        // Ocultar teclado
        AppUtils.hideKeyboard(this);
        // Monto
        String amountStr = AppUtils.formatParsedAmountFr(selections[1], 2, true);
        // Mostrar diálogo de alerta
        String paymentMethods = prefs.getString(getString(2131887444), getString(2131886746));
        // parts[0] and parts[1] come from the semicolon-separated payment-method preference;
        // parts[0] is also passed through AppUtils.translateText.
        String[] parts = paymentMethods.split(";");
        AppUtils.buildConfirmDialogWithMessage(context, 2131887805, getString(2131887103, new String[]{parts[1], AppUtils.translateText(context, parts[0]), parts[0], amountStr}))
                .setPositiveButton(2131886192, PdsRecargarActivity.this::focusMissingField)
                .show();
    }

    // Focus al siguiente invalido
    private void focusMissingField(DialogInterface dialogInterface, int i) {

        if (selections[3].isEmpty()) {
            numberInput.requestFocus();
        } else {
            accountInput.requestFocus();
        }

        processing = false;
    }

    // Abrir activity para realizar el pago
    private void openBankActivity() {
        // Banco
        switch (selections[2]) {
            case "0134":
                startBankActivity(new Intent(context, BancoBanescoActivity.class));
                break;
            case "0102":
                startBankActivity(new Intent(context, BancoBdvActivity.class));
                break;
            case "0105":
                startBankActivity(new Intent(context, BancoMercantilActivity.class));
                break;
            case "0104":
                startBankActivity(new Intent(context, BancoBvcActivity.class));
                break;
            case "0172":
                startBankActivity(new Intent(context, BancoBancamigaActivity.class));
                break;
            case "0156":
                startBankActivityWithAlert(new Intent(context, Banco100BancoActivity.class));
                break;
            case "0114":
                startBankActivity(new Intent(context, BancoBancaribeActivity.class));
                break;
            case "0115":
                startBankActivity(new Intent(context, BancoExteriorActivity.class));
                break;
            case "0151":
                startBankActivity(new Intent(context, BancoBfcActivity.class));
                break;
            case "0128":
                startBankActivity(new Intent(context, BancoCaroniActivity.class));
                break;
            case "0191":
                startBankActivityWithAlert(new Intent(context, BancoBncActivity.class));
                break;
            case "0163":
                startBankActivity(new Intent(context, BancoBdtActivity.class));
                break;
            case "0138":
                startBankActivity(new Intent(context, BancoPlazaActivity.class));
                break;
            case "0177":
                startBankActivity(new Intent(context, BancoBanfanbActivity.class));
                break;
            default:
                showSummaryDialog();
        }
    }

    // Método para abrir activity para realizar el pago
    private void startBankActivity(Intent bankIntent) {

        // Ocultar el teclado
        AppUtils.hideKeyboard(this);

        // The extra message is formatted from parts[1], the raw amount text in slot 1, and
        // parts[0].
        String[] parts = prefs.getString(getString(2131887444), getString(2131886746)).split(";");
        // Enviar datos a Activity
        bankIntent.putExtra(getString(2131887385), fromShortcut);
        bankIntent.putExtra(getString(2131887616), true);
        bankIntent.putExtra(
                getString(2131887497),
                getString(2131886767,
                        parts[1],
                        selections[1],
                        parts[0]
                )
        );

        // When the bank activity returns, focusAfterBankResult moves focus and clears the busy
        // flag, whatever the result.
        activityLauncher.launch(bankIntent, result -> focusAfterBankResult(result));
    }

    // Metódo con aviso para abrir activity para realizar el pago
    private void startBankActivityWithAlert(Intent bankIntent) {

        //Ocultar teclado
        AppUtils.hideKeyboard(this);

        // Diálogo
        String[] parts = prefs.getString(getString(2131887444), getString(2131886746)).split(";");
        String message = getString(2131887088,
                parts[1],
                AppUtils.translateText(context, parts[0]),
                parts[0],
                AppUtils.formatParsedAmountFr(selections[1], 2, true));

        AppUtils.buildConfirmDialogWithMessage(context, 2131887804, message)
                .setNegativeButton(2131886603, PdsRecargarActivity.this::resetBusy)
                .setPositiveButton(2131887790, (dialog, which) -> confirmAndLaunch(bankIntent, dialog, which))
                .show();
    }

    /**
     * Same focus rule as the other result handlers, then clears the busy flag.
     */
    private void focusAfterPayResult(ActivityResult result) {

        if (selections[3].isEmpty()) {
            numberInput.requestFocus();
        } else {
            accountInput.requestFocus();
        }

        processing = false;
    }

    // Realizar el pago en un banco específico
    private void confirmAndLaunch(Intent bankIntent, DialogInterface dialog, int id) {
        bankIntent.putExtra(getString(2131887385), fromShortcut);
        bankIntent.putExtra(getString(2131887616), true);
        bankIntent.putExtra(getString(2131887497), getString(2131886768, selections[1], prefs.getString(getString(2131887444), getString(2131886746)).split(";")[1]));

        activityLauncher.launch(bankIntent, result -> focusAfterPayResult(result));
    }

    private void resetBusy(DialogInterface dialogInterface, int i) {
        processing = false;
    }

    // Resultados de las Activities secundarias
    private void focusAfterBankResult(ActivityResult result) {
        if (selections[3].isEmpty()) {
            numberInput.requestFocus();
        } else {
            accountInput.requestFocus();
        }
        processing = false;
    }

    // Activar / desactivar botón
    private void updateSubmitState() {

        boolean basicValid =  selections[0].equals(getString(2131887725)) ? validFlags[0] && validFlags[1] && validFlags[2] : validFlags[0] && validFlags[1];
        continueButton.setEnabled(basicValid);
        // Pay also needs slot 3 for two of the types; every other type needs only the account.
        if (selections[0].equals(getString(2131887725))) {
            payButton.setEnabled(basicValid && validFlags[3] && validFlags[4]);
        } else if (selections[0].equals(getString(2131887724))) {
            payButton.setEnabled(basicValid && validFlags[3] && validFlags[4]);
        } else {
            payButton.setEnabled(basicValid && validFlags[4]);
        }
    }

    /**
     * Loads a banner into adContainer through AppUtils.loadBannerAd.
     */
    private void showInterstitialAd() {

        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adView, 2131886216);
    }

    /**
     * Handles the server's reply; the raw body is logged under the tag JSONSTR.
     */
    private void handleReportResponse(AlertDialog progressDialog, String response) {

        Log.d("JSONSTR", response);
        // Solicitud terminada
        pendingRequest = null;

        // Get status code and message
        int code_status = 500;
        String message;
        try {
            JSONObject serverResponse = new JSONObject(response);
            code_status = serverResponse.getInt(getString(2131887721));
            message = serverResponse.getString(getString(2131887572));
        } catch (JSONException e) {
            e.printStackTrace();
            message = "";
        }

        // Hide progress dialog
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Process further
        if (code_status == 200) {
            // Success
            AppUtils.buildConfirmDialogWithMessage(context, 2131887936, message)
                    .setPositiveButton(2131886192, PdsRecargarActivity.this::resetAfterSuccess)
                    .show();
            // Save if needed
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // Saved under the same per-user keys that selectPaymentType and restoreSavedPayment
            // read to prefill the number fields.
            if (selections[0].equals(getString(2131887725))) {
                prefsEditor.putString(getString(2131887689, prefs.getString(getString(2131887637), "")), selections[3]);
            } else if (selections[0].equals(getString(2131887724))) {
                prefsEditor.putString(getString(2131887691, prefs.getString(getString(2131887637), "")), selections[3]);
            }
            prefsEditor.apply();
        } else {
            // Error
            AppUtils
                    .buildConfirmDialogWithMessage(context, 2131886231, message)
                    .setNegativeButton(2131886579, PdsRecargarActivity.this::resetBusyOnError)
                    .setPositiveButton(2131887926, PdsRecargarActivity.this::retryOnError)
                    .show();
        }
    }

    private void resetAfterSuccess(DialogInterface dialogInterface, int i) {
        clearForm();
    }

    private void resetBusyOnError(DialogInterface dialogInterface, int i) {
        processing = false;
    }

    private void retryOnError(DialogInterface dialogInterface, int i) {
        sendReport();
    }

    /**
     * Network or HTTP failure: the progress dialog is closed and the error text comes from
     * NetworkErrorMessage, with the same give-up or resend choice.
     */
    private void showReportError(AlertDialog progressDialog, VolleyError volleyError) {

        // Hide progress dialog
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Show error message
        AppUtils.buildConfirmDialogWithMessage(context, 2131886231, new NetworkErrorMessage(volleyError).toString())
                .setNegativeButton(2131886579, PdsRecargarActivity.this::clearBusyOnFailure)
                .setPositiveButton(2131887926, PdsRecargarActivity.this::retryOnFailure)
                .show();
    }

    private void retryReport(DialogInterface dialogInterface, int i) {
        sendReport();
    }

    private void clearBusyOnFailure(DialogInterface dialogInterface, int i) {
        processing = false;
    }

    private void retryOnFailure(DialogInterface dialogInterface, int i) {
        sendReport();
    }

    /**
     * The neutral button shows a tip without closing the dialog; the positive button refocuses,
     * clears the busy flag and closes it.
     */
    private void bindPaymentDialogButtons(AlertDialog alertDialog, DialogInterface dialog) {

        Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        cancelButton.setOnClickListener(v -> showHelpTip(v));
        Button doneButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        doneButton.setOnClickListener(v -> focusAndDismissTip(dialog, v));
    }

    private void showHelpTip(View v) {

        AppUtils.showMessage(context, getString(2131886926));
    }

    /**
     * Bindings for the transfer dialog: the neutral button shows a tip, the positive button moves
     * on to the account field.
     */
    private void bindTypeDialogButtons(AlertDialog alertDialog, DialogInterface dialog) {

        Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        cancelButton.setOnClickListener(v -> showSecondHelpTip(v));
        Button doneButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        doneButton.setOnClickListener(v -> focusAmountAndDismiss(dialog, v));
    }

    /**
     * Focuses the secondary number field if slot 3 is still empty, otherwise the account field,
     * before closing the dialog.
     */
    private void focusAndDismissTip(DialogInterface dialog, View v) {
        if (selections[3].isEmpty()) {
            confirmInput.requestFocus();
        } else {
            accountInput.requestFocus();
        }
        processing = false;
        dialog.dismiss();
    }

    private void showSecondHelpTip(View v) {

        AppUtils.showMessage(context, getString(2131887321));
    }

    /**
     * Moves focus to the account field, clears the busy flag and closes the transfer dialog.
     */
    private void focusAmountAndDismiss(DialogInterface dialog, View v) {
        accountInput.requestFocus();
        processing = false;
        dialog.dismiss();
    }

    /**
     * The AdView is created even when ads are hidden; when they are shown, MobileAds is set up
     * with a test device list before the load.
     */
    private void initAds() {
        // Find Views and create the ad
        adContainer = findViewById(R.id.app_banner);
        adView = new AdView(context);
        if (!showAds) {
            adContainer.setVisibility(View.GONE);
        } else {
            // Initialize ads
            MobileAds.initialize(this);
            // TEST DEVICE
            RequestConfiguration configuration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(Collections.singletonList("ABCDEF012345"))
                    .build();
            MobileAds.setRequestConfiguration(configuration);
            // Cargar anuncio en el contenedor
            adContainer.post(this::showInterstitialAd);
        }
    }
}
