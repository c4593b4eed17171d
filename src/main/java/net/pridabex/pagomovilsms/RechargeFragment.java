/*
 * Lets the user recharge a phone number: they type or pick a number, pick an amount from fixed
 * steps, and post the order to a web service. The number and amount live in the parallel
 * inputValues and validFlags arrays. The text watcher and selectAmount update them, and the submit
 * button is enabled only when both flags are true. Submitting runs the confirm dialog, then
 * saveAndSubmit, then submitRecharge, whose Volley result reaches handleServerResponse or
 * showServerError. requestInFlight blocks a second confirmation until one of those paths lowers
 * it, and a successful recharge stores the new balance and asks the PagoCallback host to refresh.
 */
package net.pridabex.pagomovilsms;

import app.host.PagoCallback;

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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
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
public class RechargeFragment extends Fragment {
    private androidx.fragment.app.FragmentActivity hostActivity;
    private String providerCode, warningMessage;
    private boolean frequentFlag;
    private SharedPreferences appPrefs, settingsPrefs;
    private TextInputLayout amountLayout;
    private TextInputEditText phoneInput, amountInput;
    private ShapeableImageView contactButton, clearButton;
    private Button submitButton;
    private TextView feeInfoLabel, feeText;
    /**
     * Used for the contact picker and the frequent-numbers screen, each launched with its own
     * result callback.
     */
    protected final ActivityLauncher resultLauncher = ActivityLauncher.register(this);
    /**
     * Built in onCreateView from rechargeLimits.buildSteps(); elements are cast to OptionItem,
     * whose code is the amount string.
     */
    private List amountOptions;
    /**
     * Index 0 holds the trimmed phone number and index 1 the chosen amount's option code; an empty
     * string means nothing entered yet.
     */
    private final String[] inputValues = new String[2];
    /**
     * validFlags[i] records whether inputValues[i] passed its check; updateSubmitState needs both
     * true.
     */
    private final boolean[] validFlags = new boolean[2];
    /**
     * totalWithFee is the amount plus the rate, rounded to two decimals; this total, not the bare
     * amount, is sent to the server.
     */
    private double amount = 0, availableBalance, totalWithFee;
    private AmountRange rechargeLimits;
    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created; results go to onPermissionResult.
     */
    private final ActivityResultLauncher<String> contactPermissionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    private PagoCallback callbacks;
    /**
     * Kept so onDetach can cancel it; handleServerResponse sets it back to null.
     */
    private com.android.volley.toolbox.StringRequest pendingRequest = null;
    /**
     * Raised in confirmRecharge and lowered by the cancel and error handlers, notifyRechargeDone
     * and clearForm.
     */
    private boolean requestInFlight = false;

