/*
 * Lets the user pick one of three configured accounts, then confirm a save or an edit before the
 * choice goes back to the host activity. onCreate builds the account options from preferences and
 * reads the mode argument, and onCreateView wires the input and buttons and preselects the stored
 * account. Picking from the list writes the account code into selectedValues[0] and shows its
 * name; the save and edit buttons open a confirm dialog whose text and positive action depend on
 * whether mode equals the auto mode string. A confirmed dialog fills slots 4 and 5 with messages,
 * in some paths also stores one through BeneficiaryStore, and hands the array to the
 * SelectionResetListener, while dialogOpen stops a second confirm dialog from opening meanwhile.
 */
package net.pridabex.pagomovilsms;

import app.host.SelectionResetListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SuppressLint("InflateParams")
public class AccountPickerFragment extends Fragment {

    // Host communication callback
    private SelectionResetListener listener;

    // Context
    private FragmentActivity hostActivity;

    // DB, Prefs, and SMS Sender storage
    private BeneficiaryStore sender;
    /**
     * Preferences file named by app_settings_key; it holds the user's account labels, the last
     * chosen account code and the phone number used for crash reports.
     */
    private SharedPreferences prefs;

    // Arguments
    private int selectedIndex;
    /**
     * Compared with the auto_mode string to choose between the auto and manual dialogs and
     * actions.
     */
    private String mode;

    // Account input
    private TextInputEditText accountInput;

    // Associated variables
    private boolean dialogOpen = false;
    /**
     * Passed to the listener with each result: true after the edit button, false after the save
     * button.
     */
    private boolean isEditing = false;
    /**
     * Filled with empty strings in onCreate. Slot 0 holds the chosen account code, and slots 4 and
     * 5 hold the messages set by the confirm actions; slots 1 to 3 are not written in this class
     * and stay empty.
     */
    private final String[] selectedValues = new String[6];
    /**
     * Holds OptionItem entries; list positions match the row indices of the picker dialog, so a
     * dialog index can be used directly with get.
     */
    private final List accountOptions = new ArrayList<>();


    //==============================================================================================
    // ACTION: Select account from dialog option
    //==============================================================================================
    private void selectOption(int which) {
        // Save to index bank selection
        selectedValues[0] = ((OptionItem) accountOptions.get(which)).getCode();
        // The stored value is the code and the displayed text is the label, so the input shows a
        // name while slot 0 holds its code.
        accountInput.setText(((OptionItem) accountOptions.get(which)).getName());
    }

    /**
     * Maps a stored account code back to its list position so the same selection path as a dialog
     * tap is used.
     */
    private void selectOptionByKey(final String accNo) {
        int index = OptionItem.indexOfCode(accountOptions, accNo);
        selectOption(index);
    }

    //==============================================================================================
    // ACTION: Finish selection
    //==============================================================================================
    private void dispatchResult() {
        // listener is null after onDetach, so a dialog answered after detaching skips the callback
        // but still clears dialogOpen.
        if (listener != null) {
            listener.onItemsSelected(selectedValues, isEditing);
        }
        dialogOpen = false;
    }

    //==============================================================================================
    // ACTION: Confirm account reset
    //==============================================================================================
    private void clearSavedAccount(DialogInterface dialog, int which) {
        // Removes the stored account code so the next onCreateView falls back to account_1_code;
        // selectedValues[0] is not cleared here and keeps the previous code.
        prefs.edit().remove(getString(R.string.flash_pref_key)).apply();
        accountInput.setText("");
    }

    //==============================================================================================
    // ACTION: Account picked from list
    //==============================================================================================
    private void onOptionPicked(DialogInterface dialog, int which) {
        selectOption(which);
        dialog.dismiss();
    }

    //==============================================================================================
    // ACTION: Show account options
    //==============================================================================================
    private void showOptionPicker(View v) {
        // Hide keyboard
        AppUtils.hideKeyboard(hostActivity);

        // Create dialog
        MaterialAlertDialogBuilder selBankDialog = AppUtils.buildDialogFromRes(hostActivity, R.string.dialog_no_title);

        // The checked item is the position of the current code, so the dialog opens with the
        // present selection highlighted; a tap selects and dismisses at once, without an OK
        // button.
        selBankDialog.setSingleChoiceItems(
                OptionItem.namesOf(accountOptions),
                OptionItem.indexOfCode(accountOptions, selectedValues[0]),
                (dialog, which) -> onOptionPicked(dialog, which)
        );

        selBankDialog.show();
    }

