/*
 * Robolectric tests for BancoBfcActivity built on BankFormHost's helpers (prepare, open, pick,
 * drawer, sms, broadcast, frequents) rather than BankScreens. Every text checked here goes to
 * 2622. With prepare(true), a send is completed by broadcasting SMS_SENT_ACTION and then
 * SMS_DELIVERED_ACTION before the log row is compared. With prepare(false), the tests expect an
 * ACTION_SENDTO intent and a log row that ends "Enviado desde la aplicación de mensajes." instead
 * of "Enviado por SMS."
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.app;
import static net.pridabex.pagomovilsms.BankFormHost.*;
import static net.pridabex.pagomovilsms.BankScreens.click;
import static net.pridabex.pagomovilsms.BankScreens.lastLog;
import static net.pridabex.pagomovilsms.BankScreens.type;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static net.pridabex.pagomovilsms.QrScreens.dialog;
import static net.pridabex.pagomovilsms.SmsScreens.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BancoBfcTest {

    /**
     * The broadcasts go in this order, sent and then delivered, and the log is compared only after
     * both.
     */
    private static void sendDelivered(String body, String log) {
        assertEquals("2622", sms().getDestinationAddress());
        assertEquals(body, sms().getText());
        broadcast("SMS_SENT_ACTION");
        broadcast("SMS_DELIVERED_ACTION");
        assertEquals(log, lastLog());
    }

    /**
     * The field ids do not match what they receive. form_holder_name takes the cédula,
     * form_destination_account takes the reference "Cuota", and form_destination_confirm takes the
     * alias "Luis" once the extra option box is ticked. Index 1 of the contact pick gives bank
     * 0104.
     */
    private static void fillTransfer(BancoBfcActivity a) {
        type(a, R.id.form_holder_name, "12345678");
        type(a, R.id.form_phone_number, "04141234567");
        type(a, R.id.form_amount, "75");
        pick(a, R.id.form_phone_contact_pick, 1);
        type(a, R.id.form_destination_account, "Cuota");
        click(a, R.id.form_extra_option_check);
        type(a, R.id.form_destination_confirm, "Luis");
        click(a, R.id.form_submit_button);
        confirm();
    }

    @Test
    public void pagoMovilFromTheMainPageSavesTheTickedFrequent() {
        prepare(true);
        BancoBfcActivity a = open(BancoBfcActivity.class, "");
        fillTransfer(a);
        // The body orders its fields as bank, phone, amount, then nationality with cédula. The log
        // instead formats the phone as 0414-1234567 and writes the nationality as "V-".
        sendDelivered("PAGO 0104 04141234567 75,00 V12345678",
                "BFC: pago móvil de Bs. 75,00 a V-12345678, teléfono 0414-1234567, 0104 - Banco Venezolano de Crédito"
                        + "\nReferencia: Cuota. Enviado por SMS.");
        // frequents() lists one line per saved payee as alias, nationality-cédula, phone and bank
        // code. The ticked box in fillTransfer is what stores "Luis".
        assertEquals("Luis V-12345678 04141234567 0104\n", frequents());
    }

    @Test
    public void pagoMovilByTheMessagingApp() {
        prepare(false);
        BancoBfcActivity a = open(BancoBfcActivity.class, "");
        fillTransfer(a);
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:2622", sms.getDataString());
        assertEquals("PAGO 0104 04141234567 75,00 V12345678", sms.getStringExtra("sms_body"));
        assertEquals("BFC: pago móvil de Bs. 75,00 a V-12345678, teléfono 0414-1234567, 0104 - Banco Venezolano de Crédito"
                + "\nReferencia: Cuota. Enviado desde la aplicación de mensajes.", lastLog());
        assertEquals("Luis V-12345678 04141234567 0104\n", frequents());
    }

    @Test
    public void balanceOfAnInstrumentFromItsShortcut() {
        prepare(true);
        BancoBfcActivity a = open(BancoBfcActivity.class, "bfc-cs");
        // Index 2 of the instrument list is the savings account that the body calls A1.
        pick(a, R.id.input_sms_item, 2);
        click(a, R.id.btn_save_sms_item);
        confirm();
        sendDelivered("SALDO A1", "BFC: consulta de saldo de Cuenta de Ahorros 1 enviada.");
    }

    @Test
    public void movementsOfAnAccountFromTheDrawer() {
        prepare(true);
        BancoBfcActivity a = open(BancoBfcActivity.class, "");
        drawer(a, R.id.nav_view, R.id.nav_contar);
        pick(a, R.id.beneficiary_input, 1);
        click(a, R.id.save_button_b);
        confirm();
        sendDelivered("MOV C2", "BFC: consulta de movimientos de Cuenta Corriente 2 enviada por SMS.");
    }

    @Test
    public void cashAdvanceFromItsShortcut() {
        prepare(true);
        BancoBfcActivity a = open(BancoBfcActivity.class, "bfc-ae");
        type(a, R.id.amountInput, "300");
        // The two pick(…, 0) choices give V1 and C1 in the body "AVANCE V1 C1 123 300", which
        // orders card, account, document, amount.
        pick(a, R.id.bankInput, 0);
        type(a, R.id.documentInput, "123");
        pick(a, R.id.phoneInput, 0);
        click(a, R.id.submitButton);
        confirm();
        sendDelivered("AVANCE V1 C1 123 300", "BFC: avance de efectivo de TDC Visa 1 a Cuenta Corriente 1 por Bs. 300,00 enviado por SMS.");
    }

    @Test
    public void cardPaymentFromTheDrawer() {
        prepare(true);
        BancoBfcActivity a = open(BancoBfcActivity.class, "");
        drawer(a, R.id.nav_view, R.id.nav_save);
        type(a, R.id.editTextAmount, "500");
        // Index 1 of the card list and index 2 of the account list give M1 and C2. The body orders
        // them card, account, amount.
        pick(a, R.id.editTextBank, 1);
        pick(a, R.id.editTextAccount, 2);
        click(a, R.id.btnConfirm);
        confirm();
        sendDelivered("PTDC M1 C2 500", "BFC: pago de TDC MasterCard 1 desde Cuenta Corriente 2 por Bs. 500,00 enviado por SMS.");
    }

    @Test
    public void transferBetweenOwnAccountsFromItsShortcut() {
        prepare(true);
        BancoBfcActivity a = open(BancoBfcActivity.class, "bfc-trap");
        type(a, R.id.text_input_amount, "40");
        click(a, R.id.spinner_origin);
        dialog().getListView().performItemClick(null, 0, 0);   // origin C1; the destination list opens without it
        idle();
        dialog().getListView().performItemClick(null, 0, 0);   // destination C2
        idle();
        click(a, R.id.submit_data);
        confirm();
        sendDelivered("TRAP C1 C2 40", "BFC: traspaso de Bs. 40,00 de Cuenta Corriente 1 a Cuenta Corriente 2 enviado por SMS.");
    }

    @Test
    public void theFormsRefuseAWrongIdOrDocument() {
        prepare(true);
        BancoBfcActivity a = open(BancoBfcActivity.class, "");
        // Holding the last recorded message lets assertSame prove that neither refused form
        // produced a new one.
        Object before = sms();
        type(a, R.id.form_holder_name, "1234");      // a cédula has 5 to 9 digits
        type(a, R.id.form_phone_number, "04141234567");
        type(a, R.id.form_amount, "75");
        pick(a, R.id.form_phone_contact_pick, 1);
        assertFalse(a.findViewById(R.id.form_submit_button).isEnabled());
        // Switching to the cash-advance form through the drawer does not send anything from the
        // half-filled first form.
        drawer(a, R.id.nav_view, R.id.nav_loan);
        type(a, R.id.amountInput, "300");
        pick(a, R.id.bankInput, 0);
        type(a, R.id.documentInput, "12");            // three digits
        pick(a, R.id.phoneInput, 0);
        assertFalse(a.findViewById(R.id.submitButton).isEnabled());
        assertSame(before, sms());
    }

    @Test
    public void drawerOpensAffiliationInstructionsAndDialsTheBank() {
        prepare(true);
        BancoBfcActivity a = open(BancoBfcActivity.class, "");
        drawer(a, R.id.nav_view, R.id.nav_entity);
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(DetallesAfiliacionActivity.class.getName(), details.getComponent().getClassName());
        // The extra's key comes from resources, so the test reads it the same way instead of
        // hard-coding it.
        assertEquals("bfc", details.getStringExtra(a.getString(R.string.extra_entity_s)));
        drawer(a, R.id.nav_view, R.id.nav_help);
        Intent instructions = shadowOf(a).getNextStartedActivity();
        assertEquals(InstruccionesActivity.class.getName(), instructions.getComponent().getClassName());
        assertEquals(R.string.pref_show_help_b, instructions.getIntExtra(a.getString(R.string.pref_filename_s), 0));
        NavigationView nav = a.findViewById(R.id.nav_view);
        nav.getHeaderView(0).findViewById(R.id.nav_contact_phone).performClick();
        assertEquals("tel:05012320000", shadowOf(a).getNextStartedActivity().getDataString());
        // The "bfc-tel" code dials straight away, and the dial intent is read from the
        // application's shadow, not the activity's.
        open(BancoBfcActivity.class, "bfc-tel");
        assertEquals(Intent.ACTION_DIAL, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void resetForgetsTheSavedChoicesAndShowsTheInstructionsAgain() {
        prepare(true);
        SharedPreferences prefs = app().getSharedPreferences("pagomovilsms", 0);
        // A saved instrument choice and a turned-off help flag are seeded before opening, so the
        // reset has both keys to remove.
        prefs.edit().putString(app().getString(R.string.pref_show_sms_b), "A1")
                .putBoolean(app().getString(R.string.pref_show_help_b), false).commit();
        BancoBfcActivity a = open(BancoBfcActivity.class, "");
        drawer(a, R.id.nav_view, R.id.nav_reset);
        confirm();
        assertFalse(prefs.contains(app().getString(R.string.pref_show_sms_b)));
        assertFalse(prefs.contains(app().getString(R.string.pref_show_help_b)));
        // With the help flag removed, the instructions screen opens again right after the reset.
        assertEquals(InstruccionesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
