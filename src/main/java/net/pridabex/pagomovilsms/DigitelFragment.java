/*
 * Lets the user pick a phone number and one of a fixed set of amounts, adds a fee to get the
 * total, checks that total against a stored balance, and then POSTs a recharge request. onAttach
 * requires the host to implement PagoCallback. onCreate reads the fragment arguments and
 * preferences, and onCreateView binds the views and listeners. The phone watcher and
 * selectOperator fill the parallel fieldValues/fieldValid arrays, and the send button is enabled
 * only when both entries are valid. Sending runs confirmRecharge, then onConfirmSave, then
 * sendRecharge, and ends in handleRechargeResponse or onRequestError. The submitting flag blocks a
 * second confirmation until one of these paths releases it.
 */
package net.pridabex.pagomovilsms;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.host.PagoCallback;
import com.android.volley.Request;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import android.Manifest;
import android.annotation.SuppressLint;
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
import androidx.activity.result.contract.ActivityResultContracts;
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
 * Suppresses the lint warning for the loading dialog layout in sendRecharge, which is inflated
 * with a null parent because a dialog view has none.
 */
@SuppressLint("InflateParams")
public class DigitelFragment extends Fragment {

    /**
     * Index 0 holds the trimmed phone text and index 1 holds the chosen operator code, which is
     * parsed as the base amount. An empty string means the value is not set, so both entries are
     * filled with "" in onCreate before any isEmpty check runs.
     */
    private final String[] fieldValues = new String[2];
    /**
     * Validity of the two entries in fieldValues, index for index. updateSubmitEnabled enables
     * sending only when both are true.
     */
    private final boolean[] fieldValid = new boolean[2];
    /**
     * Shared launcher for the contact picker and the frequent-numbers screen. Each launch passes
     * its own result handler.
     */
    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);
    /**
     * Built from limits.buildSteps() in onCreateView. Elements are cast to OptionItem, and the
     * picker's item index is used directly as an index into this list.
     */
    private List operators;
    private FragmentActivity hostActivity;
    private SharedPreferences appPrefs;
    private SharedPreferences settingsPrefs;
    private PagoCallback hostListener;
    /**
     * Starts from the stored balance string and is replaced by the server balance after a
     * successful recharge. The fee check compares totalAmount against it.
     */
    private double balance;
    /**
     * The chosen amount before the fee. It stays 0 until an operator item is picked.
     */
    private double baseAmount = 0;
    /**
     * Equals baseAmount multiplied by (1 + rate), rounded up to 2 decimals in updateFeeDisplay.
     * This total, not baseAmount, is sent to the server.
     */
    private double totalAmount;
    /**
     * Taken from the arguments. It is the pattern passed to AppUtils.validateField for every phone
     * number, and it is also sent with the request and to the frequent list.
     */
    private String carrierCode;
    /**
     * Shown in a notice dialog each time the view is created, unless it is empty.
     */
    private String warningMessage;
    private AmountRange limits;
    private boolean favoritesEnabled;
    /**
     * Registered in a field initializer so that registration happens during construction, before
     * the fragment is created, as the Activity Result API requires. When permission is granted,
     * clicking the contacts button again re-runs onContactsClick, which now goes straight to the
     * picker. A denial only shows a short toast.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), result -> {
                if (result) {
                    this.contactsButton.performClick();
                } else {
                    Toast.makeText(hostActivity,
                            2131887913, Toast.LENGTH_SHORT).show();
                }
            });
    /**
     * Set in confirmRecharge to ignore repeated taps while a confirmation or request is open. It
     * is cleared by cancel, by dismissing an error, or on success.
     */
    private boolean submitting = false;
    /**
     * Kept so that onDetach can cancel an in-flight request. It is set back to null once a
     * response arrives.
     */
    private StringRequest pendingRequest = null;
    /**
     * Created lazily on the first send and reused for retries. onDetach stops it and sets it to
     * null, so the next send builds a new queue.
     */
    private RequestQueue requestQueue = null;
    private TextInputEditText phoneInput;
    private TextInputLayout amountLayout;
    private TextInputEditText amountInput;
    private TextView feeText;
    private TextView infoLabel;
    private Button sendButton;
    private ShapeableImageView contactsButton, clearButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        // The container is passed only for layout parameters. The false argument leaves attaching
        // the view to the fragment manager.
        View root = inflater.inflate(2131493044, container, false);

        if (!warningMessage.isEmpty())
            AppUtils.buildConfirmDialogWithMessage(hostActivity, 2131886256, warningMessage)
                    .setPositiveButton(2131886192, null).show();

        // Must run before the amount picker can open, because showOperatorPicker and
        // selectOperator both read operators.
        operators = limits.buildSteps();

        TextInputLayout phoneContainer = root.findViewById(2131297033);
        phoneInput = root.findViewById(2131296969);
        contactsButton = root.findViewById(2131296640);
        amountLayout = root.findViewById(2131297028);
        amountInput = root.findViewById(2131296964);
        feeText = root.findViewById(2131297132);
        infoLabel = root.findViewById(2131297111);
        sendButton = root.findViewById(2131296361);
        clearButton = root.findViewById(2131296657);

        infoLabel.setOnClickListener(this::onInfoClick);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs on every edit, including the programmatic setText calls. A restored or
                // picked number is therefore validated the same way as typed text.
                fieldValues[0] = s.toString().trim();
                fieldValid[0] = AppUtils.validateField(carrierCode, fieldValues[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }
        });
        phoneInput.setOnEditorActionListener(this::onPhoneEditorAction);
        phoneInput.setOnLongClickListener(this::onPhoneLongClick);
        contactsButton.setOnClickListener(this::onContactsClick);
        phoneContainer.setEndIconOnClickListener(this::openFrequentList);
        amountInput.setOnClickListener(this::showOperatorPicker);
        amountInput.setOnLongClickListener(DigitelFragment::consumeLongClick);
        feeText.setOnClickListener(this::showBreakdown);
        sendButton.setOnClickListener(this::confirmRecharge);
        clearButton.setOnClickListener(this::clearForm);
        // Restores the remembered phone. When the watcher fires it makes the clear button visible,
        // so the button is hidden again at the end of this method.
        phoneInput.setText(appPrefs.getString(getString(2131887644), ""));

        // Focus goes to the phone field only when no remembered number was restored.
        if (fieldValues[0].isEmpty())
            phoneInput.requestFocus();

        clearButton.setVisibility(View.GONE);
        return root;
    }

    /**
     * Clears both arrays before restoring the remembered phone, so the watcher refills only index
     * 0. The amount field has no watcher, so emptying it does not change fieldValues[1], which was
     * already cleared by the fill. The clear button is hidden last because the phone watcher shows
     * it.
     */
    private void clearForm(View view) {

        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        phoneInput.setText(appPrefs.getString(getString(2131887644), ""));
        amountLayout.setHint(2131887162);
        amountInput.setText("");
        updateSubmitEnabled();
        submitting = false;
        clearButton.setVisibility(View.GONE);

        if (fieldValues[0].isEmpty())
            phoneInput.requestFocus();
    }

    private boolean onPhoneEditorAction(TextView v, int actionId, KeyEvent keyEvent) {

        // Consumes every editor action but acts only on Next. If no amount is set yet, a simulated
        // click opens the amount picker; otherwise the keyboard is hidden.
        if (actionId != EditorInfo.IME_ACTION_NEXT) return true;

        if (fieldValues[1].isEmpty())
            amountInput.performClick();
        else
            AppUtils.hideKeyboard(hostActivity);
        return true;
    }

    private boolean onPhoneLongClick(View view) {

        // Offers to forget the stored phone only when the current text passes validation.
        // Returning true suppresses the default long-press text menu.
        if (AppUtils.validateField(getString(2131887600),
                fieldValues[0])) confirmClearPhone();
        return true;
    }

    private void showOperatorPicker(View anchor) {

        AppUtils.hideKeyboard(hostActivity);
        MaterialAlertDialogBuilder builder =
                AppUtils.buildDialogFromRes(hostActivity, 2131887993);

        // With no amount chosen, a plain list is shown. Otherwise a single-choice list marks the
        // current code at the index found by indexOfCode. Both kinds of list pass the clicked
        // index to onOperatorPicked.
        if (fieldValues[1].isEmpty())
            builder.setItems(OptionItem.namesOf(operators), this::onOperatorPicked);
        else
            builder.setSingleChoiceItems(OptionItem.namesOf(operators),
                    OptionItem.indexOfCode(operators, fieldValues[1]), this::onOperatorPicked);

        builder.show();
    }

    private void onOperatorPicked(DialogInterface dlg, int which) {

        selectOperator(which);
        dlg.dismiss();
    }

    /**
     * Swallows long presses on the amount field so the text menu cannot paste a value. Amounts
     * enter only through the picker.
     */
    private static boolean consumeLongClick(View view) {

        return true;
    }

    private void requestContactsPermission(DialogInterface dlg, int i) {

        permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    private void onContactsClick(View view) {

        // Without contacts permission, an explanation dialog is shown first, and the system
        // request is launched only if the user taps the positive button.
        if (ContextCompat.checkSelfPermission(hostActivity, android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(hostActivity, 2131886680, 2131887115)
                    .setNegativeButton(2131886579, null)
                    .setPositiveButton(2131887364, this::requestContactsPermission)
                    .show();
        } else
            launchContactPicker();
    }

    private void onContactResult(ActivityResult result) {

        // -1 is the value of Activity.RESULT_OK. A cancelled pick or a missing result intent ends
        // here without changes.
        if (result.getResultCode() != -1) return;
        if (result.getData() == null) return;
        Uri contactUri = result.getData().getData();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};

        // try-with-resources closes the cursor on every return path, including the early return
        // when the query yields no row.
        try (Cursor cursor = hostActivity.getContentResolver().query(contactUri, projection, null, null, null)) {

        if (cursor == null || !cursor.moveToFirst()) return;
        int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        String number = cursor.getString(numberIndex);
        // The number is normalized before validation. A number that does not match carrierCode is
        // reported in a long toast and is not put into the field.
        number = AppUtils.normalizePhoneNumber(number);
        if (AppUtils.validateField(carrierCode, number)) {
            phoneInput.setText(number);
            phoneInput.setSelection(number.length());
        } else
            Toast.makeText(hostActivity,
                    getString(2131887345, number), Toast.LENGTH_LONG).show();
        }
    }

    private void launchContactPicker() {

        // Picking from the phone content URI returns a URI for a single phone row, so the cursor's
        // first row holds the chosen number.
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        activityLauncher.launch(intent, result -> onContactResult((ActivityResult) result));
    }

    private void onPhoneResult(ActivityResult result) {

        if (result.getResultCode() != -1) return;
        if (result.getData() == null) return;
        // The phone text set here goes through the watcher for validation. The amount picker opens
        // next only when no amount has been chosen.
        phoneInput.setText(result.getData().getStringExtra(getString(2131887607)));
        if (fieldValues[1].isEmpty())
            amountInput.performClick();
    }

    private void openFrequentList(View anchor) {

        // Sends the carrier code and the favorites flag so the frequent-numbers screen can filter
        // and list entries. Its result is handled by onPhoneResult.
        Intent intent = new Intent(hostActivity, PdsFrecuentesActivity.class);
        intent.putExtra(getString(2131887728), carrierCode);
        intent.putExtra(getString(2131887585), favoritesEnabled);
        activityLauncher.launch(intent, result -> onPhoneResult((ActivityResult) result));
    }

    private void showBreakdown(View anchor) {

        // The breakdown needs a chosen amount. For example, with a base of 40 and a rate of 0.25,
        // it shows 40, 25 (the percentage), 10 (the fee) and 50 (the total).
        if (fieldValues[1].isEmpty()) return;
        String detail = getString(2131887835,
                AppUtils.formatDecimalFr(baseAmount, 2, true),
                AppUtils.formatDecimalFr(limits.getRate() * 100.0, 2, true),
                AppUtils.formatDecimalFr(totalAmount - baseAmount, 2, true),
                AppUtils.formatDecimalFr(totalAmount, 2, true));
        AppUtils.buildConfirmDialogWithMessage(hostActivity, 2131886790, detail)
                .setPositiveButton(2131886192, null)
                .show();
    }

    private void confirmRecharge(View view) {

        // Sets the guard before the dialog is shown, so a second tap cannot open another
        // confirmation.
        if (submitting) return;
        submitting = true;
        String summary = getString(2131887832,
                getString(2131888121),
                AppUtils.formatPhone11(fieldValues[0]),
                AppUtils.formatParsedAmountFr(fieldValues[1], 2, true));
        AppUtils.buildConfirmDialogWithMessage(hostActivity, 2131886680, summary)
                .setNegativeButton(2131886579, this::onConfirmCancel)
                .setPositiveButton(2131888023, this::onConfirmSave)
                .show();
    }

    private void onConfirmCancel(DialogInterface dlg, int i) {

        submitting = false;
    }

    private void onConfirmSave(DialogInterface dlg, int i) {

        // The remember-number preference defaults to true. When it is true the phone is stored for
        // the next visit; otherwise any stored value is removed.
        if (appPrefs.getBoolean(getString(2131887646), true))
            appPrefs.edit().putString(getString(2131887644), fieldValues[0]).apply();
        else
            appPrefs.edit().remove(getString(2131887644)).apply();
        sendRecharge();
    }

    private void sendRecharge() {

        // Every call, including a retry, shows a new non-cancelable loading dialog with a
        // transparent window. Each response path dismisses it before showing its result.
        View loadingView = getLayoutInflater().inflate(2131493207, null);
        AlertDialog loadingDialog = new AlertDialog.Builder(hostActivity)
                .setView(loadingView)
                .setCancelable(false)
                .show();
        if (loadingDialog.getWindow() != null)
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The settings flag decides whether the endpoint is passed through toHttp
        String endpoint = settingsPrefs.getBoolean(getString(2131887751), true)
                ? "https://api.example/wspds/recargar"
                : NetworkErrorMessage.toHttp("https://api.example/wspds/recargar");

        // Volley calls getParams when it encodes the POST body. The field values and preferences
        // are therefore read at send time, not when the request is built.
        pendingRequest = new StringRequest(Request.Method.POST, endpoint,
                resp -> handleRechargeResponse(loadingDialog, resp),
                err -> onRequestError(loadingDialog, err)) {
            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(getString(2131887781), AppUtils.getAppIdentifier());
                params.put(getString(2131887780), AppUtils.getKeyString());
                params.put(getString(2131887618), hostActivity.getPackageName());
                params.put(getString(2131887745), appPrefs.getString(getString(2131887745), ""));
                // Missing preference values are sent as empty strings rather than omitted.
                params.put(getString(2131887461), appPrefs.getString(getString(2131887637), ""));
                params.put(getString(2131887485), appPrefs.getString(getString(2131887641), ""));
                params.put(getString(2131887459), appPrefs.getString(getString(2131887459), ""));
                params.put(getString(2131887728), carrierCode);
                params.put(getString(2131887607), fieldValues[0]);
                // The fee-inclusive total is sent as Double.toString output, so 50 is sent as
                // "50.0".
                params.put(getString(2131887584), Double.toString(totalAmount));
                params.put(getString(2131887521), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(2131887570), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(2131887581), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(2131887382), Build.VERSION.RELEASE);
                return params;
            }
        };
        // A 60-second timeout with zero automatic retries, so a failed request is only resent when
        // the user taps Retry.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1));

        if (requestQueue == null) {
            // The queue uses a 1 MiB disk cache in the app cache directory and must be started
            // before requests are processed.
            DiskBasedCache cache = new DiskBasedCache(hostActivity.getCacheDir(), 1024 * 1024);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(pendingRequest);
    }

    private void handleRechargeResponse(AlertDialog loadingDialog, String response) {

        Log.d("JSONSTR", response);
        pendingRequest = null;
        // The status defaults to 500 so that a malformed body counts as a failure. The balance is
        // read only when the status is 200.
        int status = 500;
        String message = "";
        String newBalanceStr = "0";

        try {
            JSONObject json = new JSONObject(response);
            status = json.getInt(getString(2131887721));
            message = json.getString(getString(2131887572));
            if (status == 200)
                newBalanceStr = json.getString(getString(2131887433));
        } catch (JSONException e) {
            e.printStackTrace();
            status = 500;
            // A message already read from the JSON is kept. Only when none was read is a
            // parse-error description built.
            if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }

        if (loadingDialog.isShowing()) loadingDialog.dismiss();

        // On success the new balance is stored and parsed, the server message is shown, and
        // tapping OK clears the form. notifyListenerDone runs straight away, not on tapping OK.
        if (status == 200) {
            appPrefs.edit().putString(getString(2131887631), newBalanceStr).apply();
            balance = AppUtils.parseAmount(newBalanceStr);
            AppUtils.buildConfirmDialogWithMessage(hostActivity, 2131887935, message)
                    .setPositiveButton(2131886192, (d, i) -> onSuccessOk(d, i))
                    .show();
            notifyListenerDone();
        } else {
            AppUtils.buildConfirmDialogWithMessage(hostActivity, 2131886231, message)
                    .setPositiveButton(2131886192, (d, i) -> onErrorOk(d, i))
                    .show();
        }
    }

    private void onSuccessOk(DialogInterface dlg, int i) {

        clearButton.performClick();
    }

    private void onErrorOk(DialogInterface dlg, int i) {

        submitting = false;
    }

    private void onRequestError(AlertDialog loadingDialog, VolleyError error) {

        if (loadingDialog.isShowing()) loadingDialog.dismiss();
        // Retry resends with the current field values while submitting is still true. Cancel
        // releases the guard.
        AppUtils.buildConfirmDialogWithMessage(hostActivity, 2131886231,
                        new NetworkErrorMessage(error).toString())
                .setNegativeButton(2131886579, (d, i) -> onErrorCancel(d, i))
                .setPositiveButton(2131887926, (d, i) -> retryRecharge(d, i))
                .show();
    }

    private void onErrorCancel(DialogInterface dlg, int i) {

        submitting = false;
    }

    private void retryRecharge(DialogInterface dlg, int i) {

        sendRecharge();
    }

    private void confirmClearPhone() {

        AppUtils.buildConfirmDialog(hostActivity, 2131886680, 2131886655)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131888024, this::onForgetPhoneConfirmed)
                .show();
    }

    private void onForgetPhoneConfirmed(DialogInterface dlg, int i) {

        // After the stored number is removed, the empty text makes the watcher mark the phone
        // invalid, and updateSubmitEnabled then disables sending.
        appPrefs.edit().remove(getString(2131887644)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateSubmitEnabled();
    }

    private void onInfoClick(View anchor) {

        // The info label is made visible only in the insufficient-balance case of
        // updateFeeDisplay. Tapping it calls onToggle(true) on the host.
        if (hostListener == null) return;
        hostListener.onToggle(true);
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Dropping the host reference makes notifyListenerDone and onInfoClick skip the host after
        // detachment. Cancelling the request keeps Volley from delivering its response to this
        // fragment.
        hostListener = null;
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // The host activity must implement PagoCallback; any other host fails at attach time with
        // a formatted message.
        if (!(context instanceof PagoCallback))
            throw new RuntimeException(getString(2131886777, context.toString()));
        hostListener = (PagoCallback) context;
    }

    @Override
    public void onCreate(Bundle args) {

        super.onCreate(args);
        hostActivity = getActivity();
        setHasOptionsMenu(true);
        // Fills both arrays with empty and false values so that the isEmpty checks in the view
        // code never meet null.
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);

        if (getArguments() != null) {
            carrierCode = getArguments().getString(
                    getString(2131887728));
            favoritesEnabled = getArguments().getBoolean(
                    getString(2131887585));
            warningMessage = getArguments().getString(
                    getString(2131887572));
            // The four argument doubles build the AmountRange that supplies the rate, the lower
            // bound and the amount steps.
            limits = new AmountRange(getArguments().getDouble(getString(2131887580)),
                    getArguments().getDouble(getString(2131887596)),
                    getArguments().getDouble(getString(2131887571)),
                    getArguments().getDouble(getString(2131887475)));
        }

        appPrefs = hostActivity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        settingsPrefs = hostActivity.getSharedPreferences(getString(2131888067), Context.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setUserId(appPrefs.getString(getString(2131887459),
                getString(2131886238)));
        // The stored balance is parsed, with a resource string used as the fallback when none is
        // stored.
        balance = AppUtils.parseAmount(appPrefs.getString(getString(2131887631),
                getString(2131886080)));
    }

    private void selectOperator(int index) {

        // The code of the picked item is stored as the amount string and parsed into baseAmount.
        fieldValues[1] = ((OptionItem) operators.get(index)).getCode();
        baseAmount = AppUtils.parseAmount(fieldValues[1]);
        amountInput.setText(AppUtils.formatDecimalFr(baseAmount, 2, true));
        // Must run before the validity check below, because that check reads the totalAmount this
        // call computes. The amount is valid only if the base reaches the lower bound and the
        // total fits within the balance.
        updateFeeDisplay();
        fieldValid[1] = (baseAmount >= limits.getLowerBound() && totalAmount <= balance);
        clearButton.setVisibility(View.VISIBLE);

        if (baseAmount > 0)
            amountLayout.setHint(getString(2131887163,
                    AppUtils.formatDecimalFr(baseAmount, 2, true)));
        else
            amountLayout.setHint(2131887162);

        updateSubmitEnabled();
    }

    private void updateFeeDisplay() {

        // For example, a base of 40 at a rate of 0.25 gives 50.
        totalAmount = baseAmount * (limits.getRate() + 1.0);
        totalAmount = AppUtils.roundUpDecimals(totalAmount, 2);
        infoLabel.setVisibility(View.GONE);
        if (baseAmount >= limits.getLowerBound()) {

            if (totalAmount <= balance) {

                feeText.setText(HtmlCompat.fromHtml(
                        getString(2131887982, AppUtils.formatDecimalFr(totalAmount, 2, true)),
                        HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {

                // When the total exceeds the balance, the text shows how much is missing. With a
                // threshold preference of 10 (the default), a total of 50 and a balance of 45
                // leaves a gap of 5, which is below the threshold, so 10 is shown. A balance of
                // 37.7 gives a gap of 12.3, which is shown ceiled as 13. The info label is also
                // made visible in this case.
                double ceiledDiff = Math.ceil(totalAmount - balance);
                String defaultMinStr = AppUtils.formatDecimalFr(
                        appPrefs.getInt(getString(2131887684), 10), 2, true);

                double thresholdMin = appPrefs.getInt(getString(2131887684), 10);
                String displayVal = (totalAmount - balance < thresholdMin)
                        ? defaultMinStr
                        : AppUtils.formatDecimalFr(ceiledDiff, 2, true);

                feeText.setText(HtmlCompat.fromHtml(
                        getString(2131887176, displayVal),
                        HtmlCompat.FROM_HTML_MODE_LEGACY));
                infoLabel.setVisibility(View.VISIBLE);
            }
            feeText.setVisibility(View.VISIBLE);
        } else
            feeText.setVisibility(View.GONE);
    }

    private void updateSubmitEnabled() {

        // The send button is enabled only when both the phone and the amount are valid.
        boolean fullyValid = fieldValid[0] && fieldValid[1];
        sendButton.setEnabled(fullyValid);
    }

    private void notifyListenerDone() {

        if (hostListener != null)
            hostListener.refreshBalanceTitle();
        // Releases the guard right after a success, so a new confirmation is possible even before
        // the result dialog is closed.
        submitting = false;
    }
}
