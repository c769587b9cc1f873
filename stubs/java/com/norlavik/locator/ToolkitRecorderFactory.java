// Stand-in for the locator SDK's recorder factory (outside code that can't be had): the device facts a recording
// carries and the one on-demand recorder, which writes below baseDir and uploads through the network manager.
package com.norlavik.locator;

import java.io.File;

public class ToolkitRecorderFactory
{
    final InputManager inputManager;
    final NetworkManager networkManager;
    final File baseDir;
    String deviceName;
    String sdkVersion;
    String osVersion;
    String mobileUid;
    private OnDemandRecorder onDemandRecorder;

    public ToolkitRecorderFactory(InputManager inputManager, NetworkManager networkManager, String baseDir)
    {
        this.inputManager = inputManager;
        this.networkManager = networkManager;
        this.baseDir = new File(baseDir);
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public void setSDKVersion(String sdkVersion)
    {
        this.sdkVersion = sdkVersion;
    }

    public void setOSVersion(String osVersion)
    {
        this.osVersion = osVersion;
    }

    public void setMobileUID(String mobileUid)
    {
        this.mobileUid = mobileUid;
    }

    public synchronized OnDemandRecorder getOnDemandRecorder()
    {
        if (onDemandRecorder == null)
        {
            onDemandRecorder = new OnDemandRecorder(this);
        }
        return onDemandRecorder;
    }

    public void delete()
    {
    }
}
