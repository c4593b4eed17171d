/*
 * Collects an amount and two option codes on a form, then hands them to the host activity as an
 * SMS text and a log line once a confirmation dialog is accepted. The amount watcher and the two
 * pickers write into the shared values and valid arrays, and each change recomputes whether the
 * submit button is enabled. Choosing from the first list rebuilds the second list without the
 * entry at the same position, clears the second choice and opens its picker. Submit and reset each
 * open a confirm dialog guarded by the busy flag, and confirming fills the message slots and calls
 * notifyListener.
 */
package net.pridabex.pagomovilsms;

import app.host.SelectionResetListener;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SuppressLint("InflateParams")
public class PagoMovilFormFragment extends Fragment {

    /**
     * Form values:
     * [
     * 0: amount
     * 1: code of the first option
     * 2: code of the second option
     * 3: unused
     * 4: SMS text
     * 5: log message
     * ]
     */
    private final String[] values = new String[5 + 1];
    /**
     * Slot 0 is true when the amount is above zero, slot 1 when a first option is chosen, slot 2
     * when a second option is chosen.
     */
    private final boolean[] valid = new boolean[2 + 1];
    /**
     * Filled once in onCreate with three entries whose codes come from the PREF_FIRST_DIGITS,
     * PREF_SECOND_DIGITS and PREF_THIRD_DIGITS preferences, in that order.
     */
    private final List firstOptions = new ArrayList<>();
    SharedPreferences prefs;
    private SelectionResetListener listener;
    private TextInputEditText firstField;
    private int argValue;
    /**
     * Compared with REQUEST_DEBIT_TYPE to pick the dialog texts and to decide whether the log line
     * is also stored through messenger.
     */
    private String requestType;
    private BeneficiaryStore messenger;
    private TextInputLayout amountLayout;
    private TextInputEditText secondField;
    private Button submitButton;
    /**
     * True while a confirm dialog is pending, so repeated taps open no second dialog; cleared by
     * Cancel or by notifyListener.
     */
    private boolean busy = false;
    /**
     * Same three entries as firstOptions minus the one at the chosen first index, so picker
     * indexes refer to this shortened list.
     */
    private final List secondOptions = new ArrayList<>();
    /**
     * Passed to the listener: false from the submit path, true from the reset path.
     */
    private boolean submitRequested = false;
    private FragmentActivity activity;

    /**
     * All three flags must hold; for example a valid amount and a first choice with no second
     * choice leave the button disabled.
     */
    private void updateSubmitEnabled() {
        boolean canSubmit = true;
        for (int i = 0; i < 3; i++) {
            canSubmit = canSubmit && valid[i];
        }
        submitButton.setEnabled(canSubmit);
    }

    /**
     * An empty code clears the field, and for the first field it recurses to clear the second
     * field as well; a non-empty code is turned into a list index by indexOfCode and handed to
     * selectOption.
     */
    private void applyInput(String code, boolean isPhone) {
        if (isPhone) {
            if (code.isEmpty()) {
                values[1] = code;
                firstField.setText(code);
                applyInput(code, false);

            } else {
                selectOption(OptionItem.indexOfCode(firstOptions, code), true);
            }

        } else {
            if (code.isEmpty()) {
                values[2] = code;
                // Marking the second choice invalid makes the next updateSubmitEnabled call
                // disable the button.
                valid[2] = false;
                secondField.setText(code);

            } else {
                selectOption(OptionItem.indexOfCode(secondOptions, code), false);
            }
        }
    }

