/*
 * Drives the Banco Plaza screen through Robolectric as a user would. BankFormHost prepares the
 * device, opens the screen and chooses drawer items and list rows, while BankScreens types, clicks
 * and reads the newest log row. Each payment or inquiry test picks an SMS channel with prepare,
 * fills a form and confirms. It then checks either the SMS handed to SmsManager or the SENDTO
 * intent for the messaging app, then the log text and, for payments, the saved frequent payees.
 * Other tests cover the drawer's affiliation, instructions, dial and reset items, the shortcut
 * codes, and the input rules that keep send buttons disabled.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.app;
import static net.pridabex.pagomovilsms.BankFormHost.*;
import static net.pridabex.pagomovilsms.BankScreens.click;
import static net.pridabex.pagomovilsms.BankScreens.lastLog;
import static net.pridabex.pagomovilsms.BankScreens.type;
import static net.pridabex.pagomovilsms.SmsScreens.confirm;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BancoPlazaTest {

    /**
     * Checks the destination and text of the last SMS handed to SmsManager, then plays the radio's
     * reports in order, sent before delivered, each with RESULT_OK. Only after both reports does
     * it expect the given log row and the latest dialog to be titled SMS entregado.
     */
    private static void sendDelivered(String to, String body, String log) {
        assertEquals(to, sms().getDestinationAddress());
        assertEquals(body, sms().getText());
        broadcast("SMS_SENT_ACTION");
        broadcast("SMS_DELIVERED_ACTION");
        assertEquals(log, lastLog());
        assertEquals("SMS entregado", ((android.widget.TextView) QrScreens.dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void pagoMovilFromTheMainPageSavesTheTickedFrequent() {
        // prepare(true) selects sending directly, so the text goes to SmsManager and sendDelivered
        // can read it back.
        prepare(true);
        BancoPlazaActivity a = open(BancoPlazaActivity.class, "");
        pick(a, R.id.et_favorite, 0);               // origin: cuenta corriente
        type(a, R.id.et_name, "1234");              // its last 4 digits
        type(a, R.id.et_phone, "12345678");         // payee cédula (type V preselected)
        type(a, R.id.et_id, "04141234567");         // payee phone
        // The amount typed as 150,5 appears as 150,50 in both the SMS and the log, padded to two
        // decimals.
        type(a, R.id.et_amont, "150,5");
        pick(a, R.id.et_Account_Type, 1);           // payee bank 0104
        type(a, R.id.et_concepto, "Alquiler");
        click(a, R.id.cb_Extra);
        type(a, R.id.et_Extra, "Casero");
        click(a, R.id.btn_Guardar);
        confirm();
        // Traced body: payee bank 0104, the phone, type V joined to the cédula, the amount with
        // two decimals, then CTE followed by the four digits typed for origin row 0.
        sendDelivered("7800", "PAGAR 0104 04141234567 V12345678 150,50 CTE1234",
                "Banco Plaza: pago móvil de Bs. 150,50 desde Cuenta corriente (1234) a V-12345678, teléfono 0414-1234567, "
                        + "Banco Venezolano de Crédito\nConcepto: Alquiler. Enviado por SMS.");
        // The tick on cb_Extra plus the typed alias is what produces this single row, which
        // frequents formats as alias, type-cédula, phone and bank.
        assertEquals("Casero V-12345678 04141234567 0104\n", frequents());
    }

    @Test
    public void pagoMovilByTheMessagingAppLogsWhenConfirmed() {
        // prepare(false) selects the messaging app, so no SmsManager call or radio report is
        // expected; the screen starts an ACTION_SENDTO activity instead.
        prepare(false);
        BancoPlazaActivity a = open(BancoPlazaActivity.class, "");
        // Origin row 1 shows up as AHO in the SMS and Cuenta de ahorro in the log, and bank row 0
        // as 0102, Banco de Venezuela.
        pick(a, R.id.et_favorite, 1);
        type(a, R.id.et_name, "9876");
        type(a, R.id.et_phone, "7654321");
        type(a, R.id.et_id, "04261234567");
        type(a, R.id.et_amont, "10");
        pick(a, R.id.et_Account_Type, 0);
        click(a, R.id.cb_Extra);
        type(a, R.id.et_Extra, "Ana");
        click(a, R.id.btn_Guardar);
        confirm();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:7800", sms.getDataString());
        assertEquals("PAGAR 0102 04261234567 V7654321 10,00 AHO9876", sms.getStringExtra("sms_body"));
        // With this channel the log row exists as soon as the user confirms, with no delivery
        // report played.
        assertEquals("Banco Plaza: pago móvil de Bs. 10,00 desde Cuenta de ahorro (9876) a V-7654321, teléfono 0426-1234567, "
                + "Banco de Venezuela. Enviado desde la aplicación de mensajes.", lastLog());
        assertEquals("Ana V-7654321 04261234567 0102\n", frequents());
    }

    @Test
    public void drawerOpensAffiliationInstructionsAndDialsTheBank() {
        prepare(true);
        BancoPlazaActivity a = open(BancoPlazaActivity.class, "");
        // The affiliation item passes the service name plaza to DetallesAfiliacionActivity.
        drawer(a, R.id.navigation_menu, R.id.mencmd_afiliacion);
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(DetallesAfiliacionActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("plaza", details.getStringExtra(a.getString(R.string.key_a_service)));
        drawer(a, R.id.navigation_menu, R.id.mencmd_instrucciones);
        Intent instructions = shadowOf(a).getNextStartedActivity();
        assertEquals(InstruccionesActivity.class.getName(), instructions.getComponent().getClassName());
        assertEquals(R.string.show_instructions, instructions.getIntExtra(a.getString(R.string.key_instructions_key), 0));
        NavigationView nav = a.findViewById(R.id.navigation_menu);
        // The phone icon sits in the NavigationView header, not in its menu, so it is tapped with
        // performClick instead of drawer.
        nav.getHeaderView(0).findViewById(R.id.social_tel).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:05012001111", dial.getDataString());
        // The pla-tel shortcut dials at once. The intent is read from the application's shadow
        // because the screen open returns is discarded here, and open drains started activities
        // only for the empty shortcut.
        open(BancoPlazaActivity.class, "pla-tel");
        assertEquals("tel:05012001111", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void resetForgetsTheSavedFieldsAndShowsTheInstructionsAgain() {
        prepare(true);
        SharedPreferences prefs = app().getSharedPreferences("pagomovilsms", 0);
        // commit writes synchronously, so the screen opened next starts with both keys present.
        prefs.edit().putString(app().getString(R.string.key_support_phone), "04141234567")
                .putBoolean(app().getString(R.string.show_instructions), false).commit();
        BancoPlazaActivity a = open(BancoPlazaActivity.class, "");
        drawer(a, R.id.navigation_menu, R.id.mencmd_restaurar);
        // The reset asks first; only after the positive button are both keys gone and the
        // instructions screen started again.
        confirm();
        assertFalse(prefs.contains(app().getString(R.string.key_support_phone)));
        assertFalse(prefs.contains(app().getString(R.string.show_instructions)));
        assertEquals(InstruccionesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void balanceInquiryFromItsShortcut() {
        prepare(true);
        // The pla-cs shortcut opens the balance form directly, with no drawer step.
        BancoPlazaActivity a = open(BancoPlazaActivity.class, "pla-cs");
        pick(a, R.id.bankCode, 0);
        type(a, R.id.phoneNumber, "04141234567");
        click(a, R.id.submitAction);
        confirm();
        // The body is CS, the code of bank row 0 (0102) and the typed phone.
        sendDelivered("7800", "CS 0102 04141234567", "Banco Plaza: consulta enviada por SMS.");
    }

    @Test
    public void pagoMovilInquiryFromTheDrawer() {
        prepare(true);
        BancoPlazaActivity a = open(BancoPlazaActivity.class, "");
        drawer(a, R.id.navigation_menu, R.id.mencmd_ctd);
        pick(a, R.id.bankNameInput, 0);
        type(a, R.id.phoneInput, "04241234567");
        click(a, R.id.button1);
        confirm();
        sendDelivered("7800", "CTD 0102 04241234567", "Banco Plaza: consulta de pago móvil enviada por SMS.");
    }

    @Test
    public void paymentRequestFromTheDrawer() {
        prepare(true);
        BancoPlazaActivity a = open(BancoPlazaActivity.class, "");
        drawer(a, R.id.navigation_menu, R.id.mencmd_cd);
        // Row 7 of this bank list is 0134, and the typed 20 goes out as 20,00.
        pick(a, R.id.bankCode, 7);
        type(a, R.id.phoneNumber, "04161234567");
        type(a, R.id.transferAmount, "20");
        click(a, R.id.submitAction);
        confirm();
        sendDelivered("7800", "CD 0134 04161234567 20,00",
                "Banco Plaza: solicitud de Bs. 20,00 enviada por SMS (banco 0134, teléfono 04161234567).");
    }

    @Test
    public void paymentVerificationFromItsShortcut() {
        prepare(true);
        BancoPlazaActivity a = open(BancoPlazaActivity.class, "pla-vd");
        pick(a, R.id.bankNameInput, 0);
        type(a, R.id.phoneInput, "04121234567");
        // The amount is typed with a dot as 5.25, yet the SMS and the log carry 5,25.
        type(a, R.id.amountInput, "5.25");
        click(a, R.id.button1);
        confirm();
        sendDelivered("7800", "VD 0102 04121234567 5,25",
                "Banco Plaza: verificación de pago de Bs. 5,25 (banco 0102, teléfono 04121234567) enviada por SMS.");
    }

    @Test
    public void theFormsRefuseAWrongPhoneOrAZeroAmount() {
        prepare(true);
        BancoPlazaActivity a = open(BancoPlazaActivity.class, "pla-cd");
        // Holds the last SMS params before any input, possibly null. The final assertSame shows
        // that no new SMS reached SmsManager across all the rejected inputs.
        Object before = sms();
        pick(a, R.id.bankCode, 0);
        // A phone of only 7 digits keeps submitAction disabled even with a valid amount.
        type(a, R.id.phoneNumber, "0414123");
        type(a, R.id.transferAmount, "20");
        assertFalse(a.findViewById(R.id.submitAction).isEnabled());
        type(a, R.id.phoneNumber, "04141234567");
        // With a full 11-digit phone, an amount of 0 still keeps the button disabled.
        type(a, R.id.transferAmount, "0");
        assertFalse(a.findViewById(R.id.submitAction).isEnabled());
        // The drawer switches to the payment form on the same screen, whose origin digits field
        // accepts exactly four digits.
        drawer(a, R.id.navigation_menu, R.id.mencmd_envio_sms);
        type(a, R.id.et_name, "12345");             // not 4 digits
        assertFalse(a.findViewById(R.id.btn_Guardar).isEnabled());
        assertSame(before, sms());
    }
}
