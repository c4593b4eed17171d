/*
 * Runs a recharge form: the user enters a phone number and an amount, sees the cost with the rate
 * applied checked against the stored credit, and after confirming sends a POST whose success
 * stores the new credit. onAttach requires a PagoCallback host, onCreate reads the arguments and
 * preferences, and onCreateView wires text watchers that fill fieldValues and fieldValid and then
 * call updateSubmitState. Submitting goes through confirmRecharge, sendRechargeRequest and then
 * handleRechargeResponse or showNetworkError. dialogShowing blocks a second confirmation while one
 * is in progress. The request queue is created on first send and stopped in onDestroy, and a
 * pending request is cancelled in onDetach.
 */
package net.pridabex.pagomovilsms;

import com.android.volley.Request;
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

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class HidrocaribeFragment extends Fragment {

    /**
     * Comes from the arguments and serves three purposes: the validation key for the phone field,
     * the pds parameter of the POST and an extra for the frequent-contacts screen.
     */
    private String pdsId;
    private String notice;
    /**
     * Passed unchanged to PdsFrecuentesActivity under the suggest_contacts_option key.
     */
    private boolean fromHistory;
    private AmountRange limits;
    private androidx.fragment.app.FragmentActivity hostActivity;
    /**
     * Index 0 holds the trimmed phone text and index 1 the amount formatted to two decimals; both
     * are set to "" on create and on clear.
     */
    private final String[] fieldValues = new String[2];
    private double amount = 0;
    /**
     * Amount with the rate applied and rounded to two decimals; this value, not the typed amount,
     * is sent as the monto parameter.
     */
    private double totalCost;
    /**
     * Parallel to fieldValues; the submit button is enabled only when both flags are true.
     */
    private final boolean[] fieldValid = new boolean[2];
    /**
     * Parsed from the prefs_credit preference in onCreate and replaced after each successful
     * response.
     */
    private double availableCredit;
    private TextInputEditText phoneField;
    private TextInputLayout amountLayout;
    private TextInputEditText amountField;
    private Button submitButton;
    private ShapeableImageView clearButton;
    private TextView costLabel;
    private TextView detailsLabel;
    private PagoCallback callback;
    /**
     * Set when the confirmation dialog opens. It is cleared by cancel, by closing a failure or
     * error dialog, on success, and by the clear button.
     */
    private boolean dialogShowing = false;
    private SharedPreferences configPrefs;
    private SharedPreferences prefs;
    protected final ActivityLauncher resultLauncher = ActivityLauncher.register(this);
    /**
     * Set on each send, nulled when a response arrives, and cancelled in onDetach if still set.
     */
    private com.android.volley.toolbox.StringRequest pendingRequest = null;
    /**
     * Built on the first send and stopped and nulled in onDestroy.
     */
    private com.android.volley.RequestQueue requestQueue = null;

    private void updateSubmitState() {
        boolean okay = fieldValid[0] && fieldValid[1];
        submitButton.setEnabled(okay);
    }

    private void triggerClear(DialogInterface dialogInterface, int i) {
        clearButton.performClick();
    }

    private void onErrorDismissed(DialogInterface dialogInterface, int i) {
        dialogShowing = false;
    }

    /**
     * Example with rate 0.25: an amount of 100 gives totalCost 125. With credit 130 the cost label
     * is shown; with credit 120 the shortfall text and details link are shown instead.
     */
    private void updateTotals() {
        totalCost = AppUtils.roundUpDecimals(amount * (1 + limits.getRate()), 2);
        detailsLabel.setVisibility(View.GONE);
        if (amount >= limits.getLowerBound()) {
            if (totalCost <= availableCredit) {
                costLabel.setText(HtmlCompat.fromHtml(getString(R.string.show_cost_label, AppUtils.formatDecimalFr(totalCost, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                // The suggested top-up is the min_superavit preference (default 10) when the
                // shortfall is smaller than it, otherwise the shortfall rounded up. With total
                // 125, a credit of 120 gives a shortfall of 5, so 10.00 is shown; a credit of
                // 110.5 gives 14.5, so 15.00 is shown.
                String missingStr = totalCost - availableCredit < prefs.getInt(getString(R.string.min_superavit), 10) ? (AppUtils.formatDecimalFr(prefs.getInt(getString(R.string.min_superavit), 10), 2, true)) : AppUtils.formatDecimalFr(Math.ceil(totalCost - availableCredit), 2, true);
                costLabel.setText(HtmlCompat.fromHtml(getString(R.string.no_money_label, missingStr), HtmlCompat.FROM_HTML_MODE_LEGACY));
                // Visible only in the shortfall case; tapping it asks the host to toggle via
                // onHelpClickFrag.
                detailsLabel.setVisibility(View.VISIBLE);
            }
            costLabel.setVisibility(View.VISIBLE);
        } else if (amount > 0) {
            costLabel.setText(HtmlCompat.fromHtml(getString(R.string.lower_bound_label, AppUtils.formatDecimalFr(limits.getLowerBound(), 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            costLabel.setVisibility(View.VISIBLE);
        } else {
            costLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Dismisses the progress dialog first. Retry builds a new request and a new progress dialog
     * and keeps dialogShowing true, so no second confirmation can open meanwhile.
     */
    private void showNetworkError(androidx.appcompat.app.AlertDialog dialog, com.android.volley.VolleyError error) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.no_disponible, (new NetworkErrorMessage(error)).toString()).setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            dialogShowing = false;
        }).setPositiveButton(R.string.retry, (dialogInterface, i) -> {
            sendRechargeRequest();
        }).show();
    }

    /**
     * A missing key or malformed JSON throws JSONException and is treated as status 500.
     */
    private void handleRechargeResponse(androidx.appcompat.app.AlertDialog dialog, String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        String message = "";
        // If parsing fails, the response is handled as a rejection with a parse error message.
        String newCredit = "0";
        int status = 500;
        try {
            JSONObject json = new JSONObject(response);
            status = json.getInt(getString(R.string.status));
            message = json.getString(getString(R.string.message));
            if (status == 200) {
                // The new credit is read only on status 200.
                newCredit = json.getString(getString(R.string.nuevo_superavit));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            status = 500;
            // The message is kept when it was already read. For example, status 200 with a message
            // but no nuevo_superavit key ends as a failure that shows the server message.
            if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        final String finalNewCredit = newCredit;
        if (status == 200) {
            prefs.edit().putString(getString(R.string.prefs_credit), finalNewCredit).apply();
            // The stored value is read back so availableCredit goes through the same parse and
            // default as in onCreate.
            availableCredit = AppUtils.parseAmount(prefs.getString(getString(R.string.prefs_credit), getString(R.string.default_amount)));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.recharge_confirmed, message).setPositiveButton(R.string.close, (dialogInterface, i) -> {
                triggerClear(dialogInterface, i);
            }).show();
            // Refreshes the host's balance title and clears dialogShowing. Closing the success
            // dialog then clicks the clear button, which resets the form.
            notifyRechargeComplete();
        } else {
            // Closing this dialog only clears dialogShowing, so the form keeps its values and can
            // be submitted again.
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.no_disponible, message).setPositiveButton(R.string.close, (dialogInterface, i) -> {
                onErrorDismissed(dialogInterface, i);
            }).show();
        }
    }

    /**
     * Shows a non-cancelable progress dialog that only the response or error path dismisses.
     */
    private void sendRechargeRequest() {
        View dialogView = getLayoutInflater().inflate(R.layout.progress_bar, null);
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(hostActivity).setView(dialogView).setCancelable(false).show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The https preference defaults to true; when it is false the URL is passed through
        // NetworkErrorMessage.toHttp.
        String url = configPrefs.getBoolean(getString(R.string.config_use_https), true) ? "https://api.example/wspds/recargar" : NetworkErrorMessage.toHttp("https://api.example/wspds/recargar");
        // Volley delivers both callbacks on the main thread, so they can touch views and show
        // dialogs directly.
        pendingRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, url, response -> {
            handleRechargeResponse(dialog, response);
        }, error -> {
            showNetworkError(dialog, error);
        }) {
            // Volley calls this when it builds the request body, so the phone and totalCost sent
            // are the values current at that moment. Retries therefore pick up any edits made in
            // between.
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put(getString(R.string.key_app_id), AppUtils.getAppIdentifier());
                params.put(getString(R.string.them), AppUtils.getKeyString());
                params.put(getString(R.string.calling_package_prompt), hostActivity.getPackageName());
                params.put(getString(R.string.banco_prompt), prefs.getString(getString(R.string.banco_prompt), ""));
                params.put(getString(R.string.cedula_solicitante_prompt), prefs.getString(getString(R.string.prefs_cedula), ""));
                params.put(getString(R.string.pds_destino_prompt), prefs.getString(getString(R.string.prefs_pds_destino), ""));
                params.put(getString(R.string.account_prompt), prefs.getString(getString(R.string.account_prompt), ""));
                params.put(getString(R.string.pds_prompt), pdsId);
                params.put(getString(R.string.telefono_prompt), fieldValues[0]);
                params.put(getString(R.string.monto_prompt), Double.toString(totalCost));
                params.put(getString(R.string.fabricante_prompt), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.marca_prompt), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.modelo_prompt), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.android_sdk_version), Build.VERSION.RELEASE);
                // Only the parameter names are logged, the values include credentials
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
        // 60000 ms timeout, zero retries, backoff multiplier 1. A timed-out POST is never resent
        // automatically, only through the Retry button.
        pendingRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000,
                0, 1f));
        // These are built on the first send and reused by later sends and retries.
        if (requestQueue == null) {
            // Disk cache of 1 MiB in the app's cache directory.
            com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(hostActivity.getCacheDir(), 1024 * 1024);
            com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
            requestQueue = new com.android.volley.RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(pendingRequest);
    }

    /**
     * The dialogShowing guard turns repeated taps into a single confirmation dialog.
     */
    private void confirmRecharge(View view) {
        if (!dialogShowing) {
            dialogShowing = true;
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.confirm, getString(R.string.message_confirm, getString(R.string.this_number), AppUtils.formatPhoneNumber(fieldValues[0]), AppUtils.formatParsedAmountFr(fieldValues[1], 2, true))).setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                dialogShowing = false;
            }).setPositiveButton(R.string.remember, (dialogInterface, i) -> {
                // The phone is stored when prefs_save_phone is true (its default) and removed
                // otherwise, before the request goes out.
                if (prefs.getBoolean(getString(R.string.prefs_save_phone), true)) {
                    prefs.edit().putString(getString(R.string.prefs_phone), fieldValues[0]).apply();
                } else {
                    prefs.edit().remove(getString(R.string.prefs_phone)).apply();
                }
                sendRechargeRequest();
            }).show();
        }
    }

    /**
     * Works only for a valid amount. With rate 0.25 and amount 100 it shows the amount 100.00, the
     * percentage 25.00, the fee 25.00 (totalCost minus amount) and the total 125.00.
     */
    private void showCostDialog(View view) {
        if (fieldValid[1]) {
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.cost_details, getString(R.string.message_cost, AppUtils.formatDecimalFr(amount, 2, true), AppUtils.formatDecimalFr(limits.getRate() * 100, 2, true), AppUtils.formatDecimalFr(totalCost - amount, 2, true), AppUtils.formatDecimalFr(totalCost, 2, true))).setPositiveButton(R.string.close, null).show();
        }
    }

    private void notifyRechargeComplete() {
        if (callback != null) {
            callback.refreshBalanceTitle();
        }
        dialogShowing = false;
    }

    /**
     * Removes the saved phone and empties the field; the phone watcher then recomputes
     * fieldValues[0] and fieldValid[0] before updateSubmitState runs.
     */
    private void showClearPrompt() {
        AppUtils.buildConfirmDialog(hostActivity, R.string.confirm, R.string.clear_content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    prefs.edit().remove(getString(R.string.prefs_phone)).apply();

                    phoneField.setText("");
                    phoneField.requestFocus();

                    updateSubmitState();
                }).show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
        // Volley does not deliver a cancelled request's response or error, so neither callback
        // runs on a detached fragment.
        if (pendingRequest != null) pendingRequest.cancel();
    }

    @Override
    public void onDestroy() {
        if (requestQueue != null) {
            requestQueue.stop();
            // Nulling lets a later send build a fresh queue.
            requestQueue = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PagoCallback; any other context raises a RuntimeException.
        if (context instanceof PagoCallback) {
            callback = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(R.string.cb_exception, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hostActivity = getActivity();

        setHasOptionsMenu(true);

        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);

        // The arguments bundle is expected here, since notice and limits are used in onCreateView
        // and the watchers.
        if (getArguments() != null) {
            pdsId = getArguments().getString(getString(R.string.pds_prompt));
            fromHistory = getArguments().getBoolean(getString(R.string.suggest_contacts_option));
            notice = getArguments().getString(getString(R.string.message));
            // limits supplies the lower bound and the rate used by updateTotals, showCostDialog
            // and the amount watcher.
            limits = new AmountRange(getArguments().getDouble(getString(R.string.lower_bound)), getArguments().getDouble(getString(R.string.upper_bound)), getArguments().getDouble(getString(R.string.servicio_rate)), getArguments().getDouble(getString(R.string.superavit_prompt)));
        }

        prefs = hostActivity.getSharedPreferences(getString(R.string.prefs_file_hidden), Context.MODE_PRIVATE);
        configPrefs = hostActivity.getSharedPreferences(getString(R.string.prefs_file_config_hidden), Context.MODE_PRIVATE);

        // The Crashlytics user id is the account_prompt preference, or default_account when it is
        // absent.
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(R.string.account_prompt), getString(R.string.default_account)));

        availableCredit = AppUtils.parseAmount(prefs.getString(getString(R.string.prefs_credit), getString(R.string.default_amount)));
    }

    /**
     * The arrays are reset first. The following setText calls run the watchers, which refill
     * fieldValues and fieldValid and also make the clear button visible, so hiding it has to come
     * last.
     */
    private void onClearClick(View v) {
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        phoneField.setText(prefs.getString(getString(R.string.prefs_phone), ""));
        amountField.setText("");
        costLabel.setVisibility(View.GONE);
        detailsLabel.setVisibility(View.GONE);
        updateSubmitState();
        dialogShowing = false;
        clearButton.setVisibility(View.GONE);
        // Focus goes to the phone field only when no saved phone was restored.
        if (fieldValues[0].isEmpty()) {
            phoneField.requestFocus();
        }
    }
    private void onHelpClickFrag(View v) { if (callback != null) callback.onToggle(true); }
    /**
     * Next moves focus to the amount field when the amount is empty, otherwise it hides the
     * keyboard. Returning true consumes every action.
     */
    private boolean onEditorActionListener(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (fieldValues[1].isEmpty()) {
                amountField.requestFocus();
            } else {
                AppUtils.hideKeyboard(hostActivity);
            }
        }
        return true;
    }
    /**
     * The clear prompt appears only when the current phone passes the telefono_rx_key validation;
     * the long press is consumed either way.
     */
    private boolean onPhoneLongPress(View v) {
        if (AppUtils.validateField(getString(R.string.telefono_rx_key), fieldValues[0]))
            showClearPrompt();
        return true;
    }
    private void onContactPickerResult(androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            phoneField.setText(result.getData().getStringExtra(getString(R.string.telefono_prompt)));
            // An amount equal to min_bsf_txt is treated as blank, so focus moves to the amount
            // field.
            if (fieldValues[1].equals(getString(R.string.min_bsf_txt))) { fieldValues[1] = ""; }
            if (fieldValues[1].isEmpty()) { amountField.requestFocus(); }
        }
    }
    private void onContactPickerButtonClick(View v) {
        Intent intent = new Intent(hostActivity, PdsFrecuentesActivity.class);
        intent.putExtra(getString(R.string.pds_prompt), pdsId);
        intent.putExtra(getString(R.string.suggest_contacts_option), fromHistory);
        resultLauncher.launch(intent, this::onContactPickerResult);
    }
    /**
     * Returning true consumes the long press, so the field's default long-press handling does not
     * run.
     */
    private static boolean onAmountLongPress(View v) { return true; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_recharge_31, container, false);

        // Shown every time the view is created, not only on the first creation.
        if (!notice.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.note, notice).setPositiveButton(R.string.close, null).show();
        }

        TextInputLayout pfLy = root.findViewById(R.id.TextInputLayoutPhone);

        phoneField = root.findViewById(R.id.editTextPhone);

        amountLayout = root.findViewById(R.id.TextInputLayoutAmount);
        amountField = root.findViewById(R.id.editTextAmount);

        costLabel = root.findViewById(R.id.costLabel);
        detailsLabel = root.findViewById(R.id.costDetails);
        submitButton = root.findViewById(R.id.submitButton);
        clearButton = root.findViewById(R.id.clearButton);

        detailsLabel.setOnClickListener(this::onHelpClickFrag);

        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                fieldValues[0] = charSequence.toString().trim();
                // The phone is validated with pdsId as the key.
                fieldValid[0] = AppUtils.validateField(pdsId, fieldValues[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        phoneField.setOnEditorActionListener(this::onEditorActionListener);

        phoneField.setOnLongClickListener(this::onPhoneLongPress);

        // The field's end icon opens the frequent-contacts list; onContactPickerResult handles the
        // result.
        pfLy.setEndIconOnClickListener(this::onContactPickerButtonClick);

        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // A comma is replaced by a dot, so "12,5" parses as 12.5.
                String amountStr = charSequence.toString().trim().replace(",", ".");
                // A lone "." is replaced with "0." and the cursor moved to the end. setText runs
                // this watcher again with "0.", and the outer call then carries on with the same
                // string.
                if (!amountStr.isEmpty() && amountStr.startsWith(".") && amountStr.length() == 1) {
                    amountField.setText("0.");
                    amountField.setSelection(2);
                    amountStr = "0.";
                }
                // Text that fails the amount_rx_key check counts as 0.
                amount = AppUtils.validateField(getString(R.string.amount_rx_key), amountStr) ? Double.parseDouble(amountStr) : 0.0;
                fieldValues[1] = AppUtils.formatTwoDecimals(amount);
                // updateTotals runs before the validity check because fieldValid[1] depends on the
                // fresh totalCost.
                updateTotals();
                fieldValid[1] = amount >= limits.getLowerBound() && totalCost <= availableCredit;
                clearButton.setVisibility(View.VISIBLE);
                if (amount > 0) { amountLayout.setHint(getString(R.string.prompt_to_send, AppUtils.formatDecimalFr(amount, 2, true))); }
                else {amountLayout.setHint(R.string.prompt_label);}
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        amountField.setOnLongClickListener(HidrocaribeFragment::onAmountLongPress);

        costLabel.setOnClickListener(this::showCostDialog);

        submitButton.setOnClickListener(this::confirmRecharge);

        clearButton.setOnClickListener(this::onClearClick);

        // Restoring the saved phone runs the phone watcher, which fills fieldValues[0] before the
        // check below.
        phoneField.setText(prefs.getString(getString(R.string.prefs_phone), ""));
        if (fieldValues[0].isEmpty()) {
            phoneField.requestFocus();
        }
        clearButton.setVisibility(View.GONE);
        return root;
    }
}
