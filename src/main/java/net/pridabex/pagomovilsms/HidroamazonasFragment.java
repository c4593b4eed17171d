/*
 * Fragment with a recharge form for a phone number and an amount. The total adds a rate from the
 * AmountRange in the fragment arguments, and the recharge button is enabled only when both fields
 * are valid and the total fits the balance kept in preferences. Text watchers write into the
 * parallel values and validity arrays, and updateRechargeEnabled reads them. A confirmation dialog
 * leads to sendRechargeRequest, which posts the form through a one-shot Volley queue; the response
 * or error handler then closes the wait dialog and shows the outcome. The busy flag blocks a
 * second submission until the flow ends in success, cancellation or dismissal of an error.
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

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class HidroamazonasFragment extends Fragment {
    /**
     * Index 0 holds the trimmed phone text and index 1 the amount formatted with two decimals; the
     * dialogs and the request body read these strings rather than the input fields.
     */
    private final String[] values = new String[2];
    /**
     * Validity per field, matched to values by index; the recharge button is enabled only while
     * both entries are true.
     */
    private final boolean[] validity = new boolean[2];

    private String providerId;
    private String warningMessage;

    /**
     * Parsed from preferences in onCreate and refreshed after a successful recharge; any total
     * above it makes the amount invalid.
     */
    private double availableBalance;
    /**
     * Typed amount plus the rate, recomputed by updateAmountInfo on every amount change; this
     * total, not the typed amount, is sent in the request.
     */
    private double totalAmount;
    private double amount = 0.0D;

    private boolean showFrequent;
    /**
     * Built from four argument doubles; the form uses its lower bound as the minimum amount and
     * its rate as the surcharge.
     */
    private AmountRange rechargeInfo;

    private FragmentActivity activity;

    private SharedPreferences prefs;
    private SharedPreferences settingsPref;

    private PagoCallback callbacks;

    private TextInputEditText phoneInput;
    private TextInputLayout amountLayout;
    private TextInputEditText amountInput;
    private TextView amountInfo;
    private TextView warningText;
    private Button rechargeButton;
    private ShapeableImageView clearButton;

    /**
     * Raised when the recharge button opens the confirmation; while it is true, further taps on
     * the button do nothing.
     */
    private boolean busy = false;

    /**
     * Request in flight, kept so onDetach can cancel it; set back to null once a response arrives.
     */
    private com.android.volley.toolbox.StringRequest postRequest = null;

    protected final ActivityLauncher launcher = ActivityLauncher.register(this);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement PagoCallback, otherwise attaching throws, so later
        // balance-refresh and toggle calls need no cast.
        if (context instanceof PagoCallback) {
            callbacks = (PagoCallback)context;
        } else {
            throw new RuntimeException(getString(R.string.exception_must_implement, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments and preferences are read here, before any view exists, because onCreateView
        // relies on providerId, warningMessage and rechargeInfo already being set.
        activity = getActivity();

        setHasOptionsMenu(true);

        // Every field starts empty and invalid, so the button stays disabled until both watchers
        // accept their input.
        Arrays.fill(values, "");
        Arrays.fill(validity, false);

        if (getArguments() != null) {
            providerId = getArguments().getString(getString(R.string.kprov));
            showFrequent = getArguments().getBoolean(getString(R.string.kfr));
            warningMessage = getArguments().getString(getString(R.string.kmessage));
            rechargeInfo = new AmountRange(getArguments().getDouble(getString(R.string.k82)),
                    getArguments().getDouble(getString(R.string.kdown)),
                    getArguments().getDouble(getString(R.string.kup)),
                    getArguments().getDouble(getString(R.string.kex)));
        }

        prefs = activity.getSharedPreferences(getString(R.string.iis), Context.MODE_PRIVATE);
        settingsPref = activity.getSharedPreferences(getString(R.string.ss), Context.MODE_PRIVATE);

        String user = prefs.getString(getString(R.string.kuser), getString(R.string.default_user));
        FirebaseCrashlytics.getInstance().setUserId(user);

        String abal = prefs.getString(getString(R.string.kbal), getString(R.string.default_balance));
        availableBalance = AppUtils.parseAmount(abal);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recharge18, container, false);

        // A non-empty warning from the arguments is shown in a dialog each time the view is
        // created.
        if (!warningMessage.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(activity,
                    R.string.setting_default_provider_dialog_title_warning,
                    warningMessage)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }

        TextInputLayout phoneLayout = view.findViewById(R.id.phoneLayout);
        phoneInput = view.findViewById(R.id.rechargePhoneInput);
        amountLayout = view.findViewById(R.id.amountLayout);
        amountInput = view.findViewById(R.id.amountInput);
        amountInfo = view.findViewById(R.id.amountInfo);
        warningText = view.findViewById(R.id.warningText);
        rechargeButton = view.findViewById(R.id.rechargeButton);
        clearButton = view.findViewById(R.id.clearButton);

        warningText.setOnClickListener(this::onWarningClick);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                values[0] = charSequence.toString().trim();
                // The provider id selects the validation rule, so the phone format accepted
                // depends on the provider.
                validity[0] = AppUtils.validateField(providerId, values[0]);
                // The clear button also appears for the programmatic prefill below, which is why
                // onCreateView hides it again at the end.
                clearButton.setVisibility(View.VISIBLE);
                updateRechargeEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
        phoneInput.setOnEditorActionListener(this::onAmountEditorAction);
        phoneInput.setOnLongClickListener(this::onPhoneLongClick);

        phoneLayout.setEndIconOnClickListener(this::onOpenFrequentClick);

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Commas become dots so that either decimal separator can be parsed by
                // Double.parseDouble.
                String amountText = charSequence.toString().trim().replace(",", ".");

                // A lone separator typed first is rewritten to "0." with the cursor after it; the
                // setText call re-enters this watcher with "0." before this pass continues.
                if (!amountText.isEmpty() && amountText.startsWith(".") && amountText.length() == 1) {
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    amountText = "0.";
                }

                // Text that fails the rule counts as zero, which keeps the amount invalid and
                // hides the info line.
                amount = AppUtils.validateField(getString(R.string.kdecimal), amountText) ? Double.parseDouble(amountText) : 0.0D;

                values[1] = AppUtils.formatTwoDecimals(amount);

                // Must run before the validity check, because it recomputes totalAmount from the
                // new amount.
                updateAmountInfo();

                // Example: with a lower bound of 10, a rate of 0.05 and a balance of 100, typing
                // 90 gives a total of 94.5 and passes, while typing 96 gives 100.8 and fails.
                validity[1] = (amount >= rechargeInfo.getLowerBound()) && (totalAmount <= availableBalance);

                clearButton.setVisibility(View.VISIBLE);

                if (amount > 0) {
                    amountLayout.setHint(getString(R.string.amount_hint_2,
                            AppUtils.formatDecimalFr(amount, 2, true)));
                } else {
                    amountLayout.setHint(R.string.amount_hint);
                }

                updateRechargeEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
        // Long presses on the amount field are consumed, so no other long-click handling runs for
        // it.
        amountInput.setOnLongClickListener(HidroamazonasFragment::onAmountLongClick);
        amountInfo.setOnClickListener(this::onShowDetailsClick);

        rechargeButton.setOnClickListener(this::onRechargeClick);

        clearButton.setOnClickListener(this::onClearFormClick);

        // Prefills the last saved phone; the setText call fires the phone watcher, so values[0]
        // and validity[0] are already set when focus is decided.
        phoneInput.setText(prefs.getString(getString(R.string.kps), ""));

        if (values[0].isEmpty()) {
            phoneInput.requestFocus();
        }

        // Hidden after the prefill because the watcher made it visible.
        clearButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so later callbacks are skipped, and cancels a pending request
        // so Volley does not deliver its response to this fragment.
        callbacks = null;
        if (postRequest != null) postRequest.cancel();
    }

    private void onShowDetailsClick(View view) {
        // Shown only for a valid amount. Example: an amount of 90 at rate 0.05 shows 5 percent, a
        // fee of 4.5 (total minus amount) and a total of 94.5.
        if (validity[1]) {
            String warningWithDetails2 = getString(R.string.warning_with_details,
                    AppUtils.formatDecimalFr(amount, 2, true),
                    AppUtils.formatDecimalFr(100.0D * rechargeInfo.getRate(), 2, true),
                    AppUtils.formatDecimalFr(totalAmount - amount, 2, true),
                    AppUtils.formatDecimalFr(totalAmount, 2, true));

            AppUtils.buildConfirmDialogWithMessage(activity,
                    R.string.details_dialog_title,
                    warningWithDetails2)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    private void onRechargeClick(View view) {
        if (!busy) {
            // Raised before the dialog opens, so rapid taps cannot open two confirmations; only
            // the dialog buttons or the request outcome lower it again.
            busy = true;

            String message = getString(R.string.ar,
                    getString(R.string.ano),
                    AppUtils.formatPhoneNumber(values[0]),
                    AppUtils.formatParsedAmountFr(values[1], 2, true));

            AppUtils.buildConfirmDialogWithMessage(activity, R.string.confirm, message)
                    .setNegativeButton(R.string.cancel, this::onConfirmDialogCancel)
                    .setPositiveButton(R.string.action_recharge, this::onConfirmRecharge)
                    .show();
        }
    }

    private void onConfirmRecharge(DialogInterface dialogInterface, int i) {
        // Keeps or forgets the phone for the next prefill, depending on the boolean preference
        // under R.string.kas, which counts as true when absent.
        if (prefs.getBoolean(getString(R.string.kas), true)) {
            prefs.edit().putString(getString(R.string.kps), values[0]).apply();
        } else {
            prefs.edit().remove(getString(R.string.kps)).apply();
        }

        sendRechargeRequest();
    }

    private void onConfirmDialogCancel(DialogInterface dialogInterface, int i) {
        busy = false;
    }

    private void onSuccessOk(DialogInterface dialogInterface, int i) {
        // A successful recharge resets the form through the clear handler, which also lowers busy.
        clearButton.performClick();
    }

    private void onErrorDismiss(DialogInterface dialogInterface, int i) {
        busy = false;
    }

    /** Procesa la respuesta del servidor. */
    private void handleRechargeResponse(AlertDialog dialog, String response) {
        // Defaults assume failure: unless the JSON supplies a status, it stays 500, so a body that
        // cannot be parsed takes the error branch.
        String message = "";
        int status = 500;
        String bal = "0";

        Log.d("JSONSTR", response);

        // Once a response has arrived, onDetach has nothing left to cancel.
        postRequest = null;

        try {
            JSONObject answer = new JSONObject(response);
            status = answer.getInt(getString(R.string.k_status));
            message = answer.getString(getString(R.string.kmessage));
            // The balance key is read only for status 200, so an error reply without a balance
            // does not throw.
            if (status == HttpURLConnection.HTTP_OK) {
                bal = answer.getString(getString(R.string.k_balance));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            status = 500;
            // The parse-error text is used only when no message was read before the failure, so a
            // server message survives a later missing balance key.
            if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }

        // The wait dialog cannot be cancelled by the user, so each outcome path must dismiss it
        // here.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        if (status == HttpURLConnection.HTTP_OK) {
            prefs.edit().putString(getString(R.string.kbal), bal).apply();
            // Reads the value back from preferences so availableBalance is parsed the same way as
            // in onCreate.
            availableBalance = AppUtils.parseAmount(prefs.getString(getString(R.string.kbal), getString(R.string.default_balance)));

            AppUtils.buildConfirmDialogWithMessage(activity, R.string.recharge_success, message)
                    .setPositiveButton(R.string.ok, this::onSuccessOk)
                    .show();

            // busy is lowered here, before the user taps OK on the success dialog.
            notifyRechargeDone();
        } else {
            // On failure the form keeps its input, and busy is lowered only when OK is pressed.
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.error_title, message)
                    .setPositiveButton(R.string.ok, this::onErrorDismiss)
                    .show();
        }
    }

    /** Maneja el error de la solicitud.
     * @param dialog Referencia al diálogo temporal que se debe cerrar.
     * @param error Error de conexión.
     */
    private void onRequestError(AlertDialog dialog, com.android.volley.VolleyError error) {
        // Connection failures offer a retry; the cancel button lowers busy, while retry leaves it
        // raised.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        NetworkErrorMessage err = new NetworkErrorMessage(error);

        AppUtils.buildConfirmDialogWithMessage(activity, R.string.error_title, err.toString())
                .setNegativeButton(R.string.cancel, this::onConnectionDismiss)
                .setPositiveButton(R.string.retry, this::onRetryRecharge)
                .show();
    }

    private void onConnectionDismiss(DialogInterface dialogInterface, int i) {
        busy = false;
    }

    private void onRetryRecharge(DialogInterface dialogInterface, int i) {
        // Builds a new wait dialog, request and queue, and re-sends the current values and
        // totalAmount.
        sendRechargeRequest();
    }

    /** Muestra el diálogo de espera y envía la solicitud de recarga. */
    private void sendRechargeRequest() {
        String url = "https://payments.example/wspds/recargar";
        LayoutInflater inflater = getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.wait_dialog_layout, null);
        // The dialog cannot be cancelled, so only the response or error handler closes it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setCancelable(false)
                .show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        final String finalUrl;

        // When the boolean setting under R.string.kis is false (it counts as true when absent),
        // the URL goes through NetworkErrorMessage.toHttp first.
        if (!settingsPref.getBoolean(getString(R.string.kis), true)) {
            finalUrl = NetworkErrorMessage.toHttp(url);
        }
        else {
            finalUrl = url;
        }

        // Both listeners capture this attempt's wait dialog, so each handler closes the dialog
        // belonging to its own request.
        postRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, finalUrl,
                response -> handleRechargeResponse(dialog, response),
                error -> onRequestError(dialog, error)) {
            /** Añade los parámetros de la solicitud. */
            @Override
            protected Map getParams() {
                // Volley calls getParams when it builds the body, so the values are read at send
                // time; the amount is the fee-inclusive total, written with Double.toString (94.5
                // becomes "94.5").
                Map params = new HashMap();
                params.put(getString(R.string.idi), AppUtils.getAppIdentifier());
                params.put(getString(R.string.keys), AppUtils.getKeyString());
                params.put(getString(R.string.key_package), activity.getPackageName());
                params.put(getString(R.string.kdi1), prefs.getString(getString(R.string.kdi1), ""));
                params.put(getString(R.string.key_user_dni), prefs.getString(getString(R.string.k_sec), ""));
                params.put(getString(R.string.km), prefs.getString(getString(R.string.k_mod), ""));
                params.put(getString(R.string.kuser), prefs.getString(getString(R.string.kuser), ""));
                params.put(getString(R.string.kprov), providerId);
                params.put(getString(R.string.kph), values[0]);
                params.put(getString(R.string.kamount), Double.toString(totalAmount));
                // Device manufacturer, brand and model are upper-cased with the default locale;
                // the OS release is sent unchanged.
                params.put(getString(R.string.kman), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.kbrand), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.kmod), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.kandv), Build.VERSION.RELEASE);
                Log.d("PARAMS", params.keySet().toString());

                return params;
            }
        };

        // A 60-second timeout with zero retries, so a slow server causes a single error callback
        // instead of posting the recharge again.
        postRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60_000, 0, 1.0F));

        // A fresh queue with a 1 MiB disk cache is built for every send.
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(activity.getCacheDir(), 1024 * 1024);
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());

        com.android.volley.RequestQueue requestQueue = new com.android.volley.RequestQueue(cache, network);

        requestQueue.start();
        // The finished listener is registered before the request is added, so the queue stops
        // after its only request completes and its threads do not keep running.
        requestQueue.addRequestFinishedListener(q -> requestQueue.stop());
        requestQueue.add(postRequest);
    }

    private void updateAmountInfo() {
        // Example: an amount of 10 at rate 0.05 gives 10.5, rounded to two decimals by
        // AppUtils.roundUpDecimals; an amount of 0 gives a total of 0.
        totalAmount = AppUtils.roundUpDecimals(amount * (1.0D + rechargeInfo.getRate()), 2);

        warningText.setVisibility(View.GONE);

        // Three cases: at or above the minimum (total or shortfall shown), positive but below the
        // minimum (minimum shown), and zero (info hidden).
        if (amount >= rechargeInfo.getLowerBound()) {
            if (totalAmount <= availableBalance) {
                amountInfo.setText(
                    HtmlCompat.fromHtml(
                        getString(R.string.customer_pays,
                            AppUtils.formatDecimalFr(totalAmount, 2, true)),
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                );
            } else {
                String extra;
                // The suggested top-up is the integer setting (10 when absent) when the shortfall
                // is smaller; otherwise it is the shortfall rounded up. Example: a total of 94.5
                // against 90 suggests 10, and 120 against 100.3 suggests 20.
                if (totalAmount - availableBalance < settingsPref.getInt(getString(R.string.kll), 10)) {
                    extra = AppUtils.formatDecimalFr(settingsPref.getInt(getString(R.string.kll), 10), 2, true);
                } else {
                    extra = AppUtils.formatDecimalFr(Math.ceil(totalAmount - availableBalance), 2, true);
                }
                amountInfo.setText(
                        HtmlCompat.fromHtml(
                            getString(R.string.extra, extra),
                            HtmlCompat.FROM_HTML_MODE_LEGACY
                        )
                );

                // The warning is shown only in this shortfall case; tapping it calls
                // onToggle(true) on the host.
                warningText.setVisibility(View.VISIBLE);
            }
            amountInfo.setVisibility(View.VISIBLE);
        } else if (amount > 0D) {
            amountInfo.setText(
                    HtmlCompat.fromHtml(
                            getString(R.string.min_amount,
                                    AppUtils.formatDecimalFr(rechargeInfo.getLowerBound(),
                                            2, true)),
                            HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
            );
            amountInfo.setVisibility(View.VISIBLE);
        } else {
            amountInfo.setVisibility(View.GONE);
        }
    }

    private void notifyRechargeDone() {
        // The host is asked to refresh its balance title only while it is still attached; busy is
        // then lowered either way.
        if (callbacks != null) {
            callbacks.refreshBalanceTitle();
        }

        busy = false;
    }

    private void onWarningClick(View view) {
        if (callbacks != null) {
            callbacks.onToggle(true);
        }
    }

    /**
     * Installed on the phone field: Next moves focus to the amount while it is empty and otherwise
     * hides the keyboard. It always returns true, so the default IME action never runs.
     */
    private boolean onAmountEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_NEXT) {
            if (values[1].isEmpty()) {
                amountInput.requestFocus();
            } else {
                AppUtils.hideKeyboard(activity);
            }
        }
        return true;
    }

    private void onClearFormClick(View view) {
        // The arrays are reset first; the setText calls below fire the watchers, which refill
        // values[0] from the saved phone and values[1] from the empty amount as a zero amount.
        Arrays.fill(values, "");
        Arrays.fill(validity, false);

        phoneInput.setText(prefs.getString(getString(R.string.kps), ""));
        amountInput.setText("");
        // Info, warning and clear button are hidden after the setText calls, because the watchers
        // may have shown them.
        amountInfo.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);

        updateRechargeEnabled();
        busy = false;

        clearButton.setVisibility(View.GONE);

        if (values[0].isEmpty()) {
            phoneInput.requestFocus();
        }
    }

    private void onClearConfirm(DialogInterface dialogInterface, int i) {
        // Forgets the saved phone and empties the field; the watcher then re-validates it before
        // the button state is refreshed.
        prefs.edit().remove(getString(R.string.kps)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateRechargeEnabled();
    }

    private boolean onPhoneLongClick(View view) {
        // Clearing the saved phone is offered only when the current text passes the phone rule;
        // the long press is consumed either way.
        if (AppUtils.validateField(getString(R.string.kphone), values[0])) {
            showClearConfirm();
        }
        return true;
    }

    private void onPdsResult(ActivityResult activityResult) {
        // The chosen contact's phone fills the field and fires its watcher; nothing happens if the
        // result is cancelled or carries no data.
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            if (activityResult.getData() != null) {
                phoneInput.setText(activityResult.getData().getStringExtra(getString(R.string.kph)));
                // A formatted zero left by the amount watcher counts as empty, so focus moves to
                // the amount field after a contact is picked.
                if (values[1].equals(getString(R.string.amount_zero))) {
                    values[1] = "";
                }
                if (values[1].isEmpty()) {
                    amountInput.requestFocus();
                }
            }
        }
    }

    private void onOpenFrequentClick(View view) {
        // Passes the provider id and showFrequent to the frequent-contacts screen; its result
        // comes back through onPdsResult.
        Intent intent = new Intent(activity, PdsFrecuentesActivity.class);
        intent.putExtra(getString(R.string.kprov), providerId);
        intent.putExtra(getString(R.string.kfr), showFrequent);

        launcher.launch(intent, result -> onPdsResult((ActivityResult) result));
    }

    private static boolean onAmountLongClick(View view) {
        return true;
    }

    private void showClearConfirm() {
        AppUtils.buildConfirmDialog(activity, R.string.confirm, R.string.action_prompt_clear_saved_phone)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, this::onClearConfirm)
                .show();
    }

    private void updateRechargeEnabled() {
        // Called after every field change and after clearing, so the button always follows both
        // validity flags.
        boolean enabled = validity[0] && validity[1];

        rechargeButton.setEnabled(enabled);
    }
}
