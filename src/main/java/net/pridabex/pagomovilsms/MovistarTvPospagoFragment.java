/*
 * A recharge form fragment takes a phone number and an amount, adds the fee rate from its
 * arguments, checks the total against the balance recorded in preferences, and sends the request
 * by HTTP POST after the user confirms a summary dialog. The two text watchers fill the shared
 * inputValues and inputValid arrays and totalAmount, which later feed the submit button state, the
 * summary dialog and the request parameters. The busy flag is set when the user submits and is
 * cleared by whichever dialog ends the attempt. onAttach must find a PagoCallback host, and
 * onCreate must read the arguments and preferences before onCreateView, because the view setup
 * reads noticeMessage, limits and the stored phone number.
 */
package net.pridabex.pagomovilsms;

import app.host.PagoCallback;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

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
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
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
 * Lint's InflateParams warning is suppressed because sendRequest inflates the progress layout with
 * a null parent.
 */
@SuppressLint("InflateParams")
public class MovistarTvPospagoFragment extends Fragment {

    // Host communication callback
    private PagoCallback host;

    // Context
    private FragmentActivity hostActivity;

    // Arguments
    private String pdsId;
    /**
     * Read from the arguments and passed unchanged to the frequent-numbers activity in
     * openFrequent.
     */
    private boolean fromFrequent;
    /**
     * When it is not empty, onCreateView shows it once in a notice dialog.
     */
    private String noticeMessage;

    // Amount limits
    private AmountRange limits;

    // Preference storage
    private SharedPreferences appPrefs;
    /**
     * Read only for the secure flag that decides the URL scheme in sendRequest.
     */
    private SharedPreferences sessionPrefs;

