/*
 * Plain JUnit checks of static helpers. They cover field validation chosen by a type name, amount
 * formatting with a comma decimal and optional dot grouping, parsing amounts that carry a currency
 * prefix, rounding up to a number of decimals, and rewriting secure addresses as plain ones.
 */
package net.pridabex.pagomovilsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppUtilsTest {

    @Test
    public void validatesFieldsByTheirRules() {
        assertTrue(AppUtils.validateByType("celular", "04141234567", false));
        // The length is right but the "0415" prefix is rejected; the next line fails on ten
        // digits.
        assertFalse(AppUtils.validateByType("celular", "04151234567", false));
        assertFalse(AppUtils.validateByType("celular", "0414123456", false));
        assertTrue(AppUtils.validateByType("cedula", "12345678", false));
        assertFalse(AppUtils.validateByType("cedula", "1234", false));
        assertTrue(AppUtils.validateByType("corpoelec", "1000012345678", false));
        assertFalse(AppUtils.validateByType("corpoelec", "2000012345678", false));
        // The third argument lets an empty "cc" pass; without it the same value fails.
        assertTrue(AppUtils.validateByType("cc", "", true));
        assertFalse(AppUtils.validateByType("cc", "", false));
        // An unknown type fails even when the third argument is true.
        assertFalse(AppUtils.validateByType("desconocido", "123", true));
    }

    @Test
    public void formatsAndParsesAmounts() {
        // 1234.567 rounded to 2 decimals is 1234,57; grouping adds the dot, giving 1.234,57.
        assertEquals("1.234,57", AppUtils.formatDecimalFr(1234.567, 2, true));
        assertEquals("1234,57", AppUtils.formatDecimalFr(1234.567, 2, false));
        // With zero decimals, 1234.567 rounds half up to 1235.
        assertEquals("1235", AppUtils.formatDecimalFr(1234.567, 0, false));
        assertEquals(12.5, AppUtils.parseAmount("12,5"), 0);
        assertEquals(1250.75, AppUtils.parseAmount("Bs 1250,75"), 0);
        // Text with no digits parses to 0.0.
        assertEquals(0.0, AppUtils.parseAmount("Bs"), 0);
    }

    @Test
    public void roundsUpOnlyWhatHasMoreDecimals() {
        // 1.1 already fits in two decimals and is kept; 1.231 goes up to 1.24, not to the nearer
        // 1.23.
        assertEquals(1.1, AppUtils.roundUpDecimals(1.1, 2), 0);
        assertEquals(1.24, AppUtils.roundUpDecimals(1.231, 2), 0);
    }

    @Test
    public void turnsSecureAddressesIntoPlainOnes() {
        assertEquals("http://api.example/ws/guardarNombre", NetworkErrorMessage.toHttp("https://api.example/ws/guardarNombre"));
        // An address that is already plain comes back unchanged.
        assertEquals("http://api.example/ws/x", NetworkErrorMessage.toHttp("http://api.example/ws/x"));
    }
}
