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
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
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
public class MobileRechargeFragment extends Fragment {

    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    /**
     * Array containing the input values for this form
     */
    private final String[] inputValues = new String[2];
    /**
     * Boolean array containing the input validation for this form
     */
    private final boolean[] inputValid = new boolean[2];
    /**
     * Host activity
     */
    private FragmentActivity hostActivity;
    /**
     * Application preferences
     */
    private SharedPreferences appPrefs;
    /**
     * User preferences
     */
    private SharedPreferences userPrefs;
    /**
     * Fragment data
     */
    private String productId, notice;
    private boolean showFavorites;
    private AmountRange rechargeLimits;

    /**
     * Recharged amount and user balance
     */
    private double balance, amount = 0, totalAmount;
    /**
     * UI
     */
    private TextInputLayout amountLayout;
    private TextInputEditText phoneInput, amountInput;
    private ShapeableImageView clearButton;
    private Button submitButton;
    private TextView feeText, helpText;
    /**
     * Guards against repeated submit clicks while a request is in progress.
     */
    private boolean submitting = false;
    /**
     * Volley post request
     */
    private StringRequest pendingRequest = null;
    /**
     * Volley request queue
     */
    private RequestQueue requestQueue = null;
    /**
     * Host callback
     */
    private PagoCallback host;

