/*
 * Lets the user label up to three accounts, each with a bank picked from a list and a four-digit
 * suffix, saves complete labels to shared preferences, and separately confirms a step that is
 * reported back to the host activity. onCreate loads the bank list, preferences and the arguments,
 * and onCreateView wires the fields and reads back the saved labels. Bank dialogs and digit
 * watchers write into the parallel fieldValues and fieldValid arrays, and updateApplyButton reads
 * those arrays to enable saving. The accept button opens a confirmation dialog whose buttons fill
 * resultValues and hand them to the host through notifyListener.
 */
package net.pridabex.pagomovilsms;

import app.host.SelectionResetListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SuppressLint("InflateParams")
public class AccountLabelFragment extends Fragment {

    /**
     * Host callback set in onAttach and cleared in onDetach; notifyListener checks it for null
     * because a dialog can answer after detach.
     */
    private SelectionResetListener listener;
    /**
     * Only slots 4 and 5 are written, by the confirmation handlers, before the whole array goes to
     * the listener; the other slots stay "" from onCreate.
     */
    private final String[] resultValues = new String[6];
    /**
     * Pairs per account: slot 2k holds the bank code and slot 2k+1 the trimmed digits for account
     * k+1 (k = 0..2), so account 2 uses slots 2 and 3.
     */
    private final String[] fieldValues = new String[8];
    /**
     * Same pairing as fieldValues; an account can be saved only when both of its flags are true.
     */
    private final boolean[] fieldValid = new boolean[6];
    private BeneficiaryStore store;
    private SharedPreferences prefs;
    private int accountIndex;
    private String flowType;
    private TextInputEditText bank1Field;
    private TextInputEditText digits1Field;
    private TextInputEditText bank2Field;
    private TextInputEditText digits2Field;
    private TextInputEditText bank3Field;
    private TextInputEditText digits3Field;
    private Button applyButton;
    private FragmentActivity activity;
    private List bankOptions = new ArrayList<>();
    /**
     * Set while a confirmation dialog is open so repeated taps on accept don't stack dialogs;
     * every dialog button clears it again.
     */
    private boolean dialogShowing = false;
    /**
     * Set to true on the first accept tap and passed to the listener with the results.
     */
    private boolean confirmed = false;

    /**
     * Returning true consumes the long press, so the field gets no default long-click behaviour.
     */
    private static boolean suppressBank2LongClick(View view) {
        return true;
    }

