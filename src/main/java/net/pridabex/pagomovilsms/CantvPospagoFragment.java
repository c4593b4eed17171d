/*
 * Collects a phone number and an amount for a prepaid charge and posts it to a remote service over
 * Volley. Two text watchers keep the parallel fieldValues/fieldValid arrays in sync, and the
 * submit button is enabled only when both entries are valid. Submitting runs a confirmation
 * dialog, an optional save of the phone, then a POST whose JSON reply updates the stored top
 * limit. The requestInFlight flag, set on submit and cleared on every cancel, error
 * acknowledgement, success or reset, blocks a second submission while one is pending. Contacts,
 * frequent payees and the runtime permission all come back through activity-result callbacks.
 */
package net.pridabex.pagomovilsms;

import app.host.PagoCallback;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import com.android.volley.Request;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the charge form; the host activity must implement PagoCallback, and the arguments
 * bundle supplies the account type, the notice text and the four AmountRange values.
 */
@SuppressLint("InflateParams")
public class CantvPospagoFragment extends Fragment {

    /**
     * Registered while the object is constructed, because activity-result launchers have to be
     * registered before the fragment reaches STARTED.
     */
    protected final ActivityLauncher intentLauncher = ActivityLauncher.register(this);
    private final String[] fieldValues = new String[2]; //0 phone and 1 amount

    /**
     * Validity of each entry, indexed like fieldValues; both must be true before the submit button
     * is enabled.
     */
    private final boolean[] fieldValid = new boolean[2];
    /**
     * Typed amount plus the rate from rateTerms, rounded to two decimals; this is the value sent
     * to the server, not the typed amount.
     */
    private double totalAmount;
    /**
     * Upper limit for totalAmount, read from preferences in onCreate and replaced after each
     * successful reply with the value the server returns.
     */
    private double maxAmount;
    private double amount = 0.0;

    private String accountType;
    private boolean favoriteMode;

    private String notice;
    private SharedPreferences prefs, configPrefs;

    private TextInputEditText phoneInput, amountInput;
    private TextView feeText;
    private TextView contactLink;

    private TextInputLayout amountLayout;
    private Button submitButton;
    private ShapeableImageView contactPickerButton;
    private ShapeableImageView clearButton;
    private AmountRange rateTerms;
    private FragmentActivity hostActivity;
    private PagoCallback resultListener;
    /**
     * Result is routed through the static forwarder; a grant re-clicks the contact button so the
     * picker opens on the second pass.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new RequestPermission(), granted -> handlePermissionLambda(this, granted)
    );
    //single in-flight flag: no double submission
    private boolean requestInFlight = false;
    /**
     * Kept so onDetach can cancel it; it is set back to null only when a reply arrives.
     */
    private StringRequest pendingRequest = null;
    /**
     * Built lazily on the first submission and reused for later ones; onDestroy stops it and drops
     * the reference.
     */
    private RequestQueue requestQueue = null;

    /**
     * Runs after a successful reply: it asks the host to refresh its balance title and clears the
     * in-flight flag. It does not close the progress dialog.
     */
    private void dismissProgress() {
        if (resultListener != null) resultListener.refreshBalanceTitle();
        requestInFlight = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        resultListener = null;
        if (pendingRequest != null) pendingRequest.cancel();
    }

