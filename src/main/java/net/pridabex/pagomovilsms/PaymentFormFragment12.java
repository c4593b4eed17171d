/*
 * A payment form with amount, bank, document and phone operator fields; the bank and operator
 * options are loaded from BeneficiaryStore. State lives in two parallel arrays. values holds the
 * amount, the bank code, the document and the operator code at indexes 0 to 3, and the built
 * summaries at 7 and 8; valid holds the check result for fields 0 to 3. Each edit updates both
 * arrays and calls updateSubmitState. Submitting opens a confirmation dialog chosen by the action
 * argument, and confirming fills values[7] and values[8] and hands the array to the host's
 * ItemSelectionListener. The bank and operator choices are saved in SharedPreferences and restored
 * when the view is built or the form is reset.
 */
package net.pridabex.pagomovilsms;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.host.ItemSelectionListener;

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

import androidx.annotation.NonNull;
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
public class PaymentFormFragment12 extends Fragment {

    /**
     * Filled with empty strings in onCreate, so the isEmpty checks throughout never see null.
     */
    private final String[] values = new String[9];
    /**
     * One flag per required field, at the same index as the field in values; updateSubmitState
     * needs all four to be true.
     */
    private final boolean[] valid = new boolean[4];
    private FragmentActivity activity;
    private String action;
    private int mode;
    private BeneficiaryStore repository;
    /**
     * Raw lists of OptionItem, cast at each access; the dialogs use the list positions as indexes.
     */
    private List banks = new ArrayList<>();
    private List phoneOperators = new ArrayList<>();
    /**
     * Blocks a second submit while a confirmation dialog is open. It is cleared by either cancel
     * button, by deliverResult, and by a reset.
     */
    private boolean busy = false;
    private SharedPreferences prefs;
    private ItemSelectionListener listener;
    private TextInputLayout amountLayout;
    private TextInputEditText amountInput;
    private TextInputEditText bankInput;
    private TextInputEditText documentInput;
    private TextInputEditText phoneInput;
    private Button submitButton;
    /**
     * Clicking it resets the form. Any edit or selection shows it, and the reset and view-building
     * paths hide it again as their last step.
     */
    private ShapeableImageView clearButton;

    /**
     * which is a position in banks. After storing the code and showing the name, focus moves to
     * the first field still empty: the document field, then the operator picker. When both are
     * filled, the keyboard is hidden instead.
     */
    private void selectBank(int which) {
        valid[1] = true;
        values[1] = ((OptionItem) banks.get(which)).getCode();
        bankInput.setText(((OptionItem) banks.get(which)).getName());
        clearButton.setVisibility(View.VISIBLE);
        updateSubmitState();
        if (values[2].isEmpty()) {
            documentInput.requestFocus();
        } else if (values[3].isEmpty()) {
            phoneInput.performClick();
        } else {
            AppUtils.hideKeyboard(activity);
        }
    }

    /**
     * An empty code clears the text and marks the bank invalid. A saved code goes through
     * selectBank, which also moves focus and shows the clear button.
     */
    private void restoreBank(String code) {
        if (code.isEmpty()) {
            valid[1] = false;
            values[1] = code;
            bankInput.setText(code);
            updateSubmitState();
        } else {
            selectBank(OptionItem.indexOfCode(banks, code));
        }
    }

    /**
     * A plain AND over the four flags: for example, a valid amount, bank and operator with an
     * invalid document leaves the button disabled.
     */
    private void updateSubmitState() {
        boolean allValid = true;
        for (boolean isValid : valid) {
            allValid = allValid && isValid;
        }
        submitButton.setEnabled(allValid);
    }

    /**
     * Same as selectBank but with no focus move afterwards, because the operator is the last
     * field.
     */
    private void selectPhoneOperator(int which) {
        valid[3] = true;
        values[3] = ((OptionItem) phoneOperators.get(which)).getCode();
        phoneInput.setText(((OptionItem) phoneOperators.get(which)).getName());
        clearButton.setVisibility(View.VISIBLE);
        updateSubmitState();
    }

    private void restorePhoneOperator(String code) {
        if (code.isEmpty()) {
            valid[3] = false;
            values[3] = code;
            phoneInput.setText(code);
            updateSubmitState();
        } else {
            selectPhoneOperator(OptionItem.indexOfCode(phoneOperators, code));
        }
    }

