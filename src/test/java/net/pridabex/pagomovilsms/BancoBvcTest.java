/*
 * Robolectric tests that send each BancoBvcActivity form from its shortcut code and check the
 * destination, body and log row, using BankScreens' helpers. Sends land on 2828 or 2829 depending
 * on the button pressed. sent(...) bundles the usual sequence: check the address and body,
 * report(Activity.RESULT_OK), then compare the log. Some forms are reached through raw numeric
 * view ids, used here exactly as they stand.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.BankScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BancoBvcActivity (0104): BVC-1 … BVC-8; each form's first button sends to 2828, the second to 2829. */
@RunWith(RobolectricTestRunner.class)
public class BancoBvcTest {

    /**
     * The log is compared only after the delivery report, because that is when the tests expect
     * the row to exist.
     */
    private static void sent(String to, String body, String log) {
        assertEquals(to, lastSms().getDestinationAddress());
        assertEquals(body, lastSms().getText());
        report(Activity.RESULT_OK);
        assertEquals(log, lastLog());
    }

    @Test
    public void pagoMovil() {
        host(true);
        BancoBvcActivity a = open(BancoBvcActivity.class, "");
        type(a, R.id.aliasInput_1, "clave");
        click(a, R.id.nombreInput_1);
        // pick(0) on the nombreInput_1 picker comes before the cédula is typed. The body later
        // carries "V12345678".
        pick(0);
        type(a, R.id.account_number_2, "12345678");
        type(a, R.id.telefonoInput_1, "04141234567");
        type(a, R.id.montoInput_2, "150");
        click(a, R.id.bankTypeInput_1);
        pick(OptionItem.indexOfCode(new BeneficiaryStore(a).getBancosList(), "0134"));
        click(a, R.id.btnComprarMonedero_2);
        confirm();
        assertEquals("2828", lastSms().getDestinationAddress());
        // This body keeps the typed amount "150" without decimals, while the log shows "150,00".
        assertEquals("PAGO 0134 04141234567 V12345678 150", lastSms().getText());
        report(Activity.RESULT_OK);
        assertTrue(lastLog().startsWith("Pago móvil BVC de Bs. 150,00"));
    }

    @Test
    public void balanceByIdAndPhone() {
        host(true);
        BancoBvcActivity a = open(BancoBvcActivity.class, "bvc-cs");
        type(a, R.id.last_id_saved, "12345678");
        type(a, R.id.last_phone_saved, "04141234567");
        click(a, R.id.button_no_phone);
        confirm();
        sent("2828", "SALDO 12345678 04141234567", "Consulta de saldo BVC del teléfono 04141234567");
    }

    @Test
    public void twoSendsFromOneOpenScreenLogTwoRows() {
        host(true);
        BancoBvcActivity a = open(BancoBvcActivity.class, "bvc-cs");
        // Each round accepts the success dialog, which brings the form back, so the second send
        // runs on the same open screen. Counting "registros" afterward expects one row per send.
        for (String phone : new String[]{"04141234567", "04241234567"}) {
            type(a, R.id.last_id_saved, "12345678");
            type(a, R.id.last_phone_saved, phone);
            click(a, R.id.button_no_phone);
            confirm();
            report(Activity.RESULT_OK);
            confirm(); // the success dialog; the form is shown again
        }
        assertEquals(2, count("registros"));
    }

    @Test
    public void balanceFormRefusesAMalformedPhone() {
        host(true);
        BancoBvcActivity a = open(BancoBvcActivity.class, "bvc-cs");
        type(a, R.id.last_id_saved, "12345678");
        // A ten-digit number starting "031" is enough to keep the button disabled.
        type(a, R.id.last_phone_saved, "0314123456");
        assertFalse(a.findViewById(R.id.button_no_phone).isEnabled());
    }

    @Test
    public void movements() {
        host(true);
        BancoBvcActivity a = open(BancoBvcActivity.class, "bvc-mc");
        type(a, R.id.identifier, "12345678");
        // The field named "amount" holds a second identifier, and that value appears as the body's
        // last token and in the log.
        type(a, R.id.amount, "87654321");
        click(a, R.id.Pay_Button);
        confirm();
        assertEquals("2828", lastSms().getDestinationAddress());
        assertEquals("MOV 12345678 87654321", lastSms().getText());
        report(Activity.RESULT_OK);
        assertTrue(lastLog().contains("87654321"));
    }

