/*
 * Runs a payment form whose entries (bank code, name, phone, amount, account, concept and optional
 * alias) are mirrored into formValues. Per-field flags in fieldValid decide through
 * updateSubmitState whether the pay button is enabled. Fields can be filled from a scanned QR
 * payload, a picked contact, a chosen frequent recipient or the fragment arguments, and each of
 * these paths locks the fields it filled. Pressing pay opens a confirmation dialog; confirming
 * builds an SMS text and a record text into formValues, may store data through BeneficiaryStore,
 * and hands the array to the host's ItemSelectionListener. onCreate must run before onCreateView
 * because it loads the arguments, option lists and fee schedule that the views read.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;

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
 * All form state lives in instance fields, and the view fields are bound in onCreateView, so every
 * helper that touches a view assumes that method has already run.
 */
@SuppressLint("InflateParams")
public class PagoMovilFormFragment9 extends Fragment {

    /**
     * Callback-style launcher shared by the QR scanner, the contact picker and the
     * frequent-recipients screen; each launch passes the handler that receives that screen's
     * ActivityResult.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);

    /**
     * editMode, position and accountType come from the arguments and are only forwarded as extras
     * to the scanner and frequents screens.
     */
    private boolean editMode;
    /**
     * Set from the arguments. When any of these three is true, the arguments also carry
     * prefilledData, and onCreateView fills and locks the form from it. isReturnOnly also turns
     * the reset control into a cancel-and-leave action.
     */
    private boolean isFixedRecipient;
    private boolean isFixedAmount;
    private boolean isReturnOnly;
    private int position;
    private int accountType;
    private String actionType;
    /**
     * Argument string split on semicolons and read by onCreateView as bank code, name, phone,
     * amount, account code and concept or alias text; it stays null in the normal mode.
     */
    private String[] prefilledData;

    private FragmentActivity activity;

    private ScrollView scrollView;

    private TextInputEditText bankInput;
    private TextInputLayout bankLayout;

    private TextInputEditText nameInput;
    private TextInputEditText phoneInput;
    private TextInputLayout contactLayout;

    private TextInputLayout amountLayout;
    private TextInputEditText amountInput;

    private TextInputEditText accountInput;

    private TextInputEditText conceptInput;

    private CheckBox saveCheckBox;

    private TextInputLayout extraFieldsLayout;
    private TextInputEditText aliasInput;

    private Button submitButton;

    /**
     * Slots: 0 bank code, 1 name, 2 phone, 3 amount as produced by Double.toString, 4 account
     * code, 5 concept, 6 alias, 7 SMS text, 8 record text. onCreate fills them with empty strings
     * so that isEmpty checks on untouched slots do not meet null.
     */
    final private String[] formValues = new String[9];
    /**
     * Flags for bank, name, phone, amount, account and alias, in that order; the concept has no
     * flag and is optional. updateSubmitState reads the first five, plus the alias flag while
     * saving is checked.
     */
    final private boolean[] fieldValid = new boolean[6];

    private ShapeableImageView statusImage;
    private MenuItem scanMenuItem;

    /**
     * Bank choices for the bank dialog, replaced in onCreate by entries loaded from two array
     * resources; dialog indexes are used directly as indexes into this list.
     */
    private List bankOptions = new ArrayList<OptionItem>();

    /**
     * Account choices from BeneficiaryStore; slot 4 of formValues holds the code of the chosen
     * entry.
     */
    private List savedAccounts;

    private ItemSelectionListener callback;
    private BeneficiaryStore repository;
    /**
     * Last parsed amount, which is 0 when the text is empty or fails validation; it drives the
     * amount hint and the fee helper text.
     */
    private double amount = 0;
    /**
     * Blocks onSubmitClicked from opening a second dialog. It is cleared by either dialog's cancel
     * button, by notifyFormChanged and by a reset.
     */
    private boolean isProcessing = false;
    private boolean isScanned = false;
    /**
     * Fee parameters parsed in onCreate from a stored preference string, or from the default
     * resource when none is stored.
     */
    private FeeSchedule rates;

    // 2000: contacts permission, 2001: camera permission
    private int requestCode;

