/*
 * Form for a recipient, an amount, a four-digit code and an optional reference, checked as the
 * user types; submit is enabled only while the three required fields pass. Text watchers copy
 * trimmed values into formValues and flags into fieldValid. Submit opens one of two confirmation
 * dialogs, picked by the form-mode argument. On confirm, the confirmation text and message body
 * are written to formValues[4] and [5], the alias is saved through BeneficiaryStore, and the whole
 * array goes to the host's ItemSelectionListener. onAttach requires the host to implement that
 * listener, and arguments can preload and lock the recipient, amount and reference fields.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

import android.app.Activity;
import android.annotation.SuppressLint;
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

import androidx.activity.result.ActivityResult;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SuppressLint("InflateParams")
public class TransferFormFragment2 extends Fragment {
    /*
    formValues mapping:
    formValues[0] ==> recipient
    formValues[1] ==> amount
    formValues[2] ==> code
    formValues[3] ==> reference
    formValues[4] ==> confirmation text
    formValues[5] ==> message body
    formValues[6] ==> copy of the code
     */

    /* Parameters */
    protected final ActivityLauncher navigator =
            ActivityLauncher.register(this);
    private FragmentActivity activity;
    private BeneficiaryStore repository;
    private ItemSelectionListener callback;
    /**
     * Only forwarded, as the is_Afiliado extra, to the activities this fragment launches.
     */
    private boolean flagA;
    private int transferType;
    private int accountType;
    /**
     * Form mode from the arguments; onSubmitClick compares it with ALT_CONTACT_KEY to choose the
     * dialog and message template.
     */
    private String recipientArg;
    /**
     * Filled only when a preload flag is set; onCreateView reads indexes 0 to 2.
     */
    private String[] preloadedFields;
    /**
     * If any of the three preload flags is true, the form is prefilled and the recipient picker is
     * disabled.
     */
    private boolean preloaded;
    private boolean preloadedSecondary;
    private boolean preloadedTertiary;

    /* Fragment functional elements */
    private SharedPreferences prefs;
    private final String[] formValues = new String[7];
    /**
     * Validity of recipient, amount and code, in that order; the reference has no flag, so it
     * never blocks submission.
     */
    private final boolean[] fieldValid = new boolean[3];
    /**
     * Parsed amount, or 0 when the typed text fails validation; it drives both the amount flag and
     * the fee hint.
     */
    private double amount = 0.0f;
    /**
     * Blocks a second submit while a confirmation dialog is open; it is cleared by either cancel
     * handler, by finishSubmission and by clearForm.
     */
    private boolean dialogShowing = false;

    /* Views */
    private AutoCompleteTextView recipientInput;
    private TextInputLayout amountLayout;
    private TextInputEditText amountInput;
    private TextInputEditText codeInput;
    private TextInputEditText referenceInput;
    private ShapeableImageView clearButton;
    private Button submitButton;

    /**
     * Built in onCreate from a preferences string, or from the default resource when none is
     * stored.
     */
    private FeeSchedule limits;

    /**
     * The fee shown is the larger of amount times the primary rate and the primary minimum amount.
     * For example, with a rate of 0.003 and a minimum of 0.50, an amount of 100 gives max(0.30,
     * 0.50) = 0.50. A zero or invalid amount restores the plain hint and clears the helper text.
     */
    private void updateAmountHints() {
        if (amount > 0.0f) {
            amountLayout.setHint(getString(
                    R.string.hint_amount_typed, AppUtils.formatDecimalFr(amount,2,true)));
            amountLayout.setHelperText(HtmlCompat.fromHtml(getString(
                    R.string.amount_fee_hint, AppUtils.formatDecimalFr(Math.max(amount * this.limits.getPrimaryRate(), this.limits.getPrimaryAmount()),2,true)),0));
        }
        else {
            amountLayout.setHint(R.string.hint_amount);
            amountLayout.setHelperText("");
        }
    }

    /**
     * Shared last step of both confirm handlers, which must fill formValues[4] and [5] first. It
     * saves the recipient as an alias, passes the full array to the host with false, and lets
     * submit be pressed again. The null check covers a fragment that has already been detached.
     */
    private void finishSubmission() {
        repository.insertAlias(formValues[0]);
        if(null != callback) {
            callback.onItemsSelected(formValues, false);
        }
        dialogShowing = false;
    }

    /**
     * Returning true marks the long press as handled, so the field's own long-click behavior does
     * not run.
     */
    private static boolean consumeLongClick(View v) {
        // Consume long-clicks
        return true;
    }

    private void onRecipientPicked(ActivityResult result) {
        // Cancelled or data-less results leave the field unchanged.
        if (result.getResultCode() == Activity.RESULT_OK) {
            if(result.getData() != null) {
                recipientInput.setText(result.getData().getStringExtra(getString(R.string.RECIPIENT_MSG)));
                // Moves the cursor to the end of the picked recipient.
                recipientInput.setSelection(recipientInput.getText().toString().length());
                amountInput.requestFocus();
            }
        }
    }

    /**
     * The setText calls below fire the text watchers, which refill formValues and fieldValid and
     * make the clear button visible. That is why hiding the button comes last. The fields a
     * preload locked are enabled again, and the code returns to the value stored in preferences.
     */
    private void clearForm(View v) {
        Arrays.fill(formValues, "");
        Arrays.fill(fieldValid, false);
        recipientInput.setText("");
        recipientInput.setEnabled(true);
        amountInput.setText("");
        amountInput.setEnabled(true);
        codeInput.setText(prefs.getString(getString(R.string.config_sms_mobile), ""));
        referenceInput.setText("");
        referenceInput.setEnabled(true);
        recipientInput.requestFocus();
        dialogShowing = false;
        clearButton.setVisibility(View.GONE);
    }

    /**
     * Does nothing when the form was preloaded, since the recipient field is then locked.
     */
    private void openRecipientPicker(View v) {
        if (!(this.preloaded || this.preloadedSecondary || this.preloadedTertiary)) {
            Intent intent = new Intent(activity, AliasActivity.class);
            intent.putExtra(getString(R.string.is_Afiliado), flagA);
            intent.putExtra(getString(R.string.BANK_FLAG_KEY), accountType);
            intent.putExtra(getString(R.string.CALL_CODE_KEY), transferType);
            intent.putExtra(getString(R.string.CALLER_KEY), getString(R.string.frag_tag_two));
            // The picked recipient comes back through onRecipientPicked.
            navigator.launch(intent, result -> this.onRecipientPicked((ActivityResult) result));
        }
    }

    /**
     * Opens the instructions screen with the afiliado-flow text and the network-settings button
     * turned off.
     */
    private void openInstructions(View v) {
        Intent intent = new Intent(activity, InstruccionesActivity.class);
        intent.putExtra(getString(R.string.is_Afiliado), flagA);
        intent.putExtra(getString(R.string.IMG_ITEM_KEY), R.string.instrucciones_flujo_afiliado);
        intent.putExtra(getString(R.string.BANK_FLAG_KEY), accountType);
        intent.putExtra(getString(R.string.CALL_CODE_KEY), transferType);
        intent.putExtra(getString(R.string.NETSETTINGS_BTN_KEY), false);
        navigator.launch(intent);
    }

    /**
     * Same as openInstructions, but with the comercio-flow text resource.
     */
    private void openAlternateInstructions(View v) {
        Intent intent = new Intent(activity, InstruccionesActivity.class);
        intent.putExtra(getString(R.string.is_Afiliado), flagA);
        intent.putExtra(getString(R.string.IMG_ITEM_KEY), R.string.instrucciones_flujo_comercio);
        intent.putExtra(getString(R.string.BANK_FLAG_KEY), accountType);
        intent.putExtra(getString(R.string.CALL_CODE_KEY), transferType);
        intent.putExtra(getString(R.string.NETSETTINGS_BTN_KEY), false);
        navigator.launch(intent);
    }

    private void onFirstDialogCancel(DialogInterface dialogInterface, int i) {
        dialogShowing = false;
    }

    /**
     * Confirm handler for the alternate mode. It uses the alternate body template, adds the
     * reference only when one was typed, and records the body with insertRegistro before the
     * shared finish step.
     */
    private void onFirstDialogConfirm(DialogInterface dialogInterface, int i) {
        formValues[4] = getString(R.string.afi_f_confirmation_prefix,
                formValues[0],
                formValues[1],
                formValues[2]);
        formValues[5] = getString(R.string.afi_f_messagebody_alt,
                getString(R.string.message_ussd_smstype_1),
                AppUtils.formatParsedAmountFr(formValues[1],2,true),
                formValues[0],
                formValues[3].isEmpty() ? "" : getString(R.string.reference_prefix, formValues[3]));
        repository.insertRegistro(formValues[5]);

        finishSubmission();
    }

    private void onSecondDialogCancel(DialogInterface dialogInterface, int i) {
        dialogShowing = false;
    }

    /**
     * Confirm handler for the default mode. It matches the alternate handler except for the body
     * template, and it stores no record.
     */
    private void onSecondDialogConfirm(DialogInterface dialogInterface, int i) {
        formValues[4] = getString(R.string.afi_f_confirmation_prefix,
                formValues[0],
                formValues[1],
                formValues[2]);
        formValues[5] = getString(R.string.afi_f_messagebody,
                getString(R.string.message_ussd_smstype_1),
                AppUtils.formatParsedAmountFr(formValues[1],2,true),
                formValues[0],
                formValues[3].isEmpty() ? "" : getString(R.string.reference_prefix, formValues[3]));

        finishSubmission();
    }

    /**
     * The flag is set before the dialog is shown, so more taps are ignored until a dialog button
     * resets it. formValues[6] keeps a copy of the code as it was at submit time.
     */
    private void onSubmitClick(View v) {
        if (dialogShowing) return;
        formValues[6] = formValues[2];
        dialogShowing = true;
        if(recipientArg.contentEquals(getString(R.string.ALT_CONTACT_KEY))) {
            String msg = getString(
                    R.string.afi_confirmation_prefix_alt,
                    formValues[0],
                    AppUtils.formatParsedAmountFr(formValues[1],2,true),
                    (!formValues[3].isEmpty() ? getString(
                            R.string.reference_prefix, formValues[3]) : ""));
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.dialog_title_alt, msg)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> this.onFirstDialogCancel(dialog, which))
                    .setPositiveButton(R.string.confirm_button, (dialog, which) -> this.onFirstDialogConfirm(dialog, which))
                    .show();
        }
        else {
            String msg = getString(
                    R.string.afi_confirmation_prefix,
                    formValues[0],
                    AppUtils.formatParsedAmountFr(formValues[1],2,true),
                    (!formValues[3].isEmpty() ? getString(
                            R.string.reference_prefix, formValues[3]) : ""));
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.dialog_title, msg)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> this.onSecondDialogCancel(dialog, which))
                    .setPositiveButton(R.string.accept_button, (dialog, which) -> this.onSecondDialogConfirm(dialog, which))
                    .show();
        }
    }

    /**
     * The suggestion adapter is attached only when at least one alias is stored; otherwise the
     * field keeps no adapter.
     */
    private void loadRecipientOptions() {
        List<LongStringPair> aliasList = repository.getAliasList();
        String[] myList = new String[aliasList.size()];

        for(int i = 0; i < aliasList.size(); i++) {
            myList[i] = aliasList.get(i).getText();
        }

        if(aliasList.size() > 0) {
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, myList);
            recipientInput.setAdapter(adapter);
        }
    }

    /**
     * Submit is enabled only when all three flags are true; the reference plays no part.
     */
    private void updateSubmitEnabled() {
        boolean allValid = true;
        for(int i = 0; i < 3; i++) {
            allValid = allValid && fieldValid[i];
        }
        submitButton.setEnabled(allValid);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that finishSubmission stops calling a host that is no longer attached.
        callback = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(!(context instanceof ItemSelectionListener)) {
            throw new RuntimeException(getString(
                    R.string.cast_compile_exception_formatter,
                    context.toString()));
        }
        callback = (ItemSelectionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the array slots to empty strings, so the isEmpty checks on the reference never see
        // null.
        activity = getActivity();
        Arrays.fill(formValues, "");
        Arrays.fill(fieldValid, false);

        if(getArguments() != null) {
            flagA = getArguments().getBoolean(getString(R.string.is_Afiliado));
            transferType = getArguments().getInt(getString(R.string.CALL_CODE_KEY));
            accountType = getArguments().getInt(getString(R.string.BANK_FLAG_KEY));
            recipientArg = getArguments().getString(getString(R.string.FORM_MODE_KEY));

            // Each preload flag defaults to false when its key is missing.
            preloaded = getArguments().getBoolean(getString(R.string.SAVED_KEY), false);
            preloadedSecondary = getArguments().getBoolean(getString(R.string.SAVED_KEY_TWO), false);
            preloadedTertiary = getArguments().getBoolean(getString(R.string.RECENT_KEY), false);

            // The preload string is read as recipient;amount;reference, so "ABC;25.00;ref" gives
            // three parts. onCreateView reads parts 0 to 2 and parses part 1 as a number.
            // Trailing empty parts are kept, so "ABC;0;" yields three.
            if(preloaded || preloadedSecondary || preloadedTertiary) {
                preloadedFields = getArguments().getString(getString(R.string.PRELOAD_MSG), "")
                        .split(";", -1);
            }
        }

        // Reads the crash-report user id from preferences, using the nullphone_brief string when
        // none is stored, and sets it on Crashlytics.
        repository = new BeneficiaryStore(activity);
        prefs = activity.getSharedPreferences(getString(R.string.prefs_passport), Context.MODE_PRIVATE);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        String userKey = prefs.getString(getString(R.string.CRASH_USER_KEY), getString(R.string.nullphone_brief));
        Objects.requireNonNull(userKey);
        crashlytics.setUserId(userKey);

        this.limits =
                new FeeSchedule(
                        prefs.getString(
                                getString(R.string.COM_LIMITS_KEY),
                                getString(R.string.com_limits_default)));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View transferFormLayout =
                inflater.inflate(R.layout.fragment_transferform2, container, false);

        // Find views:
        TextInputLayout afiLayout = transferFormLayout.findViewById(R.id.affiliated_layout);
        recipientInput = transferFormLayout.findViewById(R.id.affiliated_field);
        amountLayout = transferFormLayout.findViewById(R.id.amount_layout);
        amountInput = transferFormLayout.findViewById(R.id.amount_field);
        codeInput = transferFormLayout.findViewById(R.id.sms_code_field);
        referenceInput = transferFormLayout.findViewById(R.id.descr_field);
        submitButton = transferFormLayout.findViewById(R.id.submit_button);
        clearButton = transferFormLayout.findViewById(R.id.clear_button);

        // Set listeners:
        recipientInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[0] = s.toString().trim();
                fieldValid[0] = AppUtils.validateField(getString(R.string.RECIPIENT_KEY), formValues[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //ignored
            }

            @Override
            public void afterTextChanged(Editable s) {
                //ignored
            }

        });
        recipientInput.setOnLongClickListener(TransferFormFragment2::consumeLongClick);

        // The end icon opens the recipient picker.
        afiLayout.setEndIconOnClickListener(this::openRecipientPicker);

        transferFormLayout.findViewById(R.id.bnk_info).setOnClickListener(this::openInstructions);

        // A comma is read as a decimal point, so "12,5" parses as 12.5. A lone "." or "," becomes
        // "0.", and the field is rewritten with the cursor after it; this setText fires the
        // watcher again before the outer call continues. Text that fails validation gives amount
        // 0, so the amount flag is false.
        amountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //ignored
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String f = s.toString().trim().replace(",",".");
                if ((!f.isEmpty()) && f.startsWith(".") && (f.length() == 1)) {
                    f = "0" + f;
                    amountInput.setText(f);
                    amountInput.setSelection(2);
                }
                amount = AppUtils.validateField(getString(R.string.AMOUNT_KEY), f) ?
                        Double.parseDouble(f) : 0.0f;
                fieldValid[1] = amount > 0.0f;
                // Stores the amount formatted to two decimals, not the raw typed text.
                formValues[1] = AppUtils.formatDecimalPlain(amount, 2);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
                updateAmountHints();
            }

            @Override
            public void afterTextChanged(Editable s) {
                //ignored
            }

        });

        // The code is valid only when AppUtils.isNumericOfLength accepts it with length 4.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[2] = s.toString().trim();
                fieldValid[2] = AppUtils.isNumericOfLength(formValues[2], 4);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //ignored
            }

            @Override
            public void afterTextChanged(Editable s) {
                //ignored
            }

        });

        transferFormLayout.findViewById(R.id.amount_info).setOnClickListener(this::openAlternateInstructions);

        // The reference is optional, so only its value is stored before submit is re-evaluated.
        referenceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formValues[3] = s.toString().trim();
                updateSubmitEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //ignored
            }

            @Override
            public void afterTextChanged(Editable s) {
                //ignored
            }
        });

        submitButton.setOnClickListener(this::onSubmitClick);

        clearButton.setOnClickListener(this::clearForm);

        // Initiate view contents:
        loadRecipientOptions();
        // This setText fires the code watcher and shows the clear button, so the next line hides
        // it again.
        codeInput.setText(prefs.getString(getString(R.string.config_sms_mobile), ""));
        clearButton.setVisibility(View.GONE);

        // If caller requested preloaded values, set them here:
        if(this.preloaded || this.preloadedSecondary || this.preloadedTertiary) {
            recipientInput.setText(this.preloadedFields[0]);
            recipientInput.setEnabled(false);
            if(Double.parseDouble(this.preloadedFields[1]) > 0.0) {
                amountInput.setText(this.preloadedFields[1]);
                amountInput.setEnabled(false);
            }
            else {
                amountInput.setText("");
                amountInput.setEnabled(true);
            }
            referenceInput.setText(this.preloadedFields[2]);
            referenceInput.setEnabled(false);
            if(Double.parseDouble(this.preloadedFields[1]) > 0.0)
                codeInput.requestFocus();
            else
                amountInput.requestFocus();
            // Hidden again because the setText calls above fired the watchers, which showed it.
            clearButton.setVisibility(View.GONE);
        }

        return transferFormLayout;
    }

}
