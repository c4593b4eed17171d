/*
 * Runs a recharge form in which the user picks a bank from a list, types a phone number and picks
 * an amount from preset steps, then confirms and sends a POST to the recharge service. The slots
 * of values and valid hold bank, phone and amount, and every handler that changes a slot
 * recomputes the submit button from all three flags. onAttach must find a PagoCallback host, and
 * onCreate must read the arguments and preferences before onCreateView, which uses message and
 * rechargeConfig. The busy flag blocks a second confirmation until the flow ends or is cancelled.
 * A successful response stores the returned value as the new balance and resets the form.
 */
package net.pridabex.pagomovilsms;

import app.host.PagoCallback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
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
import com.android.volley.Request;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose view is inflated with a null parent for the progress dialog, which is what the
 * suppressed lint check covers.
 */
@SuppressLint("InflateParams")
public class BilleteraMovilFragment extends Fragment {
    
    private FragmentActivity activity;
    private SharedPreferences prefs;
    private SharedPreferences configPrefs;
    private PagoCallback listener;
    
    /**
     * Read from the arguments in onCreate; it is the first argument of the phone check on each
     * keystroke and is sent again as a request parameter under the same key it was read from.
     */
    private String phoneNumber;
    /**
     * Shown in a dialog by onCreateView when not empty, so it must be set by the arguments before
     * the view is built.
     */
    private String message;
    /**
     * Parsed from the code of the chosen amount step; stays 0 until a step is picked, which keeps
     * the fee line hidden.
     */
    private double amount = 0;
    /**
     * Starts as the stored balance string parsed in onCreate and is replaced by the value returned
     * after a successful recharge.
     */
    private double balance;
    /**
     * Amount including the rate, set by updateFeeDisplay; this is the value sent to the service,
     * not amount.
     */
    private double totalAmount;
    
    /**
     * Built from four argument doubles; supplies the rate, the lower bound and the amount steps.
     */
    private AmountRange rechargeConfig;
    /**
     * Slot 0 is the bank code, slot 1 the trimmed phone text, slot 2 the amount step code; an
     * empty string means unset.
     */
    private final String[] values = new String[3];
    /**
     * One flag per slot of values; submit is enabled only when all three are true.
     */
    private final boolean[] valid = new boolean[3];
    private List bankOptions = new ArrayList<>();
    /**
     * Filled in onCreateView from rechargeConfig.buildSteps, so the amount picker cannot run
     * before the view exists.
     */
    private List amountOptions;
    
    private TextInputEditText bankInput;
    private TextInputLayout amountLayout;
    private TextInputEditText amountInput, phoneInput;
    private ShapeableImageView clearView;
    private TextView feeText;
    private TextView balanceLink;
    private Button submitButton;
    
    /**
     * Set when the confirmation opens and cleared by cancel, by an error dialog, by a finished
     * recharge or by a form reset.
     */
    private boolean busy = false;
    /**
     * Kept so onDetach can cancel a request still in flight; cleared when a response arrives.
     */
    private com.android.volley.toolbox.StringRequest request = null;
    /**
     * Created on the first send and reused for later sends; onDestroy stops it and sets it back to
     * null.
     */
    private com.android.volley.RequestQueue mRequestQueue = null;
    
    // handlers
    private void selectAmountAndDismiss(DialogInterface dialog, int index) {
        selectAmount(index);
        dialog.dismiss();
    }

    /**
     * Used by the single-choice list shown once an amount is chosen.
     */
    private void selectAmountAndDismiss2(DialogInterface dialog, int index) {
        selectAmount(index);
        dialog.dismiss();
    }