    @Test
    public void creditCardBalance() {
        host(true);
        BancoBvcActivity a = open(BancoBvcActivity.class, "bvc-stdc");
        type(a, R.id.firstField, "04141234567");
        type(a, R.id.cardField, "4111111111111111");
        click(a, R.id.btn1);
        confirm();
        sent("2829", "SALDO TDC 04141234567 4111111111111111", "Consulta de saldo de tarjeta BVC 4111111111111111");
    }

    @Test
    public void creditCardMovements() {
        host(true);
        BancoBvcActivity a = open(BancoBvcActivity.class, "bvc-mtdc");
        type(a, R.id.phoneEdit, "04141234567");
        type(a, R.id.idEdit, "4111111111111111");
        click(a, R.id.doneButton);
        confirm();
        assertEquals("2828", lastSms().getDestinationAddress());
        assertEquals("MTDC 04141234567 4111111111111111", lastSms().getText());
        report(Activity.RESULT_OK);
        assertTrue(lastLog().contains("4111111111111111"));
    }

    @Test
    public void creditCardPayment() {
        host(true);
        BancoBvcActivity a = open(BancoBvcActivity.class, "bvc-ptdc");
        // The four raw-id fields give the body's order: cédula, card, twenty-digit account,
        // amount.
        type(a, 2131296934, "12345678");
        type(a, 2131296945, "87654321");
        type(a, 2131296929, "01340000000000000001");
        type(a, 2131296964, "300");
        click(a, 2131296347);
        confirm();
        assertEquals("2828", lastSms().getDestinationAddress());
        assertEquals("PTDC 12345678 87654321 01340000000000000001 300", lastSms().getText());
        report(Activity.RESULT_OK);
        assertTrue(lastLog().startsWith("Pago de tarjeta 87654321"));
    }

    @Test
    public void financialServicesRequestThroughTheMessagingAppLogsBeforeComposing() {
        // Through the messaging app, the log row is checked right after the intent is taken, with
        // no report() call.
        host(false);
        BancoBvcActivity a = open(BancoBvcActivity.class, "bvc-sf");
        // The same raw id as the card-payment form's first field takes the cédula here, and only
        // it is needed before this form's button.
        type(a, 2131296934, "12345678");
        click(a, 2131296346);
        confirm();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:2829", sms.getDataString());
        assertEquals("SF 12345678", sms.getStringExtra("sms_body"));
        assertTrue(lastLog().startsWith("Solicitud de servicios financieros"));
    }

    @Test
    public void transfer() {
        host(true);
        BancoBvcActivity a = open(BancoBvcActivity.class, "bvc-tra");
        type(a, R.id.firstField, "04141234567");
        type(a, R.id.secondField, "12345678");
        type(a, R.id.binField, "Ana");
        type(a, R.id.amountField, "75");
        click(a, R.id.btn2);
        confirm();
        assertEquals("2828", lastSms().getDestinationAddress());
        assertEquals("TRA 04141234567 12345678 Ana 75", lastSms().getText());
        report(Activity.RESULT_OK);
        assertTrue(lastLog().startsWith("Transferencia BVC a 12345678"));
    }

    @Test
    public void instructionsAndAffiliationOpenInTheBankTheme() {
        // No host(...) call is made. The first open still starts the instructions, and the
        // instructions screen built from that intent shows its own title in the action bar.
        BancoBvcActivity a = open(BancoBvcActivity.class, "");
        InstruccionesActivity shown = org.robolectric.Robolectric.buildActivity(InstruccionesActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(a.getString(R.string.title_activity_instrucciones), shown.getSupportActionBar().getTitle());
        a.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) a.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.crearafiliacion));
        // The affiliation intent carries the theme in its "tema" extra, so the started screen can
        // use BvcTheme.
        assertEquals(R.style.BvcTheme, shadowOf(a).getNextStartedActivity().getIntExtra("tema", 0));
    }
}
