/*
 * Runs the bank activity's forms under Robolectric and checks, for each operation, the SMS
 * destination and body, the log line and the rows kept in the beneficiary tables. Local helpers
 * pick drawer items by calling the activity's onNavigationItemSelected directly, click header
 * views, and take the next started intent from the activity's shadow. idle is called after each
 * such action, before its effects are checked. host(false) selects the messaging-app channel: the
 * form then starts an ACTION_SENDTO intent and logs at once. With host(true) the log waits until
 * report hands in the send result. The first open of the activity also starts the instructions
 * screen, which several tests pull off the intent queue before checking the intent they care
 * about.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.BankScreens.*;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** BCR-1 … BCR-5, the Bancaribe forms' refusals, and the shared bank-screen jobs B-S1 … B-S5. */
@RunWith(RobolectricTestRunner.class)
public class BancaribeTest {

    /**
     * Selects the item through the activity's own navigation handler instead of tapping the
     * drawer, then idles so that started intents and dialogs are in place.
     */
    private static void drawer(Activity a, int itemId) {
        MenuItem item = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(itemId);
        ((BancoBancaribeActivity) a).onNavigationItemSelected(item);
        idle();
    }

    /**
     * Header views belong to header 0 of the NavigationView rather than to the activity layout, so
     * they are reached through getHeaderView(0).
     */
    private static void header(Activity a, int viewId) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(viewId).performClick();
        idle();
    }

    private static Intent next(Activity a) {
        // Removes the next started intent from the shadow's queue and returns it, or null when
        // nothing is left. Because each call consumes an intent, calling next once skips the
        // instructions intent.
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * The amount is typed as 150,5 with a decimal comma; it reaches the SMS and the log as 150,50.
     */
    private static void fillPagoMovil(Activity a) {
        type(a, R.id.input_name9, "12345678");
        type(a, R.id.input_phone9, "04141234567");
        type(a, R.id.input_amount9, "150,5");
        click(a, R.id.input_account9);
        pick(4); // 0114 Bancaribe
    }

    // BCR-1
    @Test
    public void pagoMovilSendsTheSmsAndOnDeliveryLogsItAndSavesThePayee() {
        host(true);
        BancoBancaribeActivity a = open(BancoBancaribeActivity.class, "");
        fillPagoMovil(a);
        ((CheckBox) a.findViewById(R.id.check_save9)).setChecked(true);
        type(a, R.id.input_alias9, "Ana");
        click(a, R.id.button_pay9);
        // confirm returns the dialog text, which must already show the formatted id, phone and
        // amount before anything is sent.
        assertTrue(confirm().contains("V-12345678, teléfono 0414-1234567, por Bs. 150,50"));

        assertEquals("22741", lastSms().getDestinationAddress());
        assertEquals("PAGAR 0114 04141234567 V12345678 150,50", lastSms().getText());
        // Nothing is logged yet. report(RESULT_OK) hands in the send result, after which the log
        // line appears and the frequent is stored.
        assertNull(lastLog());
        report(Activity.RESULT_OK);
        assertEquals("Pago móvil Bancaribe de Bs. 150,50 a V-12345678, tel. 0414-1234567, 0114 - Bancaribe",
                lastLog());
        // count reads the "frecuentes" table; it holds one row because the save box was ticked
        // with an alias.
        assertEquals(1, count("frecuentes"));
    }

    // BCR-1 in the "messaging app" channel mode
    @Test
    public void pagoMovilInMessagingAppModeStartsSendtoAndLogsAtOnce() {
        host(false);
        BancoBancaribeActivity a = open(BancoBancaribeActivity.class, "");
        next(a); // the instructions of the first entry
        fillPagoMovil(a);
        click(a, R.id.button_pay9);
        confirm();
        // The message is handed over as an smsto: URI plus an sms_body extra, and the log is
        // written immediately, with no report step.
        Intent sendto = next(a);
        assertEquals(Intent.ACTION_SENDTO, sendto.getAction());
        assertEquals(Uri.parse("smsto:22741"), sendto.getData());
        assertEquals("PAGAR 0114 04141234567 V12345678 150,50", sendto.getStringExtra("sms_body"));
        assertTrue(lastLog().startsWith("Pago móvil Bancaribe de Bs. 150,50 a V-12345678"));
    }

    @Test
    public void pagoMovilFormRefusesAMalformedPhoneAndAZeroAmount() {
        host(true);
        BancoBancaribeActivity a = open(BancoBancaribeActivity.class, "");
        fillPagoMovil(a);
        assertTrue(a.findViewById(R.id.button_pay9).isEnabled());
        // A ten-digit phone disables the button, and so does amount 0. With valid values restored,
        // ticking save without an alias keeps the button off.
        type(a, R.id.input_phone9, "0212123456");
        assertFalse(a.findViewById(R.id.button_pay9).isEnabled());
        type(a, R.id.input_phone9, "04141234567");
        type(a, R.id.input_amount9, "0");
        assertFalse(a.findViewById(R.id.button_pay9).isEnabled());
        type(a, R.id.input_amount9, "5");
        ((CheckBox) a.findViewById(R.id.check_save9)).setChecked(true); // saving needs an alias
        assertFalse(a.findViewById(R.id.button_pay9).isEnabled());
    }

    // BCR-2
    @Test
    public void balanceQuerySendsTheChosenAccountCode() {
        host(true);
        BancoBancaribeActivity a = open(BancoBancaribeActivity.class, "banc-cs");
        click(a, R.id.bankCode);
        // The second entry of the picker is sent as the code CA and is named Cuenta de ahorro in
        // the log.
        pick(1);
        click(a, R.id.selectButton);
        confirm();
        assertEquals("22741", lastSms().getDestinationAddress());
        assertEquals("CA", lastSms().getText());
        report(Activity.RESULT_OK);
        assertEquals("Consulta de saldo Bancaribe de la cuenta Cuenta de ahorro", lastLog());
    }

    // BCR-3
    @Test
    public void ownAccountsTransferSendsFromOneAccountToTheOther() {
        host(true);
        BancoBancaribeActivity a = open(BancoBancaribeActivity.class, "banc-trap");
        type(a, 2131296964, "200");
        click(a, 2131296952);
        pick(0);
        click(a, 2131296343);
        assertTrue(confirm().contains("Cuenta corriente a tu cuenta Cuenta de ahorro la cantidad de Bs. 200,00"));
        assertEquals("22741", lastSms().getDestinationAddress());
        // The message carries the source account code, the amount with two decimals and the
        // destination code, in that order: CC, 200,00, CA.
        assertEquals("TRP CC 200,00 CA", lastSms().getText());
        report(Activity.RESULT_OK);
        assertTrue(lastLog().startsWith("Transferencia entre cuentas propias (de cuenta corriente a cuenta de ahorro)"));
    }

    // BCR-4
    @Test
    public void thirdPartyTransferSendsToTheAliasAndStoresIt() {
        host(true);
        BancoBancaribeActivity a = open(BancoBancaribeActivity.class, "banc-trat");
        // The alias, the first account choice and amount 75 produce TRT mama 75,00 CC. After the
        // send result, the alias is kept as one row in the "alias" table.
        type(a, R.id.aliasField, "mama");
        click(a, R.id.txtNames);
        pick(0);
        type(a, R.id.amountField, "75");
        click(a, R.id.sendBtn);
        confirm();
        assertEquals("22741", lastSms().getDestinationAddress());
        assertEquals("TRT mama 75,00 CC", lastSms().getText());
        report(Activity.RESULT_OK);
        assertEquals("Transferencia a terceros a mama (cuenta corriente) por Bs. 75,00", lastLog());
        assertEquals(1, count("alias"));
    }

    // BCR-5, with its aliases kept for AliasActivity
    @Test
    public void otherBankTransferSendsToTheBancaribeAliasAndOffersItInAliasActivity() {
        host(true);
        BancoBancaribeActivity a = open(BancoBancaribeActivity.class, "banc-trao");
        type(a, R.id.drop_bancaribe_field_alias, "tio");
        click(a, R.id.drop_bancaribe_field_bank);
        pick(0);
        type(a, R.id.drop_bancaribe_field_amount, "80");
        click(a, R.id.button_bancaribe_commit);
        confirm();
        assertEquals("22741", lastSms().getDestinationAddress());
        // The first bank choice adds the code 0102 after the amount. After the send result, the
        // alias is kept in the "alias_bancaribe" table.
        assertEquals("TRO tio 80,00 0102", lastSms().getText());
        report(Activity.RESULT_OK);
        assertEquals("Transferencia a otros bancos a tio (banco de venezuela) por Bs. 80,00", lastLog());
        assertEquals(1, count("alias_bancaribe"));

        // The end icon of the alias field's TextInputLayout starts AliasActivity, which is where
        // the kept aliases are offered.
        a.findViewById(R.id.text_bancaribe_field_alias)
                .findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        idle();
        assertEquals(AliasActivity.class.getName(), next(a).getComponent().getClassName());
    }

    // B-S1
    @Test
    public void drawerOpensTheAffiliationDetails() {
        host(true);
        BancoBancaribeActivity a = open(BancoBancaribeActivity.class, "");
        // Consumes the instructions intent from the first entry, so the next intent taken is the
        // one started by the drawer.
        next(a);
        drawer(a, R.id.nav_about);
        Intent details = next(a);
        assertEquals(DetallesAfiliacionActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives the affiliation text through the "banco_afiliacion" extra.
        assertEquals(a.getString(R.string.bancaribe_whatif), details.getStringExtra("banco_afiliacion"));
    }

    // B-S2
    @Test
    public void instructionsOpenOnFirstEntryUntilDontShowAgainAndFromTheDrawer() {
        Application app = host(true);
        BancoBancaribeActivity a = open(BancoBancaribeActivity.class, "");
        Intent instructions = next(a);
        assertEquals(InstruccionesActivity.class.getName(), instructions.getComponent().getClassName());

        // Builds the instructions activity from the exact intent that was started, ticks the
        // don't-show box, then runs pause, stop and destroy. The flag is asserted false only
        // afterwards, so it is expected to be written during that teardown.
        ActivityController<InstruccionesActivity> shown = Robolectric.buildActivity(InstruccionesActivity.class, instructions).setup();
        ((CheckBox) shown.get().findViewById(R.id.checkBoxDontShow)).setChecked(true);
        shown.pause().stop().destroy();
        SharedPreferences prefs = app.getSharedPreferences("pagomovilsms", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("bancaribe_mostrar_instrucciones", true));

        BancoBancaribeActivity again = open(BancoBancaribeActivity.class, "");
        // With the flag stored as false, opening again starts nothing, while the drawer item still
        // opens the instructions.
        assertNull(next(again));
        drawer(again, R.id.nav_intructions);
        assertEquals(InstruccionesActivity.class.getName(), next(again).getComponent().getClassName());
    }

    // B-S3
    @Test
    public void resetClearsTheSavedDataAndTheInstructionsFlag() {
        Application app = host(true);
        SharedPreferences prefs = app.getSharedPreferences("pagomovilsms", Context.MODE_PRIVATE);
        // Presetting the flag to false keeps the instructions from opening on entry, so the
        // instructions intent asserted at the end can only come from the reset.
        prefs.edit().putBoolean("bancaribe_mostrar_instrucciones", false).commit();
        BancoBancaribeActivity a = open(BancoBancaribeActivity.class, "");
        drawer(a, R.id.nav_pay);
        click(a, R.id.bankCode);
        pick(2); // "Efectivo" is kept as the selection and as the account
        // The select button stores the pick under the two query keys that the reset must later
        // delete.
        click(a, R.id.selectButton);
        drawer(a, R.id.nav_reset_data);
        confirm();
        assertFalse(prefs.contains("bancaribe_banco_consulta"));
        assertFalse(prefs.contains("bancaribe_cuenta_consulta"));
        assertFalse(prefs.contains("bancaribe_mostrar_instrucciones"));
        assertEquals(InstruccionesActivity.class.getName(), next(a).getComponent().getClassName());
    }

    // B-S4 (and the shortcut code banc-tel)
    @Test
    public void headerLinksDialTheBankAndOpenItsWebsiteAndTwitter() {
        host(true);
        BancoBancaribeActivity a = open(BancoBancaribeActivity.class, "banc-tel");
        // The "banc-tel" shortcut code dials the bank on open. The header views then dial the same
        // tel: URI and open two web pages, given as the data URIs of the started intents.
        Intent dial = next(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:05009540000"), dial.getData());

        header(a, R.id.dial_number_header);
        assertEquals(Uri.parse("tel:05009540000"), next(a).getData());
        header(a, R.id.link_header);
        assertEquals(Uri.parse("https://www.bancaribe.com.ve"), next(a).getData());
        header(a, R.id.support_header);
        assertEquals(Uri.parse("https://twitter.com/bancaribe"), next(a).getData());
    }

    // B-S5: the licence purchase opens the form pre-filled and gets RESULT_OK with its flag back
    @Test
    public void resultModeSendsThePrefilledPaymentAndReturnsTheFlag() {
        host(true);
        // The intent carries both licence flags and the semicolon-separated payment data. The
        // amount field arrives disabled, and at the end the result intent must carry pago_licencia
        // true.
        Intent intent = new Intent(Robolectric.setupActivity(Activity.class), BancoBancaribeActivity.class)
                .putExtra("licenciado", true).putExtra("pago_licencia", true)
                .putExtra("datos_pago", "J;000000000;04141234567;25.00;0102;Licencia Pago Móvil SMS");
        BancoBancaribeActivity a = AppScreens.open(BancoBancaribeActivity.class, intent);
        assertFalse(a.findViewById(R.id.input_amount9).isEnabled());
        click(a, R.id.button_pay9);
        confirm();
        assertEquals("22741", lastSms().getDestinationAddress());
        // Only the start of the body is checked: bank code 0102 and the phone taken from the data.
        assertTrue(lastSms().getText().startsWith("PAGAR 0102 04141234567 "));
        report(Activity.RESULT_OK);
        confirm(); // "sent" dialog
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("pago_licencia", false));
    }
}
