/*
 * Collects the details of a mobile payment on one form and hands them to the host activity. Each
 * text watcher or picker copies its value into a slot of formValues and sets a flag in fieldValid,
 * and updateSendEnabled turns the send button on only while every required flag holds. Pressing
 * send opens a confirmation dialog; confirming builds two message strings into the last two slots,
 * may store a frequent recipient, and passes the whole array to the host's ItemSelectionListener.
 * Fields can also be filled from fragment arguments, a QR scan, the frequent-recipient screen or a
 * phone contact, and filled fields are then disabled. The lifecycle order matters: onAttach sets
 * the callback, onCreate reads arguments, lists and prefs, onCreateView binds views and listeners,
 * and onCreateOptionsMenu sets up the menu items that the reset and clear handlers later touch.
 */
package net.pridabex.pagomovilsms;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.host.ItemSelectionListener;

import androidx.activity.result.contract.ActivityResultContracts;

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

@SuppressLint("InflateParams")
public
class PagoMovilFormFragment14 extends Fragment {

  private ScrollView scrollView;
  private TextInputLayout layoutAlias;
  private TextInputEditText contactField;
  private TextInputLayout aliasLayout;
  private TextInputEditText nameField;
  private TextInputEditText bankField;
  private TextInputLayout accountLayout;
  private TextInputEditText accountField;
  private TextInputLayout documentLayout;
  private TextInputEditText phoneField;
  private TextInputLayout amountLayout;
  private TextInputEditText amountField;
  private TextInputEditText accountTypeField;
  private TextInputEditText conceptField;
  private CheckBox saveCheckBox;
  private TextInputEditText confirmField;
  private Button sendButton;
  private ShapeableImageView statusImage;
  private MenuItem visibilityMenuItem;
  private MenuItem scanMenuItem;
  private List contactOptions;
  private List bankOptions;
  private List accountTypeOptions;
  /**
   * Slots: 0 contact option code, 1 name, 2 bank code, 3 account, 4 phone, 5 amount as
   * Double.toString, 6 account type code, 7 concept, 8 alias from the confirm field, 9 and 10 the
   * messages built on confirmation. They are null until onCreate fills them with empty strings.
   */
  private final String[] formValues;
  /**
   * Flags mirror slots 0 to 6, and flag 7 belongs to the confirm field (slot 8); the concept has
   * no flag.
   */
  private final boolean[] fieldValid;
  private ItemSelectionListener callback;
  private FragmentActivity hostActivity;
  private BeneficiaryStore repository;
  private SharedPreferences prefs;
  private boolean showDetails;
  private boolean prefilled;
  private int sourceCode;
  private int targetCode;
  private String operation;
  private boolean isLockedRecipient;
  private boolean isConfirmMode;
  private boolean isFromResult;
  private String[] savedFields;
  private TextInputLayout extraLayout;
  private FeeSchedule feeConfig;
  private boolean isSaving;
  private boolean isLoaded;
  protected final ActivityLauncher activityLauncher;
  private final ActivityResultLauncher contactsPermissionLauncher;
  /**
   * Tells onPermissionResult which request the shared permission launcher is answering: 2000 for
   * contacts, 2001 for camera.
   */
  private int pendingPermissionRequest;

