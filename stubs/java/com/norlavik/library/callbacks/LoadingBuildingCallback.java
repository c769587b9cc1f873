// Stand-in for the locator SDK's building loading callback (outside code that can't be had).
package com.norlavik.library.callbacks;

import com.norlavik.library.IndoorsException;
import com.norlavik.library.model.Building;

public interface LoadingBuildingCallback
{
    void loadingBuilding(LoadingBuildingStatus status);

    void buildingLoaded(Building building);

    void onError(IndoorsException exception);

    void buildingLoadingCanceled();
}
