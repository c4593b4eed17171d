/*
 * Shows until when the license is valid and the renewal amount, and offers two ways to renew: by
 * SMS through an activity chosen by bank, or in the browser. Intent extras supply an expiry string
 * split on semicolons into three parts and an amount string parsed to a double, with 24.00 as
 * default. Choosing a bank maps its code to an activity launched with extras asking it to send an
 * SMS; two codes show a confirmation dialog first, and codes with no case show a not-supported
 * notice. The contact preference is a semicolon-separated string whose first two parts fill the
 * message texts.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class RenovarLicenciaActivity extends AppCompatActivity {

    /**
     * Registered in the field initializer, during construction, before onCreate runs.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    private final Context context = this;
    private final BeneficiaryStore dataStore = new BeneficiaryStore(this);
    private final int accentColor = 2131099763;
    private List banks = new ArrayList<>();
    /**
     * Set in openBankActivity and read only by its switch.
     */
    private String selectedBankCode = "";
    private double amount;
    private String identifier;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.renovar_licencia);
        // Recuperar las preferencias
        prefs = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
        // Recuperar el identificador
        identifier = prefs.getString(getString(R.string.key_ident), getString(R.string.default_ident));
        FirebaseCrashlytics.getInstance().setUserId(identifier);
        // Obtener los datos enviados en el Intent
        Bundle extras = getIntent().getExtras();
        // The limit of -1 keeps trailing empty strings, so the default ";;" gives three empty
        // parts for the three placeholders in the message.
        String[] aux = extras.getString(getString(R.string.key_fecha_caduc), ";;").split(";", -1);
        // Falls back to 24.00 when the extra is absent; amount feeds every message, the SMS text
        // and the renewal URL.
        amount = AppUtils.parseAmount(extras.getString(getString(R.string.key_monto_uso), "24.00"));
        // Recuperar la lista de bancos
        banks = dataStore.getBancosForPago(true);
        // Presentar el mensaje en pantalla
        TextView tv_wv_mensaje = findViewById(R.id.tv_wv_mensaje);
        // Flag 0 is HtmlCompat's legacy parsing mode; the amount is shown with two decimals.
        tv_wv_mensaje.setText(HtmlCompat.fromHtml(getString(R.string.htmlformat_fecha_vigencia_licencia, aux[0], aux[1], aux[2], AppUtils.formatDecimalFr(amount, 2, true)), 0));
        // Asignar las acciones de los botones
        findViewById(R.id.btnSeleccionarBanco).setOnClickListener(v -> onChooseBankClick(v));
        findViewById(R.id.btnRenovarOnline).setOnClickListener(v -> onRenewClick(v));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actualizar_licencia, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close item behaves like the back button.
        if (item.getItemId() == R.id.action_cerrar_raw_html_activity) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog lists the names from banks, so the tapped index maps straight back to the same
     * entry in openBankActivity.
     */
    private void onChooseBankClick(View v) {
        // Verificar si hay un teclado en pantalla para ocultarlo
        AppUtils.hideKeyboard(this);
        // Cargar opciones de bancos disponibles
        AppUtils.buildDialogFromRes(context, R.string.titulo_lista_bancos_sms)
            .setItems(
                OptionItem.namesOf(banks),
                (dialogInterface, which) -> onBankSelected(dialogInterface, which)
            )
        .show();
    }

    private void onBankSelected(DialogInterface dialogInterface, int which) {
        openBankActivity(which);
        dialogInterface.dismiss();
    }

    /**
     * The code of the chosen entry selects the activity: for example, "0134" goes straight to
     * startSmsIntent, "0191" goes through confirmAndSend first, and any code without a case shows
     * showNoBankDialog.
     */
    private void openBankActivity(int position) {
        selectedBankCode = ((OptionItem) banks.get(position)).getCode();
        // Evaluar la información del código seleccionado
        switch (selectedBankCode) {
            case "0102" :
                startSmsIntent(new Intent(context, BancoBdvActivity.class));
                break;
            case "0104" :
                startSmsIntent(new Intent(context, BancoBvcActivity.class));
                break;
            case "0105" :
                startSmsIntent(new Intent(context, BancoMercantilActivity.class));
                break;
            case "0114" :
                startSmsIntent(new Intent(context, BancoBancaribeActivity.class));
                break;
            case "0115" :
                startSmsIntent(new Intent(context, BancoExteriorActivity.class));
                break;
            case "0128" :
                startSmsIntent(new Intent(context, BancoCaroniActivity.class));
                break;
            case "0134" :
                startSmsIntent(new Intent(context, BancoBanescoActivity.class));
                break;
            case "0138" :
                startSmsIntent(new Intent(context, BancoPlazaActivity.class));
                break;
            case "0151" :
                startSmsIntent(new Intent(context, BancoBfcActivity.class));
                break;
            case "0156" :
                confirmAndSend(new Intent(context, Banco100BancoActivity.class));
                break;
            case "0163" :
                startSmsIntent(new Intent(context, BancoBdtActivity.class));
                break;
            case "0172" :
                startSmsIntent(new Intent(context, BancoBancamigaActivity.class));
                break;
            case "0177" :
                startSmsIntent(new Intent(context, BancoBanfanbActivity.class));
                break;
            case "0191" :
                confirmAndSend(new Intent(context, BancoBncActivity.class));
                break;
            default :
                showNoBankDialog();
        }
    }

    /**
     * Reads the contact preference and shows its two parts and the amount in a message; only the
     * positive button fills the intent and launches it.
     */
    private void confirmAndSend(Intent intent) {
        String[] aux = prefs.getString(getString(R.string.key_contacto), getString(R.string.ic_contacto)).split(";");
        AppUtils.buildConfirmDialogWithMessage(
            context, R.string.titulo_enviar_confirmacion_sms,
            getString(R.string.htmlformat_bad_sms_format,
                aux[1],
                AppUtils.translateText(context, aux[0]),
                aux[0],
                AppUtils.formatDecimalFr(amount, 2, true)
            )
        )
            .setNegativeButton(R.string.btn_cancelar_sms, null)
            .setPositiveButton(R.string.btn_enviar_sms, (dialog, which) -> onSendSmsConfirmed(intent, dialog, which))
        .show();
    }

    /**
     * Fills the intent captured by the dialog lambda only after the user confirms.
     */
    private void onSendSmsConfirmed(Intent intent, DialogInterface dialogInterface, int which) {
        // Same view and send extras as startSmsIntent, but the message has only the phone and amount.
        intent.putExtra(getString(R.string.key_view), false);
        intent.putExtra(getString(R.string.key_send), true);
        intent.putExtra(getString(R.string.key_mensaje_sms),
            getString(R.string.txt_msg_enviar_licencia, AppUtils.formatTwoDecimals(amount), prefs.getString(getString(R.string.key_contacto), getString(R.string.ic_contacto)).split(";")[1])
        );
        // Ejecutar la aplicación para enviar el mensaje
        launcher.launch(intent);
    }

    /**
     * Shows the contact and amount for manual payment; it launches nothing.
     */
    private void showNoBankDialog() {
        // Obtener el contacto SMS definido por el usuario
        String[] aux = prefs.getString(getString(R.string.key_contacto), getString(R.string.ic_contacto)).split(";");
        AppUtils.buildConfirmDialogWithMessage(
            context, R.string.eligiendo_otro_banco,
            getString(R.string.htmlformat_sms_not_supported,
                aux[1], AppUtils.translateText(context, aux[0]), aux[0], AppUtils.formatDecimalFr(amount, 2, true))
        )
        .setPositiveButton(R.string.btn_entendido, null)
        .show();
    }

    /**
     * Warns that a browser will open; only the positive button continues.
     */
    private void onRenewClick(View view) {
        AppUtils.buildConfirmDialog(context, R.string.titulo_atencion, R.string.msg_debera_ejecutar_navegador)
        .setNegativeButton(R.string.btn_cancelar, null)
        .setPositiveButton(R.string.mimi_continuar_botton, (dialog, which) -> onOpenUrlConfirmed(dialog, which))
        .show();
    }

    /**
     * Builds the license URL from the device identifier and the two-decimal amount, with an empty
     * third argument, launches it, then closes this activity.
     */
    private void onOpenUrlConfirmed(DialogInterface dialogInterface, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
            getString(R.string.url_licencias, identifier, AppUtils.formatDecimalFr(amount, 2, true), "")
        ));
        launcher.launch(intent);
        finish();
    }

    /**
     * The message combines the second contact part, the two-decimal amount and the first contact
     * part; key_view false and key_send true ask the bank activity to send rather than show.
     */
    private void startSmsIntent(Intent intent) {
        // Obtener el contacto SMS definido por el usuario
        String[] aux = prefs.getString(getString(R.string.key_contacto), getString(R.string.ic_contacto)).split(";");
        // Inicializar Intent
        intent.putExtra(getString(R.string.key_view), false);
        intent.putExtra(getString(R.string.key_send), true);
        intent.putExtra(getString(R.string.key_mensaje_sms),
            getString(R.string.txt_msg_enviar_licencia_contacto, aux[1], AppUtils.formatTwoDecimals(amount), aux[0])
        );
        // Ejecutar la aplicación para enviar el mensaje
        launcher.launch(intent);
    }
}
