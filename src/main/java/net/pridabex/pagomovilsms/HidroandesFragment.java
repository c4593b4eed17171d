/*
 * A payment form that validates a destination number and an amount as they are typed, shows the
 * fee-inclusive total against a stored balance, and sends the payment as a Volley POST once the
 * user confirms. onCreate reads the fragment arguments and preferences that onCreateView and the
 * text watchers rely on, so it must run first. The watchers write into the inputs and valid
 * arrays, and updateSubmitEnabled reads them to enable the button. Submitting goes from
 * onSubmitClick to the confirm dialog, then saveRememberedNumber, then showRechargeRequest, and
 * ends in handleRechargeResponse or showRequestError. The isDialogOpen flag stops a second confirm
 * dialog until one of the dialog paths clears it.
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

/**
 * Suppresses the lint warning for inflating the progress layout with a null root in
 * showRechargeRequest.
 */
@SuppressLint("InflateParams")
public class HidroandesFragment extends Fragment {

    /**
     * Created as a field initializer; openContactPicker uses it to start the picker and get
     * onContactResult back.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    /**
     * inputs[0] holds the trimmed destination number and inputs[1] the amount formatted to two
     * decimals; valid[i] is the flag for the same slot. Both arrays are reset together in onCreate
     * and resetForm.
     */
    private final String[] inputs = new String[2];
    private final boolean[] valid = new boolean[2];
    private AmountRange range;
    private androidx.fragment.app.FragmentActivity hostActivity;
    private PagoCallback listener;
    private SharedPreferences prefs;
    private SharedPreferences settingsPrefs;
    private TextInputLayout amountLayout;
    private TextInputEditText destinationNumberInput, montoInput;
    private TextView conv, see;
    private Button btnRecargar;
    private ShapeableImageView clearText;
    private String productId, msgFromServer;
    /**
     * totalToPay is base with the fee rate applied, and it is what gets sent. balance is parsed
     * from preferences and re-read after each successful payment.
     */
    private double totalToPay, balance;
    /**
     * Set when the confirm dialog opens. Cleared by the cancel and error handlers,
     * notifyListenerDone and resetForm; a retry keeps it set.
     */
    private boolean contacts, isDialogOpen = false;
    /**
     * Kept so onDetach can cancel an in-flight request; handleRechargeResponse sets it back to
     * null.
     */
    private com.android.volley.toolbox.StringRequest pendingRequest = null;
    /**
     * The parsed amount before the fee; it is 0.0 whenever the amount text fails validation.
     */
    private double base = 0.0;

