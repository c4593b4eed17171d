/*
 * Lets the user recharge a phone number with a fee-inclusive amount, or send a request by SMS or
 * email, checking entries against limits and a stored balance. Typing updates the shared inputs
 * and validity arrays; updateAmounts derives the total and its messages, and updateSubmitEnabled
 * gates the submit button. Submitting shows a confirm dialog, then startRechargeRequest posts the
 * form through a lazily built Volley queue, and handleRechargeResponse stores the returned
 * balance. The pending flag blocks a second submit while a dialog or request is open, and is
 * cleared on every cancel, error or completion path. The two icon dialogs fill lastEntry, which
 * sendSms and openSupportEmail read.
 */
package net.pridabex.pagomovilsms;

import app.host.PagoCallback;

import com.android.volley.Request;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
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
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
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

@SuppressLint("InflateParams")
public class InterFragment extends Fragment {

    /**
     * Host activity callback, set in onAttach and cleared in onDetach, so it is null whenever the
     * fragment is detached.
     */
    private PagoCallback listener;
    /**
     * Index 0 holds the trimmed phone text; index 1 holds the amount as formatted by
     * AppUtils.formatTwoDecimals, or an empty string before any amount is typed or after a clear.
     */
    private final String[] inputs = new String[2];
    /**
     * Parallel to inputs: index 0 is whether the phone matched validationPattern, index 1 whether
     * the amount is within limits and the balance. The submit button is enabled only when both are
     * true.
     */
    private final boolean[] validity = new boolean[2];
    private double amount = 0.0;
    /**
     * Amount plus the rate fee, recomputed by updateAmounts on every amount edit; this, not
     * amount, is what the request sends and what is compared with availableBalance.
     */
    private double totalAmount;
    /**
     * Parsed from the balance string in prefs, and refreshed from the balance the server returns
     * after a successful recharge.
     */
    private double availableBalance;
    /**
     * Set while a confirm dialog, request or SMS flow is in progress, so repeated taps on submit
     * open no second dialog. sendSms also reads it to choose the message body.
     */
    private boolean pending = false;
    private SharedPreferences prefs;
    private SharedPreferences configPrefs;
    private FragmentActivity activity;
    private String validationPattern;
    private String serverMessage;
    private boolean fromFavorites;
    private AmountRange limits;
    private String requestType;
    private String smsNumber;
    /**
     * Created as a field initializer so registration with this fragment happens while the fragment
     * is being constructed, before it is started.
     */
    protected final ActivityLauncher resultLauncher = ActivityLauncher.register(this);
    private StringRequest request = null;
    private TextInputEditText phoneInput;
    private TextInputEditText amountInput;
    private TextInputLayout amountLayout;
    private TextView resultText;
    private TextView infoText;
    private ShapeableImageView clearButton;
    private Button submitButton;
    /**
     * Text shared between the two icon dialogs and the SMS and email flows; it holds whatever was
     * last typed or preloaded in the dialog that was opened most recently.
     */
    private String lastEntry;
    private RequestQueue requestQueue;
    /**
     * Only the delivery receiver is kept here, so that it can be unregistered in onDestroy or
     * before a new SMS registers a replacement.
     */
    private BroadcastReceiver deliveredReceiver;

    @Override
    public void onDestroy() {
        // Cancelling first keeps a late response from reaching handleRechargeResponse after the
        // view is gone; the queue is then stopped and dropped, so a later startRechargeRequest
        // builds a new one.
        if (request != null) request.cancel();
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        releaseDeliveredReceiver();
        super.onDestroy();
    }