    //==============================================================================================
    // ACTION: Account label edited
    //==============================================================================================
    private void onNegativeDismissed(DialogInterface dialog, int which) {
        dialogOpen = false;
    }

    private void onAltConfirmed(DialogInterface dialog, int which) {
        // Manual save path: unlike onSaveConfirmed it builds an update message for slot 5 and
        // stores nothing through sender.
        selectedValues[4] = getString(R.string.sms_confirm_save_account, selectedValues[0]);
        selectedValues[5] = getString(R.string.alt_confirm_update_account, selectedValues[0]);
        dispatchResult();
    }

    private void onSaveClicked(View v) {
        isEditing = false;
        // isEditing is set before this check, so a tap ignored while a dialog is open still
        // changes the flag sent with the next result.
        if (dialogOpen) return;
        dialogOpen = true;
        // Hide keyboard
        AppUtils.hideKeyboard(hostActivity);
        // Check mode
        if (mode.contentEquals(getString(R.string.auto_mode))){
            // Example: with code X in slot 0, the prompt is confirm_flash_prompt formatted with X.
            final String msg = getString(R.string.confirm_flash_prompt, selectedValues[0]);

            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.auto_mode_title, msg)
                    .setNegativeButton(
                            R.string.dialog_negative_label,
                            (dialog, which) -> onSaveDismissed(dialog, which)
                    )
                    .setPositiveButton(
                            R.string.start_label,
                            (dialog, which) -> onSaveConfirmed(dialog, which)
                    )
                    .show();
        } else {
            final String msg = getString(R.string.sms_save_account_prompt, selectedValues[0]);

            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.manual_title, msg)
                    .setNegativeButton(
                            R.string.dialog_negative_label,
                            (dialog, which) -> onNegativeDismissed(dialog, which)
                    )
                    .setPositiveButton(
                            R.string.string_continue,
                            (dialog, which) -> onAltConfirmed(dialog, which)
                    )
                    .show();
        }
        // Runs right after the dialog is shown, not from its buttons, so the chosen code is saved
        // to preferences whether the user confirms or cancels.
        prefs.edit().putString(getString(R.string.flash_pref_key), selectedValues[0]).apply();
    }

    private boolean onClearLongClick(View v) {
        // The confirmation is offered only when the current code passes the clear_check_rule
        // check; returning true consumes the long click so the picker does not also open.
        if (AppUtils.validateField(getString(R.string.clear_check_rule), selectedValues[0])) {
            showClearConfirmation();
        }
        return true;                                // Set as consumed
    }

    //==============================================================================================
    // ACTION: Account label from message
    //==============================================================================================
    private void onRetryDismissed(DialogInterface dialog, int which) {
        dialogOpen = false;
    }

    private void onEditConfirmed(DialogInterface dialog, int which) {
        selectedValues[4] = getString(R.string.sms_review_saved_msg);
        selectedValues[5] = getString(R.string.auto_registration_saved_msg);
        // Auto edit path: the registration message in slot 5 is stored before the result is sent.
        sender.insertRegistro(selectedValues[5]);
        dispatchResult();
    }

    private void onEditDismissed(DialogInterface dialog, int which) {
        dialogOpen = false;
    }

    /**
     * Manual edit path: sets the same review message as the auto path but a different slot 5 text,
     * and stores nothing.
     */
    private void onEditAltConfirmed(DialogInterface dialog, int which) {
        selectedValues[4] = getString(R.string.sms_review_saved_msg);
        selectedValues[5] = getString(R.string.alt_registration_saved_msg);
        dispatchResult();
    }

    private void onEditClicked(View v) {
        isEditing = true;
        if (dialogOpen) return;
        dialogOpen = true;
        // Hide keyboard
        AppUtils.hideKeyboard(hostActivity);
        // Check mode
        if (mode.contentEquals(getString(R.string.auto_mode))){
            // These confirm dialogs take both title and body from resources and, unlike the save
            // dialogs, do not include the account code.
            AppUtils.buildConfirmDialog(hostActivity, R.string.auto_mode_title, R.string.sms_review_prev_label)
                    .setNegativeButton(
                            R.string.dialog_negative_label,
                            (dialog, which) -> onRetryDismissed(dialog, which)
                    )
                    .setPositiveButton(
                            R.string.start_label,
                            (dialog, which) -> onEditConfirmed(dialog, which)
                    )
                    .show();
        } else {
            AppUtils.buildConfirmDialog(hostActivity, R.string.manual_title, R.string.sms_review_inline_label)
                    .setNegativeButton(
                            R.string.dialog_negative_label,
                            (dialog, which) -> onEditDismissed(dialog, which)
                    )
                    .setPositiveButton(
                            R.string.string_continue,
                            (dialog, which) -> onEditAltConfirmed(dialog, which)
                    )
                    .show();
        }
    }

    //==============================================================================================
    // ACTION: Flash selected
    //==============================================================================================
    private void onSaveDismissed(DialogInterface dialog, int which) {
        dialogOpen = false;
    }

    /**
     * Auto save path: slot 5 gets the save message formatted with the account code and is stored
     * through sender before dispatching.
     */
    private void onSaveConfirmed(DialogInterface dialog, int which) {
        selectedValues[4] = getString(R.string.sms_confirm_save_account, selectedValues[0]);
        selectedValues[5] = getString(R.string.alt_confirm_save_account, selectedValues[0]);
        sender.insertRegistro(selectedValues[5]);
        dispatchResult();
    }

    private void showClearConfirmation() {
        // The negative button has no handler and dialogOpen is not touched, so this dialog is
        // independent of the save and edit guard.
        AppUtils.buildConfirmDialog(hostActivity, R.string.manual_title, R.string.sms_reset_input_prompt)
                .setNegativeButton(R.string.dialog_negative_label, null)
                .setPositiveButton(
                        R.string.dialog_clear_label,
                        (dialog, which) -> clearSavedAccount(dialog, which)
                )
                .show();
    }

