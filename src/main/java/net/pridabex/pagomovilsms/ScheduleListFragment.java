/*
 * Loads a list of scheduled items from a web service, shows them in a ListView and lets the user
 * open, add or delete them. sendListRequest posts identifying parameters behind a non-cancelable
 * progress dialog and hands the raw JSON array it gets back to populateList, which builds
 * RechargeOffer objects and a fresh ScheduledPaymentAdapter. Tapping a row or the floating button
 * starts PdsProgramacionActivity through the launcher, and a RESULT_OK from it triggers a reload.
 * A long press asks for confirmation and posts the row's id to the delete service. That service
 * answers with a status code and, on 200, the updated array, which repopulates the list. Each
 * failure shows a dialog whose positive button repeats the same request.
 */
package net.pridabex.pagomovilsms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.android.volley.Request;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ScheduleListFragment extends Fragment {

    /**
     * Created as a field, so it already exists when the click handlers launch the editor and wait
     * for its result.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);

    /**
     * prefs supplies the values sent with each request; configPrefs holds the flag that picks the
     * service address.
     */
    private SharedPreferences prefs, configPrefs;

    /**
     * Read from the fragment arguments and passed unchanged to the editor activity on both add and
     * edit.
     */
    private boolean forSelection;

    private ListView listView;

    private TextView emptyText;

    /**
     * Rebuilt on each populateList call; onScheduleClick reads the tapped item's code from it.
     */
    private ScheduledPaymentAdapter adapter;

    private FragmentActivity activity;

    /**
     * Holds the request most recently built; the success handlers set it back to null.
     */
    private com.android.volley.toolbox.StringRequest pendingRequest = null;

    /**
     * Each array element becomes one RechargeOffer, with the element's own JSON text kept as the
     * last argument. A JSONException stops the loop, but the items parsed so far are still shown.
     * An unparsable string such as "" gives an empty list, so emptyText becomes visible.
     */
    private void populateList(String jsonStr) {
        List<RechargeOffer> programas = new ArrayList<RechargeOffer>();
        try {
            JSONArray arregloJson = new JSONArray(jsonStr);
            for (int j = 0; j < arregloJson.length(); j++) {
                JSONObject objetoJson = arregloJson.getJSONObject(j);
                // This key names the id both here and in the parameters that sendDeleteRequest
                // posts.
                long id = objetoJson.getLong(getString(2131887543));
                int tipo = objetoJson.getInt(getString(R.string.FcmKey));
                int step = objetoJson.getInt(getString(R.string.ServerUrlPrefs));
                String banco = objetoJson.getString(getString(R.string.ServerTokenPrefs));
                String celular = objetoJson.getString(getString(R.string.PmsmsServerPrefs));
                int monto = objetoJson.getInt(getString(R.string.NotificationChannelId));
                String observacion = objetoJson.getString(getString(R.string.BatteryOptimizationDialogPosButtonText));
                String cedula = objetoJson.getString(getString(2131887607));
                String fechaofertaJson = objetoJson.getString(getString(R.string.RawPmchljCashPaymentSpiffy));
                String idTrx = objetoJson.getString(getString(R.string.BatteryOptimizationDialogMessage));
                int id_url = objetoJson.getInt(getString(R.string.pmchlj_refresh_action));
                String jsonContent = objetoJson.toString();

                RechargeOffer recarga
                        = new RechargeOffer(id, tipo, step, banco,
                        celular, monto, observacion,
                        cedula, fechaofertaJson, idTrx, id_url, jsonContent);
                programas.add(recarga);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new adapter replaces the old list entirely rather than merging the new items into it.
        adapter = new ScheduledPaymentAdapter(activity, programas);
        listView.setAdapter(adapter);
        emptyText.setVisibility((programas.size() > 0)
                ? View.GONE : View.VISIBLE);
    }

    // --- Launcher callback: re-loads the list when the editor returns OK ---
    private void reloadAfterEdit(ActivityResult result) {
        // Any other result code, such as a cancelled editor, leaves the list as it is.
        if (result.getResultCode() == Activity.RESULT_OK) {
            sendListRequest();
        }
    }

    /**
     * Opens the editor for the tapped item, identified by its code, and reloads the list only if
     * the editor reports RESULT_OK.
     */
    private void onScheduleClick(AdapterView<?> parent, View v, int position, long id) {
        Intent intent = new Intent(activity, PdsProgramacionActivity.class);
        intent.putExtra(getString(R.string.NotifCacheDirPrefs),
                forSelection);
        intent.putExtra(getString(R.string.ServiceCacheDirPrefs),
                adapter.getItem(position).getCode());
        launcher.launch(intent, this::reloadAfterEdit);
    }

    private void onDeleteConfirmed(long id, DialogInterface d, int w) {
        sendDeleteRequest(Long.toString(id));
    }

    /**
     * The id is the list's row id for the long-pressed item, and it becomes the id posted for
     * deletion. Returning true consumes the press, so an item click does not follow it.
     */
    private boolean onScheduleLongClick(AdapterView<?> parent, View view,
                                        int position, long id) {
        AppUtils.buildConfirmDialog(activity,
                2131886680,
                R.string.MessageScheduleListFragment
        )
                .setNegativeButton(R.string.Cancel,
                        null)
                .setPositiveButton(R.string.Field_Prepay_Code1,
                        (d, w) -> onDeleteConfirmed(id, d, w))
                .show()
        ;

        return true;
    }

    private void reloadAfterAdd(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            sendListRequest();
        }
    }

    /**
     * Starts the editor without an item code, unlike onScheduleClick.
     */
    private void onAddClick(View fab) {
        Intent intent = new Intent(activity, PdsProgramacionActivity.class);
        intent.putExtra(getString(R.string.NotifCacheDirPrefs),
                forSelection);
        launcher.launch(intent, this::reloadAfterAdd);
    }

    /**
     * The status inside the JSON body decides the outcome, not the HTTP status. With the default
     * of 500, any parse failure goes to the error dialog with an empty message, and its retry
     * posts the same id again. If the body says 200 but has no array, statusCode is already 200
     * and jsonStr is "", so the list is redrawn empty.
     */
    private void onDeleteResponse(String id, AlertDialog dialog, String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;

        int statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        String message = "", jsonStr;
        try {
            JSONObject objectJson = new JSONObject(response);
            statusCode = objectJson.getInt(getString(2131887721));
            if (statusCode == 200) {
                jsonStr = objectJson.getJSONArray(getString(2131887706)).toString();
            } else {
                message = objectJson.getString(getString(2131887572));
                jsonStr = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonStr = "";
        }

        if (statusCode == HttpURLConnection.HTTP_OK) {
            populateList(jsonStr);
        } else {
            AppUtils.buildConfirmDialogWithMessage(activity,
                    R.string.InventoryFragment2,
                    message)
                    .setNegativeButton(R.string.Cancel,
                            null)
                    .setPositiveButton(R.string.Field_Prepay_Code,
                            (d, w) -> sendDeleteRequest(id))
                    .show()
            ;
        }
        // Dismissed only after the list or the error dialog has been set up, and only if it is
        // still showing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Network and timeout failures land here. NetworkErrorMessage turns the VolleyError into the
     * text shown, and the retry button sends the delete again for the same id.
     */
    private void onDeleteError(AlertDialog dialog, String id, com.android.volley.VolleyError error) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        AppUtils.buildConfirmDialogWithMessage(activity,
                R.string.InventoryFragment2,
                new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.Cancel,
                        null)
                .setPositiveButton(R.string.Field_Prepay_Code,
                        (d, w) -> sendDeleteRequest(id))
                .show()
        ;
    }

    /**
     * Unlike the delete response, this body goes straight to populateList as a bare JSON array
     * with no status wrapper.
     */
    private void onListResponse(AlertDialog dialog, String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        populateList(response);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Retry here reloads the whole list rather than repeating a delete.
     */
    private void onListError(AlertDialog dialog, com.android.volley.VolleyError error) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        AppUtils.buildConfirmDialogWithMessage(activity,
                R.string.InventoryFragment2,
                new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.Cancel,
                        null)
                .setPositiveButton(R.string.Field_Prepay_Code,
                        (d, w) -> sendListRequest())
                .show()
        ;
    }

    /**
     * The progress dialog is created before the request and closed by whichever callback runs;
     * setCancelable(false) keeps the user from closing it while the request is pending.
     */
    private void sendDeleteRequest(String id) {
        View contentView = getLayoutInflater()
                .inflate(R.layout.progress_dialog, null);
        AlertDialog dialog =
                new AlertDialog.Builder(activity)
                        .setView(contentView)
                        .setCancelable(false)
                        .show();
        // Clearing the window background leaves only the inflated progress layout visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(
                            Color.TRANSPARENT
                    ));
        }
        // Converted address when the pref is off
        String yourUrl = configPrefs
                .getBoolean(getString(R.string.ServerJwtPrefs),
                        true)
                ? "https://service.example/wspds/eliminarProgramacion"
                : NetworkErrorMessage.toHttp("https://service.example/wspds/eliminarProgramacion");
        // Volley calls getParams when it builds the POST body, so the preference values are read
        // at send time, not when the request object is created.
        pendingRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST,
                yourUrl,
                response -> onDeleteResponse(id, dialog, response),
                error -> onDeleteError(dialog, id, error)
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.ZtePmsmsPrefs),
                        AppUtils.getAppIdentifier()
                );
                params.put(getString(R.string.ZteDepositsPrefs),
                        AppUtils.getKeyString()
                );
                params.put(getString(R.string.PackageNamePrefs),
                        activity.getPackageName()
                );
                params.put(getString(2131887461),
                        prefs.getString(getString(2131887637),
                                ""
                        ));
                params.put(getString(2131887706),
                        getString(R.string.AddProgramar)
                );
                params.put(getString(2131887543),
                        id
                );
                // Only the key set is logged, never the values.
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
        // The timeout is 60,000 ms, there is at most 1 retry, and the backoff multiplier of 1.0
        // keeps the retry's timeout at 60,000 ms too. A request can therefore take about two
        // minutes before onDeleteError runs.
        pendingRequest
                .setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                        (int) TimeUnit.MINUTES.toMillis(1),
                        1,
                        1.0F));

        // A new queue is built for every request and stopped when it finishes. It gets the app
        // cache directory and 1024 * 1024 = 1,048,576 as size.
        com.android.volley.RequestQueue queue
                = new com.android.volley.RequestQueue(
                new com.android.volley.toolbox.DiskBasedCache(activity.getCacheDir(),
                        1024 * 1024),
                new com.android.volley.toolbox.BasicNetwork(
                        new com.android.volley.toolbox.HurlStack()));
        queue.start();
        queue.addRequestFinishedListener(q -> queue.stop());
        queue.add(pendingRequest);
    }

    /**
     * Called from onCreateView, from both editor callbacks and from the list error retry; every
     * call builds a fresh progress dialog and a fresh queue.
     */
    private void sendListRequest() {
        View contentView = getLayoutInflater()
                .inflate(R.layout.progress_dialog, null);
        AlertDialog dialog =
                new AlertDialog.Builder(activity)
                        .setView(contentView)
                        .setCancelable(false)
                        .show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(
                            Color.TRANSPARENT
                    ));
        }
        // Converted address when the pref is off
        String yourUrl = configPrefs
                .getBoolean(getString(R.string.ServerJwtPrefs),
                        true)
                ? "https://service.example/wspds/programaciones"
                : NetworkErrorMessage.toHttp("https://service.example/wspds/programaciones");
        // we create a new request
        pendingRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST,
                yourUrl,
                response -> onListResponse(dialog, response),
                error -> onListError(dialog, error)
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.ZtePmsmsPrefs),
                        AppUtils.getAppIdentifier()
                );
                params.put(getString(R.string.ZteDepositsPrefs),
                        AppUtils.getKeyString()
                );
                params.put(getString(R.string.PackageNamePrefs),
                        activity.getPackageName()
                );
                // Unlike the delete request, this one also sends two stored values under their own
                // keys, each sent as "" when nothing is stored.
                params.put(getString(2131887745),
                        prefs.getString(getString(2131887745), "")
                );
                params.put(getString(2131887461),
                        prefs.getString(getString(2131887637),
                                ""
                        ));
                params.put(getString(2131887459),
                        prefs.getString(getString(2131887459),
                                ""
                        ));
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
        // Same retry policy as the delete request: a 60,000 ms timeout and one retry with the same
        // timeout.
        pendingRequest
                .setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                        (int) TimeUnit.MINUTES.toMillis(1),
                        1,
                        1.0F));

        // Instantiate the cache
        com.android.volley.RequestQueue queue
                = new com.android.volley.RequestQueue(
                new com.android.volley.toolbox.DiskBasedCache(activity.getCacheDir(),
                        1024 * 1024),
                new com.android.volley.toolbox.BasicNetwork(
                        new com.android.volley.toolbox.HurlStack()));
        queue.start();
        // The finished listener is registered before the request is added, so the queue stops once
        // this single request completes, whether it succeeded or failed.
        queue.addRequestFinishedListener(q -> queue.stop());
        queue.add(pendingRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, forSelection stays false.
            forSelection = args.getBoolean(getString(R.string.NotifCacheDirPrefs));
        }

        prefs = activity
                .getSharedPreferences(
                        getString(2131888068),
                        Context.MODE_PRIVATE);

        configPrefs = activity
                .getSharedPreferences(
                        getString(2131888067),
                        Context.MODE_PRIVATE);

        // Crash reports are tagged with the stored id, or with the fixed fallback when none is
        // stored.
        FirebaseCrashlytics.getInstance().setUserId(prefs.getString(getString(2131887459), getString(R.string.FixedFcmSenderId)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule_list_fragment, container, false);
        emptyText = view.findViewById(R.id.empty);
        listView = view.findViewById(R.id.list);
        ExtendedFloatingActionButton fab = view.findViewById(R.id.fab);

        listView.setOnItemClickListener(this::onScheduleClick);
        listView.setOnItemLongClickListener(this::onScheduleLongClick);
        fab.setOnClickListener(this::onAddClick);

        // The list is requested each time the view is created, so coming back to this fragment
        // reloads it from the service.
        sendListRequest();
        return view;
    }
}