    /**
     * The boolean passed to the host is always false here. busy is cleared afterwards so that
     * another submit is accepted.
     */
    private void deliverResult() {
        if (listener != null) {
            listener.onItemsSelected(values, false);
        }
        busy = false;
    }

    /**
     * code is the index in values, 1 for the bank and 3 for the operator, and it also picks which
     * saved preference to remove. Any other code applies an empty edit. The dialog arguments are
     * not used.
     */
    private void clearSavedSelection(int code, DialogInterface dialog,
                                     int which) {
        final SharedPreferences.Editor e = prefs.edit();
        switch (code) {
            case 1:
                e.remove(getString(2131887431));
                restoreBank("");
                break;
            case 3:
                e.remove(getString(2131887430));
                restorePhoneOperator("");
                break;
        }
        e.apply();
    }

    /**
     * On Next, jumps to the first field still unfilled among bank, document and operator. It
     * always returns true, so the keyboard action is consumed and the default focus move does not
     * happen.
     */
    private boolean onAmountEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (values[1].isEmpty()) {
                bankInput.performClick();
            } else if (values[2].isEmpty()) {
                documentInput.requestFocus();
            } else if (values[3].isEmpty()) {
                phoneInput.performClick();
            } else {
                AppUtils.hideKeyboard(activity);
            }
        }
        return true;
    }

    private void onBankDialogPick(DialogInterface dialog, int which) {
        selectBank(which);
        dialog.dismiss();
    }

    private void onConfirmCancel(DialogInterface dialog, int id) {
        busy = false;
    }

    /**
     * values[7] is formatted from the raw codes in the order bank, operator, document, amount.
     * values[8] is a readable summary built from the names and the formatted amount, and it is
     * stored through insertRegistro before the result is delivered.
     */
    private void onConfirmYes(DialogInterface dialog, int id) {
        values[7] = getString(2131886428,
                values[1], values[3], values[2], values[0]);
        values[8] = getString(2131886444,
                OptionItem.nameForCode(banks, values[1]),
                OptionItem.nameForCode(phoneOperators, values[3]),
                AppUtils.formatParsedAmountFr(values[0], 2, true));
        repository.insertRegistro(values[8]);
        deliverResult();
    }

    private void onConfirmNoCancel(DialogInterface dialog, int id) {
        busy = false;
    }

    /**
     * Builds the same values[7] as onConfirmYes but uses a different template for values[8] and
     * stores nothing in the repository.
     */
    private void onConfirmNo(DialogInterface dialog, int id) {
        values[7] = getString(2131886428,
                values[1], values[3], values[2], values[0]);
        values[8] = getString(2131886443,
                OptionItem.nameForCode(banks, values[1]),
                OptionItem.nameForCode(phoneOperators, values[3]),
                AppUtils.formatParsedAmountFr(values[0], 2, true));
        deliverResult();
    }

    /**
     * When action matches the resource string, a dialog whose confirm button stores a record is
     * shown; otherwise a dialog that only delivers the result is shown. The bank and operator
     * codes are saved as soon as the dialog appears, so they are remembered even when the user
     * cancels.
     */
    private void onSubmitClick(View view) {
        if (!busy) {
            busy = true;
            AppUtils.hideKeyboard(activity);
            if (action.contentEquals(getString(2131887569))) {
                String detailed = getString(2131886430,
                        OptionItem.nameForCode(banks, values[1]),
                        OptionItem.nameForCode(phoneOperators, values[3]),
                        AppUtils.formatParsedAmountFr(values[0], 2, true));
                AppUtils.buildConfirmDialogWithMessage(activity,
                                2131888146, detailed)
                        .setNegativeButton(2131886579,
                                (dialog, which) -> onConfirmCancel(dialog, which))
                        .setPositiveButton(2131888157,
                                (dialog, which) -> onConfirmYes(dialog, which))
                        .show();
            } else {
                String detailed = getString(2131886429,
                        OptionItem.nameForCode(banks, values[1]),
                        OptionItem.nameForCode(phoneOperators, values[3]),
                        AppUtils.formatParsedAmountFr(values[0], 2, true));
                AppUtils.buildConfirmDialogWithMessage(activity,
                                2131886680, detailed)
                        .setNegativeButton(2131886579,
                                (dialog, which) -> onConfirmNoCancel(dialog, which))
                        .setPositiveButton(2131886838,
                                (dialog, which) -> onConfirmNo(dialog, which))
                        .show();
            }
            // store new field selections
            prefs.edit()
                    .putString(getString(2131887431), values[1])
                    .putString(getString(2131887430), values[3])
                    .apply();
        }
    }

    /**
     * Both arrays are reset first, so the restore calls below start from empty codes and false
     * flags.
     */
    private void onResetClick(View view) {

        Arrays.fill(values, "");
        Arrays.fill(valid, false);

        // amount is always blank
        amountInput.setText("");

        // restore bank selection from persistent storage
        restoreBank(prefs.getString(getString(2131887431), ""));

        // document is always blank
        documentInput.setText("");

        // restore receptor selection from persistent storage
        restorePhoneOperator(prefs.getString(getString(2131887430), ""));

        // only enabled on valid input
        updateSubmitState();
        // Cleared here as well, so a reset unblocks submission even while a confirmation was
        // pending.
        busy = false;

        // Hidden last because the text watchers and selectBank make it visible while the fields
        // are being restored.
        clearButton.setVisibility(View.GONE);

        // place focus in amount
        amountInput.requestFocus();
    }

    private void onBankDialogChoice(DialogInterface dialog, int which) {
        selectBank(which);
        dialog.dismiss();
    }

    /**
     * With no bank chosen, a plain list is shown. Otherwise a single-choice list is shown with the
     * current code checked. Both handlers select the bank and dismiss the dialog.
     */
    private void onBankClick(View view) {
        AppUtils.hideKeyboard(activity);
        final MaterialAlertDialogBuilder bankDialog = AppUtils.buildDialogFromRes(activity, 2131888002);
        if (values[1].isEmpty()) {
            bankDialog.setItems(OptionItem.namesOf(banks),
                    (dialog, which) -> onBankDialogPick(dialog, which));
        } else {
            bankDialog.setSingleChoiceItems(OptionItem.namesOf(banks),
                    OptionItem.indexOfCode(banks, values[1]),
                    (dialog, which) -> onBankDialogChoice(dialog, which));
        }
        bankDialog.show();
    }

    /**
     * The clear dialog is offered only when the stored code passes validateField. Returning true
     * consumes the long press, so the normal click picker does not open as well.
     */
    private boolean onBankLongClick(View view) {
        if (AppUtils.validateField(getString(2131887600), values[1])) {
            showClearDialog(1);
        }
        return true;
    }

    /**
     * On Next, opens the operator picker if no operator is chosen yet, otherwise hides the
     * keyboard; it always consumes the action.
     */
    private boolean onDocumentEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (values[3].isEmpty()) {
                phoneInput.performClick();
            } else {
                AppUtils.hideKeyboard(activity);
            }
        }
        return true;
    }

    private void onPhoneDialogPick(DialogInterface dialog, int which) {
        selectPhoneOperator(which);
        dialog.dismiss();
    }

    private void onPhoneDialogChoice(DialogInterface dialog, int which) {
        selectPhoneOperator(which);
        dialog.dismiss();
    }

    /**
     * Works the same way as onBankClick, but for the operator list and values[3].
     */
    private void onPhoneClick(View view) {
        AppUtils.hideKeyboard(activity);
        final MaterialAlertDialogBuilder phoneDialog = AppUtils.buildDialogFromRes(activity, 2131887997);
        if (values[3].isEmpty()) {
            phoneDialog.setItems(OptionItem.namesOf(phoneOperators),
                    (dialog, which) -> onPhoneDialogPick(dialog, which));
        } else {
            phoneDialog.setSingleChoiceItems(OptionItem.namesOf(phoneOperators), OptionItem.indexOfCode(phoneOperators, values[3]),
                    (dialog, which) -> onPhoneDialogChoice(dialog, which));
        }
        phoneDialog.show();
    }

    private boolean onPhoneLongClick(View view) {
        if (AppUtils.validateField(getString(2131887600), values[3])) {
            showClearDialog(3);
        }
        return true;
    }

    /**
     * code is passed unchanged to clearSavedSelection; the negative button has no listener, so it
     * only closes the dialog.
     */
    private void showClearDialog(int code) {
        AppUtils.buildConfirmDialog(activity,
                        2131886680,
                        2131886655)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131888024,
                        (dialog, which) -> clearSavedSelection(code, dialog, which))
                .show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Fails at once when the host does not implement ItemSelectionListener.
        if (!(context instanceof ItemSelectionListener))
            throw new RuntimeException(getString(2131886777, context.toString()));

        this.listener = (ItemSelectionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        setHasOptionsMenu(true);

        // Must run before onCreateView, because the restore calls and the watchers there read and
        // write both arrays.
        Arrays.fill(values, "");
        Arrays.fill(valid, false);

        if (getArguments() != null) {
            mode = getArguments().getInt(getString(2131887473));
            action = getArguments().getString(getString(2131887582));
        }

        // The bank and operator options come from the same store, each selected by its own
        // category string.
        repository = new BeneficiaryStore(activity);
        banks = repository.getInstrumentosBfc(getString(2131888072));
        phoneOperators = repository.getInstrumentosBfc(getString(2131886560));

        prefs = activity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);

        FirebaseCrashlytics.getInstance().setUserId(
                Objects.requireNonNull(prefs.getString(getString(2131887459),
                        getString(2131886238))));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.findItem(R.id.menu_profile).setVisible(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(2131493014, container, false);

        amountLayout = view.findViewById(R.id.amountLayout);
        amountInput = view.findViewById(R.id.amountInput);
        bankInput = view.findViewById(R.id.bankInput);
        documentInput = view.findViewById(R.id.documentInput);
        phoneInput = view.findViewById(R.id.phoneInput);
        submitButton = view.findViewById(R.id.submitButton);
        clearButton = view.findViewById(R.id.clearButton);

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Trimmed text is parsed only when validateField accepts it, otherwise the amount
                // is 0. The field is valid only when the amount is above 0: "1500" gives 1500,
                // marks it valid and puts the formatDecimalFr form of 1500 in the hint. "0", or
                // text that is rejected, stores "0" and shows the plain hint.
                String intermediate = s.toString().trim();
                long amount = AppUtils.validateField(getString(2131887515),
                        intermediate)
                        ? Long.parseLong(intermediate) : 0L;

                valid[0] = amount > 0L;
                values[0] = Long.toString(amount);
                clearButton.setVisibility(View.VISIBLE);

                if (valid[0]) {
                    amountLayout.setHint(getString(2131887165,
                            AppUtils.formatDecimalFr(amount, 2, true)));
                } else {
                    amountLayout.setHint(2131887164);
                }

                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        amountInput.setOnEditorActionListener(
                (v, actionId, event) -> onAmountEditorAction(v, actionId, event));

        bankInput.setOnClickListener(this::onBankClick);
        bankInput.setOnLongClickListener(this::onBankLongClick);

        documentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Stored trimmed, and valid only when isNumericOfLength accepts it with the length
                // argument 3.
                values[2] = s.toString().trim();
                valid[2] = AppUtils.isNumericOfLength(values[2], 3);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        documentInput.setOnEditorActionListener(
                (v, actionId, event) -> onDocumentEditorAction(v, actionId, event));

        phoneInput.setOnClickListener(this::onPhoneClick);
        phoneInput.setOnLongClickListener(this::onPhoneLongClick);

        submitButton.setOnClickListener(this::onSubmitClick);
        clearButton.setOnClickListener(this::onResetClick);

        // amount is always blank
        amountInput.setText("");

        // restore bank selection from persistent storage
        restoreBank(prefs.getString(getString(2131887431), ""));

        // document is always blank
        documentInput.setText("");

        // restore receptor selection from persistent storage
        restorePhoneOperator(prefs.getString(getString(2131887430), ""));

        // only enabled on valid input
        updateSubmitState();

        // place focus in amount
        amountInput.requestFocus();
        // Hidden after the restores because selectBank, selectPhoneOperator and the watchers all
        // make it visible.
        clearButton.setVisibility(View.GONE);

        return view;
    }
}
