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
import android.provider.ContactsContract.CommonDataKinds.Phone;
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
public class RechargeFragment15 extends Fragment {
    private PagoCallback callbacks;
    private final String[] values = new String[2]; // 0: phone, 1: amount code
    private final boolean[] valid = new boolean[2];
    private String countryCode, notice;
    private boolean showFrequent;
    private AmountRange limits;
    private List amountOptions;
    private TextInputLayout phoneLayout;
    private TextInputEditText phoneInput, amountInput;
    private TextView feeText;
    private TextView warningText;
    private Button submitButton;
    private ShapeableImageView contactButton, clearButton;
    private FragmentActivity host;

    // Read Contacts Permission
    private final ActivityResultLauncher permissionLauncher = l(new c.c_2(), granted -> {onPermissionResult((Boolean) granted);});

    // Preferences
    private SharedPreferences prefs;
    private SharedPreferences appPrefs;
    private double available;

    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    private double amount = 0;
    private double total;
    private boolean busy = false;
    private A0.k_2 request = null;

    @Override
    public void A0() {
        super.A0();
        callbacks = null;
    }

    @Override
    public void p0(Context context) {
        super.p0(context);
        if (context instanceof PagoCallback) {
            callbacks = (PagoCallback) context;
        } else {
            throw new RuntimeException(X(R.string.invalid_interface_msg, context.toString()));
        }
    }

    @Override
    public void s0(Bundle savedInstanceState) {
        super.s0(savedInstanceState);
        host = m();

        // has menu
        C1(true);

        // Initialize data
        Arrays.fill(values, "");
        Arrays.fill(valid, false);

        // Handle arguments
        if (q() != null) {
            countryCode = q().getString(W(R.string.country_code_extra));
            showFrequent = q().getBoolean(W(R.string.show_frequent_extra));
            notice = q().getString(W(R.string.message_key));
            limits = new AmountRange(
                    q().getDouble(W(R.string.min_amount_extra)),
                    q().getDouble(W(R.string.max_amount_extra)),
                    q().getDouble(W(R.string.rate_extra)),
                    q().getDouble(W(R.string.min_fee_extra))
            );
        }

        // Preferences and Firebase
        prefs = host.getSharedPreferences(W(R.string.prefs_key), Context.MODE_PRIVATE);
        appPrefs = host.getSharedPreferences(W(R.string.app_prefs_key), Context.MODE_PRIVATE);
        FirebaseCrashlytics.b().e(prefs.getString(W(R.string.app_identifier), W(R.string.unknown_app)));
        available = AppUtils.parseAmount(prefs.getString(W(R.string.last_balance), W(R.string.last_balance_default)));
    }

