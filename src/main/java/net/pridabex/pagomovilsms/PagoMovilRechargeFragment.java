/*
 * Collects a target phone number and an amount, checks both, works out a total that includes the
 * fee, compares it with the stored balance, and posts a recharge to a server. The text watchers
 * fill inputs and inputValid, and those two arrays enable the submit button. Submitting opens a
 * confirmation dialog; confirming saves or removes the default target and then calls sendRecharge.
 * The response or error handler closes the progress dialog and shows a result dialog. The
 * dialogShowing flag blocks a second confirmation until one of those paths clears it.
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
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers sendRecharge, which inflates the process dialog layout with a null
 * parent because the view is handed straight to a dialog.
 */
@SuppressLint("InflateParams")
public class PagoMovilRechargeFragment extends Fragment {
	/**
	 * Created when the fragment is constructed; onPickerIconClick launches the contacts screen
	 * through it, with onPickerResult as the callback.
	 */
	protected final ActivityLauncher resultLauncher = ActivityLauncher.register(this);
	/**
	 * Index 0 holds the trimmed phone text and index 1 the amount string from formatTwoDecimals;
	 * onCreate and resetForm both start them as empty strings.
	 */
	private final String[] inputs = new String[2];
	/**
	 * Uses the same indexing as inputs; the submit button is enabled only when both entries are
	 * true.
	 */
	private final boolean[] inputValid = new boolean[2];
	private String recipientId, infoMessage;
	private AmountRange limits;
	/**
	 * enteredAmount is the parsed amount, or 0 when the text fails validation. totalAmount is set
	 * in updateFee and includes the fee. balance is parsed from the stored account balance.
	 */
	private double balance, enteredAmount = 0d, totalAmount;
	/**
	 * dialogShowing is set when the confirmation opens. It is cleared by cancel, by the failure
	 * dialog, by the error dialog's cancel, by finishRequest and by resetForm. frequent is only
	 * passed on to the contacts screen.
	 */
	private boolean dialogShowing = false, frequent;
	private PagoCallback callbacks;
	private SharedPreferences prefs, configPrefs;
	/**
	 * Kept so onDetach can cancel a request still in flight; handleResponse clears it.
	 */
	private StringRequest pendingRequest = null;
	private TextInputLayout amountLayout;
	private TextInputEditText phoneInput, amountInput;
	private Button submitButton;
	private FragmentActivity hostActivity;
	private TextView feeText, warningText;
	private ShapeableImageView clearButton;
	
	/**
	 * Returning true consumes the long press, so the field starts no selection or context menu.
	 */
	private static boolean onAmountLongClick(View view) {
		return true;
	}
	
	/**
	 * Runs only after a 200 response. It asks the host to refresh its balance title if the host is
	 * still attached, then allows the confirmation dialog again.
	 */
	private void finishRequest() {
		if (callbacks != null) {
			callbacks.refreshBalanceTitle();
		}
		dialogShowing = false;
	}
	
