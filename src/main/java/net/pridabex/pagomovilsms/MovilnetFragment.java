/*
 * Drives a phone recharge form and a separate number lookup. The phone comes from typing, the
 * contacts picker or the frequents screen, and the amount comes from a list built by AmountRange.
 * updateTotal compares the fee-inclusive total against a stored balance. After confirmation, a
 * Volley POST sends the recharge, and a success response writes the new balance back to prefs. The
 * formValues/formValid pairs (index 0 phone, index 1 chosen amount code) gate the submit button,
 * and confirmShowing keeps one confirmation alive at a time. onAttach needs a PagoCallback host,
 * and onCreate must fill limits and notice before onCreateView reads them.
 */
package net.pridabex.pagomovilsms;

import app.host.PagoCallback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MovilnetFragment extends Fragment {

    /**
     * Registered in a field initializer so the registration happens before the fragment is
     * created, which the androidx result API requires.
     */
    protected final ActivityLauncher resultLauncher = ActivityLauncher.register(this);

    private String carrierCode;
    private boolean showFrequents;
    private String notice;
    private List operators;
    /**
     * Index 0 holds the trimmed phone text and index 1 the code of the chosen amount option; both
     * start as empty strings so isEmpty checks never meet null.
     */
    private final String[] formValues = new String[2];
    /**
     * Parallel validity flags for formValues; updateSubmitEnabled enables submit only when both
     * are true.
     */
    private final boolean[] formValid = new boolean[2];
    private TextInputEditText phoneInput;
    private ShapeableImageView contactsButton;
    private TextInputEditText amountInput;
    private TextInputLayout amountLayout;
    private TextView balanceLink;
    private Button submitButton;
    private ShapeableImageView clearButton;
    private TextView feeLabel;
    /**
     * Parsed from the chosen option's code in selectOperator; stays 0 until an option is picked.
     */
    private double amount = 0;
    /**
     * Fee-inclusive total computed by updateTotal; this, not amount, is what sendRecharge posts.
     */
    private double totalAmount;
    /**
     * Loaded from prefs in onCreate and replaced after a successful recharge, so later totals
     * compare against the new value.
     */
    private double balance;
    private SharedPreferences prefs;
    private SharedPreferences configPrefs;
    private AmountRange limits;
    private FragmentActivity activity;
    private PagoCallback hostCallbacks;
    /**
     * The request currently queued; response handlers set it to null and onDestroy cancels it if
     * still set.
     */
    private StringRequest pendingRequest;
    /**
     * Set when the confirmation dialog opens so repeated taps on submit do not stack dialogs;
     * reset on cancel, on closing an error dialog, on clearForm and after success.
     */
    private boolean confirmShowing = false;
    /**
     * Built lazily by getRequestQueue and stopped and dropped in onDestroy.
     */
    private RequestQueue requestQueue;

    public MovilnetFragment() {
        pendingRequest = null;
    }

    // Total with fee; when the balance does not cover it, shows the amount still needed
    private void updateTotal() {
        // Shortfall figure shown to the user, not a fee.
        double feeAmount;

        // Total is amount times (1 + rate), passed through roundUpDecimals at 2 places; e.g.
        // amount 100 with rate 0.05 gives 105 before rounding.
        totalAmount = AppUtils.roundUpDecimals(amount * (1 + limits.getRate()), 2);
        // Hidden by default and shown again only in the not-enough-balance branch.
        balanceLink.setVisibility(View.GONE);
        // Below the lower bound no total is shown at all and the label is hidden.
        if (amount >= limits.getLowerBound()) {
            if (totalAmount <= balance) {
                feeLabel.setText(HtmlCompat.fromHtml(getString(R.string.ds_right_msg,
                        AppUtils.formatDecimalFr(totalAmount, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
            else {
                // Shortfalls smaller than the stored minimum (default 10) are shown as that
                // minimum: total 105 against balance 100 leaves 5, so 10 is displayed.
                if (totalAmount - balance < prefs.getInt(getString(R.string.ds_pref_limit), 10)) {
                    feeAmount = prefs.getInt(getString(R.string.ds_pref_limit), 10);
                    feeLabel.setText(HtmlCompat.fromHtml(getString(R.string.ds_not_enough,
                            AppUtils.formatDecimalFr(feeAmount, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
                }
                else {
                    // Larger shortfalls are shown rounded up to a whole unit: total 105 against
                    // balance 40.5 leaves 64.5, displayed as 65.
                    feeAmount = totalAmount - balance;
                    feeLabel.setText(HtmlCompat.fromHtml(getString(R.string.ds_not_enough,
                            AppUtils.formatDecimalFr(Math.ceil(feeAmount), 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
                }
                // Offers a link to the balance screen whenever the balance does not cover the
                // total.
                balanceLink.setVisibility(View.VISIBLE);
            }
            feeLabel.setVisibility(View.VISIBLE);
        }
        else {
            feeLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached here and again in onCreate so dialogs and prefs can use it without repeated
        // lookups.
        activity = requireActivity();

        // The host activity must implement PagoCallback; any other host fails immediately with a
        // RuntimeException.
        if (context instanceof PagoCallback) {
            hostCallbacks = (PagoCallback) context;
        }
        else {
            throw new RuntimeException(getString(R.string.unk_ex_msg, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = requireActivity();
        // Keeps this instance, and therefore the form arrays and amounts, across configuration
        // changes.
        setRetainInstance(true);
        Arrays.fill(formValues, "");
        Arrays.fill(formValid, false);
        // Without arguments, carrierCode, notice and limits stay null, and onCreateView
        // dereferences notice and limits.
        if (getArguments() != null) {
            carrierCode = getArguments().getString(getString(R.string.provider_id_key));
            showFrequents = getArguments().getBoolean(getString(R.string.is_t_key));
            notice = getArguments().getString(getString(R.string.json_message));
            // Rate, send limit, phones limit and buffer limit from the arguments feed AmountRange,
            // which supplies the rate, the lower bound and the amount steps.
            limits = new AmountRange(getArguments().getDouble(getString(R.string.fee_rate_key)),
                    getArguments().getDouble(getString(R.string.send_limit_key)),
                    getArguments().getDouble(getString(R.string.phones_limit_key)),
                    getArguments().getDouble(getString(R.string.buffer_limit_key)));
        }
        // Opened from a string resource referenced by numeric id; holds user, session, phone and
        // balance values used below.
        prefs = activity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        // Second prefs file, read only for the flag that picks the request URL form.
        configPrefs = activity.getSharedPreferences(getString(2131888067), Context.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().log(prefs.getString(getString(R.string.user_key), getString(R.string.unk_user)));
        // Balance is stored as a string and parsed here; the default string resource is used when
        // none is stored.
        balance = AppUtils.parseAmount(prefs.getString(getString(R.string.default_balance_key), getString(R.string.format_default_balance)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_recharge, container, false);

        // The notice from the arguments is shown each time the view is created, as long as it is
        // non-empty.
        if (!notice.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.ds_seat_title, notice)
                    .setPositiveButton(R.string.ds_close, null)
                    .show();
        }
        // The amount options the chooser lists; each option's code is later parsed as the amount.
        operators = limits.buildSteps();
        final TextInputLayout phoneLayout = view.findViewById(R.id.phone_layout);
        phoneInput = view.findViewById(R.id.input_phone);
        contactsButton = view.findViewById(R.id.contacts_button);
        amountLayout = view.findViewById(R.id.s_amount_layout);
        amountInput = view.findViewById(R.id.s_amount);
        feeLabel = view.findViewById(R.id.total_amount);
        balanceLink = view.findViewById(R.id.error_new);
        submitButton = view.findViewById(R.id.high_submit);
        clearButton = view.findViewById(R.id.clear_icon);
        balanceLink.setOnClickListener(this::openBalance);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit revalidates the phone against carrierCode and re-evaluates the submit
                // button.
                formValues[0] = s.toString().trim();
                formValid[0] = AppUtils.validateField(carrierCode, formValues[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        phoneInput.setOnEditorActionListener(this::onPhoneEditorAction);
        phoneInput.setOnLongClickListener(this::onPhoneLongClick);
        contactsButton.setOnClickListener(this::onContactsClick);
        phoneLayout.setEndIconOnClickListener(this::openFrequentsFromLayout);
        amountInput.setOnClickListener(this::showOperatorChooser);
        // Returning true consumes long clicks, so the amount field can only be set through the
        // chooser.
        amountInput.setOnLongClickListener(MovilnetFragment::ignoreLongClick);
        feeLabel.setOnClickListener(this::showBreakdown);
        submitButton.setOnClickListener(this::confirmRecharge);
        view.findViewById(R.id.low_cancel).setOnClickListener(this::showNumberEntry);
        clearButton.setOnClickListener(this::clearForm);
        // Setting the saved phone fires the watcher above, which fills formValues[0] and shows the
        // clear button.
        phoneInput.setText(prefs.getString(getString(R.string.recharge_phone_key), ""));
        // Focus goes to the phone field only when no saved phone was restored.
        if (formValues[0].isEmpty()) {
            phoneInput.requestFocus();
        }
        // Runs after the restore so the clear icon the watcher just made visible starts hidden.
        clearButton.setVisibility(View.GONE);
        return view;
    }

    private void clearForm(View view) {
        // Reset first; the setText that follows fires the watcher, which refills formValues[0]
        // with the saved phone, if any.
        Arrays.fill(formValues, "");
        Arrays.fill(formValid, false);
        phoneInput.setText(prefs.getString(getString(R.string.recharge_phone_key), ""));
        amountLayout.setHint(R.string.amount_choose);
        // An empty argument clears the amount code and the amount field instead of selecting an
        // option.
        setPhone("");
        feeLabel.setVisibility(View.GONE);
        confirmShowing = false;
        clearButton.setVisibility(View.GONE);
        if (formValues[0].isEmpty()) {
            phoneInput.requestFocus();
        }
    }

    /**
     * On Next, opens the amount chooser if no amount is chosen yet, otherwise just hides the
     * keyboard; every action is consumed.
     */
    private boolean onPhoneEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (!formValues[1].isEmpty()) {
                AppUtils.hideKeyboard(activity);
            }
            else {
                amountInput.performClick();
            }
        }
        return true;
    }

    private boolean onPhoneLongClick(View v) {
        // Validates against the default provider id rather than carrierCode before offering to
        // forget the number.
        if (AppUtils.validateField(getString(R.string.default_provider_id), formValues[0])) {
            confirmClear();
        }
        return true;
    }

    private void onContactsClick(View v) {
        // Without contact permission, an explanation dialog comes first and the system request
        // runs only if the user accepts.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(activity, R.string.ds_confirm, R.string.ds_permission)
                    .setNegativeButton(R.string.ds_cancel, null)
                    .setPositiveButton(R.string.ds_okay, (dialog, which) -> contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS))
                    .show();
        }
        else {
            launchContactPicker();
        }
    }

    /**
     * Registered as a field initializer, before the fragment is created, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher contactsPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            this::onContactsPermission);

    private void onContactsPermission(Boolean isGranted) {
        if (isGranted) {
            // Re-clicking the button now takes the granted branch and opens the picker.
            contactsButton.performClick();
        }
        else {
            Toast.makeText(activity, R.string.no_contacts, Toast.LENGTH_SHORT).show();
        }
    }

    private void openFrequentsFromLayout(View v) {
        Intent pdsFrequents = new Intent(activity, PdsFrecuentesActivity.class);
        // The frequents screen receives the same carrier code and flag this fragment was created
        // with.
        pdsFrequents.putExtra(getString(R.string.provider_id_key), carrierCode);
        pdsFrequents.putExtra(getString(R.string.is_t_key), showFrequents);
        resultLauncher.launch(pdsFrequents, this::onFrequentPicked);
    }

    private void onFrequentPicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // Setting the text fires the phone watcher, so validation and the submit state follow
            // the picked number.
            phoneInput.setText(result.getData().getStringExtra(getString(R.string.input_phone_key)));
            // Moves the user straight on to choosing an amount when none is chosen yet.
            if (formValues[1].isEmpty()) {
                amountInput.performClick();
            }
        }
    }

    private void showOperatorChooser(View v) {
        AppUtils.hideKeyboard(activity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(activity, R.string.operators_choose);
        // First pick shows a plain list; once an amount exists, a single-choice list with the
        // current option checked via indexOfCode.
        if (formValues[1].isEmpty()) {
            builder.setItems(OptionItem.namesOf(operators), this::onOperatorSelected);
        }
        else {
            builder.setSingleChoiceItems(OptionItem.namesOf(operators), OptionItem.indexOfCode(operators, formValues[1]),
                    this::onOperatorConfirmed);
        }
        builder.show();
    }

    private void onOperatorSelected(DialogInterface dialog, int which) {
        selectOperator(which);
        dialog.dismiss();
    }

    private void onOperatorConfirmed(DialogInterface dialog, int which) {
        selectOperator(which);
        dialog.dismiss();
    }

    private static boolean ignoreLongClick(View v) {
        return true;
    }

    private void showBreakdown(View v) {
        // Does nothing until an amount is chosen.
        if (!formValues[1].isEmpty()) {
            String fullAmountText = AppUtils.formatDecimalFr(amount, 2, true);
            // The rate is shown as a percentage: 0.05 becomes 5.
            String feeRateText = AppUtils.formatDecimalFr(limits.getRate() * 100.0, 2, true);
            // Fee is derived as total minus amount: 105 minus 100 gives 5.
            String feeAmountText = AppUtils.formatDecimalFr(totalAmount - amount, 2, true);
            String totalAmountText = AppUtils.formatDecimalFr(totalAmount, 2, true);
            String breakdownMessage = getString(R.string.breakdown_message, fullAmountText, feeRateText, feeAmountText, totalAmountText);
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.breakdown, breakdownMessage)
                    .setPositiveButton(R.string.ds_close, null)
                    .show();
        }
    }

    private void selectOperator(int index) {
        // The option's code doubles as the amount text; it is stored and then parsed.
        formValues[1] = ((OptionItem) operators.get(index)).getCode();
        amount = AppUtils.parseAmount(formValues[1]);
        amountInput.setText(AppUtils.formatDecimalFr(amount, 2, true));
        // Must run before the validity check below, since it computes the totalAmount that check
        // reads.
        updateTotal();
        // An amount is valid only if it reaches the lower bound and its total fits the balance:
        // 100 with total 105 against balance 100 is invalid, so submit stays disabled while the
        // shortfall is shown.
        formValid[1] = amount >= limits.getLowerBound() && totalAmount <= balance;
        clearButton.setVisibility(View.VISIBLE);
        if (amount > 0) {
            amountLayout.setHint(getString(R.string.amount_fr, AppUtils.formatDecimalFr(amount, 2, true)));
        }
        else {
            amountLayout.setHint(R.string.amount_choose);
        }
        updateSubmitEnabled();
    }

    private void confirmRecharge(View v) {
        // Ignores taps while a confirmation is already open.
        if (!confirmShowing) {
            confirmShowing = true;
            String rechargeMessage = getString(R.string.recharge_message, getString(R.string.carrier_cantv),
                    AppUtils.formatPhone11(formValues[0]), AppUtils.formatParsedAmountFr(formValues[1], 2, true));
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.ds_confirm, rechargeMessage)
                    .setNegativeButton(R.string.ds_cancel, this::dismissConfirm)
                    .setPositiveButton(R.string.ds_recharge, this::saveAndRecharge)
                    .show();
        }
    }

    private void dismissConfirm(DialogInterface dialog, int which) {
        confirmShowing = false;
    }

    private void saveAndRecharge(DialogInterface dialog, int which) {
        // The phone is remembered only while the save preference (default true) is on; otherwise
        // any stored phone is removed.
        if (prefs.getBoolean(getString(R.string.recharge_contact_save_key), true)) {
            prefs.edit().putString(getString(R.string.recharge_phone_key), formValues[0]).apply();
        }
        else {
            prefs.edit().remove(getString(R.string.recharge_phone_key)).apply();
        }
        // The request uses the current formValues and totalAmount.
        sendRecharge();
    }

    private void updateSubmitEnabled() {
        submitButton.setEnabled(formValid[0] && formValid[1]);
    }

    private void launchContactPicker() {
        Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        resultLauncher.launch(contactIntent, this::onContactResult);
    }

    private void onContactResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri selectedUri = result.getData().getData();
            // Reads only the display name and number columns of the picked phone row.
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor found = activity.getContentResolver().query(selectedUri, projection, null, null, null);
            if (found != null && found.moveToFirst()) {
                // The raw number is normalized before validation, so contact formatting does not
                // make it fail.
                String normalized = AppUtils.normalizePhoneNumber(
                        found.getString(found.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                // Numbers not valid for carrierCode are rejected with a toast and leave the field
                // unchanged.
                if (AppUtils.validateField(carrierCode, normalized)) {
                    phoneInput.setText(normalized);
                    // Places the cursor after the inserted number.
                    phoneInput.setSelection(normalized.length());
                }
                else {
                    Toast.makeText(activity, getString(R.string.invalid_contact, normalized), Toast.LENGTH_LONG).show();
                }
                found.close();
            }
        }
    }

    private void setPhone(String newPhone) {
        if (newPhone.isEmpty()) {
            // Clears the amount code and the visible amount.
            formValues[1] = newPhone;
            amountInput.setText(newPhone);
        }
        else {
            // Selects the option whose code equals the given text.
            selectOperator(OptionItem.indexOfCode(operators, newPhone));
        }
    }

    private void clearConfirm() {
        confirmShowing = false;
    }

    private void confirmClear() {
        AppUtils.buildConfirmDialog(activity, R.string.ds_confirm, R.string.ds_clear)
                .setNegativeButton(R.string.ds_cancel, null)
                .setPositiveButton(R.string.ds_clear_number, this::resetPhoneNumber)
                .show();
    }

    private void showNumberEntry(View view) {
        showNumberDialog(false);
    }

    private void resetPhoneNumber(DialogInterface dialog, int which) {
        // Forgets the stored phone; clearing the field fires the watcher, which marks the phone
        // invalid.
        prefs.edit().remove(getString(R.string.recharge_phone_key)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateSubmitEnabled();
    }

    private void openBalance(View view) {
        // The host reference is null after onDestroy, so the toggle is skipped then.
        if (hostCallbacks != null) {
            hostCallbacks.onToggle(true);
        }
    }

    private void showNumberDialog(final boolean forReset) {
        // Single-element arrays let the watcher and lambdas below update values that were declared
        // final.
        final String[] phoneNumber = new String[]{""};
        final boolean[] selectionValid = new boolean[]{false};
        View phoneView = getLayoutInflater().inflate(R.layout.use_frecuentes_dialog, null);
        final TextInputLayout fieldLayout = phoneView.findViewById(R.id.input_phone_layout);
        final TextInputEditText input = phoneView.findViewById(R.id.dialog_phone_input);
        // With forReset false the dialog starts with the saved phone; with true it starts empty.
        if (!forReset) {
            phoneNumber[0] = prefs.getString(getString(R.string.recharge_phone_key), "");
        }
        // Not cancelable, so only the two buttons close it; the positive button is kept to toggle
        // it from the watcher.
        final Button positiveButton = new AlertDialog.Builder(activity)
                .setView(phoneView)
                .setCancelable(false)
                .setTitle(R.string.ds_phone_number)
                .setNegativeButton(R.string.ds_cancel, null)
                .setPositiveButton(R.string.ds_accept, (dialog, which) -> saveNumber(phoneNumber, dialog, which))
                .show().getButton(AlertDialog.BUTTON_POSITIVE);
        // Disabled until the watcher sees a number valid for carrierCode.
        positiveButton.setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                phoneNumber[0] = s.toString().trim();
                selectionValid[0] = AppUtils.validateField(carrierCode, phoneNumber[0]);
                positiveButton.setEnabled(selectionValid[0]);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        fieldLayout.setEndIconOnClickListener((v) -> openFrequentList(input, v));
        input.setOnEditorActionListener((v, actionId, event) -> submitOnDone(positiveButton, v, actionId, event));
        // Set after the watcher is attached, so a prefilled valid number enables the accept button
        // right away.
        input.setText(phoneNumber[0]);
        if (phoneNumber[0].isEmpty()) {
            input.requestFocus();
        }
    }

    private static boolean submitOnDone(Button positiveButton, TextView v, int actionId, KeyEvent event) {
        // Go submits only when the number is already valid.
        if (actionId == EditorInfo.IME_ACTION_GO && positiveButton.isEnabled()) {
            positiveButton.performClick();
        }
        return true;
    }

    private void openFrequentList(TextInputEditText input, View v) {
        Intent pdsFrequents = new Intent(activity, PdsFrecuentesActivity.class);
        pdsFrequents.putExtra(getString(R.string.provider_id_key), carrierCode);
        pdsFrequents.putExtra(getString(R.string.is_t_key), showFrequents);
        // The result goes into the dialog's own input, not the main phone field.
        resultLauncher.launch(pdsFrequents, result -> applyFrequentResult(input, result));
    }

    private void applyFrequentResult(TextInputEditText input, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // Setting the text fires the dialog's watcher, which revalidates and toggles the
            // accept button.
            input.setText(result.getData().getStringExtra(getString(R.string.input_phone_key)));
        }
    }

    private void saveNumber(String[] phoneNumber, DialogInterface dialog, int which) {
        // Same save-or-forget rule as saveAndRecharge, keyed on the same preference.
        if (prefs.getBoolean(getString(R.string.recharge_contact_save_key), true)) {
            prefs.edit().putString(getString(R.string.recharge_phone_key), phoneNumber[0]).apply();
        }
        else {
            prefs.edit().remove(getString(R.string.recharge_phone_key)).apply();
        }
        requestLookup(phoneNumber[0]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps Volley from delivering a response to this destroyed fragment.
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        if (requestQueue != null) {
            requestQueue.stop();
            // Dropped so a later getRequestQueue call would build a fresh queue.
            requestQueue = null;
        }
        hostCallbacks = null;
    }

    private void requestLookup(final String phoneNumber) {
        View loadingView = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        // Blocking progress dialog with a transparent window; each response path dismisses it.
        final AlertDialog progressDialog = new AlertDialog.Builder(activity).setView(loadingView).setCancelable(false).show();
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The config flag (default true) chooses between the plain URL and the form produced by
        // NetworkErrorMessage.toHttp.
        String lookupUrl = configPrefs.getBoolean(getString(R.string.use_higth_pass_key), true)
                ? "https://recargas.example/externos/movilnet_cs.php"
                : NetworkErrorMessage.toHttp("https://recargas.example/externos/movilnet_cs.php");
        pendingRequest = new StringRequest(
                Request.Method.POST, lookupUrl,
                response -> handleLookupResponse(progressDialog, phoneNumber, response),
                error -> onLookupError(progressDialog, phoneNumber, error)
        ) {
            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the phone number is posted for a lookup.
                params.put(getString(R.string.param_phone), phoneNumber);
                Log.d("PARAMS", params.toString());
                return params;
            }
        };
        // 60 s timeout, one retry
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(pendingRequest);
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Disk cache of 1 MiB in the app cache directory, shared by lookup and recharge
            // requests.
            Cache cache = new DiskBasedCache(activity.getCacheDir(), 1024 * 1024);
            Network network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
            // Started once at creation and reused until onDestroy stops it.
            requestQueue.start();
        }
        return requestQueue;
    }

    private void handleLookupResponse(AlertDialog progressDialog, String phoneNumber, String response) {
        Log.d("JSONSTR", response);
        String responseMsg = "";
        pendingRequest = null;
        String accountName = "";
        String accountId = "0";
        String bankName = "";
        // Starts at 500 so any missing or malformed status takes the error path.
        int statusCode = 500;
        try {
            JSONObject jRoot = new JSONObject(response);
            statusCode = jRoot.getInt(getString(R.string.json_status));
            if (statusCode == 200) {
                // The account id field is passed through the same amount formatter used for money.
                accountId = AppUtils.formatParsedAmountFr(jRoot.getString(getString(R.string.json_account_id)), 2, true);
                accountName = jRoot.getString(getString(R.string.json_account_name));
                bankName = jRoot.getString(getString(R.string.json_bank));
            }
            else {
                responseMsg = jRoot.getString(getString(R.string.json_message));
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            // A parse failure, even after a 200 status was read, forces the error dialog.
            statusCode = 500;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (statusCode == 200) {
            String details = getString(R.string.lookup_info, phoneNumber, accountId, accountName, bankName);
            // Both outcomes offer a new-number button that reopens the entry dialog empty.
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.ds_phone_number, details)
                    .setNeutralButton(R.string.ds_new_number, (dialog, which) -> reopenNumberDialogOk(dialog, which))
                    .setPositiveButton(R.string.ds_close, null)
                    .show();
        }
        else {
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.ds_error, responseMsg)
                    .setNeutralButton(R.string.ds_new_number, (dialog, which) -> reopenNumberDialogRetry(dialog, which))
                    .setPositiveButton(R.string.ds_close, null)
                    .show();
        }
    }

    private void reopenNumberDialogOk(DialogInterface dialog, int which) {
        showNumberDialog(true);
    }

    private void reopenNumberDialogRetry(DialogInterface dialog, int which) {
        showNumberDialog(true);
    }

    private void onLookupError(AlertDialog progressDialog, String phoneNumber, VolleyError error) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The error text comes from NetworkErrorMessage, and retry repeats the lookup with the
        // same number.
        AppUtils.buildConfirmDialogWithMessage(activity, R.string.ds_error, new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.ds_cancel, null)
                .setPositiveButton(R.string.ds_retry, (dialog, which) -> onLookupRetry(phoneNumber, dialog, which))
                .show();
    }

    private void onLookupRetry(String phoneNUmber, DialogInterface dialog, int which) {
        requestLookup(phoneNUmber);
    }

    private void cancelPending() {
        if (hostCallbacks != null) {
            // Lets the host refresh its balance title after the stored balance changed.
            hostCallbacks.refreshBalanceTitle();
        }
        confirmShowing = false;
    }

    private void clearAfterSuccess(DialogInterface dialog, int which) {
        // Reuses clearForm through the clear button to reset the form.
        clearButton.performClick();
    }

    private void sendRecharge() {
        View loadingView = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).setView(loadingView).setCancelable(false).show();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Same config flag and URL choice as requestLookup.
        String rechargeUrl = configPrefs.getBoolean(getString(R.string.use_higth_pass_key), true)
                ? "https://recargas.example/wspds/recargar"
                : NetworkErrorMessage.toHttp("https://recargas.example/wspds/recargar");
        pendingRequest = new StringRequest(
                Request.Method.POST, rechargeUrl,
                response -> handleRechargeResponse(alertDialog, response),
                error -> onRechargeError(alertDialog, error)
        ) {
            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();
                // App, session, device and SIM identifiers come from AppUtils and prefs; missing
                // prefs are sent as empty strings.
                params.put(getString(R.string.param_app_id), AppUtils.getAppIdentifier());
                params.put(getString(R.string.param_app_key), AppUtils.getKeyString());
                params.put(getString(R.string.param_app_package), activity.getPackageName());
                params.put(getString(R.string.param_session_id),
                        prefs.getString(getString(R.string.param_session_id), ""));
                params.put(getString(R.string.param_phone_id),
                        prefs.getString(getString(R.string.pref_phone_id), ""));
                params.put(getString(R.string.param_sim_id),
                        prefs.getString(getString(R.string.pref_sim_id), ""));
                params.put(getString(R.string.user_key),
                        prefs.getString(getString(R.string.user_key), ""));
                params.put(getString(R.string.provider_id_key), carrierCode);
                params.put(getString(R.string.input_phone_key), formValues[0]);
                // The fee-inclusive total is posted, not the chosen amount.
                params.put(getString(R.string.input_amount_key), Double.toString(totalAmount));
                // Device fields are upper-cased in the default locale.
                params.put(getString(R.string.param_manufacturer),
                        Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.param_model), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.param_device), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.param_os), Build.VERSION.RELEASE);
                return params;
            }
        };
        // 60 s timeout, no retry: a recharge is not sent twice
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(pendingRequest);
    }

    private void handleRechargeResponse(AlertDialog alertDialog, String response) {
        Log.d("JSONSTR", response);
        String serverMsg = "";
        pendingRequest = null;
        String newBalance = "0";
        // Starts at 500 so any missing or malformed status takes the error path.
        int code = 500;
        try {
            JSONObject jRoot = new JSONObject(response);
            code = jRoot.getInt(getString(R.string.json_status));
            serverMsg = jRoot.getString(getString(R.string.json_message));
            if (code == 200) {
                newBalance = jRoot.getString(getString(R.string.json_balance));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            code = 500;
            // Fills in a parse-error text only when the server message was not read before the
            // failure.
            if (serverMsg.isEmpty()) serverMsg = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (code == 200) {
            // The new balance is stored as the raw string and parsed into memory, so later totals
            // use it.
            prefs.edit().putString(getString(R.string.default_balance_key), newBalance).apply();
            balance = AppUtils.parseAmount(newBalance);
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.recharge_success, serverMsg)
                    .setPositiveButton(R.string.ds_close, (dialog, which) -> clearAfterSuccess(dialog, which))
                    .show();
            // Clears the confirmation guard right away, before the success dialog is closed.
            cancelPending();
        }
        else {
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.ds_error, serverMsg)
                    .setPositiveButton(R.string.ds_close, (dialog, which) -> clearConfirm())
                    .show();
        }
    }

    private void onRechargeError(AlertDialog alertDialog, VolleyError error) {
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        AppUtils.buildConfirmDialogWithMessage(activity, R.string.ds_error, new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.ds_cancel, (dialog, which) -> clearConfirm())
                .setPositiveButton(R.string.ds_retry, (dialog, which) -> retryRecharge(dialog, which))
                .show();
    }

    private void retryRecharge(DialogInterface dialog, int which) {
        // Resends using the current formValues and totalAmount.
        sendRecharge();
    }
}
