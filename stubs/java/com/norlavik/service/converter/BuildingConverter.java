// Stand-in for the locator SDK's building info converter (outside code that can't be had).
package com.norlavik.service.converter;

import com.norlavik.library.model.Building;
import com.norlavik.locator.CacheManager;

public class BuildingConverter
{
    public static Building convert(CacheManager.BuildingInfo info)
    {
        return new Building(info.getBuilding_id(), info.getName(), info.getFloors());
    }
}
