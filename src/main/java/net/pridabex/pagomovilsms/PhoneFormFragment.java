/*
 * Collects a bank and a recipient phone number and hands them to the host activity through
 * ItemSelectionListener. The bank picker and the phone watcher write into the shared values array
 * and its two valid flags, and save is enabled only while both are true. Tapping save stores the
 * bank code and phone in SharedPreferences as defaults, then shows a fixed confirmation message
 * whose dialog depends on the recipient type argument. Confirming fills the option name and a
 * fixed action string in values and sends the array, with the busy flag blocking repeated saves
 * meanwhile.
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
import android.widget.TextView;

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
public class PhoneFormFragment extends Fragment {
    /**
     * Used only on the add-recipient path, to store the fixed add-contact string.
     */
    private BeneficiaryStore smsSender;

    /**
     * Slot 0 holds the bank code, 1 the trimmed phone, 9 and 10 the option name and action string
     * set on confirmation; all other slots stay empty strings.
     */
    private final String[] values = new String[11];
    /**
     * Validity of bank and phone, matching values slots 0 and 1.
     */
    private final boolean[] valid = new boolean[2];

    private ItemSelectionListener resultListener;
    private FragmentActivity host;

    /**
     * Picker positions index straight into this list, since the dialog shows its names in list
     * order.
     */
    private List bankItems = new ArrayList<>();
    private SharedPreferences prefs;

    /**
     * Set while a confirmation dialog is pending, so repeated save taps are ignored.
     */
    private boolean busy = false;
    private int selectedIndex;
    private String recipientType;

    private TextInputEditText bankInput;
    private TextInputEditText phoneInput;
    private TextInputLayout bankLayout;
    private Button saveButton;
    private ShapeableImageView clearButton;

    @Override
    public void onDetach() {
        super.onDetach();
        // Without the host reference, sendResult skips the callback after detaching.
        resultListener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails at once with a RuntimeException when the host does not implement
        // ItemSelectionListener.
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
        // Empty strings in every slot keep formatting and the values sent to the host free of
        // nulls.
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
        View root = inflater.inflate(R.layout.activity_phone_number_form, container, false);
        TextView formTitle = root.findViewById(R.id.msg_title);
        bankInput = root.findViewById(R.id.bankNameInput);
        bankLayout = root.findViewById(R.id.bankNameLayout);
        phoneInput = root.findViewById(R.id.phoneInput);
        saveButton = root.findViewById(R.id.button1);
        clearButton = root.findViewById(R.id.button2);
        // This layout's title is set from code rather than taken from the layout.
        formTitle.setText(R.string.msgPagomovil);

        bankInput.setOnClickListener(v -> showBankPicker(v));
        // Consuming the long press suppresses the field's default handling, so the bank changes
        // only through the picker.
        bankInput.setOnLongClickListener(v -> true);

        phoneInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Runs for every change, including setText from code, so prefilling or clearing the
            // phone updates values[1], valid[1] and the clear button.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                values[1] = s.toString().trim();
                valid[1] = AppUtils.validateField(getString(R.string.telefonoBeneficiario), values[1]);
                clearButton.setVisibility(View.VISIBLE);
                updateSaveButton();
            }

            public void afterTextChanged(Editable s) {}
        });
        phoneInput.setOnLongClickListener(v -> onPhoneLongClick(v));

        saveButton.setOnClickListener(v -> onSaveClick(v));
        clearButton.setOnClickListener(v -> onClearClick(v));

        // Restores the last saved bank code, or the no-default-bank string, and the last phone,
        // which fires the phone watcher.
        selectBankByName(prefs.getString(getString(R.string.preference_bank_name_key), getString(R.string.no_default_bank)));
        phoneInput.setText(prefs.getString(getString(R.string.preference_phone_number_key), ""));
        updateSaveButton();
        phoneInput.requestFocus();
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
        // index must be a valid position in bankItems; the same entry supplies the stored code and
        // the shown name.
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
        boolean allValid = valid[0] && valid[1];
        saveButton.setEnabled(allValid);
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
        // Forgets the stored default phone; emptying the field runs the watcher, which revalidates
        // and refreshes save.
        prefs.edit().remove(getString(R.string.preference_phone_number_key)).apply();
        phoneInput.setText("");
    }

    private void onClearClick(View v) {
        // Starts over from the saved bank and phone defaults, as on first display, and releases
        // the save guard.
        Arrays.fill(values, "");
        Arrays.fill(valid, false);
        selectBankByName(prefs.getString(getString(R.string.preference_bank_name_key), getString(R.string.no_default_bank)));
        phoneInput.setText(prefs.getString(getString(R.string.preference_phone_number_key), ""));
        updateSaveButton();
        busy = false;
        // Hidden after the setText calls, which make it visible again.
        clearButton.setVisibility(View.GONE);
        phoneInput.requestFocus();
    }

    private void onSaveClick(View v) {
        if (busy) return;
        busy = true;
        AppUtils.hideKeyboard(host);

        // New recipients get the add-recipient dialog, which also stores a record; any other type
        // gets the send dialog.
        if (recipientType.contentEquals(getString(R.string.recipient_class_new))) {
            String content = getString(R.string.msgPreviewSave);
            AppUtils.buildConfirmDialogWithMessage(host, R.string.add_recipient, content)
                    .setNegativeButton(R.string.msgCancel, (dialog, which) -> onDialogCancel(dialog, which))
                    .setPositiveButton(R.string.btnAddRecipient, (dialog, which) -> onSendConfirmed(dialog, which))
                    .show();
        } else {
            String content = getString(R.string.msgPreviewSend);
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
        // The option name combines bank code and phone; values[10] is a fixed string rather than a
        // generated summary.
        values[9] = getString(R.string.formatOptionName_phone, values[0], values[1]);
        values[10] = getString(R.string.addContact);
        smsSender.insertRegistro(values[10]);
        sendResult();
    }

    private void onSendAlternate(DialogInterface dialog, int which) {
        values[9] = getString(R.string.formatOptionName_phone, values[0], values[1]);
        // Same option name as the add path, but with the send string and without storing anything.
        values[10] = getString(R.string.sendSms);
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
        busy = false;
    }
}