    // others
    private void setupCommonHandlers() {
        bankInput.setOnClickListener(this::showBankPicker);
        bankInput.setOnLongClickListener(BilleteraMovilFragment::onBankLongClick);
        
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke stores the trimmed text, revalidates it and refreshes the submit
                // button, so validity always follows the visible text.
                values[1] = s.toString().trim();
                valid[1] = AppUtils.validateField(phoneNumber, values[1]);
                
                // Programmatic setText also lands here, which is why the callers that restore text
                // hide the clear icon afterwards.
                clearView.setVisibility(View.VISIBLE);

                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        phoneInput.setOnEditorActionListener(this::onEditorAction);
        phoneInput.setOnLongClickListener(this::onPhoneLongClick);
    }

    private void setupAmountHandlers() {
        amountInput.setOnClickListener(this::showAmountPicker);
        amountInput.setOnLongClickListener(BilleteraMovilFragment::onAmountLongClick);

        feeText.setOnClickListener(this::showBreakdown);
    }

    /**
     * On Next, opens the amount picker when no amount is chosen, else hides the keyboard;
     * returning true consumes the action so focus does not move on by itself.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (values[2].isEmpty())
                amountInput.performClick();
            else
                AppUtils.hideKeyboard(activity);
        }
        return true;
    }

    /**
     * Returning true consumes the long press so the field does nothing else on it.
     */
    private static boolean onBankLongClick(View v) {
        return true;
    }

    private void showBankPicker(View v) {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(activity,
                2131888001);

        // Preselects the row whose code matches values[0].
        builder.setSingleChoiceItems(OptionItem.namesOf(bankOptions),
                OptionItem.indexOfCode(bankOptions, values[0]),
                this::selectBankAndDismiss);

        builder.show();
    }

    private void selectBankAndDismiss(DialogInterface dialog, int index) {
        selectBank(index);
        dialog.dismiss();
    }

    /**
     * Offers to clear the saved bank and phone only when the typed phone passes validateField
     * against that resource string.
     */
    private boolean onPhoneLongClick(View v) {
        if (AppUtils.validateField(getString(2131887600), values[1]))
            showResetConfirm();

        return true;
    }

    private static boolean onAmountLongClick(View v) {
        return true;
    }

    /**
     * Hides the keyboard first so the dialog is not covered.
     */
    private void showAmountPicker(View v) {
        AppUtils.hideKeyboard(activity);

        com.google.android.material.dialog.MaterialAlertDialogBuilder builder;

        // With no amount yet a plain list is shown; afterwards a single-choice list marks the
        // current step.
        if (values[2].isEmpty()) {
            builder = AppUtils.buildDialogFromRes(activity, 2131887993);
            builder.setItems(OptionItem.namesOf(amountOptions), this::selectAmountAndDismiss);
        } else {
            builder = AppUtils.buildDialogFromRes(activity, 2131887993);
            builder.setSingleChoiceItems(OptionItem.namesOf(amountOptions), OptionItem.indexOfCode(amountOptions, values[2]), this::selectAmountAndDismiss2);
        }

        builder.show();
    }

    private void showBreakdown(View v) {
        // Needs a chosen amount. With amount 100 and rate 0.05 the rate shows as 5.00 and the fee
        // as totalAmount minus 100.
        if (!values[2].isEmpty()) {
            String detalle = getString(2131887835,
                    AppUtils.formatDecimalFr(amount, 2, true),
                    AppUtils.formatDecimalFr(rechargeConfig.getRate() * 100, 2, true),
                    AppUtils.formatDecimalFr(totalAmount - amount, 2, true),
                    AppUtils.formatDecimalFr(totalAmount, 2, true));

            AppUtils.buildConfirmDialogWithMessage(activity,
                    2131886790,
                    detalle)
                    .setPositiveButton(2131886192, null)
                    .show();
        }
    }

    /**
     * An empty code clears slot 0 and the text without changing valid[0]; any other code is mapped
     * to its list index and selected as if picked.
     */
    private void applyBankText(String text) {
        if (text.isEmpty()) {
            values[0] = text;
            bankInput.setText(text);
        } else {
            selectBank(OptionItem.indexOfCode(bankOptions, text));
        }
    }

