/*
 * Lets the user pick a phone number and one of a fixed set of amounts, shows the total after the
 * fee against the locally stored balance, and posts a recharge request to a server. onCreate reads
 * the arguments that set the country code, the notice and the AmountRange limits, and onCreateView
 * and the fee logic depend on them, so onCreate must run first. Input flows through the values and
 * valid arrays: the phone watcher and onAmountSelected fill them, and updateSubmitState enables
 * submit only when both entries are valid. Submitting goes through a confirmation dialog,
 * onSaveChoice and submitRecharge. The Volley response handlers then store the new balance, show
 * the outcome and clear the busy flag that blocks repeat submissions.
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

/**
 * Fragment holding the recharge form. The InflateParams lint warning is suppressed because
 * submitRecharge inflates the progress dialog layout with a null parent.
 */
@SuppressLint("InflateParams")
public class DigitelFijoFragment extends Fragment {
    /**
     * Host activity cast in onAttach and cleared in onDetach. Each use checks for null because
     * network results can arrive after the fragment has detached.
     */
    private PagoCallback callbacks;
    /**
     * Filled with empty strings in onCreate so the isEmpty checks never meet null. Index 1 holds
     * the option code from AmountRange.buildSteps, not the formatted text shown in the amount
     * field.
     */
    private final String[] values = new String[2]; // 0: phone, 1: amount code
    /**
     * Validity flags for the entries in values, using the same indexes; submit is enabled only
     * when both are true.
     */
    private final boolean[] valid = new boolean[2];
    private String countryCode, notice;
    private boolean showFrequent;
    /**
     * Built from the fragment arguments. It supplies the amount options, the lower bound an amount
     * must reach and the fee rate used for the total.
     */
    private AmountRange limits;
    /**
     * Raw list of the options built in onCreateView; its elements are cast to OptionItem when
     * read.
     */
    private List amountOptions;
    private TextInputLayout phoneLayout;
    private TextInputEditText phoneInput, amountInput;
    private TextView feeText;
    private TextView warningText;
    private Button submitButton;
    private ShapeableImageView contactButton, clearButton;
    private FragmentActivity host;

