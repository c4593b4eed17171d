/*
 * Drives a payment form where the user picks one of three configured bank options, enters a
 * recipient, an amount and an optional note, confirms in a dialog, and hands the filled values
 * array to the hosting activity through SelectionResetListener. Text watchers keep the shared
 * values and validity arrays in step with the inputs, and they enable the save button only when
 * alias, recipient and amount are all valid. Save and delete each check whether the operation key
 * names the mobile flow, show a confirm dialog, and on confirmation fill the summary and message
 * slots. saveAndNotify then stores the recipient and calls the host. A busy flag stops a second
 * dialog from opening until the first is answered, and SMS values passed in the arguments prefill
 * the form and lock its recipient and note fields.
 */
package net.pridabex.pagomovilsms;

import app.host.SelectionResetListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SuppressLint({"InflateParams"})
public class PaymentFormFragment3 extends Fragment {

    // Captured in onCreate and used as the context for dialogs, intents, preferences and the
    // keyboard helper.
    private FragmentActivity activity;
    private SharedPreferences prefs;
    // Holds the three OptionItem bank choices built in onCreate; a dialog index maps straight into
    // this list, so its order is the picker order.
    private final List aliases = new ArrayList();
    // Created as a field initializer, so it exists from construction; it starts the alias and
    // instructions activities.
    protected final ActivityLauncher navigator = ActivityLauncher.register(this);

    // Parts split from the SMS values argument: index 0 is the recipient, 1 the amount and 2 the
    // note; the -1 split limit keeps trailing empty parts, so an empty note still yields an
    // element.
    private String[] extraValues;
    private String extraKey;
    private FeeSchedule feeConfig;

    private TextInputEditText aliasInput, amountInput, noteInput;
    private AutoCompleteTextView recipientInput;
    private TextInputLayout amountLayout;
    private Button saveButton;
    private ShapeableImageView statusIcon;

    // mode, fromSearch and requestCode come from the arguments and are only forwarded unchanged to
    // the activities this form launches.
    private int mode;
    private boolean fromSearch;
    // Whole amount parsed from the amount field, 0 when the text fails validation; it drives both
    // validity[2] and the amount hint.
    private long amountValue = 0;
    // busy is set when a save or delete dialog opens and cleared on every cancel and after
    // saveAndNotify, so repeated taps open one dialog; manualEntry is true for delete flows, false
    // for save flows, and goes to the host with the values.
    private boolean hasPhoneExtra, hasAliasExtra, hasNoteExtra, busy = false, manualEntry = false;
    private int requestCode;

    private BeneficiaryStore paymentStore;
    private final String[] values = new String[6]; // 0:alias, 1:recipient, 2:amount, 3:note, 4:summary, 5:message
    // Flags for alias, recipient and amount, in that order; the note has no flag, so the save
    // button never waits on it.
    private final boolean[] validity = new boolean[3];

    // Host callback, set in onAttach and cleared in onDetach.
    private SelectionResetListener listener;

