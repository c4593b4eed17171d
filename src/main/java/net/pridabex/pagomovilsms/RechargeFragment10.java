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
public class RechargeFragment10 extends Fragment {
    private static final String RECHARGE_URL = "https://api.example/wspds/recargar";
    private final String[] fieldValues = new String[2];
    private final boolean[] fieldValid = new boolean[2];
    protected final ActivityLauncher activityLauncher = ActivityLauncher.registerFor(this);
    private final ActivityResultLauncher<String> permissionLauncher =
            l(new c.c_2(),
                    this::onPermissionResult);
    private FragmentActivity activity;
    private SharedPreferences appPrefs, settingsPrefs;
    private PagoCallback listener;
    private TextInputEditText phoneInput, amountInput;
    private ShapeableImageView contactButton, clearButton;
    private Button submitButton;
    private TextInputLayout amountLayout;
    private TextView feeLabel, helpLabel;
    private String operatorCode, warningMessage;
    private double availableBalance, amount = 0.0d, totalAmount;
    private List operators;
    private boolean favoritesEnabled, requestInProgress = false;
    private AmountRange amountLimits;
    private A0.k_2 pendingRequest = null;

    private void onSendClick(View buttonView) {
        if (!requestInProgress) {
            requestInProgress = true;
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.confirm_ctx, X(R.string.confirmBuy2, W(R.string.carrier_name), AppUtils.formatPhone11(fieldValues[0]),
                                    AppUtils.formatParsedAmountFr(fieldValues[1], 2, true)))
                    .j(R.string.btn_cancelar, this::onConfirmCancelled)
                    .o(R.string.btn_guardar, this::onSavePhoneConfirmed)
                    .v();
        }
    }

    private void onClearClick(View buttonView) {
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        phoneInput.setText(appPrefs.getString(W(R.string.phone_key), ""));
        restoreSelection("");
        requestInProgress = false;
        clearButton.setVisibility(View.GONE);
        if (fieldValues[0].isEmpty()) phoneInput.requestFocus();
    }

    private boolean onPhoneEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (fieldValues[1].isEmpty()) amountInput.performClick();
            else AppUtils.hideKeyboard(activity);
        }
        return true;
    }

    private boolean onPhoneLongClick(View view) {
        if (AppUtils.validateField(W(R.string.hint_phone), fieldValues[0])) confirmClearSavedPhone();
        return true;
    }

    private void requestContactsPermission(DialogInterface dialogInterface, int which) {
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    private void onContactButtonClick(View view) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            AppUtils.buildConfirmDialog(activity, R.string.confirm_ctx, R.string.perm_contacts2)
                    .j(R.string.btn_cancelar, null)
                    .o(R.string.btn_ver, this::requestContactsPermission)
                    .v();
        else pickContact();
    }

    private void onFavoriteResult(ActivityResult result) {
        if (result.b() == Activity.RESULT_OK && result.a() != null) {
            phoneInput.setText(result.a().getStringExtra(W(R.string.destination_number)));
            if (fieldValues[1].isEmpty()) amountInput.performClick();
        }
    }

    private void openFavorites(View endIconView) {
        activityLauncher.launch(new Intent(activity, PdsFrecuentesActivity.class).putExtra(W(R.string.operator_id), operatorCode).putExtra(W(R.string.profile_sign), favoritesEnabled), this::onFavoriteResult);
    }

    private void onFirstOperatorPicked(DialogInterface dialogInterface, int which) {
        selectOperator(which);
        dialogInterface.dismiss();
    }

    private void onOperatorChanged(DialogInterface dialogInterface, int which) {
        selectOperator(which);
        dialogInterface.dismiss();
    }

    private void onContactResult(ActivityResult result) {
        if (result.b() == Activity.RESULT_OK && result.a() != null) {
            Uri contactUri = result.a().getData();
            String[] queryFields = new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor cursor = activity.getContentResolver().query(contactUri, queryFields, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String normalized = AppUtils.normalizePhoneNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                if (AppUtils.validateField(operatorCode, normalized)) {
                    phoneInput.setText(normalized);
                    phoneInput.setSelection(normalized.length());
                } else
                    Toast.makeText(activity, X(R.string.invalid_phone_err, normalized), Toast.LENGTH_LONG).show();
                cursor.close();
            }
        }
    }

    private void onSuccessConfirmed(DialogInterface dialogInterface, int which) {
        clearButton.performClick();
    }

    private void onRechargeRejected(DialogInterface dialogInterface, int which) {
        requestInProgress = false;
    }

    private void handleRechargeResponse(AlertDialog dialog, String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        int status = 500;
        String message = "", approvalCode = "0";
        try {
            JSONObject json = new JSONObject(response);
            status = json.getInt(W(R.string.status_code));
            message = json.getString(W(R.string.res_message));
            if (status == 200) approvalCode = json.getString(W(R.string.approval_code));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (dialog.isShowing()) dialog.dismiss();
        if (status == 200) {
            appPrefs.edit().putString(W(R.string.balance), approvalCode).apply();
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.success, message)
                    .o(R.string.btn_aceptar, this::onSuccessConfirmed)
                    .v();
            onRechargeFinished();
        } else
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.status_error, message)
                    .o(R.string.btn_aceptar, this::onRechargeRejected)
                    .v();
    }

    private void onRequestErrorDismissed(DialogInterface dialogInterface, int which) {
        requestInProgress = false;
    }

    private void onRetryRequested(DialogInterface dialogInterface, int which) {
        showRechargeForm();
    }

    private void onRequestFailed(AlertDialog dialog, z0.t_2 error) {
        if (dialog.isShowing()) dialog.dismiss();
        AppUtils.buildConfirmDialogWithMessage(activity, R.string.status_error, new NetworkErrorMessage(error).toString())
                .j(R.string.btn_cancelar, this::onRequestErrorDismissed)
                .o(R.string.btn_reintentar, this::onRetryRequested)
                .v();
    }

    private void confirmClearSavedPhone() {
        AppUtils.buildConfirmDialog(activity, R.string.confirm_ctx, R.string.sms_confirm)
                .j(R.string.btn_cancelar, null)
                .o(R.string.btn_siguiente, this::onClearSavedPhoneConfirmed)
                .v();
    }

    private void selectOperator(int which) {
        fieldValues[1] = ((OptionItem) operators.get(which)).getCode();
        amount = AppUtils.parseAmount(fieldValues[1]);
        amountInput.setText(AppUtils.formatDecimalFr(amount, 2, true));
        updateFeeDisplay();
        fieldValid[1] = amount >= amountLimits.getLowerBound() && totalAmount <= availableBalance;
        clearButton.setVisibility(View.VISIBLE);
        if (amount > 0)
            amountLayout.setHint(X(R.string.amount_hint, AppUtils.formatDecimalFr(amount, 2, true)));
        else amountLayout.setHint(R.string.carrier_hint);
        updateSubmitButton();
    }

    private void restoreSelection(String code) {
        if (code.isEmpty()) {
            fieldValues[1] = code;
            amountInput.setText(code);
        } else selectOperator(OptionItem.indexOfCode(operators, code));
    }

    private void pickContact() {
        activityLauncher.launch(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), this::onContactResult);
    }

    private void updateSubmitButton() {
        boolean valid = fieldValid[0] && fieldValid[1];
        submitButton.setEnabled(valid);
    }

    private void showRechargeForm() {
        final View contentView = D().inflate(R.layout.transaction_form, null);
        final AlertDialog progressDialog = new AlertDialog.Builder(activity).u(contentView).d(false).v();
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Plain http is used when the https setting is turned off
        String url = settingsPrefs.getBoolean(W(R.string.https_setting), true) ? RECHARGE_URL : NetworkErrorMessage.toHttp(RECHARGE_URL);
        pendingRequest = new A0.k_2(1, url, response ->
                handleRechargeResponse(progressDialog, response), error ->
                onRequestFailed(progressDialog, error)) {
            @Override
            protected Map x() {
                Map<String, String> params = new HashMap<>();
                params.put(RechargeFragment10.this.W(R.string.key_key), AppUtils.getAppIdentifier());
                params.put(RechargeFragment10.this.W(R.string.token_key), AppUtils.getKeyString());
                params.put(RechargeFragment10.this.W(R.string.pck_id_key), activity.getPackageName());
                params.put(RechargeFragment10.this.W(R.string.android_id_key), appPrefs.getString(RechargeFragment10.this.W(R.string.android_id_key), ""));
                params.put(RechargeFragment10.this.W(R.string.card_key_key), appPrefs.getString(RechargeFragment10.this.W(R.string.card_key), ""));
                params.put(RechargeFragment10.this.W(R.string.pin_code_param), appPrefs.getString(RechargeFragment10.this.W(R.string.pin_code_key), ""));
                params.put(RechargeFragment10.this.W(R.string.user_id_key), appPrefs.getString(RechargeFragment10.this.W(R.string.user_id_key), ""));
                params.put(RechargeFragment10.this.W(R.string.operator_id), operatorCode);
                params.put(RechargeFragment10.this.W(R.string.destination_number), fieldValues[0]);
                params.put(RechargeFragment10.this.W(R.string.amount_key), Double.toString(totalAmount));
                params.put(RechargeFragment10.this.W(R.string.device_maker), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(RechargeFragment10.this.W(R.string.device_brand), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(RechargeFragment10.this.W(R.string.device_model), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(RechargeFragment10.this.W(R.string.sdk_version), Build.VERSION.RELEASE);
                return params;
            }
        };
        pendingRequest.S(new z0.e_2(60_000, 1, 1.0f));
        A0.d_2 requestQueue = new A0.d_2(activity.getCacheDir(), 1024 * 1024);
        A0.b_2 network = new A0.b_2(new A0.h_2());
        z0.n_2 mRequestQueue = new z0.n_2(requestQueue, network);
        mRequestQueue.g();
        mRequestQueue.a(pendingRequest);
    }

    private void updateFeeDisplay() {
        // Total charged is the amount plus the commission rate
        totalAmount = AppUtils.roundUpDecimals(amount * (amountLimits.getRate() + 1.0), 2);
        helpLabel.setVisibility(View.GONE);
        if (!(amount >= amountLimits.getLowerBound())) {
            feeLabel.setVisibility(View.GONE);
        } else {
            if (!(totalAmount <= availableBalance)) {
                // Missing balance, rounded up and never below the configured minimum
                String excessAmount;
                if (totalAmount - availableBalance < appPrefs.getInt(W(R.string.fixed_fee_key), 10))
                    excessAmount = AppUtils.formatDecimalFr(appPrefs.getInt(W(R.string.fixed_fee_key), 10), 2, true);
                else
                    excessAmount = AppUtils.formatDecimalFr(Math.ceil(totalAmount - availableBalance), 2, true);
                feeLabel.setText(HtmlCompat.fromHtml(X(R.string.amount_exceeded, excessAmount), 0));
                helpLabel.setVisibility(View.VISIBLE);
            } else
                feeLabel.setText(HtmlCompat.fromHtml(X(R.string.total_amount, AppUtils.formatDecimalFr(totalAmount, 2, true)), 0));
            feeLabel.setVisibility(View.VISIBLE);
        }
    }

    private void onRechargeFinished() {
        if (listener != null) listener.onStop2();
        requestInProgress = false;
    }

    private void onPermissionResult(Boolean granted) {
        if (granted) contactButton.performClick();
        else Toast.makeText(activity, R.string.permission_denied, Toast.LENGTH_SHORT).show();
    }

    private void onClearSavedPhoneConfirmed(DialogInterface dialogInterface, int which) {
        appPrefs.edit().remove(W(R.string.phone_key)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateSubmitButton();
    }

    private void onHelpClick(View helpView) {
        if (listener != null) listener.onToggle(true);
    }

    private void showOperatorPicker(View view) {
        AppUtils.hideKeyboard(activity);
        P1.b_2 builder = AppUtils.buildDialogFromRes(activity, R.string.operator);
        if (fieldValues[1].isEmpty())
            builder.D(OptionItem.namesOf(operators), this::onFirstOperatorPicked);
        else
            builder.O(OptionItem.namesOf(operators), OptionItem.indexOfCode(operators, fieldValues[1]), this::onOperatorChanged);
        builder.v();
    }

    private static boolean onAmountLongClick(View view) {
        return true;
    }

    private void showFeeDetails(View view) {
        if (!fieldValues[1].isEmpty()) AppUtils.buildConfirmDialogWithMessage(activity, R.string.total_account, X(R.string.fee_details,
                        AppUtils.formatDecimalFr(amount, 2, true),
                        AppUtils.formatDecimalFr(amountLimits.getRate() * 100.0d, 2, true),
                        AppUtils.formatDecimalFr(totalAmount - amount, 2, true),
                        AppUtils.formatDecimalFr(totalAmount, 2, true)))
                .o(R.string.btn_aceptar, null)
                .v();
    }

    private void onConfirmCancelled(DialogInterface dialogInterface, int which) {
        requestInProgress = false;
    }

    private void onSavePhoneConfirmed(DialogInterface dialogInterface, int which) {
        if (appPrefs.getBoolean(W(R.string.save_phone_key), true))
            appPrefs.edit().putString(W(R.string.phone_key), fieldValues[0]).apply();
        else appPrefs.edit().remove(W(R.string.phone_key)).apply();
        showRechargeForm();
    }

    @Override
    public void A0() {
        super.A0();
        listener = null;
    }

    @Override
    public void p0(Context context) {
        super.p0(context);
        if (context instanceof PagoCallback) listener = (PagoCallback) context;
        else throw new RuntimeException(X(R.string.error_null, context.toString()));
    }

    @Override
    public void s0(Bundle savedInstanceState) {
        super.s0(savedInstanceState);
        activity = m();
        C1(true);
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        if (q() != null) {
            operatorCode = q().getString(W(R.string.operator_id));
            favoritesEnabled = q().getBoolean(W(R.string.profile_sign));
            warningMessage = q().getString(W(R.string.res_message));
            amountLimits = new AmountRange(q().getDouble(W(R.string.min_trans_amount)),
                    q().getDouble(W(R.string.balance_key)),
                    q().getDouble(W(R.string.rate)),
                    q().getDouble(W(R.string.fixed_fee)));
        }
        appPrefs = activity.getSharedPreferences(W(R.string.pref_key), Context.MODE_PRIVATE);
        settingsPrefs = activity.getSharedPreferences(W(R.string.pref_keys), Context.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().e(appPrefs.getString(W(R.string.user_id_key), W(R.string.no_info)));
        availableBalance = AppUtils.parseAmount(appPrefs.getString(W(R.string.balance), W(R.string.zero_string)));
    }

    @Override
    public View w0(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_sms, container, false);
        if (!warningMessage.isEmpty())
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.status_warning, warningMessage)
                    .o(R.string.btn_aceptar, null)
                    .v();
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
        phoneLayout.setEndIconOnClickListener(this::openFavorites);
        amountInput.setOnClickListener(this::showOperatorPicker);
        amountInput.setOnLongClickListener(RechargeFragment10::onAmountLongClick);
        feeLabel.setOnClickListener(this::showFeeDetails);
        submitButton.setOnClickListener(this::onSendClick);
        clearButton.setOnClickListener(this::onClearClick);
        phoneInput.setText(appPrefs.getString(W(R.string.phone_key), ""));
        if (fieldValues[0].isEmpty()) phoneInput.requestFocus();
        clearButton.setVisibility(View.GONE);
        return rootView;
    }
}
