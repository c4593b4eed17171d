/*
 * Drives the licence screens under Robolectric against a local web service created in setUp, and
 * checks that none of the paths stores a licence code. Each test seeds SharedPreferences and opens
 * MainActivity or one of the licence activities. It then acts on the dialogs on top and waits with
 * until() for the server to have recorded a request under its action name. Finally it asserts on
 * the recorded parameter map, the next started intent and the "codigo" key of the licence file.
 * The purchaseScreen, renewalScreen and myLicence helpers build the intents with the extras those
 * screens read, so a test can open them without going through MainActivity.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.*;
import static net.pridabex.pagomovilsms.BankScreens.click;
import static net.pridabex.pagomovilsms.MainHost.message;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** L0–L4: the licence check, the purchase, the renewal, my licence and the upsell; none grants a licence. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /**
     * Records each request by action name: last(action) returns the newest parameter map, and
     * pending holds the reported payments with their "estado".
     */
    private WebService server;

    @Before
    public void setUp() throws Exception {
        host();
        // Replaced in every setUp and stopped in tearDown, so last() in a test reads the server
        // returned for that test.
        server = standIn();
    }

    @After
    public void tearDown() {
        stop(server);
    }

    /** The licence file, named after the package's hash, key "codigo". */
    private static SharedPreferences licence() {
        // The file name is the SHA-1 hex of the package name, so the test reaches the same private
        // preferences file the app uses without hard-coding the hash.
        return app().getSharedPreferences(AppUtils.sha1Hex(app().getPackageName()), Context.MODE_PRIVATE);
    }

    /** The title of the dialog on top ("" for a progress dialog). */
    private static String title() {
        // A progress dialog has no alertTitle view, so findViewById returns null and "" comes
        // back, which lets until() compare titles while a request is still running without a
        // NullPointerException.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? "" : title.getText().toString();
    }

    private static int gridItems(MainActivity main) {
        // The tests expect this count to be 17 whenever the app is unlicensed.
        return ((GridView) main.findViewById(2131296518)).getAdapter().getCount();
    }

    @Test
    public void everyStartAsksTheServerAndAnEmptyKeyLeavesTheAppUnlicensed() {
        // A 12-character code is seeded so the test can see the start check remove it; until()
        // waits for both the request and the removal because they happen after the asynchronous
        // reply.
        licence().edit().putString("codigo", "0123456789ab").commit();
        MainActivity main = main();
        until(() -> server.last("buscarActualizacion") != null && !licence().contains("codigo"));

        Map<String, String> sent = server.last("buscarActualizacion");
        assertEquals(userId(), sent.get("cc"));
        // The version and platform are fixed by the app; "cc" must equal userId().
        assertEquals("170", sent.get("version"));
        assertEquals("android", sent.get("plataforma"));
        assertTrue(main.findViewById(2131296445).isShown()); // the card offering a licence
        assertEquals(17, gridItems(main));
        // The reply's payment account is saved as "bank code;phone", the same form the purchase
        // tests seed by hand.
        assertEquals("0134;04141234567", settings().getString("cuenta_pago", "")); // the server's payment account
    }

    @Test
    public void aStoredCodeThatIsNotTheDevicesOwnLeavesTheAppUnlicensed() {
        // Five candidates: empty, too short, 12 characters, 13 characters and the raw userId();
        // each must still give 17 grid items and show ads.
        for (String code : new String[]{"", "abc", "0123456789ab", "0123456789abc", userId()}) {
            licence().edit().putString("codigo", code).commit();
            MainActivity main = main();
            assertEquals(code, 17, gridItems(main));
            assertTrue(code, main.findViewById(2131296324).isShown()); // ads
            // Finishing each activity lets the next iteration's main() start a fresh one that
            // reads the newly committed code.
            main.finish();
        }
    }

    @Test
    public void aLicensedFeatureOffersThePurchaseWhichAsksTheServer() {
        MainActivity main = main();
        // drawer() returning null means the menu item opened no screen; the upsell dialog appears
        // instead.
        assertNull(drawer(main, 2131296565)); // Personalizar: nothing opens
        AlertDialog upsell = dialog();
        assertTrue(message(upsell).startsWith(main.getString(2131886961)));
        assertEquals(main.getString(2131886221), upsell.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(upsell, DialogInterface.BUTTON_POSITIVE);

        // Waits until the purchase request has been recorded and the dialog on top carries the
        // error title that follows the server's refusal.
        until(() -> server.last("adquirirLicencia") != null && title().equals(main.getString(2131886231)));
        assertEquals("net.pridabex.pagomovilsms", server.last("adquirirLicencia").get("paquete"));
        // the stand-in sells nothing: its refusal shows as an error with a retry, and no screen opens
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(2131887926), refused.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The refusal must not start any activity, and the licence file stays without a code.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(licence().contains("codigo"));
    }

    /** The purchase screen as MainActivity opens it from the purchase info (openAcquireLicense). */
    private static AdquirirLicenciaActivity purchaseScreen() {
        // The amount comes with a dot ("100.00"); the screen shows it with a comma.
        return open(AdquirirLicenciaActivity.class, new Intent(app(), AdquirirLicenciaActivity.class)
                .putExtra("monto", "100.00").putExtra("pestanas", true)
                .putExtra("descuento", false).putExtra("monedas", "Bs"));
    }

    /**
     * Finds the row whose adapter item's toString() equals the name, clicks it and idles the
     * looper so the click's work runs before the caller checks started intents.
     */
    private static void pickBank(String name) {
        AlertDialog list = dialog();
        ListView rows = list.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItem(i).toString().equals(name)) {
                // A row view is built from the adapter because the list may have no laid-out
                // children; the position and the id are both passed as i.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                idle();
                return;
            }
        // A missing bank fails the test with its name rather than with a later null intent.
        throw new AssertionError(name + " not offered");
    }

    @Test
    public void buyingPaysFromTheBankScreenAndReportsThePaymentWhichStaysPending() {
        // Normally saved by the start check; seeded here so the bank intent can carry the phone.
        settings().edit().putString("cuenta_pago", "0134;04141234567").commit(); // from the start check
        AdquirirLicenciaActivity screen = purchaseScreen();
        TextView amount = screen.findViewById(R.id.selected_amount_field);
        assertEquals("100,00", amount.getText().toString());
        com.google.android.material.tabs.TabLayout tabs = screen.findViewById(R.id.formas_de_pago);
        // The second tab shows three times the extra's amount: 100.00 becomes "300,00".
        tabs.selectTab(tabs.getTabAt(1));
        assertEquals("300,00", amount.getText().toString());

        click(screen, R.id.btn_choose_bank);
        pickBank("0134 - Banco Banesco");
        Intent pay = shadowOf(screen).getNextStartedActivity(); // pay now: the payer's bank screen, pre-filled
        assertEquals(BancoBanescoActivity.class.getName(), pay.getComponent().getClassName());
        assertTrue(pay.getBooleanExtra("pago_licencia", false));
        // Fields are joined with ';': id type, document, the phone from cuenta_pago, the selected
        // amount with a dot (300.00), bank code 0134 and the concept text.
        assertEquals("J;000000000;04141234567;300.00;0134;Licencia Pago Móvil SMS", pay.getStringExtra("datos_pago"));

        // Returning from the bank list reveals the report form; every field is filled before the
        // date.
        click(screen, R.id.back_to_bank_list); // then report the payment made
        type(screen.findViewById(R.id.yp_name), "Ana Pérez");
        type(screen.findViewById(R.id.yp_document), "12345678");
        type(screen.findViewById(R.id.yp_phone), "04141234567");
        type(screen.findViewById(R.id.yp_form_reference), "123456");
        type(screen.findViewById(R.id.yp_account), "0134 0000 0000 0000 0000");
        // With all text fields filled, submit stays disabled until a date is chosen.
        assertFalse(screen.findViewById(R.id.yp_submit).isEnabled()); // no date yet
        click(screen, R.id.yp_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 11 shows as 12 in the dd/MM/yyyy field and is
        // sent as yyyy-MM-dd.
        date.updateDate(2026, 11, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("15/12/2026", ((TextView) screen.findViewById(R.id.yp_date)).getText().toString());
        click(screen, R.id.yp_submit);
        // Confirms the report in the dialog that submit opens.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // Waits for the server to hold a report and for the dialog whose message starts with
        // "Reporte recibido".
        until(() -> !server.pending.isEmpty() && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message((AlertDialog) ShadowDialog.getLatestDialog()).startsWith("Reporte recibido"));
        Map<String, String> report = server.last("reportarPagoLicencia");
        assertEquals("300.00", report.get("monto"));
        assertEquals("123456", report.get("referencia"));
        assertEquals("12345678", report.get("documento"));
        assertEquals("2026-12-15", report.get("fecha"));
        assertEquals("170", report.get("version"));
        // The server keeps the report as "pendiente", and no licence code is written.
        assertEquals("pendiente", server.pending.get(0).get("estado"));
        assertFalse(licence().contains("codigo"));
    }

    @Test
    public void buyingFromBncConfirmsFirstAndOpensItsFormOnTheServersPhone() {
        settings().edit().putString("cuenta_pago", "0134;04141234567").commit();
        AdquirirLicenciaActivity screen = purchaseScreen();
        click(screen, R.id.btn_choose_bank);
        // Bank code 0191 first shows a confirmation that names the payee phone; only its positive
        // button starts the bank screen.
        pickBank("0191 - Banco Nacional de Crédito");
        assertTrue(message(dialog()).contains("04141234567"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent pay = shadowOf(screen).getNextStartedActivity();
        assertEquals(BancoBncActivity.class.getName(), pay.getComponent().getClassName());
        // Three fields here: phone, amount and concept; the amount is 100.00 because no tab was
        // changed.
        assertEquals("04141234567;100.00;Licencia Pago Móvil SMS", pay.getStringExtra("datos_pago"));
        BancoBncActivity bnc = open(BancoBncActivity.class, pay);
        TextView recipient = bnc.findViewById(R.id.input_bank_recipient);
        assertEquals("04141234567", recipient.getText().toString());
        // The recipient is filled from datos_pago and cannot be edited.
        assertFalse(recipient.isEnabled());
    }

    /** The renewal screen as MainActivity opens it from the renewal info (openRenewal). */
    private static RenovarLicenciaActivity renewalScreen() {
        // The expiry extra is separated by ';' and the screen's message shows it with '/'; "24.00"
        // shows as "24,00".
        return open(RenovarLicenciaActivity.class, new Intent(app(), RenovarLicenciaActivity.class)
                .putExtra("fecha_caducidad", "15;03;2027").putExtra("monto", "24.00"));
    }

    @Test
    public void renewingPaysFromABankScreenOrOnTheWeb() {
        settings().edit().putString("cuenta_pago", "0134;04141234567").commit();
        RenovarLicenciaActivity screen = renewalScreen();
        String text = ((TextView) screen.findViewById(R.id.tv_wv_mensaje)).getText().toString();
        assertTrue(text, text.contains("15/03/2027") && text.contains("24,00"));

        click(screen, R.id.btnSeleccionarBanco);
        pickBank("0134 - Banco Banesco");
        Intent bank = shadowOf(screen).getNextStartedActivity();
        assertEquals(BancoBanescoActivity.class.getName(), bank.getComponent().getClassName());
        assertEquals("J;000000000;04141234567;24.00;0134;Licencia Pago Móvil SMS", bank.getStringExtra("datos_pago"));

        // Online renewal asks for confirmation, then opens a VIEW intent with the user id and the
        // comma amount and finishes the screen.
        click(screen, R.id.btnRenovarOnline);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://pridabex-apps.net/licencias?u=" + userId() + "&monto=24,00", web.getDataString());
        assertTrue(screen.isFinishing());
    }

    /** My licence as MainActivity opens it for a licensed device, from the licence info (handleMiLicencia). */
    private static MiLicenciaActivity myLicence() {
        // total is a long: 300 shows as "Bs 300,00".
        return open(MiLicenciaActivity.class, new Intent(app(), MiLicenciaActivity.class)
                .putExtra("fecha_inicio", "2026-01-15").putExtra("fecha_fin", "2027-01-15")
                .putExtra("total", 300L).putExtra("tipo_licencia", 0));
    }

    @Test
    public void myLicenceShowsItsDataAndTheTransferIsRefused() {
        // A code is seeded to prove the refused transfer leaves it untouched.
        licence().edit().putString("codigo", "kept").commit();
        MiLicenciaActivity screen = myLicence();
        assertEquals(userId(), ((TextView) screen.findViewById(2131297089)).getText().toString());
        assertEquals("2027-01-15", ((TextView) screen.findViewById(2131297106)).getText().toString());
        assertEquals("Bs 300,00", ((TextView) screen.findViewById(2131297135)).getText().toString());

        click(screen, 2131297159);
        AlertDialog transfer = dialog();
        // Typed in upper case; the request carries it in lower case.
        type(transfer.findViewById(2131296959), "A1B2C3D4E5F6");
        ((CheckBox) transfer.findViewById(2131296395)).setChecked(true);
        press(transfer, DialogInterface.BUTTON_POSITIVE);

        // The refused transfer ends on the same error title as the refused purchase.
        until(() -> server.last("transferirLicencia") != null && title().equals(screen.getString(2131886231)));
        Map<String, String> sent = server.last("transferirLicencia");
        assertEquals(userId(), sent.get("cc"));
        assertEquals("a1b2c3d4e5f6", sent.get("id_usuario_nuevo"));
        // After the refusal the screen stays open.
        assertFalse(screen.isFinishing());
        assertEquals("kept", licence().getString("codigo", ""));
    }

    @Test
    public void theNewUserIdMustBeTwelveHexDigitsOtherThanOurs() {
        MiLicenciaActivity screen = myLicence();
        click(screen, 2131297159);
        AlertDialog transfer = dialog();
        CheckBox confirm = transfer.findViewById(2131296395);
        com.google.android.material.textfield.TextInputLayout field = transfer.findViewById(2131297024);

        // The 'g' is not a hex digit: the confirm box stays disabled and the field shows the first
        // error text.
        type(transfer.findViewById(2131296959), "a1b2c3d4e5g6");
        assertFalse(confirm.isEnabled());
        assertEquals(screen.getString(2131886850), field.getError().toString());
        // The device's own id is rejected even in upper case, with a different error, so the
        // comparison ignores case.
        type(transfer.findViewById(2131296959), userId().toUpperCase());
        assertFalse(confirm.isEnabled());
        assertEquals(screen.getString(2131886851), field.getError().toString());
        // Six hex digits are too few to enable the confirm box.
        type(transfer.findViewById(2131296959), "a1b2c3");
        assertFalse(confirm.isEnabled());
        type(transfer.findViewById(2131296959), "a1b2c3d4e5f6");
        assertTrue(confirm.isEnabled());
        // A valid id enables the box, but the positive button waits for the box to be ticked.
        assertFalse(transfer.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()); // until it is ticked
    }
}
