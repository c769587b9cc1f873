// Stand-in for the locator SDK's raw building, as read from building.json (outside code that can't be had).
package com.norlavik.model;

import com.norlavik.library.model.Floor;

import java.util.List;

public class Building
{
    private final long id;
    private final String name;
    private final List<Floor> floors;

    public Building(long id, String name, List<Floor> floors)
    {
        this.id = id;
        this.name = name;
        this.floors = floors;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public List<Floor> getFloors()
    {
        return floors;
    }
}