    /**
     * A picked bank is valid by construction, so valid[0] is set without a check; focus then moves
     * to the phone field if it is empty.
     */
    private void selectBank(int index) {
        values[0] = ((OptionItem) bankOptions.get(index)).getCode();

        valid[0] = true;
        bankInput.setText(((OptionItem) bankOptions.get(index)).getName());
        clearView.setVisibility(View.VISIBLE);

        updateSubmitState();

        if (values[1].isEmpty())
            phoneInput.requestFocus();
    }

    private void applyAmountText(String text) {
        if (text.isEmpty()) {
            values[2] = text;
            amountInput.setText(text);
        } else {
            selectAmount(OptionItem.indexOfCode(amountOptions, text));
        }
    }

    /**
     * updateFeeDisplay must run before valid[2] is set because it computes the totalAmount that
     * the check compares. With amount 50, lower bound 20, total 52.50 and balance 40, the step is
     * shown but valid[2] is false.
     */
    private void selectAmount(int index) {
        values[2] = ((OptionItem) amountOptions.get(index)).getCode();
        amount = AppUtils.parseAmount(values[2]);
        amountInput.setText(AppUtils.formatDecimalFr(amount, 2, true));
        updateFeeDisplay();

        valid[2] = amount >= rechargeConfig.getLowerBound() && totalAmount <= balance;
        clearView.setVisibility(View.VISIBLE);

        // The hint repeats the chosen amount; a zero amount falls back to the plain hint.
        if (amount > 0)
            amountLayout.setHint(getString(2131887163,
                    AppUtils.formatDecimalFr(amount, 2, true)));
        else
            amountLayout.setHint(2131887162);

        updateSubmitState();
    }

