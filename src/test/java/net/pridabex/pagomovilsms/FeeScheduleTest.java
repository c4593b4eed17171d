/*
 * Unit tests for how FeeSchedule parses four semicolon-separated numbers, read as a primary rate
 * and amount then a secondary rate and amount, and for the exceptions it throws on bad input.
 */
package net.pridabex.pagomovilsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class FeeScheduleTest {

    @Test
    public void readsTwoRateAndMinimumPairs() {
        FeeSchedule fees = new FeeSchedule("0.003;0.01;0.015;0.01");
        assertEquals(0.003, fees.getPrimaryRate(), 0);
        assertEquals(0.01, fees.getPrimaryAmount(), 0);
        assertEquals(0.015, fees.getSecondaryRate(), 0);
        assertEquals(0.01, fees.getSecondaryAmount(), 0);
    }

    /** No default is invented: MainActivity stores the default string when the server fails. */
    @Test
    public void failsOnAShortOrMalformedString() {
        // With two values, the third and fourth indexes are missing, so construction fails with
        // ArrayIndexOutOfBoundsException.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new FeeSchedule("0.003;0.01"));
        // Decimal commas are not parsed and give NumberFormatException.
        assertThrows(NumberFormatException.class, () -> new FeeSchedule("0,003;0,01;0,015;0,01"));
    }
}
