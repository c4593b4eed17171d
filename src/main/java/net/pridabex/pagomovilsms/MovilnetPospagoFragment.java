/*
 * Runs a form for a post-paid phone payment: the user enters a destination number (typed, picked
 * from contacts or from a favorites screen) and picks an amount from a list built by AmountRange.
 * Each edit refreshes the two-slot values/validity arrays, and the submit button is enabled only
 * when both slots are valid. Picking an amount computes the total with the fee and checks it
 * against the stored balance. Submitting asks for confirmation, then POSTs the request with
 * Volley. A success stores the new balance, notifies the host through PagoCallback and resets the
 * form. The submitting flag blocks a second submission until the flow ends.
 */
package net.pridabex.pagomovilsms;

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
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.android.volley.Request;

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

@SuppressLint("InflateParams")
public class MovilnetPospagoFragment extends Fragment {
    /**
     * Both launchers are registered as field initializers, because the Activity Result API needs
     * registration before the fragment reaches STARTED.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    private final ActivityResultLauncher contactsPermissionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
            isGranted -> MovilnetPospagoFragment.this.onPermissionResult((Boolean) isGranted));
    /**
     * Slot 0 holds the trimmed destination number and slot 1 the code of the chosen amount option;
     * an empty string means nothing entered or chosen yet.
     */
    private final String[] values = new String[2];
    /**
     * Parallel to values: slot 0 is set by the account text watcher and slot 1 by selectAmount,
     * and updateSubmitEnabled requires both to be true.
     */
    private final boolean[] validity = new boolean[2];
    private FragmentActivity hostActivity;
    private TextInputLayout amountLayout;
    private TextInputEditText amountInput;
    private TextInputEditText accountInput;
    private TextView feeText;
    private TextView warningText;
    private Button submitButton;
    private ShapeableImageView contactsButton;
    private ShapeableImageView clearButton;
    private PagoCallback callback;
    private String recipientKey;
    private boolean favoritesFlag;
    private String notice;
    private AmountRange limits;
    private SharedPreferences prefs;
    private SharedPreferences settings;
    private double amount = 0.0;
    /**
     * Amount plus fee, computed in updateFee; this, not amount, is the figure sent to the server.
     */
    private double totalAmount;
    /**
     * Balance read from preferences in onCreate and replaced with the server's balance after a
     * successful transfer; the total must not exceed it.
     */
    private double balanceLimit;
    /**
     * Set when the confirmation dialog opens and cleared on cancel, on error dismissal, on success
     * through notifyDone, or by onClearAll; a retry keeps it set.
     */
    private boolean submitting = false;
    private com.android.volley.toolbox.StringRequest pendingRequest = null;
    private com.android.volley.RequestQueue mRequestQueue = null;
    private List options;

    /**
     * Called only after a successful response, so the host can refresh its balance display; the
     * null check covers a callback cleared in onDetach.
     */
    private void notifyDone() {
        if (callback != null) {
            callback.refreshBalanceTitle();
        }
        submitting = false;
    }

