/*
 * Lets the user pick one entry from a list loaded from BeneficiaryStore, shows its name in an
 * input field and, after a confirmation dialog, hands a nine-slot string array to the host
 * activity's ItemSelectionListener. values[0] holds the selected code, and the confirm handlers
 * fill values[7] and values[8] before the callback. The selected code is stored in shared
 * preferences and restored when the view is built. The dialogShowing flag stops a second save
 * dialog from opening until a cancel button or the callback clears it.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

@SuppressLint("InflateParams")
public class SavedPhoneFragment extends Fragment {
    private FragmentActivity hostActivity;
    private ShapeableImageView clearIcon;
    private TextInputEditText inputField;
    private Button saveButton;
    private int argIndex;
    private ItemSelectionListener callback;
    /**
     * Slot 0 is the chosen code, and slots 7 and 8 are the formatted number and name texts; every
     * slot starts as "" so that isEmpty checks never see null.
     */
    private final String[] values = new String[9];
    private List items = new ArrayList();
    private BeneficiaryStore store;

    private SharedPreferences prefs;

    /**
     * Set when a save dialog opens, and cleared by either cancel handler, by notifyCallback or by
     * onClearClick.
     */
    private boolean dialogShowing = false;
    private String argType;

    /**
     * Sends the array with false as the second argument, then reopens the save button to new
     * dialogs.
     */
    private void notifyCallback() {

        if (callback != null) {
            callback.onItemsSelected(values, false);
        }
        dialogShowing = false;
    }

    /**
     * position indexes items and the chooser's name list alike, so a dialog's which maps straight
     * to an OptionItem.
     */
    private void selectItem(int position) {
        saveButton.setEnabled(true);
        values[0] = ((OptionItem) items.get(position)).getCode();
        inputField.setText(((OptionItem) items.get(position)).getName());
        clearIcon.setVisibility(View.VISIBLE);
    }

    /**
     * An empty text clears the selection and disables saving; any other text is looked up as a
     * code in items and selected.
     */
    private void setValue(String text) {
        if (text.isEmpty()) {
            values[0] = text;
            inputField.setText(text);
            saveButton.setEnabled(false);
        } else {

            int posBnd = OptionItem.indexOfCode(items, text);

            selectItem(posBnd);
        }


    }

    /**
     * Removes the stored code, so a later onClearClick or view rebuild starts with no selection.
     */
    private void onClearConfirmed(DialogInterface dialog, int which) {
        prefs.edit().remove(getString(R.string.pref_sms_contact)).apply();
        setValue("");
    }

    private void onItemChosen(DialogInterface dialog, int which) {
        selectItem(which);
        dialog.dismiss();
    }

    private void onItemChosenAlt(DialogInterface dialog, int which) {
        selectItem(which);
        dialog.dismiss();
    }

    private void showChooser(View v) {
        AppUtils.hideKeyboard(hostActivity);
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, R.string.banks);
        // With no selection a plain list is shown; otherwise a single-choice list opens with the
        // current code's position checked.
        if (values[0].isEmpty()) {
            builder.setItems(OptionItem.namesOf(items), (dialog, which) -> SavedPhoneFragment.this.onItemChosen(dialog, which));
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(items), OptionItem.indexOfCode(items, values[0]), (dialog, which) -> SavedPhoneFragment.this.onItemChosenAlt(dialog, which));
        }

        builder.show();
    }

    private boolean onInputLongClick(View v) {
        if (AppUtils.validateField(getString(R.string.phone_type), values[0])) {
            showClearDialog();
        }
        // Returning true consumes the long press even when the field fails validation.
        return true;
    }

    private void onCancelSave(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    private void onConfirmSave(DialogInterface dialog, int which) {
        values[7] = getString(R.string.validate_sms_number, values[0]);
        values[8] = getString(R.string.validate_sms_name, OptionItem.nameForCode(items, values[0]));
        // Only the save path records values[8] in the store; the replace path skips this step.
        store.insertRegistro(values[8]);
        notifyCallback();
    }

    private void onCancelReplace(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    private void onConfirmReplace(DialogInterface dialog, int which) {
        values[7] = getString(R.string.validate_sms_number, values[0]);
        values[8] = getString(R.string.validate_sms_name, OptionItem.nameForCode(items, values[0]));
        notifyCallback();
    }

    /**
     * The branch depends on argType: "_mobile" gets a save prompt, and any other type gets a
     * replace warning.
     */
    private void onSaveClick(View v) {

        if (!dialogShowing) {
            dialogShowing = true;
            AppUtils.hideKeyboard(hostActivity);
            // argType is set only from arguments in onCreate, so a fragment created without
            // arguments would throw here.
            if (argType.contentEquals(getString(R.string._mobile))) {
                String message = getString(R.string.register_sms_confirm);

                AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.pick_bank, message)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> SavedPhoneFragment.this.onCancelSave(dialog, which))
                        .setPositiveButton(R.string.save, (dialog, which) -> SavedPhoneFragment.this.onConfirmSave(dialog, which))
                        .show();
            } else {
                String message = getString(R.string.register_sms_change);
                AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.dialog_warning, message)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> SavedPhoneFragment.this.onCancelReplace(dialog, which))
                        .setPositiveButton(R.string.replace, (dialog, which) -> SavedPhoneFragment.this.onConfirmReplace(dialog, which))
                        .show();
            }
            // The code is written to preferences as soon as either dialog is shown, before the
            // user answers it.
            prefs.edit().putString(getString(R.string.pref_sms_contact), values[0]).apply();
        }
    }

    /**
     * Wipes every slot, then reloads the stored code, so the field reverts to the last saved
     * choice rather than to blank when a code is stored.
     */
    private void onClearClick(View v) {
        Arrays.fill(values, "");
        String code = prefs.getString(getString(R.string.pref_sms_contact), "");
        setValue(code);
        dialogShowing = false;
        // Hidden after setValue, because selectItem makes the icon visible whenever a stored code
        // exists.
        clearIcon.setVisibility(View.GONE);
    }

    private void showClearDialog() {
        AppUtils.buildConfirmDialog(hostActivity, R.string.dialog_warning, R.string.remove_sms_field)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) -> SavedPhoneFragment.this.onClearConfirmed(dialog, which))
                .show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /**
     * Attaching to a context that does not implement ItemSelectionListener throws, so the host
     * activity must implement it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ItemSelectionListener) {
            callback = (ItemSelectionListener) context;
        } else {
            throw new RuntimeException(getString(R.string.must_implement, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        setHasOptionsMenu(true);
        Arrays.fill(values, "");
        if (getArguments() != null) {
            argIndex = getArguments().getInt(getString(R.string.key_index));
            argType = getArguments().getString(getString(R.string.key_type));
        }
        store = new BeneficiaryStore(hostActivity);

        // items is replaced by the store's list here; every position and code lookup in the
        // fragment indexes into this list.
        items = store.getInstrumentosBfc(null);

        // prefs must be set here, because onCreateView reads it right after onCreate.
        prefs = hostActivity.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
        // The crash reporter's user id comes from the stored value, or from a fallback string
        // resource when nothing is stored.
        FirebaseCrashlytics.getInstance().setUserId((prefs.getString(getString(R.string.pref_rif), getString(R.string.lorem_rif))));

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem calculatorItem = menu.findItem(R.id.action_calculator);
        // Assumes the host's menu already holds action_calculator, since findItem returns null
        // otherwise.
        calculatorItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_saved_phone, container, false);

        inputField = rootView.findViewById(R.id.input_sms_item);
        saveButton = rootView.findViewById(R.id.btn_save_sms_item);
        clearIcon = rootView.findViewById(R.id.btn_clear_sms);

        inputField.setOnClickListener(v -> showChooser(v));
        inputField.setOnLongClickListener(v -> onInputLongClick(v));
        saveButton.setOnClickListener(v -> onSaveClick(v));
        clearIcon.setOnClickListener(v -> onClearClick(v));

        // Restores the last saved code, so the field reopens showing the previous choice and with
        // saving enabled.
        String code = prefs.getString(getString(R.string.pref_sms_contact), "");

        setValue(code);
        // Keeps the clear icon hidden on first display even when setValue selected a stored code.
        clearIcon.setVisibility(View.GONE);

        return rootView;
    }
}
