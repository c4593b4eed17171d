/*
 * Robolectric tests for one bank activity. The pago-móvil form is filled, submitted and confirmed,
 * and its SMS and delivery log are checked. Its submit button is checked against bad input, and an
 * "ext-cs" shortcut opens the affiliation query. The navigation header's e-mail label is checked
 * for a mailto: intent. Each test calls host(true) and opens the activity with a shortcut string,
 * which is empty for the payment form.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.BankScreens.*;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.widget.CheckBox;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EXT-1, EXT-2, the Exterior pago móvil form's refusals and its e-mail link. */
@RunWith(RobolectricTestRunner.class)
public class ExteriorTest {

    /**
     * Required fields only: id number, phone, "99,9" with a decimal comma, and the first bank.
     */
    private static void fill(Activity a) {
        type(a, R.id.txtNombre, "12345678");
        type(a, R.id.txtTelefono, "04241234567");
        type(a, R.id.txtMonto, "99,9");
        click(a, R.id.txtBancoDest);
        pick(0);
    }

    // EXT-1
    @Test
    public void pagoMovilSendsTheSmsAndOnDeliveryLogsItAndSavesThePayee() {
        host(true);
        BancoExteriorActivity a = open(BancoExteriorActivity.class, "");
        fill(a);
        type(a, R.id.txtNombreDest, "alquiler");
        ((CheckBox) a.findViewById(R.id.checkFrec)).setChecked(true);
        type(a, R.id.txtNombreFrec, "Luis");
        click(a, R.id.btnEnviar);
        // "99,9" is padded to 99,90 and the phone is shown as 0424-1234567.
        assertTrue(confirm().contains("V-12345678, teléfono 0424-1234567, por Bs. 99,90"));
        assertEquals("2784", lastSms().getDestinationAddress());
        // The body is laid out as bank code, raw phone, V plus the id number, then the amount with
        // two decimals.
        assertEquals("PAGAR 0102 04241234567 V12345678 99,90", lastSms().getText());
        report(Activity.RESULT_OK);
        // This log line also names the bank code after the phone.
        assertTrue(lastLog().startsWith("Pago móvil de Bs. 99,90 a V-12345678, tel. 0424-1234567, 0102"));
        assertEquals(1, count("frecuentes"));
    }

    @Test
    public void pagoMovilFormRefusesAMalformedPhoneAndAZeroAmount() {
        host(true);
        BancoExteriorActivity a = open(BancoExteriorActivity.class, "");
        fill(a);
        assertTrue(a.findViewById(R.id.btnEnviar).isEnabled());
        // Ten digits without the leading 0 disable the button.
        type(a, R.id.txtTelefono, "4241234567");
        assertFalse(a.findViewById(R.id.btnEnviar).isEnabled());
        type(a, R.id.txtTelefono, "04241234567");
        // A zero amount disables it even though it is well-formed.
        type(a, R.id.txtMonto, "0,00");
        assertFalse(a.findViewById(R.id.btnEnviar).isEnabled());
    }

    // EXT-2
    @Test
    public void affiliationQuerySendsBankAndAccount() {
        host(true);
        BancoExteriorActivity a = open(BancoExteriorActivity.class, "ext-cs");
        click(a, R.id.et_banco);
        pick(0);
        // A 20-digit account number goes into the body unchanged after the bank code.
        type(a, R.id.et_cuenta, "01150000000000000000");
        click(a, R.id.b_continuar);
        confirm();
        assertEquals("2784", lastSms().getDestinationAddress());
        assertEquals("AFILIAR 0102 01150000000000000000", lastSms().getText());
        report(Activity.RESULT_OK);
        // The log says the data was not saved, and this test checks no payee count.
        assertEquals("Consulta de afiliación Banco Exterior (datos no guardados)", lastLog());
    }

    // B-S4 on this screen: its header's e-mail link
    @Test
    public void headerEmailLinkOpensAMailtoAddress() {
        host(true);
        BancoExteriorActivity a = open(BancoExteriorActivity.class, "ext-cs");
        ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.navigation_view_label_email).performClick();
        idle();
        // getNextStartedActivity returns the intent the click started, and only its data URI is
        // compared.
        assertEquals(Uri.parse("mailto:atencionalcliente@bancoexterior.com"), shadowOf(a).getNextStartedActivity().getData());
    }
}
