package net.pridabex.pagomovilsms;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import app.host.ItemCheckCancelListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Fragmento de formulario de pago móvil.
 * Permite ingresar datos de cuenta, teléfono, monto, banco y descripción.
 */
// Suppress 'inflate' null warnings
@SuppressLint("InflateParams")
public class PaymentFormFragment5 extends Fragment {

    /**
     * Launcher moderno para navegar a otras actividades con resultado
     */
    protected final ActivityLauncher activityLauncher =
            ActivityLauncher.register(this);
    /**
     * Almacena los datos que ha ingresado el usuario en cada uno de los campos del formulario
     */
    private final String[] formValues = new String[11];
    /**
     * Almacena el estado de validación de cada uno de los campos del formulario
     */
    private final boolean[] fieldValid = new boolean[8];
    /**
     * Botones de acción para confirmar la transferencia.
     */
    private final Button[] submitButtons = new Button[2];
    /**
     * Launcher para solicitar permisos en tiempo de ejecución.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    /**
     * Programa de tarifas de la aplicación.
     */
    private FeeSchedule feeSchedule;
    /**
     * Lista de códigos y nombres de los bancos.
     */
    private List accountOptions;
    /**
     * Lista de opciones de tipo de banco.
     */
    private List bankOptions = new ArrayList<>();
    /**
     * Lista de opciones de contacto.
     */
    private List contactOptions = new ArrayList<>();
    /**
     * Receptor de las respuestas del formulario.
     */
    private ItemCheckCancelListener formListener;
    /**
     * Referencia a la actividad contenedora.
     */
    private FragmentActivity hostActivity;
    /**
     * Base de datos local de beneficiarios frecuentes.
     */
    private BeneficiaryStore store;
    /**
     * Preferencias de la aplicación.
     */
    private SharedPreferences prefs;
    /**
     * Monto de la transferencia.
     */
    private long amountValue = 0L;
    /**
     * Indica si se llenó el formulario desde el lector de código QR.
     */
    private boolean contactPicked = false;
    /**
     * Indica si se está mostrando el cuadro de confirmación de la operación.
     */
    private boolean dialogShowing = false;
    /**
     * Recurso de la operación elegida según el botón pulsado.
     */
    private int selectedIndex;
    /**
     * Código de origen recibido en los argumentos.
     */
    private int originCode;
    /**
     * Código de tipo recibido en los argumentos.
     */
    private int typeCode;
    /**
     * Indica si se inicia el formulario desde la lista de contactos frecuentes.
     */
    private boolean fromFavorites;
    /**
     * Indica si el formulario se abre en modo de sólo lectura.
     */
    private boolean readOnlyMode;
    /**
     * Indica si el formulario se rellena con datos de pago en modo simple.
     */
    private boolean prefilledSimple;
    /**
     * Indica si el formulario se rellena con datos de pago y nombre.
     */
    private boolean prefilledWithName;
    /**
     * Modo del formulario recibido en los argumentos.
     */
    private String formMode;
    /**
     * Campo de texto para seleccionar el tipo de banco.
     */
    private TextInputEditText bankInput;
    /**
     * Campo de texto para seleccionar la opción de contacto.
     */
    private TextInputEditText contactInput;
    /**
     * Campo de texto para seleccionar el banco del beneficiario.
     */
    private TextInputEditText documentInput;
    /**
     * Contenedor del campo de número de cuenta, con acceso a los frecuentes.
     */
    private TextInputLayout contactLayout;
    /**
     * Campo de texto para ingresar el monto de la transferencia.
     */
    private TextInputEditText amountInput;
    /**
     * Campo de texto para ingresar el alias del beneficiario.
     */
    private TextInputEditText aliasInput;
    /**
     * Contenedor del campo del alias del beneficiario.
     */
    private TextInputLayout favoritesLayout;
    /**
     * Campo de texto para ingresar el número de cuenta del beneficiario.
     */
    private TextInputEditText accountNumberInput;
    /**
     * Contenedor adicional de los campos favoritos.
     */
    private TextInputLayout extraFavoritesLayout;
    /**
     * Contenedor del campo de teléfono, con acceso a los contactos del dispositivo.
     */
    private TextInputLayout documentLayout;
    /**
     * Campo de texto para ingresar el número de teléfono del beneficiario.
     */
    private TextInputEditText phoneInput;
    /**
     * Campo de texto para ingresar el concepto de la transferencia.
     */
    private TextInputEditText noteInput;
    /**
     * Casilla de verificación para guardar al beneficiario como frecuente.
     */
    private CheckBox confirmCheckBox;
    /**
     * Contenedor del campo del nombre con el que se guarda el frecuente.
     */
    private TextInputLayout optionalFieldLayout;
    /**
     * Campo de texto para ingresar el nombre con el que se guarda el frecuente.
     */
    private TextInputEditText confirmInput;
    /**
     * Icono que reinicia los campos del formulario.
     */
    private ShapeableImageView statusIcon;
    /**
     * Elemento del menú a seleccionar si se habilitan los favoritos.
     */
    private MenuItem favoritesToggleItem;
    /**
     * Elemento del menú con opción para abrir el lector de códigos QR.
     */
    private MenuItem favoritesMenuItem;
    /**
     * Indica si se muestran los campos favoritos.
     */
    private boolean favoritesEnabled;
    /**
     * Contenedor del campo de monto.
     */
    private TextInputLayout amountLayout;
    /**
     * Formulario en formato de lista desplazable.
     */
    private ScrollView formScroll;
    /**
     * Indica el permiso a solicitar. Los valores posibles son:
     * 2000 | android.permission.READ_CONTACTS
     * 2001 | android.permission.CAMERA
     */
    private int pendingPermissionRequest;
    /**
     * Datos de pago recibidos para rellenar el formulario.
     */
    private String[] prefillParts;

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so later dialog callbacks do not reach an old host. deliverResult
        // checks for null.
        formListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toggle persists its new state and shows or hides both favorite layouts together.
        if (itemId == R.id.favFormToggle_2) {
            favoritesEnabled = !favoritesEnabled;
            prefs.edit().putBoolean(getString(R.string.pref_favorites_enabled), favoritesEnabled).apply();
            favoritesToggleItem.setIcon(favoritesEnabled ? R.drawable.ic_favorites_enabled : R.drawable.ic_favorites_disabled);
            favoritesLayout.setVisibility(favoritesEnabled ? VISIBLE : View.GONE);
            extraFavoritesLayout.setVisibility(favoritesEnabled ? VISIBLE : View.GONE);
        } else if (itemId == R.id.qrMenuOptionForm) {
            AppUtils.hideKeyboard(hostActivity);

            // Request permission
            if (ContextCompat.checkSelfPermission(hostActivity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Without camera permission, an explanation dialog comes first. Its accept button
                // requests the permission, and onPermissionResult opens the scanner once it is
                // granted.
                AppUtils.buildConfirmDialog(hostActivity, R.string.dialog_warning, R.string.camera_message)
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .setPositiveButton(R.string.autorizar, this::requestCameraPermission)
                        .show();
            }
            // If permission has already been granted
            else {
                // Launch QR scanner
                openQrScanner();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement ItemCheckCancelListener. Any other host fails at attach time
        // with the listener_exception message.
        if (context instanceof ItemCheckCancelListener) {
            formListener = (ItemCheckCancelListener) context;
        } else {
            throw new RuntimeException(getString(R.string.listener_exception, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        setHasOptionsMenu(true);
        // Every slot starts as an empty string, so isEmpty checks and string formatting never meet
        // null.
        Arrays.fill(formValues, "");
        Arrays.fill(fieldValid, false);
        Bundle arguments = getArguments();
        // Without arguments every flag stays false and formMode stays null.
        if (arguments != null) {
            fromFavorites = arguments.getBoolean(getString(R.string.fragment_modo_frecuente));
            originCode = arguments.getInt(getString(R.string.fragment_codigo_origen));
            typeCode = arguments.getInt(getString(R.string.fragment_codigo_tipo));
            formMode = arguments.getString(getString(R.string.fragment_modo_formulario));
            prefilledSimple = arguments.getBoolean(getString(R.string.fragment_modo_simple), false);
            prefilledWithName = arguments.getBoolean(getString(R.string.fragment_modo_nombre), false);
            readOnlyMode = arguments.getBoolean(getString(R.string.fragment_modo_lectura), false);
            // prefillParts is assigned only when one of these three flags is set, and every later
            // read happens under the same flags.
            if (prefilledSimple || prefilledWithName || readOnlyMode) {
                String condicionPago = arguments.getString(getString(R.string.fragment_condicion_pago), "");
                // The code below reads indices 0 to 5, so the condition must carry at least six
                // ';'-separated fields; trailing empty fields are kept.
                prefillParts = condicionPago.split(";", -1);
            }
        }
        store = new BeneficiaryStore(hostActivity);
        contactOptions = OptionItem.loadEntries(hostActivity, R.array.contactTypeKeys, R.array.contactTypeValues);
        bankOptions = OptionItem.loadEntries(hostActivity, R.array.bankTypeKeys, R.array.bankTypeValues);
        accountOptions = store.getBancosList();
        prefs = hostActivity.getSharedPreferences(
                getString(R.string.config_1),
                Context.MODE_PRIVATE);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The Crashlytics user id comes from a stored preference and falls back to the app_data
        // string.
        String userId = prefs.getString(getString(R.string.pref_bank_type_key), getString(R.string.app_data));
        Objects.requireNonNull(userId);
        crashlytics.setUserId(userId);
        // The fee schedule is built from the stored operation code, or from the default code when
        // none is stored.
        feeSchedule = new FeeSchedule(prefs.getString(getString(R.string.pref_operation_code_key), getString(R.string.default_operation_code)));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Get favorites enabled preference
        favoritesToggleItem = menu.findItem(R.id.favFormToggle_2);
        favoritesEnabled = prefs.getBoolean(getString(R.string.pref_favorites_enabled), true);
        // Set favorites toggle button drawable depending on favorites enabled preference value
        favoritesToggleItem.setIcon(favoritesEnabled ? R.drawable.ic_favorites_enabled : R.drawable.ic_favorites_disabled);
        // The favorites toggle is offered only while both the alias and the contact option are
        // valid.
        favoritesToggleItem.setVisible(fieldValid[0] && fieldValid[1]);

        favoritesMenuItem = menu.findItem(R.id.qrMenuOptionForm);

        if (prefilledSimple || prefilledWithName || readOnlyMode) {
            // QR scanning is hidden when the form is filled from a pending payment, whose fields
            // are locked.
            favoritesMenuItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View formView = inflater.inflate(R.layout.fragment_payment_form_normal, container, false);

        // Bind views
        formScroll = formView.findViewById(R.id.formScrollMain_2);
        bankInput = formView.findViewById(R.id.bancoInput_1);
        favoritesLayout = formView.findViewById(R.id.favoritesLayout_2);
        // Campo de Alias
        aliasInput = formView.findViewById(R.id.aliasInput_1);
        extraFavoritesLayout = formView.findViewById(R.id.extraFavoritesLayout_3);
        // Campo de opción de contacto
        contactInput = formView.findViewById(R.id.nombreInput_1);
        contactLayout = formView.findViewById(R.id.descripcionLayout_5);
        // Campo de número de cuenta
        accountNumberInput = formView.findViewById(R.id.account_number_2);
        documentLayout = formView.findViewById(R.id.bancoTypeLayout_1);
        phoneInput = formView.findViewById(R.id.telefonoInput_1);

        amountLayout = formView.findViewById(R.id.montoInputLayout_3);
        amountInput = formView.findViewById(R.id.montoInput_2);
        documentInput = formView.findViewById(R.id.bankTypeInput_1);
        //Campo de mensaje
        noteInput = formView.findViewById(R.id.conceptoInput_0);

        confirmCheckBox = formView.findViewById(R.id.confirmacionGuardar);
        optionalFieldLayout = formView.findViewById(R.id.concepto_1Layout_2);
        confirmInput = formView.findViewById(R.id.concepto_2Input_0);
        // Index 0 is the wallet operation and index 1 the store operation. updateSubmitEnabled
        // always enables or disables both together.
        submitButtons[0] = formView.findViewById(R.id.btnComprarMonedero_2);
        submitButtons[1] = formView.findViewById(R.id.btnComprarLocal_2);
        statusIcon = formView.findViewById(R.id.infoIcon_1);

        // Define event listeners
        // Edit field for Alias
        aliasInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                formValues[0] = charSequence.toString().trim();
                fieldValid[0] = AppUtils.validateField(getString(R.string.alias), formValues[0]);
                statusIcon.setVisibility(VISIBLE);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }
        });
        // A long press offers to forget the stored default alias. The press is always consumed, so
        // the field's own long-press handling never runs.
        aliasInput.setOnLongClickListener(view -> {
            // Get dialog data
            String valor = formValues[0];
            // Check if valid
            if (AppUtils.validateField(getString(R.string.concepto), valor)) {
                confirmClearFavorite(0);
                // Return event as consumed
                return true;
            }
            return true;
        });
        // NEXT with no contact option chosen opens the contact dialog. The action is always
        // consumed, so the keyboard never moves focus on its own.
        aliasInput.setOnEditorActionListener((v, actionId, event) -> {
            // Open the contact options when none has been chosen yet
            if (actionId == EditorInfo.IME_ACTION_NEXT && formValues[1].isEmpty()) {
                contactInput.performClick();
            }
            return true;
        });
        // Edit field for Contact
        contactInput.setOnClickListener(this::showContactsDialog);
        contactInput.setOnLongClickListener(view -> {
            // Get dialog data
            String valor = formValues[1];
            // Check if valid
            if (AppUtils.validateField(getString(R.string.concepto), valor)) {
                confirmClearFavorite(1);
                // Return event as consumed
                return true;
            }
            return true;
        });
        bankInput.setOnClickListener(this::showBankDialog);
        // The bank type is chosen only through its dialog. Swallowing the long press keeps the
        // field's own long-press handling from running.
        bankInput.setOnLongClickListener(view -> {
            // Return event as consumed
            return true;
        });
        accountNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                formValues[3] = charSequence.toString().trim();
                fieldValid[3] = AppUtils.validateField(getString(R.string.alias), formValues[3]);
                // Any edit of the account number re-enables the save checkbox, which a favorite
                // fill disables.
                confirmCheckBox.setEnabled(true);
                statusIcon.setVisibility(VISIBLE);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }
        });

        contactLayout.setEndIconOnClickListener(this::openFavorites);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                formValues[4] = charSequence.toString().trim();
                fieldValid[4] = AppUtils.validateField(getString(R.string.display_description), formValues[4]);
                statusIcon.setVisibility(VISIBLE);
                updateSubmitEnabled();
                confirmCheckBox.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }
        });
        // Image view button for phone number input field
        documentLayout.setEndIconOnClickListener(this::onContactIconClick);
        // Edit field for Amount
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int startIndex, int removedCharCount,
                                      int addedCharCount) {
                // Text that fails the amount pattern counts as 0. So formValues[5] always holds a
                // whole-number string such as "0" or "150", never an empty one, and the amount is
                // valid only when above zero.
                String value = charSequence.toString().trim();
                // Check for valid value
                amountValue = AppUtils.validateField(getString(R.string.pattern_amount), value)
                        ? Long.parseLong(value)
                        : 0L;
                formValues[5] = Long.toString(amountValue);
                fieldValid[5] = amountValue > 0L;

                statusIcon.setVisibility(VISIBLE);
                updateSubmitEnabled();
                updateAmountHint();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int startIndex, int removedCharCount, int addedCharCount) {

            }
        });
        // NEXT opens the beneficiary bank picker while it is editable, and goes to the note once a
        // prefill, QR or favorite has locked it. DONE scrolls down to the note and closes the
        // keyboard. Every action is consumed.
        amountInput.setOnEditorActionListener((v, actionId, event) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                    if (documentInput.isEnabled()) {
                        documentInput.performClick();
                    } else {
                        noteInput.requestFocus();
                    }
                    return true;
                case EditorInfo.IME_ACTION_DONE:
                    // Hide keyboard
                    noteInput.requestFocus();
                    formScroll.fullScroll(View.FOCUS_DOWN);
                    AppUtils.hideKeyboard(hostActivity);
                    return true;
                default:
                    return true;
            }
        });
        // Edit field for bank selection
        documentInput.setOnClickListener(this::showDocumentTypeDialog);
        documentInput.setOnLongClickListener(view -> {
            // Return event as consumed
            return true;
        });
        // Edit field for Note
        noteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The note is optional. It sets no validity flag and only re-evaluates the
                // buttons.
                formValues[7] = charSequence.toString().trim();
                statusIcon.setVisibility(VISIBLE);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }
        });
        // Checkbox to save the beneficiary as frequent
        confirmCheckBox.setOnCheckedChangeListener(this::onConfirmToggled);
        // Edit field for the frequent beneficiary name
        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                formValues[8] = charSequence.toString().trim();
                // The frequent name lives in formValues[8] but its flag is fieldValid[7], because
                // the optional note in formValues[7] has no flag of its own. updateSubmitEnabled
                // reads this flag only when the checkbox is ticked.
                fieldValid[7] = AppUtils.validateField(getString(R.string.concepto), formValues[8]);
                statusIcon.setVisibility(VISIBLE);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }
        });
        // Set send payment button text
        submitButtons[0].setText(HtmlCompat.fromHtml(getString(R.string.btn_buy_with_electronic_wallet), HtmlCompat.FROM_HTML_MODE_LEGACY));
        submitButtons[1].setText(HtmlCompat.fromHtml(getString(R.string.btn_buy_in_store), HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Set send payment buttons on click listeners
        submitButtons[0].setOnClickListener(this::onPrimaryButtonClick);
        submitButtons[1].setOnClickListener(this::onSecondaryButtonClick);
        // Set image button for reload field values
        statusIcon.setOnClickListener(this::onResetClick);

        // Fill in fields with available favorites
        aliasInput.setText(prefs.getString(getString(R.string.pref_default_alias_key), ""));
        // An empty stored key clears the contact field without marking it valid.
        setContactKey(prefs.getString(getString(R.string.pref_default_contact_key), ""));
        // The bank type always starts as venezuela, which also sets the account number hint.
        setBankCode(getString(R.string.venezuela));
        // Set initial focus
        if (formValues[0].isEmpty()) {
            aliasInput.requestFocus();
        } else {
            accountNumberInput.requestFocus();
        }
        // Hide info icon
        statusIcon.setVisibility(GONE);

        // Llenar formulario con datos de un pago pendiente
        if (prefilledSimple || prefilledWithName || readOnlyMode) {
            // A leading bank_code_1 selects bank_venezuela; any other code selects venezuela. The
            // QR and favorite handlers use the same rule.
            setBankCode(getString(prefillParts[0].equals(getString(R.string.bank_code_1))
                    ? R.string.bank_venezuela
                    : R.string.venezuela));
            // Campo de Banco
            bankInput.setEnabled(false);
            // Campo de Número de cuenta
            accountNumberInput.setText(prefillParts[1]);
            accountNumberInput.setEnabled(false);
            // Campo de teléfono
            phoneInput.setText(prefillParts[2]);
            phoneInput.setEnabled(false);
            // Campo de Monto
            double montoPrecargado = Double.parseDouble(prefillParts[3]);
            // prefillParts[3] must parse as a number. A positive amount goes through
            // applyAmountSuggestion, which locks the field. Zero or less leaves the field empty,
            // editable and focused.
            if (montoPrecargado > 0.0) {
                applyAmountSuggestion(prefillParts[3]);
            } else {
                amountInput.setText("");
                amountInput.setEnabled(true);
                amountInput.requestFocus();
            }
            // Campo de Banco del beneficiario
            setDocumentType(prefillParts[4]);
            documentInput.setEnabled(false);
            // Campo de Motivo
            noteInput.setText(prefillParts[5]);
            noteInput.setEnabled(false);

            updateAmountHint();
            contactLayout.setEndIconVisible(false);
            documentLayout.setEndIconVisible(false);
        }

        // These branches run after the common fill, so their note text replaces the one set there.
        // The icon is hidden again because the fills above made it visible.
        if (prefilledSimple) {
            noteInput.setText(prefillParts[5]);
            confirmCheckBox.setVisibility(GONE);
            statusIcon.setVisibility(GONE);
        } else if (prefilledWithName) {
            noteInput.setText(getString(R.string.display_description_2, prefillParts[5]));
            confirmInput.setText(prefillParts[5]);
            // Puts the cursor at the end of the prefilled name.
            confirmInput.setSelection(prefillParts[5].length());
            statusIcon.setVisibility(GONE);
        } else if (readOnlyMode) {
            noteInput.setText(getString(R.string.display_description_2, prefillParts[5]));
            confirmCheckBox.setVisibility(GONE);
            statusIcon.setVisibility(GONE);
        }
        // Hide favorites layout if favorites are set and favorites button is toggled off
        // Get favorites enabled preference
        favoritesEnabled = prefs.getBoolean(getString(R.string.pref_favorites_enabled), true) || !fieldValid[0] || !fieldValid[1];
        if (!favoritesEnabled) {
            favoritesLayout.setVisibility(GONE);
            extraFavoritesLayout.setVisibility(GONE);
        }

        return formView;
    }

    /**
     * Procesa el resultado obtenido al leer el contenido de un código QR y rellena los campos
     * respectivos del formulario.
     *
     * @param result resultado recibido de la actividad de lectura
     */
    // Callback used to retrieve the QR scanner result.
    private void handleQrResult(ActivityResult result) {
        // Check result code
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            // Check QR reader activity data
            if (result.getData() != null) {
                // Get the payment details
                String qrResult = result.getData().getStringExtra(getString(R.string.extra_struct_qr));
                String pagoMovilDatos = AppUtils.decodeBase64(qrResult);

                // Check if QR code is for payments
                if (pagoMovilDatos.contains(getString(R.string.tag))) {

                    // Every occurrence of the tag is removed, not just a leading one, before
                    // splitting.
                    pagoMovilDatos = pagoMovilDatos.replace(getString(R.string.tag), "");
                    String[] pagoMovilCampos = pagoMovilDatos.split(",");

                    if (pagoMovilCampos.length > 3 && getString(R.string.bank_codes).contains(pagoMovilCampos[0])
                            && (pagoMovilCampos[3].isEmpty() || OptionItem.indexOfCode(accountOptions, pagoMovilCampos[3]) >= 0)) { // Valida el código de banco recibido.
                        // Select bank code
                        setBankCode(getString(pagoMovilCampos[0].equals(getString(R.string.bank_code_1))
                                ? R.string.bank_venezuela
                                : R.string.venezuela));
                        // Campo de Banco
                        bankInput.setEnabled(false);
                        // Campo de Número de cuenta
                        accountNumberInput.setText(pagoMovilCampos[1]);
                        accountNumberInput.setEnabled(false);
                        // Campo de teléfono
                        phoneInput.setText(pagoMovilCampos[2]);
                        phoneInput.setEnabled(false);
                        // Campo de Banco del beneficiario
                        setDocumentType(pagoMovilCampos[3]);
                        documentInput.setEnabled(false);
                        // Set message from payment details.
                        try {
                            noteInput.setText(getString(R.string.display_description_2, pagoMovilCampos[4]));
                        } catch (Exception e) {
                            // A QR code with no field at index 4 ends up here. The note is left
                            // empty and the fill goes on instead of stopping; the name below is
                            // handled the same way.
                            e.printStackTrace();
                            noteInput.setText("");
                        }
                        // Set frequent beneficiary name from payment details.
                        try {
                            confirmInput.setText(pagoMovilCampos[4]);
                        } catch (Exception e) {
                            e.printStackTrace();
                            confirmInput.setText("");
                        }
                        // Campo de Monto
                        // Check if details contain amount suggestion
                        if (pagoMovilCampos.length > 5) {
                            // Index 5 exists only in codes that suggest an amount.
                            applyAmountSuggestion(pagoMovilCampos[5]);
                        } else {
                            // Without a suggestion the user types the amount. Switching the action
                            // to DONE makes the keyboard's action key go to the note and close
                            // instead of opening the beneficiary bank picker.
                            amountInput.setText("");
                            amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            amountInput.requestFocus();
                        }
                        updateSubmitEnabled();
                        // Ocultar el botón para abrir lista de frecuentes
                        contactLayout.setEndIconVisible(false);
                        documentLayout.setEndIconVisible(false);
                        // Establecer que se definió un contacto.
                        contactPicked = true;
                    } else {
                        // Launch alert dialog to warn user
                        AppUtils.buildConfirmDialog(hostActivity, R.string.invalid_qr_title, R.string.invalid_qr_message_1)
                                .setPositiveButton(R.string.dialog_ok, null)
                                .show();
                    }
                } else {
                    // Launch alert dialog to warn user
                    AppUtils.buildConfirmDialog(hostActivity, R.string.invalid_qr_title, R.string.invalid_qr_message_2)
                                .setPositiveButton(R.string.dialog_ok, null)
                                .show();
                }
            }
        }
    }

    /**
     * Almacena la opción de contacto seleccionada por el usuario en el formulario y actualiza el estado del botón de envío.
     *
     * @param index índice de la opción seleccionada
     */
    private void selectContact(int index) {
        formValues[1] = ((OptionItem) contactOptions.get(index)).getCode();
        contactInput.setText(((OptionItem) contactOptions.get(index)).getName());
        fieldValid[1] = true;
        statusIcon.setVisibility(VISIBLE);
        // Enable submit buttons
        updateSubmitEnabled();
        // Set focus on account number
        accountNumberInput.requestFocus();
    }

    /**
     * Muestra un cuadro de diálogo con la lista de opciones de contacto.
     *
     * @param view vista que desencadenó la acción
     */
    private void showContactsDialog(View view) {
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, R.string.phone_types);

        // With nothing chosen yet, a plain list picks on tap. Otherwise a single-choice list opens
        // with the current option checked.
        if (formValues[1].isEmpty()) {
            builder.setItems(OptionItem.namesOf(contactOptions), this::selectContactOption);
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(contactOptions), OptionItem.indexOfCode(contactOptions, formValues[1]), this::selectContactOptionAlt);
        }
        // Show alert dialog
        builder.show();
    }

    /**
     * Gestiona el resultado de la selección de un contacto desde la aplicación de contactos del dispositivo.
     *
     * @param result resultado recibido de la actividad de selección
     */
    // Callback used by openContactPicker()
    private void handleContactPicked(ActivityResult result) {
        // Check result code
        if (result.getResultCode() == Activity.RESULT_OK) {
            // Check contact picker data
            if (result.getData() != null) {
                // The phone is normalized before it is validated, then shown with the cursor at
                // its end. The contact name goes into the note through the display_description_2
                // template. An invalid number leaves the fields untouched and shows a toast.
                Uri contactUri = result.getData().getData();
                String[] projection = {
                        // Columns to return for each row
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                };
                // Create a cursor containing the picked contact row (will only return one row)
                Cursor cursor = null;
                try {
                if (contactUri != null) {
                    cursor = hostActivity.getContentResolver().query(contactUri, projection, null,
                            null, null);
                }
                // If there is at least one row
                if (cursor != null && cursor.moveToFirst()) {
                    // Get contact data
                    String contactName = cursor.getString(
                            cursor.getColumnIndex(projection[0])
                    );
                    String contactPhone = AppUtils.normalizePhoneNumber(
                            cursor.getString(
                                    cursor.getColumnIndex(projection[1])
                            )
                    );

                    // Check if contact phone number is valid
                    if (AppUtils.validatePhoneField(phoneInput, contactPhone)) {
                        // Fill fields with contact data
                        phoneInput.setText(contactPhone);
                        phoneInput.setSelection(contactPhone.length());
                        noteInput.setText(getString(R.string.display_description_2, contactName));
                    } else {
                        // Launch toast message to with invalid data
                        Toast.makeText(hostActivity, R.string.invalid_contact_data, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Almacena el tipo de banco seleccionado por el usuario en el formulario, asigna la etiqueta del campo de número de cuenta y actualiza el estado del botón de envío.
     *
     * @param index índice del tipo de banco seleccionado
     */
    private void selectBank(int index) {
        formValues[2] = ((OptionItem) bankOptions.get(index)).getCode();
        bankInput.setText(((OptionItem) bankOptions.get(index)).getName());
        fieldValid[2] = true;
        statusIcon.setVisibility(VISIBLE);
        // Enable submit buttons
        updateSubmitEnabled();
        // Enable store button
        confirmCheckBox.setEnabled(true);
        // Set hint of account number field and focus on it
        contactLayout.setHint(getString(formValues[2].contentEquals(getString(R.string.venezuela)) ? R.string.phone_number : R.string.phone_number_destination));
        accountNumberInput.requestFocus();
    }

    /**
     * Muestra un cuadro de diálogo con la lista de tipos de banco disponibles.
     *
     * @param view vista que desencadenó la acción
     */
    private void showBankDialog(View view) {
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, R.string.bank_type_options);

        builder.setSingleChoiceItems(
                OptionItem.namesOf(bankOptions),
                OptionItem.indexOfCode(bankOptions, formValues[2]),
                this::selectBankOption
        );
        // Show alert dialog
        builder.show();
    }

    /**
     * Establece la opción de contacto a partir de su código, o vacía el campo si el código está vacío.
     *
     * @param code código de la opción de contacto
     */
    private void setContactKey(String code) {
        // An empty code clears the value and the text but leaves fieldValid[1] as it was.
        // onResetClick clears the flags before calling this.
        if (code.isEmpty()) {
            formValues[1] = code;
            contactInput.setText(code);
        } else {
            selectContact(OptionItem.indexOfCode(contactOptions, code));
        }
    }

    /**
     * Método para establecer el tipo de banco a partir de su código.
     *
     * @param code código del tipo de banco.
     */
    private void setBankCode(String code) {
        // Goes through selectBank, so it also marks the bank type valid, re-enables the save
        // checkbox, sets the account hint and moves focus to the account number.
        selectBank(OptionItem.indexOfCode(bankOptions, code));
    }

    /**
     * Método para contar los campos que tienen un valor correspondiente y activar el botón de pago si todos los campos son correctos.
     */
    private void updateSubmitEnabled() {
        // Si se guarda como frecuente, verificar 8 campos.
        int count = confirmCheckBox.isChecked() ? 8 : 7;
        // Enable or disable send payment button when all the input fields are valid (or invalid)
        boolean validacion = true;
        for (int i = 0; i < count; i++) {
            validacion = validacion && fieldValid[i];
        }
        submitButtons[0].setEnabled(validacion);
        submitButtons[1].setEnabled(validacion);
    }

    /**
     * Muestra un cuadro de diálogo con la lista de bancos disponibles.
     *
     * @param view vista que desencadenó la acción
     */
    private void showDocumentTypeDialog(View view) {
        AppUtils.hideKeyboard(hostActivity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, R.string.bank_types);

        if (formValues[6].isEmpty()) {
            builder.setItems(
                    OptionItem.namesOf(accountOptions),
                    this::selectDocumentOption
            );
        } else {
            builder.setSingleChoiceItems(
                    OptionItem.namesOf(accountOptions),
                    OptionItem.indexOfCode(accountOptions, formValues[6]),
                    this::selectDocumentOptionAlt
            );
        }
        // Show alert dialog
        builder.show();
    }

    /**
     * Puts a suggested amount into a field that only takes whole numbers. A whole value such as
     * "250" is set directly. A value with a fraction such as "12.40" opens a dialog offering 12
     * (floor) or 13 (ceiling), and cancelling that dialog cancels the whole form through the
     * listener.
     */
    private void applyAmountSuggestion(String montoPrecargado) {
        // Verifica si el número es redondo
        boolean esNumeroRedondo = AppUtils.isWholeNumberString(montoPrecargado);
        if (esNumeroRedondo) {
            double montoParseado = AppUtils.parseAmount(montoPrecargado);
            String montoFormateado = AppUtils.formatDecimalPlain(Math.floor(montoParseado), 0);
            amountInput.setText(montoFormateado);
        } else { // Si el número no es redondo, muestra un diálogo para elegir entre el valor inferior y el superior
            double montoParseado = AppUtils.parseAmount(montoPrecargado);
            String montoInferior = AppUtils.formatDecimalPlain(Math.floor(montoParseado), 0);
            String montoSuperior = AppUtils.formatDecimalPlain(Math.ceil(montoParseado), 0);
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.dialog_warning, getString(R.string.pending_payment_message, getString(R.string.currency_ve), AppUtils.formatParsedAmountFr(montoPrecargado, 2, false), montoInferior, montoSuperior))
                    .setNeutralButton(getString(R.string.dialog_option_1, montoInferior), (dialog, which) -> fillAmountLow(montoInferior, dialog, which))
                    .setPositiveButton(getString(R.string.dialog_option_1, montoSuperior), (dialog, which) -> fillAmountHigh(montoSuperior, dialog, which))
                    .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> cancelAmountDialog(dialog, which))
                    .show();
        }
        // The field is disabled at once in both branches, before the dialog is answered, so the
        // amount can only come from the suggestion. setText still works on a disabled field, so
        // the dialog buttons can still fill it.
        amountInput.setEnabled(false);
    }

    private void fillAmountLow(String montoInferior, DialogInterface dialog, int which) {
        amountInput.setText(montoInferior);
    }

    private void fillAmountHigh(String montoSuperior, DialogInterface dialog, int which) {
        amountInput.setText(montoSuperior);
    }

    private void cancelAmountDialog(DialogInterface dialog, int which) {
        formListener.onCancel();
    }

    /**
     * Opens the confirmation for the chosen operation. dialogShowing keeps repeated taps from
     * stacking dialogs; either cancel button, deliverResult or a reset clears it. formMode comes
     * from the arguments and must be non-null here. The alias and contact option become the stored
     * defaults as soon as the dialog opens, whether or not it is confirmed later.
     */
    private void confirmSubmit(int resId) {
        selectedIndex = resId;
        if (!dialogShowing) {
            dialogShowing = true;
            AppUtils.hideKeyboard(hostActivity);
            // Get dialog data
            int opcion = formValues[2].equals(getString(R.string.venezuela))
                    ? R.string.operation_mode_id_single
                    : R.string.operation_mode_id_company;
            // Both message templates take the same arguments, in this order: contact option name,
            // account number, dashed phone, amount with two decimals, beneficiary bank name, and a
            // description line that is left empty when there is no note.
            String destination = formMode.contentEquals(getString(R.string.data_contactname)) ? getString(R.string.alert_key_bank, OptionItem.nameForCode(contactOptions, formValues[1]), formValues[3], AppUtils.formatWithDash(formValues[4]), AppUtils.formatParsedAmountFr(formValues[5], 2, true), store.getBancoNombre(formValues[6]), !formValues[7].isEmpty() ? getString(R.string.description_line, formValues[7]) : "") : getString(R.string.message_key_bank, OptionItem.nameForCode(contactOptions, formValues[1]), formValues[3], AppUtils.formatWithDash(formValues[4]), AppUtils.formatParsedAmountFr(formValues[5], 2, true), store.getBancoNombre(formValues[6]), !formValues[7].isEmpty() ? getString(R.string.description_line, formValues[7]) : "");
            // The data_contactname mode also writes the registry and, if asked, the frequent when
            // confirmed. Any other mode only delivers the values.
            if (formMode.contentEquals(getString(R.string.data_contactname))) {
                AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.df_you_create, destination)
                        .setNegativeButton(R.string.dialog_cancel, this::cancelFirstConfirm)
                        .setPositiveButton(R.string.confirm_transfer, (dialog, which) -> confirmTransferAndSave(opcion, dialog, which))
                        .show();
            } else {    // Caso contrario lanza el modal para confirmar la información
                AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.dialog_warning, destination)
                        .setNegativeButton(R.string.dialog_cancel, this::cancelSecondConfirm)
                        .setPositiveButton(R.string.dialog_continue, (dialog, which) -> confirmWithoutSaving(opcion, dialog, which))
                        .show();
            }
            // Save alias and contact option to sharedPreferences
            prefs.edit()
                    .putString(getString(R.string.pref_default_alias_key), formValues[0])
                    .putString(getString(R.string.pref_default_contact_key), formValues[1])
                    .apply();
        }
    }

    /**
     * Devuelve el arreglo de valores ingresados por el usuario a la actividad principal para su procesamiento.
     */
    private void deliverResult() {
        // The listener is null after onDetach, so a confirmation that arrives then is dropped.
        // dialogShowing is reset either way so the buttons work again. The listener receives the
        // formValues array, the string resource id of the pressed button and whether saving as
        // frequent was asked.
        if (formListener != null) {
            formListener.onItemsChecked(formValues, selectedIndex, confirmCheckBox.isChecked());
        }
        dialogShowing = false;
    }

    /**
     * Fills the form from a chosen favorite. The array holds bank code, account number, phone,
     * beneficiary bank code and a name at index 4. The amount is always left for the user to
     * enter, and a missing array ends the handling without changes.
     */
    private void handleFavoriteResult(ActivityResult result) {
        // Check result code
        if (result.getResultCode() == Activity.RESULT_OK) {
            // Check favorites activity data
            if (result.getData() != null) {
                // Get the payment details
                String[] paymentResult = result.getData().getStringArrayExtra(getString(R.string.beneficiary_payment_key));
                if (paymentResult == null) {
                    return;
                }

                // Check if the bank code is valid
                if (getString(R.string.bank_codes).contains(paymentResult[0])) {
                    // Select bank code
                    setBankCode(getString(paymentResult[0].equals(getString(R.string.bank_code_1))
                            ? R.string.bank_venezuela
                            : R.string.venezuela));
                    // Campo de Banco
                    bankInput.setEnabled(false);
                    // Campo de Número de cuenta
                    accountNumberInput.setText(paymentResult[1]);
                    accountNumberInput.setEnabled(false);
                    // Campo de teléfono
                    phoneInput.setText(paymentResult[2]);
                    phoneInput.setEnabled(false);
                    // Campo de Banco del beneficiario
                    setDocumentType(paymentResult[3]);
                    documentInput.setEnabled(false);
                    // Set message from payment details.
                    noteInput.setText(getString(R.string.display_description_2, paymentResult[4]));
                    // Campo de Monto
                    amountInput.setText("");
                    amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    amountInput.requestFocus();
                    // This must come after the setText and setDocumentType calls above. The
                    // account and phone watchers and selectDocumentType each re-enable the
                    // checkbox, so if this line moved earlier the checkbox would end up enabled
                    // after a favorite fill.
                    confirmCheckBox.setEnabled(false);
                    documentLayout.setEndIconVisible(false);
                    updateSubmitEnabled();
                } else {
                    // Launch alert dialog to warn user
                    AppUtils.buildConfirmDialog(hostActivity, R.string.invalid_qr_title, R.string.invalid_qr_message_1)
                            .setPositiveButton(R.string.dialog_ok, null)
                            .show();
                }
            }
        }
    }

    /**
     * An empty code clears the beneficiary bank without touching fieldValid[6]. Any other code
     * goes through selectDocumentType.
     */
    private void setDocumentType(String code) {
        if (code.isEmpty()) {
            formValues[6] = code;
            documentInput.setText(code);
        } else {
            selectDocumentType(OptionItem.indexOfCode(accountOptions, code));
        }
    }

    /**
     * Marks the beneficiary bank valid before updateSubmitEnabled reads the flag, refreshes the
     * amount hint, then scrolls down and moves focus to the note.
     */
    private void selectDocumentType(int position) {
        // Enable send payment button if all fields are set
        fieldValid[6] = true;
        // Use bank in field hint and confirm dialog
        formValues[6] = ((OptionItem) accountOptions.get(position)).getCode();
        documentInput.setText(((OptionItem) accountOptions.get(position)).getName());
        updateAmountHint();
        statusIcon.setVisibility(VISIBLE);
        updateSubmitEnabled();
        // Enable store button
        confirmCheckBox.setEnabled(true);
        // Scroll down and move focus to note input
        formScroll.fullScroll(View.FOCUS_DOWN);
        noteInput.requestFocus();
    }

    /**
     * Almacena la selección del usuario en el formulario
     *
     * @param dialog cuadro de diálogo que lo ha llamado
     * @param index  número de la lista seleccionado
     */
    private void selectContactOption(DialogInterface dialog, int index) {
        selectContact(index);
        dialog.dismiss();
    }

    /**
     * Almacena la selección del usuario en el formulario
     *
     * @param dialog cuadro de diálogo que lo ha llamado
     * @param index  número de la lista seleccionado
     */
    private void selectContactOptionAlt(DialogInterface dialog, int index) {
        selectContact(index);
        dialog.dismiss();
    }


    /**
     * Almacena la selección del usuario en el formulario
     *
     * @param dialog cuadro de diálogo que lo ha llamado
     * @param index  número de la lista seleccionado
     */
    private void selectBankOption(DialogInterface dialog, int index) {
        selectBank(index);
        dialog.dismiss();
    }

    /**
     * Almacena la selección del usuario en el formulario
     *
     * @param dialog cuadro de diálogo que lo ha llamado
     * @param index  número de la lista seleccionado
     */
    private void selectDocumentOption(DialogInterface dialog, int index) {
        selectDocumentType(index);
        dialog.dismiss();
    }

    /**
     * Almacena la selección del usuario en el formulario
     *
     * @param dialog cuadro de diálogo que lo ha llamado
     * @param index  número de la lista seleccionado
     */
    private void selectDocumentOptionAlt(DialogInterface dialog, int index) {
        selectDocumentType(index);
        dialog.dismiss();
    }

    /**
     * Shows the entered amount in the hint and the commission as helper text. With no positive
     * amount, both return to their defaults. The commission depends on amountValue and on the bank
     * type in formValues[2].
     */
    private void updateAmountHint() {
        // Set amount hint
        if (amountValue > 0L) {
            amountLayout.setHint(getString(R.string.display_amount_2, AppUtils.formatDecimalFr(amountValue, 2, true)));
            // Commission: rate applied to the amount, never below the minimum
            double feeRate = formValues[2].equals(getString(R.string.venezuela))
                    ? Math.max(amountValue * feeSchedule.getPrimaryRate(), feeSchedule.getPrimaryAmount())
                    : Math.max(amountValue * feeSchedule.getSecondaryRate(), feeSchedule.getSecondaryAmount());
            // feeRate holds the commission amount, not a rate. It is the amount times the rate for
            // the selected bank type, raised to that type's minimum. For example, with a rate of
            // 0.003 and a minimum of 5, an amount of 1000 gives max(3, 5) = 5, and an amount of
            // 5000 gives 15.
            String valorComision = AppUtils.formatDecimalFr(feeRate, 2, true);
            amountLayout.setHelperText(HtmlCompat.fromHtml(getString(R.string.amount_flooring, valorComision), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            amountLayout.setHint(R.string.display_amount);
            amountLayout.setHelperText("");
        }
    }

    /**
     * Muestra u oculta el campo del nombre con el que se guarda el frecuente.
     *
     * @param button  casilla que ha sido seleccionada
     * @param checked indicador de si la casilla ha sido tildada
     */
    private void onConfirmToggled(CompoundButton button, boolean checked) {
        // Ticking the box adds the frequent name to the required fields, so the buttons are
        // re-evaluated whether the box is ticked or unticked.
        optionalFieldLayout.setVisibility(checked ? VISIBLE : GONE);
        if (checked) {
            confirmInput.requestFocus();
        }
        updateSubmitEnabled();
    }

    /**
     * Cancela el cuadro de confirmación de la operación
     *
     * @param dialog cuadro de diálogo que lo ha llamado
     * @param which  número del botón seleccionado
     */
    private void cancelFirstConfirm(DialogInterface dialog, int which) {
        // Reset state
        dialogShowing = false;
    }

    /**
     * Confirma la operación, guarda el frecuente si se pidió y la anota en el registro
     *
     * @param resId  identificador del mensaje a mostrar
     * @param dialog cuadro de diálogo que lo ha llamado
     * @param which  número del botón seleccionado
     */
    private void confirmTransferAndSave(int resId, DialogInterface dialog, int which) {
        // formValues[9] is the operation text, built from the template that confirmSubmit chose by
        // bank type. formValues[10] below is the registry line.
        formValues[9] = getString(resId, formValues[0], formValues[1], formValues[6], formValues[3], formValues[4], formValues[5]);

        String montoFormateado = AppUtils.formatParsedAmountFr(formValues[5], 2, true);
        String banco = OptionItem.nameForCode(contactOptions, formValues[1]);
        formValues[10] = getString(R.string.registry_format_bank, montoFormateado, banco, formValues[3], AppUtils.formatWithDash(formValues[4]), store.getBancoDescripcion(formValues[6]), formValues[7].isEmpty() ? "" : getString(R.string.description_line, formValues[7]));

        // If selected save contact
        if (confirmCheckBox.isChecked()) {
            // Maps the selected bank type back to a code: venezuela is stored as bank_code_2 and
            // anything else as bank_code_1. The QR and favorite handlers turn bank_code_1 back
            // into bank_venezuela. The saved record holds, in order, the frequent name, that code,
            // the account number, the phone and the beneficiary bank code.
            int tipoOperacion = formValues[2].equals(getString(R.string.venezuela)) ? R.string.bank_code_2 : R.string.bank_code_1;
            // Save values in a beneficiary for future operations
            store.saveFrecuente(new String[]{formValues[8], getString(tipoOperacion), formValues[3], formValues[4], formValues[6]});
        }
        // Log operation to device registry
        store.insertRegistro(formValues[10]);

        // Send values from partial form views to parent activity.
        deliverResult();
    }

    /**
     * Cancela el cuadro de confirmación de la operación
     *
     * @param dialog cuadro de diálogo que lo ha llamado
     * @param which  número del botón seleccionado
     */
    private void cancelSecondConfirm(DialogInterface dialog, int which) {
        // Reset state
        dialogShowing = false;
    }

    /**
     * Works like confirmTransferAndSave but uses the registry_key_2 format, and nothing is written
     * to the store: no frequent and no registry entry.
     */
    private void confirmWithoutSaving(int resId, DialogInterface dialog, int which) {
        formValues[9] = getString(resId, formValues[0], formValues[1], formValues[6], formValues[3], formValues[4], formValues[5]);

        String montoFormateado = AppUtils.formatParsedAmountFr(formValues[5], 2, true);
        String banco = OptionItem.nameForCode(contactOptions, formValues[1]);
        formValues[10] = getString(R.string.registry_key_2, montoFormateado, banco, formValues[3], AppUtils.formatWithDash(formValues[4]), store.getBancoDescripcion(formValues[6]), formValues[7].isEmpty() ? "" : getString(R.string.description_line, formValues[7]));

        deliverResult();
    }

    /**
     * Solicita confirmar la operación del primer botón.
     *
     * @param view vista que desencadenó la acción
     */
    private void onPrimaryButtonClick(View view) {
        // Create alert dialog to confirm payment and show to user
        confirmSubmit(R.string.operation_transference_to_ewallet);
    }

    /**
     * Solicita confirmar la operación del segundo botón.
     *
     * @param view vista que desencadenó la acción
     */
    private void onSecondaryButtonClick(View view) {
        // Create alert dialog to confirm payment and show to user
        confirmSubmit(R.string.operation_transference_to_store);
    }

    /**
     * Limpia el contenido de los campos de formulario y devuelve el estado del formulario a sus valores predefinidos.
     * En modo de sólo lectura cierra la actividad.
     *
     * @param view vista que desencadenó la acción
     */
    private void onResetClick(View view) {
        // In read-only mode the icon closes the screen with RESULT_CANCELED instead of resetting
        // the form.
        if (readOnlyMode) {
            hostActivity.setResult(Activity.RESULT_CANCELED);
            hostActivity.onBackPressed();
        } else {
            // Reset form values
            Arrays.fill(formValues, "");
            // Flags are cleared before the defaults are refilled below. The watchers and select
            // methods then set them again from the stored alias, the stored contact option and the
            // venezuela bank type.
            Arrays.fill(fieldValid, false);
            // Scroll form view to top
            formScroll.fullScroll(View.FOCUS_UP);
            // Reset controls with default values
            aliasInput.setText(prefs.getString(getString(R.string.pref_default_alias_key), ""));
            aliasInput.setEnabled(true);
            setContactKey(prefs.getString(getString(R.string.pref_default_contact_key), ""));
            setBankCode(getString(R.string.venezuela));
            bankInput.setEnabled(true);
            accountNumberInput.setText("");
            accountNumberInput.setEnabled(true);
            phoneInput.setText("");
            phoneInput.setEnabled(true);
            amountInput.setText("");
            // Restores NEXT, which a QR or favorite fill replaces with DONE.
            amountInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            amountInput.setEnabled(true);
            setDocumentType("");
            documentInput.setEnabled(true);
            noteInput.setText("");
            noteInput.setEnabled(true);
            confirmCheckBox.setChecked(false);
            confirmInput.setText("");
            optionalFieldLayout.setVisibility(GONE);
            // Show favorites and contacts buttons
            contactLayout.setEndIconVisible(true);
            documentLayout.setEndIconVisible(true);
            // Show favorites toggle button
            favoritesToggleItem.setVisible(favoritesEnabled);
            // Show camera button
            favoritesMenuItem.setVisible(true);
            // Reset global state
            dialogShowing = false;
            // Hide info icon
            statusIcon.setVisibility(GONE);
            // Set initial focus
            if (formValues[0].isEmpty()) {
                aliasInput.requestFocus();
            } else {
                accountNumberInput.requestFocus();
            }
        }
    }

    /**
     * Abre la lista de beneficiarios frecuentes.
     *
     * @param view vista que desencadenó la acción
     */
    // Favorites management
    private void openFavorites(View view) {
        // Launch favorites activity
        Intent intent = new Intent(hostActivity, FrecuentesPmActivity.class);
        // Passes the mode and codes received in the arguments on to the favorites screen.
        intent.putExtra(getString(R.string.fragment_modo_frecuente), fromFavorites);
        intent.putExtra(getString(R.string.fragment_codigo_tipo), typeCode);
        intent.putExtra(getString(R.string.fragment_codigo_origen), originCode);
        activityLauncher.launch(
                intent,
                this::handleFavoriteResult);
    }

    /**
     * Última confirmación para eliminar el favorito.
     *
     * @param which  campo del favorito a eliminar (0 alias, 1 contacto)
     * @param dialog cuadro de diálogo desde el cual se ha llamado al método
     * @param value  número del botón seleccionado
     */
    private void clearFavorite(int which, DialogInterface dialog, int value) {
        // Get preference editor
        SharedPreferences.Editor editor = prefs.edit();

        // Depending on field to be cleared
        switch (which) {
            case 0: // Alias
                editor.remove(getString(R.string.pref_default_alias_key));
                // Clearing the text runs the alias watcher, which marks the alias invalid.
                aliasInput.setText("");
                break;

            case 1: // Contact
                editor.remove(getString(R.string.pref_default_contact_key));
                setContactKey("");
                fieldValid[1] = false;
                updateSubmitEnabled();
                break;

            default:
        }
        // Edit favorites
        editor.apply();
        // Update favorites toggle button visibility
        favoritesToggleItem.setVisible(false);
    }

    private void onContactIconClick(View view) {
        // Request permission
        checkContactsPermission();
    }

    /**
     * Both permissions share one launcher. pendingPermissionRequest, set just before each launch,
     * tells which permission this answer belongs to, and any other value is ignored.
     */
    private void onPermissionResult(Boolean granted) {
        switch (pendingPermissionRequest) {
            case 2001: // Camera
                if (granted) {
                    // Launch QR scanner activity
                    AppUtils.hideKeyboard(hostActivity);
                    openQrScanner();
                } else {
                    // Launch toast message for denied permission
                    Toast.makeText(hostActivity, R.string.permission_denied_qr, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case 2000: // Contacts
                // Going through checkContactsPermission again now finds the permission granted, so
                // it opens the picker without the explanation dialog.
                if (granted) {
                    // Launch contact picker activity
                    checkContactsPermission();
                } else {
                    // Launch toast message for denied permission
                    Toast.makeText(hostActivity, R.string.permission_denied_contacts, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
        }
    }

    private void requestContactsPermission(DialogInterface dialog, int which) {
        pendingPermissionRequest = 2000;
        permissionLauncher.launch(android.Manifest.permission.READ_CONTACTS);
    }

    private void requestCameraPermission(DialogInterface dialog, int which) {
        pendingPermissionRequest = 2001;
        permissionLauncher.launch(android.Manifest.permission.CAMERA);
    }

    /**
     * Pide confirmación para eliminar un favorito.
     *
     * @param which identificador del campo del formulario (0 alias, 1 contacto)
     */
    private void confirmClearFavorite(int which) {
        // Launch dialog to warn user
        AppUtils.buildConfirmDialog(hostActivity, R.string.dialog_warning, R.string.dialog_message_clear_favorite)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.downloads_clear, (dialog, value) -> clearFavorite(which, dialog, value))
                .show();
    }

    /**
     * The picker lists phone rows, so the returned URI points at one phone entry that has the
     * DISPLAY_NAME and NUMBER columns.
     */
    private void openContactPicker() {
        // Launch contact picker activity
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        activityLauncher.launch(
                intent,
                this::handleContactPicked);
    }

    private void openQrScanner() {
        // Launch QR scanner activity
        Intent intent = new Intent(hostActivity, LectorQrActivity.class);
        // Passes the same mode and codes to the QR reader as the favorites screen receives.
        intent.putExtra(getString(R.string.fragment_modo_frecuente), fromFavorites);
        intent.putExtra(getString(R.string.fragment_codigo_tipo), typeCode);
        intent.putExtra(getString(R.string.fragment_codigo_origen), originCode);
        activityLauncher.launch(
                intent,
                this::handleQrResult);
    }

    /**
     * Launch runtime permission request for accessing phone contacts if not granted before.
     */
    private void checkContactsPermission() {
        // Verify read contacts permission before attempting to read contacts
        if (ContextCompat.checkSelfPermission(hostActivity, android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Request permission
            AppUtils.buildConfirmDialog(hostActivity, R.string.dialog_warning, R.string.contacts_message_1)
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .setPositiveButton(R.string.autorizar, this::requestContactsPermission)
                    .show();
        } else {
            // Launch contact picker activity
            openContactPicker();
        }
    }
}
