// Plain stand-in for the SDK's map renderer (outside code that can't be had): the colours the surface paints with.
package com.norlavik.surface.library;

public class SurfacePainterConfiguration
{
    final int backgroundColor;
    final int floorColor;
    final int outlineColor;

    SurfacePainterConfiguration(int backgroundColor, int floorColor, int outlineColor)
    {
        this.backgroundColor = backgroundColor;
        this.floorColor = floorColor;
        this.outlineColor = outlineColor;
    }
}
