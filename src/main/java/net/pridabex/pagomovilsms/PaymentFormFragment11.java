/*
 * Runs a payment form: text watchers and pickers copy each field into userInputs and set a
 * matching flag in validInputs, and updateSendButton enables the send button only when the
 * required flags are all true. The form can be pre-filled from fragment arguments, a QR scan
 * result, a chosen frequent beneficiary or a picked phone contact, and pre-filled fields are then
 * locked against editing. Submitting opens a confirm dialog chosen by menuAction; confirming
 * writes two message strings into slots 8 and 9 and hands the array to the host through
 * ItemSelectionListener. The camera and contacts permission requests share one launcher, so
 * PermissionRequestCode must be set before each launch to tell the callback which request it is
 * answering.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.Manifest;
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
import android.view.KeyEvent;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/*
  Fragment containing the main payment form. This fragment calls the host
  activity when the form is submitted.
 */
@SuppressLint("InflateParams")
public class PaymentFormFragment11 extends Fragment {

    //Constants
    private static final int PERMISSION_REQ_ID_CONTACTS_ACT = 2000;
    /**
     * Like the contacts code above, this value is only stored in PermissionRequestCode and
     * compared in onPermissionResult; it is never passed to the system.
     */
    private static final int PERMISSION_REQ_ID_CAMERA_ACT = 2001;

