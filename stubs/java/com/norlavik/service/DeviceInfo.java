// Stand-in for the locator SDK's device info (outside code that can't be had).
package com.norlavik.service;

import android.os.Build;

public class DeviceInfo
{
    public static String getDeviceName()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