    @Override
    public void onDetach() {
        super.onDetach();
        // A cancelled Volley request delivers no response, so neither handler runs against a
        // detached fragment; clearing callbacks makes the later null checks skip the host calls.
        if (pendingRequest != null) pendingRequest.cancel();
        callbacks = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PagoCallback; any other context fails at once with a
        // RuntimeException whose message includes the context's toString.
        if (context instanceof PagoCallback) {
            callbacks = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(2131886777, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.hostActivity = getActivity();
        this.setHasOptionsMenu(true);
        // Starting with empty strings lets the isEmpty checks elsewhere run without null checks.
        Arrays.fill(this.inputValues, "");
        Arrays.fill(this.validFlags, false);
        // When getArguments() is null, providerCode, warningMessage and rechargeLimits stay null, yet
        // onCreateView dereferences warningMessage and rechargeLimits.
        if (getArguments()!= null) {
            this.providerCode = getArguments().getString(getString(2131887728));
            this.frequentFlag = getArguments().getBoolean(getString(2131887585));
            this.warningMessage = getArguments().getString(getString(2131887572));
            // The four bundle doubles become the AmountRange that later supplies the lower bound,
            // the fee rate and the amount steps.
            this.rechargeLimits = new AmountRange(getArguments().getDouble(getString(2131887580)), getArguments().getDouble(getString(2131887596)), getArguments().getDouble(getString(2131887571)), getArguments().getDouble(getString(2131887475)));
        }
        this.appPrefs = this.hostActivity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        this.settingsPrefs = this.hostActivity.getSharedPreferences(getString(2131888067), Context.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setUserId(this.appPrefs.getString(getString(2131887459), getString(2131886238)));
        // Read from the same preference key that handleServerResponse writes after a successful
        // recharge.
        this.availableBalance = AppUtils.parseAmount(this.appPrefs.getString(getString(2131887631), getString(2131886080)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131493063, container, false);
        if (!this.warningMessage.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(this.hostActivity, 2131886256, this.warningMessage).setPositiveButton(2131886192, null).show();
        }
        // onAmountClick's dialogs and applyAmountText index into this list.
        this.amountOptions = this.rechargeLimits.buildSteps();
        TextInputLayout phoneLayout = view.findViewById(R.id.numeroLayout);
        this.phoneInput = view.findViewById(R.id.NumeroPhone);
        this.contactButton = view.findViewById(R.id.ContactoBj);
        this.amountLayout = view.findViewById(R.id.AmountLayout);
        this.amountInput = view.findViewById(R.id.Amount);
        this.feeText = view.findViewById(R.id.Comision);
        this.feeInfoLabel = view.findViewById(R.id.AcercaDePagoM_0);
        this.submitButton = view.findViewById(R.id.Cargar);
        this.clearButton = view.findViewById(R.id.BotonClear);
        this.feeInfoLabel.setOnClickListener(this::openFeeInfo);
        this.phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including setText from code, so a number loaded by any
                // path is revalidated against providerCode and the submit state follows.
                RechargeFragment.this.inputValues[0] = s.toString().trim();
                RechargeFragment.this.validFlags[0] = AppUtils.validateField(RechargeFragment.this.providerCode, RechargeFragment.this.inputValues[0]);
                RechargeFragment.this.clearButton.setVisibility(View.VISIBLE);
                RechargeFragment.this.updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.phoneInput.setOnEditorActionListener(this::onEditorAction);
        this.phoneInput.setOnLongClickListener(this::onPhoneLongClick);
        this.contactButton.setOnClickListener(this::onContactButtonClick);
        phoneLayout.setEndIconOnClickListener(this::openFrequentPhones);
        this.amountInput.setOnClickListener(this::onAmountClick);
        this.amountInput.setOnLongClickListener(RechargeFragment::consumeLongClick);
        this.feeText.setOnClickListener(this::showFeeBreakdown);
        this.submitButton.setOnClickListener(this::confirmRecharge);
        this.clearButton.setOnClickListener(this::clearForm);
        // setText fires the watcher, so inputValues[0] already holds the saved number when the
        // next line checks it.
        this.phoneInput.setText(this.appPrefs.getString(getString(2131887666), ""));
        if (this.inputValues[0].isEmpty()) {
            this.phoneInput.requestFocus();
        }
        // Hidden here because the watcher has just made it visible during setText.
        this.clearButton.setVisibility(View.GONE);
        return view;
    }

    private void openFeeInfo(View v) {
        // Skipped once onDetach has cleared callbacks.
        if (this.callbacks != null) {
            this.callbacks.onToggle(true);
        }
    }

    private void onPermissionResult(Boolean granted) {
        if (granted) {
            // Clicking again runs onContactButtonClick, which now passes the permission check and
            // opens the picker.
            this.contactButton.performClick();
        } else {
            Toast.makeText(this.hostActivity, 2131887913, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean onEditorAction(TextView v, int action, KeyEvent e) {
        // Returning true consumes every editor action; on Next, the amount dialog opens if no
        // amount is chosen yet, otherwise the keyboard is hidden.
        if (action == EditorInfo.IME_ACTION_NEXT) {
            if (this.inputValues[1].isEmpty()) {
                this.amountInput.performClick();
            } else {
                AppUtils.hideKeyboard(this.hostActivity);
            }
        }
        return true;
    }

    private boolean onPhoneLongClick(View v) {
        // Checks against a fixed key from resources rather than providerCode; clearing is offered
        // only when the number passes.
        if (AppUtils.validateField(getString(2131887600), this.inputValues[0])) {
            this.confirmClear();
        }
        return true;
    }

    private void confirmClear() {
        AppUtils.buildConfirmDialog(this.hostActivity, 2131886680, 2131886655).setNegativeButton(2131886579, null)
        .setPositiveButton(2131888024, this::onClearConfirmed).show();
    }

    private void onClearConfirmed(DialogInterface dialog, int which) {
        // Forgets the remembered number so later form resets and views start empty; setText then
        // clears index 0 through the watcher.
        this.appPrefs.edit().remove(getString(2131887666)).apply();
        this.phoneInput.setText("");
        this.phoneInput.requestFocus();
        this.updateSubmitState();
    }

    /*****************************Contactos - inicio*********************************************/
    private void onContactButtonClick(View v) {
        // Confirms with the user before the system prompt; the positive button launches
        // contactPermissionLauncher, which reports to onPermissionResult.
        if (ContextCompat.checkSelfPermission(this.hostActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(this.hostActivity, 2131886680, 2131887115).setNegativeButton(2131886579, null)
            .setPositiveButton(2131887364, this::requestContactsPermission).show();
        } else {
            this.openContactPicker();
        }
    }

    private void requestContactsPermission(DialogInterface dialog, int which) {
        contactPermissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    private void openContactPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // Picking from the phone-number content URI returns a row URI, so the query below can read
        // NUMBER directly.
        this.resultLauncher.launch(intent, this::handleContactResult);
    }

    private void handleContactResult(ActivityResult result) {
        if (result.getResultCode() == AppCompatActivity.RESULT_OK && result.getData() != null) {
            Uri contactUri = result.getData().getData();
            String contactPhone;
            String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            @SuppressLint("Recycle") Cursor cursor = this.hostActivity.getContentResolver().query(contactUri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is read; the number is normalized before it is checked
                // against providerCode, and a rejected number is shown in a toast instead of
                // filled in.
                contactPhone = AppUtils.normalizePhoneNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                if (AppUtils.validateField(this.providerCode, contactPhone)) {
                    this.phoneInput.setText(contactPhone);
                    // Puts the text cursor at the end of the inserted number.
                    this.phoneInput.setSelection(contactPhone.length());
                } else {
                    Toast.makeText(this.hostActivity, getString(2131887345, contactPhone), Toast.LENGTH_LONG).show();
                }
                cursor.close();
            }
        }
    }
    /*****************************Contactos - fin***********************************************/

    /****************************PDS frecuentes - inicio****************************************/
    private void openFrequentPhones(View v) {
        Intent intent = new Intent(this.hostActivity, PdsFrecuentesActivity.class);
        // The screen receives the same provider code and flag this fragment got in its arguments.
        intent.putExtra(getString(2131887728), this.providerCode);
        intent.putExtra(getString(2131887585), this.frequentFlag);
        this.resultLauncher.launch(intent, this::handlePhoneSelection);
    }

    private void handlePhoneSelection(ActivityResult result) {
        if (result.getResultCode() == AppCompatActivity.RESULT_OK && result.getData() != null) {
            // The chosen number arrives under the key submitRecharge also uses for the phone
            // parameter; setText runs the watcher, and the amount dialog follows if no amount is
            // set.
            this.phoneInput.setText(result.getData().getStringExtra(getString(2131887607)));
            if (this.inputValues[1].isEmpty()) {
                this.amountInput.performClick();
            }
        }
    }
    /*****************************PDS frecuentes - fin******************************************/

    private void onAmountClick(View v) {
        // Hidden first because the amount comes from a dialog list, not typing.
        AppUtils.hideKeyboard(this.hostActivity);
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(this.hostActivity, 2131887993);
        // With no amount yet a plain list is shown; otherwise a single-choice list preselects the
        // current code through indexOfCode.
        if (this.inputValues[1].isEmpty()) {
            builder.setItems(OptionItem.namesOf(this.amountOptions), this::onAmountListItemClick);
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(this.amountOptions), OptionItem.indexOfCode(this.amountOptions, this.inputValues[1]), this::onAmountListItemSelected);
        }
        builder.show();
    }

    /**
     * Consumes long presses on the amount field so its default long-click handling does not run;
     * the value changes only through the dialog.
     */
    private static boolean consumeLongClick(View v) {
        return true;
    }

    private void selectAmount(int position) {
        this.inputValues[1] = ((OptionItem) this.amountOptions.get(position)).getCode();
        this.amount = AppUtils.parseAmount(this.inputValues[1]);
        this.amountInput.setText(AppUtils.formatDecimalFr(this.amount, 2, true));
        // Must run before validFlags[1] is set, since that check reads the totalWithFee computed
        // here. With rate 0.25, amount 40 gives a total of 50.00, valid only if 40 reaches the
        // lower bound and 50 fits the balance.
        this.updateFeeDisplay();
        this.validFlags[1] = this.amount >= this.rechargeLimits.getLowerBound() && this.totalWithFee <= this.availableBalance;
        this.clearButton.setVisibility(View.VISIBLE);
        // The hint shows the chosen amount when it is positive, otherwise a fixed hint.
        if (this.amount > 0) {
            this.amountLayout.setHint(getString(2131887163, AppUtils.formatDecimalFr(amount, 2, true)));
        } else {
            this.amountLayout.setHint(2131887162);
        }
        this.updateSubmitState();
    }

    private void onAmountListItemClick(DialogInterface dialog, int which) {
        this.selectAmount(which);
        dialog.dismiss();
    }

    private void onAmountListItemSelected(DialogInterface dialog, int which) {
        this.selectAmount(which);
        // Single-choice lists don't close on a pick, so the dialog is dismissed explicitly.
        dialog.dismiss();
    }

    private void showFeeBreakdown(View v) {
        // Shown only after an amount is chosen. The rate appears as a percentage and the fee as
        // total minus amount; with rate 0.25 and amount 40 the dialog shows 25.00, 10.00 and
        // 50.00.
        if (!this.inputValues[1].isEmpty()) {
            String breakdown = getString(2131887835, AppUtils.formatDecimalFr(this.amount, 2, true),
            AppUtils.formatDecimalFr(this.rechargeLimits.getRate() * 100.0, 2, true), AppUtils.formatDecimalFr(this.totalWithFee - this.amount, 2, true),
            AppUtils.formatDecimalFr(this.totalWithFee, 2, true));
            AppUtils.buildConfirmDialogWithMessage(this.hostActivity, 2131886790, breakdown)
                    .setPositiveButton(2131886192, null).show();
        }
    }

    @SuppressLint("DefaultLocale")
    private void updateFeeDisplay() {
        // Computed even below the lower bound, because selectAmount reads it right after this
        // call.
        this.totalWithFee = AppUtils.roundUpDecimals(this.amount * (1.0 + this.rechargeLimits.getRate()), 2);
        this.feeInfoLabel.setVisibility(View.GONE);
        if (this.amount >= this.rechargeLimits.getLowerBound()) {
            if (this.totalWithFee <= this.availableBalance) {
                String feeDisplay = getString(2131887982, AppUtils.formatDecimalFr(this.totalWithFee, 2, true));
                this.feeText.setText(HtmlCompat.fromHtml(feeDisplay, HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                // A shortfall below the stored minimum (default 10) shows that minimum; otherwise
                // it shows the shortfall rounded up to a whole unit. With balance 45 and total 50,
                // 5 shows 10.00; with balance 20 and total 50.30, it shows 31.00.
                String balanceNeeded = this.totalWithFee - this.availableBalance < this.appPrefs.getInt(getString(2131887684), 10) ?
                        AppUtils.formatDecimalFr(this.appPrefs.getInt(getString(2131887684), 10), 2, true) :
                AppUtils.formatDecimalFr(Math.ceil(this.totalWithFee - this.availableBalance), 2, true);
                String message = getString(2131887176, balanceNeeded);
                this.feeText.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));
                // The label opens the host's fee info through openFeeInfo.
                this.feeInfoLabel.setVisibility(View.VISIBLE);
            }
            this.feeText.setVisibility(View.VISIBLE);
        } else {
            this.feeText.setVisibility(View.GONE);
        }
    }

    private void applyAmountText(String s) {
        // An empty string only clears the stored code and the field; any other value goes through
        // selectAmount at its index in amountOptions.
        if (s.isEmpty()) {
            this.inputValues[1] = s;
            this.amountInput.setText(s);
        } else {
            this.selectAmount(OptionItem.indexOfCode(this.amountOptions, s));
        }
    }

    private void updateSubmitState() {
        boolean canSubmit = this.validFlags[0] && this.validFlags[1];
        this.submitButton.setEnabled(canSubmit);
    }

    private void confirmRecharge(View v) {
        if (!this.requestInFlight) {
            // Raised before the dialog so a second tap cannot open another; the retry path keeps
            // it raised.
            this.requestInFlight = true;
            String message = getString(2131887832, getString(2131888121), AppUtils.formatPhone11(this.inputValues[0]),
            AppUtils.formatParsedAmountFr(this.inputValues[1], 2, true));
            AppUtils.buildConfirmDialogWithMessage(this.hostActivity, 2131886680, message)
                    .setNegativeButton(2131886579, this::onConfirmCancelled)
                    .setPositiveButton(2131888023, this::saveAndSubmit).show();
        }
    }

    private void onConfirmCancelled(DialogInterface dialog, int which) {
        this.requestInFlight = false;
    }

    private void saveAndSubmit(DialogInterface dialog, int which) {
        // A stored setting, true by default, decides whether the number is remembered for the next
        // visit or forgotten.
        if (this.appPrefs.getBoolean(getString(2131887646), true)) {
            this.appPrefs.edit().putString(getString(2131887666), this.inputValues[0]).apply();
        } else {
            this.appPrefs.edit().remove(getString(2131887666)).apply();
        }
        this.submitRecharge();
    }

    @SuppressLint("HardwareIds")
    private void submitRecharge() {
        @SuppressLint("InflateParams") View dialogView = this.getLayoutInflater().inflate(2131493207, null);
        // Not cancelable, so the loading view stays until the response or error handler dismisses
        // it.
        final AlertDialog dialog = new AlertDialog.Builder(this.hostActivity).setView(dialogView).setCancelable(false).show();
        if (dialog.getWindow()!= null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // A setting, true by default, keeps the address as written; otherwise it goes through
        // NetworkErrorMessage.toHttp first.
        final String url = this.settingsPrefs.getBoolean(getString(2131887751), true) ? "https://recharge-service.example/wspds/recargar" : NetworkErrorMessage.toHttp("https://recharge-service.example/wspds/recargar");
        pendingRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, url, response -> handleServerResponse(dialog, response),
        error -> this.showServerError(dialog, error)) {
            @Override
            protected Map getParams() {
                Map params = new HashMap<>();
                params.put(RechargeFragment.this.getString(2131887781), AppUtils.getAppIdentifier());
                params.put(RechargeFragment.this.getString(2131887780), AppUtils.getKeyString());
                params.put(RechargeFragment.this.getString(2131887618), RechargeFragment.this.hostActivity.getPackageName());
                params.put(RechargeFragment.this.getString(2131887745), RechargeFragment.this.appPrefs.getString(RechargeFragment.this.getString(2131887745), ""));
                params.put(RechargeFragment.this.getString(2131887461), RechargeFragment.this.appPrefs.getString(RechargeFragment.this.getString(2131887637), ""));
                params.put(RechargeFragment.this.getString(2131887485), RechargeFragment.this.appPrefs.getString(RechargeFragment.this.getString(2131887641), ""));
                params.put(RechargeFragment.this.getString(2131887459), RechargeFragment.this.appPrefs.getString(RechargeFragment.this.getString(2131887459), ""));
                params.put(RechargeFragment.this.getString(2131887728), RechargeFragment.this.providerCode);
                params.put(RechargeFragment.this.getString(2131887607), RechargeFragment.this.inputValues[0]);
                params.put(RechargeFragment.this.getString(2131887584), Double.toString(RechargeFragment.this.totalWithFee));
                params.put(RechargeFragment.this.getString(2131887521), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(RechargeFragment.this.getString(2131887570), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(RechargeFragment.this.getString(2131887581), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(RechargeFragment.this.getString(2131887382), Build.VERSION.RELEASE);
                // Only the parameter names are logged; the values include credentials
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
        // 60-second timeout, no automatic retries and a backoff multiplier of 1; retrying is left
        // to the user in showServerError.
        pendingRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 0, 1.0F));
        // Each submit builds its own queue with a 1 MiB disk cache.
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(hostActivity.getCacheDir(), 1024 * 1024);
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
        com.android.volley.RequestQueue queue = new com.android.volley.RequestQueue(cache, network);
        queue.start();
        // Added before the request so the queue stops once this single request finishes.
        queue.addRequestFinishedListener(q -> queue.stop());
        queue.add(pendingRequest);
    }

    private void handleServerResponse(final AlertDialog loadingDialog, String jsonResponse) {
        Log.d("JSONSTR", jsonResponse);
        // The request is done, so onDetach has nothing left to cancel.
        this.pendingRequest = null;
        // An unparseable or incomplete response falls through to the error dialog with a
        // parse-error message when the server's own is missing.
        int status = 500;
        String message = "", token = "0";
        try {
            JSONObject json = new JSONObject(jsonResponse);
            status = json.getInt(getString(2131887721));
            message = json.getString(getString(2131887572));
            if (status == 200) {
                // The token field is read only when the status is 200.
                token = json.getString(getString(2131887433));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            status = 500;
            if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (status == 200) {
            // The token is saved under the balance key onCreate reads and parsed into
            // availableBalance, so later fee checks use the new balance.
            this.appPrefs.edit().putString(getString(2131887631), token).apply();
            this.availableBalance = AppUtils.parseAmount(token);
            AppUtils.buildConfirmDialogWithMessage(this.hostActivity, 2131887935, message)
            .setPositiveButton(2131886192, this::onSuccessAcknowledged).show();
            // Runs at once, not on OK: it refreshes the host's balance title and lowers
            // requestInFlight.
            this.notifyRechargeDone();
        } else {
            // A non-200 status or a parse failure gets only an OK button, which lowers
            // requestInFlight; no retry is offered here.
            AppUtils.buildConfirmDialogWithMessage(this.hostActivity, 2131886231, message)
            .setPositiveButton(2131886192, this::onErrorAcknowledged).show();
        }
    }

    private void onErrorAcknowledged(DialogInterface dialog, int which) {
        this.requestInFlight = false;
    }

    private void onSuccessAcknowledged(DialogInterface dialog, int which) {
        // Clicking the clear button runs clearForm, resetting both inputs for the next recharge.
        this.clearButton.performClick();
    }

    private void showServerError(AlertDialog loadingDialog, com.android.volley.VolleyError error) {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        NetworkErrorMessage errorMessage = new NetworkErrorMessage(error);
        // Network-level failures get both a cancel button and a retry button.
        AppUtils.buildConfirmDialogWithMessage(this.hostActivity, 2131886231, errorMessage.toString())
                .setNegativeButton(2131886579, this::onErrorDismissed)
                .setPositiveButton(2131887926, this::onRetryClicked)
                .show();
    }

    private void onErrorDismissed(DialogInterface dialog, int which) {
        this.requestInFlight = false;
    }

    private void onRetryClicked(DialogInterface dialog, int which) {
        // Reposts with requestInFlight still raised, building a new loading dialog and queue.
        this.submitRecharge();
    }

    private void notifyRechargeDone() {
        if (this.callbacks != null) {
            this.callbacks.refreshBalanceTitle();
        }
        this.requestInFlight = false;
    }

    private void clearForm(View v) {
        // Resets both slots first. setText reloads the remembered number through the watcher, so
        // the focus check below sees it.
        Arrays.fill(this.inputValues, "");
        Arrays.fill(this.validFlags, false);
        this.phoneInput.setText(this.appPrefs.getString(getString(2131887666), ""));
        applyAmountText("");
        this.requestInFlight = false;
        // Hidden last because the watcher made it visible during setText.
        this.clearButton.setVisibility(View.GONE);
        if (this.inputValues[0].isEmpty()) {
            this.phoneInput.requestFocus();
        }
    }
}
