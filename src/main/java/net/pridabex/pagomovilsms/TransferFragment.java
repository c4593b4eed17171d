/*
 * Runs a three-part form: an alias typed or picked, a recipient chosen from a dialog list, and an
 * amount. Text watchers and the recipient dialog write into the shared formValues and fieldValid
 * arrays, and updateSubmitState enables the send button only when all three validity flags are
 * true. Pressing send opens a confirmation dialog chosen by flowType. Confirming composes two
 * summary texts into formValues[7] and [8] and hands the whole array to the host activity through
 * promote. The busy flag ignores further send presses until a dialog button or the reset button
 * clears it.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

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

/**
 * The hosting context must implement ItemSelectionListener, or onAttach throws.
 */
@SuppressLint("InflateParams")
public class TransferFragment extends Fragment {

    private BeneficiaryStore repository;
    private ItemSelectionListener callback;
    private FragmentActivity activity;
    /**
     * openAliasPicker starts the alias screen through this launcher, and the launcher passes the
     * returned result to onAliasResult.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    private AutoCompleteTextView aliasField;
    private TextInputEditText beneficiaryField;
    private TextInputEditText amountField;
    private TextInputLayout amountLayout;
    private Button sendButton;
    private ShapeableImageView clearButton;
    // 0: alias, 1: recipient code, 2: recipient name, 3: amount, 7 and 8: composed texts
    private final String[] formValues = new String[9];
    /**
     * Index 0 is the alias, 1 the recipient and 2 the amount; send is enabled only when all three
     * are true.
     */
    private final boolean[] fieldValid = new boolean[3];
    /**
     * accountType, operation, editMode and flowType are set only from the fragment arguments in
     * onCreate, and keep their defaults when there are no arguments.
     */
    private int accountType;
    private int operation;
    private boolean editMode;
    private String flowType;
    /**
     * Positions in the recipient dialog equal positions in this list of OptionItem, so a dialog
     * index can be used directly with get.
     */
    private List recipients = new ArrayList<>();
    private boolean busy = false;

    /**
     * Passes the array reference itself with false, composed texts included. It is skipped after
     * onDetach has cleared callback, but busy is released either way.
     */
    private void promote() {
        if (callback != null) {
            callback.onItemsSelected(formValues, false);
        }
        busy = false;
    }

    /**
     * A suggestion was chosen, so the alias is locked until reset, and a simulated click on the
     * recipient field opens its dialog.
     */
    private void onAliasSelected(AdapterView parent, View view, int position, long id) {
        aliasField.setEnabled(false);
        beneficiaryField.performClick();
    }

