// Stand-in for the locator SDK's distance (outside code that can't be had): a length whose number value is in metres.
package com.norlavik.locator;

public class Distance extends Number
{
    private final double millimetres;

    public Distance(int value, DistanceUnit unit)
    {
        millimetres = value * unit.millimetres;
    }

    public double mm()
    {
        return millimetres;
    }

    @Override
    public double doubleValue()
    {
        return millimetres / 1000.0;
    }

    @Override
    public float floatValue()
    {
        return (float) doubleValue();
    }

    @Override
    public long longValue()
    {
        return (long) doubleValue();
    }

    @Override
    public int intValue()
    {
        return (int) doubleValue();
    }
}
