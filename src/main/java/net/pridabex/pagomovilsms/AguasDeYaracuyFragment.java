/*
 * Drives a payment form with two inputs, a number and an amount. Their text watchers write the
 * shared values and validity arrays and recompute amount, total and the info text, and the send
 * button is enabled only while both validity flags hold. Sending asks for confirmation, optionally
 * stores the number, then POSTs through a lazily built Volley queue while a non-cancelable
 * progress dialog shows. The busy flag stops further send clicks until a dialog or finishSending
 * releases it. A success stores the returned balance and resets the form through the clear button.
 */
package net.pridabex.pagomovilsms;

import com.android.volley.Request;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import app.host.PagoCallback;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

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
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla principal de Recarga: recolecta teléfono y monto, calcula la tarifa del
 * PDS, muestra un resumen interactivo y envía la petición al servidor.
 * Recibe el saldo actual desde SharedPreferences.
 */
@SuppressLint("InflateParams")
public class AguasDeYaracuyFragment extends Fragment {

    /**
     * prefs holds the stored contact, balance and request credentials; settingsPrefs is read only
     * for key_pstate.
     */
    private SharedPreferences prefs, settingsPrefs;
    private FragmentActivity activity;
    private PagoCallback listener;
    /**
     * Created as a field initializer so the result launcher is registered before the fragment is
     * started, as AndroidX requires.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    /**
     * Slot 0 holds the trimmed number and slot 1 the amount formatted to two decimals. validity
     * uses the same indexes, and updateSendButton reads both.
     */
    private final String[] values = new String[2];
    private final boolean[] validity = new boolean[2];

    // Referencias a vistas
    private TextInputEditText phoneInput, amountInput;
    private TextInputLayout phoneLayout;
    private TextView helpLink, infoText;
    private Button sendButton;
    private ShapeableImageView clearButton;

    // Estado de la sesión
    private boolean withContacts, busy;

    // Datos de la recarga
    private String message, pdsId;
    /**
     * amount is what the user typed, total is amount plus the rate rounded to cents, and balance
     * is compared against total rather than amount.
     */
    private double amount = 0.0D, balance, total;
    /**
     * Supplies the rate and the lower bound that the amount checks and updateFeeDisplay use.
     */
    private AmountRange limits;

    /**
     * Kept so onDetach can cancel a pending send; handleResponse clears it once a response
     * arrives.
     */
    private StringRequest request = null;
    private RequestQueue requestQueue = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(true);
        // Empty strings rather than nulls let the isEmpty and equals checks below run before any
        // text arrives.
        Arrays.fill(values, "");
        Arrays.fill(validity, false);
        // Without arguments, message and limits stay null, yet onCreateView and the amount watcher
        // use them, so the fragment needs these arguments.
        if (getArguments() != null) {
            pdsId = getArguments().getString(getString(R.string.key_pdsid));
            withContacts = getArguments().getBoolean(getString(R.string.key_contacts));
            message = getArguments().getString(getString(R.string.param_mensaje));
            limits = new AmountRange(getArguments().getDouble(getString(R.string.key_commission)), getArguments().getDouble(getString(R.string.key_fmin)), getArguments().getDouble(getString(R.string.key_cmonto_min)), getArguments().getDouble(getString(R.string.key_cmonto_max)));
        }

        // Preferencias del usuario
        prefs = activity.getSharedPreferences(getString(R.string.pago_key), Context.MODE_PRIVATE);
        settingsPrefs = activity.getSharedPreferences(getString(2131888067), Context.MODE_PRIVATE);