    //Activity call launcher
    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);
    /**
     * Slots: 0 bank code, 1 name, 2 cedula, 3 amount, 4 favorite code, 5 reference, 6 concept, 7
     * email, 8 built SMS text, 9 built record text.
     */
    private final String[] userInputs = new String[10];
    /**
     * Flags: 0 bank, 1 name, 2 cedula, 3 amount, 4 favorite, 5 reference, 6 email. Only the email
     * flag is optional; it counts only while the save checkbox is checked.
     */
    private final boolean[] validInputs = new boolean[7];
    /**
     * OptionItem entries built from the two bank arrays in onCreate; userInputs[0] holds the code
     * of the entry last chosen from this list.
     */
    private List bankList = new ArrayList<>();
    /**
     * Favorite entries read from BeneficiaryStore in onCreate; their codes fill userInputs[4].
     */
    private List frecuentesList;
    /**
     * Parsed amount, or 0 when the text is empty or fails validation; it drives validInputs[3] and
     * the fee hint.
     */
    private double montoDouble = 0L;
    /**
     * Set when a confirm dialog opens so repeated taps open no second dialog; cleared on cancel,
     * in notifyFormListener and when the form is cleared.
     */
    private boolean isElegible = false;
    private boolean isEnabled = false;
    /**
     * Records which permission the shared launcher is asking for, because its callback receives
     * only the grant result.
     */
    private int PermissionRequestCode;
    private boolean isEditable, fromQrScan, fromContact, fromRegistros;
    /**
     * Read from the arguments and only forwarded as an extra to the activities this form launches.
     */
    private int requestCode;
    private int userType;
    private String menuAction;
    /**
     * Semicolon fields from the arguments: 0 bank code, 1 name, 2 cedula, 3 amount, 4 favorite
     * code, 5 concept text or email.
     */
    private String[] dataFromLectorQr;
    /**
     * Host callback set in onAttach and cleared in onDetach; notifyFormListener skips delivery
     * while it is null.
     */
    private ItemSelectionListener listener;
    private FragmentActivity mActivity;
    /**
     * Kept so onClearClicked can show the QR action again after a scan or autofill hid it.
     */
    private MenuItem menuItem;
    private ScrollView scrollView;
    private TextInputEditText telefonoEditText, nombreEditText, cedulaEditText, montoEditText, referenciaField, conceptoEditText, emailEditText, bancoEditText;
    private TextInputLayout telefonoLayout, bancoLayout, nombreLayout, montoLayout, guardarLayout;
    private Button enviarButton;
    private ShapeableImageView limpiarButton;
    private BeneficiaryStore beneficiaryStore;
    private CheckBox guardarCheckbox;
    private FeeSchedule feeSchedule;
    //Permission request launcher (single, reused for all permissions)
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached activity used for dialogs, preferences, the keyboard and intents for the rest of
        // the fragment's life.
        mActivity = getActivity();
        // Without this, onCreateOptionsMenu is never called, menuItem stays unset and the QR
        // action cannot be handled.
        setHasOptionsMenu(true);
        // Starting every slot at "" lets the isEmpty checks and the string formatting below run
        // before the user has typed anything.
        Arrays.fill(userInputs, "");
        Arrays.fill(validInputs, false);

        // Without arguments every flag stays false and menuAction stays null, so the form opens
        // empty and manual.
        if (getArguments() != null) {
            isEditable = getArguments().getBoolean(getString(R.string.key_isEditable));
            requestCode = getArguments().getInt(getString(R.string.key_registroPM));
            userType = getArguments().getInt(getString(R.string.key_tipoUsuario));
            menuAction = getArguments().getString(getString(R.string.key_actionMenuFragment));
            fromQrScan = getArguments().getBoolean(getString(R.string.key_fromLectorQr), false);
            fromContact = getArguments().getBoolean(getString(R.string.key_fromContact), false);
            fromRegistros = getArguments().getBoolean(getString(R.string.key_fromRegistros), false);
            // Fields 0 to 5 are read when the view is built; trailing empty strings are kept.
            if (fromQrScan || fromContact || fromRegistros)
                dataFromLectorQr = getArguments().getString(getString(R.string.key_dataFromLectorQr), "").split(";", -1);
        }

        // The store is created before the favorites list because that list is read from it on the
        // next lines.
        beneficiaryStore = new BeneficiaryStore(mActivity);
        bankList = OptionItem.loadEntries(mActivity, R.array.bancosKeys_2, R.array.bancosItems);
        frecuentesList = beneficiaryStore.getBancosList();

        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(getString(R.string.sharedPrefs_storeName), Context.MODE_PRIVATE);
        // The fallback is a resource string, so requireNonNull only checks the value that comes
        // back from preferences.
        FirebaseCrashlytics.getInstance().log(Objects.requireNonNull(sharedPreferences.getString(getString(R.string.key_pmUsername), getString(R.string.msg_firebase_userNotFound))));
        // Fee limits come from a serialized preference string; the placeholder resource is used
        // until one has been stored.
        feeSchedule = new FeeSchedule(sharedPreferences.getString(getString(R.string.serializable_feeRanges), getString(R.string.serializable_feeRanges_placeholder)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        // Every view lookup below needs this layout to contain the matching ids; a missing id
        // gives null and later calls on it fail.
        v = inflater.inflate(R.layout.fragment_payment_full, container, false);

        scrollView = v.findViewById(R.id.scroll_pmFullForm);
        telefonoEditText = v.findViewById(R.id.editText_pmTelefono);
        telefonoLayout = v.findViewById(R.id.layout_pmTelefono);

        nombreEditText = v.findViewById(R.id.editText_pmNombre);
        nombreLayout = v.findViewById(R.id.layout_pmNombre);
        cedulaEditText = v.findViewById(R.id.editText_pmCedula);

        montoLayout = v.findViewById(R.id.layout_pmMonto);
        montoEditText = v.findViewById(R.id.editText_pmMonto);
        bancoEditText = v.findViewById(R.id.editText_pmBanco);
        referenciaField = v.findViewById(R.id.editText_pmRef);
        conceptoEditText = v.findViewById(R.id.editText_pmReason);
        guardarCheckbox = v.findViewById(R.id.checkBox_pmSave);
        guardarLayout = v.findViewById(R.id.layout_pmEmail);
        emailEditText = v.findViewById(R.id.editText_pmEmail);
        enviarButton = v.findViewById(R.id.button_pmSend);
        limpiarButton = v.findViewById(R.id.imageButton_pmClear);

        // Tapping this field opens the bank picker rather than typing into it, so the field acts
        // as a selector.
        telefonoEditText.setOnClickListener(this::showBankPicker);
        // Long presses are consumed and do nothing.
        telefonoEditText.setOnLongClickListener(this::onLongClickIgnored);

        nombreEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Name text is trimmed before validation, so leading or trailing spaces never make
                // it invalid.
                userInputs[1] = s.toString().trim();
                validInputs[1] = AppUtils.validateField(getString(R.string.my_vdu), userInputs[1]);
                limpiarButton.setVisibility(View.VISIBLE);
                updateSendButton();
                guardarCheckbox.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The end icon opens the frequent beneficiaries screen, whose result is handled in
        // onInstructionsResult.
        telefonoLayout.setEndIconOnClickListener(this::openContactsFromPhone);

        cedulaEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cedula is stored trimmed in slot 2; onContactPicked can also put a phone number
                // into this field.
                userInputs[2] = s.toString().trim();
                validInputs[2] = AppUtils.validateField(getString(R.string.my_cdu), userInputs[2]);
                limpiarButton.setVisibility(View.VISIBLE);
                updateSendButton();
                guardarCheckbox.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // This end icon starts the contacts flow: permission check first, then the system picker.
        nombreLayout.setEndIconOnClickListener(this::openContactPicker);

        montoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Commas become dots so either decimal mark parses; for example "12,5" becomes
                // "12.5" and gives montoDouble 12.5 if validation accepts it.
                String sText = s.toString().trim().replace(",", ".");
                // A lone "." becomes "0."; setText runs this watcher again with "0.", and both
                // passes leave montoDouble at 0 so the amount stays invalid until a digit follows.
                if (!sText.isEmpty() && sText.startsWith(".") && sText.length() == 1) {
                    montoEditText.setText("0.");
                    montoEditText.setSelection(2);
                    sText = "0.";
                }
                // Text is parsed only after validateField accepts it; anything rejected counts as
                // 0.
                montoDouble = AppUtils.validateField(getString(R.string.my_vmu), sText) ? Double.parseDouble(sText) : 0;
                validInputs[3] = montoDouble > 0;
                // Slot 3 holds Double.toString of the parsed value, so an empty field stores
                // "0.0", not "".
                userInputs[3] = Double.toString(montoDouble);
                limpiarButton.setVisibility(View.VISIBLE);
                updateSendButton();
                // The fee hint is refreshed on every keystroke because it depends on montoDouble.
                updateAmountHint();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The keyboard's next action opens the favorite picker or skips to the reference, in
        // onAmountEditorAction.
        montoEditText.setOnEditorActionListener(this::onAmountEditorAction);

        // The favorite field is a selector too: tapping it opens the favorites dialog.
        bancoEditText.setOnClickListener(this::showFavoritePicker);
        bancoEditText.setOnLongClickListener(this::onLongClickIgnoredTwo);

        referenciaField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                userInputs[5] = s.toString().trim();
                // Reference validity comes from matchesLength with 3 as the length argument; the
                // result feeds validInputs[5].
                validInputs[5] = AppUtils.matchesLength(userInputs[5], 3, true);
                limpiarButton.setVisibility(View.VISIBLE);
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        referenciaField.setOnEditorActionListener(this::onReferenceEditorAction);

        // Tapping this layout opens InstruccionesActivity without waiting for a result.
        View customLayout = v.findViewById(R.id.custom_pmLayout);
        customLayout.setOnClickListener(this::openInstructions);

        conceptoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Concept is optional: it fills slot 6 but sets no flag, so it never blocks
                // sending.
                userInputs[6] = s.toString().trim();
                limpiarButton.setVisibility(View.VISIBLE);
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Toggling save shows the email field and changes how many flags updateSendButton checks.
        guardarCheckbox.setOnCheckedChangeListener(this::onSaveToggled);

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                userInputs[7] = s.toString().trim();
                // Email text goes to slot 7 but its flag is slot 6, the last one updateSendButton
                // checks.
                validInputs[6] = AppUtils.validateField(getString(R.string.my_mu), userInputs[7]);
                limpiarButton.setVisibility(View.VISIBLE);
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        enviarButton.setOnClickListener(this::onSubmitClicked);

        limpiarButton.setOnClickListener(this::onClearClicked);

        // The default bank is set before any autofill so the form always starts with a bank;
        // selectBank makes the clear button visible, hence hiding it next.
        selectBankByCode(getString(R.string.my_default_bank));
        limpiarButton.setVisibility(View.GONE);
        nombreEditText.requestFocus();

        // The watchers are already attached, so each setText below also updates userInputs and
        // validInputs as if typed.
        if (fromQrScan || fromContact || fromRegistros) { //Autofilled form
            selectBankByCode(dataFromLectorQr[0]);
            telefonoEditText.setEnabled(false);
            nombreEditText.setText(dataFromLectorQr[1]);
            nombreEditText.setEnabled(false);
            cedulaEditText.setText(dataFromLectorQr[2]);
            cedulaEditText.setEnabled(false);
            // Field 3 must parse as a number; a positive amount is filled in and locked, otherwise
            // the amount is left empty and focused for the user to enter.
            if (Double.parseDouble(dataFromLectorQr[3]) > 0) {
                montoEditText.setText(dataFromLectorQr[3]);
                montoEditText.setEnabled(false);
            } else {
                montoEditText.setText("");
                montoEditText.setEnabled(true);
                montoEditText.requestFocus();
            }
            // An empty favorite code clears the field; any other code selects that favorite and
            // sets its flag.
            setFavoriteCode(dataFromLectorQr[4]);
            bancoEditText.setEnabled(false);
            conceptoEditText.setEnabled(false);
            updateAmountHint();
            referenciaField.requestFocus();
            telefonoLayout.setEndIconVisible(false);
            nombreLayout.setEndIconVisible(false);
        }

        // Field 5 means something different per source: the concept itself for a QR scan, or a
        // value inserted into the concept template for contacts and records.
        if (fromQrScan) {
            conceptoEditText.setText(dataFromLectorQr[5]);
            guardarCheckbox.setVisibility(View.GONE);
            limpiarButton.setVisibility(View.GONE);
        } else if (fromContact) {
            conceptoEditText.setText(getString(R.string.msg_concepto_sms, dataFromLectorQr[5]));
            // For a contact the same value also pre-fills the email, with the cursor placed at its
            // end.
            emailEditText.setText(dataFromLectorQr[5]);
            emailEditText.setSelection(dataFromLectorQr[5].length());
            limpiarButton.setVisibility(View.GONE);
        } else if (fromRegistros) {
            conceptoEditText.setText(getString(R.string.msg_concepto_sms, dataFromLectorQr[5]));
            guardarCheckbox.setVisibility(View.GONE);
            limpiarButton.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host must implement ItemSelectionListener; any other host makes attach fail with a
        // RuntimeException.
        if (context instanceof ItemSelectionListener) {
            listener = (ItemSelectionListener) context;
        } else {
            // The context doesn't implement ItemSelectionListener
            throw new RuntimeException(getString(R.string.msg_catch_callback, context.toString()));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means a result arriving after detach is not delivered to a host
        // that has gone.
        listener = null;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menuItem = menu.findItem(R.id.action_openQr);
        // The QR action is hidden on an autofilled form because its fields are already set and
        // locked.
        if (fromQrScan || fromContact || fromRegistros)
            menuItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_openQr) {
            AppUtils.hideKeyboard(mActivity);
            // Without camera permission a rationale dialog is shown first; its OK button starts
            // the actual request.
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { //Camera permissions not granted
                AppUtils.buildConfirmDialog(mActivity, R.string.solicitud_tittle, R.string.solicitud_msg_camera)
                        .setNegativeButton(R.string.solicitud_cancel, null)
                        .setPositiveButton(R.string.solicitud_ok, this::onCameraRationaleOk)
                        .show();
            } else {
                openQrScanner();
            }
        }
        // The superclass call runs for every item, including after handling the QR action.
        return super.onOptionsItemSelected(item);
    }

    //Show bank list dialog
    private void showBankPicker(View v) {
        AppUtils.hideKeyboard(mActivity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(mActivity, R.string.bancos_titleDialog);
        // The dialog opens with the current bank checked; picking an entry stores it and closes
        // the dialog.
        builder.setSingleChoiceItems(OptionItem.namesOf(bankList), OptionItem.indexOfCode(bankList, userInputs[0]), (dialog, which) -> {
            selectBank(which);
            dialog.dismiss();
        });
        builder.show();
    }

    //Show favorites dialog
    private void showFavoritePicker(View v) {
        AppUtils.hideKeyboard(mActivity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(mActivity, R.string.beneficiarios_titleDialog);
        // With no favorite chosen yet a plain list is shown; otherwise the current favorite is
        // checked.
        if (userInputs[4].isEmpty()) {
            builder.setItems(OptionItem.namesOf(frecuentesList), (dialog, which) -> {
                selectFavorite(which);
                dialog.dismiss();
            });
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(frecuentesList), OptionItem.indexOfCode(frecuentesList, userInputs[4]), (dialog, which) -> {
                selectFavorite(which);
                dialog.dismiss();
            });
        }
        builder.show();
    }

    //Select a bank
    private void selectBank(int which) {
        // The code goes into the form data, while the field shows the bank's display name.
        userInputs[0] = ((OptionItem) bankList.get(which)).getCode();
        telefonoEditText.setText(((OptionItem) bankList.get(which)).getName());
        validInputs[0] = true;
        limpiarButton.setVisibility(View.VISIBLE);
        updateSendButton();
        // The phone layout's hint is chosen from the selected code.
        telefonoLayout.setHint(AppUtils.getIdTypeResIdSingular(userInputs[0]));
        nombreEditText.requestFocus();
    }

    //Select a bank providing its code
    private void selectBankByCode(String code) {
        // The position is looked up by code in bankList and passed on to selectBank.
        selectBank(OptionItem.indexOfCode(bankList, code));
    }

    //Select a favorite
    private void selectFavorite(int which) {
        // Choosing a favorite is enough to mark slot 4 valid; the fee hint is refreshed after the
        // code is stored.
        validInputs[4] = true;
        userInputs[4] = ((OptionItem) frecuentesList.get(which)).getCode();
        bancoEditText.setText(((OptionItem) frecuentesList.get(which)).getName());
        updateAmountHint();
        limpiarButton.setVisibility(View.VISIBLE);
        updateSendButton();
        guardarCheckbox.setEnabled(true);
        scrollView.fullScroll(View.FOCUS_DOWN);
        conceptoEditText.requestFocus();
    }

    //Select a favorite providing its code
    private void setFavoriteCode(String code) {
        // An empty code clears slot 4 and the field text but leaves validInputs[4] as it was.
        if (code.isEmpty()){
            userInputs[4] = code;
            bancoEditText.setText(code);
        } else
            selectFavorite(OptionItem.indexOfCode(frecuentesList, code));
    }

    //Update amount hint
    private void updateAmountHint() {
        // With no positive amount the hint falls back to the plain text and the helper text is
        // cleared.
        if (montoDouble > 0) {
            montoLayout.setHint(getString(R.string.pm_transferhint2, AppUtils.formatDecimalFr(montoDouble, 2, true)));
            double dMontoAlerta;
            // The bank code is searched for inside the eligible-banks string; a match uses the
            // primary fee pair, otherwise the secondary one.
            if (getString(R.string.bancos_eligible).contains(userInputs[0]))
                dMontoAlerta = Math.max(montoDouble * feeSchedule.getPrimaryRate(), feeSchedule.getPrimaryAmount());
            else
                dMontoAlerta = Math.max(montoDouble * feeSchedule.getSecondaryRate(), feeSchedule.getSecondaryAmount());
            montoLayout.setHelperText(HtmlCompat.fromHtml(getString(R.string.pm_transferhelper4, AppUtils.formatDecimalFr(dMontoAlerta, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            montoLayout.setHint(R.string.pm_transferhint);
            montoLayout.setHelperText("");
        }
    }

    //Enable or disable submit button
    private void updateSendButton() {

        boolean formIsValid = true;
        // Only the first six flags are checked, or all seven when saving is on; for example an
        // invalid email blocks sending only while the save box is checked.
        for (int i = 0, valuesToCheck = guardarCheckbox.isChecked() ? 7 : 6; i < valuesToCheck; i++)
            formIsValid = formIsValid && validInputs[i];
        enviarButton.setEnabled(formIsValid);
    }

    //Show or hide the email field when saving is toggled
    private void onSaveToggled(CompoundButton button, boolean isChecked) {
        // The email field is shown only while saving is on, and the button state is recomputed
        // because the check count changes.
        guardarLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if (isChecked)
            emailEditText.requestFocus();
        updateSendButton();
    }

    //Show confirm dialog
    private void onSubmitClicked(View view) {
        // Acts only when no confirm dialog is already pending.
        if (!isElegible) {
            //Set flag to true
            isElegible = true;

            AppUtils.hideKeyboard(mActivity); //Hide keyboard

            // The add-frequent action gets a dialog whose confirm also stores data; any other
            // action gets a plain send dialog.
            if (menuAction.contentEquals(getString(R.string.action_pmAddFrecuente))) {
                // The summary shows the bank code, name, dashed cedula, formatted amount, the
                // favorite's bank name and the concept line only when the concept is not empty.
                AppUtils.buildConfirmDialogWithMessage(mActivity, R.string.info, getString(R.string.msg_confirm_message1, userInputs[0], userInputs[1], AppUtils.formatWithDash(userInputs[2]), AppUtils.formatParsedAmountFr(userInputs[3], 2, true), beneficiaryStore.getBancoNombre(userInputs[4]), userInputs[6].isEmpty() ? "" : getString(R.string.concepto_text, userInputs[6])))
                        .setNegativeButton(R.string.solicitud_cancel, this::onConfirmCancel)
                        .setPositiveButton(R.string.form_confirmAdd, this::onConfirmSave)
                        .show();
            } else {
                AppUtils.buildConfirmDialogWithMessage(mActivity, R.string.solicitud_tittle, getString(R.string.msg_confirm_message2, userInputs[0], userInputs[1], AppUtils.formatWithDash(userInputs[2]), AppUtils.formatParsedAmountFr(userInputs[3], 2, true), beneficiaryStore.getBancoNombre(userInputs[4]), userInputs[6].isEmpty() ? "" : getString(R.string.concepto_text, userInputs[6])))
                        .setNegativeButton(R.string.solicitud_cancel, this::onConfirmCancelOther)
                        .setPositiveButton(R.string.action_send, this::onConfirmSaveOther)
                        .show();
            }

        }
    }

    //Handle dialog cancelled, reset flag
    private void onConfirmCancel(DialogInterface dialog, int which) {
        isElegible = false;
    }

    //Handle add favorite before confirm
    private void onConfirmSave(DialogInterface dialog, int which) {
        // Slot 8 holds the SMS text with the amount formatted without the last format flag; slot 9
        // holds the record text with the other template.
        userInputs[8] = getString(R.string.sms_pm4, userInputs[4], userInputs[2], userInputs[0], userInputs[1], AppUtils.formatParsedAmountFr(userInputs[3], 2, false), userInputs[5]);
        userInputs[9] = getString(R.string.step4_msg3, AppUtils.formatParsedAmountFr(userInputs[3], 2, true), userInputs[0], userInputs[1], userInputs[2], userInputs[4], userInputs[6].isEmpty() ? "" : getString(R.string.concepto_text, userInputs[6]));

        // The beneficiary is saved only when the box is checked, as email, bank code, name, cedula
        // and favorite code in that order.
        if (guardarCheckbox.isChecked())
            beneficiaryStore.saveFrecuente(new String[]{userInputs[7], userInputs[0], userInputs[1], userInputs[2], userInputs[4]});

        // The record text is stored every time this dialog is confirmed, whether or not a
        // beneficiary was saved.
        beneficiaryStore.insertRegistro(userInputs[9]);
        notifyFormListener();
    }

    //Handle dialog cancelled, reset flag
    private void onConfirmCancelOther(DialogInterface dialog, int which) {
        isElegible = false;
    }

    //Handle confirm, build the messages
    private void onConfirmSaveOther(DialogInterface dialog, int which) {
        // Same SMS text as the add path, but the record uses another template and nothing is
        // written to the store.
        userInputs[8] = getString(R.string.sms_pm4, userInputs[4], userInputs[2], userInputs[0], userInputs[1], AppUtils.formatParsedAmountFr(userInputs[3], 2, false), userInputs[5]);
        userInputs[9] = getString(R.string.step4_msg2, AppUtils.formatParsedAmountFr(userInputs[3], 2, true), userInputs[0], userInputs[1], userInputs[2], userInputs[4], userInputs[6].isEmpty() ? "" : getString(R.string.concepto_text, userInputs[6]));

        notifyFormListener();
    }

    //Handle form cancelled
    private void onClearClicked(View view) {
        // When opened from records, clearing closes the screen with a cancelled result instead of
        // resetting fields.
        if (fromRegistros) { //Called from registros
            mActivity.setResult(Activity.RESULT_CANCELED);
            mActivity.onBackPressed();
        } else { //Main view
            // Arrays are reset first; the default bank call below then sets slot 0 and its flag
            // again.
            Arrays.fill(userInputs, "");
            Arrays.fill(validInputs, false);
            scrollView.fullScroll(View.FOCUS_UP);
            selectBankByCode(getString(R.string.my_default_bank));
            telefonoEditText.setEnabled(true);
            nombreEditText.setText("");
            nombreEditText.setEnabled(true);
            cedulaEditText.setText("");
            cedulaEditText.setEnabled(true);
            // Emptying the amount runs its watcher, which leaves slot 3 as "0.0" and resets the
            // fee hint.
            montoEditText.setText("");
            montoEditText.setEnabled(true);
            // Passing "" takes the branch that clears the favorite without selecting one.
            setFavoriteCode("");
            bancoEditText.setEnabled(true);
            referenciaField.setText("");
            // Reference and QR flows switch the reference keyboard action to done; clearing puts
            // it back to next.
            referenciaField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            conceptoEditText.setText("");
            conceptoEditText.setEnabled(true);
            guardarCheckbox.setChecked(false);
            emailEditText.setText("");
            guardarLayout.setVisibility(View.GONE);
            nombreEditText.requestFocus();
            isElegible = false;
            telefonoLayout.setEndIconVisible(true);
            nombreLayout.setEndIconVisible(true);
            // Relies on menuItem having been set in onCreateOptionsMenu.
            menuItem.setVisible(true);
            // The setText calls above made the clear button visible through the watchers, so it is
            // hidden last.
            limpiarButton.setVisibility(View.GONE);
        }
    }

    //Open Instructions
    private void openInstructions(View view) {
        Intent instruccionesIntent = new Intent(mActivity, InstruccionesActivity.class);
        instruccionesIntent.putExtra(getString(R.string.key_isEditable), isEditable);
        // The request code extra carries a string resource id as an int.
        instruccionesIntent.putExtra(getString(R.string.key_requestCode), R.string.legal_record_title);
        instruccionesIntent.putExtra(getString(R.string.key_tipoUsuario), userType);
        instruccionesIntent.putExtra(getString(R.string.key_registroPM), requestCode);
        instruccionesIntent.putExtra(getString(R.string.key_bSaveChanges), false);
        activityLauncher.launch(instruccionesIntent);
    }

    //Open contacts list, launch result
    private void openContactPicker(View view) {
        // Permission is checked first; the picker opens only once contacts access is granted.
        checkContactsPermission();
    }

    //Open frequent beneficiaries, launch result
    private void openContactsFromPhone(View view) {
        Intent frecuentesIntent = new Intent(mActivity, FrecuentesPmActivity.class);
        frecuentesIntent.putExtra(getString(R.string.key_isEditable), isEditable);
        frecuentesIntent.putExtra(getString(R.string.key_tipoUsuario), userType);
        frecuentesIntent.putExtra(getString(R.string.key_registroPM), requestCode);
        // The chosen beneficiary comes back through onInstructionsResult.
        activityLauncher.launch(frecuentesIntent, this::onInstructionsResult);
    }

    private boolean onReferenceEditorAction(TextView v, int actionId, KeyEvent event) {
        // On done, focus moves to the concept, the form scrolls down and the keyboard is hidden.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            conceptoEditText.requestFocus();
            scrollView.fullScroll(View.FOCUS_DOWN);
            AppUtils.hideKeyboard(mActivity);
        }
        // Returning true for every action stops the default handling, so a next action does not
        // move focus here.
        return true;
    }

    private boolean onLongClickIgnored(View v) {
        // Returning true marks the long press as handled, so nothing else runs for it.
        return true;
    }

    private boolean onLongClickIgnoredTwo(View v) {
        return true;
    }

    private boolean onAmountEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            // Next opens the favorite picker while that field is editable; when autofill locked
            // it, focus goes to the reference.
            if (bancoEditText.isEnabled())
                bancoEditText.performClick();
            else
                referenciaField.requestFocus();
        }
        return true;
    }

    private void onCameraRationaleOk(DialogInterface dialog, int which) {
        // The tag must be set before launching so onPermissionResult takes the camera branch.
        PermissionRequestCode = PERMISSION_REQ_ID_CAMERA_ACT;
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    private void onContactsRationaleOk(DialogInterface dialog, int which) {
        PermissionRequestCode = PERMISSION_REQ_ID_CONTACTS_ACT;
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    //Process QR result
    private void onQrResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_CANCELED && result.getData() != null) {
            // The scanner returns a Base64 string extra, which is decoded before checking.
            String decodedData = AppUtils.decodeBase64(result.getData().getStringExtra(getString(R.string.data_lectorqr_result)));
            // Text without the expected data id is treated as coming from another app and rejected
            // with a dialog.
            if (decodedData.contains(getString(R.string.data_id))) {
                // After the id is removed, fields split on commas: 0 bank, 1 name, 2 cedula, 3
                // favorite code, 4 concept and email value, 5 optional amount.
                String[] scanResult = decodedData.replace(getString(R.string.data_id), "").split(",");

                // At least four fields and a bank code inside the second eligible list are needed;
                // otherwise the not-eligible dialog is shown.
                if (scanResult.length > 3 && getString(R.string.bancos_eligible_2).contains(scanResult[0])) {
                    selectBankByCode(scanResult[0]);
                    telefonoEditText.setEnabled(false);
                    nombreEditText.setText(scanResult[1]);
                    nombreEditText.setEnabled(false);
                    cedulaEditText.setText(scanResult[2]);
                    cedulaEditText.setEnabled(false);
                    setFavoriteCode(scanResult[3]);
                    bancoEditText.setEnabled(false);
                    // With exactly four fields, index 4 throws; the catch blocks leave concept and
                    // email empty instead of failing.
                    try {
                        conceptoEditText.setText(getString(R.string.msg_concepto_sms, scanResult[4]));
                    } catch (Exception e) {
                        e.printStackTrace();
                        conceptoEditText.setText("");
                    }
                    try {
                        emailEditText.setText(scanResult[4]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        emailEditText.setText("");
                    }
                    // A sixth field fixes the amount and sends focus to the reference; without one
                    // the amount is cleared and focused with a done action.
                    if (scanResult.length > 5) {
                        montoEditText.setText(scanResult[5]);
                        montoEditText.setEnabled(false);

                        referenciaField.requestFocus();
                    } else {
                        montoEditText.setText("");
                        montoEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        montoEditText.requestFocus();
                    }
                    // After a scan the reference is the last field to fill, so its action becomes
                    // done.
                    referenciaField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    updateSendButton();
                    telefonoLayout.setEndIconVisible(false);
                    nombreLayout.setEndIconVisible(false);
                    isEnabled = true;
                } else {
                    AppUtils.buildConfirmDialog(mActivity, R.string.wrong_qr_tittle, R.string.wrong_qr_eligible_msg)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            } else {
                AppUtils.buildConfirmDialog(mActivity, R.string.wrong_qr_tittle, R.string.wrong_qr_app_msg)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    //Process selected frequent beneficiary
    private void onInstructionsResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // The array is read by index as bank code, name, cedula, favorite code and the name
            // put into the concept.
            String[] dataFromInstruccions = result.getData().getStringArrayExtra(getString(R.string.data_lectorinstrucciones_result));
            if (dataFromInstruccions != null) {
                // The bank code must appear inside the eligible-banks string; otherwise nothing is
                // filled and the not-eligible dialog is shown.
                if (getString(R.string.bancos_eligible).contains(dataFromInstruccions[0])) {
                    selectBankByCode(dataFromInstruccions[0]);
                    telefonoEditText.setEnabled(false);
                    nombreEditText.setText(dataFromInstruccions[1]);
                    nombreEditText.setEnabled(false);
                    cedulaEditText.setText(dataFromInstruccions[2]);
                    cedulaEditText.setEnabled(false);
                    setFavoriteCode(dataFromInstruccions[3]);
                    bancoEditText.setEnabled(false);
                    conceptoEditText.setText(getString(R.string.msg_concepto_sms, dataFromInstruccions[4]));
                    montoEditText.setText("");
                    montoEditText.requestFocus();
                    referenciaField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    // The beneficiary already exists, so the save checkbox is disabled for this
                    // fill.
                    guardarCheckbox.setEnabled(false);
                    nombreLayout.setEndIconVisible(false);
                    updateSendButton();
                } else {
                    AppUtils.buildConfirmDialog(mActivity, R.string.wrong_qr_tittle, R.string.wrong_qr_eligible_msg)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            }
        }
    }

    //Process contact result
    private void onContactPicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {

            //retrieve result of picked contact
            Uri contactData = result.getData().getData();

            // Only the display name and number columns are requested from the picked phone row.
            String[] CONTACT_DETAILS = new String[] {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
            };

            Cursor phone;
            if (contactData != null)
                phone = mActivity.getContentResolver().query(contactData, CONTACT_DETAILS, null, null, null);
            else
                phone = null;

            // Nothing is filled when there is no URI, no cursor or no first row.
            if (phone != null && phone.moveToFirst()) {
                //get the contact's information
                String name = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String number = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                //Process the contact's information
                number = AppUtils.normalizePhoneNumber(number);
                // The number, after normalizing, fills the cedula field only when
                // validatePhoneField accepts it, and the contact name goes into the concept.
                if (AppUtils.validatePhoneField(cedulaEditText, number)) {
                    cedulaEditText.setText(number);
                    cedulaEditText.setSelection(number.length());
                    conceptoEditText.setText(getString(R.string.msg_concepto_sms, name));
                } else {
                    Toast.makeText(mActivity, R.string.msgInvRefPecmo, Toast.LENGTH_LONG).show();
                }
            }
            // The cursor is closed whenever it was opened, whether or not a row was read.
            if (phone != null)
                phone.close();

        }
    }

    private void checkContactsPermission() {
        // Without contacts access a rationale dialog comes first; with access the picker opens at
        // once.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) { //Contacts permissions not granted
            AppUtils.buildConfirmDialog(mActivity, R.string.solicitud_tittle, R.string.solicitud_msg_contacts)
                    .setNegativeButton(R.string.solicitud_cancel, null)
                    .setPositiveButton(R.string.solicitud_ok, this::onContactsRationaleOk)
                    .show();
        } else { //Contacts permissions granted
            openContactsApp();
        }
    }

    private void onPermissionResult(Boolean isGranted) {
        // The stored tag chooses the branch; any other value does nothing.
        switch (PermissionRequestCode) {
            case PERMISSION_REQ_ID_CONTACTS_ACT:
                if (isGranted) {
                    // A grant re-runs the check, which now passes and opens the contacts picker.
                    checkContactsPermission();
                } else {
                    Toast.makeText(mActivity, R.string.contacts_permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            case PERMISSION_REQ_ID_CAMERA_ACT:
                if (isGranted) {
                    AppUtils.hideKeyboard(mActivity);
                    openQrScanner();
                } else {
                    Toast.makeText(mActivity, R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    //Open contacts app using an intent
    private void openContactsApp() {
        // Picking from the phone data URI returns a single phone row, which onContactPicked
        // queries.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        activityLauncher.launch(intent, this::onContactPicked);
    }

    //Open QR scanner using an intent
    private void openQrScanner() {
        Intent lectorQrIntent = new Intent(mActivity, LectorQrActivity.class);
        lectorQrIntent.putExtra(getString(R.string.key_isEditable), isEditable);
        lectorQrIntent.putExtra(getString(R.string.key_tipoUsuario), userType);
        lectorQrIntent.putExtra(getString(R.string.key_registroPM), requestCode);
        // The scan result comes back through onQrResult.
        activityLauncher.launch(lectorQrIntent, this::onQrResult);
    }

    //Send selected items through form listener
    private void notifyFormListener() {
        // The whole slot array and the save flag go to the host; the pending flag is cleared even
        // when no host is attached.
        if (listener != null)
            listener.onItemsSelected(userInputs, guardarCheckbox.isChecked());
        isElegible = false;
    }
}