//==================================================================================================
// INTERNAL: Lifecycle Methods
//==================================================================================================
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference after detaching avoids calling into an activity the fragment
        // no longer belongs to.
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement SelectionResetListener; otherwise attaching fails immediately
        // with a RuntimeException naming the context.
        if (context instanceof SelectionResetListener) {
            listener = (SelectionResetListener) context;
        } else {
            throw new RuntimeException(getString(R.string.err_must_implement, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has run before onCreate, so the host activity is available for the store,
        // preferences and dialogs.
        hostActivity = getActivity();
        // Empty strings rather than nulls let getString format calls and the listener receive
        // every slot safely.
        Arrays.fill(selectedValues, "");

        // Without arguments, selectedIndex stays 0 and mode stays null.
        if (getArguments() != null) {
            selectedIndex = getArguments().getInt(getString(R.string.keys_index_key));
            mode = getArguments().getString(getString(R.string.keys_mode_key));
        }
        sender = new BeneficiaryStore(hostActivity);
        prefs = hostActivity.getSharedPreferences(getString(R.string.app_settings_key), Context.MODE_PRIVATE);
        // Each option takes its label from preferences, falling back to a resource label, while
        // the code always comes from resources, so renaming an account never changes its code.
        accountOptions.add(new OptionItem(prefs.getString(getString(R.string.app_user_account_1), getString(R.string.account_1_label)), getString(R.string.account_1_code)));
        accountOptions.add(new OptionItem(prefs.getString(getString(R.string.app_user_account_2), getString(R.string.account_2_label)), getString(R.string.account_2_code)));
        accountOptions.add(new OptionItem(prefs.getString(getString(R.string.app_user_account_3), getString(R.string.account_3_label)), getString(R.string.account_3_code)));

        // Tags crash reports with the stored phone number, or the default resource value when none
        // is stored.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.phone_pref_key), getString(R.string.phone_pref_default))));
    }

    /**
     * Builds the view, wires the input and both buttons, then preselects the stored account code,
     * or account_1_code when none is stored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_account_picker, container, false);
        // Set listeners on account input
        accountInput = v.findViewById(R.id.flash_editor_input);
        // A tap on the input opens the account list instead of allowing free text, and a long
        // press offers to clear the saved account.
        accountInput.setOnClickListener(this::showOptionPicker);
        accountInput.setOnLongClickListener(this::onClearLongClick);
        // Set click listener to edit button
        v.findViewById(R.id.sms_edit_button).setOnClickListener(this::onEditClicked);
        // Set click listener to save button
        v.findViewById(R.id.sms_save_button).setOnClickListener(this::onSaveClicked);
        // Set default selection
        selectOptionByKey(prefs.getString(getString(R.string.flash_pref_key), getString(R.string.account_1_code)));
        // Return
        return v;
    }
}
