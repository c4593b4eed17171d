/*
 * Screen for sending a top-up: the user enters a destination phone and an amount, sees the total
 * with fee checked against a cached balance, confirms, and the fragment POSTs the request and
 * shows the server's reply. Text watchers on both inputs fill the parallel fieldValues and
 * fieldValid arrays, recompute total through updateFee, and enable submit only when both entries
 * are valid. Submitting runs onSubmitClick, then onSaveDialogConfirm, then sendRecharge, whose
 * Volley callbacks end in handleResponse or showNetworkError. The host must implement
 * PagoCallback, which refreshes the balance title and opens help.
 */
package net.pridabex.pagomovilsms;

import app.host.PagoCallback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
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

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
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

@SuppressLint("InflateParams")
public class RecargaFragment extends Fragment {

    /**
     * Index 0 holds the trimmed destination phone, index 1 the amount as produced by
     * AppUtils.formatTwoDecimals; both are reset to empty strings in onCreate and onClearClick.
     */
    private final String[] fieldValues = new String[2];

    /**
     * Validity flags parallel to fieldValues; updateSubmitEnabled enables sending only when both
     * are true.
     */
    private final boolean[] fieldValid = new boolean[2];
    /**
     * Registered in a field initializer, so it exists from construction; openPdsPicker launches
     * through it.
     */
    protected final ActivityLauncher resultLauncher = ActivityLauncher.register(this);
    private FragmentActivity hostActivity;
    private SharedPreferences prefs;
    private SharedPreferences settingsPrefs;
    private String accountId;
    /**
     * Read from the arguments and passed unchanged to the frequent-numbers picker.
     */
    private boolean flag;
    private String serverMessage;
    private AmountRange limits;
    /**
     * Parsed amount; 0 when the text is empty or fails the decimal rule.
     */
    private double amount = 0.0d;
    /**
     * Amount plus fee, rounded up to two decimals by updateFee; this, not amount, is the value
     * sent to the server.
     */
    private double total;
    /**
     * Last known balance, parsed from the cached preference in onCreate and replaced after each
     * successful recharge.
     */
    private double balance;
    /**
     * Set when the send confirmation opens and blocks a second one. Cancel, an error dismiss, a
     * retry cancel, a clear or finishRequest reset it; pressing send leaves it set for the whole
     * request.
     */
    private boolean dialogShowing = false;

    private TextInputEditText phoneInput;
    private TextInputLayout amountLayout;
    private TextInputEditText amountInput;
    private TextView feeLabel;
    private TextView helpLink;
    private Button submitButton;
    private ShapeableImageView clearButton;
    /**
     * Request in flight, kept so onDetach can cancel it; handleResponse clears it.
     */
    private StringRequest pendingRequest = null;

    private void showAmountDetails(@NonNull final View view) {
        // Only a valid amount has a breakdown: rate is shown times 100, fee as total minus amount.
        // Example: amount 100 with rate 0.05 shows 5 %, fee 5 and total 105.
        if (fieldValid[1]) {
            String message = getString(R.string.message_amount_confirmation,
                    AppUtils.formatDecimalFr(amount, 2, true),
                    AppUtils.formatDecimalFr(limits.getRate() * 100d, 2, true),
                    AppUtils.formatDecimalFr(total - amount, 2, true),
                    AppUtils.formatDecimalFr(total, 2, true));
            AppUtils.buildConfirmDialogWithMessage(hostActivity,
                     R.string.title_confirmation, message)
                    .setPositiveButton(R.string.action_ok, null)
                    .show();
        }
    }

    private void onDetailsDismiss(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    private void onSaveDialogConfirm(DialogInterface dialog, int which) {
        // With the ask-to-save preference on (default true), the entered phone becomes the default
        // that prefills the field on the next open or clear; otherwise any saved default is
        // removed. Either way the request is then sent.
        if (prefs.getBoolean(getString(R.string.pref_ask_save_phone), true)) {
            prefs.edit().putString(getString(R.string.pref_default_phone), fieldValues[0]).apply();
        } else {
            prefs.edit().remove(getString(R.string.pref_default_phone)).apply();
        }
        sendRecharge();
    }

    private void onSubmitClick(@NonNull final View view) {
        // Guards against a double tap opening two confirmation dialogs.
        if (!dialogShowing) {
            dialogShowing = true;
            String message = getString(R.string.confirm_message,
                    getString(R.string.product_name),
                    AppUtils.formatPhoneNumber(fieldValues[0]),
                    AppUtils.formatParsedAmountFr(fieldValues[1], 2, true));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.confirm_title, message)
                    .setNegativeButton(R.string.cancel, this::onDetailsDismiss)
                    .setPositiveButton(R.string.send, this::onSaveDialogConfirm)
                    .show();
        }
    }

