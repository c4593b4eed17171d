/*
 * Runs a payment entry form whose fields can be typed by hand, picked from dialogs, or filled at
 * once from a frequents screen, a scanned QR payload, a picked contact, or fragment arguments.
 * Each field writes its value into the shared formValues array and, for every field but the
 * recipient name, a pass/fail flag into fieldValid; updateSubmitButton then re-decides whether
 * sending is allowed. Submitting opens a confirmation dialog, and accepting it formats two summary
 * strings into formValues, may store data through BeneficiaryStore, and hands the array to the
 * host's ItemSelectionListener. onAttach, onCreate and onCreateView must run in that order, since
 * each relies on state set by the one before.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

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
 * Lifecycle order matters: onAttach binds the host listener, onCreate reads arguments, options and
 * fee limits, onCreateView wires the views and applies any prefill, and onCreateOptionsMenu
 * captures the scan item that reset later reshows.
 */
@SuppressLint("InflateParams")
public class PagoMovilFormFragment5 extends Fragment {

    // Permission request codes
    private static final int PERMISSION_READ_CONTACTS = 2000;
    /**
     * Both codes only tag which request is in flight through pendingRequestCode; the permission
     * launcher itself never sees them.
     */
    private static final int PERMISSION_CAMERA = 2001;
    /**
     * Registered during construction, before the fragment is created; each launch call supplies
     * its own callback, so the frequents screen, the scanner and the contact picker all share this
     * one launcher.
     */
    protected final ActivityLauncher resultLauncher = ActivityLauncher.register(this);
    /**
     * Slots: 0 bank code, 1 documentInput text, 2 phone, 3 amount as Double.toString, 4 account
     * code, 5 recipient name, 6 confirmInput text, 7 and 8 summary strings built only when a
     * confirmation dialog is accepted; onCreate and reset fill every slot with "" so reads never
     * see null.
     */
    private final String[] formValues = new String[9];
    /**
     * Flags 0 to 4 pair with formValues 0 to 4, while flag 5 belongs to confirmInput
     * (formValues[6]); the recipient name has no flag, so it never blocks submitting.
     */
    private final boolean[] fieldValid = new boolean[6];
    /**
     * One launcher serves both the contacts and the camera permission; its callback gets only a
     * Boolean, so pendingRequestCode is set right before each launch to tell the two apart.
     */
    private final ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    private boolean isEditable;
    private int initialTypeId;
    private int initialPayeeId;
    private String flowType;
    private boolean prefilledFromShortcut;
    private boolean prefilledFromContact;
    private boolean prefilledFromReceive;
    private FeeSchedule amountLimits;
    private List bankOptions = new ArrayList<>();
    private List accountOptions;
    private ItemSelectionListener listener;
    /**
     * Blocks a second submit while a confirmation dialog is open; cleared by either cancel button,
     * by submitToListener and by reset.
     */
    private boolean isBusy = false;
    /**
     * Last parsed amount, 0.0 whenever the text fails validation; read by updateAmountHint for the
     * fee preview.
     */
    private double amount = 0.0;
    private int pendingRequestCode;
    private BeneficiaryStore recipientRepository;
    private boolean wasScanned = false;
    /**
     * Fields from the semicolon-separated argument: 0 bank code, 1 document, 2 phone, 3 amount, 4
     * account code, 5 recipient name.
     */
    private String[] prefilledValues;
    /**
     * Captured in onCreateOptionsMenu so prefills can hide it and reset can show it again.
     */
    private MenuItem qrMenuItem;

    // UI elements
    private ScrollView scrollView;
    private TextInputEditText bankInput;
    private TextInputEditText documentInput;
    private TextInputEditText phoneInput;
    private TextInputEditText amountInput;
    private TextInputEditText accountInput;
    private TextInputEditText recipientNameInput;
    private TextInputEditText confirmInput;
    private TextInputLayout bankLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout amountLayout;
    private CheckBox optionalCheckBox;
    private TextInputLayout optionalFieldLayout;
    private Button submitButton;
    private ShapeableImageView resetView;
    private FragmentActivity activity;

