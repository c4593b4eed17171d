/*
 * Lists the saved payment recipients, lets the user return one to the calling screen, and adds,
 * edits, deletes, imports from a scanned QR code, shares to or receives from a web service.
 * onCreate reads the theme, text colour and ad flag from the launching intent, loads the ID-type
 * and bank option lists, wires the listeners and calls refreshList, which rebuilds the adapter
 * from the store after every change. Each form dialog keeps its state in a String[] fields and a
 * boolean[] checked that its listeners share, and the accept button only becomes usable after a
 * confirmation checkbox is ticked. sendShareRequest and sendReceiveRequest post through a lazily
 * built Volley queue behind a progress dialog; their handlers dismiss that dialog and offer a
 * retry with the same data, and onDestroy cancels the queue.
 */
package net.pridabex.pagomovilsms;

import com.google.android.gms.ads.AdView;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Except for adapter and the two Volley fields, the fields below are set once in onCreate;
 * per-dialog state lives in local arrays captured by the listeners.
 */
public class FrecuentesPmActivity extends androidx.appcompat.app.AppCompatActivity
{
    // =================================================================
    // Core Views & Adapters
    // =================================================================
    private TextView emptyText;
    private ListView listView;
    private LinearLayout actionMenu;
    /**
     * Replaced by refreshList on every reload, so a list position held by an open dialog indexes
     * whatever adapter is current when the dialog's button is pressed.
     */
    private PaymentAdapter adapter;
    /**
     * Alias of this, so lambdas and anonymous classes can reach the activity as a Context.
     */
    private final Context context = this;

    // =================================================================
    // Data & Preferences
    // =================================================================
    private final BeneficiaryStore database = new BeneficiaryStore(this);
    /**
     * Raw list of OptionItem built in onCreate from two parallel string arrays (display names and
     * codes); the picker index maps straight into it.
     */
    private List typeOptions = new ArrayList<>();
    /**
     * Bank options read from the store in onCreate; still null before that, so no form may open
     * earlier.
     */
    private List bankOptions;
    /**
     * User preference file; only the SSL switch is read here, defaulting to true.
     */
    private SharedPreferences prefs;

    // =================================================================
    // Theme & Configuration State
    // =================================================================
    private int themeRes;
    /**
     * A colour resource id, not a colour value, which is why it goes through
     * AppUtils.getColorCompat and is passed on to the scanner as a resource.
     */
    private int textColor;
    private boolean hideAds;
    /**
     * Identifier read from the app preference file in onCreate, reported to Crashlytics and sent
     * with share requests.
     */
    private String userId;

