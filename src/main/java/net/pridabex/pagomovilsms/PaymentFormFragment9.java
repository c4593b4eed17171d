/*
 * A payment form fragment that collects an alias, a bank and an amount, then hands the collected
 * strings to the host activity. Entered data lives in a nine-slot string array, and three validity
 * flags decide whether the commit button is enabled. Text watchers and the bank dialog write the
 * first four slots and the flags, and each of them calls updateCommitButton. Commit shows a
 * confirmation dialog that builds the two message slots and passes the array to the host through
 * resetPendingState. The busy flag blocks repeated commits until the dialog is cancelled, the
 * result is delivered or the form is cleared.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

@SuppressLint("InflateParams")
public class PaymentFormFragment9 extends Fragment {
    private FragmentActivity activity;
    private ItemSelectionListener listener;
    private Button commitButton;
    private AutoCompleteTextView aliasField;
    private BeneficiaryStore store;
    /**
     * Slot layout: 0 is the trimmed alias, 1 the bank code, 2 the bank name, 3 the amount in
     * Double.toString form, and 7 and 8 the messages built at commit. Slots 4 to 6 are never
     * written here but are cleared with the rest.
     */
    private String[] values;
    /**
     * Flag 0 is the alias, flag 1 the bank, flag 2 an amount above zero; all three must be true to
     * enable commit.
     */
    private boolean[] validFields;
    private int accountType;
    protected final ActivityLauncher mActivityLauncher = ActivityLauncher.register(this);
    private boolean editingSettings;
    /**
     * Set when commit is clicked. It is cleared by cancel, by resetPendingState and by the delete
     * icon; while it is true, commit clicks do nothing.
     */
    private boolean busy;
    private int debitAmountType;
    private String paymentType;
    private TextInputEditText bankField;
    private TextInputLayout amountLayout;
    private TextInputEditText amountField;
    private ShapeableImageView deleteImage;
    /**
     * Holds OptionItem entries and is replaced in onCreate with the list built from the bank name
     * and code arrays.
     */
    private List banks;

    public PaymentFormFragment9() {
        // Slots start as null and are filled with empty strings in onCreate, before any view code
        // reads them.
        this.values = new String[9];
        this.validFields = new boolean[3];
        this.banks = new ArrayList();
        this.busy = false;
    }

    /**
     * Delivers the whole values array to the host with a false flag and then clears busy. If the
     * fragment has been detached, only busy is cleared.
     */
    public void resetPendingState() {
        if (this.listener != null) {
            this.listener.onItemsSelected(this.values, false);
        }
        this.busy = false;
    }

    /**
     * When a bank is already chosen, a single-choice list opens with the current bank checked,
     * found by matching values[1] against the codes. Otherwise a plain list opens. Both click
     * handlers store the code and name, set the bank flag, show the delete icon and move focus to
     * the amount.
     */
    private void showBankDialog(View view) {
        AppUtils.hideKeyboard(this.activity);
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(this.activity, R.string.banks);
        if (!this.values[1].isEmpty()) {
            builder.setSingleChoiceItems(OptionItem.namesOf(this.banks), OptionItem.indexOfCode(this.banks, this.values[1]), (dialog, which) -> {
                this.validFields[1] = true;
                this.values[1] = ((OptionItem)this.banks.get(which)).getCode();
                this.values[2] = ((OptionItem)this.banks.get(which)).getName();
                this.bankField.setText(((OptionItem)this.banks.get(which)).getName());
                this.deleteImage.setVisibility(View.VISIBLE);
                this.updateCommitButton();
                this.amountField.requestFocus();
                dialog.dismiss();
            });
        } else {
            builder.setItems(OptionItem.namesOf(this.banks), (dialog, which) -> {
                this.validFields[1] = true;
                this.values[1] = ((OptionItem)this.banks.get(which)).getCode();
                this.values[2] = ((OptionItem)this.banks.get(which)).getName();
                this.bankField.setText(((OptionItem)this.banks.get(which)).getName());
                this.deleteImage.setVisibility(View.VISIBLE);
                this.updateCommitButton();
                this.amountField.requestFocus();
                dialog.dismiss();
            });
        }
        builder.show();
    }

    // Commit is enabled only when alias, bank and amount are all valid
    private void updateCommitButton() {
        // Checks all three flags in turn. For example, a valid alias and bank with an amount of 0
        // gives false, so the button stays disabled.
        boolean allValid = true;
        for (int i = 0; i < 3; ++i) {
            allValid = (allValid && this.validFields[i]);
        }
        this.commitButton.setEnabled(allValid);
    }

    /**
     * Offers the saved alias texts as dropdown suggestions. With an empty store no adapter is set,
     * so any adapter already attached stays in place.
     */
    private void loadAliasAdapter() {
        final List<LongStringPair> aliasList = this.store.getAliasBancaribeList();
        final String[] array = new String[aliasList.size()];
        for (int i = 0; i < aliasList.size(); ++i) {
            array[i] = ((LongStringPair) aliasList.get(i)).getText();
        }
        if (aliasList.size() > 0) {
            final ArrayAdapter adapter = new ArrayAdapter<>(this.activity, android.R.layout.simple_list_item_1, array);
            this.aliasField.setAdapter(adapter);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ItemSelectionListener) {
            this.listener = (ItemSelectionListener) context;
            return;
        }
        // The host activity must implement the listener, because commit results are delivered only
        // through it.
        throw new RuntimeException(this.getString(R.string.error_parent_listener, context.toString()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this.requireActivity();
        this.setHasOptionsMenu(true);
        // Filling the slots with empty strings here is what lets showBankDialog call isEmpty and
        // the formatters read slots without a null check.
        Arrays.fill(this.values, "");
        Arrays.fill(this.validFields, false);
        if (this.getArguments() != null) {
            this.editingSettings = this.getArguments().getBoolean(this.getString(R.string.key_editing_settings));
            this.accountType = this.getArguments().getInt(this.getString(R.string.key_account_type));
            this.debitAmountType = this.getArguments().getInt(this.getString(R.string.key_debit_amount_type));
            this.paymentType = this.getArguments().getString(this.getString(R.string.key_payment_type));
        }
        this.store = new BeneficiaryStore(this.activity);
        this.banks = OptionItem.loadEntries(this.activity, R.array.optionlist_banks, R.array.codelist_banks);
        final SharedPreferences sharedPreferences = this.activity.getSharedPreferences(this.getString(R.string.file_settings), Context.MODE_PRIVATE);
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Falls back to the string resource when no version info is saved, and uses the value as
        // the Crashlytics user id.
        final String versionInfo = sharedPreferences.getString(this.getString(R.string.key_version_info), this.getString(R.string.na));
        Objects.requireNonNull(versionInfo);
        crashlytics.setUserId(versionInfo);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Hides the help item in the menu the host inflates; findItem must find that id, or the
        // call fails.
        menu.findItem(R.id.help_menu_item).setVisible(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.fragment9_layout, viewGroup, false);
        final TextInputLayout textInputLayout = (TextInputLayout)inflate.findViewById(R.id.text_bancaribe_field_alias);
        this.aliasField = (AutoCompleteTextView)inflate.findViewById(R.id.drop_bancaribe_field_alias);
        this.bankField = (TextInputEditText)inflate.findViewById(R.id.drop_bancaribe_field_bank);
        this.amountLayout = (TextInputLayout)inflate.findViewById(R.id.text_bancaribe_field_amount);
        this.amountField = (TextInputEditText)inflate.findViewById(R.id.drop_bancaribe_field_amount);
        this.commitButton = (Button)inflate.findViewById(R.id.button_bancaribe_commit);
        this.deleteImage = (ShapeableImageView)inflate.findViewById(R.id.image_bancaribe_delete);

        this.aliasField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                // Runs on every edit, including text set by a dropdown pick or by the alias
                // screen's result, so the alias flag always matches the field.
                PaymentFormFragment9.this.values[0] = charSequence.toString().trim();
                PaymentFormFragment9.this.validFields[0] = AppUtils.validateField(PaymentFormFragment9.this.getString(R.string.label_alias), PaymentFormFragment9.this.values[0]);
                // The delete icon is shown on any edit, even one that leaves the field empty.
                PaymentFormFragment9.this.deleteImage.setVisibility(View.VISIBLE);
                PaymentFormFragment9.this.updateCommitButton();
            }

            @Override
            public void afterTextChanged(final Editable editable) {
            }
        });
        // Picking a saved alias locks the field until the delete icon re-enables it, then opens
        // the bank dialog.
        this.aliasField.setOnItemClickListener((parent, view, position, id) -> {
            this.aliasField.setEnabled(false);
            this.bankField.performClick();
        });
        // Returning true consumes every IME action; only NEXT goes on to the bank dialog.
        this.aliasField.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                this.bankField.performClick();
            }
            return true;
        });
        // Opens the alias screen with this form's settings and the filter constant for this
        // payment type.
        textInputLayout.setEndIconOnClickListener(view -> {
            final Intent intent = new Intent(this.activity, AliasActivity.class);
            intent.putExtra(this.getString(R.string.key_editing_settings), this.editingSettings);
            intent.putExtra(this.getString(R.string.key_debit_amount_type), this.debitAmountType);
            intent.putExtra(this.getString(R.string.key_account_type), this.accountType);
            intent.putExtra(this.getString(R.string.key_selected_filter), this.getString(R.string.constant_payment_bancaribe));
            this.mActivityLauncher.launch(intent, o -> {
                final ActivityResult activityResult = (ActivityResult)o;
                // A result without data leaves the alias unchanged.
                if (activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null) {
                    // Setting the text fires the alias watcher, which validates the returned alias
                    // and updates the button.
                    PaymentFormFragment9.this.aliasField.setText(activityResult.getData().getStringExtra(PaymentFormFragment9.this.getString(R.string.key_item_alias)));
                    // Places the cursor after the last character of the returned alias.
                    PaymentFormFragment9.this.aliasField.setSelection(PaymentFormFragment9.this.aliasField.getText().toString().length());
                }
            });
        });
        this.bankField.setOnClickListener(view -> this.showBankDialog(view));
        // Consuming the long click keeps the field from reacting to it; the bank can only be set
        // through the dialog.
        this.bankField.setOnLongClickListener(view -> true);

        this.amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                // A comma is taken as the decimal separator, so "12,5" is parsed as 12.5.
                String s = charSequence.toString().trim().replace(",", ".");
                // A lone "." or "," becomes "0." with the cursor after the dot. setText runs this
                // watcher again, and that run sees "0.".
                if (!s.isEmpty() && s.startsWith(".") && s.length() == 1) {
                    PaymentFormFragment9.this.amountField.setText("0.");
                    PaymentFormFragment9.this.amountField.setSelection(2);
                    s = "0.";
                }
                double amount;
                // Text that fails validation counts as zero. For example, "" gives 0.0, the amount
                // flag turns false and slot 3 becomes "0.0".
                if (AppUtils.validateField(PaymentFormFragment9.this.getString(R.string.message_label_confirm_amount_field), s)) {
                    amount = Double.parseDouble(s);
                }
                else {
                    amount = 0.0;
                }
                PaymentFormFragment9.this.validFields[2] = (amount > 0.0);
                // Slot 3 always holds the Double.toString form, such as "12.5", which the commit
                // formatters parse again.
                PaymentFormFragment9.this.values[3] = Double.toString(amount);
                PaymentFormFragment9.this.deleteImage.setVisibility(View.VISIBLE);
                if (PaymentFormFragment9.this.validFields[2]) {
                    // With a valid amount the hint shows it formatted to two decimals; otherwise
                    // it shows the default hint text.
                    PaymentFormFragment9.this.amountLayout.setHint(PaymentFormFragment9.this.getString(R.string.label_debit_amount_entered, AppUtils.formatDecimalFr(amount, 2, true)));
                }
                else {
                    PaymentFormFragment9.this.amountLayout.setHint(R.string.label_debit_amount_unentered);
                }
                PaymentFormFragment9.this.updateCommitButton();
            }

            @Override
            public void afterTextChanged(final Editable editable) {
            }
        });
        this.commitButton.setOnClickListener(view -> {
            if (!this.busy) {
                this.busy = true;
                AppUtils.hideKeyboard(this.activity);
                // Registration path: on proceed it builds the payment notice and the registration
                // message, stores the registration message and delivers the array.
                if (this.paymentType.contentEquals(this.getString(R.string.key_payment_registration))) {
                    AppUtils.buildConfirmDialogWithMessage(this.activity, R.string.caption_confirm_bancaribe_reg, this.getString(R.string.message_confirm_bancaribe_reg, this.values[0], this.values[2], AppUtils.formatParsedAmountFr(this.values[3], 2, true))).setNegativeButton(R.string.button_conditional_cancel, (dialog, button) -> {
                        this.busy = false;
                    }).setPositiveButton(R.string.button_conditional_proceed, (dialog, button) -> {
                        this.values[7] = this.getString(R.string.message_notice_bancaribe_pay, this.values[0], AppUtils.formatParsedAmountFr(this.values[3], 2, false), this.values[1]);
                        this.values[8] = this.getString(R.string.message_notice_bancaribe_reg, this.values[0], this.values[2].toLowerCase(Locale.getDefault()), AppUtils.formatParsedAmountFr(this.values[3], 2, true));
                        this.store.insertRegistro(this.values[8]);
                        this.resetPendingState();
                    }).show();
                }
                else {
                    // Simulated payment path: it builds the same payment notice plus a summary
                    // message, stores no registration entry, and delivers the array.
                    AppUtils.buildConfirmDialogWithMessage(this.activity, R.string.title_simulated_payments_dialog, this.getString(R.string.message_confirm_bancaribe_pay, this.values[0], this.values[2], AppUtils.formatParsedAmountFr(this.values[3], 2, true))).setNegativeButton(R.string.button_conditional_cancel, (dialog, button) -> {
                        this.busy = false;
                    }).setPositiveButton(R.string.label_accept, (dialog, button) -> {
                        this.values[7] = this.getString(R.string.message_notice_bancaribe_pay, this.values[0], AppUtils.formatParsedAmountFr(this.values[3], 2, false), this.values[1]);
                        this.values[8] = this.getString(R.string.message_summary_bancaribe_pay, this.values[0], this.values[2].toLowerCase(Locale.getDefault()), AppUtils.formatParsedAmountFr(this.values[3], 2, true));
                        this.resetPendingState();
                    }).show();
                }
                // The alias is saved as soon as the dialog is shown, so it is stored whether the
                // user proceeds or cancels.
                this.store.insertAliasBancaribe(this.values[0]);
            }
        });
        // Clears the whole form. The setText calls fire both watchers, so slot 3 ends as "0.0"
        // rather than empty and the delete icon is turned visible again. That is why hiding the
        // icon comes last.
        this.deleteImage.setOnClickListener(view -> {
            Arrays.fill(this.values, "");
            Arrays.fill(this.validFields, false);
            this.aliasField.setText("");
            this.aliasField.setEnabled(true);
            this.bankField.setText("");
            this.amountField.setText("");
            // Reloading picks up any alias saved by an earlier commit.
            this.loadAliasAdapter();
            this.updateCommitButton();
            this.busy = false;
            this.deleteImage.setVisibility(View.GONE);
            this.aliasField.requestFocus();
        });
        // Initial state: suggestions loaded, focus on the alias field and the delete icon hidden
        // until the first edit.
        this.loadAliasAdapter();
        this.aliasField.requestFocus();
        this.deleteImage.setVisibility(View.GONE);
        return inflate;
    }
}
