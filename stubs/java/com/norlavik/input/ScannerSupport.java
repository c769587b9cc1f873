// Stand-in for the locator SDK's scanner support check (outside code that can't be had).
package com.norlavik.input;

import android.content.pm.PackageManager;
import android.os.Build;

public class ScannerSupport
{
    /** BLE with the BluetoothLeScanner API (Android 5). */
    public static boolean supportsBeaconScanner(PackageManager packageManager)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** BLE with BluetoothAdapter's older LE scan. */
    public static boolean supportsCompatBeaconScanner(PackageManager packageManager)
    {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
