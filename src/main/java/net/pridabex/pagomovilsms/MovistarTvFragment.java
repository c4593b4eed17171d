/*
 * Runs a recharge form. The user enters an account number and picks an amount from a list built
 * from the range passed in the arguments. The amount plus a rate-based charge is checked against a
 * stored balance before the submit button is enabled. Submitting shows a confirmation, posts a
 * Volley request and reports the server's reply in a dialog; on success the form resets. A second
 * path, from a recipient dialog, builds an SMS from a saved account and phone number. Depending on
 * operationType, that SMS goes out through the device SMS app or directly through SmsManager with
 * sent and delivered receivers. The busyInit flag, set when a confirmation opens and cleared by
 * the cancel, error and completion handlers, keeps a second confirmation from stacking. The host
 * activity must implement PagoCallback.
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose configuration comes entirely from its arguments bundle; onCreateView dereferences
 * serverMessage and limits, so both must have been set in onCreate.
 */
@SuppressLint("InflateParams")
public class MovistarTvFragment extends Fragment {

    /**
     * Assigned in onAttach and cleared in onDetach, which is why every use checks it for null
     * first.
     */
    private PagoCallback listener;
    /**
     * Holds the saved account and phone strings, the stored balance string, the save-data flag and
     * the low top-up boundary read by updateAmountLabels.
     */
    private SharedPreferences prefs;
    private SharedPreferences configPrefs;

    // Widgets
    private TextInputEditText accountInput;
    private TextInputEditText amountInput;
    private TextInputLayout amountLayout;
    private TextView summaryText;
    private TextView refreshLink;
    private Button submitButton;
    private ShapeableImageView clearButton;

    // Config & state
    private FragmentActivity hostActivity;
    /**
     * Destination number from resources, used by both the direct SmsManager path and the SMS-app
     * intent.
     */
    private String smsNumber;
    private String serverMessage;
    /**
     * Compared with the use_sms string in showSaveDialog to choose between opening the SMS app and
     * sending directly.
     */
    private String operationType;
    /**
     * Taken from the arguments. It is the rule key passed to validateField for the main account
     * field and the dialog phone field, it is sent as a request parameter and it is passed to the
     * frequent-list screen.
     */
    private String referenceCode;
    /**
     * Filled from prefs when the recipient dialog opens and rewritten by its text watchers. These
     * values are what the SMS text is built from.
     */
    private String savedAccount;
    private String savedPhone;
    /**
     * Raw list of OptionItem entries produced by limits.buildSteps; a picker row index is used
     * directly as an index into this list.
     */
    private List operatorItems;

    /**
     * Parsed from the stored balance string in onCreate and replaced after a successful recharge
     * response. It is compared against totalAmount to decide affordability.
     */
    private double savedBalance;
    private boolean useFrequent;
    /**
     * Built from four argument doubles in onCreate; it stays null when there are no arguments.
     */
    private AmountRange limits;

    // Form fields
    private final String[] fields = new String[2];
    /**
     * Parallel to fields; the submit button is enabled only when both entries are true.
     */
    private final boolean[] fieldValid = new boolean[2];

    // Amount state
    private double baseAmountInit = 0.00d;
    /**
     * Base amount with the rate applied, recomputed each time updateAmountLabels runs; this is the
     * value sent in the request.
     */
    private double totalAmount;
    /**
     * Set when the send confirmation opens. It is cleared by cancel, error-OK, delivery-OK,
     * SMS-app return and success handling, so showSendConfirm ignores clicks while a flow is in
     * progress.
     */
    private boolean busyInit = false;

