// Plain stand-in for the SDK's map renderer (outside code that can't be had): its default colours.
package com.norlavik.surface.library;

import android.graphics.Color;

public class DefaultSurfacePainterConfiguration
{
    public static SurfacePainterConfiguration getConfiguration()
    {
        return new SurfacePainterConfiguration(Color.DKGRAY, Color.WHITE, Color.BLACK);
    }
}
