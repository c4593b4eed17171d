/*
 * Tests paying services from a logged-in PDS session's balance and sending SMS from the service
 * screens' pencil dialogs. Each test gets a fresh PdsHost with a registered, funded and logged-in
 * account, and an open PdsActivity on its services grid. tap opens a service's form from the grid,
 * pay drives a full payment through its confirm and answer dialogs, and pencil drives one SMS
 * dialog. After each form, the helpers press back so the next tap finds the grid again. The
 * confirm and answer fields carry the dialog texts of the last pay to the test that called it.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.MainHost.message;
import static net.pridabex.pagomovilsms.PdsHost.click;
import static net.pridabex.pagomovilsms.PdsHost.dialog;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Paying services from the session's balance (P-3) and the SMS behind the service screens' pencil buttons. */
@RunWith(RobolectricTestRunner.class)
public class PdsPaymentsTest {
    private PdsHost host;
    private PdsActivity pds;
    /**
     * Set by pay from its two dialogs (confirmation, then result), so a test can check the texts
     * of the payment it just made.
     */
    private String confirm, answer;

    @Before
    public void setUp() throws Exception {
        host = new PdsHost();
        host.register("12345678", "secreta1");
        // This credit is the whole starting balance that every later balance assertion counts down
        // from.
        host.server.credit("12345678", 1000);
        pds = host.pds(host.login("12345678", "secreta1"));
    }

    @After
    public void tearDown() {
        // Clears the proxy properties and stops the server, so no test sees another's server or
        // balances.
        host.close();
    }

