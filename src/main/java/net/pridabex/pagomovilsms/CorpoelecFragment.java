/*
 * Runs a recharge form for one service: the phone is validated with the rule keyed by serviceId,
 * and the amount is grossed up by the argument rate into totalAmount. Submission is enabled only
 * when the amount reaches the minimum and the total fits the balance cached in preferences.
 * Confirming calls sendRecharge, which posts the total on a Volley queue created at first use and
 * stopped in onDestroy. Success stores the returned balance, tells the host to refresh its balance
 * title and resets the form once acknowledged; error codes show a message, and network failures
 * offer cancel or retry. onCreate must run before onCreateView, since the watchers read the
 * limits, preferences and balance it loads.
 */
package net.pridabex.pagomovilsms;

import app.host.PagoCallback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.android.volley.Request;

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
public class CorpoelecFragment extends Fragment {

    private PagoCallback callbacks;
    private String serviceId;
    private String notice;
    private boolean frequentEnabled;
    private TextInputEditText phoneInput;
    private TextInputLayout amountLayout;
    private TextInputEditText amountInput;
    private TextView amountInfo;
    private TextView helpLink;
    private Button submitButton;
    private SharedPreferences prefs;
    private SharedPreferences settingsPrefs;
    private FragmentActivity activity;
    private AmountRange amountLimits;
    /**
     * Index 0 holds the trimmed phone and index 1 the amount formatted by
     * AppUtils.formatTwoDecimals; both are empty strings after onCreate and after resetForm.
     */
    private final String[] inputValues = new String[2];
    /**
     * Validity flags at the same indices as inputValues; updateSubmitState requires both.
     */
    private final boolean[] validFlags = new boolean[2];
    /**
     * Parsed from the client_balance preference in onCreate and again after a successful recharge.
     */
    private double balance;
    private double amount = 0;
    /**
     * Set by updateAmountInfo; this grossed-up value is what getParams sends.
     */
    private double totalAmount;
    private ShapeableImageView clearButton;
    protected final ActivityLauncher resultLauncher;
    /**
     * Set when the confirmation dialog opens and cleared on cancel, on acknowledging an error, on
     * success and in resetForm, so only one submission can be open.
     */
    private boolean requestPending = false;
    /**
     * Kept so onDetach can cancel it; set to null when a response arrives.
     */
    private com.android.volley.toolbox.StringRequest pendingRequest;
    /**
     * Created by the first sendRecharge, reused by later ones, and stopped and discarded in
     * onDestroy.
     */
    private com.android.volley.RequestQueue requestQueue;

    public CorpoelecFragment() {
        // The launcher is registered while the fragment is constructed, so openFrequentList can
        // launch it from a click handler.
        resultLauncher = ActivityLauncher.register(CorpoelecFragment.this);
        pendingRequest = null;
    }