    /**
     * Returns true for every action, so the keyboard action is always consumed; only NEXT moves on
     * to the recipient dialog.
     */
    private boolean onAliasEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            beneficiaryField.performClick();
        }
        return true;
    }

    private void onCancelSave(DialogInterface dialog, int which) {
        busy = false;
    }

    private void onSaveConfirmed(DialogInterface dialog, int which) {
        // The two texts format the same amount with different flags, and [8] lowercases the
        // recipient name using the default locale.
        formValues[7] = getString(2131886295, formValues[0], AppUtils.formatParsedAmountFr(formValues[3], 2, false), formValues[1]);
        formValues[8] = getString(2131886289, formValues[0], formValues[2].toLowerCase(Locale.getDefault()), AppUtils.formatParsedAmountFr(formValues[3], 2, true));
        promote();
    }

    /**
     * The busy guard makes double taps open only one dialog. The dialog's cancel and confirm
     * handlers release busy again.
     */
    private void onSaveClicked(View view) {
        if (busy) return;
        busy = true;
        AppUtils.hideKeyboard(activity);
        // When flowType matches this resource string, the dialog's confirm button leads to
        // onDeleteConfirmed, which also stores a record; otherwise it leads to onSaveConfirmed.
        if (flowType.contentEquals(getString(2131887569))) {
            AppUtils.buildConfirmDialogWithMessage(activity, 2131888146, getString(2131886279, formValues[0], formValues[2], AppUtils.formatParsedAmountFr(formValues[3], 2, true)))
                    .setNegativeButton(2131886579, (dialog, which) -> onCancelDelete(dialog, which))
                    .setPositiveButton(2131888157, (dialog, which) -> onDeleteConfirmed(dialog, which))
                    .show();

        } else {
            AppUtils.buildConfirmDialogWithMessage(activity, 2131886680, getString(2131886278, formValues[0], formValues[2], AppUtils.formatParsedAmountFr(formValues[3], 2, true)))
                    .setNegativeButton(2131886579, (dialog, which) -> onCancelSave(dialog, which))
                    .setPositiveButton(2131886838, (dialog, which) -> onSaveConfirmed(dialog, which))
                    .show();

        }
        // Runs as soon as the dialog is shown, regardless of which button is pressed later.
        repository.insertAlias(formValues[0]);
    }

    /**
     * Filling with "" rather than null keeps the later isEmpty checks and string formatting
     * working. Re-enabling the alias field undoes the lock set by onAliasSelected, and reloading
     * picks up any alias stored by onSaveClicked.
     */
    private void onResetClicked(View view) {
        Arrays.fill(formValues, "");
        Arrays.fill(fieldValid, false);
        aliasField.setText("");
        aliasField.setEnabled(true);
        beneficiaryField.setText("");
        amountField.setText("");
        loadAliases();
        updateSubmitState();
        busy = false;
        clearButton.setVisibility(View.GONE);
        aliasField.requestFocus();
    }

    /**
     * Only an OK result that carries data is used. Setting the text fires the alias watcher, which
     * updates formValues[0] and fieldValid[0]. The cursor is then placed at the end.
     */
    private void onAliasResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            aliasField.setText(result.getData().getStringExtra(getString(2131887381)));
            aliasField.setSelection(aliasField.getText().toString().length());
        }
    }

    /**
     * Passes editMode, operation and accountType, plus one fixed string, under resource-string
     * keys.
     */
    private void openAliasPicker(View view) {
        Intent intent = new Intent(activity, AliasActivity.class);
        intent.putExtra(getString(2131887385), editMode);
        intent.putExtra(getString(2131887736), operation);
        intent.putExtra(getString(2131887473), accountType);
        intent.putExtra(getString(2131887398), getString(2131886085));
        launcher.launch(intent, result -> {
            onAliasResult((ActivityResult) result);
        });
    }

    /**
     * Behaves the same as onRecipientSelected; the two are used by the plain-list and
     * single-choice variants of the dialog.
     */
    private void onRecipientPicked(DialogInterface dialog, int which) {
        selectRecipient(which);
        dialog.dismiss();
    }

    private void onRecipientSelected(DialogInterface dialog, int which) {
        selectRecipient(which);
        dialog.dismiss();
    }

    /**
     * With no recipient code yet, a plain list is shown. Otherwise the current recipient is
     * preselected through indexOfCode.
     */
    private void showRecipientDialog(View view) {
        AppUtils.hideKeyboard(activity);
        MaterialAlertDialogBuilder dialog = AppUtils.buildDialogFromRes(activity, 2131887997);
        if (formValues[1].isEmpty()) {
            dialog.setItems(OptionItem.namesOf(recipients), (dlg, which) -> onRecipientPicked(dlg, which));
        } else {
            dialog.setSingleChoiceItems(OptionItem.namesOf(recipients), OptionItem.indexOfCode(recipients, formValues[1]), (dlg, which) -> onRecipientSelected(dlg, which));
        }
        dialog.show();
    }

    private void onCancelDelete(DialogInterface dialog, int which) {
        busy = false;
    }

    /**
     * Unlike the save path, this also persists formValues[8] through insertRegistro before
     * promoting.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        formValues[7] = getString(2131886295, formValues[0], AppUtils.formatParsedAmountFr(formValues[3], 2, false), formValues[1]);
        formValues[8] = getString(2131886290, formValues[0], formValues[2].toLowerCase(Locale.getDefault()), AppUtils.formatParsedAmountFr(formValues[3], 2, true));
        repository.insertRegistro(formValues[8]);
        promote();
    }

    /**
     * Collects the text of each LongStringPair. If the list is empty, no adapter is set, so any
     * earlier adapter stays in place.
     */
    private void loadAliases() {
        List aliases = repository.getAliasList();
        String[] listAliases = new String[aliases.size()];
        for (int i = 0; i < aliases.size(); i++) {
            listAliases[i] = ((LongStringPair) aliases.get(i)).getText();
        }
        if (aliases.size() > 0) {
            ArrayAdapter<String> aliasAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, listAliases);
            aliasField.setAdapter(aliasAdapter);
        }
    }

    /**
     * Each step ANDs in one flag. For example, {true, true, false} ends false and disables send.
     */
    private void updateSubmitState() {
        boolean enabled = true;
        for (int i = 0; i < 3; i++) {
            enabled = enabled && fieldValid[i];
        }
        sendButton.setEnabled(enabled);
    }

    /**
     * Marks the recipient valid without further checks, because the index always comes from the
     * dialog built over recipients. The beneficiary field has no text watcher, so setting its text
     * changes no other state.
     */
    private void selectRecipient(int which) {
        fieldValid[1] = true;
        formValues[1] = ((OptionItem) recipients.get(which)).getCode();
        formValues[2] = ((OptionItem) recipients.get(which)).getName();
        beneficiaryField.setText(((OptionItem) recipients.get(which)).getName());
        clearButton.setVisibility(View.VISIBLE);
        updateSubmitState();
        amountField.requestFocus();
    }

    /**
     * Returning true consumes the long press, so the field's default long-press handling does not
     * run.
     */
    private static boolean onFieldLongClick(View view) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = requireActivity();
        setHasOptionsMenu(true);
        Arrays.fill(formValues, "");
        Arrays.fill(fieldValid, false);
        if (getArguments() != null) {
            editMode = getArguments().getBoolean(getString(2131887385));
            accountType = getArguments().getInt(getString(2131887473));
            operation = getArguments().getInt(getString(2131887736));
            flowType = getArguments().getString(getString(2131887582));
        }
        repository = new BeneficiaryStore(activity);
        recipients = OptionItem.loadEntries(activity, 2130903045, 2130903052);

        SharedPreferences sharedPreferences = activity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(sharedPreferences.getString(getString(2131887459), getString(2131886238))));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem menuOption = menu.findItem(R.id.menu_options);
        menuOption.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131492998, container, false);
        TextInputLayout aliasLayout = view.findViewById(R.id.alias_layout);
        aliasField = view.findViewById(R.id.aliasField);
        beneficiaryField = view.findViewById(R.id.txtNames);
        amountLayout = view.findViewById(R.id.amount_layout);
        amountField = view.findViewById(R.id.amountField);
        sendButton = view.findViewById(R.id.sendBtn);
        clearButton = view.findViewById(R.id.resetBtn);
        aliasField.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The value is stored trimmed, and any change, even clearing the text, shows the
                // clear button.
                formValues[0] = s.toString().trim();
                fieldValid[0] = AppUtils.validateField(getString(2131887600), formValues[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        aliasField.setOnItemClickListener((aliasItem, item, position, dId) -> onAliasSelected(aliasItem, item, position, dId)
        );
        aliasField.setOnEditorActionListener((x, actionId, event) -> onAliasEditorAction(x, actionId, event)
        );

        aliasLayout.setEndIconOnClickListener(v -> openAliasPicker(v));
        beneficiaryField.setOnClickListener(v -> showRecipientDialog(v));
        beneficiaryField.setOnLongClickListener(TransferFragment::onFieldLongClick);
        amountField.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A comma becomes a dot, so "12,5" parses to 12.5 and formValues[3] becomes
                // "12.5". Input the validator rejects leaves amount at 0, so the flag is false and
                // formValues[3] is "0.0".
                double amount = 0;
                String inputAmount = s.toString().trim().replace(",", ".");
                // a lone decimal separator becomes "0."
                if (!inputAmount.isEmpty() && inputAmount.startsWith(".") && inputAmount.length() == 1) {
                    // setText fires this watcher again with "0.", and the outer call then
                    // continues with the same value.
                    amountField.setText("0.");
                    amountField.setSelection(2);
                    inputAmount = "0.";
                }
                if (AppUtils.validateField(getString(2131887499), inputAmount)) {
                    amount = Double.parseDouble(inputAmount);
                }
                // Only a positive amount counts as valid; 0 or a rejected entry disables send.
                fieldValid[2] = amount > 0;
                formValues[3] = Double.toString(amount);
                clearButton.setVisibility(View.VISIBLE);
                if (fieldValid[2]) {
                    // A valid amount is echoed in the hint in formatted form; otherwise the plain
                    // hint resource is restored.
                    amountLayout.setHint(getString(2131887167, AppUtils.formatDecimalFr(amount, 2, true)));
                } else {
                    amountLayout.setHint(2131887166);
                }
                updateSubmitState();

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {

            }
        });

        sendButton.setOnClickListener(v -> onSaveClicked(v));
        clearButton.setOnClickListener(v -> onResetClicked(v));
        loadAliases();
        aliasField.requestFocus();
        clearButton.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With callback cleared, a dialog confirmed after detach still releases busy but notifies
        // no one.
        callback = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a formatted message when the host cannot receive the form values.
        if (context instanceof ItemSelectionListener) {
            callback = (ItemSelectionListener) context;
        } else {
            throw new RuntimeException(getString(2131886777, context.toString()));
        }
    }
}
