// Stand-in for the locator SDK's building list converter (outside code that can't be had).
package com.norlavik.service.util;

import com.norlavik.library.model.Building;
import com.norlavik.locator.CppVectorOfBuildingInfo;

import java.util.ArrayList;
import java.util.List;

public class BuildingConverter
{
    /** The buildings of the list; without their floors unless withFloors. */
    public static List<Building> convert(CppVectorOfBuildingInfo infos, boolean withFloors)
    {
        List<Building> buildings = new ArrayList<>();
        for (int i = 0; i < infos.size(); i++)
        {
            Building building = com.norlavik.service.converter.BuildingConverter.convert(infos.get(i));
            buildings.add(withFloors ? building : new Building(building.getId(), building.getName(), null));
        }
        return buildings;
    }
}
