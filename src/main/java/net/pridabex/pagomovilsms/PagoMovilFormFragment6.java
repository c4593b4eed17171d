/*
 * Collects a mobile payment form into two shared arrays: formValues holds 13 string slots and
 * fieldValid holds 10 flags. Text watchers, picker dialogs, the contacts picker, the QR scanner
 * result, the frequent-list result and saved preferences all write those slots, and each write
 * ends in updateSubmitState, which enables the submit button when the required flags are true.
 * Launch arguments can prefill and lock part of the form. The two submit buttons open confirmation
 * dialogs that build summary strings into slots 11 and 12 and pass the arrays to the host's
 * ConfirmListener. The busy flag blocks stacked dialogs until a dialog handler resets it, and
 * onCreate must load preferences and option lists before onCreateView and onCreateOptionsMenu read
 * them.
 */
package net.pridabex.pagomovilsms;

import app.host.ConfirmListener;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("InflateParams")
public class PagoMovilFormFragment6 extends Fragment {
    /**
     * Keys passed to showRetryDialog; clearSavedChoice switches on the literals 2 and 3, so these
     * values must stay equal to those case labels.
     */
    private static final int MEM_FRECUENTE_LIMPIAR = 2;
    private static final int MEM_TIPODOC_LIMPIAR = 3;

    /**
     * One of these is stored in pendingRequestCode before each permission request, because the
     * single permission callback cannot otherwise tell which permission was answered.
     */
    private static final int REQUEST_CONTACTS_PERMISSION = 2000;
    private static final int REQUEST_CAMERA_PERMISSION = 2001;

    /**
     * Launches the scanner, frequent-list and contact-picker activities, each with its own result
     * callback, and is created while the fragment is constructed, as permissionLauncher is.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);

    /**
     * Slot map: 0 number field, 1 first bank code, 2 owner id, 3 type code, 4 second bank code, 5
     * alternate field, 6 contact phone, 7 amount as Double.toString, 8 category code, 9 reference,
     * 10 confirmation field, 11 and 12 summaries written when a dialog is confirmed.
     */
    private final String[] formValues = new String[13];
    /**
     * Flags 0 to 8 mirror slots 0 to 8, and flag 9 belongs to the confirmation field in slot 10.
     * The reference in slot 9 has no flag, so it never blocks submission.
     */
    private final boolean[] fieldValid = new boolean[10];

    /**
     * Items are OptionItem entries; the casts in the apply methods depend on that.
     */
    private List bankOptions = new ArrayList<>();
    private List typeOptions = new ArrayList<>();
    /**
     * Loaded from paymentStore.getBancosList and used as the choices of the category picker.
     */
    private List savedRecipients;
    /**
     * Split with limit -1 so that trailing empty entries are kept. The indices used are 0 bank
     * code, 1 alternate, 2 phone, 3 amount, 4 category code and 5 reference.
     */
    private String[] lockedValues;
    /**
     * Parsed from the amount field and stays 0.0 when the text is invalid; it drives both the fee
     * hint and fieldValid[7].
     */
    private double amount = 0.0;
    private BeneficiaryStore paymentStore;
    private FeeSchedule rateTable;
    private SharedPreferences preferences;
    private FragmentActivity hostActivity;
    private ConfirmListener hostCallback;
    /**
     * Set when a confirmation dialog opens, and cleared by that dialog's negative handler or by
     * notifyHostDone, so a second tap cannot open a second dialog.
     */
    private boolean busy = false;
    private boolean clearing = false;
    /**
     * Controls whether the two favorites layouts and bankLayout are shown; it is persisted under a
     * preference key and toggled from the menu.
     */
    private boolean extraVisible = false;
    private boolean fromSavedFlag;
    /**
     * Set to true by the quick submit button and false by the save button, then reported to the
     * host together with the form values.
     */
    private boolean confirmingFlag;
    private boolean lockedBankFlag;
    private boolean lockedAmountFlag;
    private boolean lockedFullFlag;
    private int originCode;
    private int sourceType;
    /**
     * Holds REQUEST_CONTACTS_PERMISSION or REQUEST_CAMERA_PERMISSION for the request in flight.
     */
    private int pendingRequestCode;
    private String modeName;

    private ScrollView formScrollView;
    private TextInputEditText numberField;
    private TextInputEditText bankField;
    private TextInputEditText ownerIdField;
    private TextInputEditText contactPhoneField;
    private TextInputEditText alternateField;
    private TextInputEditText bankSelectField;
    private TextInputEditText amountField;
    private TextInputEditText categoryField;
    private TextInputEditText referenceField;
    private TextInputEditText recipientField;
    private TextInputEditText confirmationField;
    private TextInputLayout frequentLayout;
    private TextInputLayout alternateLayout;
    private TextInputLayout amountLayout;
    private TextInputLayout favoritesLayoutOne;
    private TextInputLayout bankLayout;
    private TextInputLayout favoritesLayoutTwo;
    private TextInputLayout secondaryLayout;
    private CheckBox extraCheckBox;
    private Button submitButton;
    private ShapeableImageView changeIndicator;
    private MenuItem favoriteMenuItem;
    private MenuItem scanMenuItem;