    /**
     * Records which permission is pending before launching, because both requests share
     * permissionLauncher and onPermissionResult branches on requestCode.
     */
    private void requestCameraPermission(DialogInterface dialog, int which) {
        requestCode = 0x7d1;
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    /**
     * Forwards the three argument values to the QR reader; its reply is handled by onQrResult.
     */
    private void openQrScanner() {
        Intent intent = new Intent(activity, LectorQrActivity.class);
        intent.putExtra(getString(R.string.extra_edit_mode),  editMode);
        intent.putExtra(getString(R.string.extra_is_photo),  accountType);
        intent.putExtra(getString(R.string.extra_position),  position);
        launcher.launch(intent, result -> {
            onQrResult(result);
        });
    }

    /**
     * Contacts counterpart of requestCameraPermission; after a grant, onPermissionResult routes
     * back through ensureContactsPermission.
     */
    private void requestContactsPermission(DialogInterface dialog, int which) {
        requestCode = 0x7d0;
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    /**
     * Restricts the picker to phone-number rows, so the returned URI points at a single phone
     * entry that onContactPicked can query for name and number.
     */
    private void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        launcher.launch(intent, result -> {
            onContactPicked(result);
        });
    }

    /**
     * Entry point for the contacts icon. With permission it opens the picker at once; without it,
     * it asks first. onPermissionResult calls this method again after a grant, and that second
     * pass reaches pickContact.
     */
    private void ensureContactsPermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(activity, R.string.dialog_warning, R.string.access_denied)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.grant, (dialog, which) -> requestContactsPermission(dialog, which))
                    .show();
        } else {
            pickContact();
        }
    }

    /**
     * The fee shown is the larger of the proportional charge and the fixed minimum. For example,
     * with a rate of 0.003 and a minimum of 1, an amount of 100 gives max(0.3, 1) = 1, while an
     * amount of 1000 gives 3.
     */
    private void updateAmountHint() {
        if (amount > 0) {
            amountLayout.setHint(
                    getString(R.string.format_amount, AppUtils.formatDecimalFr(amount, 2, true)));
            amountLayout.setHelperText(
                    HtmlCompat.fromHtml(
                            getString(R.string.format_fees,
                                    AppUtils.formatDecimalFr(
                                            Math.max(amount * rates.getPrimaryRate(), rates.getPrimaryAmount()),2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            // A zero amount, which includes empty or invalid text, restores the default hint and
            // clears the fee line.
            amountLayout.setHint(
                    R.string.amount_hint);
            amountLayout.setHelperText("");
        }
    }

    /**
     * With saving unchecked, flags 0 to 4 must all be true. Checking save raises the count to 6,
     * so an empty or invalid alias (flag 5) disables the button again.
     */
    private void updateSubmitState() {
        boolean isValid = true;
        int validInputCount = saveCheckBox.isChecked() ? 6 : 5;
        for (int i = 0; i < validInputCount; i++) {
            isValid = isValid && fieldValid[i];
        }
        submitButton.setEnabled(isValid);
    }

    /**
     * An empty code clears slot 4 and the account text without touching flag 4. Any other code is
     * looked up in savedAccounts by code and then selected by its index.
     */
    private void setAccountNumber(String selection) {
        if (selection.isEmpty()) {
            formValues[4] = selection;
            accountInput.setText(selection);
        } else {
            selectAccount(OptionItem.indexOfCode(savedAccounts, selection));
        }
    }

    /**
     * Marks the account valid, stores its code and shows its name. It then moves focus past the
     * account field to the concept and scrolls to the end of the form.
     */
    private void selectAccount(int selection) {
        fieldValid[4] = true;
        formValues[4] = ((OptionItem) savedAccounts.get(selection)).getCode();
        accountInput.setText(((OptionItem) savedAccounts.get(selection)).getName());
        updateAmountHint();
        statusImage.setVisibility(View.VISIBLE);
        updateSubmitState();
        saveCheckBox.setEnabled(true);
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        conceptInput.requestFocus();
    }

    /**
     * Resolves a bank code to its list index. Used for the placeholder on start and reset and for
     * QR, frequent and prefilled codes.
     */
    private void selectBankByName(String bankName) {
        selectBank(OptionItem.indexOfCode(bankOptions, bankName));
    }

    /**
     * Every selection sets the bank flag to true, including the placeholder chosen on start and on
     * reset. The bank field's hint is replaced with a resource chosen from the selected code.
     */
    private void selectBank(int selection) {
        formValues[0] = ((OptionItem) bankOptions.get(selection)).getCode();
        bankInput.setText(((OptionItem) bankOptions.get(selection)).getName());
        fieldValid[0] = true;
        saveCheckBox.setEnabled(true);
        bankLayout.setHint(AppUtils.getIdTypeResIdSingular(formValues[0]));
        nameInput.requestFocus();
        updateSubmitState();
        statusImage.setVisibility(View.VISIBLE);
    }

    /**
     * Parses a scanned payload. The Base64 extra is decoded, the header text is removed and the
     * rest is split on commas. Items are read as bank code, name, phone, account code, an optional
     * name for the concept and alias, and an optional amount.
     */
    private void onQrResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_CANCELED && result.getData() != null) {
            String qrContents = AppUtils.decodeBase64(result.getData().getStringExtra(getString(R.string.extra_qr_contents)));
            // A payload without the header text gets the same error dialog as one with too few
            // items.
            if (qrContents.contains(getString(R.string.qr_header))) {
                String[] dataItems = qrContents.replace(getString(R.string.qr_header), "").split(",");
                // Fewer than four items cannot fill the required fields. Four items fill bank
                // through account and leave the concept and alias empty, five items add the name,
                // and six or more also fix the amount.
                if (dataItems.length < 4) {
                    AppUtils.buildConfirmDialog(activity, R.string.dialog_error, R.string.qr_not_detected)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                } else if (getString(R.string.banks_array).contains(dataItems[0])) {
                    selectBankByName(dataItems[0]);
                    bankInput.setEnabled(false);
                    nameInput.setText(dataItems[1]);
                    nameInput.setEnabled(false);
                    phoneInput.setText(dataItems[2]);
                    phoneInput.setEnabled(false);
                    setAccountNumber(dataItems[3]);
                    // Runs after setAccountNumber, so the account field shows the repository
                    // description of the code instead of the option name.
                    accountInput.setText(repository.getBancoDescripcion(formValues[4]));
                    accountInput.setEnabled(false);
                    // With exactly four items, reading dataItems[4] throws
                    // ArrayIndexOutOfBoundsException, and the catch falls back to an empty
                    // concept.
                    try {
                        conceptInput.setText(getString(R.string.contact_concept, dataItems[4]));
                    } catch (Exception e) {
                        e.printStackTrace();
                        conceptInput.setText("");
                    }
                    // Same fallback for the alias when there is no fifth item.
                    try {
                        aliasInput.setText(dataItems[4]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        aliasInput.setText("");
                    }
                    if (dataItems.length > 5) {
                        amountInput.setText(dataItems[5]);
                        amountInput.setEnabled(false);
                    } else {
                        // Without an amount item the field stays editable. IME_ACTION_DONE makes
                        // the keyboard's action key finish on the amount, which
                        // onAmountEditorAction handles.
                        amountInput.setText("");
                        amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        amountInput.requestFocus();
                    }
                    updateSubmitState();
                    // Hides the frequents and contacts icons, so neither picker can overwrite the
                    // scanned values.
                    bankLayout.setEndIconVisible(false);
                    contactLayout.setEndIconVisible(false);
                    isScanned = true;
                } else {
                    AppUtils.buildConfirmDialog(activity, R.string.dialog_error, R.string.bank_incompatible)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            } else {
                AppUtils.buildConfirmDialog(activity, R.string.dialog_error, R.string.qr_not_detected)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Reads the display name and number of the picked phone row. The number is normalized before
     * it is validated. Only a valid number is written, with the caret placed after its last
     * character, and the contact name then becomes the concept text.
     */
    private void onContactPicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri contactUri = result.getData().getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor cursor = null;
            if (contactUri != null) {
                cursor = activity.getContentResolver().query(contactUri, projection, null, null, null);
            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // This is an index into projection, not into the cursor; the cursor column is
                    // looked up by name.
                    int numberIndex = 1;
                    String name = cursor.getString(cursor.getColumnIndex(projection[0]));
                    String number = AppUtils.normalizePhoneNumber(cursor.getString(cursor.getColumnIndex(projection[numberIndex])));
                    if (AppUtils.validatePhoneField(phoneInput, number)) {
                        phoneInput.setText(number);
                        phoneInput.setSelection(number.length());
                        conceptInput.setText(getString(R.string.contact_concept, name));
                    } else {
                        Toast.makeText(activity, R.string.invalid_phone_number, Toast.LENGTH_LONG).show();
                    }
                }
                // Closed whether or not a row was found.
                cursor.close();
            }
        }
    }

    /**
     * Fills the form from a saved recipient returned as a string array: bank code, name, phone,
     * account code and a name for the concept. The amount is cleared and focused because it is the
     * only value left to enter.
     */
    private void onFrequentResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            String[] recipientData = result.getData().getStringArrayExtra(getString(R.string.extra_recipient_data));
            if (recipientData != null) {
                if (getString(R.string.banks_array).contains(recipientData[0])) {
                    selectBankByName(recipientData[0]);
                    bankInput.setEnabled(false);
                    nameInput.setText(recipientData[1]);
                    nameInput.setEnabled(false);
                    phoneInput.setText(recipientData[2]);
                    phoneInput.setEnabled(false);
                    setAccountNumber(recipientData[3]);
                    accountInput.setEnabled(false);
                    conceptInput.setText(getString(R.string.contact_concept, recipientData[4]));
                    amountInput.setText("");
                    amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    amountInput.requestFocus();
                    // Must come after the setText calls. The name and phone watchers re-enable the
                    // checkbox on every change, so in the other order it would end up enabled.
                    saveCheckBox.setEnabled(false);
                    contactLayout.setEndIconVisible(false);
                    updateSubmitState();
                } else {
                    AppUtils.buildConfirmDialog(
                            activity, R.string.dialog_error, R.string.bank_incompatible)
                            .setPositiveButton(R.string.ok, null).show();
                }
            }
        }
    }

    /**
     * Routes the grant by requestCode. A contacts grant goes back through
     * ensureContactsPermission, and a camera grant hides the keyboard and opens the scanner. A
     * denial shows a toast. Any other requestCode value does nothing.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (requestCode == 0x7d0) {
            if (isGranted) {
                ensureContactsPermission();
            } else {
                Toast.makeText(activity, R.string.contacts_denied, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 0x7d1) {
            if (isGranted) {
                AppUtils.hideKeyboard(activity);
                openQrScanner();
            } else {
                Toast.makeText(activity, R.string.camera_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult to be
     * called before the fragment is created. Both permission requests share this launcher.
     */
    final private ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new RequestPermission(), result -> {
                onPermissionResult(result);
            });

    /**
     * Shows the bank names as a single-choice list with the current code pre-checked. The picked
     * index goes straight to selectBank as an index into bankOptions.
     */
    private void onBankFieldClick(View v) {
        MaterialAlertDialogBuilder dialogBuilder =
                AppUtils.buildDialogFromRes(activity, R.string.select_bank);
        dialogBuilder.setSingleChoiceItems(OptionItem.namesOf(bankOptions),
                OptionItem.indexOfCode(bankOptions, formValues[0]),
                (dialog, which) -> onBankPicked(dialog, which));
        dialogBuilder.show();
    }

    /**
     * Returning true marks the long click as handled, so the field's default long-press handling
     * does not run and only a plain click opens the chooser.
     */
    private static boolean consumeBankLongClick(View v) {
        return true;
    }

    private void onBankPicked(DialogInterface dialog, int which) {
        selectBank(which);
        dialog.dismiss();
    }

    private void onFrequentsClicked(View v) {
        Intent intent = new Intent(activity, FrecuentesPmActivity.class);
        intent.putExtra(getString(R.string.extra_edit_mode), editMode);
        intent.putExtra(getString(R.string.extra_is_photo), accountType);
        intent.putExtra(getString(R.string.extra_position), position);
        launcher.launch(intent, result -> {
            onFrequentResult(result);
        });
    }

    private void onContactsIconClick(View v) {
        ensureContactsPermission();
    }

    /**
     * When no account is set there is no entry to check, so a plain list is used. Otherwise a
     * single-choice list is shown with the current code checked. Both paths end in selectAccount
     * with the picked index.
     */
    private void onAccountFieldClick(View v) {
        AppUtils.hideKeyboard(activity);
        MaterialAlertDialogBuilder dialogBuilder =
                AppUtils.buildDialogFromRes(activity, R.string.select_bank_account);
        if (formValues[4].isEmpty()) {
            dialogBuilder.setItems(OptionItem.namesOf(savedAccounts),
                    (dialog, which) -> onEmptyAccountPicked(dialog, which));
        } else {
            dialogBuilder.setSingleChoiceItems(OptionItem.namesOf(savedAccounts),
                    OptionItem.indexOfCode(savedAccounts, formValues[4]),
                    (dialog, which) -> onAccountPicked(dialog, which));
        }
        dialogBuilder.show();
    }

    /**
     * Same long-click consumption as the bank field.
     */
    private static boolean consumeAccountLongClick(View v) {
        return true;
    }

    private void onAccountPicked(DialogInterface dialog, int which) {
        selectAccount(which);
        dialog.dismiss();
    }

    private void onEmptyAccountPicked(DialogInterface dialog, int which) {
        selectAccount(which);
        dialog.dismiss();
    }

    /**
     * NEXT opens the account chooser by simulating a click while that field is enabled; otherwise
     * it skips to the concept. DONE, which the QR and frequent fills set, moves to the concept and
     * closes the keyboard. Returning true consumes every action, including ones not handled here.
     */
    private boolean onAmountEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                if (accountInput.isEnabled()) {
                    accountInput.performClick();
                } else {
                    conceptInput.requestFocus();
                }
                break;
            case EditorInfo.IME_ACTION_DONE:
                conceptInput.requestFocus();
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                AppUtils.hideKeyboard(activity);
                break;
        }
        return true;
    }

    /**
     * Acts as the reset control. In return-only mode it instead sets RESULT_CANCELED and leaves
     * the screen.
     */
    private void onClearClicked(View v) {
        if (isReturnOnly) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.onBackPressed();
        } else {
            // The arrays are wiped first, but the setText calls below fire the watchers, which
            // refill their slots. For instance, clearing the amount stores "0.0" in slot 3 and
            // false in flag 3.
            Arrays.fill(formValues, "");
            Arrays.fill(fieldValid, false);
            scrollView.fullScroll(ScrollView.FOCUS_UP);

            // Re-selecting the placeholder sets flag 0 back to true and shows the status image,
            // which is why the image is hidden again near the end.
            selectBankByName(getString(R.string.bank_placeholder));

            bankInput.setEnabled(true);

            nameInput.setText("");
            nameInput.setEnabled(true);

            phoneInput.setText("");
            phoneInput.setEnabled(true);

            amountInput.setText("");
            // Restores NEXT, which a QR or frequent fill may have switched to DONE.
            amountInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            amountInput.setEnabled(true);

            // The empty code clears slot 4 and the account text; flag 4 stays false from the fill
            // above.
            setAccountNumber("");
            accountInput.setEnabled(true);

            conceptInput.setText("");
            conceptInput.setEnabled(true);

            saveCheckBox.setChecked(false);

            aliasInput.setText("");
            extraFieldsLayout.setVisibility(View.GONE);

            bankLayout.setEndIconVisible(true);
            contactLayout.setEndIconVisible(true);

            // Shows again the scan item that onCreateOptionsMenu hides in the fixed modes.
            scanMenuItem.setVisible(true);

            isProcessing = false;

            // Hidden last because the selection and text changes above made it visible.
            statusImage.setVisibility(View.GONE);

            nameInput.requestFocus();
        }
    }

    /**
     * isProcessing stays true while a dialog is open, so repeated taps open only one dialog. The
     * action type picks the dialog: the matching mode offers save-and-send through
     * onSaveConfirmed, and any other mode shows a warning confirmed through onWarningConfirmed.
     * Both messages show the bank code, name, dashed phone, formatted amount and account name,
     * plus a concept line only when a concept exists.
     */
    private void onSubmitClicked(View v) {
        if (!isProcessing) {
            isProcessing = true;
            AppUtils.hideKeyboard(activity);
            if (actionType.contentEquals(getString(R.string.session_link_platform_mode))) {
                String message = getString(R.string.confirm_sending, formValues[0], formValues[1],
                        AppUtils.formatWithDash(formValues[2]),
                        AppUtils.formatParsedAmountFr(formValues[3], 2, true),
                        repository.getBancoNombre(formValues[4]),
                        formValues[5].isEmpty() ? "" :
                                getString(R.string.concept_line, formValues[5]));
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.confirm_send, message)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> onConfirmDialogCancel(dialog, which))
                        .setPositiveButton(R.string.save_and_send, (dialog, which) -> onSaveConfirmed(dialog, which))
                        .show();
            } else {
                String message = getString(R.string.confirm_tx, formValues[0], formValues[1],
                        AppUtils.formatWithDash(formValues[2]),
                        AppUtils.formatParsedAmountFr(formValues[3], 2, true),
                        repository.getBancoNombre(formValues[4]),
                        formValues[5].isEmpty() ? "" :
                                getString(R.string.concept_line, formValues[5]));
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.dialog_warning, message)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> onWarningDialogCancel(dialog, which))
                        .setPositiveButton(R.string.confirm, (dialog, which) -> onWarningConfirmed(dialog, which))
                        .show();
            }
        }
    }

    private void onConfirmDialogCancel(DialogInterface dialog, int which) {
        isProcessing = false;
    }

    /**
     * Builds slot 7, the SMS text, from bank code, name, account code, amount and phone, and slot
     * 8, the record text. When the checkbox is on, it first saves the recipient as alias, bank,
     * name, phone and account code. It then stores slot 8 as a record and notifies the host.
     */
    private void onSaveConfirmed(DialogInterface dialog, int which) {
        formValues[7] = getString(R.string.save_and_send_sms,
                formValues[0], formValues[1], formValues[4],
                AppUtils.formatParsedAmountFr(formValues[3], 2,false), formValues[2]);
        formValues[8] = getString(R.string.sending_notification,
                AppUtils.formatParsedAmountFr(formValues[3], 2, true),
                formValues[0], formValues[1],
                AppUtils.formatWithDash(formValues[2]),
                repository.getBancoDescripcion(formValues[4]),
                formValues[5].isEmpty() ? "" : getString(R.string.concept_line, formValues[5]));
        if (saveCheckBox.isChecked()) {
            repository.saveFrecuente(new String[]{
                    formValues[6], formValues[0],formValues[1], formValues[2], formValues[4]});
        }
        repository.insertRegistro(formValues[8]);
        notifyFormChanged();
    }

    /**
     * Passes the formValues array itself, not a copy, together with the save flag, and then allows
     * submitting again. With no host attached the call is skipped, but the flag is still cleared.
     */
    private void notifyFormChanged() {
        if (null != callback) {
            callback.onItemsSelected(formValues, saveCheckBox.isChecked());
        }
        isProcessing = false;
    }

    private void onWarningDialogCancel(DialogInterface dialog, int which) {
        isProcessing = false;
    }

    /**
     * Builds the same SMS text as onSaveConfirmed, but slot 8 comes from a different string
     * resource. This path stores nothing in BeneficiaryStore.
     */
    private void onWarningConfirmed(DialogInterface dialog, int which) {
        formValues[7] = getString(R.string.save_and_send_sms,
                formValues[0], formValues[1], formValues[4],
                AppUtils.formatParsedAmountFr(formValues[3], 2,false), formValues[2]);
        formValues[8] = getString(R.string.sending_pending,
                AppUtils.formatParsedAmountFr(formValues[3], 2, true),
                formValues[0], formValues[1],
                AppUtils.formatWithDash(formValues[2]),
                repository.getBancoDescripcion(formValues[4]),
                formValues[5].isEmpty() ? "" : getString(R.string.concept_line, formValues[5]));
        notifyFormChanged();
    }

    /**
     * Toggling changes how many flags updateSubmitState requires, so the button state is
     * recomputed here.
     */
    private void onSaveToggled(CompoundButton buttonView, boolean isChecked) {
        extraFieldsLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if (isChecked) aliasInput.requestFocus();
        updateSubmitState();
    }

    /**
     * Only the scan item is handled. Without camera permission the user is asked first, and
     * requestCameraPermission records which request onPermissionResult will answer. Every item
     * still falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_scan_qr_code) {
            AppUtils.hideKeyboard(activity);
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                AppUtils.buildConfirmDialog(activity, R.string.dialog_warning, R.string.camera_access_denied)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.grant, (dialog, which) -> requestCameraPermission(dialog, which))
                        .show();
            } else {
                openQrScanner();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ItemSelectionListener; any other host fails here at
        // attach time rather than when a result is delivered.
        if (context instanceof ItemSelectionListener) {
            callback = (ItemSelectionListener) context;
        } else {
            throw new RuntimeException(
                    getString(R.string.callback_exception, context.toString()));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that notifyFormChanged skips the callback after detach.
        callback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored once and used by every helper; onCreate runs after onAttach, so the activity is
        // available here.
        activity = getActivity();
        setHasOptionsMenu(true);
        // Filled before any view exists, so the isEmpty checks and message building have strings
        // even for fields never touched.
        Arrays.fill(formValues, "");
        Arrays.fill(fieldValid, false);
        if (getArguments() != null) {
            editMode = getArguments().getBoolean(getString(R.string.extra_edit_mode));
            position = getArguments().getInt(getString(R.string.extra_position));
            accountType = getArguments().getInt(getString(R.string.extra_is_photo));
            actionType = getArguments().getString(getString(R.string.extra_action_type));
            isFixedRecipient = getArguments().getBoolean(getString(R.string.extra_fixed_recipient), false);
            isFixedAmount = getArguments().getBoolean(getString(R.string.extra_fixed_amount), false);
            isReturnOnly = getArguments().getBoolean(getString(R.string.extra_return_only), false);
            // The limit -1 keeps trailing empty fields. For example, "a;b;c;0;d;" gives six items
            // with an empty last one. Without the limit, the empty concept would be dropped and
            // reading index 5 would throw.
            if (isFixedRecipient || isFixedAmount || isReturnOnly) {
                prefilledData = getArguments().getString(
                        getString(R.string.extra_prefilled_data), "").split(";", -1);
            }
        }
        repository = new BeneficiaryStore(activity);
        // The bank list is built from two array resources; savedAccounts comes from the
        // repository.
        bankOptions = OptionItem.loadEntries(activity, R.array.bancos_nombre_valor, R.array.banking_apps);
        savedAccounts = repository.getBancosList();
        SharedPreferences sharedPrefs = activity.getSharedPreferences(
                getString(R.string.preference_file_name),
                Context.MODE_PRIVATE);
        // The Crashlytics user id comes from preferences, with a resource fallback when it is
        // unset.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(
                sharedPrefs.getString(getString(R.string.preference_key_crashlytics_uid),
                        getString(R.string.crashlytics_default_uid))));
        rates = new FeeSchedule(sharedPrefs.getString(getString(R.string.preference_key_fees),
                getString(R.string.default_fees)));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so onClearClicked can show the item again.
        scanMenuItem = menu.findItem(R.id.menu_scan_qr_code);
        if (isFixedRecipient || isFixedAmount || isReturnOnly) {
            scanMenuItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragmento_pm9, container, false);
        scrollView = rootView.findViewById(R.id.scroll9);
        bankInput = rootView.findViewById(R.id.input_bank9);
        bankLayout = rootView.findViewById(R.id.di2_text_layout);
        nameInput = rootView.findViewById(R.id.input_name9);
        contactLayout = rootView.findViewById(R.id.di_phone_layout);
        phoneInput = rootView.findViewById(R.id.input_phone9);
        amountLayout = rootView.findViewById(R.id.amount_layout9);
        amountInput = rootView.findViewById(R.id.input_amount9);
        accountInput = rootView.findViewById(R.id.input_account9);
        conceptInput = rootView.findViewById(R.id.input_concept9);
        saveCheckBox = rootView.findViewById(R.id.check_save9);
        extraFieldsLayout = rootView.findViewById(R.id.saved_transaction_fields9);
        aliasInput = rootView.findViewById(R.id.input_alias9);
        submitButton = rootView.findViewById(R.id.button_pay9);
        statusImage = rootView.findViewById(R.id.status_image9);
        // The bank field is a chooser: a click opens the list and long clicks are consumed.
        bankInput.setOnClickListener(v -> onBankFieldClick(v));
        bankInput.setOnLongClickListener(v -> consumeBankLongClick(v));
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed text is stored and validated on every change; any change also shows the
                // reset image and re-enables saving.
                formValues[1] = s.toString().trim();
                fieldValid[1] = AppUtils.validateField(getString(R.string.accountholder_field), formValues[1]);
                statusImage.setVisibility(View.VISIBLE);
                updateSubmitState();
                saveCheckBox.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        contactLayout.setEndIconOnClickListener(v -> onContactsIconClick(v));
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[2] = s.toString().trim();
                fieldValid[2] = AppUtils.validateField(getString(R.string.phone_field), formValues[2]);
                statusImage.setVisibility(View.VISIBLE);
                updateSubmitState();
                saveCheckBox.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The bank layout's end icon opens the frequent-recipients screen rather than the bank
        // list.
        bankLayout.setEndIconOnClickListener(v -> onFrequentsClicked(v));
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A comma is accepted as the decimal separator and converted, so "12,5" parses as
                // 12.5 and slot 3 becomes "12.5". Empty or invalid text gives 0, slot 3 "0.0" and
                // flag 3 false.
                String intermediateText = s.toString().trim().replace(",",".");
                // The setText below re-enters this watcher with "0.", which fails the
                // single-character test, so the nested call only parses the text and returns.
                if (!intermediateText.isEmpty() &&
                        (intermediateText.startsWith(".") && intermediateText.length() == 1)) {
                    // A lone decimal separator becomes "0."
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    intermediateText = "0.";
                }
                // validateField is checked before parseDouble, so text it rejects falls back to 0
                // instead of being parsed.
                amount = AppUtils.validateField(
                                getString(R.string.amount_field), intermediateText) ?
                        Double.parseDouble(intermediateText) :
                        0;
                fieldValid[3] = amount > 0;
                formValues[3] = Double.toString(amount);
                statusImage.setVisibility(View.VISIBLE);
                updateSubmitState();
                updateAmountHint();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        amountInput.setOnEditorActionListener(
                (v, actionId, event) -> onAmountEditorAction(v, actionId, event));
        accountInput.setOnClickListener(v -> onAccountFieldClick(v));
        accountInput.setOnLongClickListener(v -> consumeAccountLongClick(v));
        conceptInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The concept has no flag, so the button state here still depends only on the
                // other fields.
                formValues[5] = s.toString().trim();
                statusImage.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        saveCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onSaveToggled(buttonView, isChecked));
        aliasInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The alias is stored in slot 6, but its flag is the last one, index 5, which is
                // required only while saving is checked.
                formValues[6] = s.toString().trim();
                fieldValid[5] = AppUtils.validateField(getString(R.string.alias_field), formValues[6]);
                statusImage.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        submitButton.setOnClickListener(v -> onSubmitClicked(v));
        // The status image doubles as the reset control.
        statusImage.setOnClickListener(v -> onClearClicked(v));
        // Selecting the placeholder marks the bank flag valid and shows the status image, so the
        // image is hidden again just below.
        selectBankByName(getString(R.string.bank_placeholder));
        nameInput.requestFocus();
        statusImage.setVisibility(View.GONE);
        // Prefill for the three fixed modes, reading the slots as bank code, name, phone, amount,
        // account code and concept or alias text. The amount must parse as a number: a positive
        // value is locked, and zero or less leaves the field open and focused.
        if (isFixedRecipient || isFixedAmount || isReturnOnly) {
            selectBankByName(prefilledData[0]);
            bankInput.setEnabled(false);
            nameInput.setText(prefilledData[1]);
            nameInput.setEnabled(false);
            phoneInput.setText(prefilledData[2]);
            phoneInput.setEnabled(false);
            if (Double.parseDouble(prefilledData[3]) > 0) {
                amountInput.setText(prefilledData[3]);
                amountInput.setEnabled(false);
            } else {
                amountInput.setText("");
                amountInput.setEnabled(true);
                amountInput.requestFocus();
            }
            setAccountNumber(prefilledData[4]);
            // Replaces the option name set by setAccountNumber with the repository description.
            accountInput.setText(repository.getBancoDescripcion(formValues[4]));
            accountInput.setEnabled(false);
            conceptInput.setText(prefilledData[5]);
            conceptInput.setEnabled(false);
            updateAmountHint();
            bankLayout.setEndIconVisible(false);
            contactLayout.setEndIconVisible(false);
        }
        // These mode-specific steps run after the prefill, so their final hiding of the status
        // image overrides the watchers that showed it. Fixed recipient uses slot 5 as the concept
        // itself and hides saving. Fixed amount builds the concept from it and also proposes it as
        // the alias. Return-only builds the concept and hides saving.
        if (isFixedRecipient) {
            conceptInput.setText(prefilledData[5]);
            saveCheckBox.setVisibility(View.GONE);
            statusImage.setVisibility(View.GONE);
        } else if (isFixedAmount) {
            conceptInput.setText(getString(R.string.contact_concept, prefilledData[5]));
            aliasInput.setText(prefilledData[5]);
            aliasInput.setSelection(prefilledData[5].length());
            statusImage.setVisibility(View.GONE);
        } else if (isReturnOnly) {
            conceptInput.setText(getString(R.string.contact_concept, prefilledData[5]));
            saveCheckBox.setVisibility(View.GONE);
            statusImage.setVisibility(View.GONE);
        }
        return rootView;
    }
}
