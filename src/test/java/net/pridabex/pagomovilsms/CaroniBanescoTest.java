/*
 * Robolectric tests drive two bank activities' pago-móvil forms and one query screen end to end. A
 * helper fills each form's required fields, the test clicks submit, reads the confirmation text
 * and checks the outgoing SMS's short-code destination and body. It then reports a delivery result
 * and checks the log line and the saved-payee count. Each test calls host(true) before opening its
 * activity, and later helpers read what earlier steps produced, so the order click, confirm,
 * report matters. Refusal tests start from a filled, enabled form and break one field at a time.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.BankScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CAR-1, BAN-1, BAN-2 and their forms' refusals. */
@RunWith(RobolectricTestRunner.class)
public class CaroniBanescoTest {

    /**
     * Fills only the fields the submit button needs: id number, 11-digit phone, amount, the first
     * bank in the picker and a two-character code. The concept, favourite and alias fields are
     * left to each test.
     */
    private static void fillCaroni(Activity a) {
        type(a, R.id.input_pm_name, "12345678");
        type(a, R.id.input_pm_phone, "04161234567");
        type(a, R.id.input_pm_amount, "120");
        click(a, R.id.input_pm_bank);
        pick(0);
        type(a, R.id.input_pm_document, "A1");
    }

    /**
     * On this form the id field takes the phone number and the name field takes the id number.
     * "45,5" uses a decimal comma and later appears as "45,50".
     */
    private static void fillBanesco(Activity a) {
        type(a, R.id.pm_name_input, "12345678");
        type(a, R.id.pm_id_input, "04121234567");
        type(a, R.id.pm_amount_input, "45,5");
        click(a, R.id.pm_bank_input);
        pick(0);
    }

    // CAR-1
    @Test
    public void caroniPagoMovilSendsTheSmsAndOnDeliveryLogsItAndSavesThePayee() {
        host(true);
        BancoCaroniActivity a = open(BancoCaroniActivity.class, "");
        fillCaroni(a);
        type(a, R.id.input_pm_concept, "cena");
        ((CheckBox) a.findViewById(R.id.favorite_checkbox)).setChecked(true);
        type(a, R.id.input_pm_optional, "Pedro");
        // The button is already enabled with the required fields and the optional extras set, so
        // the click below really submits.
        assertTrue(a.findViewById(R.id.button_pm_form_submit).isEnabled());
        click(a, R.id.button_pm_form_submit);
        // Worked case: the typed "12345678" gains the V- prefix, "04161234567" is shown as
        // 0416-123-4567 and "120" as 120,00.
        assertTrue(confirm().contains("V-12345678, teléfono 0416-123-4567, por Bs. 120,00"));
        assertEquals("8822", lastSms().getDestinationAddress());
        // The body carries the first bank's code 0102, the raw phone, the id without a hyphen, the
        // amount with two decimals, and the code from fillCaroni at the end.
        assertEquals("PAGO 0102 04161234567 V12345678 120,00 A1", lastSms().getText());
        report(Activity.RESULT_OK);
        assertTrue(lastLog().startsWith("Pago móvil de Bs. 120,00 a V-12345678, tel. 0416-123-4567"));
        // One payee is saved because the favourite box was ticked before sending.
        assertEquals(1, count("frecuentes"));
    }

    @Test
    public void caroniFormRefusesAMalformedPhoneAndABadCode() {
        host(true);
        BancoCaroniActivity a = open(BancoCaroniActivity.class, "");
        fillCaroni(a);
        assertTrue(a.findViewById(R.id.button_pm_form_submit).isEnabled());
        // Nine digits: the button turns off as soon as the phone is no longer 11 digits.
        type(a, R.id.input_pm_phone, "041612345");
        assertFalse(a.findViewById(R.id.button_pm_form_submit).isEnabled());
        type(a, R.id.input_pm_phone, "04161234567");
        // The phone is restored first, so only the three-character code can keep the button
        // disabled.
        type(a, R.id.input_pm_document, "A12");
        assertFalse(a.findViewById(R.id.button_pm_form_submit).isEnabled());
    }

    // BAN-1
    @Test
    public void banescoPagoMovilSendsTheSmsAndOnDeliveryLogsItAndSavesThePayee() {
        host(true);
        BancoBanescoActivity a = open(BancoBanescoActivity.class, "");
        fillBanesco(a);
        type(a, R.id.pm_note_input, "luz");
        ((CheckBox) a.findViewById(R.id.pm_extra_checkbox)).setChecked(true);
        type(a, R.id.pm_extra_input, "Rosa");
        click(a, R.id.pm_submit_button);
        // This form groups the phone as 0412-1234567, unlike the 4-3-4 grouping of the other form.
        assertTrue(confirm().contains("V-12345678, teléfono 0412-1234567, por Bs. 45,50"));
        assertEquals("2846", lastSms().getDestinationAddress());
        // Unlike the other form, no trailing code follows the amount.
        assertEquals("PAGAR 0102 04121234567 V12345678 45,50", lastSms().getText());
        report(Activity.RESULT_OK);
        assertTrue(lastLog().startsWith("Pago móvil de Bs. 45,50 a V-12345678, tel. 0412-1234567"));
        assertEquals(1, count("frecuentes"));
    }

    @Test
    public void banescoFormRefusesAMalformedPhoneAndAnEmptyId() {
        host(true);
        BancoBanescoActivity a = open(BancoBanescoActivity.class, "");
        fillBanesco(a);
        assertTrue(a.findViewById(R.id.pm_submit_button).isEnabled());
        // An 8-digit value in the phone field is refused.
        type(a, R.id.pm_id_input, "12345678");
        assertFalse(a.findViewById(R.id.pm_submit_button).isEnabled());
        type(a, R.id.pm_id_input, "04121234567");
        // Clearing the id number alone disables the button again.
        type(a, R.id.pm_name_input, "");
        assertFalse(a.findViewById(R.id.pm_submit_button).isEnabled());
    }

    // BAN-2
    @Test
    public void banescoQuerySendsBankAndNumber() {
        host(true);
        // The "ban-cs" shortcut opens the query screen instead of the payment form, and its fields
        // have their own ids.
        BancoBanescoActivity a = open(BancoBanescoActivity.class, "ban-cs");
        click(a, R.id.bank_input);
        pick(0);
        type(a, R.id.account_input, "04121234567");
        click(a, R.id.submitButton);
        confirm();
        assertEquals("2846", lastSms().getDestinationAddress());
        // The query body is the bank code followed by the number typed.
        assertEquals("CONSULTA 0102 04121234567", lastSms().getText());
        report(Activity.RESULT_OK);
        assertEquals("Consulta Banesco enviada", lastLog());
    }

    @Test
    public void banescoASecondSendBeforeTheFirstReportLogsOnlyOnceOnDelivery() {
        // Two sends are confirmed before any delivery result arrives, and a single RESULT_OK must
        // still add only one row to "registros".
        host(true);
        BancoBanescoActivity a = open(BancoBanescoActivity.class, "");
        fillBanesco(a);
        click(a, R.id.pm_submit_button);
        confirm();
        click(a, R.id.pm_submit_button);
        confirm();
        report(Activity.RESULT_OK);
        assertEquals(1, count("registros"));
    }
}