    /**
     * Releases the host callback
     */
    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    /**
     * Cancels the pending request and stops the request queue
     */
    @Override
    public void onDestroy() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }


    /**
     * Callback for fragment attached to parent
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PagoCallback) {
            host = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(R.string.key_dialog_must_implement_dshandlers, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get current host
        hostActivity = getActivity();

        setHasOptionsMenu(true);

        // Fill arrays
        Arrays.fill(inputValues, "");
        Arrays.fill(inputValid, false);

        // Get fragment arguments
        if (getArguments() != null) {
            productId = getArguments().getString(getString(R.string.key_product_id));
            showFavorites = getArguments().getBoolean(getString(R.string.key_product_frequents));
            notice = getArguments().getString(getString(R.string.key_message));
            rechargeLimits = new AmountRange(
                    getArguments().getDouble(getString(R.string.key_limit_low)),
                    getArguments().getDouble(getString(R.string.key_limit_high)),
                    getArguments().getDouble(getString(R.string.key_limit_rate)),
                    getArguments().getDouble(getString(R.string.key_limit_multiple))
            );
        }
        // Get preferences
        appPrefs = hostActivity.getSharedPreferences(getString(R.string.key_app_settings), Context.MODE_PRIVATE);
        userPrefs = hostActivity.getSharedPreferences(getString(R.string.key_user_settings), Context.MODE_PRIVATE);

        // Pass the stored user id to Crashlytics
        FirebaseCrashlytics.getInstance().setUserId(appPrefs.getString(getString(R.string.key_user_id), getString(R.string.key_dialog_empty)));
        // Validate and process balance
        balance = AppUtils.parseAmount(appPrefs.getString(getString(R.string.key_balance), getString(R.string.key_dialog_default_double)));

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Get layout for this fragment
        View view = inflater.inflate(R.layout.frame_saldo, container, false);
        // Show notice if present
        if (!notice.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.key_dialog_title_notice, notice)
                    .setPositiveButton(R.string.key_dialog_button_ok, null)
                    .show();
        }

        TextInputLayout phoneLayout = view.findViewById(R.id.layoutCelular);
        phoneInput = view.findViewById(R.id.ivCelular);
        amountLayout = view.findViewById(R.id.layoutSaldo);
        amountInput = view.findViewById(R.id.ivSaldo);
        feeText = view.findViewById(R.id.tvComision);
        helpText = view.findViewById(R.id.tv_comision_ayuda);
        submitButton = view.findViewById(R.id.btn_saldo_send);
        clearButton = view.findViewById(R.id.miCleanForm);

        helpText.setOnClickListener(this::setHostLoading);

        // Set phone listener
        phoneInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                inputValues[0] = s.toString().trim();
                inputValid[0] = AppUtils.validateField(productId, inputValues[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Unused
            }

            public void afterTextChanged(Editable s) {
                // Unused
            }
        });
        // Set event listeners for phone input
        phoneInput.setOnEditorActionListener(this::onAmountEditorAction);
        phoneInput.setOnLongClickListener(this::onPhoneLongClick);
        phoneLayout.setEndIconOnClickListener(this::openFavorites);

        // Set amount listener
        amountInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Get input without spaces, convert broken commas to dots
                String input = s.toString().trim().replace(",", ".");
                if (!input.isEmpty() && input.startsWith(".") && input.length() == 1) {
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    input = "0.";
                }
                amount = (AppUtils.validateField(getString(R.string.amount_rule), input)) ? Double.parseDouble(input) : 0;
                // Store formatted amount
                inputValues[1] = AppUtils.formatTwoDecimals(amount);
                // Update fee display
                updateFeeDisplay();
                // Validate amount
                inputValid[1] = (amount >= rechargeLimits.getLowerBound() && totalAmount <= balance);
                // Make clear button visible
                clearButton.setVisibility(View.VISIBLE);
                // Update hint
                if (amount > 0) {
                    amountLayout.setHint(getString(R.string.key_dialog_format_hint_amount, AppUtils.formatDecimalFr(amount, 2, true)));
                } else {
                    amountLayout.setHint(R.string.key_dialog_default_hint_amount);
                }
                // Update enabled state
                updateSubmitEnabled();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Unused
            }

            public void afterTextChanged(Editable s) {
                // Unused
            }
        });
        amountInput.setOnLongClickListener(MobileRechargeFragment::consumeLongClick);
        feeText.setOnClickListener(this::showFeeDetails);

        // Button click listeners
        submitButton.setOnClickListener(this::showConfirmDialog);
        clearButton.setOnClickListener(this::resetForm);

        // Prefill with the saved phone number
        phoneInput.setText(appPrefs.getString(getString(R.string.key_app_sms_number), ""));
        if (inputValues[0].isEmpty()) {
            phoneInput.requestFocus();
        }
        clearButton.setVisibility(View.GONE);
        // Return view
        return view;
    }

    /**
     * Consumes long clicks on the amount field
     */
    private static boolean consumeLongClick(View view) {
        return true;
    }

    /**
     * Resets the form to its initial state
     *
     * @param view Parent view
     */
    private void resetForm(View view) {
        Arrays.fill(inputValues, "");
        Arrays.fill(inputValid, false);
        phoneInput.setText(appPrefs.getString(getString(R.string.key_app_sms_number), ""));
        amountInput.setText("");
        feeText.setVisibility(View.GONE);
        helpText.setVisibility(View.GONE);
        updateSubmitEnabled();
        submitting = false;
        clearButton.setVisibility(View.GONE);
        if (inputValues[0].isEmpty()) {
            phoneInput.requestFocus();
        }
    }

    /**
     * Shows fee breakdown when the amount is valid.
     *
     * @param view Parent view
     */
    private void showFeeDetails(View view) {
        if (inputValid[1]) {
            String details = getString(R.string.key_dialog_format_message_keyhint,
                    AppUtils.formatDecimalFr(amount, 2, true),
                    AppUtils.formatDecimalFr(100 * rechargeLimits.getRate(), 2, true),
                    AppUtils.formatDecimalFr(totalAmount - amount, 2, true),
                    AppUtils.formatDecimalFr(totalAmount, 2, true)
            );
            AppUtils.buildConfirmDialogWithMessage(
                            hostActivity,
                            R.string.key_dialog_title_keyhint,
                            details
                    )
                    .setPositiveButton(R.string.key_dialog_button_ok, null)
                    .show();
        }
    }

    /**
     * Shows the confirm dialog for the recharge
     *
     * @param view View
     */
    private void showConfirmDialog(View view) {
        if (!submitting) {
            submitting = true;
            String message = getString(R.string.key_dialog_format_title_order3,
                    getString(R.string.hint_product_mobile_sms),
                    AppUtils.formatPhoneNumber(inputValues[0]),
                    AppUtils.formatParsedAmountFr(inputValues[1], 2, true));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.key_dialog_title_confirm, message)
                    .setNegativeButton(R.string.key_dialog_button_cancel, (dialog, which) -> {
                        submitting = false;
                    })
                    .setPositiveButton(R.string.key_dialog_button_send, this::confirmRecharge)
                    .show();
        }
    }

    /**
     * Process confirm button action
     *
     * @param dialog DialogInterface object
     * @param which  Identifier of the button that was clicked
     */
    private void confirmRecharge(DialogInterface dialog, int which) {

        // Save preferences
        if (appPrefs.getBoolean(getString(R.string.key_smsfav_activate), true)) {
            appPrefs.edit().putString(getString(R.string.key_app_sms_number), inputValues[0]).apply();
        } else {
            appPrefs.edit().remove(getString(R.string.key_app_sms_number)).apply();
        }

        // Send request
        sendRechargeRequest();

    }

    /**
     * Shows a progress dialog and sends the recharge request to the server
     */
    private void sendRechargeRequest() {

        // Inflate progress dialog from XML layout file
        View progress = getLayoutInflater()
                .inflate(R.layout.progress_default, null);

        // Build recharge request progress dialog
        AlertDialog progressDialog =
                new AlertDialog.Builder(hostActivity)
                        .setView(progress)
                        .setCancelable(false)
                        .show();

        // Set transparency
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Adjust the endpoint when the secure flag is off
        String endpoint = !userPrefs.getBoolean(getString(R.string.key_app_secure), true)
                ? NetworkErrorMessage.toHttp("https://recharge.example/wspds/recargar")
                : "https://recharge.example/wspds/recargar";
        // Send post request
        pendingRequest = new StringRequest(
                Request.Method.POST,
                endpoint,
                response -> handleRechargeResponse(progressDialog, response),
                error -> handleNetworkError(progressDialog, error)
        ) {
            @Override
            protected Map<String, String> getParams() {

                // Setup parameters
                Map<String, String> params = new HashMap<>();
                // First: authentication parameters
                params.put(getString(R.string.key_auth_app_id), AppUtils.getAppIdentifier());
                params.put(getString(R.string.key_auth_app_code), AppUtils.getKeyString());
                params.put(getString(R.string.key_auth_app_os), hostActivity.getPackageName());
                params.put(getString(R.string.key_user_msisdn), appPrefs.getString(getString(R.string.key_user_msisdn), ""));
                params.put(getString(R.string.key_auth_user_id), appPrefs.getString(getString(R.string.key_user_code), ""));
                params.put(getString(R.string.key_auth_password), appPrefs.getString(getString(R.string.key_user_password), ""));
                params.put(getString(R.string.key_user_id), appPrefs.getString(getString(R.string.key_user_id), ""));
                // Second: request specific parameters
                params.put(getString(R.string.key_product_id), productId);
                params.put(getString(R.string.key_param_productnumber), inputValues[0]);
                params.put(getString(R.string.key_param_amount), Double.toString(totalAmount));
                // Third - Device information (Device Model, Manufacturer, Operative System)
                params.put(getString(R.string.key_auth_device_manufacturer), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.key_auth_device_brand), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.key_auth_device_model), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.key_auth_device_platform), Build.VERSION.RELEASE);

                // Return parameters
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };

        // Set timeout to 60 seconds
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        if (requestQueue == null) {
            // Create a cache for requests
            DiskBasedCache cache = new DiskBasedCache(hostActivity.getCacheDir(), 1024 * 1024);
            // Set up the network to use
            BasicNetwork network = new BasicNetwork(new HurlStack());
            // Instantiate the RequestQueue with the cache and network
            requestQueue = new RequestQueue(cache, network);
            // Start the queue
            requestQueue.start();
        }
        // Add the request to the queue
        requestQueue.add(pendingRequest);
    }

    /**
     * Handles recharge server response. Gets data from string, handles progress dialog
     *
     * @param loadingDialog Progress dialog
     * @param response      JSON data from server request
     */
    private void handleRechargeResponse(AlertDialog loadingDialog, String response) {

        // Debug
        Log.d("JSONSTR", response);
        // Reset pending request reference
        pendingRequest = null;
        // Defaults used when the response cannot be parsed
        int statusCode = 500;
        String statusMessage = "", statusBalance = "0";
        try {
            // Get data from string and interpret them
            JSONObject jObj = new JSONObject(response);
            // Decode status
            statusCode = jObj.getInt(getString(R.string.key_json_status));
            statusMessage = jObj.getString(getString(R.string.key_message));
            // Get new balance if success
            if (statusCode == 200) {
                statusBalance = jObj.getString(getString(R.string.key_json_balance));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            statusCode = 500;
            if (statusMessage.isEmpty()) statusMessage = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }

        // Close progress dialog
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Act according to server status
        if (statusCode == 200) {

            // Update balance
            appPrefs.edit().putString(getString(R.string.key_balance), statusBalance).apply();
            balance = AppUtils.parseAmount(appPrefs.getString(getString(R.string.key_balance), getString(R.string.key_dialog_default_double)));
            // Show success message
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.key_dialog_status_confirm, statusMessage)
                    .setPositiveButton(R.string.key_dialog_button_ok, (dialog, which) -> {
                        // Reset UI and request focus
                        clearButton.performClick();
                    })
                    .show();

            // Refresh host data
            notifyHostRefresh();

        } else {

            // Show server error message
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.key_dialog_title_status, statusMessage)
                    .setPositiveButton(R.string.key_dialog_button_ok, (dialog, which) -> {
                        // Allow retry
                        submitting = false;
                    })
                    .show();
        }
    }

    /**
     * Handles network error while in recharge request
     *
     * @param loadingDialog Progress dialog
     * @param error         Data from network error
     */
    private void handleNetworkError(final AlertDialog loadingDialog, VolleyError error) {

        // Close progress dialog
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Connection error: refresh or cancel
        AppUtils.buildConfirmDialogWithMessage(
                        hostActivity,
                        R.string.key_dialog_title_status,
                        new NetworkErrorMessage(error).toString()
                )
                .setNegativeButton(R.string.key_dialog_button_cancel, (dialog, which) -> {
                    // Allow retry
                    submitting = false;
                })
                .setPositiveButton(R.string.key_dialog_try_again, (dialog, which) -> sendRechargeRequest())
                .show();
    }

    /**
     * Shows data clearing warning
     */
    private void promptClearForm() {
        AppUtils.buildConfirmDialog(hostActivity, R.string.key_dialog_title_confirm, R.string.key_dialog_message_clear_product)
                .setNegativeButton(R.string.key_dialog_button_cancel, null)
                .setPositiveButton(R.string.key_dialog_button_clear, this::clearForm)
                .show();

    }

    /**
     * Clears the phone input and the saved phone number
     *
     * @param dialog DialogInterface object
     * @param which  Identifier of the button that was clicked
     */
    private void clearForm(DialogInterface dialog, int which) {
        // Clear preferences and UI
        appPrefs.edit().remove(getString(R.string.key_app_sms_number)).apply();
        phoneInput.setText("");
        // Return focus and update submit button state
        phoneInput.requestFocus();
        updateSubmitEnabled();
    }

    /**
     * Enables the submit button only when all input is valid.
     */
    private void updateSubmitEnabled() {
        boolean enabled = inputValid[0] && inputValid[1];
        submitButton.setEnabled(enabled);
    }

    /**
     * Recalculates the fee-inclusive total and updates the fee label.
     */
    private void updateFeeDisplay() {
        totalAmount = AppUtils.roundUpDecimals(amount * (rechargeLimits.getRate() + 1), 2);
        helpText.setVisibility(View.GONE);
        if (amount >= rechargeLimits.getLowerBound()) {
            if (totalAmount <= balance) {
                feeText.setText(HtmlCompat.fromHtml(
                        getString(R.string.key_dialog_title_feetotal, AppUtils.formatDecimalFr(totalAmount, 2, true)),
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                ));
            } else {
                // Missing balance, at least the configured minimum
                String missing = totalAmount - balance < appPrefs.getInt(getString(R.string.key_fast_ticket_amount), 10)
                        ? AppUtils.formatDecimalFr(appPrefs.getInt(getString(R.string.key_fast_ticket_amount), 10), 2, true)
                        : AppUtils.formatDecimalFr(Math.ceil(totalAmount - balance), 2, true);
                feeText.setText(HtmlCompat.fromHtml(getString(R.string.hint_amount_use_high, missing),
                        HtmlCompat.FROM_HTML_MODE_LEGACY));
                helpText.setVisibility(View.VISIBLE);
            }
            feeText.setVisibility(View.VISIBLE);
        } else if (amount > 0) {
            feeText.setText(HtmlCompat.fromHtml(
                    getString(R.string.hint_amount_use_low, AppUtils.formatDecimalFr(rechargeLimits.getLowerBound(), 2, true)),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
            ));
            feeText.setVisibility(View.VISIBLE);
        } else {
            feeText.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the host data and resets submit state.
     */
    private void notifyHostRefresh() {
        if (host != null) {
            host.refreshBalanceTitle();
        }
        submitting = false;
    }

    /**
     * Method to handle click events on this fragment
     *
     * @param view View
     */
    private void setHostLoading(View view) {
        if (host != null) {
            host.onToggle(true);
        }
    }

    /**
     * Callback for phone field editor actions. When the next action is pressed,
     * moves to the amount field if it is empty or hides keyboard
     *
     * @param textView TextView interacting with this event handler
     * @param id       The editor action
     * @param event    KeyEvent. May be null
     */
    private boolean onAmountEditorAction(TextView textView, int id, KeyEvent event) {
        if (id == EditorInfo.IME_ACTION_NEXT) {
            if (inputValues[1].isEmpty()) {
                amountInput.requestFocus();
            } else {
                AppUtils.hideKeyboard(hostActivity);
            }
        }
        return true;
    }

    private boolean onPhoneLongClick(View view) {
        if (AppUtils.validateField(getString(R.string.key_phone_pattern), inputValues[0])) {
            promptClearForm();
        }
        return true;
    }

    /**
     * Callback for receiving activity results
     */
    private void onContactPicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // Update phone field with the selected number
            phoneInput.setText(result.getData().getStringExtra(getString(R.string.key_param_productnumber)));
            // Check if there is something in the amount field
            if (inputValues[1].equals(getString(R.string.hint_default_amount))) {
                inputValues[1] = "";
            }
            // Update focus
            if (inputValues[1].isEmpty()) {
                amountInput.requestFocus();
            }
        }
    }

    /**
     * Opens the frequent numbers screen
     *
     * @param view View
     */
    private void openFavorites(View view) {
        Intent intent = new Intent(hostActivity, PdsFrecuentesActivity.class);
        intent.putExtra(getString(R.string.key_product_id), productId);
        intent.putExtra(getString(R.string.key_product_frequents), showFavorites);
        launcher.launch(intent, result -> onContactPicked(result));
    }
}
