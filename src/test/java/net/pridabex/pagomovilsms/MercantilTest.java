/*
 * Exercises BancoMercantilActivity through the BankScreens helpers: the payment form sending a
 * PAGAR message to 24024, the key request, the phone and permission checks, the drawer entries and
 * contact links, and a pending payment arriving with prefilled data. Each test calls host before
 * open builds the screen; host(true) is used where the message is sent directly, host(false) where
 * it goes through the messaging app. fillPayment fills every field a payment needs, and the local
 * next returns the first started activity and drains the rest. report hands back the sending
 * result, after which the log and the frequent-payee table are checked.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.BankScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.widget.CheckBox;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BancoMercantilActivity (0105): MER-1 (payment and key request) and, on this bank, B-S1 … B-S5. */
@RunWith(RobolectricTestRunner.class)
public class MercantilTest {

    /**
     * Picks the first recipient option and chooses bank 0134 by its index in getBancosList, so the
     * test does not depend on the list's order.
     */
    private static void fillPayment(Activity a) {
        type(a, R.id.input_number, "87654321"); // the payment key
        type(a, R.id.input_owner_id, "12345678"); // the payer (type V preset)
        click(a, R.id.input_recipient);
        pick(0);
        type(a, R.id.edt_id_number, "9876543"); // the payee (type V preset)
        type(a, R.id.edt_my_data_phone, "04141234567");
        type(a, R.id.input_amount, "150");
        click(a, R.id.edt_my_data_bank);
        pick(OptionItem.indexOfCode(new BeneficiaryStore(a).getBancosList(), "0134"));
    }

    /**
     * Unlike MainHost.next this does not idle the looper; it takes the first queued intent and
     * discards any later ones, so the following check starts from an empty queue.
     */
    private static Intent next(Activity a) {
        Intent last = shadowOf(a).getNextStartedActivity();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        return last;
    }