    @Override
    public void onDetach() {
        // The listener is dropped and the request cancelled so Volley does not deliver a response
        // to a fragment that is no longer attached.
        super.onDetach();
        listener = null;
        if (pendingRequest != null) pendingRequest.cancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PagoCallback; otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof PagoCallback) {
            listener = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(2131886777, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        setHasOptionsMenu(true);
        // Filled with "" and false so the isEmpty checks in the watchers and editor handler never
        // see null.
        Arrays.fill(inputs, "");
        Arrays.fill(valid, false);
        if (getArguments() != null) {
            productId = getArguments().getString(getString(2131887728));
            contacts = getArguments().getBoolean(getString(2131887585));
            msgFromServer = getArguments().getString(getString(2131887572));
            // Four doubles from the arguments build the range; this class reads only getLowerBound
            // and getRate.
            range = new AmountRange(
                    getArguments().getDouble(getString(2131887580)),
                    getArguments().getDouble(getString(2131887596)),
                    getArguments().getDouble(getString(2131887571)),
                    getArguments().getDouble(getString(2131887475))
            );
        }
        prefs = hostActivity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        settingsPrefs = hostActivity.getSharedPreferences(getString(2131888067), Context.MODE_PRIVATE);
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(2131887459), getString(2131886238)));
        // Stored balance string, parsed with a fallback default, used by every amount check.
        balance = AppUtils.parseAmount(prefs.getString(getString(2131887631), getString(2131886080)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131493049, container, false);
        // The server message from the arguments is shown each time the view is created, if it is
        // not empty.
        if (!msgFromServer.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(hostActivity, 2131886256, msgFromServer).setPositiveButton(2131886192, null).show();
        }
        TextInputLayout amountField = view.findViewById(2131297033);
        destinationNumberInput = view.findViewById(2131296969);
        amountLayout = view.findViewById(2131297028);
        montoInput = view.findViewById(2131296964);
        conv = view.findViewById(2131297132);
        see = view.findViewById(2131297111);
        btnRecargar = view.findViewById(2131296358);
        clearText = view.findViewById(2131296657);
        see.setOnClickListener(this::onContactPickerClick);
        // Each edit of the number re-validates it with the rule chosen by productId and refreshes
        // the submit button.
        destinationNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                inputs[0] = s.toString().trim();
                valid[0] = AppUtils.validateField(productId, inputs[0]);
                clearText.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        destinationNumberInput.setOnEditorActionListener(this::onNumberEditorAction);
        destinationNumberInput.setOnLongClickListener(this::onNumberLongClick);
        amountField.setEndIconOnClickListener(this::openContactPicker);
        montoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Commas are turned into dots so that "12,5" parses as 12.5.
                String raw = s.toString().trim().replace(",", ".");
                // A lone "." is rewritten to "0." and the cursor is put after the dot; setText
                // fires this watcher again with "0.", which parses to 0.0.
                if (!raw.isEmpty() && raw.startsWith(".") && raw.length() == 1) {
                    montoInput.setText("0.");
                    montoInput.setSelection(2);
                    raw = "0.";
                }
                // Text that fails validation gives base 0.0, which hides the fee text and leaves
                // the amount invalid.
                base = AppUtils.validateField(getString(2131887499), raw)
                        ? Double.parseDouble(raw) : 0.0;
                inputs[1] = AppUtils.formatTwoDecimals(base);
                // Must run before valid[1] is set, because that check reads the totalToPay
                // computed here.
                recalculateAmount();
                // Example: lower bound 10, rate 0.03 and base 100 give a total of 103, so the
                // amount is valid only if balance is at least 103.
                valid[1] = base >= range.getLowerBound() && totalToPay <= balance;
                clearText.setVisibility(View.VISIBLE);
                if (base > 0) {
                    amountLayout.setHint(getString(2131887159, AppUtils.formatDecimalFr(base, 2, true)));
                } else {
                    amountLayout.setHint(2131887158);
                }
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        montoInput.setOnLongClickListener(HidroandesFragment::onAmountLongClick);
        conv.setOnClickListener(this::onFeeInfoClick);
        btnRecargar.setOnClickListener(this::onSubmitClick);
        clearText.setOnClickListener(this::resetForm);
        // Pre-fills the remembered number; this fires the watcher, which shows clearText, so the
        // button is hidden again just before returning.
        destinationNumberInput.setText(prefs.getString(getString(2131887648), ""));
        if (inputs[0].isEmpty()) {
            destinationNumberInput.requestFocus();
        }
        clearText.setVisibility(View.GONE);
        return view;
    }

