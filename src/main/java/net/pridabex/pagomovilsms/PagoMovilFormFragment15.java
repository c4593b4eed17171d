/*
 * Collects the data for a mobile payment operation: a bank chosen from a list, a phone number, a
 * 4-digit code, a 10-digit ID number and a positive whole amount. Each text watcher stores the
 * trimmed text in fieldValues, stores its check in fieldValid and calls updateSubmitState, so the
 * submit button is enabled only while all five checks pass. On submit, a confirmation dialog
 * picked by operationType builds two SMS texts into slots 9 and 10 and hands the whole array to
 * the host activity's ItemSelectionListener. The bank, phone, code and ID are saved to
 * SharedPreferences and restored when the view is built or reset.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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
public class PagoMovilFormFragment15 extends Fragment {
    private FragmentActivity activity;
    private ItemSelectionListener listener;
    private int selectedIndex;
    private SharedPreferences preferences;

    /**
     * Holds the OptionItem entries that are loaded from the paired name and code arrays. It is a
     * raw List, so selectBankAt casts each element back to OptionItem.
     */
    private List bankList = new ArrayList<>();

    /**
     * Filled with empty strings in onCreate, so slots the form never writes reach the listener as
     * "" rather than null.
     */
    private final String[] fieldValues = new String[11];    // 0:Banco (Código), 1:Teléfono, 2:Código, 3:Cédula, 4:Monto, 5-8:No usado, 9:Mensaje1, 10:Mensaje2
    /**
     * Holds one validity flag for each of slots 0 to 4 of fieldValues. updateSubmitState requires
     * all five to be true.
     */
    private final boolean[] fieldValid = new boolean[5];
    /**
     * Set by the first submit tap so that repeated taps cannot open a second dialog. It is cleared
     * by either cancel button, by notifyResult and by resetForm.
     */
    private boolean isSubmitting = false;

    private TextInputEditText bankField;
    private TextInputLayout bankLayout;
    private TextInputEditText phoneField;
    private TextInputEditText bankCodeField;
    private TextInputEditText idNumberField;
    private TextInputEditText amountField;
    private TextInputLayout amountLayout;
    private Button submitButton;
    private ShapeableImageView resetImage;

    private String operationType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(true);
        // Empty strings are needed here because the focus checks in onCreateView call isEmpty on
        // these slots.
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        if (getArguments() != null) {
            selectedIndex = getArguments().getInt(getString(R.string.key_selected_index));
            operationType = getArguments().getString(getString(R.string.key_operation_type));
        }
        // The bank list must be loaded before onCreateView, because selectBankByName indexes into
        // it.
        bankList = OptionItem.loadEntries(activity, R.array.bank_names_15, R.array.bank_codes_15);
        preferences = activity.getSharedPreferences(getString(R.string.shared_pref_file_name), Context.MODE_PRIVATE);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        String versionName = preferences.getString(getString(R.string.key_version_name), getString(R.string.version_not_provided));
        // This throws NullPointerException if the stored version name is null, rather than passing
        // null on to Crashlytics.
        Objects.requireNonNull(versionName);
        crashlytics.setUserId(versionName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View successView = inflater.inflate(R.layout.layout_form_15, container, false);
        bankField = successView.findViewById(R.id.auto_complete_text_view_bank_15);
        bankLayout = successView.findViewById(R.id.text_input_layout_bank_15_hint);
        phoneField = successView.findViewById(R.id.edit_text_phone_15);
        bankCodeField = successView.findViewById(R.id.edit_text_code_15);
        idNumberField = successView.findViewById(R.id.edit_text_id_15);
        amountField = successView.findViewById(R.id.edit_text_amount_15);
        amountLayout = successView.findViewById(R.id.text_input_layout_amount_hint);
        submitButton = successView.findViewById(R.id.button_submit);
        resetImage = successView.findViewById(R.id.image_view_reset_form);
        // Tapping the bank field opens the picker dialog instead of the keyboard.
        bankField.setOnClickListener(view -> showBankPicker());
        // Returning true consumes the long press, so the bank field shows no text-selection
        // behaviour.
        bankField.setOnLongClickListener(view -> true);
        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // The watcher runs on every edit, including the setText calls below, which is how
                // the restored values reach fieldValues.
                fieldValues[1] = sequence.toString().trim();
                fieldValid[1] = AppUtils.validateField(getString(R.string.pattern_phone), fieldValues[1]);
                resetImage.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable sequence) {
            }
        });
        phoneField.setOnLongClickListener(view -> onPhoneLongClick(view));
        bankCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                fieldValues[2] = sequence.toString().trim();
                // The code must be exactly 4 digits. For example, "0412" passes and "412" fails.
                fieldValid[2] = AppUtils.isNumericOfLength(fieldValues[2], 4);
                resetImage.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable sequence) {
            }
        });
        bankCodeField.setOnLongClickListener(view -> onCodeLongClick(view));
        idNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                fieldValues[3] = sequence.toString().trim();
                // The ID number must be exactly 10 digits.
                fieldValid[3] = AppUtils.isNumericOfLength(fieldValues[3], 10);
                resetImage.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable sequence) {
            }
        });
        idNumberField.setOnLongClickListener(view -> onIdLongClick(view));
        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                String text = sequence.toString().trim();
                // Text that fails the amount pattern becomes 0. For example, "1500" gives 1500 and
                // sets the flag true, while "" or "abc" gives 0, so the stored value is "0" and
                // the flag is false.
                long amount = AppUtils.validateField(getString(R.string.pattern_amount), text) ? Long.parseLong(text) : 0;
                fieldValid[4] = amount > 0;
                fieldValues[4] = Long.toString(amount);
                resetImage.setVisibility(View.VISIBLE);
                // The hint shows the formatted amount only while it is valid, and otherwise falls
                // back to the no-value hint.
                if (fieldValid[4])
                    amountLayout.setHint(getString(R.string.amount_hint_with_value, AppUtils.formatDecimalFr(amount, 2, true)));
                else
                    amountLayout.setHint(R.string.amount_hint_no_value);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable sequence) {
            }
        });
        submitButton.setOnClickListener(this::onSubmitClicked);
        resetImage.setOnClickListener(this::resetForm);
        // The stored bank value is the code that onSubmitClicked saved from fieldValues[0]. It is
        // looked up in the list by code and selected.
        selectBankByName(preferences.getString(getString(R.string.key_last_bank), getString(R.string.default_bank)));
        // Each setText fires that field's watcher, which refills fieldValues and fieldValid from
        // the saved values before the focus checks run.
        phoneField.setText(preferences.getString(getString(R.string.key_last_phone), ""));
        bankCodeField.setText(preferences.getString(getString(R.string.key_last_code), ""));
        idNumberField.setText(preferences.getString(getString(R.string.key_last_id), ""));
        amountField.setText("");
        // Focus goes to the first of phone, code and ID that is still empty, and to the amount
        // when all three are filled. This overrides the phone focus that selectBankAt just
        // requested.
        if (fieldValues[1].isEmpty())
            phoneField.requestFocus();
        else if (fieldValues[2].isEmpty())
            bankCodeField.requestFocus();
        else if (fieldValues[3].isEmpty())
            idNumberField.requestFocus();
        else
            amountField.requestFocus();
        // Hidden last because the watchers made it visible while the saved values were being
        // restored.
        resetImage.setVisibility(View.GONE);
        return successView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides copy and paste on the menu that is built by the host, since this form offers
        // neither.
        MenuItem copy = menu.findItem(R.id.menu_copy);
        MenuItem paste = menu.findItem(R.id.menu_paste);
        copy.setVisible(false);
        paste.setVisible(false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement ItemSelectionListener. If it does not, attaching throws
        // a RuntimeException.
        if (context instanceof ItemSelectionListener)
            listener = (ItemSelectionListener) context;
        else
            throw new RuntimeException(getString(R.string.must_implement_item_selection_listener, context.toString()));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener on detach makes notifyResult skip delivery when no activity is
        // attached.
        listener = null;
    }

    // Listener que se ejecuta cuando el usuario seleccionó un elemento del banco
    private void onBankChosen(DialogInterface dialog, int which) {
        selectBankAt(which);
        dialog.dismiss();
    }

    // Muestra el diálogo para seleccionar entre la lista de bancos
    private void showBankPicker() {
        AppUtils.hideKeyboard(activity);
        String[] bankNames = OptionItem.namesOf(bankList);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(activity, R.string.title_select_bank);
        // The current bank code is located in the list so the dialog opens with that bank already
        // checked.
        builder.setSingleChoiceItems(bankNames, OptionItem.indexOfCode(bankList, fieldValues[0]), this::onBankChosen);
        builder.show();
    }

    // Listener que se ejecuta al presionar el botón de envío
    private void onSubmitClicked(View view) {
        if (!isSubmitting) {
            isSubmitting = true;
            AppUtils.hideKeyboard(activity);
            // The enroll/cancel operation gets its own message, title and "proceed" button, and
            // its positive button leads to onConfirmTypeOne. Any other operation leads to
            // onConfirmTypeTwo. Both messages show the ID and the formatted amount.
            if (operationType.contentEquals(getString(R.string.op_enroll_cancel))) {
                String message = getString(R.string.confirm_one_message_15, fieldValues[3], AppUtils.formatParsedAmountFr(fieldValues[4], 2, true));
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.title_confirm_operation, message)
                        .setNegativeButton(R.string.cancel, this::onConfirmCancelled)
                        .setPositiveButton(R.string.proceed, this::onConfirmTypeOne)
                        .show();
            } else {
                String message = getString(R.string.confirm_two_message_15, fieldValues[3], AppUtils.formatParsedAmountFr(fieldValues[4], 2, true));
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.title_confirm, message)
                        .setNegativeButton(R.string.cancel, this::onSecondConfirmCancelled)
                        .setPositiveButton(R.string.yes, this::onConfirmTypeTwo)
                        .show();
            }
            // The bank, phone, code and ID are saved as soon as the dialog is shown, so they
            // persist even if the user then cancels. The amount is never saved. apply writes
            // asynchronously.
            preferences.edit()
                    .putString(getString(R.string.key_last_bank), fieldValues[0])
                    .putString(getString(R.string.key_last_phone), fieldValues[1])
                    .putString(getString(R.string.key_last_code), fieldValues[2])
                    .putString(getString(R.string.key_last_id), fieldValues[3])
                    .apply();
        }
    }

    // Restablece todos los campos a su valor inicial
    private void resetForm(View view) {
        // Both arrays are wiped first, and then the saved values are set again, so the watchers
        // rebuild the state exactly as onCreateView does.
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        selectBankByName(preferences.getString(getString(R.string.key_last_bank), getString(R.string.default_bank)));
        phoneField.setText(preferences.getString(getString(R.string.key_last_phone), ""));
        bankCodeField.setText(preferences.getString(getString(R.string.key_last_code), ""));
        idNumberField.setText(preferences.getString(getString(R.string.key_last_id), ""));
        amountField.setText("");
        // Resetting also releases the submit guard.
        isSubmitting = false;
        resetImage.setVisibility(View.GONE);
        if (fieldValues[1].isEmpty())
            phoneField.requestFocus();
        else if (fieldValues[2].isEmpty())
            bankCodeField.requestFocus();
        else if (fieldValues[3].isEmpty())
            idNumberField.requestFocus();
        else
            amountField.requestFocus();
    }

    // Listener que se ejecuta al presionar y mantener un campo de texto del formulario
    private boolean onPhoneLongClick(View view) {
        // Clearing is offered only when the current value matches the clearable pattern. The long
        // press is always consumed.
        if (AppUtils.validateField(getString(R.string.pattern_clearable), fieldValues[1]))
            confirmClearField(1);
        return true;
    }

    private boolean onCodeLongClick(View view) {
        if (AppUtils.validateField(getString(R.string.pattern_clearable), fieldValues[2]))
            confirmClearField(2);
        return true;
    }

    private boolean onIdLongClick(View view) {
        if (AppUtils.validateField(getString(R.string.pattern_clearable), fieldValues[3]))
            confirmClearField(3);
        return true;
    }

    // Entrega los datos del formulario al listener y libera el envío
    private void notifyResult() {
        // The false argument is passed unchanged to the listener. The guard is released whether or
        // not a listener is attached.
        if (listener != null)
            listener.onItemsSelected(fieldValues, false);
        isSubmitting = false;
    }

    private void onConfirmCancelled(DialogInterface dialog, int which) {
        // Lets the user submit again. The fields saved by onSubmitClicked stay saved.
        isSubmitting = false;
    }

    private void onConfirmTypeOne(DialogInterface dialog, int which) {
        // The first SMS is built from the bank code, phone, code, ID and raw amount string.
        fieldValues[9] = getString(R.string.sms_1_text_15, fieldValues[0], fieldValues[1], fieldValues[2], fieldValues[3], fieldValues[4]);
        // The second SMS carries the code and the formatted amount, using the template for the
        // enroll/cancel path.
        fieldValues[10] = getString(R.string.sms_2_text_15, fieldValues[2], AppUtils.formatParsedAmountFr(fieldValues[4], 2, true));
        notifyResult();
    }

    private void onSecondConfirmCancelled(DialogInterface dialog, int which) {
        isSubmitting = false;
    }

    private void onConfirmTypeTwo(DialogInterface dialog, int which) {
        fieldValues[9] = getString(R.string.sms_1_text_15, fieldValues[0], fieldValues[1], fieldValues[2], fieldValues[3], fieldValues[4]);
        // This differs from onConfirmTypeOne only in the template used for the second SMS.
        fieldValues[10] = getString(R.string.sms_2_text_15b, fieldValues[2], AppUtils.formatParsedAmountFr(fieldValues[4], 2, true));
        notifyResult();
    }

    // El usuario seleccionó borrar el texto de un campo
    private void confirmClearField(final int fieldIndex) {
        // The cancel button has no listener, so it only dismisses the dialog and leaves the field
        // and its saved value as they are.
        AppUtils.buildConfirmDialog(activity, R.string.title_confirm, R.string.confirm_no_clear_16)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> clearSavedField(fieldIndex, dialog, which))
                .show();
    }

    // El usuario confirmó el borrado del texto de un campo
    private void clearSavedField(int fieldIndex, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = preferences.edit();
        // Each case removes only that field's saved value and empties the field. The watcher then
        // marks it invalid, which disables submit. Any other index removes nothing.
        switch (fieldIndex) {
            case 1:
                editor.remove(getString(R.string.key_last_phone));
                phoneField.setText("");
                break;
            case 2:
                editor.remove(getString(R.string.key_last_code));
                bankCodeField.setText("");
                break;
            case 3:
                editor.remove(getString(R.string.key_last_id));
                idNumberField.setText("");
        }
        editor.apply();
    }

    // Seleccionar el banco deseado
    private void selectBankAt(int index) {
        // Any entry taken from the list counts as a valid bank, so flag 0 is set without further
        // checks.
        fieldValid[0] = true;
        fieldValues[0] = ((OptionItem) bankList.get(index)).getCode();
        bankField.setText(((OptionItem) bankList.get(index)).getName());
        // The bank layout's hint is chosen from the selected code.
        bankLayout.setHint(AppUtils.getIdTypeResIdSingular(fieldValues[0]));
        resetImage.setVisibility(View.VISIBLE);
        updateSubmitState();
        // After a bank is picked, focus moves straight to the phone number.
        phoneField.requestFocus();
    }

    private void selectBankByName(String bankName) {
        // The value passed in is looked up by code, matching what was saved from fieldValues[0].
        int bankIndex = OptionItem.indexOfCode(bankList, bankName);
        selectBankAt(bankIndex);
    }

    // Habilitar o deshabilitar el botón según la validez de los datos
    private void updateSubmitState() {
        boolean allValid = true;
        // The loop ANDs flags 0 to 4. For example, a valid bank, phone, code and ID with an amount
        // of 0 leaves the result false, so submit stays disabled.
        for (int index = 0; index < 5; index++) {
            allValid = allValid && fieldValid[index];
        }
        submitButton.setEnabled(allValid);
    }
}
