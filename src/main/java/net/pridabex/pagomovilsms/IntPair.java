/*
 * HOLDS TWO INTS THAT ARE FIXED BY THE CONSTRUCTOR AND CAN ONLY BE READ BACK THROUGH THE GETTERS.
 */
package net.pridabex.pagomovilsms;

class IntPair
{
    private final int FIRST;
    private final int SECOND;

    IntPair(int first, int second)
    {
        FIRST = first;
        SECOND = second;
    }

    int getSecond()
    {
        return SECOND;
    }

    int getFirst()
    {
        return FIRST;
    }

} // End of class