    // Activity launcher and network request
    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);
    /**
     * Holds the request in flight; handleResponse sets it to null and onDetach cancels it if it is
     * still set.
     */
    private StringRequest jsonRequest;

    // Fragment widgets
    private TextInputEditText phoneInput;
    private TextInputLayout amountLayout;
    private TextInputEditText amountInput;
    private TextView feeText;
    private TextView detailsText;
    private Button submitButton;
    /**
     * Hidden after setup and after a reset, shown by any text change; handleResponse clicks it
     * from code to reset the form after a success.
     */
    private ShapeableImageView clearButton;

    // Internal variables
    private final String[] inputValues = new String[2];
    /**
     * Index 0 is the phone and index 1 is the amount in both arrays; the submit button is enabled
     * only while both validity flags are true.
     */
    private final boolean[] inputValid = new boolean[2];

    /**
     * Parsed from the recorded balance string in preferences; it is refreshed from the server's
     * value after each successful recharge.
     */
    private double availableBalance;
    /**
     * Set to 0 whenever the amount text fails the amount rule, so an invalid or empty field counts
     * as no amount.
     */
    private double enteredAmount = 0;
    /**
     * Computed by updateFee as entered amount times (1 + rate), rounded up to two decimals; this
     * is the value sent to the server.
     */
    private double totalAmount;
    /**
     * Blocks a second submission while a confirm, progress or result dialog is still open for the
     * current attempt.
     */
    private boolean busy = false;

    //==============================================================================================
    // ACTION: Show fee message after acceptance callback
    //==============================================================================================
    private void showFeeDetails(View v) {

        // The breakdown is only shown for a valid amount. For example, entered 100 with rate 0.03
        // gives total 103.00, so the dialog shows 100.00, a rate of 3.00 (the rate times 100), a
        // fee of 3.00 and a total of 103.00.
        if (inputValid[1]) {
            // Assemble message
            String message = getString(R.string.message_fee_details,
                    AppUtils.formatDecimalFr(enteredAmount, 2, true),
                    AppUtils.formatDecimalFr(limits.getRate() * 100, 2, true),
                    AppUtils.formatDecimalFr(totalAmount - enteredAmount, 2, true),
                    AppUtils.formatDecimalFr(totalAmount, 2, true)
            );

            // Create and show generic alert dialog
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.fee_details_title, message)
                    .setPositiveButton(
                            R.string.ok_label,
                            null
                    )
                    .show();
        }
    }

    //==============================================================================================
    // ACTION: Recharge form submitted
    //==============================================================================================
    private void onDetailsDismissed(DialogInterface dialog, int which) {
        // Cancelling the summary clears busy so the form can be submitted again.
        busy = false;
    }

    /**
     * The frequent_prompt_key setting, true by default, decides whether the phone number is kept
     * under phone_lookup_key, which onCreateView and resetForm reload into the field. Otherwise
     * any stored number is removed. busy stays set while the request runs.
     */
    private void onSaveChoice(DialogInterface dialog, int which) {
        if (appPrefs.getBoolean(getString(R.string.frequent_prompt_key), true)) {
            // Save recipient phone number in app prefs
            appPrefs.edit().putString(getString(R.string.phone_lookup_key), inputValues[0]).apply();
        }
        else {
            appPrefs.edit().remove(getString(R.string.phone_lookup_key)).apply();
        }
        // Sending starts only after the stored phone number is saved or removed.
        sendRequest();
    }

    private void onSubmitClicked(View v) {
        // Repeated taps while a dialog or request is pending are ignored.
        if (busy) return;
        busy = true;
        // Assemble request summary
        String msg = getString(
                R.string.pds_summary,
                getString(R.string.recharge_label),
                AppUtils.formatPhoneNumber(inputValues[0]),
                AppUtils.formatParsedAmountFr(inputValues[1], 2, true)
        );
        // Build summary verification dialog
        AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.manual_title, msg)
                .setNegativeButton(
                        R.string.dialog_negative_label,
                        (dialog, which) -> onDetailsDismissed(dialog, which)
                )
                .setPositiveButton(
                        R.string.dialog_recharge_label,
                        (dialog, which) -> onSaveChoice(dialog, which)
                )
                .show();
    }

    //==============================================================================================
    // ACTION: Notify response, clear inputs and show receipt or error
    //==============================================================================================
    private void onReceiptAccepted(DialogInterface dialog, int which) {
        // This goes through resetForm, which clears the amount and reloads the stored phone number
        // ready for the next recharge.
        clearButton.performClick();
    }

    private void onErrorDismissed(DialogInterface dialog, int which) {
        // Dismissing a server error clears busy; the inputs stay as they were so the user can
        // correct them and submit again.
        busy = false;
    }

    /**
     * The body is parsed as JSON, and only a status field equal to 200 counts as success. On
     * success the balance field is also read.
     */
    private void handleResponse(AlertDialog dialog, String response){
        Log.d("JSONSTR", response);

        // Clearing the reference stops onDetach from cancelling a request that has already
        // finished.
        jsonRequest = null;

        JSONObject jsonObject;
        // The defaults mean any reply that cannot be read is treated as a failure with status 500.
        int errCode = 500;
        String errMsg = "";
        String nuBalance = "0";

        try {
            jsonObject = new JSONObject(response);
            errCode = jsonObject.getInt(getString(R.string.net_status_key));
            errMsg = jsonObject.getString(getString(R.string.net_message_key));
            if (errCode == 200) {
                nuBalance = jsonObject.getString(getString(R.string.net_balance_key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errCode = 500;
            if (errMsg.isEmpty()) errMsg = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }

        // The progress dialog opened by sendRequest is closed before the result dialog appears.
        if (dialog.isShowing()){ dialog.dismiss(); }

        if (errCode == 200) {
            // The new balance is stored as a string and then read back through the same parse used
            // in onCreate, so fee checks use the server's balance from now on.
            appPrefs.edit().putString(getString(R.string.recorded_balance_key), nuBalance).apply();
            availableBalance = AppUtils.parseAmount(
                    appPrefs.getString(
                            getString(R.string.recorded_balance_key),
                            getString(R.string.zero_balance)
                    )
            );
            // Accepting the success dialog resets the form through onReceiptAccepted.
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.dialog_success_title, errMsg)
                    .setPositiveButton(
                            R.string.ok_label,
                            (d, w) -> onReceiptAccepted(d, w)
                    )
                    .show();

            // This runs right after the success dialog is shown, so the host's balance title
            // refreshes and busy clears without waiting for the user to tap OK.
            finishSubmit();
        } else {
            // On a failure busy stays set until this dialog is dismissed.
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.dialog_error_label, errMsg)
                    .setPositiveButton(
                            R.string.ok_label,
                            (d, w) -> onErrorDismissed(d, w)
                    )
                    .show();
        }
    }

    //==============================================================================================
    // ACTION: Show network error message
    //==============================================================================================
    private void onBusyReleased(DialogInterface dialog, int which) {
        // Cancelling the network error dialog ends the attempt and allows a new submission.
        busy = false;
    }

    private void onRetry(DialogInterface dialog, int which) {
        // A retry sends a new request with the current inputs while busy stays set.
        sendRequest();
    }

    private void showNetworkError(AlertDialog dialog, VolleyError error){
        // The progress dialog is closed first, whether the failure was a timeout, a connection
        // failure or an HTTP error.
        if (dialog.isShowing()){ dialog.dismiss(); }

        AppUtils.buildConfirmDialogWithMessage(
                hostActivity,
                R.string.dialog_error_label,
                new NetworkErrorMessage(error).toString())
                .setNegativeButton(
                        R.string.dialog_negative_label,
                        (dialog1, which) -> onBusyReleased(dialog1, which)
                )
                .setPositiveButton(
                        R.string.dialog_accept_label,
                        (dialog12, which) -> onRetry(dialog12, which)
                )
                .show();
    }

    //==============================================================================================
    // ACTION: Clear all input fields
    //==============================================================================================
    private void showClearPrompt() {
        // The clear action runs only after the user confirms it; the negative button just closes
        // the dialog.
        AppUtils.buildConfirmDialog(hostActivity, R.string.manual_title, R.string.sms_reset_input_prompt)
                .setNegativeButton(R.string.dialog_negative_label, null)
                .setPositiveButton(
                        R.string.dialog_clear_label,
                        (dialog, which) -> clearInput(dialog, which)
                )
                .show();
    }

    /**
     * The stored frequent number is removed as well as the text. Emptying the phone field makes
     * its watcher mark the phone invalid; the amount is left unchanged.
     */
    private void clearInput(DialogInterface dialog, int which) {
        appPrefs.edit().remove(getString(R.string.phone_lookup_key)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateSubmitState();
    }

    //==============================================================================================
    // INTERNAL: Validate inputs
    //==============================================================================================
    private void updateSubmitState() {
        // Both the phone and the amount must be valid; the busy flag is handled separately in
        // onSubmitClicked.
        boolean validate = inputValid[0] && inputValid[1];
        submitButton.setEnabled(validate);
    }

    //==============================================================================================
    // INTERNAL: Submit recharge request
    //==============================================================================================
    private void sendRequest(){
        // A null parent is used because an AlertDialog provides the parent when the view is set.
        View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        // The dialog cannot be cancelled; only handleResponse or showNetworkError close it, so the
        // user waits for the result.
        AlertDialog alertDialog = new AlertDialog.Builder(hostActivity).setView(view).setCancelable(false).show();

        // The window background is made transparent so that only the inflated progress layout is
        // visible.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        String url = "https://service.example/wspds/recargar";

        // The secure flag is true by default; when the session stores false, the URL is passed
        // through NetworkErrorMessage.toHttp before use.
        if (!sessionPrefs.getBoolean(getString(R.string.secure_key), true)) {
            url = NetworkErrorMessage.toHttp(url);
        }

        // Volley calls the two listeners on the main thread, so they can show dialogs and update
        // views directly.
        jsonRequest = new StringRequest(
                Request.Method.POST,
                url,
                response -> handleResponse(alertDialog, response),
                error -> showNetworkError(alertDialog, error))
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.app_tx_ident_key), AppUtils.getAppIdentifier());
                params.put(getString(R.string.app_pass_key), AppUtils.getKeyString());
                params.put(getString(R.string.app_id_key), hostActivity.getPackageName());
                params.put(getString(R.string.app_pkg_ver_key), appPrefs.getString(getString(R.string.app_pkg_ver_key),""));
                params.put(getString(R.string.net_client_key), appPrefs.getString(getString(R.string.recorded_client_key), ""));
                params.put(getString(R.string.net_assic_key), appPrefs.getString(getString(R.string.recorded_assic_key), ""));
                params.put(getString(R.string.phone_pref_key), appPrefs.getString(getString(R.string.phone_pref_key), ""));

                // The total is sent with Double.toString, so a total of 103.00 is sent as "103.0".
                params.put(getString(R.string.net_pds_code), pdsId);
                params.put(getString(R.string.net_phone), inputValues[0]);
                params.put(getString(R.string.net_total_amount), Double.toString(totalAmount));

                // The device fields are upper-cased using the default locale.
                params.put(getString(R.string.device_manufacturer_key), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.device_brand_key), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.device_model_key), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.android_version_key), Build.VERSION.RELEASE);

                // Only the parameter names are logged, not their values.
                Log.d("PARAMS", params.keySet().toString());

                return params;
            }
        };

        // The timeout is 60000 ms with zero retries, so Volley sends the POST once. A timeout goes
        // to showNetworkError, where the user chooses whether to send again; the backoff
        // multiplier has no effect without retries.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));

        // Instantiate the cache
        DiskBasedCache cache = new DiskBasedCache(hostActivity.getCacheDir(), 1024 * 1024); // 1MB cap

        // Set up the network
        BasicNetwork network = new BasicNetwork(new HurlStack());

        // Instantiate the RequestQueue with the cache and network.
        RequestQueue jsonQueue = new RequestQueue(cache, network);

        // Start the queue
        jsonQueue.start();
        // Each call builds its own queue with a 1 MB disk cache in the app cache directory. The
        // listener is added before the request, so the queue is always stopped once this request
        // completes or is cancelled, and its threads do not stay running.
        jsonQueue.addRequestFinishedListener(q -> jsonQueue.stop());

        // Add a request to RequestQueue.
        jsonQueue.add(jsonRequest);
    }

    //==============================================================================================
    // INTERNAL: Update recharge fee in UI
    //==============================================================================================
    private void updateFee(){
        // Compute total recharge
        totalAmount = AppUtils.roundUpDecimals(enteredAmount * (1 + limits.getRate()), 2);
        // Hide details
        detailsText.setVisibility(View.GONE);
        // Compute fee
        if (enteredAmount >= limits.getLowerBound()) {
            // The balance check uses the rounded total, not the entered amount. The same
            // comparison in the amount watcher decides whether the amount is valid.
            if (totalAmount <= availableBalance) {
                // Show total recharge
                feeText.setText(
                        HtmlCompat.fromHtml(
                                getString(
                                        R.string.fee_label,
                                        AppUtils.formatDecimalFr(totalAmount, 2, true)
                                ),
                                Html.FROM_HTML_MODE_LEGACY
                        )
                );
            } else {
                // Show required recharge
                double deficit = totalAmount - availableBalance;
                String deficitStr;

                // The shortfall is shown as at least the auto top-up amount from preferences, 10
                // by default, and otherwise rounded up to a whole unit. For example, total 103
                // with balance 95 gives a deficit of 8, which shows 10.00; with balance 79.6 the
                // deficit is 23.4, which shows 24.00.
                if (deficit < appPrefs.getInt(getString(R.string.app_auto_topup_key), 10)) {
                    deficitStr = AppUtils.formatDecimalFr(
                            appPrefs.getInt(
                                    getString(R.string.app_auto_topup_key),
                                    10
                            ),
                            2,
                            true
                    );
                } else {
                    deficitStr = AppUtils.formatDecimalFr(
                            Math.ceil(
                                    totalAmount - availableBalance
                            ),
                            2,
                            true
                    );
                }
                // The insufficient-funds text is rendered as HTML, and the details label shown
                // below it opens the host's picker when tapped.
                feeText.setText(
                        HtmlCompat.fromHtml(
                                getString(
                                        R.string.insufficient_funds,
                                        deficitStr
                                ),
                                Html.FROM_HTML_MODE_LEGACY
                        )
                );
                // Show request details
                detailsText.setVisibility(View.VISIBLE);
            }
            // Show fee panel
            feeText.setVisibility(View.VISIBLE);
        }
        else {
            // An amount above zero but below the lower bound shows the minimum; an empty or
            // invalid amount (0) hides the panel.
            if (enteredAmount > 0) {
                // Show minimum recharge
                feeText.setText(
                        HtmlCompat.fromHtml(
                                getString(
                                        R.string.minimum_amount_required,
                                        AppUtils.formatDecimalFr(
                                                limits.getLowerBound(),
                                                2,
                                                true
                                        )
                                ),
                                Html.FROM_HTML_MODE_LEGACY
                        )
                );
                // Show fee panel
                feeText.setVisibility(View.VISIBLE);
            }
            else {
                // Hide fee panel
                feeText.setVisibility(View.GONE);
            }
        }
    }

    //==============================================================================================
    // INTERNAL: Finish submission
    //==============================================================================================
    private void finishSubmit(){
        // Notify host
        if (host != null) {
            // The host may already be null after onDetach; in that case only busy is released.
            host.refreshBalanceTitle();
        }
        // Release flag
        busy = false;
    }

