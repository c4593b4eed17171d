/*
 * Drives a two-field form in which the user picks a bank from a dialog and types an account value.
 * Each change writes into the shared `fields` array and a matching flag in `fieldValid`, and the
 * submit button is enabled only while both flags are true. Submitting shows a register or a remove
 * confirmation, chosen by `kind`, and saves the bank and account to shared preferences. A
 * confirmed dialog fills the message slots and passes `fields` to the hosting activity's
 * `ItemSelectionListener`. The `busy` flag blocks repeat submits until a dialog is answered or the
 * form is reset.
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
import androidx.appcompat.app.AlertDialog;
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
public class PagoMovilFormFragment10 extends Fragment {
    private SharedPreferences prefs;
    private FragmentActivity activity;
    /**
     * Slot 0 holds the bank code, 1 the trimmed account text, 7 the formatted message and 8 the
     * action string. Every slot starts as an empty string, so `isEmpty` checks and the host never
     * meet null here.
     */
    private final String[] fields = new String[9];
    /**
     * Index 0 is the bank flag and index 1 the account flag; `updateSubmitEnabled` ANDs the two.
     */
    private final boolean[] fieldValid = new boolean[2];
    private BeneficiaryStore sender;
    private TextInputEditText bankInput;
    private TextInputLayout accountLayout;
    private TextInputEditText accountInput;
    private ShapeableImageView clearButton;
    private Button submitButton;
    private ItemSelectionListener callback;
    private int mode;
    /**
     * Set only when arguments are present; `onSubmitClicked` compares it to pick which
     * confirmation to show.
     */
    private String kind;
    private List banks = new ArrayList<OptionItem>();
    /**
     * Cleared by either cancel handler, by `dispatchResult` and by `resetForm`.
     */
    private boolean busy = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(true);
        Arrays.fill(fields, "");
        Arrays.fill(fieldValid, false);
        if (getArguments() != null) {
            mode = getArguments().getInt(getString(R.string.bundleKeyMode));
            kind = getArguments().getString(getString(R.string.bundleKeyKind));
        }
        sender = new BeneficiaryStore(activity);
        // The list order fixes the picker indexes, and `selectBank` uses those indexes directly as
        // positions in this list.
        banks = OptionItem.loadEntries(activity, R.array.banks, R.array.pmNumBanks);
        prefs = activity.getSharedPreferences(getString(R.string.shared_prefs_name), Context.MODE_PRIVATE);
        // Tags crash reports with the stored phone, or with the default string when none is saved.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.prefsKeyPhone), getString(R.string.defaultPhone))));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the about entry while this form is on screen.
        menu.findItem(R.id.aboutView).setVisible(false);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_form_vuelto, container, false);
        this.bankInput = root.findViewById(R.id.bank_input);
        this.accountLayout = root.findViewById(R.id.account_layout);
        this.accountInput = root.findViewById(R.id.account_input);
        this.submitButton = root.findViewById(R.id.submitButton);
        this.clearButton = root.findViewById(R.id.clearButton);
        this.bankInput.setOnClickListener(v -> showBankPicker(v));
        // Returning true marks the long press as handled, so the field gets no default long-press
        // behaviour.
        this.bankInput.setOnLongClickListener(v -> ignoreBankLongClick(v));
        this.accountInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke stores the trimmed text, revalidates it, shows the clear button
                // and refreshes the submit state.
                fields[1] = s.toString().trim();
                fieldValid[1] = AppUtils.validateField(getString(R.string.kindAccount), fields[1]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }
            public void afterTextChanged(Editable s) {}
        });
        this.accountInput.setOnLongClickListener(this::onAccountLongClick);
        this.submitButton.setOnClickListener(this::onSubmitClicked);
        this.clearButton.setOnClickListener(this::resetForm);
        // Restores the last saved bank, which sets slot 0 and its flag; the `setText` on the next
        // line fires the watcher, which fills slot 1.
        selectBankByName(prefs.getString(getString(R.string.bundleKeyId), getString(R.string.bundleValueBank)));
        this.accountInput.setText(prefs.getString(getString(R.string.prefsKeyId), ""));
        // Hidden only after the restore, because both `selectBank` and the watcher have just made
        // it visible.
        this.clearButton.setVisibility(View.GONE);
        this.accountInput.requestFocus();
        return root;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ItemSelectionListener) {
            callback = (ItemSelectionListener) context;
        } else {
            // Fails at attach time if the host activity does not implement the listener.
            throw new RuntimeException(getString(R.string.parent_exception, context.toString()));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host means a dialog confirmed after detach skips the callback.
        callback = null;
    }

    private void dispatchResult() {
        if (callback != null) {
            // Passes the fragment's own array, so the host sees the same slots this form keeps
            // writing to.
            callback.onItemsSelected(fields, false);
        }
        // Cleared even when no host is attached, so the form accepts a new submit either way.
        busy = false;
    }

    private void showDeleteDialog() {
        AppUtils.buildConfirmDialog(
                activity,
                R.string.deleteItemTitle,
                R.string.deleteAccountMessage
        )   .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete, this::clearSavedData)
            .show();
    }

    /**
     * Removes only the saved account and leaves the saved bank. The empty `setText` runs the
     * watcher, which marks the account invalid and disables submit.
     */
    private void clearSavedData(DialogInterface dialogInterface, int i) {
        prefs.edit()
                .remove(getString(R.string.prefsKeyId))
                .apply();
        this.accountInput.setText("");
    }

    /**
     * Restores the saved values rather than leaving blanks. Emptying `fields` first also clears
     * the message slots 7 and 8.
     */
    private void resetForm(View v) {
        Arrays.fill(fields, "");
        Arrays.fill(fieldValid, false);
        selectBankByName(prefs.getString(getString(R.string.bundleKeyId), getString(R.string.bundleValueBank)));
        this.accountInput.setText(prefs.getString(getString(R.string.prefsKeyId), ""));
        this.busy = false;
        this.clearButton.setVisibility(View.GONE);
        this.accountInput.requestFocus();
    }

    private void showBankPicker(View v) {
        AlertDialog.Builder builder = AppUtils.buildDialogFromRes(activity, R.string.bankInputTitle);
        // With no bank chosen the dialog is a plain list; otherwise it is a single-choice list
        // with the current bank checked.
        if (this.fields[0].isEmpty()) {
            builder.setItems(OptionItem.namesOf(this.banks), this::selectBankFromEmptyList);
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(this.banks), OptionItem.indexOfCode(this.banks, this.fields[0]), this::selectBankFromDialog);
        }
        builder.show();
    }

    private static boolean ignoreBankLongClick(View v) {
        return true;
    }

    /**
     * The delete offer appears only when the current account text passes validation; the press is
     * consumed in both cases.
     */
    private boolean onAccountLongClick(View v) {
        if (AppUtils.validateField(getString(R.string.kindAccount), this.fields[1])) {
            showDeleteDialog();
        }
        return true;
    }

    private void onSubmitClicked(View v) {
        // If the user taps twice quickly, the first tap sets `busy` and opens a dialog, and the
        // second tap is ignored until that dialog is answered.
        if (!this.busy) {
            this.busy = true;
            AppUtils.hideKeyboard(activity);
            // Only an exact match with the registration kind shows the save dialog; any other
            // value shows the removal dialog.
            if (this.kind.contentEquals(getString(R.string.kindPagoMovil))) {
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.registrationSuccessTitle, getString(R.string.registrationSuccessMessage))
                        .setNegativeButton(R.string.cancel, this::onSaveCancelled)
                        .setPositiveButton(R.string.goHome, this::onSaveConfirmed)
                        .show();
            } else {
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.deleteItemTitle, getString(R.string.UnRegistrationSuccessMessage))
                        .setNegativeButton(R.string.cancel, this::onRemoveCancelled)
                        .setPositiveButton(R.string.ok, this::onRemoveConfirmed)
                        .show();
            }
            // Preferences are written as soon as the dialog opens, before the user answers, so the
            // choice stays saved even on cancel.
            prefs.edit()
                    .putString(getString(R.string.bundleKeyId), this.fields[0])
                    .putString(getString(R.string.prefsKeyId), this.fields[1])
                    .apply();
        }
    }

    private void onSaveConfirmed(DialogInterface dialog, int which) {
        // Builds the message from the bank code and the account value. Only the save path also
        // records the action through `sender` before dispatching.
        fields[7] = getString(R.string.numbersMessageTemplate, fields[0], fields[1]);
        fields[8] = getString(R.string.set_as_current);
        sender.insertRegistro(fields[8]);
        dispatchResult();
    }

    private void onRemoveConfirmed(DialogInterface dialog, int which) {
        fields[7] = getString(R.string.numbersMessageTemplate, fields[0], fields[1]);
        fields[8] = getString(R.string.unset_as_current);
        dispatchResult();
    }

    private void onSaveCancelled(DialogInterface dialog, int which) {
        this.busy = false;
    }

    private void onRemoveCancelled(DialogInterface dialog, int which) {
        this.busy = false;
    }

    private void selectBankFromEmptyList(DialogInterface dialog, int which) {
        selectBank(which);
        dialog.dismiss();
    }

    private void selectBankFromDialog(DialogInterface dialog, int which) {
        // A single-choice dialog stays open after a tap, so it is dismissed here once the bank is
        // set.
        selectBank(which);
        dialog.dismiss();
    }

    private void selectBank(int which) {
        // `which` is a position in `banks`, which holds only if the names shown keep the list's
        // order.
        this.fields[0] = ((OptionItem) this.banks.get(which)).getCode();
        this.bankInput.setText(((OptionItem) this.banks.get(which)).getName());
        this.fieldValid[0] = true;
        this.clearButton.setVisibility(View.VISIBLE);
        updateSubmitEnabled();
        // The account hint follows the chosen bank code.
        this.accountLayout.setHint(AppUtils.getIdTypeResIdSingular(this.fields[0]));
        this.accountInput.requestFocus();
    }

    private void selectBankByName(String name) {
        // The stored string is looked up as a bank code, and the index found is passed to
        // `selectBank`.
        selectBank(OptionItem.indexOfCode(this.banks, name));
    }

    private void updateSubmitEnabled() {
        this.submitButton.setEnabled(this.fieldValid[0] && this.fieldValid[1]);
    }
}
