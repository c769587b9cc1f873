// Stand-in for the locator SDK's SLAM manager (outside code that can't be had): created and deleted, nothing more.
package com.norlavik.locator;

public class SlamManager
{
    public SlamManager(InputManager inputManager, NetworkManager networkManager, int buildingId)
    {
    }

    public void delete()
    {
    }
}