    private void onFeeInfoClick(View v) {
        // The breakdown dialog only opens for a valid amount. It shows the rate as a percentage
        // (0.03 becomes 3.00) and the fee as totalToPay minus base.
        if (valid[1]) {
            String feeInfo = getString(2131887835,
                    AppUtils.formatDecimalFr(base, 2, true),
                    AppUtils.formatDecimalFr(range.getRate() * 100, 2, true),
                    AppUtils.formatDecimalFr(totalToPay - base, 2, true),
                    AppUtils.formatDecimalFr(totalToPay, 2, true));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, 2131886790,
                    feeInfo).setPositiveButton(2131886192, null).show();
        }
    }

    private void onSubmitClick(View v) {
        // Ignores repeated taps while a confirm, result or retry dialog is still pending.
        if (isDialogOpen) return;
        isDialogOpen = true;
        String msg = getString(2131887831, getString(2131886612),
                AppUtils.formatPhoneNumber(inputs[0]),
                AppUtils.formatParsedAmountFr(inputs[1], 2, true));
        AppUtils.buildConfirmDialogWithMessage(hostActivity, 2131886680, msg)
                .setNegativeButton(2131886579, (d, w) -> onDialogCancel(d, w))
                .setPositiveButton(2131888023, (d, w) -> saveRememberedNumber(d, w))
                .show();
    }

    private void onDialogCancel(DialogInterface d, int w) {
        isDialogOpen = false;
    }

    private void saveRememberedNumber(DialogInterface d, int w) {
        // The save preference defaults to true: the number is stored for pre-filling next time, or
        // removed if saving is off. The request is sent after that.
        if (prefs.getBoolean(getString(2131887646), true)) {
            prefs.edit().putString(getString(2131887648), inputs[0]).apply();
        } else {
            prefs.edit().remove(getString(2131887648)).apply();
        }
        showRechargeRequest();
    }

    private boolean onNumberLongClick(View v) {
        // Offers to clear the number only when the current input passes that validation key;
        // returning true consumes the long press.
        if (AppUtils.validateField(getString(2131887600), inputs[0])) {
            showClearConfirm();
        }
        return true;
    }

    private boolean onNumberEditorAction(TextView v, int actionId, KeyEvent event) {
        // On Next, focus moves to the amount if it is empty; otherwise the keyboard is hidden.
        // Returning true stops the default IME handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (inputs[1].isEmpty()) {
                montoInput.requestFocus();
            } else {
                AppUtils.hideKeyboard(hostActivity);
            }
        }
        return true;
    }

    /**
     * Consumes the long press on the amount field without doing anything.
     */
    private static boolean onAmountLongClick(View v) {
        return true;
    }

    private void resetFormAfterSuccess(DialogInterface d, int w) {
        // Reuses the clear button's handler, resetForm, to empty the form after a successful
        // payment.
        clearText.performClick();
    }

    private void dismissErrorDialog(DialogInterface d, int w) {
        isDialogOpen = false;
    }

    private void dismissRequestError(DialogInterface d, int w) {
        isDialogOpen = false;
    }

    private void retryRecharge(DialogInterface d, int w) {
        // Sends again with the current field values; isDialogOpen stays set during the retry.
        showRechargeRequest();
    }

    private void onContactResult(androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // Setting the text fires the number watcher, so the picked number is validated at
            // once. An amount equal to that default string is cleared so focus moves to the amount
            // field.
            destinationNumberInput.setText(result.getData().getStringExtra(getString(2131887607)));
            if (inputs[1].equals(getString(2131886107))) inputs[1] = "";
            if (inputs[1].isEmpty()) montoInput.requestFocus();
        }
    }

    private void openContactPicker(View v) {
        // The picker gets the product id and the contacts flag from the arguments.
        Intent intent = new Intent(hostActivity, PdsFrecuentesActivity.class);
        intent.putExtra(getString(2131887728), productId);
        intent.putExtra(getString(2131887585), contacts);
        launcher.launch(intent, this::onContactResult);
    }

    private void recalculateAmount() {
        // Example: base 50 and rate 0.03 give 51.5 before AppUtils.roundUpDecimals is applied to
        // two places.
        totalToPay = AppUtils.roundUpDecimals(base * (1 + range.getRate()), 2);
        see.setVisibility(View.GONE);
        if (base >= range.getLowerBound()) {
            if (totalToPay <= balance) {
                conv.setText(androidx.core.text.HtmlCompat.fromHtml(
                        getString(2131887982,
                                AppUtils.formatDecimalFr(totalToPay, 2, true)), 0));
            } else {
                String missingStr;
                // Suggested top-up: the stored minimum (default 10) when the shortfall is smaller,
                // otherwise the shortfall rounded up. Example: total 103 and balance 95.5 give
                // 7.5, so 10 is shown; balance 80.4 gives 22.6, so 23 is shown.
                if ((totalToPay - balance) < prefs.getInt(getString(2131887684), 10)) {
                    missingStr = AppUtils.formatDecimalFr(prefs.getInt(getString(2131887684), 10), 2, true);
                } else {
                    missingStr = AppUtils.formatDecimalFr(Math.ceil(totalToPay - balance), 2, true);
                }
                conv.setText(androidx.core.text.HtmlCompat.fromHtml(getString(2131887176, missingStr), HtmlCompat.FROM_HTML_MODE_LEGACY));
                // The see link is only visible when the balance is short.
                see.setVisibility(View.VISIBLE);
            }
            conv.setVisibility(View.VISIBLE);
        } else if (base > 0) {
            conv.setText(androidx.core.text.HtmlCompat.fromHtml(
                    getString(2131887174,
                            AppUtils.formatDecimalFr(range.getLowerBound(), 2, true)), 0));
            conv.setVisibility(View.VISIBLE);
        } else {
            conv.setVisibility(View.GONE);
        }
    }

    private void showRechargeRequest() {
        View dialogView = getLayoutInflater().inflate(R.layout.layout_progress, null);
        // The progress dialog cannot be cancelled, which blocks further input until a callback
        // dismisses it.
        final androidx.appcompat.app.AlertDialog pd = new androidx.appcompat.app.AlertDialog.Builder(hostActivity)
                .setView(dialogView).setCancelable(false).show();
        if (pd.getWindow() != null) {
            pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The HTTPS setting defaults to true; when it is off, the URL is passed through
        // NetworkErrorMessage.toHttp.
        String recargarUrl = settingsPrefs.getBoolean(getString(2131887751), true)
                ? "https://recargas.example/wspds/recargar"
                : NetworkErrorMessage.toHttp("https://recargas.example/wspds/recargar");
        pendingRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, recargarUrl,
                response -> handleRechargeResponse(pd, response),
                error -> showRequestError(pd, error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(HidroandesFragment.this.getString(2131887781), AppUtils.getAppIdentifier());
                params.put(HidroandesFragment.this.getString(2131887780), AppUtils.getKeyString());
                params.put(HidroandesFragment.this.getString(2131887618), hostActivity.getPackageName());
                params.put(HidroandesFragment.this.getString(2131887745), prefs.getString(HidroandesFragment.this.getString(2131887745), ""));
                params.put(HidroandesFragment.this.getString(2131887461), prefs.getString(HidroandesFragment.this.getString(2131887637), ""));
                params.put(HidroandesFragment.this.getString(2131887485), prefs.getString(HidroandesFragment.this.getString(2131887641), ""));
                params.put(HidroandesFragment.this.getString(2131887459), prefs.getString(HidroandesFragment.this.getString(2131887459), ""));
                params.put(HidroandesFragment.this.getString(2131887728), productId);
                params.put(HidroandesFragment.this.getString(2131887607), inputs[0]);
                // The fee-inclusive total is sent, not base.
                params.put(HidroandesFragment.this.getString(2131887584), Double.toString(totalToPay));
                params.put(HidroandesFragment.this.getString(2131887521), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(HidroandesFragment.this.getString(2131887570), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(HidroandesFragment.this.getString(2131887581), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(HidroandesFragment.this.getString(2131887382), Build.VERSION.RELEASE);
                return params;
            }
        };
        // 60-second timeout with zero retries, so a payment is never resent automatically.
        pendingRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60 * 1000, 0, 1.0f));
        // A new queue with a 1 MB disk cache is built for each request, and the finished listener
        // stops it once that request completes.
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(hostActivity.getCacheDir(), 1024 * 1024);
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
        com.android.volley.RequestQueue mRequestQueue = new com.android.volley.RequestQueue(cache, network);
        mRequestQueue.addRequestFinishedListener(request -> mRequestQueue.stop());
        mRequestQueue.start();
        mRequestQueue.add(pendingRequest);
    }

    /**
     * The code, message and, on 200, the new balance token are read from the JSON. A parse failure
     * forces code 500 and uses a ParseError message unless a message was already read.
     */
    private void handleRechargeResponse(androidx.appcompat.app.AlertDialog pd, String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        String msg = "";
        String token = "0";
        int code = 500;
        try {
            JSONObject jsonObj = new JSONObject(response);
            code = jsonObj.getInt(getString(2131887721));
            msg = jsonObj.getString(getString(2131887572));
            if (code == 200) token = jsonObj.getString(getString(2131887433));
        } catch (JSONException e) {
            e.printStackTrace();
            code = 500;
            if (msg.isEmpty()) msg = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }
        // The progress dialog is dismissed before either result dialog is shown.
        if (pd.isShowing()) pd.dismiss();
        if (code == 200) {
            // Stores the returned balance and re-parses it, so later amount checks use the updated
            // figure.
            prefs.edit().putString(getString(2131887631), token).apply();
            balance = AppUtils.parseAmount(
                    prefs.getString(getString(2131887631), getString(2131886080)));
            AppUtils.buildConfirmDialogWithMessage(
                            hostActivity, 2131887935, msg)
                    .setPositiveButton(2131886192, (d, w) -> resetFormAfterSuccess(d, w))
                    .show();
            // Refreshes the host's balance title and clears isDialogOpen.
            notifyListenerDone();
        } else {
            // On failure the form is kept as it is; pressing the dialog button only clears
            // isDialogOpen.
            AppUtils.buildConfirmDialogWithMessage(
                            hostActivity, 2131886231, msg)
                    .setPositiveButton(2131886192, (d, w) -> dismissErrorDialog(d, w))
                    .show();
        }
    }

    private void showRequestError(androidx.appcompat.app.AlertDialog pd, com.android.volley.VolleyError error) {
        if (pd.isShowing()) pd.dismiss();
        // Network errors offer cancel, which clears the flag, or retry, which sends the same form
        // again.
        AppUtils.buildConfirmDialogWithMessage(hostActivity, 2131886231,
                new NetworkErrorMessage(error).toString())
                .setNegativeButton(2131886579, (d, w) -> dismissRequestError(d, w))
                .setPositiveButton(2131887926, (d, w) -> retryRecharge(d, w))
                .show();
    }

    private void updateSubmitEnabled() {
        // The button is enabled only when both the number and the amount are valid.
        boolean formValid = valid[0] && valid[1];
        btnRecargar.setEnabled(formValid);
    }

    private void showClearConfirm() {
        AppUtils.buildConfirmDialog(hostActivity, 2131886680, 2131886655)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131888024, (d, w) -> clearSavedNumber(d, w))
                .show();
    }

    private void clearSavedNumber(DialogInterface d, int w) {
        // Removing the saved number and emptying the field fires the watcher, which sets valid[0]
        // to false.
        prefs.edit().remove(getString(2131887648)).apply();
        destinationNumberInput.setText("");
        destinationNumberInput.requestFocus();
        updateSubmitEnabled();
    }

    private void onContactPickerClick(View v) {
        if (listener != null) listener.onToggle(true);
    }

    private void notifyListenerDone() {
        if (listener != null) listener.refreshBalanceTitle();
        isDialogOpen = false;
    }

    private void resetForm(View v) {
        // The arrays are reset first; the setText calls then fire the watchers, which refill
        // inputs[0] from the remembered number before the focus check at the end.
        Arrays.fill(inputs, "");
        Arrays.fill(valid, false);
        destinationNumberInput.setText(prefs.getString(getString(2131887648), ""));
        montoInput.setText("");
        conv.setVisibility(View.GONE);
        see.setVisibility(View.GONE);
        updateSubmitEnabled();
        isDialogOpen = false;
        clearText.setVisibility(View.GONE);
        if (inputs[0].isEmpty()) destinationNumberInput.requestFocus();
    }
}
