// Stand-in for the locator SDK's coordinate (outside code that can't be had): millimetres and floor level.
package com.norlavik.shared;

public class Coordinate
{
    public final int x;
    public final int y;
    public final int z;

    public Coordinate(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString()
    {
        return "Coordinate(" + x + ", " + y + ", " + z + ")";
    }
}
