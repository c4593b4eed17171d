/*
 * Drives one form whose state lives in the shared values array and the validFlags pair. The bank
 * picker and the phone watcher write into them, and updateSubmitEnabled reads them. onCreateView
 * restores the last bank and phone from the preferences that onCreate opens, and the fragment
 * lifecycle runs onCreate first. A submit opens a confirm dialog chosen by the recipient code from
 * the arguments. Only a positive answer composes the texts and hands the array to the
 * ItemSelectionListener host that onAttach requires, while the sending flag blocks repeat submits
 * until a dialog button, the delivery or a clear resets it.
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

// Collects a destination bank and a phone number for an SMS send.
// The send button is enabled once both are valid; on confirm the composed values go to the host.
@SuppressLint("InflateParams")
public class SmsPhoneTransferFragment extends Fragment {
    /**
     * Read from the arguments in onCreate. onSubmitClick calls contentEquals on it to pick the
     * dialog, so the arguments are expected to carry the recipient key.
     */
    private String recipientCode;

    private FragmentActivity hostActivity;
    /**
     * Set in onAttach and nulled in onDetach, so a dialog answered after detaching delivers
     * nothing.
     */
    private ItemSelectionListener resultCallback;

    private int position;
    /**
     * Receives the composed text, but only in the CA confirm branch.
     */
    private BeneficiaryStore sender;

    private SharedPreferences prefs;

    // Bank picker entries, loaded from array resources when the fragment is created.
    private List banks = new ArrayList<>();

    /**
     * Set by the first submit click and cleared by either negative button, by finishWithResult or
     * by onClearClicked; while it is set, further submit clicks return at once.
     */
    private boolean sending = false;

    /**
     * Handed to the host as a whole: index 0 holds the bank code, 1 the trimmed phone, and 9 and
     * 10 the composed texts, while every other slot keeps the empty string from Arrays.fill.
     */
    private final String[] values = new String[11];
    /**
     * Index 0 turns true when a bank is chosen and index 1 follows the phone watcher; submit is
     * enabled only when both are true.
     */
    private final boolean[] validFlags = new boolean[2];

    private TextInputEditText bankField, phoneField;
    private TextInputLayout bankLayout;
    private Button submitButton;
    private ShapeableImageView clearButton;

    /**
     * The array itself is passed, so the host sees whatever it holds now, including indexes 9 and
     * 10 just set by a confirm handler.
     */
    private void finishWithResult() {
        if (resultCallback != null) resultCallback.onItemsSelected(values, false);
        sending = false;
    }

    /**
     * Emptying the field runs the phone watcher, which rewrites values[1] and validFlags[1] and
     * updates the button.
     */
    private void clearSavedPhone(@Nullable DialogInterface dialogInterface, int ignoredWhich) {
        prefs.edit().remove(getString(R.string.fixturePhone)).apply();
        phoneField.setText("");
    }

    private void onBankPicked(DialogInterface dialogInterface, int position) {
        selectBank(position);
        dialogInterface.dismiss();
    }

    /**
     * The current bank code is looked up so its row is preselected.
     */
    private void showBankPicker(View view) {
        AppUtils.hideKeyboard(hostActivity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, R.string.bank);
        builder.setSingleChoiceItems(OptionItem.namesOf(banks), OptionItem.indexOfCode(banks, values[0]), this::onBankPicked);
        builder.show();
    }

    /**
     * Returning true consumes the long press, so the bank field gets no default long-click
     * handling.
     */
    private static boolean consumeBankLongClick(View ignoredView) {
        return true;
    }

    /**
     * Only a number that passes validation under the phone key offers to forget it; the long press
     * is consumed either way.
     */
    private boolean onPhoneLongClick(View ignoredView) {
        if (AppUtils.validateField(getString(R.string.phone), values[1])) showClearConfirm();
        return true;
    }

    private void onSendConfirmCancel(@Nullable DialogInterface dialogInterface, int ignoredWhich) {
        sending = false;
    }

    /**
     * values[9] is built from the bank code and phone, and values[10] uses the CA pattern; this is
     * the only branch that saves values[10] to the store before delivery.
     */
    private void onSendConfirmed(@Nullable DialogInterface dialogInterface, int ignoredWhich) {
        values[9] = getString(R.string.vzlaCSmsPattern, values[0], values[1]);
        values[10] = getString(R.string.smsCASmsPattern);

        sender.insertRegistro(values[10]);
        finishWithResult();
    }

    private void onSendWarningCancel(@Nullable DialogInterface dialogInterface, int ignoredWhich) {
        sending = false;
    }

    /**
     * Builds the same values[9] as the CA branch, but values[10] uses the other pattern and
     * nothing is written to the store.
     */
    private void onSendWarningConfirmed(@Nullable DialogInterface dialogInterface, int ignoredWhich) {
        values[9] = getString(R.string.vzlaCSmsPattern, values[0], values[1]);
        values[10] = getString(R.string.smsPagoCASmsPattern);
        finishWithResult();
    }

    /**
     * The dialogs do not block, so the bank and phone are written to preferences as soon as the
     * dialog opens, whatever the answer.
     */
    private void onSubmitClick(View ignoredView) {
        if (sending) return;
        sending = true;
        AppUtils.hideKeyboard(hostActivity);

        if (recipientCode.contentEquals(getString(R.string.CA))) {
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.confirmCaption, getString(R.string.bankCASmsAnm2)).setNegativeButton(R.string.no, this::onSendConfirmCancel).setPositiveButton(R.string.yes, this::onSendConfirmed).show();
        } else {
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.warnCaption, getString(R.string.bankCSmsAnm2)).setNegativeButton(R.string.no, this::onSendWarningCancel).setPositiveButton(R.string.accept, this::onSendWarningConfirmed).show();
        }

        prefs.edit().putString(getString(R.string.fixtureBank), values[0]).putString(getString(R.string.fixturePhone), values[1]).apply();
    }

    /**
     * Resets to the saved bank and phone rather than to blank fields; setText runs the watcher,
     * which refills values[1] and validFlags[1] after the fill wiped them.
     */
    private void onClearClicked(View ignoredView) {
        Arrays.fill(values, "");
        Arrays.fill(validFlags, false);

        selectBankByCode(prefs.getString(getString(R.string.fixtureBank), getString(R.string.emptyBankCode)));
        phoneField.setText(prefs.getString(getString(R.string.fixturePhone), ""));
        updateSubmitEnabled();
        sending = false;

        // Hidden last because the restoring calls above make it visible.
        clearButton.setVisibility(View.GONE);
        phoneField.requestFocus();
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
        // Starting every slot as an empty string means unused indexes reach the host as "" rather
        // than null.
        Arrays.fill(values, "");
        Arrays.fill(validFlags, false);

        if (getArguments() != null) {
            position = getArguments().getInt(getString(R.string.position));
            recipientCode = getArguments().getString(getString(R.string.recipient));
        }

        sender = new BeneficiaryStore(hostActivity);

        // Built from a codes array resource and a titles array resource; the picker and the code
        // lookups index into this list.
        banks = OptionItem.loadEntries(hostActivity, R.array.sms_targets_codes, R.array.sms_targets_titles);

        // This preferences file holds the saved bank and phone and also the tag used as the
        // Crashlytics user id, which falls back to the defaultTag resource when none is stored.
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
        View root = inflater.inflate(R.layout.sms_convert_transfer_layout, container, false);

        bankField = root.findViewById(R.id.bankCode);
        bankLayout = root.findViewById(R.id.bankLayout);
        phoneField = root.findViewById(R.id.phoneNumber);

        submitButton = root.findViewById(R.id.submitAction);
        clearButton = root.findViewById(R.id.clearActionBtn);

        bankField.setOnClickListener(this::showBankPicker);
        bankField.setOnLongClickListener(SmsPhoneTransferFragment::consumeBankLongClick);

        // Each edit stores the trimmed text, validates it under the phoneT key, shows the clear
        // button and refreshes submit.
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

        submitButton.setOnClickListener(this::onSubmitClick);
        clearButton.setOnClickListener(this::onClearClicked);

        // Restoring through selectBankByCode and setText sets the flags, hint and button by the
        // same paths as user input.
        selectBankByCode(prefs.getString(getString(R.string.fixtureBank), getString(R.string.emptyBankCode)));
        phoneField.setText(prefs.getString(getString(R.string.fixturePhone), ""));
        updateSubmitEnabled();

        phoneField.requestFocus();

        // Hidden after the restore, which made it visible, so a freshly opened form shows no clear
        // button.
        clearButton.setVisibility(View.GONE);

        return root;
    }

    // Asks before removing the saved phone number.
    private void showClearConfirm() {
        AppUtils.buildConfirmDialog(hostActivity, R.string.warnCaption, R.string.bankTAnm1).setNegativeButton(R.string.no,  null).setPositiveButton(R.string.clear_phone_ok, this::clearSavedPhone).show();
    }

    /**
     * position must be a valid index into banks. The code, name and flag are set together, then
     * the layout hint is taken from the chosen code and focus moves to the phone.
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

    private void updateSubmitEnabled() {
        submitButton.setEnabled(validFlags[0] && validFlags[1]);
    }
}
