/*
 * Collects an account number and an amount, adds a rate-based fee, checks the total against a
 * stored daily limit and posts the recharge to a web service through a Volley queue. Two side
 * dialogs instead send an SMS carrying a code to a fixed recipient number, either directly through
 * SmsManager or through the device's SMS app, depending on the mode argument. Text watchers keep
 * values and validFlags in step with the fields, and the submit button is enabled only when both
 * flags hold. The pending flag marks an open operation and is cleared on the exit paths of its
 * dialogs. onAttach requires a PagoCallback host, and onCreate reads the arguments and preferences
 * that onCreateView and the watchers later depend on.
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

/**
 * The InflateParams suppression covers the dialog layouts below, which are inflated with a null
 * parent and passed to AlertDialog.Builder.setView.
 */
@SuppressLint("InflateParams")
public class InterPospagoFragment extends Fragment {
    /**
     * Starts the SMS app and the frequents picker, and hands each result to the callback given at
     * launch.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    /**
     * Index 0 holds the trimmed account number and index 1 the amount formatted to two decimals.
     * Both are reset to empty strings in onCreate and resetForm, so the isEmpty checks never see
     * null.
     */
    private final String[] values = new String[2];
    /**
     * Parallel to values. Index 0 is the account check under operatorCode's rule, and index 1 is
     * the range-and-limit check on the amount. updateSubmitEnabled requires both.
     */
    private final boolean[] validFlags = new boolean[2];
    /**
     * The permission launcher is registered during field initialization because
     * registerForActivityResult must be called before the fragment is started. The result goes to
     * onPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),this::onPermissionResult);
    /**
     * Captured in onCreate and used as the context for dialogs, preferences, receivers and
     * intents.
     */
    private FragmentActivity activity;
    // Services data
    private String operatorCode, notice, mode, recipientCode, recipientNumber;
    /**
     * Passed unchanged to the frequents picker as the CFREQUENT extra.
     */
    private boolean showFrequents;
    /**
     * Built in onCreate from the SMIN, SMAX, SRATE and SFEE2 arguments. It supplies the lower
     * bound and the fee rate used for every total.
     */
    private AmountRange limits;
    // Preferences
    private SharedPreferences prefs, sessionPrefs;
    // UI Elements
    private TextInputEditText phoneInput, amountInput;
    private TextInputLayout amountLayout;
    private ShapeableImageView clearButton;
    private Button submitButton;
    private TextView resultText, detailsText;
    // User defined values
    private double amount = 0;
    /**
     * True while a confirmation, recharge or SMS flow is open. onSubmitClick ignores taps while it
     * is set, and sendSmsRecharge uses the NSMSSENDCANCEL text while it is set.
     */
    private boolean pending = false;
    /**
     * limit is the ceiling parsed from the CLIMIT preference and replaced by the server's value
     * after each successful recharge. total is the amount plus the fee, recomputed by
     * updateAmountDisplay on every amount change.
     */
    private double limit, total;

    // Request
    private StringRequest request = null;
    /**
     * Created lazily by showRechargeDialog, then stopped and set to null in onDetach, so a
     * reattached fragment builds a fresh queue.
     */
    private RequestQueue requestQueue;
    /**
     * Only the delivery receiver is tracked here, because it must be removed in onDetach or before
     * another is registered. The send receiver removes itself.
     */
    private BroadcastReceiver deliveredReceiver;
    // Callback
    private PagoCallback callback;

    /**
     * Clicking the clear button runs resetForm, so the success dialog's OK leaves the form ready
     * for the next recharge.
     */
    private void clickClearInput(DialogInterface d, int w) {
        clearButton.performClick();
    }

    private void resetPendingOnCancel(DialogInterface d, int w) {
        pending = false;
    }

