/*
 * Runs a support chat screen that keeps messages in a local BeneficiaryStore, shows them in a
 * ListView through FrequentAdapter and exchanges them with a backend through Volley POST requests.
 * Sending text or a picked photo first inserts a row with state 0 and then posts it. Success sets
 * state 2 for text or rewrites the image reference for photos; failure sets state 1 and offers a
 * retry. Once a user name is stored, a Timer ticks every 5 seconds on the main thread and fetches
 * only on the first tick or when the new-messages preference flag is true. Fetched messages are
 * stored, the last id is saved as the maximum id, and their ids are posted back as read.
 * pendingRequest holds the latest request so that back navigation and onDestroy can cancel it.
 */
package net.pridabex.pagomovilsms;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.RequestConfiguration;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.android.volley.Request;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.TextViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtencionAlUsuarioActivity extends AppCompatActivity {

    /**
     * The activity itself, kept as a field so lambdas and anonymous classes can pass a Context
     * without qualifying this.
     */
    private final Context context = this;

    private SharedPreferences messagePrefs;
    private SharedPreferences settingsPrefs;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Created during construction with the activity as its context; every read and write of chat
     * rows goes through it.
     */
    private final BeneficiaryStore database = new BeneficiaryStore(this);
    private String userKey;
    private String phoneNumber;
    /**
     * Registered while the activity is constructed; pickImage uses it so the picked image comes
     * back in onImagePicked.
     */
    protected final ActivityLauncher activityLauncher = ActivityLauncher.register(this);

    /**
     * Replaced as a whole by refreshList and clearMessages rather than changed in place, and a new
     * adapter is built around each new list.
     */
    private List messages = new ArrayList<>();

    private ListView messageList;

    private TextInputEditText messageInput;
    private ShapeableImageView photoButton;
    private FrequentAdapter adapter = null;
    /**
     * Trimmed current text of the input box, updated on every keystroke by the watcher set up in
     * onCreate.
     */
    private String message = "";
    /**
     * Text of the latest send or retry; sendMessage reads it when the request body is built, so it
     * must be set before sendMessage is called. refreshList clears the input box when message
     * equals it.
     */
    private String lastMessage = "";
    /**
     * Internal file name of the picked image, or the image path of a failed message that is being
     * retried.
     */
    private String imagePath = "";
    /**
     * Only the latest request is referenced, because each new request overwrites it, and success
     * callbacks set it back to null.
     */
    private StringRequest pendingRequest = null;
    /**
     * Makes the first polling tick fetch even when the new-messages flag is false.
     */
    private boolean firstRun = true;
    private boolean adsDisabled;
    private FrameLayout adContainer;
    private AdView adView;

    /**
     * Taken from an intent extra; while it is true and the input is empty, refreshList pre-fills a
     * payment notice. The first text send clears it.
     */
    private boolean prefillPayment = false;
    private Timer timer = null;

    /**
     * The delete button is enabled exactly while the confirmation box is checked. For example,
     * ticking and then unticking the box leaves the button disabled.
     */
    private static void setSubmitEnabled(Button enviarBtn, CompoundButton checkBox, boolean isChecked) {
        enviarBtn.setEnabled(isChecked);
    }

    private void loadAd() {
        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adView, R.string.banner_ad_unit_id);
    }

    /**
     * Expects a JSON object carrying the stored message id, which becomes the saved maximum id.
     * The row is then marked sent (state 2), and refreshList(true) also fetches any replies. On a
     * parse error the row keeps its state, but the button is still re-enabled and the dialog
     * closed.
     */
    private void onMessageSaved(long mensajeId, AlertDialog progressDialog, String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        photoButton.setEnabled(true);
        try {
            JSONObject jsonObject = new JSONObject(response);
            messagePrefs.edit().putLong(getString(R.string.clave_max_idmensaje), jsonObject.getLong(getString(R.string.clave_idmensaje))).apply();
            database.setMensajeEstado(mensajeId, 2);
            refreshList(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Re-posts the same row id. The body comes from lastMessage at that moment, not from the
     * stored row.
     */
    private void retrySend(long mensajeId, View view) {
        sendMessage(mensajeId);
    }

    /**
     * State 1 marks the row as failed, which is the case onItemLongClick offers to retry. The
     * photo button is re-enabled so the user can send again.
     */
    private void onSendError(AlertDialog progressDialog, long mensajeId, VolleyError error) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        photoButton.setEnabled(true);
        database.setMensajeEstado(mensajeId, 1);
        refreshList(false);
        Snackbar.make(refreshLayout, R.string.error_generico, Snackbar.LENGTH_LONG).setAction(R.string.rcb_reintentar, v -> retrySend(mensajeId, v)).setActionTextColor(AppUtils.getColorCompat(context, R.color.ad_pridabex_serioservicios)).show();
    }

    /**
     * The response is only logged; no local state depends on it.
     */
    private void onMarkReadSuccess(String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
    }

    private void retryMarkRead(String idMensajes, View view) {
        markAsRead(idMensajes);
    }

    /**
     * The retry Snackbar appears only while the pull-to-refresh spinner is still showing;
     * otherwise the error passes silently.
     */
    private void onMarkReadError(String idMensajes, VolleyError error) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
            Snackbar.make(refreshLayout, R.string.error_generico, Snackbar.LENGTH_INDEFINITE).setAction(R.string.rcb_reintentar, v -> retryMarkRead(idMensajes, v)).setActionTextColor(AppUtils.getColorCompat(context, R.color.ad_pridabex_serioservicios)).show();
        }
    }

    /**
     * Parses a JSON array. Each element is inserted as a received row with state 2, and its id is
     * appended to a comma list, so ids 12 and 13 give "12,13". The max-id preference is
     * overwritten on each element, so the last element's id is the one kept. markAsRead runs even
     * for an empty array, with an empty list. If the JSON fails partway, rows already inserted
     * stay but no ids are reported as read.
     */
    private void onMessagesLoaded(String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        boolean updated = false;

        try {
            JSONArray jsonArray = new JSONArray(response);
            String idMensajes = "";
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject mensajeJson = jsonArray.getJSONObject(i);
                if (!idMensajes.isEmpty()) {
                    idMensajes += ",";
                }
                idMensajes += mensajeJson.getString(getString(R.string.clave_idmensaje));
                // An empty photo field stores an empty image reference; otherwise the name is
                // formatted through rcb_imagen.
                database.insertMensaje((mensajeJson.getString(getString(R.string.clave_foto)).isEmpty()) ? "" : getString(R.string.rcb_imagen, mensajeJson.getString(getString(R.string.clave_foto))), mensajeJson.getString(getString(R.string.clave_mensaje)), mensajeJson.getString(getString(R.string.clave_texto)), mensajeJson.getString(getString(R.string.clave_fecha)), 2);
                messagePrefs.edit().putLong(getString(R.string.clave_max_idmensaje), mensajeJson.getLong(getString(R.string.clave_idmensaje))).apply();
                updated = true;
            }
            markAsRead(idMensajes);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        // The list is rebuilt only when at least one message arrived, so empty polls do not reset
        // the list position.
        if (updated) {
            refreshList(false);
        }
    }

    /**
     * Shows the spinner first so that onMessagesLoaded or onLoadError, which hide it, also decide
     * whether a new Snackbar appears.
     */
    private void retryLoadMessages(View view) {
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }
        fetchMessages();
    }

    /**
     * Fetches started by polling do not show the spinner, so their failures produce no Snackbar;
     * only pull-to-refresh and retry failures do.
     */
    private void onLoadError(VolleyError error) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
            Snackbar.make(refreshLayout, R.string.error_generico, Snackbar.LENGTH_LONG).setAction(R.string.rcb_reintentar, v -> retryLoadMessages(v)).setActionTextColor(AppUtils.getColorCompat(context, R.color.ad_pridabex_serioservicios)).show();
        }
    }

    /**
     * After the upload, the row's image reference is rewritten to the rcb_imagen form of the file
     * name and the local copy is deleted, so the row no longer points to a private file.
     */
    private void onUploadSuccess(long mensajeId, String removedImagePath, AlertDialog progressDialog, String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            messagePrefs.edit().putLong(getString(R.string.clave_max_idmensaje), jsonObject.getLong(getString(R.string.clave_idmensaje))).apply();
            database.setMensajeImagen(mensajeId, getString(R.string.rcb_imagen, removedImagePath));
            deleteFile(removedImagePath);
            refreshList(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Retries with the same decoded bitmap kept in the Snackbar lambda, so the image file is not
     * read again.
     */
    private void retryUpload(long mensajeId, String imagePath, Bitmap bitmap, String mensaje, View view) {
        uploadPhoto(mensajeId, imagePath, bitmap, mensaje);
    }

    /**
     * Like onSendError, this marks the row failed (state 1) and re-enables sending; the retry
     * keeps every argument needed to rebuild the upload.
     */
    private void onUploadError(AlertDialog progressDialog, long mensajeId, String imagePath, Bitmap bitmap, String mensaje, VolleyError error) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        photoButton.setEnabled(true);
        database.setMensajeEstado(mensajeId, 1);
        refreshList(false);
        Snackbar.make(refreshLayout, R.string.error_generico, Snackbar.LENGTH_LONG).setAction(R.string.rcb_reintentar, v -> retryUpload(mensajeId, imagePath, bitmap, mensaje, v)).setActionTextColor(AppUtils.getColorCompat(context, R.color.ad_pridabex_serioservicios)).show();
    }


    /**
     * Reloads all rows from the store and rebuilds the adapter, then scrolls to the last item.
     * When checkUpdates is true, it then asks the backend for new messages.
     */
    private void refreshList(boolean checkUpdates) {
        messages = database.getMensajes();
        // An empty store gets a welcome row built from the first word of the user name held in
        // phoneNumber, so "Ana María" gives "Ana". It is stored with category "A" and state 2.
        if (messages.size() == 0) {
            database.insertMensaje("", getString(R.string.msg_bienvenida, phoneNumber.split(" ")[0]), "", "A", 2);
            messages = database.getMensajes();
        }
        adapter = new FrequentAdapter(context, messages);
        messageList.setAdapter(adapter);
        messageList.setSelection(adapter.getCount() - 1);
        // After a send, message still equals lastMessage, so the second branch clears the input
        // box. At startup both are empty, which also clears it.
        if (prefillPayment && message.isEmpty()) {
            messageInput.setText("Hola, realicé un pago para recargar la Billetera de Pago de Servicios, mi número de comprobante es: #");
            messageInput.setSelection(message.length());
            messageInput.requestFocus();
        } else if (message.equals(lastMessage)) {
            messageInput.setText("");
            messageInput.requestFocus();
        }
        if (checkUpdates) {
            fetchMessages();
        }
    }

    /**
     * The AdView is created even when ads are disabled, so the lifecycle methods can pause, resume
     * and destroy it without a null check on that path.
     */
    private void initAds() {
        adContainer = findViewById(R.id.adview_mensajes);
        adView = new AdView(context);
        if (adsDisabled) {
            adContainer.setVisibility(View.GONE);
        } else {
            MobileAds.initialize(this);
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(Collections.singletonList("ABCDEF012345")).build());
            // Loading is posted to run later on the main thread, after onCreate has returned.
            adContainer.post(this::loadAd);
        }
    }

    /*
    Envía un mensaje nuevo al backend PagoMovilSMS
     */

    private void sendMessage(final long mensajeId) {

        // A non-cancelable progress dialog blocks the screen until one of the callbacks dismisses
        // it.
        View progressView = getLayoutInflater().inflate(R.layout.dialog_progress, findViewById(R.id.layout_progress));
        AlertDialog progressDialog = new AlertDialog.Builder(context).setView(progressView).setCancelable(false).show();
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Disabled until a callback runs, so the same button cannot start a second send while one
        // is in flight.
        photoButton.setEnabled(false);

        // HTTPS is used by default; only when the preference is explicitly false is the address
        // rewritten through NetworkErrorMessage.toHttp.
        final String urlSendMessage = (!settingsPrefs.getBoolean(getString(R.string.clave_preferencia_https), true)) ? NetworkErrorMessage.toHttp("https://pagomovil-api.example/ws/enviarMensaje") : "https://pagomovil-api.example/ws/enviarMensaje";

        // Volley calls getParams when it builds the request body, so the fields read here are
        // their values at send time.
        pendingRequest = new StringRequest(Request.Method.POST, urlSendMessage, response -> onMessageSaved(mensajeId, progressDialog, response), error -> onSendError(progressDialog, mensajeId, error)) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put(getString(R.string.param_app), AppUtils.getAppIdentifier());
                params.put(getString(R.string.param_app_key), AppUtils.getKeyString());
                params.put(getString(R.string.param_app_package), getPackageName());
                params.put(getString(R.string.clave_user_id), userKey);
                params.put(getString(R.string.clave_fecha), getString(R.string.hoy));
                params.put(getString(R.string.clave_mensaje), lastMessage);
                params.put(getString(R.string.clave_texto), "");
                params.put(getString(R.string.clave_telefono), phoneNumber.trim());
                params.put(getString(R.string.param_app_version), Integer.toString(170));
                params.put(getString(R.string.param_phone_manufacturer), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.param_phone_brand), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.param_phone_model), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.param_android_version), Build.VERSION.RELEASE);
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };

        // Timeout of 60000 ms, one retry and a backoff multiplier of 1.0, so the second attempt
        // also waits up to 60 s, about 120 s in all.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, (float) 1.0));

        // Each call builds its own queue with a 1 MiB (1,048,576 byte) disk cache. It is started
        // before the request is added and stopped by the finished listener once that single
        // request completes.
        DiskBasedCache diskCache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        BasicNetwork basicNetwork = new BasicNetwork(new HurlStack());
        RequestQueue requestQueue = new RequestQueue(diskCache, basicNetwork);

        requestQueue.start();
        requestQueue.addRequestFinishedListener(q -> requestQueue.stop());
        requestQueue.add(pendingRequest);
    }

    /**
     * Marca como leídos en el backend PagoMovilSMS los mensajes recibidos
     */

    private void markAsRead(String idMensajes) {

        // Same URL choice as sendMessage: HTTPS unless the preference is false.
        final String urlMarkRead = (!settingsPrefs.getBoolean(getString(R.string.clave_preferencia_https), true)) ? NetworkErrorMessage.toHttp("https://pagomovil-api.example/ws/marcarLeidos") : "https://pagomovil-api.example/ws/marcarLeidos";

        pendingRequest = new StringRequest(Request.Method.POST, urlMarkRead, response -> onMarkReadSuccess(response), error -> onMarkReadError(idMensajes, error)) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put(getString(R.string.param_app), AppUtils.getAppIdentifier());
                params.put(getString(R.string.param_app_key), AppUtils.getKeyString());
                params.put(getString(R.string.param_app_package), getPackageName());
                params.put(getString(R.string.clave_user_id), userKey);
                // Comma-separated ids from onMessagesLoaded, for example "12,13", or an empty
                // string when nothing arrived.
                params.put(getString(R.string.clave_idmensajes), idMensajes);
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };

        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, (float) 1.0));

        DiskBasedCache diskCache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        BasicNetwork basicNetwork = new BasicNetwork(new HurlStack());
        RequestQueue requestQueue = new RequestQueue(diskCache, basicNetwork);

        requestQueue.start();
        requestQueue.addRequestFinishedListener(q -> requestQueue.stop());
        requestQueue.add(pendingRequest);
    }

    /**
     * Pide la lista de mensajes nuevos al backend en PagoMovilSMS
     */

    private void fetchMessages() {

        final String urlFetchMessages = (!settingsPrefs.getBoolean(getString(R.string.clave_preferencia_https), true)) ? NetworkErrorMessage.toHttp("https://pagomovil-api.example/ws/mensajes") : "https://pagomovil-api.example/ws/mensajes";

        pendingRequest = new StringRequest(Request.Method.POST, urlFetchMessages, response -> onMessagesLoaded(response), error -> onLoadError(error)) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put(getString(R.string.param_app), AppUtils.getAppIdentifier());
                params.put(getString(R.string.param_app_key), AppUtils.getKeyString());
                params.put(getString(R.string.param_app_package), getPackageName());
                params.put(getString(R.string.clave_user_id), userKey);
                // The new-messages flag is cleared inside getParams, so it resets only once Volley
                // actually builds this request's body.
                messagePrefs.edit().putBoolean(getString(R.string.clave_mensajes_nuevos), false).apply();
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };

        // Same single-request queue and 60 s, one-retry policy as the other requests.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, (float) 1.0));

        DiskBasedCache diskCache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        BasicNetwork basicNetwork = new BasicNetwork(new HurlStack());

        RequestQueue requestQueue = new RequestQueue(diskCache, basicNetwork);

        requestQueue.start();
        requestQueue.addRequestFinishedListener(q -> requestQueue.stop());
        requestQueue.add(pendingRequest);
    }

    /**
     * Sube una imagen al backend PagoMovilSMS
     */
    private void uploadPhoto(final long mensajeId, final String path, final Bitmap bitmap, final String pie) {

        View progressView = getLayoutInflater().inflate(R.layout.dialog_progress, findViewById(R.id.layout_progress));
        AlertDialog progressDialog = new AlertDialog.Builder(context).setView(progressView).setCancelable(false).show();
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Same URL rule as the other requests, written with the condition the other way round:
        // HTTPS when the preference is true or missing.
        final String urlUploadImage = (settingsPrefs.getBoolean(getString(R.string.clave_preferencia_https), true)) ? "https://pagomovil-api.example/ws/subirFoto" : NetworkErrorMessage.toHttp("https://pagomovil-api.example/ws/subirFoto");

        pendingRequest = new StringRequest(Request.Method.POST, urlUploadImage, response -> onUploadSuccess(mensajeId, path, progressDialog, response), error -> onUploadError(progressDialog, mensajeId, path, bitmap, pie, error)) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put(getString(R.string.param_app), AppUtils.getAppIdentifier());
                params.put(getString(R.string.param_app_key), AppUtils.getKeyString());
                params.put(getString(R.string.param_app_package), getPackageName());
                params.put(getString(R.string.clave_user_id), userKey);
                params.put(getString(R.string.clave_fecha), getString(R.string.hoy));
                // The pie parameter carries the local file name, while the message parameter
                // carries the caption.
                params.put(getString(R.string.param_pie), path);
                // The whole bitmap is Base64-encoded into the form body by AppUtils, so large
                // images make large requests.
                params.put(getString(R.string.clave_foto), AppUtils.encodeBitmapToBase64(bitmap));
                params.put(getString(R.string.clave_mensaje), pie);
                params.put(getString(R.string.clave_telefono), phoneNumber.trim());
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };

        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, (float) 1.0));

        DiskBasedCache diskCache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        BasicNetwork basicNetwork = new BasicNetwork(new HurlStack());

        RequestQueue requestQueue = new RequestQueue(diskCache, basicNetwork);

        requestQueue.start();
        requestQueue.addRequestFinishedListener(q -> requestQueue.stop());
        requestQueue.add(pendingRequest);
    }

    /**
     * Muestra un diálogo para recibir el nombre del usuario
     */
    private void showNameDialog() {
        View nameDialogView = getLayoutInflater().inflate(R.layout.dialog_nombre, findViewById(R.id.layout_top));
        TextView inputName = nameDialogView.findViewById(R.id.input_name);

        // A one-element array lets the watcher and the positive-button lambda share a value they
        // can both change.
        String[] userName = {""};

        // The positive button is fetched from the dialog returned by show(), because AlertDialog
        // buttons exist only once the dialog is shown.
        Button aceptarBtn = new AlertDialog.Builder(context).setView(nameDialogView).setCancelable(false).setNegativeButton(R.string.rcb_cancelar, (dialog, which) -> onNameCancel(dialog, which)).setPositiveButton(R.string.rcb_aceptar, (dialog, which) -> saveName(userName, dialog, which)).setTitle(R.string.rcb_ayuda).show().getButton(DialogInterface.BUTTON_POSITIVE);

        aceptarBtn.setEnabled(false);

        inputName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                userName[0] = s.toString().trim();
                // Whitespace-only names leave Accept disabled, because the text is trimmed first.
                aceptarBtn.setEnabled(!userName[0].isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Without a name the chat cannot start, so cancelling closes the screen.
     */
    private void onNameCancel(DialogInterface dialog, int which) {
        this.finish();
    }

    /**
     * The name is stored in phoneNumber, which feeds both the welcome row and the phone parameter
     * of uploads. The list fetches only if the new-messages flag is already set.
     */
    private void saveName(String[] userName, DialogInterface dialog, int which) {
        phoneNumber = userName[0];
        settingsPrefs.edit().putString(getString(R.string.clave_nombre_usuario), userName[0]).apply();
        refreshList(messagePrefs.getBoolean(getString(R.string.clave_mensajes_nuevos), false));
    }

    /**
     * Inicia el sondeo para recibir los mensajes enviados al usuario
     */

    private void startPolling() {
        // refreshList(false) shows stored rows at once, without waiting for the first timer tick.
        timer = new Timer();
        refreshList(false);

        timer.schedule(new TimerTask() {

            private void poll() {
                // Fetches when the flag is set or on the first tick. firstRun is already false
                // when it is written, so the flag is reset to false before the fetch.
                if (messagePrefs.getBoolean(getString(R.string.clave_mensajes_nuevos), false) || firstRun) {
                    firstRun = false;
                    messagePrefs.edit().putBoolean(getString(R.string.clave_mensajes_nuevos), firstRun).apply();
                    refreshList(true);
                }
            }

            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread; posting to the main looper keeps every
                // view and adapter change on the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> poll());
            }
        }, 0, 5000);
    }

    private void onSendClick(View v) {
        // Blank input, which is empty after trimming, sends nothing.
        if (!message.isEmpty()) {
            lastMessage = message;
            AppUtils.hideKeyboard(this);
            // State 0 marks the row as pending. Its id is then read with getMaxMensajeId, which
            // assumes the new row has the highest id.
            database.insertMensaje("", message, "", getString(R.string.hoy), 0);
            long ultimoId = database.getMaxMensajeId();
            // Refreshing before sending shows the pending row and clears the input, because
            // message now equals lastMessage.
            refreshList(false);
            database.markPendingMensajes();
            sendMessage(ultimoId);
            prefillPayment = false;
        }
    }

    private void onPhotoCaptionConfirmed(String[] captionHolder, Bitmap bitmap, DialogInterface dialogInterface, int which) {
        // Same order as onSendClick, but the row carries the saved image file name and the caption
        // captured by TextCaptureWatcher.
        database.insertMensaje(imagePath, captionHolder[0], "", getString(R.string.hoy), 0);
        refreshList(false);
        long ultimoId = database.getMaxMensajeId();
        refreshList(false);
        database.markPendingMensajes();
        uploadPhoto(ultimoId, imagePath, bitmap, captionHolder[0]);
    }

    private void onImagePicked(ActivityResult result) {
        // Cancelled picks are ignored; imagePath keeps its previous value.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Uri capturedImageUri = result.getData().getData();
            Bitmap image = AppUtils.loadSampledBitmap(context, capturedImageUri.toString());
            // The sampled bitmap is saved to a private file whose name becomes imagePath.
            // Cancelling the caption dialog does not remove that file.
            imagePath = AppUtils.saveBitmapToFile(context, userKey, image);
            View inputView = getLayoutInflater().inflate(R.layout.dialog_pie, findViewById(R.id.layout_image));
            AppCompatImageView capturedImage = inputView.findViewById(R.id.pick_photo);
            TextView inputCaption = inputView.findViewById(R.id.input_caption);
            String[] caption = {""};

            capturedImage.setImageBitmap(image);

            new AlertDialog.Builder(context).setView(inputView).setCancelable(false).setNegativeButton(R.string.rcb_cancelar, null).setPositiveButton(R.string.rcb_confirmar, (dialog, which) -> onPhotoCaptionConfirmed(caption, image, dialog, which)).show();

            // The watcher is attached after show() and writes the trimmed caption into caption[0],
            // which the confirm lambda reads.
            inputCaption.addTextChangedListener(new TextCaptureWatcher(this, caption));
        }
    }

    private void pickImage(View v) {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        activityLauncher.launch(i, this::onImagePicked);
    }

    /**
     * Removes only the local row; no request is sent to the backend.
     */
    private void deleteMessage(final long selectedMessageId, DialogInterface dialog, int which) {
        database.deleteMensaje(selectedMessageId);
        refreshList(false);
    }

    private void copyMessage(final MessageItem item, DialogInterface dialog, int which) {
        AppUtils.copyToClipboardWithMessage(context, item.getMensaje(), "Mensaje copiado");
    }

    /**
     * Retries a failed row. The row's status view gets a tinted lock icon, and lastMessage and
     * imagePath are restored from the item. A row without an image is re-posted as text; otherwise
     * its private file is decoded and uploaded again.
     */
    private void attachMessageToPayment(TextView textView, final MessageItem item, final long selectedMessageId, DialogInterface dialog, int which) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock, 0);
        ColorStateList colorStateList = AppUtils.buildSingleColorStateList(context, R.color.divider_pridabex_mensajes);
        TextViewCompat.setCompoundDrawableTintList(textView, colorStateList);

        lastMessage = item.getMensaje();
        imagePath = item.getImagePath();

        if (imagePath.isEmpty()) {
            sendMessage(selectedMessageId);
        } else {
            Bitmap image = null;
            try {
                FileInputStream fis = context.openFileInput(imagePath);
                image = BitmapFactory.decodeStream(fis);
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // When the file cannot be opened or decoded, nothing is sent and the row stays failed.
            if (image != null) {
                uploadPhoto(selectedMessageId, imagePath, image, lastMessage);
            }
        }

    }

    private boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        AppUtils.hideKeyboard(this);
        final MessageItem item = adapter.getItem(position);
        final long selectedMessageId = id;
        TextView mensajeEst = view.findViewById(R.id.tradeSeller);
        // Failed rows (state 1) get the plain delete prompt. Other rows describe their status:
        // category equal to the hoy string means sending, state 0 means pending, otherwise sent.
        // getFecha is expected to hold at least three space-separated parts.
        String message = (item.getEstado() == 1) ? getString(R.string.confirm_delete_msg) : getString(R.string.confirm_delete_msg_status, getString((item.getCategory().contentEquals(getString(R.string.hoy))) ? R.string.rcb_estado_envio : (item.getEstado() == 0) ? R.string.rcb_estado_pendiente : R.string.rcb_estado_enviado), item.getFecha().split(" ")[0], item.getFecha().split(" ")[1], item.getFecha().split(" ")[2]);

        MaterialAlertDialogBuilder alertDialogBuilder = AppUtils.buildConfirmDialogWithMessage(context, R.string.tip_delete_msg_title, message);
        // Row 0 holds the welcome message, so it cannot be deleted or copied.
        if (position > 0) {
            alertDialogBuilder.setNeutralButton(R.string.rcb_eliminar, (dialogInterface, i) -> deleteMessage(selectedMessageId, dialogInterface, i));
            if (!item.getMensaje().isEmpty()) {
                alertDialogBuilder.setNegativeButton(R.string.rcb_copiar_mensaje, (dialog, which) -> copyMessage(item, dialog, which));
            }
        }
        // For failed rows this replaces the copy button with Cancel, because a dialog has only one
        // negative button, and adds Retry.
        if (item.getEstado() == 1) {
            alertDialogBuilder.setNegativeButton(R.string.rcb_cancelar, null);
            alertDialogBuilder.setPositiveButton(R.string.rcb_reintentar, (dialog, which) -> attachMessageToPayment(mensajeEst, item, selectedMessageId, dialog, which));
        } else {
            alertDialogBuilder.setPositiveButton(R.string.rcb_aceptar, null);
        }

        alertDialogBuilder.show();
        // Returning true consumes the long press so no click follows it.
        return true;
    }

    private void clearMessages(DialogInterface dialogInterface, int which) {
        // The store is reset with the saved user name, or the default name when none is saved. The
        // adapter is then rebuilt here directly, skipping refreshList's prefill and fetch steps.
        this.messages = this.database.resetMensajes(this.settingsPrefs.getString(getString(R.string.clave_nombre_usuario), this.getString(R.string.default_user_name)));
        this.adapter = new FrequentAdapter(this.context, this.messages);
        this.messageList.setAdapter(this.adapter);
        this.messageList.setSelection(this.adapter.getCount() - 1);
    }

    @Override
    public void onBackPressed() {
        // Cancels only the latest request; its callbacks then do not run.
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atencion_al_usuario);

        messagePrefs = getSharedPreferences(getString(R.string.pridabex_prefs), Context.MODE_PRIVATE);
        settingsPrefs = getSharedPreferences(getString(R.string.application_prefs), Context.MODE_PRIVATE);

        // Falls back to default_key when no id is saved, and the same value is attached to crash
        // reports.
        userKey = messagePrefs.getString(getString(R.string.clave_user_id), getString(R.string.default_key));
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(userKey);

        Intent extraParams = getIntent();
        adsDisabled = extraParams.getBooleanExtra(getString(R.string.clave_disable_ads), false);
        prefillPayment = extraParams.getBooleanExtra(getString(R.string.clave_prefill_payment), false);

        refreshLayout = findViewById(R.id.refresh_messages);
        messageList = findViewById(R.id.list_messages);

        messageInput = findViewById(R.id.input_message);

        photoButton = findViewById(R.id.send_photo);

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                message = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        photoButton.setOnClickListener(this::onSendClick);

        ShapeableImageView pickPhotoBtn = findViewById(R.id.pick_photo);
        pickPhotoBtn.setOnClickListener(this::pickImage);

        // Pull-to-refresh calls fetchMessages directly; onMessagesLoaded or onLoadError hides the
        // spinner.
        refreshLayout.setOnRefreshListener(this::fetchMessages);

        messageList.setOnItemLongClickListener(this::onItemLongClick);

        database.markPendingMensajes();

        initAds();

        // The saved user name is read into phoneNumber. When it is empty, the name dialog runs and
        // polling does not start.
        this.phoneNumber = this.settingsPrefs.getString(getString(R.string.clave_nombre_usuario), "");
        if (this.phoneNumber.isEmpty()) {
            this.showNameDialog();
        } else {
            this.startPolling();
        }
        AppUtils.hideKeyboard(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_mensajes, menu);
        return true;
    }

    /**
     * Cancelling the timer stops polling, so no tick can touch the views after destruction.
     */
    @Override
    protected void onDestroy() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_reset_msgs) {
            AppUtils.hideKeyboard(this);
            View resetDialogView = getLayoutInflater().inflate(R.layout.confirm_message, findViewById(R.id.border_dialog_message));
            TextView tipMessage = resetDialogView.findViewById(R.id.message_status);
            CheckBox okDialogCheckbox = resetDialogView.findViewById(R.id.view_seen);
            tipMessage.setText(R.string.tip_reset_admin_chat);
            okDialogCheckbox.setText(R.string.tip_remove_seen);
            // The delete button starts disabled and is enabled only through the checkbox listener
            // set just below.
            Button deleteBtn = new AlertDialog.Builder(context).setView(resetDialogView).setCancelable(false).setTitle(R.string.rcb_resetear_mensajes).setNegativeButton(R.string.rcb_cancelar, null).setPositiveButton(R.string.rcb_eliminar, (dialog, which) -> clearMessages(dialog, which)).show().getButton(DialogInterface.BUTTON_POSITIVE);
            deleteBtn.setEnabled(false);
            okDialogCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> setSubmitEnabled(deleteBtn, buttonView, isChecked));
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
