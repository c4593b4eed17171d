/*
 * Shows the user's account movements in a list fetched by POST from a remote service, and offers
 * recharge and balance transfer actions. Creating the view wires the widgets and calls
 * loadMovements. Its response goes through parseMovements, which rebuilds the list adapter, stores
 * the limit, commission and permission values in the preferences file, re-enables the transfer
 * button from the stored limit and tells the host activity to refresh its balance title. A
 * transfer runs from showTransferDialog through a confirmation dialog to sendTransfer, whose
 * response is fed back into parseMovements. The amount field is shared state: showCommission
 * writes it and sendTransfer posts it.
 */
package net.pridabex.pagomovilsms;

import app.host.PagoCallback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the movement list; dialog layouts are inflated with a null parent, which the
 * lint suppression covers. The host activity must implement PagoCallback, and onCreate must run
 * before onCreateView because it loads the preference files used there.
 */
@SuppressLint("InflateParams")
public class MovementsFragment extends Fragment {
    /**
     * Host activity captured in onCreate; used as the context for dialogs, the cache directory and
     * the package name sent with requests.
     */
    private FragmentActivity activity;
    /**
     * prefs holds account data and the values saved from server replies; settingsPrefs is read
     * here only for the secure_conn switch used when building request URLs.
     */
    private SharedPreferences prefs, settingsPrefs;
    private ListView movementsList;
    private TextView emptyView, rechargeButton, transferButton;
    /**
     * Replaced by a new instance on every parseMovements call; onMovementClick reads items by
     * position from whichever instance is current.
     */
    private TransactionAdapter adapter;
    private PagoCallback listener;
    /**
     * Flags from the fragment arguments; refreshPending opens the recharge screen once after a
     * successful load and is then cleared.
     */
    private boolean rechargeEnabled, transferEnabled, refreshPending;
    /**
     * commissionRate is a fraction, so 0.05 means five percent; maxLimit is reloaded from
     * preferences by updateButtons; amount is the last total including commission computed by
     * showCommission.
     */
    private double commissionRate, maxLimit, amount;
    /**
     * Created while the fragment is constructed; openRecharge launches through it and receives the
     * result in onRechargeResult.
     */
    protected final ActivityLauncher resultLauncher = ActivityLauncher.register(this);
    /**
     * The latest request in flight, cleared by the success handlers and cancelled in onDetach.
     */
    private StringRequest pendingRequest = null;
    private RequestQueue requestQueue = null;

