/*
 * Lets the user enter a phone number and type a free amount, adds a fee to get the total, checks
 * it against the stored balance, and POSTs a recharge request. onCreate reads the arguments and
 * preferences, and onCreateView binds the views and two text watchers. The watchers fill the
 * parallel values/valid arrays, and updateSubmitState enables submission only when both entries
 * are valid. Submitting runs onSubmitClicked, then onSaveChoice, then sendRecharge, and ends in
 * handleResponse or onRequestError. The submitting flag blocks a second confirmation until cancel,
 * an error dismissal or success releases it. Each send builds its own request queue, which stops
 * after its request finishes.
 */
package net.pridabex.pagomovilsms;

import com.android.volley.Request;
import app.host.PagoCallback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class DigitelPospagoFragment extends Fragment {

    /**
     * Shared launcher for the contact picker and the frequent-numbers screen. Each launch supplies
     * its own result handler.
     */
    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);
    /**
     * Registered in a field initializer, so registration happens during construction, before the
     * fragment is created, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), isGranted -> onPermissionResult((Boolean) isGranted));
    /**
     * Index 0 holds the trimmed phone text and index 1 holds the typed amount formatted to two
     * decimals. Empty strings mean the value is not set.
     */
    private final String[] values;
    /**
     * Validity of the two entries in values, index for index. Both must be true for submission.
     */
    private final boolean[] valid;
    private SharedPreferences prefs;
    private SharedPreferences settings;
    private FragmentActivity activity;
    private TextView summaryText, refreshText;
    private TextInputEditText phoneInput, amountInput;
    private TextInputLayout amountLayout;
    private ShapeableImageView contactsButton, clearButton;
    private Button submitButton;
    private AmountRange limits;
    /**
     * phone comes from the arguments: it is the validation pattern for numbers, is sent to the
     * frequent list and is posted with the request. message is a notice shown when the view is
     * created.
     */
    private String phone, message;
    /**
     * amount is the parsed input and total is amount multiplied by (1 + rate), rounded up to 2
     * decimals. balance comes from preferences and is refreshed after a successful recharge.
     */
    private double balance, amount, total;
    /**
     * The in-flight request, kept so onDetach can cancel it. It is cleared when a response
     * arrives.
     */
    private com.android.volley.toolbox.StringRequest request;
    private boolean favorite, submitting;
    private PagoCallback callbacks;

    public DigitelPospagoFragment() {
        // Required empty public constructor
        super();
        // Starting values for the amount, the request and the guard. The arrays are allocated here
        // but are only filled with empty values in onCreate.
        this.amount = 0;
        this.values = new String[2];
        this.valid = new boolean[2];
        this.submitting = false;
        this.request = null;
    }

    /**
     * Cancelling the confirmation dialog releases the submission guard.
     */
    private void onCancelDismissed(DialogInterface dialog, int which) {
        submitting = false;
    }

    private void onRefreshClicked(View v) {
        // The balance suggestion link asks the host to toggle via onToggle(true), but only while a
        // host is attached.
        if (callbacks != null)
            callbacks.onToggle(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
        // Cancelling keeps Volley from delivering the response after detachment. The per-send
        // queue needs no handling here because it stops itself once its request finishes.
        if (request != null) request.cancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PagoCallback; any other host fails immediately with a
        // formatted message.
        if (context instanceof PagoCallback) {
            callbacks = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(R.string.callback_exception, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        setHasOptionsMenu(true);
        // Fills both arrays so that the isEmpty checks in the view code never see null.
        Arrays.fill(values, "");
        Arrays.fill(valid, false);
        if (getArguments() != null) {
            phone = getArguments().getString(getString(R.string.key_payment_id));
            favorite = getArguments().getBoolean(getString(R.string.key_favorite));
            message = getArguments().getString(getString(R.string.key_message));
            // The four argument doubles build the AmountRange that supplies the rate and the lower
            // bound.
            limits = new AmountRange(
                    getArguments().getDouble(getString(R.string.key_min)),
                    getArguments().getDouble(getString(R.string.key_upper)),
                    getArguments().getDouble(getString(R.string.key_lower)),
                    getArguments().getDouble(getString(R.string.key_multiples)));
        }
        this.prefs = activity.getSharedPreferences(getString(2131888068), FragmentActivity.MODE_PRIVATE);
        this.settings = activity.getSharedPreferences(getString(R.string.settings), FragmentActivity.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(R.string.key_identifier), getString(R.string.app_name)));
        // The stored balance is parsed, with a resource string used as the fallback.
        this.balance = AppUtils.parseAmount(prefs.getString(getString(R.string.balance), getString(R.string.balance_format)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_pago_17, container, false);
        // The notice dialog appears each time the view is created, unless the message is empty.
        if (!message.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.notice, message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }

        // Binding value fields
        final TextInputLayout phoneLayout = contentView.findViewById(R.id.pagoPhoneLayout);
        phoneInput = contentView.findViewById(R.id.pagoPhone);
        contactsButton = contentView.findViewById(R.id.contactsButton);
        amountLayout = contentView.findViewById(R.id.pagoAmountLayout);
        amountInput = contentView.findViewById(R.id.pagoAmount);
        summaryText = contentView.findViewById(R.id.pagoSummary);
        refreshText = contentView.findViewById(R.id.pagoBalanceSuggestion);
        submitButton = contentView.findViewById(R.id.pagoButton);
        clearButton = contentView.findViewById(R.id.clearButton);
        refreshText.setOnClickListener(v -> onRefreshClicked(v));
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {/*Unused*/}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including programmatic setText calls, so restored, picked
                // and typed numbers are all validated against phone.
                values[0] = s.toString().trim();
                valid[0] = AppUtils.validateField(phone, values[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {/*Unused*/}
        });
        phoneInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        phoneInput.setOnLongClickListener(v -> onPhoneLongClick(v));
        contactsButton.setOnClickListener(v -> onContactsButtonClicked(v));
        phoneLayout.setEndIconOnClickListener(v -> openFrequentList(v));
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {/*Unused*/}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A comma is accepted as the decimal separator, so "12,5" parses as 12.5. Text
                // that fails the decimal check counts as an amount of 0.
                String parsedAmount = s.toString().trim().replace(",", ".");
                if (!parsedAmount.isEmpty() && parsedAmount.startsWith(".") && parsedAmount.length() == 1) {
                    parsedAmount = "0.";
                    // A lone "." is rewritten as "0." with the cursor after it. The setText
                    // re-enters this watcher with a two-character string, so this branch does not
                    // run again.
                    amountInput.setText(parsedAmount);
                    amountInput.setSelection(2);
                }
                amount = AppUtils.validateField(getString(R.string.field_type_decimal), parsedAmount)
                        ? Double.parseDouble(parsedAmount)
                        : 0;
                values[1] = AppUtils.formatTwoDecimals(amount);
                // Must run before valid[1] is set, because the check reads the total computed
                // here. The amount is valid only when it reaches the lower bound and the total
                // fits within the balance.
                updateTotal();
                valid[1] = amount >= limits.getLowerBound() && total <= balance;
                clearButton.setVisibility(View.VISIBLE);
                // A positive amount is echoed in the hint; otherwise the default select-amount
                // hint is restored.
                if (amount > 0) {
                    amountLayout.setHint(getString(R.string.custom_amount, AppUtils.formatDecimalFr(amount, 2, true)));
                } else {
                    amountLayout.setHint(R.string.select_amount);
                }
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {/*Unused*/}
        });
        amountInput.setOnLongClickListener(v -> onAmountLongClick(v));
        summaryText.setOnClickListener(v -> showSummary(v));
        submitButton.setOnClickListener(v -> onSubmitClicked(v));
        clearButton.setOnClickListener(v -> onClearClicked(v));
        // Restores the remembered phone. Because the watcher then shows the clear button, the
        // button is hidden again just before returning.
        phoneInput.setText(prefs.getString(getString(R.string.phone), ""));
        if (values[0].isEmpty()) {
            phoneInput.requestFocus();
        }
        clearButton.setVisibility(View.GONE);

        return contentView;
    }

    private void updateTotal() {
        // For example, an amount of 40 at a rate of 0.25 gives a total of 50.
        total = AppUtils.roundUpDecimals(amount * (1 + limits.getRate()), 2);
        refreshText.setVisibility(View.GONE);
        if (amount >= limits.getLowerBound()) {
            if (total <= balance) {
                summaryText.setText(
                        HtmlCompat.fromHtml(getString(R.string.payment, AppUtils.formatDecimalFr(total, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY)
                );
            } else {
                String deficit;
                // When the balance is short, the smaller of the two cases is shown as the
                // threshold preference (default 10). With a total of 50 and a balance of 45, the
                // gap of 5 shows as 10. A balance of 37.7 gives a gap of 12.3, which shows as 13.
                if (total - balance < prefs.getInt(getString(R.string.key_enough), 10))
                    deficit = AppUtils.formatDecimalFr(prefs.getInt(getString(R.string.key_enough), 10), 2, true);
                else
                    deficit = AppUtils.formatDecimalFr(Math.ceil(total - balance), 2, true);
                summaryText.setText(
                        HtmlCompat.fromHtml(getString(R.string.insufficient, deficit), HtmlCompat.FROM_HTML_MODE_LEGACY)
                );
                refreshText.setVisibility(View.VISIBLE);
            }
            summaryText.setVisibility(View.VISIBLE);
        } else if (amount > 0) {
            summaryText.setText(
                    HtmlCompat.fromHtml(getString(R.string.minimum_not_reached,
                            AppUtils.formatDecimalFr(limits.getLowerBound(), 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY)
            );
            summaryText.setVisibility(View.VISIBLE);
        } else {
            summaryText.setVisibility(View.GONE);
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Consumes every editor action. On Next, focus moves to the amount field if no amount is
        // set; otherwise the keyboard is hidden.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (values[1].isEmpty()) {
                amountInput.requestFocus();
            } else {
                AppUtils.hideKeyboard(activity);
            }
        }
        return true;
    }

    /**
     * Swallows long presses on the amount field, so the default text menu does not appear.
     */
    private static boolean onAmountLongClick(View v) {
        return true;
    }

    private void showSummary(View v) {
        // The breakdown opens only for a valid amount. For example, with an amount of 40 and a
        // rate of 0.25, it shows 40, 25 (the percentage), 10 (the fee) and 50 (the total).
        if (valid[1]) {
            String summary = getString(R.string.summary, AppUtils.formatDecimalFr(amount, 2, true),
                    AppUtils.formatDecimalFr(limits.getRate() * 100, 2, true),
                    AppUtils.formatDecimalFr(total - amount, 2, true),
                    AppUtils.formatDecimalFr(total, 2, true));
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.summary_details, summary)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    private void updateSubmitState() {
        final boolean formState = valid[0] && valid[1];
        submitButton.setEnabled(formState);
    }

    private void onContactsButtonClicked(View v) {
        // Without contacts permission, an explanation dialog appears first, and the system request
        // is launched only if the user taps the positive button.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(activity, R.string.warning, R.string.contacts_permission)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.allow, (dialog, which) -> requestContactsPermission(dialog, which))
                    .show();
        } else {
            pickContact();
        }
    }

    private void requestContactsPermission(DialogInterface dialog, int which) {
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    private void onPermissionResult(Boolean isGranted) {
        // After a grant, clicking the contacts button again re-runs the permission check, which
        // now opens the picker.
        if (isGranted) {
            contactsButton.performClick();
        } else {
            Toast.makeText(activity, R.string.permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    private void onClearClicked(View v) {
        // Clears both arrays before restoring the phone. The two setText calls then go through the
        // watchers, which recompute each entry. The summary, suggestion link and clear button are
        // hidden afterwards because the watchers may show them.
        Arrays.fill(values, "");
        Arrays.fill(valid, false);
        phoneInput.setText(prefs.getString(getString(R.string.phone), ""));
        amountInput.setText("");
        summaryText.setVisibility(View.GONE);
        refreshText.setVisibility(View.GONE);
        updateSubmitState();
        submitting = false;
        clearButton.setVisibility(View.GONE);
        if (values[0].isEmpty()) {
            phoneInput.requestFocus();
        }
    }

    private boolean onPhoneLongClick(View v) {
        // Offers to forget the stored phone only when the current text passes validation.
        // Returning true suppresses the default text menu.
        if (AppUtils.validateField(getString(R.string.phone_format), values[0])) {
            showClearConfirmation();
        }
        return true;
    }

    private void showClearConfirmation() {
        AppUtils.buildConfirmDialog(activity, R.string.warning, R.string.clear_phone_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) -> onClearConfirmed(dialog, which))
                .show();
    }

    private void onClearConfirmed(DialogInterface dialog, int which) {
        // After the stored number is removed, the empty text makes the watcher mark the phone
        // invalid, and updateSubmitState then disables submission.
        prefs.edit().remove(getString(R.string.phone)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateSubmitState();
    }

    private void pickContact() {
        // Picking from the phone content URI returns a single phone row, so the first cursor row
        // holds the chosen number.
        Intent contactIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        activityLauncher.launch(contactIntent, result -> onContactPicked((ActivityResult) result));
    }

    private void onContactPicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri contactUri = result.getData().getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER};
            // try-with-resources closes the cursor whether or not a row was found.
            try (Cursor cursor = activity.getContentResolver().query(contactUri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int number = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String parsedNumber = AppUtils.normalizePhoneNumber(cursor.getString(number));
                // The number is normalized before validation. A number that does not match phone
                // is reported in a long toast and is not put into the field.
                if (AppUtils.validateField(phone, parsedNumber)) {
                    phoneInput.setText(parsedNumber);
                    phoneInput.setSelection(parsedNumber.length());
                } else {
                    Toast.makeText(activity, getString(R.string.contacts_incompatible, parsedNumber), Toast.LENGTH_LONG).show();
                }
            }
            }
        }
    }

    private void openFrequentList(View v) {
        final Intent i = new Intent(activity, PdsFrecuentesActivity.class);
        // Passes the validation pattern and the favorites flag to the frequent-numbers screen. Its
        // result is handled by onFrequentPicked.
        i.putExtra(getString(R.string.key_phone), phone);
        i.putExtra(getString(R.string.key_favorite), favorite);
        activityLauncher.launch(i, result -> onFrequentPicked((ActivityResult) result));
    }

    private void onFrequentPicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // The returned number goes through the phone watcher for validation.
            phoneInput.setText(result.getData().getStringExtra(getString(R.string.key_mri)));
            if (values[1].isEmpty()) {
                amountInput.performClick();
            }
        }
    }

    private void onSubmitClicked(View v) {
        // Sets the guard before the dialog is shown, so repeated taps cannot stack confirmations.
        if (!submitting) {
            submitting = true;
            final String message = getString(R.string.confirm_message,
                    getString(R.string.confirm_mobile),
                    AppUtils.formatPhone11(values[0]),
                    AppUtils.formatParsedAmountFr(values[1], 2, true));
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.warning, message)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> onCancelDismissed(dialog, which))
                    .setPositiveButton(R.string.confirm, (dialog, which) -> onSaveChoice(dialog, which))
                    .show();
        }
    }

    private void onSaveChoice(DialogInterface dialog, int which) {
        // The remember-number preference defaults to true. When it is true the phone is stored;
        // otherwise any stored value is removed.
        if (prefs.getBoolean(getString(R.string.key_save_mri), true)) {
            prefs.edit().putString(getString(R.string.phone), values[0]).apply();
        } else {
            prefs.edit().remove(getString(R.string.phone)).apply();
        }
        sendRecharge();
    }

    private void sendRecharge() {
        // Preparing loading dialog
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_oval_progress, null);
        // Each call, including a retry, shows a new non-cancelable loading dialog with a
        // transparent window. Both response paths dismiss it first.
        final AlertDialog loadingDialog = new AlertDialog.Builder(activity).setView(dialogView).setCancelable(false).show();
        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        final String targetUrl = settings.getBoolean(getString(R.string.key_secure), true)
                ? "https://service.example/wspds/recargar"
                : NetworkErrorMessage.toHttp("https://service.example/wspds/recargar");

        // Preparing request
        (request = new com.android.volley.toolbox.StringRequest(Request.Method.POST, targetUrl,
                response -> handleResponse(loadingDialog, response),
                error -> onRequestError(loadingDialog, error)) {
            // Volley calls getParams when it encodes the POST body, so the values and preferences
            // are read at send time. Missing preference values are sent as empty strings.
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.key_source), AppUtils.getAppIdentifier());
                params.put(getString(R.string.main_key_app_key), AppUtils.getKeyString());
                params.put(getString(R.string.key_package), activity.getPackageName());
                params.put(getString(R.string.key_cookie), prefs.getString(getString(R.string.key_cookie), ""));
                params.put(getString(R.string.key_uid), prefs.getString(getString(R.string.key_encoded), ""));
                params.put(getString(R.string.key_password), prefs.getString(getString(R.string.key_saved_user), ""));
                params.put(getString(R.string.key_identifier), prefs.getString(getString(R.string.key_identifier), ""));
                params.put(getString(R.string.key_payment_id), phone);
                params.put(getString(R.string.key_mri), values[0]);
                // The fee-inclusive total is sent as Double.toString output, for example "50.0".
                params.put(getString(R.string.key_total), Double.toString(total));
                // Build info:
                params.put(getString(R.string.key_manufacturer), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.key_brand), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.key_model), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.key_android), Build.VERSION.RELEASE);
                return params;
            }
        }).setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 0, 1.0F));

        // A new queue is built for every send, with a 1 MiB disk cache in the app cache directory.
        // It is started before the request is added.
        final com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(activity.getCacheDir(), 1024 * 1024);
        final com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
        final com.android.volley.RequestQueue requestQueue = new com.android.volley.RequestQueue(cache, network);
        requestQueue.start();
        // Stopping the queue when its request finishes ends that queue's dispatcher threads, so
        // retries do not leave queues running.
        requestQueue.addRequestFinishedListener(q -> requestQueue.stop());
        requestQueue.add(request);
    }

    private void handleResponse(AlertDialog loadingDialog, String response) {
        Log.d("JSONSTR", response);
        // The status defaults to 500, so a malformed body counts as a failure. The remote balance
        // is read only when the status is 200.
        int status = HttpURLConnection.HTTP_INTERNAL_ERROR;
        String message = "", remoteBalance = "0";
        request = null;
        JSONObject jsonResponse; // JSON message handler
        try {
            jsonResponse = new JSONObject(response);
            status = jsonResponse.getInt(getString(R.string.key_status));
            message = jsonResponse.getString(getString(R.string.key_message));
            if (status == HttpURLConnection.HTTP_OK) {
                remoteBalance = jsonResponse.getString(getString(R.string.key_json_balance));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
            // A message already read from the JSON is kept. Only when none was read is a
            // parse-error description built.
            if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // On success the balance string is stored, then read back and parsed. Tapping OK clears
        // the form, while onRequestFinished runs straight away.
        if (status == HttpURLConnection.HTTP_OK) {
            // Storing retrieved balance
            prefs.edit().putString(getString(R.string.balance), remoteBalance).apply();
            balance = AppUtils.parseAmount(prefs.getString(getString(R.string.balance), getString(R.string.balance_format)));
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.operation_complete, message)
                    .setPositiveButton(R.string.ok, (dialog, which) -> onSuccessConfirmed(dialog, which))
                    .show();
            onRequestFinished();
        } else {
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.request_failed, message)
                    .setPositiveButton(R.string.ok, (dialog, which) -> onErrorDismissed(dialog, which))
                    .show();
        }
    }

    private void onSuccessConfirmed(DialogInterface dialog, int which) {
        clearButton.performClick();
    }

    private void onErrorDismissed(DialogInterface dialog, int which) {
        submitting = false;
    }

    private void onRequestError(AlertDialog loadingDialog, com.android.volley.VolleyError error) {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Retry resends with the current values while submitting is still true. Cancel releases
        // the guard.
        AppUtils.buildConfirmDialogWithMessage(activity, R.string.request_failed, new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.cancel, (dialog, which) -> onRetryCancelled(dialog, which))
                .setPositiveButton(R.string.retry, (dialog, which) -> onRetryConfirmed(dialog, which))
                .show();
    }

    private void onRetryCancelled(DialogInterface dialog, int which) {
        submitting = false;
    }

    private void onRetryConfirmed(DialogInterface dialog, int which) {
        sendRecharge();
    }

    /**
     * Asks an attached host to refresh its balance title and releases the submission guard.
     */
    private void onRequestFinished() {
        if (callbacks != null)
            callbacks.refreshBalanceTitle();
        submitting = false;
    }
}
