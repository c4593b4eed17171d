/*
 * Shows a recharge form for one operator: the user enters or picks a phone number, chooses an
 * amount from a fixed list, sees the fee-inclusive total checked against the stored balance,
 * confirms, and the fragment posts the recharge to a web service with Volley. Arguments set the
 * operator code, the amount range, the fee rate and an optional warning, while shared preferences
 * supply the balance, the saved number and the device identity sent with the request. The two-slot
 * arrays values and fieldsCheck hold the phone and the amount code and whether each is valid, and
 * the submit button is enabled only while both checks are true. The requestLocked flag is set when
 * the confirm dialog opens and cleared on cancel, on an acknowledged error, on success or when the
 * form is cleared. The host activity must implement PagoCallback, which is told to refresh its
 * balance title after a successful recharge.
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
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
import com.android.volley.RetryPolicy;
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
 * Lint's inflate-params warning is suppressed because the loading dialog layout is inflated with
 * no parent view.
 */
@SuppressLint("InflateParams")
public class MovistarFijoFragment extends Fragment {


    /**
     * Host activity captured in onCreate; it is the context for dialogs, preferences, the cache
     * directory and the content resolver.
     */
    private FragmentActivity activity;
    /**
     * Host callback, set in onAttach and cleared in onDetach.
     */
    private PagoCallback listener;
    @NonNull
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    private SharedPreferences prefs, sharedPrefs;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created; the granted or denied answer goes to onPermissionResult.
     */
    private final ActivityResultLauncher<String> requestReadContactsPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    /**
     * Operator code used to validate the phone number and sent with the request, plus the warning
     * shown when the view is built; both come from the arguments.
     */
    private String operatorCode, warningMessage;
    private boolean saveFavorite;
    private TextInputLayout phoneHint;
    private TextInputEditText phoneEditText;
    private ShapeableImageView contactsButton, deleteButton;
    private TextInputEditText amountEditText;
    private TextView commissionTextView, commissionInfo;
    private Button submitButton;

    /**
     * Amount choices built from steps in onCreateView; each option's code is the amount text
     * itself, as selectOperator parses it into amount.
     */
    private List<OptionItem> options;
    /**
     * Slot 0 holds the trimmed phone number and slot 1 the chosen option code; an empty string
     * means nothing entered.
     */
    private final String[] values = new String[2];
    /**
     * Validity of the matching values slot; the submit button is enabled only when both are true.
     */
    private final boolean[] fieldsCheck = new boolean[2];
    /**
     * Minimum, maximum, fee rate and fee limit from the arguments; supplies the amount options,
     * the lower bound and the rate.
     */
    private AmountRange steps;
    /**
     * amount is the chosen base amount, commissionAmount the total including the fee, which is
     * what the request debits, and balance the stored balance that total is compared with.
     */
    private double amount = 0, commissionAmount, balance;
    /**
     * True from the moment the confirm dialog opens until the flow ends, so repeated taps on
     * submit do nothing.
     */
    private boolean requestLocked = false;
    /**
     * In-flight recharge request, kept so onDetach can cancel it.
     */
    private StringRequest pendingRequest = null;
    /**
     * Created lazily on the first send and stopped in onDetach.
     */
    private RequestQueue requestQueue = null;


    public MovistarFijoFragment() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // finishRequest and onPhoneHelpClick check for null, because the listener is cleared here.
        listener = null;
        // Cancelling stops Volley from delivering a response or error to this fragment once it is
        // detached.
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        // The queue is stopped and dropped, so a later send builds a new one.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement PagoCallback; any other context fails at attach time with a
        // message naming it.
        if (context instanceof PagoCallback) {
            listener = (PagoCallback) context;
        } else {
            throw new RuntimeException(getString(R.string.should_implement, context.toString()));
        }

    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        activity = getActivity();
        setHasOptionsMenu(true);
        // Both arrays start empty and invalid, so the watcher and updateSubmitButton see a
        // consistent state before the first input.
        Arrays.fill(values, "");
        Arrays.fill(fieldsCheck, false);


        //SET PARAMETERS FROM BUNDLE

        Bundle bundle;

