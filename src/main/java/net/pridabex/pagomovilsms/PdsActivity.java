/*
 * Hosts the bill-payment and recharge section. On creation it takes the server reply passed in the
 * launching intent, stores its user fields in shared preferences, and turns its payments array
 * into PaymentPlan objects. It then shows either the instructions screen or a grid fragment. When
 * a hosted fragment picks an entry through the PagoCallback methods, the content area is swapped
 * for a fragment chosen by the service label, using limits looked up from the parsed list. Three
 * POST calls (logout, profile update, service reload) share one lazily started Volley queue and
 * the currentRequest field, whose tag holds a Runnable that onPause stores and onResume replays.
 * Integer flags in the replies pick which dialog appears; most dialog buttons close the activity.
 */
package net.pridabex.pagomovilsms;

import app.host.PagoCallback;

import com.android.volley.Request;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.RequestConfiguration;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PagoCallback so hosted fragments can report selections, profile edits and logout
 * requests back here. Most methods read prefs, settingsPrefs, infoCard or titleView, which are
 * only set in onCreate, so none of them may run before onCreate has set those fields.
 */
public class PdsActivity extends AppCompatActivity implements PagoCallback {

    /**
     * Created in a field initializer, so the launcher already exists when onCreate runs. It starts
     * the instructions and terms screens with result callbacks, and opens browser intents without
     * one.
     */
    protected final ActivityLauncher resultLauncher = ActivityLauncher.register(this);
    /**
     * Kept as a field so lambdas and the anonymous request subclasses can pass the activity
     * wherever a Context is required.
     */
    private final Context context = this;

    /**
     * Main app preferences holding session, user and bank entries; the services reply writes them,
     * and logout and clearSession remove them.
     */
    private SharedPreferences prefs;
    /**
     * Settings store, read for the secure-connection flag, the user id and one value that is
     * forwarded to the service fragments.
     */
    private SharedPreferences settingsPrefs;

    /**
     * Phone identifier sent with every request and set as the crash-report user id; it is empty
     * only until onCreate reads it from prefs.
     */
    private String phone = "";
    private String userId;
    /**
     * JSON text of the payments array. It is null until saveUserData extracts it, may be replaced
     * by the cached file's line, and is handed unchanged to the grid fragment.
     */
    private String jsonData;
    /**
     * Label of the service currently on screen. It is empty on the grid, and menu item 1 is shown
     * only while it equals the help label.
     */
    private String selectedService = "";
    /**
     * Raw list whose elements are PaymentPlan objects. It is null until parseServicesFromMemory
     * first builds it, and is rebuilt on each successful parse.
     */
    private List services;
    /**
     * The request most recently added to the queue. Reply handlers set it back to null, and
     * onPause, onBackPressed and onDestroy cancel it while it is still set.
     */
    private StringRequest currentRequest = null;
    /**
     * Built by whichever request method runs first, reused by later calls, and stopped in
     * onDestroy.
     */
    private RequestQueue requestQueue;
    /**
     * Retry action taken from the cancelled request's tag in onPause; onResume runs it once.
     */
    private Runnable resumeRequest;

    private CardView infoCard;
    private TextView titleView;
    private FrameLayout adContainer;
    private AdView adManager;

    /**
     * False only when the activity was started with both the from-internet and from-saved extras.
     * It controls the banner and is passed to fragments and to the instructions screen.
     */
    private boolean showAds;
    private boolean fromExternal;
    private boolean fromSaved;
    /**
     * True while the grid is shown. It decides whether back leaves the activity or returns to the
     * grid, and which menu items are visible.
     */
    private boolean onMainScreen = true;
    /**
     * Set by onToggle and read only when building the arguments for the movements fragment.
     */
    private boolean isBilletera = false;

    /* =====================================================================
     *  Session / profile network calls
     * ===================================================================== */

    private void requestLogout() {
        // Sends the logout POST behind a non-cancelable loading dialog. handleLogoutResponse or
        // onLogoutError dismisses the dialog and decides what happens next.
        final AlertDialog waitDialog;

        View loadView = getLayoutInflater().inflate(R.layout.alertdialog_loading, null);
        waitDialog = new AlertDialog.Builder(context)
            .setView(loadView)
            .setCancelable(false)
            .show();

        if (waitDialog.getWindow() != null) {
            // A transparent window background means only the inflated loading layout is visible,
            // not the dialog frame around it.
            waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        String endpoint = "https://pridabex-apps.net/wspds/cerrarSesion";
        // Keeps the https address unless the secure setting is stored as false, in which case
        // NetworkErrorMessage.toHttp rewrites it. Because the default is true, https is used when
        // the setting was never saved.
        endpoint = settingsPrefs.getBoolean(getString(R.string.key_secure), true) ? endpoint : NetworkErrorMessage.toHttp(endpoint);

        // Volley delivers the success and error callbacks on the main thread, so the handlers can
        // touch dialogs, preferences and views directly.
        currentRequest = new StringRequest(Request.Method.POST, endpoint,
            response -> handleLogoutResponse(waitDialog, response),
            error -> onLogoutError(waitDialog, error)) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the form body, so the token, session id
                // and DNI are read from prefs at send time, not when the request object is
                // created.
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.key_app_id), AppUtils.getAppIdentifier());
                params.put(getString(R.string.key_app_key), AppUtils.getKeyString());
                params.put(getString(R.string.key_package), context.getPackageName());
                params.put(getString(R.string.key_access_token), prefs.getString(getString(R.string.key_access_token), ""));
                params.put(getString(R.string.key_session_id), prefs.getString(getString(R.string.pref_session_id), ""));
                params.put(getString(R.string.key_user_dni), prefs.getString(getString(R.string.pref_user_dni), ""));
                params.put(getString(R.string.key_phone), phone);
                // Logs only the parameter names, never their values.
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
        // First timeout of 60 000 ms, one retry, backoff multiplier 1.0. Volley increases the
        // timeout by itself times the multiplier, so the retry may wait up to 120 000 ms.
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        // The tag is the resume action used by onPause. It reruns the logout only if this loading
        // dialog is still showing, and dismisses it first so the rerun's own dialog is the only
        // one on screen.
        currentRequest.setTag((Runnable) () -> { if (waitDialog.isShowing()) { waitDialog.dismiss(); requestLogout(); } });

