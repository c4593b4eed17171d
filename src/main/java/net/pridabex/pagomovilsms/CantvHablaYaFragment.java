/*
 * Runs a phone recharge form in which the user enters a number by typing, from contacts or from a
 * favorites screen, and picks an amount from preset steps. fieldValues and fieldValid hold the
 * phone in slot 0 and the amount code in slot 1, and submit is enabled only when both are valid.
 * Confirming stores or removes the saved phone, then sends a POST through a request queue made for
 * that send and stopped when the request finishes. A success response stores the returned value as
 * the balance and resets the form, and requestInProgress blocks a second confirmation until the
 * flow ends. The activity launchers are registered as field initializers, and onCreate must read
 * arguments and preferences before onCreateView uses warningMessage and amountLimits.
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
import androidx.core.content.ContextCompat;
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
public class CantvHablaYaFragment extends Fragment {
    /**
     * Base address; showRechargeForm passes it through NetworkErrorMessage.toHttp when the https
     * setting is off.
     */
    private static final String RECHARGE_URL = "https://api.example/wspds/recargar";
    /**
     * Slot 0 is the trimmed phone text, slot 1 the chosen amount code; an empty string means
     * unset.
     */
    private final String[] fieldValues = new String[2];
    private final boolean[] fieldValid = new boolean[2];
    /**
     * Registered while the fragment is constructed, since result launchers have to be registered
     * before the fragment is created.
     */
    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);
    /**
     * The result callback receives whether READ_CONTACTS was granted.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
                    this::onPermissionResult);
    private FragmentActivity activity;
    /**
     * appPrefs holds the saved phone, balance and request values; settingsPrefs holds the https
     * switch.
     */
    private SharedPreferences appPrefs, settingsPrefs;
    private PagoCallback listener;
    private TextInputEditText phoneInput, amountInput;
    private ShapeableImageView contactButton, clearButton;
    private Button submitButton;
    private TextInputLayout amountLayout;
    private TextView feeLabel, helpLabel;
    /**
     * operatorCode comes from the arguments and is used to validate phones, as a request parameter
     * and as an extra for the favorites screen.
     */
    private String operatorCode, warningMessage;
    /**
     * availableBalance starts from the stored balance; amount stays 0 until a step is picked;
     * totalAmount is amount with the rate.
     */
    private double availableBalance, amount = 0.0d, totalAmount;
    /**
     * Amount steps from amountLimits.buildSteps, read by the picker and by restoreSelection.
     */
    private List operators;
    /**
     * requestInProgress blocks a second confirmation while a recharge is pending.
     */
    private boolean favoritesEnabled, requestInProgress = false;
    private AmountRange amountLimits;
    /**
     * Kept so onDetach can cancel it; cleared when a response arrives.
     */
    private com.android.volley.toolbox.StringRequest pendingRequest = null;

    /**
     * The flag is set before the confirmation opens; Cancel clears it, while Accept keeps it set
     * until the recharge flow ends.
     */
    private void onSendClick(View buttonView) {
        if (!requestInProgress) {
            requestInProgress = true;
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.confirm_ctx, getString(R.string.confirmBuy2, getString(R.string.carrier_name), AppUtils.formatPhone11(fieldValues[0]),
                                    AppUtils.formatParsedAmountFr(fieldValues[1], 2, true)))
                    .setNegativeButton(R.string.btn_cancelar, this::onConfirmCancelled)
                    .setPositiveButton(R.string.btn_guardar, this::onSavePhoneConfirmed)
                    .show();
        }
    }

    /**
     * Resets both slots, restores the saved phone (which revalidates it) and clears the amount;
     * the watcher shows the clear icon during setText, so it is hidden again here.
     */
    private void onClearClick(View buttonView) {
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        phoneInput.setText(appPrefs.getString(getString(R.string.phone_key), ""));
        restoreSelection("");
        requestInProgress = false;
        clearButton.setVisibility(View.GONE);
        if (fieldValues[0].isEmpty()) phoneInput.requestFocus();
    }

    /**
     * On Next, opens the amount picker when no amount is chosen, else hides the keyboard;
     * returning true consumes the action.
     */
    private boolean onPhoneEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (fieldValues[1].isEmpty()) amountInput.performClick();
            else AppUtils.hideKeyboard(activity);
        }
        return true;
    }

    /**
     * Offers to clear the saved phone only when the typed number passes validateField against that
     * resource string.
     */
    private boolean onPhoneLongClick(View view) {
        if (AppUtils.validateField(getString(R.string.hint_phone), fieldValues[0])) confirmClearSavedPhone();
        return true;
    }

    private void requestContactsPermission(DialogInterface dialogInterface, int which) {
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    /**
     * Without the contacts permission an explaining dialog comes first; its positive button
     * launches the permission request, whose grant clicks this button again and now reaches
     * pickContact.
     */
    private void onContactButtonClick(View view) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            AppUtils.buildConfirmDialog(activity, R.string.confirm_ctx, R.string.perm_contacts2)
                    .setNegativeButton(R.string.btn_cancelar, null)
                    .setPositiveButton(R.string.btn_ver, this::requestContactsPermission)
                    .show();
        else pickContact();
    }

    /**
     * Setting the text runs the watcher, which validates the chosen number; the amount picker
     * opens next if no amount is chosen yet.
     */
    private void onFavoriteResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            phoneInput.setText(result.getData().getStringExtra(getString(R.string.destination_number)));
            if (fieldValues[1].isEmpty()) amountInput.performClick();
        }
    }

    private void openFavorites(View endIconView) {
        activityLauncher.launch(new Intent(activity, PdsFrecuentesActivity.class).putExtra(getString(R.string.operator_id), operatorCode).putExtra(getString(R.string.profile_sign), favoritesEnabled), this::onFavoriteResult);
    }

    /**
     * Used by the plain list shown when no amount has been chosen yet.
     */
    private void onFirstOperatorPicked(DialogInterface dialogInterface, int which) {
        selectOperator(which);
        dialogInterface.dismiss();
    }

    /**
     * Used by the single-choice list shown once an amount is chosen.
     */
    private void onOperatorChanged(DialogInterface dialogInterface, int which) {
        selectOperator(which);
        dialogInterface.dismiss();
    }

    /**
     * Reads the NUMBER column of the picked row, normalizes it and accepts it only if it validates
     * for operatorCode; accepted numbers go into the field with the cursor at the end, others
     * produce a toast. The cursor is closed by try-with-resources.
     */
    private void onContactResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri contactUri = result.getData().getData();
            String[] queryFields = new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            try (Cursor cursor = activity.getContentResolver().query(contactUri, queryFields, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String normalized = AppUtils.normalizePhoneNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                if (AppUtils.validateField(operatorCode, normalized)) {
                    phoneInput.setText(normalized);
                    phoneInput.setSelection(normalized.length());
                } else
                    Toast.makeText(activity, getString(R.string.invalid_phone_err, normalized), Toast.LENGTH_LONG).show();
            }
            }
        }
    }

    /**
     * Clicking the clear button resets the form after a successful recharge.
     */
    private void onSuccessConfirmed(DialogInterface dialogInterface, int which) {
        clearButton.performClick();
    }

    private void onRechargeRejected(DialogInterface dialogInterface, int which) {
        requestInProgress = false;
    }

    /**
     * The status starts at 500. A JSON error forces 500 but keeps any message already read, so a
     * 200 reply without an approval_code field is shown as an error with the server's message.
     */
    private void handleRechargeResponse(AlertDialog dialog, String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        int status = 500;
        String message = "", approvalCode = "0";
        try {
            JSONObject json = new JSONObject(response);
            status = json.getInt(getString(R.string.status_code));
            message = json.getString(getString(R.string.res_message));
            if (status == 200) approvalCode = json.getString(getString(R.string.approval_code));
        } catch (JSONException e) {
            e.printStackTrace();
            status = 500;
            if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }
        if (dialog.isShowing()) dialog.dismiss();
        // On success the approval_code value is stored under the balance key and parsed as the new
        // availableBalance.
        if (status == 200) {
            appPrefs.edit().putString(getString(R.string.balance), approvalCode).apply();
            availableBalance = AppUtils.parseAmount(approvalCode);
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.success, message)
                    .setPositiveButton(R.string.btn_aceptar, this::onSuccessConfirmed)
                    .show();
            onRechargeFinished();
        } else
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.status_error, message)
                    .setPositiveButton(R.string.btn_aceptar, this::onRechargeRejected)
                    .show();
    }

    private void onRequestErrorDismissed(DialogInterface dialogInterface, int which) {
        requestInProgress = false;
    }

    /**
     * Retry builds a new request with the current values while requestInProgress stays set.
     */
    private void onRetryRequested(DialogInterface dialogInterface, int which) {
        showRechargeForm();
    }

    /**
     * Cancel clears requestInProgress; Retry sends again.
     */
    private void onRequestFailed(AlertDialog dialog, com.android.volley.VolleyError error) {
        if (dialog.isShowing()) dialog.dismiss();
        AppUtils.buildConfirmDialogWithMessage(activity, R.string.status_error, new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.btn_cancelar, this::onRequestErrorDismissed)
                .setPositiveButton(R.string.btn_reintentar, this::onRetryRequested)
                .show();
    }

    private void confirmClearSavedPhone() {
        AppUtils.buildConfirmDialog(activity, R.string.confirm_ctx, R.string.sms_confirm)
                .setNegativeButton(R.string.btn_cancelar, null)
                .setPositiveButton(R.string.btn_siguiente, this::onClearSavedPhoneConfirmed)
                .show();
    }

    /**
     * updateFeeDisplay must run first because it sets the totalAmount compared against the
     * balance. With amount 20, lower bound 10, total 21 and balance 15, fieldValid[1] becomes
     * false.
     */
    private void selectOperator(int which) {
        fieldValues[1] = ((OptionItem) operators.get(which)).getCode();
        amount = AppUtils.parseAmount(fieldValues[1]);
        amountInput.setText(AppUtils.formatDecimalFr(amount, 2, true));
        updateFeeDisplay();
        fieldValid[1] = amount >= amountLimits.getLowerBound() && totalAmount <= availableBalance;
        clearButton.setVisibility(View.VISIBLE);
        if (amount > 0)
            amountLayout.setHint(getString(R.string.amount_hint, AppUtils.formatDecimalFr(amount, 2, true)));
        else amountLayout.setHint(R.string.carrier_hint);
        updateSubmitButton();
    }

    /**
     * An empty code clears slot 1 and the field text; any other code is mapped to its list index
     * and selected.
     */
    private void restoreSelection(String code) {
        if (code.isEmpty()) {
            fieldValues[1] = code;
            amountInput.setText(code);
        } else selectOperator(OptionItem.indexOfCode(operators, code));
    }

    /**
     * Picking from the phone content URI returns a phone data row, which is why onContactResult
     * can read the NUMBER column.
     */
    private void pickContact() {
        activityLauncher.launch(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), this::onContactResult);
    }

    private void updateSubmitButton() {
        boolean valid = fieldValid[0] && fieldValid[1];
        submitButton.setEnabled(valid);
    }

    /**
     * Shows a non-cancelable, transparent progress dialog that both response paths dismiss, then
     * builds the POST and a queue just for it.
     */
    private void showRechargeForm() {
        final View contentView = getLayoutInflater().inflate(R.layout.transaction_form, null);
        final AlertDialog progressDialog = new AlertDialog.Builder(activity).setView(contentView).setCancelable(false).show();
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Plain http is used when the https setting is turned off
        String url = settingsPrefs.getBoolean(getString(R.string.https_setting), true) ? RECHARGE_URL : NetworkErrorMessage.toHttp(RECHARGE_URL);
        pendingRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, url, response ->
                handleRechargeResponse(progressDialog, response), error ->
                onRequestFailed(progressDialog, error)) {
            // Volley calls this when it builds the POST body, so fieldValues and totalAmount are
            // read at send time; the amount sent includes the rate.
            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(CantvHablaYaFragment.this.getString(R.string.main_key_app_id), AppUtils.getAppIdentifier());
                params.put(CantvHablaYaFragment.this.getString(R.string.token_key), AppUtils.getKeyString());
                params.put(CantvHablaYaFragment.this.getString(R.string.pck_id_key), activity.getPackageName());
                params.put(CantvHablaYaFragment.this.getString(R.string.android_id_key), appPrefs.getString(CantvHablaYaFragment.this.getString(R.string.android_id_key), ""));
                params.put(CantvHablaYaFragment.this.getString(R.string.card_key_key), appPrefs.getString(CantvHablaYaFragment.this.getString(R.string.card_key), ""));
                params.put(CantvHablaYaFragment.this.getString(R.string.pin_code_param), appPrefs.getString(CantvHablaYaFragment.this.getString(R.string.pin_code_key), ""));
                params.put(CantvHablaYaFragment.this.getString(R.string.user_id_key), appPrefs.getString(CantvHablaYaFragment.this.getString(R.string.user_id_key), ""));
                params.put(CantvHablaYaFragment.this.getString(R.string.operator_id), operatorCode);
                params.put(CantvHablaYaFragment.this.getString(R.string.destination_number), fieldValues[0]);
                params.put(CantvHablaYaFragment.this.getString(R.string.amount_key), Double.toString(totalAmount));
                params.put(CantvHablaYaFragment.this.getString(R.string.device_maker), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(CantvHablaYaFragment.this.getString(R.string.device_brand), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(CantvHablaYaFragment.this.getString(R.string.device_model), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(CantvHablaYaFragment.this.getString(R.string.sdk_version), Build.VERSION.RELEASE);
                return params;
            }
        };
        // A 60 second timeout with zero retries, so the POST is never resent on its own.
        pendingRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60_000, 0, 1.0f));
        com.android.volley.toolbox.DiskBasedCache requestQueue = new com.android.volley.toolbox.DiskBasedCache(activity.getCacheDir(), 1024 * 1024);
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
        com.android.volley.RequestQueue mRequestQueue = new com.android.volley.RequestQueue(requestQueue, network);
        mRequestQueue.start();
        // The queue is local and serves one request, so it is stopped when that request finishes;
        // each retry builds a new one.
        mRequestQueue.addRequestFinishedListener(q -> mRequestQueue.stop());
        mRequestQueue.add(pendingRequest);
    }

    private void updateFeeDisplay() {
        // Total charged is the amount plus the commission rate
        totalAmount = AppUtils.roundUpDecimals(amount * (amountLimits.getRate() + 1.0), 2);
        helpLabel.setVisibility(View.GONE);
        // Below the lower bound, including the 0 of an unchosen amount, no fee line is shown.
        if (!(amount >= amountLimits.getLowerBound())) {
            feeLabel.setVisibility(View.GONE);
        } else {
            if (!(totalAmount <= availableBalance)) {
                // Missing balance, rounded up and never below the configured minimum
                String excessAmount;
                // The suggestion is at least the integer preference (default 10): a gap of 5
                // suggests 10.00, while a gap of 29.60 is raised by ceil to 30.00.
                if (totalAmount - availableBalance < appPrefs.getInt(getString(R.string.fixed_fee_key), 10))
                    excessAmount = AppUtils.formatDecimalFr(appPrefs.getInt(getString(R.string.fixed_fee_key), 10), 2, true);
                else
                    excessAmount = AppUtils.formatDecimalFr(Math.ceil(totalAmount - availableBalance), 2, true);
                feeLabel.setText(HtmlCompat.fromHtml(getString(R.string.amount_exceeded, excessAmount), HtmlCompat.FROM_HTML_MODE_LEGACY));
                helpLabel.setVisibility(View.VISIBLE);
            } else
                feeLabel.setText(HtmlCompat.fromHtml(getString(R.string.total_amount, AppUtils.formatDecimalFr(totalAmount, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            feeLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the host to refresh its balance title and clears the flag while the success dialog is
     * still showing.
     */
    private void onRechargeFinished() {
        if (listener != null) listener.refreshBalanceTitle();
        requestInProgress = false;
    }

    /**
     * When permission is granted, the contact button is clicked again so the picker opens without
     * a second tap.
     */
    private void onPermissionResult(Boolean granted) {
        if (granted) contactButton.performClick();
        else Toast.makeText(activity, R.string.permission_denied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes only the saved phone; setText("") runs the watcher, which marks the empty number
     * invalid before the button state is refreshed.
     */
    private void onClearSavedPhoneConfirmed(DialogInterface dialogInterface, int which) {
        appPrefs.edit().remove(getString(R.string.phone_key)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateSubmitButton();
    }

    /**
     * Tapping the help label asks the host to toggle with true.
     */
    private void onHelpClick(View helpView) {
        if (listener != null) listener.onToggle(true);
    }

    /**
     * Hides the keyboard, then shows a plain list when no amount is set, or a single-choice list
     * that marks the current code.
     */
    private void showOperatorPicker(View view) {
        AppUtils.hideKeyboard(activity);
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(activity, R.string.operator);
        if (fieldValues[1].isEmpty())
            builder.setItems(OptionItem.namesOf(operators), this::onFirstOperatorPicked);
        else
            builder.setSingleChoiceItems(OptionItem.namesOf(operators), OptionItem.indexOfCode(operators, fieldValues[1]), this::onOperatorChanged);
        builder.show();
    }

    /**
     * Returning true consumes the long press so the field does nothing else on it.
     */
    private static boolean onAmountLongClick(View view) {
        return true;
    }

    /**
     * Shown only once an amount is chosen; the fee shown is totalAmount minus amount and the rate
     * is shown times 100, so 0.05 becomes 5.00.
     */
    private void showFeeDetails(View view) {
        if (!fieldValues[1].isEmpty()) AppUtils.buildConfirmDialogWithMessage(activity, R.string.total_account, getString(R.string.fee_details,
                        AppUtils.formatDecimalFr(amount, 2, true),
                        AppUtils.formatDecimalFr(amountLimits.getRate() * 100.0d, 2, true),
                        AppUtils.formatDecimalFr(totalAmount - amount, 2, true),
                        AppUtils.formatDecimalFr(totalAmount, 2, true)))
                .setPositiveButton(R.string.btn_aceptar, null)
                .show();
    }

    private void onConfirmCancelled(DialogInterface dialogInterface, int which) {
        requestInProgress = false;
    }

    /**
     * When the save preference is true (its default) the phone is stored for the next visit;
     * otherwise any stored phone is removed. The send starts either way.
     */
    private void onSavePhoneConfirmed(DialogInterface dialogInterface, int which) {
        if (appPrefs.getBoolean(getString(R.string.save_phone_key), true))
            appPrefs.edit().putString(getString(R.string.phone_key), fieldValues[0]).apply();
        else appPrefs.edit().remove(getString(R.string.phone_key)).apply();
        showRechargeForm();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        if (pendingRequest != null) pendingRequest.cancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PagoCallback) listener = (PagoCallback) context;
        else throw new RuntimeException(getString(R.string.error_null, context.toString()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(true);
        // Slots must hold empty strings before any handler calls isEmpty on them.
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        if (getArguments() != null) {
            operatorCode = getArguments().getString(getString(R.string.operator_id));
            favoritesEnabled = getArguments().getBoolean(getString(R.string.profile_sign));
            warningMessage = getArguments().getString(getString(R.string.res_message));
            amountLimits = new AmountRange(getArguments().getDouble(getString(R.string.min_trans_amount)),
                    getArguments().getDouble(getString(R.string.balance_key)),
                    getArguments().getDouble(getString(R.string.rate)),
                    getArguments().getDouble(getString(R.string.fixed_fee)));
        }
        appPrefs = activity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        settingsPrefs = activity.getSharedPreferences(getString(R.string.pref_keys), Context.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setUserId(appPrefs.getString(getString(R.string.user_id_key), getString(R.string.no_info)));
        // The stored balance string, or zero_string when none is stored, becomes availableBalance.
        availableBalance = AppUtils.parseAmount(appPrefs.getString(getString(R.string.balance), getString(R.string.zero_string)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_sms, container, false);
        if (!warningMessage.isEmpty())
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.status_warning, warningMessage)
                    .setPositiveButton(R.string.btn_aceptar, null)
                    .show();
        // Needs amountLimits from onCreate.
        operators = amountLimits.buildSteps();
        TextInputLayout phoneLayout = rootView.findViewById(R.id.phone_layout);
        phoneInput = rootView.findViewById(R.id.phone);
        contactButton = rootView.findViewById(R.id.obtener_contacto);
        amountLayout = rootView.findViewById(R.id.amount_layout);
        amountInput = rootView.findViewById(R.id.amount);
        feeLabel = rootView.findViewById(R.id.fee);
        helpLabel = rootView.findViewById(R.id.help);
        submitButton = rootView.findViewById(R.id.bt_send);
        clearButton = rootView.findViewById(R.id.bt_clear);
        helpLabel.setOnClickListener(this::onHelpClick);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fieldValues[0] = s.toString().trim();
                fieldValid[0] = AppUtils.validateField(operatorCode, fieldValues[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        phoneInput.setOnEditorActionListener(this::onPhoneEditorAction);
        phoneInput.setOnLongClickListener(this::onPhoneLongClick);
        contactButton.setOnClickListener(this::onContactButtonClick);
        // The end icon of the phone layout opens the favorites screen.
        phoneLayout.setEndIconOnClickListener(this::openFavorites);
        amountInput.setOnClickListener(this::showOperatorPicker);
        amountInput.setOnLongClickListener(CantvHablaYaFragment::onAmountLongClick);
        feeLabel.setOnClickListener(this::showFeeDetails);
        submitButton.setOnClickListener(this::onSendClick);
        clearButton.setOnClickListener(this::onClearClick);
        // Restoring the saved phone runs the watcher, which validates it and shows the clear icon;
        // the icon is hidden again two lines later.
        phoneInput.setText(appPrefs.getString(getString(R.string.phone_key), ""));
        if (fieldValues[0].isEmpty()) phoneInput.requestFocus();
        clearButton.setVisibility(View.GONE);
        return rootView;
    }
}
