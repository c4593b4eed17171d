/*
 * Exercises the payment activity through BankFormHost helpers. prepare picks direct SMS or the
 * messaging app, and open starts the activity with a shortcut code. sms and broadcast let a test
 * read the last message and fire the sent and delivered actions. The local sendDelivered helper
 * checks destination 2100 and the body, fires both broadcasts and compares the log, and each
 * direct-SMS test ends with it. The tests also cover choosing an alias through AliasActivity's
 * result, refusing codes that are not four digits, the info pages picked through the
 * "instrucciones_res" extra, the bank's phone link and the reset.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.app;
import static net.pridabex.pagomovilsms.BankFormHost.*;
import static net.pridabex.pagomovilsms.BankScreens.click;
import static net.pridabex.pagomovilsms.BankScreens.lastLog;
import static net.pridabex.pagomovilsms.BankScreens.type;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static net.pridabex.pagomovilsms.SmsScreens.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Banco100BancoTest {

    /**
     * Fires the sent broadcast and then the delivered broadcast, and compares the log only after
     * both.
     */
    private static void sendDelivered(String body, String log) {
        assertEquals("2100", sms().getDestinationAddress());
        assertEquals(body, sms().getText());
        broadcast("SMS_SENT_ACTION");
        broadcast("SMS_DELIVERED_ACTION");
        assertEquals(log, lastLog());
    }

    @Test
    public void paymentToAnAliasChosenFromTheAliasList() {
        prepare(true);
        // An alias row is written straight into the "alias" table through BeneficiaryStore's
        // writable database before the activity opens.
        ContentValues alias = new ContentValues();
        alias.put("alias", "juanperez");
        new BeneficiaryStore(app()).getWritableDatabase().insert("alias", null, alias);
        Banco100BancoActivity a = open(Banco100BancoActivity.class, "");
        TextInputLayout recipient = a.findViewById(R.id.affiliated_layout);
        // The recipient field's end icon starts AliasActivity with 0156 in the "banco" extra. The
        // test then answers with RESULT_OK and an "alias" extra, and that value must land in the
        // recipient field.
        recipient.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        idle();
        Intent aliases = shadowOf(a).getNextStartedActivity();
        assertEquals(AliasActivity.class.getName(), aliases.getComponent().getClassName());
        assertEquals("0156", aliases.getStringExtra("banco"));
        shadowOf(a).receiveResult(aliases, Activity.RESULT_OK, new Intent().putExtra("alias", "juanperez"));
        idle();
        assertEquals("juanperez", ((TextView) a.findViewById(R.id.affiliated_field)).getText().toString());
        type(a, R.id.amount_field, "120");
        type(a, R.id.sms_code_field, "4321");
        type(a, R.id.descr_field, "Factura 9");
        click(a, R.id.submit_button);
        confirm();
        // The SMS writes the amount with a dot, 120.00, while the log uses a comma, 120,00. The
        // log adds the reference only here; the messaging-app test types none, and its log has no
        // reference part.
        sendDelivered("PAGAR juanperez 120.00 4321",
                "100% Banco: pago de Bs. 120,00 a juanperez, referencia Factura 9 enviado por SMS.");
    }

    @Test
    public void paymentByTheMessagingApp() {
        prepare(false);
        Banco100BancoActivity a = open(Banco100BancoActivity.class, "");
        type(a, R.id.affiliated_field, "maria");
        // 5,5 typed with a comma reaches the SMS body as 5.50 and the log as 5,50.
        type(a, R.id.amount_field, "5,5");
        type(a, R.id.sms_code_field, "1111");
        click(a, R.id.submit_button);
        confirm();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("smsto:2100", sms.getDataString());
        assertEquals("PAGAR maria 5.50 1111", sms.getStringExtra("sms_body"));
        assertEquals("100% Banco: pago de Bs. 5,50 a maria enviado desde la aplicación de mensajes.", lastLog());
    }

    @Test
    public void balanceFromItsShortcut() {
        prepare(true);
        Banco100BancoActivity a = open(Banco100BancoActivity.class, "100-cs");
        type(a, R.id.registroPhoneInput, "4321");
        click(a, R.id.registroButton);
        confirm();
        sendDelivered("SALDO 4321", "100% Banco: consulta de saldo enviada por SMS.");
    }

    @Test
    public void theFormsRefuseACodeThatIsNotFourDigits() {
        prepare(true);
        Banco100BancoActivity a = open(Banco100BancoActivity.class, "");
        // Keeps the current last-message object so that the final assertSame proves no new SMS was
        // produced.
        Object before = sms();
        type(a, R.id.affiliated_field, "maria");
        type(a, R.id.amount_field, "5");
        // A five-digit code disables submit. In the form opened from the drawer, a three-digit
        // code disables registroButton.
        type(a, R.id.sms_code_field, "12345");
        assertFalse(a.findViewById(R.id.submit_button).isEnabled());
        drawer(a, R.id.nav_view, R.id.nav_vouchers);
        type(a, R.id.registroPhoneInput, "123");
        assertFalse(a.findViewById(R.id.registroButton).isEnabled());
        assertSame(before, sms());
    }

    @Test
    public void infoPagesAffiliationAndTheBanksPhone() {
        prepare(true);
        Banco100BancoActivity a = open(Banco100BancoActivity.class, "");
        drawer(a, R.id.nav_view, R.id.nav_account);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(InstruccionesActivity.class.getName(), page.getComponent().getClassName());
        // Each info page is InstruccionesActivity, and the page is told apart only by the raw
        // resource id in "instrucciones_res".
        assertEquals(R.raw.account_2_100, page.getIntExtra("instrucciones_res", 0));
        drawer(a, R.id.nav_view, R.id.nav_credit_card_to_credit_card);
        assertEquals(R.raw.card_2_100, shadowOf(a).getNextStartedActivity().getIntExtra("instrucciones_res", 0));
        drawer(a, R.id.nav_view, R.id.nav_instructions);
        assertEquals(R.raw.sms_instructions_100, shadowOf(a).getNextStartedActivity().getIntExtra("instrucciones_res", 0));
        drawer(a, R.id.nav_view, R.id.nav_withholdings);
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(DetallesAfiliacionActivity.class.getName(), details.getComponent().getClassName());
        // The details screen is told which operator to show through the extra whose key is the
        // string R.string.extraOperator.
        assertEquals("100banco", details.getStringExtra(a.getString(R.string.extraOperator)));
        NavigationView nav = a.findViewById(R.id.nav_view);
        nav.getHeaderView(0).findViewById(R.id.phone).performClick();
        assertEquals("tel:02122068200", shadowOf(a).getNextStartedActivity().getDataString());
        Banco100BancoActivity b = open(Banco100BancoActivity.class, "100-ab");
        // The "100-ab" shortcut code opens the same account page on launch.
        assertEquals(R.raw.account_2_100, shadowOf(b).getNextStartedActivity().getIntExtra("instrucciones_res", 0));
    }

    @Test
    public void resetForgetsTheCodeAndShowsTheInstructionsAgain() {
        prepare(true);
        SharedPreferences prefs = app().getSharedPreferences("pagomovilsms", 0);
        // Stores a code and turns the instructions off first, so that both the removed code and
        // the newly started instructions page show the reset's effect.
        prefs.edit().putString(app().getString(R.string.pinPreference), "4321")
                .putBoolean(app().getString(R.string.show_instructionsPreference), false).commit();
        Banco100BancoActivity a = open(Banco100BancoActivity.class, "");
        drawer(a, R.id.nav_view, R.id.nav_reset);
        confirm();
        assertFalse(prefs.contains(app().getString(R.string.pinPreference)));
        assertEquals(R.raw.sms_instructions_100, shadowOf(a).getNextStartedActivity().getIntExtra("instrucciones_res", 0));
    }
}
