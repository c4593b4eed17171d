/*
 * Exercises the BANFANB screen's six SMS operations, its drawer items and shortcuts, and its
 * result mode. Every test starts from host(true) in setUp unless it calls host again. The send
 * helper insists the button is enabled before tapping it and confirming the summary. assertSms
 * then checks the last SMS to 2636, and the log row is read only after deliver. The
 * missing-permission test expects no SMS and the permission prompt, and the messaging-app test
 * expects the text handed to that app.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BanfanbScreenTest {

    @Before
    public void setUp() {
        host(true);
    }

    /**
     * Asserting enabled first separates input-rule failures from sending failures; confirm then
     * accepts the summary dialog the tap opens.
     */
    private static void send(BancoBanfanbActivity a, int button) {
        assertTrue(a.findViewById(button).isEnabled());
        click(a, button);
        confirm();
    }

    @Test
    public void fanb1PagoMovilSendsTheSmsThenLogsAndKeepsTheFrequent() {
        BancoBanfanbActivity a = open(BancoBanfanbActivity.class, "");
        type(a, R.id.input_fanb_name, "12345678");
        type(a, R.id.edt_id_number, "9876543");
        type(a, R.id.edt_my_data_phone, "04141234567");
        type(a, R.id.input_amount, "150,5");
        pick(a, R.id.edt_my_data_bank, 0);
        click(a, R.id.check_save_extra);
        type(a, R.id.input_confirmation, "Ana");
        send(a, R.id.button_submit_form);

        // Traced body: V and the typed 12345678; bank 0102 as 102; the phone 04141234567 without
        // its leading zero; V joined to the payee's 9876543; and 150,5 as 15050, with no
        // separator.
        assertSms("2636", "PMN V 12345678 102 4141234567 V9876543 15050");
        deliver();
        // The log instead formats the phone as 0414-123-4567 and the amount as 150,50.
        assertEquals("BANFANB: pago móvil de Bs. 150,50 a V-9876543, teléfono 0414-123-4567, Banco de Venezuela. Enviado por SMS.", lastLog());
        // Ticking check_save_extra is what stores Ana as the first frequent payee.
        assertEquals("Ana", new BeneficiaryStore(app()).getFrecuentesList().get(0).getAlias());
    }

    @Test
    public void fanb2BalanceFromTheShortcut() {
        BancoBanfanbActivity a = open(BancoBanfanbActivity.class, "fanb-cs");
        type(a, R.id.phone_input, "12345678");
        type(a, R.id.amount_input, "1234");
        pick(a, R.id.bank_input, 1);
        send(a, R.id.submit_button);

        // Bank row 1 becomes the account type AHO, placed before the two typed numbers.
        assertSms("2636", "SALDO AHO 12345678 1234");
        deliver();
        assertEquals("BANFANB: consulta de saldo de cuenta de ahorro (1234) enviada por SMS.", lastLog());
    }

    @Test
    public void fanb3AccountStatementFromTheDrawer() {
        BancoBanfanbActivity a = open(BancoBanfanbActivity.class, "");
        drawer(a, R.id.nav_view, R.id.nav_easy_account);
        type(a, R.id.phone, "04141234567");
        type(a, R.id.id, "0123456789");
        pick(a, R.id.account_type, 1);
        send(a, R.id.button_submit);

        // Account row 1 is likewise AHO, placed after V, the phone and the ten-digit id.
        assertSms("2636", "EC V 04141234567 0123456789 AHO");
        deliver();
        // The expected log ends with a space, so the assertion passes only with that exact
        // trailing character.
        assertEquals("BANFANB: solicitud de estado de cuenta (0123456789) enviada por SMS. ", lastLog());
    }

    @Test
    public void fanb4CardBalanceFromTheDrawer() {
        BancoBanfanbActivity a = open(BancoBanfanbActivity.class, "");
        drawer(a, R.id.nav_view, R.id.nav_credit_account);
        type(a, R.id.phoneInput, "04141234567");
        type(a, R.id.cardInput, "1234567890123456");
        send(a, R.id.registerButton);

        assertSms("2636", "STDC V 04141234567 1234567890123456");
        deliver();
        assertEquals("BANFANB: consulta de saldo de la tarjeta 1234567890123456 enviada por SMS.", lastLog());
    }

    @Test
    public void fanb5TransferFromTheShortcut() {
        BancoBanfanbActivity a = open(BancoBanfanbActivity.class, "fanb-tra");
        type(a, R.id.edit_text_phone_15, "04141234567");
        type(a, R.id.edit_text_code_15, "1234");
        type(a, R.id.edit_text_id_15, "0123456789");
        type(a, R.id.edit_text_amount_15, "150");
        send(a, R.id.button_submit);

        // There is no bank picker on this form, yet the body carries 0102. The amount stays 150 in
        // the SMS but reads 150,00 in the log.
        assertSms("2636", "TRANSF 0102 04141234567 1234 0123456789 150");
        deliver();
        assertEquals("BANFANB: transferencia a la cuenta 1234 por Bs. 150,00 enviada por SMS.", lastLog());
    }

    @Test
    public void fanb6DebitCardKeyFromTheDrawer() {
        BancoBanfanbActivity a = open(BancoBanfanbActivity.class, "");
        drawer(a, R.id.nav_view, R.id.nav_clear_cct_da);
        type(a, R.id.phoneInput, "04141234567");
        type(a, R.id.codeInput, "1234");
        type(a, R.id.pinInput, "123");
        send(a, R.id.sendButton);

        // Code 1234 and pin 123 pass here; digitCountsGateTheSendButtons shows that a three-digit
        // code does not.
        assertSms("2636", "CCTDA 04141234567 1234 123");
        deliver();
        assertEquals("BANFANB: solicitud de clave de TDD para la cuenta 1234 enviada por SMS.", lastLog());
    }

    @Test
    public void withoutSmsPermissionItAsksFirst() {
        // Calling host(false) after setUp replaces its setup. The test then expects no SMS at all
        // and the permission prompt as the latest message.
        host(false);
        BancoBanfanbActivity a = open(BancoBanfanbActivity.class, "fanb-cs");
        type(a, R.id.phone_input, "12345678");
        type(a, R.id.amount_input, "1234");
        pick(a, R.id.bank_input, 0);
        // The button is still enabled and tapped without permission; the refusal comes only after
        // confirming.
        send(a, R.id.submit_button);
        assertNull(lastSms());
        assertEquals(a.getString(R.string.message_sms_permission), message());
    }

    @Test
    public void digitCountsGateTheSendButtons() {
        BancoBanfanbActivity a = open(BancoBanfanbActivity.class, "fanb-cctda");
        type(a, R.id.phoneInput, "04141234567");
        type(a, R.id.codeInput, "123");
        type(a, R.id.pinInput, "123");
        // Three code digits, one short of the four accepted in fanb6, keep sendButton disabled.
        assertFalse(a.findViewById(R.id.sendButton).isEnabled());
        drawer(a, R.id.nav_view, R.id.nav_credit_account);
        type(a, R.id.phoneInput, "04141234567");
        // Fifteen card digits, one short of the sixteen in fanb4, keep registerButton disabled.
        type(a, R.id.cardInput, "123456789012345");
        assertFalse(a.findViewById(R.id.registerButton).isEnabled());
    }

    @Test
    public void bs1AffiliationDetails() {
        BancoBanfanbActivity a = open(BancoBanfanbActivity.class, "");
        drawer(a, R.id.nav_view, R.id.nav_affiliation);
        assertEquals(html(R.string.fanb_info), affiliationText(a));
    }

    @Test
    public void bs2InstructionsFromTheShortcutAndTheDrawer() {
        BancoBanfanbActivity a = open(BancoBanfanbActivity.class, "fanb-ins");
        // The fanb-ins shortcut starts the instructions at once, before any drawer tap.
        assertEquals(InstruccionesActivity.class.getName(), lastStarted(a).getComponent().getClassName());
        drawer(a, R.id.nav_view, R.id.nav_open_instructions);
        android.content.Intent shown = lastStarted(a);
        assertEquals(InstruccionesActivity.class.getName(), shown.getComponent().getClassName());
        // From the drawer, the instructions also receive this bank's text resource under bank_key.
        assertEquals(R.string.instrucciones_banfanb, shown.getIntExtra(a.getString(R.string.bank_key), 0));
    }

    @Test
    public void bs3ResetForgetsTheSavedFields() {
        BancoBanfanbActivity a = open(BancoBanfanbActivity.class, "");
        // Stores a value first so the reset has something to remove.
        a.getSharedPreferences("pagomovilsms", 0).edit().putString(a.getString(R.string.origin_value_key), "x").commit();
        drawer(a, R.id.nav_view, R.id.nav_reset_form);
        confirm();
        assertFalse(a.getSharedPreferences("pagomovilsms", 0).contains(a.getString(R.string.origin_value_key)));
    }

    @Test
    public void bs4CallTheBankFromTheShortcut() {
        BancoBanfanbActivity a = open(BancoBanfanbActivity.class, "fanb-tel");
        android.content.Intent dial = lastStarted(a);
        assertEquals(android.content.Intent.ACTION_DIAL, dial.getAction());
        // The fanb-tel shortcut dials with no further input.
        assertEquals("tel:08002263262", dial.getDataString());
    }

    @Test
    public void bs5ResultModeSendsThePrefilledPaymentAndReturnsOk() {
        // The semicolon-separated request supplies type, payee id, phone, amount, bank and a
        // description. The phone field arrives prefilled and disabled, so only the own id is
        // typed.
        BancoBanfanbActivity a = openForResult(BancoBanfanbActivity.class, "V;9876543;04141234567;150;0102;Recarga PDS");
        assertFalse(a.findViewById(R.id.edt_my_data_phone).isEnabled());
        type(a, R.id.input_fanb_name, "12345678");
        send(a, R.id.button_submit_form);
        // The 150 from the request goes out as 15000, as in fanb1 where 150,50 became 15050.
        assertSms("2636", "PMN V 12345678 102 4141234567 V9876543 15000");
        deliver();
        // After delivery, one more dialog must be accepted before assertReturnedOk finds the
        // result.
        confirm();
        assertReturnedOk(a);
    }

    @Test
    public void fanb6ThroughTheMessagingAppLogsFirst() {
        // Switches to the messaging-app channel, so the log is expected right after confirming,
        // with no delivery step.
        messagingAppChannel();
        BancoBanfanbActivity a = open(BancoBanfanbActivity.class, "fanb-cctda");
        type(a, R.id.phoneInput, "04141234567");
        type(a, R.id.codeInput, "1234");
        type(a, R.id.pinInput, "123");
        send(a, R.id.sendButton);
        assertMessagingApp(a, "2636", "CCTDA 04141234567 1234 123");
        assertEquals("BANFANB: solicitud de clave de TDD para la cuenta 1234 enviada desde la aplicación de mensajes.", lastLog());
    }
}
