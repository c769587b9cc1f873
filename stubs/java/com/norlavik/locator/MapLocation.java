// Stand-in for the locator SDK's map location (outside code that can't be had): a ground-truth point on a floor.
package com.norlavik.locator;

public class MapLocation
{
    double x;
    double y;
    int floor;
    long timestamp;

    public void setX(Distance x)
    {
        this.x = x.mm();
    }

    public void setY(Distance y)
    {
        this.y = y.mm();
    }

    public void setFloor(int floor)
    {
        this.floor = floor;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }
}