    private void handleRechargeResponse(AlertDialog pd, String s) {
        Log.d("JSONSTR",s);

        // code starts at 500, so a body that fails to parse falls into the failure branch with an
        // empty description.
        int code = 500;
        // This String total shadows the double field; it holds the new limit returned by the
        // server, not the charged amount.
        String desc = "", total = "0";
        // Clearing request first means onDetach no longer tries to cancel a request that has
        // already completed.
        request = null;
        try {
            JSONObject j = new JSONObject(s);
            code = j.getInt(getString(R.string.CCODE));
            desc = j.getString(getString(R.string.CMSG));
            // CTOTAL is read only for a 200 reply; replies with other codes need not contain it.
            if (code==200) total = j.getString(getString(R.string.CTOTAL));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(pd.isShowing()) pd.dismiss();
        if(code==200){
            // The new limit is stored as the server's string and read back through parseAmount, so
            // limit is parsed the same way as in onCreate.
            prefs.edit().putString(getString(R.string.CLIMIT), total).apply();
            limit = AppUtils.parseAmount(prefs.getString(getString(R.string.CLIMIT), getString(R.string.CDAFAULTLIMIT)));
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.NTOTITLE, desc).setPositiveButton(R.string.NUPOK, this::clickClearInput).show();
            // On success pending is cleared here. On failure it stays set until the dialog's OK
            // runs resetPendingOnCancel.
            dismissCallback();
        }else {
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.NCANCEL, desc).setPositiveButton(R.string.NUPOK,this::resetPendingOnCancel).show();
        }

    }

    private void resetPendingOnDismiss(DialogInterface d, int w) {
        pending = false;
    }

    private void retryRecharge(DialogInterface d, int w) {
        // Builds and queues a completely new request with a new progress dialog, and pending stays
        // set across the retry.
        showRechargeDialog();
    }

    /**
     * A network failure leaves pending set until the user picks OK, while Retry goes back through
     * showRechargeDialog.
     */
    private void handleRechargeError(AlertDialog pd, VolleyError error) {
        if (pd.isShowing()) pd.dismiss();
        AppUtils.buildConfirmDialogWithMessage(activity, R.string.NCANCEL, new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.NOK, this::resetPendingOnDismiss)
                .setPositiveButton(R.string.IRETRY, this::retryRecharge).show();
    }

    /**
     * Reached only from a long press on a valid number. Confirming runs clearFormOnConfirm, which
     * also forgets the saved CLASTCODE.
     */
    private void showClearConfirmation() {
        AppUtils.buildConfirmDialog(activity, R.string.NREQUEST, R.string.NAREYOUSURE)
                .setNegativeButton(R.string.NOK, null)
                .setPositiveButton(R.string.IYES, this::clearFormOnConfirm).show();
    }

    /**
     * Runs after the account dialog. In mobile mode the NSMSSENDCANCEL text is handed to the SMS
     * app. Otherwise pending is set before asking, so sendSmsRecharge builds the NSMSSENDCANCEL
     * text, and choosing OK clears the flag instead.
     */
    private void confirmSend() {
        AppUtils.hideKeyboard(activity);
        if (mode.contentEquals(getString(R.string.CMOBILE))) AppUtils.buildConfirmDialog(activity, R.string.NPHONE, R.string.NCONFIRMPHONE)
                .setNegativeButton(R.string.NOK, this::cancelRetryDialog)
                .setPositiveButton(R.string.NRETRY, this::openSmsComposerOnConfirm).show();
        else {pending = true;AppUtils.buildConfirmDialog(activity, R.string.NREQUEST, R.string.NAREYOUSURECANCEL)
                .setNegativeButton(R.string.NOK, this::cancelSendDialog)
                .setPositiveButton(R.string.NSEND, this::sendSmsOnConfirm).show();}
    }

    /**
     * Runs after the code dialog and, unlike confirmSend, leaves pending as it is. A direct send
     * therefore uses the NSMSSEND text unless pending was already set.
     */
    private void showConfirmationAndSave() {
        AppUtils.hideKeyboard(activity);
        if (mode.contentEquals(getString(R.string.CMOBILE))) AppUtils.buildConfirmDialogWithMessage(activity, R.string.NPHONE, getString(R.string.NMESSAGESEND, recipientCode))
                .setNegativeButton(R.string.NOK, this::resetPendingOnNegative)
                .setPositiveButton(R.string.NRETRY, this::composeOnRetryConfirm).show();
        else AppUtils.buildConfirmDialogWithMessage(activity,  R.string.NREQUEST, getString(R.string.NCONFIRMCANCEL, recipientCode))
                .setNegativeButton(R.string.NOK, this::cancelConfirmDialog)
                .setPositiveButton(R.string.NSEND, this::sendSmsOnRetryConfirm).show();
        // Follows the CSAVESETTINGS preference, which defaults to true: the code is kept for
        // prefilling, or any saved one is removed.
        if (prefs.getBoolean(getString(R.string.CSAVESETTINGS), true)) {
            prefs.edit().putString(getString(R.string.CLASTCODE),recipientCode).apply();
        }else prefs.edit().remove(getString(R.string.CLASTCODE)).apply();
    }

    /**
     * Asks the host to refresh its balance title if one is attached, then ends the pending flow.
     */
    private void dismissCallback(){
        if(callback!=null) callback.refreshBalanceTitle();
        pending = false;
    }

    /**
     * Without SEND_SMS permission it asks first, and once the permission is granted
     * onPermissionResult calls this method again from the top.
     */
    private void sendSmsRecharge() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.hideKeyboard(activity);
            AppUtils.buildConfirmDialog(activity, R.string.NREQUEST, R.string.NREQUESTPERMISSIONOK)
                    .setNegativeButton(R.string.NOK, this::resetPendingOnNegative)
                    .setPositiveButton(R.string.PERMISSIONMPOK, this::requestSmsPermission).show();
        } else {

            // Request codes 100 and 200 keep the sent and delivered intents apart, and
            // FLAG_UPDATE_CURRENT reuses an existing intent for the same code instead of adding
            // another.
            PendingIntent sentPI = PendingIntent.getBroadcast(activity, 100, new Intent("SMS_SENT_ACTION"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(activity, 200, new Intent("SMS_DELIVERED_ACTION"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Registrar Receiver para Enviado
            requireActivity().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregisters on the first result, so a send leaves no sent receiver behind.
                    activity.unregisterReceiver(this);
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            // Mensaje enviado correctamente
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(context, R.string.NNOSERVICE, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                            Toast.makeText(context, R.string.NSHORTCODENOTALLOWED, Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                            Toast.makeText(context, R.string.NSHORTCODENEVERALLOWED, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.NGENERICERROR, Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // A failed send produces no delivery report, so the waiting delivery receiver
                    // is removed here.
                    if (getResultCode() != Activity.RESULT_OK) unregisterDeliveredReceiver();
                }
            }, new IntentFilter("SMS_SENT_ACTION"));

// Registrar Receiver para Entregado
            unregisterDeliveredReceiver();
            // Any earlier delivery receiver has just been dropped, so at most one is registered
            // through this field at a time.
            requireActivity().registerReceiver(deliveredReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregisters before handling, so an exception in the code below does not
                    // leave the receiver registered.
                    unregisterDeliveredReceiver();
                    try{
                        if (getResultCode() == Activity.RESULT_OK) {
                            onSmsDelivered();
                        } else {
                            Toast.makeText(context, R.string.NGENERICERROR, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(context, R.string.NSMSERROR, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new IntentFilter("SMS_DELIVERED_ACTION"));

            SmsManager smsManager = SmsManager.getDefault();

            // Picks the NSMSSEND or NSMSSENDCANCEL text by the pending flag, each formatted with
            // recipientCode.
            String msg = pending ? getString(R.string.NSMSSENDCANCEL,recipientCode) : getString(R.string.NSMSSEND, recipientCode);

            // The two PendingIntents passed here are what trigger the sent and delivered receivers
            // registered above.
            smsManager.sendTextMessage(recipientNumber, null, msg, sentPI, deliveredPI);


        }
    }

    /**
     * Can be called more than once. A null field returns at once, and the IllegalArgumentException
     * that unregisterReceiver throws for a receiver that is not registered is caught.
     */
    private void unregisterDeliveredReceiver() {
        if (deliveredReceiver == null) return;
        try {
            activity.unregisterReceiver(deliveredReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        deliveredReceiver = null;
    }

    /**
     * Delivery clears pending at once, and the dialog's OK clears it again.
     */
    private void onSmsDelivered() {
        pending = false;
        AppUtils.buildConfirmDialog(activity, R.string.SENTDELIVERED, R.string.SENTDELIVERED2)
                .setPositiveButton(R.string.NUPOK, this::resetPendingOnDelivered).show();
    }

    /**
     * Opens the SMS app on a SENDTO URI built from recipientNumber, with the text in the CSMSBODY
     * extra, and the user sends it from there. If the launch throws, pending is cleared and a
     * toast is shown; otherwise pending is cleared when the app returns.
     */
    private void openSmsComposer(String msg) {
        AppUtils.hideKeyboard(activity);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(getString(R.string.NSMSURI,recipientNumber)));
        intent.putExtra(getString(R.string.CSMSBODY),  msg);
        try {
            launcher.launch(intent,this::resetPendingOnSmsResult);
        } catch (Exception e) {
            e.printStackTrace();
            pending = false;
            Toast.makeText(activity, R.string.NSMSAPPERROR, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by both text watchers and by the reset paths after validFlags change.
     */
    private void updateSubmitEnabled() {
        boolean enabled = validFlags[0] && validFlags[1];
        submitButton.setEnabled(enabled);
    }

    /**
     * Shows a non-cancelable progress dialog, which only the response or error handler dismisses,
     * then queues the POST.
     */
    private void showRechargeDialog() {
        View view = getLayoutInflater().inflate(R.layout.progress, null);
        AlertDialog pd = new AlertDialog.Builder(activity)
                .setView(view).setCancelable(false).show();
        if (pd.getWindow() != null) pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The CINPV2 session flag, true by default, uses the address as written; when it is false
        // the address is passed through NetworkErrorMessage.toHttp.
        String url = sessionPrefs.getBoolean(getString(R.string.CINPV2), true) ? "https://api.example/wspds/recargar" : NetworkErrorMessage.toHttp("https://api.example/wspds/recargar");
        request = new StringRequest(Request.Method.POST, url,
                response -> handleRechargeResponse(pd, response),
                error -> handleRechargeError(pd, error)
        ){
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put(getString(R.string.ID), AppUtils.getAppIdentifier());
                params.put(getString(R.string.KEY), AppUtils.getKeyString());
                params.put(getString(R.string.PKG), activity.getPackageName());
                params.put(getString(R.string.BIS), prefs.getString(getString(R.string.BIS),""));
                params.put(getString(R.string.PUID),prefs.getString(getString(R.string.CPUID),""));
                params.put(getString(R.string.PKEY),prefs.getString(getString(R.string.CPKEY),""));
                params.put(getString(R.string.CPHONE),prefs.getString(getString(R.string.CPHONE),""));
                params.put(getString(R.string.COPCODE),operatorCode);
                params.put(getString(R.string.PHONE),values[0]);
                // Double.toString sends the total as computed, for example 105.0, not in the
                // two-decimal display form.
                params.put(getString(R.string.CAMOUNT),Double.toString(total));
                params.put(getString(R.string.MAKER),Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.BRAND),Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.MODEL),Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.OS),Build.VERSION.RELEASE);
                Log.d("PARAMS",params.keySet().toString());
                return params;
            }
        };
        // The recharge waits 60 s and is not sent again on a timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0,1f));
        if (requestQueue == null) {
            Cache cache = new DiskBasedCache(activity.getCacheDir(), 1024 * 1024); // 1MB cap
            Network network = new BasicNetwork(new HurlStack());
            // The queue is built and started once, with a 1 MB disk cache, and reused for later
            // requests.
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(request);
    }

    private void updateAmountDisplay() {
        // With amount 100 and a rate of 0.05, 100 × 1.05 gives 105.0, rounded by roundUpDecimals
        // to two decimals.
        total = AppUtils.roundUpDecimals(amount * (1 + this.limits.getRate()), 2);
        detailsText.setVisibility(View.GONE);
        // Inside the lower bound and the limit, the total is shown. At or above the bound but over
        // the limit, the excess and the details link are shown. A positive amount under the bound
        // shows the minimum, and zero hides the result.
        if (amount >= limits.getLowerBound() && total <= limit) {
            resultText.setText(HtmlCompat.fromHtml(getString(R.string.NREMOVETAX,AppUtils.formatDecimalFr(total,2,true)),HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else if (amount >= limits.getLowerBound()) {
            // The excess shown is at least the CADDBS preference, which is 10 when unset. With
            // limit 100, a total of 105 shows 10, while a total of 112.3 shows ceil(12.3) = 13.
            String excess = (total - limit) < prefs.getInt(getString(R.string.CADDBS), 10) ? AppUtils.formatDecimalFr(prefs.getInt(getString(R.string.CADDBS), 10), 2, true) : AppUtils.formatDecimalFr(Math.ceil(total-limit),2,true);
            resultText.setText(HtmlCompat.fromHtml(getString(R.string.NDAILYLIMIT, excess), HtmlCompat.FROM_HTML_MODE_LEGACY));
            detailsText.setVisibility(View.VISIBLE);
        } else if (amount > 0) {
            resultText.setText(HtmlCompat.fromHtml(getString(R.string.NAMOUNTLOWERRRANGE, AppUtils.formatDecimalFr(limits.getLowerBound(), 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            resultText.setVisibility(View.GONE);
            // Returning skips the final setVisibility(VISIBLE), so a zero or unparsable amount
            // keeps the result hidden.
            return;
        }
        resultText.setVisibility(View.VISIBLE);
    }

    /**
     * This dialog edits recipientCode rather than the form. Each keystroke stores the trimmed text
     * and enables the pick button only when it passes the PUID rule. The local phoneInput shadows
     * the field of the same name.
     */
    private void showPhoneEditDialog() {
        View view = getLayoutInflater().inflate(R.layout.edit_text_layout, null);
        TextInputEditText phoneInput = view.findViewById(R.id.phoneField);
        // Estado inicial
        final boolean[] valid = {false};

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view).setCancelable(false)
                .setTitle(R.string.NPHONENUMBER)
                .setNegativeButton(R.string.NOK, null)
                .setPositiveButton(R.string.NPICK, this::onPhoneDialogConfirm)
                .show();

        // Botón ya en ese punto, desactivado
        final Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // getButton returns the button only after show(), so it is disabled here rather than
        // through the builder.
        okBtn.setEnabled(false);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                recipientCode = s.toString().trim();
                // Tu validación específica del código
                valid[0] = AppUtils.validateField(getString(R.string.PUID), recipientCode);
                // Activa/desactiva el botón
                okBtn.setEnabled(valid[0]);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The IME Done key presses the pick button only while it is enabled, which runs
        // onPhoneDialogConfirm and closes the dialog.
        phoneInput.setOnEditorActionListener((v, actionId, event) -> submitPhoneOnImeAction(okBtn, v, actionId, event));

    }

    private void showCodeEditDialog() {
        View view = getLayoutInflater().inflate(R.layout.edit_text_layout2, null);
        TextInputLayout codeLayout = view.findViewById(R.id.layout);
        TextInputEditText codeInput = view.findViewById(R.id.codeField);
        // recipientCode takes the saved value before anything is confirmed, and cancelling the
        // dialog leaves it set.
        recipientCode = prefs.getString(getString(R.string.CLASTCODE), "");
        // Estado inicial
        final boolean[] valid = {false};

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view).setCancelable(false)
                .setTitle(R.string.NCODE)
                .setNegativeButton(R.string.NOK, null)
                .setPositiveButton(R.string.NPICK, this::saveAndConfirmCode)
                .show();

        // Botón ya en ese punto, desactivado
        final Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okBtn.setEnabled(false);

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every space is removed, so "12 34" is checked and stored as "1234", validated
                // under operatorCode's rule.
                recipientCode = s.toString().replace(" ", "").trim();
                // Tu validación específica del código
                valid[0] = AppUtils.validateField(operatorCode, recipientCode);
                // Activa/desactiva el botón
                okBtn.setEnabled(valid[0]);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        codeInput.setOnEditorActionListener((v, actionId, event) -> submitCodeOnImeAction(okBtn, v, actionId, event));

        // Configurar frecuentes
        codeLayout.setEndIconOnClickListener(v -> launchFrequentsPicker(codeInput, v));
        // The prefill is set after the watcher is attached, so a saved code is validated and can
        // enable the button at once.
        codeInput.setText(recipientCode);
    }

    private void cancelSendDialog(DialogInterface d, int w) {
        pending = false;
    }

    private void sendSmsOnConfirm(DialogInterface d, int w) {
        sendSmsRecharge();
    }

    private void cancelRetryDialog(DialogInterface d, int w) {
        pending = false;
    }

    private void composeOnRetryConfirm(DialogInterface d, int w) {
        openSmsComposer( getString(R.string.NSMSSEND, recipientCode));
    }

    private void resetPendingOnNegative(DialogInterface d, int w) {
        pending = false;
    }

    private void openSmsComposerOnConfirm(DialogInterface d, int w) {
        openSmsComposer(getString(R.string.NSMSSENDCANCEL, recipientCode));
    }

    private void cancelConfirmDialog(DialogInterface d, int w) {
        pending = false;
    }

    private void sendSmsOnRetryConfirm(DialogInterface d, int w) {
        sendSmsRecharge();
    }

    private void requestSmsPermission(DialogInterface d, int w) {
        permissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    /**
     * A granted permission resumes sendSmsRecharge, and a denial ends the flow with a toast.
     */
    private void onPermissionResult(Boolean granted) {
        if (granted) sendSmsRecharge();
        else {
            pending = false;
            Toast.makeText(activity, R.string.PERMISSIONREQUIRED, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Emptying the phone text fires its watcher, which clears values[0] and validFlags[0] before
     * updateSubmitEnabled runs.
     */
    private void clearFormOnConfirm(DialogInterface d, int w) {
        prefs.edit().remove(getString(R.string.CLASTCODE)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateSubmitEnabled();
    }

    private void resetPendingOnSmsResult(ActivityResult result) {
        // Runs for any result, so backing out of the SMS app also ends the flow.
        pending = false;
    }

    private void onDetailsClick(View v) {
        // Reached from the details text, which is visible only in the over-limit case, and
        // forwards the tap to the host as onToggle(true).
        if(callback!=null) callback.onToggle(true);
    }

    private boolean onPhoneImeAction(TextView v, int actionId, KeyEvent event) {
        // Next moves to the amount field only while no amount is entered. The method returns true,
        // so every editor action, not only Next, is consumed.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (values[1].isEmpty()) amountInput.requestFocus();
            else AppUtils.hideKeyboard(activity);
        }
        return true;
    }

    /**
     * Clears both arrays, then refills the phone from CLASTCODE instead of leaving it empty. The
     * setText calls fire the watchers, which refill values and validFlags and show the clear
     * button.
     */
    private void resetForm(View v) {
        Arrays.fill(values, "");
        Arrays.fill(validFlags, false);
        phoneInput.setText(prefs.getString(getString(R.string.CLASTCODE), ""));
        amountInput.setText("");
        resultText.setVisibility(View.GONE);
        detailsText.setVisibility(View.GONE);
        updateSubmitEnabled();
        pending = false;
        // Hidden after the setText calls above, because their watchers make the button visible.
        clearButton.setVisibility(View.GONE);
        // By now the watcher has refilled values[0] from the saved code, so focus moves to the
        // phone field only when no code was saved.
        if (values[0].isEmpty()) phoneInput.requestFocus();
    }

    private void onPhoneEditClick(View v) {
        showPhoneEditDialog();
    }

    private void onCodeEditClick(View v) {
        showCodeEditDialog();
    }

    private boolean onPhoneLongClick(View v) {
        // Only a number that passes the CMOBILENUMBER rule offers clearing. Returning true
        // consumes the press either way.
        if (AppUtils.validateField(getString(R.string.CMOBILENUMBER), values[0])) showClearConfirmation();
        return true;
    }

    /**
     * Returns true to consume the long press with no action, so the field's own long-press
     * handling does not run.
     */
    private static boolean onAmountLongClick(View v) {
        return true;
    }

    private void showAmountDetails(View v) {
        // Only a valid amount shows the breakdown. With amount 100 and rate 0.05, the dialog shows
        // 5.00 as the percent, 5.00 as the fee and 105.00 as the total.
        if (validFlags[1]) {
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.NDETAILSTITLE,
                    getString(R.string.NDETAILSECMSG, AppUtils.formatDecimalFr(amount, 2, true), AppUtils.formatDecimalFr(limits.getRate() * 100, 2, true), AppUtils.formatDecimalFr(total - amount, 2, true), AppUtils.formatDecimalFr(total, 2, true))).setPositiveButton(R.string.NUPOK, null).show();
        }
    }

    private void onSubmitClick(View v) {
        // Blocks a second confirmation while one is open or a recharge is in flight. Cancel clears
        // the flag; otherwise the response and error handlers do.
        if (!pending) {
            pending = true;
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.NREQUEST,
                            getString(R.string.NREQSECMSG, getString(R.string.NRECHARGEPHONEAMOUNT), AppUtils.formatPhoneNumber(values[0]),
                                    AppUtils.formatParsedAmountFr(values[1],2,true)))
                    .setNegativeButton(R.string.NOK, this::resetPendingOnSubmitCancel)
                    .setPositiveButton(R.string.CCONTINUE, this::saveAndShowRecharge).show();
        }
    }

    private void resetPendingOnSubmitCancel(DialogInterface d, int w) {
        pending = false;
    }

    private void saveAndShowRecharge(DialogInterface d, int w) {
        // Writes values[0] under CLASTCODE, the same key the code dialog writes, and the phone
        // field is prefilled from that key.
        if (prefs.getBoolean(getString(R.string.CSAVESETTINGS), true)) {
            prefs.edit().putString(getString(R.string.CLASTCODE), values[0]).apply();
        } else prefs.edit().remove(getString(R.string.CLASTCODE)).apply();
        showRechargeDialog();
    }

    private static boolean submitCodeOnImeAction(Button btn, TextView tv, int id, KeyEvent e) {
        // Done presses the button only while it is enabled, and the action is always consumed.
        if (id == EditorInfo.IME_ACTION_DONE && btn.isEnabled()) btn.performClick();
        return true;
    }

    /**
     * Opens the same picker as onFrequentsClick, but the picked value goes into the code field,
     * whose watcher then validates it.
     */
    private void launchFrequentsPicker(TextInputEditText input, View v) {
        Intent intent = new Intent(activity, PdsFrecuentesActivity.class);
        intent.putExtra(getString(R.string.COPCODE),operatorCode);
        intent.putExtra(getString(R.string.CFREQUENT),showFrequents);
        launcher.launch(intent,(pr) -> applyPickedContact(input, pr));
    }

    private void applyPickedContact(TextInputEditText input, ActivityResult result) {
        // Cancelled picks and results without data leave the field unchanged.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null)
            input.setText(result.getData().getStringExtra(getString(R.string.PHONE)));
    }

    private static boolean submitPhoneOnImeAction(Button btn, TextView tv, int id, KeyEvent e) {
        if (id == EditorInfo.IME_ACTION_DONE && btn.isEnabled()) btn.performClick();
        return true;
    }

    private void onPhoneDialogConfirm(DialogInterface d, int w) {
        confirmSend();
    }

    private void saveAndConfirmCode(DialogInterface d, int w) {
        // Follows CSAVESETTINGS as in saveAndShowRecharge, but stores recipientCode before showing
        // the send confirmation.
        if (prefs.getBoolean(getString(R.string.CSAVESETTINGS), true)) {
            prefs.edit().putString(getString(R.string.CLASTCODE), recipientCode).apply();
        } else prefs.edit().remove(getString(R.string.CLASTCODE)).apply();
        showConfirmationAndSave();
    }

    private void onFrequentsClick(View v) {
        Intent intent = new Intent(activity, PdsFrecuentesActivity.class);
        intent.putExtra(getString(R.string.COPCODE),operatorCode);
        intent.putExtra(getString(R.string.CFREQUENT),showFrequents);
        // The picked number goes to the main phone field through applyPickedPhone.
        launcher.launch(intent,this::applyPickedPhone);
    }

    private void applyPickedPhone(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            phoneInput.setText(result.getData().getStringExtra(getString(R.string.PHONE)));
            // An amount equal to ZERO3 counts as no amount, so focus moves to the amount field for
            // one to be entered.
            if (values[1].equals(getString(R.string.ZERO3))) values[1] = "";
            if (values[1].isEmpty()) amountInput.requestFocus();
        }
    }

    private void resetPendingOnDelivered(DialogInterface d, int w) {
        pending = false;
    }

    @Override
    public void onDetach() {
        // Cancels an unfinished request so its handlers do not run on a detached fragment, stops
        // and drops the queue, removes the delivery receiver and releases the host.
        super.onDetach();
        if (request != null) {
            request.cancel();
            request = null;
        }
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        unregisterDeliveredReceiver();
        callback = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PagoCallback, and any other context fails at once with
        // a RuntimeException naming it.
        if (context instanceof PagoCallback) {
            callback = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(R.string.NCALLBACKERROR,context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        setHasOptionsMenu(true);

        // Filled before onCreateView attaches the watchers, which read both arrays.
        Arrays.fill(values, "");
        Arrays.fill(validFlags, false);
        // onCreateView reads notice, and the watchers and dialogs read operatorCode, mode and
        // limits, so the fragment depends on these arguments.
        if (getArguments() != null) {
            operatorCode = getArguments().getString(getString(R.string.COPCODE));
            showFrequents = getArguments().getBoolean(getString(R.string.CFREQUENT));
            // Services data
            notice = getArguments().getString(getString(R.string.CMSG));
            mode = getArguments().getString(getString(R.string.SMODE));
            limits = new AmountRange(getArguments().getDouble(getString(R.string.SMIN)), getArguments().getDouble(getString(R.string.SMAX)), getArguments().getDouble(getString(R.string.SRATE)), getArguments().getDouble(getString(R.string.SFEE2)));
        }
        // Shared preferences
        prefs = activity.getSharedPreferences(getString(R.string.SHARED), Context.MODE_PRIVATE);
        sessionPrefs = activity.getSharedPreferences(getString(R.string.CSESSION), Context.MODE_PRIVATE);

        // The stored CPHONE value, or CONST3 when it is absent, becomes the Crashlytics user id.
        FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(R.string.CPHONE), getString(R.string.CONST3)));

        // Read once here; afterwards only handleRechargeResponse replaces it.
        limit = AppUtils.parseAmount(prefs.getString(getString(R.string.CLIMIT), getString(R.string.CDAFAULTLIMIT)));
        // Every SMS, whether sent directly or through the SMS app, goes to this one number from
        // resources.
        recipientNumber = getString(R.string.CRECIPIENT);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.edit_layout28, container, false);

        // A non-empty notice argument is shown once as a dialog each time the view is created.
        if (!notice.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.NNOTICETITLE, notice).setPositiveButton(R.string.NUPOK,null).show();
        }
        // UI
        TextInputLayout phoneLayout = rootView.findViewById(R.id.txtLayoutPhone);
        phoneInput = rootView.findViewById(R.id.txtPhone);
        amountLayout = rootView.findViewById(R.id.txtLayoutAmount);
        amountInput = rootView.findViewById(R.id.txtAmount);
        resultText = rootView.findViewById(R.id.txtBsResult);
        detailsText = rootView.findViewById(R.id.txtDetails);
        submitButton = rootView.findViewById(R.id.submitButton);
        clearButton = rootView.findViewById(R.id.clearButton);
        detailsText.setOnClickListener(this::onDetailsClick);

        // Configure phone field
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit revalidates the number and shows the clear button, even when the text
                // becomes empty.
                values[0] = s.toString().trim();
                validFlags[0] = AppUtils.validateField(operatorCode, values[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        phoneInput.setOnEditorActionListener(this::onPhoneImeAction);
        phoneInput.setOnLongClickListener(this::onPhoneLongClick);
        phoneLayout.setEndIconOnClickListener(this::onFrequentsClick);

        // Configure amount field
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A comma is accepted as the decimal separator, so "12,5" is parsed as 12.5.
                String input = s.toString().trim().replace(",", ".");
                // A lone "." becomes "0.". The setText fires this watcher again with "0.", and the
                // outer call then continues with the same text, so both passes end with amount 0.
                if (!input.isEmpty() && input.startsWith(".") && input.length() == 1) {
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    input = "0.";
                }
                // Text that fails the CDECIMAL rule counts as 0, which takes the zero branch of
                // updateAmountDisplay.
                amount = AppUtils.validateField(getString(R.string.CDECIMAL), input) ? Double.parseDouble(input) : 0.0;
                values[1] = AppUtils.formatTwoDecimals(amount);
                updateAmountDisplay();
                // Set after updateAmountDisplay because it reads the total that call has just
                // computed. It matches the display's first branch.
                validFlags[1] = (amount >= limits.getLowerBound() && total <= limit);
                clearButton.setVisibility(View.VISIBLE);
                // The hint echoes a positive amount and falls back to the plain NAMOUNT label at
                // zero.
                if (amount > 0.0)
                    amountLayout.setHint(getString(R.string.NQAMOUNT, AppUtils.formatDecimalFr(amount, 2, true)));
                else amountLayout.setHint(R.string.NAMOUNT);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        amountInput.setOnLongClickListener(InterPospagoFragment::onAmountLongClick);
        resultText.setOnClickListener(this::showAmountDetails);

        // Submit button
        submitButton.setOnClickListener(this::onSubmitClick);

        // Clear button
        clearButton.setOnClickListener(this::resetForm);

        // Opens the recipient-code dialog, whose confirmation leads to confirmSend.
        rootView.findViewById(R.id.phoneEditButton).setOnClickListener(this::onPhoneEditClick);
        // Opens the operator-code dialog, whose confirmation leads to showConfirmationAndSave.
        rootView.findViewById(R.id.codeEditButton).setOnClickListener(this::onCodeEditClick);
        // Prefilling fires the phone watcher, which fills values[0] and validFlags[0] and shows
        // the clear button, so the button is hidden again below.
        phoneInput.setText(prefs.getString(getString(R.string.CLASTCODE), ""));
        if (values[0].isEmpty()) phoneInput.requestFocus();
        clearButton.setVisibility(View.GONE);

        return rootView;
    }
}