        // Keys are string resources. Without arguments operatorCode, warningMessage and steps stay
        // null, and onCreateView dereferences warningMessage and steps, so the fragment must be
        // created with arguments.
        if ((bundle = this.getArguments()) != null) {

            operatorCode = bundle.getString(getString(R.string.PDS_CODE));
            saveFavorite = bundle.getBoolean(getString(R.string.SAVE_FAVORITE));
            warningMessage = bundle.getString(getString(R.string.WARNING_MESSAGE));
            steps = new AmountRange(
                    bundle.getDouble(getString(R.string.MIN_LIMIT)),
                    bundle.getDouble(getString(R.string.MAX_LIMIT)),
                    bundle.getDouble(getString(R.string.COMM_RATE)),
                    bundle.getDouble(getString(R.string.COMM_LIMIT))
            );
        }

        // PREFERENCES

        prefs = activity.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
        sharedPrefs = activity.getSharedPreferences(getString(R.string.shared_prefs_name), Context.MODE_PRIVATE);


        // Crash reports are tagged with the stored operator, or with the operator_no text when
        // none is saved.
        FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(R.string.OPERATOR), getString(R.string.operator_no)));
        // The balance is kept as text in preferences, amount0 when absent, and parsed here;
        // handleRechargeResponse later updates both copies.
        balance = AppUtils.parseAmount(prefs.getString(getString(R.string.balance), getString(R.string.amount0)));

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recharge, container, false);

        // The warning dialog opens every time onCreateView runs with a non-empty message, so it
        // reappears when the view is recreated.
        if (!warningMessage.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.title_warning, warningMessage)
                    .setPositiveButton(R.string.aceptar, null)
                    .show();
        }

        // CREATE AMOUNT OPTIONS LIST

        options = steps.buildSteps();


        phoneEditText = view.findViewById(R.id.phone_edittext2);
        contactsButton = view.findViewById(R.id.contacts_button);

        phoneHint = view.findViewById(R.id.phone_textview_layout2);
        TextInputLayout pickerHint = view.findViewById(R.id.op_textview_layout);

        amountEditText = view.findViewById(R.id.amount_edittext);
        commissionTextView = view.findViewById(R.id.commission_info);
        commissionInfo = view.findViewById(R.id.commission_help_linkTextView);

        submitButton = view.findViewById(R.id.recargar_button);
        deleteButton = view.findViewById(R.id.button_clear_amount);

        // The help link shown beside an insufficient-balance notice asks the host to toggle
        // through onPhoneHelpClick.
        commissionInfo.setOnClickListener(this::onPhoneHelpClick);

        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Every change re-validates the trimmed number against the operator's rules, shows
                // the clear button and re-evaluates submit; the setText calls elsewhere in the
                // class also pass through here, which is how they update values[0].
                values[0] = charSequence.toString().trim();
                fieldsCheck[0] = AppUtils.validateField(operatorCode, values[0]);

                deleteButton.setVisibility(View.VISIBLE);

                updateSubmitButton();

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        phoneEditText.setOnEditorActionListener(this::onEditorAction);
        phoneEditText.setOnLongClickListener(this::onPhoneLongClick);
        contactsButton.setOnClickListener(this::onContactsClick);
        pickerHint.setEndIconOnClickListener(this::onFavoritesClick);
        amountEditText.setOnClickListener(this::onAmountClick);
        amountEditText.setOnLongClickListener(MovistarFijoFragment::onAmountLongClick);
        commissionTextView.setOnClickListener(this::onFeeInfoClick);

        submitButton.setOnClickListener(this::confirmRecharge);
        deleteButton.setOnClickListener(this::clearForm);

        // The saved number is prefilled unless keeping it was turned off, and keeping counts as on
        // when the preference is missing; setText runs the watcher, which fills values[0].
        if (prefs.getBoolean(getString(R.string.keep_number_key), true)) {
            phoneEditText.setText(prefs.getString(getString(R.string.saved_phone_key), ""));
        } else {
            phoneEditText.setText("");
        }

        // values[0] was set by the watcher during setText, so focus goes to the phone field only
        // when nothing was prefilled.
        if (values[0].isEmpty()) {
            phoneEditText.requestFocus();
        }

        // Hidden last because the watcher made the clear button visible during the prefill.
        deleteButton.setVisibility(View.GONE);

        return view;
    }


    /**
     * Computes the total with the fee rate and shows either that total or how much balance to add.
     * With rate 0.25 and amount 100 the total is 125: with balance 200 the total is shown; with
     * balance 120 the gap of 5 is below the minimum top-up (10 when unset), so 10 is suggested;
     * with balance 50 the gap of 75 goes through ceil and 75 is suggested.
     */
    private void updateFeeDisplay() {
        double totalAmount = AppUtils.roundUpDecimals(amount * (1 + steps.getRate()), 2);
        commissionInfo.setVisibility(View.GONE);

        // Below the range's lower bound, as with no amount chosen yet, no fee line is shown.
        if (amount < steps.getLowerBound()) {
            commissionTextView.setVisibility(View.GONE);
        } else {

            // TIENE SALDO PARA RECARGAR EL IMPORTE TOTAL

            if (totalAmount <= balance) {
                commissionTextView.setText(HtmlCompat.fromHtml(getString(R.string.amount_inc, AppUtils.formatDecimalFr(totalAmount, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));

            } else {

                // NO TIENE SALDO PARA RECARGAR EL IMPORTE TOTAL

                String initString;

                if (totalAmount - balance < prefs.getInt(getString(R.string.min_balance_amount), 10)) {
                    // LA DIFERENCIA ES MENOR QUE EL IMPORTE MÍNIMO
                    initString = AppUtils.formatDecimalFr(prefs.getInt(getString(R.string.min_balance_amount), 10), 2, true);
                } else {
                    // LA DIFERENCIA NO ES MENOR QUE EL IMPORTE MÍNIMO
                    initString = AppUtils.formatDecimalFr(Math.ceil(totalAmount - balance), 2, true);
                }

                commissionTextView.setText(HtmlCompat.fromHtml(getString(R.string.fill_balance, initString), HtmlCompat.FROM_HTML_MODE_LEGACY));
                // The help link appears only in the insufficient-balance case.
                commissionInfo.setVisibility(View.VISIBLE);
            }

            commissionTextView.setVisibility(View.VISIBLE);

        }

        // Stored even when no fee line is shown; selectOperator reads it right after this call to
        // decide whether the amount is affordable.
        commissionAmount = totalAmount;

    }

    /**
     * Handles the keyboard's Next action on the phone field by opening the amount picker when no
     * amount is chosen, or hiding the keyboard otherwise. Returning true consumes every editor
     * action, so focus does not move on its own.
     */
    private boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_NEXT) {

            if (values[1].isEmpty()) {
                amountEditText.performClick();
            } else {
                AppUtils.hideKeyboard(activity);
            }
        }
        return true;

    }

    /**
     * A long press offers to forget the saved number only when the current value passes the
     * validation_mobile check; the press is consumed either way.
     */
    private boolean onPhoneLongClick(View view) {

        // NÚMERO VÁLIDO
        if ((AppUtils.validateField(getString(R.string.validation_mobile), values[0]))) {
            showClearConfirmation();
        }

        return true;
    }

    private void onContactsClick(View view) {
        // Without contacts permission the user is asked in a dialog before the system prompt; the
        // answer arrives in onPermissionResult.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(activity, R.string.title_confirm_recharge, R.string.allow_access_contacts_question).setNegativeButton(R.string.cancelar, null).setPositiveButton(R.string.continuar, (dialog, n) -> requestReadContactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)).show();
        } else {
            pickContact();
        }
    }

    private void onFavoritesClick(View view) {
        // The favourites screen gets the operator code and save flag; a returned MOBILE2 extra
        // goes into the phone field, where the watcher validates it, and the amount picker opens
        // if no amount is chosen yet.
        Intent intent = new Intent(activity, PdsFrecuentesActivity.class);
        intent.putExtra(getString(R.string.PDS_CODE), operatorCode);
        intent.putExtra(getString(R.string.SAVE_FAVORITE), saveFavorite);
        launcher.launch(intent, result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {

                Intent returnIntent = result.getData();
                phoneEditText.setText(returnIntent.getStringExtra(getString(R.string.MOBILE2)));

                if (values[1].isEmpty()) {
                    amountEditText.performClick();
                }

            }
        });
    }

    private void onAmountClick(View view) {

        AppUtils.hideKeyboard(activity);

        MaterialAlertDialogBuilder bankPickerBuilder = AppUtils.buildDialogFromRes(activity, R.string.select_bank);

        // With no amount chosen a plain list is shown; otherwise a single-choice list with the
        // current option checked, found by indexOfCode. Either way a tap calls selectOperator and
        // closes the dialog.
        if (values[1].isEmpty()) {

            bankPickerBuilder.setItems(OptionItem.namesOf(options), (dialogInterface, i) -> {
                selectOperator(i);
                dialogInterface.dismiss();
            });

        } else {

            bankPickerBuilder.setSingleChoiceItems(OptionItem.namesOf(options), OptionItem.indexOfCode(options, values[1]), (dialog, which) -> {
                selectOperator(which);
                dialog.dismiss();
            });

        }

        bankPickerBuilder.show();
    }

    /**
     * Applies option i: stores its code, parses it into amount, shows it formatted and recomputes
     * the total. The amount counts as valid only when it reaches the lower bound and the total
     * fits the balance; with rate 0.25, amount 100 and balance 120 the total 125 exceeds the
     * balance, so fieldsCheck[1] is false and submit stays disabled.
     */
    private void selectOperator(int i) {
        values[1] = options.get(i).getCode();
        amount = AppUtils.parseAmount(values[1]);
        amountEditText.setText(AppUtils.formatDecimalFr(amount, 2, true));

        // Must run before the validity check below, which reads the commissionAmount set here.
        updateFeeDisplay();

        fieldsCheck[1] = amount >= steps.getLowerBound() && commissionAmount <= balance;

        deleteButton.setVisibility(View.VISIBLE);

        // The phone field's hint then names the amount being recharged.
        if (amount > 0) {
            phoneHint.setHint(getString(R.string.recharge_mobile, AppUtils.formatDecimalFr(amount, 2, true)));
        } else {
            phoneHint.setHint(R.string.mobile);
        }

        updateSubmitButton();
    }

    /**
     * Long presses on the amount field are consumed, so it reacts only to taps, which open the
     * picker.
     */
    private static boolean onAmountLongClick(View view) {
        return true;
    }

    /**
     * Explains the fee once an amount is chosen: base amount, rate as a percent, fee and total.
     * For amount 100 and rate 0.25 these are 100, 25, 25 and 125.
     */
    private void onFeeInfoClick(View view) {

        if (!values[1].isEmpty()) {

            String message = getString(R.string.fee_formula,
                    AppUtils.formatDecimalFr(amount, 2, true),
                    AppUtils.formatDecimalFr((steps.getRate() * 100), 2, true),
                    AppUtils.formatDecimalFr(commissionAmount - amount, 2, true),
                    AppUtils.formatDecimalFr(commissionAmount, 2, true)
                    );

            AppUtils.buildConfirmDialogWithMessage(activity, R.string.fee_formula_title, message)
                    .setPositiveButton(R.string.aceptar, null)
                    .show();
        }
    }

    /**
     * Resets both inputs. The arrays are cleared before setText so the watcher's
     * updateSubmitButton sees the amount as invalid and disables submit; the clear button is
     * hidden after the watcher showed it, and the request lock is released.
     */
    private void clearForm(View view) {

        Arrays.fill(values, "");
        Arrays.fill(fieldsCheck, false);

        if (prefs.getBoolean(getString(R.string.keep_number_key), true)) {
            phoneEditText.setText(prefs.getString(getString(R.string.saved_phone_key), ""));
        } else {
            phoneEditText.setText("");
        }

        // An empty code clears values[1] and the amount text without going through selectOperator.
        applyAmountText("");
        requestLocked = false;
        deleteButton.setVisibility(View.GONE);

        if (values[0].isEmpty()) {
            phoneEditText.requestFocus();
        }


    }

    private void updateSubmitButton() {
        submitButton.setEnabled(fieldsCheck[0] && fieldsCheck[1]);
    }

    /**
     * The lock makes repeated taps open only one confirmation; cancelling it unlocks through
     * onRequestErrorDismiss, and accepting goes on to onSaveConfirmed.
     */
    private void confirmRecharge(View view) {

        if (!requestLocked) {
            requestLocked = true;


            // The summary shows the formatted phone number and the chosen base amount from
            // values[1].
            String title = getString(R.string.confirm_recharge_description,
                    getString(R.string.amount_to_debit),
                    AppUtils.formatPhone11(values[0]),
                    AppUtils.formatParsedAmountFr(values[1], 2, true));

            AppUtils.buildConfirmDialogWithMessage(activity, R.string.title_confirm_recharge, title)
                    .setNegativeButton(R.string.cancelar, this::onRequestErrorDismiss)
                    .setPositiveButton(R.string.recargar, this::onSaveConfirmed)
                    .show();

        }


    }

    /**
     * Shows a loading dialog the user cannot dismiss and posts the recharge; the response and
     * error handlers both receive that dialog so they can close it.
     */
    private void sendRechargeRequest() {

        final View dialogView = getLayoutInflater().inflate(R.layout.loading_dialog, null);
        final AlertDialog magicDialog = new AlertDialog.Builder(activity).setView(dialogView).setCancelable(false).show();

        if (magicDialog.getWindow() != null) {
            magicDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        String url = "https://backend.example/wspds/recargar";

        pendingRequest = new StringRequest(Request.Method.POST, url, response -> handleRechargeResponse(magicDialog, response),
                volleyError -> handleRechargeError(magicDialog, volleyError)) {

            @Override
            protected Map getParams() {

                HashMap params = new HashMap();

                params.put(getString(R.string.APP_CODE), AppUtils.getAppIdentifier());
                params.put(getString(R.string.KEY_HASH), AppUtils.getKeyString());
                params.put(getString(R.string.APP_PACKAGE), activity.getPackageName());
                params.put(getString(R.string.PHONE_NUMBER), prefs.getString(getString(R.string.PHONE_NUMBER), ""));
                params.put(getString(R.string.pds_system), prefs.getString(getString(R.string.saved_pds_system), ""));
                params.put(getString(R.string.serial_number), prefs.getString(getString(R.string.saved_serial_number), ""));
                params.put(getString(R.string.OPERATOR), prefs.getString(getString(R.string.OPERATOR), ""));
                params.put(getString(R.string.PDS_CODE), operatorCode);
                params.put(getString(R.string.MOBILE2), values[0]);
                // The fee-inclusive total is debited, not the base amount: for 100 at rate 0.25
                // this sends "125.0".
                params.put(getString(R.string.AMOUNT_TO_DEBIT), Double.toString(commissionAmount));
                // Device strings are uppercased with the default locale.
                params.put(getString(R.string.handset), android.os.Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.brand), android.os.Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.model), android.os.Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.system_version), android.os.Build.VERSION.RELEASE);

                return params;
            }

        };

        int socketTimeout = 60000;

        // 60 s timeout and no retry, so a recharge is not sent twice.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
        pendingRequest.setRetryPolicy(policy);

        // A queue with a 1 MiB disk cache in the app cache dir is built and started on the first
        // send and reused afterwards.
        if (requestQueue == null) {
            Cache cache = new DiskBasedCache(activity.getCacheDir(), 1024 * 1024);
            Network network = new BasicNetwork(new HurlStack());

            // Instantiate the RequestQueue with the cache and network.
            requestQueue = new RequestQueue(cache, network);

            // Start the queue
            requestQueue.start();
        }

        // Add the request to the RequestQueue.
        requestQueue.add(pendingRequest);


    }

    /**
     * Parses the server's JSON reply. The code starts at 500 and any parse failure forces 500,
     * keeping a message already read or else using a parse-error text, so a reply with code 200
     * and a message but no new_balance field is shown as an error carrying the server's message.
     */
    private void handleRechargeResponse(final AlertDialog dialog, String response) {

        Log.d("JSONSTR", response);

        pendingRequest = null;

        String message_string = "";
        String newBalance = "0";
        int response_code = 500;

        try {

            JSONObject jsonResponse = new JSONObject(response);

            response_code = jsonResponse.getInt(getString(R.string.SERVER_RESPONSE_CODE));
            message_string = jsonResponse.getString(getString(R.string.WARNING_MESSAGE));

            if (response_code == 200) {
                newBalance = jsonResponse.getString(getString(R.string.new_balance));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            response_code = 500;
            if (message_string.isEmpty()) message_string = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }

        // The loading dialog closes before the result dialog opens.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        // On success the new balance is saved as text and parsed into balance, the dialog's OK
        // clears the form through the clear button, and finishRequest refreshes the host title and
        // releases the lock. Other codes keep the lock until the error dialog is acknowledged.
        if (response_code == 200) {

            prefs.edit().putString(getString(R.string.balance), newBalance).apply();
            balance = AppUtils.parseAmount(newBalance);

            AppUtils.buildConfirmDialogWithMessage(activity, R.string.title_ok, message_string)
                    .setPositiveButton(R.string.aceptar, this::onSuccessOk)
                    .show();

            finishRequest();

        } else {

            AppUtils.buildConfirmDialogWithMessage(activity, R.string.title_error, message_string)
                    .setPositiveButton(R.string.aceptar, this::onErrorOk)
                    .show();
        }


    }


    /**
     * Network failures offer retry, which resends with the same values and keeps the lock, or
     * cancel, which releases it.
     */
    private void handleRechargeError(final AlertDialog dialog, VolleyError error) {


        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        AppUtils.buildConfirmDialogWithMessage(activity, R.string.title_error, new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.cancelar, this::onRetryCancel)
                .setPositiveButton(R.string.retry, this::onRetryConfirm)
                .show();

    }

    /**
     * Before sending, the number is saved for next time or the saved one removed, following the
     * keep-number preference.
     */
    private void onSaveConfirmed(DialogInterface dialogInterface, int i) {

        if (prefs.getBoolean(getString(R.string.keep_number_key), true)) {
            prefs.edit().putString(getString(R.string.saved_phone_key), values[0]).apply();
        } else {
            prefs.edit().remove(getString(R.string.saved_phone_key)).apply();
        }

        sendRechargeRequest();

    }


    /**
     * Ends a successful recharge by letting the host refresh its balance title and releasing the
     * lock.
     */
    private void finishRequest() {
        if (listener != null) {
            listener.refreshBalanceTitle();
        }
        requestLocked = false;

    }

    /**
     * On grant, clicking the contacts button again re-enters onContactsClick, which now finds the
     * permission and opens the picker; on denial a short toast says so.
     */
    private void onPermissionResult(Boolean result) {

        if (result) {

            contactsButton.performClick();

        } else {
            Toast.makeText(activity, R.string.no_contacts_permission, Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Forgets the saved number and empties the field; the watcher then marks the phone invalid,
     * and submit is re-evaluated.
     */
    private void clearSavedPhone(DialogInterface dialogInterface, int i) {
        prefs.edit().remove(getString(R.string.saved_phone_key)).apply();
        phoneEditText.setText("");
        phoneEditText.requestFocus();

        updateSubmitButton();

    }

    /**
     * Empty input clears the amount slot and text; any other value is treated as an option code
     * and applied through selectOperator.
     */
    private void applyAmountText(String mobile) {

        if (mobile.isEmpty()) {
            values[1] = mobile;
            amountEditText.setText(mobile);
        } else {
            selectOperator(OptionItem.indexOfCode(options, mobile));
        }

    }

    private void showClearConfirmation() {
        AppUtils.buildConfirmDialog(activity, R.string.title_confirm_recharge, R.string.clear_phone_description).setNegativeButton(R.string.cancelar, null).setPositiveButton(R.string.yes_i_am, this::clearSavedPhone).show();
    }

    /**
     * Asks the host to toggle, passing true; does nothing after detach.
     */
    private void onPhoneHelpClick(View view) {

        if (listener != null) {
            listener.onToggle(true);
        }
    }

    /**
     * Opens the system phone picker and reads the chosen row's number, normalizes it and fills the
     * field only if it passes the operator's validation, putting the caret at the end; an invalid
     * number is shown in a long toast instead.
     */
    private void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        launcher.launch(intent, result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {

                // Get the URI and query the content provider for the phone number
                Intent returnIntent = result.getData();
                Uri contactUri = returnIntent.getData();
                String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
                Cursor cursor = activity.getContentResolver().query(contactUri, projection, null, null, null);

                // If the cursor returned is valid, get the phone number
                if (cursor != null && cursor.moveToFirst()) {
                    int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String number = cursor.getString(numberIndex);
                    number = AppUtils.normalizePhoneNumber(number);
                    if (AppUtils.validateField(operatorCode, number)) {
                        phoneEditText.setText(number);
                        phoneEditText.setSelection(number.length());
                    } else {
                        Toast.makeText(activity, getString(R.string.mobile_not_valid, number), Toast.LENGTH_LONG)
                                .show();
                    }
                    cursor.close();
                }
            }
        });
    }

    /**
     * Clicking the clear button runs clearForm, so the form is reset after a successful recharge.
     */
    private void onSuccessOk(DialogInterface dialogInterface, int i) {
        deleteButton.performClick();
    }

    /**
     * After an acknowledged server error the same form can be submitted again.
     */
    private void onErrorOk(DialogInterface dialogInterface, int i) {
        requestLocked = false;
    }

    /**
     * Cancelling the confirmation sends nothing and unlocks submit.
     */
    private void onRequestErrorDismiss(DialogInterface dialogInterface, int i) {
        requestLocked = false;
    }

    /**
     * Giving up after a network error unlocks submit with the form kept.
     */
    private void onRetryCancel(DialogInterface dialogInterface, int i) {
        requestLocked = false;
    }

    /**
     * Retry keeps requestLocked set and sends a new request with the current values.
     */
    private void onRetryConfirm(DialogInterface dialogInterface, int i) {
        sendRechargeRequest();
    }
}
