/*
 * SHOWS A FORM FOR A BALANCE RECHARGE TO A PHONE NUMBER, CHECKS THE NUMBER AND AMOUNT AS THEY ARE
 * TYPED, AND POSTS THE RECHARGE WITH VOLLEY AFTER A CONFIRMATION DIALOG. TEXT WATCHERS FILL THE
 * SHARED VALUES AND VALIDITY ARRAYS. UPDATEFEE DERIVES THE FEE-INCLUSIVE TOTAL FROM THE
 * AMOUNTRANGE BUILT IN ONCREATE, AND UPDATESUBMITSTATE ENABLES SUBMIT ONLY WHEN BOTH ENTRIES ARE
 * VALID. A SUBMISSION FLOWS THROUGH ONSUBMITCLICK, ONSAVEPHONECONFIRMED AND SENDRECHARGE, AND THE
 * REPLY LANDS IN HANDLERESPONSE OR ONREQUESTERROR, WHICH STORE THE NEW BALANCE OR OFFER A RETRY.
 * THE WATCHERS READ THE RANGE, BALANCE AND PREFERENCES THAT ONCREATE LOADS BEFORE ONCREATEVIEW
 * RUNS.
 */
package net.pridabex.pagomovilsms;

import app.host.PagoCallback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class HidrosuroesteFragment extends Fragment
{
    // CALLBACK REFERENCE TO NOTIFY PARENT ACTIVITY OF CHANGES IN DATA
    private PagoCallback callback;
    /**
     * CREATED AS A FIELD INITIALIZER, SO IT IS REGISTERED WHEN THE FRAGMENT IS CONSTRUCTED.
     * OPENCONTACTS USES IT TO START THE FREQUENT-NUMBERS SCREEN AND ROUTE THE RESULT TO
     * ONCONTACTRESULT.
     */
    protected final ActivityLauncher contactPicker = ActivityLauncher.register(this);

    // PENDING HTTP REQUEST
    private com.android.volley.toolbox.StringRequest request = null;
    /**
     * SENDRECHARGE CREATES THE QUEUE ON FIRST USE AND REUSES IT FOR LATER SENDS. ONDETACH STOPS IT
     * AND SETS IT BACK TO NULL, SO THE NEXT SEND BUILDS A FRESH ONE.
     */
    private com.android.volley.RequestQueue requestQueue = null;

    // FRAGMENT ARGUMENTS, PREFERENCES AND AMOUNTS
    private AmountRange rangeConfig;
    /**
     * THE APP PREFERENCES HOLD THE BALANCE, THE SAVED PHONE AND THE LOGIN VALUES. THE ACCOUNT
     * PREFERENCES ONLY SUPPLY THE HTTPS FLAG THAT SENDRECHARGE READS.
     */
    private SharedPreferences prefs, accountPrefs;
    /**
     * BOTH COME FROM THE FRAGMENT ARGUMENTS. PHONE GOES TO THE SERVER AND TO THE PICKER, WHILE THE
     * TYPED NUMBER LIVES IN VALUES[0].
     */
    private String phone, message;
    /**
     * ENTEREDAMOUNT IS THE TYPED VALUE. AMOUNT IS THE FEE-INCLUSIVE TOTAL THAT UPDATEFEE DERIVES
     * FROM IT AND THAT THE REQUEST POSTS. CURRENTBALANCE IS THE STORED BALANCE THAT THE TOTAL MUST
     * NOT EXCEED.
     */
    private double amount, currentBalance, enteredAmount;

    // EXTRACTED UI ELEMENTS
    private TextView feeText, infoText;
    private Button submitButton;
    private ShapeableImageView clearButton;
    private TextInputLayout amountLayout;
    private TextInputEditText phoneInput, amountInput;
    /**
     * KEEPS SUBMIT FROM STACKING CONFIRMATIONS. ONSUBMITCLICK SETS IT. CANCEL, ERROR OR FAILURE
     * DISMISSAL, A SUCCESSFUL RESPONSE AND A FORM RESET CLEAR IT. IT STAYS SET WHILE A REQUEST OR
     * RETRY IS IN FLIGHT.
     */
    private boolean dialogShowing;

    // INPUT AND ATTRIBUTE DATA
    private androidx.fragment.app.FragmentActivity activity;   // ACTIVITY THAT CONTAINS THIS FRAGMENT
    /**
     * INDEX 0 HOLDS THE TRIMMED PHONE NUMBER AND INDEX 1 THE AMOUNT FORMATTED TO TWO DECIMALS. THE
     * TEXT WATCHERS KEEP BOTH ARRAYS IN STEP WITH THE INPUTS.
     */
    private final String[] values = new String[2];
    /**
     * USES THE SAME INDEXES AS VALUES. SUBMIT IS ENABLED ONLY WHEN BOTH ENTRIES ARE TRUE.
     */
    private final boolean[] validity = new boolean[2];
    /**
     * READ FROM THE ARGUMENTS AND PASSED UNCHANGED TO THE FREQUENT-NUMBERS SCREEN.
     */
    private boolean fromContacts = false;

    @Override
    public void onDetach()  // SET CALLBACK TO NULL TO AID IN GARBAGE COLLECTION
    {
        super.onDetach();
        callback = null;
        // CANCELLING THE PENDING REQUEST STOPS VOLLEY FROM DELIVERING ITS RESPONSE OR ERROR TO
        // HANDLERS THAT WOULD OPEN DIALOGS AFTER DETACH.
        if (request != null)
            request.cancel();
        if (requestQueue != null)
        {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    @Override
    public void onAttach(Context context)
    {
        // THE HOST MUST IMPLEMENT PAGOCALLBACK. ANY OTHER CONTEXT MAKES ATTACHMENT FAIL WITH A
        // RUNTIME EXCEPTION, SO CALLBACK IS SET FROM HERE UNTIL ONDETACH.
        super.onAttach(context);

        // GET A REFERENCE TO THE ACTIVITY THAT CONTAINS THIS FRAGMENT
        if(context instanceof PagoCallback)
            callback = (PagoCallback)context;
        else
            throw new RuntimeException(getString(R.string.must_implement_runtime, context.toString()));
    }

    // RUNS WHEN THE FRAGMENT IS CREATED FOR THE 1ST TIME
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // THIS IS AVAILABLE HERE BECAUSE ONCREATE RUNS AFTER ONATTACH. IT IS CACHED FOR THE
        // DIALOGS, THE PREFERENCES AND THE REQUEST.
        activity = getActivity();
        setHasOptionsMenu(true); // ENABLE ACTION MENU CALLBACKS
        // THE FORM STARTS EMPTY AND INVALID, SO SUBMIT STAYS DISABLED UNTIL BOTH WATCHERS ACCEPT
        // INPUT.
        Arrays.fill(values, "");
        Arrays.fill(validity, false);

        // EXTRACT THE ARGUMENTS OF THIS FRAGMENT, PARSE THEM, AND STORE THEM IN VARIABLES
        if (getArguments() != null)
        {
            phone = getArguments().getString(getString(R.string.bundle_key_phone));
            fromContacts = getArguments().getBoolean(getString(R.string.bundle_key_from_frequents));
            message = getArguments().getString(getString(R.string.key_message));
                // HOLDS THE LOWER AND UPPER BOUNDS AND THE PERCENT AND FIXED FEES. UPDATEFEE AND
                // THE AMOUNT WATCHER READ IT ON EVERY EDIT.
                rangeConfig = new AmountRange
                (
                    getArguments().getDouble(getString(R.string.bundle_key_schedule_lower)),
                    getArguments().getDouble(getString(R.string.bundle_key_schedule_upper)),
                    getArguments().getDouble(getString(R.string.bundle_key_schedule_fee_pcnt)),
                    getArguments().getDouble(getString(R.string.bundle_key_schedule_fee_fixed))
                );
        }

        prefs = activity.getSharedPreferences(getString(R.string.prefs_name_app), Context.MODE_PRIVATE);
        accountPrefs = activity.getSharedPreferences(getString(R.string.prefs_name_account), Context.MODE_PRIVATE);

        // TAGS CRASH REPORTS WITH THE STORED DEVICE ID, OR WITH THE CATCH_ID STRING WHEN NO ID IS
        // SAVED.
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(R.string.pref_key_device_id), getString(R.string.catch_id)));
        // THE BALANCE IS STORED AS TEXT AND PARSED HERE. HANDLERESPONSE PARSES IT AGAIN AFTER A
        // SUCCESSFUL RECHARGE.
        currentBalance = AppUtils.parseAmount(prefs.getString(getString(R.string.pref_key_balance), getString(R.string.default_amount)));
    }

    // CREATES, INITIALIZES AND INFLATES THE LAYOUT FOR THIS FRAGMENT
    @Override
    public View onCreateView
    (
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    )
    {
        // INFLATE THE LAYOUT FOR THIS FRAGMENT AND GET A REFERENCE TO THE ROOT VIEW
        View RETURN = inflater.inflate(R.layout.fragment_recharge_hidrosuroeste, container, false);

        // SHOW THE MESSAGE RECEIVED IN THE ARGUMENTS, IF ANY
        if(!message.isEmpty())
        {
            // A NON-EMPTY MESSAGE FROM THE ARGUMENTS IS SHOWN IN A DIALOG WITH ONLY AN OK BUTTON,
            // EACH TIME THE VIEW IS BUILT.
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.maximum_length_changed_title, message)
            .setPositiveButton(R.string.button_ok, null).show();
        }

        TextInputLayout phoneLayout = RETURN.findViewById(R.id.tilPhone);
        phoneInput = RETURN.findViewById(R.id.tidPhone);
        amountLayout = RETURN.findViewById(R.id.tilAmount);
        amountInput = RETURN.findViewById(R.id.tidAmount);
        feeText = RETURN.findViewById(R.id.txtAmountFee);
        infoText = RETURN.findViewById(R.id.txtInfo);
        submitButton = RETURN.findViewById(R.id.btnSubmitPayment);
        clearButton = RETURN.findViewById(R.id.btnRemove);

        // TAPPING THE SHORT-BALANCE HINT CALLS ONTOGGLE(TRUE) ON THE HOST. THE NULL CHECK COVERS
        // TAPS THAT ARRIVE AFTER ONDETACH.
        infoText.setOnClickListener(v -> {
            if (callback != null)
                callback.onToggle(true);
        });

        // ADD VALIDATION LISTENERS TO ALL INPUTS
        //     PHONE NUMBER FIELD
        phoneInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {

            } // End of public void afterTextChanged(Editable s)

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            } // End of public void beforeTextChanged(CharSequence s, int start, int count, int after)

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // THE NUMBER IS TRIMMED, SO SURROUNDING SPACES NEITHER AFFECT VALIDATION NOR REACH
                // THE SERVER. IT IS VALIDATED AGAINST THE PHONE ARGUMENT THROUGH
                // APPUTILS.VALIDATEFIELD.
                values[0] = s.toString().trim();
                validity[0] = AppUtils.validateField(phone, values[0]);
                // ANY EDIT, INCLUDING A SETTEXT IN CODE, SHOWS THE CLEAR BUTTON. THIS IS WHY CODE
                // THAT SETS THE TEXT HIDES THE BUTTON AGAIN AFTERWARDS.
                clearButton.setVisibility(View.VISIBLE);

                // UPDATE THE SUBMIT BUTTON BASED ON THE OVERALL FORM VALIDITY
                updateSubmitState();
            } // End of public void onTextChanged(CharSequence s, int start, int before, int count)
        });

        phoneInput.setOnEditorActionListener((v, actionId, event) ->
        {
            // ON NEXT, FOCUS MOVES TO THE AMOUNT ONLY WHILE IT HAS NO VALUE, AND OTHERWISE THE
            // KEYBOARD CLOSES. RETURNING TRUE CONSUMES EVERY EDITOR ACTION, SO THE DEFAULT
            // HANDLING NEVER RUNS.
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                if (values[1].isEmpty())
                {
                    amountInput.requestFocus();
                }
                else
                {
                    AppUtils.hideKeyboard(activity);
                }
            }
            return true;
        });

        phoneInput.setOnLongClickListener(v -> {

            // A LONG PRESS OFFERS TO CLEAR THE SAVED NUMBER ONLY WHEN VALIDATEFIELD ACCEPTS THE
            // CURRENT NUMBER UNDER THE TEST-MODE KEY. THE PRESS IS CONSUMED EITHER WAY.
            if(AppUtils.validateField(getString(R.string.cfg_key_app_testmode), values[0]))
            {
                showClearConfirm();
            }

            return true;
        });

        // THE END ICON OF THE PHONE FIELD OPENS THE FREQUENT-NUMBERS PICKER.
        phoneLayout.setEndIconOnClickListener(this::openContacts);

        //     ENTERED AMOUNT FIELD
        amountInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {

            } // End of public void afterTextChanged(Editable s)

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            } // End of public void beforeTextChanged(CharSequence s, int start, int count, int after)

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // THIS FILTERS THE AMOUNT ENTERED
                String sanitizedString = s.toString().trim().replace(",", ".");

                // A LONE DECIMAL POINT BECOMES "0."
                if (!sanitizedString.isEmpty() && sanitizedString.startsWith(".") && sanitizedString.length() == 1)
                {
                    // EXAMPLE: TYPING "." OR "," BECOMES "0.". SETTEXT RUNS THIS WATCHER AGAIN
                    // WITH "0.", AND THE CURSOR IS PLACED AFTER BOTH CHARACTERS SO TYPING
                    // CONTINUES AT THE END.
                    sanitizedString = "0.";
                    amountInput.setText(sanitizedString);
                    amountInput.setSelection(2);
                }

                // THE TEXT IS PARSED ONLY WHEN VALIDATEFIELD ACCEPTS IT UNDER THE DEFAULT-AMOUNT
                // KEY. ANY OTHER INPUT COUNTS AS ZERO, WHICH HIDES THE FEE LINE.
                enteredAmount = AppUtils.validateField(getString(R.string.cfg_key_default_amount), sanitizedString)
                        ? Double.parseDouble(sanitizedString) : 0;
                values[1] = AppUtils.formatTwoDecimals(enteredAmount);
                // THIS MUST RUN BEFORE THE VALIDITY TEST BELOW, BECAUSE IT RECOMPUTES THE
                // FEE-INCLUSIVE AMOUNT THAT THE BALANCE CHECK READS.
                updateFee();
                // THE AMOUNT IS VALID WHEN IT LIES BETWEEN THE LOWER BOUND AND THE UPPER BOUND
                // FROM THE ARGUMENTS AND THE TOTAL WITH FEE FITS THE BALANCE. EXAMPLE: BOUNDS 10
                // TO 500, RATE 0.03, BALANCE 100. TYPING 100 GIVES A TOTAL OF 103, SO THE AMOUNT
                // IS INVALID EVEN THOUGH 100 IS IN RANGE.
                validity[1] = enteredAmount >= rangeConfig.getLowerBound() && amount <= currentBalance
                        && enteredAmount <= getArguments().getDouble(getString(R.string.bundle_key_schedule_upper));
                clearButton.setVisibility(View.VISIBLE);

                // FORMAT AMOUNT IN THE HINT OF THE AMOUNT CONTROL TO SHOW SIGN OF VALID INPUT
                if (enteredAmount > 0)
                {
                    // A POSITIVE AMOUNT IS ECHOED IN THE FIELD HINT. ZERO OR UNPARSED INPUT
                    // RESTORES THE PLAIN LABEL.
                    amountLayout.setHint(getString(R.string.charged_amount, AppUtils.formatDecimalFr(enteredAmount, 2, true)));
                }
                else
                {
                    amountLayout.setHint(R.string.transaction_amount);
                }

                // UPDATE THE SUBMIT BUTTON BASED ON THE OVERALL FORM VALIDITY
                updateSubmitState();
            } // End of public void onTextChanged(CharSequence s, int start, int before, int count)
        });

        // RETURNING TRUE MARKS THE LONG PRESS AS HANDLED AND TAKES NO OTHER ACTION.
        amountInput.setOnLongClickListener(v -> {

            return true;
        });

        feeText.setOnClickListener(this::showFeeInfo);
        submitButton.setOnClickListener(this::onSubmitClick);
        // THE CLEAR BUTTON RESETS THE WHOLE FORM, NOT JUST ONE FIELD. A SUCCESSFUL RECHARGE ALSO
        // TRIGGERS IT THROUGH ONSUCCESSDISMISSED.
        clearButton.setOnClickListener(this::resetForm);

        // RESTORE SAVED RECHARGE NUMBER
        phoneInput.setText(prefs.getString(getString(R.string.pref_key_recharge_phone), ""));
        // THE SETTEXT ABOVE RAN THE PHONE WATCHER, SO VALUES[0] NOW HOLDS THE RESTORED NUMBER.
        // FOCUS GOES TO THE PHONE FIELD ONLY WHEN NO NUMBER WAS SAVED.
        if(values[0].isEmpty())
            phoneInput.requestFocus();
        // HIDDEN AFTER THE RESTORE, BECAUSE THE WATCHER HAS JUST MADE IT VISIBLE.
        clearButton.setVisibility(View.GONE);

        // RETURN THE LAYOUT THAT WE INFLATED
        return RETURN;
    }

    // DIALOG BUTTON HANDLERS
    private void onRechargeCancel(DialogInterface dialog, int which)
    {
        // CANCELLING ONLY RE-ARMS SUBMIT. NOTHING IS SAVED OR SENT.
        dialogShowing = false;
    }

    private void onSavePhoneConfirmed(DialogInterface dialog, int which)
    {
        // THE SAVE-PHONE FLAG DEFAULTS TO TRUE, SO THE NUMBER IS REMEMBERED UNLESS THE FLAG IS
        // STORED AS FALSE. IN THAT CASE ANY SAVED NUMBER IS DROPPED. THE RECHARGE IS SENT EITHER
        // WAY.
        if(prefs.getBoolean(getString(R.string.data_key_save_phone), true))
        {
            prefs.edit().putString(getString(R.string.pref_key_recharge_phone), values[0]).apply();
        }
        else
        {
            prefs.edit().remove(getString(R.string.pref_key_recharge_phone)).apply();
        }
        sendRecharge();
    }

    private void onSuccessDismissed(DialogInterface dialog, int which)
    {
        // THIS REUSES THE CLEAR BUTTON HANDLER, SO A SUCCESS LEAVES A RESET FORM WITH THE SAVED
        // NUMBER RELOADED.
        clearButton.performClick();
    }

    private void onErrorDismissed(DialogInterface dialog, int which)
    {
        dialogShowing = false;
    }

    private void onFailureDismissed(DialogInterface dialog, int which)
    {
        dialogShowing = false;
    }

    private void onRetryClick(DialogInterface dialog, int which)
    {
        // RETRY SENDS A NEW REQUEST WITH THE CURRENT FORM VALUES. DIALOGSHOWING STAYS SET
        // MEANWHILE.
        sendRecharge();
    }

    private void onClearConfirmed(DialogInterface dialog, int which)
    {
        // THE PREFERENCE IS REMOVED FIRST, SO A LATER RESET DOES NOT RELOAD THE NUMBER. THE
        // SETTEXT THAT FOLLOWS RUNS THE WATCHER, WHICH REVALIDATES THE NOW EMPTY FIELD.
        prefs.edit().remove(getString(R.string.pref_key_recharge_phone)).apply();
        phoneInput.setText("");

        phoneInput.requestFocus();
        updateSubmitState();
    }

    // CLICK HANDLER METHODS
    private void onSubmitClick(View v)
    {
        // TAPS ARE IGNORED WHILE A CONFIRMATION OR REQUEST IS PENDING, SO REPEATED TAPS OPEN ONLY
        // ONE CONFIRMATION.
        if (!dialogShowing)
        {
            dialogShowing = true;
            // CONFIRMATION DIALOG
            final String CONFIRM_STRING = getString
            (
                R.string.balance_recharge_confirm,
                getString(R.string.transfer_sms_method_name),
                AppUtils.formatPhoneNumber(values[0]),
                AppUtils.formatParsedAmountFr(values[1], 2, true)
            );
            // THE CONFIRMATION SHOWS THE TYPED AMOUNT FROM VALUES[1], BUT SENDRECHARGE POSTS THE
            // FEE-INCLUSIVE TOTAL.
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.confirm_dialog_title, CONFIRM_STRING)

            // ADD 'CANCEL' BUTTON
            .setNegativeButton(R.string.button_cancel, this::onRechargeCancel)

            // ADD CONFIRM BUTTON (WITH DATA SUBMISSION)
            .setPositiveButton(R.string.confirm_caps, this::onSavePhoneConfirmed).show();
        }
    }

    private void showClearConfirm()
    {
        // REACHED ONLY FROM THE LONG PRESS ON THE PHONE FIELD. CANCEL JUST CLOSES THE DIALOG.
        AppUtils.buildConfirmDialog(activity, R.string.confirm_dialog_title, R.string.clear_saved_number_message)

        // ADD 'CANCEL' BUTTON THAT JUST DISMISSES THE DIALOG
        .setNegativeButton(R.string.button_cancel, null)

        // ADD CONFIRM BUTTON THAT CLEARS THE SAVED NUMBER
        .setPositiveButton(R.string.button_clear, this::onClearConfirmed).show();
    }

    private void resetForm(View v)
    {
        // THE ARRAYS ARE CLEARED FIRST. THE SETTEXT CALLS ON BOTH INPUTS THEN RUN THEIR WATCHERS,
        // WHICH REFILL VALUES[0] FROM THE SAVED NUMBER AND RECOMPUTE THE AMOUNT STATE.
        Arrays.fill(values, "");
        Arrays.fill(validity, false);
        phoneInput.setText(prefs.getString(getString(R.string.pref_key_recharge_phone), ""));

        amountInput.setText("");
        feeText.setVisibility(View.GONE);

        infoText.setVisibility(View.GONE);
        updateSubmitState();
        dialogShowing = false;
        // HIDDEN LAST, BECAUSE THE WATCHERS FIRED BY SETTEXT MADE IT VISIBLE AGAIN.
        clearButton.setVisibility(View.GONE);
        if(values[0].isEmpty())
            phoneInput.requestFocus();
    }

    private void openContacts(View v)
    {
        // PICK A NUMBER FROM THE FREQUENT NUMBERS LIST
        Intent intent = new Intent(activity, PdsFrecuentesActivity.class);
        // THE PICKER RECEIVES THE PHONE ARGUMENT AND THE FREQUENTS FLAG. ITS RESULT IS HANDLED IN
        // ONCONTACTRESULT.
        intent.putExtra(getString(R.string.bundle_key_phone), phone);
        intent.putExtra(getString(R.string.bundle_key_from_frequents), fromContacts);
        contactPicker.launch(intent,
        result -> onContactResult((androidx.activity.result.ActivityResult)result));
    }

    // NETWORK RESPONSE LISTENERS
    private void handleResponse(androidx.appcompat.app.AlertDialog dialog, String response)
    {
        Log.d("JSONSTR", response);
        // THE REQUEST HAS FINISHED, SO ONDETACH HAS NOTHING LEFT TO CANCEL.
        request = null;
        // STARTS AT 500, SO ANY REPLY THAT FAILS TO PARSE IS TREATED AS A SERVER ERROR.
        int state = 500;
        String message = "", balance = "0";
        try
        {
            JSONObject reader = new JSONObject(response);

            state = reader.getInt(getString(R.string.return_key_wsc_state));
            message = reader.getString(getString(R.string.key_message));

            // THE BALANCE IS READ ONLY ON STATE 200. IF IT IS MISSING, THE CATCH BELOW DROPS THE
            // STATE TO 500 BUT KEEPS THE SERVER MESSAGE ALREADY READ.
            if (state == 200)
            {
                balance = reader.getString(getString(R.string.return_key_wsc_balance));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            state = 500;
            // THE PARSE ERROR TEXT IS USED ONLY WHEN NO SERVER MESSAGE WAS READ, FOR EXAMPLE WHEN
            // THE REPLY IS NOT JSON OR LACKS THE STATE KEY.
            if (message.isEmpty())
                message = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }

        // THE PROGRESS DIALOG IS CLOSED BEFORE ANY RESULT DIALOG OPENS.
        if(dialog.isShowing())
            dialog.dismiss();

        if (state == 200)
        {
            // CHANGE AND SAVE THE PERSISTENT BALANCE RECORD WITH THE NEW BALANCE
            prefs.edit().putString(getString(R.string.pref_key_balance), balance).apply();
            // THE BALANCE IS READ BACK THROUGH THE SAME PARSE AS IN ONCREATE, SO LATER FEE CHECKS
            // USE THE NEWLY STORED VALUE.
            currentBalance = AppUtils.parseAmount(prefs.getString(getString(R.string.pref_key_balance), getString(R.string.default_amount)));

            // SHOW SUCCESS MESSAGE
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.transfer_sms_success_title, message)

            // ADD 'OK' BUTTON (THIS RESETS THE FORM)
            .setPositiveButton(R.string.button_ok, this::onSuccessDismissed).show();
            // REFRESHES THE HOST BALANCE TITLE AND RE-ARMS SUBMIT WHILE THE SUCCESS DIALOG IS
            // STILL OPEN.
            notifyCallbackSuccess();
        }
        else
        {
            // ANY STATE OTHER THAN 200 SHOWS THE SERVER OR PARSE MESSAGE. DISMISSING IT ONLY
            // RE-ARMS SUBMIT AND LEAVES THE FORM FILLED.
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.confirm_operation_message, message)
            .setPositiveButton(R.string.button_ok, this::onErrorDismissed).show();
        }
    } // End of private void handleResponse(androidx.appcompat.app.AlertDialog dialog, String response)

    // ERROR LISTENER TO TRY AGAIN
    private void onRequestError(androidx.appcompat.app.AlertDialog dialog, com.android.volley.VolleyError error)
    {
        if(dialog.isShowing())
            dialog.dismiss();

        // NETWORK FAILURES OFFER A RETRY, UNLIKE SERVER ERRORS. CANCEL RE-ARMS SUBMIT, WHILE RETRY
        // RESENDS AT ONCE.
        AppUtils.buildConfirmDialogWithMessage(activity, R.string.confirm_operation_message, new NetworkErrorMessage(error).toString())

        // ADD 'CANCEL' BUTTON THAT JUST DISMISSES THE DIALOG
        .setNegativeButton(R.string.button_cancel, this::onFailureDismissed)

        // ADD 'RETRY' BUTTON TO TRY THE OPERATION AGAIN
        .setPositiveButton(R.string.retry_caps, this::onRetryClick).show();
    }

    private void sendRecharge()
    {
        // THE PROGRESS DIALOG CANNOT BE CANCELLED BY THE USER, SO IT STAYS UP UNTIL THE RESPONSE
        // OR ERROR HANDLER DISMISSES IT.
        View dialogLayout = getLayoutInflater().inflate(R.layout.layout_progress_dialog, null);
        // CREATE AND SHOW PROGRESS DIALOG
        final androidx.appcompat.app.AlertDialog PROGRESS = new androidx.appcompat.app.AlertDialog.Builder(activity)
        .setView(dialogLayout).setCancelable(false).show();
        // THE WINDOW BACKGROUND IS MADE TRANSPARENT SO ONLY THE INFLATED LAYOUT SHOWS. THE WINDOW
        // IS CHECKED FOR NULL FIRST.
        if(PROGRESS.getWindow() != null)
        {
            PROGRESS.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        String url = "https://api.example/wspds/recargar";
        // THE HTTPS FLAG DEFAULTS TO TRUE. ONLY AN ACCOUNT STORED AS FALSE HAS ITS URL CONVERTED
        // BY NETWORKERRORMESSAGE.TOHTTP.
        if(!accountPrefs.getBoolean(getString(R.string.account_key_https), true))
        {
            url = NetworkErrorMessage.toHttp(url);
        }

        // CREATE REQUEST (POST)
        request = new com.android.volley.toolbox.StringRequest
        (
            com.android.volley.Request.Method.POST, url,
            response -> handleResponse(PROGRESS, response),
            error -> onRequestError(PROGRESS, error))
        {
            // PASS TO SERVER AS POST PARAMETERS
            @Override
            protected Map getParams()
            {
                // READ WHEN VOLLEY BUILDS THE REQUEST BODY. THE AMOUNT SENT IS THE FEE-INCLUSIVE
                // TOTAL, NOT THE TYPED AMOUNT. BOTH THE PHONE ARGUMENT AND THE TYPED NUMBER ARE
                // INCLUDED.
                Map RETURN = new HashMap();
                // POST DATA
                RETURN.put(getString(R.string.cfg_key_app_identifier), AppUtils.getAppIdentifier());
                RETURN.put(getString(R.string.cfg_key_api_key), AppUtils.getKeyString());
                RETURN.put(getString(R.string.post_param_request_package_name), activity.getPackageName());
                // THE ACCOUNT VALUE IS STORED UNDER THE SAME KEY AS ITS POST PARAMETER NAME.
                // MISSING PREFERENCES ARE SENT AS EMPTY STRINGS.
                RETURN.put(getString(R.string.post_param_request_account), prefs.getString(getString(R.string.post_param_request_account), ""));
                RETURN.put(getString(R.string.post_param_request_user), prefs.getString(getString(R.string.pref_key_bnc_web_user), ""));
                RETURN.put(getString(R.string.post_param_request_password), prefs.getString(getString(R.string.pref_key_bnc_web_password), ""));
                RETURN.put(getString(R.string.pref_key_device_id), prefs.getString(getString(R.string.pref_key_device_id), ""));
                RETURN.put(getString(R.string.bundle_key_phone), phone);
                RETURN.put(getString(R.string.bundle_key_input_field), values[0]);
                RETURN.put(getString(R.string.post_param_amount), Double.toString(amount));
                // THE DEVICE MAKER, BRAND AND MODEL ARE UPPERCASED WITH THE DEFAULT LOCALE. THE
                // ANDROID RELEASE IS SENT AS IS.
                RETURN.put(getString(R.string.device_make), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                RETURN.put(getString(R.string.device_brand), Build.BRAND.toUpperCase(Locale.getDefault()));
                RETURN.put(getString(R.string.device_model), Build.MODEL.toUpperCase(Locale.getDefault()));
                RETURN.put(getString(R.string.device_android), Build.VERSION.RELEASE);

                return RETURN;
            } // END OF @Override protected Map getParams()
        };

        // SET THE TIMEOUT; A PAYMENT IS NEVER RESENT
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy
        (
            60000, 0, 1.0F
        ));

        // SET UP REQUEST QUEUE (WITH DISK CACHE)
        if (requestQueue == null)
        {
            // THE DISK CACHE HOLDS 1048576 BYTES (1 MIB) IN THE APP CACHE DIRECTORY, AND THE
            // NETWORK USES THE HTTPURLCONNECTION-BASED HURLSTACK. BOTH ARE BUILT ONLY ON THE FIRST
            // SEND AFTER CREATION OR DETACH. THE REQUEST ABOVE TIMES OUT AFTER 60000 MS WITH ZERO
            // RETRIES.
            com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(activity.getCacheDir(), 1048576);
            com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());

            // CREATE THE REQUEST QUEUE
            requestQueue = new com.android.volley.RequestQueue(cache, network);

            // START THE QUEUE
            requestQueue.start();
        }

        // ADD REQUEST TO QUEUE
        requestQueue.add(request);
    } // End of private void sendRecharge()

    // CALCULATES REQUIRED AMOUNT TO COVER FEE
    private void updateFee()
    {
        // THE TOTAL IS THE TYPED AMOUNT TIMES ONE PLUS THE RATE. EXAMPLE: RATE 0.03 AND AN ENTRY
        // OF 100 GIVE 1.03 × 100 = 103 BEFORE ROUNDUPDECIMALS TO TWO PLACES.
        amount = rangeConfig.getRate() + 1;
        amount = AppUtils.roundUpDecimals(amount * enteredAmount, 2);
        // THE SHORT-BALANCE HINT STARTS HIDDEN AND IS SHOWN BELOW ONLY WHEN THE TOTAL EXCEEDS THE
        // BALANCE.
        infoText.setVisibility(View.GONE);

        // THREE CASES. AT OR ABOVE THE MINIMUM, THE LINE SHOWS THE TOTAL OR THE SHORTFALL. A
        // POSITIVE AMOUNT BELOW THE MINIMUM SHOWS THE LOWER BOUND. ZERO HIDES THE LINE.
        if (enteredAmount >= rangeConfig.getLowerBound())
        {
            // WHEN THE TOTAL EXCEEDS THE BALANCE, THE SHORTFALL IS ROUNDED UP TO A WHOLE NUMBER.
            // THE STORED MINIMUM DIFFERENCE, DEFAULT 10, IS SHOWN INSTEAD WHEN THE SHORTFALL IS
            // SMALLER. EXAMPLE: A TOTAL OF 103 WITH BALANCE 100 SHOWS 10, WHILE BALANCE 50 SHOWS
            // CEIL(53) = 53.
            if (amount <= currentBalance)
            {
                feeText.setText(androidx.core.text.HtmlCompat.fromHtml(
                getString(R.string.total_charged, AppUtils.formatDecimalFr(amount, 2, true)),
                Html.FROM_HTML_MODE_LEGACY));
            }
            else
            {
                // SUGGEST AT LEAST THE CONFIGURED MINIMUM RECHARGE
                final String DIFFERENCE = (amount - currentBalance) < prefs.getInt(getString(R.string.min_recharge_difference), 10)
                ? AppUtils.formatDecimalFr(prefs.getInt(getString(R.string.min_recharge_difference), 10), 2, true)
                : AppUtils.formatDecimalFr(Math.ceil(amount - currentBalance), 2, true);
                feeText.setText(androidx.core.text.HtmlCompat.fromHtml(
                getString(R.string.amount_to_inform, DIFFERENCE),
                Html.FROM_HTML_MODE_LEGACY));

                infoText.setVisibility(View.VISIBLE);
            }
            feeText.setVisibility(View.VISIBLE);
        }
        else if (enteredAmount > 0)
        {
            feeText.setText(androidx.core.text.HtmlCompat.fromHtml(
            getString(R.string.minimum_amount_is, AppUtils.formatDecimalFr(rangeConfig.getLowerBound(), 2, true)),
            Html.FROM_HTML_MODE_LEGACY));
            feeText.setVisibility(View.VISIBLE);
        }
        else
            feeText.setVisibility(View.GONE);
    }

    private void showFeeInfo(View v)
    {
        // THE BREAKDOWN OPENS ONLY FOR A VALID AMOUNT. OTHER TAPS DO NOTHING.
        if(validity[1])
        {
            // THE FEE IS THE TOTAL MINUS THE TYPED AMOUNT, AND THE RATE IS SHOWN TIMES 100 AS A
            // PERCENT. EXAMPLE: RATE 0.03, ENTRY 100 AND TOTAL 103 SHOW 3 PERCENT AND A FEE OF 3.
            final String INFO = getString
            (
                R.string.fee_detail,
                AppUtils.formatDecimalFr(enteredAmount, 2, true),
                AppUtils.formatDecimalFr(rangeConfig.getRate() * 100, 2, true),
                AppUtils.formatDecimalFr(amount - enteredAmount, 2, true),
                AppUtils.formatDecimalFr(amount, 2, true)
            );

            AppUtils.buildConfirmDialogWithMessage(activity, R.string.tx_cost_info_title, INFO).setPositiveButton(R.string.button_ok, null).show();
        }
    } // End of private void showFeeInfo()

    // NOTIFIES THE CALLBACK
    private void notifyCallbackSuccess()
    {
        // CALLBACK IS NULL AFTER ONDETACH, SO THE REFRESH IS SKIPPED THEN.
        if (callback != null)
        {
            callback.refreshBalanceTitle();
        }
        // ACTION HAS BEEN CONFIRMED, ALLOW ANOTHER ONE TO BE ISSUED
        dialogShowing = false;
    }

    private void updateSubmitState()
    {
        // BOTH FIELDS MUST BE VALID. THIS RUNS AFTER EVERY WATCHER UPDATE AND ON RESET.
        final boolean VALID = validity[0] && validity[1];
        submitButton.setEnabled(VALID);
    }

    private void onContactResult(androidx.activity.result.ActivityResult result)
    {
        // A CANCELLED RESULT OR ONE WITHOUT DATA LEAVES THE FORM UNCHANGED.
        if (result.getResultCode() == Activity.RESULT_OK)
        {
            if (result.getData() != null)
            {
                // SETTING THE TEXT RUNS THE PHONE WATCHER, WHICH REVALIDATES THE PICKED NUMBER AND
                // UPDATES SUBMIT.
                phoneInput.setText(result.getData().getStringExtra(getString(R.string.bundle_key_input_field)));

                //  USER CHANGED THE PHONE NUMBER, RESET THE 'AMOUNT' ENTRY CUE
                if(values[1].equals(getString(R.string.default_amount_string)))
                {
                    values[1] = "";
                }
                // FOCUS MOVES TO THE AMOUNT ONLY WHEN IT IS UNSET. THIS INCLUDES AN AMOUNT THAT
                // MATCHED THE DEFAULT AMOUNT STRING AND WAS JUST CLEARED.
                if(values[1].isEmpty())
                    amountInput.requestFocus();
            }
        }
    }

} // End of public class
