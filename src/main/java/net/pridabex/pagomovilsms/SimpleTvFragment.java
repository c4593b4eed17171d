/*
 * Runs a recharge form: the user types a number, which is checked against the provider code from
 * the arguments, and picks an amount from the steps built by AmountRange. Each change recomputes
 * the total with commission and compares it to the balance kept in preferences. Confirming saves
 * the number and posts the recharge through a one-off Volley queue, whose reply updates the stored
 * balance and resets the form. A second path, started from the number box, sends an SMS to a fixed
 * number, either directly with sent and delivery receivers or through the SMS app, depending on
 * mode. All handlers share the values and valid arrays, amount, total, balance and the
 * dialogShowing flag.
 */
package net.pridabex.pagomovilsms;

import app.host.PagoCallback;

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
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.activity.result.contract.ActivityResultContracts;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class SimpleTvFragment extends Fragment {

    // ── Activity launchers ─────────────────────────────────────────────────────
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);

    // ── SMS permission launcher ───────────────────────────────────────────────
    private final androidx.activity.result.ActivityResultLauncher smsPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // The cast is needed because the launcher is declared with a raw type;
                // onPermissionResult then retries the send or shows a toast.
                onPermissionResult((Boolean) isGranted);
            });

    // ── Arguments ─────────────────────────────────────────────────────────────
    private String providerCode;
    /**
     * Passed, together with providerCode, to PdsFrecuentesActivity each time a picker opens.
     */
    private boolean allowFavorites;
    private String notice;        // notice shown in a dialog
    private String mode;
    private AmountRange limits;   // amount limits and rate

    // ── Runtime state ─────────────────────────────────────────────────────────
    private final String[] values = new String[2];
    /**
     * values[0] holds the trimmed number typed in codeInput and values[1] the code of the chosen
     * amount option; valid keeps the matching check results. onCreate starts them as empty strings
     * and false, and onClearClick resets them the same way.
     */
    private final boolean[] valid = new boolean[2];

    /**
     * Raised when the recharge confirm dialog opens, so repeated taps show only one. The cancel,
     * error, retry-cancel and SMS handlers and a successful finish lower it again.
     */
    private boolean dialogShowing = false;
    /**
     * Kept so onDetach can cancel an in-flight recharge; handleResponse clears it once a reply
     * arrives.
     */
    private StringRequest pendingRequest = null;
    /**
     * Only the delivery receiver is held here, so onDestroy can unregister it if no delivery
     * report ever arrives.
     */
    private BroadcastReceiver deliveryReceiver;

    /**
     * Number entered in the number dialog and used in the SMS bodies and SMS confirm messages; it
     * is separate from values[0], which the recharge request sends.
     */
    private String phoneNumber;
    private String smsNumber;
    private double amount = 0.0;
    /**
     * Parsed from preferences in onCreate and replaced after each successful recharge. total is
     * the amount plus commission, recomputed by refreshTotals.
     */
    private double balance;
    private double total;

    // ── Views ─────────────────────────────────────────────────────────────────
    private TextInputEditText codeInput;
    private TextInputEditText amountInput;
    private Button confirmButton;
    private ShapeableImageView clearButton;
    private TextView messageView;
    private TextView helpLink;
    private TextInputLayout amountLayout;

    // ── SharedPreferences ─────────────────────────────────────────────────────
    private SharedPreferences prefs;        // user data and settings
    private SharedPreferences configPrefs;  // app configuration

    // ── Misc ──────────────────────────────────────────────────────────────────
    private androidx.fragment.app.FragmentActivity hostActivity;
    /**
     * Cast from the context in onAttach and set to null in onDetach, so every use checks it first.
     */
    private PagoCallback callback;
    // ── Data for building amount options ─────────────────────────────────────
    private List options;

    // ══════════════════════════════════════════════════════════════════════════
    //  Lifecycle
    // ══════════════════════════════════════════════════════════════════════════

    @Override
    public void onDetach() {
        // Cancelling the pending request keeps Volley from delivering a late reply to this
        // fragment after it has left its host.
        super.onDetach();
        this.callback = null;
        if (pendingRequest != null) pendingRequest.cancel();
    }

    @Override
    public void onDestroy() {
        // Unregisters a delivery receiver that is still waiting before the fragment goes away.
        releaseDeliveryReceiver();
        super.onDestroy();
    }

    /**
     * Does nothing when no receiver is held; nulling the field stops a later call from
     * unregistering the same receiver twice.
     */
    private void releaseDeliveryReceiver() {
        if (deliveryReceiver != null) {
            hostActivity.unregisterReceiver(deliveryReceiver);
            deliveryReceiver = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PagoCallback; any other context fails at attach time with a
        // RuntimeException that carries the context's description.
        if (!(context instanceof PagoCallback)) {
            throw new RuntimeException(getString(R.string.callbacks_exception, context.toString()));
        }
        callback = (PagoCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        setHasOptionsMenu(true);

        // Empty strings let the isEmpty checks on either slot work before any input arrives.
        Arrays.fill(values, "");
        Arrays.fill(valid, false);

        if (getArguments() != null) {
            providerCode= getArguments().getString(getString(R.string.arg_code));
            allowFavorites  = getArguments().getBoolean(getString(R.string.arg_favorites));
            notice = getArguments().getString(getString(R.string.key_message));
            mode  = getArguments().getString(getString(R.string.arg_mode));

            // The arguments give the minimum, maximum, step interval and commission rate; a
            // missing key reads as 0.0.
            limits = new AmountRange(
                    getArguments().getDouble(getString(R.string.arg_min_amount)),
                    getArguments().getDouble(getString(R.string.arg_max_amount)),
                    getArguments().getDouble(getString(R.string.arg_interval)),
                    getArguments().getDouble(getString(R.string.arg_commission)));
        }

        prefs = hostActivity.getSharedPreferences(getString(R.string.prefs_user), Context.MODE_PRIVATE);
        configPrefs = hostActivity.getSharedPreferences(getString(R.string.prefs_config), Context.MODE_PRIVATE);

        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(
                prefs.getString(getString(R.string.pref_account), getString(R.string.default_user_id)));

        // The balance is stored as a string; when it is absent, the init_balance resource text is
        // parsed instead.
        balance = AppUtils.parseAmount(
                prefs.getString(getString(R.string.pref_balance), getString(R.string.init_balance)));

        // Destination of every SMS that this fragment sends or hands to the SMS app.
        smsNumber = getString(R.string.sms_number);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_autorecarga6, container, false);

        // The notice from the arguments is shown each time the view is created, and only when it
        // is not empty.
        if (!notice.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.dialog_notice_title, notice)
                    .setPositiveButton(R.string.btn_ok, null).show();
        }

        // The options are built once per view. selectOption indexes this list by the position that
        // the dialog reports.
        options = limits.buildSteps();

        TextInputLayout numberLayout = v.findViewById(R.id.mobile_field);
        codeInput = v.findViewById(R.id.field_code);
        amountLayout = v.findViewById(R.id.amount_field);
        amountInput = v.findViewById(R.id.field_amount);
        messageView = v.findViewById(R.id.text_warning);
        helpLink = v.findViewById(R.id.text_caret);
        confirmButton = v.findViewById(R.id.btn_register);
        clearButton = v.findViewById(R.id.btn_clear);

        helpLink.setOnClickListener(this::onHelpClick);

        // On each edit this stores the trimmed text, validates it against the provider code, shows
        // the clear button and refreshes the confirm button.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int st, int b, int c) {
                values[0] = s.toString().trim();
                valid[0] = AppUtils.validateField(providerCode, values[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
        });
        codeInput.setOnEditorActionListener(this::onEditorAction);
        codeInput.setOnLongClickListener(this::onNumberLongPress);
        numberLayout.setEndIconOnClickListener(this::openContactPicker);

        amountInput.setOnClickListener(this::showAmountOptions);
        amountInput.setOnLongClickListener(SimpleTvFragment::onAmountLongPress);

        messageView.setOnClickListener(this::showLimits);

        confirmButton.setOnClickListener(this::onRechargeClick);
        clearButton.setOnClickListener(this::onClearClick);

        v.findViewById(R.id.box_mobile).setOnClickListener(this::onNumberFieldClick);

        // Setting the saved number fires the watcher above, which fills values[0] and valid[0] and
        // shows the clear button. That is why the focus check and the hide come after this line.
        codeInput.setText(prefs.getString(getString(R.string.pref_phone), ""));

        if (values[0].isEmpty()) {
            codeInput.requestFocus();
        }

        // Hiding the button after the watcher has run means a fresh form starts without the clear
        // button, even when a saved number was filled in.
        clearButton.setVisibility(View.GONE);
        return v;
    }

    private void refreshTotals() {
        // The amount is scaled by one plus the rate and rounded to two decimals by
        // roundUpDecimals; for example, 100 at a rate of 0.05 gives 105.00.
        total = AppUtils.roundUpDecimals(amount * (limits.getRate() + 1), 2);

        helpLink.setVisibility(View.GONE);

        // Below the lower bound no message is shown. At or above it, the text says either that the
        // balance covers the total or how much more is needed.
        if (amount >= limits.getLowerBound()) {
            if (total <= balance) {
                messageView.setText(
                        androidx.core.text.HtmlCompat.fromHtml(
                                getString(R.string.html_balance_ok,
                                        AppUtils.formatDecimalFr(total, 2, true)),
                                0));
            } else {
                // The shortfall shown is never below pref_fee (10 by default). With total 105 and
                // balance 100 the gap of 5 is under 10, so 10 is shown; with total 130 and balance
                // 100 the gap is 30, and Math.ceil keeps 30.
                String shortfall = (total - balance) < prefs.getInt(getString(R.string.pref_fee), 10)
                        ? AppUtils.formatDecimalFr(prefs.getInt(getString(R.string.pref_fee), 10), 2, true)
                        : AppUtils.formatDecimalFr(Math.ceil(total - balance), 2, true);
                messageView.setText(
                        androidx.core.text.HtmlCompat.fromHtml(getString(R.string.html_balance_low, shortfall),
                                0));
                // The help link appears only when the balance is too low; tapping it runs
                // onHelpClick, which asks the host to toggle.
                helpLink.setVisibility(View.VISIBLE);
            }
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    private void showNumberDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.number_dialog, null);
        TextInputLayout numberLayout = dialogView.findViewById(R.id.dialog_layout);
        TextInputEditText numberInput = dialogView.findViewById(R.id.dialog_input);
        // A local one-element array shadows the field, because the anonymous watcher below must be
        // able to change it.
        boolean[] valid = new boolean[]{false};

        // Starting from the saved number lets the dialog open prefilled.
        phoneNumber = prefs.getString(getString(R.string.pref_phone), "");

        Button btn = new androidx.appcompat.app.AlertDialog.Builder(hostActivity)
                .setView(dialogView)
                .setCancelable(false)
                .setTitle(R.string.enter_phone_dialog)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_save, this::onSaveChoice)
                .show().getButton(DialogInterface.BUTTON_POSITIVE);

        // Save stays disabled until the watcher accepts a number. show() has to run first, since
        // getButton returns the button only after the dialog is shown.
        btn.setEnabled(false);

        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int st, int b, int c) {
                // Spaces are removed before validation, so a number typed with spaces passes the
                // same check as one typed without.
                phoneNumber = s.toString().replace(" ", "").trim();
                valid[0] = AppUtils.validateField(providerCode, phoneNumber);
                btn.setEnabled(valid[0]);
            }

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
        });
        // Pressing Go on the keyboard acts like tapping Save, but only while Save is enabled.
        numberInput.setOnEditorActionListener((tv, actionId, event)
                -> onEditorDone(btn, tv, actionId, event));
        numberLayout.setEndIconOnClickListener(v -> openContacts(numberInput, v));
        // Set after the watcher is attached, so a valid prefilled number enables Save at once.
        numberInput.setText(phoneNumber);
    }

    private void showConfirmDialog() {
        AppUtils.hideKeyboard(hostActivity);

        // mode picks the path: in the SMS-intent mode the text goes to the SMS app; otherwise it
        // is sent through SmsManager after confirmation.
        if (mode.contentEquals(getString(R.string.mode_sms_intent))) {
            String msg = getString(R.string.confirm_sms_intent_msg, phoneNumber);
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.dialog_sms_intent_title, msg)
                    .setNegativeButton(R.string.btn_cancel, (d, w) -> onNumberCancel(d, w))
                    .setPositiveButton(R.string.btn_open_sms_app, (d, w) -> onOpenSmsApp(d, w))
                    .show();
        } else {
            String msg = getString(R.string.confirm_sms_msg, phoneNumber);
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.dialog_confirm_title, msg)
                    .setNegativeButton(R.string.btn_cancel, (d, w) -> onChangeCancel(d, w))
                    .setPositiveButton(R.string.btn_send, (d, w) -> onChangeConfirm(d, w))
                    .show();
        }

        // pref_save_number, true by default, decides whether the number is stored; when it is off,
        // any stored number is removed.
        if (prefs.getBoolean(getString(R.string.pref_save_number), true)) {
            prefs.edit().putString(getString(R.string.pref_phone), phoneNumber).apply();
        } else {
            prefs.edit().remove(getString(R.string.pref_phone)).apply();
        }
    }

    private void onSaveChoice(DialogInterface dialog, int which) {
        if (prefs.getBoolean(getString(R.string.pref_save_number), true)) {
            prefs.edit().putString(getString(R.string.pref_phone), phoneNumber).apply();
        } else {
            prefs.edit().remove(getString(R.string.pref_phone)).apply();
        }
        showConfirmDialog();
    }

    /**
     * Returns true in every case, so the editor action is consumed even when nothing is clicked.
     */
    private static boolean onEditorDone(Button btn, TextView tv, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO && btn.isEnabled()) {
            btn.performClick();
        }
        return true;
    }

    private void onContactResult(TextInputEditText numberInput, androidx.activity.result.ActivityResult result) {
        // Only a successful result that carries data updates the field; the field's watcher then
        // revalidates the picked number.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            String number = result.getData().getStringExtra(getString(R.string.result_number));
            numberInput.setText(number);
        }
    }

    private void openContacts(TextInputEditText numberInput, View v) {
        Intent i = new Intent(hostActivity, PdsFrecuentesActivity.class);
        i.putExtra(getString(R.string.arg_code), providerCode);
        i.putExtra(getString(R.string.arg_favorites), allowFavorites);
        // The picked number goes into the dialog's own field, not into the main form's codeInput.
        launcher.launch(i, result -> onContactResult(numberInput, (androidx.activity.result.ActivityResult) result));
    }

    private void onNumberCancel(DialogInterface d, int w) {
        dialogShowing = false;
    }

    private void onOpenSmsApp(DialogInterface d, int w) {
        String body = getString(R.string.sms_body, phoneNumber);
        openSmsApp(body);
    }

    private void onChangeCancel(DialogInterface d, int w) {
        dialogShowing = false;
    }

    private void onChangeConfirm(DialogInterface d, int w) {
        sendSmsMessage();
    }

    private void requestSmsPermission(DialogInterface d, int w) {
        smsPermissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    /**
     * On a grant the send starts over and now passes the permission check; on a denial only a
     * toast is shown.
     */
    private void onPermissionResult(Boolean result) {
        if (result) {
            sendSmsMessage();
        } else {
            Toast.makeText(hostActivity, R.string.toast_sms_perm_denied, Toast.LENGTH_SHORT).show();
        }
    }

    private void clearNumberAndReset(DialogInterface d, int w) {
        prefs.edit().remove(getString(R.string.pref_phone)).apply();
        // Clearing the text makes the watcher revalidate an empty number before the submit state
        // is refreshed.
        codeInput.setText("");
        codeInput.requestFocus();
        updateSubmitState();
    }

    private void onHelpClick(View v) {
        if (callback != null) {
            callback.onToggle(true);
        }
    }

    private void showLimits(View v) {
        // Runs only once an amount is chosen. The message lists the amount, the rate as a percent,
        // the commission (total minus amount) and the total; at a rate of 0.05 an amount of 100
        // gives 100, 5, 5 and 105.
        if (!values[1].isEmpty()) {
            String msg = getString(R.string.limits_msg,
                    AppUtils.formatDecimalFr(amount, 2, true),
                    AppUtils.formatDecimalFr(limits.getRate() * 100, 2, true),
                    AppUtils.formatDecimalFr(total - amount, 2, true),
                    AppUtils.formatDecimalFr(total, 2, true));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.limits_title, msg)
                    .setPositiveButton(R.string.btn_ok, null).show();
        }
    }

    private void onRechargeCancel(DialogInterface d, int w) {
        dialogShowing = false;
    }

    /**
     * Stores or removes values[0] according to pref_save_number before the request starts.
     */
    private void saveAndRecharge(DialogInterface dialog, int which) {
        if (prefs.getBoolean(getString(R.string.pref_save_number), true)) {
            prefs.edit().putString(getString(R.string.pref_phone), values[0]).apply();
        } else {
            prefs.edit().remove(getString(R.string.pref_phone)).apply();
        }
        submitRecharge();
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Recharge / Clear logic
    // ══════════════════════════════════════════════════════════════════════════

    private void onRechargeClick(View v) {
        if (!dialogShowing) {
            dialogShowing = true;
            // values[0] is formatted as a phone number and values[1] is parsed back into an
            // amount, so the text shows the chosen amount without commission.
            String msg = getString(R.string.confirm_recharge_msg,
                    getString(R.string.caution_details),
                    AppUtils.formatPhoneNumber(values[0]),
                    AppUtils.formatParsedAmountFr(values[1], 2, true));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.dialog_confirm_title, msg)
                    .setNegativeButton(R.string.btn_cancel, (d, w) -> onRechargeCancel(d, w))
                    .setPositiveButton(R.string.btn_recharge, (dialog, which) -> saveAndRecharge(dialog, which))
                    .show();
        }
    }

    private void onClearClick(View v) {
        // Both arrays are reset first. Setting the saved number then refills values[0] and
        // valid[0] through the watcher, which also shows the clear button that is hidden again
        // below.
        Arrays.fill(values, "");
        Arrays.fill(valid, false);

        codeInput.setText(prefs.getString(getString(R.string.pref_phone), ""));

        // An empty string clears values[1] and the amount field text.
        restoreSelection("");

        dialogShowing = false;
        clearButton.setVisibility(View.GONE);

        // Focus moves to the number field only when no saved number was restored.
        if (values[0].isEmpty()) {
            codeInput.requestFocus();
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Contact picker + amount options
    // ══════════════════════════════════════════════════════════════════════════

    private void onNumberFieldClick(View v) {
        showNumberDialog();
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // On Next, the amount picker opens if no amount has been chosen yet; otherwise the
        // keyboard is just hidden.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (values[1].isEmpty()) {
                amountInput.performClick();
            } else {
                AppUtils.hideKeyboard(hostActivity);
            }
        }
        return true;
    }

    private boolean onNumberLongPress(View v) {
        // The reset offer appears only when the current number passes the field_mobile check.
        if (AppUtils.validateField(getString(R.string.field_mobile), values[0])) {
            showResetConfirm();
        }
        return true;
    }

    private void onContactPicked(androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            String number = result.getData().getStringExtra(getString(R.string.result_number));
            codeInput.setText(number);

            // After a number is picked, the amount picker opens next if no amount is set yet.
            if (values[1].isEmpty()) {
                amountInput.performClick();
            }
        }
    }

    private void openContactPicker(View v) {
        Intent intent = new Intent(hostActivity, PdsFrecuentesActivity.class);
        intent.putExtra(getString(R.string.arg_code), providerCode);
        intent.putExtra(getString(R.string.arg_favorites), allowFavorites);
        launcher.launch(intent, result -> onContactPicked((androidx.activity.result.ActivityResult) result));
    }

    private void onAmountPicked(DialogInterface dialog, int which) {
        selectOption(which);
        dialog.dismiss();
    }

    private void onAmountPickedAlt(DialogInterface dialog, int item) {
        selectOption(item);
        dialog.dismiss();
    }

    private void showAmountOptions(View v) {
        AppUtils.hideKeyboard(hostActivity);

        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, R.string.select_amount);

        // The first pick uses a plain list. Once values[1] holds a code, the list becomes
        // single-choice with that option preselected through indexOfCode.
        if (values[1].isEmpty()) {
            builder.setItems(OptionItem.namesOf(options),
                    (d, w) -> onAmountPicked(d, w));
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(options),
                    OptionItem.indexOfCode(options, values[1]),
                    (d, w) -> onAmountPickedAlt(d, w));
        }

        builder.show();
    }

    /**
     * Returning true consumes the long press on the amount field, so nothing else handles it.
     */
    private static boolean onAmountLongPress(View v) {
        return true;
    }

    private void onSentAck(DialogInterface d, int w) {
        dialogShowing = false;
    }

    /**
     * Any result from the SMS app, sent or not, ends the flow and lowers the dialog guard.
     */
    private void onTransferDone(androidx.activity.result.ActivityResult result) {
        dialogShowing = false;
    }

    private void onLoadAgain(DialogInterface d, int w) {
        // Reuses the clear button's handler to reset the form after a successful recharge.
        clearButton.performClick();
    }

    private void onErrorDismiss(DialogInterface d, int w) {
        dialogShowing = false;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Server response handler
    // ══════════════════════════════════════════════════════════════════════════

    private void handleResponse(androidx.appcompat.app.AlertDialog dialog, String response) {
        Log.d("JSONSTR", response);

        // The request has finished, so onDetach has nothing left to cancel.
        pendingRequest = null;

        // The defaults assume failure: status stays 500 unless the JSON holds one, and newBalance
        // is read only when the status is 200.
        int status = 500;
        String message = "";
        String newBalance = "0";

        try {
            JSONObject jObj = new JSONObject(response);
            status     = jObj.getInt(getString(R.string.resp_status));
            message    = jObj.getString(getString(R.string.key_message));
            if (status == 200) {
                newBalance = jObj.getString(getString(R.string.resp_balance));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any parse failure counts as an error. A reply with status 200 and a message but no
            // balance key keeps the server's message and shows it as an error; an unreadable reply
            // gets a ParseError text from NetworkErrorMessage.
            status = 500;
            if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }

        if (dialog.isShowing()) dialog.dismiss();

        // On success the new balance is stored and parsed before the dialog appears. clearPending
        // refreshes the host's balance title and lowers the guard, and OK on the dialog resets the
        // form through onLoadAgain.
        if (status == 200) {
            prefs.edit().putString(getString(R.string.pref_balance), newBalance).apply();
            balance = AppUtils.parseAmount(newBalance);
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.dialog_success_title, message)
                    .setPositiveButton(R.string.btn_ok, (d, w) -> onLoadAgain(d, w)).show();
            clearPending();
        } else {
            // An error leaves the form as it is and lowers the guard when dismissed, so the user
            // can try again.
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.dialog_error_title, message)
                    .setPositiveButton(R.string.btn_ok, (d, w) -> onErrorDismiss(d, w)).show();
        }
    }

    private void onVolleyRetryCancel(DialogInterface d, int w) {
        dialogShowing = false;
    }

    private void onVolleyRetry(DialogInterface d, int w) {
        // A retry builds a new loader dialog and a new request while the guard stays raised.
        submitRecharge();
    }

    private void handleVolleyError(androidx.appcompat.app.AlertDialog dialog, VolleyError error) {
        if (dialog.isShowing()) dialog.dismiss();

        // NetworkErrorMessage turns the Volley error into display text.
        String formattedError = new NetworkErrorMessage(error).toString();

        AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.dialog_error_title, formattedError)
                .setNegativeButton(R.string.btn_cancel, (d, w) -> onVolleyRetryCancel(d, w))
                .setPositiveButton(R.string.btn_try_again, (d, w) -> onVolleyRetry(d, w))
                .show();
    }

    private void showResetConfirm() {
        AppUtils.buildConfirmDialog(
                        hostActivity, R.string.dialog_confirm_title, R.string.confirm_reset_number)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_confirm, (d, w) -> clearNumberAndReset(d, w))
                .show();
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Amount selection
    // ══════════════════════════════════════════════════════════════════════════

    private void selectOption(int which) {
        // The option at the dialog's position supplies the code kept in values[1], and its parsed
        // value becomes amount.
        values[1] = ((OptionItem) options.get(which)).getCode();
        amount = AppUtils.parseAmount(values[1]);
        amountInput.setText(AppUtils.formatDecimalFr(amount, 2, true));

        // refreshTotals has to run before valid[1] is set, because the check uses the total it
        // computes. For example, 100 at a rate of 0.05 with a balance of 100 gives a total of 105,
        // so valid[1] is false.
        refreshTotals();
        valid[1] = amount >= limits.getLowerBound() && total <= balance;
        clearButton.setVisibility(View.VISIBLE);

        // The hint shows the chosen amount when it is positive and falls back to the pick-one
        // prompt for zero.
        if (amount > 0) {
            amountLayout.setHint(getString(R.string.hint_exchange, AppUtils.formatDecimalFr(amount, 2, true)));
        } else {
            amountLayout.setHint(R.string.hint_pick_one);
        }

        updateSubmitState();
    }

    private void restoreSelection(String prevValue) {
        // An empty value clears the selection. Any other value is looked up in options and
        // selected again, which recomputes the totals and validity.
        if (prevValue.isEmpty()) {
            values[1] = prevValue;
            amountInput.setText(prevValue);
        } else {
            int selected = OptionItem.indexOfCode(options, prevValue);
            selectOption(selected);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  SMS helpers
    // ══════════════════════════════════════════════════════════════════════════

    private void sendSmsMessage() {
        // Without SEND_SMS an explanation dialog comes first, and Continue requests the
        // permission; the grant callback then calls this method again.
        if (androidx.core.content.ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.hideKeyboard(hostActivity);
            AppUtils.buildConfirmDialog(hostActivity, R.string.dialog_confirm_title, R.string.dialog_first_open_lead)
                    .setNegativeButton(R.string.btn_cancel, null)
                    .setPositiveButton(R.string.btn_continue, (d, w) -> requestSmsPermission(d, w))
                    .show();
        } else {

            // The sent and delivery pending intents use different actions and request codes and
            // are immutable, so each one matches only its own receiver's filter.
            Intent sentIntent = new Intent("SMS_SENT_ACTION");

            PendingIntent sentPendingIntent = PendingIntent.getBroadcast(
                    hostActivity,
                    100,
                    sentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent deliveryIntent = new Intent("SMS_DELIVERED_ACTION");

            PendingIntent deliveryPendingIntent = PendingIntent.getBroadcast(
                    hostActivity,
                    200,
                    deliveryIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            requireActivity().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each sent receiver unregisters itself on its first report, so one receiver
                    // handles one message.
                    hostActivity.unregisterReceiver(this);
                    int resultCode = getResultCode();
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(context, R.string.sent_failure_no_service, Toast.LENGTH_SHORT).show();
                            break;
                        // Result codes 7 and 8 each have their own message; any other failure
                        // falls through to the generic toast.
                        case 7:
                            Toast.makeText(context, R.string.sent_failure_short_code, Toast.LENGTH_SHORT).show();
                            break;
                        case 8:
                            Toast.makeText(context, R.string.sent_failure_short_code_never, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.sent_failure_generic, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }, new IntentFilter("SMS_SENT_ACTION"));

            // Any delivery receiver left from an earlier send is dropped first, so only one waits
            // at a time. The new one is stored so onDestroy can release it.
            releaseDeliveryReceiver();
            requireActivity().registerReceiver(deliveryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    hostActivity.unregisterReceiver(this);
                    // Cleared here so that releaseDeliveryReceiver does not unregister it a second
                    // time.
                    deliveryReceiver = null;
                    try {
                        // Only an OK result shows the sent dialog; any exception while handling
                        // the report is caught and reported with a toast.
                        if (getResultCode() == Activity.RESULT_OK) {
                            showSmsSent();
                        } else {
                            Toast.makeText(context,
                                    R.string.sent_failure_generic,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.sms_delivery_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new IntentFilter("SMS_DELIVERED_ACTION"));

            // Send the SMS
            SmsManager smsManager = SmsManager.getDefault();
            String smsBody = getString(R.string.sms_body, phoneNumber);
            // No service center address is given, so the default one is used; the body embeds
            // phoneNumber and goes to smsNumber.
            smsManager.sendTextMessage(smsNumber, null, smsBody, sentPendingIntent, deliveryPendingIntent);
        }
    }

    private void showSmsSent() {
        AppUtils.buildConfirmDialog(
                        hostActivity,
                        R.string.dialog_sms_title,
                        R.string.dialog_sms_msg)
                .setPositiveButton(R.string.btn_ok, (d, w) -> onSentAck(d, w))
                .show();
    }

    private void openSmsApp(String body) {
        AppUtils.hideKeyboard(hostActivity);

        // The SENDTO URI comes from sms_uri_base filled with smsNumber, and the body goes in the
        // extra named by extra_sms_body.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse(getString(R.string.sms_uri_base, smsNumber)));
        sendIntent.putExtra(getString(R.string.extra_sms_body), body);

        try {
            launcher.launch(sendIntent, result -> onTransferDone((androidx.activity.result.ActivityResult) result));
        } catch (Exception e) {
            e.printStackTrace();
            dialogShowing = false;
            Toast.makeText(hostActivity, R.string.sms_app_error, Toast.LENGTH_SHORT).show();
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  HTTP method
    // ══════════════════════════════════════════════════════════════════════════

    private void updateSubmitState() {
        // Confirm is enabled only when both the number and the amount have passed their checks.
        boolean enabled = valid[0] && valid[1];
        confirmButton.setEnabled(enabled);
    }

    private void submitRecharge() {
        // A non-cancelable loader dialog stays up until handleResponse or handleVolleyError
        // dismisses it.
        View dialogView = getLayoutInflater().inflate(R.layout.loader_dialog, null);

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(hostActivity)
                .setView(dialogView).setCancelable(false).show();

        // getWindow can return null, hence the check before the background is made transparent.
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        String reqUrl = "https://payments.example/ws/recharge";

        // When compat_ssl is false (it defaults to true), the URL is passed through
        // NetworkErrorMessage.toHttp.
        if (!configPrefs.getBoolean(getString(R.string.compat_ssl), true)) {
            reqUrl = NetworkErrorMessage.toHttp(reqUrl);
        }

        pendingRequest = new StringRequest(Request.Method.POST,
                reqUrl,
                response -> handleResponse(dialog, response),
                error -> handleVolleyError(dialog, error)) {
            // Volley calls getParams when it builds the POST body, so values[0] and total are read
            // at send time.
            @Override
            protected Map getParams() {
                Map params = new HashMap<>();
                params.put(SimpleTvFragment.this.getString(R.string.http_param_version), AppUtils.getAppIdentifier());
                params.put(SimpleTvFragment.this.getString(R.string.http_param_partner), AppUtils.getKeyString());
                params.put(SimpleTvFragment.this.getString(R.string.http_param_package), hostActivity.getPackageName());
                params.put(SimpleTvFragment.this.getString(R.string.http_param_phone), prefs.getString(SimpleTvFragment.this.getString(R.string.http_param_phone), ""));
                params.put(SimpleTvFragment.this.getString(R.string.http_param_mobile), prefs.getString(SimpleTvFragment.this.getString(R.string.pref_mobile), ""));
                params.put(SimpleTvFragment.this.getString(R.string.http_param_email), prefs.getString(SimpleTvFragment.this.getString(R.string.pref_email), ""));
                params.put(SimpleTvFragment.this.getString(R.string.pref_account), prefs.getString(SimpleTvFragment.this.getString(R.string.pref_account), ""));
                params.put(SimpleTvFragment.this.getString(R.string.arg_code), providerCode);
                params.put(SimpleTvFragment.this.getString(R.string.result_number), values[0]);
                // The amount sent is total, the chosen amount plus commission, not the bare
                // amount.
                params.put(SimpleTvFragment.this.getString(R.string.result_amount), Double.toString(total));
                params.put(SimpleTvFragment.this.getString(R.string.http_param_manufacturer), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(SimpleTvFragment.this.getString(R.string.http_param_brand), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(SimpleTvFragment.this.getString(R.string.http_param_model), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(SimpleTvFragment.this.getString(R.string.http_param_os_ver), Build.VERSION.RELEASE);

                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
        // Sets a 60-second timeout with no retries and a backoff multiplier of 1, so a timeout
        // goes straight to handleVolleyError, whose Try again starts a new request.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1f));
        // Each submit builds its own queue with a 1 MiB disk cache in the app's cache directory,
        // and the finished listener stops that queue once its request completes.
        DiskBasedCache cache = new DiskBasedCache(hostActivity.getCacheDir(), 1024 * 1024);
        HurlStack stack = new HurlStack();
        BasicNetwork network = new BasicNetwork(stack);
        RequestQueue queue = new RequestQueue(cache, network);
        queue.start();
        queue.addRequestFinishedListener(q -> queue.stop());
        queue.add(pendingRequest);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Convenience helpers
    // ══════════════════════════════════════════════════════════════════════════

    private void clearPending() {
        if (callback != null) {
            // Asks the host to refresh its balance title; this is skipped when the fragment is
            // detached.
            callback.refreshBalanceTitle();
        }
        dialogShowing = false;
    }
}