    // Once permission is granted, the contacts button is pressed again to open the picker
    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            contactsButton.performClick();
        } else {
            Toast.makeText(hostActivity, R.string.permission_read_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the remembered destination number and empties the field; the text watcher then marks
     * slot 0 invalid before the button state is refreshed.
     */
    private void onClearConfirmed(DialogInterface dialog, int which) {
        prefs.edit().remove(getString(R.string.pref_trx_contact)).apply();
        accountInput.setText("");
        accountInput.requestFocus();
        updateSubmitEnabled();
    }

    private void onCallbackClick(View v) {
        if (callback != null) callback.onToggle(true);
    }

    private void onAmountChosen(DialogInterface dialog, int which) {
        selectAmount(which);
        dialog.dismiss();
    }

    private void onAmountChosenAlt(DialogInterface dialog, int which) {
        selectAmount(which);
        dialog.dismiss();
    }

    /**
     * With no amount chosen yet the options appear as a plain list; otherwise a single-choice list
     * pre-selects the current code through OptionItem.indexOfCode.
     */
    private void onOptionsClick(View v) {
        AppUtils.hideKeyboard(hostActivity);
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, R.string.select_amount);

        if (values[1].isEmpty()) {
            builder.setItems(OptionItem.namesOf(options), (dialog, which) -> MovilnetPospagoFragment.this.onAmountChosen(dialog, which));
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(options), OptionItem.indexOfCode(options, values[1]), (dialog, which) -> MovilnetPospagoFragment.this.onAmountChosenAlt(dialog, which));
        }

        builder.show();
    }

    /**
     * Returns true so the long click is consumed and nothing else reacts to it.
     */
    private static boolean onAmountLongClick(View v) {
        return true;
    }

    /**
     * Does nothing until an amount is chosen. Example: amount 100 with rate 0.05 gives a rate
     * shown as 5.00, a fee of 105.00 − 100 = 5.00 and a total of 105.00.
     */
    private void onFeeClick(View v) {
        if (!values[1].isEmpty()) {
            String message = getString(R.string.fee_breakdown,
                    AppUtils.formatDecimalFr(amount, 2, true),
                    AppUtils.formatDecimalFr(limits.getRate() * 100, 2, true),
                    AppUtils.formatDecimalFr(totalAmount - amount, 2, true),
                    AppUtils.formatDecimalFr(totalAmount, 2, true));
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.fee_tag, message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    private void launchContactPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        launcher.launch(intent, result -> MovilnetPospagoFragment.this.onContactPicked(result));
    }

    /**
     * Only the first row of the picked contact is read; the number is normalized and then checked
     * with the recipientKey rule before it is put in the field.
     */
    private void onContactPicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri uri = result.getData().getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor cursor = hostActivity.getContentResolver()
                    .query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // get the phone number
                String cellNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                cellNumber = AppUtils.normalizePhoneNumber(cellNumber);
                if (AppUtils.validateField(recipientKey, cellNumber)) {
                    accountInput.setText(cellNumber);
                    accountInput.setSelection(cellNumber.length());
                } else {
                    Toast.makeText(hostActivity, getString(R.string.sms_number_invalid, cellNumber), Toast.LENGTH_LONG).show();
                }
            }
            // Closed outside the moveToFirst branch, so an empty cursor is also released.
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    /**
     * After a favorite fills the number, the amount picker opens automatically if no amount is
     * chosen yet.
     */
    private void onFavoriteResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (result.getData() != null) {
                accountInput.setText(result.getData().getStringExtra(getString(R.string.dest_acc_number)));
                if (values[1].isEmpty()) {
                    amountInput.performClick();
                }

            }
        }
    }

    private void onFavoritesClick(View v) {

        Intent intent = new Intent(hostActivity, PdsFrecuentesActivity.class);
        intent.putExtra(getString(R.string.key_context), recipientKey);
        intent.putExtra(getString(R.string.key_saved), favoritesFlag);
        launcher.launch(intent, result -> MovilnetPospagoFragment.this.onFavoriteResult(result));
    }

    private void onContactsClick(View v) {
        // check if the READ_CONTACTS permission is granted
        int permissionCheck
                = androidx.core.content.ContextCompat.checkSelfPermission(hostActivity,
                Manifest.permission.READ_CONTACTS);

        // The rationale dialog appears on every tap while permission is missing; choosing Allow
        // starts the system request, and a grant triggers onPermissionResult, which taps this
        // button again.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // explain the user why you need read contacts
            AppUtils.buildConfirmDialog(hostActivity, R.string.dialog_warning, R.string.permission_read_rationale)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.allow, (dialog, which) -> contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS))
                    .show();

            return;
        }
        launchContactPicker();
    }

    private void showClearConfirm() {
        AppUtils.buildConfirmDialog(hostActivity, R.string.dialog_warning, R.string.remove_sms_field)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) -> MovilnetPospagoFragment.this.onClearConfirmed(dialog, which))
                .show();
    }

    /**
     * The number is checked with the phone_type rule instead of recipientKey before the clear
     * prompt appears; the long click is consumed either way.
     */
    private boolean onAccountLongClick(View v) {
        if (AppUtils.validateField(getString(R.string.phone_type), values[0])) {
            showClearConfirm();
        }
        return true;
    }

    /**
     * On Next, focus moves to the amount picker if no amount is set, otherwise the keyboard is
     * hidden; returning true consumes every action.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (values[1].isEmpty()) {
                amountInput.performClick();
            } else {
                AppUtils.hideKeyboard(hostActivity);
            }
        }
        return true;
    }

    /**
     * updateFee must run before the validity check because it sets totalAmount. Example: with a
     * lower bound of 10, an amount of 100 and a total of 105, slot 1 is valid only if the balance
     * is at least 105.
     */
    private void selectAmount(int position) {
        values[1] = ((OptionItem) options.get(position)).getCode();
        amount = AppUtils.parseAmount(values[1]);
        amountInput.setText(AppUtils.formatDecimalFr(amount, 2, true));
        updateFee();
        validity[1] = (amount >= limits.getLowerBound() && totalAmount <= balanceLimit);
        clearButton.setVisibility(View.VISIBLE);
        if (amount > 0.0) {
            amountLayout.setHint(getString(R.string.enter_amount_hint, AppUtils.formatDecimalFr(amount, 2, true)));
        } else {
            amountLayout.setHint(R.string.enter_amount);
        }
        updateSubmitEnabled();
    }

    private void updateSubmitEnabled() {
        boolean cond = validity[0] && validity[1];
        submitButton.setEnabled(cond);
    }

    /**
     * Setting the account text fires the text watcher, which reloads values[0] and validity[0] and
     * shows the clear button; the button is hidden again afterwards, and the focus check reads the
     * refreshed values[0].
     */
    private void onClearAll(View v) {
        Arrays.fill(values, "");
        Arrays.fill(validity, false);
        accountInput.setText(prefs.getString(getString(R.string.pref_trx_contact), ""));
        amountLayout.setHint(R.string.enter_amount);
        amountInput.setText("");
        feeText.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);
        updateSubmitEnabled();
        submitting = false;
        clearButton.setVisibility(View.GONE);
        if (values[0].isEmpty()) {
            accountInput.requestFocus();
        }
    }

    private void updateFee() {
        // The fee is a proportional rate applied to the amount. Example: 100 × (0.05 + 1.0) =
        // 105.0, rounded to two decimals by AppUtils.roundUpDecimals.
        totalAmount = AppUtils.roundUpDecimals(amount * (limits.getRate() + 1.0), 2);
        warningText.setVisibility(View.GONE);
        // Below the lower bound the fee line is hidden entirely.
        if (amount >= limits.getLowerBound()) {
            if (totalAmount <= balanceLimit) {
                feeText.setText(HtmlCompat.fromHtml(getString(R.string.total_debit, AppUtils.formatDecimalFr(totalAmount, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                // shortfall rounded up, but never below the stored minimum
                String shortfall;
                // Example with the default minimum of 10: a total of 105 against a balance of 100
                // gives a difference of 5, so 10.00 is shown; a difference of 23.4 shows ceil =
                // 24.00.
                if ((totalAmount - balanceLimit) < prefs.getInt(getString(R.string.pref_mail_separator), 10)) {
                    shortfall = AppUtils.formatDecimalFr(prefs.getInt(getString(R.string.pref_mail_separator), 10), 2, true);
                } else {
                    shortfall = AppUtils.formatDecimalFr(Math.ceil(totalAmount - balanceLimit), 2, true);
                }
                feeText.setText(HtmlCompat.fromHtml(getString(R.string.check_amount, shortfall), HtmlCompat.FROM_HTML_MODE_LEGACY));
                warningText.setVisibility(View.VISIBLE);
            }
            feeText.setVisibility(View.VISIBLE);
        } else {
            feeText.setVisibility(View.GONE);
        }
    }

    /**
     * The guard stops repeated taps from opening several confirmation dialogs or sending duplicate
     * requests.
     */
    private void onSubmitClick(View v) {
        if (!submitting) {
            submitting = true;
            String message = getString(R.string.send_transfer_ask,
                    getString(R.string.validate_trx_account),
                    AppUtils.formatPhone11(values[0]),
                    AppUtils.formatParsedAmountFr(values[1], 2, true));

            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.dialog_warning, message)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> MovilnetPospagoFragment.this.onSubmitCancel(dialog, which))
                    .setPositiveButton(R.string.continue_trx, (dialog, which) -> MovilnetPospagoFragment.this.onSubmitConfirm(dialog, which))
                    .show();
        }
    }

    private void onSubmitCancel(DialogInterface dialog, int which) {
        submitting = false;
    }

    /**
     * Remembering is on unless the preference is false; in that case any saved number is erased
     * instead.
     */
    private void onSubmitConfirm(DialogInterface dialog, int which) {

        if (prefs.getBoolean(getString(R.string.pref_trx_remember), true)) {
            prefs.edit().putString(getString(R.string.pref_trx_contact), values[0]).apply();
        } else {
            prefs.edit().remove(getString(R.string.pref_trx_contact)).apply();
        }
        sendTransferRequest();
    }

    /**
     * Also used by the retry button, so each attempt builds a new progress dialog and request
     * while reusing the same queue.
     */
    private void sendTransferRequest() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.progress_dialog, null);

        // The progress dialog cannot be cancelled; only the response or error handler dismisses
        // it.
        AlertDialog dialog1 = new AlertDialog.Builder(hostActivity)
                .setView(layout)
                .setCancelable(false).show();

        if (dialog1.getWindow() != null)
            dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        String url = "https://api.example/wspds/recargar";
        // The HTTPS setting defaults to true; when it is false, NetworkErrorMessage.toHttp
        // rewrites the URL.
        if (!settings.getBoolean(getString(R.string.pref_https), true))
            url = NetworkErrorMessage.toHttp(url);
        pendingRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, url, response -> MovilnetPospagoFragment.this.onJsonResponse(dialog1, response),
                error -> MovilnetPospagoFragment.this.onRequestError(dialog1, (com.android.volley.VolleyError) error)) {
            // Volley calls this when building the form body, so the values are read at send time:
            // the current number, totalAmount and device details, plus identifiers taken from
            // preferences, which default to empty strings.
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put(getString(R.string.param_app), AppUtils.getAppIdentifier());
                params.put(getString(R.string.param_secret), AppUtils.getKeyString());
                params.put(getString(R.string.param_application), hostActivity.getPackageName());
                params.put(getString(R.string.param_card), prefs.getString(getString(R.string.param_card), ""));
                params.put(getString(R.string.param_rif), prefs.getString(getString(R.string.pref_doc_id), ""));
                params.put(getString(R.string.param_imei), prefs.getString(getString(R.string.pref_imei), ""));
                params.put(getString(R.string.pref_rif), prefs.getString(getString(R.string.pref_rif), ""));
                params.put(getString(R.string.key_context), recipientKey);
                params.put(getString(R.string.dest_acc_number), values[0]);
                params.put(getString(R.string.param_amount), Double.toString(totalAmount));
                params.put(getString(R.string.param_os), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.param_brand), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.param_model), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.param_version), Build.VERSION.RELEASE);
                return params;
            }
        };

        // The timeout is 60 seconds with zero automatic retries, so Volley never resends the POST
        // by itself; a resend happens only through the Try again button.
        pendingRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                60000,
                0,
                1.0F));

        // The queue is created lazily with a 1 MB disk cache under the app cache directory and
        // kept until onDestroy.
        if (mRequestQueue == null) {
            com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(hostActivity.getCacheDir(), 1024 * 1024); // 1MB cap
            com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
            mRequestQueue = new com.android.volley.RequestQueue(cache, network);
            mRequestQueue.start();
        }
        mRequestQueue.add(pendingRequest);
    }

    /**
     * status starts at 500, so a body that is not JSON takes the error branch with the parse
     * message. Fields are read in order, so a failure after status is read keeps the status
     * already read and uses the exception text as the message.
     */
    private void onJsonResponse(AlertDialog dialog, String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        String responseText = "";
        int status = 500;
        String newBalance = "0";
        try {
            JSONObject jsonObj = new JSONObject(response);
            status = jsonObj.getInt(getString(R.string.result_status));
            responseText = jsonObj.getString(getString(R.string.param_message));
            if (status == 200) {
                newBalance = jsonObj.getString(getString(R.string.param_balance));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            responseText = e.getLocalizedMessage();
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // On success the new balance is saved and becomes the limit for the next amount check;
        // notifyDone clears submitting right away, before the user closes the dialog.
        if (status == 200) {
            prefs.edit().putString(getString(R.string.pref_balance), newBalance).apply();
            balanceLimit = AppUtils.parseAmount(newBalance);
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.pz_transfer_button, responseText)
                    .setPositiveButton(R.string.ok, (dialog1, which) -> MovilnetPospagoFragment.this.onOpenDialogOk(dialog1, which))
                    .show();
            notifyDone();
        } else {
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.error_response, responseText)
                    .setPositiveButton(R.string.ok, (dialog1, which) -> MovilnetPospagoFragment.this.onErrorDismiss(dialog1, which))
                    .show();
        }
    }

    /**
     * Pressing the clear button runs onClearAll, which resets the form after a completed transfer.
     */
    private void onOpenDialogOk(DialogInterface dialog1, int which) {
        clearButton.performClick();
    }

    /**
     * A server-side error keeps the form filled in and only re-enables submission.
     */
    private void onErrorDismiss(DialogInterface dialog1, int which) {
        submitting = false;
    }

    /**
     * Network failures offer Try again, which resends with the current values and leaves
     * submitting set; Cancel ends the flow.
     */
    private void onRequestError(AlertDialog dialog, com.android.volley.VolleyError volleyError) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        NetworkErrorMessage errorMsg = new NetworkErrorMessage(volleyError);
        AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.error_response, errorMsg.toString())
                .setNegativeButton(R.string.cancel, (dialog1, which) -> MovilnetPospagoFragment.this.onVolleyDismiss(dialog1, which))
                .setPositiveButton(R.string.try_again, (dialog1, which) -> MovilnetPospagoFragment.this.onRetry(dialog1, which))
                .show();
    }

    private void onVolleyDismiss(DialogInterface dialog, int which) {
        submitting = false;
    }

    private void onRetry(DialogInterface dialog, int which) {
        sendTransferRequest();
    }

    /**
     * Cancelling the pending request and stopping the queue keeps responses from reaching views
     * that no longer exist.
     */
    @Override
    public void onDestroy() {
        if (pendingRequest != null) pendingRequest.cancel();
        if (mRequestQueue != null) {
            mRequestQueue.stop();
            mRequestQueue = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /**
     * The host activity must implement PagoCallback; any other host fails here with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PagoCallback) {
            callback = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(R.string.must_implement, context.toString()));
        }
    }

    /**
     * recipientKey, notice and limits are set only when arguments exist, and onCreateView uses
     * notice and limits directly, so the fragment expects to be created with arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        hostActivity = getActivity();


        setHasOptionsMenu(true);
        Arrays.fill(values, "");
        Arrays.fill(validity, false);

        if (getArguments() != null) {
            recipientKey = getArguments().getString(getString(R.string.key_context));
            favoritesFlag = getArguments().getBoolean(getString(R.string.key_saved));
            notice = getArguments().getString(getString(R.string.param_message));
            limits = new AmountRange(
                    getArguments().getDouble(getString(R.string.param_lower)),
                    getArguments().getDouble(getString(R.string.param_over)),
                    getArguments().getDouble(getString(R.string.param_opt)),
                    getArguments().getDouble(getString(R.string.param_exp))
            );
        }


        prefs = hostActivity.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
        settings = hostActivity.getSharedPreferences(getString(R.string.settings_name), Context.MODE_PRIVATE);
        // The stored identifier, or a default string resource if none is stored, is used as the
        // crash-report user id.
        FirebaseCrashlytics.getInstance().setUserId((prefs.getString(getString(R.string.pref_rif), getString(R.string.lorem_rif))));

        balanceLimit = AppUtils.parseAmount(prefs.getString(getString(R.string.pref_balance), getString(R.string.lorem_balance)));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_transfer_field2, container, false);

        // The notice from the arguments, when not empty, is shown once each time the view is
        // created.
        if (!notice.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.transfer_instructions, notice)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
        // The amount options are built from the range limits; selectAmount and the picker index
        // into this same list.
        options = limits.buildSteps();


        TextInputLayout accountLayout = rootView.findViewById(R.id.lyt_destination2);
        accountInput = rootView.findViewById(R.id.input_destination2);
        contactsButton = rootView.findViewById(R.id.btn_contacts2);
        amountLayout = rootView.findViewById(R.id.lyt_amount2);
        amountInput = rootView.findViewById(R.id.input_amount2);
        feeText = rootView.findViewById(R.id.text_fee2);
        warningText = rootView.findViewById(R.id.text_support2);
        submitButton = rootView.findViewById(R.id.btn_submit_trx2);
        clearButton = rootView.findViewById(R.id.btn_clear_sms);

        warningText.setOnClickListener(v -> onCallbackClick(v));

        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit updates slot 0 and re-validates it with the recipientKey rule, so the
                // button state follows the typed text.
                values[0] = s.toString().trim();
                validity[0] = AppUtils.validateField(recipientKey, values[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        accountInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        accountInput.setOnLongClickListener(v -> onAccountLongClick(v));


        contactsButton.setOnClickListener(v -> onContactsClick(v));
        accountLayout.setEndIconOnClickListener(v -> onFavoritesClick(v));

        amountInput.setOnClickListener(v -> onOptionsClick(v));
        amountInput.setOnLongClickListener(v -> onAmountLongClick(v));

        feeText.setOnClickListener(v -> onFeeClick(v));

        submitButton.setOnClickListener(v -> onSubmitClick(v));

        clearButton.setOnClickListener(v -> onClearAll(v));
        // Prefilling the remembered number fires the watcher above, which sets values[0] used by
        // the focus check below and makes the clear button visible.
        accountInput.setText(prefs.getString(getString(R.string.pref_trx_contact), ""));
        if (values[0].isEmpty()) {
            accountInput.requestFocus();
        }

        // Hidden after the prefill, because the watcher's setVisibility call would otherwise leave
        // the button showing on an untouched form.
        clearButton.setVisibility(View.GONE);

        return rootView;
    }
}