        // Tags crash reports with the stored phone, or with a fallback string when none is saved.
        FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(R.string.key_phone), getString(R.string.alt_message)));
        // Saldo actual del PDS
        balance = AppUtils.parseAmount(prefs.getString(getString(R.string.key_balance), getString(R.string.saldo)));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recarga_yaracuy, container, false);
        // Shown each time the view is created, as long as the arguments carried a non-empty
        // message.
        if (!message.isEmpty()) {
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.attention, message).setPositiveButton(R.string.ok, null).show();
        }
        TextInputLayout amountLayout = view.findViewById(R.id.amountInput);
        phoneInput = view.findViewById(R.id.phoneInput);
        phoneLayout = view.findViewById(R.id.phoneLayout);
        amountInput = view.findViewById(R.id.mountInput);
        infoText = view.findViewById(R.id.infoText);
        helpLink = view.findViewById(R.id.helpLink);
        sendButton = view.findViewById(R.id.rechargeButton);
        clearButton = view.findViewById(R.id.clearButton);

        helpLink.setOnClickListener(this::onHelpClicked);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                values[0] = s.toString().trim();
                // pdsId is passed as the first argument of AppUtils.validateField, the position
                // other calls fill with a regex resource. onPhoneLongClick checks the same value
                // against regex_phone instead.
                validity[0] = AppUtils.validateField(pdsId, values[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        phoneInput.setOnEditorActionListener(this::onEditorAction);
        phoneInput.setOnLongClickListener(this::onPhoneLongClick);
        // The end icon of the layout found as amountInput opens the picker, and onContactResult
        // writes the chosen value into phoneInput.
        amountLayout.setEndIconOnClickListener(this::openContactPicker);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Commas become dots, so "12,5" and "12.5" give the same amount.
                String STR = s.toString().trim().replace(",", ".");

                // Monto sin cerotito
                if (!STR.isEmpty() && STR.startsWith(".") && STR.length() == 1) {
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    STR = "0.";
                }

                // Text that fails regex_number counts as zero, so an empty field gives amount 0,
                // which hides the info text and invalidates slot 1.
                amount = AppUtils.validateField(getString(R.string.regex_number), STR) ? Double.parseDouble(STR) : 0;
                values[1] = AppUtils.formatTwoDecimals(amount);
                // This must run first, because the validity check below reads the total it
                // computes. For example, amount 100 at rate 0.02 gives total 102, which is valid
                // only if the lower bound is at most 100 and balance is at least 102.
                updateFeeDisplay();
                validity[1] = amount >= limits.getLowerBound() && total <= balance;
                clearButton.setVisibility(View.VISIBLE);
                if (amount > 0) {
                    // The number field's hint repeats the amount while it is positive and falls
                    // back to the plain prompt at zero.
                    phoneLayout.setHint(getString(R.string.et_mconfirm, AppUtils.formatDecimalFr(amount, 2, true)));
                } else {
                    phoneLayout.setHint(R.string.et_mamount);
                }
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        amountInput.setOnLongClickListener(AguasDeYaracuyFragment::consumeLongClick);
        infoText.setOnClickListener(this::showSummary);
        sendButton.setOnClickListener(this::onSendClicked);
        // The clear button resets the form; retryClear also reaches resetForm by clicking it after
        // a successful send.
        clearButton.setOnClickListener(this::resetForm);

        // Validar el campo de telefono
        phoneInput.setText(prefs.getString(getString(R.string.key_contact), ""));
        // setText above runs the number watcher synchronously, so values[0] already holds the
        // restored contact here. Focus therefore goes to the field only when no contact was saved.
        if (values[0].isEmpty()) {
            phoneInput.requestFocus();
        }
        // Hidden after setText because the watcher just made it visible; the first user edit shows
        // it again.
        clearButton.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement PagoCallback; any other host fails here at attach time.
        if (!(context instanceof PagoCallback)) {
            throw new RuntimeException(getString(R.string.ex_activity, context.toString()));
        }
        listener = (PagoCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Cancelling keeps a late response from reaching handleResponse, which uses the activity
        // after the fragment has left it.
        if (request != null) request.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Stops the dispatcher threads started in sendRequest and drops the queue so it is not
            // reused.
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * Solicita confirmación al usuario antes de borrar
     * el contacto almacenado.
     */
    private void showClearConfirm() {
        AppUtils.buildConfirmDialog(activity, R.string.confirm_action, R.string.et_mclear).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.yes, this::onClearConfirmed).show();
    }

    /**
     * Muestra en el texto de ayuda el costo total
     * (monto + comisión del PDS).
     */
    private void updateFeeDisplay() {
        // For example, amount 100 at rate 0.02 gives total 102.00, the figure compared against
        // balance below.
        total = AppUtils.roundUpDecimals(amount * (1.0D + limits.getRate()), 2);
        helpLink.setVisibility(View.GONE);
        if (amount >= limits.getLowerBound()) {
            if (total <= balance) {
                infoText.setText(HtmlCompat.fromHtml(getString(R.string.help_message, AppUtils.formatDecimalFr(total, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                // When total exceeds balance, the suggested top-up is the stored minimum credit
                // (default 10) if the shortfall is below it. Otherwise it is the shortfall rounded
                // up to a whole unit. With total 102 that means 10.00 for balance 95 and 52.00 for
                // balance 50.
                double diff = total - balance;
                int PVALUE = prefs.getInt(getString(R.string.key_fmincredit), 10);
                String message = diff < PVALUE ? AppUtils.formatDecimalFr(PVALUE, 2, true) : AppUtils.formatDecimalFr(Math.ceil(total - balance), 2, true);
                String alertText = getString(R.string.pds_alert2, message);
                infoText.setText(HtmlCompat.fromHtml(alertText, HtmlCompat.FROM_HTML_MODE_LEGACY));
                // The help link appears only in the shortfall case, and onHelpClicked asks the
                // host to toggle.
                helpLink.setVisibility(View.VISIBLE);
            }
            infoText.setVisibility(View.VISIBLE);
        } else if (amount > 0) {
            String alertText = getString(R.string.pds_alert, AppUtils.formatDecimalFr(limits.getLowerBound(), 2, true));
            infoText.setText(HtmlCompat.fromHtml(alertText, HtmlCompat.FROM_HTML_MODE_LEGACY));
            infoText.setVisibility(View.VISIBLE);
        } else {
            infoText.setVisibility(View.GONE);
        }
    }

    private void onHelpClicked(View view) {
        // Does nothing once detached, since onDetach clears listener.
        if (listener != null) {
            listener.onToggle(true);
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // On Next, focus moves to the amount only while values[1] is empty; otherwise the keyboard
        // is hidden. The action is consumed in every case.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (values[1].isEmpty()) {
                amountInput.requestFocus();
            } else {
                AppUtils.hideKeyboard(activity);
            }
        }
        return true;
    }

    private void resetForm(@NonNull View view) {
        // The arrays are cleared first, and then setText runs both watchers, which refill values
        // and validity from the restored contact and the empty amount. The views are hidden
        // afterwards because the watchers may have shown them.
        Arrays.fill(values, "");
        Arrays.fill(validity, false);
        phoneInput.setText(prefs.getString(getString(R.string.key_contact), ""));
        amountInput.setText("");
        infoText.setVisibility(View.GONE);
        helpLink.setVisibility(View.GONE);
        updateSendButton();
        // Releases busy after a successful send, since retryClear reaches this method through the
        // clear button.
        busy = false;
        clearButton.setVisibility(View.GONE);
        if (values[0].isEmpty()) {
            phoneInput.requestFocus();
        }
    }

    /**
     * Elimina el contacto guardado y limpia el campo de teléfono
     * después de la confirmación del usuario.
     */
    private void onClearConfirmed(DialogInterface dialog, int which) {
        // Removes the stored number. The setText below then runs the watcher, which marks the
        // empty field against pdsId before the button state is refreshed.
        prefs.edit().remove(getString(R.string.key_contact)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateSendButton();
    }

    private boolean onPhoneLongClick(@NonNull View view) {
        // Clearing is offered only for a value that matches regex_phone, and returning true
        // consumes the long click either way.
        if (AppUtils.validateField(getString(R.string.regex_phone), values[0])) {
            showClearConfirm();
        }
        return true;
    }

    /**
     * Abre {@link PdsFrecuentesActivity} para elegir un contacto.
     */
    private void openContactPicker(View view) {
        Intent intent = new Intent(activity, PdsFrecuentesActivity.class);
        // The picker receives the same pdsId and contacts flag this fragment got; its result comes
        // back through the launcher to onContactResult.
        intent.putExtra(getString(R.string.key_pdsid), pdsId);
        intent.putExtra(getString(R.string.key_contacts), withContacts);
        launcher.launch(intent, this::onContactResult);
    }

    /**
     * Recibe el contacto seleccionado desde {@link PdsFrecuentesActivity}
     * y lo coloca en el campo de teléfono.
     */
    private void onContactResult(@NonNull ActivityResult result) {
        // Only RESULT_OK with data fills the field, and setText then runs the watcher that
        // validates the pick.
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (result.getData() != null) {
                phoneInput.setText(result.getData().getStringExtra(getString(R.string.key_anchorcontact)));
                // A values[1] equal to the bs string is treated as no amount, so focus moves to
                // the amount field.
                if (values[1].equals(getString(R.string.bs))) values[1] = "";
                if (values[1].isEmpty()) amountInput.requestFocus();
            }
        }
    }

    private static boolean consumeLongClick(View view) {
        // Returning true consumes a long press on the amount field, so nothing else handles it.
        return true;
    }

    private void showSummary(View view) {
        // The breakdown appears only for a valid amount. The commission shown is total minus
        // amount, so 102 - 100 gives 2.00, shown with rate 0.02 as 2.00.
        if (validity[1]) {
            String summary = getString(R.string.message, AppUtils.formatDecimalFr(amount, 2, true), AppUtils.formatDecimalFr(limits.getRate() * 100,2, true), AppUtils.formatDecimalFr(total - amount,2, true), AppUtils.formatDecimalFr(total, 2, true));
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.pagomovil_pds_title, summary).setPositiveButton(R.string.ok, null).show();
        }
    }

    private void onSendClicked(View view) {
        // busy stays true from here until the cancel button, an error dialog or finishSending
        // clears it, so repeated taps open only one dialog.
        if (!busy) {
            busy = true;
            String STR = getString(R.string.message_send, getString(R.string.pays), AppUtils.formatPhoneNumber(values[0]), AppUtils.formatParsedAmountFr(values[1], 2, true));
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.confirm_action, STR).setNegativeButton(R.string.cancel, (dialog, which) -> busy = false).setPositiveButton(R.string.send_action, this::onSaveConfirmed).show();
        }
    }

    /**
     * Persiste o elimina el número según la preferencia
     * del usuario y lanza la petición al servidor.
     */
    private void onSaveConfirmed(DialogInterface dialog, int which) {
        // Saving the number is the default when key_pcontact is unset; otherwise any stored number
        // is removed before sending.
        if (prefs.getBoolean(getString(R.string.key_pcontact), true)) {
            prefs.edit().putString(getString(R.string.key_contact), values[0]).apply();
        } else {
            prefs.edit().remove(getString(R.string.key_contact)).apply();
        }
        sendRequest();
    }

    private void finishSending() {
        // listener is null after detach, so the title refresh is skipped then.
        if (listener != null) listener.refreshBalanceTitle();
        busy = false;
    }

    /**
     * Realiza la solicitud de recarga al servidor mediante {@link StringRequest}.
     * Muestra un cuadro de diálogo de progreso mientras la solicitud está en curso.
     */
    private void sendRequest() {
        View view = getLayoutInflater().inflate(R.layout.custom_progress, null);
        // Not cancelable, so the user waits until handleResponse or showRequestError dismisses it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).setCancelable(false).show();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        String rechargePath;
        // When key_pstate is false (it defaults to true), the address is first passed through
        // NetworkErrorMessage.toHttp.
        if (!settingsPrefs.getBoolean(getString(R.string.key_pstate), true)) {
            rechargePath = NetworkErrorMessage.toHttp("https://payments.example/wspds/recargar");
        } else {
            rechargePath = "https://payments.example/wspds/recargar";
        }
        // Both callbacks receive the progress dialog so they can dismiss it.
        request = new StringRequest(Request.Method.POST, rechargePath, response -> handleResponse(dialog, response), error -> showRequestError(dialog, error)) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it encodes the POST body, so prefs, values and total are
                // read at that point rather than when the object is built.
                Map<String, String> requestParams = new HashMap<>();
                requestParams.put(getString(R.string.param_X2), AppUtils.getAppIdentifier());
                requestParams.put(getString(R.string.param_X1), AppUtils.getKeyString());
                requestParams.put(getString(R.string.param_posName), activity.getPackageName());
                requestParams.put(getString(R.string.key_code), prefs.getString(getString(R.string.key_code), ""));
                requestParams.put(getString(R.string.param_afiliado), prefs.getString(getString(R.string.key_afiliado), ""));
                requestParams.put(getString(R.string.param_banco), prefs.getString(getString(R.string.key_banco), ""));
                requestParams.put(getString(2131887459), prefs.getString(getString(2131887459), ""));
                requestParams.put(getString(R.string.key_pdsid), pdsId);
                requestParams.put(getString(R.string.key_anchorcontact), values[0]);
                // Sends total, the amount plus commission, not the typed amount; for example 102
                // becomes "102.0".
                requestParams.put(getString(R.string.param_mount), Double.toString(total));
                // Logs only the parameter names, not their values.
                Log.d("PARAMS", requestParams.keySet().toString());
                requestParams.put(getString(R.string.param_manufacturer), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                requestParams.put(getString(R.string.param_brand), Build.BRAND.toUpperCase(Locale.getDefault()));
                requestParams.put(getString(R.string.param_model), Build.MODEL.toUpperCase(Locale.getDefault()));
                requestParams.put(getString(R.string.param_version), Build.VERSION.RELEASE);
                return requestParams;
            }
        };
        // Sets a 60 s timeout with no retries and a backoff multiplier of 1, so a failure goes
        // straight to showRequestError, where the user may resend.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0F));
        // The queue is built on the first send, with a 1 MB disk cache in the app cache dir, and
        // reused until onDestroy stops it.
        if (requestQueue == null) {
            DiskBasedCache cache = new DiskBasedCache(activity.getCacheDir(), 1024 * 1024); // 1MB cap
            BasicNetwork network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(request);
    }

    /**
     * Actualiza el estado del botón de enviar según la validación
     * de los campos de teléfono y monto.
     */
    private void updateSendButton() {
        boolean cpState = validity[0];
        boolean monState = validity[1];
        // Both the number and the amount must be valid; either flag being false disables sending.
        sendButton.setEnabled(cpState && monState);
    }

    /**
     * Maneja la respuesta exitosa de la solicitud de recarga,
     * mostrando un mensaje al usuario según el resultado del servidor.
     *
     * @param dialog Cuadro de diálogo de progreso.
     * @param jsonStr Respuesta del servidor en formato JSON.
     */
    private void handleResponse(AlertDialog dialog, String jsonStr) {
        Log.d("JSONSTR", jsonStr);
        // Cleared so that onDetach does not cancel a request that has already finished.
        request = null;
        String message = "";
        String newBalance = "0";
        // Status starts at 500, so any parse failure ends in the error branch.
        int status = 500;
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            status = jsonObj.getInt(getString(R.string.param_estado));
            message = jsonObj.getString(getString(R.string.param_mensaje));
            if (status == 200) {
                newBalance = jsonObj.getString(getString(R.string.param_nsaldo));
            }
        } catch (final JSONException e) {
            e.printStackTrace();
            status = 500;
            // A message read before the failing key is kept. For example, estado 200 with mensaje
            // present but nsaldo missing shows mensaje in an error dialog. Only when no message
            // was read is one built from a ParseError.
            if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (status == 200) {
            prefs.edit().putString(getString(R.string.key_balance), newBalance).apply();
            // balance is re-read from prefs after the store, so it goes through the same parsing
            // and fallback as in onCreate.
            balance = AppUtils.parseAmount(prefs.getString(getString(R.string.key_balance), getString(R.string.saldo)));
            // OK runs retryClear, which clicks the clear button to reset the form.
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.info, message).setPositiveButton(R.string.ok, this::retryClear).show();
            // Runs while the info dialog is still open, so busy is already false before the user
            // presses OK.
            finishSending();
        } else {
            // OK only releases busy, leaving the form filled for another try.
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.error, message).setPositiveButton(R.string.ok, (dialogInterface, i) -> busy = false).show();
        }
    }

    /**
     * Maneja el error de la solicitud de recarga,
     * mostrando un mensaje al usuario con detalles del error.
     *
     * @param dialog Cuadro de diálogo de progreso.
     * @param error  Error ocurrido durante la solicitud.
     */
    private void showRequestError(AlertDialog dialog, VolleyError error) {
        if (dialog.isShowing()) dialog.dismiss();
        // Retry resends the same values while busy stays true; cancel releases busy.
        AppUtils.buildConfirmDialogWithMessage(activity, R.string.error, new NetworkErrorMessage(error).toString()).setNegativeButton(R.string.cancel, (dialog1, which) -> busy = false).setPositiveButton(R.string.retry, this::onRetryRequested).show();
    }

    /**
     * Reintenta enviar la solicitud después de un error.
     */
    private void onRetryRequested(DialogInterface dialog, int which) {
        sendRequest();
    }

    /**
     * Limpia los campos tras un envío exitoso.
     */
    private void retryClear(DialogInterface dialog, int which) {
        // performClick runs resetForm through the click listener set in onCreateView.
        clearButton.performClick();
    }

}
