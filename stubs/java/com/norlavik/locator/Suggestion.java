// Stand-in for the locator SDK's next-point suggestion (outside code that can't be had).
package com.norlavik.locator;

public class Suggestion
{
    private final Coordinate2D mapPoint;
    private final boolean reachable;

    Suggestion(Coordinate2D mapPoint, boolean reachable)
    {
        this.mapPoint = mapPoint;
        this.reachable = reachable;
    }

    public boolean getReachable()
    {
        return reachable;
    }

    public Coordinate2D getMap_point()
    {
        return mapPoint;
    }
}
