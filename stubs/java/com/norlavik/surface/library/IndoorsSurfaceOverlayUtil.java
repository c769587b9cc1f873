// Plain stand-in for the SDK's map renderer (outside code that can't be had): building millimetres to canvas pixels.
package com.norlavik.surface.library;

import com.norlavik.shared.Coordinate;

/**
 * Canvas px = map offset + mm * zoom / mmPerPixel, the inverse of the surface centre's building
 * position (centre - map offset) / zoom * mmPerPixel.
 */
public class IndoorsSurfaceOverlayUtil
{
    public static class CanvasCoordinate
    {
        public float x;
        public float y;
    }

    public static CanvasCoordinate buildingCoordinateToCanvasAbsolute(SurfaceState state, Coordinate coordinate)
    {
        return buildingCoordinateToCanvasAbsolute(state, coordinate.x, coordinate.y);
    }

    public static CanvasCoordinate buildingCoordinateToCanvasAbsolute(SurfaceState state, float x, float y)
    {
        CanvasCoordinate result = new CanvasCoordinate();
        result.x = state.getMapX() + buildingDistanceToCanvasRelative(state, x);
        result.y = state.getMapY() + buildingDistanceToCanvasRelative(state, y);
        return result;
    }

    public static float buildingDistanceToCanvasRelative(SurfaceState state, float distance)
    {
        return distance * state.mapZoomFactor / (float) state.currentTiles.getMmPerPixel();
    }
}
