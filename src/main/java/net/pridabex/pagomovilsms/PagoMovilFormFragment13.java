/*
 * Collects a bank, phone number, ID and account type for a payment SMS and hands them to the host
 * activity through ItemSelectionListener. Pickers and text watchers write each input into a
 * formValues slot and a matching fieldValid flag, and updateSubmitButton enables submit only when
 * all four flags are set. On submit, a confirmation dialog builds the message texts and passes
 * formValues to the host, while the bank, phone and ID are saved to shared preferences. Those
 * saved values are restored when the view is created and on reset. The host activity must
 * implement ItemSelectionListener.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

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
public class PagoMovilFormFragment13 extends Fragment {
    /**
     * Number of validated inputs, with one flag each in fieldValid: 0 bank, 1 phone, 2 ID, 3
     * account type.
     */
    private static final int FIELD_COUNT = 4;

    /**
     * These keys also serve as indexes into formValues and fieldValid, so KEY_PHONE and KEY_ID
     * address the same input in both arrays and in clearSavedField.
     */
    private static final int KEY_TYPE = 3, KEY_PHONE = 1, KEY_ID = 2;

    /**
     * Set in onAttach and cleared in onDetach, which is why notifyListener checks it for null.
     */
    private ItemSelectionListener resultListener;

    private TextInputEditText phoneField, idField, accountTypeField;
    private TextInputLayout bankLayout;
    private TextInputEditText bankField;
    private Button submitButton;
    private ShapeableImageView clearIcon;

    /**
     * Slot 0 holds the bank code, 1 the phone, 2 the ID and 3 the account type code; 9 and 10
     * receive the message texts built on confirmation.
     */
    private final String[] formValues = new String[11];

    private final boolean[] fieldValid = new boolean[FIELD_COUNT];
    private String operationType;
    private SharedPreferences prefs;
    /**
     * Raw lists of OptionItem entries, replaced in onCreate by the loaded lists; elements are cast
     * to OptionItem wherever they are read.
     */
    private List bankOptions = new ArrayList<>(), accountTypeOptions = new ArrayList<>();
    private int requestType;
    /**
     * Stops a second confirmation dialog from opening; set by onSubmitClick and cleared by that
     * dialog's buttons and by reset.
     */
    private boolean dialogShowing = false;
    private FragmentActivity hostActivity;

    /**
     * Restores a bank from its code by finding its position in bankOptions.
     */
    private void selectBankByCode(String code){
        selectBank(OptionItem.indexOfCode(bankOptions, code));
    }
    /**
     * For example, a valid bank, phone and ID with no account type chosen still leaves submit
     * disabled.
     */
    private void updateSubmitButton() {
        boolean allValid = true;
        for (int i = 0; i < FIELD_COUNT; i++)
            allValid = allValid && fieldValid[i];
        submitButton.setEnabled(allValid);
    }

    // Passes the form values to the host activity and allows submitting again
    private void notifyListener() {
        if (resultListener != null)
            resultListener.onItemsSelected(formValues, false);
        // Released even when no listener is attached, so the user can submit again.
        dialogShowing = false;
    }

    // Clears the saved shared preference for the given field key
    private void clearSavedField(int key, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = prefs.edit();
        switch (key) {
            case KEY_PHONE:
                editor.remove(getString(R.string.save_phone));
                // Emptying the field fires its text watcher, which clears the formValues slot and
                // re-runs validation.
                phoneField.setText("");
                break;
            case KEY_ID:
                editor.remove(getString(R.string.key_id));
                idField.setText("");
                break;
        }
        editor.apply();
    }

    /**
     * In a single-choice list, which is the tapped position in bankOptions; the dialog is
     * dismissed here because a single-choice list does not close on a tap.
     */
    private void onBankPicked(DialogInterface dialog, int which) {
        selectBank(which);
        dialog.dismiss();
    }
    /**
     * The current bank's position is pre-checked so the user sees which bank is selected.
     */
    private void showBankPicker(View view) {
        AppUtils.hideKeyboard(hostActivity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, R.string.bank);
        builder.setSingleChoiceItems(OptionItem.namesOf(bankOptions),
                OptionItem.indexOfCode(bankOptions, formValues[0]), (dialog, which)->onBankPicked(dialog, which));
        builder.show();
    }

    private void onSubmitDismissed(DialogInterface dialog, int which) {
        dialogShowing = false;
    }
    /**
     * Builds both message texts from slots 0 to 4, then hands formValues to the host; this is the
     * positive action for the simple operation mode.
     */
    private void confirmSendWithAccount(DialogInterface dialog, int which) {
        formValues[9] = getString(R.string.message_account_format,
                formValues[0], formValues[1], formValues[2], formValues[3]);
        formValues[10] = getString(R.string.message_amount_format, formValues[2], formValues[4]);
        notifyListener();
    }
    private void onSendCancelled(DialogInterface dialog, int which) {
        dialogShowing = false;
    }
    /**
     * Differs from confirmSendWithAccount only in using the short format for the amount text.
     */
    private void confirmSendOther(DialogInterface dialog, int which) {
        formValues[9] = getString(R.string.message_account_format,
                formValues[0], formValues[1], formValues[2], formValues[3]);
        formValues[10] = getString(R.string.message_amount_short_format, formValues[2], formValues[4]);
        notifyListener();
    }
    private void onSubmitClick(View view) {
        // Ignores taps while a confirmation dialog is pending, so a fast double tap opens just one
        // dialog.
        if (dialogShowing)
            return;
        dialogShowing = true;
        AppUtils.hideKeyboard(hostActivity);
        // The operation mode from the fragment arguments selects the dialog: the simple mode
        // offers the send-SMS button, and any other mode offers the open-messaging button.
        if (operationType.contentEquals(getString(R.string.operationtype_simple))) {
            String message = getString(R.string.phone_send_confirm, formValues[2],
                    OptionItem.nameForCode(accountTypeOptions, formValues[KEY_TYPE]));

            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.confirmation_dialog_title, message)
                    .setNegativeButton(R.string.cancel, (dialog, which)->onSubmitDismissed(dialog, which))
                    .setPositiveButton(R.string.send_sms, (dialog, which)->confirmSendWithAccount(dialog, which))
                    .show();
        } else {
            String message = getString(R.string.sms_open_confirm, formValues[2],
                    OptionItem.nameForCode(accountTypeOptions, formValues[KEY_TYPE]));

            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.prompt_send, message)
                    .setNegativeButton(R.string.cancel, (dialog, which)->onSendCancelled(dialog, which))
                    .setPositiveButton(R.string.open_messaging, (dialog, which)->confirmSendOther(dialog, which))
                    .show();
        }
        // Bank, phone and ID are saved as soon as the dialog opens, before the user answers, so
        // even a cancelled attempt is restored next time.
        prefs.edit()
                .putString(getString(R.string.key_bank), formValues[0])
                .putString(getString(R.string.save_phone), formValues[1])
                .putString(getString(R.string.key_id), formValues[2])
                .apply();
    }
    private void onResetClick(View view) {
        Arrays.fill(formValues, "");
        // Clearing every flag first means only the restore steps below can mark inputs valid
        // again.
        Arrays.fill(fieldValid, false);
        selectBankByCode(prefs.getString(getString(R.string.key_bank), getString(R.string.default_bank)));
        // Each setText fires that field's watcher, which refills formValues and its flag, so the
        // focus check below sees the restored phone.
        phoneField.setText(prefs.getString(getString(R.string.save_phone), ""));
        idField.setText(prefs.getString(getString(R.string.key_id), ""));
        // Empties the type slot and text; fieldValid[3] stays false from the fill above, so submit
        // stays disabled until a type is picked.
        restoreAccountType("");
        dialogShowing = false;
        // Hidden after the restore steps, because selectBank and the text watchers make it
        // visible.
        clearIcon.setVisibility(View.GONE);
        // Focus goes to the phone when no phone was saved, otherwise straight to the ID.
        if (formValues[1].isEmpty())
            phoneField.requestFocus();
        else
            idField.requestFocus();
    }

    /**
     * Consumes the long press so that nothing else happens on the bank field.
     */
    private static boolean onBankLongClick(View view) {
        return true;
    }
    private boolean onPhoneLongClick(View view) {
        // Offers to delete the saved phone only when AppUtils.validateField accepts the current
        // value under the delete-entry rule.
        if (AppUtils.validateField(getString(R.string.delete_entry), formValues[1]))
            showClearConfirmation(KEY_PHONE);
        return true;
    }
    private boolean onIdLongClick(View view) {
        if (AppUtils.validateField(getString(R.string.delete_entry), formValues[2]))
            showClearConfirmation(KEY_ID);
        return true;
    }
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // On the keyboard's Next action with no account type chosen, the picker opens; returning
        // true consumes every editor action, so the default handling of the action does not run.
        if (actionId == EditorInfo.IME_ACTION_NEXT && formValues[KEY_TYPE].isEmpty())
            accountTypeField.performClick();
        return true;
    }
    private void onAccountTypeSelectedInitial(DialogInterface dialog, int which) {
        selectAccountType(which);
        dialog.dismiss();
    }
    private void onAccountTypeSelected(DialogInterface dialog, int which) {
        selectAccountType(which);
        dialog.dismiss();
    }
    private void showAccountTypePicker(View view) {
        AppUtils.hideKeyboard(hostActivity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, R.string.bank_account_type);

        // With no type chosen, a plain list is shown with nothing checked; otherwise a
        // single-choice list checks the current type.
        if (formValues[KEY_TYPE].isEmpty())
            builder.setItems(OptionItem.namesOf(accountTypeOptions), (dialog, which)->onAccountTypeSelectedInitial(dialog, which));
        else
            builder.setSingleChoiceItems(OptionItem.namesOf(accountTypeOptions),
                    OptionItem.indexOfCode(accountTypeOptions, formValues[KEY_TYPE]), (dialog, which)->onAccountTypeSelected(dialog, which));
        builder.show();
    }

    private static boolean onAccountTypeLongClick(View view) {
        return true;
    }

    /**
     * The index must be a valid position in accountTypeOptions, since it is used directly in get.
     */
    private void selectAccountType(int index) {
        fieldValid[3] = true;
        formValues[KEY_TYPE] = ((OptionItem)accountTypeOptions.get(index)).getCode();
        accountTypeField.setText(((OptionItem)accountTypeOptions.get(index)).getName());
        clearIcon.setVisibility(View.VISIBLE);
        updateSubmitButton();
    }
    private void restoreAccountType(String code) {
        // An empty code clears the slot and text without touching the flag; a non-empty code is
        // looked up and selected as if the user had picked it.
        if (code.isEmpty()) {
            formValues[KEY_TYPE] = code;
            accountTypeField.setText(code);
        } else
            selectAccountType(OptionItem.indexOfCode(accountTypeOptions, code));
    }

    // Shows a confirmation dialog before clearing the saved value for the given field key
    private void showClearConfirmation(int key) {
        // Cancel has a null listener, so it only closes the dialog.
        AppUtils.buildConfirmDialog(hostActivity, R.string.prompt_send, R.string.delete_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.remove, (dialog, which)->clearSavedField(key, dialog, which))
                .show();
    }

    // Applies the chosen bank to the form, marks it valid and moves focus to the phone field
    private void selectBank(int index) {
        fieldValid[0] = true;
        formValues[0] = ((OptionItem)bankOptions.get(index)).getCode();
        bankField.setText(((OptionItem)bankOptions.get(index)).getName());
        // The field hint is the string resource that AppUtils returns for this bank code.
        bankLayout.setHint(AppUtils.getIdTypeResIdSingular(formValues[0]));
        clearIcon.setVisibility(View.VISIBLE);
        updateSubmitButton();
        // Runs on every bank selection, including the restore in onCreateView, which then sets
        // focus again.
        phoneField.requestFocus();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        resultListener = null;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement ItemSelectionListener fails at once with a
        // RuntimeException.
        if (context instanceof ItemSelectionListener) {
            resultListener = (ItemSelectionListener) context;
        } else {
            throw new RuntimeException(getString(R.string.activity_must_implement_itemselectionlistener, context.toString()));
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for the dialog and keyboard helpers used throughout the fragment.
        hostActivity = getActivity();
        setHasOptionsMenu(true);

        // Every slot starts as "", so the isEmpty checks never meet null before any input.
        Arrays.fill(formValues, "");
        Arrays.fill(fieldValid, false);

        // Without arguments, requestType stays 0 and operationType stays null.
        if (getArguments() != null) {
            requestType = getArguments().getInt(getString(R.string.key_request));
            operationType = getArguments().getString(getString(R.string.key_opmode));
        }
        // Each list pairs a display-name array with a code array; the pickers show the names and
        // formValues stores the codes.
        bankOptions = OptionItem.loadEntries(hostActivity, R.array.bank_names, R.array.bank_codes);
        accountTypeOptions = OptionItem.loadEntries(hostActivity, R.array.account_types, R.array.account_type_codes);
        prefs = hostActivity.getSharedPreferences(getString(R.string.preferences_key), Context.MODE_PRIVATE);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The Crashlytics user id is the saved device id, or the detection-failed string when none
        // was saved.
        String androidId = prefs.getString(getString(R.string.key_android_id), getString(R.string.detection_failed));
        Objects.requireNonNull(androidId);
        crashlytics.setUserId(androidId);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the keyboard and banks actions while this form is shown.
        menu.findItem(R.id.action_keyboard).setVisible(false);
        menu.findItem(R.id.action_banks).setVisible(false);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sms_form, container, false);

        bankField = view.findViewById(R.id.bank);
        bankLayout = view.findViewById(R.id.bankListItem);
        phoneField = view.findViewById(R.id.phone);
        idField = view.findViewById(R.id.id);
        accountTypeField = view.findViewById(R.id.account_type);
        submitButton = view.findViewById(R.id.button_submit);
        clearIcon = view.findViewById(R.id.button_clear);

        bankField.setOnClickListener(this::showBankPicker);
        bankField.setOnLongClickListener(PagoMovilFormFragment13::onBankLongClick);

        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The phone is stored trimmed, so leading and trailing spaces affect neither
                // validation nor the saved value.
                formValues[KEY_PHONE] = s.toString().trim();
                fieldValid[KEY_PHONE] = AppUtils.validateField(getString(R.string.key_phone),
                        formValues[KEY_PHONE]);
                // Any edit, even clearing the text, shows the reset icon.
                clearIcon.setVisibility(View.VISIBLE);
                updateSubmitButton();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        phoneField.setOnLongClickListener(this::onPhoneLongClick);
        idField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[KEY_ID] = s.toString().trim();
                // The trimmed ID is checked with AppUtils.isNumericOfLength against a length of
                // 10.
                fieldValid[KEY_ID] = AppUtils.isNumericOfLength(formValues[KEY_ID], 10);
                clearIcon.setVisibility(View.VISIBLE);
                updateSubmitButton();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        idField.setOnLongClickListener(this::onIdLongClick);
        // Lets the keyboard's Next action on the ID jump to the account-type picker.
        idField.setOnEditorActionListener(this::onEditorAction);
        accountTypeField.setOnClickListener(this::showAccountTypePicker);
        accountTypeField.setOnLongClickListener(PagoMovilFormFragment13::onAccountTypeLongClick);
        submitButton.setOnClickListener(this::onSubmitClick);
        clearIcon.setOnClickListener(this::onResetClick);
        // Must follow the findViewById calls, because selectBank writes to bankField, bankLayout,
        // clearIcon, submitButton and phoneField.
        selectBankByCode(prefs.getString(getString(R.string.key_bank), getString(R.string.default_bank)));
        phoneField.setText(prefs.getString(getString(R.string.save_phone), ""));
        idField.setText(prefs.getString(getString(R.string.key_id), ""));
        restoreAccountType("");
        if (formValues[1].isEmpty())
            phoneField.requestFocus();
        else
            idField.requestFocus();
        // Hidden last, because the restore steps above make it visible through selectBank and the
        // text watchers.
        clearIcon.setVisibility(View.GONE);
        return view;
    }
}