  public PagoMovilFormFragment14() {
    // Both launchers are registered in the constructor because activity-result registration has to
    // happen before the fragment is created.
    activityLauncher = ActivityLauncher.register(this);
    formValues = new String[11];
    fieldValid = new boolean[8];
    contactOptions = new ArrayList();
    bankOptions = new ArrayList();
    parsedAmount = 0.0;
    isSaving = false;
    isLoaded = false;
    contactsPermissionLauncher =
        registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> onPermissionResult((Boolean) granted));
  }

  /**
   * Records the contacts request before launching, so the shared callback can route the answer.
   */
  private void requestContactsPermission(DialogInterface dialog, int which) {
    pendingPermissionRequest = 2000;
    contactsPermissionLauncher.launch("android.permission.READ_CONTACTS");
  }

  /**
   * Handles the QR reader's result and goes on only when the result code is 0 and data is present.
   * After accents are stripped, the payload must contain a marker string. The marker is then
   * removed, and the rest is split on commas into bank, account, phone, account type, a name and
   * an optional amount.
   */
  private void onQrScanned(ActivityResult result) {
    if (result.getResultCode() != 0 || result.getData() == null) return;
    String qrData = AppUtils.removeAccents(result.getData().getStringExtra(getString(2131887417)));
    if (!qrData.contains(getString(2131887701))) {
      AppUtils.buildConfirmDialog(hostActivity, 2131886256, 2131886622).setPositiveButton(2131886192, null).show();
      return;
    }
    qrData = qrData.replace(getString(2131887701), "");
    String[] fields = qrData.split(",");
    // The bank text must occur inside a string resource (a substring test), and there must be at
    // least four fields.
    if (fields.length > 3 && getString(2131888114).contains(fields[0])) {
      selectBankByName(fields[0]);
      bankField.setEnabled(false);
      accountField.setText(fields[1]);
      accountField.setEnabled(false);
      phoneField.setText(fields[2]);
      phoneField.setEnabled(false);
      selectAccountTypeByName(fields[3]);
      accountTypeField.setEnabled(false);
      // With exactly four fields, fields[4] throws, and the catch leaves the concept empty.
      try {
        conceptField.setText(getString(2131887797, fields[4]));
      } catch (Exception e) {
        e.printStackTrace();
        conceptField.setText("");
      }
      // Same fallback for the alias field when no fifth field exists.
      try {
        confirmField.setText(fields[4]);
      } catch (Exception e) {
        e.printStackTrace();
        confirmField.setText("");
      }
      // A sixth field locks the amount; otherwise the amount stays editable and gets the Done
      // action, which onAmountEditorAction handles by scrolling down and hiding the keyboard.
      if (fields.length > 5) {
        amountField.setText(fields[5]);
        amountField.setEnabled(false);
      } else {
        amountField.setText("");
        amountField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        amountField.requestFocus();
      }
      updateSendEnabled();
      // Hiding both end icons keeps the frequent-recipient and contact pickers from overwriting
      // scanned data.
      accountLayout.setEndIconVisible(false);
      documentLayout.setEndIconVisible(false);
      isLoaded = true;
    } else {
      AppUtils.buildConfirmDialog(hostActivity, 2131886256, 2131886761).setPositiveButton(2131886192, null).show();
    }
  }

  /**
   * Grant results for both permissions arrive here through the one launcher. Any pending code
   * other than 2000 or 2001 is ignored. A toast duration of 0 is Toast.LENGTH_SHORT.
   */
  private void onPermissionResult(Boolean granted) {
    if (pendingPermissionRequest == 2000) {
      if (granted) {
        // Rechecking now finds the permission granted and goes straight to the contact picker.
        checkContactsPermissionAndPick();
      } else {
        Toast.makeText(
                hostActivity, 2131887913, 0)
            .show();
      }
    } else if (pendingPermissionRequest == 2001) {
      if (granted) {
        AppUtils.hideKeyboard(hostActivity);
        launchQrScanner();
      } else {
        Toast.makeText(
                hostActivity, 2131887912, 0)
            .show();
      }
    }
  }

  /**
   * Removes a stored preference and clears the account field. Its watcher then resets slot 3 and
   * flag 3, and the details toggle is hidden again.
   */
  private void onClearSavedAlias(DialogInterface dialog, int which) {
    prefs.edit().remove(getString(2131887409)).apply();
    accountField.setText("");
    visibilityMenuItem.setVisible(false);
  }

  /**
   * which is the chosen list index, and selectContact uses it directly.
   */
  private void onContactPicked(DialogInterface dialog, int which) {
    selectContact(which);
    dialog.dismiss();
  }

  private void showContactPicker(View view) {
    AppUtils.hideKeyboard(hostActivity);
    MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, 2131888001);
    // The current contact code is preselected in the single-choice list.
    builder.setSingleChoiceItems(
        OptionItem.namesOf(contactOptions),
        OptionItem.indexOfCode(contactOptions, formValues[0]),
        (dialog, which) -> onContactPicked(dialog, which));
    builder.show();
  }

  /**
   * Used when no account type is chosen yet, so the list is shown without a checked item.
   */
  private void onAccountTypeFirstChosen(DialogInterface dialog, int which) {
    selectAccountType(which);
    dialog.dismiss();
  }

  /**
   * Used when a type exists, so that type appears checked.
   */
  private void onAccountTypeChosen(DialogInterface dialog, int which) {
    selectAccountType(which);
    dialog.dismiss();
  }

  private void showAccountTypePicker(View view) {
    AppUtils.hideKeyboard(hostActivity);
    MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, 2131887989);
    if (formValues[6].isEmpty()) {
      builder.setItems(
          OptionItem.namesOf(accountTypeOptions),
          (dialog, which) -> onAccountTypeFirstChosen(dialog, which));
    } else {
      builder.setSingleChoiceItems(
          OptionItem.namesOf(accountTypeOptions),
          OptionItem.indexOfCode(accountTypeOptions, formValues[6]),
          (dialog, which) -> onAccountTypeChosen(dialog, which));
    }
    builder.show();
  }

  /**
   * Returning true consumes the long press, so the picker field gets no further long-click
   * handling.
   */
  private static boolean suppressLongClick(View view) {
    return true;
  }

  /**
   * Flag 7 only counts while the box is checked (see updateSendEnabled), so toggling it can switch
   * the send button on or off.
   */
  private void onSaveCheckedChanged(CompoundButton button, boolean checked) {
    extraLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
    if (checked) confirmField.requestFocus();
    updateSendEnabled();
  }

  /**
   * Clears the in-progress guard so send can be pressed again after cancelling.
   */
  private void onCancelSendWithSave(DialogInterface dialog, int which) {
    isSaving = false;
  }

  /**
   * Builds slot 9 from the chosen format with the contact code, the name, and the phone minus a
   * leading character that equals a string resource. It also adds the bank code, the account, the
   * account type code minus its first character, and the amount scaled by 100 with no decimals:
   * 12.5 gives 1250. Slot 10 is the readable summary. It then stores a frequent recipient if asked
   * and notifies the host.
   */
  private void onConfirmSendWithSave(int labelRes, DialogInterface dialog, int whichButton) {
    String confirmMessage =
        getString(
            labelRes,
            formValues[0],
            formValues[1],
            (formValues[4].substring(0, 1).equals(getString(2131886080))
                    ? formValues[4].substring(1)
                    : formValues[4]),
            formValues[2],
            formValues[3],
            formValues[6].substring(1),
            AppUtils.formatDecimalPlain(
                    AppUtils.parseAmount(formValues[5]) * 100, 0));
    formValues[9] = confirmMessage;
    confirmMessage =
        getString(
            2131886357,
            AppUtils.formatParsedAmountFr(
                    formValues[5], 2, true),
            formValues[2],
            formValues[3],
            AppUtils.formatPhoneNumber(formValues[4]),
            repository.getBancoNombre(formValues[6]),
            (formValues[7].isEmpty() ? "" : getString(2131886151, formValues[7])));
    formValues[10] = confirmMessage;
    // The stored entry is alias, bank code, account, phone and account type code, in that order.
    if (saveCheckBox.isChecked()) {
      repository.saveFrecuente(
          new String[] {
            formValues[8],
            formValues[2],
            formValues[3],
            formValues[4],
            formValues[6]
          });
    }
    notifyCallback();
  }

  private void onCancelSend(DialogInterface dialog, int which) {
    isSaving = false;
  }

  /**
   * Same as the save variant, except that the summary uses a different format and nothing is
   * stored as a frequent recipient.
   */
  private void onConfirmSend(int labelRes, DialogInterface dialog, int whichButton) {
    String confirmMessage =
        getString(
            labelRes,
            formValues[0],
            formValues[1],
            (formValues[4].substring(0, 1).equals(getString(2131886080))
                    ? formValues[4].substring(1)
                    : formValues[4]),
            formValues[2],
            formValues[3],
            formValues[6].substring(1),
            AppUtils.formatDecimalPlain(
                    AppUtils.parseAmount(formValues[5]) * 100, 0));
    formValues[9] = confirmMessage;
    confirmMessage =
        getString(
            2131886356,
            AppUtils.formatParsedAmountFr(
                    formValues[5], 2, true),
            formValues[2],
            formValues[3],
            AppUtils.formatPhoneNumber(formValues[4]),
            repository.getBancoNombre(formValues[6]),
            (formValues[7].isEmpty() ? "" : getString(2131886151, formValues[7])));
    formValues[10] = confirmMessage;
    notifyCallback();
  }

  /**
   * isSaving stays true until the dialog's cancel or confirm handler resets it, so repeated taps
   * do not stack dialogs.
   */
  private void onSendClicked(View view) {
    if (!isSaving) {
      isSaving = true;
      AppUtils.hideKeyboard(hostActivity);
      // The confirmation format depends on whether the bank code equals one of two string
      // resources.
      int confirmLabel =
          formValues[2].equals(getString(2131886897)) || formValues[2].equals(getString(2131887021))
              ? 2131886344
              : 2131886345;
      MaterialAlertDialogBuilder alertBuilder;
      // The operation argument decides both the dialog wording and whether confirming may store a
      // frequent recipient.
      boolean isMovil = operation.contentEquals(getString(2131887569));
      if (isMovil) {
        alertBuilder =
            AppUtils.buildConfirmDialogWithMessage(
                hostActivity,
                2131888146,
                getString(
                    2131886335,
                    formValues[2],
                    formValues[3],
                    AppUtils.formatPhoneNumber(formValues[4]),
                    AppUtils.formatParsedAmountFr(
                            formValues[5], 2, true),
                    repository.getBancoDescripcion(formValues[6]),
                    (formValues[7].isEmpty() ? "" : getString(2131886151, formValues[7]))));
      } else {
        alertBuilder =
            AppUtils.buildConfirmDialogWithMessage(
                hostActivity,
                2131886680,
                getString(
                    2131886334,
                    formValues[2],
                    formValues[3],
                    AppUtils.formatPhoneNumber(formValues[4]),
                    AppUtils.formatParsedAmountFr(
                            formValues[5], 2, true),
                    repository.getBancoDescripcion(formValues[6]),
                    (formValues[7].isEmpty() ? "" : getString(2131886151, formValues[7]))));
      }
      if (isMovil) {
        alertBuilder.setNegativeButton(2131886579, (dialog, which) -> onCancelSendWithSave(dialog, which))
            .setPositiveButton(2131888157, (dialog, which) -> onConfirmSendWithSave(confirmLabel, dialog, which))
            .show();
      } else {
        alertBuilder
            .setNegativeButton(2131886579, (dialog, which) -> onCancelSend(dialog, which))
            .setPositiveButton(2131886838, (dialog, which) -> onConfirmSend(confirmLabel, dialog, which))
            .show();
      }
      // Runs as soon as the dialog is shown, whatever the user then chooses, so the contact and
      // name are restored on the next open or reset.
      prefs.edit()
          .putString(getString(2131887410), formValues[0])
          .putString(getString(2131887407), formValues[1])
          .apply();
    }
  }

  /**
   * Consumes long presses on the contact field the same way as the other picker fields.
   */
  private static boolean suppressLongClickOnAlias(View view) {
    return true;
  }

  /**
   * Tapping the status image resets the form. When the screen was opened for a result, it instead
   * cancels with RESULT_CANCELED and leaves.
   */
  private void onResetClicked(View view) {
    if (isFromResult) {
      hostActivity.setResult(Activity.RESULT_CANCELED);
      hostActivity.onBackPressed();
      return;
    }
    // Empty strings and false flags first; the setters below then refill slots through their
    // watchers and pickers.
    Arrays.fill(formValues, "");
    Arrays.fill(fieldValid, false);
    // FOCUS_UP scrolls to the top.
    scrollView.fullScroll(View.FOCUS_UP);
    // Contact and name come back from the values saved at the last send, and the bank falls back
    // to a default string resource.
    selectContactByAlias(prefs.getString(getString(2131887410), getString(2131888190)));
    nameField.setText(prefs.getString(getString(2131887407), ""));
    selectBankByName(getString(2131888190));
    bankField.setEnabled(true);
    accountField.setText("");
    accountField.setEnabled(true);
    phoneField.setText("");
    phoneField.setEnabled(true);
    amountField.setText("");
    // Next again, undoing the Done action set by a scan.
    amountField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    amountField.setEnabled(true);
    // An empty name clears slot 6 but leaves flag 6 false from the fill above.
    selectAccountTypeByName("");
    accountTypeField.setEnabled(true);
    conceptField.setText("");
    conceptField.setEnabled(true);
    saveCheckBox.setChecked(false);
    confirmField.setText("");
    extraLayout.setVisibility(View.GONE);
    accountLayout.setEndIconVisible(true);
    documentLayout.setEndIconVisible(true);
    visibilityMenuItem.setVisible(showDetails);
    scanMenuItem.setVisible(true);
    isSaving = false;
    // Hidden last, because the setters above made it visible again.
    statusImage.setVisibility(View.GONE);
    // Slot 1 was just refilled by the name watcher, so the focus follows the restored name.
    if (formValues[1].isEmpty()) {
      nameField.requestFocus();
    } else {
      accountField.requestFocus();
    }
  }

  /**
   * Offers to clear a stored value only when the current name passes the same pattern as the alias
   * field. The long press is always consumed.
   */
  private boolean onNameLongPress(View view) {
    if (AppUtils.validateField(getString(2131887600), formValues[1])) {
      showClearConfirmation();
    }
    return true;
  }

  private void onBankPicked(DialogInterface dialog, int which) {
    selectBank(which);
    dialog.dismiss();
  }

  /**
   * Preselects the current bank code, and the choice goes through selectBank.
   */
  private void showBankPicker(View view) {
    AppUtils.hideKeyboard(hostActivity);
    MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, 2131888010);
    builder.setSingleChoiceItems(
        OptionItem.namesOf(bankOptions),
        OptionItem.indexOfCode(bankOptions, formValues[2]),
        (dialog, which) -> onBankPicked(dialog, which));
    builder.show();
  }

  private static boolean suppressBankLongClick(View view) {
    return true;
  }

  /**
   * Opens FrecuentesPmActivity with the prefilled flag and both codes from the arguments, and its
   * result is applied by handleScannedFields.
   */
  private void onScanQrClick(View view) {
    Intent intent = new Intent(hostActivity, FrecuentesPmActivity.class);
    intent.putExtra(getString(2131887385), prefilled);
    intent.putExtra(getString(2131887736), targetCode);
    intent.putExtra(getString(2131887473), sourceCode);
    activityLauncher.launch(intent, result -> handleScannedFields((ActivityResult) result));
  }

  private void onContactIconClick(View view) {
    checkContactsPermissionAndPick();
  }

  /**
   * Next opens the account type picker, or moves to the concept if scanning locked that picker.
   * Done moves to the concept, scrolls down and hides the keyboard. Returning true stops the
   * keyboard's default action.
   */
  private boolean onAmountEditorAction(TextView view, int actionId, android.view.KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_NEXT) {
      if (accountTypeField.isEnabled()) {
        accountTypeField.performClick();
      } else {
        conceptField.requestFocus();
      }
    } else if (actionId == EditorInfo.IME_ACTION_DONE) {
      conceptField.requestFocus();
      scrollView.fullScroll(View.FOCUS_DOWN);
      AppUtils.hideKeyboard(hostActivity);
    }
    return true;
  }

  /**
   * Marks the request as the camera one before reusing the shared permission launcher.
   */
  private void onCameraPermissionResult(DialogInterface dialog, int which) {
    pendingPermissionRequest = 2001;
    contactsPermissionLauncher.launch("android.permission.CAMERA");
  }

  /**
   * Applies a frequent recipient chosen on the other screen and needs RESULT_OK (-1) and a
   * string-array extra. It reads indexes 0 to 4: bank, account, phone, account type and a name for
   * the concept. Unlike a QR scan, the amount is always cleared for entry, and the save box is
   * disabled. Only the contact icon is hidden, so the frequent-recipient icon stays available.
   */
  private void handleScannedFields(ActivityResult result) {
    if (result.getResultCode() != -1 || result.getData() == null) return;
    String[] fields = result.getData().getStringArrayExtra(getString(2131887496));
    if (fields == null) return;
    if (getString(2131888114).contains(fields[0])) {
      selectBankByName(fields[0]);
      bankField.setEnabled(false);
      accountField.setText(fields[1]);
      accountField.setEnabled(false);
      phoneField.setText(fields[2]);
      phoneField.setEnabled(false);
      selectAccountTypeByName(fields[3]);
      accountTypeField.setEnabled(false);
      conceptField.setText(getString(2131887797, fields[4]));
      amountField.setText("");
      amountField.setImeOptions(EditorInfo.IME_ACTION_DONE);
      amountField.requestFocus();
      saveCheckBox.setEnabled(false);
      documentLayout.setEndIconVisible(false);
      updateSendEnabled();
    } else {
      AppUtils.buildConfirmDialog(hostActivity, 2131886256, 2131886761).setPositiveButton(2131886192, null).show();
    }
  }

  /**
   * Reads the picked phone row. For the phone data URI, "data1" is the number column. The number
   * is normalized and applied only if validatePhoneField accepts it, and the contact's name then
   * goes into the concept. A rejected number shows a long toast (duration 1). The cursor is closed
   * whether or not a row was found.
   */
  private void handleContactResult(ActivityResult result) {
    if (result.getResultCode() != -1 || result.getData() == null) return;
    Uri contactUri = result.getData().getData();
    String[] projection = new String[] {"display_name", "data1"};
    Cursor cursor = null;
    if (contactUri != null) {
      cursor = hostActivity.getContentResolver().query(contactUri, projection, null, null, null);
    }
    if (cursor != null && cursor.moveToFirst()) {
      String contactName =
          cursor.getString(
              cursor.getColumnIndex("display_name"));
      String phone =
          AppUtils.normalizePhoneNumber(
              cursor.getString(
                  cursor.getColumnIndex("data1")));
      if (AppUtils.validatePhoneField(phoneField, phone)) {
        phoneField.setText(phone);
        // Puts the cursor after the last digit.
        phoneField.setSelection(phone.length());
        conceptField.setText(getString(2131887797, contactName));
      } else {
        Toast.makeText(
                hostActivity, 2131887339,
                1)
            .show();
      }
    }
    if (cursor != null) cursor.close();
  }

  /**
   * Passes the same three extras as the frequent-recipient screen, and the reader's result goes to
   * onQrScanned.
   */
  private void launchQrScanner() {
    Intent intent = new Intent(hostActivity, LectorQrActivity.class);
    intent.putExtra(getString(2131887385), prefilled);
    intent.putExtra(getString(2131887736), targetCode);
    intent.putExtra(getString(2131887473), sourceCode);
    activityLauncher.launch(intent, result -> onQrScanned((ActivityResult) result));
  }

  /**
   * The positive button runs onClearSavedAlias, and the negative button only closes the dialog.
   */
  private void showClearConfirmation() {
    AppUtils.buildConfirmDialog(hostActivity, 2131886680, 2131886655)
        .setNegativeButton(2131886579, null)
        .setPositiveButton(2131888024, (dialog, which) -> onClearSavedAlias(dialog, which))
        .show();
  }

  /**
   * Picking from the phone data URI returns a single number row rather than a whole contact.
   */
  private void launchContactPicker() {
    Intent intent =
        new Intent(
            "android.intent.action.PICK",
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    activityLauncher.launch(intent, result -> handleContactResult((ActivityResult) result));
  }

  /**
   * Takes a list index, stores the option's code in slot 0 and shows its name. It also marks the
   * contact valid and moves the focus on to the name.
   */
  private void selectContact(int index) {
    formValues[0] =
        ((OptionItem) contactOptions.get(index)).getCode();
    contactField.setText(((OptionItem) contactOptions.get(index)).getName());
    fieldValid[0] = true;
    statusImage.setVisibility(View.VISIBLE);
    updateSendEnabled();
    saveCheckBox.setEnabled(true);
    nameField.requestFocus();
  }

  /**
   * The stored value is looked up as an option code, then applied by index.
   */
  private void selectContactByAlias(String alias) {
    selectContact(OptionItem.indexOfCode(contactOptions, alias));
  }

  /**
   * The account field's hint changes with the bank, because it comes from
   * AppUtils.getIdTypeResIdSingular on the bank code.
   */
  private void selectBank(int index) {
    formValues[2] =
        ((OptionItem) bankOptions.get(index)).getCode();
    bankField.setText(((OptionItem) bankOptions.get(index)).getName());
    fieldValid[2] = true;
    saveCheckBox.setEnabled(true);
    accountLayout.setHint(AppUtils.getIdTypeResIdSingular(formValues[2]));
    statusImage.setVisibility(View.VISIBLE);
    updateSendEnabled();
    accountField.requestFocus();
  }

  private void selectBankByName(String name) {
    selectBank(OptionItem.indexOfCode(bankOptions, name));
  }

  // The last validity flag only counts while the save box is checked.
  private void updateSendEnabled() {
    boolean allValid = true;
    int fieldCount = saveCheckBox.isChecked() ? 8 : 7;
    for (int i = 0; i < fieldCount; i++) {
      allValid = allValid && fieldValid[i];
    }
    sendButton.setEnabled(allValid);
  }

  /**
   * Sets flag 6 and slot 6, refreshes the amount hint, then scrolls down and focuses the concept,
   * the next field in the flow.
   */
  private void selectAccountType(int index) {
    fieldValid[6] = true;
    formValues[6] =
        ((OptionItem)
                accountTypeOptions.get(
                    index))
            .getCode();
    accountTypeField.setText(((OptionItem) accountTypeOptions.get(index)).getName());
    updateAmountHint();
    statusImage.setVisibility(View.VISIBLE);
    updateSendEnabled();
    saveCheckBox.setEnabled(true);
    scrollView.fullScroll(View.FOCUS_DOWN);
    conceptField.requestFocus();
  }

  /**
   * An empty name clears the choice without a lookup; any other value is resolved as an option
   * code.
   */
  private void selectAccountTypeByName(String name) {
    if (name.isEmpty()) {
      formValues[6] = name;
      accountTypeField.setText(name);
    } else {
      selectAccountType(
          OptionItem.indexOfCode(accountTypeOptions, name));
    }
  }

  /**
   * Latest amount from the amount watcher, or 0 when the text is empty or fails validation. It
   * drives the fee shown in updateAmountHint.
   */
  private double parsedAmount = 0.0;

  /**
   * For a positive amount, the hint shows the formatted amount and the helper text shows a fee.
   * The fee is the larger of amount times rate and a minimum, for example 1000 at rate 0.003 with
   * minimum 5 gives max(3, 5) = 5. The primary rate and minimum apply when the contact code occurs
   * in a string resource, and the secondary ones otherwise.
   */
  private void updateAmountHint() {
    if (parsedAmount > 0) {
      amountLayout.setHint(
          getString(2131887159, AppUtils.formatDecimalFr(parsedAmount, 2, true)));
      double fee;
      if (getString(2131888112).contains(formValues[0])) {
        fee =
            Math.max(
                parsedAmount * feeConfig.getPrimaryRate(),
                feeConfig.getPrimaryAmount());
      } else {
        fee =
            Math.max(
                parsedAmount * feeConfig.getSecondaryRate(),
                feeConfig.getSecondaryAmount());
      }
      amountLayout.setHelperText(
          HtmlCompat.fromHtml(
              getString(
                  2131886652,
                  AppUtils.formatDecimalFr(fee, 2, true)),
              HtmlCompat.FROM_HTML_MODE_LEGACY));
      return;
    }
    // Zero or no amount restores the default hint and clears the fee text.
    amountLayout.setHint(2131887158);
    amountLayout.setHelperText("");
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // notifyCallback checks for null, so a confirmation that lands after detach reaches no host.
    callback = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // One item toggles detail visibility and stores the choice. The other starts a QR scan, after
    // a camera permission explanation if needed. The result of super is always returned.
    int id = item.getItemId();
    if (id == 2131296586) {
      showDetails = !showDetails;
      prefs.edit().putBoolean(getString(2131887415), showDetails).apply();
      visibilityMenuItem.setIcon(
          showDetails ? 2131231010
              : 2131231011);
      layoutAlias.setVisibility(showDetails ? View.VISIBLE : View.GONE);
      aliasLayout.setVisibility(showDetails ? View.VISIBLE : View.GONE);
    } else if (id == 2131296553) {
      AppUtils.hideKeyboard(hostActivity);
      // Without the permission, an explanation shows first, and its positive button requests the
      // camera.
      if (androidx.core.content.ContextCompat.checkSelfPermission(hostActivity, "android.permission.CAMERA")
          != PackageManager.PERMISSION_GRANTED) {
        AppUtils.buildConfirmDialog(hostActivity, 2131886680, 2131887113)
            .setNegativeButton(2131886579, null)
            .setPositiveButton(
                2131887364,
                (dialog, which) -> onCameraPermissionResult(dialog, which))
            .show();
      } else {
        launchQrScanner();
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Without the permission, an explanation dialog comes first, and its positive button requests
   * it. The grant result then loops back here through onPermissionResult.
   */
  private void checkContactsPermissionAndPick() {
    if (androidx.core.content.ContextCompat.checkSelfPermission(hostActivity, "android.permission.READ_CONTACTS")
        != PackageManager.PERMISSION_GRANTED) {
      AppUtils.buildConfirmDialog(hostActivity, 2131886680, 2131887115)
          .setNegativeButton(2131886579, null)
          .setPositiveButton(
              2131887364,
              (dialog, which) -> requestContactsPermission(dialog, which))
          .show();
    } else {
      launchContactPicker();
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement ItemSelectionListener; otherwise attaching fails with a
    // RuntimeException.
    if (context instanceof ItemSelectionListener) {
      callback = (ItemSelectionListener) context;
    } else {
      throw new RuntimeException(getString(2131886777, context.toString()));
    }
  }

  /**
   * Hands over the formValues array itself and the save-box state, and always clears the send
   * guard.
   */
  private void notifyCallback() {
    if (callback != null) {
      callback.onItemsSelected(formValues, saveCheckBox.isChecked());
    }
    isSaving = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hostActivity = getActivity();
    setHasOptionsMenu(true);
    // Filled before any view or menu code reads the slots or flags.
    Arrays.fill(formValues, "");
    Arrays.fill(fieldValid, false);
    if (getArguments() != null) {
      prefilled = getArguments().getBoolean(getString(2131887385));
      sourceCode = getArguments().getInt(getString(2131887473));
      targetCode = getArguments().getInt(getString(2131887736));
      operation = getArguments().getString(getString(2131887582));
      isLockedRecipient = getArguments().getBoolean(getString(2131887615), false);
      isConfirmMode = getArguments().getBoolean(getString(2131887617), false);
      isFromResult = getArguments().getBoolean(getString(2131887616), false);
      if (isLockedRecipient || isConfirmMode || isFromResult) {
        // The argument is split on semicolons with limit -1, so trailing empty parts are kept:
        // "A;B;;" gives four entries. onCreateView reads indexes 0 to 5 and parses index 3 as a
        // number.
        savedFields = getArguments().getString(getString(2131887497), "").split(";", -1);
      }
    }
    repository = new BeneficiaryStore(hostActivity);
    contactOptions =
        OptionItem.loadEntries(hostActivity, 2130903058, 2130903076);
    bankOptions =
        OptionItem.loadEntries(hostActivity, 2130903079, 2130903080);
    accountTypeOptions = repository.getBancosList();
    prefs =
        hostActivity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
    // The Crashlytics user id comes from a stored preference with a string-resource default.
    FirebaseCrashlytics.getInstance().setUserId(
        Objects.requireNonNull(prefs.getString(getString(2131887459), getString(2131886238))));
    // The fee rates and minimums used by updateAmountHint come from a stored string, or from a
    // string-resource default when none is stored.
    feeConfig =
        new FeeSchedule(prefs.getString(getString(2131887476), getString(2131887477)));
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    visibilityMenuItem = menu.findItem(2131296586);
    // The same preference that onCreateView uses, read again here.
    showDetails = prefs.getBoolean(getString(2131887415), true);
    visibilityMenuItem.setIcon(
        showDetails ? 2131231010
            : 2131231011);
    // The toggle is offered only once both the contact and the name are valid.
    visibilityMenuItem.setVisible(fieldValid[0] && fieldValid[1]);
    scanMenuItem = menu.findItem(2131296553);
    // Scanning is hidden whenever the form was opened with fixed recipient data.
    if (isLockedRecipient || isConfirmMode || isFromResult) {
      scanMenuItem.setVisible(false);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(2131493005, container, false);
    scrollView = root.findViewById(2131296846);
    layoutAlias = root.findViewById(2131297031);
    contactField = root.findViewById(2131296967);
    aliasLayout = root.findViewById(2131297000);
    nameField = root.findViewById(2131296935);
    bankField = root.findViewById(2131296988);
    accountLayout = root.findViewById(2131297020);
    accountField = root.findViewById(2131296955);
    documentLayout = root.findViewById(2131297046);
    phoneField = root.findViewById(2131296982);
    amountLayout = root.findViewById(2131297028);
    amountField = root.findViewById(2131296964);
    accountTypeField = root.findViewById(2131296931);
    conceptField = root.findViewById(2131296940);
    saveCheckBox = root.findViewById(2131296397);
    extraLayout =
        root.findViewById(2131296994);
    confirmField = root.findViewById(2131296929);
    sendButton = root.findViewById(2131296343);
    statusImage = root.findViewById(2131296657);

    // A tap opens the picker instead of editing, and the long press is consumed.
    contactField.setOnClickListener(v -> showContactPicker(v));
    contactField.setOnLongClickListener(v -> suppressLongClickOnAlias(v));

    nameField.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The name and the account are checked against the same pattern resource.
            formValues[1] = s.toString().trim();
            fieldValid[1] =
                AppUtils.validateField(
                    getString(2131887461), formValues[1]);
            statusImage.setVisibility(View.VISIBLE);
            updateSendEnabled();
            saveCheckBox.setEnabled(true);
          }

          @Override
          public void afterTextChanged(Editable s) {}
        });

    nameField.setOnLongClickListener(v -> onNameLongPress(v));
    bankField.setOnClickListener(v -> showBankPicker(v));
    bankField.setOnLongClickListener(v -> suppressBankLongClick(v));

    accountField.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An edit here also serves the QR and frequent-recipient fill, since setText fires
            // this watcher.
            formValues[3] = s.toString().trim();
            fieldValid[3] =
                AppUtils.validateField(
                    getString(2131887461), formValues[3]);
            statusImage.setVisibility(View.VISIBLE);
            updateSendEnabled();
            saveCheckBox.setEnabled(true);
          }

          @Override
          public void afterTextChanged(Editable s) {}
        });

    // The account field's end icon opens the frequent-recipient screen.
    accountLayout.setEndIconOnClickListener(v -> onScanQrClick(v));

    phoneField.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The phone uses its own validation pattern. The stored phone later goes through
            // formatPhoneNumber for the dialogs.
            formValues[4] = s.toString().trim();
            fieldValid[4] =
                AppUtils.validateField(
                    getString(2131887463), formValues[4]);
            statusImage.setVisibility(View.VISIBLE);
            updateSendEnabled();
            saveCheckBox.setEnabled(true);
          }

          @Override
          public void afterTextChanged(Editable s) {}
        });

    // The document field's end icon starts the contacts permission check and picker.
    documentLayout.setEndIconOnClickListener(v -> onContactIconClick(v));

    amountField.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A comma becomes a dot, so "12,5" parses as 12.5.
            String text = s.toString().trim().replace(",", ".");
            // A lone decimal separator becomes "0."
            if (!text.isEmpty() && text.startsWith(".") && text.length() == 1) {
              text = "0.";
              // setText re-enters this watcher with "0.", which parses to 0 and leaves the amount
              // invalid until a digit follows.
              amountField.setText(text);
              amountField.setSelection(2);
            }
            parsedAmount =
                AppUtils.validateField(getString(2131887499), text)
                    ? Double.parseDouble(text)
                    : 0;
            fieldValid[5] = parsedAmount > 0;
            // An invalid entry stores "0.0", and a valid one the canonical double text, such as
            // "12.5".
            formValues[5] = Double.toString(parsedAmount);
            statusImage.setVisibility(View.VISIBLE);
            updateSendEnabled();
            updateAmountHint();
          }

          @Override
          public void afterTextChanged(Editable s) {}
        });

    amountField.setOnEditorActionListener((v, actionId, event) -> onAmountEditorAction(v, actionId, event));
    accountTypeField.setOnClickListener(v -> showAccountTypePicker(v));
    accountTypeField.setOnLongClickListener(v -> suppressLongClick(v));

    // The concept is optional and has no validity flag, but edits still show the reset image and
    // recheck send.
    conceptField.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            formValues[7] = s.toString().trim();
            statusImage.setVisibility(View.VISIBLE);
            updateSendEnabled();
          }

          @Override
          public void afterTextChanged(Editable s) {}
        });

    saveCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onSaveCheckedChanged(buttonView, isChecked));

    confirmField.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The alias is checked with the same pattern as the name long-press check, and it only
            // counts toward send while the save box is checked.
            formValues[8] = s.toString().trim();
            fieldValid[7] =
                AppUtils.validateField(
                    getString(2131887600), formValues[8]);
            statusImage.setVisibility(View.VISIBLE);
            updateSendEnabled();
          }

          @Override
          public void afterTextChanged(Editable s) {}
        });

    sendButton.setOnClickListener(v -> onSendClicked(v));
    statusImage.setOnClickListener(v -> onResetClicked(v));

    // Listeners are attached before these calls, so the watchers fill slots 0 to 2 and their flags
    // from the stored values.
    selectContactByAlias(prefs.getString(getString(2131887410), getString(2131888190)));
    nameField.setText(prefs.getString(getString(2131887407), ""));
    selectBankByName(getString(2131888190));

    if (formValues[1].isEmpty()) {
      nameField.requestFocus();
    } else {
      accountField.requestFocus();
    }

    // Hidden after the initial setters made it visible. It reappears on the first user change and
    // then acts as the reset button.
    statusImage.setVisibility(View.GONE);

    // savedFields order is bank, account, phone, amount, account type, then a name or concept. The
    // amount is locked only when it parses above zero; otherwise it is left empty and focused.
    if (isLockedRecipient || isConfirmMode || isFromResult) {
      selectBankByName(savedFields[0]);
      bankField.setEnabled(false);
      accountField.setText(savedFields[1]);
      accountField.setEnabled(false);
      phoneField.setText(savedFields[2]);
      phoneField.setEnabled(false);
      if (Double.parseDouble(savedFields[3]) > 0) {
        amountField.setText(savedFields[3]);
        amountField.setEnabled(false);
      } else {
        amountField.setText("");
        amountField.setEnabled(true);
        amountField.requestFocus();
      }
      selectAccountTypeByName(savedFields[4]);
      accountTypeField.setEnabled(false);
      conceptField.setText(savedFields[5]);
      conceptField.setEnabled(false);
      updateAmountHint();
      accountLayout.setEndIconVisible(false);
      documentLayout.setEndIconVisible(false);
      if (formValues[1].isEmpty()) {
        nameField.requestFocus();
      }
    }

    // Only the first matching mode applies. Locked and from-result hide the save box. Confirm mode
    // keeps the box and copies the name into the alias field with the cursor at the end.
    if (isLockedRecipient) {
      conceptField.setText(savedFields[5]);
      saveCheckBox.setVisibility(View.GONE);
      statusImage.setVisibility(View.GONE);
    } else if (isConfirmMode) {
      conceptField.setText(getString(2131887797, savedFields[5]));
      confirmField.setText(savedFields[5]);
      confirmField.setSelection(savedFields[5].length());
      statusImage.setVisibility(View.GONE);
    } else if (isFromResult) {
      conceptField.setText(getString(2131887797, savedFields[5]));
      saveCheckBox.setVisibility(View.GONE);
      statusImage.setVisibility(View.GONE);
    }

    // Details can only be hidden once both first fields are valid.
    showDetails =
        prefs.getBoolean(getString(2131887415), true)
            || !fieldValid[0]
            || !fieldValid[1];
    if (!showDetails) {
      layoutAlias.setVisibility(View.GONE);
      aliasLayout.setVisibility(View.GONE);
    }
    return root;
  }
}