	/**
	 * Each call builds a new single-use RequestQueue with its own 1 MB disk cache and posts the
	 * form as request parameters. A non-cancelable progress dialog stays open until the response
	 * or error handler closes it. A retry from the error dialog calls this method again, which
	 * creates another queue.
	 */
	private void sendRecharge() {
		RequestQueue queue;
		BasicNetwork network;
		DiskBasedCache cache;
		String url;
		final View dialogContainer;
		final AlertDialog processDialog;
		dialogContainer = getLayoutInflater().inflate(R.layout.process_dialog, null);
		processDialog = new AlertDialog.Builder(hostActivity).setView(dialogContainer).setCancelable(false).show();
		if (processDialog.getWindow() != null) {
			// The transparent window background leaves only the inflated layout visible.
			processDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		cache = new DiskBasedCache(hostActivity.getCacheDir(), 1024 * 1024); // 1MB cap
		network = new BasicNetwork(new HurlStack());
		queue = new RequestQueue(cache, network);
		// The https_on setting, true by default, selects the HTTPS address; otherwise
		// NetworkErrorMessage.toHttp converts the same address.
		url = configPrefs.getBoolean(getString(R.string.key_https_on), true)? "https://payments.example/wspds/recargar" : NetworkErrorMessage.toHttp("https://payments.example/wspds/recargar");
		pendingRequest = new StringRequest(
				Request.Method.POST,
				url,
				(r) -> handleResponse(processDialog, r),
				(e) -> showRequestError(processDialog, e)) {
				@Override
				protected Map getParams() {
					Map<String, String> params = new HashMap<>();
					params.put(getString(R.string.server_key), AppUtils.getAppIdentifier());
					params.put(getString(R.string.server_token), AppUtils.getKeyString());
					params.put(getString(R.string.server_package), hostActivity.getPackageName());
					params.put(getString(R.string.server_name), prefs.getString(getString(R.string.server_name), ""));
					params.put(getString(R.string.server_country), prefs.getString(getString(R.string.bank_country), ""));
					params.put(getString(R.string.server_bank), prefs.getString(getString(R.string.bank_name), ""));
					params.put(getString(R.string.server_phone), prefs.getString(getString(R.string.server_phone), ""));
					// send the recharge inputs
					params.put(getString(R.string.server_id), recipientId);
					params.put(getString(R.string.server_target), inputs[0]);
					// The fee-inclusive total is sent, not the typed amount. For example, 100 at a
					// rate of 0.03 sends "103.0".
					params.put(getString(R.string.server_amount), Double.toString(totalAmount));
					// send device info
					params.put(getString(R.string.server_manufacturer), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
					params.put(getString(R.string.server_brand), Build.BRAND.toUpperCase(Locale.getDefault()));
					params.put(getString(R.string.server_model), Build.MODEL.toUpperCase(Locale.getDefault()));
					params.put(getString(R.string.server_release), Build.VERSION.RELEASE);
					return params;
				}
			};
		// The timeout is 60 seconds with zero retries, so Volley never resends the POST on its
		// own; a resend happens only through the retry button in the error dialog.
		pendingRequest.setRetryPolicy(new DefaultRetryPolicy(
				(int)TimeUnit.SECONDS.toMillis(60),
				0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.start();
		// The queue serves this one request, so the finished listener stops its dispatcher threads
		// once the request completes or is cancelled.
		queue.addRequestFinishedListener(q -> queue.stop());
		queue.add(pendingRequest);
	}
	
	private void updateSubmitEnabled() {
		submitButton.setEnabled(inputValid[0] && inputValid[1]);
	}
	
	/**
	 * Runs when the fee text is tapped, and only while the amount is valid. The fee is total minus
	 * entered amount, and the rate is shown times 100; a rate of 0.03 gives 3.
	 */
	private void showSummary(View view) {
		String amountStr, feeStr, rateStr, summaryStr, totalStr;
		if (inputValid[1]) {
			amountStr = AppUtils.formatDecimalFr(enteredAmount, 2, true);
			totalStr = AppUtils.formatDecimalFr(totalAmount, 2, true);
			rateStr = AppUtils.formatDecimalFr(limits.getRate() * 100d, 2, true);
			feeStr = AppUtils.formatDecimalFr(totalAmount - enteredAmount, 2, true);
			summaryStr = getString(R.string.dialog_amount_summary, amountStr, rateStr, feeStr, totalStr);
			AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.summary_title, summaryStr)
				.setPositiveButton(R.string.dialog_ok, null)
				.show();
		}
	}
	
	private void onCancelDialog(DialogInterface dialog, int which) {
		dialogShowing = false;
	}
	
	/**
	 * When auto-save is on (the default), the phone number is stored as the default target;
	 * otherwise any saved one is removed. The request is sent in both cases.
	 */
	private void onSaveConfirmed(DialogInterface dialog, int which) {
		if (prefs.getBoolean(getString(R.string.key_auto_save), true)) {
			prefs.edit().putString(getString(R.string.default_target), inputs[0]).apply();
		}
		else {
			prefs.edit().remove(getString(R.string.default_target)).apply();
		}
		sendRecharge();
	}
	
	private void onSubmitClick(View view) {
		String confirmMsg;
		// This guard stops a second dialog from stacking when the button is tapped again before
		// the first dialog is answered.
		if (!dialogShowing) {
			dialogShowing = true;
			// The amount shown comes from inputs[1], the typed amount, not the fee-inclusive
			// total.
			confirmMsg = getString(R.string.message_info, getString(R.string.provider_name), AppUtils.formatPhoneNumber(inputs[0]),
				AppUtils.formatParsedAmountFr(inputs[1], 2, true));
			AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.title_confirm, confirmMsg)
				.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> onCancelDialog(dialog, which))
				.setPositiveButton(R.string.dialog_confirm, (dialog, which) -> onSaveConfirmed(dialog, which))
				.show();
		}
	}
	
	// perform click callback to clear inputted data
	private void triggerClear(DialogInterface dialog, int which) {
		// Reuses the clear button's handler, resetForm, to empty the form after a success.
		clearButton.performClick();
	}
	
	private void onDismissSuccess(DialogInterface dialog, int which) {
		dialogShowing = false;
	}
	
	// get server response and check if it is valid and parse response words
	private void handleResponse(final AlertDialog processDialog, String response) {
		JSONObject json;
		// code starts at 500, so a body that is not JSON or has no code field takes the failure
		// branch. responseStr stays empty if parsing stops before it is read.
		String responseStr = "", resultStr = "0";
		Log.d("JSONSTR", response);
		int code = 500;
		// Cleared first so that onDetach no longer cancels a request that has already finished.
		pendingRequest = null;
		// try to parse the JSON response data
		try {
			json = new JSONObject(response);
			code = json.getInt(getString(R.string.server_code));
			responseStr = json.getString(getString(R.string.response_words));
			if (code == 200) {
				resultStr = json.getString(getString(R.string.updated_balance));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// dismiss the process dialog
		if (processDialog.isShowing()) {
			processDialog.dismiss();
		}
		if (code == 200) {
			// The server's balance string is stored and then read back and parsed. That puts the
			// persisted value into balance, and later updateFee checks compare against it.
			prefs.edit().putString(getString(R.string.account_balance), resultStr).apply();
			balance = AppUtils.parseAmount(prefs.getString(getString(R.string.account_balance), getString(R.string.zero_balance)));
			AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.result_title, responseStr)
				.setPositiveButton(R.string.dialog_ok, (dialog, which) -> triggerClear(dialog, which)) // show the result message
				.show();
			finishRequest();
		}
		else {
			// On failure dialogShowing stays set until this dialog's button clears it, so the form
			// cannot be resubmitted behind it.
			AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.title_failed, responseStr)
				.setPositiveButton(R.string.dialog_ok, (dialog, which) -> onDismissSuccess(dialog, which))
				.show();
		}
	}
	
	private void onDismissError(DialogInterface dialog, int which) {
		dialogShowing = false;
	}
	
	private void retryRequest(DialogInterface dialog, int which) {
		sendRecharge();
	}
	
	/**
	 * Receives Volley errors, including timeouts. Retry calls sendRecharge again while
	 * dialogShowing stays true; cancel clears the flag.
	 */
	private void showRequestError(final AlertDialog processDialog, VolleyError error) {
		// dismiss the process dialog
		if (processDialog.isShowing()) {
			processDialog.dismiss();
		}
		AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.title_failed, new NetworkErrorMessage(error).toString())
			.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> onDismissError(dialog, which))
			.setPositiveButton(R.string.dialog_retry, (dialog, which) -> retryRequest(dialog, which)) // retry option
			.show();
		
	}
	
	private void clearSavedPhone(DialogInterface dialog, int which) {
		prefs.edit().remove(getString(R.string.default_target)).apply();
		// setText runs the phone watcher, which recomputes inputs[0] and its validity before
		// updateSubmitEnabled reads them.
		phoneInput.setText("");
		phoneInput.requestFocus();
		updateSubmitEnabled();
	}
	
	private void showClearSavedPrompt() {
		AppUtils.buildConfirmDialog(hostActivity, R.string.title_confirm, R.string.clear_saved_desc)
			.setNegativeButton(R.string.dialog_cancel, null) // null callback just lets the dialog be destroyed
			.setPositiveButton(R.string.dialog_save, (dialog, which) -> clearSavedPhone(dialog, which))
			.show();
	}
	
	private void openPicker(View view) {
		if (callbacks != null) {
			callbacks.onToggle(true);
		}
	}
	
	private boolean onPhoneLongClick(View view) {
		String validator;
		validator = getString(R.string.typing_validate);
		// The prompt to clear the saved number appears only when the current phone text matches
		// the typing_validate pattern; the long click is consumed either way.
		if (AppUtils.validateField(validator, inputs[0])) {
			// show dialog prompt
			showClearSavedPrompt();
		}
		return true;
	}
	
	private void onPickerResult(ActivityResult result) {
		if (result.getResultCode() == Activity.RESULT_OK) {
			if (result.getData() != null) {
				// setText runs the phone watcher. A placeholder value in inputs[1] is treated as
				// empty, so focus moves to the amount field when no amount has been entered.
				phoneInput.setText(result.getData().getStringExtra(getString(R.string.server_target)));
				if (inputs[1].equals(getString(R.string.placeholder_text))) {
					inputs[1] = "";
				}
				if (inputs[1].isEmpty()) {
					amountInput.requestFocus();
				}
			}
		}
	}
	
	private void onPickerIconClick(View view) {
		Intent contacts;
		// The recipient id and the frequent flag go to the contacts screen, and its result returns
		// through onPickerResult.
		contacts = new Intent(hostActivity, PdsFrecuentesActivity.class);
		contacts.putExtra(getString(R.string.server_id), recipientId);
		contacts.putExtra(getString(R.string.extra_has_amount), frequent);
		resultLauncher.launch(contacts, (result) -> onPickerResult(result));
	}
	
	private void updateFee() {
		// The total is the amount times (1 + rate), rounded up to two decimals; 100 at a rate of
		// 0.035 gives 103.5.
		totalAmount = AppUtils.roundUpDecimals(enteredAmount * (limits.getRate() + 1d), 2);
		// Hidden first so that only the over-balance branch makes it visible.
		warningText.setVisibility(View.GONE);
		if (enteredAmount >= limits.getLowerBound()) {
			// When the total fits within the balance, the total is shown. Otherwise the text shows
			// how much to add: the surcharge default (10 unless set) when the shortfall is below
			// it, else the shortfall rounded up to a whole unit. With a total of 103.5 and a
			// balance of 90, the shortfall is 13.5, so 14 is shown; a shortfall of 5 shows 10.
			if (totalAmount <= balance) {
				feeText.setText(HtmlCompat.fromHtml(getString(R.string.insufficient_balance, AppUtils.formatDecimalFr(totalAmount, 2, true)),
					HtmlCompat.FROM_HTML_MODE_LEGACY));
			}
			else {
				feeText.setText(HtmlCompat.fromHtml(getString(R.string.increase_balance,
					(totalAmount - balance < prefs.getInt(getString(R.string.key_surcharge_default), 10))?
						AppUtils.formatDecimalFr(prefs.getInt(getString(R.string.key_surcharge_default), 10), 2, true) :
						AppUtils.formatDecimalFr(Math.ceil(totalAmount - balance), 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
				warningText.setVisibility(View.VISIBLE);
			}
			feeText.setVisibility(View.VISIBLE);
		}
		else if (enteredAmount > 0d) {
			feeText.setText(HtmlCompat.fromHtml(getString(R.string.fee_below_minimum,
				AppUtils.formatDecimalFr(limits.getLowerBound(), 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
			feeText.setVisibility(View.VISIBLE);
		}
		else {
			feeText.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cancelling stops Volley from delivering callbacks to the detached fragment. Dropping the
		// host reference is why finishRequest and openPicker check callbacks for null.
		if (pendingRequest != null) pendingRequest.cancel();
		callbacks = null;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement PagoCallback, or attaching throws.
		if (context instanceof PagoCallback) {
			callbacks = (PagoCallback)context;
		}
		else {
			throw new RuntimeException(getString(R.string.exception_attach, context.toString()));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args;
		super.onCreate(savedInstanceState);
		hostActivity = getActivity();
		setHasOptionsMenu(true);
		
		// Both fields start empty and invalid.
		Arrays.fill(inputs, "");
		Arrays.fill(inputValid, false);
		
		args = getArguments();
		// The arguments supply recipientId, which is both sent to the server and used as the phone
		// validation pattern, the info message shown when the view is created, and the four
		// numbers that build the amount limits.
		if (args != null) {
			recipientId = args.getString(getString(R.string.server_id));
			frequent = args.getBoolean(getString(R.string.extra_has_amount));
			infoMessage = args.getString(getString(R.string.response_words));
			limits = new AmountRange(
				args.getDouble(getString(R.string.key_amount_low)),
				args.getDouble(getString(R.string.key_amount_middle)),
				args.getDouble(getString(R.string.key_amount_high)),
				args.getDouble(getString(R.string.key_amount_range)));
		}
		
		prefs = hostActivity.getSharedPreferences(getString(R.string.prefs_app_general), android.content.Context.MODE_PRIVATE);
		configPrefs = hostActivity.getSharedPreferences(getString(R.string.prefs_web_actions), android.content.Context.MODE_PRIVATE);
		// The Crashlytics user id is the stored phone number, falling back to the
		// country_ve_alpha2 string.
		FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(R.string.server_phone),
			getString(R.string.country_ve_alpha2)));
		balance = AppUtils.parseAmount(prefs.getString(getString(R.string.account_balance), getString(R.string.zero_balance)));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView;
		String charSequence;
		TextInputLayout phoneLayout;
		rootView = inflater.inflate(R.layout.fragment_pagomovil_recharge, container, false);
		if (!infoMessage.isEmpty()) {
			AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.class_error, infoMessage)
				.setPositiveButton(R.string.dialog_ok, null)
				.show();
		}
		phoneLayout = rootView.findViewById(R.id.phoneLayout);
		phoneInput = rootView.findViewById(R.id.phone_number);
		amountLayout = rootView.findViewById(R.id.amountLayout);
		amountInput = rootView.findViewById(R.id.amount_number);
		feeText = rootView.findViewById(R.id.fee_view);
		warningText = rootView.findViewById(R.id.warning_view);
		submitButton = rootView.findViewById(R.id.sendRecharge);
		clearButton = rootView.findViewById(R.id.backspace_button);
		// Tapping the over-balance warning calls the host's onToggle(true).
		warningText.setOnClickListener((v) -> openPicker(v));
		// wire text changed listeners
		phoneInput.addTextChangedListener(new TextWatcher() {
			@Override // android.text.TextWatcher
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override // android.text.TextWatcher
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				inputs[0] = s.toString().trim();
				// recipientId is the pattern the phone number is validated against.
				inputValid[0] = AppUtils.validateField(recipientId, inputs[0]);
				// Any edit shows the clear button; onCreateView hides it again after its initial
				// setText.
				clearButton.setVisibility(View.VISIBLE);
				updateSubmitEnabled();
			}
			
			@Override // android.text.TextWatcher
			public void afterTextChanged(Editable editable) {
				
			}
		});
		// wire phone field action handler
		phoneInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
		// wire phone field long click to offer clearing the saved number
		phoneInput.setOnLongClickListener((v) -> onPhoneLongClick(v));
		// wire phone field end icon
		phoneLayout.setEndIconOnClickListener((v) -> onPickerIconClick(v));
		// wire amount field change handling logic
		amountInput.addTextChangedListener(new TextWatcher() {
			@Override // android.text.TextWatcher
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override // android.text.TextWatcher
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String srcStr, validator;
				// Commas become dots so either decimal separator parses.
				srcStr = s.toString().trim().replace(",", ".");
				if (!srcStr.isEmpty() && srcStr.startsWith(".") && srcStr.length() == 1) {
					// A lone "." is rewritten to "0." with the cursor after it. This setText
					// re-enters the watcher with "0.", and the outer call then continues with the
					// same string.
					amountInput.setText("0.");
					amountInput.setSelection(2);
					srcStr = "0.";
				}
				validator = getString(R.string.digit_dots);
				// Text failing the digit_dots pattern counts as 0, which keeps the amount invalid;
				// "12,5" becomes "12.5" and parses to 12.5.
				enteredAmount = AppUtils.validateField(validator, srcStr)? Double.parseDouble(srcStr) : 0d;
				inputs[1] = AppUtils.formatTwoDecimals(enteredAmount);
				updateFee();
				// updateFee must run first, because this check reads the totalAmount it computes.
				// The amount is valid only when it is at least the lower bound and the total fits
				// the balance.
				inputValid[1] = enteredAmount >= limits.getLowerBound() && totalAmount <= balance;
				// show backspace button
				clearButton.setVisibility(View.VISIBLE);
				if (enteredAmount > 0d) {
					amountLayout.setHint(getString(R.string.hint_amount, AppUtils.formatDecimalFr(enteredAmount, 2, true)));
				}
				else {
					amountLayout.setHint(R.string.amount_hint);
				}
				updateSubmitEnabled();
			}
			
			@Override // android.text.TextWatcher
			public void afterTextChanged(Editable editable) {
				
			}
		});
		// consume long clicks on the amount field
		amountInput.setOnLongClickListener((v) -> onAmountLongClick(v));
		// set click listener to show breakdown of the funds chosen
		feeText.setOnClickListener((v) -> showSummary(v));
		// set a click listener on the button for input submission
		submitButton.setOnClickListener((v) -> onSubmitClick(v));
		// wire form reset button
		clearButton.setOnClickListener((v) -> resetForm(v));
		charSequence = prefs.getString(getString(R.string.default_target), "");
		// Prefills the saved default target. This setText fires the phone watcher, which shows the
		// clear button, so the button is hidden again below.
		phoneInput.setText(charSequence);
		// setup focus for UX
		if (inputs[0].isEmpty()) {
			phoneInput.requestFocus();
		}
		clearButton.setVisibility(View.GONE);
		return rootView;
	}
	
	private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// On Next, focus moves to the amount field if it is empty; otherwise the keyboard is
		// hidden. Returning true consumes every editor action, not only Next.
		if (actionId == EditorInfo.IME_ACTION_NEXT) {
			if (inputs[1].isEmpty()) {
				amountInput.requestFocus();
			}
			else {
				AppUtils.hideKeyboard(hostActivity);
			}
		}
		return true;
	}
	
	private void resetForm(View view) {
		// These fills are overwritten at once: the two setText calls below re-run both watchers,
		// which set inputs and inputValid again and show the clear button, so the button is hidden
		// last.
		Arrays.fill(inputs, "");
		Arrays.fill(inputValid, false);
		// The phone field is restored to the saved default target rather than blanked.
		phoneInput.setText(prefs.getString(getString(R.string.default_target), ""));
		amountInput.setText("");
		feeText.setVisibility(View.GONE);
		warningText.setVisibility(View.GONE);
		updateSubmitEnabled();
		dialogShowing = false;
		clearButton.setVisibility(View.GONE);
		// inputs[0] now holds the restored number, so focus moves to the phone field only when
		// none was saved.
		if (inputs[0].isEmpty()) {
			phoneInput.requestFocus();
		}
	}
}