    /**
     * Returning true consumes the long press, so the field's default long-click handling such as
     * text selection does not run; the bank changes only through the picker dialog.
     */
    private static boolean consumeParentLongClick(View v) {
        return true;
    }

    /**
     * Same consumption for the account field, which changes only through its picker dialog.
     */
    private static boolean consumeAccountLongClick(View v) {
        return true;
    }

    /**
     * Only clears the busy flag; every entered value stays so the user can adjust and submit
     * again.
     */
    private void onCancelWarning(DialogInterface dialog, int which) {
        isBusy = false;
    }

    private void onDialogCancel(DialogInterface dialog, int which) {
        isBusy = false;
    }

    /**
     * Builds formValues[7] from account code, phone, bank code, document and amount (last format
     * flag false), and formValues[8] from a different template that adds the bank description and,
     * when a name is present, a name fragment; nothing is stored, unlike onConfirmAndSave.
     */
    private void onDialogConfirmSend(DialogInterface dialog, int which) {
        formValues[7] = getString(2131886865, formValues[4], formValues[2],
                formValues[0], formValues[1], AppUtils.formatParsedAmountFr(formValues[3], 2, false));
        formValues[8] = getString(2131886868,
                AppUtils.formatParsedAmountFr(formValues[3], 2, true),
                formValues[0], formValues[1],
                AppUtils.formatWithDash(formValues[2]),
                recipientRepository.getBancoDescripcion(formValues[4]),
                formValues[5].isEmpty() ? "" : getString(2131886151, formValues[5]));

        submitToListener();
    }

    /**
     * Builds formValues[7] like onDialogConfirmSend but formValues[8] from another template; when
     * the checkbox is checked it saves a frequent entry ordered as confirm text, bank, document,
     * phone, account code, then always records formValues[8] via insertRegistro before notifying
     * the listener.
     */
    private void onConfirmAndSave(DialogInterface dialog, int which) {
        formValues[7] = getString(2131886865, formValues[4], formValues[2],
                formValues[0], formValues[1], AppUtils.formatParsedAmountFr(formValues[3], 2, false));
        formValues[8] = getString(2131886869,
                AppUtils.formatParsedAmountFr(formValues[3], 2, true),
                formValues[0], formValues[1],
                AppUtils.formatWithDash(formValues[2]),
                recipientRepository.getBancoDescripcion(formValues[4]),
                formValues[5].isEmpty() ? "" : getString(2131886151, formValues[5]));

        if (optionalCheckBox.isChecked()) {
            recipientRepository.saveFrecuente(new String[]{formValues[6], formValues[0], formValues[1],
                    formValues[2], formValues[4]});
        }

        recipientRepository.insertRegistro(formValues[8]);
        submitToListener();
    }

    /**
     * The flow type, compared against a resource string, picks the dialog: a match leads to
     * onConfirmAndSave, anything else to onDialogConfirmSend; both previews show the same values
     * with a different title, template and confirm button.
     */
    private void onSubmitButtonClick(View v) {
        if (isBusy) return;
        isBusy = true;
        AppUtils.hideKeyboard(activity);

        if (flowType.contentEquals(getString(2131887569))) {
            com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildConfirmDialogWithMessage(activity, 2131888146,
                    getString(2131886863,
                            formValues[0],
                            formValues[1],
                            AppUtils.formatWithDash(formValues[2]),
                            AppUtils.formatParsedAmountFr(formValues[3], 2, true),
                            recipientRepository.getBancoNombre(formValues[4]),
                            formValues[5].isEmpty() ? "" : getString(2131886151, formValues[5])));
            builder.setNegativeButton(2131886579, (d, w) -> onCancelWarning(d, w));
            builder.setPositiveButton(2131888157, (d, w) -> onConfirmAndSave(d, w));
            builder.show();
        } else {
            com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildConfirmDialogWithMessage(activity, 2131886680,
                    getString(2131886862,
                            formValues[0],
                            formValues[1],
                            AppUtils.formatWithDash(formValues[2]),
                            AppUtils.formatParsedAmountFr(formValues[3], 2, true),
                            recipientRepository.getBancoNombre(formValues[4]),
                            formValues[5].isEmpty() ? "" : getString(2131886151, formValues[5])));
            builder.setNegativeButton(2131886579, (d, w) -> onDialogCancel(d, w));
            builder.setPositiveButton(2131886838, (d, w) -> onDialogConfirmSend(d, w));
            builder.show();
        }
    }