    private void onSuccessDismiss(final DialogInterface dialog, final int which) {
        // Reuses the clear button's handler to reset both inputs and hide the fee line after a
        // successful recharge.
        clearButton.performClick();
    }

    private void onErrorDismiss(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    private void handleResponse(final AlertDialog progressDialog, final String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        String msg = "";
        String newBalance = "0";
        // Starts as 500 so any parse failure falls to the error branch.
        int resultCode = 500;
        try {
            JSONObject json = new JSONObject(response);
            // If the code is 200 and the message parsed but the balance key is missing, the catch
            // still forces 500, and the server's message rather than a parse-error text appears in
            // the failure dialog.
            resultCode = json.getInt(getString(R.string.json_result_code));
            msg = json.getString(getString(R.string.json_message));
            if (resultCode == 200) {
                newBalance = json.getString(getString(R.string.json_balance));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            resultCode = 500;
            // A parse-error message is built only when no server message was read.
            if (msg.isEmpty()) msg = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (resultCode == 200) {
            // Reaching this branch means the balance key was read, so the stored value is the
            // server's; the field is then parsed from the stored string with the same default as
            // onCreate.
            prefs.edit().putString(getString(R.string.pref_cached_balance), newBalance).apply();
            balance = AppUtils.parseAmount(prefs.
                    getString(getString(R.string.pref_cached_balance), getString(R.string.default_balance)));

            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.title_sent, msg)
                    .setPositiveButton(R.string.action_ok, this::onSuccessDismiss)
                    .show();
            // Refreshes the host's balance title and releases the send guard; on failure the guard
            // is released only when the error dialog's OK is pressed.
            finishRequest();
        } else {
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.title_operation_failed, msg)
                    .setPositiveButton(R.string.action_ok, this::onErrorDismiss)
                    .show();
        }
    }

    private void onRetryDismiss(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    private void onRetryClick(DialogInterface dialog, int which) {
        // Retry reuses the current field values and total, opening a fresh progress dialog and a
        // new request.
        sendRecharge();
    }

    private void showNetworkError(
            final AlertDialog progressDialog,
            final VolleyError error) {
        // The progress dialog cannot be cancelled by the user, so each completion path has to
        // dismiss it.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String message = new NetworkErrorMessage(error).toString();

        AppUtils.buildConfirmDialogWithMessage(hostActivity,
                R.string.title_operation_failed, message)
                .setNegativeButton(R.string.cancel, this::onRetryDismiss)
                .setPositiveButton(R.string.retry, this::onRetryClick)
                .show();
    }

    private void showClearConfirm() {
        AppUtils.buildConfirmDialog(hostActivity,
                R.string.confirm_title, R.string.message_field_clear).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, this::onClearConfirmed)
                .show();
    }

    private void updateSubmitEnabled() {
        boolean result = fieldValid[0] && fieldValid[1];
        submitButton.setEnabled(result);
    }

    private void sendRecharge() {
        View progressView = getLayoutInflater().inflate(R.layout.progress_dialog, null);

        // Not cancelable, so the user cannot back out while the request runs; handleResponse or
        // showNetworkError dismisses it.
        final AlertDialog progressDialog =
                new AlertDialog.Builder(hostActivity)
                        .setView(progressView)
                        .setCancelable(false)
                        .show();

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        String url = "https://api.example/wspds/recargar";
        // When the HTTPS setting (default on) is off, the URL is passed through
        // NetworkErrorMessage.toHttp.
        if (!settingsPrefs.getBoolean(getString(R.string.pref_use_https), true)) {
            url = NetworkErrorMessage.toHttp("https://api.example/wspds/recargar");
        }
        pendingRequest = new StringRequest(Request.Method.POST,
                url,
                t -> handleResponse(progressDialog, t),
                error -> showNetworkError(progressDialog, error)){
            @NonNull
            @Override
            protected Map<String,String> getParams() {
                // Volley calls this when it builds the POST body, so the phone, total and stored
                // preferences are read at send time, including on a retry.
                Map<String,String> params = new HashMap<>();
                params.put(RecargaFragment.this.getString(R.string.json_user), AppUtils.getAppIdentifier());
                params.put(RecargaFragment.this.getString(R.string.json_pwd), AppUtils.getKeyString());
                params.put(RecargaFragment.this.getString(R.string.json_package), hostActivity.getPackageName());
                String phoneNumber = prefs.getString(RecargaFragment.this.getString(R.string.pref_phone_number), "");
                params.put(RecargaFragment.this.getString(R.string.json_number1),
                        prefs.getString(RecargaFragment.this.getString(R.string.pref_phone_prefix1), ""));
                params.put(RecargaFragment.this.getString(R.string.json_number2),
                        prefs.getString(RecargaFragment.this.getString(R.string.pref_phone_prefix2), ""));
                params.put(RecargaFragment.this.getString(R.string.key_password),
                        prefs.getString(RecargaFragment.this.getString(R.string.pref_email), ""));
                params.put(RecargaFragment.this.getString(R.string.pref_phone_number), phoneNumber);
                params.put(RecargaFragment.this.getString(R.string.bundle_number_type), accountId);
                params.put(RecargaFragment.this.getString(R.string.json_destination), fieldValues[0]);
                params.put(RecargaFragment.this.getString(R.string.json_amount), Double.toString(total));
                params.put(RecargaFragment.this.getString(R.string.json_manufacturer),
                        Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(RecargaFragment.this.getString(R.string.json_brand),
                        Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(RecargaFragment.this.getString(R.string.json_model),
                        Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(RecargaFragment.this.getString(R.string.json_android_version),Build.VERSION.RELEASE);
                Log.d("PARAMS",params.keySet().toString());
                return params;
            }
        };
        // One attempt with a 60-second timeout: with zero retries a timeout goes straight to
        // showNetworkError, whose Retry button sends a new request.
        int socketTimeout = 60000; // 60 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        pendingRequest.setRetryPolicy(policy);
        // Each send builds its own queue with a 1 MiB disk cache; the finish listener is attached
        // before the request is added and stops the queue once that request completes.
        Cache cache = new DiskBasedCache(hostActivity.getCacheDir(),1024*1024);
        Network network = new BasicNetwork(new HurlStack());
        RequestQueue queue = new RequestQueue(cache, network);
        queue.start();
        queue.addRequestFinishedListener(q -> queue.stop());
        queue.add(pendingRequest);
    }

    private void updateFee() {
        // The fee is a rate on top of the amount. Example: amount 100 with rate 0.05 gives total
        // 105.00; any third decimal is rounded up by AppUtils.roundUpDecimals.
        total = AppUtils.roundUpDecimals(amount * (1d + limits.getRate()), 2);
        helpLink.setVisibility(View.GONE);
        if (amount >= limits.getLowerBound()) {
            if (total <= balance) {
                feeLabel.setText(HtmlCompat.fromHtml(getString(R.string.total_amount_fr,
                        AppUtils.formatDecimalFr(total, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                // Suggested top-up for the shortfall: at least the minimum-recharge preference
                // (default 10), otherwise the shortfall rounded up to a whole unit. Example:
                // balance 100 and total 105 suggest 10; total 123.40 suggests 24.
                String difference =
                        total - balance < prefs
                                .getInt(getString(R.string.pref_min_rcg_amount),
                                        10) ?
                                AppUtils.formatDecimalFr(prefs
                                        .getInt(getString(R.string.pref_min_rcg_amount),
                                                10), 2, true) :
                                AppUtils.formatDecimalFr(Math.ceil(total - balance),2, true);
                feeLabel.setText(HtmlCompat
                        .fromHtml(getString(R.string.insufficient_balance_fr,
                        difference), HtmlCompat.FROM_HTML_MODE_LEGACY));
                // The help link shows only in the insufficient-balance case, since every call
                // hides it first.
                helpLink.setVisibility(View.VISIBLE);
            }
            feeLabel.setVisibility(View.VISIBLE);
        } else if (amount > 0) {
            feeLabel.setText(
                    HtmlCompat.fromHtml(
                            getString(R.string.minimum_amount_fr,
                                    AppUtils.formatDecimalFr(limits.getLowerBound(), 2, true)),
                            HtmlCompat.FROM_HTML_MODE_LEGACY));
            feeLabel.setVisibility(View.VISIBLE);
        } else {
            // Empty or invalid input hides the line.
            feeLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling stops Volley from delivering the response to callbacks that would touch
        // dialogs after the fragment leaves its activity.
        if (pendingRequest != null) pendingRequest.cancel();
        callback = null;
    }

    private PagoCallback callback;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host activity must implement PagoCallback; any other host fails at attach time.
        if (context instanceof PagoCallback) {
            callback = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(R.string.throw_not_implemented,
                    context.toString()));
        }
    }

    private void finishRequest() {
        // callback is null after onDetach, so a late call only resets the guard.
        if (callback != null) {
            callback.refreshBalanceTitle();
        }
        dialogShowing = false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        setHasOptionsMenu(true);
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        // Account type, flag, server message and amount limits come only from the arguments
        // bundle.
        if (getArguments() != null) {
            accountId = getArguments().getString(getString(R.string.bundle_number_type));
            flag = getArguments().getBoolean(getString(R.string.bundle_flag));
            serverMessage = getArguments().getString(getString(R.string.json_message));
            limits = new AmountRange(
                    getArguments().getDouble(getString(R.string.bundle_min_amount)),
                    getArguments().getDouble(getString(R.string.bundle_max_amount)),
                    getArguments().getDouble(getString(R.string.bundle_max_fee)),
                    getArguments().getDouble(getString(R.string.bundle_rate)));
        }
        prefs = hostActivity.getSharedPreferences(getString(R.string.prefs_file_main), Context.MODE_PRIVATE);
        settingsPrefs = hostActivity.getSharedPreferences(getString(R.string.prefs_file_settings), Context.MODE_PRIVATE);
        // Crash reports are tagged with the stored phone number or its default string.
        FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(R.string.pref_phone_number), getString(R.string.default_phone_number)));
        balance = AppUtils.parseAmount(prefs.getString(getString(R.string.pref_cached_balance), getString(R.string.default_balance)));
    }

    private void onHelpClick(@NonNull View view) {
        if (callback != null) {
            callback.onToggle(true);
        }
    }

    private boolean onEditorAction(TextView t, int actionId, KeyEvent event) {
        // On Next, move to the amount field if it is still empty, otherwise close the keyboard.
        // Returning true consumes every editor action, not only Next.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (fieldValues[1].isEmpty()) {
                amountInput.requestFocus();
            } else {
                AppUtils.hideKeyboard(hostActivity);
            }
        }
        return true;
    }

    private void onClearClick(@NonNull View view) {
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        // setText runs the phone watcher at once, which refills fieldValues[0] and fieldValid[0]
        // from the saved default and shows the clear button; the button is hidden below, after
        // this, so the order must be kept.
        phoneInput.setText(prefs.getString(getString(R.string.pref_default_phone), ""));
        amountInput.setText("");
        feeLabel.setVisibility(View.GONE);
        helpLink.setVisibility(View.GONE);
        updateSubmitEnabled();
        dialogShowing = false;
        clearButton.setVisibility(View.GONE);
        // After the watcher ran, an empty value means no saved default, so focus goes to the phone
        // field.
        if (fieldValues[0].isEmpty()) {
            phoneInput.requestFocus();
        }
    }

    private boolean onPhoneLongClick(@NonNull View v) {
        // The clear offer appears only when the current phone passes the phone validation rule;
        // the long press is consumed either way.
        if (AppUtils.validateField(getString(R.string.validation_phone), fieldValues[0])) {
            showClearConfirm();
        }
        return true;
    }

    private void onClearConfirmed(final DialogInterface dialog, final int which) {
        // Removing the saved default keeps later clears and reopenings from refilling the field;
        // setText fires the watcher, which recomputes the phone flags before the button is
        // updated.
        prefs.edit().remove(getString(R.string.pref_default_phone)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateSubmitEnabled();
    }

    private void onPickerResult(@NonNull ActivityResult result) {
        // A cancelled picker, or one returning no data, leaves the inputs untouched.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // Setting the text triggers the phone watcher, so validity updates as if the number
            // were typed.
            phoneInput.setText(result.getData().getStringExtra(getString(R.string.json_destination)));
            if (fieldValues[1].equals(getString(R.string.na))) {
                fieldValues[1] = "";
            }
            if (fieldValues[1].isEmpty()) {
                amountInput.requestFocus();
            }
        }
    }

    private void openPdsPicker(@NonNull View v) {
        Intent intent = new Intent(hostActivity, PdsFrecuentesActivity.class);
        // The picker gets the same account type and flag this fragment received.
        intent.putExtra(getString(R.string.bundle_number_type), accountId);
        intent.putExtra(getString(R.string.bundle_flag), flag);
        resultLauncher.launch(intent, result -> onPickerResult(result));
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recarga, container, false);

        // A message passed in the arguments is shown each time the view is created.
        if (!serverMessage.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.message,
                            serverMessage)
                    .setPositiveButton(R.string.action_ok, null).show();
        }
        TextInputLayout phoneLayout = view.findViewById(R.id.phone_layout);
        phoneInput = view.findViewById(R.id.phone_edit);
        amountLayout = view.findViewById(R.id.amount_layout);
        amountInput = view.findViewById(R.id.amount_edit);
        feeLabel = view.findViewById(R.id.fee_label);
        helpLink = view.findViewById(R.id.link_help);
        submitButton = view.findViewById(R.id.buttonSubmit);
        clearButton = view.findViewById(R.id.button_clear);

        helpLink.setOnClickListener(this::onHelpClick);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The phone is validated with accountId as the rule, so the accepted format
                // depends on the account type.
                fieldValues[0] = s.toString().trim();
                fieldValid[0] = AppUtils.validateField(accountId, fieldValues[0]);
                clearButton.setVisibility(View.VISIBLE);

                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignore
            }
        });
        phoneInput.setOnEditorActionListener(this::onEditorAction);
        phoneInput.setOnLongClickListener(this::onPhoneLongClick);
        phoneLayout.setEndIconOnClickListener(this::openPdsPicker);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String amountStr = s.toString().trim().replace(",", ".");
                // A lone separator becomes "0." with the cursor after it; setText re-enters this
                // watcher with "0." before this call continues with the same string.
                if (!amountStr.isEmpty() && amountStr.startsWith(".") && amountStr.length() == 1) {
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    amountStr = "0.";
                }
                // Text failing the decimal rule counts as 0, which updateFee treats as empty.
                amount = AppUtils.validateField(getString(R.string.bundle_decimal),
                        amountStr) ? Double.parseDouble(amountStr) : 0.0d;
                fieldValues[1] = AppUtils.formatTwoDecimals(amount);
                // updateFee must run first because it recomputes total, which the validity check
                // reads. Example: minimum 10, balance 50, rate 0.05: amount 40 gives total 42 and
                // is valid; amount 48 gives 50.40 and is not.
                updateFee();
                fieldValid[1] = (amount >= limits.getLowerBound()) &&
                        (total <= balance);
                clearButton.setVisibility(View.VISIBLE);
                if (amount > 0) {
                    amountLayout.setHint(getString(R.string.transfer_amount_hint, AppUtils
                            .formatDecimalFr(amount, 2, true)));
                } else {
                    amountLayout.setHint(R.string.top_up_amount);
                }

                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Consumes every long press on the amount field, so the field's own long-press handling
        // does not run.
        amountInput.setOnLongClickListener(RecargaFragment::alwaysValid);
        feeLabel.setOnClickListener(this::showAmountDetails);
        submitButton.setOnClickListener(this::onSubmitClick);
        clearButton.setOnClickListener(this::onClearClick);

        // Prefills the saved default; the watcher makes the clear button visible, so it is hidden
        // again afterwards.
        phoneInput.setText(prefs.getString(getString(R.string.pref_default_phone), ""));
        if (fieldValues[0].isEmpty()) {
            phoneInput.requestFocus();
        }
        clearButton.setVisibility(View.GONE);
        return view;
    }

    /**
     * Long-click handler that reports every event as handled.
     */
    private static boolean alwaysValid(final View view) {
        return true;
    }
}
