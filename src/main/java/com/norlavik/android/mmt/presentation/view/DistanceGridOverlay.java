/*
 * Draws a translucent square grid over the building map, with the line spacing stored through
 * SettingsStore. One shared instance comes from getInstance, and every field except the context
 * and paint is static, so the surface, spacing and visibility are shared across the process.
 * Changing spacing or visibility asks the surface to repaint through updatePainter, and paint then
 * reads the spacing through getDistance.
 */
package com.norlavik.android.mmt.presentation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.norlavik.android.mmt.settings.SettingsStore;
import com.norlavik.surface.library.IndoorsSurface;
import com.norlavik.surface.library.IndoorsSurfaceOverlay;
import com.norlavik.surface.library.IndoorsSurfaceOverlayUtil;
import com.norlavik.surface.library.SurfacePainterConfiguration;
import com.norlavik.surface.library.SurfaceState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistanceGridOverlay implements IndoorsSurfaceOverlay {
    /**
     * The anonymous subclass's enclosing class resolves to DistanceGridOverlay, so the logger is
     * named after it.
     */
    private static final Logger log = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    private static long distance;
    private static boolean visible = true;
    private static DistanceGridOverlay instance;
    private static IndoorsSurface surface;
    private static boolean needsReload;

    private final Context context;
    private Paint paint;


    private DistanceGridOverlay(Context context) {
        if (surface == null)
            log.error("DistanceGridOverlay needs a reference to your IndoorsSurface");
        this.context = context;
        loadDistance();
    }

    /**
     * The surface is stored before the constructor runs because loadDistance calls
     * surface.updatePainter; later calls replace the surface but keep the first instance and its
     * context.
     */
    public static DistanceGridOverlay getInstance(Context context, IndoorsSurface surface) {
        DistanceGridOverlay.surface = surface;
        if (instance == null)
            instance = new DistanceGridOverlay(context);
        return instance;
    }

    public void setVisible(boolean visible) {
        // As in setDistance, a distance of zero or less keeps the grid hidden.
        DistanceGridOverlay.visible = visible && distance > 0;
        surface.updatePainter();
    }

    public long getDistance() {
        // needsReload makes the next read fetch the stored spacing again instead of returning the
        // cached static value.
        if (DistanceGridOverlay.needsReload) {
            loadDistance();
            DistanceGridOverlay.needsReload = false;
        }
        return distance;
    }

    public void setDistance(long distance) {
        DistanceGridOverlay.distance = distance;
        // A positive spacing also shows the grid and zero or less hides it; the value is saved
        // before the repaint.
        visible = distance > 0;
        saveDistance();
        surface.updatePainter();
    }

    private void loadDistance() {
        distance = SettingsStore.getGridOverlayRecording(context);
        visible = distance > 0;
        surface.updatePainter();
    }

    private void saveDistance() {
        SettingsStore.setGridOverlayRecording(context, distance);
    }

    @Override
    public void initialize(SurfacePainterConfiguration surfacePainterConfiguration) {
        paint = new Paint();
        // Alpha 136 of 255 leaves the lines about half transparent over the map.
        paint.setColor(Color.argb(136, 255, 0, 217));
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void paint(Canvas canvas, SurfaceState surfaceState) {

        if (!visible) {
            return;
        }

        IndoorsSurfaceOverlayUtil.CanvasCoordinate topLeft = IndoorsSurfaceOverlayUtil.buildingCoordinateToCanvasAbsolute(surfaceState, 0.0f, 0.0f);
        IndoorsSurfaceOverlayUtil.CanvasCoordinate bottomRight = new IndoorsSurfaceOverlayUtil.CanvasCoordinate();
        // The grid spans the whole tile area, which is its pixel width and height scaled by the
        // current zoom, measured from the canvas position of building origin 0,0.
        bottomRight.x = topLeft.x + surfaceState.currentTiles.getSumPixWidth() * surfaceState.mapZoomFactor;
        bottomRight.y = topLeft.y + surfaceState.currentTiles.getSumPixHeight() * surfaceState.mapZoomFactor;

        float distanceOnSurface = IndoorsSurfaceOverlayUtil.buildingDistanceToCanvasRelative(surfaceState, getDistance());
        // Both ends are included: with top 10, bottom 110 and a spacing of 25 on the canvas,
        // horizontal lines fall at 10, 35, 60, 85 and 110.
        for (float y = topLeft.y; y <= bottomRight.y; y += distanceOnSurface) {
            canvas.drawLine(topLeft.x, y, bottomRight.x, y, paint);
        }
        for (float x = topLeft.x; x <= bottomRight.x; x += distanceOnSurface) {
            canvas.drawLine(x, topLeft.y, x, bottomRight.y, paint);
        }

    }

    @Override
    public void destroy() {
    }
}
