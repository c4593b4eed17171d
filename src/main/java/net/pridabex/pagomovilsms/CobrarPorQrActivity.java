/*
 * Lets the user pick a saved record and type an amount, turns both into a QR code, and can then
 * fetch a payment link from a web service and share it. Two flags gate the flow: readyFlags[0] is
 * set when a record is chosen, and readyFlags[1] is set while the amount is above zero.
 * updateUiState ANDs them into ready and hides any earlier result, and generateQr does nothing
 * until ready. The share action appears only after generateQr, and it starts newRequest. A popup
 * over the record store offers add, edit and delete forms, whose listeners share per-form options
 * and flag arrays.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import qrcode.QrCodeBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class CobrarPorQrActivity extends AppCompatActivity {
    /**
     * Registered while the activity is being constructed, before onCreate runs. newRequest
     * launches the share chooser through it.
     */
    protected final ActivityLauncher navigator = ActivityLauncher.register(this);
    private final Context context = this;
    /**
     * Source of saved records and the bank list. Every add, edit and delete goes through it before
     * the popup list is reloaded.
     */
    private final BeneficiaryStore repository = new BeneficiaryStore(this);
    /**
     * Raw list of saved records. It is reloaded from the store whenever the popup opens and after
     * each insert, replace or delete, then wrapped in a fresh RecordAdapter.
     */
    private List items;
    private TextInputEditText itemField;
    private TextInputEditText amountField;
    private ShapeableImageView qrImage;
    private TextView qrDetailsView;
    private LinearLayout resultLayout;
    private SharedPreferences preferences;
    private SharedPreferences sessionPreferences;
    /**
     * Record the QR and link are built from. It is set by a popup tap or restored in onCreate, and
     * readyFlags[0] is raised only alongside it, so generateQr can rely on it once ready is true.
     */
    private PaymentRecord selectedItem;
    /**
     * Parsed amount, forced to 0 whenever the field text fails validation. onBackPressed treats 0
     * as nothing entered.
     */
    private double amount = 0;
    private boolean ready = false;
    /**
     * Captured in onCreateOptionsMenu so the share item can be shown after a QR is drawn and
     * hidden again in updateUiState.
     */
    private Menu optionsMenu;
    /**
     * Most recent link request, kept so onBackPressed can cancel it.
     */
    private StringRequest pendingRequest = null;
    private RequestQueue requestQueue = null;
    /**
     * Slot 0 means a record is selected, and slot 1 means the amount is above 0. updateUiState
     * requires both.
     */
    private final boolean[] readyFlags = new boolean[2];

    /**
     * Shows a non-cancellable progress dialog and POSTs the selected record and the amount. On a
     * 200 status it shares a text that embeds the returned link. Every failure path closes the
     * dialog and offers a resend that calls this method again.
     */
    private void newRequest() {
        View progressView = getLayoutInflater().inflate(R.layout.progressbar_message_layout, findViewById(R.id.progressbar));
        AlertDialog alertDialog = new AlertDialog.Builder(context).setView(progressView).setCancelable(false).show();
        // The transparent window background leaves only the inflated progress layout visible.
        // getWindow can return null, so it is checked first.
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        String url = "https://api.example/ws/enlaceDePago";
        // The session preference defaults to true, so the URL stays as written unless that key is
        // stored as false, in which case NetworkErrorMessage.toHttp rewrites it.
        if (!sessionPreferences.getBoolean(getString(R.string.key_ssl), true))
            url = NetworkErrorMessage.toHttp("https://api.example/ws/enlaceDePago");

        pendingRequest = new StringRequest(
                Request.Method.POST,
                url,
                response -> {
                    Log.d("JSONSTR", response);
                    String link = "";
                    // Starts as 500 so a body that is not JSON, or lacks the status field, ends up
                    // on the non-200 path. That path closes the progress dialog and offers a
                    // resend.
                    int valor = 500;
                    try {
                        JSONObject jObj = new JSONObject(response);
                        valor = jObj.getInt(getString(R.string.nameSTATUS));
                        if (valor == 200) {
                            // The link field is read only on status 200. Otherwise link stays
                            // empty.
                            link = jObj.getString(getString(R.string.nameURL));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Closed in both outcomes before the chooser or the error dialog is shown.
                    if (alertDialog.isShowing())
                        alertDialog.dismiss();

                    if (valor == 200) {
                        // The share text combines the record's fields, the amount formatted by
                        // formatDecimalFr with two decimals, and the link taken from the reply.
                        String mensaje = getString(R.string.cobrar_sencillo,
                                selectedItem.getBank(),
                                selectedItem.getReference(),
                                selectedItem.getSender(),
                                selectedItem.getDescription(),
                                AppUtils.formatDecimalFr(amount, 2, true),
                                link);

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType(getString(R.string.tipoMensaje));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, mensaje);
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The chooser wraps the send intent and is started through navigator
                        // rather than directly.
                        navigator.launch(Intent.createChooser(sendIntent, getString(R.string.chooser_title_compartir)));
                    } else {
                        AppUtils.buildDialogFromRes(context, R.string.titulo_error)
                                .setNegativeButton(R.string.btn_cancel, null)
                                .setPositiveButton(R.string.btn_reenviar, (dialog, which) -> newRequest()).show();
                    }
                },
                error -> {
                    if (alertDialog.isShowing())
                        alertDialog.dismiss();
                    // Resend calls newRequest again, which builds a fresh progress dialog and
                    // request.
                    AppUtils.buildConfirmDialogWithMessage(context, R.string.titulo_error, new NetworkErrorMessage(error).toString())
                            .setNegativeButton(R.string.btn_cancel, null)
                            .setPositiveButton(R.string.btn_reenviar, (dialog, which) -> newRequest()).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put(getString(R.string.nameUID), AppUtils.getAppIdentifier());
                params.put(getString(R.string.nameTK), AppUtils.getKeyString());
                params.put(getString(R.string.namePKG), getPackageName());
                params.put(getString(R.string.nameNTFCTK), preferences.getString(getString(R.string.nameNTFCTK), ""));
                params.put(getString(R.string.nameBANCO), selectedItem.getBank());
                params.put(getString(R.string.nameIDENTIF), selectedItem.getReference());
                params.put(getString(R.string.nameTELEF), selectedItem.getSender());
                params.put(getString(R.string.nameCUENTA), selectedItem.getAmount());
                // The amount goes to the server in formatDecimalPlain form with two decimals,
                // while the share text uses formatDecimalFr.
                params.put(getString(R.string.nameMONTO), AppUtils.formatDecimalPlain(amount, 2));
                Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
        // Volley policy: a 60000 ms initial timeout, one retry and the default backoff multiplier
        // before the error branch runs.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // One queue with a 1 MiB disk cache is built on the first call and reused. pendingRequest
        // keeps only the latest request.
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new DiskBasedCache(getCacheDir(), 1024 * 1024), new BasicNetwork(new HurlStack()));
            // start() launches the queue's dispatcher threads, and onDestroy stops them.
            requestQueue.start();
        }
        requestQueue.add(pendingRequest);
    }

    /**
     * Opens a confirmation dialog whose forget button stays disabled until the checkbox is ticked.
     * Confirming deletes the record with the given id, reloads the list, swaps the list and the
     * empty view by size, and installs a new adapter in adapter[0].
     */
    private void confirmDelete(long id, ListView listitem, TextView vacio, RecordAdapter[] adapter, DialogInterface dialogInterface, int which) {
        View formView = getLayoutInflater().inflate(2131493166, findViewById(2131296599));
        TextView messageView = formView.findViewById(2131297112);
        CheckBox confirmBox = formView.findViewById(R.id.checkboxcompartir);
        messageView.setText(2131887886);
        confirmBox.setText(2131888019);

        // getButton is read after show() because AlertDialog creates its buttons only when shown.
        Button deleteBtn = new AlertDialog.Builder(context).setView(formView)
                .setCancelable(false)
                .setTitle(2131886680)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_olvidar, (dialog, i) -> {
                    repository.deleteMisDatos(id);

                    items = repository.getMisDatosByNacionalidad(false);

                    // With zero records the list is hidden and the empty-state view shown, and the
                    // reverse for one or more.
                    listitem.setVisibility((items.size() > 0) ? View.VISIBLE : View.GONE);
                    vacio.setVisibility((items.size() > 0) ? View.GONE : View.VISIBLE);

                    // Replacing the adapter inside the one-element array lets every listener that
                    // captured the array, such as the popup's tap handlers, read the fresh list.
                    adapter[0] = new RecordAdapter(context, items);
                    listitem.setAdapter(adapter[0]);
                }).show().getButton(DialogInterface.BUTTON_POSITIVE);

        deleteBtn.setEnabled(false);
        confirmBox.setOnCheckedChangeListener((compoundButton, checked) -> deleteBtn.setEnabled(checked));
    }

    @Override
    public void onBackPressed() {
        if (pendingRequest != null)
            pendingRequest.cancel();
        if (amount == 0)
            super.onBackPressed();
        else {
            // Clearing the text runs the amount watcher, which recomputes amount and readyFlags[1]
            // and hides the result through updateUiState.
            amountField.setText("");
            amountField.requestFocus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cobrar_por_qr_activity);

        preferences = getSharedPreferences(getString(R.string.pref_filename), Context.MODE_PRIVATE);
        sessionPreferences = getSharedPreferences(getString(R.string.sesion_filename), Context.MODE_PRIVATE);

        // The Crashlytics user id is the stored notification token, or a resource default when
        // that key is absent.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(preferences.getString(getString(R.string.nameNTFCTK), getString(R.string.account_zip))));

        items = repository.getMisDatosByNacionalidad(false);

        itemField = findViewById(R.id.edittextbanco);
        amountField = findViewById(R.id.etextmonto);
        TextInputLayout layoutMonto = findViewById(R.id.layoutmonto);
        resultLayout = findViewById(R.id.resultlayout);
        qrImage = findViewById(R.id.qrimage);
        qrDetailsView = findViewById(R.id.details);

        // Tapping the record field opens a popup over the saved records. The option list, the bank
        // list and the records are loaded fresh on every tap.
        itemField.setOnClickListener(view -> {
            AppUtils.hideKeyboard(this);
            List<OptionItem> datosEnv = OptionItem.loadEntries(context, R.array.Datos_Mensaje, R.array.Valores_Mensaje);
            List<OptionItem> bancosVen = repository.getBancosList();
            items = repository.getMisDatosByNacionalidad(false);

            View popupView = getLayoutInflater().inflate(R.layout.items_popup_layout, findViewById(R.id.itemspopup));
            final TextView vacio = popupView.findViewById(R.id.emptyelement);
            ListView listitem = popupView.findViewById(R.id.listitem);

            listitem.setVisibility((items.size() > 0) ? View.VISIBLE : View.GONE);
            vacio.setVisibility((items.size() > 0) ? View.GONE : View.VISIBLE);

            // One-element holder so every lambda and listener created here sees an adapter that
            // later gets replaced.
            final RecordAdapter[] adapter = {new RecordAdapter(context, items)};
            listitem.setAdapter(adapter[0]);

            final AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.btn_items_usuario)
                    .setView(popupView).show();

            View addBtn = popupView.findViewById(R.id.addbtn);
            List<OptionItem> finalDatosEnv = datosEnv;
            List<OptionItem> finalBancosVen = bancosVen;
            // Add form: a new record is built up in options while four flags track which slots are
            // filled and valid.
            addBtn.setOnClickListener(view11 -> {
                View formView = getLayoutInflater().inflate(R.layout.item_form_layout, findViewById(R.id.itemform));
                TextInputEditText itemVal = formView.findViewById(R.id.edittextitem);
                TextInputLayout layoutIdentif = formView.findViewById(R.id.layoutidentificacion);
                TextInputEditText idVal = formView.findViewById(R.id.edittextidentificacion);
                TextInputEditText telfVal = formView.findViewById(R.id.edittexttelefono);
                TextInputEditText bankVal = formView.findViewById(R.id.edittextbanco);
                CheckBox noSharingBtn = formView.findViewById(R.id.checkboxcompartir);

                // Slot 0 comes from the nameTIPOIDENTF preference, slot 1 is the code picked in
                // the first list, slot 2 is the idVal text, slot 3 is the telfVal text, and slot 4
                // is the bank code.
                final String[] options = {preferences.getString(getString(R.string.nameTIPOIDENTF), ""), "", "", "", ""};
                // Flag 0 means a first-list choice is made, 1 means idVal is valid, 2 means
                // telfVal is valid, and 3 means a bank is chosen. The checkbox unlocks only when
                // all four are true.
                final boolean[] valorArray = {false, false, false, false};

                // The confirm handler receives the shared options, the list, the empty view and
                // the adapter holder so it can save the record and refresh the popup.
                Button itemBtn = new AlertDialog.Builder(context).setView(formView)
                        .setCancelable(false)
                        .setTitle(R.string.btn_agregar)
                        .setNegativeButton(R.string.btn_cancel, null)
                        .setPositiveButton(R.string.btn_confirmar, new QrOptionClickListener(this, options, listitem, vacio, adapter)).show().getButton(DialogInterface.BUTTON_POSITIVE);

                // Confirm waits for the checkbox, and the checkbox waits for all four flags.
                itemBtn.setEnabled(false);
                noSharingBtn.setEnabled(false);

                itemVal.setOnClickListener(new app.host.CobrarQrClickListener(this, finalDatosEnv, options, itemVal, valorArray, itemBtn, noSharingBtn, layoutIdentif, idVal));

                // Each watcher writes its own slot of options and its own flag. Any edit unchecks
                // the box and disables confirm again.
                idVal.addTextChangedListener(new ValidatedNameWatcher(this, options, valorArray, itemBtn, noSharingBtn));
                telfVal.addTextChangedListener(new ValidatedValueWatcher(this, options, valorArray, itemBtn, noSharingBtn));

                // IME next on the phone field moves on to the bank picker. Returning true consumes
                // every editor action on this field.
                telfVal.setOnEditorActionListener((v, actionId, event) -> {

                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        bankVal.performClick();
                    }
                    return true;
                });

                bankVal.setOnClickListener(view3 -> {
                    AppUtils.hideKeyboard(this);
                    AppUtils.buildDialogFromRes(context, R.string.items_bank)
                            .setItems(OptionItem.namesOf(finalBancosVen), (dialog, which) -> {
                                // A bank choice fills options[4] and flag 3. Like any change, it
                                // clears the confirmation and re-evaluates whether the checkbox
                                // may be enabled.
                                options[4] = finalBancosVen.get(which).getCode();
                                bankVal.setText(finalBancosVen.get(which).getName());
                                valorArray[3] = true;
                                itemBtn.setEnabled(false);
                                noSharingBtn.setChecked(false);
                                noSharingBtn.setEnabled(valorArray[0] && valorArray[1] && valorArray[2] && valorArray[3]);
                                dialog.dismiss();
                            }).show();
                });

                // The button follows the checkbox, and only while the box is also enabled.
                noSharingBtn.setOnCheckedChangeListener((compoundButton, b) -> {
                    AppUtils.hideKeyboard(this);
                    itemBtn.setEnabled(noSharingBtn.isEnabled() && noSharingBtn.isChecked());
                });

                // Prefills from the values saveItem and updateItem store in preferences. The
                // watchers are attached above, so the setText calls below run them and fill
                // options[2] and options[3] with their flags.
                options[1] = preferences.getString(getString(R.string.nameBANCO), getString(R.string.default_id_item));

                // The first-list code is taken from preferences or a resource default, so it is
                // treated as already chosen.
                valorArray[0] = true;
                itemVal.setText(OptionItem.nameForCode(datosEnv, options[1]));
                layoutIdentif.setHint(AppUtils.getIdTypeResIdSingular(options[1]));
                idVal.setText(preferences.getString(getString(R.string.nameIDENTIF), ""));
                telfVal.setText(preferences.getString(getString(R.string.nameTELEF), ""));

                // Focus goes to idVal while it is empty, and to telfVal otherwise. setSelection at
                // the text length puts the cursor at the end.
                if (options[2].isEmpty()) {
                    idVal.requestFocus();
                    idVal.setSelection(options[2].length());
                } else {
                    telfVal.requestFocus();
                    telfVal.setSelection(options[3].length());
                }
            });

            // Picking a record sets readyFlags[0] and updates ready, then moves focus to the
            // amount and closes the popup.
            AdapterView.OnItemClickListener mMessageClickedHandler = (parent, v, position, id) -> {
                selectedItem = adapter[0].getItem(position);
                itemField.setText(selectedItem.getDescription());
                readyFlags[0] = true;
                updateUiState();
                amountField.requestFocus();
                alertDialog.dismiss();
            };

            listitem.setOnItemClickListener(mMessageClickedHandler);
            // Long-press shows the record's details with forget and edit actions. Returning true
            // consumes the press so the tap handler does not also select the record.
            listitem.setOnItemLongClickListener((parent, itemView, position, id) -> {
                View formView = getLayoutInflater().inflate(R.layout.forget_form_general_layout, findViewById(R.id.formregistrado));
                TextView itemCtaVal = formView.findViewById(R.id.itemid);
                TextView telfVal = formView.findViewById(R.id.tngrandvalue);
                TextView textVal = formView.findViewById(R.id.textoselec);

                itemCtaVal.setText(getString(R.string.text_title_items, adapter[0].getItem(position).getBank(), adapter[0].getItem(position).getReference()));
                telfVal.setText(adapter[0].getItem(position).getSender());
                textVal.setText(adapter[0].getItem(position).getDescription());

                new AlertDialog.Builder(context).setView(formView)
                        .setTitle(R.string.opciones_items)
                        .setNeutralButton(R.string.btn_olvidar, (v1, i) -> confirmDelete(id, listitem, vacio, adapter, v1, i))
                        .setPositiveButton(R.string.btn_editar, (v12, i) -> {

                            View formEditView = getLayoutInflater().inflate(R.layout.item_form_layout, findViewById(R.id.itemform));
                            TextInputEditText itemVal = formEditView.findViewById(R.id.edittextitem);
                            TextInputLayout layoutIdentif = formEditView.findViewById(R.id.layoutidentificacion);
                            TextInputEditText idVal = formEditView.findViewById(R.id.edittextidentificacion);
                            TextInputEditText telfValEdit = formEditView.findViewById(R.id.edittexttelefono);
                            TextInputEditText bankVal = formEditView.findViewById(R.id.edittextbanco);
                            CheckBox noSharingBtn = formEditView.findViewById(R.id.checkboxcompartir);

                            // Edit form: options is filled from the record, with slot 0 taken from
                            // the session preferences. All four flags start true because the
                            // values come from a stored record.
                            final String[] options = {sessionPreferences.getString(getString(R.string.nameTIPOIDENTF), ""), adapter[0].getItem(position).getBank(), adapter[0].getItem(position).getReference(), adapter[0].getItem(position).getSender(), adapter[0].getItem(position).getAmount()};
                            final boolean[] valorArray = {true, true, true, true};

                            // These setText calls run before the watchers are attached, so they
                            // reset neither flags nor confirmation. options[2] and options[3]
                            // already hold the record's values.
                            itemVal.setText(AppUtils.getProviderName(context, options[1]));
                            layoutIdentif.setHint(AppUtils.getIdTypeResIdSingular(options[1]));
                            idVal.setText(options[2]);
                            telfValEdit.setText(options[3]);
                            bankVal.setText(repository.getBancoNombre(options[4]));
                            // The checkbox starts enabled because every flag is true, but confirm
                            // still needs it ticked.
                            noSharingBtn.setEnabled(true);

                            Button itemBtn = new AlertDialog.Builder(context).setView(formEditView)
                                    .setCancelable(false)
                                    .setTitle(R.string.btn_agregar)
                                    .setNegativeButton(R.string.btn_cancel, null)
                                    .setPositiveButton(R.string.btn_confirmar, new CobrarPorQrClickListener(this, id, options, listitem, vacio, adapter)).show().getButton(DialogInterface.BUTTON_POSITIVE);

                            itemBtn.setEnabled(false);

                            itemVal.setOnClickListener(new app.host.CobrarQrDialogClickListener(this, finalDatosEnv, options, position, itemVal, valorArray, itemBtn, noSharingBtn, layoutIdentif, idVal, v12));

                            idVal.addTextChangedListener(new ValidatedNameWatcher(this, options, valorArray, itemBtn, noSharingBtn));
                            telfValEdit.addTextChangedListener(new ValidatedValueWatcher(this, options, valorArray, itemBtn, noSharingBtn));

                            telfValEdit.setOnEditorActionListener((v1, actionId, event) -> {

                                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                                    bankVal.performClick();
                                }
                                return true;
                            });

                            bankVal.setOnClickListener(v13 -> {
                                AppUtils.hideKeyboard(this);
                                AppUtils.buildDialogFromRes(context, R.string.items_bank)
                                        .setItems(OptionItem.namesOf(finalBancosVen), (dialog, which) -> {
                                            options[4] = finalBancosVen.get(which).getCode();
                                            bankVal.setText(finalBancosVen.get(which).getName());
                                            valorArray[3] = true;
                                            itemBtn.setEnabled(false);
                                            noSharingBtn.setChecked(false);
                                            noSharingBtn.setEnabled(valorArray[0] && valorArray[1] && valorArray[2] && valorArray[3]);
                                            dialog.dismiss();
                                        }).show();
                            });

                            noSharingBtn.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                                AppUtils.hideKeyboard(this);
                                itemBtn.setEnabled(noSharingBtn.isEnabled() && noSharingBtn.isChecked());
                            });

                        }).show();

                return true;
            });
        });

        // Normalises the amount on every keystroke: commas become dots and a lone dot is expanded.
        // The text is then validated and parsed, readyFlags[1] follows amount > 0, and the hint
        // echoes the formatted amount.
        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String modelo = s.toString().trim().replace(",", ".");

                // A lone separator, such as a comma typed first, becomes 0. with the cursor after
                // it. setText re-enters this watcher with that text, and the outer call then
                // continues with modelo set to the same value.
                if (!modelo.isEmpty() && modelo.startsWith(".") && modelo.length() == 1) {
                    amountField.setText("0.");
                    amountField.setSelection(2);
                    modelo = "0.";
                }

                // Parsing runs only when validateField accepts the text. For example, 12,5 becomes
                // 12.5 and is parsed if accepted, and anything rejected gives 0.
                amount = AppUtils.validateField(getString(R.string.item_monto_valor), modelo) ? Double.parseDouble(modelo) : 0;
                readyFlags[1] = (amount > 0);
                // Every amount change, even to the same value, hides the current QR and the share
                // action through updateUiState.
                updateUiState();
                if (readyFlags[1])
                    layoutMonto.setHint(getString(R.string.hint_monto, AppUtils.formatDecimalFr(amount, 2, true)));
                else
                    layoutMonto.setHint(R.string.hint_amount);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // IME Go and the end icon both call generateQr, which returns at once until ready.
        amountField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO)
                generateQr();
            return true;
        });

        layoutMonto.setEndIconOnClickListener(v ->
                generateQr()
        );

        // Restores the last record. generateQr stores the selected record's timestamp under
        // nameDATOS, and it is read back here as the key for getMisDatos. The record is used only
        // if its timestamp is above 0.
        try {
            if (preferences.getLong(getString(R.string.nameDATOS), 0L) > 0L) {
                selectedItem = repository.getMisDatos(preferences.getLong(getString(R.string.nameDATOS), 0L));
                if (selectedItem.getTimestamp() > 0) {
                    itemField.setText(selectedItem.getDescription());
                    readyFlags[0] = true;
                    updateUiState();
                }
            }
        } catch (Exception e) {
            // When the key holds an int, getLong throws. This path reads the value as an int,
            // rewrites it as a long and retries the same lookup.
            int selectedIdValueInt = preferences.getInt(getString(R.string.nameDATOS), 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(getString(R.string.nameDATOS), selectedIdValueInt);
            editor.apply();
            if (preferences.getLong(getString(R.string.nameDATOS), 0L) > 0L) {
                selectedItem = repository.getMisDatos(preferences.getLong(getString(R.string.nameDATOS), 0L));
                if (selectedItem.getTimestamp() > 0) {
                    itemField.setText(selectedItem.getDescription());
                    readyFlags[0] = true;
                    updateUiState();
                }
            }
        }
    }

    /**
     * Builds the QR only when ready. A formatted text holding the record's fields, the session
     * preference and the plain two-decimal amount is passed through AppUtils.encodeBase64. It is
     * then rendered as a 512x512 bitmap with UTF-8 and ZXing's medium error-correction level.
     */
    private void generateQr() {
        if (!ready)
            return;

        String mensaje = getString(R.string.cobrar_qrcode,
                selectedItem.getBank(),
                selectedItem.getReference(),
                selectedItem.getSender(),
                selectedItem.getAmount(),
                sessionPreferences.getString(getString(R.string.nameTIPOIDENTF), ""),
                AppUtils.formatDecimalPlain(amount, 2));

        Bitmap bm = QrCodeBuilder.create(AppUtils.encodeBase64(mensaje)).setSize(512, 512).characterSet("UTF-8").errorCorrection(ErrorCorrectionLevel.M).toBitmap();

        // The result and the share action are made visible only here, and updateUiState hides both
        // again on the next change.
        qrImage.setImageBitmap(bm);
        qrDetailsView.setText(getString(2131886771,
                selectedItem.getBank(),
                selectedItem.getReference(),
                selectedItem.getSender(),
                selectedItem.getDescription(),
                AppUtils.formatDecimalFr(amount, 2, true)));
        resultLayout.setVisibility(View.VISIBLE);
        optionsMenu.findItem(R.id.action_compartir).setVisible(true);
        AppUtils.hideKeyboard(this);

        SharedPreferences.Editor editor = preferences.edit();

        // Stores the record's timestamp under nameDATOS so the next onCreate restores this record.
        editor.putLong(getString(R.string.nameDATOS), selectedItem.getTimestamp()).apply();
    }

    @Override
    protected void onDestroy() {
        // The queue exists only after a first newRequest. Stopping it ends its dispatcher threads.
        if (requestQueue != null)
            requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept for updateUiState and generateQr, which toggle the share item's visibility.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share starts newRequest, and close finishes the activity. Every item is still passed to
        // super.
        int id = item.getItemId();

        if (id == R.id.action_compartir) {
            newRequest();
        } else if (id == R.id.action_cerrar) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateUiState() {
        // ready becomes the AND of both readyFlags. Any change to the record or the amount also
        // hides the shown QR and the share action, so sharing needs a fresh generateQr.
        ready = true;
        for (int i = 0; i < 2; i++) {
            ready = ready && readyFlags[i];
        }
        resultLayout.setVisibility(View.GONE);
        // updateUiState can run from onCreate's restore path before the menu is created, hence the
        // null check.
        if (optionsMenu != null)
            optionsMenu.findItem(R.id.action_compartir).setVisible(false);
    }

    /**
     * Puentes de CobrarQrClickListener, CobrarQrDialogClickListener, QrOptionClickListener y
     * CobrarPorQrClickListener: hacen lo mismo que las lambdas de los formularios de agregar y
     * editar de onCreate.
     */
    public static void showFirstOptionListFrom(CobrarPorQrActivity activity, List list, String[] options,
            TextInputEditText itemVal, boolean[] valorArray, Button itemBtn, CheckBox noSharingBtn,
            TextInputLayout layoutIdentif, TextInputEditText idVal, View view) {
        activity.showIdTypePicker(list, options, itemVal, valorArray, itemBtn, noSharingBtn, layoutIdentif, idVal, view);
    }

    public static void showFirstOptionDialogFrom(CobrarPorQrActivity activity, List list, String[] options, int position,
            TextInputEditText itemVal, boolean[] valorArray, Button itemBtn, CheckBox noSharingBtn,
            TextInputLayout layoutIdentif, TextInputEditText idVal, DialogInterface dialogInterface, View view) {
        activity.showIdTypePicker(list, options, itemVal, valorArray, itemBtn, noSharingBtn, layoutIdentif, idVal, view);
    }

    public static void updateItemFrom(CobrarPorQrActivity activity, long id, String[] options, ListView listitem,
            TextView vacio, RecordAdapter[] adapter, DialogInterface dialog, int which) {
        activity.updateItem(id, options, listitem, vacio, adapter, dialog, which);
    }

    public static void saveEditedItemFrom(CobrarPorQrActivity activity, String[] options, ListView listitem,
            TextView vacio, RecordAdapter[] adapter, DialogInterface dialog, int which) {
        activity.saveItem(options, listitem, vacio, adapter, dialog, which);
    }

    private void showIdTypePicker(List list, String[] options, TextInputEditText itemVal, boolean[] valorArray,
            Button itemBtn, CheckBox noSharingBtn, TextInputLayout layoutIdentif, TextInputEditText idVal, View view) {
        // Lists the first-list options. A pick stores its code in options[1], sets flag 0, resets
        // the confirmation, switches idVal's hint to the one for that code and moves focus to
        // idVal.
        AppUtils.hideKeyboard(this);
        AppUtils.buildDialogFromRes(context, 2131888135)
                .setItems(OptionItem.namesOf(list), (dialog, which) -> {
                    options[1] = ((OptionItem) list.get(which)).getCode();
                    itemVal.setText(((OptionItem) list.get(which)).getName());
                    valorArray[0] = true;
                    itemBtn.setEnabled(false);
                    noSharingBtn.setChecked(false);
                    noSharingBtn.setEnabled(valorArray[0] && valorArray[1] && valorArray[2] && valorArray[3]);
                    layoutIdentif.setHint(AppUtils.getIdTypeResIdSingular(options[1]));
                    idVal.requestFocus();
                    dialog.dismiss();
                }).show();
    }

    private void saveItem(String[] options, ListView listitem, TextView vacio, RecordAdapter[] adapter,
            DialogInterface dialog, int which) {
        // Inserts options as a new record and remembers slots 1 to 3 in preferences so the next
        // add form starts with them. It then reloads the list and adapter the same way a delete
        // does.
        AppUtils.hideKeyboard(this);
        repository.insertMisDatos(context, options);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getString(R.string.nameBANCO), options[1]);
        editor.putString(getString(R.string.nameIDENTIF), options[2]);
        editor.putString(getString(R.string.nameTELEF), options[3]);
        editor.apply();

        items = repository.getMisDatosByNacionalidad(false);

        listitem.setVisibility((items.size() > 0) ? View.VISIBLE : View.GONE);
        vacio.setVisibility((items.size() > 0) ? View.GONE : View.VISIBLE);

        adapter[0] = new RecordAdapter(context, items);
        listitem.setAdapter(adapter[0]);
    }

    private void updateItem(long id, String[] options, ListView listitem, TextView vacio, RecordAdapter[] adapter,
            DialogInterface dialog, int which) {
        // Replaces the record with this id by options, then updates the same preferences and
        // refreshes the list as saveItem does.
        AppUtils.hideKeyboard(this);
        repository.replaceMisDatos(context, id, options);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getString(R.string.nameBANCO), options[1]);
        editor.putString(getString(R.string.nameIDENTIF), options[2]);
        editor.putString(getString(R.string.nameTELEF), options[3]);
        editor.apply();

        items = repository.getMisDatosByNacionalidad(false);

        listitem.setVisibility((items.size() > 0) ? View.VISIBLE : View.GONE);
        vacio.setVisibility((items.size() > 0) ? View.GONE : View.VISIBLE);

        adapter[0] = new RecordAdapter(context, items);
        listitem.setAdapter(adapter[0]);
    }

    /**
     * Watches idVal in both forms. It stores the trimmed text in options[2], validates it into
     * flags[1], unchecks the box and disables confirm, and enables the box only when all four
     * flags are true.
     */
    static class ValidatedNameWatcher implements TextWatcher {
        final CobrarPorQrActivity activity;
        final String[] options;
        final boolean[] flags;
        final Button button;
        final CheckBox checkBox;

        ValidatedNameWatcher(CobrarPorQrActivity activity, String[] options, boolean[] flags, Button button, CheckBox checkBox) {
            this.activity = activity;
            this.options = options;
            this.flags = flags;
            this.button = button;
            this.checkBox = checkBox;
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            this.options[2] = sequence.toString().trim();
            this.flags[1] = AppUtils.validateField(this.activity.getString(2131887461), this.options[2]);
            this.button.setEnabled(false);
            this.checkBox.setChecked(false);
            CheckBox box = this.checkBox;
            boolean[] currentFlags = this.flags;
            box.setEnabled(currentFlags[0] && currentFlags[1] && currentFlags[2] && currentFlags[3]);
        }
    }

    /**
     * Watches telfVal in both forms with the same cycle, using options[3], flags[2] and its own
     * validation resource.
     */
    static class ValidatedValueWatcher implements TextWatcher {
        final CobrarPorQrActivity activity;
        final String[] options;
        final boolean[] flags;
        final Button button;
        final CheckBox checkBox;

        ValidatedValueWatcher(CobrarPorQrActivity activity, String[] options, boolean[] flags, Button button, CheckBox checkBox) {
            this.activity = activity;
            this.options = options;
            this.flags = flags;
            this.button = button;
            this.checkBox = checkBox;
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            this.options[3] = sequence.toString().trim();
            this.flags[2] = AppUtils.validateField(this.activity.getString(2131887463), this.options[3]);
            this.button.setEnabled(false);
            this.checkBox.setChecked(false);
            CheckBox box = this.checkBox;
            boolean[] currentFlags = this.flags;
            box.setEnabled(currentFlags[0] && currentFlags[1] && currentFlags[2] && currentFlags[3]);
        }
    }
}