    private static boolean suppressDigits2LongClick(View view) {
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Enables apply when at least one account has both a bank and valid digits; for example bank 2
     * chosen and "1234" typed in digits 2 is enough, even if accounts 1 and 3 are empty.
     */
    private void updateApplyButton() {
        boolean enable = (fieldValid[0] && fieldValid[1])
                || (fieldValid[2] && fieldValid[3])
                || (fieldValid[4] && fieldValid[5]);
        applyButton.setEnabled(enable);
    }

    /**
     * itemIndex is the position in bankOptions picked in the dialog; the code goes into the even
     * fieldValues slot while the field shows the readable name. Focus then moves to the matching
     * digits field so the user can type the suffix next.
     */
    private void applySelection(int itemIndex, int fieldIndex) {
        switch (fieldIndex) {
            case 1:
                fieldValues[0] = ((OptionItem) bankOptions.get(itemIndex)).getCode();
                fieldValid[0] = true;
                bank1Field.setText(((OptionItem) bankOptions.get(itemIndex)).getName());
                updateApplyButton();
                digits1Field.requestFocus();
                break;
            case 2:
                fieldValues[2] = ((OptionItem) bankOptions.get(itemIndex)).getCode();
                fieldValid[2] = true;
                bank2Field.setText(((OptionItem) bankOptions.get(itemIndex)).getName());
                updateApplyButton();
                digits2Field.requestFocus();
                break;
            case 3:
                fieldValues[4] = ((OptionItem) bankOptions.get(itemIndex)).getCode();
                fieldValid[4] = true;
                bank3Field.setText(((OptionItem) bankOptions.get(itemIndex)).getName());
                updateApplyButton();
                digits3Field.requestFocus();
                break;
        }

    }

    /**
     * Rebuilds a bank field from a saved code: an empty code clears the slot and the field,
     * otherwise the code is looked up in bankOptions and applied like a dialog pick. Its validity
     * flag is only set on the non-empty path.
     */
    private void restoreValue(String code, int fieldIndex) {

        switch (fieldIndex) {
        case 1:
            if (code.isEmpty()) {
                fieldValues[0] = code;
                bank1Field.setText(code);
            } else
                applySelection(OptionItem.indexOfCode(bankOptions, code), 1);
            break;
        case 2:
            if (code.isEmpty()) {
                fieldValues[2] = code;
                bank2Field.setText(code);
            } else
                applySelection(OptionItem.indexOfCode(bankOptions, code), 2);
            break;
        case 3:
            if (code.isEmpty()) {
                fieldValues[4] = code;
                bank3Field.setText(code);
            } else
                applySelection(OptionItem.indexOfCode(bankOptions, code), 3);
            break;
        }

    }

    /**
     * listener is cleared in onDetach, so a late dialog callback must not call it. dialogShowing is
     * reset in every case so the accept button works again.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onItemsSelected(resultValues, confirmed);
        }
        dialogShowing = false;
    }

    /**
     * Dismiss is called explicitly because a single-choice list doesn't close on a tap by itself;
     * this plain-list variant does the same for symmetry.
     */
    private void onBank1Picked(DialogInterface dialog, int which) {
        AccountLabelFragment f = this;
        f.applySelection(which, 1);
        dialog.dismiss();
    }

    private void onBank1PickedWithSelection(DialogInterface dialog, int which) {
        AccountLabelFragment f = this;
        f.applySelection(which, 1);
        dialog.dismiss();
    }

    /**
     * With no bank chosen yet a plain list is shown; otherwise a single-choice list opens with the
     * current bank preselected by looking up its code's index.
     */
    private void showBank1Dialog(View v) {
        AccountLabelFragment f = this;
        AppUtils.hideKeyboard(activity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(activity, 2131888009);
        if (f.fieldValues[0].isEmpty()) {
            builder.setItems(OptionItem.namesOf(f.bankOptions), (dialog, which) -> f.onBank1Picked(dialog, which));
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(f.bankOptions), OptionItem.indexOfCode(f.bankOptions, f.fieldValues[0]),
                    (dialog, which) -> f.onBank1PickedWithSelection(dialog, which));
        }
        builder.show();
    }

    private static boolean suppressBank1LongClick(View view) {
        return true;
    }

    private static boolean suppressDigits1LongClick(View view) {
        return true;
    }

    private void onBank3Picked(DialogInterface dialog, int which) {
        AccountLabelFragment f = this;
        f.applySelection(which, 3);
        dialog.dismiss();
    }

    private void onBank3PickedWithSelection(DialogInterface dialog, int which) {
        AccountLabelFragment f = this;
        f.applySelection(which, 3);
        dialog.dismiss();
    }

    private void showBank3Dialog(View v) {
        AccountLabelFragment f = this;
        AppUtils.hideKeyboard(activity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(activity, 2131888009);
        if (f.fieldValues[4].isEmpty()) {
            builder.setItems(OptionItem.namesOf(f.bankOptions), (dialog, which) -> f.onBank3Picked(dialog, which));
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(f.bankOptions), OptionItem.indexOfCode(f.bankOptions, f.fieldValues[4]),
                    (dialog, which) -> f.onBank3PickedWithSelection(dialog, which));
        }
        builder.show();
    }

    private static boolean suppressBank3LongClick(View view) {
        return true;
    }

    private static boolean suppressDigits3LongClick(View view) {
        return true;
    }

    /**
     * Writes only accounts whose bank and digits are both valid; incomplete accounts are not
     * removed, so any earlier saved label for them stays. For example code "XYZ" and digits "1234"
     * for account 1 store "Cuenta 1: XYZ *1234", which onCreateView can parse back.
     */
    private void saveLabels(View v) {
        AccountLabelFragment f = this;
        SharedPreferences.Editor editor = f.prefs.edit();

        if (f.fieldValid[0] && f.fieldValid[1])
            editor.putString(f.getString(R.string.PREF_ITEM_NAME_1), String.format("Cuenta 1: %s *%s", f.fieldValues[0], f.fieldValues[1]));

        if (f.fieldValid[2] && f.fieldValid[3])
            editor.putString(f.getString(R.string.PREF_ITEM_NAME_2), String.format("Cuenta 2: %s *%s", f.fieldValues[2], f.fieldValues[3]));

        if (f.fieldValid[4] && f.fieldValid[5])
            editor.putString(f.getString(R.string.PREF_ITEM_NAME_3), String.format("Cuenta 3: %s *%s", f.fieldValues[4], f.fieldValues[5]));

        // apply() commits asynchronously; the toast is shown without waiting for the write.
        editor.apply();
        Toast.makeText(f.activity, "El etiquetado se aplicó correctamente", Toast.LENGTH_SHORT).show();
    }

    private void onDialogCancelled(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    /**
     * Positive answer in the item-select flow: fills the two result slots, records the confirm
     * value in the store, then notifies the host.
     */
    private void onConfirmSelected(DialogInterface dialog, int which) {
        AccountLabelFragment f = this;
        f.resultValues[4] = f.getString(R.string.activity_first_time_value_no);
        f.resultValues[5] = f.getString(R.string.activity_first_time_value_confirm);
        f.store.insertRegistro(f.resultValues[5]);
        f.notifyListener();
    }

    private void onDialogDismissed(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    /**
     * Positive answer in the other flow: unlike onConfirmSelected it records nothing in the store
     * before notifying.
     */
    private void onAlternateConfirm(DialogInterface dialog, int which) {
        AccountLabelFragment f = this;
        f.resultValues[4] = f.getString(R.string.activity_first_time_value_no);
        f.resultValues[5] = f.getString(R.string.activity_first_time_value_alternate);
        f.notifyListener();
    }

    /**
     * confirmed is set before the dialogShowing check, so a tap while a dialog is already open
     * still marks it but opens nothing new.
     */
    private void submitClick(View v) {
        AccountLabelFragment f = this;
        f.confirmed = true;
        if (!f.dialogShowing) {
            f.dialogShowing = true;
            AppUtils.hideKeyboard(f.activity);
            // The flow type read from the arguments picks which confirmation dialog and handlers
            // are used.
            if (f.flowType.contentEquals(f.getString(R.string.FLOW_ITEM_SELECT))) {
                AppUtils.buildConfirmDialog(f.activity, R.string.confirmation_title_select_item,
                        R.string.confirmation_description_select_item)
                        .setNegativeButton(R.string.activity_first_time_reject_button,
                                (dialog, which) -> f.onDialogCancelled(dialog, which))
                        .setPositiveButton(R.string.activity_first_time_confirm_button,
                                (dialog, which) -> f.onConfirmSelected(dialog, which))
                        .show();
            } else {
                AppUtils.buildConfirmDialog(f.activity, R.string.sms_confirmation_title, R.string.sms_confirmation_description)
                        .setNegativeButton(R.string.activity_first_time_reject_button,
                                (dialog, which) -> f.onDialogDismissed(dialog, which))
                        .setPositiveButton(R.string.sms_confirmation_button_confirm,
                                (dialog, which) -> f.onAlternateConfirm(dialog, which))
                        .show();
            }
        }
    }

    /**
     * The host context must implement SelectionResetListener; any other host fails fast with a
     * RuntimeException when the fragment attaches.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SelectionResetListener) {
            listener = (SelectionResetListener) context;
        } else {
            throw new RuntimeException(getString(R.string.error_exception_fragment, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle bundles) {
        AccountLabelFragment f = this;
        super.onCreate(bundles);
        f.activity = f.getActivity();
        // Arrays start as "" and false so later isEmpty() checks and string formatting never see
        // null slots.
        Arrays.fill(f.resultValues, "");
        Arrays.fill(f.fieldValues, "");
        Arrays.fill(f.fieldValid, false);
        // accountIndex and flowType keep their defaults, 0 and null, when getArguments() returns null.
        if (f.getArguments() != null) {
            f.accountIndex = f.getArguments().getInt(f.getString(R.string.ITEM_INDEX));
            f.flowType = f.getArguments().getString(f.getString(R.string.FLOW_TYPE));
        }
        f.store = new BeneficiaryStore(f.activity);
        f.prefs = f.activity.getSharedPreferences(f.getString(R.string.SHARED_PREFS), Context.MODE_PRIVATE);
        // The bank entries come from two parallel resource arrays, one with display names and one
        // with the codes that get saved.
        f.bankOptions = OptionItem.loadEntries(f.activity, R.array.spinner_names, R.array.spinner_abbrev);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        String value = f.prefs.getString(f.getString(2131887459), f.getString(R.string.EDITABLE_VALUE_NONE));
        // Fails with NullPointerException if the stored value is null, before it reaches
        // Crashlytics.
        Objects.requireNonNull(value);
        // Tags crash reports with the value stored in preferences, or the "none" default when
        // nothing is stored.
        crashlytics.setUserId(value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundles) {
        AccountLabelFragment f = this;
        View fragmentView = inflater.inflate(R.layout.fragment_label_account, parent, false);

        f.bank1Field = fragmentView.findViewById(R.id.bank_name_1);
        f.digits1Field = fragmentView.findViewById(R.id.bank_digits_1);
        f.bank2Field = fragmentView.findViewById(R.id.bank_name_2);
        f.digits2Field = fragmentView.findViewById(R.id.bank_digits_2);
        f.bank3Field = fragmentView.findViewById(R.id.bank_name_3);
        f.digits3Field = fragmentView.findViewById(R.id.bank_digits_3);
        f.applyButton = fragmentView.findViewById(R.id.button_apply);

        // Bank fields open a picker dialog on click instead of taking typed input.
        f.bank1Field.setOnClickListener(v -> f.showBank1Dialog(v));
        f.bank1Field.setOnLongClickListener(v -> suppressBank1LongClick(v));

        f.digits1Field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Digits are trimmed before validation, so "1234 " is stored and checked as
                // "1234".
                f.fieldValues[1] = s.toString().trim();
                // Validity comes from AppUtils.isNumericOfLength with a length of 4; the flag is
                // recomputed on every edit, so deleting a digit turns it off again.
                f.fieldValid[1] = AppUtils.isNumericOfLength(f.fieldValues[1], 4);
                f.updateApplyButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        f.digits1Field.setOnLongClickListener(v -> suppressDigits1LongClick(v));

        f.bank2Field.setOnClickListener(v -> f.showBank2Dialog(v));
        f.bank2Field.setOnLongClickListener(v -> suppressBank2LongClick(v));

        f.digits2Field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                f.fieldValues[3] = s.toString().trim();
                f.fieldValid[3] = AppUtils.isNumericOfLength(f.fieldValues[3], 4);
                f.updateApplyButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        f.digits2Field.setOnLongClickListener(v -> suppressDigits2LongClick(v));

        f.bank3Field.setOnClickListener(v -> f.showBank3Dialog(v));
        f.bank3Field.setOnLongClickListener(v -> suppressBank3LongClick(v));

        f.digits3Field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                f.fieldValues[5] = s.toString().trim();
                f.fieldValid[5] = AppUtils.isNumericOfLength(f.fieldValues[5], 4);
                f.updateApplyButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        f.digits3Field.setOnLongClickListener(v -> suppressDigits3LongClick(v));

        f.applyButton.setOnClickListener(v -> f.saveLabels(v));
        fragmentView.findViewById(R.id.button_accept).setOnClickListener(v -> f.submitClick(v));

        // Resets the pairs each time the view is recreated, so stale values from an earlier view
        // don't enable apply before the saved labels are restored below.
        Arrays.fill(f.fieldValues, "");
        Arrays.fill(f.fieldValid, false);

        // Saved labels look like "Cuenta N: CODE *DIGITS": four parts once the asterisk is removed
        String account1 = f.prefs.getString(f.getString(R.string.PREF_ITEM_NAME_1), f.getString(R.string.FIELD_ACCOUNT_1_DEFAULT)).replace("*", "");
        // Example: "Cuenta 1: XYZ *1234" becomes "Cuenta 1: XYZ 1234" and splits into ["Cuenta",
        // "1:", "XYZ", "1234"], so part 2 is the bank code and part 3 the digits. Any other part
        // count, such as a default text that isn't in this form, leaves the account empty.
        String[] parts1 = account1.split(" ");
        if (parts1.length == 4) {
            // The bank is restored first; setting the digits text then fires the TextWatcher,
            // which validates the digits and refreshes the apply button with both flags in place.
            f.restoreValue(parts1[2], 1);
            f.digits1Field.setText(parts1[3]);
        }

        String account2 = f.prefs.getString(f.getString(R.string.PREF_ITEM_NAME_2), f.getString(R.string.FIELD_ACCOUNT_2_DEFAULT)).replace("*", "");
        String[] parts2 = account2.split(" ");
        if (parts2.length == 4) {
            f.restoreValue(parts2[2], 2);
            f.digits2Field.setText(parts2[3]);
        }

        String account3 = f.prefs.getString(f.getString(R.string.PREF_ITEM_NAME_3), f.getString(R.string.FIELD_ACCOUNT_3_DEFAULT)).replace("*", "");
        String[] parts3 = account3.split(" ");
        if (parts3.length == 4) {
            f.restoreValue(parts3[2], 3);
            f.digits3Field.setText(parts3[3]);
        }

        return fragmentView;
    }

    private void onBank2Picked(DialogInterface dialog, int which) {
        AccountLabelFragment f = this;
        f.applySelection(which, 2);
        dialog.dismiss();
    }

    private void onBank2PickedWithSelection(DialogInterface dialog, int which) {
        AccountLabelFragment f = this;
        f.applySelection(which, 2);
        dialog.dismiss();
    }

    /**
     * Same flow as showBank1Dialog but on pair slot 2 and bank2Field.
     */
    private void showBank2Dialog(View v) {
        AccountLabelFragment f = this;
        AppUtils.hideKeyboard(f.activity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(f.activity, 2131888009);
        if (f.fieldValues[2].isEmpty()) {
            builder.setItems(OptionItem.namesOf(f.bankOptions), (dialog, which) -> f.onBank2Picked(dialog, which));
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(f.bankOptions), OptionItem.indexOfCode(f.bankOptions, f.fieldValues[2]),
                    (dialog, which) -> f.onBank2PickedWithSelection(dialog, which));
        }
        builder.show();
    }
}
