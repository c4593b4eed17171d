/*
 * Collects an account number and a bank choice, then hands them to the host activity for an SMS
 * transfer. Typing in the account field and picking from the bank dialog fill values and
 * validFlags, and updateButtons enables both action buttons only when both flags are true. Either
 * button opens one confirmation dialog, guarded by dialogShowing, which also stores the current
 * account and bank in SharedPreferences. Confirming builds the SMS text and a beneficiary label,
 * optionally stores the label in BeneficiaryStore, and passes the whole array to the
 * ItemCheckListener host. onCreate must run before onCreateView, because the view setup reads
 * prefs and banks.
 */
package net.pridabex.pagomovilsms;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.host.ItemCheckListener;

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

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

// Pantalla de entrada de datos para transferencias a cuenta bancaria.
@SuppressLint("InflateParams")
public class AccountEntryFragment extends Fragment  {

    /**
     * Slot 0 holds the trimmed account text and slot 1 the selected bank code. Slot 7 holds the
     * SMS text and slot 8 the beneficiary label. The other slots stay empty strings, and the whole
     * array is sent to the host.
     */
    private final String[] values = new String[9];
    private final Button[] buttons = new Button[2];
    /**
     * Index 0 is the account check and index 1 is the bank check; the buttons need both.
     */
    private final boolean[] validFlags = new boolean[2];
    private FragmentActivity activity;
    private int mode;
    private String flowType;
    private TextInputEditText accountInput;
    private TextInputEditText bankInput;
    private ShapeableImageView resetIcon;
    private int choice;
    private ItemCheckListener listener;
    private BeneficiaryStore dataStore;
    private List banks = new ArrayList<>();
    private SharedPreferences prefs;
    /**
     * Stops a second confirmation dialog from stacking on repeated taps. The negative callbacks
     * and notifyListener set it back to false.
     */
    private boolean dialogShowing = false;

    // ============================================================
    // Eventos de usuario
    // ============================================================

    private void onOptionOneClick() {
        showOptionDialog(R.string.do_save_and_proceed);
    }

    private void onOptionTwoClick() {
        showOptionDialog(R.string.just_proceed);
    }

    /**
     * The setText call fires the account TextWatcher, which recomputes values[0] and validFlags[0]
     * and shows the reset icon. restoreBank may mark the bank valid again. Hiding the icon after
     * both steps is why it stays gone.
     */
    private void onClearClick() {
        Arrays.fill(values, "");
        Arrays.fill(validFlags, false);
        accountInput.setText(prefs.getString(getString(R.string.user_cell_account), ""));
        restoreBank(prefs.getString(getString(R.string.user_cell_bank), ""));
        dialogShowing = false;
        resetIcon.setVisibility(View.GONE);
        updateButtons();
        accountInput.requestFocus();
    }

    private boolean onAccountLongClick() {
        if (AppUtils.validateField(getString(R.string.clear_data_key), values[0])) {
            showClearConfirm(0);
        }
        return true;
    }

    /**
     * Returning true consumes the keyboard action. With no bank chosen yet, the bank picker opens
     * next instead of the keyboard just closing.
     */
    private boolean onAccountEditorAction() {
        if (values[1].isEmpty()) {
            bankInput.performClick();
        } else {
            AppUtils.hideKeyboard(activity);
        }
        return true;
    }

    // ============================================================
    // Diálogo de selección de banco
    // ============================================================

    private void onBankFieldClick() {
        // With no bank chosen, a plain list is shown. Otherwise a single-choice list is shown with
        // the current code pre-checked through indexOfCode.
        MaterialAlertDialogBuilder db = AppUtils.buildDialogFromRes(activity,
                R.string.title_dialog_select_bank);

        if (values[1].isEmpty()) {
            db.setItems(OptionItem.namesOf(banks), this::onBankSelected);
        } else {
            db.setSingleChoiceItems(OptionItem.namesOf(banks),
                    OptionItem.indexOfCode(banks, values[1]),
                    this::onBankConfirmed);
        }
        db.show();
    }

    private boolean onBankFieldLongClick() {
        if (AppUtils.validateField(getString(R.string.clear_data_key), values[1])) {
            showClearConfirm(1);
        }
        return true;
    }