    private void onResetButtonClick(View v) {
        // A form prefilled from the receive path cannot be cleared; reset cancels the activity
        // result and leaves instead.
        if (prefilledFromReceive) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.onBackPressed();
        } else {
            // Arrays are cleared first; the setText calls below fire the text watchers, which
            // rewrite the slots they own, e.g. the empty amount text sets fieldValid[3] false
            // again.
            Arrays.fill(formValues, "");
            Arrays.fill(fieldValid, false);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            // Reselecting the default bank sets fieldValid[0] true and shows resetView, which is
            // why resetView is hidden again at the end.
            selectBankByCode(getString(2131888190));
            bankInput.setEnabled(true);
            documentInput.setText("");
            documentInput.setEnabled(true);
            phoneInput.setText("");
            phoneInput.setEnabled(true);
            amountInput.setText("");
            // Restores NEXT because the frequents and scan prefills switch the amount field to
            // DONE.
            amountInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            amountInput.setEnabled(true);
            selectAccountByCode("");
            accountInput.setEnabled(true);
            recipientNameInput.setText("");
            recipientNameInput.setEnabled(true);
            optionalCheckBox.setChecked(false);
            confirmInput.setText("");
            optionalFieldLayout.setVisibility(View.GONE);
            bankLayout.setEndIconVisible(true);
            phoneLayout.setEndIconVisible(true);
            qrMenuItem.setVisible(true);
            isBusy = false;
            // Hidden last because the watcher and selection callbacks above make it visible.
            resetView.setVisibility(View.GONE);
            documentInput.requestFocus();
        }
    }

    /**
     * Forwards the three argument values this fragment received; the chosen entry comes back
     * through handleActivityResult.
     */
    private void onFrequentsButtonClick(View v) {
        Intent intent = new Intent(activity, FrecuentesPmActivity.class);
        intent.putExtra(getString(2131887385), isEditable);
        intent.putExtra(getString(2131887736), initialPayeeId);
        intent.putExtra(getString(2131887473), initialTypeId);
        resultLauncher.launch(intent, this::handleActivityResult);
    }

    private void onContactPickerClick(View v) {
        requestContactsPermission();
    }

    /**
     * Always returns true so the IME action is consumed. NEXT opens the account dialog via
     * performClick when the account can still be changed, otherwise it jumps to the name; DONE,
     * set by prefills, scrolls down and hides the keyboard.
     */
    private boolean onAmountEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                if (accountInput.isEnabled()) {
                    accountInput.performClick();
                } else {
                    recipientNameInput.requestFocus();
                }
                break;
            case EditorInfo.IME_ACTION_DONE:
                recipientNameInput.requestFocus();
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                AppUtils.hideKeyboard(activity);
                break;
        }
        return true;
    }

    private void onAccountDialogItemClick(DialogInterface dialog, int which) {
        selectAccount(which);
        dialog.dismiss();
    }

    /**
     * Handler for the single-choice list used once an account is already chosen; it behaves like
     * the plain-list handler.
     */
    private void onAccountDialogItemClickOverride(DialogInterface dialog, int which) {
        selectAccount(which);
        dialog.dismiss();
    }

    /**
     * With no account chosen a plain list is shown; otherwise a single-choice list opens with the
     * current account checked through indexOfCode.
     */
    private void onAccountEditClick(View v) {
        AppUtils.hideKeyboard(activity);
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(activity, 2131887989);
        if (formValues[4].isEmpty()) {
            builder.setItems(OptionItem.namesOf(accountOptions),
                    (d, which) -> onAccountDialogItemClick(d, which));
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(accountOptions),
                    OptionItem.indexOfCode(accountOptions, formValues[4]),
                    (d, which) -> onAccountDialogItemClickOverride(d, which));
        }
        builder.show();
    }

    /**
     * The request code must be stored before launching so onPermissionResult routes the grant to
     * the camera branch.
     */
    private void onCameraPermissionRationaleAccept(DialogInterface dialog, int which) {
        pendingRequestCode = PERMISSION_CAMERA;
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    /**
     * Ignores anything but RESULT_OK with data. Only the first row of the picked phone entry is
     * read; the number is normalized, then validated against phoneInput, and on success the caret
     * goes to the end and the display name passes through a template; a failing number shows a
     * toast and changes nothing.
     */
    private void onContactSelectedResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() != Activity.RESULT_OK || activityResult.getData() == null) return;

        Uri contactUri = activityResult.getData().getData();
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = null;
        if (contactUri != null) {
            cursor = activity.getContentResolver().query(contactUri, projection, null, null, null);
        }

        if (cursor != null && cursor.moveToFirst()) {
            String displayName = cursor.getString(cursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String rawNumber = cursor.getString(cursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.NUMBER));
            String normalizedNumber = AppUtils.normalizePhoneNumber(rawNumber);

            if (AppUtils.validatePhoneField(phoneInput, normalizedNumber)) {
                phoneInput.setText(normalizedNumber);
                phoneInput.setSelection(normalizedNumber.length());
                recipientNameInput.setText(getString(2131887797, displayName));
            } else {
                Toast.makeText(activity, 2131887339, Toast.LENGTH_LONG).show();
            }
        }
        // Closed after the first row is read or found missing, whenever a cursor was returned.
        if (cursor != null) cursor.close();
    }

    private void openCameraScanner() {
        Intent intent = new Intent(activity, LectorQrActivity.class);
        intent.putExtra(getString(2131887385), isEditable);
        intent.putExtra(getString(2131887736), initialPayeeId);
        intent.putExtra(getString(2131887473), initialTypeId);
        resultLauncher.launch(intent, this::handleCameraScanResult);
    }

    private void openContacts() {
        // Picking from the phone content URI returns a URI for one phone row, which matches the
        // name and number projection used in onContactSelectedResult.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        resultLauncher.launch(contactPickerIntent, this::onContactSelectedResult);
    }

    /**
     * which indexes bankOptions directly; the chosen code also sets bankLayout's hint via
     * getIdTypeResIdSingular, so the hint follows the bank code.
     */
    private void selectBank(int which) {
        formValues[0] = ((OptionItem) bankOptions.get(which)).getCode();
        bankInput.setText(((OptionItem) bankOptions.get(which)).getName());
        fieldValid[0] = true;
        resetView.setVisibility(View.VISIBLE);
        updateSubmitButton();
        bankLayout.setHint(AppUtils.getIdTypeResIdSingular(formValues[0]));
        documentInput.requestFocus();
    }

    private void selectBankByCode(String code) {
        // The index from indexOfCode goes straight to selectBank, so the code needs to exist in
        // bankOptions.
        selectBank(OptionItem.indexOfCode(bankOptions, code));
    }

    /**
     * The checkbox adds the sixth flag (confirmInput) to the requirement. Example: flags true,
     * true, true, false, true with the box unchecked give limit 5, index 3 is false, so the button
     * is disabled.
     */
    private void updateSubmitButton() {
        boolean allValid = true;
        int limit = optionalCheckBox.isChecked() ? 6 : 5;
        for (int i = 0; i < limit; i++) {
            allValid = allValid && fieldValid[i];
        }
        submitButton.setEnabled(allValid);
    }

    /**
     * Besides storing code and name it refreshes the fee hint, re-enables the checkbox, and moves
     * focus to the recipient name at the bottom.
     */
    private void selectAccount(int which) {
        fieldValid[4] = true;
        formValues[4] = ((OptionItem) accountOptions.get(which)).getCode();
        accountInput.setText(((OptionItem) accountOptions.get(which)).getName());
        updateAmountHint();
        resetView.setVisibility(View.VISIBLE);
        updateSubmitButton();
        optionalCheckBox.setEnabled(true);
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        recipientNameInput.requestFocus();
    }

    private void selectAccountByCode(String code) {
        // An empty code blanks the slot and the text without a lookup and leaves fieldValid[4]
        // untouched; a non-empty code goes through selectAccount, which sets the flag true.
        if (code.isEmpty()) {
            formValues[4] = code;
            accountInput.setText(code);
        } else {
            selectAccount(OptionItem.indexOfCode(accountOptions, code));
        }
    }

    /**
     * The fee is the larger of amount times the primary rate and the primary amount. Example with
     * rate 0.003 and minimum 0.5: amount 200 gives max(0.6, 0.5) = 0.6, amount 100 gives max(0.3,
     * 0.5) = 0.5. A zero amount restores the plain hint and clears the helper.
     */
    private void updateAmountHint() {
        if (amount > 0) {
            amountLayout.setHint(getString(2131887159,
                    AppUtils.formatDecimalFr(amount, 2, true)));
            double fee = Math.max((amount * amountLimits.getPrimaryRate()), amountLimits.getPrimaryAmount());
            amountLayout.setHelperText(HtmlCompat.fromHtml(getString(2131886652,
                    AppUtils.formatDecimalFr(fee, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            amountLayout.setHint(2131887158);
            amountLayout.setHelperText("");
        }
    }

    /**
     * Without permission a rationale dialog is shown first; a grant comes back through
     * onPermissionResult, which calls this method again, now finds the permission and opens
     * contacts.
     */
    private void requestContactsPermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(activity, 2131886680, 2131887115)
                    .setNegativeButton(2131886579, null)
                    .setPositiveButton(2131887364, (d, w) -> onContactsPermissionRationaleAccept(d, w))
                    .show();
        } else {
            openContacts();
        }
    }

    private void onContactsPermissionRationaleAccept(DialogInterface dialog, int which) {
        pendingRequestCode = PERMISSION_READ_CONTACTS;
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    /**
     * After onDetach the listener is null and the values are dropped; the busy flag is cleared
     * either way.
     */
    private void submitToListener() {
        if (listener != null) {
            listener.onItemsSelected(formValues, optionalCheckBox.isChecked());
        }
        isBusy = false;
    }

    /**
     * The returned array is read as bank code, document, phone, account code and name; the bank
     * code must appear inside a resource string (substring check) or an error dialog is shown.
     * Every identity field is locked, the amount is cleared and focused with DONE, and the
     * checkbox is disabled.
     */
    private void handleActivityResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null) {
            String[] selectedParams = activityResult.getData().getStringArrayExtra(getString(2131887496));
            if (selectedParams != null) {
                if (getString(2131888115).contains(selectedParams[0])) {
                    selectBankByCode(selectedParams[0]);
                    bankInput.setEnabled(false);
                    documentInput.setText(selectedParams[1]);
                    documentInput.setEnabled(false);
                    phoneInput.setText(selectedParams[2]);
                    phoneInput.setEnabled(false);
                    selectAccountByCode(selectedParams[3]);
                    accountInput.setEnabled(false);
                    recipientNameInput.setText(getString(2131887797, selectedParams[4]));
                    amountInput.setText("");
                    amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    amountInput.requestFocus();
                    optionalCheckBox.setEnabled(false);
                    phoneLayout.setEndIconVisible(false);
                    updateSubmitButton();
                } else {
                    AppUtils.buildConfirmDialog(activity, 2131886256, 2131886754)
                            .setPositiveButton(2131886192, null)
                            .show();
                }
            }
        }
    }

    private void handleCameraScanResult(ActivityResult activityResult) {
        // The scanner hands back its data with result code 0
        if (activityResult.getResultCode() == 0 && activityResult.getData() != null) {
            // The extra is Base64-decoded; the text must contain a marker string, which is removed
            // before splitting on commas.
            String decoded = AppUtils.decodeBase64(
                    activityResult.getData().getStringExtra(getString(2131887417)));
            if (decoded.contains(getString(2131887701))) {
                String[] parts = decoded.replace(getString(2131887701), "").split(",");
                // At least four parts are required. Example: four parts pass this check, but
                // reading parts[4] throws and is caught below, leaving name and confirm text
                // empty; with six parts the amount is filled and locked.
                if (parts.length > 3 && getString(2131888115).contains(parts[0])) {
                    selectBankByCode(parts[0]);
                    bankInput.setEnabled(false);
                    documentInput.setText(parts[1]);
                    documentInput.setEnabled(false);
                    phoneInput.setText(parts[2]);
                    phoneInput.setEnabled(false);
                    selectAccountByCode(parts[3]);
                    accountInput.setEnabled(false);
                    try {
                        recipientNameInput.setText(getString(2131887797, parts[4]));
                    } catch (Exception e) {
                        e.printStackTrace();
                        recipientNameInput.setText("");
                    }
                    try {
                        confirmInput.setText(parts[4]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        confirmInput.setText("");
                    }
                    // Only a sixth part carries the amount; without it the amount stays editable
                    // and DONE finishes the form.
                    if (parts.length > 5) {
                        amountInput.setText(parts[5]);
                        amountInput.setEnabled(false);
                    } else {
                        amountInput.setText("");
                        amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        amountInput.requestFocus();
                    }
                    updateSubmitButton();
                    bankLayout.setEndIconVisible(false);
                    phoneLayout.setEndIconVisible(false);
                    wasScanned = true;
                } else {
                    AppUtils.buildConfirmDialog(activity, 2131886256, 2131886754)
                            .setPositiveButton(2131886192, null)
                            .show();
                }
            } else {
                AppUtils.buildConfirmDialog(activity, 2131886256, 2131886622)
                        .setPositiveButton(2131886192, null)
                        .show();
            }
        }
    }

    /**
     * A contacts grant re-enters requestContactsPermission, which re-checks and opens the picker;
     * a camera grant hides the keyboard and opens the scanner. Denials show a toast, and any other
     * code is ignored.
     */
    private void onPermissionResult(Boolean granted) {
        switch (pendingRequestCode) {
            case PERMISSION_READ_CONTACTS:
                if (granted) {
                    requestContactsPermission();
                } else {
                    Toast.makeText(activity, 2131887913, Toast.LENGTH_SHORT).show();
                }
                break;
            case PERMISSION_CAMERA:
                if (granted) {
                    AppUtils.hideKeyboard(activity);
                    openCameraScanner();
                } else {
                    Toast.makeText(activity, 2131887912, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void onBankDialogItemClick(DialogInterface dialog, int which) {
        selectBank(which);
        dialog.dismiss();
    }

    /**
     * Opens a single-choice bank list with the current bank checked, found by its code.
     */
    private void onBankEditClick(View v) {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(activity, 2131888010);
        builder.setSingleChoiceItems(OptionItem.namesOf(bankOptions),
                OptionItem.indexOfCode(bankOptions, formValues[0]),
                (d, which) -> onBankDialogItemClick(d, which));
        builder.show();
    }

    /**
     * Checking the box shows the confirm field and makes fieldValid[5] part of the submit
     * requirement; unchecking hides it and drops that requirement.
     */
    private void onOptionalCheckBoxChanged(CompoundButton buttonView, boolean isChecked) {
        optionalFieldLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if (isChecked) confirmInput.requestFocus();
        updateSubmitButton();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so submitToListener never calls a host the fragment has left.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without camera permission a rationale dialog comes first; otherwise the scanner opens at
        // once. The superclass result is returned even when the scan item was handled.
        if (item.getItemId() == R.id.action_qr_scan) {
            AppUtils.hideKeyboard(activity);
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                AppUtils.buildConfirmDialog(activity, 2131886680, 2131887113)
                        .setNegativeButton(2131886579, null)
                        .setPositiveButton(2131887364, (d, w) -> onCameraPermissionRationaleAccept(d, w))
                        .show();
            } else {
                openCameraScanner();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ItemSelectionListener; otherwise attaching fails with a
        // RuntimeException built from a resource message and the context text.
        if (context instanceof ItemSelectionListener) {
            listener = (ItemSelectionListener) context;
        } else {
            throw new RuntimeException(getString(2131886777, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity captured here is used by every later method for dialogs, toasts and the
        // keyboard.
        activity = getActivity();
        setHasOptionsMenu(true);

        Arrays.fill(formValues, "");
        Arrays.fill(fieldValid, false);

        if (getArguments() != null) {
            isEditable = getArguments().getBoolean(getString(2131887385));
            initialTypeId = getArguments().getInt(getString(2131887473));
            initialPayeeId = getArguments().getInt(getString(2131887736));
            flowType = getArguments().getString(getString(2131887582));
            prefilledFromShortcut = getArguments().getBoolean(getString(2131887615), false);
            prefilledFromContact = getArguments().getBoolean(getString(2131887617), false);
            prefilledFromReceive = getArguments().getBoolean(getString(2131887616), false);
            if (prefilledFromShortcut || prefilledFromContact || prefilledFromReceive) {
                // Split only when one of the three prefill flags is set; limit -1 keeps trailing
                // empty fields, so "c;d;p;0;a;" yields six entries with an empty name.
                prefilledValues = getArguments().getString(getString(2131887497), "").split(";", -1);
            }
        }

        recipientRepository = new BeneficiaryStore(activity);
        bankOptions = OptionItem.loadEntries(activity, 2130903081, 2130903082);
        accountOptions = recipientRepository.getBancosList();

        SharedPreferences prefs = activity.getSharedPreferences(getString(2131888068),
                Context.MODE_PRIVATE);
        // The Crashlytics user id comes from preferences, falling back to a resource default; the
        // fee limits are built from another stored string with its own default.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(
                getString(2131887459), getString(2131886238))));
        amountLimits = new FeeSchedule(prefs.getString(getString(2131887476),
                getString(2131887477)));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        qrMenuItem = menu.findItem(R.id.action_qr_scan);
        // Prefilled forms hide scanning so the prefilled fields stay as given.
        if (prefilledFromShortcut || prefilledFromContact || prefilledFromReceive) {
            qrMenuItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131493034, container, false);

        scrollView = view.findViewById(R.id.scrollView);
        bankInput = view.findViewById(R.id.txtBanco);
        bankLayout = view.findViewById(R.id.txtBancoLayout);
        documentInput = view.findViewById(R.id.txtNombre);
        phoneLayout = view.findViewById(R.id.outlinedTextField);
        phoneInput = view.findViewById(R.id.txtTelefono);
        amountLayout = view.findViewById(R.id.txtMontoLayout);
        amountInput = view.findViewById(R.id.txtMonto);
        accountInput = view.findViewById(R.id.txtBancoDest);
        recipientNameInput = view.findViewById(R.id.txtNombreDest);
        optionalCheckBox = view.findViewById(R.id.checkFrec);
        optionalFieldLayout = view.findViewById(R.id.txtNombreFrecLayout);
        confirmInput = view.findViewById(R.id.txtNombreFrec);
        submitButton = view.findViewById(R.id.btnEnviar);
        resetView = view.findViewById(R.id.btnReset);

        bankInput.setOnClickListener(this::onBankEditClick);
        bankInput.setOnLongClickListener((v) -> consumeParentLongClick(v));

        documentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stores the trimmed text, validates it with a resource pattern through
                // validateField, and re-enables the checkbox.
                formValues[1] = s.toString().trim();
                fieldValid[1] = AppUtils.validateField(getString(2131887461), formValues[1]);
                resetView.setVisibility(View.VISIBLE);
                updateSubmitButton();
                optionalCheckBox.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        bankLayout.setEndIconOnClickListener(this::onFrequentsButtonClick);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same pattern as the document watcher, using a different resource pattern.
                formValues[2] = s.toString().trim();
                fieldValid[2] = AppUtils.validateField(getString(2131887463), formValues[2]);
                resetView.setVisibility(View.VISIBLE);
                updateSubmitButton();
                optionalCheckBox.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        phoneLayout.setEndIconOnClickListener(this::onContactPickerClick);

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Commas become dots. Example: typing "," gives raw ".", which is replaced by "0."
                // with the caret after it; that setText fires this watcher again, while the outer
                // call carries on with "0.". "12,5" parses as 12.5, and text that fails validation
                // yields 0.0 and a false flag.
                String raw = s.toString().trim().replace(",", ".");
                if (!raw.isEmpty() && raw.startsWith(".") && raw.length() == 1) {
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    raw = "0.";
                }
                amount = AppUtils.validateField(getString(2131887499), raw) ? Double.parseDouble(raw) : 0.0;
                fieldValid[3] = amount > 0;
                formValues[3] = Double.toString(amount);
                resetView.setVisibility(View.VISIBLE);
                updateSubmitButton();
                updateAmountHint();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        amountInput.setOnEditorActionListener((v, actionId, event) -> onAmountEditorAction(v, actionId, event));

        // Tapping opens the account dialog; long press is consumed so the field stays picker-only.
        accountInput.setOnClickListener(this::onAccountEditClick);
        accountInput.setOnLongClickListener((v) -> consumeAccountLongClick(v));

        recipientNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The name slot has no validity flag, so updateSubmitButton only rechecks the
                // other fields here.
                formValues[5] = s.toString().trim();
                resetView.setVisibility(View.VISIBLE);
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        optionalCheckBox.setOnCheckedChangeListener(this::onOptionalCheckBoxChanged);

        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Writes formValues[6] and flag 5, which count only while the checkbox is checked.
                formValues[6] = s.toString().trim();
                fieldValid[5] = AppUtils.validateField(getString(2131887600), formValues[6]);
                resetView.setVisibility(View.VISIBLE);
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        submitButton.setOnClickListener(this::onSubmitButtonClick);
        resetView.setOnClickListener(this::onResetButtonClick);

        // Selecting the default bank shows resetView, so it is hidden again two lines later to
        // start from a clean state.
        selectBankByCode(getString(2131888190));
        documentInput.requestFocus();
        resetView.setVisibility(View.GONE);

        // Shared prefill: identity fields are locked; an amount above 0 is filled and locked,
        // while "0" leaves it empty, editable and focused.
        if (prefilledFromShortcut || prefilledFromContact || prefilledFromReceive) {
            selectBankByCode(prefilledValues[0]);
            bankInput.setEnabled(false);
            documentInput.setText(prefilledValues[1]);
            documentInput.setEnabled(false);
            phoneInput.setText(prefilledValues[2]);
            phoneInput.setEnabled(false);
            if (Double.parseDouble(prefilledValues[3]) > 0) {
                amountInput.setText(prefilledValues[3]);
                amountInput.setEnabled(false);
            } else {
                amountInput.setText("");
                amountInput.setEnabled(true);
                amountInput.requestFocus();
            }
            selectAccountByCode(prefilledValues[4]);
            accountInput.setEnabled(false);
            recipientNameInput.setText(prefilledValues[5]);
            recipientNameInput.setEnabled(false);
            updateAmountHint();
            bankLayout.setEndIconVisible(false);
            phoneLayout.setEndIconVisible(false);
        }

        // Per-source differences: the shortcut and receive paths hide the checkbox, and the
        // contact path also fills the confirm field with the name and puts the caret at its end.
        if (prefilledFromShortcut) {
            recipientNameInput.setText(prefilledValues[5]);
            optionalCheckBox.setVisibility(View.GONE);
            resetView.setVisibility(View.GONE);
        } else if (prefilledFromContact) {
            recipientNameInput.setText(getString(2131887797, prefilledValues[5]));
            confirmInput.setText(prefilledValues[5]);
            confirmInput.setSelection(prefilledValues[5].length());
            resetView.setVisibility(View.GONE);
        } else if (prefilledFromReceive) {
            recipientNameInput.setText(getString(2131887797, prefilledValues[5]));
            optionalCheckBox.setVisibility(View.GONE);
            resetView.setVisibility(View.GONE);
        }

        return view;
    }
}
