/*
 * Drives a mobile recharge screen. The user picks an operator, enters an identification number and
 * an amount, and the screen shows the total with the rate added and checks it against a stored
 * balance. A valid form opens a confirmation dialog that posts the recharge to a server with
 * Volley. A separate phone dialog sends an SMS instead, either through the SMS composer or
 * directly through SmsManager. The fieldValues and fieldValid arrays, the amount figures and the
 * busy flag are shared by the text watchers, the dialog callbacks and the network callbacks, and
 * busy keeps more than one confirmation flow from running at once.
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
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

@SuppressLint("InflateParams")
public class NetunoFragment extends Fragment {

    /**
     * Host activity, cast in onAttach and cleared in onDetach, so each use is null-checked.
     */
    private PagoCallback listener;
    private FragmentActivity hostActivity;
    /**
     * These four are read from the fragment arguments in onCreate. If there are no arguments they
     * stay null.
     */
    private String carrierCode;
    private String rechargeType;
    private String warningMessage;
    private AmountRange limits;

    /**
     * Slot 0 holds the selected operator code, slot 1 the trimmed number text and slot 2 the
     * amount as formatted by AppUtils.formatTwoDecimals. fieldValid uses the same indexes, and
     * updateSubmitState needs all three to be true.
     */
    private final String[] fieldValues = new String[3];
    private final boolean[] fieldValid = new boolean[3];
    private SharedPreferences prefs;
    private SharedPreferences settingsPrefs;

    private TextInputEditText operatorField;
    private TextInputLayout operatorLayout;
    private TextInputEditText phoneField;
    private TextInputEditText amountField;
    private TextInputLayout amountLayout;
    private TextView messageText;
    private TextView infoIcon;
    private Button submitButton;
    private ShapeableImageView clearButton;

    /**
     * Holds OptionItem entries built from two parallel resource arrays. Each get() result is cast
     * to OptionItem.
     */
    private List operators = new ArrayList<>();

    /**
     * amount is the parsed input, or 0 when the input is invalid. total is amount plus the rate.
     * balance is parsed from the stored current_balance preference and refreshed after a
     * successful recharge.
     */
    private double amount = 0;
    private double total;
    private double balance;

    private String phoneNumber;
    /**
     * Set when a confirmation flow starts. Cancel buttons, failures, the SMS result and the
     * success dialogs clear it, and while it is set a second pay or confirm tap is ignored.
     */
    private boolean busy = false;
    /**
     * SMS recipient taken from a string resource in onCreate. Both the composer intent and the
     * direct send use it.
     */
    private String smsDestination;

    /**
     * The in-flight recharge request and its lazily built queue. onDestroy cancels and stops both.
     */
    private StringRequest pendingRequest = null;
    private RequestQueue requestQueue = null;
    /**
     * Delivery-report receiver kept in a field so that the sent-status receiver and onDestroy can
     * unregister it.
     */
    private BroadcastReceiver deliveryReceiver = null;

    /**
     * Registered in the field initializer, while the fragment is still being constructed.
     * sendSmsIntent uses it to open the SMS composer and get a result back.
     */
    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);

    /**
     * Result launchers must be registered before the fragment is started, so this one is created
     * at construction. A grant leads back into sendSms.
     */
    private final ActivityResultLauncher smsPermissionLauncher = this.registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), this::onSmsPermissionResult
    );

    /**
     * Refreshes the text under the amount field and the info icon. It also recomputes total, which
     * the amount watcher reads right after this call to set fieldValid[2].
     */
    private void updateAmountMessage() {
        // The rate is added as a fraction. For example, an amount of 100 with a rate of 0.05 gives
        // 100 × 1.05 = 105, and AppUtils.roundUpDecimals then reduces it to two decimals.
        total = AppUtils.roundUpDecimals(amount * (limits.getRate() + 1.0), 2);

        infoIcon.setVisibility(View.GONE);

        if (amount >= limits.getLowerBound()) {
            // Covered by the balance: only the total charge is shown.
            if (total <= balance) {
                messageText.setText(HtmlCompat.fromHtml(getString(R.string.total_charge,
                        AppUtils.formatDecimalFr(total, 2, true)), 0));
            } else {
                // The shortfall shown is at least the balance_minimum preference, 10 by default.
                // With total 105 and balance 100, the gap of 5 is below 10, so 10 is shown. With
                // balance 40, the gap of 65 is shown as ceil(65) = 65. A gap of 12.3 is shown as
                // 13.
                String parsed;
                if (total - balance < prefs.getInt(getString(R.string.balance_minimum), 10))
                    parsed = AppUtils.formatDecimalFr(
                            prefs.getInt(getString(R.string.balance_minimum), 10), 2, true
                    );
                else parsed = AppUtils.formatDecimalFr(Math.ceil(total - balance), 2, true);

                messageText.setText(HtmlCompat.fromHtml(getString(R.string.you_pay, parsed), HtmlCompat.FROM_HTML_MODE_LEGACY));
                // The icon only appears for a shortfall. Tapping it calls the host's
                // onToggle(true).
                infoIcon.setVisibility(View.VISIBLE);
            }
            messageText.setVisibility(View.VISIBLE);
        } else if (amount > 0) {
            messageText.setText(HtmlCompat.fromHtml(getString(R.string.min_value,
                    AppUtils.formatDecimalFr(limits.getLowerBound(), 2, true)), 0));
            messageText.setVisibility(View.VISIBLE);
        } else {
            messageText.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for the phone number used by the SMS flow. Confirming leads to onPhoneConfirmed and
     * then to showConfirmDialog.
     */
    private void showPhoneDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_netuno_id, null);
        TextInputEditText dialogPhoneInput = dialogView.findViewById(R.id.dialog_phone_field);

        final Button positiveButton = new AlertDialog.Builder(hostActivity)
                .setView(dialogView)
                .setCancelable(false)
                .setTitle(R.string.main_menu_phone_title)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .setPositiveButton(R.string.dialog_button_yes, this::onPhoneConfirmed)
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE);
        // Yes stays disabled until the trimmed text matches the phone_number_regex pattern. The
        // watcher below toggles it on every edit.
        positiveButton.setEnabled(false);

        dialogPhoneInput.addTextChangedListener(
                new TextWatcher() {
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count
                    ) {
                        // phoneNumber is a field, so the last edit here is the value that the
                        // later SMS dialogs and the saved preference use.
                        phoneNumber = s.toString().trim();
                        positiveButton.setEnabled(AppUtils.validateField(getString(
                                R.string.phone_number_regex), phoneNumber));
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    public void afterTextChanged(Editable s) {
                    }
                }
        );

        // The Go key only clicks Yes when the button is enabled. Returning true consumes every
        // editor action, whichever key was pressed.
        dialogPhoneInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                if (positiveButton.isEnabled()) {
                    positiveButton.performClick();
                }
            }
            return true;
        });

        // Prefilling after the watcher is attached runs onTextChanged once, so a stored valid
        // number enables Yes right away.
        dialogPhoneInput.setText(prefs.getString(getString(R.string.last_phone), ""));
    }

    /**
     * Starts the SMS confirmation, guarded by busy. A type_sms recharge type sends through the
     * composer intent, and any other type sends directly through sendSms after a retry-style
     * prompt.
     */
    private void showConfirmDialog() {
        if (!busy) {
            busy = true;

            AppUtils.hideKeyboard(hostActivity);

            if (rechargeType.contentEquals(getString(R.string.type_sms))) {
                String message = getString(
                        R.string.output_text_sms,
                        phoneNumber
                );

                AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.send_sms_title, message).setNegativeButton(
                        R.string.dialog_button_cancel,
                        this::onSmsConfirmCancel
                ).setPositiveButton(R.string.dialog_button_send, this::onSmsConfirmSend).show();
            } else {
                String message = getString(
                        R.string.retry_message,
                        phoneNumber
                );

                AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.main_menu_recharge_title, message).setNegativeButton(
                        R.string.dialog_button_cancel,
                        this::onRetryCancel
                ).setPositiveButton(R.string.dialog_button_yes_continue, this::onRetryConfirm).show();
            }

            // Saves or removes the last phone number, following the save_last_inputs setting,
            // which defaults to true. onPhoneConfirmed has already done the same just before.
            if (prefs.getBoolean(getString(R.string.save_last_inputs), true))
                prefs.edit().putString(getString(R.string.last_phone), phoneNumber).apply();
            else prefs.edit().remove(getString(R.string.last_phone)).apply();
        }
    }

    /**
     * Refreshes the host's balance title before clearing busy. The host is null-checked because it
     * may already be detached.
     */
    private void resetBusy() {
        if (listener != null) listener.refreshBalanceTitle();
        busy = false;
    }

    /**
     * Sends the SMS with SmsManager when SEND_SMS is granted. Otherwise it first shows a prompt
     * whose button launches the permission request, and a grant calls this method again.
     */
    private void sendSms() {
        if (
                ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.SEND_SMS)
                        != PackageManager.PERMISSION_GRANTED
        ) {
            AppUtils.hideKeyboard(hostActivity);

            // Cancelling here goes through onRetryCancel, which only clears busy.
            AppUtils.buildConfirmDialog(hostActivity, R.string.main_menu_recharge_title,
                    R.string.sms_permission_message).setNegativeButton(R.string.dialog_button_cancel, this::onRetryCancel).setPositiveButton(
                            R.string.permissions_ask_again_button, this::onSmsPermissionRationale
                    ).show();
        } else {
            // The two PendingIntents use different request codes and different actions, so neither
            // replaces the other. FLAG_IMMUTABLE gives the explicit mutability that newer Android
            // versions require.
            PendingIntent sentPI = PendingIntent.getBroadcast(
                    hostActivity, 100, new Intent("SMS_SENT_ACTION"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );

            PendingIntent deliveredPI = PendingIntent.getBroadcast(
                    hostActivity, 200, new Intent("SMS_DELIVERED_ACTION"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );

            // Receiver para SMS enviado
            requireActivity().registerReceiver(
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Each receiver removes itself when it fires, so each send registers a
                            // fresh pair.
                            hostActivity.unregisterReceiver(this);
                            // When the send fails, busy is released here and the delivery receiver
                            // is removed so that it does not stay registered. On success busy
                            // stays set until the delivery report arrives.
                            if (getResultCode() != Activity.RESULT_OK) {
                                busy = false;
                                if (deliveryReceiver != null) {
                                    hostActivity.unregisterReceiver(deliveryReceiver);
                                    deliveryReceiver = null;
                                }
                            }
                            switch (getResultCode()) {
                                case Activity.RESULT_OK:
                                    // El SMS se envió correctamente
                                    break;
                                case SmsManager.RESULT_ERROR_RADIO_OFF:
                                case SmsManager.RESULT_ERROR_NO_SERVICE:
                                    Toast.makeText(
                                            context,
                                            R.string.error_no_service,
                                            Toast.LENGTH_SHORT
                                    ).show();
                                    break;
                                case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                                    Toast.makeText(
                                            context,
                                            R.string.error_short_code_not_allowed,
                                            Toast.LENGTH_SHORT
                                    ).show();
                                    break;
                                case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                                    Toast.makeText(
                                            context,
                                            R.string.error_short_code_never_allowed,
                                            Toast.LENGTH_SHORT
                                    ).show();
                                    break;
                                default:
                                    Toast.makeText(context, R.string.error_generic_failure,
                                            Toast.LENGTH_SHORT
                                    ).show();
                                    break;
                            }
                        }
                    }, new IntentFilter("SMS_SENT_ACTION")
            );

            // Receiver para SMS entregado
            requireActivity().registerReceiver(
                    deliveryReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            hostActivity.unregisterReceiver(this);
                            deliveryReceiver = null;
                            try {
                                // Delivery success opens a dialog whose OK clears busy. A failed
                                // delivery clears busy here.
                                if (getResultCode() == Activity.RESULT_OK) {
                                    // SMS entregado con éxito
                                    showSmsSentDialog();
                                } else {
                                    busy = false;
                                    Toast.makeText(context, R.string.error_generic_failure,
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(
                                        context,
                                        R.string.sms_send_fail,
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    }, new IntentFilter("SMS_DELIVERED_ACTION")
            );

            SmsManager smsManager = SmsManager.getDefault();
            String message = getString(
                    R.string.sms_text,
                    phoneNumber
            );
            // The status broadcasts above drive everything after this call. The text is the
            // sms_text resource filled with phoneNumber.
            smsManager.sendTextMessage(smsDestination, null, message, sentPI, deliveredPI);
        }
    }

    /**
     * Yes callback of the phone dialog. It stores or removes the number by the same rule as
     * showConfirmDialog before starting that flow.
     */
    private void onPhoneConfirmed(DialogInterface dlg, int action) {
        if (prefs.getBoolean(getString(R.string.save_last_inputs), true))
            prefs.edit().putString(getString(R.string.last_phone), phoneNumber).apply();
        else prefs.edit().remove(getString(R.string.last_phone)).apply();

        showConfirmDialog();
    }

    private void onSmsConfirmCancel(DialogInterface dlg, int action) {
        busy = false;
    }

    private void onSmsConfirmSend(DialogInterface dlg, int action) {
        sendSmsIntent(getString(
                R.string.sms_text,
                phoneNumber
        ));
    }

    private void onRetryCancel(DialogInterface dlg, int action) {
        busy = false;
    }

    private void onRetryConfirm(DialogInterface dlg, int action) {
        sendSms();
    }

    private void onSmsPermissionRationale(DialogInterface dlg, int action) {
        smsPermissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    private void onSmsPermissionResult(Boolean granted) {
        if (granted) {
            sendSms();
        } else {
            busy = false;
            Toast.makeText(hostActivity, R.string.permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reached through the long-press on the number field and the final confirm dialog. It clears
     * the saved operator and number and resets the form.
     */
    private void onClearConfirm(DialogInterface dlg, int action) {

        prefs.edit().remove(getString(R.string.last_operator)).remove(getString(R.string.last_id_number)).apply();

        fieldValid[0] = true;
        // The code becomes the default code resource, while the label shows the first operator
        // entry's name.
        fieldValues[0] = getString(R.string.last_operator_default);

        operatorField.setText(((OptionItem) operators.get(0)).getName());

        // Emptying the text runs the number watcher, which recomputes fieldValid[1] and shows the
        // clear button before updateSubmitState runs again.
        phoneField.setText("");
        phoneField.requestFocus();

        updateSubmitState();
    }

    private void onInfoClick(View v) {
        if (listener != null) {
            listener.onToggle(true);
        }
    }

    /**
     * Single-choice picker callback. It applies the tapped index and then closes the picker.
     */
    private void onOperatorSelected(DialogInterface dialog, int which) {
        selectOperator(which);
        dialog.dismiss();
    }

    /**
     * Opens the recharge summary built from the operator code and number joined by
     * AppUtils.joinWithDash and the formatted amount. Cancel clears busy, and Recharge calls
     * onPayConfirm.
     */
    private void onPayClick(View v) {
        if (!busy) {
            busy = true;
            String message = getString(
                    R.string.output_text_main,
                    getString(R.string.phone_number),
                    AppUtils.joinWithDash(fieldValues[0], fieldValues[1]),
                    AppUtils.formatParsedAmountFr(fieldValues[2], 2, true)
            );

            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.main_menu_recharge_title, message).setNegativeButton(
                    R.string.dialog_button_cancel,
                    this::onPayCancel
            ).setPositiveButton(R.string.dialog_button_recharge, this::onPayConfirm).show();
        }
    }

    /**
     * Resets the form. The order matters, because each setText below runs a watcher that refills
     * fieldValues and fieldValid.
     */
    private void onClearClick(View v) {
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);

        // selectOperator marks the operator valid and shows the clear button, so the button is
        // hidden again at the end of this method.
        selectOperatorByCode(prefs.getString(getString(R.string.last_operator), getString(R.string.last_operator_default)));

        phoneField.setText(prefs.getString(getString(R.string.last_id_number), ""));

        amountField.setText("");

        busy = false;

        clearButton.setVisibility(View.GONE);

        // fieldValues[1] was refilled by the number watcher during the setText above. Focus only
        // moves to the field when no saved number exists.
        if (fieldValues[1].isEmpty()) phoneField.requestFocus();
    }

    private void onPhoneClick(View v) {
        showPhoneDialog();
    }

    /**
     * Shows the operator list with the entry for the current code preselected. Picking one goes
     * through onOperatorSelected.
     */
    private void onOperatorFieldClick(View v) {
        AppUtils.hideKeyboard(hostActivity);

        MaterialAlertDialogBuilder operatorDialog = AppUtils.buildDialogFromRes(hostActivity, R.string.operator_picker_title);
        operatorDialog.setSingleChoiceItems(
                OptionItem.namesOf(operators),
                OptionItem.indexOfCode(operators, fieldValues[0]),
                this::onOperatorSelected
        );
        operatorDialog.show();
    }

    /**
     * Long-press opens the delete confirmation only when the number matches the id_type_regex
     * pattern. Returning true consumes the press either way.
     */
    private boolean onPhoneLongClick(View v) {
        if (AppUtils.validateField(getString(R.string.id_type_regex), fieldValues[1])) {
            showFinalConfirm();
        }
        return true;
    }

    /**
     * Attached to the number field despite its name. Next moves focus to the amount while
     * fieldValues[2] is still empty, and otherwise hides the keyboard. Every action is consumed.
     */
    private boolean onAmountEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (fieldValues[2].isEmpty()) amountField.requestFocus();
            else AppUtils.hideKeyboard(hostActivity);
        }
        return true;
    }

    /**
     * Tapping the amount message shows a breakdown only when the amount is valid. The rate is
     * shown as a percentage and the fee as total minus amount, so an amount of 100 at a rate of
     * 0.05 shows 5.00 and a fee of 5.
     */
    private void onAmountInfoClick(View v) {
        if (fieldValid[2]) {
            String message = getString(
                    R.string.amount_info,
                    AppUtils.formatDecimalFr(amount, 2, true),
                    AppUtils.formatDecimalFr(limits.getRate() * 100.0, 2, true),
                    AppUtils.formatDecimalFr(total - amount, 2, true),
                    AppUtils.formatDecimalFr(total, 2, true)
            );

            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.info_label, message).setPositiveButton(
                    R.string.dialog_button_ok,
                    null
            ).show();
        }
    }

    /**
     * Both long-press handlers consume the press, so the fields' default long-press behaviour does
     * not run.
     */
    private static boolean onOperatorLongClick(View v) {
        return true;
    }

    private static boolean onAmountLongClick(View v) {
        return true;
    }

    private void onPayCancel(DialogInterface dlg, int action) {
        busy = false;
    }

    /**
     * Saves or removes the last operator and number by the save_last_inputs setting, then starts
     * the request. busy stays set through the request.
     */
    private void onPayConfirm(DialogInterface dlg, int action) {
        if (prefs.getBoolean(getString(R.string.save_last_inputs), true))
            prefs.edit().putString(getString(R.string.last_operator), fieldValues[0]).putString(
                    getString(R.string.last_id_number),
                    fieldValues[1]
            ).apply();
        else prefs.edit().remove(getString(R.string.last_operator)).remove(getString(R.string.last_id_number)).apply();

        performRecharge();
    }

    private void onResultDismiss(DialogInterface dlg, int action) {
        busy = false;
    }

    /**
     * Result of the SMS composer, whatever the result code. It only releases busy.
     */
    private void onSmsLauncherResult(ActivityResult result) {
        busy = false;
    }

    /**
     * Clicking the clear button runs onClearClick, which resets the form after a successful
     * recharge.
     */
    private void onRechargeSuccessOk(DialogInterface dialog, int which) {
        clearButton.performClick();
    }

    private void onRechargeErrorOk(DialogInterface dialog, int which) {
        busy = false;
    }

    /**
     * Volley success callback. It parses a JSON body with result, message and, on a 200 result,
     * bonus fields, using keys from string resources.
     */
    private void handleRechargeResponse(AlertDialog dialog, String response) {
        Log.d("JSONSTR", response);

        // The request is finished, so onDestroy has nothing left to cancel.
        pendingRequest = null;

        String message = "";
        // Defaults to 500 so that any parse failure falls into the failure branch. The bonus is
        // only read when the body reports 200.
        int resultCode = 500;
        String bonusString = "0";

        try {
            JSONObject object = new JSONObject(response);
            resultCode = object.getInt(getString(R.string.json_result));
            message = object.getString(getString(R.string.json_message));
            if (resultCode == 200) bonusString = object.getString(getString(R.string.json_bonus));
        } catch (JSONException e) {
            e.printStackTrace();
            resultCode = 500;
            // The parse error message is used only when no message was read before the exception.
            // An earlier message is kept.
            if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }

        if (dialog.isShowing()) dialog.dismiss();

        switch (resultCode) {
            case 200:
                // The returned bonus string replaces the stored balance, and balance is then
                // re-parsed from the stored value, with the zero resource as fallback.
                prefs.edit().putString(getString(R.string.current_balance), bonusString).apply();
                balance = AppUtils.parseAmount(prefs.getString(getString(R.string.current_balance), getString(R.string.zero)));
                AppUtils.buildConfirmDialogWithMessage(
                        hostActivity, R.string.result_success,
                        message
                ).setPositiveButton(R.string.dialog_button_ok, this::onRechargeSuccessOk).show();
                // On success busy is released at once. On failure it stays set until the dialog's
                // OK is pressed.
                resetBusy();
                break;
            default:
                AppUtils.buildConfirmDialogWithMessage(
                        hostActivity, R.string.result_failure,
                        message
                ).setPositiveButton(R.string.dialog_button_ok, this::onRechargeErrorOk).show();
                break;
        }
    }

    private void onErrorDismiss(DialogInterface dlg, int action) {
        busy = false;
    }

    private void onErrorRetry(DialogInterface dlg, int action) {
        performRecharge();
    }

    /**
     * Volley error callback. It closes the progress dialog and offers Cancel, which clears busy,
     * or Retry, which calls performRecharge again while busy is still set.
     */
    private void showNetworkError(AlertDialog dialog, VolleyError error) {
        if (dialog.isShowing()) dialog.dismiss();

        AppUtils.buildConfirmDialogWithMessage(
                hostActivity, R.string.result_failure, new NetworkErrorMessage(error).toString()
        ).setNegativeButton(R.string.dialog_button_cancel, this::onErrorDismiss).setPositiveButton(
                R.string.retry_button, this::onErrorRetry
        ).show();
    }

    private void showFinalConfirm() {
        AppUtils.buildConfirmDialog(hostActivity, R.string.main_menu_recharge_title, R.string.final_confirm)
                .setNegativeButton(R.string.dialog_button_cancel, null).setPositiveButton(R.string.dialog_button_yes_delete, this::onClearConfirm)
                .show();
    }

    private void showSmsSentDialog() {
        AppUtils.buildConfirmDialog(hostActivity, R.string.success, R.string.sms_send_success)
                .setPositiveButton(R.string.dialog_button_ok, this::onResultDismiss).show();
    }

    /**
     * Applies the operator at the given list index. It marks the operator field valid, shows the
     * clear button, updates the submit state and sets the operator field's hint from the code
     * through AppUtils.getIdTypeResIdSingular.
     */
    private void selectOperator(int which) {
        fieldValid[0] = true;
        fieldValues[0] = ((OptionItem) operators.get(which)).getCode();

        operatorField.setText(((OptionItem) operators.get(which)).getName());

        clearButton.setVisibility(View.VISIBLE);

        updateSubmitState();

        operatorLayout.setHint(AppUtils.getIdTypeResIdSingular(fieldValues[0]));

        phoneField.requestFocus();
    }

    /**
     * Converts a stored code to a list index through OptionItem.indexOfCode.
     */
    private void selectOperatorByCode(String code) {
        selectOperator(OptionItem.indexOfCode(operators, code));
    }

    /**
     * Opens the SMS composer with an ACTION_SENDTO URI built from the sms_intent_uri resource and
     * smsDestination, with the text put in the body extra. A launch exception releases busy and
     * shows a toast.
     */
    private void sendSmsIntent(String message) {
        AppUtils.hideKeyboard(hostActivity);

        Intent smsIntent = new Intent(
                Intent.ACTION_SENDTO, Uri.parse(
                getString(R.string.sms_intent_uri, smsDestination)
        )
        );

        smsIntent.putExtra(getString(R.string.sms_body_key), message);

        try {
            activityLauncher.launch(smsIntent, this::onSmsLauncherResult);
        } catch (Exception ex) {
            ex.printStackTrace();
            busy = false;
            Toast.makeText(hostActivity, R.string.intent_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Submit is enabled only when the operator, the number and the amount are all valid.
     */
    private void updateSubmitState() {
        final boolean valid = fieldValid[0] && fieldValid[1] && fieldValid[2];
        submitButton.setEnabled(valid);
    }

    /**
     * Shows a progress dialog that cannot be cancelled and posts the form to the recharge
     * endpoint. The response goes to handleRechargeResponse and errors go to showNetworkError, and
     * both close the dialog.
     */
    private void performRecharge() {
        final View dialogView = getLayoutInflater().inflate(
                R.layout.dialog_progress,
                null
        );

        final AlertDialog progressDialog = new AlertDialog.Builder(hostActivity).setView(dialogView).setCancelable(false).show();

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        String requestUrl = "https://recharge-service.example/wspds/recargar";

        // When the is_https setting, which defaults to true, is turned off, the URL is rewritten
        // with NetworkErrorMessage.toHttp.
        if (!settingsPrefs.getBoolean(getString(R.string.is_https), true))
            requestUrl = NetworkErrorMessage.toHttp(requestUrl);

        pendingRequest = new StringRequest(
                Request.Method.POST,
                requestUrl,
                (Response.Listener<String>) response -> handleRechargeResponse(
                        progressDialog,
                        response
                ),
                error -> showNetworkError(progressDialog, error)
        ) {
            @Override
            protected Map getParams() {
                final Map params = new HashMap();
                params.put(getString(R.string.build_brand_upper), AppUtils.getAppIdentifier());
                params.put(getString(R.string.build_id_upper), AppUtils.getKeyString());
                params.put(getString(R.string.json_package), hostActivity.getPackageName());
                params.put(getString(R.string.json_token), prefs.getString(getString(R.string.json_token), ""));
                params.put(getString(R.string.phone_number_regex),
                        prefs.getString(getString(R.string.imsi_number), ""));
                params.put(getString(R.string.json_imei), prefs.getString(getString(R.string.imei_number), ""));
                params.put(getString(R.string.build_id_lower),
                        prefs.getString(getString(R.string.build_id_lower), ""));
                params.put(getString(R.string.build_product), carrierCode);
                // The operator code and the number are joined with no separator, so "V" and
                // "12345678" become "V12345678".
                params.put(getString(R.string.build_host), String.format("%s%s", fieldValues[0], fieldValues[1]));
                // total is sent, not amount, so the server receives the charge with the rate
                // already added.
                params.put(getString(R.string.json_amount), Double.toString(total));
                params.put(getString(R.string.build_manufacturer), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.build_brand_lower), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.build_device), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.build_version_release), Build.VERSION.RELEASE);

                // Logs only the parameter names.
                Log.d("PARAMS", params.keySet().toString());

                return params;
            }
        };

        // 60-second timeout with zero retries, so a timeout goes straight to showNetworkError.
        pendingRequest.setRetryPolicy(
                new DefaultRetryPolicy(60 * 1000, 0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        // The queue is built on the first recharge with a 1 MiB disk cache in the app cache
        // directory and started once. Later retries reuse it.
        if (requestQueue == null) {
            DiskBasedCache cache = new DiskBasedCache(hostActivity.getCacheDir(), 1024 * 1024);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(pendingRequest);
    }

    /**
     * Cancels the pending request so that Volley does not deliver its callbacks after teardown. It
     * then stops the queue and unregisters a delivery receiver that is still waiting.
     */
    @Override
    public void onDestroy() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        if (deliveryReceiver != null) {
            hostActivity.unregisterReceiver(deliveryReceiver);
            deliveryReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PagoCallback) {
            listener = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(R.string.exception_interface, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached for dialogs, preferences and receivers, since many callbacks use it.
        hostActivity = getActivity();

        setHasOptionsMenu(true);

        // Filling with "" before any watcher runs lets the later isEmpty and matches calls work on
        // non-null strings.
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);

        if (getArguments() != null) {
            carrierCode = getArguments().getString(getString(R.string.build_product));
            rechargeType = getArguments().getString(getString(R.string.json_recharge_type));
            warningMessage = getArguments().getString(getString(R.string.json_message));
            // AmountRange is built from four double arguments: minimum, maximum, rate and control
            // number.
            limits = new AmountRange(
                    getArguments().getDouble(getString(R.string.json_amount_min)),
                    getArguments().getDouble(getString(R.string.json_amount_max)),
                    getArguments().getDouble(getString(R.string.json_java_rate)),
                    getArguments().getDouble(getString(R.string.control_number))
            );
        }

        // The entries are built from the parallel label and code arrays.
        operators = OptionItem.loadEntries(hostActivity, R.array.operator_labels, R.array.operator_codes);

        // prefs holds the saved inputs, balance, token and identifiers. settingsPrefs holds the
        // is_https switch.
        prefs = hostActivity.getSharedPreferences(getString(R.string.preference_filename), Context.MODE_PRIVATE);

        settingsPrefs = hostActivity.getSharedPreferences(
                getString(R.string.settings_filename),
                Context.MODE_PRIVATE
        );

        // The Crashlytics user id is the stored build_id_lower value, or the invalid_number
        // resource when none is stored.
        FirebaseCrashlytics.getInstance().setUserId(
                prefs.getString(getString(R.string.build_id_lower), getString(R.string.invalid_number))
        );

        balance = AppUtils.parseAmount(prefs.getString(getString(R.string.current_balance), getString(R.string.zero)));

        smsDestination = getString(R.string.sms_destination);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Wires the views and listeners, then restores the saved operator and number. The restore
        // has to run after the watchers are attached, because it relies on them to fill
        // fieldValues.
        final View view = inflater.inflate(R.layout.fragment_recharge5, container, false);

        // Shows the warning from the arguments in a dialog when it is non-empty.
        if (!warningMessage.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(
                    hostActivity, R.string.last_warning,
                    warningMessage
            ).setPositiveButton(R.string.dialog_button_ok, null).show();
        }

        operatorField = view.findViewById(R.id.operator_field);
        operatorLayout = view.findViewById(R.id.operator_layout);
        phoneField = view.findViewById(R.id.phone_field);
        amountLayout = view.findViewById(R.id.amount_layout);
        amountField = view.findViewById(R.id.amount_field);
        messageText = view.findViewById(R.id.amount_message);
        infoIcon = view.findViewById(R.id.amount_info);
        submitButton = view.findViewById(R.id.main_submit);
        clearButton = view.findViewById(R.id.clear_button);

        final View phoneButton = view.findViewById(R.id.phone_button);

        infoIcon.setOnClickListener(this::onInfoClick);

        operatorField.setOnClickListener(this::onOperatorFieldClick);

        operatorField.setOnLongClickListener(NetunoFragment::onOperatorLongClick);

        phoneField.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count
                    ) {
                        // This watcher validates the number against the pattern and then updates
                        // the submit state.
                        fieldValues[1] = s.toString().trim();
                        // The carrier code supplied in the arguments is used as the validation pattern
                        fieldValid[1] = AppUtils.validateField(
                                carrierCode,
                                fieldValues[1]
                        );

                        // The number is saved as typed only for operator codes matched by the
                        // one-character class [V|E], when it is valid and saving is enabled.
                        if (
                                fieldValues[0].matches("[V|E]") && fieldValid[1]
                                        && prefs.getBoolean(getString(R.string.save_last_inputs), true)
                        ) {
                            prefs.edit().putString(getString(R.string.last_id_number), fieldValues[1]).apply();
                        }
                        clearButton.setVisibility(View.VISIBLE);

                        updateSubmitState();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                }
        );

        phoneField.setOnEditorActionListener(this::onAmountEditorAction);

        phoneField.setOnLongClickListener(this::onPhoneLongClick);

        amountField.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count
                    ) {
                        // A comma is accepted as the decimal mark, so "12,5" is read as "12.5".
                        String amountString = s.toString().trim().replace(",", ".");

                        // A lone separator becomes "0." with the cursor after it. The setText call
                        // runs this watcher again with "0.".
                        if (!amountString.isEmpty() && amountString.startsWith(".") && amountString.length() == 1) {
                            amountField.setText("0.");
                            amountField.setSelection(2);
                            amountString = "0.";
                        }

                        // Text that fails the amount_field pattern counts as 0, so the message is
                        // hidden and the amount is invalid.
                        amount = AppUtils.validateField(
                                getString(R.string.amount_field),
                                amountString
                        ) ? Double.parseDouble(amountString) : 0.0;

                        fieldValues[2] = AppUtils.formatTwoDecimals(amount);

                        updateAmountMessage();

                        // Uses the total just recomputed by updateAmountMessage. The amount is
                        // valid only when it reaches the lower bound and the balance covers the
                        // total, so with balance 100 an amount of 100 at a rate of 0.05 is
                        // invalid.
                        fieldValid[2] = amount >= limits.getLowerBound() && total <= balance;

                        clearButton.setVisibility(View.VISIBLE);

                        // A positive amount is shown in the hint through amount_field_format.
                        // Otherwise the default hint comes back.
                        if (amount>0) amountLayout.setHint(getString(
                                R.string.amount_field_format,
                                AppUtils.formatDecimalFr(amount, 2, true)
                        )); else amountLayout.setHint(R.string.amount_field_hint);

                        updateSubmitState();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                }
        );

        amountField.setOnLongClickListener(NetunoFragment::onAmountLongClick);

        messageText.setOnClickListener(this::onAmountInfoClick);

        submitButton.setOnClickListener(this::onPayClick);

        clearButton.setOnClickListener(this::onClearClick);

        phoneButton.setOnClickListener(this::onPhoneClick);

        // Restores the saved operator, or the default code, and the saved number. The number's
        // setText runs the watcher, which fills fieldValues[1] for the focus check.
        selectOperatorByCode(prefs.getString(getString(R.string.last_operator), getString(R.string.last_operator_default)));

        phoneField.setText(prefs.getString(getString(R.string.last_id_number), ""));

        if (fieldValues[1].isEmpty()) phoneField.requestFocus();

        // Hidden last, because the operator selection and the number watcher above both make it
        // visible.
        clearButton.setVisibility(View.GONE);

        return view;
    }
}