    // MER-1, payment: direct SMS, logged and the payee saved on delivery
    @Test
    public void pagoMovilGoesTo24024AndOnDeliveryLogsAndSavesThePayee() {
        host(true);
        BancoMercantilActivity a = open(BancoMercantilActivity.class, "");
        fillPayment(a);
        type(a, R.id.input_reference, "cena");
        ((CheckBox) a.findViewById(R.id.check_save_extra)).setChecked(true);
        type(a, R.id.input_confirmation, "Ana");
        click(a, R.id.button_submit_form);
        assertTrue(confirm().contains("V-9876543"));
        assertEquals("24024", lastSms().getDestinationAddress());
        // Fields in order: PAGAR, payer type and id, payee type, bank, phone, payee type joined to
        // id, amount with two decimals (150 → 150.00), key.
        assertEquals("PAGAR V 12345678 V 0134 04141234567 V9876543 150.00 87654321", lastSms().getText());
        // RESULT_OK writes the log line and, as check_save_extra is ticked, stores the payee in
        // frecuentes with the alias typed into input_confirmation.
        report(Activity.RESULT_OK);
        // The log shows the amount with a comma decimal (150,00), the phone split as 0414-1234567,
        // the bank description from BeneficiaryStore and the concept in bold HTML.
        assertEquals("Pago móvil de Bs. 150,00 (Venezolano (V)) a V-9876543, tel. 0414-1234567, "
                + new BeneficiaryStore(a).getBancoDescripcion("0134") + "<br>Concepto: <b>cena</b>", lastLog());
        try (Cursor c = new BeneficiaryStore(a).getReadableDatabase()
                .rawQuery("SELECT alias, nacionalidad, cedula, telefono, banco FROM frecuentes", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Ana|V|9876543|04141234567|0134",
                    c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
        }
    }

    // MER-1, key request: through the messaging app, logged before composing
    @Test
    public void keyRequestThroughTheMessagingAppLogsBeforeComposing() {
        host(false);
        BancoMercantilActivity a = open(BancoMercantilActivity.class, "");
        next(a); // the first-entry instructions
        click(a, R.id.button_quick_submit);
        confirm();
        Intent sms = next(a);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:24024", sms.getDataString());
        assertEquals("CLAVE PAGO MOVIL", sms.getStringExtra("sms_body"));
        assertEquals("Solicitud de clave de pago móvil Mercantil", lastLog());
    }

    @Test
    public void formRefusesAShortPhoneAndAsksForSmsPermissionFirst() {
        host(true);
        // With SEND_SMS denied and the shadow's last message cleared, lastSms returning null at
        // the end proves nothing was sent.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        BancoMercantilActivity a = open(BancoMercantilActivity.class, "");
        fillPayment(a);
        // A 7-digit phone keeps submit disabled; the full 11-digit number enables it again.
        type(a, R.id.edt_my_data_phone, "0414123");
        assertFalse(a.findViewById(R.id.button_submit_form).isEnabled());
        type(a, R.id.edt_my_data_phone, "04141234567");
        click(a, R.id.button_submit_form);
        confirm();
        // The first confirm is the payment confirmation; the dialog after it must be the
        // permission request.
        assertEquals(a.getString(R.string.sms_perm_request), confirm());
        assertNull(lastSms());
    }

    // B-S1 … B-S4 (and the shortcut code mer-tel)
    @Test
    public void drawerDetailsInstructionsResetAndContactLinks() {
        host(true);
        // Opening with the shortcut code mer-tel dials the bank's number at once.
        BancoMercantilActivity a = open(BancoMercantilActivity.class, "mer-tel");
        assertEquals("tel:05006372000", next(a).getDataString());
        NavigationView nav = a.findViewById(R.id.nav_view);
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_item_info));
        Intent details = next(a);
        assertEquals(DetallesAfiliacionActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("mercantil", details.getStringExtra("banco_afiliacion"));
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_item_instructions));
        Intent ins = next(a);
        assertEquals(InstruccionesActivity.class.getName(), ins.getComponent().getClassName());
        assertEquals(R.string.instructions_mercantil, ins.getIntExtra("instrucciones_res", 0));

        // Storing the flag as false makes its removal by clear data visible; after confirming, the
        // instructions open again.
        a.getSharedPreferences("pagomovilsms", 0).edit().putBoolean("mercantil_mostrar_instrucciones", false).commit();
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_item_clear_data));
        confirm();
        assertFalse(a.getSharedPreferences("pagomovilsms", 0).contains("mercantil_mostrar_instrucciones"));
        assertEquals(InstruccionesActivity.class.getName(), next(a).getComponent().getClassName());

        nav.getHeaderView(0).findViewById(R.id.phone_num).performClick();
        assertEquals("tel:05006372000", next(a).getDataString());
        nav.getHeaderView(0).findViewById(R.id.website).performClick();
        assertEquals("https://www.mercantilbanco.com", next(a).getDataString());
        nav.getHeaderView(0).findViewById(R.id.twitter_profile).performClick();
        assertEquals("https://twitter.com/MercantilBanco", next(a).getDataString());
    }

    // B-S5: a pending payment opens the form pre-filled and gets RESULT_OK with its flag back;
    // a text that does not start with an id type is refused
    @Test
    public void pendingPaymentOpensPrefilledAndReturnsOkWithItsFlag() {
        host(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BancoMercantilActivity.class)
                .putExtra("licenciado", false).putExtra("pago_pendiente", true)
                .putExtra("datos_pago", "V;9876543;04141234567;25.5;0134;Tienda");
        BancoMercantilActivity a = AppScreens.open(BancoMercantilActivity.class, intent);
        // The pending payment locks the phone field to the prefilled value; amount 25.5 is sent as
        // 25.50.
        assertFalse(a.findViewById(R.id.edt_my_data_phone).isEnabled());
        type(a, R.id.input_number, "87654321");
        type(a, R.id.input_owner_id, "12345678");
        click(a, R.id.input_recipient);
        pick(0);
        click(a, R.id.button_submit_form);
        confirm();
        assertEquals("PAGAR V 12345678 V 0134 04141234567 V9876543 25.50 87654321", lastSms().getText());
        report(Activity.RESULT_OK);
        confirm(); // "operation sent" → close
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // After the sent notice is confirmed the screen finishes, returning RESULT_OK with
        // pago_pendiente set in the result intent.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("pago_pendiente", false));

        // Copies the first intent with every extra and only replaces datos_pago; its first field,
        // 0134, is no id type, so the screen shows error_intent and finishes.
        BancoMercantilActivity refused = AppScreens.open(BancoMercantilActivity.class, new Intent(intent)
                .putExtra("datos_pago", "0134;9876543;04141234567;25.5;0134;Tienda"));
        assertEquals(refused.getString(R.string.error_intent), confirm());
        assertTrue(refused.isFinishing());
    }
}