    /**
     * Builds the Volley queue lazily with a one-megabyte disk cache in the app cache directory and
     * a HurlStack network, and starts it once. It is reused until onDestroy stops it and sets the
     * field back to null, after which the next call builds a fresh queue.
     */
    private RequestQueue getQueue() {
        if (requestQueue == null) {
            Cache cache = new DiskBasedCache(activity.getCacheDir(), 1024 * 1024);
            Network network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
        return requestQueue;
    }

    /**
     * Computes the total to charge as base times one plus the rate, then shows it, or shows the
     * largest allowed base when the total is over maxLimit. Example with rate 0.05: a base of 100
     * gives 105. If maxLimit is 1000 the commission details show 105; if maxLimit is 100 the text
     * shows 100 / 1.05 = 95.24 as the maximum. A base of zero gives amount 0 and hides the text.
     * The amount field is overwritten on every call.
     */
    private void showCommission(TextView commissionText, double balanceToTransfer) {
        amount = balanceToTransfer * (commissionRate + 1);
        if (amount > 0 && amount <= maxLimit)
            commissionText.setText(HtmlCompat.fromHtml(getString(R.string.commission_details, AppUtils.formatDecimalFr(amount, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        else if (amount > 0)
            commissionText.setText(HtmlCompat.fromHtml(getString(R.string.transfer_max, AppUtils.formatDecimalFr((maxLimit / (1 + commissionRate)), 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Hiding the text at zero also stops it from being tapped for operation details, since a
        // view that is gone receives no clicks.
        if (amount > 0)
            commissionText.setVisibility(View.VISIBLE);
        else
            commissionText.setVisibility(View.GONE);
    }

    /**
     * Builds the transfer form dialog. Two text watchers each update one slot of
     * recipientAndAmount and isValid, and Send is enabled only when both slots are valid. The
     * title shows the largest base that keeps the total within maxLimit.
     */
    private void showTransferDialog() {
        String savedCodeString = prefs.getString(getString(R.string.pref_saved_code_name), "");
        View view = getLayoutInflater().inflate(R.layout.movements_transfer_form, null);
        // These two-slot arrays let the anonymous watchers and lambdas change shared values, since
        // captured locals must be effectively final. Slot 0 is the recipient; slot 1 is the base
        // amount as a double string.
        String[] recipientAndAmount = new String[] {"", ""};
        boolean[] isValid = new boolean[] {false, false};

        TextInputLayout layoutRecipientCode = view.findViewById(R.id.recipient_code_wrapper);
        TextInputEditText ediRecipientCode = view.findViewById(R.id.recipient_code);
        TextInputLayout layoutAmountToTransfer = view.findViewById(R.id.amount_to_transfer_wrapper);
        TextInputEditText editAmountToTransfer = view.findViewById(R.id.amount_to_transfer);
        TextView textCommissionDetails = view.findViewById(R.id.commission_details);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(view).setCancelable(false)
                .setTitle(HtmlCompat.fromHtml(getString(R.string.transfer_dialog_title, AppUtils.formatDecimalFr((maxLimit / (1 + commissionRate)), 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.send, null);
        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(dialogInterface -> setupConfirmButtons(dialog, recipientAndAmount, dialogInterface));
        dialog.show();
        // Buttons exist only after show, so Send is fetched and disabled here, before any input;
        // from then on both watchers toggle it.
        Button sendButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        sendButton.setEnabled(false);
        ediRecipientCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The recipient is trimmed and, unless empty, passed through formatParsedAmountFr
                // with zero decimals. It is rejected when it equals the user's own saved code,
                // which also shows the own-code error on the field.
                recipientAndAmount[0] = charSequence.toString().trim();
                recipientAndAmount[0] = recipientAndAmount[0].isEmpty() ? "" : AppUtils.formatParsedAmountFr(recipientAndAmount[0],0, false);
                isValid[0] = AppUtils.validateField(getString(R.string.saved_code_name), recipientAndAmount[0]) && !recipientAndAmount[0].equals(savedCodeString);
                layoutRecipientCode.setError(recipientAndAmount[0].equals(savedCodeString) ? getString(R.string.own_code_error) : "");
                layoutRecipientCode.setErrorEnabled(recipientAndAmount[0].equals(savedCodeString));
                sendButton.setEnabled(isValid[0] && isValid[1]);
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });
        editAmountToTransfer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                double balanceToTransfer;
                // Commas are accepted as decimal separators by replacing them with dots before
                // validation.
                String transferString = charSequence.toString().trim().replace(",", ".");
                // A lone separator is rewritten as "0." with the cursor after it; the setText call
                // re-enters this watcher with the new text.
                if (!transferString.isEmpty() && transferString.startsWith(".") && transferString.length() == 1) {
                    editAmountToTransfer.setText("0.");
                    editAmountToTransfer.setSelection(2);
                    transferString = "0.";
                }
                // Text that fails the amount regex counts as zero, so the total is hidden and the
                // amount slot becomes invalid.
                balanceToTransfer = AppUtils.validateField(getString(R.string.amount_to_transfer_regex), transferString) ? Double.parseDouble(transferString) : 0;
                recipientAndAmount[1] = Double.toString(balanceToTransfer);
                showCommission(textCommissionDetails, balanceToTransfer);
                // Uses the amount just computed by showCommission, so a base of 100 with rate 0.05
                // is valid only when maxLimit is at least 105.
                isValid[1] = balanceToTransfer > 0 && amount <= maxLimit;
                sendButton.setEnabled(isValid[0] && isValid[1]);
                if (isValid[1])
                    layoutAmountToTransfer.setHint(getString(R.string.amount_to_transfer, AppUtils.formatDecimalFr(balanceToTransfer, 2, true)));
                else
                    layoutAmountToTransfer.setHint(R.string.amount_to_transfer_plain);
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });
        // Returning true consumes long presses, so the field's default long-press handling does
        // not run.
        editAmountToTransfer.setOnLongClickListener(view1 -> true);
        // Tapping the commission text opens a breakdown of base, commission percent, commission
        // and total. With base 100 and amount 105 it shows 5.00 percent, a commission of 5.00 and
        // a total of 105.00.
        textCommissionDetails.setOnClickListener(view1 -> AppUtils.buildConfirmDialogWithMessage(activity, R.string.operation_details,
                getString(R.string.operation_details_text, AppUtils.formatParsedAmountFr(recipientAndAmount[1], 2, true),
                        AppUtils.formatDecimalFr(((amount - Double.parseDouble(recipientAndAmount[1])) / Double.parseDouble(recipientAndAmount[1])) * 100, 2, true),
                        AppUtils.formatDecimalFr(amount - Double.parseDouble(recipientAndAmount[1]), 2, true),
                        AppUtils.formatDecimalFr(amount, 2, true)))
                .setPositiveButton(R.string.OK, null)
                .show());
    }

    /**
     * Gives the form its button behaviour after show. Cancel dismisses. Send opens a second
     * confirmation showing the recipient and base, and only confirming there closes the form and
     * calls sendTransfer with the same array.
     */
    private void setupConfirmButtons(AlertDialog dialog, String[] texts, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener((view -> dialogInterface.dismiss()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((view -> AppUtils.buildConfirmDialogWithMessage(activity, R.string.send_transfer_title,
                getString(R.string.send_transfer_confirm_data, AppUtils.formatParsedAmountFr(texts[0], 0, true),
                        AppUtils.formatParsedAmountFr(texts[1], 2, true)))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialogInterface2, i) -> {
                    dialogInterface.dismiss();
                    sendTransfer(texts);
                })
                .show()));
    }

    /**
     * Shows details for a tapped movement. A quantity of 0 shows the stock error; otherwise the
     * label picks the text and whether a dialog appears at all.
     */
    private void onMovementClick(AdapterView<?> adapterView, View view, int position, long id) {
        RechargeOption option = adapter.getItem(position);
        String title, payment_details, price, bonus_percent, commission, total;
        boolean show_dialog = true;

        if (option.getQuantity() == 0) {
            AppUtils.buildConfirmDialog(activity, R.string.stock_error_title, R.string.stock_error_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.OK, null)
                    .show();
        }
        else
        {
            title = option.getTitle();
            price = AppUtils.formatDecimalFr(option.getPrice(), 2, true);
            // The total is price times one plus the bonus, rounded up to two decimals, and
            // commission is that total minus price. Example: price 10 and bonus 0.1 give a total
            // of 11.00, a commission of 1.00 and a bonus of 10.00 percent.
            total = AppUtils.formatDecimalFr(AppUtils.roundUpDecimals(option.getPrice() * (option.getBonus() + 1), 2), 2, true);
            bonus_percent = AppUtils.formatDecimalFr(option.getBonus() * 100, 2, true);
            commission = AppUtils.formatDecimalFr(AppUtils.roundUpDecimals(option.getPrice() * (option.getBonus() + 1), 2) - option.getPrice(), 2, true);
            // The movement note is the default text, kept by labels that do not replace it.
            payment_details = option.getNote();

            switch (option.getLabel())
            {
                case "saldoA":
                case "saldoT":
                case "saldoPM":
                    // For these balance labels a quantity of 1 shows no dialog; other quantities
                    // show the note.
                    if (option.getQuantity() == 1) {
                        show_dialog = false;
                        payment_details = "";
                    }
                    break;

                case "patria":
                    if (option.getQuantity() == 1) {
                        // Like the default case, but the title's "|" separators become " / ".
                        SmsRecord3 record = AppUtils.loadRecord(activity, option.getLabel());
                        payment_details = getString(R.string.payment_details, record.getTitle(), record.getSubtitle(), title.replace("|", " / "), price, bonus_percent, commission, total);
                    }
                    break;

                case "premio":
                case "reembolso":
                case "transferenciaRecibida":
                case "fidelizacion":
                    // These labels never show a dialog.
                    show_dialog = false;
                    payment_details = "";
                    break;

                case "transferencia":
                    payment_details = getString(R.string.transfer_format, title, price, bonus_percent, commission, total);
                    break;

                // Both labels show the note unchanged.
                case "reconversion":
                case "saldoBP":
                    break;

                case "conversion":
                    // The price is divided by 200 and floored, so a price of 1000 gives 5 and 1099
                    // also gives 5. The value fills both placeholder pairs of the quotation text.
                    String converted = AppUtils.formatDecimalFr(Math.floor(option.getPrice() / 200), 0, true);
                    payment_details = getString(R.string.quotation, converted, price, converted, price);
                    break;

                case "saldoVm":
                    if (option.getQuantity() == 1)
                        payment_details = getString(R.string.payment_details_vincle, price, bonus_percent, commission, total);
                    break;

                default:
                    // Any other label with quantity 1 uses the record loaded under that label for
                    // the title and subtitle of the payment details; other quantities keep the
                    // note.
                    if (option.getQuantity() == 1) {
                        SmsRecord3 record = AppUtils.loadRecord(activity, option.getLabel());
                        payment_details = getString(R.string.payment_details, record.getTitle(), record.getSubtitle(), title, price, bonus_percent, commission, total);
                    }
                    break;
            }

            if (show_dialog)
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.purchase, payment_details)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, null)
                .show();
        }
    }

    /**
     * Reloads the list when the recharge screen returns, whatever the result.
     */
    private void onRechargeResult(ActivityResult result) {
        loadMovements();
    }

    /**
     * Starts the recharge activity with the two flags from the arguments, and reloads the list on
     * return.
     */
    private void openRecharge(View view) {
        Intent intent = new Intent(activity, PdsRecargarActivity.class);
        intent.putExtra(getString(R.string.show_recharge), rechargeEnabled);
        intent.putExtra(getString(R.string.show_transfer), transferEnabled);
        resultLauncher.launch(intent, this::onRechargeResult);
    }

    private void onTransferClick(View view) {
        showTransferDialog();
    }

    /**
     * Shows a non-cancelable waiting dialog with a transparent background and posts the account
     * parameters to the movements endpoint. Success goes to onMovementsLoaded and failure to
     * showMovementsError; both close the waiting dialog.
     */
    private void loadMovements() {
        View view = getLayoutInflater().inflate(R.layout.waiting_frame, null);
        AlertDialog loadingDialog = new AlertDialog.Builder(activity).setView(view).setCancelable(false).show();
        if (loadingDialog.getWindow() != null)
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // When the secure_conn setting is off, the URL is passed through
        // NetworkErrorMessage.toHttp; the setting defaults to on.
        String mov_url = !settingsPrefs.getBoolean(getString(R.string.secure_conn), true) ? NetworkErrorMessage.toHttp("https://api.example/wspds/movimientos") : "https://api.example/wspds/movimientos";
        pendingRequest = new StringRequest(Request.Method.POST,
                mov_url,
                response -> onMovementsLoaded(loadingDialog, response),
                volleyError -> showMovementsError(loadingDialog, volleyError))
        {
            @Override
            protected Map<String, String> getParams()
            {
                // The body carries the app identifiers and the stored account values, with missing
                // preferences sent as empty strings. Only the key names are logged.
                HashMap<String, String> params = new HashMap<>();
                params.put(getString(R.string.xidapp), AppUtils.getAppIdentifier());
                params.put(getString(R.string.xkeycode), AppUtils.getKeyString());
                params.put(getString(R.string.xidpackage), activity.getPackageName());
                params.put(getString(R.string.app_token), prefs.getString(getString(R.string.app_token), ""));
                params.put(getString(R.string.saved_code_name), prefs.getString(getString(R.string.pref_saved_code_name), ""));
                params.put(getString(R.string.saved_imei), prefs.getString(getString(R.string.pref_saved_imei_obf), ""));
                params.put(getString(R.string.wspds_pin), prefs.getString(getString(R.string.wspds_pin), ""));
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
        int MY_SOCKET_TIMEOUT_MS = 60000;
        // Sets a 60 second timeout with one retry, and a multiplier of 1 keeps the timeout
        // unchanged on retry. sendTransfer uses no retry, so Volley never posts a transfer a
        // second time on its own.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f));
        getQueue().add(pendingRequest);
    }

    /**
     * Closes the waiting dialog and offers a retry that calls sendTransfer again with the same
     * texts; the amount sent is whatever the amount field holds at that moment.
     */
    private void showTransferError(AlertDialog dialog, String[] texts, VolleyError volleyError)
    {
        if (dialog.isShowing())
            dialog.dismiss();
        AppUtils.buildConfirmDialogWithMessage(activity, R.string.error_title, new NetworkErrorMessage(volleyError).toString())
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.retry, (dialog1, whichButton) -> sendTransfer(texts))
                .show();
    }

    /**
     * Reloads maxLimit from preferences, falling back to the default_max_limit string, and enables
     * the transfer button only when the limit is above 5. Text color and icon tint are reset from
     * AppUtils.buildColorStateList on every call.
     */
    private void updateButtons()
    {
        maxLimit = AppUtils.parseAmount(prefs.getString(getString(R.string.pref_max_limit), getString(R.string.default_max_limit)));
        transferButton.setEnabled(maxLimit > 5);
        transferButton.setTextColor(AppUtils.buildColorStateList(activity));
        TextViewCompat.setCompoundDrawableTintList(transferButton, AppUtils.buildColorStateList(activity));
    }

    /**
     * Same pattern as showTransferError, but retry reloads the movement list.
     */
    private void showMovementsError(AlertDialog dialog, VolleyError volleyError) {
        if (dialog.isShowing())
            dialog.dismiss();
        AppUtils.buildConfirmDialogWithMessage(activity, R.string.error_title, new NetworkErrorMessage(volleyError).toString())
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.retry, (dialog1, whichButton) -> loadMovements())
                .show();
    }

    /**
     * Reads the code and message from the transfer reply. The code stays 500 unless parsed, so
     * unreadable JSON leads to the error dialog, which shows the exception message when no server
     * message was read. On code 200 the data object is passed to parseMovements, which rebuilds
     * the list and the stored values from it.
     */
    private void onTransferResponse(AlertDialog dialog, String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        String msg = "";
        String newmovements = "";
        int code = 500;
        try {
            JSONObject json = new JSONObject(response);
            code = json.getInt(getString(R.string.code));
            msg = json.getString(getString(R.string.message));
            if (code == 200)
                newmovements = json.getJSONObject(getString(R.string.data)).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (msg.isEmpty())
                msg = String.valueOf(e.getLocalizedMessage());
        }
        if (dialog.isShowing())
            dialog.dismiss();
        if (code == 200) {
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.transfer_success, msg)
                    .setPositiveButton(R.string.OK, null)
                    .show();
            parseMovements(newmovements);
        }
        else
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.error_title, msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.OK, null)
                    .show();
    }

    /**
     * Applies the loaded list and closes the waiting dialog. When the arguments asked for it, it
     * then opens the recharge screen once by clicking its button.
     */
    private void onMovementsLoaded(AlertDialog dialog, String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        parseMovements(response);
        if (dialog.isShowing())
            dialog.dismiss();
        if (refreshPending) {
            rechargeButton.performClick();
            refreshPending = false;
        }
    }

    /**
     * The listener is cleared in onDetach, so calls after that do nothing.
     */
    private void notifyListener() {
        if (listener != null)
            listener.refreshBalanceTitle();
    }

    /**
     * Rebuilds the list from a response object holding limits, permission flags, bonus, extra
     * message and a data array of movements. Fields are read in order and a JSONException stops
     * reading. Values read before it are kept, later ones keep their defaults, and movements
     * already added stay in the list.
     */
    private void parseMovements(String result) {
        int power_code;
        float bonusPercent = 0;
        // Defaults used when the response lacks these fields.
        String max_limit = "0", extra_message = "", commission_data = "10;10000;20;10000;10;1000";
        List<RechargeOption> mvsList = new ArrayList<>();
        boolean can_recharge = false, can_transfer = false;
        try {
            JSONObject jsonObject = new JSONObject(result);
            max_limit = jsonObject.getString(getString(R.string.max_limit));
            commission_data = jsonObject.getString(getString(R.string.pref_commission_data));
            power_code = jsonObject.getInt(getString(R.string.power_code));
            // A power_code of 1 allows recharge; any other value turns it off.
            can_recharge = power_code == 1;
            can_transfer = jsonObject.getInt(getString(R.string.can_transfer)) == 1;
            bonusPercent = Float.parseFloat(jsonObject.getString(getString(R.string.bonus_percent)));
            extra_message = jsonObject.getString(getString(R.string.extra_message));
            JSONArray jsonMovementsArray = jsonObject.getJSONArray(getString(R.string.data));
            for (int i = 0; i < jsonMovementsArray.length(); i++) {
                JSONObject movementObject = jsonMovementsArray.getJSONObject(i);
                RechargeOption mvData = new RechargeOption(movementObject.getLong(getString(R.string.movement_id)),
                        movementObject.getString(getString(R.string.movement_date)),
                        movementObject.getString(getString(R.string.xcodigo_destino)),
                        movementObject.getString(getString(R.string.xmonto_s)),
                        movementObject.getString(getString(R.string.movement_qty)),
                        movementObject.getString(getString(R.string.movement_bonos)),
                        movementObject.getInt(getString(R.string.movement_capex)),
                        movementObject.getString(getString(R.string.movement_type)),
                        movementObject.getString(getString(R.string.movement_label)));
                mvsList.add(mvData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The list and the stored values are refreshed even when the response is only partly readable
        adapter = new TransactionAdapter(activity, mvsList);
        movementsList.setAdapter(adapter);
        // The empty view shows only when no movement was read.
        emptyView.setVisibility(mvsList.size() > 0 ? View.GONE : View.VISIBLE);
        // apply writes to disk in the background, but the in-memory values change at once, so
        // updateButtons reads the new max limit right after.
        prefs.edit().putString(getString(R.string.pref_max_limit), max_limit)
                .putString(getString(R.string.extra_message), extra_message)
                .putString(getString(R.string.pref_commission_data), commission_data)
                .putBoolean(getString(R.string.pref_power_code), can_recharge)
                .putBoolean(getString(R.string.pref_can_transfer), can_transfer)
                .putFloat(getString(R.string.bonus_percent), bonusPercent).apply();
        updateButtons();
        notifyListener();
    }

    /**
     * Shows the waiting dialog and posts a transfer to the recipient in texts[0]. The amount sent
     * is the amount field, the total including commission from showCommission, not the base in
     * texts[1]. Device maker, brand and model are sent upper-cased in the default locale, and the
     * OS release is sent as is.
     */
    private void sendTransfer(String[] texts) {
        View view = getLayoutInflater().inflate(R.layout.waiting_frame, null);
        AlertDialog tranDialog = new AlertDialog.Builder(activity).setView(view).setCancelable(false).show();
        if (tranDialog.getWindow() != null)
            tranDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        String mov_url = !settingsPrefs.getBoolean(getString(R.string.secure_conn), true) ? NetworkErrorMessage.toHttp("https://api.example/wspds/transferirSaldo") : "https://api.example/wspds/transferirSaldo";
        pendingRequest = new StringRequest(Request.Method.POST, mov_url, response -> onTransferResponse(tranDialog, response), volleyError
                -> showTransferError(tranDialog, texts, volleyError))
        {
            @Override
            protected Map<String, String> getParams()
            {
                HashMap<String, String> params = new HashMap<>();
                params.put(getString(R.string.xidapp), AppUtils.getAppIdentifier());
                params.put(getString(R.string.xkeycode), AppUtils.getKeyString());
                params.put(getString(R.string.xidpackage), activity.getPackageName());
                params.put(getString(R.string.app_token), prefs.getString(getString(R.string.app_token), ""));
                params.put(getString(R.string.saved_code_name), prefs.getString(getString(R.string.pref_saved_code_name), ""));
                params.put(getString(R.string.saved_imei), prefs.getString(getString(R.string.pref_saved_imei_obf), ""));
                params.put(getString(R.string.wspds_pin), prefs.getString(getString(R.string.wspds_pin), ""));
                params.put(getString(R.string.xcodigo_destino), texts[0]);
                params.put(getString(R.string.xmonto_s), Double.toString(amount));
                params.put(getString(R.string.xmanufacturer), android.os.Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.xbrand), android.os.Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.xmodel), android.os.Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.xversionos), android.os.Build.VERSION.RELEASE);
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
        int MY_SOCKET_TIMEOUT_MS = 60000;
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 0, 1f));
        getQueue().add(pendingRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The commission rate comes from preferences, with 0.05 when unset; the stored string must
        // parse as a double or view creation throws.
        View view = inflater.inflate(R.layout.movements_fragment, container, false);
        commissionRate = Double.parseDouble(prefs.getString(getString(R.string.commission_rate), "0.05"));
        emptyView = view.findViewById(R.id.empty_view);
        movementsList = view.findViewById(R.id.trans_list);
        rechargeButton = view.findViewById(R.id.pds_recharge);
        transferButton = view.findViewById(R.id.pds_transfer);
        movementsList.setOnItemClickListener(this::onMovementClick);
        rechargeButton.setOnClickListener(this::openRecharge);
        transferButton.setOnClickListener(this::onTransferClick);
        // The list is reloaded every time the view is created.
        loadMovements();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the queue ends its dispatcher threads; nulling it lets getQueue build a new one
        // if needed.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling the last request in flight keeps Volley from delivering its response, and
        // clearing the listener stops callbacks to the detached host.
        if (pendingRequest != null)
            pendingRequest.cancel();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PagoCallback; any other host fails with a RuntimeException.
        if (context instanceof PagoCallback)
            listener = (PagoCallback) context;
        else
            throw new RuntimeException(getString(R.string.listener_exception, context.toString()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(true);
        // Without arguments, all three flags stay false.
        if (getArguments() != null) {
            rechargeEnabled = getArguments().getBoolean(getString(R.string.show_recharge));
            transferEnabled = getArguments().getBoolean(getString(R.string.show_transfer));
            refreshPending = getArguments().getBoolean(getString(R.string.refresh_pending));
        }
        prefs = activity.getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
        settingsPrefs = activity.getSharedPreferences(getString(R.string.settings_file), Context.MODE_PRIVATE);
        // Crashlytics reports carry the value stored under the wspds_pin key, or the nodevice
        // string when it is unset.
        FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(R.string.wspds_pin), getString(R.string.nodevice)));
    }
}