    /**
     * One launcher serves both permissions; onPermissionResult reads pendingRequestCode to decide
     * which flow continues.
     */
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
            result -> onPermissionResult((Boolean) result));
    // ── CONTACTS PICKER ────────────────────────────────────────────────────────
    private void handleContactResult(ActivityResult activityResult) {
        // Only a successful pick that carries data is handled; cancelling the picker leaves the
        // form untouched.
        if (activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null) {
            Uri contactUri = activityResult.getData().getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            // Queries the picked phone row for its display name and number; a null URI skips the
            // query and leaves the cursor null.
            Cursor cursor = contactUri != null ? hostActivity.getContentResolver().query(contactUri, projection, null, null, null) : null;
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    // The number is normalized before validation, so the value that is checked is
                    // the same value written into the field.
                    String phone = AppUtils.normalizePhoneNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    // On success the phone field is filled with the caret at its end and the
                    // reference is built from the contact's name; a number that fails validation
                    // shows a toast instead.
                    if (AppUtils.validatePhoneField(contactPhoneField, phone)) {
                        contactPhoneField.setText(phone);
                        contactPhoneField.setSelection(phone.length());
                        referenceField.setText(getString(2131887797, name));
                    } else {
                        Toast.makeText(hostActivity, 2131887339, Toast.LENGTH_LONG).show();
                    }
                }
            } finally {
                // Runs even if reading a column throws, so the cursor is always closed once it was
                // opened.
                if (cursor != null) cursor.close();
            }
        }
    }

    private void launchQrScanner() {
        Intent intent = new Intent(hostActivity, LectorQrActivity.class);
        // Passes the same three launch arguments as openFrequentList; the result is handled by
        // handleScannedResult.
        intent.putExtra(getString(2131887385), fromSavedFlag);
        intent.putExtra(getString(2131887736), originCode);
        intent.putExtra(getString(2131887473), sourceType);
        launcher.launch(intent, this::handleScannedResult);
    }

    /**
     * Asks the user before clearing a saved choice; only the positive button acts, and the
     * negative button has no handler and leaves busy alone.
     */
    private void showRetryDialog(final int targetKey) {
        AppUtils.buildConfirmDialog(hostActivity, 2131886680, 2131886655)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131888024, (dlg, id) -> clearSavedChoice(targetKey, dlg, id))
                .show();
    }

    private void launchContactPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        launcher.launch(intent, this::handleContactResult);
    }

    /**
     * The index is a position in typeOptions; the code goes to slot 3 and the name to the visible
     * field. The flag is marked valid, and focus moves on to the alternate field.
     */
    private void applyRecipient(int index) {
        formValues[3] = ((OptionItem) typeOptions.get(index)).getCode();
        recipientField.setText(((OptionItem) typeOptions.get(index)).getName());
        fieldValid[3] = true;
        changeIndicator.setVisibility(View.VISIBLE);
        updateSubmitState();
        alternateField.requestFocus();
    }

    private void applyTypeByCode(String code) {
        // An empty code clears the slot and the text but leaves fieldValid[3] unchanged, so
        // callers reset the flag themselves (clearSavedChoice does, and onClearClicked clears all
        // flags first).
        if (code.isEmpty()) {
            formValues[3] = code;
            recipientField.setText(code);
        } else {
            applyRecipient(OptionItem.indexOfCode(typeOptions, code));
        }
    }

    /**
     * primaryField selects the upper bank pair (slot 1 with bankLayout's hint) or the lower pair
     * (slot 4 with frequentLayout's hint). Each branch fills its own slot, flag and hint and then
     * moves focus to the next field.
     */
    private void applyBankChoice(int index, boolean primaryField) {
        if (primaryField) {
            formValues[1] = ((OptionItem) bankOptions.get(index)).getCode();
            bankField.setText(((OptionItem) bankOptions.get(index)).getName());
            fieldValid[1] = true;
            bankLayout.setHint(AppUtils.getIdTypeResId(formValues[1], true));
            ownerIdField.requestFocus();
        } else {
            formValues[4] = ((OptionItem) bankOptions.get(index)).getCode();
            bankSelectField.setText(((OptionItem) bankOptions.get(index)).getName());
            fieldValid[4] = true;
            // Choosing a second bank enables the save-as-frequent checkbox again, which the
            // frequent and scan paths disable.
            extraCheckBox.setEnabled(true);
            frequentLayout.setHint(AppUtils.getIdTypeResIdSingular(formValues[4]));
            alternateField.requestFocus();
        }
        updateSubmitState();
        changeIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the category valid, stores its code in slot 8, refreshes the amount hint, then scrolls
     * to the bottom and focuses the reference field.
     */
    private void applyCategory(int index) {
        fieldValid[8] = true;
        formValues[8] = ((OptionItem) savedRecipients.get(index)).getCode();
        categoryField.setText(((OptionItem) savedRecipients.get(index)).getName());
        updateAmountHint();
        changeIndicator.setVisibility(View.VISIBLE);
        updateSubmitState();
        extraCheckBox.setEnabled(true);
        formScrollView.fullScroll(ScrollView.FOCUS_DOWN);
        referenceField.requestFocus();
    }

    private void applyBankByCode(String code, boolean primaryField) {
        // Maps a stored code to its list position and then applies it as if it had been picked
        // from the dialog.
        applyBankChoice(OptionItem.indexOfCode(bankOptions, code), primaryField);
    }

    private void applyCategoryByCode(String code) {
        // An empty code clears slot 8 and its text without touching fieldValid[8].
        if (code.isEmpty()) {
            formValues[8] = code;
            categoryField.setText(code);
        } else {
            applyCategory(OptionItem.indexOfCode(savedRecipients, code));
        }
    }

    /**
     * With the checkbox unchecked, flags 0 to 8 must all be true; checking it adds flag 9. For
     * example, if flags 0 to 8 are true, the box is checked and the confirmation field is empty,
     * flag 9 is false and the button stays disabled.
     */
    private void updateSubmitState() {
        boolean allOk = true;
        int limit = extraCheckBox.isChecked() ? 10 : 9;
        for (int j = 0; j < limit; j++) {
            allOk = allOk && fieldValid[j];
        }
        submitButton.setEnabled(allOk);
    }

    /**
     * Fee = max(amount × rate, minimum), with the primary rate pair used when a resource string
     * contains the number in slot 0. With hypothetical values of rate 0.003 and minimum 5, an
     * amount of 1000 gives max(3, 5) = 5.
     */
    private void updateAmountHint() {
        if (amount > 0) {
            amountLayout.setHint(getString(2131887159, AppUtils.formatDecimalFr(amount, 2, true)));
            double fee = getString(2131888115).contains(formValues[0])
                    ? Math.max(amount * rateTable.getPrimaryRate(), rateTable.getPrimaryAmount())
                    : Math.max(amount * rateTable.getSecondaryRate(), rateTable.getSecondaryAmount());
            amountLayout.setHelperText(HtmlCompat.fromHtml(getString(2131886652, AppUtils.formatDecimalFr(fee, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            // A zero or invalid amount restores the plain hint and removes the fee helper text.
            amountLayout.setHint(2131887158);
            amountLayout.setHelperText("");
        }
    }

    private void ensureContactsPermission() {
        // Without the permission, an explanation dialog comes first; once the permission is
        // granted, onPermissionResult calls this method again and the picker then opens.
        if (androidx.core.content.ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(hostActivity, 2131886680, 2131887115)
                    .setNegativeButton(2131886579, null)
                    .setPositiveButton(2131887364, this::requestContactsPermission)
                    .show();
        } else {
            launchContactPicker();
        }
    }

    /**
     * Hands the current arrays to the host, if one is still attached, and then releases busy so
     * the form can be submitted again.
     */
    private void notifyHostDone() {
        if (hostCallback != null) {
            hostCallback.onItemsConfirmed(formValues, confirmingFlag, extraCheckBox.isChecked());
        }
        busy = false;
    }

    private void handleFrequentResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null) {
            // The returned array is read at indices 0 to 4, and its first entry must be a bank
            // code found in a resource string before the form is filled.
            String[] values = activityResult.getData().getStringArrayExtra(getString(2131887496));
            if (values != null) {
                if (getString(2131888117).contains(values[0])) {
                    // Fills the second bank, alternate, phone and category from the frequent entry
                    // and locks each field, then clears the amount and focuses it so the user
                    // types only that value.
                    applyBankByCode(values[0], false);
                    bankSelectField.setEnabled(false);
                    alternateField.setText(values[1]);
                    alternateField.setEnabled(false);
                    contactPhoneField.setText(values[2]);
                    contactPhoneField.setEnabled(false);
                    applyCategoryByCode(values[3]);
                    categoryField.setEnabled(false);
                    referenceField.setText(getString(2131887797, values[4]));
                    amountField.setText("");
                    amountField.requestFocus();
                    extraCheckBox.setEnabled(false);
                    alternateLayout.setEndIconVisible(false);
                    updateSubmitState();
                } else {
                    // A frequent entry whose bank is not accepted shows an error dialog and leaves
                    // the form unchanged.
                    AppUtils.buildConfirmDialog(hostActivity, 2131886256, 2131886752)
                            .setPositiveButton(2131886192, null)
                            .show();
                }
            }
        }
    }

    private void requestContactsPermission(DialogInterface dlg, int id) {
        // Recorded before launching so that the shared permission callback routes the answer to
        // the contacts flow.
        pendingRequestCode = REQUEST_CONTACTS_PERMISSION;
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    private void handleScannedResult(ActivityResult activityResult) {
        // Acts only when the scanner returns RESULT_CANCELED together with data; any other result
        // is ignored.
        if (activityResult.getResultCode() == Activity.RESULT_CANCELED && activityResult.getData() != null) {
            String encoded = activityResult.getData().getStringExtra(getString(2131887417));
            String decoded = AppUtils.decodeBase64(encoded);
            // The decoded text must contain a marker string, which is removed before the text is
            // split on commas. At least four parts are needed, and part 0 must be an accepted bank
            // code.
            if (decoded.contains(getString(2131887701))) {
                decoded = decoded.replace(getString(2131887701), "");
                String[] parts = decoded.split(",");
                if (parts.length >= 4 && getString(2131888117).contains(parts[0])) {
                    applyBankByCode(parts[0], false);
                    bankSelectField.setEnabled(false);
                    alternateField.setText(parts[1]);
                    alternateField.setEnabled(false);
                    contactPhoneField.setText(parts[2]);
                    contactPhoneField.setEnabled(false);
                    applyCategoryByCode(parts[3]);
                    categoryField.setEnabled(false);
                    // Part 4 is optional: with exactly four parts, indexing it throws, and the
                    // catch leaves the reference empty. The confirmation field below works the
                    // same way.
                    try {
                        referenceField.setText(getString(2131887797, parts[4]));
                    } catch (Exception e) {
                        e.printStackTrace();
                        referenceField.setText("");
                    }
                    try {
                        confirmationField.setText(parts[4]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        confirmationField.setText("");
                    }
                    // With a sixth part the amount is filled and locked and focus returns to the
                    // number field. Otherwise the amount stays editable, and its keyboard action
                    // becomes Done so the user can finish from there.
                    if (parts.length > 5) {
                        amountField.setText(parts[5]);
                        amountField.setEnabled(false);
                        numberField.requestFocus();
                    } else {
                        amountField.setText("");
                        amountField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        amountField.requestFocus();
                    }
                    updateSubmitState();
                    frequentLayout.setEndIconVisible(false);
                    alternateLayout.setEndIconVisible(false);
                    // Set after a successful scan; onClearClicked does not reset it.
                    clearing = true;
                } else {
                    // Reached when the bank code is not accepted or there are fewer than four
                    // parts.
                    AppUtils.buildConfirmDialog(hostActivity, 2131886256, 2131886752)
                            .setPositiveButton(2131886192, null)
                            .show();
                }
            } else {
                // Reached when the decoded text lacks the marker.
                AppUtils.buildConfirmDialog(hostActivity, 2131886256, 2131886622)
                        .setPositiveButton(2131886192, null)
                        .show();
            }
        }
    }

    private void onPermissionResult(Boolean granted) {
        // A granted contacts request re-enters ensureContactsPermission, which now finds the
        // permission and opens the picker; a granted camera request hides the keyboard and opens
        // the scanner.
        if (pendingRequestCode == REQUEST_CONTACTS_PERMISSION) {
            if (granted) {
                ensureContactsPermission();
            } else {
                Toast.makeText(hostActivity, 2131887913, Toast.LENGTH_SHORT).show();
            }
        } else if (pendingRequestCode == REQUEST_CAMERA_PERMISSION) {
            if (granted) {
                AppUtils.hideKeyboard(hostActivity);
                launchQrScanner();
            } else {
                Toast.makeText(hostActivity, 2131887912, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Case 2 removes the two preference keys that onSaveClicked writes from slots 1 and 2, resets
     * the first bank to a default code and clears the owner id. Case 3 removes the key written
     * from slot 3 and clears the type. Either way the favorites menu item is hidden afterwards.
     */
    private void clearSavedChoice(int targetKey, DialogInterface dlg, int id) {
        SharedPreferences.Editor editor = preferences.edit();
        switch (targetKey) {
            case 2:
                editor.remove(getString(2131887577));
                editor.remove(getString(2131887575));
                applyBankByCode(getString(2131888190), true);
                ownerIdField.setText("");
                break;
            case 3:
                editor.remove(getString(2131887576));
                applyTypeByCode("");
                // applyTypeByCode with an empty code leaves the flag as it was, so it is cleared
                // here before the button state is recomputed.
                fieldValid[3] = false;
                updateSubmitState();
                break;
        }
        editor.apply();
        favoriteMenuItem.setVisible(false);
    }

    /**
     * Negative button of the quick-submit dialog in the primary mode; it only releases busy.
     */
    private void cancelConfirm(DialogInterface dlg, int id) { busy = false; }

    /**
     * Fills both summaries from fixed resource strings, records slot 12 through the store and
     * notifies the host.
     */
    private void confirmSave(DialogInterface dlg, int id) {
        formValues[11] = getString(2131887134);
        formValues[12] = getString(2131887133);
        paymentStore.insertRegistro(formValues[12]);
        notifyHostDone();
    }

    /**
     * Returning true marks the long press as handled, so the field's default long-press behavior
     * does not run.
     */
    private static boolean consumeLongClick(View v) { return true; }

    private boolean offerRecipientReset(View v) {
        // The reset offer appears only when slot 2 passes AppUtils.validateField with the same
        // resource the confirmation field uses; in every case the long press is consumed.
        if (AppUtils.validateField(getString(2131887600), formValues[2])) showRetryDialog(MEM_FRECUENTE_LIMPIAR);
        return true;
    }

    private boolean onAccountEditorAction(TextView v, int actionId, KeyEvent event) {
        // Next on the owner id field opens the type picker instead of moving focus.
        if (actionId == EditorInfo.IME_ACTION_NEXT) recipientField.performClick();
        return true;
    }

    private void onRecipientPicked(DialogInterface dialog, int which) {
        applyRecipient(which);
        dialog.dismiss();
    }

    private void onRecipientConfirmed(DialogInterface dlg, int index) {
        applyRecipient(index);
        dlg.dismiss();
    }

    /**
     * With no type chosen a plain list is shown; otherwise a single-choice list opens with the
     * current type checked. Both lead to applyRecipient.
     */
    private void openRecipientPicker(View v) {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, 2131888009);
        if (formValues[3].isEmpty()) {
            builder.setItems(OptionItem.namesOf(typeOptions), this::onRecipientPicked);
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(typeOptions), OptionItem.indexOfCode(typeOptions, formValues[3]), this::onRecipientConfirmed);
        }
        builder.show();
    }

    private boolean offerRecipientClear(View v) {
        // Offers to clear the saved type under the same validation rule as offerRecipientReset.
        if (AppUtils.validateField(getString(2131887600), formValues[3])) showRetryDialog(MEM_TIPODOC_LIMPIAR);
        return true;
    }

    private void onBankSelected(DialogInterface dlg, int index) {
        applyBankChoice(index, false);
        dlg.dismiss();
    }

    /**
     * Always opens a single-choice list with the current second bank checked.
     */
    private void openBankPicker(View v) {
        AppUtils.buildDialogFromRes(hostActivity, 2131888010)
                .setSingleChoiceItems(OptionItem.namesOf(bankOptions), OptionItem.indexOfCode(bankOptions, formValues[4]), this::onBankSelected)
                .show();
    }

    private static boolean consumeLongClickQuiet(View v) { return true; }

    private void cancelDialog(DialogInterface dlg, int id) { busy = false; }

    private void openFrequentList(View v) {
        // Sends the same three launch arguments as launchQrScanner; the chosen entry comes back to
        // handleFrequentResult.
        Intent intent = new Intent(hostActivity, FrecuentesPmActivity.class);
        intent.putExtra(getString(2131887385), fromSavedFlag);
        intent.putExtra(getString(2131887736), originCode);
        intent.putExtra(getString(2131887473), sourceType);
        launcher.launch(intent, this::handleFrequentResult);
    }

    private void requestContacts(View v) { ensureContactsPermission(); }

    private boolean onAmountEditorAction(TextView v, int actionId, KeyEvent event) {
        // Next opens the category picker when that field is not locked and otherwise moves to the
        // reference. Done moves to the reference, scrolls to the bottom and hides the keyboard.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (categoryField.isEnabled()) categoryField.performClick();
            else referenceField.requestFocus();
        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
            referenceField.requestFocus();
            formScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            AppUtils.hideKeyboard(hostActivity);
        }
        return true;
    }

    private void onCategoryPicked(DialogInterface dialog, int which) {
        applyCategory(which);
        dialog.dismiss();
    }

    private void onCategoryConfirmed(DialogInterface dlg, int index) {
        applyCategory(index);
        dlg.dismiss();
    }

    /**
     * Same pattern as openRecipientPicker, but over savedRecipients and slot 8, and the keyboard
     * is hidden first.
     */
    private void openCategoryPicker(View v) {
        AppUtils.hideKeyboard(hostActivity);
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, 2131887989);
        if (formValues[8].isEmpty()) {
            builder.setItems(OptionItem.namesOf(savedRecipients), this::onCategoryPicked);
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(savedRecipients), OptionItem.indexOfCode(savedRecipients, formValues[8]), this::onCategoryConfirmed);
        }
        builder.show();
    }

    private static boolean consumeLongClickSilent(View v) { return true; }

    /**
     * Toggling changes whether flag 9 counts, so the submit state is recomputed here.
     */
    private void onExtraToggled(CompoundButton buttonView, boolean isChecked) {
        secondaryLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if (isChecked) confirmationField.requestFocus();
        updateSubmitState();
    }

    private void dismissConfirm(DialogInterface dlg, int id) { busy = false; }

    /**
     * Slot 11 is formatted from slots 1, 2, 3, 8, 6, 4 and 5, the reparsed amount and slot 0, and
     * slot 12 is a readable summary. The reference line is omitted when slot 9 is empty.
     */
    private void buildAndSaveConfirmation(DialogInterface dlg, int id) {
        formValues[11] = getString(2131887129, formValues[1], formValues[2], formValues[3], formValues[8],
                formValues[6], formValues[4], formValues[5], AppUtils.formatDecimalPlain(AppUtils.parseAmount(formValues[7]), 2), formValues[0]);
        formValues[12] = getString(2131887131,
                AppUtils.formatParsedAmountFr(formValues[7], 2, true),
                OptionItem.nameForCode(typeOptions, formValues[3]), formValues[4], formValues[5],
                AppUtils.formatWithDash(formValues[6]),
                paymentStore.getBancoDescripcion(formValues[8]),
                formValues[9].isEmpty() ? "" : getString(2131886151, formValues[9]));
        // When the checkbox is checked, slots 10, 4, 5, 6 and 8 are saved as a frequent entry
        // before the record is written.
        if (extraCheckBox.isChecked()) {
            paymentStore.saveFrecuente(new String[]{formValues[10], formValues[4], formValues[5], formValues[6], formValues[8]});
        }
        paymentStore.insertRegistro(formValues[12]);
        notifyHostDone();
    }

    /**
     * Quick-submit confirmation in the other mode: fixed summaries are set and the host is
     * notified without writing a record.
     */
    private void applyFallbackSummary(DialogInterface dlg, int id) {
        formValues[11] = getString(2131887134);
        formValues[12] = getString(2131887132);
        notifyHostDone();
    }

    private void dismissFallback(DialogInterface dlg, int id) { busy = false; }

    /**
     * Builds slot 11 as buildAndSaveConfirmation does, but uses another resource for slot 12 and
     * neither saves a frequent entry nor writes a record.
     */
    private void confirmFallback(DialogInterface dlg, int id) {
        formValues[11] = getString(2131887129, formValues[1], formValues[2], formValues[3], formValues[8],
                formValues[6], formValues[4], formValues[5], AppUtils.formatDecimalPlain(AppUtils.parseAmount(formValues[7]), 2), formValues[0]);
        formValues[12] = getString(2131887130,
                AppUtils.formatParsedAmountFr(formValues[7], 2, true),
                OptionItem.nameForCode(typeOptions, formValues[3]), formValues[4], formValues[5],
                AppUtils.formatWithDash(formValues[6]),
                paymentStore.getBancoDescripcion(formValues[8]),
                formValues[9].isEmpty() ? "" : getString(2131886151, formValues[9]));
        notifyHostDone();
    }

    /**
     * Opens one of two summary dialogs depending on whether modeName matches a resource string;
     * the positive handlers then build slots 11 and 12.
     */
    private void onSaveClicked(View v) {
        confirmingFlag = false;
        if (!busy) {
            busy = true;
            AppUtils.hideKeyboard(hostActivity);
            String summary;
            if (modeName.contentEquals(getString(2131887569))) {
                summary = getString(2131887126,
                        OptionItem.nameForCode(typeOptions, formValues[3]),
                        formValues[4], formValues[5],
                        AppUtils.formatWithDash(formValues[6]),
                        AppUtils.formatParsedAmountFr(formValues[7], 2, true),
                        paymentStore.getBancoNombre(formValues[8]),
                        formValues[9].isEmpty() ? "" : getString(2131886151, formValues[9]));
                AppUtils.buildConfirmDialogWithMessage(hostActivity, 2131888146, summary)
                        .setNegativeButton(2131886579, this::dismissConfirm)
                        .setPositiveButton(2131888157, this::buildAndSaveConfirmation)
                        .show();
            } else {
                summary = getString(2131887125,
                        OptionItem.nameForCode(typeOptions, formValues[3]),
                        formValues[4], formValues[5],
                        AppUtils.formatWithDash(formValues[6]),
                        AppUtils.formatParsedAmountFr(formValues[7], 2, true),
                        paymentStore.getBancoNombre(formValues[8]),
                        formValues[9].isEmpty() ? "" : getString(2131886151, formValues[9]));
                AppUtils.buildConfirmDialogWithMessage(hostActivity, 2131886680, summary)
                        .setNegativeButton(2131886579, this::dismissFallback)
                        .setPositiveButton(2131886838, this::confirmFallback)
                        .show();
            }
            // Slots 1, 2 and 3 are stored as soon as the dialog is shown, so they persist even if
            // the user cancels; onClearClicked and onCreateView restore them later.
            preferences.edit()
                    .putString(getString(2131887577), formValues[1])
                    .putString(getString(2131887575), formValues[2])
                    .putString(getString(2131887576), formValues[3])
                    .apply();
        }
    }

    private void onClearClicked(View v) {
        confirmingFlag = false;
        busy = false;
        // In the fully locked mode, clearing leaves the screen with a cancelled result instead of
        // resetting the form.
        if (lockedFullFlag) {
            hostActivity.setResult(Activity.RESULT_CANCELED);
            hostActivity.onBackPressed();
        } else {
            // Every slot and flag is wiped first, and the setText and apply calls below then
            // refill them through the watchers and apply methods.
            Arrays.fill(formValues, "");
            Arrays.fill(fieldValid, false);
            formScrollView.fullScroll(ScrollView.FOCUS_UP);
            numberField.setText("");
            // The saved first bank, owner id and type are restored, and the second bank goes back
            // to the default code.
            applyBankByCode(preferences.getString(getString(2131887577), getString(2131888190)), true);
            ownerIdField.setText(preferences.getString(getString(2131887575), ""));
            applyTypeByCode(preferences.getString(getString(2131887576), ""));

            applyBankByCode(getString(2131888190), false);
            // Fields that a scan, a frequent entry or the launch arguments may have locked are
            // enabled again, and the amount's keyboard action returns to Next.
            bankSelectField.setEnabled(true);
            alternateField.setText("");
            alternateField.setEnabled(true);
            contactPhoneField.setText("");
            contactPhoneField.setEnabled(true);
            amountField.setText("");
            amountField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            amountField.setEnabled(true);
            applyCategoryByCode("");
            categoryField.setEnabled(true);

            referenceField.setText("");
            referenceField.setEnabled(true);
            extraCheckBox.setChecked(false);
            confirmationField.setText("");
            secondaryLayout.setVisibility(View.GONE);
            numberField.requestFocus();
            busy = false;
            frequentLayout.setEndIconVisible(true);
            alternateLayout.setEndIconVisible(true);
            // The menu items exist only after onCreateOptionsMenu has run, which this handler
            // needs.
            favoriteMenuItem.setVisible(extraVisible);
            scanMenuItem.setVisible(true);
            changeIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * The quick submit button shows a fixed confirmation dialog with no field summary;
     * confirmingFlag tells the host that this path was used.
     */
    private void onSubmitClicked(View v) {
        confirmingFlag = true;
        if (!busy) {
            busy = true;
            AppUtils.hideKeyboard(hostActivity);
            if (modeName.contentEquals(getString(2131887569))) {
                AppUtils.buildConfirmDialog(hostActivity, 2131888146, 2131887128)
                        .setNegativeButton(2131886579, this::cancelConfirm)
                        .setPositiveButton(2131888157, this::confirmSave)
                        .show();
            } else {
                AppUtils.buildConfirmDialog(hostActivity, 2131886680, 2131887127)
                        .setNegativeButton(2131886579, this::cancelDialog)
                        .setPositiveButton(2131886838, this::applyFallbackSummary)
                        .show();
            }
        }
    }

    /**
     * Next jumps to the first empty slot among 2, 3, 5 and 7, or to the reference if none is
     * empty. For example, with the owner id filled and no type, it opens the type picker. Slot 7
     * is never empty once the amount watcher has run.
     */
    private boolean onFieldEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (formValues[2].isEmpty()) {
                ownerIdField.requestFocus();
            } else if (formValues[3].isEmpty()) {
                recipientField.performClick();
            } else if (formValues[5].isEmpty()) {
                alternateField.requestFocus();
            } else if (formValues[7].isEmpty()) {
                amountField.requestFocus();
            } else {
                referenceField.requestFocus();
            }
        }
        return true;
    }

    private static boolean consumeLongClickAlt(View v) { return true; }

    /**
     * Takes the first run of eight digits from the clipboard: "abc123456789" yields "12345678". If
     * nothing matches or the matching throws, the field is cleared.
     */
    private void pasteAccountNumber(View v) {
        String clip = AppUtils.getClipboardText(hostActivity);
        try {
            Pattern pattern = Pattern.compile("[0-9]{8}");
            Matcher matcher = pattern.matcher(clip);
            numberField.setText(matcher.find() ? matcher.group(0) : "");
        } catch (Exception e) {
            e.printStackTrace();
            numberField.setText("");
        }
    }

    private void onFirstBankPicked(DialogInterface dialog, int which) {
        applyBankChoice(which, true);
        dialog.dismiss();
    }

    /**
     * Same as openBankPicker, but for the first bank in slot 1.
     */
    private void openFirstBankPicker(View v) {
        AppUtils.buildDialogFromRes(hostActivity, 2131888010)
                .setSingleChoiceItems(OptionItem.namesOf(bankOptions), OptionItem.indexOfCode(bankOptions, formValues[1]), this::onFirstBankPicked)
                .show();
    }

    private void requestCameraPermission(DialogInterface dlg, int id) {
        // Recorded so that the shared permission callback continues the camera flow.
        pendingRequestCode = REQUEST_CAMERA_PERMISSION;
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped here so that a dialog confirmed after detachment reaches no host.
        hostCallback = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The favorites item flips extraVisible, saves it, swaps the icon and shows or hides the
        // three layouts together.
        if (itemId == 2131296586) {
            extraVisible = !extraVisible;
            preferences.edit().putBoolean(getString(2131887578), extraVisible).apply();
            favoriteMenuItem.setIcon(extraVisible ? 2131231010 : 2131231011);
            favoritesLayoutOne.setVisibility(extraVisible ? View.VISIBLE : View.GONE);
            bankLayout.setVisibility(extraVisible ? View.VISIBLE : View.GONE);
            favoritesLayoutTwo.setVisibility(extraVisible ? View.VISIBLE : View.GONE);
        } else if (itemId == 2131296553) {
            AppUtils.hideKeyboard(hostActivity);
            // The scan item asks for the camera permission with an explanation dialog first; when
            // it is already granted, the scanner opens directly.
            if (androidx.core.content.ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                AppUtils.buildConfirmDialog(hostActivity, 2131886680, 2131887113)
                        .setNegativeButton(2131886579, null)
                        .setPositiveButton(2131887364, this::requestCameraPermission)
                        .show();
            } else {
                launchQrScanner();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ConfirmListener; otherwise attaching fails with a
        // RuntimeException.
        if (!(context instanceof ConfirmListener))
            throw new RuntimeException(getString(2131886777, context.toString()));
        hostCallback = (ConfirmListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        setHasOptionsMenu(true);
        // Filling with empty strings keeps every slot non-null, since later code calls isEmpty and
        // contains on them.
        Arrays.fill(formValues, "");
        Arrays.fill(fieldValid, false);
        if (getArguments() != null) {
            fromSavedFlag = getArguments().getBoolean(getString(2131887385));
            sourceType = getArguments().getInt(getString(2131887473));
            originCode = getArguments().getInt(getString(2131887736));
            modeName = getArguments().getString(getString(2131887582));
            lockedBankFlag = getArguments().getBoolean(getString(2131887615), false);
            lockedAmountFlag = getArguments().getBoolean(getString(2131887617), false);
            lockedFullFlag = getArguments().getBoolean(getString(2131887616), false);
            // lockedValues is read only when some lock flag is set; the locked code in
            // onCreateView depends on it.
            if (lockedBankFlag || lockedAmountFlag || lockedFullFlag) {
                lockedValues = getArguments().getString(getString(2131887497), "").split(";", -1);
            }
        }
        paymentStore = new BeneficiaryStore(hostActivity);
        bankOptions = OptionItem.loadEntries(hostActivity, 2130903083, 2130903084);
        typeOptions = OptionItem.loadEntries(hostActivity, 2130903048, 2130903049);
        savedRecipients = paymentStore.getBancosList();
        preferences = hostActivity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        // The Crashlytics user id comes from a preference, with a resource string as the fallback.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(preferences.getString(getString(2131887459), getString(2131886238))));
        // The fee rates and minimums used by updateAmountHint are built from a preference string
        // that has a resource string as its default.
        rateTable = new FeeSchedule(preferences.getString(getString(2131887476), getString(2131887477)));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        favoriteMenuItem = menu.findItem(2131296586);
        // Rereads the preference and replaces the value onCreateView computed, so the menu icon
        // follows the stored setting.
        extraVisible = preferences.getBoolean(getString(2131887578), true);
        favoriteMenuItem.setIcon(extraVisible ? 2131231010 : 2131231011);
        // The favorites item is visible only when the first bank, owner id and type are all valid.
        favoriteMenuItem.setVisible(fieldValid[1] && fieldValid[2] && fieldValid[3]);
        scanMenuItem = menu.findItem(2131296553);
        // Scanning is hidden whenever the form was opened with locked values.
        if (lockedBankFlag || lockedAmountFlag || lockedFullFlag) scanMenuItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(2131493035, container, false);
        formScrollView = root.findViewById(2131296846);
        Button quickSubmitButton = root.findViewById(2131296348);
        TextInputLayout pasteLayout = root.findViewById(2131297001);
        numberField = root.findViewById(2131296936);

        favoritesLayoutOne = root.findViewById(2131297053);

        bankField = root.findViewById(2131296989);
        bankLayout = root.findViewById(2131297021);
        ownerIdField = root.findViewById(2131296956);
        favoritesLayoutTwo = root.findViewById(2131297051);
        recipientField = root.findViewById(2131296987);
        bankSelectField = root.findViewById(2131296988);
        frequentLayout = root.findViewById(2131297020);
        alternateField = root.findViewById(2131296955);
        alternateLayout = root.findViewById(2131297046);

        contactPhoneField = root.findViewById(2131296982);
        amountLayout = root.findViewById(2131297028);
        amountField = root.findViewById(2131296964);
        categoryField = root.findViewById(2131296931);
        referenceField = root.findViewById(2131296940);
        extraCheckBox = root.findViewById(2131296397);

        secondaryLayout = root.findViewById(2131296994);
        confirmationField = root.findViewById(2131296929);
        submitButton = root.findViewById(2131296343);
        changeIndicator = root.findViewById(2131296657);
        // The upper button takes the quick confirmation path, and the lower submitButton takes the
        // summary path.
        quickSubmitButton.setOnClickListener(this::onSubmitClicked);
        numberField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[0] = s.toString().trim();
                // Each watcher trims its text into its slot, checks it with AppUtils.validateField
                // and a pattern resource, shows the change indicator and recomputes the submit
                // state.
                fieldValid[0] = AppUtils.validateField(getString(2131887466), formValues[0]);
                changeIndicator.setVisibility(View.VISIBLE);
                updateSubmitState();
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        numberField.setOnEditorActionListener(this::onFieldEditorAction);
        numberField.setOnLongClickListener(PagoMovilFormFragment6::consumeLongClick);
        pasteLayout.setEndIconOnClickListener(this::pasteAccountNumber);
        bankField.setOnClickListener(this::openFirstBankPicker);
        bankField.setOnLongClickListener(PagoMovilFormFragment6::consumeLongClickQuiet);
        ownerIdField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[2] = s.toString().trim();
                fieldValid[2] = AppUtils.validateField(getString(2131887461), formValues[2]);
                changeIndicator.setVisibility(View.VISIBLE);
                updateSubmitState();
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        ownerIdField.setOnLongClickListener(this::offerRecipientReset);
        ownerIdField.setOnEditorActionListener(this::onAccountEditorAction);
        recipientField.setOnClickListener(this::openRecipientPicker);
        recipientField.setOnLongClickListener(this::offerRecipientClear);
        bankSelectField.setOnClickListener(this::openBankPicker);
        bankSelectField.setOnLongClickListener(PagoMovilFormFragment6::consumeLongClickSilent);
        alternateField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[5] = s.toString().trim();
                fieldValid[5] = AppUtils.validateField(getString(2131887461), formValues[5]);
                changeIndicator.setVisibility(View.VISIBLE);
                updateSubmitState();
                // Editing the alternate field or the phone re-enables the save-as-frequent
                // checkbox.
                extraCheckBox.setEnabled(true);
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        frequentLayout.setEndIconOnClickListener(this::openFrequentList);
        contactPhoneField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[6] = s.toString().trim();
                fieldValid[6] = AppUtils.validateField(getString(2131887463), formValues[6]);
                changeIndicator.setVisibility(View.VISIBLE);
                updateSubmitState();
                extraCheckBox.setEnabled(true);
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        alternateLayout.setEndIconOnClickListener(this::requestContacts);
        amountField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A comma is treated as a decimal point: "12,5" gives amount 12.5, and slot 7
                // becomes "12.5".
                String val = s.toString().trim().replace(",", ".");
                // A lone "." is rewritten to "0."; the setText call re-enters this watcher with
                // "0.", which no longer matches, so the recursion stops.
                if (!val.isEmpty() && val.startsWith(".") && val.length() == 1) {
                    amountField.setText("0.");
                    amountField.setSelection(2);
                    val = "0.";
                }
                // Invalid text gives 0.0, so flag 7 is false and slot 7 holds "0.0".
                amount = AppUtils.validateField(getString(2131887499), val) ? Double.parseDouble(val) : 0.0;
                fieldValid[7] = amount > 0;
                formValues[7] = Double.toString(amount);
                changeIndicator.setVisibility(View.VISIBLE);
                updateSubmitState();
                updateAmountHint();
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        amountField.setOnEditorActionListener(this::onAmountEditorAction);
        categoryField.setOnClickListener(this::openCategoryPicker);
        categoryField.setOnLongClickListener(PagoMovilFormFragment6::consumeLongClickAlt);
        referenceField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The reference has no validity flag; it only updates slot 9 and the indicator.
                formValues[9] = s.toString().trim();
                changeIndicator.setVisibility(View.VISIBLE);
                updateSubmitState();
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        extraCheckBox.setOnCheckedChangeListener(this::onExtraToggled);
        confirmationField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[10] = s.toString().trim();
                // This flag counts only while the save-as-frequent checkbox is checked.
                fieldValid[9] = AppUtils.validateField(getString(2131887600), formValues[10]);
                changeIndicator.setVisibility(View.VISIBLE);
                updateSubmitState();
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        submitButton.setOnClickListener(this::onSaveClicked);
        changeIndicator.setOnClickListener(this::onClearClicked);
        // Restores the saved upper fields and sets the second bank to the default code. These
        // calls show the change indicator, so it is hidden again just after.
        applyBankByCode(preferences.getString(getString(2131887577), getString(2131888190)), true);
        ownerIdField.setText(preferences.getString(getString(2131887575), ""));
        applyTypeByCode(preferences.getString(getString(2131887576), ""));
        applyBankByCode(getString(2131888190), false);
        numberField.requestFocus();
        changeIndicator.setVisibility(View.GONE);
        // Locked modes fill and lock the second bank, alternate and phone from lockedValues. The
        // amount is locked only when it parses to more than 0, and the category and reference are
        // locked too.
        if (lockedBankFlag || lockedAmountFlag || lockedFullFlag) {
            applyBankByCode(lockedValues[0], false);
            bankSelectField.setEnabled(false);
            alternateField.setText(lockedValues[1]);
            alternateField.setEnabled(false);
            contactPhoneField.setText(lockedValues[2]);
            contactPhoneField.setEnabled(false);
            if (Double.parseDouble(lockedValues[3]) > 0) {
                amountField.setText(lockedValues[3]);
                amountField.setEnabled(false);
            } else {
                amountField.setText("");
                amountField.setEnabled(true);
            }
            applyCategoryByCode(lockedValues[4]);
            categoryField.setEnabled(false);
            referenceField.setEnabled(false);
            updateAmountHint();
            numberField.requestFocus();
            frequentLayout.setEndIconVisible(false);
            alternateLayout.setEndIconVisible(false);
        }
        // The three locks differ only in the reference text, the confirmation field and the
        // visibility of the checkbox; lockedAmountFlag alone fills the confirmation field with
        // part 5.
        if (lockedBankFlag) {
            referenceField.setText(lockedValues[5]);
            extraCheckBox.setVisibility(View.GONE);
            changeIndicator.setVisibility(View.GONE);
        } else if (lockedAmountFlag) {
            referenceField.setText(getString(2131887797, lockedValues[5]));
            confirmationField.setText(lockedValues[5]);
            confirmationField.setSelection(lockedValues[5].length());
            changeIndicator.setVisibility(View.GONE);
        } else if (lockedFullFlag) {
            referenceField.setText(getString(2131887797, lockedValues[5]));
            extraCheckBox.setVisibility(View.GONE);
            changeIndicator.setVisibility(View.GONE);
        }
        // The favorites layouts are hidden only when the user turned them off and the saved bank,
        // owner id and type are all valid; otherwise they stay visible so the missing values can
        // be entered.
        extraVisible = preferences.getBoolean(getString(2131887578), true)
                || !(fieldValid[1] && fieldValid[2] && fieldValid[3]);
        if (!extraVisible) {
            favoritesLayoutOne.setVisibility(View.GONE);
            bankLayout.setVisibility(View.GONE);
            favoritesLayoutTwo.setVisibility(View.GONE);
        }
        return root;
    }
} // Clase PagoMovilFormFragment6
