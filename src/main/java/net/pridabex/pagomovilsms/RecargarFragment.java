/*
 * Lets the user buy a recharge for a phone number, with one field for the phone and one for the
 * amount; the fee-inclusive total must not exceed the last balance the server returned. The host
 * passes the bank code, a notice message and the amount limits as arguments, and it must implement
 * PagoCallback. Text watchers keep inputs, validFlags, totalAmount and the info line in step, and
 * the submit button is enabled only when both flags are true. Submitting opens a confirmation that
 * saves or forgets the phone, then sendRecharge posts the request and handleResponse or
 * handleError reports the outcome. On success the returned balance replaces last_code and
 * previousAmount; meanwhile the busy flag blocks a second submission.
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

import com.android.volley.Request;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

@SuppressLint("InflateParams")
public class RecargarFragment extends Fragment {

    /**
     * inputs[0] holds the trimmed phone text and inputs[1] the amount formatted by
     * AppUtils.formatTwoDecimals; validFlags uses the same indexes, and both must be true to
     * enable submit.
     */
    private final String[] inputs = new String[2];
    private final boolean[] validFlags = new boolean[2];
    protected final ActivityLauncher resultLauncher = ActivityLauncher.register(this);
    private boolean showFrequent;
    /**
     * bankCode is sent to the server as the dest parameter and passed to the frequent-numbers
     * screen; serverMessage, when non-empty, is shown in a dialog whenever the view is created.
     */
    private String bankCode, serverMessage;
    private SharedPreferences appPrefs, requestPrefs;
    private FragmentActivity hostActivity;
    private PagoCallback listener;
    private AmountRange amountInfo;
    /**
     * amount is the typed value, totalAmount is that amount plus the rate fee, and previousAmount
     * is the balance last saved under last_code. An amount counts as valid only when totalAmount
     * does not exceed previousAmount.
     */
    private double totalAmount, amount = 0.0, previousAmount;
    /**
     * busy is set when the confirmation opens. It is cleared on cancel, when a failure dialog is
     * acknowledged, after success and on reset, so repeated taps cannot stack dialogs or requests.
     */
    private boolean busy = false;
    /**
     * Kept so that onDetach can cancel an in-flight request; it is cleared once a response
     * arrives.
     */
    private StringRequest pendingRequest = null;
    private TextInputEditText phoneInput;
    private TextInputEditText amountInput;
    private TextView infoLink;
    private ShapeableImageView clearButton;
    private TextInputLayout amountLayout;
    private TextView amountInfoText;
    private Button submitButton;

    /**
     * Shows the fee breakdown, but only while the amount is valid. For amount 100 and rate 0.05 it
     * shows 100, a 5 percent rate, a fee of 5 and a total of 105, each formatted to two decimals.
     */
    private void showDetailsDialog(View view) {
        if (validFlags[1]) {
            String message = getString(
                    R.string.paso_5_msg,
                    AppUtils.formatDecimalFr(amount, 2, true),
                    AppUtils.formatDecimalFr(amountInfo.getRate() * 100, 2, true),
                    AppUtils.formatDecimalFr(totalAmount - amount, 2, true),
                    AppUtils.formatDecimalFr(totalAmount, 2, true));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.paso_5, message)
                    .setPositiveButton(R.string.entendido, null)
                    .show();
        }
    }

    private void onSubmitClick(View view) {
        if (!busy) {
            busy = true;
            // The summary shows the formatted phone and amount, so the user can check them before
            // anything is sent.
            String message = getString(R.string.msg_confirmar_datos,
                    getString(R.string.pdp),
                    AppUtils.formatPhoneNumber(inputs[0]),
                    AppUtils.formatParsedAmountFr(inputs[1], 2, true));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.confirmar, message)
                    .setNegativeButton(R.string.cancelar, (dialog, which) -> busy = false)
                    .setPositiveButton(R.string.datos_correctos, (dialog, which) -> {
                        // This preference defaults to true, so the phone is remembered unless the
                        // user turned that off; in that case any saved number is removed.
                        if (appPrefs.getBoolean(getString(R.string.recordar_telefono), true)) {
                            appPrefs.edit().putString(getString(R.string.phone_pref), inputs[0]).apply();
                        } else {
                            appPrefs.edit().remove(getString(R.string.phone_pref)).apply();
                        }
                        sendRecharge();
                    })
                    .show();
        }
    }

    /**
     * Parses the JSON body: status and msg are read first, and the balance code only when status
     * is 200. A body that is not JSON or lacks a key forces status 500 and, if msg was not read
     * yet, uses a message built from a ParseError. The progress dialog is closed before the result
     * dialog opens.
     */
    private void handleResponse(AlertDialog dialog, String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        // With these defaults, a failed parse is treated as a server error with balance code 0.
        String message = "", code = "0";
        int status = 500;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            status = jsonResponse.getInt(getString(R.string.status));
            message = jsonResponse.getString(getString(R.string.msg));
            if (status == 200) {
                code = jsonResponse.getString(getString(R.string.json_balance));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            status = 500;
            if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (status == 200) {
            // The new balance is stored first and then read back through AppUtils.parseAmount, so
            // previousAmount matches what onCreate will load on later launches.
            appPrefs.edit().putString(getString(R.string.last_code), code).apply();
            previousAmount = AppUtils.parseAmount(appPrefs.getString(getString(R.string.last_code), getString(R.string.zero)));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.transaccion_ok, message)
                    .setPositiveButton(R.string.entendido, (dialog1, which) -> clearButton.performClick())
                    .show();
            // finishRequest asks the host to refresh its balance title and clears busy.
            finishRequest();
        } else {
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.transaccion_fallida, message)
                    .setPositiveButton(R.string.entendido, (dialog1, which) -> busy = false)
                    .show();
        }
    }

    /**
     * Handles network-level failures. Cancel clears busy; retry calls sendRecharge again with a
     * new progress dialog while busy stays set.
     */
    private void handleError(AlertDialog dialog, VolleyError volleyError) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        NetworkErrorMessage formatter = new NetworkErrorMessage(volleyError);
        AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.transaccion_fallida, formatter.toString())
                .setNegativeButton(R.string.cancelar, (dialog1, which) -> busy = false)
                .setPositiveButton(R.string.intentar_de_nuevo, (dialog1, which) -> sendRecharge())
                .show();
    }

    /**
     * Asks before forgetting the saved phone; confirming calls clearPhoneField.
     */
    private void showClearConfirmation() {
        AppUtils.buildConfirmDialog(hostActivity, R.string.confirmar, R.string.clear_warning)
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.limpiar_ok, this::clearPhoneField)
                .show();
    }

    private void updateSubmitButton() {
        boolean enabled = validFlags[0] && validFlags[1];
        submitButton.setEnabled(enabled);
    }

    /**
     * Shows a non-cancelable progress dialog, then posts the form parameters with Volley. The
     * transparent window background leaves only the inflated wait layout visible.
     */
    private void sendRecharge() {
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View progressDialogView = inflater.inflate(R.layout.wait, null);
        AlertDialog progressDialog = new AlertDialog.Builder(hostActivity)
                .setView(progressDialogView)
                .setCancelable(false)
                .show();
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        String serverUrl = "https://pridabex-apps.net/wspds/recargar";
        // When the https_on preference (default true) is false, the URL is rewritten by
        // NetworkErrorMessage.toHttp.
        if (!requestPrefs.getBoolean(getString(R.string.https_on), true)) {
            serverUrl = NetworkErrorMessage.toHttp(serverUrl);
        }
        pendingRequest = new StringRequest(Request.Method.POST, serverUrl,
                response -> handleResponse(progressDialog, response),
                error -> handleError(progressDialog, error)
        ) {
            // Volley calls this when it builds the POST body, so values are read at send time; a
            // retry after an error sends the current phone and total.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put(getString(R.string.pkg), AppUtils.getAppIdentifier());
                paramsMap.put(getString(R.string.k), AppUtils.getKeyString());
                paramsMap.put(getString(R.string.app_id), hostActivity.getPackageName());
                paramsMap.put(getString(R.string.version), appPrefs.getString(getString(R.string.version), ""));
                paramsMap.put(getString(R.string.client_id), appPrefs.getString(getString(R.string.client_id_key), ""));
                paramsMap.put(getString(R.string.pin), appPrefs.getString(getString(R.string.pin_key), ""));
                paramsMap.put(getString(R.string.device_id), appPrefs.getString(getString(R.string.device_id), ""));
                paramsMap.put(getString(R.string.dest), bankCode);
                paramsMap.put(getString(R.string.phone), inputs[0]);
                // The server receives totalAmount, the fee-inclusive figure, not the typed amount.
                paramsMap.put(getString(R.string.amount), Double.toString(totalAmount));
                paramsMap.put(getString(R.string.manufacturer), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                paramsMap.put(getString(R.string.brand), Build.BRAND.toUpperCase(Locale.getDefault()));
                paramsMap.put(getString(R.string.model), Build.MODEL.toUpperCase(Locale.getDefault()));
                paramsMap.put(getString(R.string.os_version), Build.VERSION.RELEASE);
                return paramsMap;
            }
        };
        // 60 second timeout, zero retries and a backoff multiplier of 1, so a slow call fails once
        // instead of being resent automatically.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1f));
        // Each send builds its own queue, caching in the app cache directory. The finished-request
        // listener stops that queue once its request completes.
        DiskBasedCache cache = new DiskBasedCache(hostActivity.getCacheDir(), 1024 * 1024); // Límite de 1MB.
        BasicNetwork network = new BasicNetwork(new HurlStack());
        RequestQueue queue = new RequestQueue(cache, network);
        queue.start();
        queue.addRequestFinishedListener(q -> queue.stop());
        queue.add(pendingRequest);
    }

    /**
     * Recomputes totalAmount and the info line. With rate 0.05 and amount 100 the total is 105.
     * With a balance of 80, the shortfall of 25 is at least the minimo preference (default 10), so
     * 25 is shown, rounded up with Math.ceil. With a balance of 100, the shortfall of 5 is below
     * 10, so 10 is shown instead. An amount below the lower bound but above 0 shows the minimum;
     * at 0 the line is hidden.
     */
    private void updateAmountInfo() {
        totalAmount = AppUtils.roundUpDecimals(amount * (amountInfo.getRate() + 1), 2);
        // The info link starts hidden on each pass and is shown only in the shortfall branch.
        infoLink.setVisibility(View.GONE);
        if (amount >= amountInfo.getLowerBound()) {
            if (totalAmount <= previousAmount) {
                amountInfoText.setText(HtmlCompat.fromHtml(getString(R.string.si_vas_a_comprar, AppUtils.formatDecimalFr(totalAmount, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                String processed = (totalAmount - previousAmount) < appPrefs.getInt(getString(R.string.minimo), 10) ?
                        AppUtils.formatDecimalFr(appPrefs.getInt(getString(R.string.minimo), 10), 2, true) :
                        AppUtils.formatDecimalFr(Math.ceil(totalAmount - previousAmount), 2, true);
                amountInfoText.setText(HtmlCompat.fromHtml(getString(R.string.carga_maxima, processed), HtmlCompat.FROM_HTML_MODE_LEGACY));
                infoLink.setVisibility(View.VISIBLE);
            }
            amountInfoText.setVisibility(View.VISIBLE);
        } else if (amount > 0) {
            amountInfoText.setText(HtmlCompat.fromHtml(getString(R.string.minimo_recarga, AppUtils.formatDecimalFr(amountInfo.getLowerBound(), 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            amountInfoText.setVisibility(View.VISIBLE);
        } else {
            amountInfoText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        setHasOptionsMenu(true);
        // Both inputs start empty and invalid, so the submit button stays disabled until the
        // watchers fill them.
        Arrays.fill(inputs, "");
        Arrays.fill(validFlags, false);
        if (getArguments() != null) {
            bankCode = getArguments().getString(getString(R.string.dest));
            showFrequent = getArguments().getBoolean(getString(R.string.show_frequent));
            serverMessage = getArguments().getString(getString(R.string.msg));
            // AmountRange takes the lower bound, upper bound, non-frequent rate and fraction
            // digits, in that order.
            amountInfo = new AmountRange(
                    getArguments().getDouble(getString(R.string.lower_bound)),
                    getArguments().getDouble(getString(R.string.upper_bound)),
                    getArguments().getDouble(getString(R.string.non_frequent_rate)),
                    getArguments().getDouble(getString(R.string.frac_digits))
            );
        }
        appPrefs = hostActivity.getSharedPreferences(getString(R.string.apppreferences), Context.MODE_PRIVATE);
        // A separate conf preference file holds request settings such as https_on.
        requestPrefs = hostActivity.getSharedPreferences(getString(R.string.conf), Context.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setUserId(appPrefs.getString(getString(R.string.device_id), getString(R.string.ninguno)));
        // previousAmount starts from the balance saved under last_code, or from the R.string.zero
        // text when none was saved.
        previousAmount = AppUtils.parseAmount(appPrefs.getString(getString(R.string.last_code), getString(R.string.zero)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_pdp, container, false);
        if (!serverMessage.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.nota, serverMessage)
                    .setPositiveButton(R.string.entendido, null).show();
        }
        TextInputLayout phoneLayout = mainView.findViewById(R.id.phoneLayout);
        phoneInput = mainView.findViewById(R.id.phoneInput);
        amountLayout = mainView.findViewById(R.id.amountLayout);
        amountInput = mainView.findViewById(R.id.amountInput);
        amountInfoText = mainView.findViewById(R.id.amountInfoText);
        infoLink = mainView.findViewById(R.id.infoLink);
        submitButton = mainView.findViewById(R.id.submitButton);
        clearButton = mainView.findViewById(R.id.clearButton);
        infoLink.setOnClickListener(this::onInfoClick);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each phone edit is validated against the bank code through
                // AppUtils.validateField, and the submit button state is re-evaluated.
                inputs[0] = s.toString().trim();
                validFlags[0] = AppUtils.validateField(bankCode, inputs[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        phoneInput.setOnEditorActionListener(this::onEditorAction);
        phoneInput.setOnLongClickListener(this::onPhoneLongClick);
        phoneLayout.setEndIconOnClickListener(this::openPdsFrecuentes);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Commas are accepted as decimal separators by turning them into dots before
                // parsing.
                String parsed = s.toString().trim().replace(",", ".");
                // A lone dot is rewritten to 0. with the cursor placed after it. setText re-enters
                // this watcher, and parsed is updated so the current pass continues with the same
                // text.
                if (!parsed.isEmpty() && parsed.startsWith(".") && parsed.length() == 1) {
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    parsed = "0.";
                }
                // Text that fails the money_regex check counts as 0, which keeps the amount
                // invalid.
                amount = AppUtils.validateField(getString(R.string.money_regex), parsed) ? Double.parseDouble(parsed) : 0.0;
                inputs[1] = AppUtils.formatTwoDecimals(amount);
                // updateAmountInfo must run before the flag is computed, because the flag reads
                // the totalAmount it sets.
                updateAmountInfo();
                validFlags[1] = amount >= amountInfo.getLowerBound() && totalAmount <= previousAmount;
                clearButton.setVisibility(View.VISIBLE);
                if (amount > 0) {
                    // The hint shows the formatted amount while it is positive; otherwise it shows
                    // the plain R.string.monto label.
                    amountLayout.setHint(getString(R.string.precio, AppUtils.formatDecimalFr(amount, 2, true)));
                } else {
                    amountLayout.setHint(R.string.monto);
                }
                updateSubmitButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        amountInput.setOnLongClickListener(RecargarFragment::onAmountLongClick);
        amountInfoText.setOnClickListener(this::showDetailsDialog);
        submitButton.setOnClickListener(this::onSubmitClick);
        clearButton.setOnClickListener(this::resetForm);
        // Prefilling the saved phone runs the phone watcher, which fills inputs[0] and
        // validFlags[0]; the empty check below therefore sees the loaded value.
        phoneInput.setText(appPrefs.getString(getString(R.string.phone_pref), ""));
        if (inputs[0].isEmpty()) {
            phoneInput.requestFocus();
        }
        // The watcher made the clear button visible during the prefill, so it is hidden again here
        // until the user edits.
        clearButton.setVisibility(View.GONE);
        return mainView;
    }

    private void onInfoClick(View view) {
        if (listener != null) {
            listener.onToggle(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement PagoCallback, attaching throws a RuntimeException with a
        // formatted message.
        if (context instanceof PagoCallback) {
            listener = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(R.string.error_debe_implementar_icallback, context.toString()));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels a request still in flight so that its callbacks do not run after detach; code
        // that uses listener checks it for null.
        if (pendingRequest != null) pendingRequest.cancel();
        listener = null;
    }

    /**
     * On the IME Next action, focus moves to the amount field when inputs[1] is empty; otherwise
     * the keyboard is hidden. It always returns true, so every editor action is reported as
     * handled.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (inputs[1].isEmpty()) {
                amountInput.requestFocus();
            } else {
                AppUtils.hideKeyboard(hostActivity);
            }
        }
        return true;
    }

    /**
     * The setText calls run both watchers, which refill inputs and flags and show the clear
     * button. The visibility and busy resets therefore come after them.
     */
    private void resetForm(View view) {
        Arrays.fill(inputs, "");
        Arrays.fill(validFlags, false);
        phoneInput.setText(appPrefs.getString(getString(R.string.phone_pref), ""));
        amountInput.setText("");
        amountInfoText.setVisibility(View.GONE);
        infoLink.setVisibility(View.GONE);
        updateSubmitButton();
        busy = false;
        clearButton.setVisibility(View.GONE);
        if (inputs[0].isEmpty()) {
            phoneInput.requestFocus();
        }
    }

    private boolean onPhoneLongClick(View view) {
        // Offers to forget the phone only when the current text matches R.string.phone_regex; the
        // long press is consumed either way.
        if (AppUtils.validateField(getString(R.string.phone_regex), inputs[0])) {
            showClearConfirmation();
        }
        return true;
    }

    private void finishRequest() {
        if (listener != null) {
            listener.refreshBalanceTitle();
        }
        busy = false;
    }

    /**
     * Removes the saved phone and empties the field; the watcher recomputes validFlags[0] before
     * the button is updated.
     */
    private void clearPhoneField(DialogInterface dialog, int which) {
        appPrefs.edit().remove(getString(R.string.phone_pref)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateSubmitButton();
    }

    /**
     * Opens PdsFrecuentesActivity with the bank code and the show_frequent flag; a returned phone
     * fills the field through its watcher.
     */
    private void openPdsFrecuentes(View view) {
        final Intent intent = new Intent(hostActivity, PdsFrecuentesActivity.class);
        intent.putExtra(getString(R.string.dest), bankCode);
        intent.putExtra(getString(R.string.show_frequent), showFrequent);
        resultLauncher.launch(intent, result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                phoneInput.setText(result.getData().getStringExtra(getString(R.string.phone)));
                // An amount equal to the R.string.one text is treated as empty, so focus moves to
                // the amount field.
                if (inputs[1].equals(getString(R.string.one))) {
                    inputs[1] = "";
                }
                if (inputs[1].isEmpty()) {
                    amountInput.requestFocus();
                }
            }
        });
    }

    /**
     * Returning true marks the long click as handled, so the amount field gets no default
     * long-press behaviour.
     */
    private static boolean onAmountLongClick(View view) {
        return true;
    }

}
