/*
 * Checks the payment activity's mobile-payment form, its three balance queries and its drawer with
 * the BankFormHost helpers. The local sendDelivered helper checks destination 2383 and the body,
 * fires the sent and delivered broadcasts, and compares the log. A balance query needs only one
 * confirm after opening with a shortcut code or picking a drawer item, and the body ends in CTE,
 * AHO or ME for the account asked. In messaging-app mode the smsto: intent with its sms_body extra
 * takes the place of the broadcasts, the log says so, and the frequent is still saved.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.app;
import static net.pridabex.pagomovilsms.BankFormHost.*;
import static net.pridabex.pagomovilsms.BankScreens.click;
import static net.pridabex.pagomovilsms.BankScreens.lastLog;
import static net.pridabex.pagomovilsms.BankScreens.type;
import static net.pridabex.pagomovilsms.QrScreens.dialog;
import static net.pridabex.pagomovilsms.SmsScreens.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BancoBdtTest {

    private static void sendDelivered(String body, String log) {
        assertEquals("2383", sms().getDestinationAddress());
        assertEquals(body, sms().getText());
        broadcast("SMS_SENT_ACTION");
        broadcast("SMS_DELIVERED_ACTION");
        assertEquals(log, lastLog());
    }

    /**
     * editText_pmNombre receives the id 12345678 and editText_pmCedula the eleven-digit phone.
     * Then the second bank choice, reference 123 and a concept are entered, the save box is ticked
     * with an alias, and the payment is sent and confirmed.
     */
    private static void fillPayment(BancoBdtActivity a) {
        type(a, R.id.editText_pmNombre, "12345678");
        type(a, R.id.editText_pmCedula, "04141234567");
        type(a, R.id.editText_pmMonto, "80");
        pick(a, R.id.editText_pmBanco, 1);
        type(a, R.id.editText_pmRef, "123");
        type(a, R.id.editText_pmReason, "Renta");
        click(a, R.id.checkBox_pmSave);
        type(a, R.id.editText_pmEmail, "Pedro");
        click(a, R.id.button_pmSend);
        confirm();
    }

    @Test
    public void pagoMovilSavesTheTickedFrequent() {
        prepare(true);
        BancoBdtActivity a = open(BancoBdtActivity.class, "");
        fillPayment(a);
        // The message of the dialog returned by dialog() must end with the concept line.
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().endsWith("Concepto: Renta"));
        // The second bank choice sends the code 0104, the id gains a V, 80 becomes 80,00 and
        // reference 123 ends the message. The concept appears only in the log.
        sendDelivered("PAGAR 0104 04141234567 V12345678 80,00 123",
                "Banco del Tesoro: pago móvil de Bs. 80,00 a V-12345678, teléfono 04141234567, banco 0104\nConcepto: Renta. Enviado por SMS.");
        // frequents renders the saved row as the alias, the id as V-12345678, the phone and the
        // bank code, followed by a newline.
        assertEquals("Pedro V-12345678 04141234567 0104\n", frequents());
    }

    @Test
    public void pagoMovilByTheMessagingApp() {
        prepare(false);
        BancoBdtActivity a = open(BancoBdtActivity.class, "");
        fillPayment(a);
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("smsto:2383", sms.getDataString());
        assertEquals("PAGAR 0104 04141234567 V12345678 80,00 123", sms.getStringExtra("sms_body"));
        assertEquals("Banco del Tesoro: pago móvil de Bs. 80,00 a V-12345678, teléfono 04141234567, banco 0104\nConcepto: Renta. "
                + "Enviado desde la aplicación de mensajes.", lastLog());
        assertEquals("Pedro V-12345678 04141234567 0104\n", frequents());
    }

    @Test
    public void currentAccountBalanceFromItsShortcut() {
        prepare(true);
        // The "bdt-sc" shortcut code opens the current-account balance query directly, so one
        // confirm sends SALDO CTE.
        open(BancoBdtActivity.class, "bdt-sc");
        confirm();
        sendDelivered("SALDO CTE", "Banco del Tesoro: consulta de saldo de cuenta corriente enviada por SMS.");
    }

    @Test
    public void savingsBalanceFromTheDrawer() {
        prepare(true);
        BancoBdtActivity a = open(BancoBdtActivity.class, "");
        drawer(a, R.id.nav_view, R.id.ndt_sa);
        confirm();
        sendDelivered("SALDO AHO", "Banco del Tesoro: consulta de saldo de ahorro enviada por SMS.");
    }

    @Test
    public void foreignCurrencyBalanceFromTheDrawer() {
        prepare(true);
        BancoBdtActivity a = open(BancoBdtActivity.class, "");
        drawer(a, R.id.nav_view, R.id.bdt_sme);
        confirm();
        sendDelivered("SALDO ME", "Banco del Tesoro: consulta de saldo en moneda extranjera enviada por SMS.");
    }

    @Test
    public void balanceByTheMessagingAppIsLogged() {
        prepare(false);
        // "ndt-sa" is accepted as a shortcut code, and it sends the same savings query as the
        // drawer item R.id.ndt_sa.
        BancoBdtActivity a = open(BancoBdtActivity.class, "ndt-sa");
        confirm();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("smsto:2383", sms.getDataString());
        assertEquals("SALDO AHO", sms.getStringExtra("sms_body"));
        assertEquals("Banco del Tesoro: consulta de saldo de ahorro enviada desde la aplicación de mensajes.", lastLog());
    }

    @Test
    public void theFormRefusesAWrongPhoneOrReference() {
        prepare(true);
        BancoBdtActivity a = open(BancoBdtActivity.class, "");
        Object before = sms();
        type(a, R.id.editText_pmNombre, "12345678");
        // A ten-digit phone disables send. Once the phone is fixed, a two-digit reference keeps
        // send disabled, and assertSame shows that no message was produced.
        type(a, R.id.editText_pmCedula, "0414123456");
        type(a, R.id.editText_pmMonto, "80");
        pick(a, R.id.editText_pmBanco, 1);
        assertFalse(a.findViewById(R.id.button_pmSend).isEnabled());
        type(a, R.id.editText_pmCedula, "04141234567");
        type(a, R.id.editText_pmRef, "12");
        assertFalse(a.findViewById(R.id.button_pmSend).isEnabled());
        assertSame(before, sms());
    }

    @Test
    public void drawerOpensAffiliationInstructionsAndDialsTheBank() {
        prepare(true);
        BancoBdtActivity a = open(BancoBdtActivity.class, "");
        drawer(a, R.id.nav_view, R.id.menu_welcome);
        assertEquals(DetallesAfiliacionActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        drawer(a, R.id.nav_view, R.id.bdt_instructions);
        Intent instructions = shadowOf(a).getNextStartedActivity();
        assertEquals(InstruccionesActivity.class.getName(), instructions.getComponent().getClassName());
        // The instructions intent carries R.string.key_prefs_intro_bdt as an int extra whose key
        // is the string of R.string.preference_key.
        assertEquals(R.string.key_prefs_intro_bdt, instructions.getIntExtra(a.getString(R.string.preference_key), 0));
        NavigationView nav = a.findViewById(R.id.nav_view);
        nav.getHeaderView(0).findViewById(R.id.bdt_support_number).performClick();
        assertEquals("tel:08008637737", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void resetShowsTheInstructionsAgain() {
        prepare(true);
        SharedPreferences prefs = app().getSharedPreferences("pagomovilsms", 0);
        // The intro flag is stored as false. The reset must remove that key and start the
        // instructions again.
        prefs.edit().putBoolean(app().getString(R.string.key_prefs_intro_bdt), false).commit();
        BancoBdtActivity a = open(BancoBdtActivity.class, "");
        drawer(a, R.id.nav_view, R.id.reset_preferences);
        confirm();
        assertFalse(prefs.contains(app().getString(R.string.key_prefs_intro_bdt)));
        assertEquals(InstruccionesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