    private void releaseDeliveredReceiver() {
        // The null check plus reset makes this safe to call twice, for example from sendSms and
        // then from onDestroy.
        if (deliveredReceiver != null) {
            activity.unregisterReceiver(deliveredReceiver);
            deliveredReceiver = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PagoCallback; any other host fails at attach time with a message
        // built from a string resource and the host's description.
        if (!(context instanceof PagoCallback)) {
            throw new RuntimeException(getString(2131886777, context.toString()));
        }
        listener = (PagoCallback) context;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        activity = getActivity();
        setHasOptionsMenu(true);
        // Starting both arrays as empty and invalid keeps the submit button disabled until both
        // watchers have accepted input.
        Arrays.fill(inputs, "");
        Arrays.fill(validity, false);
        // serverMessage, requestType, validationPattern and limits are later read without null
        // checks, so the fragment expects to be created with this arguments bundle.
        if (getArguments() != null) {
            validationPattern = getArguments().getString(getString(2131887728));
            fromFavorites = getArguments().getBoolean(getString(2131887585));
            serverMessage = getArguments().getString(getString(2131887572));
            requestType = getArguments().getString(getString(2131887582));
            // Only getLowerBound and getRate of this range are read in this class.
            limits = new AmountRange(getArguments().getDouble(getString(2131887580)),
                    getArguments().getDouble(getString(2131887596)),
                    getArguments().getDouble(getString(2131887571)),
                    getArguments().getDouble(getString(2131887475)));
        }
        prefs = activity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        configPrefs = activity.getSharedPreferences(getString(2131888067), Context.MODE_PRIVATE);
        // Tags crash reports with the stored user id, falling back to a string resource when none
        // is saved.
        FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(2131887459), getString(2131886238)));
        availableBalance = AppUtils.parseAmount(prefs.getString(getString(2131887631), getString(2131886080)));
        // One resource value serves as the SMS destination in sendSms and is formatted into the
        // mail URI in openSupportEmail.
        smsNumber = getString(2131887017);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewContainer, Bundle viewModel) {
        View rootView = inflater.inflate(2131493058, viewContainer, false);
        // A non-empty message from the arguments is shown once, each time the view is created.
        if (!serverMessage.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(activity, 2131886256, serverMessage)
                    .setPositiveButton(2131886192, null).show();
        }
        TextInputEditText.OnEditorActionListener editorListener;
        TextInputLayout phoneLayout = rootView.findViewById(R.id.phoneNumberInputLayout);
        phoneInput = rootView.findViewById(R.id.phoneNumberInputEditText);
        amountLayout = rootView.findViewById(R.id.amountInputLayout);
        amountInput = rootView.findViewById(R.id.amountInputEditText);
        resultText = rootView.findViewById(R.id.amountResultTextView);
        infoText = rootView.findViewById(R.id.amountInfoTextView);
        submitButton = rootView.findViewById(R.id.recargButton);
        clearButton = rootView.findViewById(R.id.clearFormButton);
        // The info text appears only when the balance is too low, and tapping it asks the host to
        // switch view through onToggle(true).
        infoText.setOnClickListener(v -> {
            if (listener != null) {
                listener.onToggle(true);
            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each edit revalidates the phone against validationPattern and shows the clear
                // button; submit availability is recomputed from both validity flags.
                inputs[0] = charSequence.toString().trim();
                validity[0] = AppUtils.validateField(validationPattern, inputs[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
        });
        // On the Next action focus moves to the amount field only if no amount is stored yet;
        // otherwise the keyboard is closed. Returning true consumes every editor action, including
        // ones other than Next.
        editorListener = (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (inputs[1].isEmpty()) {
                    amountInput.requestFocus();
                } else {
                    AppUtils.hideKeyboard(activity);
                }
            }
            return true;
        };
        phoneInput.setOnEditorActionListener(editorListener);
        phoneInput.setOnLongClickListener(v -> {
            // The delete offer appears only when the current text matches the pattern in that
            // resource; confirming removes the saved number from prefs and empties the field,
            // which reruns the phone watcher.
            if (AppUtils.validateField(getString(2131887600), inputs[0])) {
                AppUtils.buildConfirmDialog(activity, 2131886680, 2131886655)
                        .setNegativeButton(2131886579, null)
                        .setPositiveButton(2131888024, (dialog, which) -> {
                            prefs.edit().remove(getString(2131887657)).apply();
                            phoneInput.setText("");
                            phoneInput.requestFocus();
                            updateSubmitEnabled();
                        }).show();
            }
            return true;
        });
        // Opens the favourites screen with the same pattern and flag; a number picked there is
        // written into the phone field, which triggers validation through its watcher.
        phoneLayout.setEndIconOnClickListener(v -> {
            Intent intent = new Intent(activity, PdsFrecuentesActivity.class);
            intent.putExtra(getString(2131887728), validationPattern);
            intent.putExtra(getString(2131887585), fromFavorites);
            resultLauncher.launch(intent, result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() != null) {
                        phoneInput.setText(result.getData().getStringExtra(getString(2131887607)));
                        // An amount text equal to that resource string is treated as no amount, so
                        // the emptiness check below moves focus to the amount field.
                        if (inputs[1].equals(getString(2131886107))) {
                            inputs[1] = "";
                        }
                        if (inputs[1].isEmpty()) {
                            amountInput.requestFocus();
                        }
                    }
                }
            });
        });
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Commas are turned into dots so either decimal separator parses, for example
                // "12,5" becomes "12.5".
                String amountText = charSequence.toString().trim().replace(",", ".");
                // A lone "." is rewritten to "0." with the caret at index 2. The setText call
                // reruns this watcher with "0.", which no longer matches the single-dot case, so
                // it does not loop.
                if (!amountText.isEmpty() && amountText.startsWith(".") && amountText.length() == 1) {
                    amountInput.setText("0.");
                    amountInput.setSelection(amountText.length() + 1);
                    amountText = "0.";
                }
                // Text that fails the amount pattern counts as zero rather than throwing from
                // Double.parseDouble.
                amount = AppUtils.validateField(getString(2131887499), amountText) ? Double.parseDouble(amountText) : 0;
                inputs[1] = AppUtils.formatTwoDecimals(amount);
                // updateAmounts must run before the validity check because it refreshes
                // totalAmount. Example: with a lower bound of 10, amount 100, a total of 105 and a
                // balance of 200, validity[1] becomes true; with a balance of 100 it becomes
                // false.
                updateAmounts();
                validity[1] = amount >= limits.getLowerBound() && totalAmount <= availableBalance;
                clearButton.setVisibility(View.VISIBLE);
                // The hint shows the formatted amount once it is positive and falls back to the
                // plain label at zero.
                if (amount > 0)
                    amountLayout.setHint(getString(2131887163, AppUtils.formatDecimalFr(amount, 2, true)));
                else
                    amountLayout.setHint(2131887162);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
        });
        // Returning true from the long click consumes the event, so the field's default long-press
        // action does not run.
        amountInput.setOnLongClickListener(view -> true);
        resultText.setOnClickListener(view -> {
            // The breakdown dialog opens only for a valid amount and lists the amount, the rate as
            // a percentage (0.05 shows as 5), the fee as total minus amount, and the total.
            if (validity[1])
                AppUtils.buildConfirmDialogWithMessage(activity, 2131886790,
                        getString(2131887835,
                                AppUtils.formatDecimalFr(amount, 2, true),
                                AppUtils.formatDecimalFr(limits.getRate() * 100, 2, true),
                                AppUtils.formatDecimalFr(totalAmount - amount, 2, true),
                                AppUtils.formatDecimalFr(totalAmount, 2, true))).setPositiveButton(2131886192,
                        null).show();
        });
        submitButton.setOnClickListener(view -> {
            // The pending flag is raised before the dialog is shown and lowered by Cancel, so a
            // double tap cannot stack two confirmations or two requests.
            if (!pending) {
                pending = true;
                AppUtils.buildConfirmDialogWithMessage(activity, 2131886680,
                        getString(2131887832,
                                getString(2131886618),
                                AppUtils.formatPhoneNumber(inputs[0]),
                                AppUtils.formatParsedAmountFr(inputs[1], 2, true)
                        )).setNegativeButton(2131886579,
                        (dialog, which) -> pending = false)
                        .setPositiveButton(2131888023, (dialog, which) -> {
                            // The number is remembered only when that preference is on (true by
                            // default); otherwise any saved number is removed. pending stays true
                            // until the response or error handler resets it.
                            if (prefs.getBoolean(getString(2131887646), true))
                                prefs.edit().putString(getString(2131887657), inputs[0]).apply();
                            else
                                prefs.edit().remove(getString(2131887657)).apply();
                            startRechargeRequest();
                        }).show();
            }
        });
        clearButton.setOnClickListener(view -> {
            // The arrays are reset before the fields are rewritten; the setText calls rerun both
            // watchers, which refill inputs and validity from the restored saved number and the
            // emptied amount.
            Arrays.fill(inputs, "");
            Arrays.fill(validity, false);
            phoneInput.setText(prefs.getString(getString(2131887657), ""));
            amountInput.setText("");
            resultText.setVisibility(View.GONE);
            infoText.setVisibility(View.GONE);
            updateSubmitEnabled();
            pending = false;
            // Hidden only after the setText calls, because the watchers make the clear button
            // visible again.
            clearButton.setVisibility(View.GONE);
            // inputs[0] already holds the restored saved number here, so focus goes to the phone
            // field only when nothing was saved.
            if(inputs[0].isEmpty())
                phoneInput.requestFocus();
        });
        rootView.findViewById(R.id.pn_ico).setOnClickListener(v -> showPhoneDialog());
        rootView.findViewById(R.id.am_ico).setOnClickListener(v -> showAmountDialog());
        // Prefilling the saved number runs the phone watcher, which validates it and shows the
        // clear button; the button is hidden again below.
        phoneInput.setText(prefs.getString(getString(2131887657), ""));
        if(inputs[0].isEmpty()) {
            phoneInput.requestFocus();
        }
        clearButton.setVisibility(View.GONE);
        return rootView;
    }

    /**
     * Builds a non-cancelable dialog whose positive button stays disabled until the typed number
     * matches validationPattern. On confirm it saves or removes the remembered number, then either
     * offers an email draft or an SMS, depending on whether requestType equals that resource
     * string.
     */
    private void showAmountDialog() {
        View rootView = getLayoutInflater().inflate(2131493180, null);
        TextInputLayout amLayout = rootView.findViewById(R.id.dialogAmountInputLayout);
        TextInputEditText acEditText = rootView.findViewById(R.id.dialogAmountInputEditText);
        // Preloads lastEntry with the saved number; the setText call at the end of this method
        // reruns the watcher, so a valid saved number enables the confirm button at once.
        lastEntry = prefs.getString(getString(2131887657), "");
        // A one-element array lets the lambdas below write the flag, since captured locals must be
        // effectively final.
        boolean[] ok = {false};
        Button confirmButton = new AlertDialog.Builder(activity)
                .setView(rootView)
                .setCancelable(false)
                .setTitle(2131886684)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131886685, (dialog, which) -> {
                    if (prefs.getBoolean(getString(2131887646), true))
                        prefs.edit().putString(getString(2131887657), lastEntry).apply();
                    else
                        prefs.edit().remove(getString(2131887657)).apply();
                    AppUtils.hideKeyboard(activity);
                    // On this branch pending is not raised, so sendSms picks the second body
                    // unless pending was already set by another flow.
                    if(requestType.contentEquals(getString(2131887569))) {
                        AppUtils.buildConfirmDialogWithMessage(
                                activity, 2131888146,
                                getString(2131887013, lastEntry)
                        ).setNegativeButton(2131886579, (dialog1, which1) -> pending = false)
                                .setPositiveButton(2131888157, (dialog1, which1) ->
                                        openSupportEmail(getString(2131887014, lastEntry))).show();
                    } else {
                        AppUtils.buildConfirmDialogWithMessage(
                                activity, 2131886680,
                                getString(2131887012, lastEntry)
                        ).setNegativeButton(2131886579,
                                (dialog1, which1) -> pending = false)
                                .setPositiveButton(2131886838,
                                        (dialog1, which1) -> sendSms()).show();
                    }
                    if (prefs.getBoolean(getString(2131887646), true))
                        prefs.edit().putString(getString(2131887657), lastEntry).apply();
                    else
                        prefs.edit().remove(getString(2131887657)).apply();
                }).show().getButton(DialogInterface.BUTTON_POSITIVE);
        // The dialog must already be shown for getButton to return the button, which is why it is
        // disabled only after show().
        confirmButton.setEnabled(false);
        acEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                lastEntry = charSequence.toString().trim();
                ok[0] = AppUtils.validateField(validationPattern, lastEntry);
                confirmButton.setEnabled(ok[0]);
            }

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
        });
        // The Go action clicks the confirm button only while it is enabled, so an invalid entry
        // cannot be confirmed from the keyboard. Returning true consumes every editor action.
        acEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                if (confirmButton.isEnabled()) confirmButton.performClick();
            }
            return true;
        });
        // A number picked from favourites goes into the dialog field, where the watcher validates
        // it.
        amLayout.setEndIconOnClickListener(v -> {
            Intent intent = new Intent(activity, PdsFrecuentesActivity.class);
            intent.putExtra(getString(2131887728), validationPattern);
            intent.putExtra(getString(2131887585), fromFavorites);
            resultLauncher.launch(intent, result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() != null) {
                        acEditText.setText(result.getData().getStringExtra(getString(2131887607)));
                    }
                }
            });
        });
        acEditText.setText(lastEntry);
    }

    /**
     * Same flow as showAmountDialog, but validated against the pattern in that resource instead of
     * validationPattern, with no saved number preloaded and nothing written to prefs.
     */
    private void showPhoneDialog() {
        View rootView = getLayoutInflater().inflate(2131493179, null);
        TextInputEditText pnEditText = rootView.findViewById(R.id.dialogPhoneInputEditText);
        boolean[] ok = {false};
        Button confirmButton = new AlertDialog.Builder(activity)
                .setView(rootView)
                .setCancelable(false)
                .setTitle(2131886683)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131886685, (dialog, which) -> {
                    AppUtils.hideKeyboard(activity);
                    // The email branch formats lastEntry into the first body resource, the same
                    // one sendSms uses when pending is true.
                    if(requestType.contentEquals(getString(2131887569))) {
                        AppUtils.buildConfirmDialog(
                                activity, 2131888146, 2131887011
                        ).setNegativeButton(2131886579, (dialog1, which1) -> pending = false)
                                .setPositiveButton(2131888157, (dialog1, which1) ->
                                        openSupportEmail(getString(2131887009, lastEntry))).show();
                    } else {
                        // Raising pending here makes sendSms choose the first body resource,
                        // matching the email text of the other branch.
                        pending = true;
                        AppUtils.buildConfirmDialog(
                                activity, 2131886680, 2131887010
                        ).setNegativeButton(2131886579,
                                (dialog1, which1) -> pending = false)
                                .setPositiveButton(2131886838,
                                        (dialog1, which1) -> sendSms()).show();
                    }
                }).show().getButton(DialogInterface.BUTTON_POSITIVE);
        confirmButton.setEnabled(false);
        pnEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                lastEntry = charSequence.toString().trim();
                ok[0] = AppUtils.validateField(getString(2131887461), lastEntry);
                confirmButton.setEnabled(ok[0]);
            }

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
        });
        pnEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                if (confirmButton.isEnabled()) confirmButton.performClick();
            }
            return true;
        });
    }

    /**
     * Computes the total as amount times (rate + 1), passed to AppUtils.roundUpDecimals with 2
     * decimals; for example amount 100 and rate 0.05 give 105. It then sets the result text for
     * three cases: enough balance, not enough, or below the lower bound.
     */
    private void updateAmounts() {
        totalAmount = AppUtils.roundUpDecimals(amount * (limits.getRate() + 1.0), 2);
        infoText.setVisibility(View.GONE);
        // Amounts at or above the lower bound show either the total or a shortfall; positive
        // amounts below it show the minimum; zero hides the result text.
        if (amount >= limits.getLowerBound()) {
            if (totalAmount <= availableBalance) {
                resultText.setText(HtmlCompat
                        .fromHtml(getString(2131887982,
                                AppUtils.formatDecimalFr(totalAmount,
                                        2, true)),
                                Html.FROM_HTML_MODE_LEGACY));
            } else {
                String minAmount;
                // The shortfall shown is never smaller than the stored minimum (10 if unset). With
                // a total of 105 and a balance of 100 the difference 5 is under 10, so 10 is
                // shown; with a total of 150 it is 50, rounded up by Math.ceil to 50.
                double diff = totalAmount-availableBalance;
                if(diff < prefs.getInt(getString(2131887684), 10)) {
                    minAmount = AppUtils.formatDecimalFr(prefs.getInt(getString(2131887684), 10),2, true);
                } else {
                    minAmount = AppUtils.formatDecimalFr(Math.ceil(totalAmount-availableBalance), 2, true);
                }
                resultText.setText(HtmlCompat
                        .fromHtml(getString(2131887176, minAmount),
                                Html.FROM_HTML_MODE_LEGACY));
                // The tappable info text appears only in the shortfall case; updateAmounts hides
                // it again on the next edit.
                infoText.setVisibility(View.VISIBLE);
            }
            resultText.setVisibility(View.VISIBLE);
        } else if (amount > 0) {
            resultText.setText(HtmlCompat
                    .fromHtml(getString(2131887174, AppUtils.formatDecimalFr(
                            limits.getLowerBound(), 2, true)),
                            Html.FROM_HTML_MODE_LEGACY));
            resultText.setVisibility(View.VISIBLE);
        } else {
            resultText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a non-cancelable loading dialog and sends the form as a POST. The response or error
     * handler receives the same dialog so it can dismiss it.
     */
    private void startRechargeRequest() {
        View loadingView = getLayoutInflater().inflate(2131493207, null);
        AlertDialog loadingDialog = new AlertDialog.Builder(activity).setView(loadingView).setCancelable(false).show();
        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The scheme depends on a config preference that defaults to true; when it is off, the URL
        // is rewritten by NetworkErrorMessage.toHttp.
        boolean useTls = configPrefs.getBoolean(getString(2131887751), true);
        String url = "https://api-host.example/wspds/recargar";
        if (!useTls) {
            url = NetworkErrorMessage.toHttp("https://api-host.example/wspds/recargar");
        }
        request = new StringRequest(Request.Method.POST,
                url,
                response -> handleRechargeResponse(loadingDialog, response),
                error -> showRequestError(loadingDialog, error)) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put(InterFragment.this.getString(2131887781), AppUtils.getAppIdentifier());
                params.put(InterFragment.this.getString(2131887780), AppUtils.getKeyString());
                params.put(InterFragment.this.getString(2131887618), activity.getPackageName());
                params.put(InterFragment.this.getString(2131887745),
                        prefs.getString(InterFragment.this.getString(2131887745), ""));
                // The value sent under this name comes from a differently named prefs key.
                params.put(InterFragment.this.getString(2131887461),
                        prefs.getString(InterFragment.this.getString(2131887637), ""));
                params.put(InterFragment.this.getString(2131887485),
                        prefs.getString(InterFragment.this.getString(2131887641), ""));
                params.put(InterFragment.this.getString(2131887459),
                        prefs.getString(InterFragment.this.getString(2131887459), ""));
                params.put(InterFragment.this.getString(2131887728), validationPattern);
                params.put(InterFragment.this.getString(2131887607), inputs[0]);
                params.put(InterFragment.this.getString(2131887584), Double.toString(totalAmount));
                params.put(InterFragment.this.getString(2131887521), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(InterFragment.this.getString(2131887570), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(InterFragment.this.getString(2131887581), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(InterFragment.this.getString(2131887382), Build.VERSION.RELEASE);
                // Only the parameter names are logged; the values include credentials.
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
        // 60-second timeout with zero retries, so a failed POST is never resent automatically; the
        // user retries from the error dialog instead.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0F));
        // The queue is created on first use with a 1048576-byte (1 MiB) disk cache in the app
        // cache folder, then reused by later calls, including retries, until onDestroy stops it.
        if (requestQueue == null) {
            DiskBasedCache cache = new DiskBasedCache(activity.getCacheDir(), 1048576);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(request);
    }
    /**
     * Retry calls startRechargeRequest again, which shows a new loading dialog and rereads the
     * current form; Cancel clears pending.
     */
    private void showRequestError(AlertDialog loadingDialog, VolleyError error) {
        if(loadingDialog.isShowing()) loadingDialog.dismiss();
        AppUtils.buildConfirmDialogWithMessage(
                activity, 2131886231,
                new NetworkErrorMessage(error).toString()
        ).setNegativeButton(2131886579, (dialog, which) -> pending = false)
        .setPositiveButton(2131887926, (dialog, which) -> startRechargeRequest()).show();
    }

    /**
     * Parses the JSON reply. A code of 200 stores the returned balance and ends the flow; any
     * other code, or any parse failure, shows the message as an error and clears pending when
     * acknowledged.
     */
    private void handleRechargeResponse(AlertDialog loadingDialog, String response) {
        Log.d("JSONSTR", response);
        // Defaults to 500 so that a reply missing the code counts as a failure.
        int serverCode = 500;
        // This local shadows the serverMessage field, which keeps the message from the arguments.
        String serverMessage = "";
        String balance = "0";
        // Clearing the reference means onDestroy no longer cancels a request that has already
        // finished.
        request = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            serverCode = jsonObject.getInt(getString(2131887721));
            serverMessage = jsonObject.getString(getString(2131887572));
            if(serverCode == 200) {
                balance = jsonObject.getString(getString(2131887433));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            serverCode = 500;
            // A message read before the failing field is kept; only when none was read is one
            // built from a Volley ParseError.
            if (serverMessage.isEmpty()) serverMessage = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }
        if(loadingDialog.isShowing()) loadingDialog.dismiss();
        if(serverCode == 200) {
            // The balance is stored as a string and then parsed back through the same path as
            // onCreate, so both use one format.
            prefs.edit().putString(getString(2131887631), balance).apply();
            availableBalance = AppUtils.parseAmount(prefs.getString(getString(2131887631), getString(2131886080)));
            // Pressing OK clicks the clear button, which resets the form to the saved number.
            AppUtils.buildConfirmDialogWithMessage(activity, 2131887935, serverMessage)
                    .setPositiveButton(2131886192, (dialog2, which2) -> clearButton.performClick()).show();
            notifyRechargeCompleted();
        } else {
            AppUtils.buildConfirmDialogWithMessage(activity, 2131886231, serverMessage)
                    .setPositiveButton(2131886192, (dialog3, which3) -> pending = false).show();
        }
    }

    private void notifyRechargeCompleted() {
        // Copied to a local because onDetach can set the field to null.
        PagoCallback callback = listener;
        if (callback != null) {
            callback.refreshBalanceTitle();
        }
        pending = false;
    }

    /**
     * Without SEND_SMS permission it offers a permission request; permissionLauncher calls back
     * into this method once the permission is granted.
     */
    private void sendSms() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.hideKeyboard(activity);
            AppUtils.buildConfirmDialog(activity, 2131886680,
                    2131887117)
                    .setNegativeButton(2131886579, null)
                    .setPositiveButton(2131887364, (dialog, which) ->
                            permissionLauncher.launch(Manifest.permission.SEND_SMS)).show();
        } else {
            PendingIntent piSent;
            PendingIntent piDelivered;
            Intent sentIntent = new Intent("SMS_SENT_ACTION");
            // Fixed request codes 100 and 200 with FLAG_UPDATE_CURRENT reuse the same two pending
            // intents on each send; FLAG_IMMUTABLE keeps the system from changing them.
            piSent = PendingIntent.getBroadcast(activity, 100, sentIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            Intent deliverIntent = new Intent("SMS_DELIVERED_ACTION");
            piDelivered = PendingIntent.getBroadcast(activity, 200, deliverIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

            requireActivity().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each sent-status receiver unregisters itself on its first broadcast, then
                    // maps the result code to a toast; RESULT_OK shows nothing.
                    activity.unregisterReceiver(this);
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(context, 2131888049, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                            Toast.makeText(context, 2131888048, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                            Toast.makeText(context, 2131888047, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(context, 2131888046, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }, new IntentFilter("SMS_SENT_ACTION"));

            // Any earlier delivery receiver is removed first, so only one is registered and
            // tracked at a time.
            releaseDeliveredReceiver();
            requireActivity().registerReceiver(deliveredReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    activity.unregisterReceiver(this);
                    // The field is cleared only if it still points to this receiver, so a newer
                    // one registered by a later send stays tracked.
                    if (deliveredReceiver == this) deliveredReceiver = null;
                    try {
                        if (getResultCode() != Activity.RESULT_OK) {
                            Toast.makeText(context, 2131888046, Toast.LENGTH_SHORT).show();
                        } else {
                            showSmsDeliveryFailed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, 2131887027, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new IntentFilter("SMS_DELIVERED_ACTION"));

            SmsManager smsManager = SmsManager.getDefault();
            String smsBody;
            // pending is true when called from the phone dialog, which selects the first body
            // resource; otherwise the second is used. Both are formatted with lastEntry.
            if (pending) {
                smsBody = getString(2131887009, lastEntry);
            } else {
                smsBody = getString(2131887014, lastEntry);
            }

            // A null service-center address uses the phone's default.
            smsManager.sendTextMessage(smsNumber, null, smsBody, piSent, piDelivered);
        }
    }
    /**
     * Clears pending immediately and again when the dialog is acknowledged.
     */
    private void showSmsDeliveryFailed() {
        pending = false;
        AppUtils.buildConfirmDialog(activity, 2131888058,
                2131888059)
                .setPositiveButton(2131886192, (dialog, which) -> pending = false).show();
    }
    /**
     * Builds an ACTION_SENDTO intent from a URI resource formatted with smsNumber, and puts the
     * message under the extra name from that resource.
     */
    private void openSupportEmail(String msg) {
        AppUtils.hideKeyboard(activity);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(getString(2131888050, smsNumber)));
        emailIntent.putExtra(getString(2131888043), msg);
        try {
            // Whatever result comes back, pending is cleared. If the launch throws, pending is
            // cleared at once and a toast is shown.
            resultLauncher.launch(emailIntent, result -> {
                pending = false;
            });
        } catch (Exception e) {
            e.printStackTrace();
            pending = false;
            Toast.makeText(activity, 2131887101, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registered as a field initializer so the permission request is set up before the fragment
     * starts. On grant it reruns sendSms, which now takes the sending branch; on denial it only
     * shows a toast.
     */
    private final ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), result -> {
                if (Boolean.TRUE.equals(result)) {
                    sendSms();
                } else {
                    Toast.makeText(activity, 2131887914, Toast.LENGTH_SHORT).show();
                }
            });
    /**
     * Called after every watcher update and after a clear, so the button tracks both validity
     * flags.
     */
    private void updateSubmitEnabled() {
        boolean ok = validity[0] && validity[1];
        submitButton.setEnabled(ok);
    }
}
