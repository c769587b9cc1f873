// Stand-in for the locator SDK's location listener (outside code that can't be had).
package com.norlavik.library;

import com.norlavik.library.callbacks.LoadingBuildingCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Zone;
import com.norlavik.shared.Coordinate;

import java.util.List;

public interface IndoorsLocationListener extends LoadingBuildingCallback
{
    void leftBuilding(Building building);

    void enteredZones(List<Zone> zones);

    void positionUpdated(Coordinate coordinate, int accuracy);

    void changedFloor(int newFloor, String floorName);

    void buildingReleased(Building building);

    void orientationUpdated(float orientation);
}
