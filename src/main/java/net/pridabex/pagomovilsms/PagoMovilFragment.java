/*
 * Collects a bank code and an account number for a mobile payment, checks both, and hands them to
 * the hosting activity. The nine-slot fields array carries the result: slot 0 holds the chosen
 * bank code, slot 1 the trimmed account text, and slots 7 and 8 a formatted summary and a status
 * message set on confirmation, while the rest stay empty strings. validFlags tracks the two
 * checks, and updateSubmitState enables the submit button only when both pass. Submit shows one of
 * two confirm dialogs chosen by the action argument, saves the entries to preferences, and on
 * confirm passes the array to the listener, while busy blocks repeated submits.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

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
public class PagoMovilFragment extends Fragment {

    /**
     * Shared with the host through onItemsSelected; filled with "" in onCreate and on reset, so no
     * slot is null when it is passed on.
     */
    private final String[] fields = new String[9];
    /**
     * Index 0 is the bank check and index 1 the account check; updateSubmitState needs both true.
     */
    private final boolean[] validFlags = new boolean[2];
    private BeneficiaryStore dataStore;
    /**
     * Raw list of OptionItem entries built from two parallel resource arrays (names and values);
     * entries are cast to OptionItem where used.
     */
    private List banks = new ArrayList<>();
    private FragmentActivity activity;
    /**
     * Set in onAttach and cleared in onDetach, which is why dispatchResult checks it for null.
     */
    private ItemSelectionListener listener;
    private Button submitButton;
    private TextInputEditText bankField;
    private TextInputLayout bankLayout;
    private TextInputEditText accountField;
    private ShapeableImageView resetImage;
    private int mode;
    /**
     * Compared with the new-transaction action in onSubmitClick to pick the confirmation dialog
     * and the status message placed in slot 8.
     */
    private String action;
    private SharedPreferences prefs;
    /**
     * Guard against double submission: set on the first submit click and cleared by either cancel
     * button, by dispatchResult and by reset.
     */
    private boolean busy = false;

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Throws a RuntimeException unless the host implements ItemSelectionListener, since results
     * can only leave this fragment through that listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof ItemSelectionListener)) {
            throw new RuntimeException(getString(R.string.msg_must_implement, context.toString()));
        } else listener = (ItemSelectionListener) context;
    }

    /**
     * Loads the bank list and preferences here, before onCreateView, because onCreateView reads
     * both to restore the saved bank and account.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(true);
        Arrays.fill(fields, "");
        Arrays.fill(validFlags, false);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mode = arguments.getInt(getString(R.string.key_mode));
            action = arguments.getString(getString(R.string.key_action));
        }
        dataStore = new BeneficiaryStore(activity);
        banks = OptionItem.loadEntries(activity, R.array.banco_pago_mov_items, R.array.banco_pago_mov_values);
        prefs = activity.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
        // Capturar el identificador del dispositivo
        String identProvider = prefs.getString(getString(R.string.key_ident), getString(R.string.default_ident));
        Objects.requireNonNull(identProvider);
        // Capturar el objeto 'FirebaseCrashlytics' de FireBase
        FirebaseCrashlytics crashlyticsProvider = FirebaseCrashlytics.getInstance();
        // Enviar el identificador a Crashlytics
        crashlyticsProvider.setUserId(identProvider);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Menu.findItem returns null when the menu has no item with this id, so this line relies
        // on the host's menu containing it.
        menu.findItem(R.id.action_bancos_registrados).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pagomovil, container, false);
        bankField = rootView.findViewById(R.id.et_banco);
        bankLayout = rootView.findViewById(R.id.tl_banco);
        accountField = rootView.findViewById(R.id.et_cuenta);
        submitButton = rootView.findViewById(R.id.b_continuar);
        resetImage = rootView.findViewById(R.id.img_restaurar);

        bankField.setOnClickListener(v -> onBankFieldClick(v));
        bankField.setOnLongClickListener(v -> onBankFieldLongClick(v));

        // On every edit, stores the trimmed text in slot 1, rechecks it, shows the reset icon and
        // refreshes the submit button.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fields[1] = s.toString().trim();
                validFlags[1] = AppUtils.validateField(getString(R.string.msg_desc_numero_de_cuenta), fields[1]);
                resetImage.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        };

        accountField.addTextChangedListener(textWatcher);
        accountField.setOnLongClickListener(v -> onAccountLongClick(v));
        submitButton.setOnClickListener(v -> onSubmitClick(v));
        resetImage.setOnClickListener(v -> onResetClick(v));
        // Restores the last saved bank code, or the default; selectBank fills fields[0] and sets
        // validFlags[0].
        selectBankByCode(prefs.getString(getString(R.string.key_banco_prefs), getString(R.string.default_banco)));
        // setText fires the text watcher, which fills fields[1] and validFlags[1] from the saved
        // account.
        accountField.setText(prefs.getString(getString(R.string.key_cuenta_prefs), ""));
        updateSubmitState();
        accountField.requestFocus();
        // Hidden last because selectBank and the text watcher, both run by the two calls above,
        // make the icon visible.
        resetImage.setVisibility(View.GONE);
        return rootView;
    }

    /**
     * Offers to clear the saved account only when validateField accepts fields[1]; returning true
     * consumes the long press in every case.
     */
    private boolean onAccountLongClick(View v) {
        if (AppUtils.validateField(getString(R.string.msg_en_blanco), fields[1])) {
            showClearDialog();
        }
        return true;
    }

    /**
     * Clears every slot and flag, then reloads the saved bank and account the same way
     * onCreateView does, and releases the busy guard.
     */
    private void onResetClick(View view) {
        Arrays.fill(fields, "");
        Arrays.fill(validFlags, false);
        selectBankByCode(prefs.getString(getString(R.string.key_banco_prefs), getString(R.string.default_banco)));
        accountField.setText(prefs.getString(getString(R.string.key_cuenta_prefs), ""));
        updateSubmitState();
        busy = false;
        resetImage.setVisibility(View.GONE);
        accountField.requestFocus();
    }

    /**
     * Returning true marks the long press as handled, so the field's default long-press handling
     * does not run.
     */
    private static boolean onBankFieldLongClick(View v) {
        return true;
    }

    /**
     * With no bank chosen yet, shows a plain list; otherwise a single-choice list with the current
     * bank checked, its position found by indexOfCode on fields[0].
     */
    private void onBankFieldClick(View v) {
        com.google.android.material.dialog.MaterialAlertDialogBuilder dialog = AppUtils.buildDialogFromRes(activity, R.string.titulo_lista_bancos);
        if (fields[0].isEmpty()) dialog.setItems(
            OptionItem.namesOf(banks), (dialogInterface, which) -> onBankChosen(dialogInterface, which)
        );
        else dialog.setSingleChoiceItems(
            OptionItem.namesOf(banks), OptionItem.indexOfCode(banks, fields[0]), (dialogInterface, which) -> onBankReselected(dialogInterface, which)
        );
        dialog.show();
    }

    private void onBankChosen(DialogInterface dialogInterface, int which) {
        selectBank(which);
        dialogInterface.dismiss();
    }

    private void onBankReselected(DialogInterface dialogInterface, int which) {
        selectBank(which);
        dialogInterface.dismiss();
    }

    private void onSubmitClick(View view) {
        // Ignores taps while a confirmation is pending or a result is being delivered.
        if (busy) return;
        else busy = true;
        AppUtils.hideKeyboard(activity);
        // The new-transaction action gets a confirm dialog that also logs a registration entry;
        // any other action gets a warning dialog and no log entry.
        if (action.contentEquals(getString(R.string.action_new_transaction))) {
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.titulo_confirmacion, getString(R.string.msg_se_registraran_estos_datos)).setNegativeButton(R.string.btn_cancelar, (dialog, which) -> onDialogCancel(dialog, which)).setPositiveButton(R.string.btn_continuar, (dialog, which) -> onConfirmDialog(dialog, which)).show();
        } else // Confirmacion realizada por medio de un mensaje
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.titulo_atencion, getString(R.string.msg_si_no_registro_ahora)).setNegativeButton(R.string.btn_cancelar, (dialog, which) -> onDialogCancelAlt(dialog, which)).setPositiveButton(R.string.btn_continuar, (dialog, which) -> onAlternateConfirm(dialog, which)).show();
        // Saved as soon as a dialog is shown, before the user confirms or cancels, so the next
        // visit and reset restore these values either way.
        prefs.edit().putString(getString(R.string.key_banco_prefs), fields[0]).putString(getString(R.string.key_cuenta_prefs), fields[1]).apply();
    }

    /**
     * Builds the summary in slot 7 from the bank code and account, stores the registration message
     * in slot 8 and writes it to the log before dispatching.
     */
    private void onConfirmDialog(DialogInterface dialogInterface, int which) {
        fields[7] = getString(R.string.txt_pagomovil_market, fields[0], fields[1]);
        fields[8] = getString(R.string.msg_registration_string);
        dataStore.insertRegistro(fields[8]);
        dispatchResult();
    }

    /**
     * Same slots as onConfirmDialog, but slot 8 carries the not-registered message and nothing is
     * written to the log.
     */
    private void onAlternateConfirm(DialogInterface dialogInterface, int which) {
        fields[7] = getString(R.string.txt_pagomovil_market, fields[0], fields[1]);
        fields[8] = getString(R.string.msg_data_not_registered);
        dispatchResult();
    }

    /**
     * Releases the guard so the submit button works again after a cancelled dialog.
     */
    private void onDialogCancel(DialogInterface dialogInterface, int which) {
        busy = false;
    }

    private void onDialogCancelAlt(DialogInterface dialogInterface, int which) {
        busy = false;
    }

    /**
     * position indexes banks; for example, position 2 stores the code of the third entry in
     * fields[0], shows its name, marks the bank valid and switches the bank layout hint by that
     * code.
     */
    private void selectBank(int position) {
        fields[0] = ((OptionItem) banks.get(position)).getCode();
        bankField.setText(((OptionItem) banks.get(position)).getName());
        validFlags[0] = true;
        resetImage.setVisibility(View.VISIBLE);
        updateSubmitState();
        bankLayout.setHint(AppUtils.getIdTypeResIdSingular(fields[0]));
        accountField.requestFocus();
    }

    /**
     * Finds the list position of a code and selects it; used to restore a saved or default bank.
     */
    private void selectBankByCode(String code) {
        int index = OptionItem.indexOfCode(banks, code);
        selectBank(index);
    }

    private void updateSubmitState() {
        boolean isValid = validFlags[0] && validFlags[1];
        submitButton.setEnabled(isValid);
    }

    private void showClearDialog() {
        AppUtils.buildConfirmDialog(activity, R.string.titulo_atencion, R.string.msg_registro_se_eliminaran).setNegativeButton(R.string.btn_cancelar, null).setPositiveButton(R.string.btn_eliminar, (dialog, which) -> onClearConfirmed(dialog, which)).show();
    }

    /**
     * Removes only the saved account, not the saved bank; setting the text to "" fires the
     * watcher, which rechecks slot 1 and updates the button.
     */
    private void onClearConfirmed(DialogInterface dialogInterface, int which) {
        prefs.edit().remove(getString(R.string.key_cuenta_prefs)).apply();
        accountField.setText("");
    }

    /**
     * Passes the whole fields array with false to the host, then releases the busy guard.
     */
    private void dispatchResult() {
        if (listener != null) listener.onItemsSelected(fields, false);
        busy = false;
    }
}
