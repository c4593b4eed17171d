/*
 * Runs a payment form with an amount field, a field picked from a dialog list and a second field
 * filled in automatically. Everything entered lives in the shared values and filled arrays, and
 * the send button is enabled only while every filled flag is true. Sending opens a confirmation
 * dialog whose text and handler depend on actionType. Confirming writes values[7] and values[8]
 * and hands the values array to the host activity, which onAttach requires to implement
 * ItemSelectionListener. The options list must be loaded in onCreate before the dialog can use it.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

@SuppressLint("InflateParams")
public class PaymentFormFragment10 extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    private ItemSelectionListener listener;
    private TextInputEditText amountInput;
    private TextInputLayout amountLayout;
    private TextInputEditText bankInput;
    private TextInputEditText phoneInput;
    private ShapeableImageView receiptImage;
    /**
     * Slot 0 holds the amount as Double.toString, 1 and 2 the chosen option's code and name, 3 and
     * 4 the other option's code and name, and 7 and 8 the texts built on confirmation.
     */
    private final String[] values = new String[9];
    /**
     * One flag per required input: a positive amount, a chosen option and the filled second field.
     */
    private final boolean [] filled = new boolean[3];
    private List<OptionItem> options = new ArrayList<>();
    private androidx.fragment.app.FragmentActivity activity;
    private BeneficiaryStore receiptStore;
    private int formType;
    private String actionType;
    private Button sendButton;
    /**
     * Set when sending starts and cleared by each cancel, confirm or reset, so taps while a dialog
     * is open do nothing.
     */
    private boolean busy = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        activity = getActivity();
        setHasOptionsMenu(true);
        // A new String array holds nulls, so this fill is what lets the isEmpty checks on
        // values[1] run without throwing.
        Arrays.fill(values, "");
        Arrays.fill(filled, false);

        if (getArguments() != null) {
            formType = getArguments().getInt(getString(2131887473));
            actionType = getArguments().getString(getString(2131887582));
        }

        receiptStore = new BeneficiaryStore(activity);
        // applyOption and showOptionsDialog index into this list, so it must be filled before the
        // dialog opens.
        options = OptionItem.loadEntries(activity, 2130903045, 2130903052);

        // Pass the stored preference value to Crashlytics
        SharedPreferences preferences =
                activity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        // The stored value, or the given default when nothing is stored, becomes the Crashlytics
        // user id.
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(
                Objects.requireNonNull(preferences.getString(getString(2131887459), getString(2131886238))));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View fragmentView = inflater.inflate(2131492997, container, false);

        amountLayout = fragmentView.findViewById(2131297028);
        amountInput = fragmentView.findViewById(2131296964);
        bankInput = fragmentView.findViewById(2131296952);
        phoneInput = fragmentView.findViewById(2131296951);
        sendButton = fragmentView.findViewById(2131296343);
        receiptImage = fragmentView.findViewById(2131296657);

        amountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSf, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSf, int start, int before, int count) {
                double amount;
                // Commas become dots, so typing "12,5" is handled as "12.5".
                String textInput = charSf.toString().trim().replace(",", ".");

                if (!textInput.isEmpty()) {
                    // A lone "." is rewritten to "0." with the caret at position 2; the local copy
                    // is updated too, so this pass continues with "0.".
                    if (textInput.startsWith(".") && textInput.length() == 1) {
                        amountInput.setText("0.");
                        amountInput.setSelection(2);
                        textInput = "0.";
                    }
                }

                // Only text that validateField accepts is parsed, and anything else counts as 0.
                // For example "12.5" gives values[0] "12.5" and filled[0] true, while "" gives
                // "0.0" and false.
                if (AppUtils.validateField(getString(2131887499), textInput)) {
                    amount = Double.parseDouble(textInput);
                } else {
                    amount = 0;
                }

                filled[0] = amount > 0;
                values[0] = Double.toString(amount);

                if (filled[0]) {
                    int decimals = 2;
                    // The hint echoes the amount formatted to two decimals; with no positive
                    // amount it falls back to the plain hint.
                    amountLayout.setHint(getString(2131887167,
                                AppUtils.formatDecimalFr(amount, decimals, true)));
                } else {
                    amountLayout.setHint(2131887166);
                }

                // Shown after any edit, even one that leaves the amount at zero.
                receiptImage.setVisibility(View.VISIBLE);
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Next opens the option dialog while no option has been chosen, and otherwise only hides
        // the keyboard. Returning true consumes every editor action, so focus never moves on by
        // default.
        amountInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (values[1].isEmpty()) {
                    bankInput.performClick();
                } else {
                    AppUtils.hideKeyboard(activity);
                }
            }
            return true;
        });

        bankInput.setOnClickListener(this::showOptionsDialog);
        // Long presses on the two option fields are consumed and do nothing.
        bankInput.setOnLongClickListener(v -> true);
        phoneInput.setOnLongClickListener(v -> true);
        sendButton.setOnClickListener(this::sendData);
        // Tapping the image clears the whole form.
        receiptImage.setOnClickListener(this::resetForm);

        amountInput.requestFocus();
        // Hidden until the form has input
        receiptImage.setVisibility(View.GONE);

        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
            MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menu.findItem(2131296553).setVisible(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement ItemSelectionListener throws instead of
        // continuing.
        if (context instanceof ItemSelectionListener) {
            listener = (ItemSelectionListener) context;
            return;
        }
        throw new RuntimeException(getString(2131886777, context.toString()));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void showOptionsDialog(View view) {
        AppUtils.hideKeyboard(activity);

        MaterialAlertDialogBuilder dialogBuilder = AppUtils.buildDialogFromRes(activity, 2131887999);

        // The first time, tapping a plain list entry picks it. Later, a single-choice list
        // preselects the entry whose code matches values[1].
        if (values[1].isEmpty()) {
            dialogBuilder.setItems(OptionItem.namesOf(options), this::onFirstOptionChosen);
        } else {
            dialogBuilder.setSingleChoiceItems(OptionItem.namesOf(options),
                    OptionItem.indexOfCode(options, values[1]), this::onSecondOptionChosen);
        }

        dialogBuilder.show();
    }

    private void onSecondOptionChosen(DialogInterface dialog, int which) {
        applyOption(which);
        dialog.dismiss();
    }

    private void onFirstOptionChosen(DialogInterface dialog, int which) {
        applyOption(which);
        dialog.dismiss();
    }

    private void applyOption(int index) {
        filled[1] = true;
        values[1] = options.get(index).getCode();
        values[2] = options.get(index).getName();
        bankInput.setText(options.get(index).getName());

        // The second field takes the other of the first two options
        int otherIndex = (index == 0) ? 1 : 0;

        filled[2] = true;
        values[3] = options.get(otherIndex).getCode();
        values[4] = options.get(otherIndex).getName();
        phoneInput.setText(options.get(otherIndex).getName());

        receiptImage.setVisibility(View.VISIBLE);
        updateSendButton();
    }

    private void updateSendButton() {
        boolean enabled = true;

        // All flags are ANDed, so an empty form leaves the button disabled.
        for (int i = 0; i < filled.length; i++) {
            enabled &= filled[i];
        }

        sendButton.setEnabled(enabled);
    }

    private void sendData(View view) {
        if (!busy) {
            // Disable double clicks
            busy = true;
            AppUtils.hideKeyboard(activity);

            String messageFormat;

            // The actionType match picks the message resource, the dialog title and the confirm
            // handler. Both messages use the two names and the amount formatted to two decimals.
            if (actionType.contentEquals(getString(2131887569))) {
                // Collect receipt data
                messageFormat = getString(2131886277, values[2],
                        values[4],
                        AppUtils.formatParsedAmountFr(values[0], 2, true));

                // Ask for confirmation
                AppUtils.buildConfirmDialogWithMessage(
                                activity, 2131888146, messageFormat)
                        .setNegativeButton(2131886579, this::onCancelSend)
                        .setPositiveButton(2131888157, this::onConfirmSendWithSms).show();
            } else {
                // Collect receipt data
                messageFormat = getString(2131886276, values[2],
                        values[4],
                        AppUtils.formatParsedAmountFr(values[0], 2, true));

                // Ask for confirmation
                AppUtils.buildConfirmDialogWithMessage(
                                activity, 2131886680, messageFormat)
                        .setNegativeButton(2131886579, this::onCancelTransfer)
                        .setPositiveButton(2131886838, this::onConfirmSendPlain).show();
            }
        }
    }

    /**
     * Cancelling only clears busy and keeps every entered value, so the user can send again.
     */
    private void onCancelSend(DialogInterface dialog, int which) {
        busy = false;
    }

    private void onConfirmSendWithSms(DialogInterface dialog, int which) {
        // values[7] combines the chosen code, the amount formatted with the flag false and the
        // other code. values[8] combines the lower-cased names and the amount formatted with the
        // flag true.
        values[7] = getString(2131886294, values[1],
                AppUtils.formatParsedAmountFr(values[0], 2, false), values[3]);

        values[8] = getString(2131886288, values[2].toLowerCase(Locale.getDefault()),
                values[4].toLowerCase(Locale.getDefault()),
                AppUtils.formatParsedAmountFr(values[0], 2, true));

        // Of the two confirm paths, only this one inserts values[8] into receiptStore before
        // notifying the host.
        receiptStore.insertRegistro(values[8]);

        clearPendingState();
    }

    private void onCancelTransfer(DialogInterface dialog, int which) {
        busy = false;
    }

    private void onConfirmSendPlain(DialogInterface dialog, int which) {
        values[7] = getString(2131886294, values[1],
                AppUtils.formatParsedAmountFr(values[0], 2, false), values[3]);

        // Same as the other confirm path except for the message resource, and nothing is stored.
        values[8] = getString(2131886287, values[2].toLowerCase(Locale.getDefault()),
                values[4].toLowerCase(Locale.getDefault()),
                AppUtils.formatParsedAmountFr(values[0], 2, true));

        clearPendingState();
    }

    private void clearPendingState() {
        // The listener is cleared in onDetach, so a late confirmation skips the call but still resets
        // busy.
        if (listener != null) {
            // The host gets the fragment's own values array, with false as the second argument.
            listener.onItemsSelected(values, false);
        }

        busy = false;
    }

    private void resetForm(View view) {
        // Clearing amountInput fires the text watcher, which writes "0.0" into values[0] and shows
        // the image again. That is why the image is hidden last, after the field has been cleared.
        Arrays.fill(values, "");
        Arrays.fill(filled, false);

        amountInput.setText("");
        bankInput.setText("");
        phoneInput.setText("");
        updateSendButton();
        busy = false;
        receiptImage.setVisibility(View.GONE);
        amountInput.requestFocus();
    }
}