    @Override
    public void onDestroy() {
        // Stops the queue's dispatcher threads; a new queue would be built if submitRecharge ran
        // again.
        if (requestQueue != null) requestQueue.stop();
        requestQueue = null;
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast when the host lacks PagoCallback, since refreshBalance, dismissProgress and
        // the toggle link all call through resultListener.
        if (context instanceof PagoCallback) {
            resultListener = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(R.string.must_implement_itemselectionlistener, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hostActivity = getActivity();
        setHasOptionsMenu(true);
        // Starts both entries empty and invalid, so the submit button stays disabled until each
        // watcher has accepted a value.
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        if (getArguments() != null) {
            accountType = getArguments().getString(getString(R.string.arg_account_type));
            favoriteMode = getArguments().getBoolean(getString(R.string.from_frequent_intent));

            notice = getArguments().getString(getString(R.string.dialog_message));
            // Amount bounds and rates come from the arguments; only getLowerBound and getRate are
            // read elsewhere in this class.
            rateTerms = new AmountRange(getArguments().getDouble(getString(R.string.arg_amount_min)),
                    getArguments().getDouble(getString(R.string.arg_amount_max)),
                    getArguments().getDouble(getString(R.string.arg_service_min_rate)),
                    getArguments().getDouble(getString(R.string.arg_service_max_rate)));
        }

        prefs = hostActivity.getSharedPreferences(getString(R.string.filename_preferences), Context.MODE_PRIVATE);
        configPrefs = hostActivity.getSharedPreferences(getString(R.string.filename_config), Context.MODE_PRIVATE);

        // Tags crash reports with the saved user serial, or with the unregistered placeholder
        // string when none has been saved.
        FirebaseCrashlytics
                .getInstance()
                .setUserId(prefs.getString(getString(R.string.user_id_serial), getString(R.string.unregistered_user)));
        // Falls back to the default string resource when no limit has been saved yet.
        maxAmount = AppUtils.parseAmount(prefs.getString(getString(R.string.saved_max_recharge), getString(R.string.default_max_recharge)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recharge_11, container, false);
        // Shows the notice from the arguments once per view creation; an empty notice shows no
        // dialog.
        if (!notice.isEmpty()) AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.notice, notice)
                .setPositiveButton(R.string.ok, null)
                .show();

        TextInputLayout phoneLayout = view.findViewById(R.id.accountNumberLayout);
        phoneInput = view.findViewById(R.id.account_number);
        contactPickerButton = view.findViewById(R.id.contact_picker);
        amountLayout = view.findViewById(R.id.amount_to_recharge_layout);
        amountInput = view.findViewById(R.id.amount_to_send);
        feeText = view.findViewById(R.id.calculated_fee);
        contactLink = view.findViewById(R.id.breakdown);
        submitButton = view.findViewById(R.id.submitButton);
        clearButton = view.findViewById(R.id.resetBtn);
        contactLink.setOnClickListener(this::refreshBalance);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed so leading or trailing spaces from pasting do not fail validation
                // against the account type.
                fieldValues[0] = s.toString().trim();
                fieldValid[0] = AppUtils.validateField(accountType, fieldValues[0]);

                // Any edit, including the prefill at the end of onCreateView, makes the reset
                // button visible; callers that set text programmatically hide it again afterwards.
                clearButton.setVisibility(View.VISIBLE);

                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) { /*unused*/ }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /*unused*/ }
        }); //next focus must be on amount
        // Moves focus from the phone to the amount, or hides the keyboard when an amount is
        // already present.
        phoneInput.setOnEditorActionListener(this::onEditorAction);
        phoneInput.setOnLongClickListener(this::onInputLongClick);
        contactPickerButton.setOnClickListener(this::onContactButtonClicked);
        phoneLayout.setEndIconOnClickListener(this::openFrequentPayees);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Accepts a comma as the decimal separator, for example "12,5" becomes "12.5"
                // before validation.
                String strChain = s.toString().trim().replace(",", ".");
                // A lone "." is rewritten to "0." with the cursor after it. The setText call
                // re-enters this watcher with "0.", and the outer call then continues with the
                // same string.
                if (!strChain.isEmpty() && strChain.startsWith(".") && strChain.length() == 1) {
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    strChain = "0.";
                }
                // Text that fails the amount rule counts as 0.0, which hides the fee line and
                // keeps the entry invalid.
                amount = AppUtils.validateField(getString(R.string.field_amount_to_recharge), strChain) ? Double.parseDouble(strChain) : 0.0;

                fieldValues[1] = AppUtils.formatTwoDecimals(amount);
                // Must run before the validity check below, because that check reads the
                // totalAmount it computes.
                recalculateAmount();

                //the amount has to join all limiting conditions
                fieldValid[1] = amount >= rateTerms.getLowerBound() && totalAmount <= maxAmount;

                clearButton.setVisibility(View.VISIBLE);
                // The hint repeats the formatted amount while it is positive and falls back to the
                // plain hint at zero.
                if (amount > 0.0)
                    amountLayout.setHint(getString(R.string.hint_amount, AppUtils.formatDecimalFr(amount, 2, true)));
                else amountLayout.setHint(R.string.amount_hint);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) { /*unused*/ }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /*unused*/ }
        });
        // Consumes the long press so the field's own long-press handling does not run.
        amountInput.setOnLongClickListener(CantvPospagoFragment::onAmountLongClick);
        feeText.setOnClickListener(this::showBreakdown);
        submitButton.setOnClickListener(this::onSubmitClicked);
        clearButton.setOnClickListener(this::onResetClicked);
        // Prefills the saved phone; this fires the phone watcher, so fieldValues[0] is already
        // updated when the focus test below runs.
        phoneInput.setText(prefs.getString(getString(R.string.saved_phone), ""));
        if (fieldValues[0].isEmpty()) phoneInput.requestFocus();

        // Hidden after the prefill because the watcher made it visible; moving this line earlier
        // would leave the button showing on a fresh form.
        clearButton.setVisibility(View.GONE);
        return view;
    }

    private void launchContactPicker() {
        // Picks from phone rows rather than contacts, so the returned URI points at a single
        // number.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        intentLauncher.launch(intent, result -> handleContactLambda(this, result));
    }

    private void recalculateAmount() {
        // Example: an amount of 100 with a rate of 0.05 gives 105.00 before rounding; the result
        // is stored for the limit check and for the request.
        totalAmount = AppUtils.roundUpDecimals(amount * (1 + rateTerms.getRate()), 2);
        contactLink.setVisibility(View.GONE);
        // Three outcomes: at or above the lower bound it shows the total or the over-limit text, a
        // smaller positive amount shows the minimum, and zero hides the line.
        if (this.amount >= rateTerms.getLowerBound()) {
            if (this.totalAmount <= this.maxAmount) {
                feeText.setText(HtmlCompat.fromHtml(
                        getString(R.string.biweekly_recharge_amount, AppUtils.formatDecimalFr(this.totalAmount, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                String mixedString;
                // The shown figure is the excess, rounded up, but never less than the saved window
                // limit (default 10). For example a total of 125.3 against 100 shows 26, and 104
                // against 100 shows 10.
                if (this.totalAmount - this.maxAmount < prefs.getInt(getString(R.string.saved_recharge_window_limit), 10))
                    mixedString = AppUtils.formatDecimalFr(prefs.getInt(getString(R.string.saved_recharge_window_limit), 10), 2, true);
                else
                    mixedString = AppUtils.formatDecimalFr(Math.ceil(this.totalAmount - this.maxAmount), 2, true);
                feeText.setText(HtmlCompat.fromHtml(getString(R.string.recharge_amount_for_contact, mixedString), HtmlCompat.FROM_HTML_MODE_LEGACY));
                // The link only appears in the over-limit case; tapping it calls refreshBalance,
                // which toggles the host.
                contactLink.setVisibility(View.VISIBLE);
            }
            feeText.setVisibility(View.VISIBLE);
        } else if (this.amount > 0.0) {
            feeText.setText(HtmlCompat.fromHtml(getString(R.string.hint_two_week_recharge_limit, AppUtils.formatDecimalFr(rateTerms.getLowerBound(), 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            feeText.setVisibility(View.VISIBLE);
        } else feeText.setVisibility(View.GONE);
    }

    private void refreshBalance(View v) {
        // The listener is null after detach, so a late click does nothing.
        if (resultListener != null)
            resultListener.onToggle(true);
    }

    private void onPermissionResult(Boolean isGranted) {
        // Re-clicking runs onContactButtonClicked again, which now passes the permission check and
        // opens the picker.
        if (isGranted) contactPickerButton.performClick();
        else
            Toast.makeText(hostActivity, R.string.permission_denied, Toast.LENGTH_SHORT).show();
    }

    private void onContactPicked(ActivityResult result) {
        // A cancelled picker or a result without data leaves the phone entry unchanged.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            String phoneNumber;
            Uri contactUri = result.getData().getData();
            String[] projection = new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER};
            // The cursor is closed by try-with-resources; only the first row is read.
            try (Cursor cursor = hostActivity.getContentResolver().query(contactUri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Normalized before validation, so a stored number with a prefix or separators can
                // still match the account rule.
                phoneNumber = AppUtils.normalizePhoneNumber(phoneNumber);
                if (AppUtils.validateField(accountType, phoneNumber)) {
                    phoneInput.setText(phoneNumber);
                    // Cursor at the end so further typing appends to the number.
                    phoneInput.setSelection(phoneNumber.length());
                } else
                    Toast.makeText(hostActivity, getString(R.string.toast_invalid_chosen_contact, phoneNumber), Toast.LENGTH_LONG).show();
            }
            }
        }
    }

    private void onRetryCancel(DialogInterface d, int which) {
        // Choosing cancel after a network error ends the attempt and allows a new submission.
        requestInFlight = false;
    }

    private void onCancelDialog(DialogInterface dialog, int which) {
        requestInFlight = false;
    }

    private void onClearConfirmed(DialogInterface d, int v) {
        // Removes the saved phone as well as the visible text, so a later reset or restart no
        // longer prefills it.
        prefs.edit().remove(getString(R.string.saved_phone)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateSubmitState();
    }

    /**
     * Called for Volley failures, including timeouts. The flag stays set until the user picks
     * cancel or a retry finishes.
     */
    private void onRequestError(AlertDialog progressDialog, VolleyError error) {
        if (progressDialog.isShowing()) progressDialog.dismiss();
        NetworkErrorMessage networkError = new NetworkErrorMessage(error);
        AppUtils
                .buildConfirmDialogWithMessage(hostActivity, R.string.error, networkError.toString())
                .setNegativeButton(R.string.cancel, (dialog, which) -> onRetryCancel(dialog, which))
                .setPositiveButton(R.string.retry, (dialog, which) -> onRetryConfirm(dialog, which))
                .show();
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes the action, so the default focus move never happens and only the
        // branch chosen here applies.
        if (actionId == EditorInfo.IME_ACTION_NEXT)
            if (fieldValues[1].isEmpty()) amountInput.requestFocus();
            else AppUtils.hideKeyboard(hostActivity);
        return true;
    }

    private boolean onInputLongClick(View v) {
        // Clearing is offered only when the current phone passes the required-account rule; an
        // empty or invalid entry makes the long press do nothing.
        if (AppUtils.validateField(getString(R.string.fieldname_required_account), fieldValues[0]))
            confirmClear();
        return true;
    }

    private void requestContactsPermission(DialogInterface dialog, int v) {
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    private void onContactButtonClicked(View v) {
        // Explains the permission in a dialog before the system prompt; when it is already granted
        // the picker opens directly.
        int res = ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.READ_CONTACTS);
        if (res != PackageManager.PERMISSION_GRANTED)
            AppUtils
                    .buildConfirmDialog(hostActivity, R.string.confirm, R.string.granting_contacts_permission)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.allow, (dialog, which) -> requestContactsPermission(dialog, which))
                    .show();
        else launchContactPicker();
    }

    private void onContactResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // The frequent-payees screen returns the number under the phone_to_track extra;
            // setting it runs the phone watcher.
            phoneInput.setText(result.getData().getStringExtra(getString(R.string.phone_to_track)));
            // An amount that is only the zero string is treated as missing, so focus moves to the
            // amount field.
            if (fieldValues[1].equals(getString(R.string.recharge_number_zero))) fieldValues[1] = "";
            if (fieldValues[1].isEmpty()) amountInput.requestFocus();
        }
    }

    //open 'frequent payees' panel
    private void openFrequentPayees(View v) {
        Intent intent = new Intent(hostActivity, PdsFrecuentesActivity.class);
        intent.putExtra(getString(R.string.arg_account_type), accountType);
        // Passes the account type and favorite mode through, so the list screen can filter and
        // behave as this form was opened.
        intent.putExtra(getString(R.string.from_frequent_intent), favoriteMode);

        intentLauncher.launch(intent, result -> handleFrequentLambda(this, result));
    }

    private static boolean onAmountLongClick(View v) {
        return true;
    }

    private void showBreakdown(View v) {
        // The breakdown is shown only when the amount is valid. It lists the amount, the rate as a
        // percentage, the fee (total minus amount) and the total.
        if (fieldValid[1]) {
            String message = getString(R.string.detail_dialog_phone,
                    AppUtils.formatDecimalFr(amount, 2, true),
                    AppUtils.formatDecimalFr(100 * rateTerms.getRate(), 2, true),
                    AppUtils.formatDecimalFr(totalAmount - amount, 2, true),
                    AppUtils.formatDecimalFr(totalAmount, 2, true));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.breakdown, message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    private void confirmClear() {
        AppUtils.buildConfirmDialog(hostActivity, R.string.confirm, R.string.file_will_be_deleted)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) -> onClearConfirmed(dialog, which))
                .show();
    }

    private void updateSubmitState() {
        // Called after every change to either entry, so the button always reflects both validity
        // flags.
        boolean enableBtn = fieldValid[0] && fieldValid[1];
        submitButton.setEnabled(enableBtn);
    }

    private void onRetryConfirm(DialogInterface d, int which) {
        submitRecharge();
    }

    private void onSuccessOk(DialogInterface d, int which) {
        // Reuses the reset path, which clears the form and the in-flight flag after a successful
        // charge.
        clearButton.performClick();
    }

    private void onErrorOk(DialogInterface d, int which) {
        // The error dialog keeps the flag set until it is acknowledged, so the button cannot
        // submit again behind it.
        requestInFlight = false;
    }

    private void handleResponse(AlertDialog progressDialog, String response) {
        Log.d("JSONSTR", response);

        pendingRequest = null;
        // Any reply that cannot be parsed is treated as code 500.
        int resultCode = 500; //default error
        String message = "";
        String weeklyMaxAmt = "0";
        try {
            JSONObject json = new JSONObject(response);

            resultCode = json.getInt(getString(R.string.req_result_code));
            message = json.getString(getString(R.string.dialog_message));
            // The new limit is read only from successful replies, so an error reply leaves the
            // stored limit untouched.
            if (resultCode == 200)
                weeklyMaxAmt = json.getString(getString(R.string.server_max_recharge_amount));
        } catch (JSONException e) {
            e.printStackTrace();
            resultCode = 500;
            // A message already read before the parse failure is kept; otherwise a generic
            // parse-error text is built.
            if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }

        if (progressDialog.isShowing()) progressDialog.dismiss();

        if (resultCode == 200) {
            // Saves the server's limit and then reads it back through parseAmount, so maxAmount
            // follows the same parsing as onCreate.
            prefs
                    .edit()
                    .putString(getString(R.string.saved_max_recharge), weeklyMaxAmt)
                    .apply();
            maxAmount = AppUtils.parseAmount(prefs.getString(getString(R.string.saved_max_recharge), getString(R.string.default_max_recharge)));

            AppUtils
                    .buildConfirmDialogWithMessage(hostActivity, R.string.result, message)
                    .setPositiveButton(R.string.ok, (d, which) -> onSuccessOk(d, which))
                    .show();
            // Clears the in-flight flag at once on success, while the error branch below waits for
            // its dialog to be acknowledged.
            dismissProgress();
        } else AppUtils
                .buildConfirmDialogWithMessage(hostActivity, R.string.error, message)
                .setPositiveButton(R.string.ok, (d, which) -> onErrorOk(d, which))
                .show();
    }

    private void onPhoneSelected(DialogInterface d, int which) {
        // Saving the phone is on by default; with the preference off, any earlier saved phone is
        // removed.
        if (prefs.getBoolean(getString(R.string.save_phone_enabled), true))
            prefs.edit().putString(getString(R.string.saved_phone), fieldValues[0]).apply();
        else prefs.edit().remove(getString(R.string.saved_phone)).apply();
        submitRecharge();
    }

    private void onSubmitClicked(View v) {
        // The flag is set before the dialog opens, so repeated taps during confirmation or upload
        // are ignored.
        if (!requestInFlight) {
            requestInFlight = true;
            String dialogMessage = getString(R.string.phone_confirmation_dialog,
                    getString(R.string.telf),
                    AppUtils.formatPhone11(fieldValues[0]),
                    AppUtils.formatParsedAmountFr(fieldValues[1], 2, true));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.confirm, dialogMessage)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> onCancelDialog(dialog, which))
                    .setPositiveButton(R.string.good_text, (d, which) -> onPhoneSelected(d, which))
                    .show();
        }
    }

    private void onResetClicked(View v) {
        // Empties the arrays first; the two setText calls below then run both watchers and
        // recompute the values from the new text.
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        phoneInput.setText(prefs.getString(getString(R.string.saved_phone), ""));
        amountInput.setText("");
        feeText.setVisibility(View.GONE);
        contactLink.setVisibility(View.GONE);
        updateSubmitState();

        requestInFlight = false; //focus on the empty entry that is required
        // Hidden after the setText calls because the watchers made it visible again.
        clearButton.setVisibility(View.GONE);

        // Reads the value the phone watcher has just set, so focus goes to the phone only when no
        // saved number was restored.
        if (fieldValues[0].isEmpty()) phoneInput.requestFocus();
    }

    private void submitRecharge() {
        View contentView = getLayoutInflater().inflate(R.layout.progress_view, null);
        // Non-cancelable, so the user cannot dismiss it while waiting; it is closed in
        // handleResponse or onRequestError.
        AlertDialog progressDialog = new AlertDialog.Builder(hostActivity)
                .setView(contentView)
                .setCancelable(false)
                .show();

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT)
            );
        }
        // The secure address is used unless the use_ssl config flag is false, in which case
        // NetworkErrorMessage.toHttp converts it.
        String UPLOAD_URL = configPrefs.getBoolean(getString(R.string.use_ssl), true) ?
                "https://api.example/wspds/recargar" :
                NetworkErrorMessage.toHttp("https://api.example/wspds/recargar");
        pendingRequest = new StringRequest(Request.Method.POST, UPLOAD_URL,
                response -> handleResponseLambda(this, progressDialog, response),
                error -> onRequestError(progressDialog, error)
        ) {
            @Override
            protected Map getParams() {
                Map params = new HashMap<>();
                params.put(getString(R.string.api_id), AppUtils.getAppIdentifier());
                params.put(getString(R.string.api_key), AppUtils.getKeyString());
                params.put(getString(R.string.server_package_request), hostActivity.getPackageName());
                params.put(getString(R.string.server_display_name), prefs.getString(getString(R.string.server_display_name), ""));
                params.put(getString(R.string.server_bundle_code), prefs.getString(getString(R.string.saved_bundle_code), ""));
                params.put(getString(R.string.server_manufacturer_request), prefs.getString(getString(R.string.saved_manufacturer), ""));
                //user serial key/ID
                params.put(getString(R.string.user_id_serial), prefs.getString(getString(R.string.user_id_serial), ""));
                params.put(getString(R.string.arg_account_type), accountType);
                params.put(getString(R.string.phone_to_track), fieldValues[0]); //recharged telf number
                // Sends the total including the fee, at full double precision from
                // Double.toString.
                params.put(getString(R.string.server_amount_request), Double.toString(totalAmount));
                //get phone details
                params.put(getString(R.string.server_brand), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.server_product), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.server_model), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.server_version), Build.VERSION.RELEASE);

                return params;
            }
        };

        // 60 second timeout with zero automatic retries, so each attempt reaches the server at
        // most once; retrying is left to the error dialog.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        int DEFAULT_CACHE_SIZE = 1024 * 1024;
        // Set up the cache and network for Volley
        if (requestQueue == null) {
            // 1 MiB disk cache in the app cache directory, paired with a HurlStack network.
            DiskBasedCache cache = new DiskBasedCache(hostActivity.getCacheDir(), DEFAULT_CACHE_SIZE);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            // RequestQueue creation using provided cache and network
            requestQueue = new RequestQueue(cache, network);
            // The queue must be started before its dispatchers process added requests; this
            // happens only once per queue.
            requestQueue.start(); // Start the request queue
        }
        requestQueue.add(pendingRequest); // Add the request to the queue
    }

    /**
     * Static forwarders that take the fragment explicitly; each one only calls the matching
     * instance method.
     */
    public static void handlePermissionLambda(CantvPospagoFragment f, Boolean granted) {
        f.onPermissionResult(granted);
    }

    public static void handleFrequentLambda(CantvPospagoFragment f, ActivityResult result) {
        f.onContactResult(result);
    }

    public static void handleContactLambda(CantvPospagoFragment f, ActivityResult result) {
        f.onContactPicked(result);
    }

    public static void handleResponseLambda(CantvPospagoFragment f, AlertDialog progressDialog, String response) {
        f.handleResponse(progressDialog, response);
    }
}
