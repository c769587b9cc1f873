// Plain stand-in for the SDK's map renderer (outside code that can't be had): what the map surface shows.
package com.norlavik.surface.library;

import com.norlavik.library.model.Building;
import com.norlavik.library.model.Floor;

import java.util.HashMap;
import java.util.Map;

public class SurfaceState
{
    public int lastFloorLevelSelectedByLibrary;
    public boolean autoSelect = true;
    public Floor currentFloor;
    public Building building;
    public float mapZoomFactor = 1f;
    public int surfaceWidth;
    public int surfaceHeight;
    /** Tiles of the current floor; null while no floor with tiles is selected. */
    public Tiles currentTiles;

    /** Tiles by floor level, filled by the surface from tiles.json. */
    final Map<Integer, Tiles> tilesByLevel = new HashMap<>();
    float mapX;
    float mapY;
    Object routingPath;

    public float getMapX()
    {
        return mapX;
    }

    public float getMapY()
    {
        return mapY;
    }

    public void setBuilding(Building building)
    {
        this.building = building;
    }

    public void setFloor(Floor floor)
    {
        currentFloor = floor;
        currentTiles = floor == null ? null : tilesByLevel.get(floor.getLevel());
    }

    public void setRoutingPath(Object routingPath)
    {
        this.routingPath = routingPath;
    }

    /** One floor's map image: its size in pixels and the millimetres one pixel stands for. */
    public static class Tiles
    {
        private final double mmPerPixel;
        private final int pixelWidth;
        private final int pixelHeight;

        Tiles(double mmPerPixel, int pixelWidth, int pixelHeight)
        {
            this.mmPerPixel = mmPerPixel;
            this.pixelWidth = pixelWidth;
            this.pixelHeight = pixelHeight;
        }

        public double getMmPerPixel()
        {
            return mmPerPixel;
        }

        public int getSumPixWidth()
        {
            return pixelWidth;
        }

        public int getSumPixHeight()
        {
            return pixelHeight;
        }
    }
}
