// Stand-in for the locator SDK's building model (outside code that can't be had): id, name, floors.
package com.norlavik.library.model;

import java.util.ArrayList;
import java.util.Collections;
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
        this.floors = floors == null ? Collections.<Floor>emptyList() : new ArrayList<>(floors);
    }

    /** The building read from disk; a null one (nothing read) gives an empty building. */
    public Building(com.norlavik.model.Building building)
    {
        this(building == null ? 0 : building.getId(), building == null ? null : building.getName(),
                building == null ? null : building.getFloors());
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

    public Floor getFloorByLevel(int level)
    {
        for (Floor floor : floors)
        {
            if (floor.getLevel() == level)
            {
                return floor;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Building && ((Building) o).id == id;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(id);
    }
}
