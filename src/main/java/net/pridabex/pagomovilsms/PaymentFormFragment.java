/*
 * Collects a payment's amount, bank and account type, checks each one, and hands the result to the
 * host activity. The amount watcher and the two picker dialogs write into shared slot and flag
 * arrays, and every change re-evaluates whether the submit button is enabled. Submitting saves the
 * chosen bank and account type codes to preferences, then asks for confirmation. Depending on the
 * action argument and the answer, it builds alert and record texts, may store the record, and
 * calls the host listener. The saved codes are restored when the view is built and on reset, bank
 * before account type.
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
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SuppressLint("InflateParams")
public class PaymentFormFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so finishSelection checks it for null before
     * notifying the host.
     */
    private ItemSelectionListener activityCallback;
    private FragmentActivity appActivity;

    /**
     * Every slot starts as an empty string; slots 3 to 6 are never written here but still go to
     * the host with the rest of the array.
     */
    private final String[] selectedValues = new String[9];  // [0] parsedAmount, [1] bank, [2] accountType, [7] notice, [8] record text
    /**
     * Each flag gates the submit button, and all three must be true before it is enabled.
     */
    private final boolean[] validFlags = new boolean[3];        // [0] amount, [1] bank, [2] accountType

    /**
     * Filled in onCreate from the repository; its elements are cast to OptionItem, and list
     * positions match the indices used by the picker dialogs.
     */
    private List bankList = new ArrayList<>();
    private List accountTypes = new ArrayList<>();
    private SharedPreferences sharedPrefs;
    private BeneficiaryStore repository;
    private String action;
    private int mode;

    private TextInputLayout amountLayout;
    private TextInputEditText amountInput;
    private TextInputEditText bankInput;
    private TextInputEditText accountInput;
    private Button submitButton;
    private ShapeableImageView resetIcon;

    /**
     * Set when submit starts and cleared by each dialog outcome or a reset, so repeated taps while
     * a confirmation is open do nothing.
     */
    private boolean busy = false;

    /**
     * Enables submit only when the amount is positive and both pickers hold a choice; any false
     * flag disables it.
     */
    private void updateSubmitState() {
        boolean allValid = true;
        for (int i = 0; i < 3; i++) {
            allValid = allValid && validFlags[i];
        }
        submitButton.setEnabled(allValid);
    }

    /**
     * `which` indexes bankList in the same order as the names shown in the picker, so the stored
     * code and the displayed name come from one item.
     */
    private void selectBank(int which) {
        validFlags[1] = true;
        selectedValues[1] = ((OptionItem) bankList.get(which)).getCode();
        bankInput.setText(((OptionItem) bankList.get(which)).getName());
        resetIcon.setVisibility(View.VISIBLE);
        updateSubmitState();
    }

    /**
     * An empty code blanks the slot and the field without touching the valid flag, so callers that
     * clear a choice reset the flag themselves. A saved code is mapped back to its list position
     * and selected as if it had been picked.
     */
    private void restoreBank(String bankCode) {
        if (bankCode.isEmpty()) {
            selectedValues[1] = bankCode;
            bankInput.setText(bankCode);
        } else {
            selectBank(OptionItem.indexOfCode(bankList, bankCode));
        }
    }

    /**
     * Does the same as selectBank for the account-type slot, and then moves the user on to the
     * next missing input.
     */
    private void selectAccountType(int which) {
        validFlags[2] = true;
        selectedValues[2] = ((OptionItem) accountTypes.get(which)).getCode();
        accountInput.setText(((OptionItem) accountTypes.get(which)).getName());
        resetIcon.setVisibility(View.VISIBLE);
        updateSubmitState();

        // Where focus goes next depends on the bank slot: an empty bank code opens the bank
        // picker, and any other code hides the keyboard.
        if (selectedValues[1].isEmpty()) {
            bankInput.performClick();
        } else {
            AppUtils.hideKeyboard(appActivity);
        }
    }

    /**
     * Mirrors restoreBank. Because a non-empty code goes through selectAccountType, restoring one
     * while the bank slot is empty opens the bank picker at once.
     */
    private void restoreAccountType(String accountCode) {
        if (accountCode.isEmpty()) {
            selectedValues[2] = accountCode;
            accountInput.setText(accountCode);
        } else {
            selectAccountType(OptionItem.indexOfCode(accountTypes, accountCode));
        }
    }

    /**
     * Passes the whole slot array, including the texts in slots 7 and 8, to the host, then
     * releases the busy guard so another submit is possible.
     */
    private void finishSelection() {
        if (activityCallback != null) {
            activityCallback.onItemsSelected(selectedValues, false);
        }
        busy = false;
    }

    /**
     * Type 0 clears the bank and type 1 clears the account type. Each removes the saved
     * preference, blanks the field and drops its flag, so submit becomes disabled.
     */
    private void clearSavedChoice(int type, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        switch (type) {
            case 0:
                editor.remove(getString(R.string.sharedPrefsKeyLastBankCode));
                restoreBank("");
                validFlags[1] = false;
                break;
            case 1:
                editor.remove(getString(R.string.sharedPrefsKeyLastAccountTypeCode));
                restoreAccountType("");
                validFlags[2] = false;
                break;
        }
        editor.apply();
        updateSubmitState();
    }

    /**
     * Handles the keyboard action on the amount field by moving to the first picker still without
     * a choice, bank before account type, or by hiding the keyboard when both are set. Returning
     * true marks the action as consumed.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (selectedValues[1].isEmpty()) {
            bankInput.performClick();
        } else if (selectedValues[2].isEmpty()) {
            accountInput.performClick();
        } else {
            AppUtils.hideKeyboard(appActivity);
        }
        return true;
    }

    // --- Confirm dialog listeners ---

    private void onBankPicked(DialogInterface dialog, int which) {
        // Chosen from the plain list, which is shown when no bank has been selected yet.
        selectBank(which);
        dialog.dismiss();
    }

    /**
     * Handles yes on the pending prompt. Slot 7 is built from the raw codes and the unformatted
     * amount, while slot 8 uses display names and the amount formatted with two decimals. Only
     * this path stores slot 8 through the repository before notifying the host.
     */
    private void onSaveConfirmed(DialogInterface dialog, int which) {
        selectedValues[7] = getString(R.string.msgIsItPendingAlert,
                selectedValues[1],
                selectedValues[2],
                selectedValues[0]);

        selectedValues[8] = getString(R.string.msgPendingRecord,
                OptionItem.nameForCode(accountTypes, selectedValues[2]),
                OptionItem.nameForCode(bankList, selectedValues[1]),
                AppUtils.formatParsedAmountFr(selectedValues[0], 2, true));

        repository.insertRegistro(selectedValues[8]);
        finishSelection();
    }

    /**
     * Handles no on the proceed prompt: only the busy guard is released, and every field stays as
     * it was.
     */
    private void onSaveCancelled(DialogInterface dialog, int which) {
        busy = false;
    }

    /**
     * Handles skip on the proceed prompt. It fills slots 7 and 8 as the confirmed path does, but
     * with the proceed-without-record text, and notifies the host without storing anything.
     */
    private void onSaveSkipped(DialogInterface dialog, int which) {
        selectedValues[7] = getString(R.string.msgIsItPendingAlert,
                selectedValues[1],
                selectedValues[2],
                selectedValues[0]);

        selectedValues[8] = getString(R.string.msgProceedWithoutPendingRecord,
                OptionItem.nameForCode(accountTypes, selectedValues[2]),
                OptionItem.nameForCode(bankList, selectedValues[1]),
                AppUtils.formatParsedAmountFr(selectedValues[0], 2, true));

        finishSelection();
    }

    // --- submit button listener ---

    private void onSubmitClick(View view) {
        // The busy guard ensures only one confirmation dialog is open per submit.
        if (!busy) {
            busy = true;
            AppUtils.hideKeyboard(appActivity);

            // Adding a new payment asks whether it is pending, and yes stores a record. Any other
            // action asks whether to proceed without a record.
            if (action.contentEquals(getString(R.string.actionAddNewPayment))) {
                String clarifyMsg = getString(R.string.msgIsItPendingPrompt,
                        OptionItem.nameForCode(bankList, selectedValues[1]),
                        OptionItem.nameForCode(accountTypes, selectedValues[2]),
                        AppUtils.formatParsedAmountFr(selectedValues[0], 2, true));

                PaymentFormFragment f = this;
                AppUtils.buildConfirmDialogWithMessage(appActivity, R.string.itIsPending, clarifyMsg)
                        .setNegativeButton(R.string.no, (d, w) -> f.onPendingCancelled(d, w))
                        .setPositiveButton(R.string.yes, (d, w) -> f.onSaveConfirmed(d, w))
                        .show();
            } else {
                String clarifyMsg = getString(R.string.msgProceedPendindRequestForm,
                        OptionItem.nameForCode(bankList, selectedValues[1]),
                        OptionItem.nameForCode(accountTypes, selectedValues[2]),
                        AppUtils.formatParsedAmountFr(selectedValues[0], 2, true));

                PaymentFormFragment f = this;
                AppUtils.buildConfirmDialogWithMessage(appActivity, R.string.attention, clarifyMsg)
                        .setNegativeButton(R.string.no, (d, w) -> f.onSaveCancelled(d, w))
                        .setPositiveButton(R.string.skip, (d, w) -> f.onSaveSkipped(d, w))
                        .show();
            }

            // The dialog's show returns at once, so the chosen codes are saved here whichever
            // button the user later presses. They become the defaults restored next time.
            sharedPrefs.edit()
                    .putString(getString(R.string.sharedPrefsKeyLastBankCode), selectedValues[1])
                    .putString(getString(R.string.sharedPrefsKeyLastAccountTypeCode), selectedValues[2])
                    .apply();
        }
    }

    // --- reset icon listener ---

    private void onResetClick(View view) {
        // Slots and flags are cleared first so the restore calls below start from an empty form; a
        // restored code sets its own flag again.
        Arrays.fill(selectedValues, "");
        Arrays.fill(validFlags, false);

        amountInput.setText("");
        // Order matters: the bank is restored first, so restoring the account type can see whether
        // a bank exists and either open the bank picker or hide the keyboard.
        restoreBank(sharedPrefs.getString(getString(R.string.sharedPrefsKeyLastBankCode), ""));
        restoreAccountType(sharedPrefs.getString(getString(R.string.sharedPrefsKeyLastAccountTypeCode), ""));

        busy = false;
        // Hidden after the restores because selecting a saved choice makes the icon visible.
        resetIcon.setVisibility(View.GONE);
        amountInput.requestFocus();
    }

    // --- bank field listeners ---

    private void onBankPickedWithSelection(DialogInterface dialog, int which) {
        // Picked from the single-choice list, which stays open after a tap, so the explicit
        // dismiss closes it.
        selectBank(which);
        dialog.dismiss();
    }

    private void onBankFieldClick(View view) {
        AppUtils.hideKeyboard(appActivity);
        // With no bank chosen a plain list is shown; otherwise a single-choice list opens with the
        // current bank checked at its index.
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(appActivity, R.string.pickBankAlert);
        if (selectedValues[1].isEmpty()) {
            PaymentFormFragment f = this;
            builder.setItems(OptionItem.namesOf(bankList), (d, w) -> f.onBankPicked(d, w));
        } else {
            PaymentFormFragment f = this;
            builder.setSingleChoiceItems(OptionItem.namesOf(bankList), OptionItem.indexOfCode(bankList, selectedValues[1]), (d, w) -> f.onBankPickedWithSelection(d, w));
        }
        builder.show();
    }

    private boolean onBankFieldLongClick(View view) {
        // A long press offers removal only when validateField accepts the bank code, that is, when
        // a bank is chosen. Returning true consumes the press.
        if (AppUtils.validateField(getString(R.string.errorListItemNotSelected), selectedValues[1])) {
            showRemoveDialog(0);
        }
        return true;
    }

    // --- account field listeners ---

    private void onAccountPickedNew(DialogInterface dialog, int which) {
        selectAccountType(which);
        dialog.dismiss();
    }

    private void onAccountPickedChanged(DialogInterface dialog, int which) {
        selectAccountType(which);
        dialog.dismiss();
    }

    private void onAccountFieldClick(View view) {
        AppUtils.hideKeyboard(appActivity);
        // Uses the same two forms as the bank picker, chosen by whether the account-type slot is
        // empty.
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(appActivity, R.string.pickAccountAlert);
        if (selectedValues[2].isEmpty()) {
            PaymentFormFragment f = this;
            builder.setItems(OptionItem.namesOf(accountTypes), (d, w) -> f.onAccountPickedNew(d, w));
        } else {
            PaymentFormFragment f = this;
            builder.setSingleChoiceItems(OptionItem.namesOf(accountTypes), OptionItem.indexOfCode(accountTypes, selectedValues[2]), (d, w) -> f.onAccountPickedChanged(d, w));
        }
        builder.show();
    }

    private boolean onAccountFieldLongClick(View view) {
        // Account-type counterpart of the bank long press; removal type 1 targets the account
        // type.
        if (AppUtils.validateField(getString(R.string.errorListItemNotSelected), selectedValues[2])) {
            showRemoveDialog(1);
        }
        return true;
    }

    // --- pending prompt cancel listener ---

    private void onPendingCancelled(DialogInterface dialog, int which) {
        // Handles no on the pending prompt: the busy guard is released and nothing is stored or
        // sent.
        busy = false;
    }

    /**
     * The positive button forwards the type to clearSavedChoice; the negative button just closes
     * the dialog.
     */
    private void showRemoveDialog(int type) {
        PaymentFormFragment f = this;
        AppUtils.buildConfirmDialog(appActivity, R.string.attention, R.string.removeSelectionPrompt)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.remove, (d, w) -> f.clearSavedChoice(type, d, w))
                .show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so no callback reaches an activity this fragment has left.
        activityCallback = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ItemSelectionListener; any other context fails the attach with a
        // RuntimeException carrying the context's description.
        if (context instanceof ItemSelectionListener) {
            activityCallback = (ItemSelectionListener) context;
        } else {
            throw new RuntimeException(getString(R.string.exceptionSpi, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appActivity = getActivity();
        setHasOptionsMenu(true);

        // Slots start as empty strings rather than null so the isEmpty checks in the pickers and
        // restore methods work before any input.
        Arrays.fill(selectedValues, "");
        Arrays.fill(validFlags, false);

        // Without arguments, mode and action keep their default values.
        if (getArguments() != null) {
            mode = getArguments().getInt(getString(R.string.appMode));
            action = getArguments().getString(getString(R.string.intentExtraAction));
        }

        repository = new BeneficiaryStore(appActivity);
        // Both pick lists are loaded once per fragment creation from the repository, each filtered
        // by its category string.
        bankList = repository.getInstrumentosBfc(getString(R.string.categoryBcvBanks));
        accountTypes = repository.getInstrumentosBfc(getString(R.string.categoryBcvAccountTypes));
        sharedPrefs = appActivity.getSharedPreferences(getString(R.string.sharedPrefsNameSpi), Context.MODE_PRIVATE);

        // The stored language preference, or the default language when none is saved, becomes the
        // crash-reporting user id.
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(sharedPrefs.getString(getString(R.string.sharedPrefsKeyIdiom), getString(R.string.langDefault))));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the host's settings entry while this form is shown.
        menu.findItem(R.id.action_settings).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_form, container, false);

        amountLayout = rootView.findViewById(R.id.layoutTitleAmount);
        amountInput = rootView.findViewById(R.id.editTextAmount);
        bankInput = rootView.findViewById(R.id.editTextBank);
        accountInput = rootView.findViewById(R.id.editTextAccount);
        submitButton = rootView.findViewById(R.id.btnConfirm);
        resetIcon = rootView.findViewById(R.id.iconReset);

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String amountStr = s.toString().trim();
                // Example: "  1500 " trims to "1500" and parses to 1500, which sets the amount
                // flag and stores "1500". An empty field gives 0, which clears the flag and stores
                // "0".
                long parsedAmount = AppUtils.validateField(getString(R.string.errorEmptyAmount), amountStr)
                        ? Long.parseLong(amountStr)
                        : 0L;

                validFlags[0] = parsedAmount > 0L;
                selectedValues[0] = Long.toString(parsedAmount);

                // Any edit, including clearing the field, shows the reset icon.
                resetIcon.setVisibility(View.VISIBLE);

                if (validFlags[0]) {
                    // The hint shows the amount formatted with two decimals only when it is
                    // positive; zero falls back to the zero-amount hint.
                    amountLayout.setHint(PaymentFormFragment.this.getString(R.string.hintAmountNonZero,
                            AppUtils.formatDecimalFr(parsedAmount, 2, true)));
                } else {
                    amountLayout.setHint(R.string.hintAmountZero);
                }

                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        PaymentFormFragment f = this;
        amountInput.setOnEditorActionListener((v, id, e) -> f.onEditorAction(v, id, e));
        bankInput.setOnClickListener(v -> f.onBankFieldClick(v));
        bankInput.setOnLongClickListener(v -> f.onBankFieldLongClick(v));
        accountInput.setOnClickListener(v -> f.onAccountFieldClick(v));
        accountInput.setOnLongClickListener(v -> f.onAccountFieldLongClick(v));
        submitButton.setOnClickListener(v -> f.onSubmitClick(v));
        resetIcon.setOnClickListener(v -> f.onResetClick(v));

        // Fields are initialized after the listeners are attached, so the restore calls set flags
        // and the submit state through the usual selection paths.
        amountInput.setText("");
        restoreBank(sharedPrefs.getString(getString(R.string.sharedPrefsKeyLastBankCode), ""));
        restoreAccountType(sharedPrefs.getString(getString(R.string.sharedPrefsKeyLastAccountTypeCode), ""));

        amountInput.requestFocus();
        // Set last because the restore calls above make the icon visible when a saved choice
        // exists.
        resetIcon.setVisibility(View.GONE);
        return rootView;
    }
}