    // =================================================================
    // Launcher & Request Objects
    // =================================================================
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    /**
     * Registered while the activity is being constructed, as the Activity Result API requires it
     * before the activity starts; the answer goes to onPermissionResult.
     */
    private final androidx.activity.result.ActivityResultLauncher cameraPermissionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), granted -> onPermissionResult((Boolean) granted));
    /**
     * Last request handed to the queue; the response handlers set it back to null.
     */
    private com.android.volley.toolbox.StringRequest pendingRequest = null;
    /**
     * Built on first use by getRequestQueue and stopped and dropped in onDestroy.
     */
    private com.android.volley.RequestQueue requestQueue = null;

    // =================================================================
    // Ad Management
    // =================================================================
    private FrameLayout adContainer;
    /**
     * Created in initAds even when ads are hidden, so the lifecycle callbacks find it non-null
     * once onCreate has run.
     */
    private AdView adManager;

    /**
     * With no bank chosen yet (fields[4] empty) it shows a plain list; otherwise a single-choice
     * list with the current bank preselected through OptionItem.indexOfCode. Both handlers store
     * the picked code in fields[4] and its name in the input.
     */
    private void showBankPicker(String[] fields, boolean[] checked, TextInputEditText input, Button button, CheckBox checkBox, View view) {
        AppUtils.hideKeyboard(this);
        final com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(context, R.string.title_banco_picker);
        if (fields[4].isEmpty()) {
            builder.setItems(OptionItem.namesOf(bankOptions), (dialog, which) -> onBankPicked(fields, checked, input, button, checkBox, dialog, which));
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(bankOptions), OptionItem.indexOfCode(bankOptions, fields[4]), (dialog, which) -> onBankChosen(fields, checked, input, button, checkBox, dialog, which));
        }
        builder.show();
    }

    /**
     * Reads state from checkBox itself: the accept button is usable only when the box is both
     * enabled (all five fields valid) and ticked.
     */
    private void updateConfirmButton(Button button, CheckBox checkBox, CompoundButton buttonView, boolean isChecked) {
        AppUtils.hideKeyboard(this);
        button.setEnabled(checkBox.isEnabled() && checkBox.isChecked());
    }

    /**
     * Writes into the same array given to setMultiChoiceItems, so shareSelectedOptions sees the
     * final selection when Share is pressed.
     */
    private static void setOptionChecked(boolean[] checked, DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
    }

    /**
     * Joins the stored data of every ticked entry with ':' and Base64-encodes the result; ticking
     * entries 0 and 2 gives "d0:d2", where d0 and d2 are what getFrecuenteDatos returns for them.
     * handleReceiveResponse splits the decoded text on ':' into records, so the separator must
     * match. With nothing ticked, an empty string is still sent.
     */
    private void shareSelectedOptions(boolean[] checked, List options, DialogInterface dialog, int which) {
        String payload = "";
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                if (!payload.isEmpty()) {
                    payload = payload.concat(":");
                }
                payload = payload.concat(database.getFrecuenteDatos(((OptionItem) options.get(i)).getCode()));
            }
        }
        sendShareRequest(AppUtils.encodeBase64(payload));
    }

    /**
     * QR fields arrive as type, number, phone, bank, name; this reorders them to name, type,
     * number, phone, bank, the same layout the add form passes to saveFrecuente.
     */
    private void saveNewItem(String[] fields, DialogInterface dialog, int which) {
        AppUtils.hideKeyboard(this);
        database.saveFrecuente(new String[]{fields[4], fields[0], fields[1], fields[2], fields[3]});
        refreshList("");
    }

    /**
     * The keyboard's Go action clicks the accept button only when it is enabled; returning true
     * consumes the action in either case.
     */
    private static boolean handleEnterKey(Button button, TextView editView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO && button.isEnabled()) {
            button.performClick();
        }
        return true;
    }

    /**
     * Acts only on a result whose code is RESULT_CANCELED and that carries data; the QR text
     * arrives Base64-encoded under keyCodigoQR and is parsed before any dialog is built.
     */
    private void onQrResult(androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_CANCELED && result.getData() != null) {
            final String qrData = AppUtils.decodeBase64(result.getData().getStringExtra(getString(R.string.keyCodigoQR)));
            final String[] fields = parseQrFields(qrData);
            if (fields != null) {
                final View dialogView = getLayoutInflater().inflate(R.layout.content_frecuente_qr_pago_movil, (ViewGroup) findViewById(R.id.rlFrecuenteQrPagoMovilContent));
                final TextInputEditText etName = dialogView.findViewById(R.id.etQrName);
                final TextView tvProviderName = dialogView.findViewById(R.id.tvProviderName);
                final TextView etIdType = dialogView.findViewById(R.id.tvQrIdType);
                final TextView etId = dialogView.findViewById(R.id.tvQrId);
                final TextView etPhone = dialogView.findViewById(R.id.tvQrPhone);
                final TextView etBank = dialogView.findViewById(R.id.tvQrBank);
                // fields[0] is the ID type, so it drives both the provider label and the type
                // hint.
                tvProviderName.setText(AppUtils.getProviderName(context, fields[0]));
                etIdType.setHint(AppUtils.getIdTypeResIdSingular(fields[0]));
                etId.setText(fields[1]);
                etPhone.setText(fields[2]);
                // fields[3] is a bank code; the store turns it into a readable description.
                etBank.setText(database.getBancoDescripcion(fields[3]));
                // getButton is only valid after show(), so the button is fetched from the shown
                // dialog and kept for the watcher and the Go key.
                final Button button = new AlertDialog.Builder(context)
                        .setView(dialogView)
                        .setCancelable(false)
                        .setTitle(R.string.title_guardar_frecuente)
                        .setNegativeButton(R.string.action_cancel, null)
                        .setPositiveButton(R.string.action_accept, (dialog, which) -> saveNewItem(fields, dialog, which))
                        .show()
                        .getButton(DialogInterface.BUTTON_POSITIVE);
                // Kept disabled until ValidationWatcher accepts the name.
                button.setEnabled(false);
                // The watcher copies the typed name back into fields[4], so saveNewItem stores
                // what the user last typed rather than the name from the QR.
                etName.addTextChangedListener(new ValidationWatcher(this, fields, button));
                etName.setOnEditorActionListener((editView, actionId, event) -> handleEnterKey(button, editView, actionId, event));
                try {
                    // Runs after the watcher is attached, so the QR's name is validated
                    // immediately; a four-part QR leaves fields[4] null here, which TextView shows
                    // as empty text.
                    etName.setText(fields[4]);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    etName.setText("");
                }
            } else {
                Toast.makeText(this, R.string.qr_invalid, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns null unless the text contains the verification marker. Every occurrence of the
     * marker is removed, the rest is split on commas and at least four parts are required; the
     * copy pads to five slots so fields[4] always exists. Example: marker + "V,123,0414,0102"
     * gives four parts, copied as [V, 123, 0414, 0102, null]; six parts are copied unchanged.
     * String.split drops trailing empty parts, so a trailing comma with no name also yields four
     * parts.
     */
    private String[] parseQrFields(String qrData) {
        if (qrData == null || !qrData.contains(getString(R.string.keyQRInitialVerification))) {
            return null;
        }
        final String[] parts = qrData.replace(getString(R.string.keyQRInitialVerification), "").split(",");
        return parts.length >= 4 ? Arrays.copyOf(parts, Math.max(parts.length, 5)) : null;
    }

    /**
     * Called by the permission launcher; a grant opens the scanner at once, a refusal only shows a
     * toast.
     */
    private void onPermissionResult(Boolean granted) {
        if (granted) {
            AppUtils.hideKeyboard(this);
            openQrScanner();
        } else {
            Toast.makeText(context, R.string.error_lector_qr, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hands the tapped entry back to the caller as a five-element array ordered ID type, number,
     * phone, bank code, name (unlike the name-first store order) and closes the screen with
     * RESULT_OK.
     */
    private void onItemClicked(AdapterView parent, View clickedView, int position, long id) {
        final String[] result = new String[5];
        final PaymentItem item = adapter.getItem(position);
        final Intent intent = new Intent();
        result[0] = item.getIdType();
        result[1] = item.getNumber();
        result[2] = item.getPhone();
        result[3] = item.getBankCode();
        result[4] = item.getName();
        intent.putExtra(getString(R.string.codigoResultadoFrecuente), result);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Without camera permission it first shows an explanation whose Allow button fires the system
     * request; with permission it opens the scanner directly. The action menu is hidden in both
     * cases.
     */
    private void onScanClick(View view) {
        actionMenu.setVisibility(View.GONE);
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(context, R.string.title_atencion, R.string.desc_autorizacion)
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.action_allow, (dialog, which) -> requestCameraPermission(dialog, which))
                    .show();
        } else {
            openQrScanner();
        }
    }

    private void onAddClick(View view) {
        // -1 tells openItemForm to build an empty form for a new entry.
        openItemForm(-1);
    }

    private void openEditForm(int position, DialogInterface dialog, int which) {
        openItemForm(position);
    }

    /**
     * itemId is the store's row id, not a list position; the reload uses an empty query, so any
     * search filter is dropped from the list.
     */
    private void deleteItem(long itemId, DialogInterface dialog, int which) {
        database.deleteFrecuente(itemId);
        refreshList("");
    }

    private static void setButtonEnabled(Button button, CompoundButton buttonView, boolean enabled) {
        button.setEnabled(enabled);
    }

    /**
     * A second confirmation step: the delete button stays disabled until the checkbox is ticked
     * and is disabled again if it is unticked.
     */
    private void confirmDelete(long itemId, DialogInterface dialog, int which) {
        final View dialogView = getLayoutInflater().inflate(R.layout.content_frecuente_delete, (ViewGroup) findViewById(R.id.rlFrecuenteDeleteContent));
        final TextView body = dialogView.findViewById(R.id.tvBody);
        final CheckBox cbAccept = dialogView.findViewById(R.id.cbAccept);
        body.setText(R.string.desc_frecuente_delete);
        cbAccept.setText(R.string.cb_frecuente_delete);
        final Button button = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(false)
                .setTitle(R.string.title_atencion)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_delete, (innerDialog, innerWhich) -> deleteItem(itemId, innerDialog, innerWhich))
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(false);
        cbAccept.setOnCheckedChangeListener((buttonView, isChecked) -> setButtonEnabled(button, buttonView, isChecked));
    }

    /**
     * Fills the share-text resource with the entry's type, number, phone, description and bank
     * code, strips accents and offers it through the system chooser as a SEND intent.
     */
    private void shareItem(int position, DialogInterface dialog, int which) {
        final PaymentItem item = adapter.getItem(position);
        final String shareText = AppUtils.removeAccents(
                getString(R.string.desc_frecuente_compartirTxt,
                        item.getIdType(), item.getNumber(), item.getPhone(),
                        item.getDescription(), item.getBankCode())
        );
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType(getString(R.string.desc_frecuente_compartirTipo));
        intent.putExtra("android.intent.extra.TEXT", shareText);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launcher.launch(Intent.createChooser(intent, getString(R.string.desc_frecuente_compartirHeader)));
    }

    /**
     * Long press shows the entry's details with edit, delete and share buttons. Returning true
     * consumes the long click, so the normal click, which would return the entry and finish the
     * activity, does not also fire.
     */
    private boolean showItemActions(AdapterView parent, View clickedView, int position, long id) {
        final View contentLayout = getLayoutInflater().inflate(R.layout.content_frecuente_view_pago_movil, (ViewGroup) findViewById(R.id.rlFrecuenteViewPagoMovilContent));
        final TextView tvIdType = contentLayout.findViewById(R.id.tvIdType);
        final TextView tvId = contentLayout.findViewById(R.id.tvId);
        final TextView tvPhoneLabel = contentLayout.findViewById(R.id.tvPhoneLabel);
        final TextView tvPhone = contentLayout.findViewById(R.id.tvPhone);
        final TextView tvDescriptionLabel = contentLayout.findViewById(R.id.tvDescriptionLabel);
        final TextView tvDescription = contentLayout.findViewById(R.id.tvDescription);
        tvIdType.setTextColor(AppUtils.getColorCompat(context, textColor));
        tvPhoneLabel.setTextColor(AppUtils.getColorCompat(context, textColor));
        tvDescriptionLabel.setTextColor(AppUtils.getColorCompat(context, textColor));
        tvIdType.setText(AppUtils.getIdTypeResIdSingular(adapter.getItem(position).getIdType()));
        tvId.setText(getString(R.string.msgContentFrecuente, adapter.getItem(position).getIdType(), adapter.getItem(position).getNumber()));
        tvPhone.setText(adapter.getItem(position).getPhone());
        tvDescription.setText(adapter.getItem(position).getDescription());
        new AlertDialog.Builder(context)
                .setView(contentLayout)
                .setTitle(adapter.getItem(position).getName())
                .setNeutralButton(R.string.action_edit, (dialog, which) -> openEditForm(position, dialog, which))
                .setNegativeButton(R.string.action_delete, (dialog, which) -> confirmDelete(id, dialog, which))
                .setPositiveButton(R.string.desc_frecuente_compartir, (dialog, which) -> shareItem(position, dialog, which))
                .show();
        return true;
    }

    /**
     * The action menu flips between GONE and VISIBLE on each press of the floating button.
     */
    private void toggleActionMenu(View view) {
        AppUtils.hideKeyboard(this);
        if (actionMenu.getVisibility() == View.GONE) {
            actionMenu.setVisibility(View.VISIBLE);
        } else {
            actionMenu.setVisibility(View.GONE);
        }
    }

    private void requestCameraPermission(DialogInterface dialog, int which) {
        cameraPermissionLauncher.launch("android.permission.CAMERA");
    }

    private void showAdBanner() {
        // Run from a post on the container in initAds, so it executes after onCreate's current
        // work, once the view is attached.
        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adManager, R.string.bannerIDpagoMovil);
    }

    private void onReceiveConfirmed(String[] fields, DialogInterface dialog, int which) {
        // fields[0] holds the trimmed code kept up to date by the code dialog's watcher.
        sendReceiveRequest(fields[0]);
    }

    private void onShareRetry(String data, DialogInterface dialog, int which) {
        sendShareRequest(data);
    }

    /**
     * Starts from result 500 and an empty message, so unparseable JSON falls into the error dialog
     * with no text. If getInt succeeds but the message key is missing, the parsed result is kept,
     * so 200 still shows the success dialog with an empty message. Retry resends the same encoded
     * payload.
     */
    private void handleShareResponse(AlertDialog progressDialog, String data, String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        String message = "";
        int jsonResult = 500;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            jsonResult = jsonResponse.getInt(getString(R.string.keyJsonResult));
            message = jsonResponse.getString(getString(R.string.keyMsgResult));
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (jsonResult == 200) {
            AppUtils.buildConfirmDialogWithMessage(context, R.string.title_compartir_datos_exito, message)
                    .setPositiveButton(R.string.action_ok, null)
                    .show();
        } else {
            AppUtils.buildConfirmDialogWithMessage(context, R.string.title_compartir_datos_error, message)
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.action_try_again, (dialog, which) -> onShareRetry(data, dialog, which))
                    .show();
        }
    }

    private void onShareErrorRetry(String data, DialogInterface dialog, int which) {
        sendShareRequest(data);
    }

    /**
     * Network-level failure: the message comes from NetworkErrorMessage, and retry resends the
     * same payload.
     */
    private void handleShareError(AlertDialog progressDialog, String data, com.android.volley.VolleyError error) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AppUtils.buildConfirmDialogWithMessage(context, R.string.title_compartir_datos_error, new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_try_again, (dialog, which) -> onShareErrorRetry(data, dialog, which))
                .show();
    }

    private void onReceiveRetry(String data, DialogInterface dialog, int which) {
        sendReceiveRequest(data);
    }

    /**
     * On result 200 only the response key is read; otherwise only the message key. The payload is
     * Base64-decoded, split on ':' into records and each record on ';'; "a;b;c;d;e" has five parts
     * and is saved, "a;b;c" is skipped, and longer records are passed whole to saveFrecuente. The
     * success toast and reload happen even if no record was saved. Retry resends the same
     * six-digit code.
     */
    private void handleReceiveResponse(AlertDialog progressDialog, String data, String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        String message = "";
        String responseString = "";
        int jsonResult = 500;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            jsonResult = jsonResponse.getInt(getString(R.string.keyJsonResult));
            if (jsonResult == 200) {
                responseString = jsonResponse.getString(getString(R.string.keyJsonResponse));
            } else {
                message = jsonResponse.getString(getString(R.string.keyMsgResult));
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (jsonResult == 200) {
            final String[] records = AppUtils.decodeBase64(responseString).split(":");
            for (String record : records) {
                final String[] recordFields = record.split(";");
                if (recordFields.length >= 5) {
                    database.saveFrecuente(recordFields);
                }
            }
            Toast.makeText(context, R.string.msg_recibir_datos_exito, Toast.LENGTH_LONG).show();
            refreshList("");
        } else {
            AppUtils.buildConfirmDialogWithMessage(context, R.string.title_compartir_datos_error, message)
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.action_try_again, (dialog, which) -> onReceiveRetry(data, dialog, which))
                    .show();
        }
    }

    private void onReceiveErrorRetry(String data, DialogInterface dialog, int which) {
        sendReceiveRequest(data);
    }

    /**
     * Same recovery as handleShareError, but retry calls sendReceiveRequest with the code.
     */
    private void handleReceiveError(AlertDialog progressDialog, String data, com.android.volley.VolleyError error) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AppUtils.buildConfirmDialogWithMessage(context, R.string.title_compartir_datos_error, new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_try_again, (dialog, which) -> onReceiveErrorRetry(data, dialog, which))
                .show();
    }

    /**
     * Passes the ad flag, theme and text colour so the scanner matches this screen; its result
     * comes back through the launcher callback to onQrResult.
     */
    private void openQrScanner() {
        final Intent intent = new Intent(context, LectorQrActivity.class);
        intent.putExtra(getString(R.string.keyHideAds), hideAds);
        intent.putExtra(getString(R.string.keyThemeRes), themeRes);
        intent.putExtra(getString(R.string.keyTextColor), textColor);
        launcher.launch(intent, (result) -> onQrResult((androidx.activity.result.ActivityResult) result));
    }

    /**
     * With ads hidden the container is collapsed and the SDK is never initialised; otherwise the
     * SDK is set up, a test device id is registered and the banner load is posted to run after the
     * current work.
     */
    private void initAds() {
        adContainer = findViewById(R.id.adContainer);
        adManager = new AdView(context);
        if (hideAds) {
            adContainer.setVisibility(View.GONE);
        } else {
            MobileAds.initialize(this);
            MobileAds.setRequestConfiguration(new com.google.android.gms.ads.RequestConfiguration.Builder()
                    .setTestDeviceIds(Collections.singletonList("ABCDEF012345"))
                    .build());
            adContainer.post(() -> showAdBanner());
        }
    }

    /**
     * The code lives in a one-element array so the lambda, which can only capture effectively
     * final variables, sees the watcher's later updates. Receive is enabled only while the trimmed
     * text passes AppUtils.isNumericOfLength with length 6.
     */
    private void showCodeInputDialog() {
        final String[] inputCode = {""};
        final View view = getLayoutInflater().inflate(R.layout.content_frecuente_code, (ViewGroup) findViewById(R.id.rlFrecuenteCodeContent));
        final TextInputEditText etCode = view.findViewById(R.id.etCode);
        final Button button = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .setTitle(R.string.title_recibir_datos)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_receive, (dialog, which) -> onReceiveConfirmed(inputCode, dialog, which))
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(false);
        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                inputCode[0] = s.toString().trim();
                button.setEnabled(AppUtils.isNumericOfLength(inputCode[0], 6));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Indexes map to name, ID type, ID number, phone and bank; all five must be true before the
     * confirmation checkbox is enabled.
     */
    private boolean allFieldsValid(boolean[] checked) {
        return checked[0] && checked[1] && checked[2] && checked[3] && checked[4];
    }

    /**
     * Shows a non-cancelable progress dialog with a transparent window background, then posts the
     * payload as form fields, switching the address to plain HTTP when the SSL preference is off.
     * Unlike sendReceiveRequest, it also sends userId and puts the data under keyJsonResponse.
     */
    private void sendShareRequest(String data) {
        final View dialogView = getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup) findViewById(R.id.llLoadingDialog));
        final AlertDialog progressDialog = new AlertDialog.Builder(this.context)
                .setView(dialogView)
                .setCancelable(false).show();
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        String url = "https://service.example/wspds/compartirDatos";
        if (!prefs.getBoolean(getString(R.string.prefs_ssl), true)) {
            url = NetworkErrorMessage.toHttp(url);
        }
        pendingRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, url,
                response -> handleShareResponse(progressDialog, data, (String) response),
                error -> handleShareError(progressDialog, data, error)) {
            @Override
            protected Map getParams() {
                final Map params = new HashMap();
                params.put(getString(R.string.keyJsonIdentifier), AppUtils.getAppIdentifier());
                params.put(getString(R.string.keyJsonKey), AppUtils.getKeyString());
                params.put(getString(R.string.keyJsonIdPackage), getPackageName());
                params.put(getString(R.string.keyJsonIdUuid), userId);
                params.put(getString(R.string.keyJsonResponse), data);
                return params;
            }
        };
        // Volley's policy here means a 60 s first timeout and one retry whose timeout grows by
        // 60000 × 1.0, so 120 s, before the error handler runs.
        pendingRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1.0f));
        getRequestQueue().add(pendingRequest);
    }

    /**
     * Same flow as sendShareRequest, except the code goes under keyJsonData and no user id is
     * sent.
     */
    private void sendReceiveRequest(String data) {
        final View dialogView = getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup) findViewById(R.id.llLoadingDialog));
        final AlertDialog progressDialog = new AlertDialog.Builder(this.context)
                .setView(dialogView)
                .setCancelable(false).show();
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        String url = "https://service.example/wspds/recibirDatos";
        if (!prefs.getBoolean(getString(R.string.prefs_ssl), true)) {
            url = NetworkErrorMessage.toHttp(url);
        }
        pendingRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, url,
                response -> handleReceiveResponse(progressDialog, data, (String) response),
                error -> handleReceiveError(progressDialog, data, error)) {
            @Override
            protected Map getParams() {
                final Map params = new HashMap();
                params.put(getString(R.string.keyJsonIdentifier), AppUtils.getAppIdentifier());
                params.put(getString(R.string.keyJsonKey), AppUtils.getKeyString());
                params.put(getString(R.string.keyJsonIdPackage), getPackageName());
                params.put(getString(R.string.keyJsonData), data);
                return params;
            }
        };
        pendingRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1.0f));
        getRequestQueue().add(pendingRequest);
    }

    /**
     * Built lazily with a 1 MiB disk cache in the app's cache directory and a HurlStack-backed
     * network, and started once; onDestroy sets it back to null so a later call builds a fresh
     * queue.
     */
    private com.android.volley.RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            final com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(getCacheDir(), 1048576);
            final com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
            requestQueue = new com.android.volley.RequestQueue(cache, network);
            requestQueue.start();
        }
        return requestQueue;
    }

    /**
     * Rebuilds the adapter from a store search each time. An empty query shows the "no items"
     * text, a non-empty one the "no results" text, and either is shown only when the result is
     * empty.
     */
    private void refreshList(String query) {
        final List results = database.searchFrecuentes(query);
        adapter = new PaymentAdapter(context, results);
        listView.setAdapter(adapter);
        emptyText.setText(query.isEmpty() ? R.string.noItemsListView : R.string.empty_search_pm);
        emptyText.setVisibility(results.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * position -1 means a new entry; any other value edits the adapter item at that position.
     * Slots: 0 name, 1 type code, 2 number, 3 phone, 4 bank code, and 5 the row id in edit mode
     * for updateFrecuente.
     */
    private void openItemForm(int position) {
        actionMenu.setVisibility(View.GONE);
        final View dialogView = getLayoutInflater().inflate(R.layout.content_frecuente_add_pago_movil, (ViewGroup) findViewById(R.id.rlFrecuenteAddPagoMovilContent));
        final TextInputEditText etName = dialogView.findViewById(R.id.etName);
        final TextInputEditText etIdType = dialogView.findViewById(R.id.etIdType);
        final TextInputLayout tilIdType = dialogView.findViewById(R.id.tilIdType);
        final TextInputEditText etId = dialogView.findViewById(R.id.etId);
        final TextInputEditText etPhone = dialogView.findViewById(R.id.etPhone);
        final TextInputEditText etBank = dialogView.findViewById(R.id.etBank);
        final CheckBox cbAccept = dialogView.findViewById(R.id.cbAccept);
        // A new entry starts with the default ID type already chosen, which is why checked[1]
        // starts true; the edit array has six slots and is filled by the setText calls below.
        final String[] fields = position == -1
                ? new String[]{"", getString(R.string.default_id_type_value), "", "", ""}
                : new String[6];
        final boolean[] checked = new boolean[]{false, true, false, false, false};
        final Button button = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(false)
                .setTitle(position == -1 ? R.string.title_guardar_frecuente : R.string.title_editar_frecuente)
                .setPositiveButton(R.string.action_accept, (dialog, which) -> saveItemForm(position, fields, dialog, which))
                .setNegativeButton(R.string.action_cancel, null)
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE);
        // Each text watcher stores the trimmed value, revalidates its slot, then disables accept
        // and unticks the checkbox, so any change must be confirmed again.
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fields[0] = s.toString().trim();
                checked[0] = AppUtils.validateField(getString(R.string.tilName), fields[0]);
                button.setEnabled(false);
                cbAccept.setChecked(false);
                cbAccept.setEnabled(allFieldsValid(checked));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etIdType.setOnClickListener(new app.host.FrecuentesPmClickListener(this, fields, checked, etIdType, button, cbAccept, tilIdType, etId));
        etId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fields[2] = s.toString().trim();
                checked[2] = AppUtils.validateField(getString(R.string.tilId), fields[2]);
                button.setEnabled(false);
                cbAccept.setChecked(false);
                cbAccept.setEnabled(allFieldsValid(checked));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fields[3] = s.toString().trim();
                checked[3] = AppUtils.validateField(getString(R.string.tilPhone), fields[3]);
                button.setEnabled(false);
                cbAccept.setChecked(false);
                cbAccept.setEnabled(allFieldsValid(checked));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Next on the phone field opens the bank picker when no bank is chosen yet; otherwise it
        // just hides the keyboard.
        etPhone.setOnEditorActionListener((editView, actionId, event) -> onFormEditorAction(fields, etBank, editView, actionId, event));
        etBank.setOnClickListener(view -> showBankPicker(fields, checked, etBank, button, cbAccept, view));
        cbAccept.setOnCheckedChangeListener((buttonView, isChecked) -> updateConfirmButton(button, cbAccept, buttonView, isChecked));
        // A dialog's buttons start enabled, so a new form disables both the checkbox and the
        // accept button here.
        if (position == -1) {
            etIdType.setText(R.string.default_id_type_name);
            cbAccept.setEnabled(false);
            button.setEnabled(false);
        } else {
            // In edit mode each setText fires its watcher, which fills the matching slot and
            // resets the checkbox; type and bank have no watcher, so their slots and flags are set
            // directly.
            fields[5] = Long.toString(adapter.getItem(position).getItemId());
            etName.setText(adapter.getItem(position).getName());
            fields[1] = adapter.getItem(position).getIdType();
            checked[1] = true;
            etIdType.setText(OptionItem.nameForCode(typeOptions, fields[1]));
            tilIdType.setHint(AppUtils.getIdTypeResIdSingular(fields[1]));
            etId.setText(adapter.getItem(position).getNumber());
            etPhone.setText(adapter.getItem(position).getPhone());
            fields[4] = adapter.getItem(position).getBankCode();
            checked[4] = true;
            etBank.setText(OptionItem.nameForCode(bankOptions, fields[4]));
            // Must follow all the setText calls above; ticking earlier would be undone by the
            // watchers. The tick fires updateConfirmButton, which enables accept.
            cbAccept.setEnabled(true);
            cbAccept.setChecked(true);
        }
    }

    /**
     * Does nothing when the store has no entries; otherwise every entry starts unticked.
     */
    private void showSelectItemsDialog() {
        final List options = database.getFrecuentesDisplay();
        if (options.size() > 0) {
            final boolean[] checked = new boolean[options.size()];
            Arrays.fill(checked, false);
            AppUtils.buildDialogFromRes(context, R.string.title_compartir_frecuentes)
                    .setCancelable(false)
                    .setMultiChoiceItems(OptionItem.namesOf(options), checked, (dialog, which, isChecked) -> setOptionChecked(checked, dialog, which, isChecked))
                    .setPositiveButton(R.string.action_share, (dialog, which) -> shareSelectedOptions(checked, options, dialog, which))
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        }
    }

    /**
     * Inserts for position -1, otherwise updates the row whose id sits in fields[5]; the list is
     * then reloaded unfiltered.
     */
    private void saveItemForm(int position, String[] fields, DialogInterface dialog, int which) {
        if (position == -1) {
            database.saveFrecuente(fields);
        } else {
            database.updateFrecuente(fields);
        }
        refreshList("");
    }

    /**
     * Stores the chosen type code, resets the confirmation, changes the number field's hint to
     * match the type and moves focus there. A single-choice list does not close on a tap, so it is
     * dismissed here.
     */
    private void onTypeSelected(String[] fields, boolean[] checked, TextInputEditText input, Button button, CheckBox checkBox, TextInputLayout layout, TextInputEditText numberInput, DialogInterface dialog, int which) {
        fields[1] = ((OptionItem) typeOptions.get(which)).getCode();
        checked[1] = true;
        input.setText(((OptionItem) typeOptions.get(which)).getName());
        button.setEnabled(false);
        checkBox.setChecked(false);
        checkBox.setEnabled(allFieldsValid(checked));
        layout.setHint(AppUtils.getIdTypeResIdSingular(fields[1]));
        numberInput.requestFocus();
        dialog.dismiss();
    }

    /**
     * Preselects the current type by looking up fields[1] in typeOptions.
     */
    private void showTypePicker(String[] fields, boolean[] checked, TextInputEditText input, Button button, CheckBox checkBox, TextInputLayout layout, TextInputEditText numberInput, View view) {
        final com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(context, R.string.title_idtype_picker);
        builder.setSingleChoiceItems(
                OptionItem.namesOf(typeOptions),
                OptionItem.indexOfCode(typeOptions, fields[1]),
                (dialog, which) -> onTypeSelected(fields, checked, input, button, checkBox, layout, numberInput, dialog, which)
        );
        builder.show();
    }

    /**
     * Returns true, so the editor action is always consumed.
     */
    private boolean onFormEditorAction(String[] fields, TextInputEditText bankInput, TextView editView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT && fields[4].isEmpty()) {
            bankInput.performClick();
        } else {
            AppUtils.hideKeyboard(this);
        }
        return true;
    }

    /**
     * Handler for the plain list shown when no bank has been chosen; it stores the code, resets
     * the confirmation and closes the picker.
     */
    private void onBankPicked(String[] fields, boolean[] checked, TextInputEditText input, Button button, CheckBox checkBox, DialogInterface dialog, int which) {
        fields[4] = ((OptionItem) bankOptions.get(which)).getCode();
        checked[4] = true;
        input.setText(((OptionItem) bankOptions.get(which)).getName());
        button.setEnabled(false);
        checkBox.setChecked(false);
        checkBox.setEnabled(allFieldsValid(checked));
        dialog.dismiss();
    }

    /**
     * Handler for the single-choice list used when a bank is already set; same effect as
     * onBankPicked.
     */
    private void onBankChosen(String[] fields, boolean[] checked, TextInputEditText input, Button button, CheckBox checkBox, DialogInterface dialog, int which) {
        fields[4] = ((OptionItem) bankOptions.get(which)).getCode();
        checked[4] = true;
        input.setText(((OptionItem) bankOptions.get(which)).getName());
        button.setEnabled(false);
        checkBox.setChecked(false);
        checkBox.setEnabled(allFieldsValid(checked));
        dialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the launching intent to carry extras; getExtras returns null when it has none.
        final Bundle extras = getIntent().getExtras();
        themeRes = extras.getInt(getString(R.string.keyThemeRes), R.style.AppTheme);
        // The theme is applied before setContentView so the layout inflates with it.
        super.setTheme(themeRes);
        setContentView(R.layout.activity_frecuente);

        final int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Night mode always uses the night colour and ignores the colour passed by the caller.
        textColor = nightMode == Configuration.UI_MODE_NIGHT_YES ? R.color.textColorNight : extras.getInt(getString(R.string.keyTextColor), R.color.textColorDefault);

        final SharedPreferences app_id_uuid = getSharedPreferences(getString(R.string.prefs_app), Context.MODE_PRIVATE);
        prefs = getSharedPreferences(getString(R.string.prefs_user_file), Context.MODE_PRIVATE);
        userId = app_id_uuid.getString(getString(R.string.keyJsonIdUuid), getString(R.string.default_uuid_key));
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(userId);
        hideAds = getIntent().getBooleanExtra(getString(R.string.keyHideAds), false);
        typeOptions = OptionItem.loadEntries(context, R.array.tiposDocumento, R.array.codigosTiposDocumento);
        // Both option lists are loaded before any listener that can open a form is attached.
        bankOptions = database.getBancosList();
        initAds();

        final SearchView searchView = findViewById(R.id.searchView);
        emptyText = findViewById(R.id.emptyElement);
        listView = findViewById(R.id.listView);
        ExtendedFloatingActionButton fabAdd = findViewById(R.id.btAdd);
        actionMenu = findViewById(R.id.llFabActionMenu);
        searchView.setQueryHint(getString(R.string.search_hint_pm_frecuente));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                refreshList(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return false;
            }
        });
        listView.setOnItemClickListener((parent, clickedView, position, id) -> onItemClicked(parent, clickedView, position, id));
        listView.setOnItemLongClickListener((parent, clickedView, position, id) -> showItemActions(parent, clickedView, position, id));
        fabAdd.setOnClickListener(view -> toggleActionMenu(view));
        findViewById(R.id.btScan).setOnClickListener(view -> onScanClick(view));
        findViewById(R.id.btScanOff).setOnClickListener(view -> onAddClick(view));
        refreshList("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_frecuente, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (adManager != null) {
            adManager.destroy();
        }
        if (requestQueue != null) {
            // The filter matches every request, so all pending ones are cancelled before the queue
            // stops, and no handler runs after the activity is gone.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menuItemSend) {
            showSelectItemsDialog();
        } else if (id == R.id.menuItemCode) {
            showCodeInputDialog();
        }
        // Both items open dialogs; the call is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (adManager != null) {
            adManager.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adManager != null) {
            adManager.resume();
        }
    }

    /**
     * Puente de app.host.FrecuentesPmClickListener hacia showTypePicker.
     */
    public static void showTypeDialogFor(FrecuentesPmActivity activity, String[] fields, boolean[] checked,
            TextInputEditText input, Button button, CheckBox checkBox, TextInputLayout layout,
            TextInputEditText numberInput, View view) {
        activity.showTypePicker(fields, checked, input, button, checkBox, layout, numberInput, view);
    }

}
