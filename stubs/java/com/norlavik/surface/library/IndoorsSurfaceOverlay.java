// Plain stand-in for the SDK's map renderer (outside code that can't be had): something drawn over the map.
package com.norlavik.surface.library;

import android.graphics.Canvas;

public interface IndoorsSurfaceOverlay
{
    void initialize(SurfacePainterConfiguration configuration);

    void paint(Canvas canvas, SurfaceState surfaceState);

    void destroy();
}
