package net.pridabex.pagomovilsms;

class IntPair
{
    private final int FIRST;
    private final int SECOND;

    IntPair(int i1, int i2)
    {
        FIRST = i1;
        SECOND = i2;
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