    /**
     * @param isPhone if true, fills the first field from the first option list;
     *                if false, fills the second field from the second option list.
     */
    private void selectOption(int index, boolean isPhone) {
        // The index must point into the list that the matching picker showed: firstOptions for the
        // first field, the shortened secondOptions for the second.
        if (isPhone) {
            valid[1] = true;
            values[1] = ((OptionItem) firstOptions.get(index)).getCode();
            firstField.setText(((OptionItem) firstOptions.get(index)).getName());
            //re-initialize the "digits" options and disable the matching one.
            reloadSecondOptions();
            // Removing the same index works because both lists are built from the same preferences
            // in the same order; choosing index 2 leaves the second list with the first two
            // entries at indexes 0 and 1.
            secondOptions.remove(index);
            // The old second choice is cleared because its position may now name a different entry
            // or no longer exist.
            applyInput("", false);
            // Opens the second picker at once, so the user chooses the second option right after
            // the first.
            secondField.performClick();

        } else {
            valid[2] = true;
            values[2] = ((OptionItem) secondOptions.get(index)).getCode();
            secondField.setText(((OptionItem) secondOptions.get(index)).getName());
        }
        // Runs after the second field was cleared, so a new first choice always leaves the button
        // disabled until a second choice is made.
        updateSubmitEnabled();
    }

    /**
     * Rebuilt from the preferences each time because selectOption removes one entry after every
     * first choice.
     */
    private void reloadSecondOptions() {
        secondOptions.clear();
        secondOptions.add(new OptionItem(prefs.getString(getString(R.string.PREF_FIRST_DIGITS), getString(R.string.PREF_FIRST_DIGITS_DEFAULT)), getString(R.string.PAYMENT_OPTION_DIGITS_MOBILE)));
        secondOptions.add(new OptionItem(prefs.getString(getString(R.string.PREF_SECOND_DIGITS), getString(R.string.PREF_SECOND_DIGITS_DEFAULT)), getString(R.string.PAYMENT_OPTION_DIGITS_PHONE)));
        secondOptions.add(new OptionItem(prefs.getString(getString(R.string.PREF_THIRD_DIGITS), getString(R.string.PREF_THIRD_DIGITS_DEFAULT)), getString(R.string.PAYMENT_OPTION_DIGITS_CUENTA_DEBITO)));
    }

    private void showFirstOptions(View view) {
        AppUtils.hideKeyboard(activity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(activity, R.string.PAYMENT_OPTIONS);
        //Phone options.
        if (values[1].isEmpty()) {
            // With nothing chosen, a plain list is shown; otherwise a single-choice list with the
            // stored code's entry checked, found by indexOfCode. Either way a tap selects and
            // dismisses.
            builder.setItems(OptionItem.namesOf(firstOptions), (dialog, which) -> {
                selectOption(which, true);
                dialog.dismiss();
            });
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(firstOptions), OptionItem.indexOfCode(firstOptions, values[1]), (dialog, which) -> {
                selectOption(which, true);
                dialog.dismiss();
            });
        }
        builder.show();
    }

    private void showSecondPicker(View view) {
        AppUtils.hideKeyboard(activity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(activity, R.string.PAYMENT_OPTIONS_DIGITS);
        // Same two cases as the first picker, but over the shortened second list.
        if (values[2].isEmpty()) {
            builder.setItems(OptionItem.namesOf(secondOptions), (dialog, which) -> {
                selectOption(which, false);
                dialog.dismiss();
            });
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(secondOptions), OptionItem.indexOfCode(secondOptions, values[2]), (dialog, which) -> {
                selectOption(which, false);
                dialog.dismiss();
            });
        }
        builder.show();
    }

