// Stand-in for the locator SDK's 2D map point (outside code that can't be had).
package com.norlavik.locator;

public class Coordinate2D
{
    private final Distance x;
    private final Distance y;

    public Coordinate2D(int x, int y, DistanceUnit unit)
    {
        this.x = new Distance(x, unit);
        this.y = new Distance(y, unit);
    }

    public Distance getX()
    {
        return x;
    }

    public Distance getY()
    {
        return y;
    }
}
