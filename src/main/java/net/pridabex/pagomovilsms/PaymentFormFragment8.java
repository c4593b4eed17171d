/*
 * Collects a bank, a recipient phone number and an amount, then hands them to the host activity
 * through ItemSelectionListener. The bank picker and the text watchers write each input into the
 * shared values array and its valid flag, and save is enabled only while all three flags are true.
 * Tapping save stores the bank code and phone in SharedPreferences as defaults for the next form,
 * then shows a confirmation dialog chosen by the recipient type argument. Confirming fills the
 * summary slots of values and sends the array, and the busy flag blocks a second save until a
 * dialog button or the result clears it.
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
public class PaymentFormFragment8 extends Fragment {
    /**
     * Only the add-recipient path uses it, storing the generated summary text.
     */
    private BeneficiaryStore smsSender;

    /**
     * Slot 0 holds the bank code, 1 the trimmed phone, 2 the amount as Double.toString output, 9
     * and 10 the option name and summary built on confirmation; the other slots stay empty strings
     * and are sent as such.
     */
    private final String[] values = new String[11];
    /**
     * Validity of bank, phone and amount, matching values slots 0 to 2.
     */
    private final boolean[] valid = new boolean[3];

    private ItemSelectionListener resultListener;
    private FragmentActivity host;

    /**
     * Dialog positions map straight to indexes in this list, since the picker shows its names in
     * list order.
     */
    private List bankItems = new ArrayList<>();

    /**
     * Set while a confirmation dialog is pending, so repeated save taps do not open another one.
     */
    private boolean busy = false;
    private int selectedIndex;
    private String recipientType;
    private SharedPreferences prefs;

    private TextInputEditText bankInput;
    private TextInputEditText phoneInput;
    private TextInputEditText amountInput;
    private TextInputLayout bankLayout;
    private TextInputLayout amountLayout;
    private Button saveButton;
    private ShapeableImageView clearButton;

    @Override
    public void onDetach() {
        super.onDetach();
        // Without the host reference, sendResult skips the callback if a dialog is confirmed after
        // detaching.
        resultListener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails at once with a RuntimeException naming the context when the host does
        // not implement ItemSelectionListener.
        if (context instanceof ItemSelectionListener) {
            resultListener = (ItemSelectionListener) context;
        } else {
            throw new RuntimeException(getString(R.string.must_implement_fragment_interaction_listener, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = getActivity();
        setHasOptionsMenu(true);
        // Empty strings in every slot keep isEmpty checks and string formatting free of nulls
        // before the user types.
        Arrays.fill(values, "");
        Arrays.fill(valid, false);
        if (getArguments() != null) {
            selectedIndex = getArguments().getInt(getString(R.string.arg_selected_contact_index));
            recipientType = getArguments().getString(getString(R.string.arg_recipient_type));
        }
        smsSender = new BeneficiaryStore(host);
        bankItems = OptionItem.loadEntries(host, R.array.bank_codes_array, R.array.bank_names_array);

        prefs = host.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Crash reports are tagged with the saved device name, or the no-name placeholder when
        // none is stored.
        String deviceName = prefs.getString(getString(R.string.prefsKeyDeviceName), getString(R.string.no_name_device));
        Objects.requireNonNull(deviceName);
        crashlytics.setUserId(deviceName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_add_destination).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_phone_number_and_amount_form, container, false);
        bankInput = root.findViewById(R.id.bankNameInput);
        bankLayout = root.findViewById(R.id.bankNameLayout);
        phoneInput = root.findViewById(R.id.phoneInput);
        amountLayout = root.findViewById(R.id.amountLayout);
        amountInput = root.findViewById(R.id.amountInput);
        saveButton = root.findViewById(R.id.button1);
        clearButton = root.findViewById(R.id.button2);

        bankInput.setOnClickListener(v -> showBankPicker(v));
        // Consuming the long press suppresses the field's default long-press handling, so the bank
        // changes only through the picker.
        bankInput.setOnLongClickListener(v -> true);

        phoneInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Runs for every change, including setText calls from code, so prefilling or clearing
            // the phone also updates values[1], valid[1] and the clear button.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                values[1] = s.toString().trim();
                valid[1] = AppUtils.validateField(getString(R.string.telefonoBeneficiario), values[1]);
                clearButton.setVisibility(View.VISIBLE);
                updateSaveButton();
            }

            public void afterTextChanged(Editable s) {}
        });
        phoneInput.setOnLongClickListener(v -> onPhoneLongClick(v));

        amountInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Commas count as decimal separators: typing 12,5 becomes 12.5.
                String typed = s.toString().trim().replace(",", ".");
                // A lone decimal separator is completed to "0."
                if (!typed.isEmpty() && typed.startsWith(".") && typed.length() == 1) {
                    // Setting the text re-enters this watcher with 0., which no longer matches the
                    // single-dot case, so it recurses only once; the cursor goes after the dot.
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    typed = "0.";
                }
                // Input that fails validation counts as zero, so values[2] becomes 0.0; for 12.5
                // it becomes 12.5 and the hint shows the amount formatted to two decimals.
                double parsed;
                if (AppUtils.validateField(getString(R.string.inputAmountCaption), typed)) {
                    parsed = Double.parseDouble(typed);
                } else {
                    parsed = 0;
                }
                valid[2] = parsed > 0;
                values[2] = Double.toString(parsed);
                clearButton.setVisibility(View.VISIBLE);
                if (valid[2]) {
                    amountLayout.setHint(getString(R.string.amountCaptionEnteredFmt,
                            AppUtils.formatDecimalFr(parsed, 2, true)));
                } else {
                    amountLayout.setHint(R.string.totalCaption);
                }
                updateSaveButton();
            }

            public void afterTextChanged(Editable s) {}
        });
        amountInput.setOnLongClickListener(v -> onAmountLongClick(v));

        saveButton.setOnClickListener(v -> onSaveClick(v));
        clearButton.setOnClickListener(v -> onClearClick(v));

        // Restores the last saved bank code, or the no-default-bank string, and the last phone;
        // the setText call fires the phone watcher.
        selectBankByName(prefs.getString(getString(R.string.preference_bank_name_key), getString(R.string.no_default_bank)));
        phoneInput.setText(prefs.getString(getString(R.string.preference_phone_number_key), ""));
        updateSaveButton();
        // Overrides the phone focus requested by selectBank, so a prefilled phone sends the user
        // straight to the amount.
        if (values[1].isEmpty()) {
            phoneInput.requestFocus();
        } else {
            amountInput.requestFocus();
        }
        // Hidden last because selectBank and the phone watcher have just made it visible while
        // prefilling.
        clearButton.setVisibility(View.GONE);
        return root;
    }

    private void showBankPicker(View v) {
        AppUtils.hideKeyboard(host);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(host, R.string.select_bank_title);
        // The current code in values[0] is preselected; a tap stores the chosen bank and closes
        // the dialog.
        builder.setSingleChoiceItems(
                OptionItem.namesOf(bankItems),
                OptionItem.indexOfCode(bankItems, values[0]),
                (dialog, which) -> {
                    selectBank(which);
                    dialog.dismiss();
                }
        );
        builder.show();
    }

    private void selectBank(int index) {
        values[0] = ((OptionItem) bankItems.get(index)).getCode();
        bankInput.setText(((OptionItem) bankItems.get(index)).getName());
        valid[0] = true;
        clearButton.setVisibility(View.VISIBLE);
        updateSaveButton();
        bankLayout.setHint(AppUtils.getIdTypeResIdSingular(values[0]));
        phoneInput.requestFocus();
    }

    private void selectBankByName(String bankName) {
        // The value is matched against bank codes, which is what onSaveClick stores under the bank
        // preference key.
        selectBank(OptionItem.indexOfCode(bankItems, bankName));
    }

    private void updateSaveButton() {
        boolean allFilled = valid[0] && valid[1] && valid[2];
        saveButton.setEnabled(allFilled);
    }

    private boolean onPhoneLongClick(View v) {
        // The clear prompt is offered only for a valid phone; the long press is consumed either
        // way.
        if (AppUtils.validateField(getString(R.string.telefonoBeneficiario), values[1])) {
            showClearDialog();
        }
        return true;
    }

    private void showClearDialog() {
        AppUtils.buildConfirmDialog(host, R.string.ATTENTION, R.string.clearFormPrompt)
                .setNegativeButton(R.string.msgCancel, null)
                .setPositiveButton(R.string.btnClear, (dialog, which) -> clearSavedPhone(dialog, which))
                .show();
    }

    private void clearSavedPhone(DialogInterface dialog, int which) {
        // Forgets the stored default phone; emptying the field then runs the watcher, which
        // revalidates and refreshes save.
        prefs.edit().remove(getString(R.string.preference_phone_number_key)).apply();
        phoneInput.setText("");
    }

    private static boolean onAmountLongClick(View v) {
        return true;
    }

    private void onClearClick(View v) {
        // Starts over from the saved bank and phone defaults as on first display; emptying the
        // amount runs its watcher too.
        Arrays.fill(values, "");
        Arrays.fill(valid, false);
        selectBankByName(prefs.getString(getString(R.string.preference_bank_name_key), getString(R.string.no_default_bank)));
        phoneInput.setText(prefs.getString(getString(R.string.preference_phone_number_key), ""));
        amountInput.setText("");
        updateSaveButton();
        busy = false;
        // Hidden after the setText calls, each of which makes it visible again.
        clearButton.setVisibility(View.GONE);
        if (values[1].isEmpty()) {
            phoneInput.requestFocus();
        } else {
            amountInput.requestFocus();
        }
    }

    private void onSaveClick(View v) {
        if (busy) return;
        busy = true;
        AppUtils.hideKeyboard(host);

        // New recipients get the add-recipient dialog, which also stores the summary; any other
        // type gets the send dialog.
        if (recipientType.contentEquals(getString(R.string.recipient_class_new))) {
            String content = getString(R.string.msgPreviewSaveAll,
                    values[0], values[1], AppUtils.formatParsedAmountFr(values[2], 2, true));
            AppUtils.buildConfirmDialogWithMessage(host, R.string.add_recipient, content)
                    .setNegativeButton(R.string.msgCancel, (dialog, which) -> onDialogCancel(dialog, which))
                    .setPositiveButton(R.string.btnAddRecipient, (dialog, which) -> onSendConfirmed(dialog, which))
                    .show();
        } else {
            String content = getString(R.string.msgPreviewSendAll,
                    values[0], values[1], AppUtils.formatParsedAmountFr(values[2], 2, true));
            AppUtils.buildConfirmDialogWithMessage(host, R.string.ATTENTION, content)
                    .setNegativeButton(R.string.msgCancel, (dialog, which) -> onDialogDismiss(dialog, which))
                    .setPositiveButton(R.string.PROCEED, (dialog, which) -> onSendAlternate(dialog, which))
                    .show();
        }

        // Saved as soon as save is tapped, before the dialog answer, so bank and phone persist
        // even if the user cancels.
        prefs.edit()
                .putString(getString(R.string.preference_bank_name_key), values[0])
                .putString(getString(R.string.preference_phone_number_key), values[1])
                .apply();
    }

    private void onSendConfirmed(DialogInterface dialog, int which) {
        // The option name and summary format the same amount with different final flags to
        // formatParsedAmountFr.
        values[9] = getString(R.string.formatOptionNameAll,
                values[0], values[1], AppUtils.formatParsedAmountFr(values[2], 2, false));
        values[10] = getString(R.string.summaryMsgPagomovilToncke,
                AppUtils.formatParsedAmountFr(values[2], 2, true), values[0], values[1]);
        smsSender.insertRegistro(values[10]);
        sendResult();
    }

    /**
     * Builds the same option name with a different summary template and skips storing it.
     */
    private void onSendAlternate(DialogInterface dialog, int which) {
        values[9] = getString(R.string.formatOptionNameAll,
                values[0], values[1], AppUtils.formatParsedAmountFr(values[2], 2, false));
        values[10] = getString(R.string.summaryMsgPagomovilTonr,
                AppUtils.formatParsedAmountFr(values[2], 2, true), values[0], values[1]);
        sendResult();
    }

    private void onDialogDismiss(DialogInterface dialog, int which) {
        // Cancel only releases the save guard; the preferences written at save time stay.
        busy = false;
    }

    private void onDialogCancel(DialogInterface dialog, int which) {
        busy = false;
    }

    private void sendResult() {
        if (resultListener != null) {
            // Sends the whole values array, unused empty slots included, with false as the second
            // argument.
            resultListener.onItemsSelected(values, false);
        }
        // Cleared even without a listener, so the form can be saved again.
        busy = false;
    }
}
