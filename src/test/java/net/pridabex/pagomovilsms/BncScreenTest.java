/*
 * Runs the BNC screen's operations as a user would, each ending in an SMS to 2620. assertSms
 * checks the text before delivery, and the log row is checked after it. Most operations go through
 * send, which requires an enabled button, taps it and confirms. Others open a confirmation
 * straight from the drawer or a shortcut, handled by dialogJob. aFailedSmsLetsTheNextDialogOpen
 * shows that a failure report, like an accepted delivery, still lets the next dialog appear.
 * Remaining tests cover the messaging-app channel, missing permission, input rules, saved account
 * labels and other drawer items.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.app;
import static net.pridabex.pagomovilsms.BankFormHost.drawer;
import static net.pridabex.pagomovilsms.BankFormHost.pick;
import static net.pridabex.pagomovilsms.BankScreens.click;
import static net.pridabex.pagomovilsms.BankScreens.dialog;
import static net.pridabex.pagomovilsms.BankScreens.lastSms;
import static net.pridabex.pagomovilsms.BankScreens.report;
import static net.pridabex.pagomovilsms.BankScreens.type;
import static net.pridabex.pagomovilsms.SmsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BncScreenTest {

    @Before
    public void setUp() {
        host(true);
    }

    /**
     * Asserting enabled first separates input-rule failures from sending failures; confirm accepts
     * the summary the tap opens.
     */
    private static void send(BancoBncActivity a, int button) {
        assertTrue(a.findViewById(button).isEnabled());
        click(a, button);
        confirm();
    }

    /** The network delivers; the user accepts the "sent" dialog, which frees the screen's dialogs. */
    private static void deliverAndAccept() {
        deliver();
        confirm();
    }

    @Test
    public void bnc1PagoMovilSendsTheSmsLogsItAndKeepsTheAlias() {
        BancoBncActivity a = open(BancoBncActivity.class, "");
        type(a, R.id.input_bank_recipient, "Juan");
        type(a, R.id.input_bank_amount, "150");
        send(a, R.id.button_save_payment);

        // The 1 is the default account, shown as Cuenta 1 in bs3, followed by the recipient and
        // the whole amount.
        assertSms("2620", "PAGAR 1 Juan 150");
        deliverAndAccept();
        assertEquals("BNC: pago de Bs. 150,00 a Juan enviado por SMS.", lastLog());
        // The recipient is kept as the first entry of the store's BNC alias list.
        assertEquals("Juan", new BeneficiaryStore(app()).getAliasBncList().get(0).getText());
    }

    @Test
    public void bnc1CancelsTheLastPayment() {
        BancoBncActivity a = open(BancoBncActivity.class, "");
        // Cancelling needs no input; confirming sends the fixed text ANULAR.
        click(a, R.id.button_delete_payment);
        confirm();
        assertSms("2620", "ANULAR");
        deliverAndAccept();
        assertEquals("BNC: anulación del último pago enviada por SMS.", lastLog());
    }

    @Test
    public void bnc2MovementsFromTheShortcut() {
        BancoBncActivity a = open(BancoBncActivity.class, "bnc-mc");
        // The bnc-mc shortcut lands on the movements form, which sends MOV with the default
        // account and needs no typing.
        send(a, R.id.sms_save_button);
        assertSms("2620", "MOV 1");
        deliverAndAccept();
        assertEquals("BNC: consulta de movimientos de la cuenta 1 enviada por SMS.", lastLog());
    }

    @Test
    public void bnc3TransferBetweenOwnAccountsFromTheDrawer() {
        BancoBncActivity a = open(BancoBncActivity.class, "");
        drawer(a, R.id.nav_view, R.id.m2);
        type(a, R.id.PM_Amount_Field, "150");
        pick(a, R.id.PM_FirstOption_Field, 0);
        pick(a, R.id.PM_SecondOption_Field, 0); // the first account is no longer offered
        send(a, R.id.PM_Submit);

        // Accounts 1 and 2 come from the two picks. The amount stays 150 in the SMS but reads
        // 150,00 in the log.
        assertSms("2620", "TRASPASO 1 2 150");
        deliverAndAccept();
        assertEquals("BNC: traspaso de Cuenta 1 a Cuenta 2 por Bs. 150,00 enviado por SMS.", lastLog());
    }

    @Test
    public void bnc4LabelsMyAccountsAndRequestsTheStatement() {
        BancoBncActivity a = open(BancoBncActivity.class, "bnc-ec");
        pick(a, R.id.bank_name_1, 1);
        type(a, R.id.bank_digits_1, "1234");
        click(a, R.id.button_apply);
        // Applying stores the label under bnc_cuenta_1 at once: row 1 of the name list gives AHO,
        // then an asterisk and the four typed digits.
        assertEquals("Cuenta 1: AHO *1234", app().getSharedPreferences("pagomovilsms", 0).getString("bnc_cuenta_1", ""));

        click(a, R.id.button_accept);
        confirm();
        assertSms("2620", "EC");
        deliverAndAccept();
        assertEquals("BNC: solicitud de estado de cuenta enviada por SMS.", lastLog());
    }

    /**
     * Used for drawer items that go straight to a confirmation with a fixed body: one confirm
     * sends, then the body and the log are checked.
     */
    private void dialogJob(int drawerItem, String body, String log) {
        BancoBncActivity a = open(BancoBncActivity.class, "");
        drawer(a, R.id.nav_view, drawerItem);
        confirm();
        assertSms("2620", body);
        deliverAndAccept();
        assertEquals(log, lastLog());
    }

    @Test
    public void bnc5Request() {
        dialogJob(R.id.account, "SOLICITUD", "BNC: solicitud enviada por SMS.");
    }

    @Test
    public void bnc6Card() {
        dialogJob(R.id.card, "TARJETA", "BNC: consulta de tarjeta enviada por SMS.");
    }

    @Test
    public void bnc7StatusFromTheShortcut() {
        // The bnc-stdc shortcut opens its confirmation at once, so the returned screen is not
        // needed.
        open(BancoBncActivity.class, "bnc-stdc");
        confirm();
        assertSms("2620", "ESTADO");
        deliverAndAccept();
        assertEquals("BNC: consulta de estado de tarjeta enviada por SMS.", lastLog());
    }

    @Test
    public void withoutSmsPermissionItAsksFirst() {
        // host(false) replaces the setUp state. The test then expects no SMS and the permission
        // prompt as the latest message.
        host(false);
        BancoBncActivity a = open(BancoBncActivity.class, "bnc-mc");
        send(a, R.id.sms_save_button);
        assertNull(lastSms());
        assertEquals(a.getString(R.string.prompt_message_permission_sms), message());
    }

    @Test
    public void aPaymentNeedsARecipientAndAWholeAmount() {
        BancoBncActivity a = open(BancoBncActivity.class, "");
        type(a, R.id.input_bank_amount, "150");
        // An amount alone is refused while the recipient is empty.
        assertFalse(a.findViewById(R.id.button_save_payment).isEnabled());
        type(a, R.id.input_bank_recipient, "Juan");
        type(a, R.id.input_bank_amount, "15,5");
        // 15,5 has decimals, so the form refuses it; only whole amounts such as 150 pass.
        assertFalse(a.findViewById(R.id.button_save_payment).isEnabled());
    }

    @Test
    public void bs1AffiliationDetails() {
        BancoBncActivity a = open(BancoBncActivity.class, "");
        drawer(a, R.id.nav_view, R.id.manage_affiliation);
        assertEquals(html(R.string.bnc_info), affiliationText(a));
    }

    @Test
    public void bs2InstructionsFromTheShortcutAndTheDrawer() {
        BancoBncActivity a = open(BancoBncActivity.class, "bnc-ins");
        assertEquals(InstruccionesActivity.class.getName(), lastStarted(a).getComponent().getClassName());
        drawer(a, R.id.nav_view, R.id.instructions);
        assertEquals(InstruccionesActivity.class.getName(), lastStarted(a).getComponent().getClassName());
    }

    @Test
    public void bs3ResetForgetsTheChosenAccount() {
        BancoBncActivity a = open(BancoBncActivity.class, "");
        type(a, R.id.input_bank_recipient, "Juan");
        type(a, R.id.input_bank_amount, "150");
        pick(a, R.id.input_bank_alias, 2);
        click(a, R.id.button_save_payment); // the summary stores the chosen account as the default
        // Declining the summary still leaves row 2 stored as account 3, which the reset below must
        // clear.
        press(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertEquals("3", a.getSharedPreferences("pagomovilsms", 0).getString(a.getString(R.string.shared_backend_cell_number), ""));
        drawer(a, R.id.nav_view, R.id.reset_selection);
        confirm();
        // After the reset, the alias field shows the default account again.
        assertEquals("Cuenta 1", ((android.widget.TextView) a.findViewById(R.id.input_bank_alias)).getText().toString());
    }

    @Test
    public void bs4CallTheBank() {
        BancoBncActivity a = open(BancoBncActivity.class, "");
        // The call icon is in the navigation header, so header taps it rather than a drawer item.
        header(a, R.id.nav_view, R.id.callImage);
        android.content.Intent dial = lastStarted(a);
        assertEquals(android.content.Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:05002622000", dial.getDataString());
    }

    @Test
    public void bs5ResultModeSendsThePrefilledPaymentAndReturnsOk() {
        // The semicolon-separated request fills recipient, amount and a description, and locks the
        // recipient field.
        BancoBncActivity a = openForResult(BancoBncActivity.class, "Juan;150;Recarga PDS");
        assertFalse(a.findViewById(R.id.input_bank_recipient).isEnabled());
        send(a, R.id.button_save_payment);
        assertSms("2620", "PAGAR 1 Juan 150");
        deliverAndAccept();
        assertReturnedOk(a);
    }

    @Test
    public void bnc1ThroughTheMessagingAppLogsFirst() {
        // With the messaging-app channel, the log is written on confirm and no deliverAndAccept
        // step follows.
        messagingAppChannel();
        BancoBncActivity a = open(BancoBncActivity.class, "");
        type(a, R.id.input_bank_recipient, "Juan");
        type(a, R.id.input_bank_amount, "150");
        send(a, R.id.button_save_payment);
        assertMessagingApp(a, "2620", "PAGAR 1 Juan 150");
        assertEquals("BNC: pago de Bs. 150,00 a Juan enviado desde la aplicación de mensajes.", lastLog());
    }

    @Test
    public void aFailedSmsLetsTheNextDialogOpen() {
        BancoBncActivity a = open(BancoBncActivity.class, "");
        drawer(a, R.id.nav_view, R.id.account);
        confirm();
        // A no-service code is reported for both sent and delivered, without deliverAndAccept. The
        // next drawer item must still be able to show its dialog.
        report(SmsManager.RESULT_ERROR_NO_SERVICE);
        drawer(a, R.id.nav_view, R.id.card);
        // The card confirmation is showing, and confirming it sends TARJETA as usual.
        assertTrue(dialog().isShowing());
        confirm();
        assertSms("2620", "TARJETA");
        deliverAndAccept();
    }
}
