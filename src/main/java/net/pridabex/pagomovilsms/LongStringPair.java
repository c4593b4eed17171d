/*
 * PAIRS A LONG WITH A STRING. BOTH ARE FIXED AT CONSTRUCTION AND CAN ONLY BE READ BACK THROUGH THE
 * GETTERS.
 */
package net.pridabex.pagomovilsms;

class LongStringPair
{
    private final long NUMBER;
    private final String TEXT;

    LongStringPair(long num, String text)
    {
        NUMBER = num;
        // THE STRING REFERENCE IS STORED AS PASSED, SO A NULL STAYS NULL.
        TEXT = text;
    }

    String getText()
    {
        return TEXT;
    }

    long getNumber()
    {
        return NUMBER;
    }

} // End of class