//==================================================================================================
// INTERNAL: Lifecycle Methods
//==================================================================================================
    @Override
    public void onDetach() {
        // Dropping the host and cancelling the in-flight request stops Volley from delivering
        // callbacks that would show dialogs on a detached fragment.
        super.onDetach();
        host = null;
        if (jsonRequest != null) jsonRequest.cancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The hosting activity must implement PagoCallback; any other context makes attaching fail
        // with a RuntimeException.
        if (context instanceof PagoCallback) {
            host = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(R.string.err_must_implement, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is captured once and used as the context for every dialog and preference
        // file.
        hostActivity = getActivity();
        setHasOptionsMenu(true);

        // The arrays start as empty strings and false so that the isEmpty checks in the listeners
        // work before any text has been typed.
        Arrays.fill(inputValues, "");
        Arrays.fill(inputValid, false);

        // Missing double arguments default to 0.0 in the Bundle, which gives limits of zero and a
        // rate of zero.
        if (getArguments() != null) {
            pdsId = getArguments().getString(getString(R.string.net_pds_code));
            fromFrequent = getArguments().getBoolean(getString(R.string.from_frequent_key));
            noticeMessage = getArguments().getString(getString(R.string.net_message_key));

            limits = new AmountRange(
                getArguments().getDouble(getString(R.string.net_bottom_key)),
                getArguments().getDouble(getString(R.string.net_top_key)),
                getArguments().getDouble(getString(R.string.net_rate_key)),
                getArguments().getDouble(getString(R.string.net_bottombs_key))
            );
        }

        // The app settings hold the stored phone number, balance, client data and top-up setting;
        // the session file is read only for the secure flag.
        appPrefs = hostActivity.getSharedPreferences(getString(R.string.app_settings_key), Context.MODE_PRIVATE);
        sessionPrefs = hostActivity.getSharedPreferences(getString(R.string.pref_file_key), Context.MODE_PRIVATE);

        // Crash reports are tagged with the stored phone preference, or its default when none is
        // stored.
        FirebaseCrashlytics.getInstance().setUserId(appPrefs.getString(getString(R.string.phone_pref_key), getString(R.string.phone_pref_default)));
        // The starting balance comes from the last recorded value, or from the zero_balance string
        // when none is stored.
        availableBalance = AppUtils.parseAmount(
                appPrefs.getString(
                        getString(R.string.recorded_balance_key),
                        getString(R.string.zero_balance)
                )
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_recharge_v, container, false);

        // Show notice dialog
        if (!noticeMessage.isEmpty()) {
            // The notice has only an OK button and does not affect the form.
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.notice_label, noticeMessage)
                    .setPositiveButton(
                            R.string.ok_label,
                            null
                    )
                    .show();
        }

        // Get widget references
        final TextInputLayout inputLayout = v.findViewById(R.id.phone_input_layout_rh);
        phoneInput = v.findViewById(R.id.phone_edit_text_rh);

        amountLayout = v.findViewById(R.id.amount_input_layout_rh);
        amountInput = v.findViewById(R.id.amount_edit_text_rh);
        feeText = v.findViewById(R.id.fee_label);
        detailsText = v.findViewById(R.id.details_label);
        submitButton = v.findViewById(R.id.recharge_button_rh);
        clearButton = v.findViewById(R.id.clear_button_rh);

        //==============================================================================================
        // ACTION: Notify host from details label click
        //==============================================================================================
        detailsText.setOnClickListener(this::openPicker);

        //==============================================================================================
        // INTERNAL: Handle text change callbacks from phone EditText input
        //==============================================================================================
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The phone number is trimmed and checked by AppUtils.validateField with the
                // service id passed as the rule, so the phone format depends on the service.
                inputValues[0] = s.toString().trim();
                // Validate the input
                inputValid[0] = AppUtils.validateField(pdsId, inputValues[0]);

                // Any edit shows the clear button, even one that empties the field.
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        //==============================================================================================
        // INTERNAL: Handle editor actions from the phone EditText input
        //==============================================================================================
        phoneInput.setOnEditorActionListener((v1, actionId, event) -> {
            // On Next the focus moves to the amount field only if no amount has been entered;
            // otherwise the keyboard is hidden.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // Move focus to amount input or hide keyboard
                if (inputValues[1].isEmpty()) {
                    amountInput.requestFocus();
                } else {
                    AppUtils.hideKeyboard(hostActivity);
                }
            }
            // Returning true consumes every editor action, including ones other than Next.
            return true;
        });

        //==============================================================================================
        // ACTION: Clear all input field values
        //==============================================================================================
        phoneInput.setOnLongClickListener(this::onClearLongPress);

        //==============================================================================================
        // INTERNAL: Handle frequent button on end icon click
        //==============================================================================================
        inputLayout.setEndIconOnClickListener(this::openFrequent);

        //==============================================================================================
        // INTERNAL: Handle text change callbacks from the amount EditText input
        //==============================================================================================
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Get the input value as text for conversion
                String enteredAmountText = s.toString().trim().replace(",", ".");

                // A lone "." or "," is rewritten as "0." with the cursor after it. setText runs
                // this watcher again with "0.", and the outer call then continues with the same
                // text.
                if (!enteredAmountText.isEmpty() && enteredAmountText.startsWith(".") && enteredAmountText.length() == 1){
                    amountInput.setText("0.");
                    amountInput.setSelection(2);

                    enteredAmountText = "0.";
                }
                // Convert to numeric
                enteredAmount =
                        AppUtils.validateField(
                                getString(R.string.amount_rule),
                                enteredAmountText)
                        ? Double.parseDouble(enteredAmountText)
                        : 0;

                // The stored amount is the parsed number formatted to two decimals, not the raw
                // text, so invalid input is stored as a formatted zero. updateFee must run before
                // the validity check below because that check reads the totalAmount it computes.
                inputValues[1] = AppUtils.formatTwoDecimals(enteredAmount);
                // Assess fees
                updateFee();
                // Check if the amount is within valid range
                inputValid[1] = (enteredAmount >= limits.getLowerBound() && totalAmount <= availableBalance);
                // Set clear icon visibility
                clearButton.setVisibility(View.VISIBLE);
                // Show amount as custom label
                if (enteredAmount > 0) {
                    // While an amount is present, the hint shows it formatted, for example 100
                    // shown with two decimals.
                    amountLayout.setHint(
                            getString(
                                    R.string.numeric_amount_label_big,
                                    AppUtils.formatDecimalFr(enteredAmount, 2, true)
                            )
                    );
                } else {
                    // An empty or invalid amount brings back the default amount hint.
                    amountLayout.setHint(R.string.pds_amount_label);
                }
                // Update submission UI
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        //==============================================================================================
        // ACTION: Disable clear amount text long press
        //==============================================================================================
        amountInput.setOnLongClickListener(MovistarTvPospagoFragment::consumeLongClick);

        //==============================================================================================
        // ACTION: Show fee message from label click callback
        //==============================================================================================
        feeText.setOnClickListener(this::showFeeDetails);

        //==============================================================================================
        // ACTION: Submit recharge request
        //==============================================================================================
        submitButton.setOnClickListener(this::onSubmitClicked);

        //==============================================================================================
        // ACTION: Clear inputs
        //==============================================================================================
        clearButton.setOnClickListener(this::resetForm);

        // If preference for frequent number from preferences
        phoneInput.setText(appPrefs.getString(getString(R.string.phone_lookup_key), ""));

        // The setText above has already run the phone watcher, so inputValues[0] holds the
        // reloaded number here.
        if (inputValues[0].isEmpty()) {
            phoneInput.requestFocus();
        }
        // This hides the clear button again after the watcher showed it during the setText above.
        clearButton.setVisibility(View.GONE);

        return v;
    }

    /**
     * The host receives onToggle(true) when the insufficient-funds details label is tapped.
     */
    private void openPicker(View view) {
        if (host != null) {
            host.onToggle(true);
        }
    }

    /**
     * The arrays are cleared first, then each setText runs its watcher, which fills the values and
     * validity flags again from the reloaded phone number and the empty amount.
     */
    private void resetForm(View view) {
        // Clear selections and inputs
        Arrays.fill(inputValues, "");
        Arrays.fill(inputValid, false);
        // Reload frequent number
        phoneInput.setText(appPrefs.getString(getString(R.string.phone_lookup_key), ""));
        // Emptying the amount makes the watcher set enteredAmount to 0, mark the amount invalid
        // and hide the fee panel through updateFee.
        amountInput.setText("");
        feeText.setVisibility(View.GONE);
        detailsText.setVisibility(View.GONE);
        updateSubmitState();
        // busy is cleared here because a successful recharge reaches this method through the
        // receipt dialog.
        busy = false;
        // The clear button is hidden last because the watchers above made it visible again.
        clearButton.setVisibility(View.GONE);

        // Focus goes to the phone field only when no stored number was reloaded.
        if (inputValues[0].isEmpty()) {
            phoneInput.requestFocus();
        }
    }

    /**
     * The clear prompt is offered only when the current phone value passes clear_check_rule.
     */
    private boolean onClearLongPress(View v) {
        if (AppUtils.validateField(getString(R.string.clear_check_rule), inputValues[0])) {
            showClearPrompt();
        }
        // The long press is always consumed, so the text field's default long-press behaviour
        // never runs.
        return true;                                // Set as consumed
    }

    //==============================================================================================
    // ACTION: Show frequent PDS number
    //==============================================================================================
    private void onReceiptResult(ActivityResult result){
        // Cancelled or failed picker results are ignored.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent receivedIntent = result.getData();

            // Validate the intent
            if (receivedIntent != null) {
                // Setting the text runs the phone watcher, which validates the picked number and
                // shows the clear button.
                String recipientNumber = receivedIntent.getStringExtra(getString(R.string.net_phone));
                phoneInput.setText(recipientNumber);

                // If the amount is not set
                if (inputValues[1].equals(getString(R.string.pds_amount_example))) {
                    // If the amount still holds the example string, it is treated as empty so that
                    // focus moves to the amount field.
                    inputValues[1] = "";
                }
                // Move focus to amount input
                if (inputValues[1].isEmpty()) {
                    // Focus moves to the amount only when no amount has been entered yet.
                    amountInput.requestFocus();
                }
            }
        }
    }

    private void openFrequent(View v) {
        // The picker activity receives the service id and the frequent flag that this fragment got
        // in its arguments.
        Intent freqNumbers = new Intent(hostActivity, PdsFrecuentesActivity.class);
        freqNumbers.putExtra(getString(R.string.net_pds_code), pdsId);
        freqNumbers.putExtra(getString(R.string.from_frequent_key), fromFrequent);

        // The result comes back through onReceiptResult by way of the launcher registered when the
        // fragment was constructed.
        activityLauncher.launch(
                freqNumbers,
                (ActivityResult result) -> onReceiptResult(result)
        );
    }

    /**
     * Returning true consumes the long press on the amount field, so its default long-press
     * behaviour never runs.
     */
    private static boolean consumeLongClick(View v) {
        // Intercept and consume to disable clear amount text long press
        return true;
    }
}
