/*
 * Robolectric tests of AppUtils.validateField. Service codes are used as validation types, each
 * checked against one valid sample and some invalid ones. A separate test checks the two
 * validation types of the PDS login, read from string resources.
 */
package net.pridabex.pagomovilsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The number each service family takes (the service code is the validation type its form checks), and the PDS login fields. */
@RunWith(RobolectricTestRunner.class)
public class PdsRulesTest {

    /**
     * For every code, good must pass and each bad value must fail. The assertion message names
     * both the code and the value, so a failure shows which pair broke.
     */
    private static void accepts(String[] codes, String good, String... bad) {
        for (String code : codes) {
            assertTrue(code + " " + good, AppUtils.validateField(code, good));
            for (String b : bad) assertFalse(code + " " + b, AppUtils.validateField(code, b));
        }
    }

    @Test
    public void mobileLinesTakeElevenDigitsOfTheirOperator() {
        // Each operator takes eleven digits with its own prefix. For example, movistar accepts
        // 04241234567 but rejects the 0412 prefix and the ten-digit 0424123456.
        accepts(new String[]{"movistar"}, "04241234567", "04121234567", "0424123456");
        accepts(new String[]{"digitel", "digitelPospago"}, "04121234567", "04141234567", "041212345678");
        accepts(new String[]{"movilnet", "movilnetPospago"}, "04261234567", "04241234567", "0416123456");
    }

    @Test
    public void fixedLinesAndTvTakeTheirOwnFormats() {
        accepts(new String[]{"movistarFijo", "digitelFijo", "digitelFijoPospago", "cantvHablaYa", "cantvPospago"},
                "02121234567", "04121234567", "0212123456");
        accepts(new String[]{"cantvSatelital"}, "07123456789", "02123456789");
        // These codes take exactly ten digits: nine and eleven both fail.
        accepts(new String[]{"movistarPospago", "movistarFijoPospago", "movistarTvPospago", "inter", "interPospago"},
                "1234567890", "123456789", "12345678901");
        accepts(new String[]{"movistarTv"}, "12345678", "1234567");
        accepts(new String[]{"simpleTv"}, "123456789012", "12345678901");
        // Five digits pass, while four and ten fail.
        accepts(new String[]{"netuno", "billeteraMovil"}, "12345", "1234", "1234567890");
    }

    @Test
    public void utilitiesTakeTheirContractNumbers() {
        // corpoelec takes thirteen digits starting 10000. A leading 2 fails, and so do twelve
        // digits.
        accepts(new String[]{"corpoelec"}, "1000012345678", "2000012345678", "100001234567");
        accepts(new String[]{"aguasdemonagas", "hidroamazonas", "hidroandes", "hidrocaribe", "hidrocentro", "hidrollanos"},
                "1234567", "123456", "1234567890123");
        accepts(new String[]{"hidrofalcon", "hidropaez", "hidrolago", "hidrosuroeste", "aguasdeyaracuy"},
                "123456", "12345", "1234567890123");
        // hidrocapital passes seven digits and fails eight.
        accepts(new String[]{"hidrocapital"}, "1234567", "12345678");
    }

    @Test
    public void theLoginTakesAUserCodeAndASixCharacterPassword() {
        // The validation type names come from string resources, so the app must be available
        // through RuntimeEnvironment.
        PdsLoginActivityFields fields = new PdsLoginActivityFields();
        assertTrue(AppUtils.validateField(fields.user, "12345678"));
        assertFalse(AppUtils.validateField(fields.user, "ana pérez"));
        assertTrue(AppUtils.validateField(fields.password, "secreta1"));
        // A five-character password fails, matching the six-character minimum the method name
        // states.
        assertFalse(AppUtils.validateField(fields.password, "12345"));
        // The password's validation type equals the resource nombre_campo_claveSms_form, so the
        // login password is checked by the same rule as that field.
        assertEquals(fields.password, org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.nombre_campo_claveSms_form));
    }

    /** The validation types PdsLoginActivity checks its two fields with. */
    private static final class PdsLoginActivityFields {
        /**
         * Read when the object is built, which needs the Robolectric application to be up.
         */
        final String user = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.i_e);
        final String password = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.password);
    }
}
