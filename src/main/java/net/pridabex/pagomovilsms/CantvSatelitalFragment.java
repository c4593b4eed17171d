/*
 * Runs a top-up form for a phone: both fields are re-validated on every keystroke, and the amount
 * is grossed up by the rate from the fragment arguments into a total. The submit button is enabled
 * only while the phone is valid, the amount is within range and the total fits the balance cached
 * in shared preferences. Submitting opens a confirmation dialog, then posts the total through a
 * Volley request. A 200 response stores the new balance and lets the form be reset; anything else
 * shows an error dialog. onCreate must run before onCreateView, because the text watchers read the
 * limits, preferences and balance that it loads.
 */
package net.pridabex.pagomovilsms;

import app.host.PagoCallback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vista para la recarga de saldo a un PDS, con el cálculo de la comisión
 */
@SuppressLint("InflateParams")
public class CantvSatelitalFragment extends Fragment {
	/**
	 * launcher para iniciar la actividad
	 */
	protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);
	/**
	 * Index 0 holds the trimmed phone text and index 1 the amount as formatted by
	 * AppUtils.formatTwoDecimals; both start as empty strings in onCreate and go back to empty in
	 * onClearClicked.
	 */
	private final String[] fieldValues = new String[2];
	/**
	 * Validity flags at the same indices as fieldValues; updateSubmitButton enables submit only
	 * when both are true.
	 */
	private final boolean[] fieldValid = new boolean[2];
	/**
	 * Set when the confirmation dialog opens and cleared on cancel, on acknowledging an error, on
	 * success and on clear, so repeated taps on submit cannot stack dialogs or send the request
	 * twice.
	 */
	private boolean dialogShowing = false;
	private boolean frequent;
	/**
	 * Amount typed by the user, or 0 when the text does not pass validation.
	 */
	private double amount = 0.0d;
	/**
	 * Amount plus the rate, computed by updateAmountFeedback; this, not amount, is what the
	 * request sends as the payment amount.
	 */
	private double total;
	/**
	 * Balance parsed from the APP_SALDO preference, loaded in onCreate and re-read after a
	 * successful recharge.
	 */
	private double savedTotal;
	private String initialError;
	private FragmentActivity hostActivity;
	private AmountRange limits;
	/**
	 * Read from the same argument as the AmountRange upper bound and compared directly with amount
	 * in the amount watcher.
	 */
	private double upperLimit;
	private TextInputEditText phoneInput;
	private TextInputLayout amountLayout;
	private TextInputEditText amountInput;
	private String pdsCode;
	private Button submitButton;
	private ShapeableImageView clearButton;
	private TextView amountFeedback;
	private TextView warningText;
	/**
	 * Kept so onDetach can cancel a request in flight; handleResponse sets it back to null.
	 */
	private StringRequest request = null;
	private PagoCallback listener;

	/**
	 * Returning true consumes the long press on the amount field, so the view's own long-click
	 * handling does not run.
	 */
	private static boolean consumeLongClick(final View v) {
		return true;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Once the listener is null, later completions skip host notification, and cancelling the
		// request keeps Volley from delivering a response to a detached fragment.
		listener = null;
		if (request != null) request.cancel();
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// The host activity must implement PagoCallback; any other host makes attachment fail with
		// a RuntimeException.
		if (context instanceof PagoCallback) {
			listener = (PagoCallback) context;
		} else {
			throw new RuntimeException(getString(R.string.NOT_IMPLEMENT, context.toString()));
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = getActivity();
		setHasOptionsMenu(true);
		// Empty strings rather than nulls, so the isEmpty checks in focus handling and
		// onEditorAction work before any watcher has run.
		Arrays.fill(fieldValues, "");
		Arrays.fill(fieldValid, false);
		// limits, pdsCode and initialError are assigned only here, and the amount watcher and
		// onCreateView use them, so arguments are a precondition for showing the form.
		if (getArguments() != null) {
			pdsCode = getArguments().getString(getString(R.string.EXTRA_PDS_CODE));
			frequent = getArguments().getBoolean(getString(R.string.EXTRA_PDS_FREQUENT));
			initialError = getArguments().getString(getString(R.string.EXTRA_PAYMENT_MESSAGE));
			upperLimit = getArguments().getDouble(getString(R.string.EXTRA_PDS_UPPER_LIMIT));
			limits = new AmountRange(
					getArguments().getDouble(getString(R.string.EXTRA_PDS_LOWER_LIMIT)),
					getArguments().getDouble(getString(R.string.EXTRA_PDS_UPPER_LIMIT)),
					getArguments().getDouble(getString(R.string.EXTRA_TOPUP_RATE)),
					getArguments().getDouble(getString(R.string.EXTRA_TOPUP_EXTRA))
			);
		}
		prefs = hostActivity.getSharedPreferences(getString(R.string.APP_SHARED_PREFERENCES), Context.MODE_PRIVATE);
		configPrefs = hostActivity.getSharedPreferences(getString(R.string.CONFIG_SHARED_PREFERENCES), Context.MODE_PRIVATE);
		// Crash reports are tagged with the stored app code, or with UNKNOWN_PDS when none is
		// saved.
		FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(R.string.EXTRA_APP_CODE), getString(R.string.UNKNOWN_PDS)));
		// The balance defaults to the UNIT_ZERO string when no balance has been stored yet.
		savedTotal = AppUtils.parseAmount(prefs.getString(getString(R.string.APP_SALDO), getString(R.string.UNIT_ZERO)));
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.recharge_input, container, false);

		// A non-empty message passed in the arguments is shown once in an error dialog when the
		// view is created.
		if (!initialError.isEmpty()) {
			AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.TITLE_ERROR, initialError)
					.setPositiveButton(R.string.OK_BUTTON, null).show();
		}
		final TextInputLayout phoneLayout = rootView.findViewById(R.id.phone_field_card);
		phoneInput = rootView.findViewById(R.id.phone_field);
		amountLayout = rootView.findViewById(R.id.amount_field_card);
		amountInput = rootView.findViewById(R.id.amount_field);
		amountFeedback = rootView.findViewById(R.id.field_feedback);
		warningText = rootView.findViewById(R.id.field_warning);
		submitButton = rootView.findViewById(R.id.input_ready);
		clearButton = rootView.findViewById(R.id.clear_button);
		// Toque en el texto de advertencia
		warningText.setOnClickListener(this::onHelpClicked);

		phoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence phoneFieldSeq, final int start, final int before, final int count) {
				// Validación del campo telefónico
				fieldValues[0] = phoneFieldSeq.toString().trim();
				// The validation rule is picked by pdsCode, so the accepted phone format depends
				// on the service code from the arguments.
				fieldValid[0] = AppUtils.validateField(pdsCode, fieldValues[0]);
				// Any edit reveals the clear button; onCreateView and onClearClicked hide it again
				// after their own programmatic setText calls.
				clearButton.setVisibility(View.VISIBLE);
				updateSubmitButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// nothing to do
			}

			@Override
			public void afterTextChanged(Editable s) {
				// nothing to do
			}
		});

		phoneInput.setOnEditorActionListener(this::onEditorAction);

		phoneInput.setOnLongClickListener(this::onPhoneLongClick);

		phoneLayout.setEndIconOnClickListener(this::openFrequentPds);

		amountInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// nothing to do
			}

			@Override
			public void onTextChanged(final CharSequence amountFieldSeq, int start, int before, int count) {
				// The comma becomes a dot so Double.parseDouble accepts decimal-comma input; for
				// example "12,5" becomes "12.5".
				String amountStr = amountFieldSeq.toString().trim().replace(',', '.');
				if (!amountStr.isEmpty()) {
					// A lone "." is rewritten to "0." with the cursor after it. setText re-enters
					// this watcher with "0.", and the outer call then continues with the same
					// string, so both passes compute the same state.
					if (amountStr.startsWith(".") && amountStr.length() == 1) {
						amountInput.setText("0.");
						amountInput.setSelection(2);
						amountStr = "0.";
					}
				}
				// Text that fails the TOPUP_FIELD rule yields 0 instead of reaching parseDouble,
				// so a bad entry behaves like an empty field.
				amount = AppUtils.validateField(getString(R.string.TOPUP_FIELD), amountStr) ? Double.parseDouble(amountStr) : 0.0d;
				fieldValues[1] = AppUtils.formatTwoDecimals(amount);
				// This must run before fieldValid[1] is computed because it sets total.
				updateAmountFeedback();
				// Valid when lower bound <= amount <= upperLimit and the total is affordable. With
				// lower bound 10, upper limit 500, balance 100 and rate 0.05: amount 95 gives
				// total 99.75, which is valid; amount 96 gives 100.8, which is not.
				fieldValid[1] = amount >= limits.getLowerBound() && amount <= upperLimit && total <= savedTotal;
				clearButton.setVisibility(View.VISIBLE);
				// The hint shows the formatted amount while it is positive, otherwise the default
				// amount hint.
				if (amount > 0) amountLayout.setHint(getString(R.string.AMOUNT_FIELD_WITH_VALUE,
						AppUtils.formatDecimalFr(amount, 2, true)));
				else amountLayout.setHint(R.string.AMOUNT_FIELD);
				updateSubmitButton();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// nothing to do
			}
		});
		amountInput.setOnLongClickListener(CantvSatelitalFragment::consumeLongClick);
		// Consulta detallada del monto
		amountFeedback.setOnClickListener(this::showDetails);
		// Acciones del botón recarga
		submitButton.setOnClickListener(this::onSubmitClicked);
		clearButton.setOnClickListener(this::onClearClicked);
		// Restoring the saved phone fires the phone watcher, which fills fieldValues[0] and
		// fieldValid[0] before the focus check that follows.
		phoneInput.setText(prefs.getString(getString(R.string.PAYMENT_PHONE), ""));
		// Establecer el foco del control
		if (fieldValues[0].isEmpty()) {
			phoneInput.requestFocus();
		}
		// Hidden after the setText above, which made the button visible through the watcher, so
		// the form opens without a clear button.
		clearButton.setVisibility(View.GONE);
		return rootView;
	}

	/*
	* Muestra el monto detallado, incluyendo las comisiones
	*/
	private void showDetails(final View v) {
		// Shown only for a valid amount, so total is current. For example, amount 100 at rate 0.05
		// lists a rate of 5, a commission of 5 (total - amount) and a total of 105.
		if (fieldValid[1]) {
			final String deposit = getString(R.string.TOPUP_DETAIL_MESSAGE,
					AppUtils.formatDecimalFr(amount, 2, true),
					AppUtils.formatDecimalFr(limits.getRate() * 100, 2, true),
					AppUtils.formatDecimalFr(total - amount, 2, true),
					AppUtils.formatDecimalFr(total, 2, true));
			AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.TITLE_INFO, deposit)
					.setPositiveButton(R.string.OK_BUTTON, null).show();
		}
	}

	/**
	 * Muestra el mensaje de confirmación para la recarga.
	 *
	 * @param v vista que generó la acción
	 */
	private void onSubmitClicked(final View v) {
		// The flag stays true through the whole request, so a second tap does nothing until one of
		// the completion paths resets it.
		if (!dialogShowing) {
			dialogShowing = true;
			final String summary = getString(R.string.TOPUP_CONFIRM_MESSAGE, getString(R.string.TOPUP_CONCEPT),
					AppUtils.formatPhone11(fieldValues[0]),
					AppUtils.formatParsedAmountFr(fieldValues[1], 2, true));
			AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.CONFIRM_DIALOG_TITLE, summary)
					.setNegativeButton(R.string.CANCEL_BUTTON, (d, i) -> dialogShowing = false)
					.setPositiveButton(R.string.ACCEPT_BUTTON, (d, which) -> {
						// PAYMENT_SAVED defaults to true and keeps the phone for prefilling in
						// onCreateView and onClearClicked; when it is off, any stored phone is
						// removed.
						if (prefs.getBoolean(getString(R.string.PAYMENT_SAVED), true))
							prefs.edit().putString(getString(R.string.PAYMENT_PHONE), fieldValues[0]).apply();
						else
							prefs.edit().remove(getString(R.string.PAYMENT_PHONE)).apply();
						sendRechargeRequest();
					})
					.show();
		}
	}

	private SharedPreferences prefs;
	private SharedPreferences configPrefs;

	/**
	 * Blocks the UI with a non-cancelable progress dialog and posts the recharge on a queue built
	 * for this call alone; handleResponse or showRequestError dismisses the dialog. Retry calls
	 * this again, creating a fresh dialog, request and queue.
	 */
	private void sendRechargeRequest() {
		//Bloquear la IU hasta terminar la operación
		final View progressView = getLayoutInflater().inflate(R.layout.full_screen_progress_bar, null);
		final AlertDialog pbDialog = new AlertDialog.Builder(hostActivity)
				.setView(progressView)
				.setCancelable(false)
				.show();
		// getWindow may return null; the transparent background leaves only the progress layout
		// visible.
		if (pbDialog.getWindow() != null) {
			pbDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		//Inicialmente se asume si el usuario desea cifrado
		String url = "https://api.example/wspds/recargar";
		//Si el usuario ha preferido desactivar el cifrado
		if (!configPrefs.getBoolean(getString(R.string.CIPHERED), true)) {
			// When the CIPHERED setting is off, the URL is passed through
			// NetworkErrorMessage.toHttp; the setting counts as on when it is absent.
			url = NetworkErrorMessage.toHttp(url);
		}
		// Volley calls getParams when it builds the POST body, so the phone and total are read at
		// send time.
		request = new StringRequest(
				Request.Method.POST,
				url,
				response -> handleResponse(pbDialog, response),
				error -> showRequestError(pbDialog, error)
		) {
			// Inserta parámetros a la petición remota.
			@Override
			protected Map getParams() {
				// Parámetros para el web service...
				final Map parms = new HashMap();
				parms.put(getString(R.string.EXTRA_APP_VERSION_CODE), AppUtils.getAppIdentifier());
				parms.put(getString(R.string.EXTRA_APP_VERSION_NAME), AppUtils.getKeyString());
				parms.put(getString(R.string.EXTRA_APP_PACKAGE), hostActivity.getPackageName());
				parms.put(getString(R.string.EXTRA_PAYMENT_SENDER), prefs.getString(getString(R.string.EXTRA_PAYMENT_SENDER), ""));
				parms.put(getString(R.string.EXTRA_APP_ANDROID_ID), prefs.getString(getString(R.string.APP_ANDROID_ID), ""));
				parms.put(getString(R.string.EXTRA_APP_REALCODE), prefs.getString(getString(R.string.APP_REALCODE), ""));
				parms.put(getString(R.string.EXTRA_APP_CODE), prefs.getString(getString(R.string.EXTRA_APP_CODE), ""));
				parms.put(getString(R.string.EXTRA_PDS_CODE), pdsCode);
				parms.put(getString(R.string.EXTRA_PAYMENT_RECIPIENT), fieldValues[0]);
				// The grossed-up total is sent, not the typed amount; Double.toString renders 105
				// as "105.0".
				parms.put(getString(R.string.EXTRA_PAYMENT_AMOUNT), Double.toString(total));
				parms.put(getString(R.string.EXTRA_DEVICE_MANUFACTURER), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
				parms.put(getString(R.string.EXTRA_DEVICE_BRAND), Build.BRAND.toUpperCase(Locale.getDefault()));
				parms.put(getString(R.string.EXTRA_DEVICE_MODEL), Build.MODEL.toUpperCase(Locale.getDefault()));
				parms.put(getString(R.string.EXTRA_DEVICE_API), Build.VERSION.RELEASE);
				// Only the parameter names are logged, not their values.
				Log.d("PARAMS", parms.keySet().toString());
				return parms;
			}
		};
		// 60 s timeout with zero retries: a timed-out POST reaches showRequestError once instead
		// of being re-sent automatically, and the user decides whether to retry.
		request.setRetryPolicy((new DefaultRetryPolicy(
				60000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)));
		//Crear caché en partición de disco.
		final DiskBasedCache cache = new DiskBasedCache(new File(hostActivity.getCacheDir(), "volley"), 1024 * 1024);
		//Configurar cola con un transportador (protocolo) de sockets.
		final BasicNetwork network = new BasicNetwork(new HurlStack());
		//Instanciando la cola de peticiones...
		final RequestQueue povRequestQueue = new RequestQueue(cache, network);
		// The queue stops itself once its single request finishes, so the per-call queue does not
		// keep running afterwards.
		povRequestQueue.addRequestFinishedListener(r -> povRequestQueue.stop());
		povRequestQueue.start();
		povRequestQueue.add(request);
	}

	/**
	 * Expects JSON holding a code and a message, plus a balance when the code is 200; any other
	 * code, or any JSON failure, takes the error branch.
	 */
	private void handleResponse(final AlertDialog pbDialog, final String response) {
		Log.d("JSONSTR", response);
		request = null;
		//Captura de la respuesta del servidor
		String responseText = "";
		// Starts at 500 so a parse failure before the code is read still counts as an error.
		int responseCode = 500; // Suponiendo que el servidor está caído
		String newSaldo = "0";
		try {
			final JSONObject obj = new JSONObject(response);
			//Tomar los objetos estructurados en el JSON
			responseCode = obj.getInt(getString(R.string.EXTRA_PAYMENT_CODE));
			responseText = obj.getString(getString(R.string.EXTRA_PAYMENT_MESSAGE));
			if (responseCode == 200) newSaldo = obj.getString(getString(R.string.EXTRA_PAYMENT_BALANCE));
		} catch (JSONException e) {
			e.printStackTrace();
			responseCode = 500;
			// The message is replaced only if none was read. If the code and message parse but the
			// balance key is missing, the server message is kept while the code becomes 500.
			if (responseText.isEmpty()) responseText = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
		}
		// Cerrar el diálogo de progreso de la operación...
		if (pbDialog.isShowing()) pbDialog.dismiss();
		//Mostrar al usuario el resultado
		if (responseCode == 200) {
			// The balance is stored as the raw string and read back through parseAmount, so
			// savedTotal goes through the same parsing as in onCreate.
			prefs.edit().putString(getString(R.string.APP_SALDO), newSaldo).apply();
			savedTotal = AppUtils.parseAmount(prefs.getString(getString(R.string.APP_SALDO), getString(R.string.UNIT_ZERO)));
			AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.SUCCESS_DIALOG_TITLE, responseText)
					.setPositiveButton(R.string.OK_BUTTON, (d, i) -> clearButton.performClick()).show();
			// Refreshes the host title and clears dialogShowing right away; pressing OK afterwards
			// clicks the clear button to reset the form.
			notifyRechargeComplete();
		} else {
			// Acknowledging the error re-enables submission and keeps the entered values.
			AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.ERROR_DIALOG_TITLE, responseText)
					.setPositiveButton(R.string.OK_BUTTON, (d, i) -> dialogShowing = false).show();
		}
	}

	/**
	 * For network or HTTP failures, Cancel ends the flow, while Retry leaves dialogShowing set and
	 * resends with the same field values.
	 */
	private void showRequestError(AlertDialog pbDialog, VolleyError error) {
		if (pbDialog.isShowing()) pbDialog.dismiss();
		final String errorMessage = new NetworkErrorMessage(error).toString();
		//Mostrar un mensaje de error
		AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.ERROR_DIALOG_TITLE, errorMessage)
				.setNegativeButton(R.string.CANCEL_BUTTON, (d, i) -> dialogShowing = false)
				.setPositiveButton(R.string.RETRY_BUTTON, (d, i) -> sendRechargeRequest()).show();
	}

	private void showClearConfirmation() {
		AppUtils.buildConfirmDialog(hostActivity, R.string.CONFIRM_DIALOG_TITLE, R.string.CLEAR_CONFIRM_MESSAGE)
				.setNegativeButton(R.string.CANCEL_BUTTON, null)
				.setPositiveButton(R.string.YES, (d, i) -> {
					// Removing the stored phone first means a later clear will not restore it;
					// emptying the field makes the watcher re-validate it.
					prefs.edit().remove(getString(R.string.PAYMENT_PHONE)).apply();
					phoneInput.setText("");
					phoneInput.requestFocus();
					updateSubmitButton();
				})
				.show();
	}

	//Controla el estado del botón recarga
	private void updateSubmitButton() {
		// fieldValid[1] already includes the range and balance checks, so no amount logic is
		// repeated here.
		final boolean enabling = fieldValid[0] && fieldValid[1];
		submitButton.setEnabled(enabling);
	}

	//Actualizar revisión de campos
	private void updateAmountFeedback() {
		// For example, amount 100 at rate 0.05 gives 105 before rounding to two places by
		// roundUpDecimals.
		total = AppUtils.roundUpDecimals(amount * (1 + limits.getRate()), 2);
		warningText.setVisibility(View.GONE);
		//Comprobar los valores permitidos
		if (amount >= limits.getLowerBound()) {
			//Montos fuera de lo permitido...
			if (total > savedTotal) {
				// The suggested top-up is the APP_STEP value (default 10) when the shortfall is
				// smaller, otherwise the shortfall rounded up to a whole unit. With total 105 and
				// balance 100 the shortfall is 5, so 10 is suggested; with balance 80 it is 25; a
				// shortfall of 15.5 gives 16.
				final double extra = total - savedTotal;
				final String message;
				if (extra < prefs.getInt(getString(R.string.APP_STEP), 10))
					message = AppUtils.formatDecimalFr(prefs.getInt(getString(R.string.APP_STEP), 10), 2, true);
				else
					message = AppUtils.formatDecimalFr(Math.ceil(total - savedTotal), 2, true);
				amountFeedback.setText(HtmlCompat.fromHtml(getString(R.string.GT_SALDO_MESSAGE, message), HtmlCompat.FROM_HTML_MODE_LEGACY));
				// The warning is shown only in the shortfall case; it was hidden above for every
				// other case.
				warningText.setVisibility(View.VISIBLE);
			} else {
				amountFeedback.setText(HtmlCompat.fromHtml(getString(R.string.TOPUP_AVAILABLE_MESSAGE, AppUtils.formatDecimalFr(total, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
			}
			amountFeedback.setVisibility(View.VISIBLE);
		} else {
			// Below the lower bound, a positive amount shows the minimum; zero, meaning empty or
			// invalid text, hides the feedback.
			if (amount > 0) {
				amountFeedback.setText(HtmlCompat.fromHtml(getString(R.string.LT_AMOUNT_MESSAGE, AppUtils.formatDecimalFr(limits.getLowerBound(), 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
				amountFeedback.setVisibility(View.VISIBLE);
			} else amountFeedback.setVisibility(View.GONE);
		}
	}

	private void notifyRechargeComplete() {
		// After onDetach the listener is null and the host is not notified.
		if (listener != null) listener.refreshBalanceTitle();
		dialogShowing = false;
	}

	private void onHelpClicked(View view) {
		// Tapping the shortfall warning calls onToggle(true) on the host.
		if (listener != null) listener.onToggle(true);
	}

	private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Next on the phone field moves focus to the amount while it is still empty, otherwise it
		// hides the keyboard. Returning true consumes every editor action.
		if (actionId == EditorInfo.IME_ACTION_NEXT) {
			if (fieldValues[1].isEmpty()) {
				amountInput.requestFocus();
			} else {
				AppUtils.hideKeyboard(hostActivity);
			}
		}
		return true;
	}

	/**
	 * State is reset first, then the saved phone is restored through setText so its watcher
	 * re-validates it. amountInput.setText runs the amount watcher as well; both watchers show the
	 * clear button, so it is hidden last.
	 */
	private void onClearClicked(View view) {
		Arrays.fill(fieldValues, "");
		Arrays.fill(fieldValid, false);
		phoneInput.setText(prefs.getString(getString(R.string.PAYMENT_PHONE), ""));
		amountInput.setText("");
		amountFeedback.setVisibility(View.GONE);
		warningText.setVisibility(View.GONE);
		updateSubmitButton();
		dialogShowing = false;
		clearButton.setVisibility(View.GONE);
		//Si se dejo vacio el número telefónico..
		if (fieldValues[0].isEmpty()) {
			phoneInput.requestFocus();
		}
	}

	private boolean onPhoneLongClick(View v) {
		// Clearing is offered only when the current phone passes the PHONE_FIELD rule; the long
		// press is consumed either way.
		if (AppUtils.validateField(getString(R.string.PHONE_FIELD), fieldValues[0])) {
			showClearConfirmation();
		}
		return true;
	}

	private void onPdsSelected(final ActivityResult result) {
		// Only an OK result with data fills the phone (its watcher validates it) and moves focus
		// to the amount.
		if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
			phoneInput.setText(result.getData().getStringExtra(getString(R.string.EXTRA_PAYMENT_RECIPIENT)));
			amountInput.requestFocus();
		}
	}

	/**
	 * Passes the PDS code and frequent flag to PdsFrecuentesActivity; the chosen number comes back
	 * through onPdsSelected.
	 */
	private void openFrequentPds(View v) {
		final Intent intent = new Intent(hostActivity, PdsFrecuentesActivity.class);
		intent.putExtra(getString(R.string.EXTRA_PDS_CODE), pdsCode);
		intent.putExtra(getString(R.string.EXTRA_PDS_FREQUENT), frequent);
		activityLauncher.launch(intent, (result) -> onPdsSelected(result));
	}
}
