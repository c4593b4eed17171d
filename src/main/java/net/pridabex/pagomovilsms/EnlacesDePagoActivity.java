/*
 * Lists payment links fetched from a remote service, lets the user open, delete or order new ones,
 * and manages the locally saved accounts that orders are built from. The load, order and delete
 * requests share one lazily started Volley queue and the booksReq field. Each shows a
 * non-cancelable progress dialog and on success hands a JSON array to showLinks, which rebuilds
 * the list adapter. The account add and edit forms share a String[] of values and a boolean[] of
 * flags with the field watchers and pickers. Their save button enables only once all flags hold
 * and the confirmation box is checked. After every account change, paymentLinks is reloaded and
 * the chooser adapter rebuilt from it.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnlacesDePagoActivity extends AppCompatActivity {
    /**
     * Created during construction, ahead of onCreate. showLinkDetail uses it to open a link's
     * message target.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    private final Context context = this;
    private final int themeResId = 2131099763;
    /**
     * Local store for saved accounts and bank names, queried again after every insert, update or
     * delete.
     */
    private final BeneficiaryStore repository = new BeneficiaryStore(this);
    /**
     * Readiness of the order form: [0] means an account was picked in the chooser, [1] means the
     * typed amount is above zero. showNewAccountDialog resets both, and Pay needs both.
     */
    private final boolean[] validFlags = {false, false};
    private SharedPreferences sortPrefs, configPrefs;
    private TextView emptyView;
    /**
     * Saved accounts shown in the chooser. Chooser positions index straight into this list, so
     * each reload is followed by a new adapter built from it.
     */
    private List paymentLinks;
    private ListView linksList;
    private OperatorAdapter linksAdapter;
    /**
     * The request in flight, kept so onBackPressed can cancel it. Each success callback clears it.
     * All three network calls use this field, so starting one replaces the reference to the
     * previous.
     */
    private com.android.volley.toolbox.StringRequest booksReq = null;
    /**
     * Account picked in the chooser. It is null until a pick, and showNewAccountDialog resets it.
     */
    private PaymentRecord selectedAccount;
    /**
     * Order amount as Double.toString text, e.g. typing "12,5" stores "12.5". It is reset to empty
     * for each new order form.
     */
    private String importe = "";
    /**
     * Created by the first request and reused by later ones. onDestroy stops it.
     */
    private com.android.volley.RequestQueue requestQueue = null;

    @Override
    public void onBackPressed() {
        // Cancelling keeps the pending request's callbacks from running against an activity that
        // is finishing.
        if (booksReq != null)
            booksReq.cancel();
        // Back reports RESULT_CANCELED. Only tapping a link's title in the detail dialog reports
        // RESULT_OK.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null)
            requestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.links_activity);

        // sortPrefs holds the sort order, app id and the last saved account fields. configPrefs
        // holds the ssl_status switch read before each request, and the hash used by the edit
        // form.
        sortPrefs = getSharedPreferences(getString(R.string.sort_prefs), Context.MODE_PRIVATE);
        configPrefs = getSharedPreferences(getString(R.string.config_prefs), Context.MODE_PRIVATE);

        // Tags crash reports with the stored app id, falling back to the default_user_id resource.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(sortPrefs.getString(getString(R.string.spar_key_appid), getString(R.string.default_user_id))));

        emptyView = findViewById(R.id.empty_text);

        linksList = findViewById(R.id.list);
        ExtendedFloatingActionButton fabAdd = findViewById(R.id.fab);

        // Loaded before any listener is attached, because showLinkChooser and its item clicks read
        // this list.
        paymentLinks = repository.getMisDatosByNacionalidad(false);

        // A tap opens the detail dialog. A long press offers deletion and consumes the event, so
        // the tap is not also delivered.
        linksList.setOnItemClickListener(this::onLinkClick);
        linksList.setOnItemLongClickListener(this::confirmDeleteLink);
        fabAdd.setOnClickListener(v -> showNewAccountDialog());

        // Fetches the links at once. The list stays empty until the response arrives.
        loadLinks();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_source, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the sort item is handled here. Every item still falls through to the superclass.
        if (id == R.id.ordenar) {
            showSortDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    private void onLinkClick(AdapterView parent, View view, int position, long id) {
        showLinkDetail(position);
    }

    private boolean confirmDeleteLink(AdapterView parent, View view, int position, long id) {
        // The bank text is the identifier sent to the delete endpoint. It is read now, so Yes
        // deletes the row that was pressed even if the list changes meanwhile.
        String bankName = linksAdapter.getItem(position).getBank();

        AppUtils.buildConfirmDialogWithMessage(context, R.string.delete_link, getString(R.string.message_del_link, bankName))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes_delete, (dialog, which) -> deleteLink(bankName)).show();

        return true;
    }

    private void showLinkDetail(int position) {
        // Builds a read-only detail view of the pressed link. Its title doubles as a button that
        // leaves the activity.
        SmsRecord record = linksAdapter.getItem(position);

        View dialogView = getLayoutInflater().inflate(R.layout.only_message_view, findViewById(R.id.only_message_layout));

        TextView titleView = dialogView.findViewById(R.id.link_title);
        TextView balanceView = dialogView.findViewById(R.id.link_amount);
        TextView bodyView = dialogView.findViewById(R.id.link_message);
        TextView usesView = dialogView.findViewById(R.id.link_uses);
        TextView clickView = dialogView.findViewById(R.id.link_click);

        String linkName = record.getBank();

        titleView.setText(linkName);

        // The balance is shown with two decimals, prefixed with "Bs".
        balanceView.setText(String.format("Bs %s", AppUtils.formatDecimalFr(record.getBalance(), 2, true)));

        bodyView.setText(record.getBody());

        // Status 0 and 1 have fixed labels. Any other value is shown as a use count, e.g. 5
        // becomes "5 usos".
        switch (record.getStatus()) {
            case 0:
                usesView.setText(R.string.pendiente);
                break;
            case 1:
                usesView.setText(R.string.lista);
                break;
            default:
                usesView.setText(String.format("%s usos", record.getStatus()));
                break;
        }

        // Phone, amount and reference go into one HTML-formatted line. The bank name comes from
        // the repository, looked up with the record's getDate() value.
        clickView.setText(HtmlCompat.fromHtml(getString(R.string.data_bank_info_format, record.getPhone(), record.getAmount(), record.getReference(),
                repository.getBancoNombre(record.getDate())), HtmlCompat.FROM_HTML_MODE_LEGACY));

        AlertDialog dialog = new AlertDialog.Builder(context).setView(dialogView).setCancelable(false)
                .setTitle(R.string.dialog_title_body)
                .setPositiveButton(R.string.send, (dialog1, whichButton) -> {
                    // Send copies the formatted link message to the clipboard. The dialog closes,
                    // but the activity stays open.
                    AppUtils.copyToClipboardWithMessage(context, getString(R.string.wa_message_link, record.getBank()), getString(R.string.wa_coded_message));
                })
                .setNegativeButton(R.string.close, null)
                .show();

        // The dialog must exist before this listener can dismiss it, so the listener is attached
        // after show(). It opens the link with ACTION_VIEW and finishes with RESULT_OK.
        titleView.setOnClickListener(view -> {
            dialog.dismiss();
            launcher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.wa_message_link, record.getBank()))));
            setResult(RESULT_OK);
            finish();
        });
    }

    private void showNewAccountDialog() {
        // Both flags and the selection are cleared, so a previous order's account or amount never
        // carries into a new form.
        validFlags[0] = false;
        validFlags[1] = false;
        selectedAccount = null;
        importe = "";
        View dialogView = getLayoutInflater().inflate(R.layout.acc_new_msg, findViewById(R.id.acc_new_msg_layout));
        TextInputEditText accountField = dialogView.findViewById(R.id.link_edit_text);
        TextInputLayout amountLayout = dialogView.findViewById(R.id.amount_text);
        TextInputEditText amountField = dialogView.findViewById(R.id.amount_edit_text);

        AlertDialog dialog = new AlertDialog.Builder(context).setView(dialogView).setTitle(R.string.buildOrder)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.pay, (dialog1, whichButton) -> submitOrder(selectedAccount, importe))
                .show();
        // The button exists only after show(). It stays disabled until an account is picked and
        // the amount is positive.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);

        // Tapping the account field opens the chooser instead of accepting typed text.
        accountField.setOnClickListener(view -> showLinkChooser(accountField, amountField, positiveButton));

        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Commas are accepted as decimal separators, so "12,5" is read as "12.5".
                String text = s.toString().trim().replace(",", ".");

                // A lone separator is rewritten to "0." with the cursor after it. setText
                // re-enters this watcher, and both passes leave the amount at 0, since "0." parses
                // to 0.
                if (!text.isEmpty() && text.startsWith(".") && text.length() == 1) {
                    amountField.setText("0.");
                    amountField.setSelection(2);
                    text = "0.";
                }

                // The amount stays 0 whenever validateField rejects the text, which keeps
                // validFlags[1] false.
                double amount = 0D;

                if (AppUtils.validateField(getString(R.string.error_field_required), text))
                    amount = Double.parseDouble(text);

                validFlags[1] = amount > 0D;

                // Zero is stored as "0.0" rather than left empty. Pay is disabled in that case
                // anyway.
                importe = Double.toString(amount);

                // A positive amount is echoed in the hint with two decimals. Otherwise the hint
                // reverts to the plain label.
                if (validFlags[1])
                    amountLayout.setHint(getString(R.string.imp_buy_amount, AppUtils.formatDecimalFr(amount, 2, true)));
                else
                    amountLayout.setHint(R.string.buy_amount);

                // Equivalent to validFlags[0] && validFlags[1]. The chooser's item click runs the
                // same check, so either event can complete the form.
                positiveButton.setEnabled(!(!validFlags[0] || !validFlags[1]));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void showSortDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.sort_rb_dialog, findViewById(R.id.sort_rb_layout));
        RadioButton dateAscButton = dialogView.findViewById(R.id.sortFechaAsc);
        RadioButton dateDescButton = dialogView.findViewById(R.id.sortFechaDesc);
        RadioButton amountAscButton = dialogView.findViewById(R.id.sortMontoAsc);
        RadioButton amountDescButton = dialogView.findViewById(R.id.sortMontoDesc);

        // Falls back to the fecha_desc resource when no order is saved.
        String options = sortPrefs.getString(getString(R.string.orderBy), getString(R.string.fecha_desc));

        // Matches literal strings, so a stored value equal to none of them leaves every button
        // unchecked.
        switch (options) {
            case "fecha ASC":
                dateAscButton.setChecked(true);
                break;
            case "fecha DESC":
                dateDescButton.setChecked(true);
                break;
            case "monto ASC":
                amountAscButton.setChecked(true);
                break;
            case "monto DESC":
                amountDescButton.setChecked(true);
                break;
        }

        // Each choice is saved as soon as it is checked, before OK. OK only triggers the reload.
        dateAscButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                sortPrefs.edit().putString(getString(R.string.orderBy), getString(R.string.fecha_asc)).apply();
            }
        });

        dateDescButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                sortPrefs.edit().putString(getString(R.string.orderBy), getString(R.string.fecha_desc)).apply();
            }
        });

        amountAscButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                sortPrefs.edit().putString(getString(R.string.orderBy), getString(R.string.monto_asc)).apply();
            }
        });

        amountDescButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                sortPrefs.edit().putString(getString(R.string.orderBy), getString(R.string.monto_desc)).apply();
            }
        });

        // Not cancelable, so the only way out is OK, which always refetches using the saved order.
        new AlertDialog.Builder(context).setView(dialogView).setCancelable(false).setTitle(R.string.sort_order)
                .setPositiveButton(R.string.ok, (dialog, which) -> loadLinks())
                .show();
    }

    private void loadLinks() {
        // Hidden while loading so the empty message does not show before the data arrives.
        emptyView.setVisibility(View.GONE);

        View dialogView = getLayoutInflater().inflate(R.layout.progress_bar_simple_layout, findViewById(R.id.progress_bar_simple_layout));

        // Not cancelable. Every path through the success and error callbacks dismisses it.
        AlertDialog progressDialog = new AlertDialog.Builder(context).setView(dialogView).setCancelable(false).show();

        // The transparent window leaves only the progress bar visible.
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        String url = !configPrefs.getBoolean(getString(R.string.ssl_status), true) ? NetworkErrorMessage.toHttp("https://api-host.example/ws/enlacesDePago") : "https://api-host.example/ws/enlacesDePago";

        booksReq = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, url, response -> {
            Log.d("JSONSTR", response);

            // Clearing the reference tells onBackPressed there is nothing left to cancel.
            booksReq = null;

            JSONArray lsmArray = new JSONArray();

            // Any body that is not a JSON array leads to the retry dialog. Cancel there finishes
            // the activity, and Retry calls loadLinks again.
            try {
                JSONArray jsArray = new JSONArray(response);
                lsmArray = jsArray;
            } catch (JSONException e) {
                e.printStackTrace();

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                AppUtils.buildConfirmDialog(context, R.string.error, R.string.retry_access_message)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                        .setPositiveButton(R.string.btn_retry, (dialog, which) -> loadLinks())
                        .show();
                return;
            }

            // An empty array is accepted and shows the empty view.
            showLinks(lsmArray);

            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }, error -> {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // Network failures show NetworkErrorMessage text, with the same Cancel and Retry
            // choices as a parse failure.
            AppUtils.buildConfirmDialogWithMessage(context, R.string.error, new NetworkErrorMessage(error).toString())
                    .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                    .setPositiveButton(R.string.btn_retry, (dialog, which) -> loadLinks())
                    .show();
        }) {
            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(getString(R.string.spar_key_package_id), AppUtils.getAppIdentifier());
                params.put(getString(R.string.spar_key_secret), AppUtils.getKeyString());
                params.put(getString(R.string.spar_key_code), getPackageName());
                params.put(getString(R.string.spar_key_appid), sortPrefs.getString(getString(R.string.spar_key_appid), ""));
                params.put(getString(R.string.spar_key_orderby), sortPrefs.getString(getString(R.string.orderBy), "fecha DESC"));

                // Only the key names are logged.
                Log.d("PARAMS", params.keySet().toString());

                return params;
            }
        };
        // 60-second timeout and one retry. A backoff multiplier of 1 keeps the retry's timeout at
        // 60 seconds.
        booksReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1f));

        // Built on first use with a 1 MB disk cache and started once. The order and delete calls
        // reuse the same queue.
        if (requestQueue == null) {
            com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap
            com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());

            requestQueue = new com.android.volley.RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(booksReq); // Se debe agregar la petici√≥n al RequestQueue para ser atendida
    }

    private void showLinks(JSONArray spArray) {
        // Each array element is a ';'-separated string that SmsRecord takes apart into its fields.
        List<SmsRecord> recordList = new ArrayList<>();

        try {
            for (int i = 0; i < spArray.length(); i++) {
                SmsRecord record = new SmsRecord(spArray.getString(i).split(";"));
                recordList.add(record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A fresh adapter replaces the old one, so linksAdapter always matches the rows on screen,
        // as long-press and tap lookups rely on.
        linksAdapter = new OperatorAdapter(context, recordList);
        linksList.setAdapter(linksAdapter);

        // Afterwards exactly one of the list and the empty view is visible.
        linksList.setVisibility(recordList.size() > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(recordList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void restoreLinksVisibility() {
        // Called when an order retry is cancelled, because submitOrder hid both views. A null
        // adapter counts as having no links.
        boolean hasLinks = linksAdapter != null && linksAdapter.getCount() > 0;
        linksList.setVisibility(hasLinks ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(hasLinks ? View.GONE : View.VISIBLE);
    }

    private void submitOrder(PaymentRecord record, String amount) {
        // Both views are hidden while the order is in flight. showLinks or restoreLinksVisibility
        // brings one back.
        linksList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        View dialogView = getLayoutInflater().inflate(R.layout.progress_bar_simple_layout, findViewById(R.id.progress_bar_simple_layout));

        AlertDialog progressDialog = new AlertDialog.Builder(context).setView(dialogView).setCancelable(false).show();

        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        String url = !configPrefs.getBoolean(getString(R.string.ssl_status), true) ? NetworkErrorMessage.toHttp("https://api-host.example/ws/enlaceDePagoOrd") : "https://api-host.example/ws/enlaceDePagoOrd";

        booksReq = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, url, response -> {
            Log.d("JSONSTR", response);

            booksReq = null;

            JSONArray lsmArray = new JSONArray();
            // Starts at 500, so a body that is not an object with a numeric status follows the
            // failure path.
            int status = 500;

            try {
                JSONObject jObj = new JSONObject(response);
                // The reply is an object whose status is 200 on success. In that case its links
                // array replaces the list.
                status = jObj.getInt(getString(R.string.spar_status));
                if (status == 200) {
                    lsmArray = jObj.getJSONArray(getString(R.string.spar_linksms_array));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (status == 200) {
                showLinks(lsmArray);
            } else {
                // Retry resends the same record and amount. Cancel restores whichever view matches
                // the current adapter.
                AppUtils.buildConfirmDialog(context, R.string.error, R.string.retry_order_message).setNegativeButton(R.string.cancel, (dialog, which) -> restoreLinksVisibility())
                        .setPositiveButton(R.string.btn_retry, (dialog, which) -> submitOrder(record, amount)).show();
            }

            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }, error -> {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            AppUtils.buildConfirmDialogWithMessage(context, R.string.error, new NetworkErrorMessage(error).toString())
                    .setNegativeButton(R.string.cancel, (dialog, which) -> restoreLinksVisibility())
                    .setPositiveButton(R.string.btn_retry, (dialog, which) -> submitOrder(record, amount))
                    .show();
        }) {
            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(getString(R.string.spar_key_package_id), AppUtils.getAppIdentifier());
                params.put(getString(R.string.spar_key_secret), AppUtils.getKeyString());
                params.put(getString(R.string.spar_key_code), getPackageName());
                params.put(getString(R.string.spar_key_appid), sortPrefs.getString(getString(R.string.spar_key_appid), ""));
                // The order carries four fields of the saved account, followed by the typed amount
                // from importe.
                params.put(getString(R.string.spar_key_opid), record.getBank());
                params.put(getString(R.string.spar_key_linkid), record.getReference());
                params.put(getString(R.string.spar_key_bank_info), record.getSender());
                params.put(getString(R.string.spar_key_bank_code), record.getAmount());
                params.put(getString(R.string.spar_key_amount), amount);
                params.put(getString(R.string.spar_key_orderby), sortPrefs.getString(getString(R.string.orderBy), "fecha DESC"));

                Log.d("PARAMS", params.keySet().toString());

                return params;
            }
        };
        booksReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1f));

        if (requestQueue == null) {
            com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap
            com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());

            requestQueue = new com.android.volley.RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(booksReq); // Se debe agregar la petici√≥n al RequestQueue para ser atendida
    }

    private void deleteLink(String bankName) {
        linksList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        View dialogView = getLayoutInflater().inflate(R.layout.progress_bar_simple_layout, findViewById(R.id.progress_bar_simple_layout));

        AlertDialog progressDialog = new AlertDialog.Builder(context).setView(dialogView).setCancelable(false).show();

        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        String url = !configPrefs.getBoolean(getString(R.string.ssl_status), true) ? NetworkErrorMessage.toHttp("https://api-host.example/ws/enlaceDePagoBorrar") : "https://api-host.example/ws/enlaceDePagoBorrar";

        booksReq = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, url, response -> {
            Log.d("JSONSTR", response);

            booksReq = null;

            JSONArray lsmArray = new JSONArray();
            // As in submitOrder, a reply without a readable status counts as 500 and leads to the
            // retry dialog.
            int status = 500;

            try {
                JSONObject jObj = new JSONObject(response);
                status = jObj.getInt(getString(R.string.spar_status));
                if (status == 200) {
                    lsmArray = jObj.getJSONArray(getString(R.string.spar_linksms_array));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (status == 200) {
                // On success a toast confirms it, and the list is redrawn from the array the
                // server returns.
                Toast.makeText(context, R.string.link_deleted, Toast.LENGTH_SHORT).show();
                showLinks(lsmArray);
            } else {
                // Retry repeats the delete with the same bank text.
                AppUtils.buildConfirmDialog(context, R.string.error, R.string.retry_access_message).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.btn_retry, (dialog, which) -> {
                    deleteLink(bankName);
                }).show();
            }

            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }, error -> {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            AppUtils.buildConfirmDialogWithMessage(context, R.string.error, new NetworkErrorMessage(error).toString())
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.btn_retry, (dialog, which) -> deleteLink(bankName))
                    .show();
        }) {
            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(getString(R.string.spar_key_package_id), AppUtils.getAppIdentifier());
                params.put(getString(R.string.spar_key_secret), AppUtils.getKeyString());
                params.put(getString(R.string.spar_key_code), getPackageName());
                params.put(getString(R.string.spar_key_appid), sortPrefs.getString(getString(R.string.spar_key_appid), ""));
                params.put(getString(R.string.spar_key_bank_name), bankName);
                // Here a missing sort order defaults to the fecha_desc resource rather than a
                // literal.
                params.put(getString(R.string.spar_key_orderby), sortPrefs.getString(getString(R.string.orderBy), getString(R.string.fecha_desc)));

                Log.d("PARAMS", params.keySet().toString());

                return params;
            }
        };
        booksReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1f));

        if (requestQueue == null) {
            com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap
            com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());

            requestQueue = new com.android.volley.RequestQueue(cache, network);
            requestQueue.start();
        }
        requestQueue.add(booksReq); // Se debe agregar la petici√≥n al RequestQueue para ser atendida
    }

    private void showLinkChooser(TextInputEditText accountField, TextInputEditText amountField, Button positiveButton) {
        // Closes the keyboard the account field may have raised before the chooser dialog opens.
        AppUtils.hideKeyboard(this);
        // bancosList is built from two array resources and feeds the operator picker. bancoItems
        // comes from the repository and feeds the bank picker.
        final List bancosList = OptionItem.loadEntries(context, R.array.banco_nombre_array, R.array.banco_codigo_array);

        final List bancoItems = repository.getBancosList();

        View dialogView = getLayoutInflater().inflate(R.layout.links_view, findViewById(R.id.links_layout));

        TextView emptyListView = dialogView.findViewById(R.id.empty_text);
        ListView linkList = dialogView.findViewById(R.id.list);

        // Empty-state handling mirrors the main list: exactly one of the two views is visible.
        linkList.setVisibility(paymentLinks.size() > 0 ? View.VISIBLE : View.GONE);
        emptyListView.setVisibility(paymentLinks.size() > 0 ? View.GONE : View.VISIBLE);

        // Wrapped in a one-element array so the lambdas below, and the add, edit and delete paths,
        // can swap in a new adapter after paymentLinks is reloaded.
        final RecordAdapter[] linkAdapter = {new RecordAdapter(context, paymentLinks)};
        linkList.setAdapter(linkAdapter[0]);

        AlertDialog linkDialog = new AlertDialog.Builder(context).setTitle(R.string.link_chooser).setView(dialogView).show();

        // The chooser's own floating button opens the add-account form on top of it.
        dialogView.findViewById(R.id.fab).setOnClickListener(view -> showAddAccountDialog(linkList, emptyListView, linkAdapter, bancosList, bancoItems, view));

        linkList.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes paymentLinks directly. This works because the adapter is always
            // rebuilt from the current paymentLinks.
            selectedAccount = (PaymentRecord) paymentLinks.get(position);
            validFlags[0] = true;
            accountField.setText(selectedAccount.getDescription());
            // Picking an account completes the order form if the amount is already positive.
            positiveButton.setEnabled(!(!validFlags[0] || !validFlags[1]));
            amountField.requestFocus();
            linkDialog.dismiss();
        });

        // A long press shows the account's properties, with edit and delete actions.
        linkList.setOnItemLongClickListener((parent, view, position, id) -> showLinkActions(linkAdapter, linkList, emptyListView, bancosList, bancoItems, parent, view, position, id));
    }

    private void showAddAccountDialog(ListView accountListView, TextView emptyList, RecordAdapter[] listAdapter, List bancosList, List bancoItems, View v) {
        View accView = this.getLayoutInflater().inflate(R.layout.link_edit_view, findViewById(R.id.link_edit_layout));
        TextInputEditText operatorText = accView.findViewById(R.id.operator_operator_text);
        TextInputLayout linkText = accView.findViewById(R.id.link_text);
        TextInputEditText credentialText = accView.findViewById(R.id.link_edit);
        TextInputEditText credentialTypeText = accView.findViewById(R.id.credential_type_text);
        TextInputEditText bankField = accView.findViewById(R.id.link_edit_text);
        CheckBox confirmAccount = accView.findViewById(R.id.confirm_account);

        // Slots: [0] the stored hash, [1] operator code, [2] credential, [3] bank information, [4]
        // bank code. The watchers, pickers and positive listener all read and write this one
        // array.
        final String[] accValues = {sortPrefs.getString(getString(R.string.spar_key_hash), ""), "", "", "", ""};
        // One flag per checked input: [0] operator, [1] credential, [2] bank information, [3] bank
        // chosen. The confirmation box is enabled only when all four are true.
        boolean[] validFields = {false, false, false, false};

        confirmAccount.setEnabled(false);

        AlertDialog addDialog = new AlertDialog.Builder(context).setView(accView).setCancelable(false).setTitle(R.string.add_account_payment)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.add_account_href, new BankItemClickListener(this, accValues, accountListView, emptyList, listAdapter))
                .show();
        Button positiveButton = addDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // Only the confirmation box's listener enables it again.
        positiveButton.setEnabled(false);

        operatorText.setOnClickListener(new app.host.EnlacesClickListener(this, bancosList, accValues, operatorText, validFields, positiveButton, confirmAccount, linkText, credentialText));

        // Watchers are attached before the fields are prefilled below. The setText calls therefore
        // run them and fill accValues[2], accValues[3] and flags 1 and 2.
        credentialText.addTextChangedListener(new net.pridabex.pagomovilsms.AccountFieldWatcher(this, accValues, validFields, positiveButton, confirmAccount));

        credentialTypeText.addTextChangedListener(new net.pridabex.pagomovilsms.OwnerFieldWatcher(this, accValues, validFields, positiveButton, confirmAccount));

        // Next on the bank-information keyboard opens the bank picker. Returning true consumes
        // every editor action, not only Next.
        credentialTypeText.setOnEditorActionListener((v2, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT)
                bankField.performClick();
            return true;
        });

        // Picking a bank stores its code in slot 4 and marks flag 3. It then withdraws the
        // confirmation, exactly as the field watchers do.
        bankField.setOnClickListener(v1 -> {
            AppUtils.hideKeyboard(this);

            AlertDialog.Builder builder = AppUtils.buildDialogFromRes(context, R.string.selectBankTitle);
            builder.setItems(OptionItem.namesOf(bancoItems), (dialog, which) -> {
                accValues[4] = ((OptionItem) bancoItems.get(which)).getCode();
                bankField.setText(((OptionItem) bancoItems.get(which)).getName());
                validFields[3] = true;
                positiveButton.setEnabled(false);
                confirmAccount.setChecked(false);
                confirmAccount.setEnabled(validFields[0] && validFields[1] && validFields[2] && validFields[3]);
                dialog.dismiss();
            });
            builder.show();
        });

        // The button follows the box, but only while the box is enabled. Unchecking always
        // disables it.
        confirmAccount.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppUtils.hideKeyboard(this);
            positiveButton.setEnabled(confirmAccount.isEnabled() && confirmAccount.isChecked());
        });

        // The operator is prefilled from the last saved account, or default_opid, so its flag can
        // start true.
        accValues[1] = sortPrefs.getString(getString(R.string.spar_key_opid), getString(R.string.default_opid));

        validFields[0] = true;

        operatorText.setText(OptionItem.nameForCode(bancosList, accValues[1]));

        // The credential hint depends on the operator code, and is set again whenever the operator
        // is re-picked.
        linkText.setHint(AppUtils.getIdTypeResIdSingular(accValues[1]));

        // These are the values saveAccount and updateAccount last stored, so repeat entries need
        // little typing.
        credentialText.setText(sortPrefs.getString(getString(R.string.spar_key_linkid), ""));
        credentialTypeText.setText(sortPrefs.getString(getString(R.string.spar_key_bank_info), ""));

        // By now the watcher has copied the credential into slot 2. If it is empty, focus goes
        // there. Otherwise focus moves to bank information, with the cursor at its end.
        if (accValues[2].isEmpty()) {
            credentialText.requestFocus();
            credentialText.setSelection(accValues[2].length());
        } else {
            credentialTypeText.requestFocus();
            credentialTypeText.setSelection(accValues[3].length());
        }
    }

    private void showEditAccountDialog(RecordAdapter[] linkAdapter, int position, long id, ListView linkList, TextView emptyListView, List bancosList,
                                       List bancoItems, DialogInterface parentDialog, int parentWhich) {
        View accView = this.getLayoutInflater().inflate(R.layout.link_edit_view, findViewById(R.id.link_edit_layout));
        final TextInputEditText operatorText = accView.findViewById(R.id.operator_operator_text);
        final TextInputLayout linkText = accView.findViewById(R.id.link_text);
        final TextInputEditText credentialText = accView.findViewById(R.id.link_edit);
        TextView credentialTypeText = accView.findViewById(R.id.credential_type_text);
        final TextInputEditText bankField = accView.findViewById(R.id.link_edit_text);
        final CheckBox confirmAccount = accView.findViewById(R.id.confirm_account);

        // Slots are filled from the pressed row, in the same order as the add form. Slot 0 comes
        // from configPrefs here.
        final String[] accValues = {configPrefs.getString(getString(R.string.spar_key_hash), ""), linkAdapter[0].getItem(position).getBank(), linkAdapter[0].getItem(position).getReference(),
                linkAdapter[0].getItem(position).getSender(), linkAdapter[0].getItem(position).getAmount()};
        // All flags start true because an existing account is complete. The box is enabled at
        // once, but Save stays disabled until it is checked.
        final boolean[] validFields = {true, true, true, true};

        operatorText.setText(AppUtils.getProviderName(context, accValues[1]));
        linkText.setHint(AppUtils.getIdTypeResIdSingular(accValues[1]));
        // The fields are filled before the watchers are attached, so filling them does not reset
        // the checkbox.
        credentialText.setText(accValues[2]);
        credentialTypeText.setText(accValues[3]);
        bankField.setText(repository.getBancoNombre(accValues[4]));

        confirmAccount.setEnabled(true);

        AlertDialog editDialog = new AlertDialog.Builder(context).setView(accView).setCancelable(false).setTitle(R.string.add_account_payment)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.add_account_href, new PagoDialogClickListener(this, id, accValues, linkList, emptyListView, linkAdapter))
                .show();
        Button editButton = editDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        editButton.setEnabled(false);

        // The operator click listener also gets the row position and the properties dialog.
        operatorText.setOnClickListener(new app.host.EnlacesDialogClickListener(this, bancosList, accValues, position, operatorText, validFields, editButton, confirmAccount, linkText, credentialText, parentDialog));

        credentialText.addTextChangedListener(new EditAccountFieldWatcher(this, accValues, validFields, editButton, confirmAccount));

        credentialTypeText.addTextChangedListener(new EditOwnerFieldWatcher(this, accValues, validFields, editButton, confirmAccount));

        credentialTypeText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                bankField.performClick();
            }
            return true;
        });

        bankField.setOnClickListener(v -> {
            AppUtils.hideKeyboard(this);

            AlertDialog.Builder builder = AppUtils.buildDialogFromRes(context, R.string.selectBankTitle);
            builder.setItems(OptionItem.namesOf(bancoItems), (dialog, which) -> {
                accValues[4] = ((OptionItem) bancoItems.get(which)).getCode();
                bankField.setText(((OptionItem) bancoItems.get(which)).getName());
                validFields[3] = true;
                editButton.setEnabled(false);
                confirmAccount.setChecked(false);
                confirmAccount.setEnabled(validFields[0] && validFields[1] && validFields[2] && validFields[3]);
                dialog.dismiss();
            });
            builder.show();
        });

        confirmAccount.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppUtils.hideKeyboard(this);
            editButton.setEnabled(confirmAccount.isEnabled() && confirmAccount.isChecked());
        });
    }

    private boolean showLinkActions(RecordAdapter[] linkAdapter, ListView linkList, TextView emptyListView, List bancosList, List bancoItems,
                                    AdapterView parent, View view, int position, long id) {
        View linkDetailView = getLayoutInflater().inflate(R.layout.link_actions_layout, findViewById(R.id.link_actions_layout));

        TextView accountText = linkDetailView.findViewById(R.id.link_reference);
        TextView opText = linkDetailView.findViewById(R.id.link_bank);
        TextView identificationTypeText = linkDetailView.findViewById(R.id.link_phone);

        // Every value is read from the current adapter at the pressed position, which stays valid
        // because the chooser rebuilds the adapter together with paymentLinks.
        accountText.setText(getString(R.string.account_bank_format, linkAdapter[0].getItem(position).getBank(), linkAdapter[0].getItem(position).getReference()));
        opText.setText(linkAdapter[0].getItem(position).getSender());
        identificationTypeText.setText(linkAdapter[0].getItem(position).getDescription());

        // Delete and Edit both carry the row id. Edit also carries the position, used to read the
        // row's current values.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(linkDetailView).setTitle(R.string.properties)
                .setNeutralButton(R.string.delete, (dialog, which) -> confirmDeleteAccount(id, linkList, emptyListView, linkAdapter, dialog, which))
                .setPositiveButton(R.string.edit, (dialog, which) -> showEditAccountDialog(linkAdapter, position, id, linkList, emptyListView, bancosList, bancoItems, dialog, which));

        builder.show();

        // Returning true consumes the long press, so the item click that would pick this account
        // does not also fire.
        return true;
    }

    // Asks for an explicit checkbox confirmation before the account is deleted
    private void confirmDeleteAccount(long id, ListView linkList, TextView emptyListView, RecordAdapter[] linkAdapter, DialogInterface dialog, int which) {
        // A second, non-cancelable confirmation. Delete starts disabled, and the checkbox toggles
        // it on and off.
        View confirmView = getLayoutInflater().inflate(R.layout.confirm_delete_view, findViewById(R.id.confirm_delete_layout));
        TextView messageView = confirmView.findViewById(R.id.message_text);
        CheckBox confirmBox = confirmView.findViewById(R.id.confirm_account);

        messageView.setText(R.string.confirm_delete_account_message);
        confirmBox.setText(R.string.yes_delete);

        Button deleteButton = new AlertDialog.Builder(context).setView(confirmView).setCancelable(false).setTitle(R.string.delete_link)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog1, which1) -> deleteAccount(id, linkList, emptyListView, linkAdapter, dialog1, which1))
                .show().getButton(DialogInterface.BUTTON_POSITIVE);

        deleteButton.setEnabled(false);

        confirmBox.setOnCheckedChangeListener((buttonView, isChecked) -> deleteButton.setEnabled(isChecked));
    }

    private void deleteAccount(long id, ListView linkList, TextView emptyListView, RecordAdapter[] linkAdapter, DialogInterface dialog, int which) {
        // Removes the row by the id the list reported, then reloads, keeping paymentLinks and the
        // adapter aligned.
        repository.deleteMisDatos(id);

        paymentLinks = repository.getMisDatosByNacionalidad(false);

        linkList.setVisibility(paymentLinks.size() > 0 ? View.VISIBLE : View.GONE);
        emptyListView.setVisibility(paymentLinks.size() > 0 ? View.GONE : View.VISIBLE);

        // A new adapter goes into the shared holder, so later long presses read the reloaded rows.
        linkAdapter[0] = new RecordAdapter(context, paymentLinks);
        linkList.setAdapter(linkAdapter[0]);
    }

    private void saveAccount(String[] accValues, ListView accountListView, TextView emptyListView, RecordAdapter[] linkAdapter, DialogInterface dialog, int which) {
        AppUtils.hideKeyboard(this);

        // Stores the new account. Operator, credential and bank information are then remembered so
        // the next add form starts prefilled.
        repository.insertMisDatos(context, accValues);

        sortPrefs.edit()
                .putString(getString(R.string.spar_key_opid), accValues[1])
                .putString(getString(R.string.spar_key_linkid), accValues[2])
                .putString(getString(R.string.spar_key_bank_info), accValues[3])
                .apply();

        // The chooser list is rebuilt from storage rather than patched, so its positions keep
        // matching paymentLinks.
        paymentLinks = repository.getMisDatosByNacionalidad(false);

        accountListView.setVisibility(paymentLinks.size() > 0 ? View.VISIBLE : View.GONE);
        emptyListView.setVisibility(paymentLinks.size() > 0 ? View.GONE : View.VISIBLE);

        linkAdapter[0] = new RecordAdapter(context, paymentLinks);
        accountListView.setAdapter(linkAdapter[0]);
    }

    private void updateAccount(long id, String[] accValues, ListView accountListView, TextView emptyListView, RecordAdapter[] linkAdapter, DialogInterface dialog, int which) {
        AppUtils.hideKeyboard(this);

        // Overwrites the row with this id. The edited values are also remembered for the next add
        // form.
        repository.replaceMisDatos(context, id, accValues);

        sortPrefs.edit()
                .putString(getString(R.string.spar_key_opid), accValues[1])
                .putString(getString(R.string.spar_key_linkid), accValues[2])
                .putString(getString(R.string.spar_key_bank_info), accValues[3])
                .apply();

        paymentLinks = repository.getMisDatosByNacionalidad(false);

        accountListView.setVisibility(paymentLinks.size() > 0 ? View.VISIBLE : View.GONE);
        emptyListView.setVisibility(paymentLinks.size() > 0 ? View.GONE : View.VISIBLE);

        linkAdapter[0] = new RecordAdapter(context, paymentLinks);
        accountListView.setAdapter(linkAdapter[0]);
    }

    /**
     * Puentes de EnlacesClickListener, EnlacesDialogClickListener, BankItemClickListener y
     * PagoDialogClickListener. Los dos primeros hacen lo mismo que las lambdas de operatorText en
     * showAddAccountDialog y showEditAccountDialog.
     */
    public static void bridgeShowBankPicker(EnlacesDePagoActivity activity, List bancosList, String[] accValues,
            TextInputEditText operatorText, boolean[] validFields, Button positiveButton, CheckBox confirmAccount,
            TextInputLayout linkText, TextInputEditText credentialText, View view) {
        // Both bridges call the same picker. The edit variant accepts position and dialog but does
        // not pass them on, so the picker behaves identically in both forms.
        activity.showOperatorPicker(bancosList, accValues, operatorText, validFields, positiveButton, confirmAccount, linkText, credentialText, view);
    }

    public static void bridgeShowEditBankPicker(EnlacesDePagoActivity activity, List bancosList, String[] accValues, int position,
            TextInputEditText operatorText, boolean[] validFields, Button editButton, CheckBox confirmAccount,
            TextInputLayout linkText, TextInputEditText credentialText, DialogInterface dialog, View view) {
        activity.showOperatorPicker(bancosList, accValues, operatorText, validFields, editButton, confirmAccount, linkText, credentialText, view);
    }

    public static void saveAccountSelection(EnlacesDePagoActivity activity, String[] accValues, ListView accountListView,
            TextView emptyListView, RecordAdapter[] linkAdapter, DialogInterface dialog, int which) {
        // Lets a listener outside this class run the private save path with the form's shared
        // arrays.
        activity.saveAccount(accValues, accountListView, emptyListView, linkAdapter, dialog, which);
    }

    public static void bridgeUpdateAccount(EnlacesDePagoActivity activity, long id, String[] accValues, ListView accountListView,
            TextView emptyListView, RecordAdapter[] linkAdapter, DialogInterface dialog, int which) {
        // Same for the private update path, keyed by the row id.
        activity.updateAccount(id, accValues, accountListView, emptyListView, linkAdapter, dialog, which);
    }

    private void showOperatorPicker(List bancosList, String[] accValues, TextInputEditText operatorText, boolean[] validFields,
            Button positiveButton, CheckBox confirmAccount, TextInputLayout linkText, TextInputEditText credentialText, View view) {
        AppUtils.hideKeyboard(this);

        // Choosing an operator writes its code to slot 1 and marks flag 0. It also clears the
        // confirmation, like the field watchers.
        AppUtils.buildDialogFromRes(context, R.string.selectOperatorTitle).setItems(OptionItem.namesOf(bancosList), (dialog, which) -> {
            accValues[1] = ((OptionItem) bancosList.get(which)).getCode();
            operatorText.setText(((OptionItem) bancosList.get(which)).getName());
            validFields[0] = true;
            positiveButton.setEnabled(false);
            confirmAccount.setChecked(false);
            confirmAccount.setEnabled(validFields[0] && validFields[1] && validFields[2] && validFields[3]);
            // The credential hint follows the new operator. Focus then moves to the credential
            // field so it can be entered in the matching format.
            linkText.setHint(AppUtils.getIdTypeResIdSingular(accValues[1]));
            credentialText.requestFocus();
            dialog.dismiss();
        }).show();
    }

}