    // Read Contacts Permission
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), granted -> {onPermissionResult((Boolean) granted);});

    // Preferences
    private SharedPreferences prefs;
    private SharedPreferences appPrefs;
    /**
     * Last known balance, parsed from the stored preference string in onCreate and replaced after
     * a successful recharge. An amount counts as valid only if its total including the fee does
     * not exceed this.
     */
    private double available;

    /**
     * Starts the frequent-number activity and the contact picker, and passes each result to the
     * lambda given at launch.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    private double amount = 0;
    /**
     * Amount plus fee, rounded up to two decimals by updateFee; it is the value sent to the
     * server, not the bare amount.
     */
    private double total;
    /**
     * Set when submit is tapped and cleared when the user cancels, dismisses an error, or a
     * recharge succeeds; it blocks a second submission while one is pending.
     */
    private boolean busy = false;
    /**
     * Request in flight, kept so onDetach can cancel it; onResponse sets it back to null.
     */
    private com.android.volley.toolbox.StringRequest request = null;
    /**
     * Created on the first submit and reused for later ones; onDestroy stops it and drops it.
     */
    private com.android.volley.RequestQueue requestQueue = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null here means no recharge was ever submitted, so there is no queue to stop.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
        // A cancelled Volley request delivers neither its response nor its error, so no result
        // dialog is shown for a detached fragment.
        if (this.request != null) this.request.cancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PagoCallback; any other host makes attaching fail with an
        // exception.
        if (context instanceof PagoCallback) {
            callbacks = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(R.string.invalid_interface_msg, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = getActivity();

        // has menu
        setHasOptionsMenu(true);

        // Initialize data
        Arrays.fill(values, "");
        Arrays.fill(valid, false);

        // Handle arguments
        if (getArguments() != null) {
            countryCode = getArguments().getString(getString(R.string.country_code_extra));
            showFrequent = getArguments().getBoolean(getString(R.string.show_frequent_extra));
            notice = getArguments().getString(getString(R.string.message_key));
            limits = new AmountRange(
                    getArguments().getDouble(getString(R.string.min_amount_extra)),
                    getArguments().getDouble(getString(R.string.max_amount_extra)),
                    getArguments().getDouble(getString(R.string.rate_extra)),
                    getArguments().getDouble(getString(R.string.min_fee_extra))
            );
        }

        // Preferences and Firebase
        prefs = host.getSharedPreferences(getString(R.string.prefs_key), Context.MODE_PRIVATE);
        appPrefs = host.getSharedPreferences(getString(R.string.app_prefs_key), Context.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(R.string.app_identifier), getString(R.string.unknown_app)));
        // The default string resource is parsed when no balance has been stored yet.
        available = AppUtils.parseAmount(prefs.getString(getString(R.string.last_balance), getString(R.string.last_balance_default)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_recharge_digitel_fijo, container, false);

        // display notice if it exists
        if (!notice.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(host, R.string.important_notice, notice).setPositiveButton(R.string.ok, null).show();
        }

        // Build options list after arguments retrieved
        amountOptions = limits.buildSteps();

        // bind components
        final TextInputLayout frequentLayout = view.findViewById(R.id.frequentLayout);
        this.phoneInput = view.findViewById(R.id.inputPhone);

        this.contactButton = view.findViewById(R.id.contactButton);

        this.phoneLayout = view.findViewById(R.id.phoneInputLayout);

        this.amountInput = view.findViewById(R.id.textAmount);
        // fee text below the amount field
        this.feeText = view.findViewById(R.id.feeText);
        // warning message next to the fee text
        this.warningText = view.findViewById(R.id.warningText);
        this.submitButton = view.findViewById(R.id.submitButton);
        this.clearButton = view.findViewById(R.id.clearButton);

        // Tapping the insufficient-balance warning asks the host to switch views through
        // onToggle(true).
        warningText.setOnClickListener(this::onRefreshClick);

        // EditText - Watcher (phone number)
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher also runs on programmatic setText calls, so loading the saved number
                // or a picked contact re-validates it.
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
        amountInput.setOnLongClickListener(DigitelFijoFragment::onAmountLongClick);

        // OnClick listener for recharge fee text
        feeText.setOnClickListener(this::showFeeDetails);

        // submit button
        submitButton.setOnClickListener(this::onSubmitClick);

        // OnClick listener for clear button
        clearButton.setOnClickListener(this::onClearClick);

        // Load last phone used
        phoneInput.setText(prefs.getString(getString(R.string.phone_key), ""));

        // The setText just above ran the watcher synchronously, so values[0] already holds the
        // loaded number here.
        if (this.values[0].isEmpty()) {
            phoneInput.requestFocus();
        }

        // Hidden after loading the saved phone because that setText fired the watcher, which had
        // just made the button visible.
        clearButton.setVisibility(View.GONE);

        return view;
    }

    private void onContactsClick(View v) {
        // Without the permission, a rationale dialog is shown first. Its Grant button requests the
        // permission, and onPermissionResult then retries this click.
        if (ContextCompat.checkSelfPermission(this.host, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Permission hasn't been granted
            AppUtils.buildConfirmDialog(this.host, R.string.confirmation, R.string.contacts_rationale)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.grant, this::onContactsRationale)
                    .show();
        } else {
            this.launchContactPicker();
        }
    }

    private void onSubmitClick(View view) {
        // Ignores repeat taps while a confirmation or request is pending.
        if (this.busy)
            return;

        this.busy = true;
        // build and display confirmation dialog
        final String message = getString(
                R.string.confirmation_msg,
                getString(R.string.english_bstv),
                AppUtils.formatPhone11(values[0]),
                AppUtils.formatParsedAmountFr(values[1], 2,true)
        );

        // Cancel clears busy. Yes continues to onSaveChoice, and busy stays set for the whole
        // request.
        AppUtils.buildConfirmDialogWithMessage(this.host, R.string.confirmation, message)
                .setNegativeButton(R.string.cancel, this::onBusyDismiss)
                .setPositiveButton(R.string.yes, this::onSaveChoice)
                .show();
    }

    private void onBusyDismiss(final DialogInterface dialog, int which) {
        this.busy = false;
    }

    private void onSaveChoice(DialogInterface dialog, final int which) {
        // save new number?
        if (prefs.getBoolean(getString(R.string.autosave_key), true)) {
            prefs.edit().putString(getString(R.string.phone_key), values[0]).apply();
        } else {
            prefs.edit().remove(getString(R.string.phone_key)).apply();
        }

        submitRecharge();
    }

    private void onAmountClick(View v) {
        AppUtils.hideKeyboard(this.host);
        // build amount options dialog
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(host, R.string.choose_an_amount);

        // With no amount chosen, a plain list is shown. Otherwise a single-choice list is shown
        // with the current code preselected through indexOfCode.
        if (values[1].isEmpty())
            // No amount selected
            builder.setItems(OptionItem.namesOf(amountOptions), (d, which) -> {
                this.onFirstItemPicked(d, which);
            });
        else
            builder.setSingleChoiceItems(OptionItem.namesOf(amountOptions), OptionItem.indexOfCode(amountOptions, values[1]), (d, which) -> {
                this.onItemPicked(d, which);
            });
        builder.show();
    }

    /**
     * Both pickers share this path: store the chosen option, then close the dialog.
     */
    private void onItemPicked(DialogInterface d, int which) {
        onAmountSelected(which);
        d.dismiss();
    }

    private void onFirstItemPicked(DialogInterface d, int which) {
        onAmountSelected(which);
        d.dismiss();
    }

    private void onPhoneResult(ActivityResult result) {
        // Result from the frequent-number activity, which returns the chosen number as an intent
        // extra.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // set picked phone on text input
            phoneInput.setText(result.getData().getStringExtra(getString(R.string.selected_phone_extra)));
            // Opens the amount picker straight away when no amount has been chosen yet.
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
        intent.putExtra(getString(R.string.country_code_extra), countryCode);
        intent.putExtra(getString(R.string.show_frequent_extra), showFrequent);
        // The country code and frequent-list flag from the arguments are forwarded so the list can
        // filter and display numbers.
        launcher.launch(intent, result -> onPhoneResult((ActivityResult) result));
    }

    private void clearSavedPhone(DialogInterface dialog, final int which) {
        // Clearing the field runs the watcher, which resets values[0] and valid[0] before the
        // submit state is re-checked.
        prefs.edit().remove(getString(R.string.phone_key)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateSubmitState();
    }

    private void confirmClear() {
        // ask before clearing the saved phone number
        AppUtils.buildConfirmDialog(this.host, R.string.confirmation, R.string.confirm_clear_phone)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.clear, this::clearSavedPhone)
                .show();
    }

    private boolean onPhoneLongClick(View v) {
        // The number is checked against the value of the last_country string resource, not
        // countryCode, and clearing is offered only when that check passes. The long press is
        // consumed either way.
        if (AppUtils.validateField(getString(R.string.last_country), values[0])) {
            confirmClear();
        }
        return true;
    }

    private void onClearClick(View view) {
        // The amount field has no watcher, so values[1] and valid[1] stay reset after its text is
        // cleared below.
        Arrays.fill(values, "");
        Arrays.fill(valid, false);

        // Load last (saved) phone used
        phoneInput.setText(prefs.getString(getString(R.string.phone_key), ""));
        phoneLayout.setHint(R.string.phone_number_label);
        amountInput.setText("");
        feeText.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);
        updateSubmitState();

        // Also reached after a success, when onSuccessOk clicks this button.
        this.busy = false;
        // Hidden after the setText above for the same reason as in onCreateView: the watcher has
        // just shown it.
        clearButton.setVisibility(View.GONE);
        if (this.values[0].isEmpty()) {
            phoneInput.requestFocus();
        }
    }

    /**
     * Consumes the long press so the field's default long-press handling does not start.
     */
    private static boolean onAmountLongClick(View v) {
        return true;
    }

    private boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
        // Pressing Next on the keyboard opens the amount picker if no amount is chosen, or closes
        // the keyboard if one is.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (values[1].isEmpty())
                amountInput.performClick();
            else
                AppUtils.hideKeyboard(host);
        }

        // Reports every editor action as handled, so none gets the field's default handling.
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
        this.permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    private void onContactPicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri uri = result.getData().getData();
            // Projection limited to the display name and number columns; only the number is read
            // below.
            String[] columns = {
                    Phone.DISPLAY_NAME,
                    Phone.NUMBER,
            };
            // The query may return null. Try-with-resources closes the cursor whenever one is
            // returned.
            try (Cursor data = host.getContentResolver().query(uri, columns, null, null, null)) {

            // Only the first row is used, which is the single picked number.
            if (data != null && data.moveToFirst()) {
                // The number is normalized before validation, so the stored and displayed form is
                // the normalized one.
                final String phone = AppUtils.normalizePhoneNumber(data.getString(data.getColumnIndex(Phone.NUMBER)));
                if (AppUtils.validateField(countryCode, phone)) {
                    phoneInput.setText(phone);
                    // Moves the cursor to the end of the inserted number.
                    phoneInput.setSelection(phone.length());
                } else {
                    Toast.makeText(host, getString(R.string.invalid_phone_msg, phone), Toast.LENGTH_LONG).show();
                }
            }
            }
        }
    }

    private void updateSubmitState() {
        boolean enable = valid[0] && valid[1];
        submitButton.setEnabled(enable);
    }

    private void onAmountSelected(int which) {
        // The code string is kept for the server summary and for preselecting this option when the
        // picker is reopened.
        values[1] = ((OptionItem) amountOptions.get(which)).getCode();
        amount = AppUtils.parseAmount(values[1]);
        amountInput.setText(AppUtils.formatDecimalFr(amount, 2, true));

        // update fee
        updateFee();

        valid[1] = amount >= limits.getLowerBound() && total <= available;

        // make clear button visible
        clearButton.setVisibility(View.VISIBLE);

        // The phone hint repeats the chosen amount once it is positive.
        if (amount > 0)
            phoneLayout.setHint(getString(R.string.phone_number_with_amount, AppUtils.formatDecimalFr(amount, 2, true)));
        else
            phoneLayout.setHint(R.string.phone_number_label);

        updateSubmitState();
    }

    private void submitRecharge() {
        LayoutInflater inflater = getLayoutInflater();
        // Non-cancelable progress dialog. Only onResponse or onRequestError dismisses it.
        final View dialogView = inflater.inflate(R.layout.dialog_transferring, null);
        final AlertDialog dialog = new AlertDialog.Builder(this.host)
                .setView(dialogView)
                .setCancelable(false)
                .show();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        String recargar_url = "https://api.example/wspds/recargar";

        // Check if request must be done using insecure connection
        if (!appPrefs.getBoolean(getString(R.string.can_use_https_key), true)) {
            recargar_url = NetworkErrorMessage.toHttp(recargar_url);
        }

        (this.request = new com.android.volley.toolbox.StringRequest(
                Request.Method.POST,
                recargar_url,
                response -> {this.onResponse(dialog, response);},
                (com.android.volley.VolleyError error) -> {this.onRequestError(dialog, error);}
        ) {
            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap();

                params.put(DigitelFijoFragment.this.getString(R.string.application_key), AppUtils.getAppIdentifier());
                params.put(DigitelFijoFragment.this.getString(R.string.context_key), AppUtils.getKeyString());
                params.put(DigitelFijoFragment.this.getString(R.string.package_name_param), host.getPackageName());
                // Account id and credentials come from preferences, with empty strings when they
                // are not stored.
                params.put(DigitelFijoFragment.this.getString(R.string.id_key), prefs.getString(DigitelFijoFragment.this.getString(R.string.id_key), ""));
                params.put(DigitelFijoFragment.this.getString(R.string.telefono_param), prefs.getString(DigitelFijoFragment.this.getString(R.string.username_key), ""));
                params.put(DigitelFijoFragment.this.getString(R.string.clave_param), prefs.getString(DigitelFijoFragment.this.getString(R.string.password_key), ""));
                params.put(DigitelFijoFragment.this.getString(R.string.app_identifier), prefs.getString(DigitelFijoFragment.this.getString(R.string.app_identifier), ""));
                params.put(DigitelFijoFragment.this.getString(R.string.country_code_extra), countryCode);
                params.put(DigitelFijoFragment.this.getString(R.string.selected_phone_extra), values[0]);
                // Sent as Double.toString output, e.g. 105.0, not in the display format.
                params.put(DigitelFijoFragment.this.getString(R.string.total_param), Double.toString(total));
                // Device fields are upper-cased in the default locale, except the OS release
                // string.
                params.put(DigitelFijoFragment.this.getString(R.string.manufacturer_param), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(DigitelFijoFragment.this.getString(R.string.brand_param), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(DigitelFijoFragment.this.getString(R.string.model_param), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(DigitelFijoFragment.this.getString(R.string.version_param), Build.VERSION.RELEASE);

                return params;
            }
        })
        .setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 0, 1.0F));

        if (this.requestQueue == null) {
            // 1024 * 1024 = 1,048,576 bytes of disk cache in the app cache directory. The queue is
            // started once and then reused.
            this.requestQueue = new com.android.volley.RequestQueue(new com.android.volley.toolbox.DiskBasedCache(this.host.getCacheDir(), 1024 * 1024), new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack()));
            this.requestQueue.start();
        }
        this.requestQueue.add(this.request);
    }

    private void finishSuccess() {
        // Lets the host refresh its balance display; this is skipped when the fragment has
        // detached.
        if (callbacks != null) {
            callbacks.refreshBalanceTitle();
        }

        this.busy = false;
    }

    private void onResponse(AlertDialog dialog, String json) {
        // Logs the full response body under the JSONSTR tag.
        Log.d("JSONSTR", json);
        this.request = null;

        String message = "";
        // Starts at 500, so anything short of a parsed 200 is treated as a failure.
        int result = 500;
        // This local string shadows the balance field, which is updated through this.available
        // below.
        String available = "0";
        try {
            JSONObject object = new JSONObject(json);
            result = object.getInt(getString(R.string.json_result));
            message = object.getString(getString(R.string.message_key));

            if (result == 200) {
                // Get available balance if the operation was successful
                available = object.getString(getString(R.string.server_json_available));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            result = 500;
            // A parse-error text is used only when no message was read before the failure.
            if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError(ex)).toString();
        }

        // close the progress dialog
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        if (result == 200) {
            // Successful result
            prefs.edit().putString(getString(R.string.last_balance), available).apply();
            this.available = AppUtils.parseAmount(available);
            AppUtils.buildConfirmDialogWithMessage(host, R.string.success, message)
                    .setPositiveButton(R.string.ok, this::onSuccessOk)
                    .show();
            // busy is cleared at once, while the success dialog is still on screen.
            finishSuccess();
        } else {
            // Could not recharge
            AppUtils.buildConfirmDialogWithMessage(host, R.string.error, message)
                    .setPositiveButton(R.string.ok, this::onErrorDismiss)
                    .show();
        }
    }

    private void onRequestError(AlertDialog dialog, com.android.volley.VolleyError error) {
        // Network failures take this path; the progress dialog is closed first.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        AppUtils.buildConfirmDialogWithMessage(
                host,
                R.string.error,
                new NetworkErrorMessage(error).toString()
        )
                .setNegativeButton(R.string.cancel, this::onRequestErrorDismiss)
                .setPositiveButton(R.string.retry, this::onRetryClick)
                .show();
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
        // The fee is the rate applied to the amount, rounded up. Example: amount 100 at rate 0.05
        // gives 105.00.
        total = AppUtils.roundUpDecimals(amount * (1.0 + limits.getRate()), 2);

        // hide message normally (only show if the amount does not fit available balance)
        warningText.setVisibility(View.GONE);

        if (amount >= limits.getLowerBound()) {
            if (total <= available)
                feeText.setText(HtmlCompat.fromHtml(getString(
                        R.string.total_amount_with_fee,
                        AppUtils.formatDecimalFr(total, 2, true)
                ), HtmlCompat.FROM_HTML_MODE_LEGACY));
            else {
                // The suggested top-up is at least the stopper preference, which defaults to 10.
                // Example with total 105: a balance of 100 leaves a shortfall of 5, under 10, so
                // 10 is shown; a balance of 80 leaves 25, so ceil(25) = 25 is shown.
                final String stopper_str = (total - available < prefs.getInt(getString(R.string.stopper), 10)) ?
                        AppUtils.formatDecimalFr(prefs.getInt(getString(R.string.stopper), 10), 2, true):
                        AppUtils.formatDecimalFr(Math.ceil(total - available), 2, true);
                feeText.setText(HtmlCompat.fromHtml(getString(R.string.balance_warning, stopper_str), HtmlCompat.FROM_HTML_MODE_LEGACY));
                warningText.setVisibility(View.VISIBLE);
            }
            // Shown whether the text is the total or the balance warning.
            feeText.setVisibility(View.VISIBLE);
        } else
            // hide fee text if amount is below the minimum
            feeText.setVisibility(View.GONE);
    }

    private void showFeeDetails(final View v) {
        // Only meaningful once an amount has been chosen. Example: amount 100 at rate 0.05 shows
        // the rate as 5, the fee as 5 and the total as 105.
        if (!values[1].isEmpty()) {
            final String fee = getString(
                    R.string.conv_fee_html,
                    AppUtils.formatDecimalFr(amount, 2, true),
                    AppUtils.formatDecimalFr(limits.getRate() * 100, 2, true),
                    AppUtils.formatDecimalFr(total - amount, 2, true),
                    AppUtils.formatDecimalFr(total, 2, true)
            );

            AppUtils.buildConfirmDialogWithMessage(host, R.string.conversion_fee, fee)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
