package net.pridabex.pagomovilsms;

import com.android.volley.Request;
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
 * Fragmento que contiene los campos para realizar una recarga
 */
@SuppressLint("InflateParams")
public class HidrocentroFragment extends Fragment
{
    /**
     * Referencia al activity host
     */
    private FragmentActivity host;
    /**
     * Gestor de preferencias compartidas
     */
    private SharedPreferences settings,
            prefs;
    /**
     * Callbacks para comunicación con el activity host
     */
    private PagoCallback callbacks;
    /**
     * Para lanzar Activities esperando un resultado
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    /**
     * Campos de la pantalla
     */
    private TextInputLayout amountLayout;
    private TextInputEditText idField,
            amountField;
    private TextView amountInfo, infoLink;
    private Button submitButton;
    private ShapeableImageView clearButton;
    /**
     * Parámetros recibidos
     */
    private String idType, notice;
    private boolean sendFlag;
    private AmountRange limits;
    private double balance;
    /**
     * Valores obtenidos de los campos
     */
    private final String[] values = new String[2];
    private final boolean[] valid = new boolean[2];
    /**
     * Valor del monto ingresado
     */
    private double enteredAmount = 0, totalAmount;
    /**
     * Flag para determinar si se está realizando una operación y bloquear interacción con la UI
     */
    private boolean busy = false;
    /**
     * Objeto de solicitud para el envío de datos
     */
    private com.android.volley.toolbox.StringRequest request = null;
    /**
     * Cola de solicitudes compartida por los envíos del fragmento
     */
    private com.android.volley.RequestQueue requestQueue = null;

