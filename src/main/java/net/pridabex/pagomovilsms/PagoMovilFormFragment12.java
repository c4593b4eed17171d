/*
 * Drives a three-field form where the user picks a bank from a dialog, types a phone number and a
 * 16-digit card number, then confirms a register or update operation. The bank picker and the text
 * watchers write into the shared fieldValues and fieldValid arrays and then call
 * updateSubmitState, which enables the button only when all three flags hold. The save button
 * opens a confirmation dialog chosen by the operation argument. Confirming fills the message and
 * title slots and hands the whole array to the host's ItemSelectionListener. The last entered
 * values are kept in SharedPreferences and restored when the view is built or the form is cleared.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SuppressLint("InflateParams")
public class PagoMovilFormFragment12 extends Fragment {

    // Indexes into fieldValues / fieldValid
    private static final int FIELD_PRODUCT = 0;
    private static final int FIELD_PHONE = 1;
    private static final int FIELD_CARD = 2;
    private static final int FIELD_TEMPLATE = 9;
    private static final int FIELD_TITLE = 10;

    /**
     * Eleven slots handed to the listener as one array; the shown code writes only slots 0, 1, 2,
     * 9 and 10, so slots 3 to 8 keep the empty string set in onCreate.
     */
    private final String[] fieldValues = new String[11];
    /**
     * Validity of bank, phone and card, indexed like the first three fieldValues slots.
     */
    private final boolean[] fieldValid = new boolean[3];
    private ItemSelectionListener listener;
    private FragmentActivity hostActivity;
    private SharedPreferences prefs;
    private TextInputEditText selectorInput, phoneInput, cardInput;
    private Button submitButton;
    private ShapeableImageView clearImage;
    private List items = new ArrayList<>();
    private String operation;
    /**
     * Keeps onSaveClick from opening a second confirmation; cleared by either cancel button, by
     * dispatchForm and by clearForm.
     */
    private boolean dialogShowing = false;
    private int mode;

    /**
     * Passes the array reference itself, so the listener sees the same object this fragment keeps
     * editing; after onDetach the listener is null and nothing is sent.
     */
    private void dispatchForm() {
        if (listener != null) {
            listener.onItemsSelected(fieldValues, false);
        }
        dialogShowing = false;
    }

    /**
     * Only field 1 (phone) and field 2 (card) are handled; any other value applies an empty edit.
     * Clearing the text fires the matching TextWatcher, which re-validates the now empty field and
     * refreshes the submit button.
     */
    private void clearSavedField(int field, DialogInterface dialog, int which) {

        SharedPreferences.Editor editor = prefs.edit();
        switch (field) {
            case 1:
                editor.remove(getString(R.string.PREF_PHONE));
                phoneInput.setText("");
                break;
            case 2:
                editor.remove(getString(R.string.PREF_CARD));
                cardInput.setText("");
                break;
        }
        editor.apply();
    }

    private void showRecipientDialog(View view) {
        AppUtils.hideKeyboard(hostActivity);
        // single-choice dialog for bank selection
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, R.string.dialog_pick_bank);
        // The current bank code preselects its row; a tap goes through onItemChosen, which stores
        // the choice and closes the dialog.
        builder.setSingleChoiceItems(OptionItem.namesOf(items), OptionItem.indexOfCode(items, fieldValues[0]),
                (dialog, which) -> onItemChosen(dialog, which)
        );
        builder.show();
    }

    private void clearForm(View view) {

        // Wipes every slot, template and title included, before the saved values are reloaded
        // below.
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        selectItemByName(prefs.getString(getString(R.string.PREF_BANCO), getString(R.string.default_bancos)));
        // Each setText fires its TextWatcher, so fieldValues and fieldValid are refilled before
        // the focus check below reads them.
        phoneInput.setText(prefs.getString(getString(R.string.PREF_PHONE), ""));
        cardInput.setText(prefs.getString(getString(R.string.PREF_CARD), ""));
        dialogShowing = false;
        // Hidden after the reloads because selectItem and both watchers have just made the clear
        // icon visible.
        clearImage.setVisibility(View.GONE);
        // Focus goes to the phone field when no phone was saved, otherwise to the card field.
        if (fieldValues[FIELD_PHONE].isEmpty()) phoneInput.requestFocus();
        else cardInput.requestFocus();
    }

    // Consumes long clicks on the bank field.
    private static boolean consumeLongClick(View ignored) {
        return true;
    }

    /**
     * Offers deletion only when the current phone passes the generic field check; the long click
     * is consumed either way.
     */
    private boolean onPhoneLongClick(View ignored) {
        // Long-click to delete
        if (AppUtils.validateField(getString(R.string.FIELD_NAME_GENERIC),
                fieldValues[FIELD_PHONE])) confirmDelete(FIELD_PHONE);
        return true; // consume
    }

    /**
     * Same flow as onPhoneLongClick, applied to the saved card.
     */
    private boolean onCardLongClick(View ignored) {
        // Long-click to delete
        if (AppUtils.validateField(getString(R.string.FIELD_NAME_GENERIC),
                fieldValues[FIELD_CARD])) confirmDelete(FIELD_CARD);
        return true; // consume
    }

    private void onDialogCancel(DialogInterface dialog, int which) { dialogShowing = false; }

    private void onConfirmYes(DialogInterface dialog, int ignored) {

        // The message takes bank code, phone and card in that argument order, and the title takes
        // the card alone; register and update differ only in the title resource.
        fieldValues[FIELD_TEMPLATE]= getString(R.string.message_template_operation_append,fieldValues[FIELD_PRODUCT],fieldValues[FIELD_PHONE],fieldValues[FIELD_CARD]);
        fieldValues[FIELD_TITLE] = getString(R.string.title_template_register_internal,fieldValues[FIELD_CARD]);
        dispatchForm();
    }

    private void onEditCancel(DialogInterface dialog, int which) { dialogShowing = false; }

    private void onEditConfirm(DialogInterface dialog, int ignored) {

        fieldValues[FIELD_TEMPLATE]= getString(R.string.message_template_operation_append,fieldValues[FIELD_PRODUCT],fieldValues[FIELD_PHONE],fieldValues[FIELD_CARD]);
        fieldValues[FIELD_TITLE] = getString(R.string.title_template_update_internal,fieldValues[FIELD_CARD]);
        dispatchForm();
    }

    // Save button: confirm and persist
    private void onSaveClick(View view) {
        // While a confirmation is pending, further taps on the button do nothing.
        if(!dialogShowing) {
            dialogShowing = true;
            AppUtils.hideKeyboard(hostActivity);
            // Any operation other than MODE_REGISTER takes the update path; operation comes from
            // the fragment arguments read in onCreate.
            if (operation.contentEquals(getString(R.string.MODE_REGISTER))) {
                String msg = getString(R.string.confirm_register_msg_internal, fieldValues[FIELD_CARD]);
                AppUtils.buildConfirmDialogWithMessage(hostActivity,R.string.confirm_title,msg)
                        .setNegativeButton(R.string.action_cancel, (dialog, which) -> onDialogCancel(dialog, which))
                        .setPositiveButton(R.string.action_confirm, (dialog, which) -> onConfirmYes(dialog, which))
                        .show();
            } else {
                String msg = getString(R.string.confirm_update_msg_internal, fieldValues[FIELD_CARD]);
                AppUtils.buildConfirmDialogWithMessage(hostActivity,R.string.update_title,msg)
                        .setNegativeButton(R.string.action_cancel, (dialog, which) -> onEditCancel(dialog, which))
                        .setPositiveButton(R.string.action_update, (dialog, which) -> onEditConfirm(dialog, which))
                        .show();
            }
            // Persisted as soon as the dialog is shown, before the user confirms or cancels, so
            // the next visit restores these values either way. Slot 0 holds the bank code, which
            // selectItemByName later matches by code.
            prefs.edit()
                    .putString(getString(R.string.PREF_BANCO), fieldValues[0])
                    .putString(getString(R.string.PREF_PHONE), fieldValues[1])
                    .putString(getString(R.string.PREF_CARD), fieldValues[2])
                    .apply();
        }
    }

    private void confirmDelete(int field) {
        // Cancel has no listener and only closes the dialog; the positive button clears both the
        // saved value and the input for the given field.
        AppUtils.buildConfirmDialog(hostActivity, R.string.update_title, R.string.reset_dialog_msg)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.reset_clear_action, (dialog, which) -> clearSavedField(field, dialog, which))
                .show();
    }

    private void onItemChosen(DialogInterface dialog, int which) {
        selectItem(which);
        dialog.dismiss();
    }

    private void selectItem(int index) {
        // Stores the code for dispatch and shows the name to the user; index must be a valid
        // position in items, or get throws.
        fieldValues[FIELD_PRODUCT] = ((OptionItem) items.get(index)).getCode();
        selectorInput.setText(((OptionItem) items.get(index)).getName());
        fieldValid[0] = true;
        clearImage.setVisibility(View.VISIBLE);
        updateSubmitState();
        // After a bank is chosen, input moves on to the phone field.
        phoneInput.requestFocus();
    }

    private void selectItemByName(String name) {
        // The value is matched with OptionItem.indexOfCode, which fits the saved preference
        // holding the bank code taken from fieldValues[0].
        selectItem(OptionItem.indexOfCode(items,name));
    }

    private void updateSubmitState() {
        boolean ok = true;
        // One false flag disables the button. For example, a valid bank and phone with a 15-digit
        // card leave it off.
        for (int i = 0; i< 3; i++)  ok = ok && fieldValid[i];
        submitButton.setEnabled(ok);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that dispatchForm cannot call an activity this fragment has left.
        listener = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching fails with a RuntimeException.
        if (context instanceof ItemSelectionListener) {
            listener = (ItemSelectionListener) context;
        } else {
            throw new RuntimeException(getString(R.string.EXCEPTION_MESSAGE,context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        // Starting every slot as an empty string keeps the isEmpty checks and the dispatched array
        // free of null.
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        // Without arguments, mode stays 0 and operation stays null.
        if (getArguments() != null) {
            mode = getArguments().getInt(getString(R.string.ARG_MODE));
            operation = getArguments().getString(getString(R.string.ARG_OPERATION));
        }
        items = OptionItem.loadEntries(hostActivity, R.array.bancos, R.array.bancos_divider);
        prefs = hostActivity.getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        // requireNonNull throws if the stored value is null; the default covers a missing key.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.PREF_VERSION),
                getString(R.string.default_version))));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both items must already be in the menu, since the result of findItem is used without a
        // null check.
        menu.findItem(R.id.action_options).setVisible(false);
        menu.findItem(R.id.action_account_settings).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pm_form_internal, container, false);
        selectorInput = v.findViewById(R.id.selectorInput);
        phoneInput = v.findViewById(R.id.phoneInput);
        cardInput = v.findViewById(R.id.cardInput);
        submitButton = v.findViewById(R.id.registerButton);
        clearImage = v.findViewById(R.id.fieldClear);
        selectorInput.setOnClickListener(this::showRecipientDialog);
        selectorInput.setOnLongClickListener(PagoMovilFormFragment12::consumeLongClick);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The trimmed text is what gets validated, stored and dispatched.
                fieldValues[FIELD_PHONE] = s.toString().trim();
                fieldValid[FIELD_PHONE] = AppUtils.validateField(getString(R.string.FIELD_NAME_PHONE),
                        fieldValues[FIELD_PHONE]);
                // Any edit, even one that empties the field, shows the clear icon.
                clearImage.setVisibility(View.VISIBLE);
                updateSubmitState();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        phoneInput.setOnLongClickListener(this::onPhoneLongClick);
        cardInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                fieldValues[FIELD_CARD] = s.toString().trim();
                // The card counts as valid only when AppUtils.isNumericOfLength accepts the
                // trimmed text for length 16.
                fieldValid[FIELD_CARD] = AppUtils.isNumericOfLength(fieldValues[FIELD_CARD], 16);
                clearImage.setVisibility(View.VISIBLE);
                updateSubmitState();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        cardInput.setOnLongClickListener(this::onCardLongClick);
        submitButton.setOnClickListener(this::onSaveClick);
        clearImage.setOnClickListener(this::clearForm);
        // Restore previous selection
        selectItemByName(prefs.getString(getString(R.string.PREF_BANCO),getString(R.string.default_bancos)));
        // Each setText fires its watcher, filling fieldValues before the focus choice below.
        phoneInput.setText(prefs.getString(getString(R.string.PREF_PHONE), ""));
        cardInput.setText(prefs.getString(getString(R.string.PREF_CARD), ""));
        if(fieldValues[FIELD_PHONE].isEmpty()) phoneInput.requestFocus();
        else cardInput.requestFocus();
        // Hidden last because the bank selection and both watchers just made it visible; the first
        // user edit shows it again.
        clearImage.setVisibility(View.GONE);
        return v;
    }
}