    /**
     * Clicks every grid item whose recipient equals the code, then returns the view of the
     * fragment now shown in the content area.
     */
    private View tap(String code) {
        GridView grid = pds.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((SmsRecord2) grid.getAdapter().getItem(i)).getRecipient().equals(code)) grid.performItemClick(null, i, i);
        idle();
        return pds.getSupportFragmentManager().findFragmentById(R.id.content_fragment).getView();
    }

    /** Fills the form's fields (id, text, ...), pays with its button and checks what the stand-in received and the title. */
    private Map<String, String> pay(String code, int button, Object... fields) {
        View form = tap(code);
        for (int i = 0; i < fields.length; i += 2) ((TextView) form.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        assertTrue(code, form.findViewById(button).isEnabled());
        // Counts earlier recargar requests, so the wait below ends on this payment's request and
        // not on an older one.
        int paid = host.server.received("recargar").size();
        form.findViewById(button).performClick();
        // The first dialog is the confirmation, and its positive button sends the payment.
        confirm = text(dialog());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        host.awaitRequest("recargar", paid + 1);
        Map<String, String> sent = host.server.last("recargar");
        assertEquals(code, sent.get("servicio"));
        assertEquals(code, "12345678", sent.get("cedula"));
        // German grouping gives the app's number format; for example, a balance of 251.4 becomes
        // "251,40" and 1234.5 becomes "1.234,50".
        String balance = String.format(Locale.GERMANY, "%,.2f", host.server.balance("12345678"));
        assertEquals(code, "Saldo disponible: Bs. " + balance, ((TextView) pds.findViewById(R.id.tvTitle)).getText().toString());
        // The second dialog shows the result, read after the server has answered.
        answer = text(dialog());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Back closes the form and returns to the grid, which the next tap needs.
        pds.onBackPressed();
        idle();
        return sent;
    }

    /** A dialog's title and message. */
    private static String text(androidx.appcompat.app.AlertDialog dialog) {
        // Joins title and message as "Title: message", the form the tests' expected strings use.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + ": " + message(dialog);
    }

    @Test
    public void eachServicePaysFromTheSessionBalanceAndTheTitleShowsWhatIsLeft() {
        pay("movistarFijoPospago", R.id.btn_saldo_send, R.id.ivCelular, "2125551234", R.id.ivSaldo, "100");
        pay("patria", R.id.btn_recharge1, R.id.fld_account, "12345678", R.id.fld_confirm, "04141234567", R.id.fld_amount, "20");
        // Only the ending is compared, so the check holds whatever title the confirmation has.
        assertTrue(confirm, confirm.endsWith("¿Pagar Patria (banco y cédula 0102-12345678, teléfono 0414-1234567) por Bs. 20,00?"));
        assertEquals("Resultado: Pago de Patria por Bs. 20,00 a la cédula 12345678 (teléfono 04141234567) procesado.", answer);
        pay("aguasdeyaracuy", R.id.rechargeButton, R.id.phoneInput, "1234567", R.id.mountInput, "100");
        pay("aguasdemonagas", R.id.buttonSubmit, R.id.phone_edit, "1234567", R.id.amount_edit, "100");
        assertTrue(confirm, confirm.startsWith("Confirmar: ¿Pagar Aguas de Monagas"));
        assertEquals("Pago realizado: Pago de Aguas de Monagas por Bs. 100,00 al número 1234567 procesado.", answer);
        pay("hidrofalcon", R.id.sendRecharge, R.id.phone_number, "1234567", R.id.amount_number, "100");
        assertTrue(confirm, confirm.startsWith("Confirmar: ¿Pagar Hidrofalcón"));
        pay("hidrosuroeste", R.id.btnSubmitPayment, R.id.tidPhone, "1234570", R.id.tidAmount, "100");
        assertEquals("Confirmar: ¿Pagar Hidrosuroeste, contrato 123-4570, por Bs. 100,00?", confirm);
        pay("movistarPospago", R.id.submitButton, R.id.phoneInput, "4141234567", R.id.amountInput, "100");
        Map<String, String> sent = pay("digitelPospago", R.id.pagoButton, R.id.pagoPhone, "04121234567", R.id.pagoAmount, "100");
        assertEquals("04121234567", sent.get("numero"));
        assertEquals("104.0", sent.get("monto"));
        // Seven payments of 100 each cost 104 (as the sent monto shows), and the Patria payment of
        // 20 costs 20.6, so 1000 - 728 - 20.6 leaves 251.4.
        assertEquals(1000 - 7 * 104 - 20.6, host.server.balance("12345678"), 0.001);
    }

    @Test
    public void aHidropaezPaymentLeavesTheBalanceForTheNextOnes() {
        pay("hidropaez", R.id.submitButton, R.id.phoneInput, "1234567", R.id.amountInput, "100");
        Map<String, String> sent = pay("hidroamazonas", R.id.rechargeButton, R.id.rechargePhoneInput, "1234567", R.id.amountInput, "100");
        assertEquals(pds.getPackageName(), sent.get("paquete"));
        sent = pay("hidrocaribe", R.id.submitButton, R.id.editTextPhone, "1234567", R.id.editTextAmount, "100");
        assertEquals(AppUtils.getAppIdentifier(), sent.get("app_id"));
        // Three payments of 104 leave 1000 - 312 = 688 for each next payment.
        assertEquals(1000 - 3 * 104, host.server.balance("12345678"), 0.001);
    }

    /** An amount above the service's maximum leaves the pay button off; the maximum itself still pays. */
    @Test
    public void freeAmountFormsTakeNoAmountAboveTheServiceMaximum() throws Exception {
        // This raises the balance to 10000, so only the service maximum, not the balance, can turn
        // the button off at 5001.
        host.server.credit("12345678", 9000);
        pds = host.pds(host.login("12345678", "secreta1"));
        View form = tap("hidrosuroeste");
        ((TextView) form.findViewById(R.id.tidPhone)).setText("1234570");
        ((TextView) form.findViewById(R.id.tidAmount)).setText("5001");
        // At 5001 the button is off; at 5000, the maximum itself, it is on again.
        assertFalse(form.findViewById(R.id.btnSubmitPayment).isEnabled());
        ((TextView) form.findViewById(R.id.tidAmount)).setText("5000");
        assertTrue(form.findViewById(R.id.btnSubmitPayment).isEnabled());
        pds.onBackPressed();
        idle();
        form = tap("cantvSatelital");
        ((TextView) form.findViewById(R.id.phone_field)).setText("07123456789");
        ((TextView) form.findViewById(R.id.amount_field)).setText("5001");
        assertFalse(form.findViewById(R.id.input_ready).isEnabled());
        ((TextView) form.findViewById(R.id.amount_field)).setText("5000");
        assertTrue(form.findViewById(R.id.input_ready).isEnabled());
    }

    /** After a payment the form checks the next amount against the balance the payment left. */
    @Test
    public void aSecondPaymentIsCheckedAgainstTheBalanceTheFirstLeft() throws Exception {
        // This leaves 150, enough for one payment of 103 but not for two.
        host.server.credit("12345678", -850);
        pds = host.pds(host.login("12345678", "secreta1"));
        View form = tap("digitelFijo");
        for (int i = 0; i < 2; i++) {
            ((TextView) form.findViewById(R.id.inputPhone)).setText("02121234567");
            form.findViewById(R.id.textAmount).performClick();
            android.widget.ListView amounts = dialog().getListView();
            amounts.performItemClick(null, amounts.getCount() - 1, amounts.getCount() - 1); // 100,00 + 3 %
            idle();
            // In the second pass the same 103 is chosen against the remaining 47, and nothing is
            // paid.
            if (i == 1) break;
            assertTrue(form.findViewById(R.id.submitButton).isEnabled());
            form.findViewById(R.id.submitButton).performClick();
            click(dialog(), DialogInterface.BUTTON_POSITIVE);
            host.awaitRequest("recargar", 1);
            // The first payment takes 103 of the 150, leaving 47.
            assertEquals(150 - 103, host.server.balance("12345678"), 0.001);
            click(dialog(), DialogInterface.BUTTON_POSITIVE);
        }
        // The button stays off because 103 exceeds the 47 left.
        assertFalse(form.findViewById(R.id.submitButton).isEnabled());
    }

    /** Leaving a form while its payment is on the way: the payment stands and its late answer reaches no form. */
    @Test
    public void leavingAFormWhileItsPaymentIsPendingDropsTheAnswer() {
        View form = tap("hidrosuroeste");
        ((TextView) form.findViewById(R.id.tidPhone)).setText("1234570");
        ((TextView) form.findViewById(R.id.tidAmount)).setText("100");
        form.findViewById(R.id.btnSubmitPayment).performClick();
        // The server's lock is held while the payment is confirmed and the form is closed, so its
        // answer cannot arrive before the form is gone.
        synchronized (host.server) { // the stand-in answers once the form is gone
            click(dialog(), DialogInterface.BUTTON_POSITIVE);
            pds.onBackPressed();
            idle();
        }
        host.awaitRequest("recargar", 1);
        // The payment was still charged: 1000 - 104 leaves 896.
        assertEquals(1000 - 104, host.server.balance("12345678"), 0.001);
    }

    /** Opens a pencil's dialog, types into its fields and confirms both it and the confirm after it; returns the SMS text. */
    private String pencil(String code, boolean direct, int pencil, Object... fields) {
        View form = tap(code);
        form.findViewById(pencil).performClick();
        androidx.appcompat.app.AlertDialog entry = dialog();
        for (int i = 0; i < fields.length; i += 2) ((TextView) entry.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        click(entry, DialogInterface.BUTTON_POSITIVE);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        String text;
        // Direct mode sends through SmsManager, so the text is read from its last sent message;
        // the other mode starts an ACTION_SENDTO activity carrying the text as sms_body.
        if (direct) {
            text = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        } else {
            Intent sms = shadowOf(pds).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_SENDTO, sms.getAction());
            text = sms.getStringExtra("sms_body");
        }
        pds.onBackPressed();
        idle();
        return text;
    }

    @Test
    public void eachPencilSendsOneTextByEitherChannel() {
        shadowOf(host.app).grantPermissions(Manifest.permission.SEND_SMS);
        // The first mode is the one PdsHost sets up; "sms_directo" switches to sending directly,
        // which is why SEND_SMS is granted above.
        for (String mode : new String[]{host.s(2131887569), "sms_directo"}) {
            host.user().edit().putString(host.s(2131887582), mode).apply();
            // Only the mode PdsHost set up sends through an Intent; any other mode is expected to
            // send directly.
            boolean direct = !mode.equals(host.s(2131887569));
            assertEquals(mode, "PDS CONSULTA 12345678", pencil("inter", direct, R.id.pn_ico, R.id.dialogPhoneInputEditText, "12345678"));
            assertEquals(mode, "PDS RECARGA 2125551234", pencil("inter", direct, R.id.am_ico, R.id.dialogAmountInputEditText, "2125551234"));
            assertEquals(mode, "PDS ANULAR 12345678", pencil("interPospago", direct, R.id.phoneEditButton, R.id.phoneField, "12345678"));
            assertEquals(mode, "PDS 2125551234", pencil("interPospago", direct, R.id.codeEditButton, R.id.codeField, "2125551234"));
            assertEquals(mode, "PDS 12345678", pencil("netuno", direct, R.id.phone_button, R.id.dialog_phone_field, "12345678"));
            assertEquals(mode, "PDS 123456789012", pencil("simpleTv", direct, R.id.box_mobile, R.id.dialog_input, "123456789012"));
            assertEquals(mode, "PDS 12345678 21234567", pencil("movistarTv", direct, R.id.iv_save, R.id.sbe3_1, "12345678", R.id.sbe3_2, "21234567"));
        }
    }
}
