/*
 * Collects one mobile-payment entry (type, name, account, amount, bank, recipient text and an
 * optional note) and hands it to the host activity. Values arrive by typing, from the favourites
 * screen, from a scanned QR payload or a picked contact, or from fragment arguments that prefill
 * and lock fields. Every input path writes the same two arrays: trimmed text into formValues and a
 * per-field flag into fieldValid. updateSubmitButtons then enables both buttons only when the
 * required flags are set. Confirming the dialog builds summary strings into formValues[7] and [8]
 * and passes them to the ItemCheckListener captured in onAttach. onCreate must run before
 * onCreateView, because the prefill data, type options, bank list and fee table are loaded there.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemCheckListener;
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
 * Fragmento con el formulario de un nuevo registro de pago móvil.
 */
@SuppressLint("InflateParams")
public class PagoMovilFormFragment16 extends Fragment {
    // 2000: permiso de contactos, 2001: permiso de cámara
    private int permissionRequestCode;
    /**
     * Holds the string resource id of the button that opened the confirmation dialog; it is shown
     * in the dialog text and passed unchanged to the listener in notifyCallback.
     */
    private int pendingFieldIndex;
    /**
     * Index 0 is the plain submit button and index 1 the submit-and-save button;
     * updateSubmitButtons always enables or disables both together.
     */
    private final Button[] actionButtons = new Button[2];
    /**
     * Slots are 0 type code, 1 name, 2 account, 3 amount as produced by Double.toString, 4 bank
     * code, 5 recipient text, 6 note, 7 summary and 8 history text. Every slot is set to "" in
     * onCreate and on clear, so the isEmpty checks elsewhere never see null.
     */
    private final String[] formValues = new String[9];
    /**
     * Flags 0 to 4 track slots 0 to 4 of formValues, and flag 5 tracks the note in slot 6; the
     * recipient text in slot 5 has no flag, so it is optional.
     */
    private final boolean[] fieldValid = new boolean[6];
    private List<OptionItem> typeOptions = new ArrayList<>();
    private List<OptionItem> bankList;
    private BeneficiaryStore storage;
    private FeeSchedule rateTable;
    /**
     * Parsed amount, or 0.0 when the text fails validation; it decides fieldValid[3] and whether
     * updateAmountHint shows a fee.
     */
    private double amountValue = 0.0;
    /**
     * Stops a second confirmation dialog from stacking on repeated taps; it is cleared by either
     * negative button, by the clear action and in notifyCallback.
     */
    private boolean dialogShowing = false;
    private boolean prefilled = false;
    private boolean isLockedEntry;
    private boolean isContactEntry;
    private boolean isReadOnlyEntry;
    /**
     * Split with limit -1 so trailing empty fields are kept, for example "a;b;;" gives four
     * elements; onCreateView reads indexes 0 to 5.
     */
    private String[] prefillValues;
    /**
     * This flag and the two indexes below come from the arguments and are forwarded as extras to
     * the favourites and QR activities.
     */
    private boolean fromFrecuentes;
    private int formIndex;
    private int extraIndex;
    private String flowType;
    private MenuItem frecuentesMenuItem;
    private ScrollView scrollView;
    private TextInputEditText typeInput;
    private TextInputLayout favoritesLayout;
    private TextInputEditText nameInput;
    private TextInputLayout contactPickerLayout;
    private TextInputEditText accountInput;
    private TextInputLayout amountLayout;
    private TextInputEditText amountInput;
    private TextInputEditText bankInput;
    private TextInputEditText recipientNameInput;
    private CheckBox saveCheckBox;
    private TextInputLayout noteLayout;
    private TextInputEditText noteInput;
    private ShapeableImageView statusIcon;
    private ItemCheckListener callback;
    private FragmentActivity hostActivity;
    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);
    /**
     * Created in a field initializer because registerForActivityResult has to be called before the
     * fragment is created. The single callback uses permissionRequestCode to tell which permission
     * it answers, so that code must be set before each launch.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    /**
     * Returns true to consume the long press, so only the tap handler opens the type picker.
     */
    private static boolean onTypeLongClick(View v) { return true; }

    private void onTypeSelected(DialogInterface dialog, int which) {
        selectType(which);
        dialog.dismiss();
    }

    /**
     * Pre-checks the option whose code matches the current type, and onTypeSelected applies the
     * choice and closes the dialog.
     */
    private void showTypePicker(View v) {
        AppUtils.buildDialogFromRes(hostActivity, R.string.msgNuevoRegVentana6)
                .setSingleChoiceItems(OptionItem.namesOf(typeOptions), OptionItem.indexOfCode(typeOptions, formValues[0]), this::onTypeSelected)
                .show();
    }

    /**
     * The chosen favourite comes back through onFavoriteResult.
     */
    private void openFavorites(View v) {
        Intent frecuentesIntent = new Intent(hostActivity, FrecuentesPmActivity.class);
        frecuentesIntent.putExtra(getString(R.string.msgKeyFlujoDesdeFrecuentes), fromFrecuentes);
        frecuentesIntent.putExtra(getString(R.string.msgSkelExtraIndex), extraIndex);
        frecuentesIntent.putExtra(getString(R.string.msgSkelFormIndex), formIndex);
        activityLauncher.launch(frecuentesIntent, this::onFavoriteResult);
    }

    private void onContactIconClick(View v) { checkContactsPermission(); }

    /**
     * NEXT opens the bank picker when the bank field is still editable, otherwise it jumps to the
     * recipient field. DONE moves to the recipient field, scrolls down and hides the keyboard.
     * Returning true for every action keeps the default IME handling from running.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (bankInput.isEnabled()) bankInput.performClick();
            else recipientNameInput.requestFocus();
            return true;
        }
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            recipientNameInput.requestFocus();
            scrollView.fullScroll(View.FOCUS_DOWN);
            AppUtils.hideKeyboard(hostActivity);
        }
        return true;
    }

    /**
     * Consumes the long press so only a tap opens the bank list.
     */
    private static boolean onBankLongClick(View v) { return true; }

    /**
     * Used when no bank is chosen yet, from the plain list.
     */
    private void onBankPicked(DialogInterface dialog, int which) {
        selectBank(which);
        dialog.dismiss();
    }

    /**
     * Used when a bank is already chosen, from the single-choice list with that bank checked; the
     * effect is the same as a first pick.
     */
    private void onBankReplaced(DialogInterface dialog, int which) {
        selectBank(which);
        dialog.dismiss();
    }

    private void showBankPicker(View v) {
        AppUtils.hideKeyboard(hostActivity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, R.string.msgNuevoRegVentana7);
        // An empty bank code means nothing is chosen, so a plain list is shown; otherwise the
        // current bank is found by code and pre-checked.
        if (formValues[4].isEmpty())
            builder.setItems(OptionItem.namesOf(bankList), this::onBankPicked);
        else
            builder.setSingleChoiceItems(OptionItem.namesOf(bankList), OptionItem.indexOfCode(bankList, formValues[4]), this::onBankReplaced);
        builder.show();
    }

    /**
     * Checking the box reveals the note field and also makes the note flag fieldValid[5] required,
     * so the buttons are re-evaluated.
     */
    private void onExtraToggled(CompoundButton buttonView, boolean isChecked) {
        noteLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if (isChecked) noteInput.requestFocus();
        updateSubmitButtons();
    }

    private void onSubmitClicked(View v) { showConfirmDialog(R.string.msgBtnNuevoReg); }

    private void onSaveClicked(View v) { showConfirmDialog(R.string.msgBtnGuardarFrecuente); }

    /**
     * In read-only mode the icon cancels and leaves the screen. Otherwise the arrays are emptied
     * first, because applyBankValue("") does not reset the bank flag and selectType(0) sets
     * fieldValid[0] back to true. Each setText("") then runs the watchers again; the amount
     * watcher turns the empty amount into "0.0". selectType also shows the status icon, which is
     * why the icon is hidden again at the end.
     */
    private void onClearClicked(View v) {
        if (isReadOnlyEntry) {
            hostActivity.setResult(Activity.RESULT_CANCELED);
            hostActivity.onBackPressed();
        } else {
            Arrays.fill(formValues, "");
            Arrays.fill(fieldValid, false);
            scrollView.fullScroll(View.FOCUS_UP);
            selectType(0);
            typeInput.setEnabled(true);
            nameInput.setText("");        nameInput.setEnabled(true);
            accountInput.setText("");     accountInput.setEnabled(true);
            amountInput.setText("");      amountInput.setImeOptions(EditorInfo.IME_ACTION_NEXT); amountInput.setEnabled(true);
            applyBankValue("");           bankInput.setEnabled(true);
            recipientNameInput.setText(""); recipientNameInput.setEnabled(true);
            saveCheckBox.setChecked(false);
            noteInput.setText("");
            noteLayout.setVisibility(View.GONE);
            favoritesLayout.setEndIconVisible(true);
            contactPickerLayout.setEndIconVisible(true);
            frecuentesMenuItem.setVisible(true);
            dialogShowing = false;
            statusIcon.setVisibility(View.GONE);
            nameInput.requestFocus();
        }
    }

    private void onConfirmCancel(DialogInterface dialog, int which) { dialogShowing = false; }

    /**
     * Positive path of the ordinary dialog. It fills slot 7 from the template chosen in
     * showConfirmDialog and slot 8 from the history template, adding the recipient line only when
     * slot 5 is non-empty. Nothing is written to storage here; the listener receives the values.
     */
    private void onSummaryConfirmed(int summaryRes, DialogInterface dialog, int which) {
        formValues[7] = getString(summaryRes, formValues[4], formValues[2], formValues[1], AppUtils.formatParsedAmountFr(formValues[3], 2, false));
        formValues[8] = getString(R.string.msgSkelRegistroCompletoHistorial,
                AppUtils.formatParsedAmountFr(formValues[3], 2, true),
                formValues[1],
                AppUtils.formatWithDash(formValues[2]),
                storage.getBancoDescripcion(formValues[4]),
                formValues[5].isEmpty() ? "" : getString(R.string.msgSkelRegistroCompletoHistorial2, formValues[5]));
        notifyCallback();
    }

    /**
     * Positive path of the annulment dialog. It builds the same summary with another history
     * template, then stores a favourite if the box is checked, then inserts the history record
     * before notifying. The favourite is stored as note, type text, name, account and bank. The
     * type code is turned back into type text by the inverse of the mapping used when favourites
     * or prefill data are loaded.
     */
    private void onConfirmWithSave(int summaryRes, DialogInterface dialog, int which) {
        formValues[7] = getString(summaryRes, formValues[4], formValues[2], formValues[1], AppUtils.formatParsedAmountFr(formValues[3], 2, false));
        formValues[8] = getString(R.string.msgSkelRegistroCompletoHistorial3,
                AppUtils.formatParsedAmountFr(formValues[3], 2, true),
                formValues[1],
                AppUtils.formatWithDash(formValues[2]),
                storage.getBancoDescripcion(formValues[4]),
                formValues[5].isEmpty() ? "" : getString(R.string.msgSkelRegistroCompletoHistorial2, formValues[5]));
        if (saveCheckBox.isChecked())
            storage.saveFrecuente(new String[]{formValues[6],
                    formValues[0].equals(getString(R.string.msgSkelTipoTextoCuenta)) ? getString(R.string.msgTipoTextoPrincipal) : getString(R.string.msgTipoTextoCuenta),
                    formValues[1], formValues[2], formValues[4]});
        storage.insertRegistro(formValues[8]);
        notifyCallback();
    }

    private void onConfirmDismiss(DialogInterface dialog, int which) { dialogShowing = false; }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_scan_qr) {
            AppUtils.hideKeyboard(hostActivity);
            if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                AppUtils.buildConfirmDialog(hostActivity, R.string.msgAlerta, R.string.msgDialogPermisoCamara)
                        .setNegativeButton(R.string.msgBtnLateral, null)
                        .setPositiveButton(R.string.msgBtnSiguiente, this::onCameraRationaleAccepted)
                        .show();
            } else
                launchQrScanner();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onCameraRationaleAccepted(DialogInterface dialog, int which) {
        permissionRequestCode = 2001;
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ItemCheckListener)
            callback = (ItemCheckListener) context;
        else
            throw new RuntimeException(getString(R.string.msgSkelOnitemsCheckedListener, context.toString()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        setHasOptionsMenu(true);
        Arrays.fill(formValues, "");
        Arrays.fill(fieldValid, false);
        // Without arguments every mode flag stays false, flowType stays null and no prefill is
        // read.
        if (getArguments() != null) {
            fromFrecuentes = getArguments().getBoolean(getString(R.string.msgKeyFlujoDesdeFrecuentes));
            formIndex = getArguments().getInt(getString(R.string.msgSkelFormIndex));
            extraIndex = getArguments().getInt(getString(R.string.msgSkelExtraIndex));
            flowType = getArguments().getString(getString(R.string.msgSkelFlowType));
            isLockedEntry = getArguments().getBoolean(getString(R.string.msgSkelIsLockedEntry), false);
            isContactEntry = getArguments().getBoolean(getString(R.string.msgSkelIsContactEntry), false);
            isReadOnlyEntry = getArguments().getBoolean(getString(R.string.msgSkelIsReadOnlyEntry), false);
            // Prefill data is read only when one of the three entry modes is on, so prefillValues
            // stays null otherwise.
            if (isLockedEntry || isContactEntry || isReadOnlyEntry)
                prefillValues = getArguments().getString(getString(R.string.msgSkelPrefillData), "").split(";", -1);
        }
        storage = new BeneficiaryStore(hostActivity);
        typeOptions = OptionItem.loadEntries(hostActivity, R.array.msgMenuNuevoRegCodes, R.array.msgMenuNuevoRegName);
        bankList = storage.getBancosList();
        SharedPreferences prefs = hostActivity.getSharedPreferences(getString(R.string.preference_filename), Context.MODE_PRIVATE);
        // Tags crash reports with the stored licence id, falling back to the resource default when
        // none is saved.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.msgSkelIdLicencia), getString(R.string.string_vacio))));
        // Parses the fee table from preferences, or from the bundled default string when nothing
        // is stored.
        rateTable = new FeeSchedule(prefs.getString(getString(R.string.skel_tarifas), getString(R.string.tarifaDefaultPagoMovil)));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        frecuentesMenuItem = menu.findItem(R.id.action_scan_qr);
        if (isLockedEntry || isContactEntry || isReadOnlyEntry)
            frecuentesMenuItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views, then attaches the watchers that keep formValues and fieldValid in step
        // with the text, then applies any prefill.
        View binding = inflater.inflate(R.layout.fragment_nuevo_reg, container, false);

        scrollView      = binding.findViewById(R.id.nr803);
        typeInput       = binding.findViewById(R.id.nr712);
        favoritesLayout = binding.findViewById(R.id.nr715);
        nameInput       = binding.findViewById(R.id.nr706);
        contactPickerLayout = binding.findViewById(R.id.nr804);
        accountInput    = binding.findViewById(R.id.nr802);
        amountLayout    = binding.findViewById(R.id.nr713);
        amountInput     = binding.findViewById(R.id.nr707);
        bankInput       = binding.findViewById(R.id.nr704);
        recipientNameInput = binding.findViewById(R.id.nr705);
        saveCheckBox    = binding.findViewById(R.id.nr301);
        noteLayout      = binding.findViewById(R.id.nr708);
        noteInput       = binding.findViewById(R.id.nr703);
        actionButtons[0]= binding.findViewById(R.id.nrBtnSubmit);
        actionButtons[1]= binding.findViewById(R.id.nrBtnSubmitSave);
        statusIcon      = binding.findViewById(R.id.btnCancelar);

        typeInput.setOnClickListener(this::showTypePicker);
        typeInput.setOnLongClickListener(PagoMovilFormFragment16::onTypeLongClick);
        // Each edit re-validates the trimmed name against the rule named by the hint key, shows
        // the clear icon and re-enables the save checkbox, which a favourite fill may have
        // disabled.
        nameInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[1] = s.toString().trim();
                fieldValid[1] = AppUtils.validateField(getString(R.string.msgSkelHintCampo2), formValues[1]);
                statusIcon.setVisibility(View.VISIBLE);
                updateSubmitButtons();
                saveCheckBox.setEnabled(true);
            }
            public void afterTextChanged(Editable s) {}
        });
        favoritesLayout.setEndIconOnClickListener(this::openFavorites);
        accountInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence charsequence, int start, int before, int count) {
                formValues[2] = charsequence.toString().trim();
                fieldValid[2] = AppUtils.validateField(getString(R.string.msgSkelHintCampo3), formValues[2]);
                statusIcon.setVisibility(View.VISIBLE);
                updateSubmitButtons();
                saveCheckBox.setEnabled(true);
            }
            public void afterTextChanged(Editable s) {}
        });
        contactPickerLayout.setEndIconOnClickListener(this::onContactIconClick);
        // Commas become dots, so "12,5" parses to 12.5 and slot 3 becomes "12.5". Text that fails
        // validation gives 0.0, stored as "0.0", and the flag is false.
        amountInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence charsequence, int start, int before, int count) {
                String amountText = charsequence.toString().trim().replace(",", ".");
                // A lone "." is rewritten to "0." with the cursor after it. That setText runs this
                // watcher again with "0.", which skips this branch, so the nesting stops after one
                // level; "0." parses to 0.0 and stays invalid.
                if (!amountText.isEmpty() && amountText.startsWith(".") && amountText.length() == 1) {
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    amountText = "0.";
                }
                amountValue = AppUtils.validateField(getString(R.string.msgSkelHintCampo4), amountText) ? Double.parseDouble(amountText) : 0.0;
                fieldValid[3] = amountValue > 0.0;
                formValues[3] = Double.toString(amountValue);
                statusIcon.setVisibility(View.VISIBLE);
                updateSubmitButtons();
                updateAmountHint();
            }
            public void afterTextChanged(Editable s) {}
        });
        amountInput.setOnEditorActionListener(this::onEditorAction);
        bankInput.setOnClickListener(this::showBankPicker);
        bankInput.setOnLongClickListener(PagoMovilFormFragment16::onBankLongClick);
        // The recipient text is stored but sets no flag, so it never blocks the buttons.
        recipientNameInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[5] = s.toString().trim();
                statusIcon.setVisibility(View.VISIBLE);
                updateSubmitButtons();
            }
            public void afterTextChanged(Editable s) {}
        });
        saveCheckBox.setOnCheckedChangeListener(this::onExtraToggled);
        // The note flag only matters while the save checkbox is checked.
        noteInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[6] = s.toString().trim();
                fieldValid[5] = AppUtils.validateField(getString(R.string.msgSkelHintCampoFrecuente), formValues[6]);
                statusIcon.setVisibility(View.VISIBLE);
                updateSubmitButtons();
            }
            public void afterTextChanged(Editable s) {}
        });
        actionButtons[0].setText(HtmlCompat.fromHtml(getString(R.string.msgTextoBtnNuevoReg), HtmlCompat.FROM_HTML_MODE_LEGACY));
        actionButtons[1].setText(HtmlCompat.fromHtml(getString(R.string.msgTextoBtnGuardarFrecuente), HtmlCompat.FROM_HTML_MODE_LEGACY));
        actionButtons[0].setOnClickListener(this::onSubmitClicked);
        actionButtons[1].setOnClickListener(this::onSaveClicked);
        statusIcon.setOnClickListener(this::onClearClicked);

        // Starts with the first type as the default; selectType shows the status icon, so it is
        // hidden straight after.
        selectType(0);
        statusIcon.setVisibility(View.GONE);

        // Prefill order is type text, name, account, amount, bank code and recipient. The amount
        // must parse as a number; a positive amount is shown and locked, while zero leaves the
        // field open and focused.
        if (isLockedEntry || isContactEntry || isReadOnlyEntry) {
            selectTypeByName(prefillValues[0].equals( getString(R.string.msgTipoTextoCuenta) ) ? getString(R.string.msgSkelTipoCodigoContacto) : getString(R.string.msgSkelTipoTextoCuenta));
            typeInput.setEnabled(false);
            nameInput.setText(prefillValues[1]);   nameInput.setEnabled(false);
            accountInput.setText(prefillValues[2]); accountInput.setEnabled(false);
            if (Double.parseDouble(prefillValues[3]) > 0.0) {
                amountInput.setText(AppUtils.formatParsedAmountFr(prefillValues[3], 2, false));
                amountInput.setEnabled(false);
            } else {
                amountInput.setText("");
                amountInput.setEnabled(true);
                amountInput.requestFocus();
            }
            applyBankValue(prefillValues[4]);
            bankInput.setEnabled(false);
            recipientNameInput.setText(prefillValues[5]); recipientNameInput.setEnabled(false);
            updateAmountHint();
            favoritesLayout.setEndIconVisible(false);
            contactPickerLayout.setEndIconVisible(false);
        }
        // Locked and read-only modes hide the save checkbox; contact mode also copies the
        // recipient into the note with the cursor at its end.
        if (isLockedEntry) {
            recipientNameInput.setText(prefillValues[5]);
            saveCheckBox.setVisibility(View.GONE);
            statusIcon.setVisibility(View.GONE);
        } else if (isContactEntry) {
            recipientNameInput.setText(getString(R.string.msgSkelTipoTextoContacto, prefillValues[5]));
            noteInput.setText(prefillValues[5]);
            noteInput.setSelection(prefillValues[5].length());
            statusIcon.setVisibility(View.GONE);
        } else if (isReadOnlyEntry) {
            recipientNameInput.setText(getString(R.string.msgSkelTipoTextoContacto, prefillValues[5]));
            saveCheckBox.setVisibility(View.GONE);
            statusIcon.setVisibility(View.GONE);
        }
        return binding;
    }

    /**
     * The record is read as type text, name, account, bank code and recipient. It is accepted only
     * when the type text occurs inside the msgTipoTextoContacto resource string. The amount is
     * cleared and set to the DONE action so the keyboard moves on to the recipient. The save
     * checkbox is disabled because the entry comes from the favourites.
     */
    private void onFavoriteResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            String[] record = result.getData().getStringArrayExtra(getString(R.string.msgSkelFormData));
            if (record != null) {
                if (getString(R.string.msgTipoTextoContacto).contains(record[0])) {
                    selectTypeByName(record[0].equals( getString(R.string.msgTipoTextoCuenta) ) ? getString(R.string.msgSkelTipoCodigoContacto) : getString(R.string.msgSkelTipoTextoCuenta));
                    typeInput.setEnabled(false);
                    nameInput.setText(record[1]);   nameInput.setEnabled(false);
                    accountInput.setText(record[2]); accountInput.setEnabled(false);
                    applyBankValue(record[3]); bankInput.setEnabled(false);
                    recipientNameInput.setText(getString(R.string.msgSkelTipoTextoContacto, record[4]));
                    amountInput.setText(""); amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE); amountInput.requestFocus();
                    saveCheckBox.setEnabled(false);
                    contactPickerLayout.setEndIconVisible(false);
                    updateSubmitButtons();
                } else
                    AppUtils.buildConfirmDialog(hostActivity, R.string.msgAviso, R.string.msgDialogFrecuenteIncompleto).setPositiveButton(R.string.msgBtnGenerico, null).show();
            }
        }
    }

    /**
     * Only the first row of the picked contact is read. The number is normalized and checked with
     * the same rule as the account field before it fills the account and recipient text. The
     * cursor is closed whether or not a row was found.
     */
    private void onContactPicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri contactUri = result.getData().getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor cursor = contactUri != null ? hostActivity.getContentResolver().query(contactUri, projection, null, null, null) : null;
            if (cursor != null && cursor.moveToFirst()) {
                String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNum = AppUtils.normalizePhoneNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                if (AppUtils.validateField(getString(R.string.msgSkelHintCampo3), phoneNum)) {
                    accountInput.setText(phoneNum);
                    accountInput.setSelection(phoneNum.length());
                    recipientNameInput.setText(getString(R.string.msgSkelTipoTextoContacto, contactName));
                } else
                    Toast.makeText(hostActivity, R.string.msgDialogContactoInvalido, Toast.LENGTH_LONG).show();
            }
            if (cursor != null) cursor.close();
        }
    }

    /**
     * In the contacts case a grant re-runs checkContactsPermission, which now goes straight to the
     * picker. Any code other than the two handled ones is ignored.
     */
    private void onPermissionResult(Boolean isGranted) {
        switch (permissionRequestCode) {
            case 2000:
                if (isGranted) checkContactsPermission();
                else Toast.makeText(hostActivity, R.string.msgDialogPermisoContactos, Toast.LENGTH_SHORT).show();
                break;
            case 2001:
                if (isGranted) { AppUtils.hideKeyboard(hostActivity); launchQrScanner(); }
                else Toast.makeText(hostActivity, R.string.msgDialogPermisoCamaraNoti, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Sends the same flow extras as the favourites screen; the scanned text comes back through
     * handleQrResult.
     */
    private void launchQrScanner() {
        Intent qrIntent = new Intent(hostActivity, LectorQrActivity.class);
        qrIntent.putExtra(getString(R.string.msgKeyFlujoDesdeFrecuentes), fromFrecuentes);
        qrIntent.putExtra(getString(R.string.msgSkelExtraIndex), extraIndex);
        qrIntent.putExtra(getString(R.string.msgSkelFormIndex), formIndex);
        activityLauncher.launch(qrIntent, this::handleQrResult);
    }

    private void launchContactPicker() {
        Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        activityLauncher.launch(pickContact, this::onContactPicked);
    }

    /**
     * The payload is read only when the result code is RESULT_CANCELED and data is present. It is
     * Base64-decoded, the marker resource text is removed and the rest is split on commas.
     */
    private void handleQrResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_CANCELED && result.getData() != null) {
            String rawData = result.getData().getStringExtra(getString(R.string.msgSkelCirl));
            String decodedData = AppUtils.decodeBase64(rawData);
            if (decodedData.contains(getString(R.string.msgPagomovilQrPart1))) {
                String[] qrParts = decodedData.replace(getString(R.string.msgPagomovilQrPart1), "").split(",");
                // At least four parts are needed: type, name, account and bank. With exactly four,
                // reading index 4 throws and the catch blocks blank the recipient and note. A
                // sixth part fills and locks the amount; otherwise the amount stays open with the
                // DONE action.
                if (qrParts.length > 3 && getString(R.string.msgTipoTextoContacto).contains(qrParts[0])) {
                    selectTypeByName(qrParts[0].equals( getString(R.string.msgTipoTextoCuenta) ) ? getString(R.string.msgSkelTipoCodigoContacto) : getString(R.string.msgSkelTipoTextoCuenta));
                    typeInput.setEnabled(false);
                    nameInput.setText(qrParts[1]);      nameInput.setEnabled(false);
                    accountInput.setText(qrParts[2]);   accountInput.setEnabled(false);
                    applyBankValue(qrParts[3]);         bankInput.setEnabled(false);
                    try {
                        recipientNameInput.setText(getString(R.string.msgSkelTipoTextoContacto, qrParts[4]));
                    } catch (Exception ex) { ex.printStackTrace(); recipientNameInput.setText(""); }
                    try { noteInput.setText(qrParts[4]); } catch (Exception ex) { ex.printStackTrace(); noteInput.setText(""); }
                    if (qrParts.length > 5) {
                        amountInput.setText(AppUtils.formatParsedAmountFr(qrParts[5], 2, false));
                        amountInput.setEnabled(false);
                    } else {
                        amountInput.setText("");
                        amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        amountInput.requestFocus();
                    }
                    updateSubmitButtons();
                    favoritesLayout.setEndIconVisible(false);
                    contactPickerLayout.setEndIconVisible(false);
                    prefilled = true;
                } else
                    AppUtils.buildConfirmDialog(hostActivity, R.string.msgAviso, R.string.msgDialogFrecuenteIncompleto).setPositiveButton(R.string.msgBtnGenerico, null).show();
            } else
                AppUtils.buildConfirmDialog(hostActivity, R.string.msgAviso, R.string.msgDialogQrInvalido).setPositiveButton(R.string.msgBtnGenerico, null).show();
        }
    }

    /**
     * Stores the code of the chosen option, marks the type valid and picks the favourites hint
     * from the type. Setting focus to the name field moves the user to the next input.
     */
    private void selectType(int position) {
        formValues[0] = typeOptions.get(position).getCode();
        typeInput.setText(typeOptions.get(position).getName());
        fieldValid[0] = true;
        statusIcon.setVisibility(View.VISIBLE);
        updateSubmitButtons();
        saveCheckBox.setEnabled(true);
        favoritesLayout.setHint(getString(formValues[0].contentEquals( getString(R.string.msgSkelTipoTextoCuenta) ) ? R.string.msgDialogConFrecuente : R.string.msgDialogConFrecuente2));
        nameInput.requestFocus();
    }

    private void selectTypeByName(String name) { selectType(OptionItem.indexOfCode(typeOptions, name)); }

    /**
     * The loop covers flags 0 to 4, or 0 to 5 while the checkbox is checked. For example, flags
     * true, true, true, true, true, false enable the buttons when unchecked but disable them when
     * checked.
     */
    private void updateSubmitButtons() {
        boolean allValid = true;
        for (int i = 0; i < (saveCheckBox.isChecked() ? 6 : 5); i++) {
            allValid = allValid && fieldValid[i];
        }
        actionButtons[0].setEnabled(allValid);
        actionButtons[1].setEnabled(allValid);
    }

    /**
     * Marks the bank valid, stores its code, refreshes the fee hint and moves focus to the
     * recipient field.
     */
    private void selectBank(int position) {
        fieldValid[4] = true;
        formValues[4] = bankList.get(position).getCode();
        bankInput.setText(bankList.get(position).getName());
        updateAmountHint();
        statusIcon.setVisibility(View.VISIBLE);
        updateSubmitButtons();
        saveCheckBox.setEnabled(true);
        scrollView.fullScroll(View.FOCUS_DOWN);
        recipientNameInput.requestFocus();
    }

    /**
     * An empty code only blanks the bank field and leaves fieldValid[4] unchanged. A non-empty
     * code goes through selectBank, which marks it valid and moves focus; this relies on
     * indexOfCode finding the code in bankList.
     */
    private void applyBankValue(String bankCode) {
        if (bankCode.isEmpty()) {
            formValues[4] = bankCode;
            bankInput.setText(bankCode);
        } else {
            selectBank(OptionItem.indexOfCode(bankList, bankCode));
        }
    }

    /**
     * The resource id is stored before the guard, so it reflects the latest tap even if a dialog
     * is already open. The summary template is chosen by type. An annulment flow leads to
     * onConfirmWithSave, which writes to storage; any other flow leads to onSummaryConfirmed.
     */
    private void showConfirmDialog(int dialogTitleRes) {
        pendingFieldIndex = dialogTitleRes;
        if (!dialogShowing) {
            dialogShowing = true;
            AppUtils.hideKeyboard(hostActivity);
            int summaryTitleRes = formValues[0].equals( getString(R.string.msgSkelTipoTextoCuenta) ) ? R.string.msgSkelBtnGuardaFrecuente2 : R.string.msgSkelBtnNuevoReg;
            if (flowType.contentEquals( getString(R.string.msgSkelTipoAnulacion) )) {
                AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.msgConfirmacionEspecial, getString(R.string.msgSkelSummaryDialog5, formValues[1], AppUtils.formatWithDash(formValues[2]), AppUtils.formatParsedAmountFr(formValues[3], 2, true), storage.getBancoNombre(formValues[4]), !formValues[5].isEmpty() ? getString(R.string.msgSkelRegistroCompletoHistorial2, formValues[5]) : "", getString(pendingFieldIndex)))
                        .setNegativeButton(R.string.msgBtnLateral, this::onConfirmCancel)
                        .setPositiveButton(R.string.msgBtnAnularFinal, (dialog, which) -> onConfirmWithSave(summaryTitleRes, dialog, which))
                        .show();
            } else {
                AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.msgAlerta, getString(R.string.msgSkelSummaryDialog4, getString(pendingFieldIndex), formValues[1], AppUtils.formatWithDash(formValues[2]), AppUtils.formatParsedAmountFr(formValues[3], 2, true), storage.getBancoNombre(formValues[4]), !formValues[5].isEmpty() ? getString(R.string.msgSkelRegistroCompletoHistorial2, formValues[5]) : ""))
                        .setNegativeButton(R.string.msgBtnLateral, this::onConfirmDismiss)
                        .setPositiveButton(R.string.msgBtnSiguienteSuma, (dialog, which) -> onSummaryConfirmed(summaryTitleRes, dialog, which))
                        .show();
            }
        }
    }

    /**
     * The fee is the larger of amount times the type's rate and the type's minimum. For example,
     * with a rate of 0.003 and a minimum of 1.0, an amount of 100 gives 1.0 and an amount of 1000
     * gives 3.0. A zero amount restores the default hint and clears the helper text.
     */
    private void updateAmountHint() {
        if (amountValue > 0.0) {
            amountLayout.setHint(getString(R.string.msgSkelHintCampo9, AppUtils.formatDecimalFr(amountValue, 2, true)));
            double total = formValues[0].equals( getString(R.string.msgSkelTipoTextoCuenta) )
                    ? Math.max(amountValue * rateTable.getPrimaryRate(), rateTable.getPrimaryAmount())
                    : Math.max(amountValue * rateTable.getSecondaryRate(), rateTable.getSecondaryAmount());
            amountLayout.setHelperText(HtmlCompat.fromHtml(getString(R.string.msgSkelMensajeEspera1, AppUtils.formatDecimalFr(total, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            amountLayout.setHint(getString(R.string.msgSkelHintCampo8));
            amountLayout.setHelperText("");
        }
    }

    /**
     * Without the contacts permission a rationale dialog comes first, and its positive button
     * starts the system request.
     */
    private void checkContactsPermission() {
        if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(hostActivity, R.string.msgAlerta, R.string.msgSkelDialogPermisoContactos)
                    .setNegativeButton(R.string.msgBtnLateral, null)
                    .setPositiveButton(R.string.msgBtnSiguiente, this::requestContactsPermission)
                    .show();
        } else {
            launchContactPicker();
        }
    }

    /**
     * Sets the dispatch code before launching, so onPermissionResult routes the answer to the
     * contacts case.
     */
    private void requestContactsPermission(DialogInterface dialog, int which) {
        permissionRequestCode = 2000;
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    /**
     * Delivers all form slots, the stored button resource and the checkbox state, then allows a
     * new dialog.
     */
    private void notifyCallback() {
        if (callback != null) callback.onItemsChecked(formValues, pendingFieldIndex, saveCheckBox.isChecked());
        dialogShowing = false;
    }
}
