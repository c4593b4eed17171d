/*
 * Runs a payment form that gathers the sender's bank, name and document, then the recipient's
 * bank, account, phone, amount, type, an optional description and an optional name for saving a
 * frequent entry. The form can be filled by hand, from launch arguments, from a scanned QR
 * payload, from a saved frequent entry or from a picked contact. Each text watcher and picker
 * writes into the shared formValues and fieldFilled arrays and then calls updateSubmitEnabled,
 * which turns the submit button on only when the required slots are filled. On confirmation, two
 * formatted strings are built into formValues and the whole array is handed to the host's
 * SelectionResetListener. The sender's three fields are saved in SharedPreferences and restored on
 * creation and on clear.
 */
package net.pridabex.pagomovilsms;

import app.host.SelectionResetListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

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

/**
 * Fragment for the form; the host activity must implement SelectionResetListener, or onAttach
 * throws. Field views are bound in onCreateView, and most behaviour runs through the listeners
 * attached there.
 */
@SuppressLint("InflateParams")
public class PagoMovilFormFragment8 extends Fragment {
    /**
     * Registered during field initialisation, so it exists before the fragment is created; it
     * starts the contact picker, the frequent-entry screen and the QR scanner and routes each
     * result to its own callback.
     */
    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);
    private SelectionResetListener formListener;

    /**
     * The only permission launcher; the request that started it is recorded in PERMISSION_REQ, and
     * onCameraPermissionResult reads that value to decide whether the result is for contacts or
     * for the camera.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> onCameraPermissionResult((Boolean) granted));

    private boolean isEditing;
    private FeeSchedule feeCalculator;
    private int bankIndex;
    private int accountIndex;
    private String actionType;
    private boolean hasPrefill;
    private boolean fromScan;
    private boolean fromShare;
    private String[] prefilledArgs;
    private FragmentActivity hostActivity;
    private SharedPreferences prefs;
    private ScrollView scrollView;
    private ShapeableImageView clearButton;
    private TextInputEditText bankField;
    private TextInputEditText accountNameField;
    private TextInputEditText documentField;
    private TextInputEditText recipientBankField;
    private TextInputEditText accountNumberField;
    private TextInputEditText phoneNumberField;
    private TextInputEditText amountField;
    private TextInputEditText transactionTypeField;
    private TextInputEditText descriptionField;
    private TextInputEditText secondaryField;
    private TextInputLayout scanLayout;
    private TextInputLayout contactLayout;
    private TextInputLayout amountLayout;
    private TextInputLayout secondaryFieldLayout;
    private CheckBox secondaryToggle;
    private Button submitButton;
    private TextInputLayout extraLayoutOne;
    private TextInputLayout extraLayoutTwo;
    private TextInputLayout extraLayoutThree;
    private MenuItem toggleMenuItem;
    private MenuItem qrMenuItem;
    private boolean extrasVisible;
    /**
     * Per-slot validity flags. Indices 0 to 7 match formValues 0 to 7, and index 8 belongs to the
     * secondary field, whose text is stored in formValues[9]. The description, formValues[8], has
     * no flag, so it is optional.
     */
    private final boolean[] fieldFilled = new boolean[9];
    /**
     * Slots 0 to 9 hold the current field values, with codes rather than display names for the
     * pickers. Slots 10 and 11 are written only when the confirm dialog's positive button is
     * pressed. Every slot starts as "" so that isEmpty checks work before any input.
     */
    private final String[] formValues = new String[12];
    private List<OptionItem> bankOptions = new ArrayList<>();
    private List<OptionItem> documentOptions = new ArrayList<>();
    private List<OptionItem> savedEntries;
    private BeneficiaryStore store;
    /**
     * Parsed whole amount from the amount field; it stays 0 when the text fails validation, and
     * both the fee hint and fieldFilled[6] depend on it.
     */
    private long amount = 0;
    /**
     * Guards onSubmitClicked against opening a second confirm dialog; it is reset when the
     * dialog's negative button is pressed, in notifyFormResult and in onClearClicked.
     */
    private boolean submitting = false;
    private boolean loadedFromQr = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Keeps the host as the listener that receives the finished form and the reset request
        // from onAmountCancelled; any other host fails right away.
        if (context instanceof SelectionResetListener) {
            formListener = (SelectionResetListener) context;
        } else {
            throw new RuntimeException(getString(R.string.const_rcv_format, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        setHasOptionsMenu(true);

        // Starting every value as "" and every flag as false lets the later selectors and isEmpty
        // checks run without null checks.
        Arrays.fill(formValues, "");
        Arrays.fill(fieldFilled, false);

        // Recuperar el extra enviado al fragmento
        if (getArguments() != null) {
            isEditing = getArguments().getBoolean(getString(R.string.const_isEdt));
            bankIndex = getArguments().getInt(getString(R.string.const_bansDesc));
            accountIndex = getArguments().getInt(getString(R.string.const_actsDesc));
            actionType = getArguments().getString(getString(R.string.const_action_type));
            hasPrefill = getArguments().getBoolean(getString(R.string.const_prefill), false);
            fromScan = getArguments().getBoolean(getString(R.string.const_fromScan), false);
            fromShare = getArguments().getBoolean(getString(R.string.const_fromShare), false);
            // Each of the three launch modes carries prefill data; after the split, slots 0 to 5
            // are read in onCreateView as bank code, account, phone, amount, type code and a name
            // or comment.
            if (hasPrefill || fromScan || fromShare) {
                String prefillData = getArguments().getString(getString(R.string.const_preArr), "");
                // The limit of -1 keeps trailing empty fields, so "a;b;;;;" still yields six
                // elements and the later index reads still line up.
                prefilledArgs = prefillData.split(";", -1);
            }
        }

        store = new BeneficiaryStore(hostActivity);
        bankOptions = OptionItem.loadEntries(hostActivity, R.array.bancos, R.array.codigos);
        documentOptions = OptionItem.loadEntries(hostActivity, R.array.documentos, R.array.codDocumentos);
        savedEntries = store.getBancosList();

        // Preferences and the fee schedule are created only when an activity is present;
        // onCreateView then uses prefs without a check, so it relies on this branch having run.
        hostActivity = getActivity();
        if (hostActivity != null) {
            prefs = hostActivity.getSharedPreferences(getString(R.string.file_config), Context.MODE_PRIVATE);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            String versionName = prefs.getString(getString(R.string.const_confVn), getString(R.string.default_versionName));
            Objects.requireNonNull(versionName);
            // The stored version name, or the default string, becomes the crash-report user id;
            // requireNonNull fails here if both come back null.
            crashlytics.setUserId(versionName);
            // The fee schedule is parsed from a stored string, with a default string when nothing
            // is stored; updateAmountHints reads its rate and minimum amount.
            feeCalculator = new FeeSchedule(prefs.getString(getString(R.string.const_apictp), getString(R.string.const_dfpmp2p)));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pago_movil_form_fragment8, container, false);

        scrollView = rootView.findViewById(R.id.pg8Scroller);
        extraLayoutOne = rootView.findViewById(R.id.pg8lblBanc);
        bankField = rootView.findViewById(R.id.pg8txtBank);
        extraLayoutTwo = rootView.findViewById(R.id.pg8lblActS);
        accountNameField = rootView.findViewById(R.id.pg8txtActS);
        extraLayoutThree = rootView.findViewById(R.id.pg8lblDocS);
        documentField = rootView.findViewById(R.id.pg8txtDocS);
        recipientBankField = rootView.findViewById(R.id.pg8txtBankD);
        scanLayout = rootView.findViewById(R.id.pg8lblActD);
        accountNumberField = rootView.findViewById(R.id.pg8txtActD);
        contactLayout = rootView.findViewById(R.id.pg8lblPhoD);
        phoneNumberField = rootView.findViewById(R.id.pg8txtPhoD);
        amountLayout = rootView.findViewById(R.id.pg8lblAmnT);
        amountField = rootView.findViewById(R.id.pg8txtAmnT);
        transactionTypeField = rootView.findViewById(R.id.pg8txtPmtT);
        descriptionField = rootView.findViewById(R.id.pg8txtDesc);
        secondaryToggle = rootView.findViewById(R.id.pg8chkAct2);
        secondaryFieldLayout = rootView.findViewById(R.id.pg8lblSecondPmtD);
        secondaryField = rootView.findViewById(R.id.pg8txtSecondPmtD);
        submitButton = rootView.findViewById(R.id.pgmSubmit);
        clearButton = rootView.findViewById(R.id.pgmClear);

        bankField.setOnClickListener(this::showBankPicker);
        // Returning true consumes the long press so the picker-only field gives no text-selection
        // menu.
        bankField.setOnLongClickListener(v -> true);

        accountNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Writes the trimmed text into slot 1 and checks it with the same validator used
                // for the account number; any change reveals the clear button.
                formValues[1] = s.toString().trim();
                fieldFilled[1] = AppUtils.validateField(getString(R.string.const_idp), formValues[1]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        accountNameField.setOnEditorActionListener(this::onOwnerEditorAction);
        accountNameField.setOnLongClickListener(this::onOwnerNameLongClick);
        documentField.setOnClickListener(this::showDocumentPicker);
        documentField.setOnLongClickListener(this::onDocumentLongClick);
        recipientBankField.setOnClickListener(this::showRecipientBankPicker);
        recipientBankField.setOnLongClickListener(v -> true);

        accountNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The account number is validated, and editing it re-enables the save-as-frequent
                // checkbox, which onFrequentSelected disables.
                formValues[4] = s.toString().trim();
                fieldFilled[4] = AppUtils.validateField(getString(R.string.const_idp), formValues[4]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
                secondaryToggle.setEnabled(true);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // The end icon on the account field opens the saved frequent entries instead of a scanner;
        // the chosen entry comes back through onFrequentSelected.
        scanLayout.setEndIconOnClickListener(this::openFrequentEntries);

        phoneNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[5] = s.toString().trim();
                fieldFilled[5] = AppUtils.validateField(getString(R.string.const_nop), formValues[5]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
                secondaryToggle.setEnabled(true);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        contactLayout.setEndIconOnClickListener(v -> checkContactsPermission());

        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String raw = s.toString().trim();
                // For the text "1500", validation passes and amount becomes 1500 with
                // formValues[6] "1500". For empty or rejected text, amount is 0, formValues[6]
                // becomes "0" and fieldFilled[6] is false, so submit stays off.
                amount = AppUtils.validateField(getString(R.string.const_amt), raw) ? Long.parseLong(raw) : 0L;
                fieldFilled[6] = amount > 0;
                formValues[6] = Long.toString(amount);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
                // Refreshes the amount hint and the fee line right after every keystroke, so both
                // always match the current amount.
                updateAmountHints();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // The amount field shares its editor-action handler with the phone flow: Next jumps to the
        // type picker, and Done goes to the description.
        amountField.setOnEditorActionListener(this::onPhoneEditorAction);
        transactionTypeField.setOnClickListener(this::showTransactionTypes);
        transactionTypeField.setOnLongClickListener(v -> true);

        descriptionField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The description is stored but never flagged, so it never blocks submit.
                formValues[8] = s.toString().trim();
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        secondaryToggle.setOnCheckedChangeListener(this::onSecondaryToggled);

        secondaryField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[9] = s.toString().trim();
                // The secondary field's text goes into slot 9, but its flag is fieldFilled[8],
                // which updateSubmitEnabled counts only while the checkbox is ticked.
                fieldFilled[8] = AppUtils.validateField(getString(2131887600), formValues[9]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        submitButton.setOnClickListener(this::onSubmitClicked);
        clearButton.setOnClickListener(this::onClearClicked);

        // Restores the sender's saved bank; when nothing is stored, the default bank code is used,
        // and the bank is looked up by code in bankOptions.
        selectBankByCode(prefs.getString(getString(R.string.const_bDm), getString(R.string.const_dfbnco)), true);
        formValues[1] = prefs.getString(getString(R.string.const_actS), "");
        // Setting the text fires the account-name watcher, so fieldFilled[1] is computed from the
        // restored value rather than set here.
        accountNameField.setText(formValues[1]);
        selectDocumentByCode(prefs.getString(getString(R.string.const_dctS), ""));
        // Presets the recipient bank to the default code; this also sets fieldFilled[3] and moves
        // focus to the account number field.
        selectBankByCode(getString(R.string.const_dfbnco), false);
        // Each automatic fill above made the clear button visible through the selectors and
        // watchers; hiding it afterwards means it appears only after the user changes something.
        clearButton.setVisibility(View.GONE);

        // Prefilled recipient data is locked: the bank, account, phone, type and description
        // fields are disabled, and the contact and frequent icons are hidden.
        if (hasPrefill || fromScan || fromShare) {
            selectBankByCode(prefilledArgs[0], false);
            recipientBankField.setEnabled(false);
            accountNumberField.setText(prefilledArgs[1]);
            accountNumberField.setEnabled(false);
            phoneNumberField.setText(prefilledArgs[2]);
            phoneNumberField.setEnabled(false);
            // prefilledArgs[3] must parse as a number; a value above zero is offered through
            // promptAmountRange, and 0 leaves an empty, editable amount with focus.
            if (Double.parseDouble(prefilledArgs[3]) > 0) {
                promptAmountRange(prefilledArgs[3]);
            } else {
                amountField.setText("");
                amountField.setEnabled(true);
                amountField.requestFocus();
            }
            selectTypeByCode(prefilledArgs[4]);
            transactionTypeField.setEnabled(false);
            descriptionField.setEnabled(false);
            updateAmountHints();
            // If the sender's name or document was not restored, focus moves back to the name so
            // the user fills that first.
            if (formValues[1].isEmpty() || formValues[2].isEmpty()) {
                accountNameField.requestFocus();
            }
            scanLayout.setEndIconVisible(false);
            contactLayout.setEndIconVisible(false);
        }

        // The three prefill modes differ only in the description, in whether the secondary name is
        // seeded and in whether the save-as-frequent checkbox stays available (it is kept only for
        // fromScan).
        if (hasPrefill) {
            descriptionField.setText(prefilledArgs[5]);
            secondaryToggle.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
        } else if (fromScan) {
            descriptionField.setText(getString(R.string.const_cmtF, prefilledArgs[5]));
            secondaryField.setText(prefilledArgs[5]);
            secondaryField.setSelection(prefilledArgs[5].length());
            clearButton.setVisibility(View.GONE);
        } else if (fromShare) {
            descriptionField.setText(getString(R.string.const_cmtF, prefilledArgs[5]));
            secondaryToggle.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
        }

        // The extra sender fields are hidden only when the preference says hidden and all of slots
        // 0, 1 and 2 are valid; if any sender value is missing, they are forced visible so the
        // user can fill it.
        extrasVisible = prefs.getBoolean(getString(R.string.const_xtrVis), true) || !fieldFilled[0] || !fieldFilled[1] || !fieldFilled[2];
        if (!extrasVisible) {
            extraLayoutOne.setVisibility(View.GONE);
            extraLayoutTwo.setVisibility(View.GONE);
            extraLayoutThree.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuToggle) {
            // Flips visibility and saves it right away, so the choice survives into the next
            // onCreateView and onCreateOptionsMenu.
            extrasVisible = !extrasVisible;
            prefs.edit().putBoolean(getString(R.string.const_xtrVis), extrasVisible).apply();
            toggleMenuItem.setIcon(extrasVisible ? R.drawable.ic_action_visi : R.drawable.ic_action_novis);
            extraLayoutOne.setVisibility(extrasVisible ? View.VISIBLE : View.GONE);
            extraLayoutTwo.setVisibility(extrasVisible ? View.VISIBLE : View.GONE);
            extraLayoutThree.setVisibility(extrasVisible ? View.VISIBLE : View.GONE);
        } else if (id == R.id.menuQRScan) {
            AppUtils.hideKeyboard(hostActivity);
            // Without camera permission, a dialog explains the need first; its positive button
            // records the camera request and starts the permission launcher, whose callback opens
            // the scanner if permission is granted.
            if (ContextCompat.checkSelfPermission(hostActivity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                AppUtils.buildConfirmDialog(hostActivity, 2131886680, R.string.const_pme)
                        .setNegativeButton(R.string.cnf_no, null)
                        .setPositiveButton(2131887364, this::requestCameraPermissionFromDialog)
                        .show();
            } else {
                openQrScanner();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        toggleMenuItem = menu.findItem(R.id.menuToggle);
        // Re-reads the saved visibility preference rather than the value forced in onCreateView,
        // so the icon shows the saved choice even when the fields were forced visible.
        extrasVisible = prefs.getBoolean(getString(R.string.const_xtrVis), true);
        toggleMenuItem.setIcon(extrasVisible ? R.drawable.ic_action_visi : R.drawable.ic_action_novis);
        // The hide toggle is offered only while the sender's bank, name and document are all
        // valid, which is the same condition that allows hiding in onCreateView.
        toggleMenuItem.setVisible(fieldFilled[0] && fieldFilled[1] && fieldFilled[2]);
        qrMenuItem = menu.findItem(R.id.menuQRScan);
        // The scan action is hidden whenever the recipient came prefilled, since those recipient
        // fields are already locked.
        if (hasPrefill || fromScan || fromShare) {
            qrMenuItem.setVisible(false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that notifyFormResult, which checks for null, does nothing once the host is
        // gone.
        formListener = null;
    }

    private void updateSubmitEnabled() {
        boolean all = true;
        // With the checkbox unticked, flags 0 to 7 must all be true; ticking it adds flag 8, the
        // secondary name. For example, an empty secondary field with the box ticked keeps submit
        // disabled even when the other eight are valid.
        int limit = secondaryToggle.isChecked() ? 9 : 8;
        for (int index = 0; index < limit; index++) {
            all = all && fieldFilled[index];
        }
        submitButton.setEnabled(all);
    }

    /**
     * isOwnerField chooses between the sender bank (slot 0) and the recipient bank (slot 3). An
     * empty code clears that slot's text without touching its flag; any other code is looked up in
     * bankOptions and applied by index.
     */
    private void selectBankByCode(String code, boolean isOwnerField) {
        if (isOwnerField) {
            if (code.isEmpty()) {
                formValues[0] = code;
                bankField.setText(code);
            } else {
                int idx = OptionItem.indexOfCode(bankOptions, code);
                applySelectionAt(idx, true);
            }
        } else {
            if (code.isEmpty()) {
                formValues[3] = code;
                recipientBankField.setText(code);
            } else {
                int idx = OptionItem.indexOfCode(bankOptions, code);
                applySelectionAt(idx, false);
            }
        }
    }

    /**
     * Stores the bank code while showing its name, marks the slot valid and moves focus to the
     * next field (sender name or recipient account). This is shared by code lookups and by the
     * picker dialogs, whose which argument is the list index.
     */
    private void applySelectionAt(int idx, boolean isOwnerField) {
        if (isOwnerField) {
            formValues[0] = bankOptions.get(idx).getCode();
            bankField.setText(bankOptions.get(idx).getName());
            fieldFilled[0] = true;
            accountNameField.requestFocus();
        } else {
            formValues[3] = bankOptions.get(idx).getCode();
            recipientBankField.setText(bankOptions.get(idx).getName());
            fieldFilled[3] = true;
            secondaryToggle.setEnabled(true);
            accountNumberField.requestFocus();
        }
        clearButton.setVisibility(View.VISIBLE);
        updateSubmitEnabled();
    }

    /**
     * An empty code clears the document slot and its text but leaves fieldFilled[2] as it was, so
     * callers clearing a document must reset the flag themselves, as clearSavedEntry does.
     */
    private void selectDocumentByCode(String code) {
        if (code.isEmpty()) {
            formValues[2] = code;
            documentField.setText(code);
        } else {
            int idx = OptionItem.indexOfCode(documentOptions, code);
            selectBankAt(idx);
        }
    }

    /**
     * Despite its name, this applies a document choice: it stores the document code in slot 2,
     * shows its name, marks it valid and jumps to the account number.
     */
    private void selectBankAt(int idx) {
        formValues[2] = documentOptions.get(idx).getCode();
        documentField.setText(documentOptions.get(idx).getName());
        fieldFilled[2] = true;
        clearButton.setVisibility(View.VISIBLE);
        updateSubmitEnabled();
        accountNumberField.requestFocus();
    }

    /**
     * Types are looked up in savedEntries, the list loaded from the store; an empty code clears
     * slot 7 and its text without changing fieldFilled[7].
     */
    private void selectTypeByCode(String code) {
        if (code.isEmpty()) {
            formValues[7] = code;
            transactionTypeField.setText(code);
        } else {
            int idx = OptionItem.indexOfCode(savedEntries, code);
            selectTypeAt(idx);
        }
    }

    /**
     * After a type is chosen, the hints are refreshed, the view scrolls to the bottom and the
     * description gets focus, because it is the last field in the form.
     */
    private void selectTypeAt(int idx) {
        fieldFilled[7] = true;
        formValues[7] = savedEntries.get(idx).getCode();
        transactionTypeField.setText(savedEntries.get(idx).getName());
        updateAmountHints();
        clearButton.setVisibility(View.VISIBLE);
        updateSubmitEnabled();
        secondaryToggle.setEnabled(true);
        scrollView.fullScroll(View.FOCUS_DOWN);
        descriptionField.requestFocus();
    }

    private void updateAmountHints() {
        if (amount > 0) {
            amountLayout.setHint(getString(R.string.const_pmnt, AppUtils.formatDecimalFr(amount, 2, true)));
            // The fee is the larger of the proportional charge and the fixed minimum. With a rate
            // of 0.003 and a minimum of 5, an amount of 1000 gives max(3.0, 5) = 5; an amount of
            // 10000 gives max(30.0, 5) = 30.
            double fee = Math.max(amount * feeCalculator.getPrimaryRate(), feeCalculator.getPrimaryAmount());
            amountLayout.setHelperText(HtmlCompat.fromHtml(getString(R.string.const_pmntt, AppUtils.formatDecimalFr(fee, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            // At zero or an invalid amount, the default hint returns and the fee line is emptied.
            amountLayout.setHint(R.string.const_ant);
            amountLayout.setHelperText("");
        }
    }

    private void checkContactsPermission() {
        // If contact access is missing, a rationale dialog is shown first; after access is
        // granted, onCameraPermissionResult calls this method again, and this time it reaches the
        // picker.
        if (ContextCompat.checkSelfPermission(hostActivity, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(hostActivity, 2131886680,
                    R.string.dlg_why_readcnts)
                    .setNegativeButton(R.string.cnf_no, null)
                    .setPositiveButton(2131887364, this::onContactsRationaleAccepted)
                    .show();
        } else {
            openContactPicker();
        }
    }

    private void openContactPicker() {
        // Picks from phone-number rows, so the returned URI points at a single number that
        // onContactPicked can query for its name and number.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        activityLauncher.launch(intent, this::onContactPicked);
    }

    private void notifyFormResult() {
        if (formListener != null) {
            // Hands over the entire formValues array, including slots 10 and 11 built by the
            // confirm handler, plus whether the entry was also saved as frequent.
            formListener.onItemsSelected(formValues, secondaryToggle.isChecked());
        }
        // Resetting the flag here lets the same fragment submit again once the host has handled
        // the result.
        submitting = false;
    }

    private void showBankPicker(View view) {
        MaterialAlertDialogBuilder b = AppUtils.buildDialogFromRes(hostActivity, 2131888001);
        // The current code's index is pre-checked in the single-choice list; the click handler
        // receives the list index, which matches bankOptions order because the names come from
        // that list.
        b.setSingleChoiceItems(OptionItem.namesOf(bankOptions), OptionItem.indexOfCode(bankOptions, formValues[0]),
                this::selectBankFromDialog);
        b.show();
    }

    private void showRecipientBankPicker(View view) {
        MaterialAlertDialogBuilder b = AppUtils.buildDialogFromRes(hostActivity, 2131888001);
        b.setSingleChoiceItems(OptionItem.namesOf(bankOptions), OptionItem.indexOfCode(bankOptions, formValues[3]),
                this::onRecipientPicked);
        b.show();
    }

    private void showDocumentPicker(View view) {
        AppUtils.hideKeyboard(hostActivity);
        MaterialAlertDialogBuilder b = AppUtils.buildDialogFromRes(hostActivity, 2131888009);
        // With no document chosen yet, a plain list is shown; otherwise a single-choice list with
        // the current document checked. Both handlers apply the clicked index the same way.
        if (formValues[2].isEmpty()) {
            b.setItems(OptionItem.namesOf(documentOptions), this::onDocumentSelectedFirst);
        } else {
            b.setSingleChoiceItems(OptionItem.namesOf(documentOptions), OptionItem.indexOfCode(documentOptions, formValues[2]),
                    this::onDocumentSelected);
        }
        b.show();
    }

    private void showTransactionTypes(View view) {
        AppUtils.hideKeyboard(hostActivity);
        MaterialAlertDialogBuilder b = AppUtils.buildDialogFromRes(hostActivity, 2131887989);
        // As with documents, the type picker shows a plain list until a type exists and a checked
        // list after that.
        if (formValues[7].isEmpty()) {
            b.setItems(OptionItem.namesOf(savedEntries), this::onTypeSelected);
        } else {
            b.setSingleChoiceItems(OptionItem.namesOf(savedEntries), OptionItem.indexOfCode(savedEntries, formValues[7]),
                    this::onTypeSelectedWithCurrent);
        }
        b.show();
    }

    // A fractional amount lets the user choose between rounding down and rounding up.
    private void promptAmountRange(String amountStr) {
        // A whole amount is written as is, with its decimals dropped. A value such as 12.5 instead
        // opens a dialog offering 12 (floor) on the positive button and 13 (ceil) on the neutral
        // one; the negative button asks the host to reset.
        if (AppUtils.isWholeNumberString(amountStr)) {
            amountField.setText(AppUtils.formatDecimalPlain(Math.floor(AppUtils.parseAmount(amountStr)), 0));
        } else {
            String floorStr = AppUtils.formatDecimalPlain(Math.floor(AppUtils.parseAmount(amountStr)), 0);
            String ceilStr = AppUtils.formatDecimalPlain(Math.ceil(AppUtils.parseAmount(amountStr)), 0);
            String message = getString(R.string.const_amtQ, getString(R.string.const_pmqr),
                    AppUtils.formatParsedAmountFr(amountStr, 2, false), floorStr, ceilStr);
            AppUtils.buildConfirmDialogWithMessage(hostActivity, 2131886680, message)
                    .setPositiveButton(getString(R.string.const_frnge, floorStr),
                            (d, w) -> applyLowerAmount(floorStr, d, w))
                    .setNeutralButton(getString(R.string.const_frnge, ceilStr),
                            (d, w) -> applyUpperAmount(ceilStr, d, w))
                    .setNegativeButton(R.string.cnf_no, (d, w) -> onAmountCancelled(d, w))
                    .show();
        }
        // The amount stays locked in both branches, so the only ways to change it are the dialog
        // buttons or clearing the form.
        amountField.setEnabled(false);
    }

    private void onSubmitClicked(final View w) {
        if (submitting) return;
        submitting = true;
        AppUtils.hideKeyboard(hostActivity);

        // actionType must have come from the arguments. When it matches the string tested here,
        // confirming also stores a record and may save a frequent entry; the other branch only
        // builds the two result strings before notifying.
        if (actionType.contentEquals(getString(R.string.const_emnint))) {
            String summary = getString(R.string.cnf_text_note, OptionItem.nameForCode(documentOptions, formValues[2]), formValues[3], formValues[4],
                    AppUtils.formatWithDash(formValues[5]), AppUtils.formatParsedAmountFr(formValues[6],2, true),
                    store.getBancoNombre(formValues[7]),
                    !formValues[8].isEmpty() ? getString(R.string.const_comment, formValues[8]) : "");
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.dlg_btn_abort, summary)
                    .setNegativeButton(R.string.cnf_no, (dialog, which) -> submitting = false)
                    .setPositiveButton(R.string.dlg_btn_save, (dialog, which) -> {
                        // Slot 10 packs the sender's bank, name and document, the type, the phone,
                        // the recipient bank and account, and the amount without decimals into one
                        // formatted string.
                        formValues[10] = getString(R.string.const_fbt4p, formValues[0], formValues[1]
                                , formValues[2], formValues[7], formValues[5], formValues[3], formValues[4],
                                AppUtils.formatParsedAmountFr(formValues[6], 0,false));
                        // Slot 11 is a readable note showing the amount with two decimals, the
                        // document name, the recipient data, the dashed phone, the type
                        // description and an optional comment; the same text is stored as a record
                        // below.
                        formValues[11] = getString(R.string.const_fnot4p, AppUtils.formatParsedAmountFr(formValues[6],2, true),
                                OptionItem.nameForCode(documentOptions, formValues[2]), formValues[3],
                                formValues[4], AppUtils.formatWithDash(formValues[5]), store.getBancoDescripcion(formValues[7]),
                                formValues[8].isEmpty() ? "" : getString(R.string.const_comment, formValues[8]));

                        if (secondaryToggle.isChecked()) {
                            // Saves the entry under the secondary name in the order name, bank,
                            // account, phone, type, which onFrequentSelected later reads back from
                            // index 0 onward as bank, account, phone, type, name.
                            store.saveFrecuente(new String[]{formValues[9], formValues[3], formValues[4], formValues[5], formValues[7]});
                        }
                        store.insertRegistro(formValues[11]);
                        notifyFormResult();
                    })
                    .show();
        } else {
            String summary = getString(R.string.cnf_text, OptionItem.nameForCode(documentOptions, formValues[2]), formValues[3], formValues[4],
                    AppUtils.formatWithDash(formValues[5]), AppUtils.formatParsedAmountFr(formValues[6],2, true),
                    store.getBancoNombre(formValues[7]),
                    !formValues[8].isEmpty() ? getString(R.string.const_comment, formValues[8]) : "");
            AppUtils.buildConfirmDialogWithMessage(hostActivity, 2131886680, summary)
                    .setNegativeButton(R.string.cnf_no, (dialog, which) -> submitting = false)
                    .setPositiveButton(R.string.cnf_si, (dialog, which) -> {
                        formValues[10] = getString(R.string.const_fbt4p, formValues[0], formValues[1]
                                , formValues[2], formValues[7], formValues[5], formValues[3], formValues[4],
                                AppUtils.formatParsedAmountFr(formValues[6],0,false));
                        formValues[11] = getString(R.string.const_fsnot4p, AppUtils.formatParsedAmountFr(formValues[6],2, true),
                                OptionItem.nameForCode(documentOptions, formValues[2]), formValues[3], formValues[4],
                                AppUtils.formatWithDash(formValues[5]), store.getBancoDescripcion(formValues[7]),
                                formValues[8].isEmpty() ? "" : getString(R.string.const_comment, formValues[8]));
                        notifyFormResult();
                    })
                    .show();
        }
        // show() does not block, so the sender's bank, name and document are saved as soon as the
        // dialog opens, whether the user confirms or cancels.
        prefs.edit().putString(getString(R.string.const_bDm), formValues[0]).putString(getString(R.string.const_actS), formValues[1])
                .putString(getString(R.string.const_dctS), formValues[2]).apply();
    }

    private void onClearClicked(final View w) {
        // A form opened from a share has nothing to reset to, so clearing cancels the host
        // activity instead.
        if (fromShare) {
            hostActivity.setResult(Activity.RESULT_CANCELED);
            hostActivity.onBackPressed();
        } else {
            // All values and flags are wiped first; the restore calls below then repopulate the
            // sender fields and the default recipient bank, just as in onCreateView.
            Arrays.fill(formValues, "");
            Arrays.fill(fieldFilled, false);
            scrollView.fullScroll(View.FOCUS_UP);
            selectBankByCode(prefs.getString(getString(R.string.const_bDm), getString(R.string.const_dfbnco)), true);
            formValues[1] = prefs.getString(getString(R.string.const_actS), "");
            accountNameField.setText(formValues[1]);
            selectDocumentByCode(prefs.getString(getString(R.string.const_dctS), ""));
            selectBankByCode(getString(R.string.const_dfbnco), false);
            recipientBankField.setEnabled(true);
            accountNumberField.setText("");
            accountNumberField.setEnabled(true);
            phoneNumberField.setText("");
            phoneNumberField.setEnabled(true);
            amountField.setText("");
            // Undoes the Done action that QR and frequent loading place on the amount field, so
            // Next leads to the type picker again.
            amountField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            amountField.setEnabled(true);
            selectTypeByCode("");
            transactionTypeField.setEnabled(true);
            descriptionField.setText("");
            descriptionField.setEnabled(true);
            secondaryToggle.setChecked(false);
            secondaryField.setText("");
            secondaryFieldLayout.setVisibility(View.GONE);
            // Focus goes to the name when no saved name came back; otherwise it goes straight to
            // the recipient's account.
            if (formValues[1].isEmpty()) {
                accountNameField.requestFocus();
            } else {
                accountNumberField.requestFocus();
            }
            submitting = false;
            scanLayout.setEndIconVisible(true);
            contactLayout.setEndIconVisible(true);
            // Restores the menu to the plain-entry state: the scan action is available again, and
            // the hide toggle shows only while the extra fields are visible.
            toggleMenuItem.setVisible(extrasVisible);
            qrMenuItem.setVisible(true);
            // Hidden last, because the restore calls above make it visible along the way.
            clearButton.setVisibility(View.GONE);
        }
    }

    private boolean onOwnerEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            // Pressing Next on the name field opens the document picker, since that field accepts
            // no typed input.
            documentField.performClick();
        }
        return true;
    }

    private boolean onOwnerNameLongClick(final View v) {
        // A long press offers to forget the saved name only when the current value passes
        // validation; the event is always consumed.
        if (AppUtils.validateField(getString(2131887600), formValues[1])) {
            confirmClearFavorite(1);
        }
        return true;
    }

    private boolean onDocumentLongClick(final View v) {
        if (AppUtils.validateField(getString(2131887600), formValues[2])) {
            confirmClearFavorite(2);
        }
        return true;
    }

    /**
     * Attached to the amount field. Next opens the type picker while it is still editable and
     * otherwise moves to the description; Done moves to the description, scrolls down and hides
     * the keyboard. Every action is consumed.
     */
    private boolean onPhoneEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_NEXT) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                descriptionField.requestFocus();
                scrollView.fullScroll(View.FOCUS_DOWN);
                AppUtils.hideKeyboard(hostActivity);
            }
        } else if (transactionTypeField.isEnabled()) {
            transactionTypeField.performClick();
        } else {
            descriptionField.requestFocus();
        }
        return true;
    }

    private void openFrequentEntries(View view) {
        // The frequent list receives the same three launch values that this fragment got in its
        // arguments.
        Intent scanIntent = new Intent(hostActivity, FrecuentesPmActivity.class);
        scanIntent.putExtra(getString(R.string.const_isEdt), isEditing);
        scanIntent.putExtra(getString(R.string.const_actsDesc), accountIndex);
        scanIntent.putExtra(getString(R.string.const_bansDesc), bankIndex);
        activityLauncher.launch(scanIntent, this::onFrequentSelected);
    }

    private void openQrScanner() {
        // The scanner screen gets the same values, and its reply is handled by onQrScanned.
        Intent scanIntent = new Intent(hostActivity, LectorQrActivity.class);
        scanIntent.putExtra(getString(R.string.const_isEdt), isEditing);
        scanIntent.putExtra(getString(R.string.const_actsDesc), accountIndex);
        scanIntent.putExtra(getString(R.string.const_bansDesc), bankIndex);
        activityLauncher.launch(scanIntent, this::onQrScanned);
    }

    private void onCameraPermissionResult(Boolean granted) {
        // Both permission requests share one launcher, so the value stored just before launching
        // decides which branch handles the answer.
        if (PERMISSION_REQ == RP_ACCESS_CONTACTS) {
            if (granted) {
                checkContactsPermission();
            } else {
                Toast.makeText(hostActivity, R.string.toast_iico,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (PERMISSION_REQ == RP_ACCESS_CAMERA) {
            if (granted) {
                AppUtils.hideKeyboard(hostActivity);
                openQrScanner();
            } else {
                Toast.makeText(hostActivity, R.string.toast_nocm,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Set to 2000 or 2001 right before each permission request; while it is 0, a result matches
     * neither branch and is ignored.
     */
    private int PERMISSION_REQ;
    private static final int RP_ACCESS_CONTACTS = 2000;
    private static final int RP_ACCESS_CAMERA = 2001;

    private void selectBankFromDialog(DialogInterface d, int w) {
        // which is the tapped row index, passed straight through because the dialog list was built
        // from bankOptions in the same order.
        applySelectionAt(w, true);
        d.dismiss();
    }

    private void onRecipientPicked(DialogInterface d, int w) {
        applySelectionAt(w, false);
        d.dismiss();
    }

    private void onDocumentSelectedFirst(DialogInterface d, int w) {
        // The document pickers for the first choice and for a later change end in the same call.
        selectBankAt(w);
        d.dismiss();
    }

    private void onDocumentSelected(DialogInterface d, int w) {
        selectBankAt(w);
        d.dismiss();
    }

    private void onTypeSelected(DialogInterface d, int w) {
        selectTypeAt(w);
        d.dismiss();
    }

    private void onTypeSelectedWithCurrent(DialogInterface d, int w) {
        selectTypeAt(w);
        d.dismiss();
    }

    private void onSecondaryToggled(CompoundButton v, boolean isChecked) {
        // Ticking shows the name field and gives it focus; in either case the submit check
        // re-runs, because the box changes how many flags are required.
        secondaryFieldLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if (isChecked) {
            secondaryField.requestFocus();
        }
        updateSubmitEnabled();
    }

    private void onContactsRationaleAccepted(DialogInterface d, int w) {
        // The literal matches RP_ACCESS_CONTACTS, which is the value onCameraPermissionResult
        // compares against.
        PERMISSION_REQ = 2000;
        permissionLauncher.launch(android.Manifest.permission.READ_CONTACTS);
    }

    private void requestCameraPermissionFromDialog(DialogInterface d, int w) {
        // The literal matches RP_ACCESS_CAMERA, so a granted answer opens the scanner.
        PERMISSION_REQ = 2001;
        permissionLauncher.launch(android.Manifest.permission.CAMERA);
    }

    private void onContactPicked(ActivityResult result) {
        // A cancelled pick or a missing result does nothing; only the first row of the returned
        // URI is read.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Cursor cursor = null;
            Uri uri = result.getData().getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            if (uri != null) {
                cursor = hostActivity.getContentResolver().query(uri, projection, null, null, null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String contactName = cursor.getString(nameIndex);
                int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // The number is normalised before validation, and the field is filled only when
                // the normalised form passes; the description then carries the contact's name.
                String phone = AppUtils.normalizePhoneNumber(cursor.getString(numberIndex));
                if (AppUtils.validatePhoneField(phoneNumberField, phone)) {
                    phoneNumberField.setText(phone);
                    phoneNumberField.setSelection(phone.length());
                    descriptionField.setText(getString(R.string.const_cmtF, contactName));
                } else {
                    // A number that fails validation leaves the phone field untouched and shows a
                    // long toast.
                    Toast.makeText(hostActivity, R.string.const_pmicpy, Toast.LENGTH_LONG).show();
                }
            }
            // The cursor is closed whether or not it had a row.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void applyLowerAmount(String amountStr, DialogInterface dialog, int which) {
        // The text change fires the amount watcher, which sets amount, the flag and the hints; the
        // field itself stays disabled.
        amountField.setText(amountStr);
    }

    private void applyUpperAmount(String amountStr, DialogInterface dialog, int which) {
        amountField.setText(amountStr);
    }

    private void onAmountCancelled(DialogInterface dialog, int which) {
        // Declining both rounded amounts asks the host to reset; this call assumes the fragment is
        // still attached.
        formListener.onReset();
    }

    // Scanned payload: bank code, account, phone, type, name and an optional amount.
    private void onQrScanned(ActivityResult result) {
        // The scanner's reply arrives with RESULT_CANCELED, and data must be present. The extra is
        // base64-decoded before it is checked for the marker string.
        if (result.getResultCode() == Activity.RESULT_CANCELED && result.getData() != null) {
            String scanned = AppUtils.decodeBase64(result.getData().getStringExtra(getString(R.string.const_qrrslt)));
            if (scanned.contains(getString(R.string.const_funqr))) {
                // After the marker is removed, the fields are comma-separated: data[0] bank code,
                // data[1] account, data[2] phone, data[3] type code, data[4] name and data[5]
                // amount when present.
                String[] data = scanned.replace(getString(R.string.const_funqr), "").split(",");
                // At least four fields are required, and the bank code must occur inside the
                // accepted-codes string; this is a substring check, not an exact list match.
                if (data.length > 3 && getString(R.string.const_bancc).contains(data[0])) {
                    selectBankByCode(data[0], false);
                    recipientBankField.setEnabled(false);
                    accountNumberField.setText(data[1]);
                    accountNumberField.setEnabled(false);
                    phoneNumberField.setText(data[2]);
                    phoneNumberField.setEnabled(false);
                    selectTypeByCode(data[3]);
                    transactionTypeField.setEnabled(false);
                    // With exactly four fields, reading data[4] throws; the catch then leaves the
                    // description empty instead of abandoning the scan.
                    try {
                        descriptionField.setText(getString(R.string.const_cmtF, data[4]));
                    } catch (Exception e) {
                        e.printStackTrace();
                        descriptionField.setText("");
                    }
                    try {
                        secondaryField.setText(data[4]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        secondaryField.setText("");
                    }
                    // A sixth field goes through the rounding prompt; without one, the amount is
                    // left empty and focused, with Done on the keyboard.
                    if (data.length > 5) {
                        promptAmountRange(data[5]);
                    } else {
                        amountField.setText("");
                        amountField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        amountField.requestFocus();
                    }
                    updateSubmitEnabled();
                    // Once the recipient is locked by the scan, the frequent and contact icons are
                    // hidden.
                    scanLayout.setEndIconVisible(false);
                    contactLayout.setEndIconVisible(false);
                    loadedFromQr = true;
                } else {
                    // Either the payload was too short or its bank code was not accepted; the same
                    // notice is used when a frequent entry has an unknown bank.
                    AppUtils.buildConfirmDialog(hostActivity, R.string.dlg_why_notice, R.string.const_noqrcode)
                            .setCancelable(false)
                            .setPositiveButton(2131886192, null)
                            .show();
                }
            } else {
                AppUtils.buildConfirmDialog(hostActivity, R.string.dlg_why_notice, R.string.const_qrnf)
                        .setCancelable(false)
                        .setPositiveButton(2131886192, null)
                        .show();
            }
        }
    }

    private void onFrequentSelected(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // The array is read in saved order (bank, account, phone, type, name); the bank code
            // must occur in the accepted-codes string before anything is filled.
            String[] values = result.getData().getStringArrayExtra(getString(R.string.const_rsltArray));
            if (values != null) {
                if (getString(R.string.const_bancc).contains(values[0])) {
                    selectBankByCode(values[0], false);
                    recipientBankField.setEnabled(false);
                    accountNumberField.setText(values[1]);
                    accountNumberField.setEnabled(false);
                    phoneNumberField.setText(values[2]);
                    phoneNumberField.setEnabled(false);
                    selectTypeByCode(values[3]);
                    transactionTypeField.setEnabled(false);
                    descriptionField.setText(getString(R.string.const_cmtF, values[4]));
                    amountField.setText("");
                    amountField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    amountField.requestFocus();
                    // A loaded frequent entry disables the save-as-frequent checkbox; typing in
                    // the account or phone field enables it again.
                    secondaryToggle.setEnabled(false);
                    contactLayout.setEndIconVisible(false);
                    updateSubmitEnabled();
                } else {
                    AppUtils.buildConfirmDialog(hostActivity, R.string.dlg_why_notice, R.string.const_noqrcode)
                            .setPositiveButton(2131886192, null)
                            .show();
                }
            }
        }
    }

    private void confirmClearFavorite(int which) {
        // Asks before removing a saved sender value; which is 1 for the name and 2 for the
        // document and is passed on unchanged to clearSavedEntry.
        AppUtils.buildConfirmDialog(hostActivity, 2131886680, R.string.const_rdtct)
                .setNegativeButton(R.string.cnf_no, null)
                .setPositiveButton(R.string.const_dolrm, (d, w) -> clearSavedEntry(which, d, w))
                .show();
    }

    private void clearSavedEntry(int type, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = prefs.edit();
        switch (type) {
            case 1:
                // Clearing the text fires the name watcher, which recomputes fieldFilled[1] and
                // the submit state on its own.
                editor.remove(getString(R.string.const_actS));
                accountNameField.setText("");
                break;
            case 2:
                editor.remove(getString(R.string.const_dctS));
                selectDocumentByCode("");
                // selectDocumentByCode("") leaves the flag as it was, so it is cleared here and
                // submit is re-checked.
                fieldFilled[2] = false;
                updateSubmitEnabled();
                break;
        }
        editor.apply();
        // A sender value is now missing, so the hide toggle is withdrawn, matching the rule in
        // onCreateOptionsMenu.
        toggleMenuItem.setVisible(false);
    }
}
