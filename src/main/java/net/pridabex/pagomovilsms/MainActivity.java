/*
 * Runs the app's home screen: a drawer, a grid of service entries and many dialogs, all in one
 * activity that reads three SharedPreferences stores and posts form requests through a Volley
 * queue it builds on first use. onCreate loads the stores and works out the license state locally.
 * It then shows a blocked notice, opens the privacy-policy screen, or calls checkUpdate. The reply
 * to checkUpdate, in handleSettingsResponse, sets license, ad and renewal visibility, rebuilds the
 * grid and then uses up one pending payment or stored shortcut. Dialog callbacks share state
 * through one-element arrays, boolean validity arrays and the fields listView, checkAdapter,
 * radioAdapter, accounts and qrBitmap, so each dialog must fill these before its listeners read
 * them. Other screens start through launcher, and their results come back to the onXxxResult
 * methods.
 */
package net.pridabex.pagomovilsms;

import app.host.MainActivityAltClickListener;
import app.host.MainActivityClickListener;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.RequestConfiguration;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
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
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.TextViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import qrcode.QrCodeBuilder;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Which permission the single permissionLauncher last asked for: 2000 for CAMERA, 2002 for
     * SEND_SMS. onPermissionResult switches on this value because one launcher serves both
     * requests.
     */
    private int pendingPermissionRequest;
    /**
     * Number of menu positions refreshGrid expects: 18 when licensed, 17 otherwise.
     */
    private int bitmaskLength;
    /**
     * Time of the previous back press in milliseconds. A second press within 2000 ms of it leaves
     * the screen.
     */
    private long lastBackPressTime;
    /**
     * Main settings store, named by a string resource. It holds server prices, the payment
     * account, the grid column count, the pending shortcut, the blocked flag and the values that
     * connectPds and the pds screens use.
     */
    private SharedPreferences settingsPrefs;
    /**
     * Per-user store holding the user name, the choice saved by showRadioDialog, the switch that
     * guards topic subscriptions, and the flag that picks the plain request URL or the one passed
     * through NetworkErrorMessage.toHttp.
     */
    private SharedPreferences userPrefs;
    /**
     * Store named by AppUtils.sha1Hex of the package name. In this class it holds only the license
     * code that validateLicenseCode checks.
     */
    private SharedPreferences licensePrefs;
    /**
     * True when the system UI mode is night. It is set once in onCreate and picks icon and tint
     * resources.
     */
    private boolean darkMode;
    /**
     * Account records, cast to PaymentRecord, reloaded from dataStore by each dialog that lists
     * them. saveMultiSelection indexes it in step with checkAdapter.
     */
    private List accounts;
    /**
     * Items of whichever selectable list dialog was built last.
     */
    private List listItems;
    /**
     * List view of the last survey or recipient dialog. onRadioItemClick replaces its adapter.
     */
    private ListView listView;
    /**
     * Single-choice adapter of the simple survey. confirmRadioSelection reads its selection.
     */
    private RechargeOptionAdapter radioAdapter;
    /**
     * Multi-choice adapter shared by the multiple-choice survey and the recipient list. Whichever
     * of those dialogs opened last owns it.
     */
    private ChoiceAdapter checkAdapter;
    private GridView menuGrid;
    private FrameLayout adContainer;
    private AdView adView;
    /**
     * Its text is compared with a string resource in several handlers to choose between buying and
     * renewing a license. handleSettingsResponse replaces the text for license type 0.
     */
    private TextView statusText;
    /**
     * Renewal card. It shows without a license, and for license type 0 when the days left reach
     * zero or less.
     */
    private CardView renewalCard;
    /**
     * Created during construction. Every launch in this class goes through it, and the
     * two-argument launch calls pass a callback that receives the ActivityResult.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    private final Context context = this;
    /**
     * Local store for account records, bank lists, frequent recipients and the PIN.
     */
    private final BeneficiaryStore dataStore = new BeneficiaryStore(this);
    /**
     * Colour resource used to tint checked list items when darkMode is false.
     */
    private int accentColorRes = 2131099763;
    /**
     * Latest string request sent. Each response handler sets it back to null, and onBackPressed
     * and onDestroy cancel it. The byte requests of sendCartel are not kept here.
     */
    private StringRequest pendingRequest = null;
    /**
     * Created on first use by getRequestQueue and stopped in onDestroy.
     */
    private RequestQueue requestQueue;
    /**
     * Starts true. onCreate recomputes it with isLicenseValid, and handleSettingsResponse
     * recomputes it once the server answers. Menu gating, icons, grid size and many intent extras
     * depend on it.
     */
    private boolean licensed = true;
    /**
     * Extras of the launching intent, or null. The message and survey dialogs read their texts,
     * image address, options, survey id and target URI from it.
     */
    private Bundle extras = null;
    /**
     * Last QR image built by showQrDialog, used by both of that dialog's buttons.
     */
    private Bitmap qrBitmap;
    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity is started. The boolean grant result goes to onPermissionResult.
     */
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            granted -> onPermissionResult((Boolean) granted));

    /**
     * Opens the section named by the tapped record's getRecipient. refreshGrid builds a new
     * adapter on each rebuild, so this lambda always receives the adapter that is currently shown.
     */
    private void onSectionItemClick(ServiceAdapter gridAdapter, AdapterView adapterView, View view, int position, long id) {
        openSection(gridAdapter.getItem(position).getRecipient());
    }

    /**
     * Result of RespaldosActivity. It reapplies the stored column count (default 2) and rebuilds
     * the grid, so any change stored while that screen was open becomes visible.
     */
    private void onColumnsResult(ActivityResult result) {
        menuGrid.setNumColumns(settingsPrefs.getInt(getString(2131887527), 2));
        refreshGrid();
    }

    /**
     * Image dialog with one close button. The caption is hidden when the message extra is empty;
     * otherwise it is wrapped in a string-resource template and rendered as HTML.
     */
    private void showImageAd() {
        View inflateView = getLayoutInflater().inflate(2131493177, (ViewGroup) findViewById(2131296610));
        ShapeableImageView imageView = inflateView.findViewById(2131296643);
        MaterialTextView materialTextView = inflateView.findViewById(2131296748);
        if (extras.getString(getString(2131887572), "").isEmpty()) {
            materialTextView.setVisibility(View.GONE);
        } else {
            materialTextView.setText(HtmlCompat.fromHtml(
                    getString(2131886703, extras.getString(getString(2131887572), "")),
                    HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
        new AlertDialog.Builder(context)
                .setView(inflateView)
                .setCancelable(false)
                .setPositiveButton(2131886603, null)
                .show();
        // Picasso loads the image extra into the view after the dialog is shown, and shows a fixed
        // drawable if loading fails.
        Picasso.get()
                .load(extras.getString(getString(2131887546)))
                .error(2131230915)
                .into(imageView);
    }

    /**
     * Called when the pds terms screen closes. RESULT_OK opens the pds section again; any other
     * result leaves the user on the home screen.
     */
    private void onPdsResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            openSection("pds");
        }
    }

    /**
     * Dialog callback that closes the activity.
     */
    private void exitApp(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Same image dialog as showImageAd, with a second button. Its label comes from the extras,
     * with a string-resource fallback, and it opens the URI extra through openSupportPhone.
     */
    private void showImageUrlDialog() {
        View inflateView = getLayoutInflater().inflate(2131493177, (ViewGroup) findViewById(2131296610));
        ShapeableImageView imageView = inflateView.findViewById(2131296643);
        MaterialTextView materialTextView = inflateView.findViewById(2131296748);
        if (extras.getString(getString(2131887572), "").isEmpty()) {
            materialTextView.setVisibility(View.GONE);
        } else {
            materialTextView.setText(HtmlCompat.fromHtml(
                    getString(2131886703, extras.getString(getString(2131887572), "")),
                    HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
        new AlertDialog.Builder(context)
                .setView(inflateView)
                .setCancelable(false)
                .setNegativeButton(2131886603, null)
                .setPositiveButton(extras.getString(getString(2131887441), getString(2131888197)),
                        this::openSupportPhone)
                .show();
        Picasso.get()
                .load(extras.getString(getString(2131887546)))
                .error(2131230915)
                .into(imageView);
    }

    /**
     * Result of the settings screen. onSyncDone reapplies topic subscriptions and finishes on
     * RESULT_CANCELED.
     */
    private void onSyncResult(ActivityResult result) {
        onSyncDone(result.getResultCode());
    }

    /**
     * Saves the choice made in showRadioDialog. onCreate and onPolicyResult show that dialog again
     * only while this stored value is empty.
     */
    private void saveSelectedBank(String[] strArr, DialogInterface dialogInterface, int i) {
        userPrefs.edit()
                .putString(getString(2131887582), strArr[0])
                .apply();
    }

    /**
     * Text-only message dialog. Title and button label come from the extras with string-resource
     * fallbacks, and the button only closes it.
     */
    private void showSimpleDialog() {
        View inflateView = getLayoutInflater().inflate(2131493196, (ViewGroup) findViewById(2131296613));
        MaterialTextView materialTextView = inflateView.findViewById(2131296748);
        materialTextView.setText(HtmlCompat.fromHtml(getString(2131886703,
                extras.getString(getString(2131887572), "")),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        new AlertDialog.Builder(context)
                .setView(inflateView)
                .setCancelable(false)
                .setTitle(extras.getString(getString(2131887742), getString(2131886965)))
                .setPositiveButton(extras.getString(getString(2131887441), getString(2131886192)), null)
                .show();
    }

    /**
     * Result of EnlacesDePagoActivity: RESULT_OK closes this screen as well.
     */
    private void onExitResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            finish();
        }
    }

    /**
     * First radio option in showRadioDialog. It stores a fixed string resource and enables saving,
     * with no permission check.
     */
    private void onBankChosenView(String[] strArr, Button button, View view) {
        strArr[0] = getString(2131887569);
        button.setEnabled(true);
    }

    /**
     * Text message dialog like showSimpleDialog. Its button opens the URI extra through
     * openSupportEmail.
     */
    private void showUrlDialog() {
        View inflateView = getLayoutInflater().inflate(2131493196, (ViewGroup) findViewById(2131296613));
        MaterialTextView materialTextView = inflateView.findViewById(2131296748);
        materialTextView.setText(HtmlCompat.fromHtml(getString(2131886703,
                extras.getString(getString(2131887572), "")),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        new AlertDialog.Builder(context)
                .setView(inflateView)
                .setCancelable(false)
                .setTitle(extras.getString(getString(2131887742), getString(2131886965)))
                .setPositiveButton(extras.getString(getString(2131887441), getString(2131888197)),
                        this::openSupportEmail)
                .show();
    }

    /**
     * If statusText still shows the resource text, the purchase request runs; otherwise the
     * renewal check runs.
     */
    private void onDialogConfirm(DialogInterface dialogInterface, int i) {
        if (statusText.getText().toString().equals(getString(2131886221))) {
            showLicensePurchase();
        } else {
            checkRenewal();
        }
    }

    /**
     * Declining the SMS explanation reopens the radio dialog with nothing preselected.
     */
    private void onSmsCancel(DialogInterface dialogInterface, int i) {
        showRadioDialog(false);
    }

    /**
     * Launches a bank screen with the license flag, a true flag and the payment text under three
     * string-resource keys.
     */
    private void startWithBank(Intent intent, String paymentText) {
        intent.putExtra(getString(2131887385), licensed);
        intent.putExtra(getString(2131887617), true);
        intent.putExtra(getString(2131887497), paymentText);
        launcher.launch(intent);
    }

    /**
     * Result of PersonalizarActivity, handled like onColumnsResult: reapply the column count and
     * rebuild the grid.
     */
    private void onGridResult(ActivityResult result) {
        menuGrid.setNumColumns(settingsPrefs.getInt(getString(2131887527), 2));
        refreshGrid();
    }

    /**
     * Records that SEND_SMS was asked for, so onPermissionResult sends the answer back to
     * showRadioDialog.
     */
    private void requestSmsPermission(DialogInterface dialogInterface, int i) {
        pendingPermissionRequest = 2002;
        permissionLauncher.launch(Manifest.permission.SEND_SMS);
    }

    /**
     * Shows a payment taken from a QR code or a server order and lets the user pick the bank to
     * pay from. The amount line is added only when the amount is above 0. For example, 0.0 leaves
     * montoView empty and the template gets "" in its last slot. Amounts are formatted by
     * AppUtils.formatDecimalFr with 2 decimals.
     */
    private void showPaymentDialog(PaymentData paymentData) {
        String montoView = paymentData.getAmount() > 0.0
                ? String.format("<br><b>Monto: </b>Bs %s", AppUtils.formatDecimalFr(paymentData.getAmount(), 2, true))
                : "";
        String message = getString(2131886769,
                paymentData.getPayee(),
                paymentData.getIdType(),
                paymentData.getIdNumber(),
                paymentData.getPhone(),
                dataStore.getBancoDescripcion(paymentData.getBankCode()),
                montoView);
        View view = getLayoutInflater().inflate(2131493161, (ViewGroup) findViewById(2131296594));
        TextView messageView = view.findViewById(2131297097);
        TextInputEditText selectedBankEdt = view.findViewById(2131296931);
        messageView.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Slot 0 carries the chosen bank code from onPaymentBankPicked to openBankMenuSelect.
        final String[] strArr = new String[]{""};
        // The bank list offered depends on the license.
        final List list = dataStore.getBancosForPago(licensed);
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .setTitle(2131888007)
                .setNeutralButton(2131886909, null)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131887018, null)
                .create();
        // Click handlers are set once the dialog is showing, because AlertDialog creates its
        // buttons when shown. Listeners set directly on the buttons replace the default ones that
        // dismiss the dialog, so the neutral button leaves it open.
        alertDialog.setOnShowListener(dialogInterface ->
                setupDialogButtons(alertDialog, paymentData, strArr, dialogInterface));
        alertDialog.show();
        // getButton returns a button here only because show() has already built the buttons.
        final Button buttonPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        buttonPositive.setEnabled(false);
        // Tapping the bank field opens the bank picker instead of typing.
        selectedBankEdt.setOnClickListener(v ->
                showBankPickerDialog(list, strArr, selectedBankEdt, buttonPositive, v));
    }

    /**
     * Bank choice in the add-account form. Slot 4 takes the code and valid[3] turns on. The save
     * button is disabled and the checkbox unticked, so every change forces a new tick. The
     * checkbox is enabled only when all four fields are valid.
     */
    private static void onBankPickedStatic(String[] strArr, List list, TextInputEditText textInputEditText, boolean[] zArr,
            Button button, CheckBox checkBox, DialogInterface dialogInterface, int which) {
        strArr[4] = ((OptionItem) list.get(which)).getCode();
        textInputEditText.setText(((OptionItem) list.get(which)).getName());
        zArr[3] = true;
        button.setEnabled(false);
        checkBox.setChecked(false);
        checkBox.setEnabled(zArr[0] && zArr[1] && zArr[2] && zArr[3]);
        dialogInterface.dismiss();
    }

    /**
     * Second radio option, which needs SEND_SMS. Without it, the keyboard is hidden, an
     * explanation dialog offers to ask for the permission, and the radio dialog closes. With it,
     * the choice is stored and saving is enabled. After a grant, showRadioDialog(true) clicks this
     * option again, which then takes the else branch.
     */
    private void onAcquireDialog(AlertDialog alertDialog, String[] strArr, Button button, View view) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.hideKeyboard(this);
            AppUtils.buildConfirmDialog(context, 2131886680, 2131887117)
                    .setNegativeButton(2131886579, this::onSmsCancel)
                    .setPositiveButton(2131887364, this::requestSmsPermission)
                    .show();
            alertDialog.dismiss();
        } else {
            strArr[0] = getString(2131887387);
            button.setEnabled(true);
        }
    }

    /**
     * Used for two bank codes in openBankMenuSelect. A dialog that can launch the bank screen with
     * the amount appears only when the id number and the bank code both equal specific string
     * resources. Any other payment just shows its details with a close button, and nothing is
     * launched.
     */
    private void startBankWithPayment(Intent intent, PaymentData paymentData) {
        String bankName = dataStore.getBancoDescripcion(paymentData.getBankCode());
        if (paymentData.getIdNumber().equals(getString(2131887142))
                && paymentData.getBankCode().equals(getString(2131886082))) {
            AppUtils.buildConfirmDialogWithMessage(context, 2131887804, getString(2131887099,
                    paymentData.getPhone(),
                    bankName,
                    AppUtils.formatDecimalFr(paymentData.getAmount(), 2, true)))
                    .setNegativeButton(2131886603, null)
                    .setPositiveButton(2131887790, (dialog, which) -> startBankIntent(intent, paymentData, dialog, which))
                    .show();
        } else {
            AppUtils.buildConfirmDialogWithMessage(context, 2131886765, getString(2131887098,
                    paymentData.getIdType(),
                    paymentData.getIdNumber(),
                    paymentData.getPayee(),
                    paymentData.getPhone(),
                    bankName,
                    AppUtils.formatDecimalFr(paymentData.getAmount(), 2, true)))
                    .setCancelable(false)
                    .setPositiveButton(2131886603, null)
                    .show();
        }
    }

    /**
     * Bank picker for the add-account form. The chosen item goes through onBankPickedStatic.
     */
    private void showBankDialog(List list, String[] strArr, TextInputEditText textInputEditText, boolean[] zArr, Button button,
            CheckBox checkBox, View view) {
        AppUtils.hideKeyboard(this);
        AppUtils.buildDialogFromRes(context, 2131887989)
                .setItems(OptionItem.namesOf(list), (dialog, which) ->
                        onBankPickedStatic(strArr, list, textInputEditText, zArr, button, checkBox, dialog, which))
                .show();
    }

    /**
     * The user accepted the server's pending payment, so the payment dialog opens with it.
     */
    private void onPaymentConfirm(PaymentData paymentData, DialogInterface dialogInterface, int i) {
        showPaymentDialog(paymentData);
    }

    /**
     * Opens InstruccionesActivity with a fixed title resource, a false flag and page value 6.
     */
    private void openInstructions() {
        Intent intent = new Intent(context, InstruccionesActivity.class);
        intent.putExtra(getString(2131887385), licensed);
        intent.putExtra(getString(2131887742), 2131887885);
        intent.putExtra(getString(2131887776), false);
        intent.putExtra(getString(2131887740), 6);
        launcher.launch(intent);
    }

    /**
     * Creates a PIN with a recovery question and answer. Each watcher updates its slot in pins and
     * valid. Save is enabled only when all four slots are valid. The biometric checkbox follows
     * the save button and is unticked after every edit, so it can be ticked only once the form is
     * complete. Example: PIN 1234, confirmation 1234, and a question and answer that validateField
     * accepts enable saving; changing the confirmation to 1235 disables it again.
     */
    private void showSetPinDialog() {
        View inflateView = getLayoutInflater().inflate(2131493168, (ViewGroup) findViewById(2131296601));
        TextView ledNewPin = inflateView.findViewById(2131296971);
        TextView ledConfirmPin = inflateView.findViewById(2131296972);
        TextView ledQuestion = inflateView.findViewById(2131296974);
        TextView ledAnswer = inflateView.findViewById(2131296976);
        final CheckBox cbBiometric = inflateView.findViewById(2131296393);
        // The biometric option is hidden when that setting is true. setPin saves its state.
        cbBiometric.setVisibility(settingsPrefs.getBoolean(getString(2131887609), false) ? View.GONE : View.VISIBLE);
        // Slot order for both arrays: new PIN, confirmation, question, answer.
        final boolean[] valid = new boolean[]{false, false, false, false};
        final String[] pins = new String[]{"", "", "", ""};
        final Button buttonPositive = new AlertDialog.Builder(context)
                .setView(inflateView)
                .setCancelable(false)
                .setTitle(2131886712)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131886192, (dialogInterface, i) ->
                        setPin(pins, cbBiometric, dialogInterface, i))
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE);
        buttonPositive.setEnabled(false);
        ledNewPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pins[0] = s.toString().trim();
                // AppUtils.isNumericInRange with bounds 4 and 8 decides whether the PIN is
                // acceptable.
                valid[0] = AppUtils.isNumericInRange(pins[0], 4, 8);
                buttonPositive.setEnabled(valid[0] && valid[1] && valid[2] && valid[3]);
                cbBiometric.setEnabled(buttonPositive.isEnabled());
                cbBiometric.setChecked(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        ledConfirmPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pins[1] = s.toString().trim();
                // The confirmation must pass the same check and equal pins[0] as it is at this
                // moment.
                valid[1] = AppUtils.isNumericInRange(pins[1], 4, 8)
                        && pins[1].equals(pins[0]);
                buttonPositive.setEnabled(valid[0] && valid[1] && valid[2] && valid[3]);
                cbBiometric.setEnabled(buttonPositive.isEnabled());
                cbBiometric.setChecked(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        ledQuestion.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pins[2] = s.toString().trim();
                // The question and the answer are both checked by AppUtils.validateField with the
                // same string-resource argument.
                valid[2] = AppUtils.validateField(getString(2131887600), pins[2]);
                buttonPositive.setEnabled(valid[0] && valid[1] && valid[2] && valid[3]);
                cbBiometric.setEnabled(buttonPositive.isEnabled());
                cbBiometric.setChecked(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        ledAnswer.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The answer is trimmed and lower-cased with the default locale before setPin
                // stores it.
                pins[3] = s.toString().trim().toLowerCase(Locale.getDefault());
                valid[3] = AppUtils.validateField(getString(2131887600), pins[3]);
                buttonPositive.setEnabled(valid[0] && valid[1] && valid[2] && valid[3]);
                cbBiometric.setEnabled(buttonPositive.isEnabled());
                cbBiometric.setChecked(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        // The Go key in the answer field presses save, only when save is enabled.
        ledAnswer.setOnEditorActionListener((v, actionId, event) ->
                onEditorKeySend(buttonPositive, v, actionId, event)
        );
    }

    /**
     * Hides the keyboard. The save button needs the checkbox to be both enabled and ticked.
     */
    private void updateConfirmEnabled(Button button, CheckBox checkBox, CompoundButton compoundButton, boolean isChecked) {
        AppUtils.hideKeyboard(this);
        button.setEnabled(checkBox.isEnabled() && checkBox.isChecked());
    }

    /**
     * Parses the purchase reply. Keys are read in order, so a JSONException stops at the failing
     * key and later fields keep their defaults (empty strings, false). The payment account is
     * saved even when empty, then AdquirirLicenciaActivity opens with price, renew, discount and
     * currencies.
     */
    private void handleLicenseResponse(AlertDialog dialog, String str) {
        Log.d("JSONSTR", str);
        pendingRequest = null;
        String paymentAccount = "";
        boolean discount = false;
        String currencies = "";
        String price = "";
        boolean renew = false;
        try {
            JSONObject jsonObject = new JSONObject(str);
            price = jsonObject.getString(getString(2131887584));
            renew = jsonObject.getInt(getString(2131887700)) == 1;
            discount = jsonObject.getInt(getString(2131887583)) == 1;
            currencies = jsonObject.getString(getString(2131887530));
            paymentAccount = jsonObject.getString(getString(2131887444));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Closes the progress dialog only if it is still on screen.
        if (dialog.isShowing()) dialog.dismiss();
        settingsPrefs.edit().putString(getString(2131887444), paymentAccount).apply();
        openAcquireLicense(price, renew, discount, currencies);
    }

    /**
     * Removes the third pds credential and the flag that openSectionWithTarget reads as
     * isVerified, so the next pds visit goes through the login screen. When openLogin is true,
     * that screen opens now.
     */
    private void clearCredentials(boolean openLogin) {
        settingsPrefs.edit()
                .remove(getString(2131887692))
                .remove(getString(2131887639))
                .apply();
        if (openLogin) {
            startActivityPlain(new Intent(context, PdsLoginActivity.class));
        }
    }

    /**
     * Launches with an empty shortcut.
     */
    private void startActivityPlain(Intent intent) {
        startActivityWithTarget(intent, "");
    }

    /**
     * Form for a new account. Slots: 0 holds a value from settingsPrefs under the key that
     * userPrefs uses for the user name, 1 the id type code, 2 the id number, 3 the phone, 4 the
     * bank code. ListDialogClickListener receives the same array when saving. Save needs all four
     * fields valid and the checkbox ticked.
     */
    private void showAccountsDialog(ListView listView, TextView textView, RecordAdapter[] recordAdapterArr, List idTypes,
            List banks, View view) {
        View inflateView = getLayoutInflater().inflate(2131493169, (ViewGroup) findViewById(2131296602));
        TextInputEditText idTypeEdit = inflateView.findViewById(2131296988);
        TextInputLayout idNumberLayout = inflateView.findViewById(2131297020);
        TextInputEditText idNumberEdit = inflateView.findViewById(2131296955);
        TextInputEditText phoneEdit = inflateView.findViewById(2131296982);
        TextInputEditText bankEdit = inflateView.findViewById(2131296931);
        CheckBox cbSaveOnPds = inflateView.findViewById(2131296395);

        final String[] strArr = new String[]{settingsPrefs.getString(getString(2131887369), ""), "", "", "", ""};
        // Validity flags for id type, id number, phone and bank.
        final boolean[] valid = new boolean[]{false, false, false, false};
        // The checkbox stays disabled until all four fields are valid.
        cbSaveOnPds.setEnabled(false);

        final Button buttonPositive = new AlertDialog.Builder(context)
                .setView(inflateView)
                .setCancelable(false)
                .setTitle(2131886822)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131886909,
                        new ListDialogClickListener(this, strArr, listView, textView, recordAdapterArr))
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE);
        // Only the checkbox enables the save button, through updateConfirmEnabled.
        buttonPositive.setEnabled(false);

        // Click listeners
        idTypeEdit.setOnClickListener(new MainActivityClickListener(this,
                idTypes, strArr, idTypeEdit, valid, buttonPositive, cbSaveOnPds, idNumberLayout, idNumberEdit));
        // These watchers receive the same arrays. They are attached before the prefill below, so
        // its setText calls run them and validate the stored values.
        idNumberEdit.addTextChangedListener(new AccountIdNumberEditWatcherAdd(this,
                strArr, valid, buttonPositive, cbSaveOnPds));
        phoneEdit.addTextChangedListener(new AccountPhoneEditWatcherAdd(this,
                strArr, valid, buttonPositive, cbSaveOnPds));
        // The Next key on the phone keyboard opens the bank picker.
        phoneEdit.setOnEditorActionListener((v, actionId, event) ->
                onEditorKeyDone(bankEdit, v, actionId, event)
        );
        bankEdit.setOnClickListener(v ->
                showBankDialog(banks, strArr, bankEdit, valid, buttonPositive, cbSaveOnPds, v));
        cbSaveOnPds.setOnCheckedChangeListener((compoundButton, b) ->
                updateConfirmEnabled(buttonPositive, cbSaveOnPds, compoundButton, b)
        );

        // Data prefill
        strArr[1] = settingsPrefs.getString(getString(2131887739), getString(2131888190));
        // The id type comes from settings, or from a resource default, so it counts as valid from
        // the start.
        valid[0] = true;
        idTypeEdit.setText(OptionItem.nameForCode(idTypes, strArr[1]));
        idNumberLayout.setHint(AppUtils.getIdTypeResIdSingular(strArr[1]));
        idNumberEdit.setText(settingsPrefs.getString(getString(2131887508), ""));
        phoneEdit.setText(settingsPrefs.getString(getString(2131887735), ""));
        // Focus goes to the id number field while slot 2 is empty, otherwise to the phone field.
        // The cursor is placed at the length of that slot's text.
        if (strArr[2].isEmpty()) {
            idNumberEdit.requestFocus();
            idNumberEdit.setSelection(strArr[2].length());
        } else {
            phoneEdit.requestFocus();
            phoneEdit.setSelection(strArr[3].length());
        }
    }

    /**
     * Retry button of the purchase error dialog, which sends the purchase request again.
     */
    private void onUpdateConfirm(DialogInterface dialogInterface, int i) {
        showLicensePurchase();
    }

    /**
     * Initializes the Mobile Ads SDK and creates the banner view. Loading is posted, so it runs
     * after onCreate returns. Topics then follow the license. Without a license: the general and
     * unlicensed topics are subscribed when the switch is on, the licensed topic is always
     * dropped, and the switch is forced back on. With a license: the general and licensed topics
     * are subscribed when the switch is on, and the unlicensed topic is always dropped.
     */
    private void initAds() {
        MobileAds.initialize(this);
        adContainer = findViewById(2131296324);
        adView = new AdView(context);
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTestDeviceIds(Collections.singletonList("ABCDEF012345"))
                .build()
        );
        adContainer.post(this::showAdsSnack);
        if (!licensed) {
            if (userPrefs.getBoolean(getString(2131887604), true)) {
                FirebaseMessaging.getInstance().subscribeToTopic(getString(2131887743));
                FirebaseMessaging.getInstance().subscribeToTopic(getString(2131887526));
            }
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(2131887704));
            userPrefs.edit().putBoolean(getString(2131887604), true).apply();
        } else {
            if (userPrefs.getBoolean(getString(2131887604), true)) {
                FirebaseMessaging.getInstance().subscribeToTopic(getString(2131887743));
                FirebaseMessaging.getInstance().subscribeToTopic(getString(2131887704));
            }
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(2131887526));
        }
    }

    /**
     * Adds the license flag and the shortcut, which is an empty string when there is none, then
     * launches.
     */
    private void startActivityWithTarget(Intent intent, String shortcut) {
        intent.putExtra(getString(2131887385), licensed);
        intent.putExtra(getString(2131887474), shortcut);
        launcher.launch(intent);
    }

    /**
     * Neutral button of the QR dialog, which saves the image.
     */
    private void onQrNeutralClick(DialogInterface dialogInterface, int i) {
        qrNeutralAction();
    }

    /**
     * Failure of the purchase request. It closes the progress dialog and shows
     * NetworkErrorMessage's text, and the retry button sends the request again.
     */
    private void showLicenseError(AlertDialog dialog, VolleyError volleyError) {
        if (dialog.isShowing()) dialog.dismiss();
        AppUtils.buildConfirmDialogWithMessage(context, 2131886231, new NetworkErrorMessage(volleyError).toString())
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131887926, this::onUpdateConfirm)
                .show();
    }

    /**
     * Opens RenovarLicenciaActivity with the joined amounts and the days text from
     * handleRenewalInfo.
     */
    private void openRenewal(String str, String str2) {
        Intent intent = new Intent(context, RenovarLicenciaActivity.class);
        intent.putExtra(getString(2131887525), str);
        intent.putExtra(getString(2131887584), str2);
        launcher.launch(intent);
    }

    /**
     * Public static entry that forwards to the private saveAccount, so code outside this class
     * that holds the activity can save an edited account.
     */
    public static void saveEditedAccount(MainActivity mainActivity, long accountId, String[] strArr, ListView listView,
            TextView textView, RecordAdapter[] recordAdapterArr, DialogInterface dialogInterface, int which) {
        mainActivity.saveAccount(accountId, strArr, listView, textView, recordAdapterArr, dialogInterface, which);
    }

    /**
     * Positive button of the QR dialog, which shares the image.
     */
    private void onQrPositiveClick(DialogInterface dialogInterface, int i) {
        qrPositiveAction();
    }

    /**
     * Snackbar action for a license close to expiry.
     */
    private void onRenewSnackbar(View view) {
        checkRenewal();
    }

    /**
     * Opens RespaldosActivity. Its result reapplies the grid columns.
     */
    private void openRespaldos() {
        Intent intent = new Intent(context, RespaldosActivity.class);
        intent.putExtra(getString(2131887385), licensed);
        launcher.launch(intent, result -> onColumnsResult((ActivityResult) result));
    }

    /**
     * Builds a QR code for the tapped account. The record's bank, reference, sender and amount,
     * the user name and an empty string fill a string-resource template, and AppUtils.encodeBase64
     * turns the result into the payload. ZXing encodes it at 512×512 px with error-correction
     * level M, which recovers about 15% of damaged codewords.
     */
    private void showQrDialog(RecordAdapter[] recordAdapterArr, AdapterView adapterView, View view, int position, long id) {
        PaymentRecord paymentRecord = recordAdapterArr[0].getItem(position);
        Object[] qrFields = new Object[]{
                paymentRecord.getBank(),
                paymentRecord.getReference(),
                paymentRecord.getSender(),
                paymentRecord.getAmount(),
                userPrefs.getString(getString(2131887369), ""),
                ""};
        Bitmap encodedBitmap = QrCodeBuilder.create(AppUtils.encodeBase64(getString(2131887905, qrFields)))
                .setSize(512, 512)
                .characterSet("UTF-8")
                .errorCorrection(ErrorCorrectionLevel.M)
                .toBitmap();
        View inflateView = getLayoutInflater().inflate(2131493208, (ViewGroup) findViewById(2131296621));
        AppCompatImageView qrImageView = inflateView.findViewById(2131296648);
        TextView dialogMessage = inflateView.findViewById(2131297097);
        // Kept in qrBitmap so the share and save buttons, which run later, use this image.
        qrImageView.setImageBitmap(qrBitmap = encodedBitmap);
        dialogMessage.setText(getString(2131886770,
                paymentRecord.getBank(),
                paymentRecord.getReference(),
                paymentRecord.getSender(),
                paymentRecord.getDescription(),
                paymentRecord.getAmount()));
        new AlertDialog.Builder(context)
                .setView(inflateView)
                .setNeutralButton(2131886909, this::onQrNeutralClick)
                .setPositiveButton(2131886646, this::onQrPositiveClick)
                .show();
    }

    /**
     * Snackbar action shown when zero days are left.
     */
    private void onRenewClick(View view) {
        checkRenewal();
    }

    /**
     * Confirmation dialog whose positive button closes the activity through exitApp.
     */
    private void showHelp() {
        AppUtils.buildConfirmDialog(context, 2131886680, 2131886681)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131887981, this::exitApp)
                .show();
    }

    /**
     * Plain information dialog with one close button.
     */
    private void showNoPlanInfo() {
        AppUtils.buildConfirmDialog(context, 2131886965, 2131886198)
                .setPositiveButton(2131886192, null)
                .show();
    }

    /**
     * Deletes the record and reloads the list. It shows either the list or the empty text
     * depending on the count, and stores a new adapter in the shared slot, so the showAccountsList
     * listeners that read recordAdapterArr[0] see the new rows.
     */
    private void deleteAccountConfirmed(long accountId, ListView listView, TextView textView, RecordAdapter[] recordAdapterArr,
            DialogInterface dialogInterface, int i) {
        dataStore.deleteMisDatos(accountId);
        accounts = dataStore.getMisDatosByNacionalidad(false);
        listView.setVisibility(accounts.size() > 0 ? View.VISIBLE : View.GONE);
        textView.setVisibility(accounts.size() <= 0 ? View.VISIBLE : View.GONE);
        recordAdapterArr[0] = new RecordAdapter(context, accounts);
        listView.setAdapter(recordAdapterArr[0]);
    }

    /**
     * Action of the snackbar shown when the license has expired.
     */
    private void onRenewCardClick(View view) {
        checkRenewal();
    }

    /**
     * Asks the user to choose between two radio options. Saving stays disabled until one is
     * picked. When smsPermissionGranted is true, the second option is clicked at once; it now
     * passes the permission check and enables saving.
     */
    private void showRadioDialog(boolean smsPermissionGranted) {
        View inflateView = getLayoutInflater().inflate(2131493210, (ViewGroup) findViewById(2131296623));
        RadioButton banco1 = inflateView.findViewById(2131296811);
        RadioButton banco2 = inflateView.findViewById(2131296804);
        final String[] strArr = new String[]{""};
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(inflateView)
                .setCancelable(false)
                .setTitle(2131888006)
                .setPositiveButton(2131887987, (dialogInterface, i) ->
                        saveSelectedBank(strArr, dialogInterface, i))
                .show();
        final Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(false);
        banco1.setOnClickListener(view ->
                onBankChosenView(strArr, button, view));
        banco2.setOnClickListener(view ->
                onAcquireDialog(alertDialog, strArr, button, view));
        if (smsPermissionGranted)
            banco2.performClick();
    }

    /**
     * Opens AdquirirLicenciaActivity with the price, renew flag, discount flag and currencies from
     * the server.
     */
    private void openAcquireLicense(String str, boolean z, boolean z2, String str2) {
        Intent intent = new Intent(context, AdquirirLicenciaActivity.class);
        intent.putExtra(getString(2131887584), str);
        intent.putExtra(getString(2131887700), z);
        intent.putExtra(getString(2131887583), z2);
        intent.putExtra(getString(2131887530), str2);
        launcher.launch(intent);
    }

    /**
     * The delete button follows the checkbox directly.
     */
    private static void setButtonEnabled(Button button, CompoundButton compoundButton, boolean isChecked) {
        button.setEnabled(isChecked);
    }

    /**
     * Opens the web address from a string resource.
     */
    private void openWebLink(View view) {
        launcher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(2131888176))));
    }

    /**
     * Opens AtencionAlUsuarioActivity with the license flag.
     */
    private void openAtencionAlUsuario() {
        Intent intent = new Intent(context, AtencionAlUsuarioActivity.class);
        intent.putExtra(getString(2131886239), licensed);
        launcher.launch(intent);
    }

    /**
     * Public static entry that forwards to saveAccountFromDialog, so code outside this class that
     * holds the activity can save a new account.
     */
    public static void saveNewAccountEntry(MainActivity mainActivity, String[] strArr, ListView listView, TextView textView,
            RecordAdapter[] recordAdapterArr, DialogInterface dialogInterface, int i) {
        mainActivity.saveAccountFromDialog(strArr, listView, textView, recordAdapterArr, dialogInterface, i);
    }

    /**
     * Re-applies topics after the settings screen. With the switch on, it subscribes the general
     * topic and the topic for the current license state; with the switch off, it drops both. A
     * non-empty user name is sent again, and RESULT_CANCELED closes this screen.
     */
    private void onSyncDone(int resultCode) {
        if (licensed) {
            if (userPrefs.getBoolean(getString(2131887604), true)) {
                FirebaseMessaging.getInstance().subscribeToTopic(getString(2131887743));
                FirebaseMessaging.getInstance().subscribeToTopic(getString(2131887704));
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(2131887743));
                FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(2131887704));
            }
        } else if (userPrefs.getBoolean(getString(2131887604), true)) {
            FirebaseMessaging.getInstance().subscribeToTopic(getString(2131887743));
            FirebaseMessaging.getInstance().subscribeToTopic(getString(2131887526));
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(2131887743));
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(2131887526));
        }
        if (!userPrefs.getString(getString(2131887369), "").isEmpty()) {
            saveUserName();
        }
        if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * Delete confirmation for one account. The header and checkbox texts come from resources, and
     * delete stays disabled until the checkbox is ticked; unticking disables it again.
     */
    private void showEditAccount(long accountId, ListView listView, TextView textView, RecordAdapter[] recordAdapterArr,
            DialogInterface dialogInterface, int i) {
        View inflateView = getLayoutInflater().inflate(2131493166, (ViewGroup) findViewById(2131296599));
        TextView headerText = inflateView.findViewById(2131297112);
        CheckBox cbDeleteOnPds = inflateView.findViewById(2131296395);

        headerText.setText(2131887886);
        cbDeleteOnPds.setText(2131888019);

        Button deleteButton = new AlertDialog.Builder(context)
                .setView(inflateView)
                .setCancelable(false)
                .setTitle(2131886680)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131886501, (delDialog, delWhich) ->
                        deleteAccountConfirmed(accountId, listView, textView, recordAdapterArr, delDialog, delWhich))
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE);
        deleteButton.setEnabled(false);

        cbDeleteOnPds.setOnCheckedChangeListener((compoundButton, isChecked) ->
                setButtonEnabled(deleteButton, compoundButton, isChecked));
    }

    /**
     * Handles the startup reply from checkUpdate. It stores prices and the payment account, then
     * takes one of three paths: blocked, no license key, or licensed. It then rebuilds the grid,
     * offers an update if one is flagged, and finally handles the pending payment or shortcut.
     */
    private void handleSettingsResponse(String str) {
        Log.d("JSONSTR", str);
        pendingRequest = null;
        String supportPhone = "";
        // Defaults for a reply that is not valid JSON. Keys are read in turn, so a JSONException
        // keeps the values parsed so far and the defaults for the rest.
        String prices = "0.003;0.01;0.015;0.01";
        int daysLeft = 365;
        int licenseType = -1;
        String paymentAccount = "";
        String licenseKey = "";
        boolean blocked = false;
        boolean updateAvailable = false;
        PaymentData paymentData = null;
        try {
            JSONObject object = new JSONObject(str);
            updateAvailable = object.getInt(getString(2131887376)) == 1;
            prices = object.getString(getString(2131887476));
            paymentAccount = object.getString(getString(2131887444));
            licenseKey = object.getString(getString(2131887471));
            blocked = object.getInt(getString(2131887435)) == 1;
            supportPhone = object.getString(getString(2131887586));
            licenseType = object.getInt(getString(2131887741));
            // Days left are read only for a non-empty key with license type 0. Otherwise the
            // default of 365 skips every expiry branch below.
            if (!licenseKey.isEmpty() && licenseType == 0) {
                daysLeft = object.getInt(getString(2131887755));
            }
            // A missing order object throws JSONException and ends parsing. A failure inside the
            // order only drops the pending payment.
            JSONObject order = object.getJSONObject(getString(2131887470));
            try {
                if (order.has(getString(2131887739))) {
                    paymentData = new PaymentData(order.getString(getString(2131887601)),
                            order.getString(getString(2131887739)),
                            order.getString(getString(2131887508)),
                            order.getString(getString(2131887735)),
                            order.getString(getString(2131887398)),
                            order.getDouble(getString(2131887584)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Prices and payment account are stored whatever the license result.
        settingsPrefs.edit()
                .putString(getString(2131887476), prices)
                .putString(getString(2131887444), paymentAccount)
                .apply();

        // The blocked state takes priority over every license check. The stored flag makes
        // onCreate show the notice on later starts as well.
        if (blocked) {
            settingsPrefs.edit()
                    .putBoolean(getString(2131887435), true)
                    .putString(getString(2131887586), supportPhone)
                    .apply();
            showAppNotifications();
        } else if (licenseKey.isEmpty()) {
            // No key means no license. Ads and the renewal card show, and the stored code is
            // removed, so isLicenseValid fails on the next start.
            licensed = false;
            settingsPrefs.edit()
                    .putBoolean(getString(2131887779), false)
                    .apply();
            adContainer.setVisibility(View.VISIBLE);
            renewalCard.setVisibility(View.VISIBLE);
            licensePrefs.edit().remove(getString(2131887471)).apply();
        } else {
            // A key was returned. It is stored as the license code that validateLicenseCode checks
            // on the next start.
            settingsPrefs.edit()
                    .putInt(getString(2131887741), licenseType)
                    .apply();
            licensed = true;
            adContainer.setVisibility(View.GONE);
            renewalCard.setVisibility(View.GONE);
            licensePrefs.edit().putString(getString(2131887471), licenseKey).apply();

            if (licenseType == 0) {
                statusText.setText(2131887928);
                // Cases for type 0: 10 days shows a reminder with the count; 0 shows the card and
                // an expiry notice; -3 also shows ads and sets licensed to false for this session,
                // while the stored code stays; 16 or more shows nothing.
                if (daysLeft > 0 && daysLeft < 16) {
                    // The explicit 10 000 ms duration replaces LENGTH_LONG, and the action text is
                    // opaque yellow.
                    Snackbar.make(menuGrid,
                            getString(2131887120, Integer.toString(daysLeft)),
                            Snackbar.LENGTH_LONG)
                            .setAction(2131887927, this::onRenewSnackbar)
                            .setDuration(10 * 1000)
                            .setActionTextColor(0xFFFFFF00)
                            .show();
                } else if (daysLeft == 0) {
                    renewalCard.setVisibility(View.VISIBLE);
                    Snackbar.make(menuGrid, 2131887121, Snackbar.LENGTH_LONG)
                            .setAction(2131887927, this::onRenewClick)
                            .setDuration(10 * 1000)
                            .setActionTextColor(0xFFFFFF00)
                            .show();
                } else if (daysLeft < 0) {
                    renewalCard.setVisibility(View.VISIBLE);
                    adContainer.setVisibility(View.VISIBLE);
                    licensed = false;
                    Snackbar.make(menuGrid, 2131887122, Snackbar.LENGTH_LONG)
                            .setAction(2131887927, this::onRenewCardClick)
                            .setDuration(10 * 1000)
                            .setActionTextColor(0xFFFFFF00)
                            .show();
                }
            }
        }

        // The grid is rebuilt because its size and icons depend on licensed, which may have just
        // changed.
        refreshGrid();
        if (updateAvailable)
            Snackbar.make(menuGrid, getString(2131886197), Snackbar.LENGTH_LONG)
                    .setDuration(10 * 1000)
                    .setAction(2131886199, this::openWebLink)
                    .setActionTextColor(0xFFFFFF00)
                    .show();
        // Runs last, so the pending payment or shortcut acts on the updated license state.
        showPendingPayment(paymentData);
    }

    /**
     * With an order from the server, it offers that payment. Without one, it uses the shortcut
     * stored under the pending-shortcut key. Prefix groups map to a section, with the full value
     * passed as the target: for example "bdv-cs" opens section "0102" with target "bdv-cs". Values
     * starting with "pm-", and a few others, open app features. The "ext-" group opens only when
     * licensed, and unknown values show an error dialog.
     */
    private void showPendingPayment(PaymentData paymentData) {
        if (paymentData != null) {
            String message = getString(2131887114,
                    paymentData.getPayee(),
                    AppUtils.formatDecimalFr(paymentData.getAmount(), 2, true));
            AppUtils.buildConfirmDialogWithMessage(context, 2131888057, message)
                    .setNegativeButton(2131886579, null)
                    .setPositiveButton(2131887788, (dialog, which) -> onPaymentConfirm(paymentData, dialog, which))
                    .show();
        } else {
            String bank = settingsPrefs.getString(getString(2131887472), "");
            if (!bank.isEmpty()) {
                switch (bank) {
                    case "bfc-ptdc":
                    case "bfc-trap":
                    case "bfc-ae":
                    case "bfc-cs":
                    case "bfc-mc":
                    case "bfc-ins":
                    case "bfc-tel":
                        openSectionWithTarget("0151", bank);
                        break;
                    case "banc-trao":
                    case "banc-trap":
                    case "banc-trat":
                    case "banc-ins":
                    case "banc-tel":
                    case "banc-cs":
                        openSectionWithTarget("0114", bank);
                        break;
                    case "sof-afi":
                    case "banc-afi":
                    case "sur-afi":
                    case "plus-afi":
                    case "ext-afi":
                    case "act-afi":
                    case "ami-afi":
                    case "pla-afi":
                    case "ban-afi":
                    case "bav-afi":
                    case "pro-afi":
                    case "bdt-afi":
                    case "bdv-afi":
                    case "bfc-afi":
                    case "bic-afi":
                    case "bnc-afi":
                    case "bvc-afi":
                    case "car-afi":
                    case "fanb-afi":
                    case "mer-afi":
                    case "cre-afi":
                    case "mib-afi":
                    case "100-afi":
                        openSectionWithTarget("comoMeAfilio", bank);
                        break;
                    case "ban-cs":
                    case "ban-ins":
                    case "ban-tel":
                        openSectionWithTarget("0134", bank);
                        break;
                    case "bdt-sa":
                    case "bdt-sc":
                    case "bdt-ins":
                    case "bdt-sme":
                    case "bdt-tel":
                        openSectionWithTarget("0163", bank);
                        break;
                    case "bdv-cs":
                    case "bdv-cv":
                    case "bdv-mc":
                    case "bdv-ins":
                    case "bdv-sta":
                    case "bdv-tel":
                    case "bdv-mtdc":
                    case "bdv-stdc":
                    case "bdv-stms":
                        openSectionWithTarget("0102", bank);
                        break;
                    case "bnc-cs":
                    case "bnc-ec":
                    case "bnc-lc":
                    case "bnc-mc":
                    case "bnc-ins":
                    case "bnc-tel":
                    case "bnc-stdc":
                    case "bnc-trap":
                        openSectionWithTarget("0191", bank);
                        break;
                    case "bvc-cs":
                    case "bvc-mc":
                    case "bvc-sf":
                    case "bvc-mtdc":
                    case "bvc-ptdc":
                    case "bvc-stdc":
                    case "bvc-ins":
                    case "bvc-tel":
                    case "bvc-tra":
                        openSectionWithTarget("0104", bank);
                        break;
                    case "ext-ins":
                    case "ext-tel":
                    case "ext-cs":
                        if (licensed) {
                            openSectionWithTarget("0115", bank);
                        }
                        break;
                    case "fanb-cctda":
                    case "fanb-cs":
                    case "fanb-ec":
                    case "fanb-stdc":
                    case "fanb-ins":
                    case "fanb-tel":
                    case "fanb-tra":
                        openSectionWithTarget("0177", bank);
                        break;
                    case "pm-cda":
                        openPinSettings();
                        break;
                    case "pm-edp":
                        openEnlaces();
                        break;
                    case "pm-pdp":
                        openInstructions();
                        break;
                    case "pm-rda":
                        launcher.launch(new Intent(context, RegistroDeActividadesActivity.class));
                        break;
                    case "pm-tyc":
                        openInstructionsSecond();
                        break;
                    case "pla-cd":
                    case "pla-cs":
                    case "pla-vd":
                    case "pla-ctd":
                    case "pla-ins":
                    case "pla-tel":
                        openSectionWithTarget("0138", bank);
                        break;
                    case "ami-ins":
                    case "ami-tel":
                        openSectionWithTarget("0172", bank);
                        break;
                    case "pm-alic":
                        showLicensePurchase();
                        break;
                    case "pm-cpqr":
                        openPdsSection();
                        break;
                    case "pm-mlic":
                        openRespaldosAlt();
                        break;
                    case "pm-pers":
                        openPersonalizar();
                        break;
                    case "pm-rlic":
                        checkRenewal();
                        break;
                    case "aau":
                        openAtencionAlUsuario();
                        break;
                    case "cma":
                        openSection("comoMeAfilio");
                        break;
                    case "sinc":
                        showNoPlanInfo();
                        break;
                    case "pm-ajustes":
                        openAjustes();
                        break;
                    case "car-ins":
                    case "car-tel":
                        openSectionWithTarget("0128", bank);
                        break;
                    case "pm-carteles":
                        openCartel();
                        break;
                    case "mer-ins":
                    case "mer-tel":
                        openSectionWithTarget("0105", bank);
                        break;
                    case "pm-respaldos":
                        openRespaldos();
                        break;
                    case "100-ab":
                    case "100-cs":
                    case "100-cct":
                    case "100-ins":
                    case "100-tel":
                        openSectionWithTarget("0156", bank);
                        break;
                    default:
                        AppUtils.buildConfirmDialog(context, 2131886231, 2131886833)
                                .setPositiveButton(2131886192, null)
                                .show();
                        break;
                }
            }
        }
        // Removed in every case, including after a payment offer, so a stored shortcut is used at
        // most once.
        settingsPrefs.edit().remove(getString(2131887472)).apply();
    }

    /**
     * Reads the stored code with an empty default. A missing code fails the length test in
     * validateLicenseCode.
     */
    private boolean isLicenseValid() {
        return validateLicenseCode(licensePrefs.getString(getString(2131887471), ""));
    }

    /**
     * Replaces the record and stores id type, id number and phone, which showAccountsDialog uses
     * to prefill the next form. It then reloads the list and swaps the shared adapter the same way
     * as deleteAccountConfirmed.
     */
    private void saveAccount(long accountId, String[] strArr, ListView listView, TextView textView, RecordAdapter[] recordAdapterArr,
            DialogInterface dialogInterface, int i) {
        AppUtils.hideKeyboard(this);
        dataStore.replaceMisDatos(context, accountId, strArr);
        settingsPrefs.edit()
                .putString(getString(2131887739), strArr[1])
                .putString(getString(2131887508), strArr[2])
                .putString(getString(2131887735), strArr[3])
                .apply();
        accounts = dataStore.getMisDatosByNacionalidad(false);
        listView.setVisibility(accounts.size() > 0 ? View.VISIBLE : View.GONE);
        textView.setVisibility(accounts.size() <= 0 ? View.VISIBLE : View.GONE);
        recordAdapterArr[0] = new RecordAdapter(context, accounts);
        listView.setAdapter(recordAdapterArr[0]);
    }

    /**
     * When the update request fails, fixed fallback prices and a fixed payment account are stored.
     * No dialog is shown, and the license state stays as computed locally.
     */
    private void onUpdateError(VolleyError volleyError) {
        settingsPrefs.edit()
                .putString(getString(2131887476), "0.003;0.01;0.015;0.01")
                .putString(getString(2131887444), "0102;04120000000")
                .apply();
    }

    /**
     * Dispatches on the type extra. A missing or unknown type shows nothing.
     */
    private void handleExtras() {
        switch (extras.getString(getString(2131887738), "")) {
            case "encuesta-multiple":
                showEncuesta();
                break;
            case "imagen-url":
                showImageUrlDialog();
                break;
            case "imagen":
                showImageAd();
                break;
            case "simple":
                showSimpleDialog();
                break;
            case "url":
                showUrlDialog();
                break;
            case "ayuda":
                showAyudaDialog();
                break;
            case "encuesta-simple":
                showSimpleList();
                break;
            case "atencion-al-usuario":
                openAtencionAlUsuario();
                break;
            default:
                break;
        }
    }

    /**
     * Change-PIN dialog with fields for the current PIN, the new PIN and its confirmation. Change
     * needs all three valid and the confirmation equal to the new PIN. The current PIN is checked
     * against dataStore only in changePin, after the button is pressed. The neutral button opens
     * showRemovePinDialog.
     */
    private void showChangePinDialog() {
        View inflateView = getLayoutInflater().inflate(2131493164, (ViewGroup) findViewById(2131296597));
        TextView ledCurrentPin = inflateView.findViewById(2131296970);
        TextView ledPass1 = inflateView.findViewById(2131296971);
        TextView ledPass2 = inflateView.findViewById(2131296972);

        final boolean[] valid = new boolean[]{false, false, false};
        final String[] pins = new String[]{"", "", ""};
        final Button buttonPositive = new AlertDialog.Builder(context)
                .setView(inflateView)
                .setCancelable(false)
                .setTitle(2131886712)
                .setNeutralButton(2131887907, this::showRemovePinDialog)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131886574, (dialogInterface, i) ->
                        changePin(pins, dialogInterface, i))
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE);
        buttonPositive.setEnabled(false);
        ledCurrentPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pins[0] = s.toString().trim();
                valid[0] = AppUtils.isNumericInRange(pins[0], 4, 8);
                buttonPositive.setEnabled(valid[0] && valid[1] && valid[2]);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        ledPass1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pins[1] = s.toString().trim();
                valid[1] = AppUtils.isNumericInRange(pins[1], 4, 8);
                buttonPositive.setEnabled(valid[0] && valid[1] && valid[2]);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        ledPass2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pins[2] = s.toString().trim();
                valid[2] = AppUtils.isNumericInRange(pins[2], 4, 8)
                        && pins[2].equals(pins[1]);
                buttonPositive.setEnabled(valid[0] && valid[1] && valid[2]);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        // The Go key on the confirmation field presses change, only when change is enabled.
        ledPass2.setOnEditorActionListener((v, actionId, event) ->
                onEditorKeyEnter(buttonPositive, v, actionId, event)
        );
    }

    /**
     * Id type choice in the add-account form. The code goes to slot 1 and valid[0] turns on, and
     * the checkbox gating is reset as in onBankPickedStatic. The id number hint changes to match
     * the type and focus moves to that field.
     */
    private static void onCityPicked(String[] strArr, List list, TextInputEditText textInputEditText, boolean[] zArr,
            Button button, CheckBox checkBox, TextInputLayout textInputLayout, TextInputEditText textInputEditText2,
            DialogInterface dialogInterface, int which) {
        strArr[1] = ((OptionItem) list.get(which)).getCode();
        textInputEditText.setText(((OptionItem) list.get(which)).getName());
        zArr[0] = true;
        button.setEnabled(false);
        checkBox.setChecked(false);
        checkBox.setEnabled(zArr[0] && zArr[1] && zArr[2] && zArr[3]);
        textInputLayout.setHint(AppUtils.getIdTypeResIdSingular(strArr[1]));
        textInputEditText2.requestFocus();
        dialogInterface.dismiss();
    }

    /**
     * Handles the PDF bytes from sendCartel. On Android 8.0 (API 26) and later, the user picks the
     * destination through saveDocument. Earlier versions write into a folder under external
     * storage named by a string resource, with AppUtils.timestamp in the file name, then confirm
     * with a dialog. Null bytes write nothing, and the progress dialog is closed on every path.
     */
    private void savePdf(AlertDialog dialog, byte[] bArr) {
        if (bArr != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                saveDocument(bArr);
            } else {
                try {
                    File sdCard = Environment.getExternalStorageDirectory();
                    File folder = new File(sdCard.getAbsolutePath() + "/" + getString(2131887802));
                    // If the folder neither exists nor can be created, a toast names it and the
                    // activity finishes.
                    if (!folder.exists() && !folder.mkdirs()) {
                        Toast.makeText(context, getString(2131886843) + " " + getString(2131887802),
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    String fileName = getString(2131887802) + "/cartel_de_pago_" + AppUtils.timestamp() + ".pdf";
                    File file = new File(sdCard.getAbsolutePath(), fileName);
                    // try-with-resources closes the stream even when the write fails. The outer
                    // catch then shows the error.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        fileOutputStream.write(bArr);
                    }
                    AppUtils.buildConfirmDialog(context, 2131886595, 2131887353)
                            .setPositiveButton(2131886192, null)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                    showWriteError(e);
                }
            }
        }
        if (dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Runs while the version marker is not "v170", and only while the notification switch is on.
     * The marker is written first, so an exception later in the block still counts as done, while
     * a switch that is off leaves the work for a later start. It syncs two topics with their
     * settings, subscribes a topic from settings (or one built from SDK_INT) and the marker topic,
     * and drops the topics of earlier markers.
     */
    private void migrateSettings() {
        if (!settingsPrefs.getString(getString(2131887746), "").equals("v170")) {
            try {
                if (userPrefs.getBoolean(getString(2131887604), true)) {
                    settingsPrefs.edit()
                            .putString(getString(2131887746), "v170")
                            .apply();
                    if (settingsPrefs.getBoolean(getString(2131887373), false)) {
                        FirebaseMessaging.getInstance().subscribeToTopic("programaDeReferidos");
                    } else {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("programaDeReferidos");
                    }
                    if (settingsPrefs.getBoolean(getString(2131887374), false)) {
                        FirebaseMessaging.getInstance().subscribeToTopic("pagoDeServicios");
                    } else {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("pagoDeServicios");
                    }
                    FirebaseMessaging.getInstance().subscribeToTopic(settingsPrefs.getString(getString(2131887747),
                            getString(2131887383, Integer.valueOf(Build.VERSION.SDK_INT))));
                    FirebaseMessaging.getInstance().subscribeToTopic(settingsPrefs.getString(getString(2131887746), "v170"));
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("v169");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("v168");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("v167");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("v166");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("v165");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("v164");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("v163");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("v162");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("v161");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("v160");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("v155");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists saved accounts as a multi-select list for posters. Each record's toHtml becomes a
     * SelectableItem, in the same order as accounts, so saveMultiSelection can use one index for
     * both. The button stays off until a row is ticked. With no accounts, it offers to add one
     * instead.
     */
    private void showRecipients() {
        AppUtils.hideKeyboard(this);
        accounts = dataStore.getMisDatosByNacionalidad(false);
        if (accounts.size() > 0) {
            View view = getLayoutInflater().inflate(2131493170, (ViewGroup) findViewById(2131296603));
            TextView headerText = view.findViewById(2131296748);
            listView = view.findViewById(2131296680);
            headerText.setText(2131887107);
            listItems = new ArrayList<>();
            for (PaymentRecord paymentRecord : (List<PaymentRecord>) accounts) {
                listItems.add(new SelectableItem(paymentRecord.toHtml()));
            }
            checkAdapter = new ChoiceAdapter(context, listItems);
            listView.setAdapter(checkAdapter);

            final Button buttonPositive = new AlertDialog.Builder(context)
                    .setView(view)
                    .setCancelable(false)
                    .setTitle(2131888006)
                    .setNegativeButton(2131886579, null)
                    .setPositiveButton(2131886899, this::saveMultiSelection)
                    .show()
                    .getButton(DialogInterface.BUTTON_POSITIVE);
            buttonPositive.setEnabled(false);
            listView.setOnItemClickListener((adapterView, view2, position, id) ->
                    onMultiItemClick(buttonPositive, adapterView, view2, position, id));
        } else {
            AppUtils.buildConfirmDialog(context, 2131886965, 2131888039)
                    .setPositiveButton(2131887147, this::onAccountDialogClick)
                    .setNegativeButton(2131886603, null)
                    .show();
        }
    }

    /**
     * Single-choice picker of id types for the add-account form, with the current code preselected
     * through OptionItem.indexOfCode.
     */
    private void showCitySelector(List list, String[] strArr, TextInputEditText textInputEditText, boolean[] zArr,
            Button button, CheckBox checkBox, TextInputLayout textInputLayout, TextInputEditText textInputEditText2,
            View view) {
        AppUtils.hideKeyboard(this);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(context, 2131888135);
        builder.setSingleChoiceItems(OptionItem.namesOf(list),
                OptionItem.indexOfCode(list, strArr[1]),
                (dialog, which) -> onCityPicked(strArr, list, textInputEditText, zArr, button, checkBox,
                        textInputLayout, textInputEditText2, dialog, which));
        builder.show();
    }

    /**
     * Retry after a poster request failed. It sends the same list and count again.
     */
    private void onRetryConfirm(String cartelString, int count, DialogInterface dialogInterface, int which) {
        sendCartel(cartelString, count);
    }

    /**
     * Opens InstruccionesActivity with page 5 when licensed and that setting is true, otherwise
     * page 3 when licensed or page 4 without a license.
     */
    private void openInstructionsSecond() {
        Intent intent = new Intent(context, InstruccionesActivity.class);
        intent.putExtra(getString(2131887385), licensed);
        intent.putExtra(getString(2131887742), 2131888126);
        intent.putExtra(getString(2131887776), false);
        if (licensed && settingsPrefs.getBoolean(getString(2131887779), false)) {
            intent.putExtra(getString(2131887740), 5);
        } else {
            intent.putExtra(getString(2131887740), licensed ? 3 : 4);
        }
        launcher.launch(intent);
    }

    /**
     * Public static entry that forwards to showCityPicker for the edit form, so code outside this
     * class can open the picker.
     */
    public static void pickIdTypeForEdit(MainActivity mainActivity, List list, String[] strArr,
            TextInputEditText textInputEditText, boolean[] zArr, Button button, CheckBox checkBox,
            TextInputLayout textInputLayout, TextInputEditText textInputEditText2, View view) {
        mainActivity.showCityPicker(list, strArr, textInputEditText, zArr, button, checkBox, textInputLayout,
                textInputEditText2, view);
    }

    /**
     * Opens the QR payment screen only when at least one account exists; otherwise it offers to
     * create one.
     */
    private void openQrPayment() {
        accounts = dataStore.getMisDatosByNacionalidad(false);
        if (accounts.size() > 0) {
            launcher.launch(new Intent(context, CobrarPorQrActivity.class));
        } else {
            AppUtils.buildConfirmDialog(context, 2131886965, 2131888039)
                    .setPositiveButton(2131887147, this::onAccountDialogAdd)
                    .setNegativeButton(2131886603, null)
                    .show();
        }
    }

    /**
     * Next on the phone field clicks the bank field, which opens the bank picker. Returning true
     * consumes the action, so the keyboard does not also move focus.
     */
    private static boolean onEditorKeyClick(TextInputEditText textInputEditText, TextView textView, int actionId,
            KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            textInputEditText.performClick();
        }
        return true;
    }

    /**
     * Poster request failed. It closes the progress dialog and offers a retry with the same list
     * and count.
     */
    private void showSendError(AlertDialog dialog, String cartelString, int count, VolleyError volleyError) {
        if (dialog.isShowing()) dialog.dismiss();
        AppUtils.buildConfirmDialogWithMessage(context, 2131886231, new NetworkErrorMessage(volleyError).toString())
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131887926, (retryDialog, which) -> onRetryConfirm(cartelString, count, retryDialog, which))
                .show();
    }

    // The stored code is the auth token split in four triplets written in reverse order.
    private boolean validateLicenseCode(String str) {
        // Anything other than 12 characters fails at once. Example: a stored "abcdefghijkl"
        // becomes "jklghidefabc", and only that string is compared with computeAuthToken().
        if (str == null || str.length() != 12) return false;
        StringBuilder sb = new StringBuilder();
        sb.append(str.substring(9, 12));
        sb.append(str.substring(6, 9));
        sb.append(str.substring(3, 6));
        sb.append(str.substring(0, 3));
        String string = sb.toString();
        return computeAuthToken().equals(string);
    }

    /**
     * Without CAMERA, it explains and offers to ask for the permission. With it, LectorQrActivity
     * opens and its result goes to onQrResult. After a grant, onPermissionResult calls this method
     * again, which now opens the reader.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(context, 2131886680, 2131887113)
                    .setNegativeButton(2131886579, null)
                    .setPositiveButton(2131887364, this::requestCameraPermission)
                    .show();
        } else {
            Intent intent = new Intent(context, LectorQrActivity.class);
            intent.putExtra(getString(2131887385), licensed);
            launcher.launch(intent, result -> onQrResult((ActivityResult) result));
        }
    }

    /**
     * Bank choice in the edit form, with the same slot, validity and checkbox reset as
     * onBankPickedStatic.
     */
    private static void onEditBankPicked(String[] strArr, List list, TextInputEditText textInputEditText, boolean[] zArr,
            Button button, CheckBox checkBox, DialogInterface dialogInterface, int which) {
        strArr[4] = ((OptionItem) list.get(which)).getCode();
        textInputEditText.setText(((OptionItem) list.get(which)).getName());
        zArr[3] = true;
        button.setEnabled(false);
        checkBox.setChecked(false);
        checkBox.setEnabled(zArr[0] && zArr[1] && zArr[2] && zArr[3]);
        dialogInterface.dismiss();
    }

    /**
     * For a single poll, it opens a results page built from a string resource and the survey id,
     * tinted with accentColorRes. Other poll types only log the reply.
     */
    private void onSurveyResponse(boolean isSinglePoll, long id, String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        if (isSinglePoll) {
            AppUtils.openLink(context, Uri.parse(getString(2131887955, Long.toString(id))), accentColorRes);
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, with a transparent window, and POSTs
     * (method 1 in Volley) the app identifier, key string and package name. The reply goes to
     * handleLicenseResponse, and an error shows a dialog with a retry.
     */
    private void showLicensePurchase() {
        View view = getLayoutInflater().inflate(2131493207, (ViewGroup) findViewById(2131296620));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .show();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A user setting that defaults to true selects the plain address; false sends it through
        // NetworkErrorMessage.toHttp first.
        String licenseUri = !userPrefs.getBoolean(getString(2131887751), true)
                ? NetworkErrorMessage.toHttp("https://service.example/ws/adquirirLicencia")
                : "https://service.example/ws/adquirirLicencia";
        pendingRequest = new StringRequest(1, licenseUri,
                response -> handleLicenseResponse(dialog, (String) response),
                error -> showLicenseError(dialog, error)) {
            @Override
            protected Map getParams() {
                Map map = new HashMap<>();
                map.put(getString(2131887781), AppUtils.getAppIdentifier());
                map.put(getString(2131887780), AppUtils.getKeyString());
                map.put(getString(2131887618), getPackageName());
                // Only parameter names are logged, not their values.
                Log.d("PARAMS", map.keySet().toString());
                return map;
            }
        };
        // 60 s timeout with one retry. Volley adds timeout × multiplier before the retry, so with
        // 1.0 the second attempt may wait up to 120 s.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
        getRequestQueue().add(pendingRequest);
    }

    /**
     * Built on first use with a disk cache of 1048576 bytes (1 MiB) in the cache directory and a
     * HurlStack network, and started once. Every request in this class goes through it.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new DiskBasedCache(getCacheDir(), 1048576),
                    new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    /**
     * String.valueOf turns a null message into the text "null" instead of throwing.
     */
    private void showWriteError(Exception e) {
        AppUtils.buildConfirmDialogWithMessage(context, 2131886231, String.valueOf(e.getLocalizedMessage()))
                .setPositiveButton(2131886192, null)
                .show();
    }

    /**
     * Share chooser for a text from a string resource, with a MIME type also from a resource.
     */
    private void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(getString(2131888129));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(2131888130));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launcher.launch(Intent.createChooser(shareIntent, getString(2131886648)));
    }

    /**
     * Bank picker for the edit form. The choice goes through onEditBankPicked.
     */
    private void showBankPicker(List list, String[] strArr, TextInputEditText textInputEditText, boolean[] zArr,
            Button button, CheckBox checkBox, View view) {
        AppUtils.hideKeyboard(this);
        AppUtils.buildDialogFromRes(context, 2131887989)
                .setItems(OptionItem.namesOf(list), (dialog, which) ->
                        onEditBankPicked(strArr, list, textInputEditText, zArr, button, checkBox, dialog, which))
                .show();
    }

    /**
     * Reply to saveUserName, which is only logged.
     */
    private void logUpdateResponse(String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
    }

    /**
     * The startup request. It sends the identifiers, two stored settings, the fixed version number
     * 170, a resource string and the pending shortcut. The reply goes to handleSettingsResponse
     * and a failure to onUpdateError. Volley calls getParams while sending, so the shortcut must
     * still be stored at that time; showPendingPayment removes it only after the reply.
     */
    private void checkUpdate() {
        String updateUri = !userPrefs.getBoolean(getString(2131887751), true)
                ? NetworkErrorMessage.toHttp("https://service.example/ws/buscarActualizacion")
                : "https://service.example/ws/buscarActualizacion";
        pendingRequest = new StringRequest(1, updateUri,
                response -> handleSettingsResponse((String) response),
                error -> onUpdateError(error)) {
            @Override
            protected Map getParams() {
                Map map = new HashMap<>();
                map.put(getString(2131887781), AppUtils.getAppIdentifier());
                map.put(getString(2131887780), AppUtils.getKeyString());
                map.put(getString(2131887618), getPackageName());
                map.put(getString(2131887459),
                        settingsPrefs.getString(getString(2131887459), ""));
                map.put(getString(2131887745),
                        settingsPrefs.getString(getString(2131887745), ""));
                map.put(getString(2131887777), Integer.toString(170));
                map.put(getString(2131887384), getString(2131886142));
                map.put(getString(2131887472),
                        settingsPrefs.getString(getString(2131887472), ""));
                Log.d("PARAMS", map.keySet().toString());
                return map;
            }
        };
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
        getRequestQueue().add(pendingRequest);
    }

    /**
     * Shares the QR image as JPEG through a chooser.
     */
    private void qrPositiveAction() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        // insertImage returns null when the image could not be stored; a toast then shows and
        // nothing is shared.
        String imageUri = MediaStore.Images.Media.insertImage(getContentResolver(), qrBitmap, "QR", null);
        if (imageUri == null) {
            Toast.makeText(context, 2131886231, Toast.LENGTH_SHORT).show();
            return;
        }
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
        launcher.launch(Intent.createChooser(share, getString(2131886648)));
    }

    /**
     * Hides the keyboard. The save button in the edit form needs the checkbox to be enabled and
     * ticked.
     */
    private void updateBoxConfirm(Button button, CheckBox checkBox, CompoundButton compoundButton, boolean isChecked) {
        AppUtils.hideKeyboard(this);
        button.setEnabled(checkBox.isEnabled() && checkBox.isChecked());
    }

    /**
     * Renewal request failed. It closes the progress dialog and offers a retry through
     * onRenewCancel.
     */
    private void showRenewError(AlertDialog dialog, VolleyError volleyError) {
        if (dialog.isShowing()) dialog.dismiss();
        AppUtils.buildConfirmDialogWithMessage(context, 2131886231, new NetworkErrorMessage(volleyError).toString())
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131887926, this::onRenewCancel)
                .show();
    }

    /**
     * Requests a printable poster PDF for the selected accounts, showing a progress dialog while
     * it runs.
     */
    private void sendCartel(String cartelString, int count) {
        View view = getLayoutInflater().inflate(2131493207, (ViewGroup) findViewById(2131296620));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .show();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Example: "a;b;c" with count 3 puts a, b and c under the first three parameter names and
        // posts to a path ending in "c3.php". With count 1, the whole string goes under the first
        // name without splitting. Items after the sixth get no parameter.
        String[] cartels = cartelString.split(";");
        HashMap map = new HashMap<>();
        map.put(getString(2131887489), count > 1 ? cartels[0] : cartelString);
        if (count >= 2)
            map.put(getString(2131887490), cartels[1]);
        if (count >= 3)
            map.put(getString(2131887491), cartels[2]);
        if (count >= 4)
            map.put(getString(2131887492), cartels[3]);
        if (count >= 5)
            map.put(getString(2131887493), cartels[4]);
        if (count >= 6)
            map.put(getString(2131887494), cartels[5]);

        Log.d("PARAMS", map.toString());
        String fullUrl = String.format("%sc%s.php",
                !userPrefs.getBoolean(getString(2131887751), true)
                        ? NetworkErrorMessage.toHttp("https://service.example/pmsms-carteles/")
                        : "https://service.example/pmsms-carteles/",
                Integer.toString(count));
        // BytesRequest passes the raw body to savePdf. It is not kept in pendingRequest, so back
        // and destroy do not cancel it.
        BytesRequest cr = new BytesRequest(fullUrl,
                response -> savePdf(dialog, (byte[]) response),
                error -> showSendError(dialog, cartelString, count, error),
                map);
        getRequestQueue().add(cr);
    }

    /**
     * Opens the change dialog when a PIN exists, and the create dialog otherwise.
     */
    private void openPinSettings() {
        if (dataStore.hasPin())
            showChangePinDialog();
        else
            showSetPinDialog();
    }

    /**
     * Edit form for an account record. Slots 1–4 take the record's bank, reference, sender and
     * amount getters and prefill the fields, and all four start valid. The watchers are attached
     * after the prefill, so those setText calls do not run them. The checkbox is enabled from the
     * start, but save waits for a tick. MainItemClickListener receives the record id.
     */
    private void showEditAccountDialog(RecordAdapter[] recordAdapterArr, int position, long account, ListView listView,
            TextView textView, List idTypes, List banks, DialogInterface dialogInterface, int i) {
        View inflateView = getLayoutInflater().inflate(2131493169, (ViewGroup) findViewById(2131296602));
        TextInputEditText idTypeEdit = inflateView.findViewById(2131296988);
        TextInputLayout idNumberLayout = inflateView.findViewById(2131297020);
        TextInputEditText idNumberEdit = inflateView.findViewById(2131296955);
        TextView phoneEdit = inflateView.findViewById(2131296982);
        TextInputEditText bankEdit = inflateView.findViewById(2131296931);
        CheckBox cbSaveOnPds = inflateView.findViewById(2131296395);

        final String[] strArr = new String[]{
                userPrefs.getString(getString(2131887369), ""),
                recordAdapterArr[0].getItem(position).getBank(),
                recordAdapterArr[0].getItem(position).getReference(),
                recordAdapterArr[0].getItem(position).getSender(),
                recordAdapterArr[0].getItem(position).getAmount()
        };

        final boolean[] valid = new boolean[]{true, true, true, true};

        idTypeEdit.setText(AppUtils.getProviderName(context, strArr[1]));
        idNumberLayout.setHint(AppUtils.getIdTypeResIdSingular(strArr[1]));
        idNumberEdit.setText(strArr[2]);
        phoneEdit.setText(strArr[3]);
        bankEdit.setText(dataStore.getBancoNombre(strArr[4]));
        cbSaveOnPds.setEnabled(true);

        final Button buttonPositive = new AlertDialog.Builder(context)
                .setView(inflateView)
                .setCancelable(false)
                .setTitle(2131886822)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131886909,
                        new MainItemClickListener(this, account, strArr, listView, textView, recordAdapterArr))
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE);
        buttonPositive.setEnabled(false);

        idTypeEdit.setOnClickListener(new MainActivityAltClickListener(this,
                idTypes, strArr, idTypeEdit, valid, buttonPositive, cbSaveOnPds, idNumberLayout, idNumberEdit));
        idNumberEdit.addTextChangedListener(new AccountIdNumberEditWatcherEdit(this,
                strArr, valid, buttonPositive, cbSaveOnPds));
        phoneEdit.addTextChangedListener(new AccountPhoneEditWatcherEdit(this,
                strArr, valid, buttonPositive, cbSaveOnPds));
        phoneEdit.setOnEditorActionListener((v, actionId, event) ->
                onEditorKeyClick(bankEdit, v, actionId, event)
        );
        bankEdit.setOnClickListener(v ->
                showBankPicker(banks, strArr, bankEdit, valid, buttonPositive, cbSaveOnPds, v));
        cbSaveOnPds.setOnCheckedChangeListener((compoundButton, b) ->
                updateBoxConfirm(buttonPositive, cbSaveOnPds, compoundButton, b)
        );
    }

    /**
     * Joins three reply fields with ";" into one value, e.g. "10;20;30", and passes it with the
     * days text to openRenewal. On a parse error, either value may stay empty.
     */
    private void handleRenewalInfo(AlertDialog dialog, String str) {
        Log.d("JSONSTR", str);
        pendingRequest = null;
        String daysText = "";
        String amount = "";
        try {
            JSONObject object = new JSONObject(str);
            amount = String.format("%s;%s;%s",
                    object.getString(getString(2131887501)),
                    object.getString(getString(2131887531)),
                    object.getString(getString(2131887605)));
            daysText = object.getString(getString(2131887703));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (dialog.isShowing()) dialog.dismiss();
        openRenewal(amount, daysText);
    }

    /**
     * POSTs the survey result with its id. No error listener is given, so a failed request
     * produces no dialog. The ternary is written the other way round from the other requests but
     * picks the URL the same way.
     */
    private void requestSurvey(long id, boolean isSinglePoll, String result) {
        String url = userPrefs.getBoolean(getString(2131887751), true)
                ? "https://service.example/ws/encuesta"
                : NetworkErrorMessage.toHttp("https://service.example/ws/encuesta");
        pendingRequest = new StringRequest(Request.Method.POST, url,
                response -> onSurveyResponse(isSinglePoll, id, (String) response), null) {
            @Override
            protected Map getParams() {
                Map map = new HashMap<>();
                map.put(getString(2131887781), AppUtils.getAppIdentifier());
                map.put(getString(2131887780), AppUtils.getKeyString());
                map.put(getString(2131887618), getPackageName());
                map.put(getString(2131887744), settingsPrefs.getString(getString(2131887745), ""));
                map.put(getString(2131887543), Long.toString(id));
                map.put(getString(2131887727), result);
                Log.d("PARAMS", map.keySet().toString());
                return map;
            }
        };
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
        getRequestQueue().add(pendingRequest);
    }

    /**
     * Opens the system document picker with the suggested name "cartel-qr.pdf". The chosen Uri
     * comes back in onSaveResult, and the lambda passes along the bytes to write.
     */
    private void saveDocument(byte[] bArr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
            saveIntent.setType(getString(2131886252));
            saveIntent.putExtra(Intent.EXTRA_TITLE, "cartel-qr.pdf");
            launcher.launch(saveIntent, result -> onSaveResult(bArr, (ActivityResult) result));
        }
    }

    /**
     * Details dialog on long press. It returns true to consume the press, so the QR dialog of a
     * normal tap does not also open. Neutral opens the delete confirmation and positive the edit
     * form.
     */
    private boolean onAccountLongClick(RecordAdapter[] recordAdapterArr, ListView listView, TextView textView,
            List idTypes, List banks, AdapterView adapterView, View view, int position, long account) {
        View inflateView = getLayoutInflater().inflate(2131493197, (ViewGroup) findViewById(2131296614));
        TextView details1 = inflateView.findViewById(2131297103);
        TextView details2 = inflateView.findViewById(2131297146);
        TextView details3 = inflateView.findViewById(2131297083);

        details1.setText(getString(2131887033,
                recordAdapterArr[0].getItem(position).getBank(),
                recordAdapterArr[0].getItem(position).getReference()));
        details2.setText(recordAdapterArr[0].getItem(position).getSender());
        details3.setText(recordAdapterArr[0].getItem(position).getDescription());

        new AlertDialog.Builder(context)
                .setView(inflateView)
                .setTitle(2131886820)
                .setNeutralButton(2131886501, (di, which) ->
                        showEditAccount(account, listView, textView, recordAdapterArr, di, which))
                .setPositiveButton(2131886818, (di, which) ->
                        showEditAccountDialog(recordAdapterArr, position, account, listView, textView, idTypes, banks, di, which))
                .show();
        return true;
    }

    /**
     * Retry button of the renewal error dialog.
     */
    private void onRenewCancel(DialogInterface dialogInterface, int i) {
        checkRenewal();
    }

    /**
     * Sends the user name from userPrefs with the identifier. The reply is only logged, and
     * failures produce no dialog.
     */
    private void saveUserName() {
        String nameUri = !userPrefs.getBoolean(getString(2131887751), true)
                ? NetworkErrorMessage.toHttp("https://service.example/ws/guardarNombre")
                : "https://service.example/ws/guardarNombre";
        pendingRequest = new StringRequest(Request.Method.POST, nameUri,
                response -> logUpdateResponse((String) response), null) {
            @Override
            protected Map getParams() {
                Map map = new HashMap<>();
                map.put(getString(2131887781), AppUtils.getAppIdentifier());
                map.put(getString(2131887780), AppUtils.getKeyString());
                map.put(getString(2131887618), getPackageName());
                map.put(getString(2131887459),
                        settingsPrefs.getString(getString(2131887459), ""));
                map.put(getString(2131887601),
                        userPrefs.getString(getString(2131887369), ""));
                Log.d("PARAMS", map.keySet().toString());
                return map;
            }
        };
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
        getRequestQueue().add(pendingRequest);
    }

    /**
     * Read-only summary of a payment, used when its bank code has no screen in openBankMenuSelect.
     */
    private void showPaymentInfo(PaymentData paymentData) {
        String infoBody = getString(2131887104,
                paymentData.getIdType(),
                paymentData.getIdNumber(),
                paymentData.getPayee(),
                paymentData.getPhone(),
                dataStore.getBancoDescripcion(paymentData.getBankCode()),
                paymentData.getBankCode(),
                AppUtils.formatDecimalFr(paymentData.getAmount(), 2, true));
        AppUtils.buildConfirmDialogWithMessage(context, 2131887805, infoBody)
                .setPositiveButton(2131886192, null)
                .show();
    }

    /**
     * Inserts a new record, stores id type, id number and phone as defaults for the next form, and
     * refreshes the list like saveAccount.
     */
    private void saveAccountFromDialog(String[] strArr, ListView listView, TextView textView,
            RecordAdapter[] recordAdapterArr, DialogInterface dialogInterface, int i) {
        AppUtils.hideKeyboard(this);
        dataStore.insertMisDatos(context, strArr);
        settingsPrefs.edit()
                .putString(getString(2131887739), strArr[1])
                .putString(getString(2131887508), strArr[2])
                .putString(getString(2131887735), strArr[3])
                .apply();
        accounts = dataStore.getMisDatosByNacionalidad(false);
        listView.setVisibility(accounts.size() > 0 ? View.VISIBLE : View.GONE);
        textView.setVisibility(accounts.size() <= 0 ? View.VISIBLE : View.GONE);
        recordAdapterArr[0] = new RecordAdapter(context, accounts);
        listView.setAdapter(recordAdapterArr[0]);
    }

    /**
     * MiLicenciaActivity result: RESULT_CANCELED closes this screen.
     */
    private void onAcquireResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * Asks the server for renewal data behind a progress dialog. The reply goes to
     * handleRenewalInfo, and an error goes to a retry dialog.
     */
    private void checkRenewal() {
        View view = getLayoutInflater().inflate(2131493207, (ViewGroup) findViewById(2131296620));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .show();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        String renewalUri = !userPrefs.getBoolean(getString(2131887751), true)
                ? NetworkErrorMessage.toHttp("https://service.example/ws/infoRenovacionLicencia")
                : "https://service.example/ws/infoRenovacionLicencia";
        pendingRequest = new StringRequest(1, renewalUri,
                response -> handleRenewalInfo(dialog, (String) response),
                error -> showRenewError(dialog, error)) {
            @Override
            protected Map getParams() {
                Map map = new HashMap<>();
                map.put(getString(2131887781), AppUtils.getAppIdentifier());
                map.put(getString(2131887780), AppUtils.getKeyString());
                map.put(getString(2131887618), getPackageName());
                map.put(getString(2131887459),
                        settingsPrefs.getString(getString(2131887459), ""));
                map.put(getString(2131887384), getString(2131886142));
                Log.d("PARAMS", map.keySet().toString());
                return map;
            }
        };
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
        getRequestQueue().add(pendingRequest);
    }

    /**
     * Shown when a licensed-only feature is chosen without a license; the resource names the
     * feature. If statusText shows the resource text, retry starts a purchase; otherwise it starts
     * a renewal check.
     */
    private void showServerError(int resId) {
        if (statusText.getText().toString().equals(getString(2131886221))) {
            AppUtils.buildConfirmDialogWithMessage(context, 2131886189,
                    getString(2131886815, getString(resId), getString(2131886957)))
                    .setPositiveButton(2131886221, this::onUpdateRetry)
                    .setCancelable(false)
                    .setNegativeButton(2131886603, null)
                    .show();
        } else {
            AppUtils.buildConfirmDialogWithMessage(context, 2131886189,
                    getString(2131886815, getString(resId), getString(2131886964)))
                    .setPositiveButton(2131886221, this::onLicenseRetry)
                    .setCancelable(false)
                    .setNegativeButton(2131886603, null)
                    .show();
        }
    }

    /**
     * Id type choice in the edit form, with the same steps as onCityPicked.
     */
    private static void onCityPickedStatic(String[] strArr, List list, TextInputEditText textInputEditText, boolean[] zArr,
            Button button, CheckBox checkBox, TextInputLayout textInputLayout, TextInputEditText textInputEditText2,
            DialogInterface dialogInterface, int which) {
        strArr[1] = ((OptionItem) list.get(which)).getCode();
        textInputEditText.setText(((OptionItem) list.get(which)).getName());
        zArr[0] = true;
        button.setEnabled(false);
        checkBox.setChecked(false);
        checkBox.setEnabled(zArr[0] && zArr[1] && zArr[2] && zArr[3]);
        textInputLayout.setHint(AppUtils.getIdTypeResIdSingular(strArr[1]));
        textInputEditText2.requestFocus();
        dialogInterface.dismiss();
    }

    /**
     * Parses license details (keys read in order, defaults from AppUtils.emptyValue and 0) and
     * opens MiLicenciaActivity. Its result goes to onAcquireResult.
     */
    private void handleMiLicencia(AlertDialog dialog, String str) {
        Log.d("JSONSTR", str);
        pendingRequest = null;
        String deposit = AppUtils.emptyValue();
        String currencies = AppUtils.emptyValue();
        long amount = 0L;
        int licenseType = 0;
        try {
            JSONObject object = new JSONObject(str);
            deposit = object.getString(getString(2131887522));
            amount = object.getLong(getString(2131887584));
            licenseType = object.getInt(getString(2131887741));
            currencies = object.getString(getString(2131887531));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (dialog.isShowing()) dialog.dismiss();
        Intent intent = new Intent(context, MiLicenciaActivity.class);
        intent.putExtra(getString(2131887522), deposit);
        intent.putExtra(getString(2131887531), currencies);
        intent.putExtra(getString(2131887703), amount);
        intent.putExtra(getString(2131887741), licenseType);
        launcher.launch(intent, result -> onAcquireResult((ActivityResult) result));
    }

    /**
     * Fetches the current license details behind a progress dialog, sending the identifiers and
     * the stored identifier setting.
     */
    private void fetchMiLicencia() {
        View view = getLayoutInflater().inflate(2131493207, (ViewGroup) findViewById(2131296620));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .show();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        String licenseUri = !userPrefs.getBoolean(getString(2131887751), true)
                ? NetworkErrorMessage.toHttp("https://service.example/ws/miLicencia")
                : "https://service.example/ws/miLicencia";
        pendingRequest = new StringRequest(1, licenseUri,
                response -> handleMiLicencia(dialog, (String) response),
                error -> showMiLicenciaError(dialog, error)) {
            @Override
            protected Map getParams() {
                Map map = new HashMap<>();
                map.put(getString(2131887781), AppUtils.getAppIdentifier());
                map.put(getString(2131887780), AppUtils.getKeyString());
                map.put(getString(2131887618), getPackageName());
                map.put(getString(2131887459),
                        settingsPrefs.getString(getString(2131887459), ""));
                Log.d("PARAMS", map.keySet().toString());
                return map;
            }
        };
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
        getRequestQueue().add(pendingRequest);
    }

    /**
     * Builds a 12-character token from the first six characters of AppUtils.sha1Hex of the stored
     * identifier, followed by the first six of AppUtils.sha1Hex of those six. The identifier is
     * the same value sent in requests and shown in the drawer header, so the token depends only on
     * it.
     */
    private String computeAuthToken() {
        String rifKey = AppUtils.sha1Hex(settingsPrefs.getString(getString(2131887459), "")).substring(0, 6);
        return rifKey.concat(AppUtils.sha1Hex(rifKey).substring(0, 6));
    }

    /**
     * Id type picker for the edit form, with the current code preselected.
     */
    private void showCityPicker(List list, String[] strArr, TextInputEditText textInputEditText, boolean[] zArr,
            Button button, CheckBox checkBox, TextInputLayout textInputLayout, TextInputEditText textInputEditText2,
            View view) {
        AppUtils.hideKeyboard(this);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(context, 2131888135);
        builder.setSingleChoiceItems(OptionItem.namesOf(list),
                OptionItem.indexOfCode(list, strArr[1]),
                (dialog, which) -> onCityPickedStatic(strArr, list, textInputEditText, zArr, button, checkBox,
                        textInputLayout, textInputEditText2, dialog, which));
        builder.show();
    }

    /**
     * Retry button of the license-details error dialog.
     */
    private void onMiLicenciaRetry(DialogInterface dialogInterface, int i) {
        fetchMiLicencia();
    }

    /**
     * Checks the pds account with the server, sending three stored credentials, the identifiers,
     * version 170 and two settings. handleDeviceResponse decides the next screen, and errors offer
     * a retry with the same credentials.
     */
    private void connectPds(String[] credentials) {
        View inflateView = getLayoutInflater().inflate(2131493207, (ViewGroup) findViewById(2131296620));
        final AlertDialog alertDialog = new AlertDialog.Builder(this.context)
                .setView(inflateView)
                .setCancelable(false)
                .show();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        String connectUri = !userPrefs.getBoolean(getString(2131887751), true)
                ? NetworkErrorMessage.toHttp("https://service.example/wspds/conectado")
                : "https://service.example/wspds/conectado";
        pendingRequest = new StringRequest(Request.Method.POST, connectUri,
                response -> handleDeviceResponse(alertDialog, credentials, (String) response),
                error -> showPdsError(alertDialog, credentials, error)) {
            @Override
            protected Map getParams() {
                Map map = new HashMap<>();
                map.put(getString(2131887781), AppUtils.getAppIdentifier());
                map.put(getString(2131887780), AppUtils.getKeyString());
                map.put(getString(2131887618), getPackageName());
                map.put(getString(2131887745),
                        settingsPrefs.getString(getString(2131887745), ""));
                map.put(getString(2131887461), credentials[0]);
                map.put(getString(2131887485), credentials[1]);
                map.put(getString(2131887778), credentials[2]);
                map.put(getString(2131887459),
                        settingsPrefs.getString(getString(2131887459), ""));
                map.put(getString(2131887777), Integer.toString(170));
                Log.d("PARAMS", map.keySet().toString());
                return map;
            }
        };
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
        getRequestQueue().add(pendingRequest);
    }

    /**
     * Opens the chosen document in "w" mode. try-with-resources closes the descriptor and the
     * stream. A null descriptor writes nothing and shows no toast, and I/O errors appear through
     * showWriteError.
     */
    private void writeToUri(Uri uri, byte[] bArr) {
        try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver()
                .openFileDescriptor(uri, "w")) {
            if (parcelFileDescriptor != null) {
                try (FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor())) {
                    fileOutputStream.write(bArr);
                }
                Toast.makeText(context, 2131887352, Toast.LENGTH_LONG).show();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showWriteError(e);
        } catch (IOException e) {
            e.printStackTrace();
            showWriteError(e);
        }
    }

    /**
     * Next on the phone field of the add form clicks the bank field to open the picker. Returning
     * true consumes the action.
     */
    private static boolean onEditorKeyDone(TextInputEditText textInputEditText, TextView textView, int actionId,
            KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            textInputEditText.performClick();
        }
        return true;
    }

    /**
     * License-details request failed. It closes the progress dialog and offers a retry.
     */
    private void showMiLicenciaError(AlertDialog dialog, VolleyError volleyError) {
        if (dialog.isShowing()) dialog.dismiss();
        AppUtils.buildConfirmDialogWithMessage(context, 2131886231, new NetworkErrorMessage(volleyError).toString())
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131887926, this::onMiLicenciaRetry)
                .show();
    }

    /**
     * Stores qrBitmap in the MediaStore image collection under the title "QR" and shows a
     * confirmation toast.
     */
    private void qrNeutralAction() {
        MediaStore.Images.Media.insertImage(getContentResolver(), qrBitmap, "QR", null);
        Toast.makeText(context, R.string.msg_qr_saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * Routes the single launcher's answer by pendingPermissionRequest. A camera grant calls
     * checkCameraPermission again, which now opens the reader. An SMS grant reopens the radio
     * dialog with the second option clicked; a denial reopens it with no choice.
     */
    private void onPermissionResult(Boolean isGranted) {
        switch (pendingPermissionRequest) {
            case 2000:
                if (isGranted) {
                    checkCameraPermission();
                } else {
                    Toast.makeText(context, 2131887912, Toast.LENGTH_SHORT).show();
                }
                break;
            case 2002:
                if (isGranted) {
                    showRadioDialog(true);
                } else {
                    Toast.makeText(context, 2131887914, Toast.LENGTH_SHORT).show();
                    showRadioDialog(false);
                }
                break;
        }
    }

    /**
     * Opens the address from a string resource.
     */
    private void onCallClick(DialogInterface dialogInterface, int i) {
        launcher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(2131888181))));
    }

    /**
     * Asks for the user name before the accounts list opens. The button follows
     * AppUtils.validateField on the trimmed text, and the text view in the layout is hidden.
     */
    private void showAddUserDialog() {
        View inflateView = getLayoutInflater().inflate(2131493158, (ViewGroup) findViewById(2131296591));
        TextView textView = inflateView.findViewById(2131297110);
        TextView textInputEditText = inflateView.findViewById(2131296968);

        final String[] strArr = new String[]{""};
        textView.setVisibility(View.GONE);
        final Button buttonPositive = new AlertDialog.Builder(context)
                .setView(inflateView)
                .setCancelable(false)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131886192, (dialogInterface, i) ->
                        saveDefaultAccount(strArr, dialogInterface, i))
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE);
        buttonPositive.setEnabled(false);
        textInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                strArr[0] = s.toString().trim();
                buttonPositive.setEnabled(AppUtils.validateField(getString(2131887600), strArr[0]));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * Dialog button that opens AtencionAlUsuarioActivity with the license flag.
     */
    private void openAtencionFromDialog(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(context, AtencionAlUsuarioActivity.class);
        intent.putExtra(getString(2131886239), licensed);
        launcher.launch(intent);
    }

    /**
     * Dialog button that opens the web address from a string resource.
     */
    private void openWebFromDialog(DialogInterface dialogInterface, int i) {
        launcher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(2131888176))));
    }

    /**
     * Blocked-account notice. It subscribes a topic named by a resource, then shows the identifier
     * and the stored support phone. Closing finishes the activity. The other button opens a
     * messaging intent and also finishes.
     */
    private void showAppNotifications() {
        FirebaseMessaging.getInstance().subscribeToTopic(getString(2131887435));
        String supportPhone = settingsPrefs.getString(getString(2131887586), "");
        AppUtils.buildConfirmDialogWithMessage(context, 2131888140,
                getString(2131887091,
                        settingsPrefs.getString(getString(2131887459), ""),
                        supportPhone))
                .setNegativeButton(2131886603, this::onExitConfirm)
                .setPositiveButton(2131886856, (dialog, which) -> sendSmsDialog(supportPhone, dialog, which))
                .show();
    }

    /**
     * Collects the indexes of ticked survey options joined with ";": ticking rows 0 and 2 gives
     * "0;2". The survey id extra is parsed as a long, and the poll type is compared with a
     * resource to tell requestSurvey whether to open the results.
     */
    private void confirmAccountSelection(DialogInterface dialogInterface, int i) {
        String checks = "";
        for (int index = 0; index < checkAdapter.getCount(); index++) {
            if (checkAdapter.getItem(index).isSelected()) {
                if (!checks.isEmpty())
                    checks = checks.concat(";");
                checks = checks.concat(Integer.toString(index));
            }
        }
        requestSurvey(Long.parseLong(extras.getString(getString(2131887543))),
                extras.getString(getString(2131887756)).equals(getString(2131886109)),
                checks);
    }

    /**
     * PdsActivity result. RESULT_OK with the login-required extra set to true opens the login
     * screen.
     */
    private void onPdsLoginResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null
                && result.getData().getBooleanExtra(getString(2131887464), false)) {
            startActivityPlain(new Intent(context, PdsLoginActivity.class));
        }
    }

    /**
     * Opens InstruccionesActivity with a resource and page chosen by license: page 2 when
     * licensed, page 1 otherwise.
     */
    private void openInstructionsThird() {
        Intent intent = new Intent(context, InstruccionesActivity.class);
        intent.putExtra(getString(2131887385), licensed);
        intent.putExtra(getString(2131887548), licensed ? 2131886967 : 2131886966);
        intent.putExtra(getString(2131887776), false);
        intent.putExtra(getString(2131887740), licensed ? 2 : 1);
        launcher.launch(intent);
    }

    /**
     * Toggles the tapped row's selection and check drawable and retints it with the dark-mode or
     * accent colour. The button is then enabled only if any row is selected; unticking the last
     * ticked row disables it.
     */
    private void onCheckItemClick(Button button, AdapterView adapterView, View view, int position, long id) {
        CheckedTextView checkedTextView = view.findViewById(2131296435);
        if (checkAdapter.getItem(position).isSelected()) {
            checkedTextView.setCompoundDrawablesWithIntrinsicBounds(2131230917, 0, 0, 0);
            checkedTextView.setChecked(false);
            checkAdapter.getItem(position).setSelected(false);
        } else {
            checkedTextView.setCompoundDrawablesWithIntrinsicBounds(2131230918, 0, 0, 0);
            checkedTextView.setChecked(true);
            checkAdapter.getItem(position).setSelected(true);
        }
        TextViewCompat.setCompoundDrawableTintList(checkedTextView,
                AppUtils.buildSingleColorStateList(context, darkMode ? 2131100515 : accentColorRes));

        button.setEnabled(false);
        for (int index = 0; index < checkAdapter.getCount(); index++) {
            if (checkAdapter.getItem(index).isSelected()) {
                button.setEnabled(true);
                break;
            }
        }
    }

    /**
     * Retry after the pds reply reported an error. It sends the same credentials again.
     */
    private void reconnectPds(String[] strArr, DialogInterface dialogInterface, int i) {
        connectPds(strArr);
    }

    /**
     * Stores the PIN, question and answer; slot 1, the confirmation, is not passed. The biometric
     * checkbox state is saved with them.
     */
    private void setPin(String[] strArr, CheckBox checkBox, DialogInterface dialogInterface, int i) {
        dataStore.activatePin(strArr[0], strArr[2], strArr[3]);
        settingsPrefs.edit()
                .putBoolean(getString(2131887750), checkBox.isChecked())
                .apply();
        Toast.makeText(context, 2131886710, Toast.LENGTH_SHORT).show();
    }

    /**
     * Finds the first selected option. Its index (e.g. "1"), or "" when none is selected, is sent
     * as the survey result.
     */
    private void confirmRadioSelection(DialogInterface dialogInterface, int i) {
        int selectedIndex = 0;
        String position;
        while (true) {
            if (selectedIndex >= radioAdapter.getCount()) {
                position = "";
                break;
            }
            if (radioAdapter.getItem(selectedIndex).isSelected()) {
                position = Integer.toString(selectedIndex);
                break;
            }
            selectedIndex++;
        }
        requestSurvey(Long.parseLong(extras.getString(getString(2131887543))),
                extras.getString(getString(2131887756)).equals(getString(2131886109)),
                position);
    }

    /**
     * Interprets the pds check reply and opens the matching screen or message.
     */
    private void handleDeviceResponse(final AlertDialog dialog, final String[] params, final String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        String message = "";
        String balance = "0";
        // status starts at 500 and is set back to 500 on any parse error, so bad JSON ends in the
        // retry branch.
        int status = 500;
        String pdsData = "";
        boolean loginRequired = true;
        boolean qrEnabled = true;
        int minAmount = 1;
        boolean pdsAvailable = false;
        boolean blocked = false;
        int maxAmount = 10000;
        boolean notificationsEnabled = true;
        boolean serviceEnabled = false;
        boolean accountActive = false;
        boolean updateRequired = false;
        String paymentAccount = "";
        boolean showIntro = false;
        String accountName = "";
        String accountId = "";
        String accountPhone = "";
        String accountEmail = "";
        try {
            JSONObject object = new JSONObject(response);
            status = object.getInt(getString(2131887721));
            if (status != 200) {
                message = object.getString(getString(2131887572));
            } else {
                // Parsing follows the decision order below. Each level stops reading once a flag
                // ends the flow, and the level that stops supplies the message.
                pdsAvailable = object.getInt(getString(2131887481)) == 1;
                if (pdsAvailable) {
                    pdsData = object.getString(getString(2131887457));
                    JSONObject pds = new JSONObject(pdsData);
                    blocked = pds.getInt(getString(2131887435)) == 1;
                    if (blocked) {
                        message = pds.getString(getString(2131887572));
                    } else {
                        loginRequired = pds.getInt(getString(2131887464)) == 1;
                        if (!loginRequired) {
                            accountActive = pds.getInt(getString(2131887375)) == 1;
                            if (accountActive) {
                                updateRequired = pds.getInt(getString(2131887377)) == 1;
                                if (!updateRequired) {
                                    serviceEnabled = pds.getInt(getString(2131887509)) == 1;
                                    if (serviceEnabled) {
                                        paymentAccount = pds.getString(getString(2131887444));
                                        showIntro = pds.getInt(getString(2131887480)) == 1;
                                        balance = pds.getString(getString(2131887433));
                                        accountName = pds.getString(getString(2131887702));
                                        accountId = pds.getString(getString(2131887693));
                                        accountPhone = pds.getString(getString(2131887709));
                                        accountEmail = pds.getString(getString(2131887708));
                                        notificationsEnabled = pds.getInt(getString(2131887465)) == 1;
                                        qrEnabled = pds.getInt(getString(2131887529)) == 1;
                                        minAmount = pds.getInt(getString(2131887713));
                                        maxAmount = pds.getInt(getString(2131887712));
                                    } else {
                                        message = pds.getString(getString(2131887572));
                                    }
                                } else {
                                    message = pds.getString(getString(2131887572));
                                }
                            } else {
                                message = pds.getString(getString(2131887572));
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            status = 500;
        }

        if (dialog.isShowing()) dialog.dismiss();
        // Outcomes in order: a blocked notice; login needed or no pds data, which clears
        // credentials and opens login; an inactive account, required update or disabled service,
        // each with a message dialog. Otherwise the pds values are stored in settings and
        // PdsActivity opens with the raw pds JSON.
        if (status == 200) {
            if (pdsAvailable) {
                if (blocked) {
                    AppUtils.buildConfirmDialogWithMessage(context, 2131888140, message)
                            .setPositiveButton(2131886603, null)
                            .show();
                } else if (loginRequired) {
                    clearCredentials(true);
                } else if (!accountActive) {
                    AppUtils.buildConfirmDialogWithMessage(context, 2131886256, message)
                            .setPositiveButton(2131886192, null)
                            .show();
                } else if (updateRequired) {
                    AppUtils.buildConfirmDialogWithMessage(context, 2131886256, message)
                            .setNeutralButton(2131887938, this::onCallClick)
                            .setPositiveButton(2131886199, this::openWebFromDialog)
                            .show();
                } else if (!serviceEnabled) {
                    AppUtils.buildConfirmDialogWithMessage(context, 2131886929, message)
                            .setPositiveButton(2131886192, null)
                            .show();
                } else {
                    settingsPrefs.edit()
                            .putString(getString(2131887631), balance)
                            .putString(getString(2131887680), accountName)
                            .putString(getString(2131887679), accountId)
                            .putString(getString(2131887682), accountPhone)
                            .putString(getString(2131887681), accountEmail)
                            .putBoolean(getString(2131887638), notificationsEnabled)
                            .putBoolean(getString(2131887646), qrEnabled)
                            .putString(getString(2131887444), paymentAccount)
                            .putInt(getString(2131887684), minAmount)
                            .putInt(getString(2131887683), maxAmount)
                            .apply();
                    final Intent intent = new Intent(context, PdsActivity.class);
                    intent.putExtra(getString(2131887385), licensed);
                    intent.putExtra(getString(2131887753), showIntro);
                    intent.putExtra(getString(2131887495), pdsData);
                    launcher.launch(intent, result -> onPdsLoginResult((ActivityResult) result));
                }
            } else {
                clearCredentials(true);
            }
        } else {
            AppUtils.buildConfirmDialogWithMessage(context, 2131886231, message)
                    .setNegativeButton(2131886579, null)
                    .setPositiveButton(2131887926, (retryDialog, which) -> reconnectPds(params, retryDialog, which))
                    .show();
        }
    }

    /**
     * The Go key presses the button only when it is enabled. Returning true consumes the action.
     */
    private static boolean onEditorKeySend(Button button, TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_GO && button.isEnabled()) {
            button.performClick();
        }
        return true;
    }

    /**
     * Gives single-choice behaviour by rebuilding radioAdapter from the extras, which leaves every
     * item unselected. Only the tapped position is then marked and the button enabled.
     */
    private void onRadioItemClick(Button button, AdapterView adapterView, View view, int position, long id) {
        listItems = new ArrayList<>();
        for (String parsedItems : extras.getString(getString(2131887611), "").split(";")) {
            listItems.add(new SelectableItem(parsedItems));
        }
        radioAdapter = new RechargeOptionAdapter(context, listItems);
        listView.setAdapter(radioAdapter);
        CheckedTextView checkedTextView = view.findViewById(R.id.tv);
        checkedTextView.setCompoundDrawablesWithIntrinsicBounds(2131230986, 0, 0, 0);
        checkedTextView.setChecked(true);
        radioAdapter.getItem(position).setSelected(true);
        button.setEnabled(true);
    }

    /**
     * Retry after the pds request failed, with the same credentials.
     */
    private void reconnectPdsRetry(String[] strArr, DialogInterface dialogInterface, int i) {
        connectPds(strArr);
    }

    /**
     * Removes the PIN and the biometric setting only when the entered PIN matches. Otherwise a
     * toast shows and the change dialog opens again.
     */
    private void removePin(String[] strArr, DialogInterface dialogInterface, int i) {
        if (dataStore.checkPin(strArr[0])) {
            dataStore.deactivatePin();
            settingsPrefs.edit().remove(getString(2131887750)).apply();
            Toast.makeText(context, 2131886711, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, 2131887854, Toast.LENGTH_SHORT).show();
            showChangePinDialog();
        }
    }

    /**
     * Opens the URI extra of the message dialog.
     */
    private void openSupportPhone(DialogInterface dialogInterface, int i) {
        AppUtils.openUri(context, Uri.parse(extras.getString(getString(2131887749))));
    }

    /**
     * pds request failed. It closes the progress dialog and offers a retry with the same
     * credentials.
     */
    private void showPdsError(AlertDialog dialog, String[] strArr, VolleyError volleyError) {
        if (dialog.isShowing()) dialog.dismiss();
        AppUtils.buildConfirmDialogWithMessage(context, 2131886231, new NetworkErrorMessage(volleyError).toString())
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131887926, (retryDialog, which) -> reconnectPdsRetry(strArr, retryDialog, which))
                .show();
    }

    /**
     * The Go key on the PIN field presses remove, only when remove is enabled.
     */
    private static boolean onEditorKeyEnterName(Button button, TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_GO && button.isEnabled()) {
            button.performClick();
        }
        return true;
    }

    /**
     * Opens the URI extra, like openSupportPhone.
     */
    private void openSupportEmail(DialogInterface dialogInterface, int i) {
        AppUtils.openUri(context, Uri.parse(extras.getString(getString(2131887749))));
    }

    /**
     * Icon for a grid position, with light and dark variants from position 2 on. The unlicensed
     * grid has one position fewer: positions up to 5 match, and from 6 unlicensed position n uses
     * licensed position n + 1, so unlicensed 6 shows licensed 7's icon. Any other position gets
     * the default icon.
     */
    private int iconForPosition(int position) {
        if (licensed) {
            switch (position) {
                case 0:
                    return 2131230946;
                case 1:
                    return 2131230924;
                case 2:
                    return darkMode ? 2131689485 : 2131689484;
                case 3:
                    return darkMode ? 2131689491 : 2131689490;
                case 4:
                    return darkMode ? 2131689499 : 2131689498;
                case 5:
                    return darkMode ? 2131689477 : 2131689476;
                case 6:
                    return darkMode ? 2131689495 : 2131689494;
                case 7:
                    return darkMode ? 2131689493 : 2131689492;
                case 8:
                    return darkMode ? 2131689479 : 2131689478;
                case 9:
                    return darkMode ? 2131689531 : 2131689530;
                case 10:
                    return darkMode ? 2131689487 : 2131689486;
                case 11:
                    return darkMode ? 2131689473 : 2131689472;
                case 12:
                    return darkMode ? 2131689483 : 2131689482;
                case 13:
                    return darkMode ? 2131689475 : 2131689474;
                case 14:
                    return darkMode ? 2131689481 : 2131689480;
                case 15:
                    return darkMode ? 2131689489 : 2131689488;
                case 16:
                    return darkMode ? 2131689533 : 2131689532;
                case 17:
                    return darkMode ? 2131689501 : 2131689500;
                default:
                    return 2131689527;
            }
        }
        switch (position) {
            case 0:
                return 2131230946;
            case 1:
                return 2131230924;
            case 2:
                return darkMode ? 2131689485 : 2131689484;
            case 3:
                return darkMode ? 2131689491 : 2131689490;
            case 4:
                return darkMode ? 2131689499 : 2131689498;
            case 5:
                return darkMode ? 2131689477 : 2131689476;
            case 6:
                return darkMode ? 2131689493 : 2131689492;
            case 7:
                return darkMode ? 2131689479 : 2131689478;
            case 8:
                return darkMode ? 2131689531 : 2131689530;
            case 9:
                return darkMode ? 2131689487 : 2131689486;
            case 10:
                return darkMode ? 2131689473 : 2131689472;
            case 11:
                return darkMode ? 2131689483 : 2131689482;
            case 12:
                return darkMode ? 2131689475 : 2131689474;
            case 13:
                return darkMode ? 2131689481 : 2131689480;
            case 14:
                return darkMode ? 2131689489 : 2131689488;
            case 15:
                return darkMode ? 2131689533 : 2131689532;
            case 16:
                return darkMode ? 2131689501 : 2131689500;
            default:
                return 2131689527;
        }
    }

    /**
     * Asks for the current PIN before removal. PinEditWatcher controls the remove button through
     * the shared one-element array.
     */
    private void showRemovePinDialog(DialogInterface dialogInterface, int i) {
        View inflateView = getLayoutInflater().inflate(2131493167, (ViewGroup) findViewById(2131296600));
        TextView textView = inflateView.findViewById(2131297112);
        TextView pinEdit = inflateView.findViewById(2131296973);

        textView.setText(2131887891);
        final String[] strArr = new String[]{""};

        final Button buttonPositive = new AlertDialog.Builder(context)
                .setView(inflateView)
                .setCancelable(false)
                .setTitle(2131886680)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131887907, (dialog, which) ->
                        removePin(strArr, dialog, which))
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE);
        buttonPositive.setEnabled(false);
        pinEdit.addTextChangedListener(new PinEditWatcher(this, strArr, buttonPositive));
        pinEdit.setOnEditorActionListener((v, actionId, event) ->
                onEditorKeyEnterName(buttonPositive, v, actionId, event)
        );
    }

    /**
     * Header text tap that opens the instructions.
     */
    private void onInstructionsClick(View view) {
        openInstructionsThird();
    }

    /**
     * Label from one of two string arrays chosen by license. An index past the end of the array
     * throws, and refreshGrid catches that.
     */
    private String getBankName(int index) {
        return getResources().getStringArray(licensed ? 2130903067 : 2130903066)[index];
    }

    /**
     * Updates the PIN only when the current one matches. Otherwise a toast shows and the dialog
     * opens again.
     */
    private void changePin(String[] strArr, DialogInterface dialogInterface, int i) {
        if (dataStore.checkPin(strArr[0])) {
            dataStore.updatePin(strArr[1]);
            Toast.makeText(context, 2131887855, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, 2131887854, Toast.LENGTH_SHORT).show();
            showChangePinDialog();
        }
    }

    /**
     * Title tap that opens the PIN settings.
     */
    private void onTitleClick(View view) {
        openPinSettings();
    }

    /**
     * Second label for a grid position, from another pair of arrays chosen by license.
     */
    private String getBankNameCity(int index) {
        return getResources().getStringArray(licensed ? 2130903068 : 2130903065)[index];
    }

    /**
     * The Go key on the confirmation field presses change only when it is enabled, and the action
     * is consumed.
     */
    private static boolean onEditorKeyEnter(Button button, TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_GO && button.isEnabled()) {
            button.performClick();
        }
        return true;
    }

    /**
     * Tap that opens the user support screen.
     */
    private void onAtencionClick(View view) {
        openAtencionAlUsuario();
    }

    // Each '1' in the stored bitmask shows the menu option at that position.
    private void refreshGrid() {
        try {
            bitmaskLength = licensed ? 18 : 17;
            // preset has bitmaskLength ones: 2^18 − 1 = 262143 when licensed and 2^17 − 1 = 131071
            // otherwise, so every option shows by default. Without a license the stored mask is
            // ignored.
            int preset = (int) Math.pow(2.0, bitmaskLength) - 1;
            String bitmask = Integer.toBinaryString(licensed
                    ? settingsPrefs.getInt(getString(2131887552), preset)
                    : preset);
            // Leading zeros are restored so each digit lines up with its position. A stored 5 is
            // "101"; padded to 18 digits, it has ones at positions 15 and 17.
            while (bitmask.length() < bitmaskLength) {
                bitmask = "0".concat(bitmask);
            }
            char[] filter = bitmask.toCharArray();
            List smsRecords = new ArrayList<>();
            // row counts only the items shown, so with that mask the two items get rows 0 and 1.
            int row = 0;
            for (int digit = 0; digit < filter.length; digit++) {
                if (filter[digit] == '1') {
                    smsRecords.add(new SmsRecord2(row,
                            getBankNameCity(digit),
                            iconForPosition(digit),
                            getBankName(digit),
                            true));
                    row++;
                }
            }
            ServiceAdapter smsGridAdapter = new ServiceAdapter(context, smsRecords);
            menuGrid.setAdapter(smsGridAdapter);
            menuGrid.setOnItemClickListener((adapterView, view, position, id) ->
                    onSectionItemClick(smsGridAdapter, adapterView, view, position, id));
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            settingsPrefs.edit().remove(getString(2131887552)).apply();
            refreshGrid();
        }
    }

    /**
     * Builds one item per ticked account from its toSmsText, a comma and the user name, joins the
     * items with ";", counts them and passes both to sendCartel.
     */
    private void saveMultiSelection(DialogInterface dialogInterface, int i) {
        String cartelList = "";
        int cartelQuantity = 0;
        for (int cartel = 0; cartel < checkAdapter.getCount(); cartel++) {
            if (checkAdapter.getItem(cartel).isSelected()) {
                if (!cartelList.isEmpty())
                    cartelList = cartelList.concat(";");
                cartelList = cartelList.concat(((PaymentRecord) accounts.get(cartel)).toSmsText()
                        .concat(",")
                        .concat(userPrefs.getString(getString(2131887369), "")));
                cartelQuantity++;
            }
        }
        sendCartel(cartelList, cartelQuantity);
    }

    /**
     * Renewal card tap: a purchase while statusText shows the resource text, otherwise a renewal
     * check.
     */
    private void onRenewCardTap(View view) {
        if (statusText.getText().toString().equals(getString(2131886221))) {
            showLicensePurchase();
        } else {
            checkRenewal();
        }
    }

    /**
     * Opens a section with no shortcut.
     */
    private void openSection(String section) {
        openSectionWithTarget(section, "");
    }

    /**
     * Public static entry that forwards to showCitySelector for the add form, so code outside this
     * class can open the picker.
     */
    public static void pickIdTypeForNew(MainActivity mainActivity, List list, String[] strArr,
            TextInputEditText textInputEditText, boolean[] zArr, Button button, CheckBox checkBox,
            TextInputLayout textInputLayout, TextInputEditText textInputEditText2, View view) {
        mainActivity.showCitySelector(list, strArr, textInputEditText, zArr, button, checkBox, textInputLayout,
                textInputEditText2, view);
    }

    /**
     * Same toggle and button rule as onCheckItemClick, for the recipient list.
     */
    private void onMultiItemClick(Button button, AdapterView adapterView, View view, int position, long id) {
        CheckedTextView checkedTextView = view.findViewById(2131296435);
        if (checkAdapter.getItem(position).isSelected()) {
            checkedTextView.setCompoundDrawablesWithIntrinsicBounds(2131230917, 0, 0, 0);
            checkedTextView.setChecked(false);
            checkAdapter.getItem(position).setSelected(false);
        } else {
            checkedTextView.setCompoundDrawablesWithIntrinsicBounds(2131230918, 0, 0, 0);
            checkedTextView.setChecked(true);
            checkAdapter.getItem(position).setSelected(true);
        }
        TextViewCompat.setCompoundDrawableTintList(checkedTextView,
                AppUtils.buildSingleColorStateList(context, darkMode ? 2131100515 : accentColorRes));

        button.setEnabled(false);
        for (int index = 0; index < checkAdapter.getCount(); index++) {
            if (checkAdapter.getItem(index).isSelected()) {
                button.setEnabled(true);
                break;
            }
        }
    }

    /**
     * Result of the privacy-policy screen. RESULT_CANCELED stores true in the flag that makes
     * onCreate skip this screen, shows the radio choice if none is saved, and starts checkUpdate.
     * Any other result stores false and closes the app.
     */
    private void onPolicyResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_CANCELED) {
            settingsPrefs.edit().putBoolean(getString(2131887372), true).apply();
            if (userPrefs.getString(getString(2131887582), "").isEmpty()) {
                showRadioDialog(false);
            }
            checkUpdate();
        } else {
            settingsPrefs.edit().putBoolean(getString(2131887372), false).apply();
            finish();
        }
    }

    /**
     * Maps a section name to its screen. The numeric names each start one bank activity with the
     * shortcut, and unknown names do nothing. "pds" also depends on a stored flag: without it the
     * terms screen opens first and onPdsResult tries again; with it, verified credentials plus a
     * true status lead to connectPds, and anything else goes to login.
     */
    private void openSectionWithTarget(String section, String shortcut) {
        switch (section) {
            case "patria":
                startActivityWithTarget(new Intent(context, PatriaActivity.class), shortcut);
                break;
            case "pds": {
                if (settingsPrefs.getBoolean(getString(2131887374), false)) {
                    // The third credential falls back to a string resource when it is not stored.
                    final String[] strArr = new String[]{
                            settingsPrefs.getString(getString(2131887637), ""),
                            settingsPrefs.getString(getString(2131887641), ""),
                            settingsPrefs.getString(getString(2131887692), getString(2131886080))
                    };
                    final boolean isVerified = settingsPrefs.getBoolean(getString(2131887639), false);
                    final boolean status = settingsPrefs.getBoolean(getString(2131887659), false);
                    if (isVerified && status) {
                        connectPds(strArr);
                        break;
                    }
                    startActivityWithTarget(new Intent(context, PdsLoginActivity.class), shortcut);
                    break;
                }
                Intent intent = new Intent(context, TerminosCondicionesPdsActivity.class);
                intent.putExtra(getString(2131887736), 2131951690);
                intent.putExtra(getString(2131887473), 2131099747);
                launcher.launch(intent, result -> onPdsResult((ActivityResult) result));
                break;
            }
            case "0102":
                startActivityWithTarget(new Intent(context, BancoBdvActivity.class), shortcut);
                break;
            case "0104":
                startActivityWithTarget(new Intent(context, BancoBvcActivity.class), shortcut);
                break;
            case "0105":
                startActivityWithTarget(new Intent(context, BancoMercantilActivity.class), shortcut);
                break;
            case "0114":
                startActivityWithTarget(new Intent(context, BancoBancaribeActivity.class), shortcut);
                break;
            case "0115":
                startActivityWithTarget(new Intent(context, BancoExteriorActivity.class), shortcut);
                break;
            case "0128":
                startActivityWithTarget(new Intent(context, BancoCaroniActivity.class), shortcut);
                break;
            case "0134":
                startActivityWithTarget(new Intent(context, BancoBanescoActivity.class), shortcut);
                break;
            case "0138":
                startActivityWithTarget(new Intent(context, BancoPlazaActivity.class), shortcut);
                break;
            case "0151":
                startActivityWithTarget(new Intent(context, BancoBfcActivity.class), shortcut);
                break;
            case "0156":
                startActivityWithTarget(new Intent(context, Banco100BancoActivity.class), shortcut);
                break;
            case "0163":
                startActivityWithTarget(new Intent(context, BancoBdtActivity.class), shortcut);
                break;
            case "0172":
                startActivityWithTarget(new Intent(context, BancoBancamigaActivity.class), shortcut);
                break;
            case "0177":
                startActivityWithTarget(new Intent(context, BancoBanfanbActivity.class), shortcut);
                break;
            case "0191":
                startActivityWithTarget(new Intent(context, BancoBncActivity.class), shortcut);
                break;
            case "veMonedero":
                startActivityWithTarget(new Intent(context, VeMonederoActivity.class), shortcut);
                break;
            case "comoMeAfilio":
                startActivityWithTarget(new Intent(context, ComoMeAfilioActivity.class), shortcut);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the add-account path: it asks for a user name first when none is saved.
     */
    private void onAccountDialogClick(DialogInterface dialogInterface, int i) {
        if (userPrefs.getString(getString(2131887369), "").isEmpty()) {
            showAddUserDialog();
        } else {
            showAccountsList();
        }
    }

    /**
     * Copies the stored identifier to the clipboard when the header text is tapped.
     */
    private void copyRif(View view) {
        AppUtils.copyToClipboard(context, settingsPrefs.getString(getString(2131887459), ""));
    }

    /**
     * Opens AjustesActivity. Its result goes to onSyncResult.
     */
    private void openAjustes() {
        Intent intent = new Intent(context, AjustesActivity.class);
        intent.putExtra(getString(2131887385), licensed);
        launcher.launch(intent, result -> onSyncResult((ActivityResult) result));
    }

    /**
     * Same choice as onAccountDialogClick, used from the QR payment prompt.
     */
    private void onAccountDialogAdd(DialogInterface dialogInterface, int i) {
        if (userPrefs.getString(getString(2131887369), "").isEmpty()) {
            showAddUserDialog();
        } else {
            showAccountsList();
        }
    }

    /**
     * Saves the payment's fields as a frequent recipient and confirms with a fixed toast.
     */
    private void saveRecipient(PaymentData paymentData, DialogInterface dialogInterface, int i) {
        dataStore.saveFrecuente(paymentData.toStringArray());
        Toast.makeText(context, "Los datos se guardaron", Toast.LENGTH_SHORT).show();
    }

    /**
     * Posters need a license; without one, the license dialog names this feature.
     */
    private void openCartel() {
        if (licensed)
            showRecipients();
        else
            showServerError(2131886958);
    }

    /**
     * Records that CAMERA was asked for, so onPermissionResult routes the answer to
     * checkCameraPermission.
     */
    private void requestCameraPermission(DialogInterface dialogInterface, int i) {
        pendingPermissionRequest = 2000;
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    /**
     * Shows the payee details and offers to save them as a frequent recipient. The payment dialog
     * behind it stays open.
     */
    private void showConfirmPayment(PaymentData paymentData, View view) {
        String message = getString(2131886674,
                paymentData.getPayee(),
                paymentData.getIdType(),
                paymentData.getIdNumber(),
                paymentData.getPhone(),
                dataStore.getBancoDescripcion(paymentData.getBankCode()));
        AppUtils.buildConfirmDialogWithMessage(context, 2131886680, message)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131888021, (dialogInterface, i) ->
                        saveRecipient(paymentData, dialogInterface, i))
                .show();
    }

    /**
     * QR payment needs a license; without one, the license dialog names this feature.
     */
    private void openPdsSection() {
        if (licensed)
            openQrPayment();
        else
            showServerError(2131886959);
    }

    /**
     * Handles the reader's result. Only RESULT_CANCELED with data carries a code here. The text is
     * decoded by AppUtils.decodeBase64 and must contain a marker string from the resources;
     * anything else shows the invalid-code dialog.
     */
    private void onQrResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_CANCELED && result.getData() != null) {
            String qrText = AppUtils.decodeBase64(result.getData().getStringExtra(getString(2131887417)));
            if (qrText.contains(getString(2131887701))) {
                // Example: the marker plus five comma-separated parts builds PaymentData from part
                // 4 first, then parts 0–3, with the amount parsed from a string resource; a sixth
                // part becomes the amount instead. Fewer than five parts, or an amount that is not
                // a number, shows the invalid-code dialog.
                String[] customParts = qrText.replace(getString(2131887701), "").split(",");
                PaymentData paymentData;
                try {
                    paymentData = new PaymentData(
                            customParts[4],
                            customParts[0],
                            customParts[1],
                            customParts[2],
                            customParts[3],
                            Double.parseDouble(customParts.length == 6 ? customParts[5] : getString(2131886080)));
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    AppUtils.buildConfirmDialog(context, 2131886256, 2131886622)
                            .setCancelable(false)
                            .setPositiveButton(2131886192, null)
                            .show();
                    return;
                }
                showPaymentDialog(paymentData);
            } else {
                AppUtils.buildConfirmDialog(context, 2131886256, 2131886622)
                        .setCancelable(false)
                        .setPositiveButton(2131886192, null)
                        .show();
            }
        }
    }

    /**
     * Negative button of the payment dialog, set directly on the button, so it must close the
     * dialog itself.
     */
    private static void dismissDialog(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
    }

    /**
     * Payment links need a license; RESULT_OK from that screen closes this one.
     */
    private void openEnlaces() {
        if (licensed) {
            Intent intent = new Intent(context, EnlacesDePagoActivity.class);
            launcher.launch(intent, result -> onExitResult((ActivityResult) result));
        } else {
            showServerError(2131886960);
        }
    }

    /**
     * Writes the bytes only when the user picked a destination, i.e. RESULT_OK with data.
     */
    private void onSaveResult(byte[] bArr, ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            writeToUri(result.getData().getData(), bArr);
        }
    }

    /**
     * Pay button of the payment dialog. The chosen bank code selects the bank screen. Two codes go
     * through startBankWithPayment for an extra check, and unknown codes only show the payment
     * details. It then clears the pending shortcut and closes the dialog itself, because its click
     * handler replaced the default dismissal.
     */
    private void openBankMenuSelect(String[] strArr, PaymentData paymentData, DialogInterface dialogInterface, View view) {
        switch (strArr[0]) {
            case "0102":
                startWithBank(new Intent(context, BancoBdvActivity.class), paymentData.getPaymentText());
                break;
            case "0104":
                startWithBank(new Intent(context, BancoBvcActivity.class), paymentData.getPaymentText());
                break;
            case "0105":
                startWithBank(new Intent(context, BancoMercantilActivity.class), paymentData.getPaymentText());
                break;
            case "0114":
                startWithBank(new Intent(context, BancoBancaribeActivity.class), paymentData.getPaymentText());
                break;
            case "0115":
                startWithBank(new Intent(context, BancoExteriorActivity.class), paymentData.getPaymentText());
                break;
            case "0128":
                startWithBank(new Intent(context, BancoCaroniActivity.class), paymentData.getPaymentText());
                break;
            case "0134":
                startWithBank(new Intent(context, BancoBanescoActivity.class), paymentData.getPaymentText());
                break;
            case "0138":
                startWithBank(new Intent(context, BancoPlazaActivity.class), paymentData.getPaymentText());
                break;
            case "0151":
                startWithBank(new Intent(context, BancoBfcActivity.class), paymentData.getPaymentText());
                break;
            case "0156":
                startBankWithPayment(new Intent(context, Banco100BancoActivity.class), paymentData);
                break;
            case "0163":
                startWithBank(new Intent(context, BancoBdtActivity.class), paymentData.getPaymentText());
                break;
            case "0172":
                startWithBank(new Intent(context, BancoBancamigaActivity.class), paymentData.getPaymentText());
                break;
            case "0177":
                startWithBank(new Intent(context, BancoBanfanbActivity.class), paymentData.getPaymentText());
                break;
            case "0191":
                startBankWithPayment(new Intent(context, BancoBncActivity.class), paymentData);
                break;
            default:
                showPaymentInfo(paymentData);
                break;
        }
        settingsPrefs.edit().remove(getString(2131887472)).apply();
        dialogInterface.dismiss();
    }

    /**
     * With a license, it fetches the license details. Without one, the message and the neutral
     * button label follow statusText, and the neutral button either buys or renews through
     * onDialogConfirm.
     */
    private void openRespaldosAlt() {
        if (licensed) {
            fetchMiLicencia();
        } else {
            MaterialAlertDialogBuilder builder = AppUtils.buildConfirmDialog(context, 2131886189,
                    statusText.getText().toString().equals(getString(2131886221)) ? 2131886962 : 2131886963);
            int messageId = !statusText.getText().toString().equals(getString(2131886221))
                    ? 2131887928
                    : 2131886221;
            builder.setNeutralButton(messageId, this::onDialogConfirm)
                    .setCancelable(false)
                    .setPositiveButton(2131886192, null)
                    .show();
        }
    }

    /**
     * Retry that starts the purchase request.
     */
    private void onUpdateRetry(DialogInterface dialogInterface, int i) {
        showLicensePurchase();
    }

    /**
     * Attaches the three button actions of the payment dialog once its buttons exist.
     */
    private void setupDialogButtons(AlertDialog alertDialog, final PaymentData paymentData, final String[] strArr,
            DialogInterface dialogInterface) {
        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(v ->
                        showConfirmPayment(paymentData, v));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setOnClickListener(v ->
                        dismissDialog(dialogInterface, v));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v ->
                        openBankMenuSelect(strArr, paymentData, dialogInterface, v));
    }

    /**
     * Grid customization needs a license; its result reapplies columns and rebuilds the grid.
     */
    private void openPersonalizar() {
        if (licensed)
            launcher.launch(new Intent(context, PersonalizarActivity.class),
                    result -> onGridResult((ActivityResult) result));
        else
            showServerError(2131886961);
    }

    /**
     * Retry that starts the renewal check.
     */
    private void onLicenseRetry(DialogInterface dialogInterface, int i) {
        checkRenewal();
    }

    /**
     * Bank choice in the payment dialog. There is no checkbox here: the code goes to slot 0 and
     * pay is enabled at once.
     */
    private static void onPaymentBankPicked(String[] strArr, List list, TextInputEditText textInputEditText, Button button,
            DialogInterface dialogInterface, int which) {
        strArr[0] = ((OptionItem) list.get(which)).getCode();
        textInputEditText.setText(((OptionItem) list.get(which)).getName());
        button.setEnabled(true);
        dialogInterface.dismiss();
    }

    /**
     * Account manager dialog. Id types come from two array resources and banks from dataStore, and
     * it shows either the list or the empty text. Its adapter lives in a one-element array, so the
     * add, delete and edit paths can swap it while the click listeners keep reading slot 0. A tap
     * shows the QR, a long press the details, and the add button the new-account form.
     */
    private void showAccountsList() {
        AppUtils.hideKeyboard(this);
        final List idTypes = OptionItem.loadEntries(context, 2130903083, 2130903084);
        final List banks = dataStore.getBancosList();
        final View view = getLayoutInflater().inflate(2131493198, (ViewGroup) findViewById(2131296615));
        final TextView emptyView = view.findViewById(2131297163);
        final ListView accountList = view.findViewById(2131296680);
        accounts = dataStore.getMisDatosByNacionalidad(false);

        accountList.setVisibility(accounts.size() > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(accounts.size() <= 0 ? View.VISIBLE : View.GONE);
        final RecordAdapter[] recordAdapter = new RecordAdapter[]{new RecordAdapter(context, accounts)};
        accountList.setAdapter(recordAdapter[0]);

        new AlertDialog.Builder(context)
                .setTitle(2131887147)
                .setView(view)
                .show();
        view.findViewById(2131296479)
                .setOnClickListener(v ->
                        showAccountsDialog(accountList, emptyView, recordAdapter, idTypes, banks, v));
        accountList.setOnItemClickListener((adapterView, view2, position, id) ->
                showQrDialog(recordAdapter, adapterView, view2, position, id));
        accountList.setOnItemLongClickListener((adapterView, view3, position, id) ->
                onAccountLongClick(recordAdapter, accountList, emptyView, idTypes, banks, adapterView, view3,
                        position, id));
    }

    /**
     * Saves the entered user name, sends it to the server and opens the accounts list.
     */
    private void saveDefaultAccount(String[] inputs, DialogInterface dialogInterface, int i) {
        AppUtils.hideKeyboard(this);
        userPrefs.edit().putString(getString(2131887369), inputs[0]).apply();
        saveUserName();
        showAccountsList();
    }

    /**
     * Bank picker for the payment dialog. The choice goes through onPaymentBankPicked.
     */
    private void showBankPickerDialog(List list, String[] strArr, TextInputEditText ledSelectedBank, Button button,
            View view) {
        AppUtils.hideKeyboard(this);
        AppUtils.buildDialogFromRes(context, 2131887989)
                .setItems(OptionItem.namesOf(list), (dialog, which) ->
                        onPaymentBankPicked(strArr, list, ledSelectedBank, button, dialog, which))
                .show();
    }

    /**
     * Text message dialog whose button, labelled from the extras or a resource, opens user
     * support.
     */
    private void showAyudaDialog() {
        View inflateView = getLayoutInflater().inflate(2131493196, (ViewGroup) findViewById(2131296613));
        MaterialTextView textView = inflateView.findViewById(2131296748);
        textView.setText(HtmlCompat.fromHtml(getString(2131886703,
                extras.getString(getString(2131887572), "")),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        new AlertDialog.Builder(context)
                .setView(inflateView)
                .setCancelable(false)
                .setTitle(extras.getString(getString(2131887742), getString(2131886965)))
                .setPositiveButton(extras.getString(getString(2131887441), getString(2131888053)),
                        this::openAtencionFromDialog)
                .show();
    }

    /**
     * Close button of the blocked notice, which ends the activity.
     */
    private void onExitConfirm(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Launches the bank screen with the payment text including the amount, after the user
     * confirmed in startBankWithPayment.
     */
    private void startBankIntent(Intent intent, PaymentData paymentData, DialogInterface dialogInterface, int i) {
        intent.putExtra(getString(2131887385), licensed);
        intent.putExtra(getString(2131887617), true);
        intent.putExtra(getString(2131887497), paymentData.getPaymentTextWithAmount());
        launcher.launch(intent);
    }

    /**
     * Multiple-choice survey from the extras. Options are split on ";" into SelectableItems, and
     * the send button waits until at least one is ticked; confirmAccountSelection sends the
     * indexes.
     */
    private void showEncuesta() {
        View view = getLayoutInflater().inflate(2131493170, (ViewGroup) findViewById(2131296603));
        TextView headerText = view.findViewById(2131296748);
        listView = view.findViewById(2131296680);
        headerText.setText(HtmlCompat.fromHtml(getString(2131886703,
                extras.getString(getString(2131887572), "")),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        listItems = new ArrayList<>();
        for (String parsedItems : extras.getString(getString(2131887611), "").split(";")) {
            listItems.add(new SelectableItem(parsedItems));
        }
        checkAdapter = new ChoiceAdapter(context, listItems);
        listView.setAdapter(checkAdapter);

        final Button buttonPositive = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .setTitle(extras.getString(getString(2131887742), ""))
                .setNegativeButton(2131886603, null)
                .setPositiveButton(extras.getString(getString(2131887441), getString(2131886838)),
                        this::confirmAccountSelection)
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE);
        buttonPositive.setEnabled(false);

        listView.setOnItemClickListener((adapterView, view2, position, id) ->
                onCheckItemClick(buttonPositive, adapterView, view2, position, id));
    }

    /**
     * Opens an ACTION_VIEW for a URI built from a resource with the identifier and support phone,
     * then finishes.
     */
    private void sendSmsDialog(String supportPhone, DialogInterface dialogInterface, int which) {
        launcher.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(2131887347,
                        settingsPrefs.getString(getString(2131887459), ""),
                        supportPhone, ""))));
        finish();
    }

    /**
     * Loads the banner into adContainer through AppUtils.loadBannerAd with an ad unit string
     * resource.
     */
    private void showAdsSnack() {
        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adView, 2131886203);
    }

    /**
     * Single-choice survey from the extras, options split on ";". The send button waits for a tap,
     * and confirmRadioSelection sends the chosen index.
     */
    private void showSimpleList() {
        View view = getLayoutInflater().inflate(2131493170, (ViewGroup) findViewById(2131296603));
        TextView headerText = view.findViewById(2131296748);
        listView = view.findViewById(2131296680);
        headerText.setText(HtmlCompat.fromHtml(getString(2131886703,
                extras.getString(getString(2131887572), "")),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        listItems = new ArrayList<>();
        for (String parsedItems : extras.getString(getString(2131887611), "").split(";")) {
            listItems.add(new SelectableItem(parsedItems));
        }
        radioAdapter = new RechargeOptionAdapter(context, listItems);
        listView.setAdapter(radioAdapter);

        final Button buttonPositive = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .setTitle(extras.getString(getString(2131887742), ""))
                .setNegativeButton(2131886603, null)
                .setPositiveButton(extras.getString(getString(2131887441), getString(2131886838)),
                        this::confirmRadioSelection)
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE);
        buttonPositive.setEnabled(false);

        listView.setOnItemClickListener((adapterView, view2, position, id) ->
                onRadioItemClick(buttonPositive, adapterView, view2, position, id));
    }

    /**
     * Drawer actions. The drawer closes after every item, and returning true marks the item as
     * handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == 2131296557) {
            if (userPrefs.getString(getString(2131887369), "").isEmpty()) {
                showAddUserDialog();
            } else {
                showAccountsList();
            }
        } else if (id == 2131296535) {
            openCartel();
        } else if (id == 2131296538) {
            openPdsSection();
        } else if (id == 2131296548) {
            openEnlaces();
        } else if (id == 2131296568) {
            launcher.launch(new Intent(context, RegistroDeActividadesActivity.class));
        } else if (id == 2131296565) {
            openPersonalizar();
        } else if (id == 2131296570) {
            openRespaldos();
        } else if (id == 2131296531) {
            openAjustes();
        } else if (id == 2131296556) {
            openRespaldosAlt();
        } else if (id == 2131296528) {
            Intent infoIntent = new Intent(context, AcercaDeActivity.class);
            infoIntent.putExtra(getString(2131887385), licensed);
            launcher.launch(infoIntent);
        }
        ((DrawerLayout) findViewById(2131296471)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The first press closes an open drawer. Otherwise two presses within 2000 ms leave: a press
     * at 0 ms shows a toast, and one at 1500 ms cancels the tracked request and goes back, while
     * one at 2500 ms only shows the toast again. Both license branches behave the same.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(2131296471);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (!licensed) {
            if (lastBackPressTime + 2000L > System.currentTimeMillis()) {
                if (pendingRequest != null) pendingRequest.cancel();
                super.onBackPressed();
            } else {
                Toast.makeText(context, 2131887361, Toast.LENGTH_SHORT).show();
            }
            lastBackPressTime = System.currentTimeMillis();
        } else {
            if (lastBackPressTime + 2000L > System.currentTimeMillis()) {
                if (pendingRequest != null) pendingRequest.cancel();
                super.onBackPressed();
            } else {
                Toast.makeText(context, 2131887361, Toast.LENGTH_SHORT).show();
            }
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * Sets up toolbar, drawer, stores, license state, ads and grid, then picks the startup path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492918);
        // Detectar si el sistema está en modo oscuro
        darkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Inicializar el Toolbar
        Toolbar mainToolbar = findViewById(2131297063);
        setSupportActionBar(mainToolbar);

        // Inicializar el Drawer
        DrawerLayout drawerLayout = findViewById(2131296471);
        NavigationView navigationView = findViewById(2131296750);

        // Inicializar el ActionBarDrawerToggle
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, mainToolbar,
                2131886247, 2131886247) {
            // Hides the keyboard on every drawer state change.
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                AppUtils.hideKeyboard(MainActivity.this);
            }
        };
        // The toggle must listen to the drawer and be synced once, so the toolbar icon matches the
        // drawer state.
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // Configurar los listeners para los ítems del menú
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        // The three stores are loaded before anything below reads them.
        settingsPrefs = getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        userPrefs = getSharedPreferences(getString(2131888067), Context.MODE_PRIVATE);
        licensePrefs = getSharedPreferences(AppUtils.sha1Hex(getPackageName()), Context.MODE_PRIVATE);
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            String userId = settingsPrefs.getString(getString(2131887459), getString(2131886238));
            // Crashlytics gets the stored identifier, or a resource string, as user id; any
            // failure is only logged.
            Objects.requireNonNull(userId);
            crashlytics.setUserId(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // licensed needs settingsPrefs and licensePrefs, so it follows them, and initAds and the
        // grid setup below depend on it.
        licensed = isLicenseValid();
        migrateSettings();
        renewalCard = findViewById(2131296445);
        statusText = findViewById(2131297165);
        initAds();
        // extras is assigned inside the condition, and the message dialogs read it later from
        // their callbacks.
        if ((extras = getIntent().getExtras()) != null)
            handleExtras();
        TextView cartelTitle = findViewById(2131297093);
        cartelTitle.setCompoundDrawablesWithIntrinsicBounds(0,
                settingsPrefs.getBoolean(getString(2131887609), true) ? 2131230980 : 2131230904, 0, 0);
        findViewById(2131297110).setOnClickListener(this::onInstructionsClick);
        cartelTitle.setOnClickListener(this::onTitleClick);
        findViewById(2131297144).setOnClickListener(this::onAtencionClick);
        menuGrid = findViewById(2131296518);
        // Without a license the grid uses 2 columns, and the stored value is reset to 2 as well.
        if (licensed) {
            menuGrid.setNumColumns(settingsPrefs.getInt(getString(2131887527), 2));
        } else {
            settingsPrefs.edit().putInt(getString(2131887527), 2).apply();
            menuGrid.setNumColumns(2);
        }
        renewalCard.setOnClickListener(this::onRenewCardTap);
        // Startup path: a stored blocked flag shows the notice. An accepted policy flag asks for
        // the radio choice if none is saved and calls checkUpdate. Otherwise the privacy-policy
        // screen opens, and onPolicyResult continues from there.
        if (settingsPrefs.getBoolean(getString(2131887435), false)) {
            showAppNotifications();
        } else if (settingsPrefs.getBoolean(getString(2131887372), false)) {
            if (userPrefs.getString(getString(2131887582), "").isEmpty()) {
                showRadioDialog(false);
            }
            checkUpdate();
        } else {
            Intent intent = new Intent(context, PoliticasPrivacidadActivity.class);
            launcher.launch(intent, result -> onPolicyResult((ActivityResult) result));
        }
        // Draws the grid from the local license state now; handleSettingsResponse rebuilds it when
        // the server answers.
        refreshGrid();
        TextView supportIdText = headerView.findViewById(2131297088);
        // Drawer header shows the stored identifier through a template, and tapping it copies the
        // identifier.
        supportIdText.setText(getString(2131886925, settingsPrefs.getString(getString(2131887459), "")));
        supportIdText.setOnClickListener(this::copyRif);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Toolbar menu whose items onOptionsItemSelected handles.
        getMenuInflater().inflate(2131623961, menu);
        return true;
    }

    /**
     * Cancels the tracked request so its handler does not run on a destroyed activity, then
     * destroys the banner and stops the queue before super.
     */
    @Override
    protected void onDestroy() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        if (adView != null) {
            adView.destroy();
        }
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Share, QR reader or help, chosen by menu id. The result of super is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == 2131296541) {
            shareApp();
        } else if (id == 2131296553) {
            checkCameraPermission();
        } else if (id == 2131296579) {
            showHelp();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The banner pauses before super.onPause.
     */
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * The banner resumes after super.onResume.
     */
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
