// Stand-in for the locator SDK's native vector of doubles (outside code that can't be had).
package com.norlavik.locator;

public class CppVectorOfDoubles
{
    private final double[] values;

    CppVectorOfDoubles(double[] values)
    {
        this.values = values;
    }

    public long size()
    {
        return values.length;
    }

    public double get(int index)
    {
        return values[index];
    }
}
