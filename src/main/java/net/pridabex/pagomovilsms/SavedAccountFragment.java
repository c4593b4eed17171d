/*
 * Lets the user pick a bank from a list built from resource arrays, pre-fills the last saved
 * choice from SharedPreferences, and on confirmation hands a String array of results to the host
 * activity through ItemSelectionListener. The flow runs like this: onAttach captures the listener,
 * and onCreate reads the arguments, entries and preferences. onCreateView wires the click handlers
 * and restores the saved code. Tapping the input opens a picker that calls selectItem, and
 * submitting opens a confirm dialog whose positive button fills slots 7 and 8 and calls
 * finishSelection. The dialogShowing flag stops a second confirm dialog from opening until cancel,
 * confirm or reset clears it.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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
public class SavedAccountFragment extends Fragment {
    // 0 selected code, 1 selected name,
    // 7 confirmed code and 8 message built on confirmation
    private final String[] selectedValues = new String[9];

    /**
     * Must be present in the arguments, because onSubmitClicked calls contentEquals on it without
     * a null check.
     */
    private String requiredKind;
    private int argType;

    private SharedPreferences prefs;
    private BeneficiaryStore preferenceStore;
    private FragmentActivity hostActivity;
    private ItemSelectionListener resultListener;
    /**
     * Holds OptionItem entries in the same order as the names shown by the picker, so the picker's
     * which index maps straight into this list.
     */
    private List savedItems = new ArrayList<>();
    private TextInputEditText accountInput;
    private Button selectButton;

    private ShapeableImageView clearIcon;

    /**
     * Set true when submit opens a confirm dialog and cleared by cancel, by finishSelection or by
     * reset, so a double tap cannot stack two dialogs.
     */
    private boolean dialogShowing = false;

    @Override
    public void onDetach() {
        super.onDetach();
        // finishSelection checks this for null, so a dialog confirmed after detach does not call
        // into a detached activity.
        resultListener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ItemSelectionListener) {
            this.resultListener = (ItemSelectionListener) context;
        } else {
            throw new RuntimeException(getString(R.string.must_implement_itemselectionlistener, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hostActivity = getActivity();
        setHasOptionsMenu(true);
        // Filling with empty strings keeps the isEmpty and equals checks on slot 0 away from null
        // before anything is selected.
        Arrays.fill(selectedValues, "");

        if (getArguments() != null) {
            argType = getArguments().getInt(getString(R.string.arg_type));
            requiredKind = getArguments().getString(getString(R.string.req_account_kind));
        }

        preferenceStore = new BeneficiaryStore(hostActivity);
        // Entries pair the bank names array with the parallel bank codes array by position.
        savedItems = OptionItem.loadEntries(hostActivity, R.array.arr_banks, R.array.arr_bank_codes);

        prefs = hostActivity.getSharedPreferences(getString(R.string.filename_preferences), Context.MODE_PRIVATE);

        // Uses the stored user id, or the unregistered_user string when no id has been saved yet.
        FirebaseCrashlytics
                .getInstance()
                .setUserId(Objects.requireNonNull(
                        prefs.getString(getString(R.string.user_id_serial), getString(R.string.unregistered_user))));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The host's menu must already contain action_settings, since findItem's result is used
        // without a check.
        menu.findItem(R.id.action_settings).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_saved_account, container, false);

        accountInput = view.findViewById(R.id.bankCode);
        selectButton = view.findViewById(R.id.selectButton);
        clearIcon = view.findViewById(R.id.resetBtn);

        accountInput.setOnClickListener(v -> showItemPicker(v));
        accountInput.setOnLongClickListener(v -> onInputLongClick(v));
        selectButton.setOnClickListener(v -> onSubmitClicked(v));
        clearIcon.setOnClickListener(v -> onResetClicked(v));

        // An empty saved code leaves the input blank; otherwise the saved bank is selected again.
        restoreSelection(prefs.getString(getString(R.string.bank_selection_code), ""));

        // Hidden even when restoreSelection just showed it, so the clear icon only appears after a
        // pick made in the picker.
        clearIcon.setVisibility(View.GONE);

        return view;
    }

    private void finishSelection() {
        if (resultListener != null) resultListener.onItemsSelected(selectedValues, false);
        dialogShowing = false;
    }

    private void selectItem(int index) {
        selectButton.setEnabled(true);
        selectedValues[0] = ((OptionItem) savedItems.get(index)).getCode();
        selectedValues[1] = ((OptionItem) savedItems.get(index)).getName();
        accountInput.setText(((OptionItem) savedItems.get(index)).getName());
        clearIcon.setVisibility(View.VISIBLE);
    }

    private void restoreSelection(String savedCode) {
        // Slot 0 and the text are cleared, and the submit button keeps its layout state.
        if (savedCode.isEmpty()) {
            selectedValues[0] = savedCode;
            accountInput.setText(savedCode);
        } else {
            selectItem(OptionItem.indexOfCode(savedItems, savedCode));
        }
    }

    private void showItemPicker(View anchorView) {
        AppUtils.hideKeyboard(hostActivity);

        MaterialAlertDialogBuilder builder;
        builder = AppUtils
                .buildDialogFromRes(hostActivity, R.string.select_bank);
        // With no current code, a plain list is shown; otherwise a single-choice list opens with
        // the current bank checked, located via indexOfCode.
        if (selectedValues[0].isEmpty()) {
            builder.setItems(OptionItem.namesOf(savedItems), (dialog, which) -> pickFirstItem(dialog, which));
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(savedItems), OptionItem.indexOfCode(savedItems, selectedValues[0]), (dialog, which) -> pickItem(dialog, which));
        }
        //show dialog picker
        builder.show();
    }

    private boolean onInputLongClick(View v) {
        // Clearing is offered only when validateField accepts slot 0. Returning true consumes the
        // long press so the click picker does not also open.
        if (AppUtils.validateField(getString(R.string.fieldname_required_account), selectedValues[0]))
            showClearDialog();
        return true;
    }

    private void onSubmitClicked(View v) {
        if (!dialogShowing) {
            dialogShowing = true;
            AppUtils.hideKeyboard(hostActivity);
            // The sending path builds its message from tpl_register_code_send and stores it with
            // insertRegistro before delivering. The other path uses tpl_register_code_load and
            // stores nothing.
            if (requiredKind.contentEquals(getString(R.string.req_with_sending))) {
                AppUtils
                        .buildConfirmDialogWithMessage(hostActivity, R.string.confirm_send_pdsr, getString(R.string.sure_to_proceed_and_send))
                        .setNegativeButton(R.string.cancel, (dialog, which) -> dialogShowing = false)
                        .setPositiveButton(R.string.action_save_and_send, (dialog, which) -> {
                            // Slot 7 copies the code at the moment of confirmation, separate from
                            // slot 0, which a later pick can change.
                            selectedValues[7] = selectedValues[0];
                            selectedValues[8] = getString(R.string.tpl_register_code_send, selectedValues[1]);

                            preferenceStore.insertRegistro(selectedValues[8]);
                            finishSelection();
                        })
                        .show();
            } else {
                String message2 = getString(R.string.sure_to_proceed);
                AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.confirm, message2)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> dialogShowing = false)
                        .setPositiveButton(R.string.action_save, (dialog, which) -> {
                            selectedValues[7] = selectedValues[0];
                            selectedValues[8] = getString(R.string.tpl_register_code_load, selectedValues[1]);
                            finishSelection();
                        })
                        .show();
            } //persist choice so it pre-fills next time
            // show() does not block, so the code is saved as soon as the dialog opens, even if the
            // user then cancels.
            prefs.edit().putString(getString(R.string.bank_selection_code), selectedValues[0]).apply();
            // The cash and Zelle codes are also saved under account_selection_code.
            if (selectedValues[0].equals(getString(R.string.bank_code_cash)) ||
                    selectedValues[0].equals(getString(R.string.bank_code_zelle))) {
                prefs.edit().putString(getString(R.string.account_selection_code), selectedValues[0]).apply();
            }
        }
    }

    private void onResetClicked(View v) {
        // All slots are wiped, then the last saved code is reloaded, so the input returns to the
        // persisted bank rather than to blank.
        Arrays.fill(selectedValues, "");
        restoreSelection(prefs.getString(getString(R.string.bank_selection_code), ""));

        dialogShowing = false;

        clearIcon.setVisibility(View.GONE);
    }

    private void showClearDialog() {
        AppUtils
                .buildConfirmDialog(hostActivity, R.string.confirm, R.string.file_will_be_deleted)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) -> clearSavedChoice(dialog, which))
                .show();
    }

    private void clearSavedChoice(DialogInterface dialog, int v) {
        // Removes only the saved code, clears slot 0 and the text, and disables submit; slot 1
        // keeps the old name.
        prefs.edit().remove(getString(R.string.bank_selection_code)).apply();
        selectedValues[0] = "";
        selectButton.setEnabled(false);
        accountInput.setText("");
    }

    /**
     * Called from the plain list after a first pick.
     */
    private void pickFirstItem(DialogInterface dialog, int which) {
        selectItem(which);
        dialog.dismiss();
    }

    /**
     * A single-choice list stays open after a tap, so dismiss is needed here to close it.
     */
    private void pickItem(DialogInterface dialog, int which) {
        selectItem(which);
        dialog.dismiss();
    }

}