    private void showBreakdown(View view) {
        // Shown only for a valid amount, so totalAmount is current. Amount 100 at rate 0.05 lists
        // a rate of 5, a commission of 5 and a total of 105.
        if (validFlags[1]) {
            String message = getString(R.string.breakdown_template,
                    AppUtils.formatDecimalFr(amount, 2, true),
                    AppUtils.formatDecimalFr(amountLimits.getRate() * 100, 2, true),
                    AppUtils.formatDecimalFr(totalAmount - amount, 2, true),
                    AppUtils.formatDecimalFr(totalAmount, 2, true));
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.breakdown_title, message)
                    .setPositiveButton(R.string.action_ok, null)
                    .show();
        }
    }

    private void onRechargeClick(View view) {
        // The flag stays true through the request, so further taps are ignored until a completion
        // path clears it.
        if (!requestPending) {
            requestPending = true;
            String message = getString(R.string.confirm_template,
                    getString(R.string.service_pds),
                    AppUtils.formatPhoneNumber(inputValues[0]),
                    AppUtils.formatParsedAmountFr(inputValues[1], 2, true));
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.short_confirm, message)
                    .setNegativeButton(R.string.attempt_cancel, (d, w) -> requestPending = false)
                    .setPositiveButton(R.string.store_number_button, (d, w) -> {
                        // enable_number_storage defaults to true and keeps the phone for
                        // prefilling; when it is off, any stored phone is removed before sending.
                        if (prefs.getBoolean(getString(R.string.enable_number_storage), true)) {
                            prefs.edit().putString(getString(R.string.user_phone), inputValues[0]).apply();
                        } else {
                            prefs.edit().remove(getString(R.string.user_phone)).apply();
                        }
                        sendRecharge();
                    })
                    .show();
        }
    }


    /**
     * Blocks the UI with a non-cancelable progress dialog and posts the recharge; the success and
     * error listeners below both dismiss it. Retry calls this method again with the same field
     * values.
     */
    private void sendRecharge() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_progress, null);
        AlertDialog progressDialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setCancelable(false)
                .show();
        // getWindow may return null; the transparent background leaves only the progress layout
        // visible.
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // With enable_ssl on, which is the default when the setting is absent, the URL is used as
        // written; otherwise it is passed through NetworkErrorMessage.toHttp.
        String endpoint = settingsPrefs.getBoolean(getString(R.string.enable_ssl), true) ?
                "https://api.example/wspds/recargar" :
                NetworkErrorMessage.toHttp("https://api.example/wspds/recargar");

        pendingRequest = new com.android.volley.toolbox.StringRequest(
                Request.Method.POST,
                endpoint,
                response -> {

                        Log.d("JSONSTR", response);
                        pendingRequest = null;
                        // Defaults to 500 so a parse failure before the code is read still takes
                        // the error branch.
                        int code = 500;
                        String msg = "";
                        String bal = "0";
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            code = jsonResponse.getInt(getString(R.string.json_key_code));
                            msg = jsonResponse.getString(getString(R.string.json_key_message));

                            if (code == 200) {
                                // The balance is read only for code 200; if it is missing, the
                                // catch below turns the result into a 500.
                                bal = jsonResponse.getString(getString(R.string.json_key_balance));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            code = 500;
                            // The message is replaced only if none was read, so a server message
                            // parsed before the failure is kept.
                            if (msg.isEmpty()) msg = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
                        }

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (code == 200) {

                            // The balance is stored as the raw string and read back through
                            // parseAmount, matching how onCreate loads it.
                            prefs.edit().putString(getString(R.string.client_balance), bal).apply();
                            balance = AppUtils.parseAmount(
                                    prefs.getString(getString(R.string.client_balance), getString(R.string.zero_amount)));

                            AppUtils.buildConfirmDialogWithMessage(activity,
                                            R.string.request_success, msg)
                                    .setPositiveButton(R.string.action_ok, (d, w) -> clickClearButton(d, w))
                                    .show();
                            // Clears requestPending and refreshes the host title right away;
                            // pressing OK later resets the form through clickClearButton.
                            onRechargeSuccess();
                        } else {
                            // For codes other than 200, acknowledging the message re-enables
                            // submission and keeps the entered values.
                            AppUtils.buildConfirmDialogWithMessage(activity,
                                            R.string.request_error, msg)
                                    .setPositiveButton(R.string.action_ok, (d, w) -> requestPending = false)
                                    .show();
                        }

                },
                (com.android.volley.VolleyError error) -> {

                        // Network or HTTP failure: Cancel clears requestPending, while Try again
                        // leaves it set and resends.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        String msg = new NetworkErrorMessage(error).toString();
                        AppUtils.buildConfirmDialogWithMessage(activity,
                                        R.string.request_error, msg)
                                .setNegativeButton(R.string.attempt_cancel, (d, w) -> requestPending = false)
                                .setPositiveButton(R.string.try_again_button, (d, w) -> sendRecharge())
                                .show();

                }
        ) {
            // Volley calls this when it builds the POST body, so the phone and total are read at
            // send time.
            @Override
            protected Map getParams() {
                Map params = new HashMap<>();
                params.put(getString(R.string.main_key_app_id), AppUtils.getAppIdentifier());
                params.put(getString(R.string.param_security), AppUtils.getKeyString());
                params.put(getString(R.string.param_package), activity.getPackageName());
                params.put(getString(R.string.key_fcm_token), prefs.getString(getString(R.string.key_fcm_token), ""));
                params.put(getString(R.string.param_email), prefs.getString(getString(R.string.user_email), ""));
                params.put(getString(R.string.param_address), prefs.getString(getString(R.string.account_key), ""));
                params.put(getString(R.string.param_firebase), prefs.getString(getString(R.string.param_firebase), ""));
                params.put(getString(R.string.param_service), serviceId);
                params.put(getString(R.string.param_phone), inputValues[0]);
                // The total including the rate is sent; Double.toString renders 105 as "105.0".
                params.put(getString(R.string.param_amount), Double.toString(totalAmount));
                params.put(getString(R.string.device_manufacturer), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.device_brand), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.device_product), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.device_release), Build.VERSION.RELEASE);

                // Only parameter names are logged.
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };

        // 60 s timeout, zero retries and backoff 1: a timed-out POST is reported once to the error
        // listener rather than re-sent automatically.
        pendingRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 0, 1F));

        // The queue uses a 1 MB disk cache in the app cache directory, is started once, and serves
        // every later recharge from this fragment.
        if (requestQueue == null) {
            com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(activity.getCacheDir(), 1024 * 1024);
            com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
            requestQueue = new com.android.volley.RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(pendingRequest);
    }

    private void clickClearButton(DialogInterface d, int w) {
        // Reuses the clear button's handler, resetForm, after a successful recharge is
        // acknowledged.
        clearButton.performClick();
    }


    // The total includes the service rate; the help link is offered when the balance falls short
    private void updateAmountInfo() {
        // For example, amount 100 at rate 0.05 gives 105 before roundUpDecimals rounds to two
        // places.
        totalAmount = AppUtils.roundUpDecimals(amount * (amountLimits.getRate() + 1), 2);
        helpLink.setVisibility(View.GONE);
        if (amount >= amountLimits.getLowerBound()) {
            if (totalAmount <= balance) {
                String msg = getString(R.string.info_sufficient_funds,
                        AppUtils.formatDecimalFr(totalAmount, 2, true));
                amountInfo.setText(HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                String topUpAmount;
                double difference = totalAmount - balance;
                // The suggestion is the min_top_up value (default 10) when the shortfall is
                // smaller, otherwise the shortfall rounded up to a whole unit. Total 105 with
                // balance 100 gives 10; with balance 80 it gives 25; a shortfall of 15.5 gives 16.
                if (difference < prefs.getInt(getString(R.string.min_top_up), 10)) {
                    topUpAmount = AppUtils.formatDecimalFr(
                            prefs.getInt(getString(R.string.min_top_up), 10), 2, true);
                } else {
                    topUpAmount = AppUtils.formatDecimalFr(Math.ceil(totalAmount - balance),
                            2, true);
                }
                amountInfo.setText(HtmlCompat.fromHtml(getString(R.string.insufficient_funds_prompt, topUpAmount), HtmlCompat.FROM_HTML_MODE_LEGACY));
                helpLink.setVisibility(View.VISIBLE);
            }
            amountInfo.setVisibility(View.VISIBLE);
        } else if (amount > 0) {
            // A positive amount under the minimum shows the minimum; zero, meaning empty or
            // invalid text, hides the info line.
            String minAmount = AppUtils.formatDecimalFr(amountLimits.getLowerBound(), 2, true);
            amountInfo.setText(HtmlCompat.fromHtml(getString(R.string.minimum_amount_prompt, minAmount), HtmlCompat.FROM_HTML_MODE_LEGACY));
            amountInfo.setVisibility(View.VISIBLE);
        } else {
            amountInfo.setVisibility(View.GONE);
        }
    }

    private void onRechargeSuccess() {
        // After onDetach callbacks is null and the host is not notified.
        if (callbacks != null) {
            callbacks.refreshBalanceTitle();
        }
        requestPending = false;
    }

    private void onPhoneResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {

            android.content.Intent data = result.getData();
            phoneInput.setText(data.getStringExtra(getString(R.string.param_phone)));
            // A zero amount matching zero_decimals counts as not entered, so after picking a
            // number focus moves to the amount field.
            if (inputValues[1].equals(getString(R.string.zero_decimals))) {
                inputValues[1] = "";
            }
            if (inputValues[1].isEmpty()) {
                amountInput.requestFocus();
            }
        }
    }

    private void confirmClearPhone() {
        // Confirming removes the stored phone and empties the field through clearPhoneNumber.
        AppUtils.buildConfirmDialog(activity, R.string.short_confirm, R.string.clear_number_prompt)
                .setNegativeButton(R.string.attempt_cancel, null)
                .setPositiveButton(R.string.clear_button, (d, w) -> clearPhoneNumber(d, w))
                .show();
    }

    private void clearPhoneNumber(DialogInterface d, int w) {
        // Removing the stored phone means resetForm will no longer restore it; setText re-runs the
        // phone watcher before the button state is refreshed.
        prefs.edit().remove(getString(R.string.user_phone)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateSubmitState();
    }

    /**
     * State is reset first, then the saved phone is restored through setText so its watcher
     * re-validates it. The amount setText runs the amount watcher; both watchers show the clear
     * button, so it is hidden afterwards.
     */
    private void resetForm(View v) {
        Arrays.fill(inputValues, "");
        Arrays.fill(validFlags, false);
        phoneInput.setText(prefs.getString(getString(R.string.user_phone), ""));
        amountInput.setText("");
        amountInfo.setVisibility(View.GONE);
        helpLink.setVisibility(View.GONE);
        updateSubmitState();
        requestPending = false;
        clearButton.setVisibility(View.GONE);
        if (inputValues[0].isEmpty()) {
            phoneInput.requestFocus();
        }
    }

    private void openFrequentList(View v) {
        Intent intent = new Intent(activity, PdsFrecuentesActivity.class);
        // Passes the service id and frequent flag; the chosen number comes back through
        // onPhoneResult.
        intent.putExtra(getString(R.string.param_service), serviceId);
        intent.putExtra(getString(R.string.show_frequent_param), frequentEnabled);
        resultLauncher.launch(intent, result -> onPhoneResult(result));
    }

    private void onContactsClick(View view) {
        if (callbacks != null) {
            // Tapping the shortfall help link calls onToggle(true) on the host.
            callbacks.onToggle(true);
        }
    }

    private boolean onPhoneEditorAction(TextView v, int actionId, KeyEvent event) {
        // Next on the phone field moves focus to the amount while it is still empty, otherwise it
        // hides the keyboard; every editor action is consumed.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (inputValues[1].isEmpty()) {
                amountInput.requestFocus();
            } else {
                AppUtils.hideKeyboard(activity);
            }
        }
        return true;
    }

    private boolean onPhoneLongClick(View view) {
        // Clearing is offered only when the phone passes the phone_field rule; the long press is
        // always consumed.
        if (AppUtils.validateField(getString(R.string.phone_field), inputValues[0])) {
            confirmClearPhone();
        }
        return true;
    }

    private static boolean onAmountLongClick(View view) {
        // Returning true consumes long presses on the amount field, so its own long-click handling
        // does not run.
        return true;
    }

    private void updateSubmitState() {
        // validFlags[1] already includes the minimum and balance checks.
        boolean isEnabled = validFlags[0] && validFlags[1];
        submitButton.setEnabled(isEnabled);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
        // Cancelling keeps Volley from delivering a response to a detached fragment.
        if (pendingRequest != null) pendingRequest.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Stopping the shared queue here ends its dispatching when the fragment is destroyed;
            // a new one would be built by the next sendRecharge.
            requestQueue.stop();
            requestQueue = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement PagoCallback; otherwise attachment fails with a
        // RuntimeException.
        if (!(context instanceof PagoCallback)) {
            throw new RuntimeException(getString(R.string.missing_interface, context.toString()));
        }

        callbacks = (PagoCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(true);
        Arrays.fill(inputValues, "");
        Arrays.fill(validFlags, false);

        // serviceId, notice and amountLimits are set only here, and onCreateView and the amount
        // watcher use them, so arguments are required.
        if (getArguments() != null) {
            serviceId = getArguments().getString(getString(R.string.param_service));
            frequentEnabled = getArguments().getBoolean(getString(R.string.show_frequent_param));
            notice = getArguments().getString(getString(R.string.json_key_message));
            amountLimits = new AmountRange(
                    getArguments().getDouble(getString(R.string.param_minimum)),
                    getArguments().getDouble(getString(R.string.param_maximum)),
                    getArguments().getDouble(getString(R.string.param_rate)),
                    getArguments().getDouble(getString(R.string.amount_threshold))
            );
        }

        prefs = activity.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        settingsPrefs = activity.getSharedPreferences(getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        // Crash reports are tagged with the stored param_firebase value, or with none_value when
        // nothing is stored.
        FirebaseCrashlytics.getInstance()
                .setUserId(prefs.getString(getString(R.string.param_firebase), getString(R.string.none_value)));
        // The balance defaults to the zero_amount string when none has been stored yet.
        balance = AppUtils.parseAmount(
                prefs.getString(getString(R.string.client_balance), getString(R.string.zero_amount)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pds, container, false);

        // A non-empty notice from the arguments is shown once when the view is created.
        if (!notice.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.holiday_title, notice)
                    .setPositiveButton(R.string.action_ok, null)
                    .show();
        }

        TextInputLayout phoneLayout = view.findViewById(R.id.phoneLayout);
        phoneInput = view.findViewById(R.id.phoneInput);
        amountLayout = view.findViewById(R.id.amountLayout);
        amountInput = view.findViewById(R.id.amountInput);
        amountInfo = view.findViewById(R.id.amountInfo);
        helpLink = view.findViewById(R.id.helpText);
        submitButton = view.findViewById(R.id.action_btn);
        clearButton = view.findViewById(R.id.clearButton);

        helpLink.setOnClickListener(this::onContactsClick);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                inputValues[0] = s.toString().trim();
                // The rule is picked by serviceId, so the accepted phone format depends on the
                // service from the arguments.
                validFlags[0] = AppUtils.validateField(serviceId, inputValues[0]);
                // Any edit reveals the clear button; onCreateView and resetForm hide it after
                // their own setText calls.
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        phoneInput.setOnEditorActionListener((v, actionId, event) -> onPhoneEditorAction(v, actionId, event));
        phoneInput.setOnLongClickListener(v -> onPhoneLongClick(v));
        phoneLayout.setEndIconOnClickListener(v -> openFrequentList(v));

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The comma becomes a dot for parseDouble, e.g. "12,5" becomes "12.5". A lone "."
                // is rewritten to "0.", which re-enters this watcher; the outer call then
                // continues with the same string.
                String userInput = s.toString().trim().replace(",", ".");
                if (!userInput.isEmpty() && userInput.startsWith(".") && userInput.length() == 1) {
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    userInput = "0.";
                }
                // Text that fails the amount_field rule yields 0 instead of reaching parseDouble.
                amount = AppUtils.validateField(getString(R.string.amount_field), userInput) ? Double.parseDouble(userInput) : 0;
                inputValues[1] = AppUtils.formatTwoDecimals(amount);
                inputValues[1] = AppUtils.formatTwoDecimals(amount);
                // This must run before validFlags[1] because it computes totalAmount.
                updateAmountInfo();
                // With a minimum of 10, balance 100 and rate 0.05, amount 95 (total 99.75) is
                // valid and 96 (total 100.8) is not.
                validFlags[1] = (amount >= amountLimits.getLowerBound()) && (totalAmount <= balance);
                clearButton.setVisibility(View.VISIBLE);
                // The hint shows the formatted amount while it is positive, otherwise the default
                // hint.
                if (amount > 0) {
                    amountLayout.setHint(getString(R.string.amount_hint_with_value,
                            AppUtils.formatDecimalFr(amount, 2, true)));
                } else {
                    amountLayout.setHint(R.string.amount_hint);
                }
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        amountInput.setOnLongClickListener(v -> onAmountLongClick(v));
        amountInfo.setOnClickListener(this::showBreakdown);
        submitButton.setOnClickListener(this::onRechargeClick);
        clearButton.setOnClickListener(this::resetForm);
        // Restoring the saved phone fires the phone watcher, which fills inputValues[0] and
        // validFlags[0] before the focus check.
        phoneInput.setText(prefs.getString(getString(R.string.user_phone), ""));
        if (inputValues[0].isEmpty()) {
            phoneInput.requestFocus();
        }
        // Hidden after the setText above made it visible, so the form opens without a clear
        // button.
        clearButton.setVisibility(View.GONE);

        return view;
    }
}