    // ============================================================
    // Diálogos de confirmación
    // ============================================================

    private void showOptionDialog(int action) {
        // choice is updated even when a dialog is already open, so the value sent to the host is
        // the last button tapped.
        choice = action;

        if (!dialogShowing) {
            dialogShowing = true;
            AppUtils.hideKeyboard(activity);

            // A flowType equal to the var_to_save string selects the save flow. Any other value
            // gets the proceed-without-saving dialog.
            if (flowType.contentEquals(getString(R.string.var_to_save))) {
                String message = getString(R.string.save_account_message,
                        values[0]);
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.select_bank_title, message)
                        .setNegativeButton(R.string.canel, this::onDialogDismissed)
                        .setPositiveButton(R.string.save, this::onConfirmSaved).show();
            } else {
                String message = getString(R.string.proceed_account_message, values[0]);
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.retry_bank_title, message)
                        .setNegativeButton(R.string.canel, this::onRetryDismissed)
                        .setPositiveButton(R.string.no_save_proceed, this::onAlternateConfirmed).show();
            }

            // Writing prefs here means the next onCreateView or reset restores this account and
            // bank, even if the dialog is cancelled.
            prefs.edit().putString(getString(R.string.user_cell_account),
                            values[0])
                    .putString(getString(R.string.user_cell_bank), values[1]).apply();
        }
    }

    private void showClearConfirm(int field) {
        AppUtils.buildConfirmDialog(activity,
                R.string.retry_bank_title, R.string.confirm_clear_data)
                .setNegativeButton(R.string.canel,null)
                .setPositiveButton(R.string.confirm_clear_data_ok,
                        (dialog, which) -> clearField(field, dialog, which))
                .show();
    }

    // ============================================================
    // Acciones condicionales
    // ============================================================

    private void onConfirmSaved(DialogInterface dialog, int which) {
        // The SMS text is formatted from the bank code first and the account second. The label is
        // what BeneficiaryStore receives.
        values[7] = getString(R.string.send_sms_account, values[1], values[0]);
        values[8] = getString(R.string.account_beneficiary, values[0]);
        dataStore.insertRegistro(values[8]);
        notifyListener();
    }

    private void onRetryDismissed(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    /**
     * Same SMS text as the save path, but with a different label and nothing stored.
     */
    private void onAlternateConfirmed(DialogInterface dialog, int which) {
        values[7] = getString(R.string.send_sms_account, values[1], values[0]);
        values[8] = getString(R.string.account_beneficiary_number, values[0]);
        notifyListener();
    }

    private void onDialogDismissed(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    /**
     * field 0 is the account and field 1 is the bank. For the account, setText("") fires the
     * TextWatcher, which clears values[0] and validFlags[0] and refreshes the buttons. The bank
     * field has no watcher, so its slot and flag are reset by hand.
     */
    private void clearField(int field, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = prefs.edit();

        switch (field) {
            case 0:
                editor.remove(getString(R.string.user_cell_account));
                accountInput.setText("");
                break;
            case 1:
                editor.remove(getString(R.string.user_cell_bank));
                values[field] = "";
                validFlags[1] = false;
                bankInput.setText("");
                break;
        }

        editor.apply();
        // Runs after setText so that it overrides the icon the watcher just made visible.
        resetIcon.setVisibility(View.GONE);
    }

    // ============================================================
    // Diálogo de selección de banco
    // ============================================================

    private void onBankSelected(DialogInterface dialog, int which) {
        selectBank(which);
        // A single-choice list does not close itself on a tap, so both handlers dismiss
        // explicitly.
        dialog.dismiss();
    }

    private void onBankConfirmed(DialogInterface dialog, int which) {
        selectBank(which);
        dialog.dismiss();
    }
    // ============================================================
    // Aplicar selección
    // ============================================================

    private void selectBank(int index) {
        // index is the tapped row of the bank dialog, which lists banks in order; for example,
        // which = 2 takes the third OptionItem's code and name.
        validFlags[1] = true;
        values[1] = ((OptionItem) banks.get(index)).getCode();
        bankInput.setText(((OptionItem) banks.get(index)).getName());
        resetIcon.setVisibility(View.VISIBLE);
        updateButtons();
    }

    private void restoreBank(String code) {

        // An empty saved code only clears the bank slot and field and leaves validFlags[1] as it
        // was, so no bank counts as chosen.
        if (code.isEmpty()) {
            values[1] = code;
            bankInput.setText(code);
            return;
        }

        selectBank(OptionItem.indexOfCode(banks, code));
    }

    private void notifyListener() {
        if (listener != null) {
            // The false argument and choice go to the host together with the filled array.
            // Resetting dialogShowing afterwards allows another dialog.
            listener.onItemsChecked(values, choice, false);
        }
        dialogShowing = false;
    }

    private void updateButtons() {
        // For example, a valid account with no bank chosen leaves both buttons disabled.
        boolean enabled = validFlags[0] && validFlags[1];
        buttons[0].setEnabled(enabled);
        buttons[1].setEnabled(enabled);
    }

    // ============================================================
    // Ciclo de vida del Fragment
    // ============================================================

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, notifyListener skips the host call after detach.
        listener = null;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // The host activity must implement ItemCheckListener; any other host makes attachment
        // throw.
        if (ctx instanceof ItemCheckListener) {
            listener = (ItemCheckListener) ctx;
        } else {
            throw new RuntimeException(getString(R.string.error_host_item_listener, ctx.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(true);
        Arrays.fill(values, "");
        Arrays.fill(validFlags, false);

        if (getArguments() != null) {
            mode = getArguments().getInt(getString(R.string.screen_mode));
            flowType = getArguments().getString(getString(R.string.key_flow_type));
        }

        dataStore = new BeneficiaryStore(activity);
        // The bank list is built from two array resources. Its order is the order the bank dialog
        // shows and selectBank indexes.
        banks = OptionItem.loadEntries(activity,
                R.array.options_bank_v, R.array.options_bank);
        prefs = activity.getSharedPreferences(getString(R.string.prefs_file), Context.MODE_PRIVATE);
        // Uses the stored user phone as the crash-report user id, falling back to the empty_or
        // string when none is stored.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(
                prefs.getString(getString(R.string.user_phone), getString(R.string.empty_or))));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the info action on this screen.
        menu.findItem(R.id.action_info).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                               ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_find_by_account, container, false);

        accountInput = v.findViewById(R.id.edt_phone);
        bankInput = v.findViewById(R.id.edt_bank);
        buttons[0] = v.findViewById(R.id.bn_1);
        buttons[1] = v.findViewById(R.id.bn_2);
        resetIcon = v.findViewById(R.id.reset_icon);

        // --- Lógica de entrada ---
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed text is what is validated and stored. Any edit also shows the reset
                // icon.
                values[0] = s.toString().trim();
                validFlags[0] = AppUtils.isNumericOfLength(values[0], 10);
                resetIcon.setVisibility(View.VISIBLE);
                updateButtons();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        accountInput.setOnLongClickListener(p -> onAccountLongClick());
        accountInput.setOnEditorActionListener((p, a, k) -> onAccountEditorAction());
        bankInput.setOnClickListener(p -> onBankFieldClick());
        bankInput.setOnLongClickListener(p -> onBankFieldLongClick());

        // --- Botones ---
        buttons[0].setText(HtmlCompat.fromHtml(getString(R.string.button_save_and_proceed),
                HtmlCompat.FROM_HTML_MODE_LEGACY));

        buttons[1].setText(HtmlCompat.fromHtml(getString(R.string.button_just_proceed),
                HtmlCompat.FROM_HTML_MODE_LEGACY));

        buttons[0].setOnClickListener(p -> onOptionOneClick());
        buttons[1].setOnClickListener(p -> onOptionTwoClick());
        resetIcon.setOnClickListener(p -> onClearClick());
        // Refilling from prefs fires the TextWatcher and may call selectBank. Both make the reset
        // icon visible, so it is hidden again at the end.
        accountInput.setText(prefs.getString(getString(R.string.user_cell_account), ""));
        restoreBank(prefs.getString(getString(R.string.user_cell_bank), ""));
        accountInput.requestFocus();
        updateButtons();
        resetIcon.setVisibility(View.GONE);

        return v;
    }

}
