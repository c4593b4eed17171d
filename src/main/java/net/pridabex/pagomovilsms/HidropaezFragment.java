/*
 * Shows a recharge form for a phone number and an amount, adds a fee from the limits passed in its
 * arguments, and compares the fee-inclusive total with the balance stored in shared preferences.
 * Watchers on both inputs fill inputValues and validFlags, and the submit button is enabled only
 * while both checks hold. Submitting sets requestPending, asks for confirmation, saves or forgets
 * the number, then posts the recharge with Volley behind a blocking progress dialog.
 * handleResponse stores the returned balance and resets the form through the clear icon on
 * success; handleError offers a retry. The host must implement PagoCallback; a pending request is
 * cancelled on detach and the queue is stopped on destroy.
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

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass implementing a form to recharge a phone through a web service.
 */
@SuppressLint("InflateParams")
public class HidropaezFragment extends Fragment {

    /**
     * Index 0 is the trimmed phone and index 1 the amount formatted to two decimals; validFlags
     * holds the matching checks in the same order.
     */
    private final String[] inputValues = new String[2];
    private final boolean[] validFlags = new boolean[2];
    /**
     * Created as a field initializer, so it is registered at construction, before any lifecycle
     * callback.
     */
    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);
    private FragmentActivity hostActivity;
    private String productCode, serverMessage;
    /**
     * settingsPrefs only supplies the HTTPS flag; prefs holds the remembered phone, the balance,
     * the remember flag and the stored values sent with each request.
     */
    private SharedPreferences prefs, settingsPrefs;
    /**
     * Passed unchanged to the frequent-number list.
     */
    private boolean showFrequent;
    private PagoCallback listener;
    private TextView resultText, detailsText;
    private Button submitButton;
    private ShapeableImageView clearIcon;
    private TextInputEditText phoneInput, amountInput;
    private TextInputLayout amountLayout;
    /**
     * Only its lower bound and rate are read.
     */
    private AmountRange amountRange;
    /**
     * maxAmount is the stored balance, currentValue is the typed amount, and currentAmount is that
     * amount with the fee, rounded to cents; currentAmount is the value sent.
     */
    private double maxAmount, currentAmount, currentValue = 0;
    /**
     * True from the submit tap until the attempt ends, which blocks a second confirmation.
     */
    private boolean requestPending = false;
    /**
     * Nulled when a response arrives, and cancelled in onDetach if still pending.
     */
    private StringRequest pendingRequest = null;
    private RequestQueue requestQueue = null;


    /**
     * Sets host activity.
     *
     * @param context host activity
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PagoCallback) {
            listener = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(R.string.must_implement, context.toString()));
        }
    }

    /**
     * Removes host activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Only the request is cancelled here; the queue lives until onDestroy.
        listener = null;
        if (pendingRequest != null) pendingRequest.cancel();
    }

    /**
     * Stops the request queue.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * Creates actual fragment.
     *
     * @param savedState Last saved result if garbage collector had already disposed previous
     *                   instance
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // requireActivity throws when the fragment is not attached; onCreate follows onAttach, so
        // the host is available here.
        hostActivity = requireActivity();
        setHasOptionsMenu(true);
        // Empty values and failed checks keep submit disabled until both watchers accept input.
        Arrays.fill(inputValues, "");
        Arrays.fill(validFlags, false);
        if (getArguments() != null) {
            productCode = getArguments().getString(getString(R.string.product_id));
            showFrequent = getArguments().getBoolean(getString(R.string.show_frequent));
            serverMessage = getArguments().getString(getString(R.string.result));
            // Four argument doubles build the range of amounts and fees.
            amountRange = new AmountRange(getArguments().getDouble(getString(R.string.lower_bound)), getArguments().getDouble(getString(R.string.upper_bound)), getArguments().getDouble(getString(R.string.tolerance)), getArguments().getDouble(getString(R.string.excess)));
        }
        prefs = hostActivity.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
        settingsPrefs = hostActivity.getSharedPreferences(getString(R.string.settings_name), Context.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(R.string.device_key_name), getString(R.string.device_key_default)));
        // Parsed here once and again after each successful recharge.
        maxAmount = AppUtils.parseAmount(prefs.getString(getString(R.string.max_amount_name), getString(R.string.max_amount_default)));
    }

    /**
     * Creates actual fragment UI layout.
     *
     * @param inflater      Contextual layout resources creator.
     * @param container     Nested fragment parent (null if it is not a child)
     * @param savedInstance Last saved result if garbage collector had already disposed previous
     *                      instance
     * @return Actual fragment UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View currentView = inflater.inflate(R.layout.recharge_form_25_fragment, container, false);
        // A non-empty message from the arguments appears once as an info dialog when the form
        // opens.
        if (!serverMessage.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.recharges_title, serverMessage).setPositiveButton(R.string.ok_uppercase, null).show();
        }
        TextInputLayout phoneLayout = currentView.findViewById(R.id.phoneLayout);
        phoneInput = currentView.findViewById(R.id.phoneInput);
        amountLayout = currentView.findViewById(R.id.amountLayout);
        amountInput = currentView.findViewById(R.id.amountInput);
        resultText = currentView.findViewById(R.id.amountResult);
        detailsText = currentView.findViewById(R.id.details);
        submitButton = currentView.findViewById(R.id.submitButton);
        clearIcon = currentView.findViewById(R.id.clearIcon);
        detailsText.setOnClickListener(this::onContactsClick);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                inputValues[0] = s.toString().trim();
                // The product code is passed to validateField as the rule, so the phone check
                // follows the selected service.
                validFlags[0] = AppUtils.validateField(productCode, inputValues[0]);
                // Any edit shows the clear icon; onCreateView and onClearClick hide it again after
                // their own setText calls.
                clearIcon.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        phoneInput.setOnEditorActionListener(this::onEditorAction);
        phoneInput.setOnLongClickListener(this::onPhoneLongClick);
        phoneLayout.setEndIconOnClickListener(this::onPickContact);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A comma is accepted as the decimal point. A lone point becomes 0. with the
                // cursor at the end; that setText reenters this watcher before this call continues
                // with 0.
                String localValue = s.toString().trim().replace(",", ".");
                if (!localValue.isEmpty() && localValue.startsWith(".") && localValue.length() == 1) {
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    localValue = "0.";
                }
                // Invalid or empty text counts as 0, which hides the result line.
                currentValue = AppUtils.validateField(getString(R.string.amount_field), localValue) ? Double.parseDouble(localValue) : 0;
                inputValues[1] = AppUtils.formatTwoDecimals(currentValue);
                // Must come before the check below, which reads the currentAmount it updates.
                recalculateTotal();
                // For example, with minimum 10, amount 50 and total 51.50, the check is valid with
                // balance 60 and invalid with balance 50.
                validFlags[1] = (currentValue >= amountRange.getLowerBound()) && (currentAmount <= maxAmount);
                clearIcon.setVisibility(View.VISIBLE);
                // The hint echoes the amount while it is positive and falls back to the plain
                // label at zero.
                if (currentValue > 0) {
                    amountLayout.setHint(getString(R.string.ext_recharge_amount, AppUtils.formatDecimalFr(currentValue, 2, true)));
                } else {
                    amountLayout.setHint(R.string.recharge_amount);
                }
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Swallows long clicks on the amount field.
        amountInput.setOnLongClickListener(HidropaezFragment::onAmountLongClick);
        resultText.setOnClickListener(this::onDetailsClick);
        submitButton.setOnClickListener(this::onSubmitClick);
        clearIcon.setOnClickListener(this::onClearClick);
        // The watcher fills inputValues[0] and its check from the remembered number.
        phoneInput.setText(prefs.getString(getString(R.string.recharge_phone_name), ""));
        if (inputValues[0].isEmpty()) {
            phoneInput.requestFocus();
        }
        // Hides the icon that the setText above revealed.
        clearIcon.setVisibility(View.GONE);
        return currentView;
    }

    /**
     * Shows the breakdown of the amount and its fee.
     *
     * @param view result text
     */
    private void onDetailsClick(View view) {
        if (validFlags[1]) {
            // The fee is currentAmount minus currentValue; 100 at rate 0.025 reads 2.50 percent,
            // fee 2.50 and total 102.50.
            String message = getString(R.string.breakdown, AppUtils.formatDecimalFr(currentValue, 2, true), AppUtils.formatDecimalFr(amountRange.getRate() * 100, 2, true), AppUtils.formatDecimalFr(currentAmount - currentValue, 2, true), AppUtils.formatDecimalFr(currentAmount, 2, true));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.recharge_amount_info_title, message).setPositiveButton(R.string.ok_uppercase, null).show();
        }
    }

    /**
     * Dismisses dialog preserving input data for update.
     *
     * @param dialog dialog object
     * @param which  button clicked (ignored)
     */
    private void onConfirmCancel(DialogInterface dialog, int which) {
        requestPending = false;
    }

    /**
     * Stores phone number if toggle value is checked.
     *
     * @param dialog dialog object
     * @param which  button clicked (ignored)
     */
    private void onSaveConfirm(DialogInterface dialog, int which) {
        // The remember flag counts as on when unset.
        if (prefs.getBoolean(getString(R.string.save_toggle_name), true)) {
            prefs.edit().putString(getString(R.string.recharge_phone_name), inputValues[0]).apply();
        } else {
            prefs.edit().remove(getString(R.string.recharge_phone_name)).apply();
        }
        sendRechargeRequest();
    }

    /**
     * Asks to confirm the recharge.
     *
     * @param view submit button
     */
    private void onSubmitClick(View view) {
        if (!requestPending) {
            // Set before the dialog opens; it is cleared by cancel, by the result handling or by a
            // form reset.
            requestPending = true;
            String message = getString(R.string.recharge_confirm, getString(R.string.recharge_phone), AppUtils.formatPhoneNumber(inputValues[0]), AppUtils.formatParsedAmountFr(inputValues[1], 2, true));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.confirm_label, message).setNegativeButton(R.string.cancel, this::onConfirmCancel).setPositiveButton(R.string.save_uppercase, this::onSaveConfirm).show();
        }
    }

    /**
     * Resets the form after a successful recharge.
     *
     * @param dialog dialog object
     * @param which  button clicked (ignored)
     */
    private void onResultOk(DialogInterface dialog, int which) {
        clearIcon.performClick();
    }

    /**
     * Dismisses error dialog.
     *
     * @param dialog dialog object
     * @param which  button clicked (ignored)
     */
    private void onErrorOk(DialogInterface dialog, int which) {
        requestPending = false;
    }

    /**
     * Changes dialog on server response.
     *
     * @param progressDialog loading dialog object
     * @param response       server response
     */
    private void handleResponse(AlertDialog progressDialog, String response) {
        Log.d("JSONSTR", response);
        // Cleared first so that onDetach no longer cancels a finished request.
        pendingRequest = null;
        String message = "";
        String balance = "0";
        int code = 500;
        try {
            JSONObject reader = new JSONObject(response);
            // Any of these reads can throw; every failure lands in the catch, which forces code
            // 500.
            code = reader.getInt(getString(R.string.code));
            message = reader.getString(getString(R.string.result));
            if (code == 200) {
                balance = reader.getString(getString(R.string.json_balance));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = 500;
            // A message read before the failure is kept; otherwise a parse-error text is shown.
            if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (code == 200) {
            // The returned balance string is stored and reparsed, so later totals are checked
            // against it.
            prefs.edit().putString(getString(R.string.max_amount_name), balance).apply();
            maxAmount = AppUtils.parseAmount(prefs.getString(getString(R.string.max_amount_name), getString(R.string.max_amount_default)));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.recharges_title_ok, message).setPositiveButton(R.string.ok_uppercase, this::onResultOk).show();
            // Refreshes the host title and clears requestPending; the OK button then clears the
            // form.
            notifyCallback();
        } else {
            // OK only clears requestPending and keeps the inputs.
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.recharges_title_error, message).setPositiveButton(R.string.ok_uppercase, this::onErrorOk).show();
        }
    }

    /**
     * Dismisses dialog preserving input data for update.
     *
     * @param dialog dialog object
     * @param which  button clicked (ignored)
     */
    private void onRetryCancel(DialogInterface dialog, int which) {
        requestPending = false;
    }

    /**
     * Re-sends latest request.
     *
     * @param dialog dialog object
     * @param which  button clicked (ignored)
     */
    private void onRetryConfirm(DialogInterface dialog, int which) {
        sendRechargeRequest();
    }

    /**
     * Changes dialog on network error and sets message accordingly.
     *
     * @param progressDialog loading dialog object
     * @param error          network error
     */
    private void handleError(AlertDialog progressDialog, VolleyError error) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cancel clears requestPending; Retry builds a new request and progress dialog while the
        // flag stays set.
        AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.recharges_title_error, (new NetworkErrorMessage(error)).toString()).setNegativeButton(R.string.cancel, this::onRetryCancel).setPositiveButton(R.string.ok_retry, this::onRetryConfirm).show();
    }

    /**
     * Shows dialog for confirm deleting saved phone number.
     */
    private void showRetryDialog() {
        // Confirming removes the remembered phone through onClearConfirm.
        AppUtils.buildConfirmDialog(hostActivity, R.string.confirm_label, R.string.confirm_edit).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.yes, this::onClearConfirm).show();
    }

    /**
     * Shows a progress dialog and sends the recharge request.
     */
    private void sendRechargeRequest() {
        View currentView = getLayoutInflater().inflate(R.layout.recharge_progress_dialog, null);
        // Not cancelable, so the user waits for a response or an error.
        AlertDialog progressDialog = new AlertDialog.Builder(hostActivity).setView(currentView).setCancelable(false).show();
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        String link = "https://recharge-service.example/wspds/recargar";
        // Plain HTTP is used only when the setting is explicitly off; it defaults to true.
        if (!settingsPrefs.getBoolean(getString(R.string.https_name), true)) {
            link = NetworkErrorMessage.toHttp(link);
        }
        pendingRequest = new StringRequest(Request.Method.POST, link, response -> handleResponse(progressDialog, response), error -> handleError(progressDialog, error)) {
            @Override
            protected Map getParams() {
                Map<String, String> localParams = new HashMap<>();
                localParams.put(getString(R.string.signature_name), AppUtils.getAppIdentifier());
                localParams.put(getString(R.string.key_name), AppUtils.getKeyString());
                localParams.put(getString(R.string.ws_sender), hostActivity.getPackageName());
                localParams.put(getString(R.string.IMEI_name), prefs.getString(getString(R.string.IMEI_name), ""));
                localParams.put(getString(R.string.PDS_id), prefs.getString(getString(R.string.stored_pds_id), ""));
                localParams.put(getString(R.string.PDS_key), prefs.getString(getString(R.string.stored_pds_key), ""));
                localParams.put(getString(R.string.device_key_name), prefs.getString(getString(R.string.device_key_name), ""));
                // The service code, the phone, and the fee-inclusive total rather than the typed
                // amount.
                localParams.put(getString(R.string.product_id), productCode);
                localParams.put(getString(R.string.phone_name), inputValues[0]);
                localParams.put(getString(R.string.amount_name), Double.toString(currentAmount));
                // Only the parameter names are logged; the values include keys and device ids.
                Log.d("PARAMS", localParams.keySet().toString());
                // Device make, brand and model are upper-cased with the default locale, followed
                // by the OS release.
                localParams.put(getString(R.string.extra_manufacturer), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                localParams.put(getString(R.string.extra_brand), Build.BRAND.toUpperCase(Locale.getDefault()));
                localParams.put(getString(R.string.extra_device), Build.MODEL.toUpperCase(Locale.getDefault()));
                localParams.put(getString(R.string.extra_version), Build.VERSION.RELEASE);
                return localParams;
            }
        };
        // A 60-second timeout with zero automatic retries gives one attempt per call; retries come
        // only from the error dialog.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1f));
        if (requestQueue == null) {
            // The queue is built on the first send with a 1 MiB disk cache and started; later
            // sends reuse it.
            DiskBasedCache cache = new DiskBasedCache(hostActivity.getCacheDir(), 1024 * 1024);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(pendingRequest);
    }

    /**
     * Tells the host activity that the recharge finished.
     */
    private void notifyCallback() {
        if (listener != null) {
            listener.refreshBalanceTitle();
        }
        // Reached only after a successful recharge.
        requestPending = false;
    }

    /**
     * Computes the total with fee and shows whether the balance covers it.
     */
    private void recalculateTotal() {
        // For example, currentValue 100 at rate 0.025 gives 102.50.
        currentAmount = AppUtils.roundUpDecimals(currentValue * (amountRange.getRate() + 1), 2);
        // The details link stays hidden unless the balance falls short.
        detailsText.setVisibility(View.GONE);
        if (currentValue >= amountRange.getLowerBound()) {
            if (currentAmount <= maxAmount) {
                resultText.setText(HtmlCompat.fromHtml(getString(R.string.amount_result, AppUtils.formatDecimalFr(currentAmount, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                String missing;
                double balanceTemp = currentAmount - maxAmount;
                // A shortfall under the stored integer (10 if unset) shows that integer; otherwise
                // its ceiling is shown. Total 103 with balance 100 shows 10, and total 150.30 with
                // balance 100 shows 51.
                if (balanceTemp < prefs.getInt(getString(R.string.myBalance), 10)) {
                    missing = AppUtils.formatDecimalFr(prefs.getInt(getString(R.string.myBalance), 10), 2, true);
                } else {
                    missing = AppUtils.formatDecimalFr(Math.ceil(currentAmount - maxAmount), 2, true);
                }
                resultText.setText(HtmlCompat.fromHtml(getString(R.string.amount_less, missing), HtmlCompat.FROM_HTML_MODE_LEGACY));
                detailsText.setVisibility(View.VISIBLE);
            }
            resultText.setVisibility(View.VISIBLE);
        } else if (currentValue > 0) {
            // The amount is positive but below the minimum, so the minimum is shown.
            resultText.setText(HtmlCompat.fromHtml(getString(R.string.amount_more, AppUtils.formatDecimalFr(amountRange.getLowerBound(), 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            resultText.setVisibility(View.VISIBLE);
        } else {
            // A zero amount hides the line.
            resultText.setVisibility(View.GONE);
        }
    }

    /**
     * Deletes previous field value.
     *
     * @param dialog dialog object
     * @param which  button clicked (ignored)
     */
    private void onClearConfirm(DialogInterface dialog, int which) {
        // Removing the key and then emptying the field lets the watcher recompute the phone check.
        prefs.edit().remove(getString(R.string.recharge_phone_name)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateSubmitState();
    }

    /**
     * Notifies the host when the details text is tapped.
     *
     * @param view details text
     */
    private void onContactsClick(View view) {
        if (listener != null) {
            // The details text is visible only when the balance falls short.
            listener.onToggle(true);
        }
    }

    /**
     * Moves focus or closes keyboard.
     *
     * @param view     TextView
     * @param actionId editor's response object
     * @param event    raw event
     * @return a boolean indicating event is consumed
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Every action is consumed; Next jumps to the amount only while it is empty and otherwise
        // closes the keyboard.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (inputValues[1].isEmpty()) {
                amountInput.requestFocus();
            } else {
                AppUtils.hideKeyboard(hostActivity);
            }
        }
        return true;
    }

    /**
     * Enables submit button only when both fields are valid.
     */
    private void updateSubmitState() {
        // Runs after every phone or amount edit and after clearing.
        boolean state = (validFlags[0] && validFlags[1]);
        submitButton.setEnabled(state);
    }

    /**
     * Clears fields data.
     *
     * @param view clicked field
     */
    private void onClearClick(View view) {
        Arrays.fill(inputValues, "");
        Arrays.fill(validFlags, false);
        // Restores the remembered number, whose watcher recomputes its check, and empties the
        // amount.
        phoneInput.setText(prefs.getString(getString(R.string.recharge_phone_name), ""));
        amountInput.setText("");
        resultText.setVisibility(View.GONE);
        detailsText.setVisibility(View.GONE);
        updateSubmitState();
        requestPending = false;
        // Hidden last because both setText calls revealed it.
        clearIcon.setVisibility(View.GONE);
        if (inputValues[0].isEmpty()) {
            phoneInput.requestFocus();
        }
    }

    /**
     * Offers to clear the saved phone number on long click when valid.
     *
     * @param view clicked field
     */
    private boolean onPhoneLongClick(View view) {
        // The text is checked against the rule under R.string.rnc rather than the product code;
        // the long click is consumed either way.
        if (AppUtils.validateField(getString(R.string.rnc), inputValues[0])) {
            showRetryDialog();
        }
        return true;
    }

    /**
     * Copies selected number to main field.
     *
     * @param result activity result holding the picked number
     */
    private void onContactResult(ActivityResult result) {
        if ((result.getResultCode() == Activity.RESULT_OK) && (result.getData() != null)) {
            phoneInput.setText(result.getData().getStringExtra(getString(R.string.phone_name)));
            // An amount still equal to the default resource counts as empty, so focus moves there
            // to ask for one.
            if (inputValues[1].equals(getString(R.string.default_amount))) {
                inputValues[1] = "";
            }
            if (inputValues[1].isEmpty()) {
                amountInput.requestFocus();
            }
        }
    }

    /**
     * Launches activity to pick registered phone numbers.
     *
     * @param view clicked icon
     */
    private void onPickContact(View view) {
        Intent recentIntent = new Intent(hostActivity, PdsFrecuentesActivity.class);
        recentIntent.putExtra(getString(R.string.product_id), productCode);
        recentIntent.putExtra(getString(R.string.show_frequent), showFrequent);
        // The result arrives through the launcher and is cast to ActivityResult before handling.
        activityLauncher.launch(recentIntent, result -> onContactResult((ActivityResult) result));
    }

    /**
     * Avoids selecting text on long click.
     *
     * @param view clicked field
     */
    private static boolean onAmountLongClick(View view) {
        return true;
    }
}