    /**
     * Computes totalAmount from the amount and the rate, then chooses the text: hidden below the
     * lower bound, the total when the balance covers it, or a top-up suggestion with the balance
     * link when it does not.
     */
    private void updateFeeDisplay() {
        totalAmount = AppUtils.roundUpDecimals(amount * (rechargeConfig.getRate() + 1), 2);
        // The balance link is hidden first and shown again only in the short-balance branch.
        balanceLink.setVisibility(View.GONE);

        if (amount >= rechargeConfig.getLowerBound()) {
            if (totalAmount <= balance) {
                feeText.setText(HtmlCompat.fromHtml(getString(
                        2131887982,
                        AppUtils.formatDecimalFr(totalAmount, 2, true)),
                        HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                String suggestion;
                double diff = totalAmount - balance;
                // The suggestion is at least the integer preference (default 10). With total 105
                // and balance 100 the gap is 5, so 10.00 is suggested; with total 130 and balance
                // 100.40 the gap is 29.60, so ceil gives 30.00.
                if (diff < prefs.getInt(getString(2131887684), 10)) {
                    suggestion = AppUtils.formatDecimalFr(
                            prefs.getInt(getString(2131887684), 10),
                            2, true);
                } else {
                    suggestion = AppUtils.formatDecimalFr(Math.ceil(totalAmount - balance),
                            2, true);
                }

                feeText.setText(HtmlCompat.fromHtml(getString(
                        2131887176,
                        suggestion),
                        HtmlCompat.FROM_HTML_MODE_LEGACY));
                balanceLink.setVisibility(View.VISIBLE);
            }

            feeText.setVisibility(View.VISIBLE);
        } else {
            feeText.setVisibility(View.GONE);
        }
    }

    private void updateSubmitState() {
        boolean isValid = valid[0] && valid[1] && valid[2];
        submitButton.setEnabled(isValid);
    }

    /**
     * busy is set before the dialog opens, so repeated taps cannot stack confirmations; Cancel
     * clears it, while Accept keeps it set through the send.
     */
    private void confirmPurchase(View v) {
        if (!busy) {
            busy = true;

            // The confirmation text shows bank and phone joined with a dash and the amount step as
            // entered, not the total with the rate.
            String details = getString(2131887832,
                    getString(2131886599),
                    AppUtils.joinWithDash(values[0], values[1]),
                    AppUtils.formatParsedAmountFr(values[2], 2, true));

            AppUtils.buildConfirmDialogWithMessage(activity,
                    2131886680,
                    details)
                    .setNegativeButton(2131886579,
                            (dialog, which) -> dismissConfirm(dialog, which))
                    .setPositiveButton(2131888023,
                            (dialog, which) -> saveSelectionAndSend(dialog, which))
                    .show();
        }
    }

    private void dismissConfirm(DialogInterface dialog, int which) {
        busy = false;
    }

    /**
     * When the remember preference is true (its default) the bank and phone are stored for the
     * next visit; otherwise any stored pair is removed. The send then starts either way.
     */
    private void saveSelectionAndSend(DialogInterface dialog, int which) {
        if (prefs.getBoolean(getString(2131887646), true)) {
            prefs.edit()
                    .putString(getString(2131887633), values[0])
                    .putString(getString(2131887632), values[1])
                    .apply();
        } else {
            prefs.edit()
                    .remove(getString(2131887633))
                    .remove(getString(2131887632))
                    .apply();
        }

        sendRecharge();
    }

    /**
     * Clears every slot, then restores the saved bank (or the default code) and the saved phone;
     * setting the phone text re-runs the watcher and shows the clear icon, so it is hidden again
     * afterwards.
     */
    private void resetForm(View v) {
        Arrays.fill(values, "");
        Arrays.fill(valid, false);

        applyBankText(prefs.getString(getString(2131887633), getString(2131888190)));
        phoneInput.setText(prefs.getString(getString(2131887632), ""));
        applyAmountText("");

        busy = false;
        clearView.setVisibility(View.GONE);

        if (values[1].isEmpty())
            phoneInput.requestFocus();
    }

    private void showResetConfirm() {
        AppUtils.buildConfirmDialog(activity,
                2131886680,
                2131886655)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131888024, (dialog, which) -> clearSavedSelection(dialog, which))
                .show();
    }

    /**
     * Removes the stored pair, puts back the default bank code with the first option's name as a
     * valid choice, and empties the phone so the user types a new one.
     */
    private void clearSavedSelection(DialogInterface dialog, int which) {
        prefs.edit()
                .remove(getString(2131887633))
                .remove(getString(2131887632))
                .apply();

        values[0] = getString(2131888190);
        bankInput.setText(((OptionItem) bankOptions.get(0)).getName());
        valid[0] = true;

        phoneInput.setText("");
        phoneInput.requestFocus();

        updateSubmitState();
    }

    // network
    private void sendRecharge() {
        // Shows a non-cancelable progress dialog with a transparent window; the response and error
        // handlers both dismiss it.
        View view = getLayoutInflater().inflate(2131493207, null);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(false)
                .show();

        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The preference defaults to true, which keeps the https address; when it is false the
        // address goes through NetworkErrorMessage.toHttp.
        String url = configPrefs.getBoolean(getString(2131887751), true) ?
                "https://recharge-service.example/wspds/recargar" :
                NetworkErrorMessage.toHttp("https://recharge-service.example/wspds/recargar");

        request = new com.android.volley.toolbox.StringRequest(Request.Method.POST,
                url,
                response -> handleRechargeResponse(dialog, response),
                error -> showRequestError(dialog, error)) {

            // Volley calls this when it builds the POST body, so the values are read at send time.
            // The amount sent is totalAmount, and the destination is the bank code and phone
            // joined with no separator.
            @Override
            protected Map getParams() {
                Map params = new HashMap<>();

                params.put(getString(2131887781),
                        AppUtils.getAppIdentifier());

                params.put(getString(2131887780),
                        AppUtils.getKeyString());

                params.put(getString(2131887618),
                        activity.getPackageName());

                params.put(getString(2131887745),
                        prefs.getString(getString(2131887745),
                                ""));

                params.put(getString(2131887461),
                        prefs.getString(getString(2131887637),
                                ""));

                params.put(getString(2131887485),
                        prefs.getString(getString(2131887641),
                                ""));

                params.put(getString(2131887459),
                        prefs.getString(getString(2131887459),
                                ""));

                params.put(getString(2131887728),
                        phoneNumber);

                params.put(getString(2131887607),
                        String.format("%s%s", values[0], values[1]));

                params.put(getString(2131887584),
                        Double.toString(totalAmount));

                params.put(getString(2131887521),
                        Build.MANUFACTURER.toUpperCase(Locale.getDefault()));

                params.put(getString(2131887570),
                        Build.BRAND.toUpperCase(Locale.getDefault()));

                params.put(getString(2131887581),
                        Build.MODEL.toUpperCase(Locale.getDefault()));

                params.put(getString(2131887382),
                        Build.VERSION.RELEASE);

                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };

        // A 60 second timeout with zero retries, so a failed POST is never resent on its own;
        // resending happens only through the Retry button.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 0, 1.0F));

        // The queue gets a 1 MiB disk cache under the app cache directory and is started once.
        if (mRequestQueue == null) {
            com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(activity.getCacheDir(), 1024 * 1024);
            com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
            mRequestQueue = new com.android.volley.RequestQueue(cache, network);
            mRequestQueue.start();
        }
        mRequestQueue.add(request);
    }

    /**
     * The status starts at 500 and the balance value at "0". A JSON error forces 500 but keeps any
     * message already read: if the status is 200 and the balance field is missing, the server
     * message is shown as an error.
     */
    private void handleRechargeResponse(AlertDialog dialog, String response) {
        Log.d("JSONSTR", response);

        request = null;
        int code = 500;
        String msg = "";
        String val = "0";

        try {
            JSONObject json = new JSONObject(response);
            code = json.getInt(getString(2131887721));
            msg = json.getString(getString(2131887572));

            if (code == 200)
                val = json.getString(getString(2131887433));
        } catch (JSONException e) {
            e.printStackTrace();
            code = 500;
            if (msg.isEmpty())
                msg = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }

        if (dialog.isShowing())
            dialog.dismiss();

        // On success the returned value is stored as the new balance in preferences and in the
        // field; OK on the success dialog clicks the clear icon, which resets the form.
        if (code == 200) {
            prefs.edit()
                            .putString(getString(2131887631), val)
                            .apply();
            balance = AppUtils.parseAmount(val);

            AppUtils.buildConfirmDialogWithMessage(activity,
                    2131887935,
                    msg)
                    .setPositiveButton(2131886192,
                            (dialog1, which) -> triggerClearClick(dialog1, which))
                    .show();

            // Clears busy and asks the host to refresh its balance title while the success dialog
            // is still open.
            notifyParentFinished();
        } else {
            AppUtils.buildConfirmDialogWithMessage(activity,
                    2131886231,
                    msg)
                    .setPositiveButton(2131886192,
                            (dialog1, which) -> dismissErrorDialog(dialog1, which))
                    .show();
        }
    }

    private void triggerClearClick(DialogInterface dialog, int which) {
        clearView.performClick();
    }

    private void dismissErrorDialog(DialogInterface dialog, int which) {
        busy = false;
    }

    /**
     * Cancel clears busy; Retry calls sendRecharge again with busy still set and with the same
     * form values.
     */
    private void showRequestError(AlertDialog dialog, com.android.volley.VolleyError error) {
        if (dialog.isShowing())
            dialog.dismiss();

        String msg = new NetworkErrorMessage(error).toString();

        AppUtils.buildConfirmDialogWithMessage(activity,
                2131886231,
                msg)
                .setNegativeButton(2131886579,
                        (dialog1, which) -> resetBusyFlag(dialog1, which))
                .setPositiveButton(2131887926,
                        (dialog1, which) -> retryRecharge(dialog1, which))
                .show();
    }

    private void resetBusyFlag(DialogInterface dialog, int which) {
        busy = false;
    }

    private void retryRecharge(DialogInterface dialog, int which) {
        sendRecharge();
    }

    /**
     * Tapping the balance link asks the host to toggle with true.
     */
    private void requestRefresh(View v) {
        if (listener != null)
            listener.onToggle(true);
    }

    private void notifyParentFinished() {
        if (listener != null)
            listener.refreshBalanceTitle();

        busy = false;
    }

    // fragment lifecycle
    @Override
    public void onDestroy() {
        // Stops the shared queue so no worker threads outlive the fragment; the next send would
        // build a new one.
        super.onDestroy();
        if (mRequestQueue != null) {
            mRequestQueue.stop();
            mRequestQueue = null;
        }
    }

    @Override
    public void onDetach() {
        // Dropping the listener and cancelling the pending request keeps responses from being
        // delivered to a detached fragment.
        super.onDetach();
        listener = null;
        if (request != null) request.cancel();
    }

    @Override
    public void onAttach(Context context) {
        // The host must implement PagoCallback; any other host makes attach fail with a
        // RuntimeException.
        super.onAttach(context);

        if (context instanceof PagoCallback) {
            listener = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(2131886777,
                    context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        setHasOptionsMenu(true);

        // Slots must hold empty strings before any view handler calls isEmpty on them.
        Arrays.fill(values, "");
        Arrays.fill(valid, false);

        if (getArguments() != null) {
            phoneNumber = getArguments().getString(getString(2131887728));
            message = getArguments().getString(getString(2131887572));

            rechargeConfig = new AmountRange(
                    getArguments().getDouble(getString(2131887580)),
                    getArguments().getDouble(getString(2131887596)),
                    getArguments().getDouble(getString(2131887571)),
                    getArguments().getDouble(getString(2131887475)));
        }

        bankOptions = OptionItem.loadEntries(activity,
                    2130903058,
                    2130903076);

        prefs = activity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        configPrefs = activity.getSharedPreferences(getString(2131888067), Context.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(2131887459),
                getString(2131886238)));

        // The stored balance string, or the default resource string when none is stored, is parsed
        // into balance.
        balance = AppUtils.parseAmount(prefs.getString(getString(2131887631),
                getString(2131886080)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131493039,
                container,
                false);

        if (!message.isEmpty())
            AppUtils.buildConfirmDialogWithMessage(activity,
                    2131886256,
                    message)
                    .setPositiveButton(2131886192, null)
                    .show();

        // Needs rechargeConfig from onCreate.
        amountOptions = rechargeConfig.buildSteps();

        bankInput = view.findViewById(R.id.etFon);
        phoneInput = view.findViewById(R.id.etTlf);
        amountLayout = view.findViewById(R.id.ilDolar);
        amountInput = view.findViewById(R.id.etDolar);
        feeText = view.findViewById(R.id.tvComis2);
        balanceLink = view.findViewById(R.id.tvRec);
        submitButton = view.findViewById(R.id.bRecargar);
        clearView = view.findViewById(R.id.ivDelete);

        balanceLink.setOnClickListener(this::requestRefresh);

        setupCommonHandlers();
        setupAmountHandlers();

        submitButton.setOnClickListener(this::confirmPurchase);
        clearView.setOnClickListener(this::resetForm);

        // Restores the saved bank or the default code, then the saved phone, whose setText runs
        // the watcher and validates it.
        applyBankText(prefs.getString(getString(2131887633), getString(2131888190)));
        phoneInput.setText(prefs.getString(getString(2131887632), ""));
        if (values[1].isEmpty())
            phoneInput.requestFocus();

        // Hidden last because restoring the phone text made the icon visible.
        clearView.setVisibility(View.GONE);

        return view;
    }
}
