/*
 * Robolectric tests that drive BancoBdvActivity through its forms, shortcut codes, drawer items,
 * toolbar scan and incoming intents, then check the SMS it produced, the log row it wrote and what
 * it left in preferences or the payee database. Each test starts with host(...), then opens the
 * screen with a shortcut code ("" for the default screen), types, clicks and picks, and accepts
 * dialogs with confirm(). With host(true) the text is checked through lastSms(), and
 * report(Activity.RESULT_OK) is called before lastLog() is read. With host(false) the tests expect
 * an ACTION_SENDTO intent instead, and the log row already exists before any report.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.BankScreens.*;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PointF;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** BancoBdvActivity (0102): BDV-1 … BDV-8 and, on this bank, the shared jobs B-S1 … B-S5. */
@RunWith(RobolectricTestRunner.class)
public class BancoBdvTest {

    /**
     * Calls the activity's selection listener directly with the item found in navView's menu
     * rather than tapping the drawer, then idles so the selection's effects settle before the
     * caller looks at the screen.
     */
    private static void drawer(BancoBdvActivity a, int item) {
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.navView)).getMenu().findItem(item));
        idle();
    }

    /**
     * Looks up the index of bank code "0134" in BeneficiaryStore's list rather than using a fixed
     * position, so the pick stays right if the list order changes. With cédula 12345678, phone
     * 04141234567 and amount 150, the tests below expect the body "PAGAR 0134 04141234567
     * V12345678 150,00".
     */
    private static void fillPagoMovil(Activity a) {
        type(a, R.id.nr706, "12345678");
        type(a, R.id.nr802, "04141234567");
        type(a, R.id.nr707, "150");
        click(a, R.id.nr704);
        pick(OptionItem.indexOfCode(new BeneficiaryStore(a).getBancosList(), "0134"));
    }

    @Test
    public void pagoMovilGoesTo2661AndLogsAndSavesThePayeeOnDelivery() {
        host(true);
        BancoBdvActivity a = open(BancoBdvActivity.class, "");
        fillPagoMovil(a);
        // nr301 is clicked before the alias is typed, and the frequent-payee row checked at the
        // end carries that alias "Ana".
        click(a, R.id.nr301);
        type(a, R.id.nr703, "Ana");
        click(a, R.id.nrBtnSubmit);
        // confirm() returns the dialog's text, and the check only needs the phone's first four
        // digits, "0414", to appear in it.
        assertTrue(confirm().contains("04141234567".substring(0, 4)));
        assertEquals("2661", lastSms().getDestinationAddress());
        assertEquals("PAGAR 0134 04141234567 V12345678 150,00", lastSms().getText());
        // The log row and the saved payee are checked only after this delivery report is
        // simulated.
        report(Activity.RESULT_OK);
        assertTrue(lastLog().startsWith("Pago móvil BDV de Bs. 150,00 a 12345678"));
        // The five columns are joined with "|", so one string comparison covers alias,
        // nationality, cédula, phone and bank code.
        try (Cursor c = new BeneficiaryStore(a).getReadableDatabase()
                .rawQuery("SELECT alias, nacionalidad, cedula, telefono, banco FROM frecuentes", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Ana|V|12345678|04141234567|0134",
                    c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
        }
    }

    @Test
    public void pagoMovilFormRefusesAShortPhoneAndAsksForSmsPermissionFirst() {
        host(true);
        // Clearing the last sent-message record makes lastSms() return null unless this test sends
        // something itself.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        BancoBdvActivity a = open(BancoBdvActivity.class, "");
        fillPagoMovil(a);
        // A seven-digit phone keeps submit disabled. Restoring all eleven digits makes the same
        // form submittable again.
        type(a, R.id.nr802, "0414123");
        assertFalse(a.findViewById(R.id.nrBtnSubmit).isEnabled());
        type(a, R.id.nr802, "04141234567");
        click(a, R.id.nrBtnSubmit);
        // The first dialog is the payment confirmation. Because SEND_SMS is denied, a second
        // dialog with the infoBdvSmsPrivacy text follows, and no text goes out.
        confirm();
        assertEquals(a.getString(R.string.infoBdvSmsPrivacy), confirm());
        assertNull(lastSms());
    }

    @Test
    public void accountMovementsFromItsShortcut() {
        host(true);
        // The "bdv-mc" code opens the account-movements form, which sends to 2662, while the
        // card-movements form below sends to 2661.
        BancoBdvActivity a = open(BancoBdvActivity.class, "bdv-mc");
        type(a, R.id.codeInput, "1234");
        click(a, R.id.btnOpt2);
        confirm();
        assertEquals("2662", lastSms().getDestinationAddress());
        assertEquals("MOV 1234", lastSms().getText());
        report(Activity.RESULT_OK);
        assertEquals("Consulta de movimientos de 1234", lastLog());
    }

    @Test
    public void cardMovementsFromItsDrawerItem() {
        host(true);
        BancoBdvActivity a = open(BancoBdvActivity.class, "");
        drawer(a, R.id.item_obtener_mc);
        type(a, R.id.tidNumber, "4321");
        click(a, R.id.btnMsg1);
        confirm();
        assertEquals("2661", lastSms().getDestinationAddress());
        assertEquals("MTDC 4321", lastSms().getText());
        report(Activity.RESULT_OK);
        assertEquals("Consulta de movimientos de la tarjeta terminada en 4321", lastLog());
    }

    @Test
    public void balanceByPhoneFromItsShortcut() {
        host(true);
        // The phone is typed without its leading zero and goes into the body unchanged: "SALDO
        // 4141234567".
        BancoBdvActivity a = open(BancoBdvActivity.class, "bdv-sta");
        type(a, R.id.edt_phone, "4141234567");
        click(a, R.id.bn_2);
        confirm();
        assertEquals("2662", lastSms().getDestinationAddress());
        assertEquals("SALDO 4141234567", lastSms().getText());
        report(Activity.RESULT_OK);
        assertEquals("Consulta de saldo del teléfono 4141234567", lastLog());
    }

    @Test
    public void balanceByAccountFromItsShortcut() {
        host(true);
        BancoBdvActivity a = open(BancoBdvActivity.class, "bdv-stms");
        type(a, R.id.edt_phone, "0102123456");
        click(a, R.id.edt_bank);
        pick(0);
        click(a, R.id.bn_1);
        confirm();
        assertEquals("2661", lastSms().getDestinationAddress());
        // pick(0) takes whichever entry is first in the list, so the test matches any non-blank
        // token between "SALDO" and the account number.
        assertTrue(lastSms().getText().matches("SALDO \\S+ 0102123456"));
        report(Activity.RESULT_OK);
        assertEquals("Consulta de cuenta 0102123456", lastLog());
    }

    @Test
    public void balanceInquiryFromItsShortcutToThePrimaryNumber() {
        host(true);
        open(BancoBdvActivity.class, "bdv-cs");
        // On this shortcut the first dialog is accepted with confirm(). The next one is answered
        // with its negative button, which selects 2661. In the credit-card test, confirm() on that
        // choice selects 2662.
        confirm();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("2661", lastSms().getDestinationAddress());
        assertEquals("SALDO", lastSms().getText());
        report(Activity.RESULT_OK);
        assertEquals("Consulta de saldo Banco de Venezuela", lastLog());
    }

    @Test
    public void creditCardBalanceThroughTheMessagingAppLogsBeforeComposing() {
        // host(false) goes through the messaging app: the activity starts an ACTION_SENDTO intent
        // and writes the log row at once, so lastLog() is read without report().
        host(false);
        BancoBdvActivity a = open(BancoBdvActivity.class, "");
        drawer(a, R.id.item_enviar_stdc);
        confirm();
        confirm(); // the secondary number
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:2662", sms.getDataString());
        assertEquals("SALDO TDC", sms.getStringExtra("sms_body"));
        assertEquals("Consulta de saldo de tarjeta de crédito Banco de Venezuela (aplicación de mensajes)", lastLog());
    }

    @Test
    public void drawerDetailsInstructionsAndContactLinks() {
        host(true);
        BancoBdvActivity a = open(BancoBdvActivity.class, "");
        // The first entry always starts the instructions screen, and that intent is taken off the
        // queue so the next one read is the details intent.
        shadowOf(a).getNextStartedActivity(); // the instructions of the first entry
        drawer(a, R.id.item_details);
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(DetallesAfiliacionActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("bdv", details.getStringExtra("banco_afiliacion"));
        drawer(a, R.id.item_ins);
        Intent ins = shadowOf(a).getNextStartedActivity();
        assertEquals(InstruccionesActivity.class.getName(), ins.getComponent().getClassName());
        assertEquals(R.string.preViewInstruccionesAlInicio, ins.getIntExtra("instrucciones_pref", 0));

        NavigationView nav = a.findViewById(R.id.navView);
        // The header's three buttons start a dial intent with the bank's number, a view of the
        // bank's site and the service-desk form link from resources.
        nav.getHeaderView(0).findViewById(R.id.ibtTelefono).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:05002120102", dial.getDataString());
        nav.getHeaderView(0).findViewById(R.id.ibtDesarrolladora).performClick();
        assertEquals("https://www.bancodevenezuela.com", shadowOf(a).getNextStartedActivity().getDataString());
        nav.getHeaderView(0).findViewById(R.id.ibtMail).performClick();
        assertEquals(a.getString(R.string.linkServiceDeskForm), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void instructionsOpenOnFirstEntryUntilDontShowAgain() {
        host(true);
        // On a first entry, opening the screen starts InstruccionesActivity. That activity is then
        // built from the very intent it was started with, so it reads the same extras.
        Intent instructions = shadowOf(open(BancoBdvActivity.class, "")).getNextStartedActivity();
        assertEquals(InstruccionesActivity.class.getName(), instructions.getComponent().getClassName());
        ActivityController<InstruccionesActivity> shown = Robolectric.buildActivity(InstruccionesActivity.class, instructions).setup();
        ((CheckBox) shown.get().findViewById(R.id.checkBoxDontShow)).setChecked(true);
        // The flag is read only after the full pause, stop and destroy sequence has run, so the
        // ticked box is stored as bdv_mostrar_instrucciones = false by then.
        shown.pause().stop().destroy();
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("pagomovilsms", 0).getBoolean("bdv_mostrar_instrucciones", true));
        // With the flag false, a second open starts nothing.
        assertNull(shadowOf(open(BancoBdvActivity.class, "")).getNextStartedActivity());
    }

    @Test
    public void resetClearsEveryFieldTheFormsSavedAndShowsTheInstructionsAgain() {
        host(true);
        BancoBdvActivity a = open(BancoBdvActivity.class, "");
        shadowOf(a).getNextStartedActivity(); // the instructions of the first entry
        // Each of the four forms is filled and submitted so every one of them leaves saved fields
        // behind.
        drawer(a, R.id.item_obtener_md);
        type(a, R.id.codeInput, "1234");
        click(a, R.id.btnOpt2);
        drawer(a, R.id.item_obtener_mc);
        type(a, R.id.tidNumber, "4321");
        click(a, R.id.btnMsg1);
        drawer(a, R.id.item_actualizar_sas);
        type(a, R.id.edt_phone, "4141234567");
        click(a, R.id.bn_2);
        drawer(a, R.id.item_actualizar_sms);
        type(a, R.id.edt_phone, "0102123456");
        click(a, R.id.edt_bank);
        pick(0);
        click(a, R.id.bn_1); // each form saves its fields as its confirm dialog opens
        // Forcing the instructions flag off makes the reset prove it clears that key too.
        // Afterward no preference key starting with "bdv_" may remain, and the instructions open
        // again.
        a.getSharedPreferences("pagomovilsms", 0).edit().putBoolean("bdv_mostrar_instrucciones", false).commit();
        drawer(a, R.id.item_reset);
        confirm();
        assertEquals("[]", a.getSharedPreferences("pagomovilsms", 0).getAll().keySet().stream()
                .filter(key -> key.startsWith("bdv_")).collect(Collectors.toList()).toString());
        assertEquals(InstruccionesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pendingPaymentOpensPrefilledAndReturnsOkWithItsFlag() {
        host(true);
        // The "datos_pago" fields, split by ";", are nationality, cédula, phone, amount, bank code
        // and payee name. The amount "25.5" uses a dot and reaches the SMS as "25,50".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BancoBdvActivity.class)
                .putExtra("licenciado", false).putExtra("pago_pendiente", true)
                .putExtra("datos_pago", "V;12345678;04141234567;25.5;0134;Tienda");
        BancoBdvActivity a = AppScreens.open(BancoBdvActivity.class, intent);
        click(a, R.id.nrBtnSubmit);
        confirm();
        assertEquals("PAGAR 0134 04141234567 V12345678 25,50", lastSms().getText());
        report(Activity.RESULT_OK);
        confirm(); // "operation sent" → close
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result carries pago_pendiente back, so the caller can tell this result belongs to a
        // pending payment.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("pago_pendiente", false));
    }

    @Test
    public void aShortcutCodeItDoesNotKnowOpensThePagoMovilForm() {
        host(true);
        // "bdv-pm" is not a code the screen handles, so it falls back to the pago móvil form, and
        // a full fill enables submit.
        BancoBdvActivity a = open(BancoBdvActivity.class, "bdv-pm");
        fillPagoMovil(a);
        assertTrue(a.findViewById(R.id.nrBtnSubmit).isEnabled());
    }

    /** Toolbar → Scan: the reader's text goes back to the pago móvil form as the reader returns it. */
    private static void scan(BancoBdvActivity a, String qrText) {
        // The reader is started for a result. Its intent is used to build the reader, the QR text
        // is fed in base64-encoded, and the reader's result code and intent are handed back to the
        // bank screen.
        shadowOf(a).clickMenuItem(R.id.action_scan_qr);
        idle();
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LectorQrActivity.class.getName(), started.getComponent().getClassName());
        LectorQrActivity reader = Robolectric.buildActivity(LectorQrActivity.class, started).setup().get();
        reader.onQRCodeRead(QrScreens.base64(qrText), new PointF[0]);
        shadowOf(a).receiveResult(started, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        idle();
    }

    @Test
    public void aScannedPaymentQrFillsThePagoMovilFormAndOneWithTooFewFieldsIsRefused() {
        host(true);
        // Both the camera permission and the camera feature are set, so the scan menu item starts
        // the reader instead of stopping earlier.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        BancoBdvActivity a = open(BancoBdvActivity.class, "");
        // A payload with only two comma-separated fields after the prefix is refused with
        // msgDialogFrecuenteIncompleto, and the dialog is dismissed before the next scan.
        scan(a, "PMSMS-QR:V,12345678");
        assertEquals(a.getString(R.string.msgDialogFrecuenteIncompleto), MainHost.message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A six-field payload fills the form. Its amount 150 is sent as "150,00".
        scan(a, "PMSMS-QR:V,12345678,04141234567,0134,Ana,150");
        assertEquals("12345678", ((TextView) a.findViewById(R.id.nr706)).getText().toString());
        assertEquals("04141234567", ((TextView) a.findViewById(R.id.nr802)).getText().toString());
        click(a, R.id.nrBtnSubmit);
        confirm();
        assertEquals("PAGAR 0134 04141234567 V12345678 150,00", lastSms().getText());
    }

    @Test
    public void pendingPaymentWithNoPayeeNameStillOpensPrefilled() {
        host(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BancoBdvActivity.class)
                .putExtra("licenciado", false).putExtra("pago_pendiente", true)
                .putExtra("datos_pago", "V;12345678;04141234567;25.5;0134;");
        BancoBdvActivity a = AppScreens.open(BancoBdvActivity.class, intent);
        click(a, R.id.nrBtnSubmit);
        confirm();
        assertEquals("PAGAR 0134 04141234567 V12345678 25,50", lastSms().getText());
    }
}
