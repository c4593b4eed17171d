/*
 * Drives the payment activity under Robolectric with shared screen helpers (host, open, type,
 * pick, click, confirm, deliver, press). It checks the SMS destination and body, the log entry,
 * the saved frequent payee, and the drawer and header actions. Each test first calls host, whose
 * flag decides whether SMS permission is granted. It then opens the activity with a shortcut code
 * or, in result mode, with semicolon-separated payment data. A payment is sent only after the
 * summary dialog is confirmed. In direct-SMS mode the log is checked after deliver; in
 * messaging-app mode it is checked without a delivery step.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.app;
import static net.pridabex.pagomovilsms.BankFormHost.drawer;
import static net.pridabex.pagomovilsms.BankFormHost.pick;
import static net.pridabex.pagomovilsms.BankScreens.click;
import static net.pridabex.pagomovilsms.BankScreens.lastSms;
import static net.pridabex.pagomovilsms.BankScreens.type;
import static net.pridabex.pagomovilsms.SmsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BancamigaScreenTest {

    /**
     * Fills every field the send button depends on: the owner id and its document type (first
     * choice), a seven-digit payee id, an eleven-digit phone, amount 150 and the first account
     * type. smsGranted is passed to host so that callers can test both with and without
     * permission.
     */
    private BancoBancamigaActivity fillPayment(boolean smsGranted) {
        host(smsGranted);
        BancoBancamigaActivity a = open(BancoBancamigaActivity.class, "");
        type(a, R.id.pg8txtActS, "12345678");
        pick(a, R.id.pg8txtDocS, 0);
        type(a, R.id.pg8txtActD, "9876543");
        type(a, R.id.pg8txtPhoD, "04141234567");
        type(a, R.id.pg8txtAmnT, "150");
        pick(a, R.id.pg8txtPmtT, 0);
        return a;
    }

    @Test
    public void ami1PagoMovilSendsTheSmsAndLogsItOnDelivery() {
        BancoBancamigaActivity a = fillPayment(true);
        // Ticking this box and typing an alias makes the payee be saved. The test later reads that
        // alias back as the first frequent.
        click(a, R.id.pg8chkAct2);
        type(a, R.id.pg8txtSecondPmtD, "Ana");
        assertTrue(a.findViewById(R.id.pgmSubmit).isEnabled());
        click(a, R.id.pgmSubmit);
        confirm();

        // The body is built from bank code 0102, the payee phone, the payee id prefixed with V,
        // the amount 150, the owner id prefixed with V, and CTE for the first account type. The
        // log line below names that account type Cuenta corriente.
        assertSms("2626", "PAGAR 0102 04141234567 V9876543 150 V12345678 CTE");
        deliver();
        // The log formats the same data differently: 150 becomes 150,00, the id becomes V-9876543
        // and the phone becomes 0414-1234567.
        assertEquals("Bancamiga: pago móvil de Bs. 150,00 desde Cuenta corriente a V-9876543, teléfono 0414-1234567, 0102 - Banco de Venezuela. Enviado por SMS.", lastLog());
        assertEquals("Ana", new BeneficiaryStore(app()).getFrecuentesList().get(0).getAlias());
    }

    @Test
    public void withoutSmsPermissionItAsksFirstAndSendsNothing() {
        // Without permission, confirming shows the permission explanation instead of sending, so
        // lastSms stays null.
        BancoBancamigaActivity a = fillPayment(false);
        click(a, R.id.pgmSubmit);
        confirm();
        assertNull(lastSms());
        assertEquals(a.getString(R.string.dialog_sms_perm_desc), message());
    }

    @Test
    public void aShortIdOrPhoneKeepsTheSendButtonOff() {
        BancoBancamigaActivity a = fillPayment(true);
        // A four-digit payee id disables the button. After the id is restored, a seven-digit phone
        // disables it again, so the id length and the phone length are each checked on their own.
        type(a, R.id.pg8txtActD, "1234");
        assertFalse(a.findViewById(R.id.pgmSubmit).isEnabled());
        type(a, R.id.pg8txtActD, "9876543");
        type(a, R.id.pg8txtPhoD, "0414123");
        assertFalse(a.findViewById(R.id.pgmSubmit).isEnabled());
    }

    @Test
    public void bs1AffiliationDetails() {
        host(true);
        BancoBancamigaActivity a = open(BancoBancamigaActivity.class, "");
        drawer(a, R.id.drawer_navigation_view, R.id.nav_detail);
        assertEquals(html(R.string.bancamiga_info), affiliationText(a));
    }

    @Test
    public void bs2InstructionsFromTheShortcutAndTheDrawer() {
        host(true);
        // The "ami-ins" shortcut code starts the instructions screen as soon as the activity
        // opens; the drawer item then starts it again.
        BancoBancamigaActivity a = open(BancoBancamigaActivity.class, "ami-ins");
        assertEquals(InstruccionesActivity.class.getName(), lastStarted(a).getComponent().getClassName());
        drawer(a, R.id.drawer_navigation_view, R.id.nav_instructions);
        assertEquals(InstruccionesActivity.class.getName(), lastStarted(a).getComponent().getClassName());
    }

    @Test
    public void bs3ResetForgetsTheOwnerData() {
        host(true);
        BancoBancamigaActivity a = fillPayment(true);
        click(a, R.id.pgmSubmit); // the summary stores the owner's id as the default
        // The negative button closes the summary without sending. The owner id is already stored
        // by then, which gives the reset a key to remove.
        press(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertEquals("12345678", a.getSharedPreferences("pagomovilsms", 0).getString(a.getString(R.string.pref_ami_cedula_number_key), ""));
        // After the reset is confirmed, the key must be gone from SharedPreferences and the
        // owner-id field on screen must be empty.
        drawer(a, R.id.drawer_navigation_view, R.id.nav_clear_data);
        confirm();
        assertFalse(a.getSharedPreferences("pagomovilsms", 0).contains(a.getString(R.string.pref_ami_cedula_number_key)));
        assertEquals("", ((android.widget.TextView) a.findViewById(R.id.pg8txtActS)).getText().toString());
    }

    @Test
    public void bs4CallTheBank() {
        host(true);
        BancoBancamigaActivity a = open(BancoBancamigaActivity.class, "");
        // Clicks a view in the navigation header; the intent started by that click must use
        // ACTION_DIAL with a tel: URI.
        header(a, R.id.drawer_navigation_view, R.id.action_amibank_call);
        Intent dial = lastStarted(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:05002262642", dial.getDataString());
    }

    @Test
    public void bs5ResultModeSendsThePrefilledPaymentAndReturnsOk() {
        host(true);
        // In the result-mode data the fields come in this order: document type, id, phone, amount,
        // bank code and description, which matches their places in the expected SMS. The phone
        // field arrives disabled so that it cannot be edited.
        BancoBancamigaActivity a = openForResult(BancoBancamigaActivity.class, "V;9876543;04141234567;150;0102;Recarga PDS");
        assertFalse(a.findViewById(R.id.pg8txtPhoD).isEnabled());
        type(a, R.id.pg8txtActS, "12345678");
        pick(a, R.id.pg8txtDocS, 0);
        click(a, R.id.pgmSubmit);
        confirm();
        assertSms("2626", "PAGAR 0102 04141234567 V9876543 150 V12345678 CTE");
        deliver();
        // This second confirm dismisses the dialog shown after delivery; only then must the
        // activity have returned RESULT_OK.
        confirm();
        assertReturnedOk(a);
    }

    @Test
    public void ami1ThroughTheMessagingAppLogsAndKeepsTheFrequentFirst() {
        host(true);
        // Switches sending to the messaging app, so there is no deliver step and the log ends with
        // the messaging-app wording. The payee must still be saved as a frequent.
        messagingAppChannel();
        BancoBancamigaActivity a = open(BancoBancamigaActivity.class, "");
        type(a, R.id.pg8txtActS, "12345678");
        pick(a, R.id.pg8txtDocS, 0);
        type(a, R.id.pg8txtActD, "9876543");
        type(a, R.id.pg8txtPhoD, "04141234567");
        type(a, R.id.pg8txtAmnT, "150");
        pick(a, R.id.pg8txtPmtT, 0);
        click(a, R.id.pg8chkAct2);
        type(a, R.id.pg8txtSecondPmtD, "Ana");
        click(a, R.id.pgmSubmit);
        confirm();
        assertMessagingApp(a, "2626", "PAGAR 0102 04141234567 V9876543 150 V12345678 CTE");
        assertEquals("Bancamiga: pago móvil de Bs. 150,00 desde Cuenta corriente a V-9876543, teléfono 0414-1234567, 0102 - Banco de Venezuela. Enviado desde la aplicación de mensajes.", lastLog());
        assertEquals("Ana", new BeneficiaryStore(app()).getFrecuentesList().get(0).getAlias());
    }

    @Test
    public void bs5ResultModeRefusesDataWithoutAnIdType() {
        host(true);
        // With the first field empty there is no document type, so the activity shows the QR-data
        // error dialog instead of the form.
        openForResult(BancoBancamigaActivity.class, ";9876543;04141234567;150;0102;Recarga PDS");
        assertEquals(html(R.string.dialog_qr_desc), message());
    }
}