    @Override
    public void onDetach() {
        super.onDetach();
        // saveAndNotify checks for this null before calling the host.
        this.listener = null;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the listener interface fails at once with a
        // RuntimeException.
        if (context instanceof SelectionResetListener) {
            this.listener = (SelectionResetListener) context;
        } else throw new RuntimeException(getString(R.string.fragment_implements_selection, context
                .toString()));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.activity = getActivity();
        // Every slot starts as an empty string, so the isEmpty checks on the note and amount work
        // before any typing.
        Arrays.fill(this.values, "");
        Arrays.fill(this.validity, false);

        if (getArguments() != null) {
            this.fromSearch = getArguments().getBoolean(getString(R.string.extra_is_from_search));
            this.mode = getArguments().getInt(getString(R.string.extra_operation_mode));
            this.requestCode = getArguments().getInt(getString(R.string.extra_request_code));
            this.extraKey = getArguments().getString(getString(R.string.extra_operation_type));
            this.hasAliasExtra = getArguments().getBoolean(getString(R.string.extra_payment_by_alias), false);
            this.hasPhoneExtra = getArguments().getBoolean(getString(R.string.extra_payment_by_phone), false);
            this.hasNoteExtra = getArguments().getBoolean(getString(R.string.extra_payment_by_concept), false);
            // The SMS string is read only when at least one SMS flag is set; otherwise extraValues
            // stays null and onCreateView never reads it.
            if(this.hasAliasExtra || this.hasPhoneExtra || this.hasNoteExtra) this.extraValues = getArguments()
                    .getString(getString(R.string.extra_sms_values), "")
                    .split(";", -1);
        }

        paymentStore = new BeneficiaryStore(activity);
        prefs = activity.getSharedPreferences(getString(R.string.application_name),
                Context.MODE_PRIVATE);
        // Bank options for the alias picker, names configurable in preferences
        aliases.add(new OptionItem(prefs.getString(getString(R.string.backend_hostname), getString(R.string.default_hn_host)), getString(R.string.default_prefered_alias)));
        aliases.add(new OptionItem(prefs.getString(getString(R.string.backend_hostname2), getString(R.string.default_hn_host2)), getString(R.string.alternate_alias_1)));
        aliases.add(new OptionItem(prefs.getString(getString(R.string.backend_hostname3), getString(R.string.default_hn_host3)), getString(R.string.alternate_alias_2)));
        // requireNonNull makes the crash reporter call throw rather than receive a null preference
        // value.
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
                .setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.default_currency_symbol), getString(R.string.currency_default))));
        // The fee schedule is parsed from one preference string, with a resource default, and
        // later read by updateAmountHint.
        feeConfig = new FeeSchedule(prefs.getString(getString(R.string.mobile_fee_fixed_100), getString(R.string.default_mobile_fixed_100)));

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_form3, viewGroup, false);

        aliasInput = inflate.findViewById(R.id.input_bank_alias);
        TextInputLayout editaliasLayout = inflate.findViewById(R.id.input_layout_bank_recipient);
        // A tap opens the bank picker; a long press may offer to forget the saved bank.
        aliasInput.setOnClickListener(this::onPickAliasClick);
        aliasInput.setOnLongClickListener(this::onFieldLongClick);

        inflate.findViewById(R.id.button_delete_payment).setOnClickListener(this::onDeleteClick);

        recipientInput = inflate.findViewById(R.id.input_bank_recipient);
        recipientInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The trimmed recipient is stored and checked as a phone number; any edit also
                // shows the status icon, which clears the form when tapped.
                values[1] = charSequence.toString().trim();
                validity[1] = AppUtils.validateField(getString(R.string.extra_phone_number),
                        values[1]);
                statusIcon.setVisibility(View.VISIBLE);
                updateSaveButton();
            }
        });
        recipientInput.setOnLongClickListener(PaymentFormFragment3::consumeLongClick);

        editaliasLayout.setEndIconOnClickListener(this::onEndIconClick);

        inflate.findViewById(R.id.button_show_instructions).setOnClickListener(this::onInstructionsClick);

        amountLayout = inflate.findViewById(R.id.input_layout_bank_amount);
        amountInput = inflate.findViewById(R.id.input_bank_amount);
        amountInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String trim = charSequence.toString().trim();
                // Text that fails validation counts as 0, so values[2] then holds "0" rather than
                // an empty string; typing 250 sets amountValue to 250, marks the amount valid and
                // updates the hint.
                amountValue = AppUtils.validateField(
                        getString(R.string.extra_amount), trim) ? Long.parseLong(trim) : 0;
                validity[2] = amountValue > 0;
                values[2] = Long.toString(amountValue);
                statusIcon.setVisibility(View.VISIBLE);
                updateSaveButton();
                updateAmountHint();
            }
        });

        noteInput = inflate.findViewById(R.id.input_bank_note);
        noteInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The note only refreshes the button; it has no validity flag.
                values[3] = charSequence.toString().trim();
                updateSaveButton();
            }
        });

        saveButton = inflate.findViewById(R.id.button_save_payment);
        saveButton.setOnClickListener(this::onSaveClick);
        // The save button and status icon are looked up before selectAliasByKey runs, because
        // selectAlias uses both.
        statusIcon = inflate.findViewById(R.id.ib_status_indicator);
        statusIcon.setOnClickListener(this::onClearClick);

        // Restores the bank code last saved by onSaveClick, or the default code when none is
        // stored.
        selectAliasByKey(prefs.getString(getString(R.string.shared_backend_cell_number), getString(R.string.default_prefered_alias)));
        loadAliasAdapter();
        // selectAlias made the status icon visible; hiding it here shows a fresh form without it.
        statusIcon.setVisibility(View.GONE);

        if (this.hasAliasExtra || this.hasPhoneExtra || this.hasNoteExtra) {
            // Setting the text fires the recipient watcher, so validity[1] is computed from the
            // SMS value.
            recipientInput.setText(this.extraValues[0]);
            recipientInput.setEnabled(false);
            // A positive SMS amount goes through showAmountSuggestion, which locks the amount
            // field; zero or less leaves the field empty, editable and focused.
            if (Double.parseDouble(this.extraValues[1]) > 0)
                showAmountSuggestion(this.extraValues[1]);
            else {
                amountInput.setText("");
                amountInput.setEnabled(true);
                amountInput.requestFocus();
            }
            noteInput.setText(this.extraValues[2]);
            noteInput.setEnabled(false);
            // The watchers fired by the prefill showed the status icon again, so it is hidden once
            // more.
            statusIcon.setVisibility(View.GONE);
        }

        return inflate;
    }

    // Opens the send confirmation. Both dialogs get the same message arguments: recipient, amount
    // formatted with two decimals, and the note wrapped in payment_detail only when it is not
    // empty.
    private void onSaveClick(View view) {
        manualEntry = false;
        if (!busy) {
            busy = true;
            AppUtils.hideKeyboard(this.activity);
            // Only an operation key equal to the mobile string picks the mobile dialog; any other
            // value takes the bank path.
            boolean isMobile = this.extraKey.contentEquals(getString(R.string.extra_operation_mobile));
            if (isMobile) {
                String message = getString(R.string.mobile_confirm_send,
                        this.values[1],
                        AppUtils.formatParsedAmountFr(this.values[2], 2, true),
                        this.values[3].isEmpty() ? "" : getString(R.string.payment_detail,
                                this.values[3]));
                AppUtils.buildConfirmDialogWithMessage(this.activity,
                                R.string.mobile_data_title, message)
                        .setNegativeButton(R.string.bank_alert_cancel,
                                (dialog, which) -> this.onNeutralCancel(dialog, which))
                        .setPositiveButton(R.string.mobile_alert_confirm,
                                (dialog, which) -> this.onSaveConfirmed(dialog, which))
                        .show();
            } else {
                String message = getString(R.string.bank_confirm_send,
                        this.values[1],
                        AppUtils.formatParsedAmountFr(this.values[2], 2, true),
                        this.values[3].isEmpty() ? "" : getString(R.string.payment_detail,
                                this.values[3]));
                AppUtils.buildConfirmDialogWithMessage(this.activity,
                                R.string.bank_confirm_title, message)
                        .setNegativeButton(R.string.bank_alert_cancel,
                                (dialog, which) -> this.resetBusyFlag(dialog, which))
                        .setPositiveButton(R.string.bank_alert_confirm,
                                (dialog, which) -> this.onSaveSecondaryConfirmed(dialog, which))
                        .show();
            }
            // show() returns at once, so the chosen bank code is saved here whether the user later
            // confirms or cancels.
            prefs.edit()
                    .putString(getString(R.string.shared_backend_cell_number),
                            this.values[0])
                    .apply();
        }
    }

    // Resets arrays and inputs to a blank, editable form. Clearing each field fires its watcher,
    // which re-evaluates that field's flag; the saved bank option is reselected so the alias slot
    // is valid again.
    private void onClearClick(View view) {
        manualEntry = false;
        busy = false;

        Arrays.fill(this.values, "");
        Arrays.fill(this.validity, false);
        selectAliasByKey(prefs.getString(getString(R.string.shared_backend_cell_number), getString(R.string.default_prefered_alias)));
        recipientInput.setText("");
        recipientInput.setEnabled(true);
        amountInput.setText("");
        amountInput.setEnabled(true);
        noteInput.setText("");
        noteInput.setEnabled(true);
        recipientInput.requestFocus();
        // Hidden last because the watchers and selectAlias have just made it visible.
        statusIcon.setVisibility(View.GONE);
    }

    // The reset offer appears only when the current bank code passes the phone-number check; both
    // branches return true, so the long press counts as handled either way.
    private boolean onFieldLongClick(View view) {
        if (AppUtils.validateField(getString(R.string.extra_phone_number),
                this.values[0])) {
            this.showConfirmDialog();
            return true;
        }
        return true;
    }

    // Follows onSaveClick for removing a payment, but sets manualEntry to true so the host can
    // tell the delete flow apart.
    private void onDeleteClick(View view) {
        manualEntry = true;
        if (!busy) {
            busy = true;
            AppUtils.hideKeyboard(this.activity);
            boolean isMobile = this.extraKey.contentEquals(getString(R.string.extra_operation_mobile));
            if (isMobile) {
                AppUtils.buildConfirmDialog(this.activity,
                                R.string.mobile_data_title, R.string.mobile_confirm_delete_payment)
                        .setNegativeButton(R.string.bank_alert_cancel,
                                (dialog, which) -> this.onDeleteCancelled(dialog, which))
                        .setPositiveButton(R.string.mobile_alert_confirm,
                                (dialog, which) -> this.onDeleteConfirmed(dialog, which))
                        .show();
            } else {
                AppUtils.buildConfirmDialog(this.activity,
                                R.string.bank_confirm_title, R.string.bank_confirm_delete_payment)
                        .setNegativeButton(R.string.bank_alert_cancel,
                                (dialog, which) -> this.onDeleteDismissed(dialog, which))
                        .setPositiveButton(R.string.bank_alert_confirm,
                                (dialog, which) -> this.onDeleteAlternative(dialog, which))
                        .show();
            }
        }
    }

    private void onDeleteDismissed(DialogInterface dialogInterface, int ignoredWhich) {
        this.busy = false;
    }

    // Bank-path delete fills the summary and message slots but, unlike the mobile path, writes no
    // registry entry.
    private void onDeleteAlternative(DialogInterface dialogInterface, int ignoredWhich) {
        this.values[4] = getString(R.string.registry_cancel_short);
        this.values[5] = getString(R.string.registry_cancel_extended);
        this.saveAndNotify();
    }

    private void onDeleteCancelled(DialogInterface dialogInterface, int ignoredWhich) {
        this.busy = false;
    }

    // Mobile-path delete records its message with insertRegistro before notifying the host.
    private void onDeleteConfirmed(DialogInterface dialogInterface, int ignoredWhich) {
        this.values[4] = getString(R.string.registry_cancel_short);
        this.values[5] = getString(R.string.registry_safe_cancel);
        this.paymentStore.insertRegistro(this.values[5]);
        this.saveAndNotify();
    }

    // Returning true marks the long press on the recipient field as handled.
    private static boolean consumeLongClick(View view) {
        return true;
    }

    private void onAliasChosen(DialogInterface dialogInterface, int index) {
        this.selectAlias(index);
        dialogInterface.dismiss();
    }

    // Forgets the saved bank code and falls back to the default option.
    private void onResetPreferences(DialogInterface dialogInterface, int ignoredWhich) {
        prefs.edit()
                .remove(getString(R.string.shared_backend_cell_number))
                .apply();
        selectAliasByKey(getString(R.string.default_prefered_alias));
    }

    // Does nothing when the form was prefilled from SMS values, because the recipient is locked
    // then. Otherwise the alias screen gets the current mode, request code and search flag plus
    // this form's origin tag, and its result comes back through onAliasPicked.
    private void onEndIconClick(View view) {
        if (this.hasAliasExtra || this.hasPhoneExtra || this.hasNoteExtra)
            return;
        Intent intent = new Intent(this.activity, AliasActivity.class);
        intent.putExtra(getString(R.string.extra_is_from_search), this.fromSearch);
        intent.putExtra(getString(R.string.extra_request_code), this.requestCode);
        intent.putExtra(getString(R.string.extra_operation_mode), this.mode);
        intent.putExtra(getString(R.string.extra_origin_form),
                getString(R.string.extra_form_operation_1));
        navigator.launch(intent, result -> onAliasPicked((androidx.activity.result.ActivityResult) result));
    }

    private void onAliasPicked(androidx.activity.result.ActivityResult result) {
        // Cancelled results, or results without data, leave the form
        // untouched.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // Setting the text fires the recipient watcher, which validates the returned name; the
            // cursor then moves to the end.
            this.recipientInput.setText(result.getData().getStringExtra(getString(R.string.extra_recipient_name)));
            this.recipientInput.setSelection(recipientInput.getText().toString().length());

            // Focus goes to the amount while it has no value yet, else to the note.
            if (this.values[2].isEmpty()) {
                this.amountInput.requestFocus();
            } else {
                this.noteInput.requestFocus();
            }
        }
    }

    private void onInstructionsClick(View view) {
        Intent intent = new Intent(this.activity, InstruccionesActivity.class);
        intent.putExtra(getString(R.string.extra_is_from_search), this.fromSearch);
        // This extra carries a string resource id, not text.
        intent.putExtra(getString(R.string.extra_operation_id), R.string.instrucciones_comun_pago_movil);
        intent.putExtra(getString(R.string.extra_request_code), this.requestCode);
        intent.putExtra(getString(R.string.extra_operation_mode), this.mode);
        intent.putExtra(getString(R.string.extra_show_intro), false);
        navigator.launch(intent);
    }

    private void onPickAliasClick(View view) {
        AppUtils.hideKeyboard(this.activity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(this.activity, R.string.mobile_alert_choose_fast_bank);
        // The current bank code picks the checked row, so the dialog opens on the option already
        // in use.
        builder.setSingleChoiceItems(OptionItem.namesOf(this.aliases),
                OptionItem.indexOfCode(this.aliases, this.values[0]),
                (dialog, which) -> this.onAliasChosen(dialog, which));
        builder.show();
    }


    // The helper text shows the larger of amount times the primary rate and the fixed primary
    // amount: with a rate of 0.003 and a minimum of 5, an amount of 1000 gives 3, so 5 is shown,
    // while 5000 gives 15. A zero amount restores the plain prompt.
    private void updateAmountHint() {
        if (amountValue > 0) {
            amountLayout.setHint(getString(R.string.bank_amount_hint, AppUtils.formatDecimalFr(amountValue, 2, true)));
            amountLayout.setHelperText(HtmlCompat
                    .fromHtml(getString(R.string.mobile_amount_hint,
                                    AppUtils.formatDecimalFr(Math.max(amountValue * feeConfig.getPrimaryRate(), feeConfig.getPrimaryAmount()),
                                            2, true)),
                            0));

        } else {
            amountLayout.setHint(R.string.bank_amount_say);
            amountLayout.setHelperText("");
        }
    }

    // Fills the recipient suggestions with the texts of stored entries that saveAndNotify inserts;
    // with no stored entries no adapter is set.
    private void loadAliasAdapter() {
        List aliasList = this.paymentStore.getAliasBncList();
        String[] sMenuOpciones = new String[aliasList.size()];
        for (int i = 0; i < aliasList.size(); i++) {
            sMenuOpciones[i] = ((LongStringPair) aliasList.get(i)).getText();
        }
        if (aliasList.size() > 0) {
            ArrayAdapter adapter = new ArrayAdapter<>(this.activity, android.R.layout.simple_list_item_1, sMenuOpciones);
            recipientInput.setAdapter(adapter);
        }
    }

    private void showConfirmDialog() {
        AppUtils.buildConfirmDialog(this.activity, R.string.bank_confirm_title, R.string.mobile_alert_reset_msg)
                .setNegativeButton(R.string.bank_alert_cancel, null)
                .setPositiveButton(R.string.mobile_alert_reset_clear,
                        (dialog, which) -> this.onResetPreferences(dialog, which))
                .show();
    }

    // Whole-number strings fill the field directly. Otherwise a dialog offers the value rounded
    // down or up, so a parsed 150.5 offers 150 and 151, and cancelling asks the host to reset. The
    // field is disabled in both cases, so only the suggested or rounded amount can be used.
    private void showAmountSuggestion(String decimal) {
        if (AppUtils.isWholeNumberString(decimal)) {
            this.amountInput.setText(AppUtils.formatDecimalPlain(Math.floor(AppUtils.parseAmount(decimal)), 0));
        } else {
            String floor = AppUtils.formatDecimalPlain(Math.floor(AppUtils.parseAmount(decimal)), 0);
            String ceiling = AppUtils.formatDecimalPlain(Math.ceil(AppUtils.parseAmount(decimal)), 0);

            AppUtils.buildConfirmDialogWithMessage(activity, R.string.bank_confirm_title,
                    getString(R.string.amount_retrieved_fits,
                            this.getString(R.string.starting_amount),
                            AppUtils.formatParsedAmountFr(decimal, 2, false), floor, ceiling))
                    .setPositiveButton(getString(R.string.amount_round_option, floor),
                            (dialog, which) -> fillAmountFloor(floor, dialog, which))
                    .setNeutralButton(getString(R.string.amount_round_option, ceiling),
                            (dialog, which) -> fillAmountCeil(ceiling, dialog, which))
                    .setNegativeButton(R.string.bank_alert_cancel,
                            (dialog, which) -> onConfirmSend(dialog, which))
                    .show();
        }
        this.amountInput.setEnabled(false);
    }

    // Starts from true and ANDs each of the three flags, so saving is enabled only when alias,
    // recipient and amount are all valid.
    private void updateSaveButton() {
        boolean n = true;

        for (int i = 0; i < 3; i++) {
            n = n && this.validity[i];
        }
        saveButton.setEnabled(n);
    }

    // Stores the option's code in values[0] and shows its name; any chosen option counts as valid.
    private void selectAlias(int index) {
        values[0] = ((OptionItem) aliases.get(index)).getCode();
        aliasInput.setText(((OptionItem) aliases.get(index)).getName());
        validity[0] = true;
        statusIcon.setVisibility(View.VISIBLE);
        updateSaveButton();
        recipientInput.requestFocus();
    }

    private void selectAliasByKey(String alias) {
        selectAlias(OptionItem.indexOfCode(this.aliases, alias));
    }

    // Stores the recipient for later suggestions, passes the values array itself, not a copy, to
    // the host together with manualEntry, then clears busy so a new dialog can open.
    private void saveAndNotify() {

        this.paymentStore.insertAliasBnc(this.values[1]);
        // The listener may be null once onDetach has cleared it.
        if (this.listener != null) {
            this.listener.onItemsSelected(this.values, this.manualEntry);
        }
        this.busy = false;
    }

    private void fillAmountFloor(String floor, DialogInterface d, int which) {
        this.amountInput.setText(floor);
    }

    private void fillAmountCeil(String ceiling, DialogInterface d, int which) {
        this.amountInput.setText(ceiling);
    }

    // Cancelling the rounding dialog leaves the disabled amount field empty and asks the host to
    // reset.
    private void onConfirmSend(DialogInterface d, int which) {
        this.listener.onReset();
    }

    private void resetBusyFlag(DialogInterface dialogInterface, int which) {
        this.busy = false;
    }

    // Bank-path send confirmation: the summary combines bank code, recipient and raw amount, the
    // message uses bank_send_confimation, and no registry entry is written.
    private void onSaveSecondaryConfirmed(DialogInterface dialogInterface, int ignoredWhich) {
        this.values[4] = getString(R.string.bank_operation_done, this.values[0], this.values[1], this.values[2]);
        this.values[5] = getString(R.string.bank_send_confimation,
                AppUtils.formatParsedAmountFr(this.values[2], 2, true),
                this.values[1],
                this.values[3].isEmpty() ? "" : getString(R.string.payment_detail,
                        this.values[3]));
        this.saveAndNotify();
    }

    // Mobile-path send confirmation: same summary, mobile message, and the message is also
    // recorded with insertRegistro.
    private void onSaveConfirmed(DialogInterface dialogInterface, int ignoredWhich) {
        this.values[4] = getString(R.string.bank_operation_done, this.values[0], this.values[1], this.values[2]);
        this.values[5] = getString(R.string.mobile_send_confirmation,
                AppUtils.formatParsedAmountFr(this.values[2], 2, true),
                this.values[1],
                this.values[3].isEmpty() ? "" : getString(R.string.payment_detail,
                        this.values[3]));
        this.paymentStore.insertRegistro(this.values[5]);
        this.saveAndNotify();
    }

    // Cancelling the mobile send dialog only clears busy, leaving the form as it was.
    private void onNeutralCancel(DialogInterface dialogInterface, int ignoredWhich) {
        this.busy = false;
    }

}
