// Stand-in for the locator SDK's distance unit (outside code that can't be had): the unit and its size in millimetres.
package com.norlavik.locator;

public enum DistanceUnit
{
    mm(1.0);

    final double millimetres;

    DistanceUnit(double millimetres)
    {
        this.millimetres = millimetres;
    }
}
