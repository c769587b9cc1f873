// Stand-in for the locator SDK's native vector of building infos (outside code that can't be had).
package com.norlavik.locator;

import java.util.ArrayList;
import java.util.List;

public class CppVectorOfBuildingInfo
{
    private final List<CacheManager.BuildingInfo> items = new ArrayList<>();

    public long size()
    {
        return items.size();
    }

    public CacheManager.BuildingInfo get(int i)
    {
        return items.get(i);
    }

    public void add(CacheManager.BuildingInfo info)
    {
        items.add(info);
    }
}