    /**
     * Se llama al adjuntar el fragmento al activity
     */
    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        if(context instanceof PagoCallback)
            callbacks = (PagoCallback) context;
        else
            throw new RuntimeException(getString(2131886777, context.toString()));
    }

    /**
     * Se llama al desadjuntar el fragmento del activity
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        callbacks = null;
        if(request != null)
            request.cancel();
        if(requestQueue != null)
        {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * Se llama al crear el fragmento
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        host = getActivity();
        setHasOptionsMenu(true);
        Arrays.fill(values, "");
        Arrays.fill(valid, false);
        if(getArguments() != null)
        {
            idType = getArguments().getString(getString(2131887728));
            sendFlag = getArguments().getBoolean(getString(2131887585));
            notice = getArguments().getString(getString(2131887572));
            limits = new AmountRange(getArguments().getDouble(getString(2131887580)),
                    getArguments().getDouble(getString(2131887596)),
                    getArguments().getDouble(getString(2131887571)),
                    getArguments().getDouble(getString(2131887475)));
        }
        prefs = host.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        settings = host.getSharedPreferences(getString(2131888067), Context.MODE_PRIVATE);
        // Información de depuración
        FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(2131887459),
                getString(2131886238)));
        String balanceString = prefs.getString(getString(2131887631),
                getString(2131886080));
        balance = AppUtils.parseAmount(balanceString);
    }

    /**
     * Infla la GUI del fragmento
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflar la vista
        View view = inflater.inflate(2131493052, container, false);
        // Mostrar aviso
        if(!notice.isEmpty())
            AppUtils.buildConfirmDialogWithMessage(host, 2131886256, notice).setPositiveButton(
                    2131886192, null).show();
        // Obtener referencias a vistas
        TextInputLayout idLayout = view.findViewById(R.id.field_id_layout);
        idField = view.findViewById(R.id.field_id);
        amountLayout = view.findViewById(R.id.field_amount_layout);
        amountField = view.findViewById(R.id.field_amount);
        amountInfo = view.findViewById(R.id.amount_info);
        infoLink = view.findViewById(R.id.recharge_info);
        submitButton = view.findViewById(R.id.send_button);
        clearButton = view.findViewById(R.id.clear_button);
        // Configurar el TextView para redirigir al usuario a la pantalla de información
        infoLink.setOnClickListener(this::onInfoClicked);
        // Configurar el evento para digitación en el ID del cliente
        idField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                // Obtener y validar el valor de la cédula o RIF
                values[0] = charSequence.toString().trim();
                valid[0] = AppUtils.validateField(idType, values[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitButton();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
            }
        });
        // Configurar el evento para interacción con el teclado virtual
        idField.setOnEditorActionListener(this::onEditorAction);
        // Configurar el evento para la pulsación larga en el ID del cliente
        idField.setOnLongClickListener(this::onIdLongClick);
        // Configurar el evento para atender la pulsación en el ícono para abrir los pagos frecuentes
        idLayout.setEndIconOnClickListener(this::onScanClicked);
        // Configurar el evento para digitación en el monto ingresado
        amountField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                // Obtener y validar el monto ingresado
                String amountString = charSequence.toString().trim().replace(",", ".");
                if(!amountString.isEmpty())
                {
                    // Si se comenzó a digitar un punto decimal colocar el "0." en el campo
                    if(amountString.startsWith(".") && amountString.length() == 1)
                    {
                        amountField.setText("0.");
                        amountField.setSelection(2);
                        amountString = "0.";
                    }
                }
                // Obtener el monto digitado como número decimal
                enteredAmount = AppUtils.validateField(getString(2131887499),
                        amountString) ? Double.parseDouble(amountString) : 0;
                // Actualizar el valor para usarse en el request
                values[1] = AppUtils.formatTwoDecimals(enteredAmount);
                // Actualizar la información del monto digitado
                updateAmountInfo();
                // Validar la recarga
                valid[1] = enteredAmount >= limits.getLowerBound() && totalAmount <= balance;
                clearButton.setVisibility(View.VISIBLE);
                if(enteredAmount > 0)
                    amountLayout.setHint(getString(2131887159,
                            AppUtils.formatDecimalFr(enteredAmount, 2, true)));
                else
                    amountLayout.setHint(2131887158);
                updateSubmitButton();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
            }
        });
        // Consumir la pulsación larga en el monto
        amountField.setOnLongClickListener(HidrocentroFragment::onAmountLongClick);
        // Configurar el evento de la información de la recarga
        amountInfo.setOnClickListener(this::showReceipt);
        // Configurar el evento para el botón de recarga
        submitButton.setOnClickListener(this::onSubmitClicked);
        // Configurar el botón para limpiar la pantalla
        clearButton.setOnClickListener(this::onClearClicked);
        // Precargar el ID o RIF (si corresponde) y poner por defecto el foco en el campo del ID
        idField.setText(prefs.getString(getString(2131887651), ""));
        if(values[0].isEmpty())
            idField.requestFocus();
        clearButton.setVisibility(View.GONE);
        return view;
    }

    /**
     * Consume las pulsaciones largas en el monto ingresado sin realizar ninguna acción
     */
    private static boolean onAmountLongClick(View view)
    {
        return true;
    }

    /**
     * Método para mostrar la información del monto ingresado y el total a recargar
     */
    private void updateAmountInfo()
    {
        // Obtener el total a pagar
        totalAmount = AppUtils.roundUpDecimals(enteredAmount * (limits.getRate() + 1), 2);
        infoLink.setVisibility(View.GONE);
        if(enteredAmount >= limits.getLowerBound())
        {
            if(totalAmount <= balance)
                amountInfo.setText(HtmlCompat.fromHtml(getString(2131887982,
                        AppUtils.formatDecimalFr(totalAmount, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            else
            {
                String needed;
                double difference = totalAmount - balance,
                        minimum = prefs.getInt(getString(2131887684), 10);
                if(difference < minimum)
                    needed = AppUtils.formatDecimalFr(minimum, 2, true);
                else
                    needed = AppUtils.formatDecimalFr(Math.ceil(totalAmount - balance), 2, true);
                amountInfo.setText(HtmlCompat.fromHtml(getString(2131887176,
                        needed), HtmlCompat.FROM_HTML_MODE_LEGACY));
                infoLink.setVisibility(View.VISIBLE);
            }
            amountInfo.setVisibility(View.VISIBLE);
        }
        else if(enteredAmount > 0)
        {
            amountInfo.setText(HtmlCompat.fromHtml(getString(2131887174,
                    AppUtils.formatDecimalFr(limits.getLowerBound(), 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            amountInfo.setVisibility(View.VISIBLE);
        }
        else
            amountInfo.setVisibility(View.GONE);
    }

    /**
     * Evento para limpiar el texto del ID
     */
    private void onClearClicked(View view)
    {
        Arrays.fill(values, "");
        Arrays.fill(valid, false);
        idField.setText(prefs.getString(getString(2131887651), ""));
        amountField.setText("");
        amountInfo.setVisibility(View.GONE);
        infoLink.setVisibility(View.GONE);
        updateSubmitButton();
        busy = false;
        clearButton.setVisibility(View.GONE);
        if(values[0].isEmpty())
            idField.requestFocus();
    }

    /**
     * Método que muestra un recibo con los datos del monto digitado y el total a recargar
     */
    private void showReceipt(View view)
    {
        if(valid[1])
        {
            String receiptString = getString(2131887835,
                    AppUtils.formatDecimalFr(enteredAmount, 2, true),
                    AppUtils.formatDecimalFr(limits.getRate() * 100, 2, true),
                    AppUtils.formatDecimalFr(totalAmount - enteredAmount, 2, true),
                    AppUtils.formatDecimalFr(totalAmount, 2, true));
            AppUtils.buildConfirmDialogWithMessage(host, 2131886790, receiptString).setPositiveButton(
                    2131886192, null).show();
        }
    }

    /**
     * Método que atiende la pulsación en el botón "Enviar" y confirma los datos de la recarga
     */
    private void onSubmitClicked(View view)
    {
        // Validación para bloquear entradas accidentales de múltiples clics
        if(!busy)
        {
            busy = true;
            String message = getString(2131887831, getString(2131886612),
                    AppUtils.formatPhoneNumber(values[0]),
                    AppUtils.formatParsedAmountFr(values[1], 2, true));
            AppUtils.buildConfirmDialogWithMessage(host, 2131886680, message).
                    setNegativeButton(2131886579, (dialogInterface, id) -> busy = false).
                    setPositiveButton(2131888023, (dialog, which) -> {
                        // Configurar el checkbox "Recordar ID"
                        if(prefs.getBoolean(getString(2131887646), true))
                            prefs.edit().putString(getString(2131887651), values[0]).apply();
                        else
                            prefs.edit().remove(getString(2131887651)).apply();
                        sendRecharge();
                    }).show();
        }
    }

    /**
     * Método privado para configurar la apariencia del botón "Efectuar recarga"
     */
    private void updateSubmitButton()
    {
        boolean validated = valid[0] && valid[1];
        submitButton.setEnabled(validated);
    }

    /**
     * Método para enviar la solicitud de recarga al servidor
     */
    private void sendRecharge()
    {
        // Configurar un diálogo para indicar que la transacción se está procesando
        View dialogLayout = getLayoutInflater().inflate(2131493207, null);
        final AlertDialog loadingDialog = new AlertDialog.Builder(host)
                .setView(dialogLayout)
                .setCancelable(false)
                .show();
        if(loadingDialog.getWindow() != null)
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Uso de SSL
        String url = !settings.getBoolean(getString(2131887751), true) ?
                NetworkErrorMessage.toHttp("https://api.example/wspds/recargar") :
                "https://api.example/wspds/recargar";
        request = new com.android.volley.toolbox.StringRequest(Request.Method.POST, url,
                response -> handleResponse(loadingDialog, response), error -> showRequestError(loadingDialog, error))
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> parameters = new HashMap<>();
                parameters.put(getString(2131887781), AppUtils.getAppIdentifier());
                parameters.put(getString(2131887780), AppUtils.getKeyString());
                parameters.put(getString(2131887618), host.getPackageName());
                parameters.put(getString(2131887745), prefs.getString(getString(2131887745), ""));
                parameters.put(getString(2131887461), prefs.getString(getString(2131887637), ""));
                parameters.put(getString(2131887485), prefs.getString(getString(2131887641), ""));
                parameters.put(getString(2131887459), prefs.getString(getString(2131887459), ""));
                parameters.put(getString(2131887728), idType);
                parameters.put(getString(2131887607), values[0]);
                parameters.put(getString(2131887584), Double.toString(totalAmount));
                parameters.put(getString(2131887521), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                parameters.put(getString(2131887570), Build.BRAND.toUpperCase(Locale.getDefault()));
                parameters.put(getString(2131887581), Build.MODEL.toUpperCase(Locale.getDefault()));
                parameters.put(getString(2131887382), Build.VERSION.RELEASE);
                return parameters;
            }
        };
        // Definir una demora muy grande hasta dar por perdida la recarga
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 0, 1.0F));
        if(requestQueue == null)
        {
            com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(host.getCacheDir(), 1024 * 1024);
            com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
            requestQueue = new com.android.volley.RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(request);
    }

    /**
     * Método que atiende la respuesta favorable del servidor
     */
    private void handleResponse(AlertDialog loadingDialog, String response)
    {
        Log.d("JSONSTR", response);
        int resultCoder = 500;
        String resultMessage = "";
        String newBalance = "0";
        request = null;
        try
        {
            JSONObject jsonResponse = new JSONObject(response);
            resultCoder = jsonResponse.getInt(getString(2131887721));
            resultMessage = jsonResponse.getString(getString(2131887572));
            if(resultCoder == 200)
                newBalance = jsonResponse.getString(getString(2131887433));
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            resultCoder = 500;
            if(resultMessage.isEmpty())
                resultMessage = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }
        if(loadingDialog.isShowing())
            loadingDialog.dismiss();
        if(resultCoder == 200)
        {
            prefs.edit().putString(getString(2131887631), newBalance).apply();
            String balanceString = prefs.getString(getString(2131887631),
                    getString(2131886080));
            balance = AppUtils.parseAmount(balanceString);
            AppUtils.buildConfirmDialogWithMessage(host, 2131887935, resultMessage).setPositiveButton(
                    2131886192, (dialogInterface, id) -> clearButton.performClick()).show();
            finishRecharge();
        }
        else
            AppUtils.buildConfirmDialogWithMessage(host, 2131886231, resultMessage).setPositiveButton(
                    2131886192, (dialogInterface, id) -> busy = false).show();
    }

    /**
     * Método que atiende las condiciones de error al comunicarse con el servidor
     */
    private void showRequestError(AlertDialog loadingDialog, com.android.volley.VolleyError error)
    {
        if(loadingDialog.isShowing())
            loadingDialog.dismiss();
        String errorMessage = new NetworkErrorMessage(error).toString();
        AppUtils.buildConfirmDialogWithMessage(host, 2131886231, errorMessage).setNegativeButton(
                2131886579, (dialogInterface, id) -> busy = false).setPositiveButton(
                2131887926, (dialogInterface, id) -> sendRecharge()).show();
    }

    /**
     * Muestra un diálogo para confirmar las limpieza de todos los campos
     */
    private void showClearConfirm()
    {
        AppUtils.buildConfirmDialog(host, 2131886680, 2131886655).setNegativeButton(
                2131886579, null).setPositiveButton(2131888024, (dialogInterface, id) -> {
            prefs.edit().remove(getString(2131887651)).apply();
            idField.setText("");
            idField.requestFocus();
            updateSubmitButton();
        }).show();
    }

    /**
     * Permitir limpiar la cédula o RIF con pulsación larga
     */
    private boolean onIdLongClick(View view)
    {
        if(AppUtils.validateField(getString(2131887600), values[0]))
            showClearConfirm();
        return true;
    }

    /**
     * Permite seguir llenando el monto con el teclado si se terminó de digitar la cédula o RIF
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        if(actionId == EditorInfo.IME_ACTION_NEXT)
        {
            if(values[1].isEmpty())
                amountField.requestFocus();
            else
                AppUtils.hideKeyboard(host);
        }
        return true;
    }

    /**
     * Muestra la página web de información de las recargas
     */
    private void onInfoClicked(View view)
    {
        if(callbacks != null)
            callbacks.onToggle(true);
    }

    /**
     * Atiende el resultado de la lista de pagos frecuentes
     */
    private void onScanResult(ActivityResult result)
    {
        if(result.getResultCode() == Activity.RESULT_OK && result.getData() != null)
        {
            idField.setText(result.getData().getStringExtra(getString(2131887607)));
            if(values[1].equals(getString(2131886107)))
                values[1] = "";
            if(values[1].isEmpty())
                amountField.requestFocus();
        }
    }

    /**
     * Permite abrir la lista de pagos frecuentes
     */
    private void onScanClicked(View view)
    {
        Intent intent = new Intent(host, PdsFrecuentesActivity.class);
        intent.putExtra(getString(2131887728), idType);
        intent.putExtra(getString(2131887585), sendFlag);
        launcher.launch(intent, this::onScanResult);
    }

    /**
     * Notifica al activity host que se completó la recarga y desbloquea la UI
     */
    private void finishRecharge()
    {
        if(callbacks != null)
            callbacks.refreshBalanceTitle();
        busy = false;
    }
}