    // Network
    private StringRequest pendingRequest = null;
    /**
     * Created lazily by the first requestRecharge and stopped in onDestroy.
     */
    private RequestQueue requestQueue = null;
    /**
     * Tracks the currently registered delivery receiver so it can be unregistered before a new
     * send or when the fragment is destroyed.
     */
    private BroadcastReceiver deliveredReceiver = null;
    /**
     * Used to start the frequent-list screens and the SMS app with a callback that receives their
     * result.
     */
    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(MovistarTvFragment.this);

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is started; the granted flag goes to onPermissionResult.
     */
    private final ActivityResultLauncher<String> smsPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onPermissionResult);

    public MovistarTvFragment() {
        // Required default constructor
    }

    // ── Amount helpers ────────────────────────────────────────────────────

    private void updateAmountLabels() {
        // total = base × (rate + 1), passed to roundUpDecimals with 2 decimals; for example, base
        // 100 and rate 0.05 give 105.00. The refresh link is hidden first so it reappears only in
        // the shortfall branch.
        totalAmount = AppUtils.roundUpDecimals(baseAmountInit * (limits.getRate() + 1), 2);
        refreshLink.setVisibility(View.GONE);

        // Below the lower bound no summary is shown, although totalAmount has already been
        // updated.
        if (baseAmountInit < limits.getLowerBound()) {
            summaryText.setVisibility(View.GONE);
            return;
        }

        // Enough balance: the label shows the total that will be taken from the wallet.
        if (totalAmount <= savedBalance) {
            summaryText.setText(HtmlCompat.fromHtml(
                    getString(R.string.lbl_in_wallet,
                            AppUtils.formatDecimalFr(totalAmount, 2, true)),
                    HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            // Shortfall case. If the gap is under the stored boundary (default 10), the boundary
            // itself is shown; otherwise the gap is rounded up to a whole unit. For example,
            // balance 100 and total 104.50 give a gap of 4.50, so 10.00 is shown; a total of
            // 123.20 gives a gap of 23.20, so 24.00 is shown.
            double delta = totalAmount - savedBalance;
            double threshold = prefs.getInt(getString(R.string.keyTopUpLowBoundary), 10);
            String display = (delta < threshold)
                    ? AppUtils.formatDecimalFr(prefs.getInt(getString(R.string.keyTopUpLowBoundary), 10), 2, true)
                    : AppUtils.formatDecimalFr(Math.ceil(totalAmount - savedBalance), 2, true);

            summaryText.setText(HtmlCompat.fromHtml(
                    getString(R.string.lbl_charge_wallet, display),
                    HtmlCompat.FROM_HTML_MODE_LEGACY));
            // The link is visible only while the balance is short; clicking it calls
            // listener.onToggle(true).
            refreshLink.setVisibility(View.VISIBLE);
        }

        summaryText.setVisibility(View.VISIBLE);
    }

    // ── Save-to-prefs dialog ──────────────────────────────────────────────

    private void showRecipientDialog() {
        // Builds the recipient dialog, whose account and phone fields feed savedAccount and
        // savedPhone.
        View dialogView = getLayoutInflater().inflate(R.layout.dg_send2, null);
        TextInputEditText accountField = dialogView.findViewById(R.id.sbe3_1);
        TextInputLayout    ifInputLay  = dialogView.findViewById(R.id.inputLay3_2);
        TextInputEditText  ifbe        = dialogView.findViewById(R.id.sbe3_2);

        // Pre-filled from prefs; the setText calls at the end of the method re-run the watchers on
        // these values.
        savedAccount = prefs.getString(getString(R.string.keyDaneSavedAccountId), "");
        savedPhone   = prefs.getString(getString(R.string.keyDaneSavedPhoneNumber), "");

        // Per-dialog validity flags for the account and phone fields; OK is enabled only when both
        // are true.
        boolean[] fieldVerified = {false, false};

        MovistarTvFragment parentFragment = this;
        // The positive button exists only after show(), so getButton is called on the dialog that
        // show() returns.
        Button okButton = new AlertDialog.Builder(hostActivity)
                .setView(dialogView)
                .setCancelable(false)
                .setTitle(R.string.dg_title_ddgg)
                .setNegativeButton(R.string.txt_cancel, null)
                .setPositiveButton(R.string.txt_yes, (d, which) -> parentFragment.onSaveConfirmed(d, which))
                .show()
                .getButton(AlertDialog.BUTTON_POSITIVE);

        // Starts disabled. The watchers below enable it once both fields validate, including when
        // they fire from the pre-fill setText calls.
        okButton.setEnabled(false);

        accountField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Spaces are removed and the digits are reformatted with 0 decimals by
                // formatParsedAmountFr; an empty input stays "" and is validated as such.
                savedAccount = s.toString().replace(" ", "").trim();
                savedAccount = !savedAccount.isEmpty()
                        ? AppUtils.formatParsedAmountFr(savedAccount, 0, false) : "";
                fieldVerified[0] = AppUtils.validateField(getString(R.string.keyDaneAccountId), savedAccount);
                okButton.setEnabled(fieldVerified[0] && fieldVerified[1]);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        ifbe.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                savedPhone = s.toString().replace(" ", "").trim();
                // The phone is validated with the same referenceCode rule used for the main
                // account field.
                fieldVerified[1] = AppUtils.validateField(referenceCode, savedPhone);
                okButton.setEnabled(fieldVerified[0] && fieldVerified[1]);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // The IME GO action presses OK only when OK is enabled; every action is consumed.
        ifbe.setOnEditorActionListener((v, actionId, event) -> handleImeDone(okButton, v, actionId, event));
        // The end icon opens the frequent list, and the chosen value is written into this phone
        // field.
        ifInputLay.setEndIconOnClickListener(v -> openFrequentList(ifbe, v));

        // Set after the listeners are attached so the stored values are validated immediately and
        // OK can start enabled.
        accountField.setText(savedAccount);
        ifbe.setText(savedPhone);
        accountField.requestFocus();
    }

    /**
     * Runs after the recipient dialog's OK. With the use_sms operation type, the positive button
     * opens the SMS app; otherwise it sends directly through sendSms. The cancel buttons clear
     * busyInit.
     */
    private void showSaveDialog() {
        AppUtils.hideKeyboard(hostActivity);
        if (operationType.contentEquals(getString(R.string.use_sms))) {
            String body = getString(R.string.dm_send1, savedPhone);
            MovistarTvFragment parentFragment = this;
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.string_smssend, body)
                    .setNegativeButton(R.string.txt_cancel,
                            (d, which) -> parentFragment.onSmsConfirmCancel(d, which))
                    .setPositiveButton(R.string.string_send,
                            (d, which) -> parentFragment.onSmsConfirmRetry(d, which))
                    .show();
        } else {
            String body = getString(R.string.dm_send2, savedPhone);
            MovistarTvFragment parentFragment = this;
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.string_info, body)
                    .setNegativeButton(R.string.txt_cancel,
                            (d, which) -> parentFragment.onSaveDialogCancel(d, which))
                    .setPositiveButton(R.string.tit_send,
                            (d, which) -> parentFragment.onSaveDialogRetry(d, which))
                    .show();
        }

        // show() does not wait for an answer, so this write happens while the dialog is still
        // open. With the save flag on (default true) the values are stored; otherwise the stored
        // keys are removed.
        if (prefs.getBoolean(getString(R.string.keyWantSaveData), true)) {
            prefs.edit()
                    .putString(getString(R.string.keyDaneSavedAccountId), savedAccount)
                    .putString(getString(R.string.keyDaneSavedPhoneNumber), savedPhone)
                    .apply();
        } else {
            prefs.edit()
                    .remove(getString(R.string.keyDaneSavedAccountId))
                    .remove(getString(R.string.keyDaneSavedPhoneNumber))
                    .apply();
        }
    }

    /**
     * Does not touch the network request: it only asks the host to refresh its balance title and
     * clears busyInit.
     */
    private void cancelPendingRequest() {
        if (listener != null) {
            listener.refreshBalanceTitle();
        }
        busyInit = false;
    }

    // ─ SMS ────────────────────────────────────────────────────────────────

    private void sendSms() {
        // Without SEND_SMS permission, an explanation dialog is shown and nothing is sent. Its
        // grant button launches the permission request, and onPermissionResult calls this method
        // again once permission is granted.
        if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.hideKeyboard(hostActivity);
            MovistarTvFragment parentFragment = this;
            AppUtils.buildConfirmDialog(hostActivity, R.string.string_info, R.string.msg_smss_perm2)
                    .setNegativeButton(R.string.txt_cancel, null)
                    .setPositiveButton(R.string.btn_grant,
                            (d, which) -> parentFragment.requestSmsPermission(d, which))
                    .show();
            return;
        }

        // Distinct request codes, 100 and 200, keep the sent and delivered PendingIntents
        // separate. The mutability flag is required on Android 12 and later, and
        // FLAG_UPDATE_CURRENT refreshes any existing intent.
        PendingIntent sentPI = PendingIntent.getBroadcast(hostActivity, 100,
                new Intent("SMS_SENT_ACTION"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(hostActivity, 200,
                new Intent("SMS_DELIVERED_ACTION"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // One-shot receiver that unregisters itself on the first sent broadcast. RESULT_OK is
        // silent, and each failure code maps to its own toast.
        requireContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hostActivity.unregisterReceiver(this);
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(context, R.string.sms_sent_text22, Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                        Toast.makeText(context, R.string.sms_sent_text7, Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                        Toast.makeText(context, R.string.sms_sent_text8, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(context, R.string.sms_sent_text20, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new IntentFilter("SMS_SENT_ACTION"));

        // Drops a receiver left from an earlier send, so at most one delivery receiver is
        // registered at a time.
        if (deliveredReceiver != null) {
            hostActivity.unregisterReceiver(deliveredReceiver);
            deliveredReceiver = null;
        }
        // The assignment inside the call stores the new receiver. onReceive clears the field only
        // if it still points to itself, so a newer registration is not forgotten.
        requireContext().registerReceiver(deliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hostActivity.unregisterReceiver(this);
                if (deliveredReceiver == this) {
                    deliveredReceiver = null;
                }
                try {
                    // Delivery success opens a dialog whose OK clears busyInit. Other results, or
                    // an exception while showing the dialog, end in a toast.
                    if (getResultCode() == Activity.RESULT_OK) {
                        showDeliveredDialog();
                    } else {
                        Toast.makeText(context, R.string.sms_sent_text20, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, new IntentFilter("SMS_DELIVERED_ACTION"));

        // Sends the message to smsNumber, with text built from savedAccount and savedPhone, and
        // attaches both PendingIntents.
        SmsManager smsManager = SmsManager.getDefault();
        String smsText = getString(R.string.txt_sms, savedAccount, savedPhone);
        smsManager.sendTextMessage(smsNumber, null, smsText, sentPI, deliveredPI);
    }

    /**
     * Positive button of the recipient dialog: persists or removes the saved pair according to the
     * save flag, then opens the send confirmation.
     */
    private void onSaveConfirmed(DialogInterface d, int which) {
        if (prefs.getBoolean(getString(R.string.keyWantSaveData), true)) {
            prefs.edit()
                    .putString(getString(R.string.keyDaneSavedAccountId), savedAccount)
                    .putString(getString(R.string.keyDaneSavedPhoneNumber), savedPhone)
                    .apply();
        } else {
            prefs.edit()
                    .remove(getString(R.string.keyDaneSavedAccountId))
                    .remove(getString(R.string.keyDaneSavedPhoneNumber))
                    .apply();
        }
        showSaveDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is cached for dialogs, preferences, receivers and keyboard handling
        // used throughout the fragment.
        hostActivity = getActivity();
        setHasOptionsMenu(true);

        // Resets both the field values and their validity on every creation.
        Arrays.fill(fields, "");
        Arrays.fill(fieldValid, false);

        // Missing string keys come back as null, missing doubles as 0.0 and the missing boolean as
        // false.
        if (getArguments() != null) {
            referenceCode   = getArguments().getString(getString(R.string.keyDaneConcept));
            useFrequent     = getArguments().getBoolean(getString(R.string.keyDaneWantUseFrequent));
            serverMessage   = getArguments().getString(getString(R.string.keyDaneServerMessage));
            operationType   = getArguments().getString(getString(R.string.keyDaneOperationType));
            // The four doubles are passed in the order lower limit, upper limit, step, commission.
            limits          = new AmountRange(
                    getArguments().getDouble(getString(R.string.keyDaneLowerLimit)),
                    getArguments().getDouble(getString(R.string.keyDaneUpperLimit)),
                    getArguments().getDouble(getString(R.string.keyDaneAmountStep)),
                    getArguments().getDouble(getString(R.string.keyDaneCommisionAmount)));
        }


        prefs = hostActivity.getSharedPreferences(getString(R.string.keyAppPrefs), Context.MODE_PRIVATE);
        configPrefs = hostActivity.getSharedPreferences(getString(R.string.keyAppConfig), Context.MODE_PRIVATE);
        // Records the stored bank id, or a resource default, in the Crashlytics log.
        FirebaseCrashlytics.getInstance().log(prefs.getString(getString(R.string.keyDaneBankId), getString(R.string.banesco)));
        // The balance is stored as a string and parsed here; the default is the zero string
        // resource.
        savedBalance = AppUtils.parseAmount(prefs.getString(getString(R.string.keyDaneSavedInAccount), getString(R.string.zero)));
        smsNumber = getString(R.string.sms_card_number);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The server message dialog appears only for a non-empty message; a null message would
        // throw here.
        View rootView = inflater.inflate(R.layout.dm_send1_a, container, false);

        if (!serverMessage.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.info_from_server, serverMessage)
                    .setPositiveButton(R.string.txt_ok, null)
                    .show();
        }

        // Built once per view; the order of this list fixes the picker indexes used by
        // selectOperator.
        operatorItems = limits.buildSteps();

        // ── Widgets ───────────────────────────────────────────────────────
        TextInputLayout  accountLayout = rootView.findViewById(R.id.inputLay1);
        accountInput  = rootView.findViewById(R.id.sbe1);
        amountLayout  = rootView.findViewById(R.id.inputLay2);
        amountInput   = rootView.findViewById(R.id.sbe2);
        summaryText   = rootView.findViewById(R.id.descrip);
        refreshLink   = rootView.findViewById(R.id.mostrarDialogo);
        submitButton  = rootView.findViewById(R.id.buttSendTf);
        clearButton   = rootView.findViewById(R.id.iv_delete_a);

        MovistarTvFragment parentFragment = this;
        refreshLink.setOnClickListener(v -> parentFragment.onRefreshClick(v));

        // ── Account field ─────────────────────────────────────────────────
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change trims the account, validates it with the referenceCode rule and
                // shows the clear button, including changes made by setText.
                fields[0] = s.toString().trim();
                fieldValid[0] = AppUtils.validateField(referenceCode, fields[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitButton();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Both the editor action and the long click return true, so the field consumes them.
        accountInput.setOnEditorActionListener((v, actionId, event) -> parentFragment.onAccountEditorAction(v, actionId, event));
        accountInput.setOnLongClickListener(v -> parentFragment.onAccountLongClick(v));
        // The end icon opens the frequent list for the main account field.
        accountLayout.setEndIconOnClickListener(v -> parentFragment.openContactList(v));

        // ── Amount field ──────────────────────────────────────────────────
        amountInput.setOnClickListener(v -> parentFragment.showOperatorPicker(v));
        // The long press is consumed without doing anything.
        amountInput.setOnLongClickListener(v -> onAmountLongClick(v));
        summaryText.setOnClickListener(v -> parentFragment.showAmountSummary(v));

        submitButton.setOnClickListener(v -> parentFragment.showSendConfirm(v));
        clearButton.setOnClickListener(v -> parentFragment.clearForm(v));
        rootView.findViewById(R.id.iv_save).setOnClickListener(v -> parentFragment.onAddRecipientClick(v));

        // Pre-fills the account from the saved phone key. This fires the watcher, so fields[0] and
        // fieldValid[0] are set before the focus check below.
        accountInput.setText(prefs.getString(getString(R.string.keyDaneSavedPhoneNumber), ""));

        if (fields[0].isEmpty()) {
            accountInput.requestFocus();
        }
        // Hidden again because the pre-fill watcher has just made it visible.
        clearButton.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement PagoCallback fails fast with a RuntimeException.
        if (context instanceof PagoCallback) {
            listener = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(R.string.error_fragment, context.toString()));
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling stops Volley from delivering a response to this destroyed fragment. The
        // remaining delivery receiver is unregistered and the queue is stopped and released.
        if (pendingRequest != null) pendingRequest.cancel();
        if (deliveredReceiver != null) {
            hostActivity.unregisterReceiver(deliveredReceiver);
            deliveredReceiver = null;
        }
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here so callbacks after detach skip the host.
        listener = null;
    }

    // ── Field selection ───────────────────────────────────────────────────

    private void selectOperatorByName(String name) {
        // An empty name clears only the amount code and text. clearForm, the only caller with "",
        // has already reset fieldValid.
        if (name.isEmpty()) {
            fields[1] = name;
            amountInput.setText(name);
        } else {
            // A non-empty code is turned into a list index and handled like a picker selection.
            selectOperator(OptionItem.indexOfCode(operatorItems, name));
        }
    }

    private void selectOperator(int index) {
        // The index must be valid for operatorItems; the raw list needs a cast to OptionItem.
        OptionItem selected = (OptionItem) operatorItems.get(index);
        fields[1] = selected.getCode();
        // The item code is parsed as the base amount; for example, code "50" becomes 50.00 in the
        // field.
        baseAmountInit = AppUtils.parseAmount(fields[1]);
        amountInput.setText(AppUtils.formatDecimalFr(baseAmountInit, 2, true));
        updateAmountLabels();
        // Must follow updateAmountLabels, which sets totalAmount. The amount counts as valid only
        // when it reaches the lower bound and the total fits the balance.
        fieldValid[1] = baseAmountInit >= limits.getLowerBound() && totalAmount <= savedBalance;
        clearButton.setVisibility(View.VISIBLE);
        // The hint repeats a positive amount; zero falls back to the default hint.
        if (baseAmountInit > 0.00d) {
            amountLayout.setHint(getString(R.string.amount3,
                    AppUtils.formatDecimalFr(baseAmountInit, 2, true)));
        } else {
            amountLayout.setHint(R.string.hint_le);
        }
        updateSubmitButton();
    }

    private void updateSubmitButton() {
        submitButton.setEnabled(fieldValid[0] && fieldValid[1]);
    }

    private void requestRecharge() {
        // A non-cancelable progress dialog with a transparent window background. The response or
        // error handler dismisses it.
        final View progressDialog = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        final AlertDialog busyDialog = new AlertDialog.Builder(hostActivity)
                .setView(progressDialog)
                .setCancelable(false)
                .show();

        if (busyDialog.getWindow() != null) {
            busyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The request goes over https
        final String url = "https://service.example/wspds/recargar";

        MovistarTvFragment parentFragment = this;
        // POST request: the response goes to handleRechargeResponse and errors go to
        // showNetworkError, and both receive the progress dialog.
        pendingRequest = new StringRequest(Request.Method.POST,
                url,
                response -> parentFragment.handleRechargeResponse(busyDialog, response),
                error -> parentFragment.showNetworkError(busyDialog, error)) {

            @Override
            protected Map getParams() {
                final Map params = new HashMap<>();
                params.put(getString(R.string.keyServiceApiKey), AppUtils.getAppIdentifier());
                params.put(getString(R.string.key_value_api_key), AppUtils.getKeyString());
                params.put(getString(R.string.keyPackageName), hostActivity.getPackageName());
                params.put(getString(R.string.keyTopPhoneNumber), prefs.getString(getString(R.string.keyTopPhoneNumber), ""));
                params.put(getString(R.string.keyDaneAccountId), prefs.getString(getString(R.string.keyDaneCedula), ""));
                params.put(getString(R.string.keyDanePhoneNumber), prefs.getString(getString(R.string.keyUserPhoneNumber), ""));
                params.put(getString(R.string.keyDaneBankId), prefs.getString(getString(R.string.keyDaneBankId), ""));
                params.put(getString(R.string.keyDaneConcept), referenceCode);
                params.put(getString(R.string.contact_selected), fields[0]);
                // The charge-inclusive total is sent in Double.toString form; for example, 105.0.
                params.put(getString(R.string.keyTopAmount), Double.toString(totalAmount));
                // Manufacturer, brand and model are uppercased with the default locale.
                params.put(getString(R.string.keyDeviceBrand), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.keyDeviceProduct), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.keyDeviceCodeName), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.keyOsVer), Build.VERSION.RELEASE);
                // Only the parameter names are logged.
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };

        // Volley waits 60 s and does not send the recharge again.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        // A queue with a 1 MiB disk cache in the app cache directory is built and started once
        // and reused for each request.
        if (requestQueue == null) {
            final Cache cache = new DiskBasedCache(hostActivity.getCacheDir(), 1024 * 1024);
            final Network network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(pendingRequest);
    }

    /**
     * Starts from the defaults code 500, id "0" and an empty message.
     */
    private void handleRechargeResponse(AlertDialog sendingDialog, String jsonStr) {
        Log.d("JSONSTR", jsonStr);
        pendingRequest = null;

        String serverMsg = "";
        String transactionId = "0";
        int resultCode = 500;

        // Keys are read in order, and a JSONException stops at the first missing one, keeping
        // whatever was already assigned. Unparseable text therefore ends in the error dialog with
        // an empty message, while code 200 with no message keeps id "0" and takes the success
        // branch.
        try {
            JSONObject json = new JSONObject(jsonStr);
            resultCode = json.getInt(getString(R.string.res_code));
            serverMsg = json.getString(getString(R.string.keyDaneServerMessage));
            if (resultCode == 200) {
                transactionId = json.getString(getString(R.string.key_server_id));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Dismissed only if it is still showing.
        if (sendingDialog.isShowing()) {
            sendingDialog.dismiss();
        }

        if (resultCode == 200) {
            // On code 200 the returned id string is written to the saved-balance key and parsed
            // into savedBalance.
            prefs.edit().putString(getString(R.string.keyDaneSavedInAccount), transactionId).apply();
            savedBalance = AppUtils.parseAmount(transactionId);
            MovistarTvFragment parentFragment = this;
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.request_sent, serverMsg)
                    .setPositiveButton(R.string.txt_ok,
                            (d, which) -> parentFragment.onSuccessOk(d, which))
                    .show();
            // This notifies the host through refreshBalanceTitle and clears busyInit; the OK button then
            // resets the form.
            cancelPendingRequest();
        } else {
            // On failure the form is kept, and OK only clears busyInit.
            MovistarTvFragment parentFragment = this;
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.field_error_text, serverMsg)
                    .setPositiveButton(R.string.txt_ok,
                            (d, which) -> parentFragment.onErrorOk(d, which))
                    .show();
        }
    }

    /**
     * Dismisses the progress dialog and shows the text built by NetworkErrorMessage. Retry calls
     * requestRecharge again with busyInit still set; cancel clears it.
     */
    private void showNetworkError(AlertDialog progressDialog, VolleyError error) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        MovistarTvFragment parentFragment = this;
        AppUtils.buildConfirmDialogWithMessage(hostActivity,
                R.string.field_error_text,
                new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.txt_cancel,
                        (d, which) -> parentFragment.onErrorDialogCancel(d, which))
                .setPositiveButton(R.string.txt_retry,
                        (d, which) -> parentFragment.onErrorRetry(d, which))
                .show();
    }

    /**
     * Reached by a long press on the account field; its positive button removes the saved phone
     * number through onClearSavedData.
     */
    private void showRechargeConfirm() {
        MovistarTvFragment parentFragment = this;
        AppUtils.buildConfirmDialog(hostActivity, R.string.string_info, R.string.string_chkd)
                .setNegativeButton(R.string.txt_cancel, null)
                .setPositiveButton(R.string.string_clear,
                        (d, which) -> parentFragment.onClearSavedData(d, which))
                .show();
    }

    /**
     * Dialog callback; the dialog arguments are not used.
     */
    private void requestSmsPermission(DialogInterface d, int which) {
        smsPermissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    /**
     * Shown after a successful delivery report; OK clears busyInit.
     */
    private void showDeliveredDialog() {
        MovistarTvFragment parentFragment = this;
        AppUtils.buildConfirmDialog(hostActivity,
                        R.string.sms_delivered_title,
                        R.string.sms_delivered_text)
                .setPositiveButton(R.string.txt_ok,
                        (d, which) -> parentFragment.onDeliveryDialogCancel(d, which))
                .show();
    }

    /**
     * Opens an SENDTO intent for smsNumber with the body passed as an extra. If launch throws,
     * busyInit is cleared and a toast explains the failure.
     */
    private void sendViaSmsApp(String smsBody) {
        AppUtils.hideKeyboard(hostActivity);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse(getString(R.string.sms_uri, smsNumber)));
        smsIntent.putExtra(getString(R.string.extra_sms_body), smsBody);
        try {
            MovistarTvFragment parentFragment = this;
            activityLauncher.launch(smsIntent, parentFragment::onSmsAppResult);
        } catch (Exception e) {
            e.printStackTrace();
            busyInit = false;
            Toast.makeText(hostActivity, R.string.sms_sent_text3, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fields are reset first, then the saved number is written back. This fires the watcher, which
     * recomputes fields[0] and fieldValid[0], so focus moves only when no number is saved.
     */
    private void clearForm(View view) {
            Arrays.fill(fields, "");
            Arrays.fill(fieldValid, false);
            accountInput.setText(prefs.getString(getString(R.string.keyDaneSavedPhoneNumber), ""));
            selectOperatorByName("");
            busyInit = false;
            // Hidden last because the account watcher has just shown it.
            clearButton.setVisibility(View.GONE);
            if (fields[0].isEmpty()) {
                accountInput.requestFocus();
            }
    }

    /**
     * Asks the host to toggle its balance view.
     */
    private void onRefreshClick(View view) {
        if (listener != null) {
            listener.onToggle(true);
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────

    private boolean onAccountEditorAction(TextView v, int actionId, KeyEvent event) {
        // On Next, the amount picker opens if no amount is chosen yet; otherwise the keyboard is
        // hidden.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (fields[1].isEmpty()) {
                amountInput.performClick();
            } else {
                AppUtils.hideKeyboard(hostActivity);
            }
        }
        return true;
    }

    /**
     * Opens the confirmation only when no flow is in progress. The flag stays set until a handler
     * clears it.
     */
    private void showSendConfirm(View view) {
        if (!busyInit) {
            busyInit = true;
            AppUtils.buildConfirmDialogWithMessage(hostActivity,
                    R.string.string_info,
                    getString(R.string.send_final_msg,
                            getString(R.string.txt_pds),
                            AppUtils.formatPhoneNumber(fields[0]),
                            AppUtils.formatParsedAmountFr(fields[1], 2, true)))
                    .setNegativeButton(R.string.txt_cancel,
                            (d, which) -> onSendDialogCancel(d, which))
                    .setPositiveButton(R.string.send_final_btn,
                            (d, which) -> onSendDialogConfirm(d, which))
                    .show();
        }
    }

    /**
     * The validity test uses the error_account_length string as its rule key. The long press is
     * always consumed, whether or not the dialog opens.
     */
    private boolean onAccountLongClick(View view) {
        if (AppUtils.validateField(getString(R.string.error_account_length), fields[0])) {
            showRechargeConfirm();
        }
        return true;
    }

    /**
     * Frequent-list picker for the dialog phone field; the result is written into the given field.
     */
    private void openFrequentList(TextInputEditText editText, View view) {
        Intent selectIntent = new Intent(hostActivity, PdsFrecuentesActivity.class);
        selectIntent.putExtra(getString(R.string.keyDaneConcept), referenceCode);
        selectIntent.putExtra(getString(R.string.keyDaneWantUseFrequent), useFrequent);
        activityLauncher.launch(selectIntent, result -> onPickResult(editText, result));
    }

    /**
     * Shown only after an amount is chosen. For example, base 100 and rate 0.05 display 5.00 %, a
     * charge of 5.00 and a total of 105.00.
     */
    private void showAmountSummary(View view) {
        if (!fields[1].isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(hostActivity,
                    R.string.string_desg,
                    getString(R.string.string_desc,
                            AppUtils.formatDecimalFr(baseAmountInit, 2, true),
                            AppUtils.formatDecimalFr(limits.getRate() * 100, 2, true),
                            AppUtils.formatDecimalFr(totalAmount - baseAmountInit, 2, true),
                            AppUtils.formatDecimalFr(totalAmount, 2, true)))
                    .setPositiveButton(R.string.txt_ok, null)
                    .show();
        }
    }

    /**
     * With no amount chosen the picker is a plain list; otherwise it is a single-choice list with
     * the current code checked.
     */
    private void showOperatorPicker(View view) {
        AppUtils.hideKeyboard(hostActivity);
        MaterialAlertDialogBuilder operatorDialogBuilder = AppUtils.buildDialogFromRes(hostActivity,
                R.string.dm_title_amount2);
        if (fields[1].isEmpty()) {
            operatorDialogBuilder.setItems(
                    OptionItem.namesOf(operatorItems),
                    (DialogInterface dialogInterface, int which) ->
                            onOperatorPicked(dialogInterface, which)
            );
        } else {
            operatorDialogBuilder.setSingleChoiceItems(
                    OptionItem.namesOf(operatorItems),
                    OptionItem.indexOfCode(operatorItems, fields[1]),
                    (DialogInterface dialogInterface, int which) ->
                            onOperatorPickedAlt(dialogInterface, which)
            );
        }
        operatorDialogBuilder.show();
    }

    private static boolean onAmountLongClick(View view) {
        return true;
    }

    /**
     * Applies the picked index and then closes the plain-list picker.
     */
    private void onOperatorPicked(DialogInterface di, int which) {
        selectOperator(which);
        di.dismiss();
    }

    /**
     * Applies the picked index and then closes the single-choice picker.
     */
    private void onOperatorPickedAlt(DialogInterface di, int which) {
        selectOperator(which);
        di.dismiss();
    }

    /**
     * Frequent-list picker for the main account field; see onContactResult.
     */
    private void openContactList(View view) {
        Intent pickIntent = new Intent(hostActivity, PdsFrecuentesActivity.class);
        pickIntent.putExtra(getString(R.string.keyDaneConcept), referenceCode);
        pickIntent.putExtra(getString(R.string.keyDaneWantUseFrequent), useFrequent);
        activityLauncher.launch(pickIntent, result -> onContactResult(result));
    }

    private void onAddRecipientClick(View view) {
        showRecipientDialog();
    }

    /**
     * Static so it depends only on its arguments. It presses OK on GO only when OK is enabled and
     * consumes every action.
     */
    private static boolean handleImeDone(Button positiveButton,
                                         TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO && positiveButton.isEnabled()) {
            positiveButton.performClick();
        }
        return true;
    }

    /**
     * Only an OK result carrying data updates the field.
     */
    private void onPickResult(TextInputEditText editText, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                editText.setText(data.getStringExtra(getString(R.string.contact_selected)));
            }
        }
    }

    /**
     * Cancel in the direct-send confirmation: ends the flow.
     */
    private void onSaveDialogCancel(DialogInterface di, int which) {
        busyInit = false;
    }

    /**
     * Positive button in the non-SMS-app branch of showSaveDialog: sends directly, with a
     * permission check first.
     */
    private void onSaveDialogRetry(DialogInterface di, int which) {
        sendSms();
    }

    /**
     * Cancel in the SMS-app confirmation: ends the flow.
     */
    private void onSmsConfirmCancel(DialogInterface di, int which) {
        busyInit = false;
    }

    /**
     * Opens the SMS app with the same text the direct path would send.
     */
    private void onSmsConfirmRetry(DialogInterface di, int which) {
        sendViaSmsApp(getString(R.string.txt_sms, savedAccount, savedPhone));
    }

    /**
     * When permission is granted, sendSms runs again and now passes its permission check; when it
     * is refused, a toast is shown instead.
     */
    private void onPermissionResult(Boolean granted) {
        if (granted) {
            sendSms();
        } else {
            Toast.makeText(hostActivity, R.string.status_sndsms_permission, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * OK in the delivery dialog ends the flow.
     */
    private void onDeliveryDialogCancel(DialogInterface di, int which) {
        busyInit = false;
    }

    /**
     * The result code is ignored; any return from the SMS app ends the flow.
     */
    private void onSmsAppResult(ActivityResult result) {
        busyInit = false;
    }

    /**
     * Cancel in the send confirmation: ends the flow.
     */
    private void onSendDialogCancel(DialogInterface di, int which) {
        busyInit = false;
    }

    /**
     * Persists or removes the account number according to the save flag, then starts the request.
     * busyInit stays set meanwhile.
     */
    private void onSendDialogConfirm(DialogInterface di, int which) {
        if (prefs.getBoolean(getString(R.string.keyWantSaveData), true)) {
            prefs.edit().putString(getString(R.string.keyDaneSavedPhoneNumber), fields[0]).apply();
        } else {
            prefs.edit().remove(getString(R.string.keyDaneSavedPhoneNumber)).apply();
        }
        requestRecharge();
    }

    /**
     * Writes the picked number into the account field. The amount picker then opens if no amount
     * is chosen yet.
     */
    private void onContactResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                accountInput.setText(data.getStringExtra(getString(R.string.contact_selected)));
                if (fields[1].isEmpty()) {
                    amountInput.performClick();
                }
            }
        }
    }

    /**
     * Clicking the clear button reuses clearForm to reset the form after a successful recharge.
     */
    private void onSuccessOk(DialogInterface d, int which) {
        clearButton.performClick();
    }

    /**
     * OK in the server-error dialog ends the flow.
     */
    private void onErrorOk(DialogInterface d, int which) {
        busyInit = false;
    }

    /**
     * Cancel in the network-error dialog ends the flow.
     */
    private void onErrorDialogCancel(DialogInterface d, int which) {
        busyInit = false;
    }

    /**
     * Sends a new request with the same parameters; busyInit remains set.
     */
    private void onErrorRetry(DialogInterface d, int which) {
        requestRecharge();
    }

    /**
     * Removes the saved number and empties the field; the watcher marks the account invalid before
     * the button state is updated.
     */
    private void onClearSavedData(DialogInterface d, int which) {
        prefs.edit().remove(getString(R.string.keyDaneSavedPhoneNumber)).apply();
        accountInput.setText("");
        accountInput.requestFocus();
        updateSubmitButton();
    }

}
