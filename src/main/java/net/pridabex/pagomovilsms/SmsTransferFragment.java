/*
 * Collects a bank, a phone number and an amount for an SMS payment, keeping the form state in a
 * shared values array and three validity flags. The bank picker, the phone watcher and the amount
 * watcher write into them, and updateSubmitEnabled enables submit only when all three flags are
 * true. onCreateView restores the last bank and phone from the preferences opened in onCreate, but
 * the amount always starts empty. Submitting shows a confirm dialog chosen by the recipient code
 * from the arguments. A positive answer formats the amount into the texts at indexes 9 and 10 and
 * hands the array to the ItemSelectionListener host.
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
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
public class SmsTransferFragment extends Fragment {
    /**
     * Read from the arguments in onCreate; onSubmitClick calls contentEquals on it, so the
     * arguments are expected to carry the recipient key.
     */
    private String recipientCode;

    private FragmentActivity hostActivity;
    /**
     * Nulled in onDetach, so a dialog answered after detaching delivers nothing.
     */
    private ItemSelectionListener resultCallback;

    private int position;
    /**
     * Receives values[10], but only in the CA confirm branch.
     */
    private BeneficiaryStore sender;

    private SharedPreferences prefs;

    // Bank picker entries, loaded from array resources when the fragment is created.
    private List banks = new ArrayList<>();

    /**
     * Set by the first submit click so a second click cannot open another dialog; cleared by a
     * negative button, by finishWithResult or by onClearClicked.
     */
    private boolean sending = false;

    /**
     * Index 0 holds the bank code, 1 the trimmed phone, 2 the amount as Double.toString text, and
     * 9 and 10 the composed texts; other slots stay empty strings.
     */
    private final String[] values = new String[11];
    /**
     * Bank, phone and amount validity, in that order.
     */
    private final boolean[] validFlags = new boolean[3];

    private TextInputEditText bankField, phoneField, amountField;
    private TextInputLayout bankLayout, amountLayout;
    private Button submitButton;
    private ShapeableImageView clearButton;

    /**
     * Passes the array itself, so the host reads the texts just written to indexes 9 and 10.
     */
    private void finishWithResult() {
        if (resultCallback != null) resultCallback.onItemsSelected(values, false);
        sending = false;
    }

    /**
     * Emptying the field runs the phone watcher, which resets values[1] and its flag.
     */
    private void clearSavedPhone(@Nullable DialogInterface dialogInterface, int ignoredWhich) {
        prefs.edit().remove(getString(R.string.fixturePhone)).apply();
        phoneField.setText("");
    }

    private void onBankPicked(DialogInterface dialogInterface, int position) {
        selectBank(position);
        dialogInterface.dismiss();
    }

    private void showBankPicker(View view) {
        AppUtils.hideKeyboard(hostActivity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, R.string.bank);
        // Preselects the row whose code matches the current bank.
        builder.setSingleChoiceItems(OptionItem.namesOf(banks), OptionItem.indexOfCode(banks, values[0]), this::onBankPicked);
        builder.show();
    }

    private static boolean consumeBankLongClick(View ignoredView) {
        return true;
    }

    /**
     * Only a number that passes validation under the phone key offers to forget it; the press is
     * consumed either way.
     */
    private boolean onPhoneLongClick(View ignoredView) {
        if (AppUtils.validateField(getString(R.string.phone), values[1])) showClearConfirm();
        return true;
    }

    /**
     * Returning true swallows the long press on the amount field.
     */
    private static boolean consumeAmountLongClick(View ignoredView) {
        return true;
    }

    private void onSendConfirmCancel(@Nullable DialogInterface dialogInterface, int ignoredWhich) {
        sending = false;
    }

    /**
     * The amount in values[2] is formatted with two decimals twice: with false for values[9] and
     * with true for values[10]. Only this branch saves values[10] to the store.
     */
    private void onSendConfirmed(@Nullable DialogInterface dialogInterface, int ignoredWhich) {
        values[9] = getString(R.string.vzlaSmsPattern, values[0], values[1], AppUtils.formatParsedAmountFr(values[2], 2, false));
        values[10] = getString(R.string.smsPagoOrderPattern, AppUtils.formatParsedAmountFr(values[2], 2, true), values[0], values[1]);

        sender.insertRegistro(values[10]);
        finishWithResult();
    }

    private void onSendWarningCancel(@Nullable DialogInterface dialogInterface, int ignoredWhich) {
        sending = false;
    }

    /**
     * Uses a different pattern for values[10] than the CA branch, and skips the store.
     */
    private void onSendWarningConfirmed(@Nullable DialogInterface dialogInterface, int ignoredWhich) {
        values[9] = getString(R.string.vzlaSmsPattern, values[0], values[1], AppUtils.formatParsedAmountFr(values[2], 2, false));
        values[10] = getString(R.string.smsPagoPattern, AppUtils.formatParsedAmountFr(values[2], 2, true), values[0], values[1]);
        finishWithResult();
    }

    /**
     * Both dialog messages show the bank, the phone and the formatted amount. The bank and phone,
     * but not the amount, are saved to preferences as soon as the dialog opens, whatever the
     * answer.
     */
    private void onSubmitClick(View ignoredView) {
        if (sending) return;
        sending = true;
        AppUtils.hideKeyboard(hostActivity);

        if (recipientCode.contentEquals(getString(R.string.CA))) {
            String msg = getString(R.string.smsConfPagoPattern, values[0], values[1], AppUtils.formatParsedAmountFr(values[2], 2, true));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.confirmCaption, msg).setNegativeButton(R.string.no, this::onSendConfirmCancel).setPositiveButton(R.string.yes, this::onSendConfirmed).show();
        } else {
            String msg = getString(R.string.smsPagoMobileRecipCA, values[0], values[1], AppUtils.formatParsedAmountFr(values[2], 2, true));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.warnCaption, msg).setNegativeButton(R.string.no, this::onSendWarningCancel).setPositiveButton(R.string.accept, this::onSendWarningConfirmed).show();
        }

        prefs.edit().putString(getString(R.string.fixtureBank), values[0]).putString(getString(R.string.fixturePhone), values[1]).apply();
    }

    /**
     * Restores the saved bank and phone rather than blanks. Emptying the amount runs its watcher,
     * which resets the hint, and no positive amount parses, so validFlags[2] stays false.
     */
    private void onClearClicked(View ignoredView) {
        Arrays.fill(values, "");
        Arrays.fill(validFlags, false);

        selectBankByCode(prefs.getString(getString(R.string.fixtureBank), getString(R.string.emptyBankCode)));
        phoneField.setText(prefs.getString(getString(R.string.fixturePhone), ""));
        amountField.setText("");
        updateSubmitEnabled();
        sending = false;

        clearButton.setVisibility(View.GONE);
        // values[1] was refilled by the phone watcher during setText, so a saved phone sends focus
        // to the amount.
        if (values[1].isEmpty())
            phoneField.requestFocus();
        else
            amountField.requestFocus();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Any context that does not implement ItemSelectionListener fails the attach with a
        // RuntimeException.
        if (context instanceof ItemSelectionListener listener) {
            resultCallback = listener;
        } else {
            throw new RuntimeException(getString(R.string.implementISL, context.toString()));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        resultCallback = null;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        hostActivity = getActivity();
        setHasOptionsMenu(true);
        // Every slot starts as an empty string, so unused indexes reach the host as "" rather than
        // null.
        Arrays.fill(values, "");
        Arrays.fill(validFlags, false);

        if (getArguments() != null) {
            position = getArguments().getInt(getString(R.string.position));
            recipientCode = getArguments().getString(getString(R.string.recipient));
        }

        sender = new BeneficiaryStore(hostActivity);

        // Built from a codes array resource and a titles array resource.
        banks = OptionItem.loadEntries(hostActivity, R.array.sms_targets_codes, R.array.sms_targets_titles);

        // Holds the saved bank and phone and the Crashlytics user tag, which falls back to the
        // defaultTag resource.
        prefs = hostActivity.getSharedPreferences(getString(R.string.playPreferences), Context.MODE_PRIVATE);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        String userTag = prefs.getString(getString(R.string.appTag), getString(R.string.defaultTag));
        Objects.requireNonNull(userTag);
        crashlytics.setUserId(userTag);

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Hides the preferences item while this form is shown.
        menu.findItem(R.id.preferences ).setVisible(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View root = inflater.inflate(R.layout.sms_pmovil_transfer_layout, container, false);

        bankField = root.findViewById(R.id.bankCode);
        bankLayout = root.findViewById(R.id.bankLayout);
        phoneField = root.findViewById(R.id.phoneNumber);

        amountLayout = root.findViewById(R.id.amountLayout);
        amountField = root.findViewById(R.id.transferAmount);

        submitButton = root.findViewById(R.id.submitAction);
        clearButton = root.findViewById(R.id.clearActionBtn);

        bankField.setOnClickListener(this::showBankPicker);
        bankField.setOnLongClickListener(SmsTransferFragment::consumeBankLongClick);

        // Each edit stores the trimmed text, validates it under the phoneT key and refreshes
        // submit.
        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing.
            }

            @Override
            public void onTextChanged(CharSequence input, int start, int before, int count) {
                values[1] = input.toString().trim();
                validFlags[1] = AppUtils.validateField(getString(R.string.phoneT), values[1]);
                clearButton.setVisibility(View.VISIBLE);

                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // do nothing.
            }
        });

        phoneField.setOnLongClickListener(this::onPhoneLongClick);

        // Turns the typed text into values[2] and validFlags[2] and shows the parsed amount in the
        // layout hint.
        amountField.addTextChangedListener(new TextWatcher() {
            @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing.
            }

            @Override
                public void onTextChanged(CharSequence input, int start, int before, int count) {
                // A comma is accepted as the decimal separator, so typing 12,5 gives raw "12.5".
                String raw = input.toString().trim().replace(",", ".");
                // A lone decimal point is completed to "0."
                if (!raw.isEmpty() && raw.startsWith(".") && raw.length() == 1) {
                    // setText re-enters this watcher with "0.", which parses to 0.0 and leaves the
                    // amount invalid until a digit follows. The cursor goes after the point, so
                    // typing 5 gives "0.5".
                    amountField.setText("0.");
                    amountField.setSelection(2);
                    raw = "0.";
                }
                // Text that fails validation counts as 0.0, so only a strictly positive amount is
                // valid. For example, "12.5" stores values[2] = "12.5", while from 10^7 up
                // Double.toString gives exponent form such as "1.0E7".
                double parsedValue = AppUtils.validateField(getString(R.string.ammount), raw) ? Double.parseDouble(raw) : 0.0;
                validFlags[2] = parsedValue > 0;
                values[2] = Double.toString(parsedValue);
                clearButton.setVisibility(View.VISIBLE);
                // A valid amount is echoed in the hint with two decimals; otherwise the plain
                // label returns.
                if (validFlags[2])
                    amountLayout.setHint(getString(R.string.amountHintPattern, AppUtils.formatDecimalFr(parsedValue, 2, true)));
                else
                    amountLayout.setHint(R.string.transferAmount);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // do nothing.
            }
        });

        amountField.setOnLongClickListener(SmsTransferFragment::consumeAmountLongClick);

        submitButton.setOnClickListener(this::onSubmitClick);
        clearButton.setOnClickListener(this::onClearClicked);

        // Restoring through selectBankByCode and setText fills the flags by the same paths as user
        // input; the amount stays empty, so submit starts disabled.
        selectBankByCode(prefs.getString(getString(R.string.fixtureBank), getString(R.string.emptyBankCode)));
        phoneField.setText(prefs.getString(getString(R.string.fixturePhone), ""));
        updateSubmitEnabled();

        // Overrides the phone focus that selectBank requested, moving on to the amount when a
        // phone was restored.
        if (values[1].isEmpty())
            phoneField.requestFocus();
        else
            amountField.requestFocus();

        // Hidden after the restore, which made it visible.
        clearButton.setVisibility(View.GONE);

        return root;
    }

    // Asks before removing the saved phone number.
    private void showClearConfirm() {
        AppUtils.buildConfirmDialog(hostActivity, R.string.warnCaption, R.string.bankTAnm1).setNegativeButton(R.string.no,  null).setPositiveButton(R.string.clear_phone_ok, this::clearSavedPhone).show();
    }

    /**
     * position must be a valid index into banks; the layout hint is taken from the chosen code.
     */
    private void selectBank(int position) {
        values[0] = ((OptionItem) banks.get(position)).getCode();
        bankField.setText(((OptionItem) banks.get(position)).getName());
        validFlags[0] = true;
        clearButton.setVisibility(View.VISIBLE);

        updateSubmitEnabled();

        bankLayout.setHint(AppUtils.getIdTypeResIdSingular(values[0]));
        phoneField.requestFocus();
    }

    private void selectBankByCode(String code) {
        selectBank(OptionItem.indexOfCode(banks, code));
    }

    /**
     * Submit needs a bank, a valid phone and a positive amount.
     */
    private void updateSubmitEnabled() {
        submitButton.setEnabled(validFlags[0] && validFlags[1] && validFlags[2]);
    }
}
