/*
 * Shows a form for paying a service to a phone number: the user enters a number and an amount, and
 * the fragment adds a fee from the limits passed in its arguments. It checks the fee-inclusive
 * total against the balance kept in shared preferences and posts the payment to a web service with
 * Volley. Two text watchers keep fieldValues and fieldValid in step with the inputs, and the send
 * button is enabled only while both checks pass. A send tap sets busy, asks for confirmation,
 * optionally remembers the number, then shows a blocking progress dialog while the request runs.
 * The response either stores the new balance and resets the form through the clear button, or
 * shows an error dialog; the host must implement PagoCallback, which is asked to toggle and to
 * refresh its balance title.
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
public class HidrolagoFragment extends Fragment {

    /**
     * Host cast in onAttach and set to null in onDetach, so both places that use it check for null
     * first.
     */
    private PagoCallback listener;
    private androidx.fragment.app.FragmentActivity activity;
    /**
     * userPrefs only supplies the HTTPS flag; prefs holds the remembered phone, the balance, the
     * remember flag and the stored values sent with each request.
     */
    private SharedPreferences prefs, userPrefs;
    /**
     * Parsed from prefs in onCreate and again after each successful payment; the fee-inclusive
     * total must not exceed it.
     */
    private double balance;
    /**
     * Built from four argument doubles; only its lower bound and rate are read here.
     */
    private AmountRange limits;
    private String pdsId, serverMessage;
    private boolean fromFrequent;
    private TextInputLayout amountLayout;
    private TextInputEditText phoneInput, amountInput;
    private TextView feeText, limitText;
    private Button sendButton;
    private ShapeableImageView clearButton;
    /**
     * Amount plus fee rounded to cents, recomputed by updateFeeDisplay on every amount edit, and
     * the value sent as the amount parameter.
     */
    private double total;

    /**
     * Index 0 is the trimmed phone and index 1 the amount formatted to two decimals; fieldValid
     * holds the matching checks.
     */
    private final String[] fieldValues = new String[2];
    private final boolean[] fieldValid = new boolean[2];
    private double amount = 0;
    /**
     * Set when the confirm dialog opens so a second tap does nothing; cleared on cancel, on
     * dismissing an error, on success and on form reset, but kept while retrying.
     */
    private boolean busy = false;
    /**
     * Kept so onDetach can cancel a payment still in progress; the response handler nulls it.
     */
    private com.android.volley.toolbox.StringRequest pendingRequest = null;
    /**
     * Created on the first send and reused afterwards; stopped and dropped in onDetach.
     */
    private com.android.volley.RequestQueue requestQueue = null;

    /**
     * Fails the attach with a formatted message when the host does not implement PagoCallback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PagoCallback) {
            listener = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(2131886777, context.toString()));
        }
    }

    /**
     * Reads the service id, the list flag, the optional server message and the amount limits from
     * the arguments, opens both preference files and loads the balance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(true);
        // Empty values and failed checks keep the send button disabled until both watchers accept
        // input.
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        if (getArguments() != null) {
            pdsId = getArguments().getString(getString(2131887728));
            fromFrequent = getArguments().getBoolean(getString(2131887585));
            serverMessage = getArguments().getString(getString(2131887572));
            limits = new AmountRange(getArguments().getDouble(getString(2131887580)),
                    getArguments().getDouble(getString(2131887596)),
                    getArguments().getDouble(getString(2131887571)),
                    getArguments().getDouble(getString(2131887475)));
        }
        prefs = activity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        userPrefs = activity.getSharedPreferences(getString(2131888067), Context.MODE_PRIVATE);
        // Crash reports are tagged with the device key from prefs, or with a resource default when
        // none is stored.
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(2131887459), getString(2131886238)));
        balance = AppUtils.parseAmount(prefs.getString(getString(2131887631), getString(2131886080)));
    }

    /**
     * Drops the host, cancels any pending request and stops the queue, so a late response is not
     * delivered after the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        if (pendingRequest != null) pendingRequest.cancel();
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * Builds the form and wires the listeners before filling in the saved phone, because that
     * setText already runs the phone watcher.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_recharge_hidrolago, container, false);

        // A non-empty message from the arguments is shown once in an info dialog as the form
        // opens.
        if (!serverMessage.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(activity, 2131886256, serverMessage)
                    .setPositiveButton(2131886192, null)
                    .show();
        }

        TextInputLayout recipientLayout = layout.findViewById(R.id.recipient_input_layout);
        phoneInput = layout.findViewById(R.id.phone_edittext);
        amountLayout = layout.findViewById(R.id.amount_input_layout);
        amountInput = layout.findViewById(R.id.amount_edittext);
        feeText = layout.findViewById(R.id.fee_text);
        limitText = layout.findViewById(R.id.limit_text);
        sendButton = layout.findViewById(R.id.send_button);
        clearButton = layout.findViewById(R.id.clear_button);

        limitText.setOnClickListener(this::onLinkClick);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The service id is passed to validateField as the rule, so the phone check
                // follows the selected service.
                fieldValues[0] = s.toString().trim();
                fieldValid[0] = AppUtils.validateField(pdsId, fieldValues[0]);
                // Any edit reveals the clear button; onCreateView and onClearClick hide it again
                // after their own setText calls.
                clearButton.setVisibility(View.VISIBLE);
                updateButtonState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Returns true for every action, so no default IME handling runs; Next moves to the amount
        // only while it is empty and otherwise closes the keyboard.
        phoneInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (fieldValues[1].isEmpty()) {
                    amountInput.requestFocus();
                } else {
                    AppUtils.hideKeyboard(activity);
                }
            }
            return true;
        });

        // Offers to forget the saved number only when the text passes the check under another
        // resource key; the long click is consumed either way.
        phoneInput.setOnLongClickListener(v -> {
            if (AppUtils.validateField(getString(2131887600), fieldValues[0])) {
                showConfirmClear();
            }
            return true;
        });

        // The end icon opens the frequent-recipient list.
        recipientLayout.setEndIconOnClickListener(this::openFrequentPds);

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A comma is accepted as the decimal point. A lone point becomes 0. with the
                // cursor after it; that setText reenters this watcher, and this call then carries
                // on with the same 0. text.
                String amountText = s.toString().trim().replace(",", ".");
                if (!amountText.isEmpty() && amountText.startsWith(".") && amountText.length() == 1) {
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    amountText = "0.";
                }
                // Text that fails the amount check counts as 0, which hides the fee line.
                amount = AppUtils.validateField(getString(2131887499), amountText) ? Double.parseDouble(amountText) : 0;
                fieldValues[1] = AppUtils.formatTwoDecimals(amount);
                // Must run before the check below, because it updates total, which the balance
                // comparison reads.
                updateFeeDisplay();
                // For example, with minimum 10, amount 50 and total 51.50, the check passes with
                // balance 60 and fails with balance 50.
                fieldValid[1] = amount >= limits.getLowerBound() && total <= balance;
                clearButton.setVisibility(View.VISIBLE);
                // The hint shows the typed amount while it is positive and returns to the plain
                // label at zero.
                if (amount > 0)
                    amountLayout.setHint(getString(2131887159, AppUtils.formatDecimalFr(amount, 2, true)));
                else
                    amountLayout.setHint(2131887158);
                updateButtonState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Consumes long clicks so that no text selection starts.
        amountInput.setOnLongClickListener(HidrolagoFragment::alwaysConsume);

        feeText.setOnClickListener(this::showSummary);
        sendButton.setOnClickListener(this::onPayClick);
        clearButton.setOnClickListener(this::onClearClick);

        // Load last phone number
        phoneInput.setText(prefs.getString(getString(2131887653), ""));
        if (fieldValues[0].isEmpty())
            phoneInput.requestFocus();

        // Hides the clear button that the setText above revealed, so a fresh form shows none.
        clearButton.setVisibility(View.GONE);

        return layout;
    }

    /**
     * Created as a field initializer, so it exists from construction, before any lifecycle
     * callback.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);

    /**
     * Opens the frequent list for this service. A chosen number replaces the phone text; if the
     * amount still equals the resource default or is empty, focus then moves to the amount field.
     */
    private void openFrequentPds(View v) {
        Intent intent = new Intent(activity, PdsFrecuentesActivity.class);
        intent.putExtra(getString(2131887728), pdsId);
        intent.putExtra(getString(2131887585), fromFrequent);
        launcher.launch(intent, result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                phoneInput.setText(result.getData().getStringExtra(getString(2131887607)));
                if (fieldValues[1].equals(getString(2131886107)))
                    fieldValues[1] = "";
                if (fieldValues[1].isEmpty())
                    amountInput.requestFocus();
            }
        });
    }

    /**
     * The limit line is visible only when the balance falls short; tapping it asks the host to
     * toggle with true.
     */
    private void onLinkClick(View v) {
        if (listener != null)
            listener.onToggle(true);
    }

    private void showConfirmClear() {
        AppUtils.buildConfirmDialog(activity, 2131886680, 2131886655)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131888024, this::clearSavedNumber)
                .show();
    }

    /**
     * Both checks must pass; this runs after every change to either field.
     */
    private void updateButtonState() {
        boolean enabled = fieldValid[0] && fieldValid[1];
        sendButton.setEnabled(enabled);
    }

    /**
     * total is amount times (1 + rate) rounded to cents, so 100 at rate 0.025 gives 102.50. A
     * sufficient balance shows the total, a short balance shows the shortfall and the limit link,
     * a positive amount below the minimum shows the minimum, and zero hides the line.
     */
    private void updateFeeDisplay() {
        total = AppUtils.roundUpDecimals(amount * (1 + limits.getRate()), 2);
        limitText.setVisibility(View.GONE);
        if (amount >= limits.getLowerBound() && total <= balance) {
            feeText.setText(androidx.core.text.HtmlCompat.fromHtml(getString(2131887982, AppUtils.formatDecimalFr(total, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else if (amount >= limits.getLowerBound() && total > balance) {
            // A shortfall under the stored integer (10 if unset) shows that integer; a larger one
            // is rounded up. Total 103 with balance 100 shows 10, and total 150.30 with balance
            // 100 shows 51.
            String amountMissing = total - balance < prefs.getInt(getString(2131887684), 10) ?
                    AppUtils.formatDecimalFr(prefs.getInt(getString(2131887684), 10), 2, true) :
                    AppUtils.formatDecimalFr(Math.ceil(total - balance), 2, true);
            feeText.setText(androidx.core.text.HtmlCompat.fromHtml(getString(2131887176, amountMissing), HtmlCompat.FROM_HTML_MODE_LEGACY));
            limitText.setVisibility(View.VISIBLE);
        } else if (amount > 0) {
            feeText.setText(androidx.core.text.HtmlCompat.fromHtml(getString(2131887174,
                    AppUtils.formatDecimalFr(limits.getLowerBound(), 2, true)), 0));
        } else {
            feeText.setVisibility(View.GONE);
            // Returns early so the last line does not show the fee text again.
            return;
        }
        feeText.setVisibility(View.VISIBLE);
    }

    /**
     * Shared long-click handler that swallows the event.
     */
    private static boolean alwaysConsume(View v) {
        return true;
    }

    /**
     * Only for a valid amount, it shows the amount, the rate as a percentage, the fee (total minus
     * amount) and the total; 100 at 0.025 reads 2.50 percent, fee 2.50 and total 102.50.
     */
    private void showSummary(View v) {
        if (fieldValid[1]) {
            String message = getString(2131887835,
                    AppUtils.formatDecimalFr(amount, 2, true),
                    AppUtils.formatDecimalFr(limits.getRate() * 100., 2, true),
                    AppUtils.formatDecimalFr(total - amount, 2, true),
                    AppUtils.formatDecimalFr(total, 2, true));
            AppUtils.buildConfirmDialogWithMessage(activity, 2131886790, message)
                    .setPositiveButton(2131886192, null)
                    .show();
        }
    }

    /**
     * Resets everything. Restoring the saved number reruns the phone watcher, which recomputes its
     * check. The button is hidden last because both setText calls revealed it.
     */
    private void onClearClick(View v) {
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        phoneInput.setText(prefs.getString(getString(2131887653), ""));
        amountInput.setText("");
        feeText.setVisibility(View.GONE);
        limitText.setVisibility(View.GONE);
        updateButtonState();
        busy = false;
        clearButton.setVisibility(View.GONE);
        if (fieldValues[0].isEmpty())
            phoneInput.requestFocus();
    }

    /**
     * Forgets the remembered number and empties the field, which reruns the phone watcher with
     * empty text.
     */
    private void clearSavedNumber(DialogInterface d, int id) {
        prefs.edit().remove(getString(2131887653)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateButtonState();
    }

    /**
     * busy stays set from this tap until the attempt is cancelled, dismissed after an error, or
     * succeeds, so repeated taps open no second confirmation.
     */
    private void onPayClick(View v) {
        if (!busy) {
            busy = true;
            String message = getString(2131887831, getString(2131886612),
                    AppUtils.formatPhoneNumber(fieldValues[0]),
                    AppUtils.formatParsedAmountFr(fieldValues[1], 2, true));
            AppUtils.buildConfirmDialogWithMessage(activity, 2131886680, message)
                    .setNegativeButton(2131886579, this::onPayCancel)
                    .setPositiveButton(2131888023, this::onRememberConfirm)
                    .show();
        }
    }

    private void onPayCancel(DialogInterface d, int id) {
        busy = false;
    }

    /**
     * Saves the number when the remember flag is on (it defaults to on), or otherwise removes any
     * earlier one, and then sends.
     */
    private void onRememberConfirm(DialogInterface d, int id) {
        if (prefs.getBoolean(getString(2131887646), true))
            prefs.edit().putString(getString(2131887653), fieldValues[0]).apply();
        else
            prefs.edit().remove(getString(2131887653)).apply();
        sendRecharge();
    }

    /**
     * Each call, whether first or retry, shows a new progress dialog the user cannot dismiss and
     * builds a new request.
     */
    private void sendRecharge() {
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        final androidx.appcompat.app.AlertDialog progress = new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(false)
                .show();
        if (progress.getWindow() != null)
            progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Uses HTTPS unless the userPrefs setting is turned off, in which case the address goes
        // through NetworkErrorMessage.toHttp.
        String url = userPrefs.getBoolean(getString(2131887751), true) ?
                "https://mobile-recharge.example/wspds/recargar" :
                NetworkErrorMessage.toHttp("https://mobile-recharge.example/wspds/recargar");

        pendingRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, url, response -> {
            Log.d("JSONSTR", response);
            pendingRequest = null;
            // status stays 500 unless parsing gets through the code, the message and, for 200, the
            // balance, so a malformed body is treated as a failure.
            int status = 500;
            String message = "";
            String newBalance = "0";

            try {
                JSONObject jsonObject = new JSONObject(response);
                int parsedStatus = jsonObject.getInt(getString(2131887721));
                message = jsonObject.getString(getString(2131887572));
                if (parsedStatus == 200)
                    newBalance = jsonObject.getString(getString(2131887433));
                status = parsedStatus;
            } catch (JSONException e) {
                e.printStackTrace();
                // A message already read from the body is kept; otherwise a parse-error text is
                // built.
                if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
            }

            // The dialog may already be closed, so it is dismissed only while showing.
            if (progress.isShowing()) progress.dismiss();

            if (status == 200) {
                // The server's new balance replaces the stored one and is reparsed, so later
                // amount checks use it.
                prefs.edit().putString(getString(2131887631), newBalance).apply();
                balance = AppUtils.parseAmount(prefs.getString(getString(2131887631), getString(2131886080)));
                AppUtils.buildConfirmDialogWithMessage(activity, 2131887935, message)
                        .setPositiveButton(2131886192, this::onSuccessOk)
                        .show();
                // Refreshes the host title and clears busy; the OK button then resets the form
                // through the clear button.
                stopLoading();
            } else {
                // On a server-side failure, OK only clears busy and keeps the inputs for another
                // try.
                AppUtils.buildConfirmDialogWithMessage(activity, 2131886231, message)
                        .setPositiveButton(2131886192, this::onErrorDismiss)
                        .show();
            }
        }, volleyError -> showRequestError(progress, volleyError)) {
            // Form parameters sent with the recharge request
            @Override
            protected Map<String, String> getParams() {
                // Sends the app and key identifiers, the package name and several stored prefs
                // values (two of them read under keys other than the ones sent), then the service
                // id and the phone.
                Map<String, String> map = new HashMap<>();
                map.put(HidrolagoFragment.this.getString(2131887781), AppUtils.getAppIdentifier());
                map.put(HidrolagoFragment.this.getString(2131887780), AppUtils.getKeyString());
                map.put(HidrolagoFragment.this.getString(2131887618), activity.getPackageName());
                map.put(HidrolagoFragment.this.getString(2131887745), prefs.getString(HidrolagoFragment.this.getString(2131887745), ""));
                map.put(HidrolagoFragment.this.getString(2131887461), prefs.getString(HidrolagoFragment.this.getString(2131887637), ""));
                map.put(HidrolagoFragment.this.getString(2131887485), prefs.getString(HidrolagoFragment.this.getString(2131887641), ""));
                map.put(HidrolagoFragment.this.getString(2131887459), prefs.getString(HidrolagoFragment.this.getString(2131887459), ""));
                map.put(HidrolagoFragment.this.getString(2131887728), pdsId);
                map.put(HidrolagoFragment.this.getString(2131887607), fieldValues[0]);
                // The fee-inclusive total is sent rather than the typed amount.
                map.put(HidrolagoFragment.this.getString(2131887584), Double.toString(total));
                // Device make, brand and model are upper-cased with the default locale, followed
                // by the OS release.
                map.put(HidrolagoFragment.this.getString(2131887521), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                map.put(HidrolagoFragment.this.getString(2131887570), Build.BRAND.toUpperCase(Locale.getDefault()));
                map.put(HidrolagoFragment.this.getString(2131887581), Build.MODEL.toUpperCase(Locale.getDefault()));
                map.put(HidrolagoFragment.this.getString(2131887382), Build.VERSION.RELEASE);
                return map;
            }
        };

        // A 60-second timeout with zero automatic retries means Volley makes a single attempt;
        // retrying is left to the error dialog.
        pendingRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 0, 1f));
        if (requestQueue == null) {
            // The queue uses a 1 MiB disk cache in the app cache directory; it is started once and
            // reused by later sends.
            com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(activity.getCacheDir(), 1024 * 1024);
            com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
            requestQueue = new com.android.volley.RequestQueue(cache, network);
            requestQueue.start();
        }

        requestQueue.add(pendingRequest);
    }

    /**
     * Reuses the clear handler to reset the form after a success.
     */
    private void onSuccessOk(DialogInterface d, int id) {
        clearButton.performClick();
    }

    private void onErrorDismiss(DialogInterface d, int id) {
        busy = false;
    }

    /**
     * On a network or HTTP error the progress dialog is closed first. Cancel clears busy, and
     * Retry sends a new request while busy stays set.
     */
    private void showRequestError(final androidx.appcompat.app.AlertDialog progressDialog, com.android.volley.VolleyError volleyError) {
        if (progressDialog.isShowing()) progressDialog.dismiss();
        AppUtils.buildConfirmDialogWithMessage(activity, 2131886231,
                        new NetworkErrorMessage(volleyError).toString())
                .setNegativeButton(2131886579, this::onResultDismiss)
                .setPositiveButton(2131887926, this::onRetry)
                .show();
    }

    private void onResultDismiss(DialogInterface d, int id) {
        busy = false;
    }

    private void onRetry(DialogInterface d, int id) {
        sendRecharge();
    }

    /**
     * Runs only after a successful payment.
     */
    private void stopLoading() {
        if (listener != null) listener.refreshBalanceTitle();
        busy = false;
    }

}