    @Override
    public View w0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_recharge, container, false);

        // display notice if it exists
        if (!notice.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(host, R.string.important_notice, notice).o(R.string.ok, null).v();
        }

        // Build options list after arguments retrieved
        amountOptions = limits.buildSteps();

        // bind components
        final TextInputLayout frequentLayout = (TextInputLayout) view.findViewById(R.id.frequentLayout);
        this.phoneInput = (TextInputEditText) view.findViewById(R.id.inputPhone);

        this.contactButton = (ShapeableImageView) view.findViewById(R.id.contactButton);

        this.phoneLayout = (TextInputLayout) view.findViewById(R.id.phoneInputLayout);

        this.amountInput = (TextInputEditText) view.findViewById(R.id.textAmount);
        // fee text below the amount field
        this.feeText = (TextView) view.findViewById(R.id.feeText);
        // warning message next to the fee text
        this.warningText = (TextView) view.findViewById(R.id.warningText);
        this.submitButton = (Button) view.findViewById(R.id.submitButton);
        this.clearButton = (ShapeableImageView) view.findViewById(R.id.clearButton);

        warningText.setOnClickListener(this::onRefreshClick);

        // EditText - Watcher (phone number)
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                values[0] = s.toString().trim();
                valid[0] = AppUtils.validateField(countryCode, values[0]);

                // make clear button visible
                clearButton.setVisibility(View.VISIBLE);

                // update submit state
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        // Editor action listener (auto-focus amount field)
        phoneInput.setOnEditorActionListener(this::onEditorAction);

        // Phone field long click (clear phone field)
        phoneInput.setOnLongClickListener(this::onPhoneLongClick);

        // Contact button click
        contactButton.setOnClickListener(this::onContactsClick);

        // Show Frequent numbers list on frequent icon click
        frequentLayout.setEndIconOnClickListener(this::openFrequent);

        // Show amount options
        amountInput.setOnClickListener(this::onAmountClick);

        // Amount long click is consumed without action
        amountInput.setOnLongClickListener(RechargeFragment15::onAmountLongClick);

        // OnClick listener for recharge fee text
        feeText.setOnClickListener(this::showFeeDetails);

        // submit button
        submitButton.setOnClickListener(this::onSubmitClick);

        // OnClick listener for clear button
        clearButton.setOnClickListener(this::onClearClick);

        // Load last phone used
        phoneInput.setText(prefs.getString(W(R.string.phone_key), ""));

        if (this.values[0].isEmpty()) {
            phoneInput.requestFocus();
        }

        clearButton.setVisibility(View.GONE);

        return view;
    }

    private void onContactsClick(View v) {
        if (ContextCompat.a(this.host, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Permission hasn't been granted
            AppUtils.buildConfirmDialog(this.host, R.string.confirmation, R.string.contacts_rationale)
                    .j(R.string.cancel, null)
                    .o(R.string.grant, this::onContactsRationale)
                    .v();
        } else {
            this.launchContactPicker();
        }
    }

    private void onSubmitClick(View view) {
        if (this.busy)
            return;

        this.busy = true;
        // build and display confirmation dialog
        final String message = X(
                R.string.confirmation_msg,
                W(R.string.english_bstv),
                AppUtils.formatPhone11(values[0]),
                AppUtils.formatParsedAmountFr(values[1], 2,true)
        );

        AppUtils.buildConfirmDialogWithMessage(this.host, R.string.confirmation, message)
                .j(R.string.cancel, this::onBusyDismiss)
                .o(R.string.yes, this::onSaveChoice)
                .v();
    }

    private void onBusyDismiss(final DialogInterface dialog, int which) {
        this.busy = false;
    }

    private void onSaveChoice(DialogInterface dialog, final int which) {
        // save new number?
        if (prefs.getBoolean(W(R.string.autosave_key), true)) {
            prefs.edit().putString(W(R.string.phone_key), values[0]).apply();
        } else {
            prefs.edit().remove(W(R.string.phone_key)).apply();
        }

        submitRecharge();
    }

    private void onAmountClick(View v) {
        AppUtils.hideKeyboard(this.host);
        // build amount options dialog
        P1.b_2 builder = AppUtils.buildDialogFromRes(host, R.string.choose_an_amount);

        if (values[1].isEmpty())
            // No amount selected
            builder.D(OptionItem.namesOf(amountOptions), (d, which) -> {
                this.onFirstItemPicked(d, which);
            });
        else
            builder.O(OptionItem.namesOf(amountOptions), OptionItem.indexOfCode(amountOptions, values[1]), (d, which) -> {
                this.onItemPicked(d, which);
            });
        builder.v();
    }

    private void onItemPicked(DialogInterface d, int which) {
        onAmountSelected(which);
        d.dismiss();
    }

    private void onFirstItemPicked(DialogInterface d, int which) {
        onAmountSelected(which);
        d.dismiss();
    }

    private void onPhoneResult(ActivityResult result) {
        if (result.b() == Activity.RESULT_OK && result.a() != null) {
            // set picked phone on text input
            phoneInput.setText(result.a().getStringExtra(W(R.string.selected_phone_extra)));
            if (values[1].isEmpty()) {
                amountInput.performClick();
            }
        }
    }

    private void onPermissionResult(Boolean isGranted) {
        // Handle permission result
        if (isGranted) {
            // Permission is granted. Continue the action or workflow
            // in your app.
            contactButton.performClick();
        } else {
            // Explain to the user that the feature is unavailable because
            // the features requires a permission that the user has denied.
            Toast.makeText(this.host, R.string.contacts_rationale_denied, Toast.LENGTH_SHORT).show();
        }
    }

    private void openFrequent(View v) {
        final Intent intent = new Intent(this.host, PdsFrecuentesActivity.class);
        intent.putExtra(W(R.string.country_code_extra), countryCode);
        intent.putExtra(W(R.string.show_frequent_extra), showFrequent);
        launcher.launch(intent, result -> onPhoneResult((ActivityResult) result));
    }

    private void clearSavedPhone(DialogInterface dialog, final int which) {
        prefs.edit().remove(W(R.string.phone_key)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateSubmitState();
    }

    private void confirmClear() {
        // ask before clearing the saved phone number
        AppUtils.buildConfirmDialog(this.host, R.string.confirmation, R.string.confirm_clear_phone)
                .j(R.string.cancel, null)
                .o(R.string.clear, this::clearSavedPhone)
                .v();
    }

    private boolean onPhoneLongClick(View v) {
        if (AppUtils.validateField(W(R.string.last_country), values[0])) {
            confirmClear();
        }
        return true;
    }

    private void onClearClick(View view) {
        Arrays.fill(values, "");
        Arrays.fill(valid, false);

        // Load last (saved) phone used
        phoneInput.setText(prefs.getString(W(R.string.phone_key), ""));
        phoneLayout.setHint(R.string.phone_number_label);
        amountInput.setText("");
        feeText.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);
        updateSubmitState();

        this.busy = false;
        clearButton.setVisibility(View.GONE);
        if (this.values[0].isEmpty()) {
            phoneInput.requestFocus();
        }
    }

    private static boolean onAmountLongClick(View v) {
        return true;
    }

    private boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (values[1].isEmpty())
                amountInput.performClick();
            else
                AppUtils.hideKeyboard(host);
        }

        return true;
    }

    private void launchContactPicker() {
        // Pick a phone number from the contacts
        final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        launcher.launch(intent, result -> onContactPicked((ActivityResult) result));
    }

    private void onRefreshClick(View v) {
        if (this.callbacks != null) {
            this.callbacks.onToggle(true);
        }
    }

    private void onContactsRationale(DialogInterface dia, int i) {
        // Launch Permission Request
        this.permissionLauncher.a(Manifest.permission.READ_CONTACTS);
    }

    private void onContactPicked(ActivityResult result) {
        if (result.b() == Activity.RESULT_OK && result.a() != null) {
            Uri uri = result.a().getData();
            String[] columns = {
                    Phone.DISPLAY_NAME,
                    Phone.NUMBER,
            };
            Cursor data = host.getContentResolver().query(uri, columns, null, null, null);

            if (data != null && data.moveToFirst()) {
                final String phone = AppUtils.normalizePhoneNumber(data.getString(data.getColumnIndex(Phone.NUMBER)));
                if (AppUtils.validateField(countryCode, phone)) {
                    phoneInput.setText(phone);
                    phoneInput.setSelection(phone.length());
                } else {
                    Toast.makeText(host, X(R.string.invalid_phone_msg, phone), Toast.LENGTH_LONG).show();
                }

                data.close();
            }
        }
    }

    private void updateSubmitState() {
        boolean enable = valid[0] && valid[1];
        submitButton.setEnabled(enable);
    }

    private void onAmountSelected(int which) {
        values[1] = ((OptionItem) amountOptions.get(which)).getCode();
        amount = AppUtils.parseAmount(values[1]);
        amountInput.setText(AppUtils.formatDecimalFr(amount, 2, true));

        // update fee
        updateFee();

        valid[1] = amount >= limits.getLowerBound() && total <= available;

        // make clear button visible
        clearButton.setVisibility(View.VISIBLE);

        if (amount > 0)
            phoneLayout.setHint(X(R.string.phone_number_with_amount, AppUtils.formatDecimalFr(amount, 2, true)));
        else
            phoneLayout.setHint(R.string.phone_number_label);

        updateSubmitState();
    }

    private void submitRecharge() {
        LayoutInflater inflater = D();
        final View dialogView = inflater.inflate(R.layout.dialog_transferring, null);
        final AlertDialog dialog = new AlertDialog.Builder(this.host)
                .u(dialogView)
                .d(false)
                .v();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        String recargar_url = "https://api.example/wspds/recargar";

        // Check if request must be done using insecure connection
        if (!appPrefs.getBoolean(W(R.string.can_use_https_key), true)) {
            recargar_url = NetworkErrorMessage.toHttp(recargar_url);
        }

        (this.request = new A0.k_2(
                1,
                recargar_url,
                response -> {this.onResponse(dialog, (String) response);},
                (z0.t_2 error) -> {this.onRequestError(dialog, error);}
        ) {
            @Override
            protected Map x() {
                Map<String, String> params = new HashMap();

                params.put(RechargeFragment15.this.W(R.string.application_key), AppUtils.getAppIdentifier());
                params.put(RechargeFragment15.this.W(R.string.context_key), AppUtils.getKeyString());
                params.put(RechargeFragment15.this.W(R.string.package_name_param), host.getPackageName());
                params.put(RechargeFragment15.this.W(R.string.id_key), prefs.getString(RechargeFragment15.this.W(R.string.id_key), ""));
                params.put(RechargeFragment15.this.W(R.string.telefono_param), prefs.getString(RechargeFragment15.this.W(R.string.username_key), ""));
                params.put(RechargeFragment15.this.W(R.string.clave_param), prefs.getString(RechargeFragment15.this.W(R.string.password_key), ""));
                params.put(RechargeFragment15.this.W(R.string.app_identifier), prefs.getString(RechargeFragment15.this.W(R.string.app_identifier), ""));
                params.put(RechargeFragment15.this.W(R.string.country_code_extra), countryCode);
                params.put(RechargeFragment15.this.W(R.string.selected_phone_extra), values[0]);
                params.put(RechargeFragment15.this.W(R.string.total_param), Double.toString(total));
                params.put(RechargeFragment15.this.W(R.string.manufacturer_param), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(RechargeFragment15.this.W(R.string.brand_param), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(RechargeFragment15.this.W(R.string.model_param), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(RechargeFragment15.this.W(R.string.version_param), Build.VERSION.RELEASE);

                return params;
            }
        })
        .S(new z0.e_2(60000, 1, 1.0F));

        z0.n_2 requestQueue = new z0.n_2(new A0.d_2(this.host.getCacheDir(), 1024 * 1024), new A0.b_2(new A0.h_2()));
        requestQueue.g();
        requestQueue.a(this.request);
    }

    private void finishSuccess() {
        if (callbacks != null) {
            callbacks.onStop2();
        }

        this.busy = false;
    }

    private void onResponse(AlertDialog dialog, String json) {
        Log.d("JSONSTR", json);
        this.request = null;

        String message = "";
        int result = 500;
        String available = "0";
        try {
            JSONObject object = new JSONObject(json);
            result = object.getInt(W(R.string.json_result));
            message = object.getString(W(R.string.message_key));

            if (result == 200) {
                // Get available balance if the operation was successful
                available = object.getString(W(R.string.server_json_available));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // close the progress dialog
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        if (result == 200) {
            // Successful result
            prefs.edit().putString(W(R.string.last_balance), available).apply();
            AppUtils.buildConfirmDialogWithMessage(host, R.string.success, message)
                    .o(R.string.ok, this::onSuccessOk)
                    .v();
            finishSuccess();
        } else {
            // Could not recharge
            AppUtils.buildConfirmDialogWithMessage(host, R.string.error, message)
                    .o(R.string.ok, this::onErrorDismiss)
                    .v();
        }
    }

    private void onRequestError(AlertDialog dialog, z0.t_2 error) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        AppUtils.buildConfirmDialogWithMessage(
                host,
                R.string.error,
                new NetworkErrorMessage(error).toString()
        )
                .j(R.string.cancel, this::onRequestErrorDismiss)
                .o(R.string.retry, this::onRetryClick)
                .v();
    }

    private void onRetryClick(DialogInterface dia, int which) {
        submitRecharge();
    }

    private void onRequestErrorDismiss(DialogInterface dia, int which) {
        this.busy = false;
    }

    private void onErrorDismiss(DialogInterface dialog, final int which) {
        this.busy = false;
    }

    private void onSuccessOk(DialogInterface dialog, final int which) {
        clearButton.performClick();
    }

    private void updateFee() {
        total = AppUtils.roundUpDecimals(amount * (1.0 + limits.getRate()), 2);

        // hide message normally (only show if the amount does not fit available balance)
        warningText.setVisibility(View.GONE);

        if (amount >= limits.getLowerBound()) {
            if (total <= available)
                feeText.setText(HtmlCompat.a(X(
                        R.string.total_amount_with_fee,
                        AppUtils.formatDecimalFr(total, 2, true)
                ), HtmlCompat.FROM_HTML_MODE_LEGACY));
            else {
                final String stopper_str = (total - available < prefs.getInt(W(R.string.stopper), 10)) ?
                        AppUtils.formatDecimalFr(prefs.getInt(W(R.string.stopper), 10), 2, true):
                        AppUtils.formatDecimalFr(Math.ceil(total - available), 2, true);
                feeText.setText(HtmlCompat.a(X(R.string.balance_warning, stopper_str), HtmlCompat.FROM_HTML_MODE_LEGACY));
                warningText.setVisibility(View.VISIBLE);
            }
            feeText.setVisibility(View.VISIBLE);
        } else
            // hide fee text if amount is below the minimum
            feeText.setVisibility(View.GONE);
    }

    private void showFeeDetails(final View v) {
        if (!values[1].isEmpty()) {
            final String fee = X(
                    R.string.conv_fee_html,
                    AppUtils.formatDecimalFr(amount, 2, true),
                    AppUtils.formatDecimalFr(limits.getRate() * 100, 2, true),
                    AppUtils.formatDecimalFr(total - amount, 2, true),
                    AppUtils.formatDecimalFr(total, 2, true)
            );

            AppUtils.buildConfirmDialogWithMessage(host, R.string.conversion_fee, fee)
                    .o(R.string.ok, null)
                    .v();
        }
    }
}