    /**
     * The editor action on the amount field opens the picker of the first missing choice, else
     * hides the keyboard; returning true consumes the action.
     */
    private boolean handleEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (values[1].isEmpty()) {
            firstField.performClick();

        } else if (values[2].isEmpty()) {
            secondField.performClick();

        } else {
            AppUtils.hideKeyboard(activity);
        }
        return true;
    }

    private void showConfirmation(View view) {
        // Marks this as a submit, not a reset, before the busy check so the flag matches the
        // dialog that ends up calling notifyListener.
        submitRequested = false;
        if (!busy) {
            busy = true;
            AppUtils.hideKeyboard(activity);
            // The debit type uses its own title and texts and also stores the log line through
            // messenger; the other type only passes it on.
            if (requestType.contentEquals(getString(R.string.REQUEST_DEBIT_TYPE))) {
                String sendingText = getString(R.string.CONFIRMING_BODY_TEXT_DEBIT_ACCOUNT, OptionItem.nameForCode(firstOptions, values[1]), OptionItem.nameForCode(secondOptions, values[2]), AppUtils.formatParsedAmountFr(values[0], 2, true));
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.DIALOG_TITLE_DEBIT_ACCOUNT, sendingText).setNegativeButton(R.string.CANCEL_BUTTON_TITLE, (dialog, which) -> busy = false).setPositiveButton(R.string.CONFIRM_BUTTON_TITLE_DEBIT_ACCOUNT, (dialog, which) -> {
                    // The SMS text uses the raw codes and the plain amount string, while the
                    // dialog and log texts use option names and the formatted amount.
                    values[4] = getString(R.string.SMS_BODY_TEXT, values[1], values[2], values[0]);
                    values[5] = getString(R.string.LOG_BODY_TEXT_DEBIT_ACCOUNT, OptionItem.nameForCode(firstOptions, values[1]), OptionItem.nameForCode(secondOptions, values[2]), AppUtils.formatParsedAmountFr(values[0], 2, true));
                    messenger.insertRegistro(values[5]);
                    notifyListener();
                }).show();

            } else {
                String sendingText = getString(R.string.CONFIRMING_BODY_TEXT_DEFAULT, OptionItem.nameForCode(firstOptions, values[1]), OptionItem.nameForCode(secondOptions, values[2]), AppUtils.formatParsedAmountFr(values[0], 2, true));
                // Cancel only releases the busy flag; the form values stay as they are.
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.DIALOG_TITLE_DEFAULT, sendingText).setNegativeButton(R.string.CANCEL_BUTTON_TITLE, (dialog, which) -> busy = false).setPositiveButton(R.string.CONFIRM_BUTTON_TITLE_DEFAULT, (dialog, which) -> {
                    values[4] = getString(R.string.SMS_BODY_TEXT, values[1], values[2], values[0]);
                    values[5] = getString(R.string.LOG_BODY_TEXT_DEFAULT, OptionItem.nameForCode(firstOptions, values[1]), OptionItem.nameForCode(secondOptions, values[2]), AppUtils.formatParsedAmountFr(values[0], 2, true));
                    notifyListener();

                }).show();
            }
        }
    }

    private void showBusyPrompt(View view) {
        // Marks the request as a reset so the listener can tell it apart from a submit.
        submitRequested = true;
        if (!busy) {
            busy = true;
            AppUtils.hideKeyboard(activity);
            if (requestType.contentEquals(getString(R.string.REQUEST_DEBIT_TYPE))) {
                AppUtils.buildConfirmDialog(activity, R.string.DIALOG_TITLE_DEBIT_ACCOUNT, R.string.RESET_BODY_TEXT_DEBIT_ACCOUNT).setNegativeButton(R.string.CANCEL_BUTTON_TITLE, (dialog, which) -> busy = false).setPositiveButton(R.string.CONFIRM_BUTTON_TITLE_DEBIT_ACCOUNT, (dialog, which) -> {
                    // The reset texts are fixed strings and use none of the form values, so reset
                    // works even when submit is disabled.
                    values[4] = getString(R.string.RESET_SMS);
                    values[5] = getString(R.string.RESET_BODY_LOG_DEBIT_ACCOUNT);
                    messenger.insertRegistro(values[5]);
                    notifyListener();

                }).show();

            } else {
                AppUtils.buildConfirmDialog(activity, R.string.DIALOG_TITLE_DEFAULT, R.string.RESET_BODY_TEXT_DEFAULT).setNegativeButton(R.string.CANCEL_BUTTON_TITLE, (dialog, which) -> busy = false).setPositiveButton(R.string.CONFIRM_BUTTON_TITLE_DEFAULT, (dialog, which) -> {
                    values[4] = getString(R.string.RESET_SMS);
                    values[5] = getString(R.string.RESET_BODY_LOG_DEFAULT);
                    notifyListener();

                }).show();
            }
        }
    }

    /**
     * Without an attached listener the values are built but go nowhere; busy is cleared in either
     * case so the buttons work again.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onItemsSelected(values, submitRequested);
        }
        busy = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement SelectionResetListener; any other context fails at once
        // with a RuntimeException whose message comes from FRAGMENT_EXCEPTION.
        if (context instanceof SelectionResetListener) {
            listener = (SelectionResetListener) context;

        } else {
            throw new RuntimeException(getString(R.string.FRAGMENT_EXCEPTION, context.toString()));
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Empty strings let the pickers and handleEditorAction call isEmpty before any input.
        Arrays.fill(values, "");
        Arrays.fill(valid, false);
        // Without arguments requestType stays null and argValue stays 0.
        if (getArguments() != null) {
            argValue = getArguments().getInt(getString(R.string.ARG_NAME));
            requestType = getArguments().getString(getString(R.string.REQUEST_TYPE_EXTRA));
        }
        messenger = new BeneficiaryStore(activity);
        prefs = activity.getSharedPreferences(getString(R.string.PREFERENCES_FILE), Context.MODE_PRIVATE);

        firstOptions.add(new OptionItem(prefs.getString(getString(R.string.PREF_FIRST_DIGITS), getString(R.string.PREF_FIRST_DIGITS_DEFAULT)), getString(R.string.PAYMENT_OPTION_DIGITS_MOBILE)));
        firstOptions.add(new OptionItem(prefs.getString(getString(R.string.PREF_SECOND_DIGITS), getString(R.string.PREF_SECOND_DIGITS_DEFAULT)), getString(R.string.PAYMENT_OPTION_DIGITS_PHONE)));
        firstOptions.add(new OptionItem(prefs.getString(getString(R.string.PREF_THIRD_DIGITS), getString(R.string.PREF_THIRD_DIGITS_DEFAULT)), getString(R.string.PAYMENT_OPTION_DIGITS_CUENTA_DEBITO)));
        // Built here so both lists start with the same three entries before any view exists.
        reloadSecondOptions();

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        String fullName = prefs.getString(getString(R.string.PREF_FULL_NAME), getString(R.string.PREF_FULL_NAME_DEFAULT));
        // Stops with a NullPointerException if the name lookup yields null, before it reaches
        // setUserId.
        Objects.requireNonNull(fullName);
        crashlytics.setUserId(fullName);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first_screen, container, false);

        amountLayout = view.findViewById(R.id.PM_Amount_Layout);
        TextInputEditText amountField = view.findViewById(R.id.PM_Amount_Field);
        firstField = view.findViewById(R.id.PM_FirstOption_Field);
        secondField = view.findViewById(R.id.PM_SecondOption_Field);
        submitButton = view.findViewById(R.id.PM_Submit);

        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that fails validation counts as 0; typing 1500 stores "1500" and marks the
                // amount valid, while clearing the field stores "0" and marks it invalid.
                String text = s.toString().trim();
                long value = 0;
                if (AppUtils.validateField(getString(R.string.PREF_AMOUNT_VALIDATION_TYPE), text)) {
                    value = Long.parseLong(text);
                }
                valid[0] = value > 0;
                values[0] = Long.toString(value);

                if (valid[0]) {
                    // The hint shows the formatted amount only while it is valid and otherwise
                    // falls back to the plain label.
                    amountLayout.setHint(getString(R.string.PREF_AMOUNT_LABEL_TWO, AppUtils.formatDecimalFr(value, 2, true)));

                } else {
                    amountLayout.setHint(R.string.PREF_AMOUNT_LABEL_ONE);
                }
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        amountField.setOnEditorActionListener((textView, actionId, event) -> handleEditorAction(textView, actionId, event));

        firstField.setOnClickListener(v -> {
            showFirstOptions(v);
        });

        // Returning true consumes the long press, so no other long-click handling runs on this
        // field.
        firstField.setOnLongClickListener(v -> {
            //Silently ignore.
            return true;
        });

        secondField.setOnClickListener(v -> {
            showSecondPicker(v);
        });

        // Returning true consumes the long press here as well.
        secondField.setOnLongClickListener(v -> {
            return true;
        });

        // Reset is always clickable and asks for confirmation before sending the reset texts.
        view.findViewById(R.id.PM_Reset).setOnClickListener(v -> {
            showBusyPrompt(v);
        });

        // Reachable only while updateSubmitEnabled has left the button enabled.
        submitButton.setOnClickListener(v -> {
            showConfirmation(v);
        });

        return view;
    }

}