        // Lazy queue setup shared by the three request methods. The first caller builds the queue
        // with a 1 MiB (1 048 576 byte) disk cache in the app cache directory and starts it; later
        // calls reuse it.
        if (requestQueue == null) {
            DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(currentRequest);
    }

    /**
     * Posts the edited values together with the session data and the device make and model. There
     * is no loading dialog, and the reply only changes prefs when it reports success.
     */
    private void sendProfileUpdate(String account, String dniNumber) {
        String endpoint = "https://pridabex-apps.net/wspds/actualizarPerfil";
        // Same secure-setting switch between https and the rewritten address as in requestLogout.
        endpoint = settingsPrefs.getBoolean(getString(R.string.key_secure), true) ? endpoint : NetworkErrorMessage.toHttp(endpoint);

        currentRequest = new StringRequest(Request.Method.POST, endpoint,
            response -> onProfileResponse(account, dniNumber, response),
            error -> onProfileError(account, dniNumber, error)) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.key_app_id), AppUtils.getAppIdentifier());
                params.put(getString(R.string.key_app_key), AppUtils.getKeyString());
                params.put(getString(R.string.key_package), context.getPackageName());
                params.put(getString(R.string.key_phone), phone);
                params.put(getString(R.string.key_session_id), prefs.getString(getString(R.string.pref_session_id), ""));
                params.put(getString(R.string.key_user_dni), prefs.getString(getString(R.string.pref_user_dni), ""));
                // The account argument is sent under the key_bank name and dniNumber under
                // key_account.
                params.put(getString(R.string.key_bank), account);
                params.put(getString(R.string.key_account), dniNumber);
                // Make and model are upper-cased with the default locale before sending.
                params.put(getString(R.string.key_manufacturer), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.key_model), Build.MODEL.toUpperCase(Locale.getDefault()));
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        // The resume action repeats the update without any condition, since no dialog is tied to
        // this request.
        currentRequest.setTag((Runnable) () -> sendProfileUpdate(account, dniNumber));

        if (requestQueue == null) {
            DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(currentRequest);
    }

    /**
     * Asks the server for the user data and payments of the given bank behind a loading dialog;
     * handleServicesResponse then decides whether to continue or close. It is called with the
     * default bank name when there is no cached data or the user asks to reload.
     */
    private void loadServices(String bank) {
        final AlertDialog waitDialog;

        View loadView = getLayoutInflater().inflate(R.layout.alertdialog_loading,
            (ViewGroup) findViewById(R.id.loading_root));
        waitDialog = new AlertDialog.Builder(context)
            .setView(loadView)
            .setCancelable(false)
            .show();

        if (waitDialog.getWindow() != null) {
            waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        String endpoint = "https://pridabex-apps.net/wspds/cargarServicios";
        // Same secure-setting switch as the other two requests.
        endpoint = settingsPrefs.getBoolean(getString(R.string.key_secure), true) ? endpoint : NetworkErrorMessage.toHttp(endpoint);

        currentRequest = new StringRequest(Request.Method.POST, endpoint,
            response -> handleServicesResponse(waitDialog, response),
            error -> onServicesError(waitDialog, bank, error)) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.key_app_id), AppUtils.getAppIdentifier());
                params.put(getString(R.string.key_app_key), AppUtils.getKeyString());
                params.put(getString(R.string.key_package), getPackageName());
                params.put(getString(R.string.key_access_token), prefs.getString(getString(R.string.key_access_token), ""));
                params.put(getString(R.string.key_session_id), prefs.getString(getString(R.string.pref_session_id), ""));
                params.put(getString(R.string.key_user_dni), prefs.getString(getString(R.string.pref_user_dni), ""));
                params.put(getString(R.string.key_phone), phone);
                // The chosen bank is sent with the device details so the reply can carry that
                // bank's payments.
                params.put(getString(R.string.key_bank_selected), bank);
                params.put(getString(R.string.key_manufacturer), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.key_brand), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.key_model), Build.MODEL.toUpperCase(Locale.getDefault()));
                // The Android release string is sent as it is, without upper-casing.
                params.put(getString(R.string.key_android_version), Build.VERSION.RELEASE);
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
        currentRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        // Same guarded replay as for logout: it reruns only while the dialog is showing, and
        // passes the same bank again.
        currentRequest.setTag((Runnable) () -> { if (waitDialog.isShowing()) { waitDialog.dismiss(); loadServices(bank); } });

        if (requestQueue == null) {
            DiskBasedCache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(currentRequest);
    }

    /**
     * Handles a connection failure of the profile update. It clears currentRequest so onPause has
     * nothing to replay, then offers a retry that resends the same two values.
     */
    private void onProfileError(String account, String dniNumber, VolleyError error) {
        currentRequest = null;
        AppUtils.buildConfirmDialogWithMessage(context, R.string.msg_error_conexion,
                new NetworkErrorMessage(error).toString())
            .setNegativeButton(R.string.boton_cancelar, null)
            .setPositiveButton(R.string.boton_reintentar, (dialog, which) -> sendProfileUpdate(account, dniNumber))
            .show();
    }

    /**
     * Reads the integer stored under key_detail.
     */
    private void onProfileResponse(String account, String dniNumber, String response) {
        Log.d("JSONSTR", response);
        currentRequest = null;

        // Starts at 500, so a body that is not JSON or lacks the field counts as a failure. Only
        // 200 stores the account and DNI locally; every other outcome is silent.
        int detail = 500;
        try {
            JSONObject json = new JSONObject(response);
            detail = json.getInt(getString(R.string.key_detail));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (detail == 200) {
            prefs.edit()
                .putString(getString(R.string.key_user_account), account)
                .putString(getString(R.string.pref_user_dni), dniNumber)
                .apply();
        }
    }

    /**
     * Logout reply. The message is read only when detail is not 200.
     */
    private void handleLogoutResponse(AlertDialog waitDialog, String response) {
        Log.d("JSONSTR", response);
        currentRequest = null;

        String message = "";
        // Because detail defaults to 500, an unparseable body leads to the retry dialog with an
        // empty message.
        int detail = 500;

        try {
            JSONObject json = new JSONObject(response);
            detail = json.getInt(getString(R.string.key_detail));
            if (detail != 200) {
                message = json.getString(getString(R.string.key_message));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Dismissed before either outcome, so the spinner never stays on top of the next dialog or
        // of the closing activity.
        if (waitDialog.isShowing()) waitDialog.dismiss();

        if (detail == 200) {
            // On success this removes the stored name, bank id, phone numbers, names and account
            // type, plus two keys given by resource id, and then returns to the caller.
            prefs.edit()
                .remove(getString(2131887639))
                .remove(getString(R.string.key_user_names))
                .remove(getString(R.string.key_bank_id))
                .remove(getString(2131887675))
                .remove(getString(R.string.pref_phone_numbers))
                .remove(getString(R.string.pref_names))
                .remove(getString(R.string.pref_account_type))
                .apply();

            // The caller receives RESULT_OK with the logout extra set to true.
            Intent result = new Intent();
            result.putExtra(getString(R.string.key_logout), true);
            setResult(RESULT_OK, result);
            finish();
        } else {
            AppUtils.buildConfirmDialogWithMessage(context, R.string.msg_error_conexion, message)
                .setNegativeButton(R.string.boton_cancelar, null)
                .setPositiveButton(R.string.boton_reintentar, this::retryLogout)
                .show();
        }
    }

    /**
     * Decodes the reply as a chain of integer flags, each read only when the previous one allows
     * it. The position where the chain stops also decides whether key_message or key_bank_selected
     * is read. Example: error 0, logout 0, force_update 1, retry 0, has_bank 1 stores the bank
     * code and continues into saveUserData; error 1 stops at the first check and reads only the
     * message.
     */
    private void handleServicesResponse(AlertDialog waitDialog, String response) {
        Log.d("JSONSTR", response);
        currentRequest = null;

        boolean showError = false;
        boolean showLogout = false;
        boolean showForceUpdate = false;
        boolean showRetry = false;
        boolean showInstructions = false;
        String message = "";
        // Fallback bank code, replaced only when has_bank is 1.
        String bankCode = "0";

        try {
            JSONObject json = new JSONObject(response);
            showError = json.getInt(getString(R.string.key_error)) == 1;
            if (!showError) {
                showLogout = json.getInt(getString(R.string.key_logout)) == 1;
                if (!showLogout) {
                    showForceUpdate = json.getInt(getString(R.string.key_force_update)) == 1;
                    if (showForceUpdate) {
                        showRetry = json.getInt(getString(R.string.key_retry)) == 1;
                        if (!showRetry) {
                            showInstructions = json.getInt(getString(R.string.key_has_bank)) == 1;
                            if (!showInstructions) {
                                message = json.getString(getString(R.string.key_message));
                            } else {
                                bankCode = json.getString(getString(R.string.key_bank_selected));
                            }
                        } else {
                            message = json.getString(getString(R.string.key_message));
                        }
                    } else {
                        message = json.getString(getString(R.string.key_message));
                    }
                } else {
                    message = json.getString(getString(R.string.key_message));
                }
            } else {
                message = json.getString(getString(R.string.key_message));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (waitDialog.isShowing()) waitDialog.dismiss();

        // Every branch except the last closes the activity from its button. The retry branch also
        // offers download and update buttons, each of which opens the browser and then closes the
        // activity.
        if (showError) {
            AppUtils.buildConfirmDialogWithMessage(context, R.string.msg_error, message)
                .setPositiveButton(R.string.boton_cerrar, this::exitAfterError)
                .show();
        } else if (showLogout) {
            AppUtils.buildConfirmDialogWithMessage(context, R.string.msg_advertencia, message)
                .setPositiveButton(R.string.boton_aceptar, this::exitAfterPrompt)
                .show();
        } else if (!showForceUpdate) {
            AppUtils.buildConfirmDialogWithMessage(context, R.string.msg_advertencia, message)
                .setPositiveButton(R.string.boton_aceptar, this::exitAfterNotice)
                .show();
        } else if (showRetry) {
            AppUtils.buildConfirmDialogWithMessage(context, R.string.msg_advertencia, message)
                .setNeutralButton(R.string.boton_descargar, this::openDownloadAndExit)
                .setNegativeButton(R.string.boton_cancelar, this::exitOnCancel)
                .setPositiveButton(R.string.boton_actualizar, this::openUpdateAndExit)
                .show();
        } else if (!showInstructions) {
            AppUtils.buildConfirmDialogWithMessage(context, R.string.msg_aviso, message)
                .setPositiveButton(R.string.boton_aceptar, this::exitOnClick)
                .show();
        } else {
            // The bank code is stored first. The whole reply then goes to saveUserData, which
            // reads the user fields and the payments array from it.
            prefs.edit().putString(getString(R.string.key_bank_id), bankCode).apply();
            saveUserData(response);
        }
    }

    /**
     * currentRequest stays set here. If onPause later stores its tag, the replay does nothing,
     * because this dialog has already been dismissed.
     */
    private void onServicesError(AlertDialog waitDialog, String bank, VolleyError error) {
        if (waitDialog.isShowing()) waitDialog.dismiss();
        AppUtils.buildConfirmDialogWithMessage(context, R.string.msg_error_conexion,
                new NetworkErrorMessage(error).toString())
            .setNegativeButton(R.string.boton_cancelar, null)
            .setPositiveButton(R.string.boton_reintentar, (dialog, which) -> retryLoad(bank))
            .show();
    }

    /**
     * Dialog-button wrapper that reloads the same bank.
     */
    private void retryLoad(String bank) {
        loadServices(bank);
    }

    /**
     * Dialog-button wrapper that sends the logout again.
     */
    private void retryLogout(DialogInterface dialog, int which) {
        requestLogout();
    }

    /* =====================================================================
     *  Services data parsing
     * ===================================================================== */

    /**
     * Parses jsonData into the services list. A non-empty array is cached in
     * data.pds; an empty one is restored from that file, or reloaded from the
     * server when there is no cached file.
     */
    private void parseServicesFromMemory() {
        // There is nothing to parse before saveUserData has set jsonData.
        if (jsonData == null) return;

        try {
            JSONArray payments = new JSONArray(jsonData);
            // An empty array means the reply carried no payments. Without a cached file, the bank
            // id is dropped and a fresh load of the default bank starts, whose reply returns
            // through saveUserData. With a cached file, its first line replaces jsonData.
            if (payments.length() == 0) {
                if (!AppUtils.containsDataFile(fileList())) {
                    prefs.edit().remove(getString(R.string.key_bank_id)).apply();
                    loadServices(getString(R.string.def_bank_name));
                    return;
                } else {
                    try {
                        InputStreamReader reader = new InputStreamReader(openFileInput("data.pds"));
                        BufferedReader input = new BufferedReader(reader);
                        // Only the first line is read, matching the single write below;
                        // JSONArray.toString produces no line breaks.
                        jsonData = input.readLine();
                        input.close();
                        reader.close();
                        payments = new JSONArray(jsonData);
                    } catch (IOException e) {
                        // If reading fails, payments is still the empty array, so services ends up
                        // as an empty list.
                        e.printStackTrace();
                    }
                }
            } else {
                // A non-empty array overwrites data.pds in private app storage, so a later empty
                // reply can fall back to it.
                try {
                    OutputStreamWriter writer = new OutputStreamWriter(
                            openFileOutput("data.pds", Context.MODE_PRIVATE));
                    writer.write(jsonData);
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // services is replaced only after the cache step. A JSONException inside the loop
            // leaves it holding the plans parsed before the bad entry.
            services = new ArrayList<>();
            String codes = "";
            String labels = "";
            // codes and labels collect the payment codes and ids joined by ';'. The separator is
            // added only once labels is non-empty: ids x, y with codes 1, 2 give labels "x;y" and
            // codes "1;2".
            for (int i = 0; i < payments.length(); i++) {
                JSONObject payment = payments.getJSONObject(i);
                if (!labels.isEmpty()) {
                    codes = String.format("%s;", codes);
                    labels = String.format("%s;", labels);
                }
                labels = String.format("%s%s", labels, payment.getString(getString(R.string.key_payment_id)));
                codes = String.format("%s%s", codes, payment.getString(getString(R.string.key_code)));

                // Each plan keeps the id, min, max, fee, rate, service type and message. A missing
                // field throws, which ends the loop.
                services.add(new PaymentPlan(
                        payment.getString(getString(R.string.key_payment_id)),
                        payment.getDouble(getString(R.string.key_min)),
                        payment.getDouble(getString(R.string.key_max)),
                        payment.getDouble(getString(R.string.key_fee)),
                        payment.getDouble(getString(R.string.key_rate)),
                        payment.getInt(getString(R.string.key_service_type)),
                        payment.getString(getString(R.string.key_message))
                ));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the user data of the server response in the preferences and
     * loads its services.
     */
    private void saveUserData(String data) {
        // Empty input returns without touching prefs or opening any screen.
        if (data.isEmpty()) return;
        try {
            JSONObject json = new JSONObject(data);
            // Every getString or getInt argument is evaluated before apply, so a missing field
            // throws before anything is written and also skips the navigation below. Integer flags
            // are stored as booleans that are true only for 1.
            prefs.edit()
                .putString(getString(R.string.key_user_names),
                        json.getString(getString(R.string.lbl_help)))
                .putString(getString(R.string.pref_phone_numbers),
                        json.getString(getString(R.string.key_phone_numbers)))
                .putString(getString(R.string.pref_names),
                        json.getString(getString(R.string.key_names)))
                .putString(getString(R.string.pref_account_type),
                        json.getString(getString(R.string.key_account_type)))
                .putString(getString(R.string.pref_account_holder),
                        json.getString(getString(R.string.key_account_holder)))
                .putBoolean(getString(R.string.pref_show_instructions_flag),
                        json.getInt(getString(R.string.key_show_instructions_flag)) == 1)
                .putBoolean(getString(R.string.pref_show_bank_app),
                        json.getInt(getString(R.string.key_show_bank_app)) == 1)
                .putString(getString(R.string.key_bank_regex),
                        json.getString(getString(R.string.key_bank_regex)))
                .putInt(getString(R.string.pref_bank_price),
                        json.getInt(getString(R.string.key_bank_price)))
                .putInt(getString(R.string.pref_faq_price),
                        json.getInt(getString(R.string.key_faq_price)))
                .apply();

            // The payments array is kept as text and parsed into services, and only then is the
            // next screen opened, so the grid fragment receives the current jsonData.
            jsonData = json.getJSONArray(getString(R.string.key_payments)).toString();
            parseServicesFromMemory();
            openInstructionsOrMain();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* =====================================================================
     *  Activity result callbacks
     * ===================================================================== */

    private void openInstructionsOrMain() {
        // Instructions are shown unless the preference is stored as false; the default of true
        // shows them on first use. Whatever the instructions screen returns, onInstructionsResult
        // then opens the grid.
        if (prefs.getBoolean(getString(R.string.key_show_instructions), true)) {
            Intent instructions = new Intent(context, InstruccionesActivity.class);
            instructions.putExtra(getString(R.string.key_from_internet), !showAds);
            instructions.putExtra(getString(R.string.key_messages), R.string.pds_instructions_text);
            instructions.putExtra(getString(R.string.key_theme), R.style.AppTheme_Pds);
            instructions.putExtra(getString(R.string.key_color), R.color.color_pds);
            // The resource id of the preference key and its current value are passed along with
            // the text, theme and color ids.
            instructions.putExtra(getString(R.string.key_instructions_pref), R.string.key_show_instructions);
            instructions.putExtra(getString(R.string.key_instructions_value),
                    prefs.getBoolean(getString(R.string.key_show_instructions), true));
            resultLauncher.launch(instructions, result -> onInstructionsResult(result));
        } else {
            showMainFragment();
        }
    }

    private void onInstructionsResult(ActivityResult result) {
        showMainFragment();
    }

    /**
     * Cancelling the terms screen wipes the session and closes this activity; any other result
     * changes nothing.
     */
    private void onTermsResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_CANCELED) clearSession();
    }

    /* =====================================================================
     *  Fragment navigation
     * ===================================================================== */

    private void showMainFragment() {
        // Resets the grid state: onMainScreen becomes true and selectedService empty, which drive
        // back handling and menu visibility.
        onMainScreen = true;
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setTitle(R.string.title_pds);
        infoCard.setVisibility(View.VISIBLE);
        // The welcome text uses the stored user name passed through AppUtils.formatParsedAmountFr,
        // falling back to the default bank name string when no name is stored. refreshBalanceTitle
        // repeats this exact call.
        titleView.setText(getString(R.string.txt_bienvenido,
                AppUtils.formatParsedAmountFr(
                        prefs.getString(getString(R.string.key_user_names),
                                getString(R.string.def_bank_name)), 2, true)));
        selectedService = "";
        Bundle args = new Bundle();
        args.putBoolean(getString(R.string.key_add_adds), showAds);
        args.putString(getString(R.string.key_json_data), jsonData);
        Fragment fragment = new BankGridFragment();
        fragment.setArguments(args);
        // The fragment is replaced with no back-stack entry, so back navigation is handled by
        // onBackPressed, not by the fragment manager.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
    }

    /**
     * Opens the screen for a service label. onMainScreen turns false even when no case matches, so
     * back then returns to the grid.
     */
    private void showService(String label, double[] limits) {
        onMainScreen = false;
        Bundle args = new Bundle();

        // Help and FAQ get no service arguments. For every other label, limits must hold at least
        // three values (min, max, fee), as getSelectedAmounts returns for a label found in
        // services; otherwise indexing throws.
        if (!label.equals(getString(R.string.lbl_help)) &&
                !label.equals(getString(R.string.lbl_faq))) {
            args.putInt(getString(R.string.key_theme), R.style.AppTheme_Pds);
            args.putString(getString(R.string.key_payment_id), label);
            args.putBoolean(getString(R.string.key_add_adds), showAds);
            args.putString(getString(R.string.key_user_id), userId);
            args.putString(getString(R.string.key_message), AppUtils.getLabelByKey(services, label));
            // A settings value keyed by a resource id is copied through under the same key.
            args.putString(getString(2131887582), settingsPrefs.getString(getString(2131887582), ""));
            args.putDouble(getString(R.string.key_min), limits[0]);
            args.putDouble(getString(R.string.key_max), limits[1]);
            args.putDouble(getString(R.string.key_fee), limits[2]);
            // The rate comes from the services list, not from limits.
            args.putDouble(getString(R.string.key_rate), AppUtils.getRateValue(services, label));
        }

        Fragment fragment;
        // Each case hands the shared args to its fragment and replaces the content area; a label
        // with no case leaves the content area as it was.
        switch (label) {
            // The billetera case also receives the two entry flags and isBilletera as set by
            // onToggle.
            case "billetera":
                args.putBoolean(getString(R.string.key_from_internet), fromExternal);
                args.putBoolean(getString(R.string.key_from_saved), fromSaved);
                args.putBoolean(getString(R.string.key_is_billetera), isBilletera);
                fragment = new MovementsFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "movistarFijoPospago":
                fragment = new MobileRechargeFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            // The only case that retitles the action bar and hides the info card; showMainFragment
            // restores both.
            case "programaciones":
                ActionBar actionBar = getSupportActionBar();
                Objects.requireNonNull(actionBar);
                actionBar.setTitle(R.string.lbl_programada);
                infoCard.setVisibility(View.GONE);
                args.putBoolean(getString(R.string.key_from_internet), fromExternal);
                fragment = new ScheduleListFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "movistarPospago":
                fragment = new RecargarFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "movistarTvPospago":
                fragment = new MovistarTvPospagoFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "movistar":
                fragment = new RechargeFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "movistarFijo":
                fragment = new MovistarFijoFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "digitelFijoPospago":
                fragment = new DigitelFijoPospagoFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "digitel":
                fragment = new DigitelFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "digitelFijo":
                fragment = new DigitelFijoFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "digitelPospago":
                fragment = new DigitelPospagoFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "netuno":
                fragment = new NetunoFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "patria":
                fragment = new PatriaFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "simpleTv":
                fragment = new SimpleTvFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "aguasdeyaracuy":
                fragment = new AguasDeYaracuyFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "billeteraMovil":
                fragment = new BilleteraMovilFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "cantvHablaYa":
                fragment = new CantvHablaYaFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "cantvPospago":
                fragment = new CantvPospagoFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "corpoelec":
                fragment = new CorpoelecFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "movistarTv":
                fragment = new MovistarTvFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "aguasdemonagas":
                fragment = new RecargaFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "cantvSatelital":
                fragment = new CantvSatelitalFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "hidroamazonas":
                fragment = new HidroamazonasFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "hidroandes":
                fragment = new HidroandesFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "hidrocapital":
                fragment = new HidrocapitalFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "hidrocaribe":
                fragment = new HidrocaribeFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "hidrocentro":
                fragment = new HidrocentroFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "hidrofalcon":
                fragment = new PagoMovilRechargeFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "hidrolago":
                fragment = new HidrolagoFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "hidrollanos":
                fragment = new HidrollanosFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "hidropaez":
                fragment = new HidropaezFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "hidrosuroeste":
                fragment = new HidrosuroesteFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "inter":
                fragment = new InterFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "interPospago":
                fragment = new InterPospagoFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "movilnet":
                fragment = new MovilnetFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            case "movilnetPospago":
                fragment = new MovilnetPospagoFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
                break;
            // Opens an external link instead of a fragment, while onMainScreen stays false.
            case "tuRifa":
                AppUtils.openUri(context, Uri.parse(getString(R.string.url_rifa)));
                break;
        }
    }

    /* =====================================================================
     *  Session cleanup
     * ===================================================================== */

    private void clearSession() {
        // Deletes the cached payments file, removes the session, user and bank entries (most given
        // by resource id), then closes the activity. The only caller is onTermsResult when the
        // terms screen is cancelled.
        if (AppUtils.containsDataFile(fileList())) deleteFile("data.pds");
        prefs.edit()
            .remove(getString(2131887374))
            .remove(getString(R.string.key_bank_id))
            .remove(getString(2131887690))
            .remove(getString(R.string.pref_session_id))
            .remove(getString(R.string.pref_user_dni))
            .remove(getString(2131887639))
            .remove(getString(2131887644))
            .remove(getString(2131887642))
            .remove(getString(2131887645))
            .remove(getString(2131887643))
            .remove(getString(2131887666))
            .remove(getString(2131887667))
            .remove(getString(2131887664))
            .remove(getString(2131887665))
            .remove(getString(2131887662))
            .remove(getString(2131887663))
            .remove(getString(2131887634))
            .remove(getString(2131887636))
            .remove(getString(2131887635))
            .remove(getString(2131887688))
            .remove(getString(2131887669))
            .remove(getString(2131887668))
            .remove(getString(2131887670))
            .remove(getString(2131887657))
            .remove(getString(2131887658))
            .remove(getString(2131887640))
            .remove(getString(2131887627))
            .remove(getString(2131887628))
            .remove(getString(2131887647))
            .remove(getString(2131887648))
            .remove(getString(2131887649))
            .remove(getString(2131887650))
            .remove(getString(2131887651))
            .remove(getString(2131887652))
            .remove(getString(2131887653))
            .remove(getString(2131887654))
            .remove(getString(2131887655))
            .remove(getString(2131887656))
            .remove(getString(2131887633))
            .remove(getString(2131887632))
            .remove(getString(2131887673))
            .remove(getString(2131887672))
            .remove(getString(2131887677))
            .remove(getString(2131887676))
            .remove(getString(2131887678))
            .remove(getString(R.string.key_show_instructions))
            .remove(getString(R.string.key_user_names))
            .remove(getString(2131887675))
            .remove(getString(R.string.pref_phone_numbers))
            .remove(getString(R.string.pref_names))
            .remove(getString(R.string.pref_account_type))
            .remove(getString(R.string.pref_account_holder))
            .remove(getString(R.string.pref_show_instructions_flag))
            .remove(getString(R.string.pref_show_bank_app))
            .apply();
        finish();
    }

    /* =====================================================================
     *  Dialog click handlers
     * ===================================================================== */

    private void exitAfterError(DialogInterface dialog, int which) {
        // Closes the activity after the server error dialog; none of the exit handlers look at
        // which button fired.
        finish();
    }

    private void exitOnCancel(DialogInterface dialog, int which) {
        finish();
    }

    private void openUpdateAndExit(DialogInterface dialog, int which) {
        Uri uri = Uri.parse(getString(R.string.url_update_app));
        // The browser intent is launched without a result callback and followed at once by finish,
        // so the browser opens while this activity closes.
        resultLauncher.launch(new Intent(Intent.ACTION_VIEW, uri));
        finish();
    }

    private void openDownloadAndExit(DialogInterface dialog, int which) {
        Uri uri = Uri.parse(getString(R.string.url_download_app));
        resultLauncher.launch(new Intent(Intent.ACTION_VIEW, uri));
        finish();
    }

    private void exitOnClick(DialogInterface dialog, int which) {
        finish();
    }

    private void exitAfterNotice(DialogInterface dialog, int which) {
        finish();
    }

    private void exitAfterPrompt(DialogInterface dialog, int which) {
        finish();
    }

    private void confirmLogout(DialogInterface dialog, int which) {
        requestLogout();
    }

    private void retryLogoutOnError(DialogInterface dialog, int which) {
        requestLogout();
    }

    /**
     * A tap on the title opens help with empty limits; showService skips the limits for the help
     * label, so no index is read.
     */
    private void onInfoClicked(View view) {
        selectedService = getString(R.string.lbl_help);
        showService(selectedService, new double[]{});
    }

    /**
     * Connection failure of the logout: the spinner is dismissed and a retry sends the logout
     * again.
     */
    private void onLogoutError(AlertDialog waitDialog, VolleyError error) {
        if (waitDialog.isShowing()) waitDialog.dismiss();
        AppUtils.buildConfirmDialogWithMessage(context, R.string.msg_error_conexion,
                new NetworkErrorMessage(error).toString())
            .setNegativeButton(R.string.boton_cancelar, null)
            .setPositiveButton(R.string.boton_reintentar, (dialog, which) -> retryLogoutOnError(dialog, which))
            .show();
    }

    /* =====================================================================
     *  Logout confirmation
     * ===================================================================== */

    private void showLogoutConfirm() {
        // The menu exit item goes through this confirmation; only the positive button sends the
        // logout.
        AppUtils.buildConfirmDialog(context, R.string.title_cerrar_sesion,
                R.string.msg_desea_cerrar_sesion)
            .setNegativeButton(R.string.boton_cancelar, null)
            .setPositiveButton(R.string.boton_salir, this::confirmLogout)
            .show();
    }

    /* =====================================================================
     *  Menu / options helpers
     * ===================================================================== */

    private double[] getSelectedAmounts() {
        // Linear search by label that returns {min, max, fee} for the first match. An unmatched
        // label yields an empty array, which only help and FAQ can accept in showService. services
        // must already be parsed when this runs.
        for (PaymentPlan plan : (List<PaymentPlan>) services) {
            if (plan.getLabel().equals(selectedService)) {
                return new double[]{
                        plan.getMinAmount(),
                        plan.getMaxAmount(),
                        plan.getFeePercent()
                };
            }
        }
        return new double[]{};
    }

    /* =====================================================================
     *  Lifecycle
     * ===================================================================== */

    @Override
    public void onLogoutRequested() {
        // A fragment's logout request is sent at once, without the confirmation dialog that the
        // menu shows.
        requestLogout();
    }

    @Override
    public void refreshBalanceTitle() {
        // Same welcome text as showMainFragment, recomputed from the stored name on demand.
        titleView.setText(getString(R.string.txt_bienvenido,
                AppUtils.formatParsedAmountFr(
                        prefs.getString(getString(R.string.key_user_names),
                                getString(R.string.def_bank_name)), 2, true)));
    }

    @Override
    public void onBackPressed() {
        // A cancelled request has no reply delivered by Volley, so a late response cannot close
        // the activity or swap fragments after back was pressed.
        if (currentRequest != null) currentRequest.cancel();
        // On a service screen, back returns to the grid instead of leaving the activity.
        if (onMainScreen) {
            super.onBackPressed();
        } else {
            showMainFragment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pds);

        // Both preference files must be opened before anything reads phone, userId or the secure
        // flag.
        prefs = getSharedPreferences(getString(R.string.app_prefs_file), MODE_PRIVATE);
        settingsPrefs = getSharedPreferences(getString(R.string.settings_prefs_file), MODE_PRIVATE);
        phone = prefs.getString(getString(R.string.key_phone), getString(R.string.def_phoneid));

        fromExternal = getIntent().getBooleanExtra(getString(R.string.key_from_internet), false);
        fromSaved = getIntent().getBooleanExtra(getString(R.string.key_from_saved), false);
        userId = settingsPrefs.getString(getString(R.string.key_user_id), getString(R.string.def_bank_id));
        // Ads are off only when both extras are true: the pair true/true gives false, and any
        // other pair gives true.
        showAds = !fromExternal || !fromSaved;

        FirebaseCrashlytics.getInstance().setUserId(phone);

        // setupAds runs after showAds is known. The views are found before parseServicesFromIntent
        // because that path can reach showMainFragment, which writes to infoCard and titleView.
        setupAds();
        infoCard = findViewById(R.id.cvHeader);
        titleView = findViewById(R.id.tvTitle);
        titleView.setOnClickListener(this::onInfoClicked);
        
        parseServicesFromIntent();
    }

    private void parseServicesFromIntent() {
        // The full server reply passed by the launching activity, handled the same way as a fresh
        // services reply.
        String servicesJson = getIntent().getStringExtra(getString(R.string.key_services));
        saveUserData(servicesJson);
    }
    
    private void setupAds() {
        adContainer = findViewById(R.id.adContainer);
        // The AdView is created even when ads are off, so the pause, resume and destroy calls
        // always have an object to act on.
        adManager = new AdView(context);
        if (!showAds) {
            adContainer.setVisibility(View.GONE);
        } else {
            MobileAds.initialize(this);
            // Registers a fixed test device id in the ad request configuration before the banner
            // is loaded.
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(Collections.singletonList("ABCDEF012345")).build());
            // post defers the banner load to a later turn of the main thread, after the rest of
            // onCreate has finished.
            adContainer.post(this::initAdView);
        }
    }

    private void initAdView() {
        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adManager, R.string.banner_ad_unit_id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pds, menu);
        // Menu items are addressed by position 0 to 4, so menu_pds must keep at least five items
        // in that order. Item 1 shows only on the help screen; the others show only on the grid.
        menu.getItem(0).setVisible(onMainScreen);
        menu.getItem(1).setVisible(selectedService.equals(getString(R.string.lbl_help)));
        menu.getItem(2).setVisible(onMainScreen);
        menu.getItem(3).setVisible(onMainScreen);
        menu.getItem(4).setVisible(onMainScreen);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending request, stops the queue's threads and frees the ad view before the
        // activity goes away.
        if (currentRequest != null) currentRequest.cancel();
        if (requestQueue != null) requestQueue.stop();
        if (adManager != null) adManager.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Reload: deletes the cache file and the bank id, then fetches the default bank again. A
        // successful reply rebuilds services and reopens the first screen.
        if (id == R.id.action_billetera) {
            if (AppUtils.containsDataFile(fileList())) deleteFile("data.pds");
            prefs.edit().remove(getString(R.string.key_bank_id)).apply();
            loadServices(getString(R.string.def_bank_name));

        } else if (id == R.id.action_toggle) {
            // Delegates to the title's click listener, which opens help.
            titleView.performClick();

        } else if (id == R.id.action_faq) {
            selectedService = getString(R.string.lbl_faq);
            showService(selectedService, getSelectedAmounts());

        } else if (id == R.id.action_exit_app) {
            showLogoutConfirm();

        } else if (id == R.id.action_terms) {
            Intent terms = new Intent(context, TerminosCondicionesPdsActivity.class);
            terms.putExtra(getString(R.string.key_theme), R.style.AppTheme_Pds);
            terms.putExtra(getString(R.string.key_color), R.color.color_pds);
            // onTermsResult wipes the session if the terms screen is cancelled.
            resultLauncher.launch(terms, result -> onTermsResult(result));
        }

        // Returns the superclass result rather than true, even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // A request still in flight is cancelled and its tag kept for onResume. A request that is
        // already cancelled, for example after back was pressed, is skipped, so nothing is
        // replayed.
        if (currentRequest != null && !currentRequest.isCanceled()) {
            currentRequest.cancel();
            resumeRequest = (Runnable) currentRequest.getTag();
        }
        if (adManager != null) adManager.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adManager != null) adManager.resume();
        // Cleared before running so the action runs only once, even if it starts a new request
        // that is paused again later.
        Runnable again = resumeRequest;
        resumeRequest = null;
        if (again != null) again.run();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /* =====================================================================
     *  HostCallbacks implementations
     * ===================================================================== */

    /**
     * Sends the edited account / DNI to the server.
     */
    @Override
    public void onResult(String account, String dniNumber) {
        // Sends the account and DNI to the server; a successful reply only updates prefs.
        sendProfileUpdate(account, dniNumber);
    }

    /**
     * Records the selected service and opens its screen.
     */
    @Override
    public void onError(String label) {
        // The label must name an entry in services, because the empty array from
        // getSelectedAmounts would make showService fail for a service label.
        selectedService = label;
        showService(selectedService, getSelectedAmounts());
    }

    @Override
    public void onToggle(boolean isVersionMet) {
        // The fixed label and the version flag are stored before showService, which copies
        // isBilletera into the movements fragment's arguments.
        selectedService = "billetera";
        isBilletera = isVersionMet;
        showService(selectedService, getSelectedAmounts());
    }
}
