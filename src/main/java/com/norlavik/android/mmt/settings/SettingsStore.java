/*
 * Static accessors for the app's stored settings, each reading or writing one "indoors." key in
 * the default SharedPreferences. Setters go through typed write helpers that commit on the calling
 * thread, and getters pass a fixed default for keys that were never written. The Wi-Fi and iBeacon
 * flags choose their defaults by whether the device reports Bluetooth LE. getRadioTypes combines
 * those two flags into the list of radios to measure.
 */
package com.norlavik.android.mmt.settings;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.norlavik.locator.LocatorParams;
import com.norlavik.locator.RadioType;

import java.util.ArrayList;
import java.util.List;

public class SettingsStore {

    public static void setApiKey(Context context, String apiKey) {
        // A null apiKey makes putString act as remove, so getApiKey then returns its null default.
        // Logout and the session reset clear the key this way.
        writeString(context, "indoors.apikey", apiKey);
    }

    public static String getApiKey(Context context) {
        return readString(context, "indoors.apikey", null);
    }

    public static void setPassword(Context context, String password) {
        writeString(context, "indoors.password", password);
    }

    public static String getPassword(Context context) {
        return readString(context, "indoors.password", null);
    }

    public static void setUser(Context context, String user) {
        writeString(context, "indoors.user", user);
    }

    public static String getUser(Context context) {
        return readString(context, "indoors.user", null);
    }

    public static boolean isShowUserPosition(Context context){
        return readBoolean(context, "indoors.showuserposition", false);
    }

    public static void setEmail(Context context, String email) {
        writeString(context, "indoors.email", email);
    }

    public static String getEmail(Context context) {
        return readString(context, "indoors.email", null);
    }

    public static void setGridOverlayRecording(Context context, long number) {
        writeLong(context, "indoors.gridoverlay.recording", number);
    }

    public static Long getGridOverlayRecording(Context context) {
        // 5000 is returned when nothing is stored, and readLong boxes the value as a Long.
        return readLong(context, "indoors.gridoverlay.recording", 5000);
    }

    public static void setMeasureIbeacon(Context context, boolean measureIbeacon) {
        writeBoolean(context, "indoors.measure.ibeacon", measureIbeacon);
    }

    public static boolean isMeasureIbeacon(Context context) {
        PackageManager pm = context.getPackageManager();
        // A stored choice always wins. Only the default depends on the device: true with Bluetooth
        // LE, false without it.
        if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return readBoolean(context, "indoors.measure.ibeacon", true);
        } else {
            return readBoolean(context, "indoors.measure.ibeacon", false);
        }
    }

    public static void setMeasureWifi(Context context, boolean measureWifi) {
        writeBoolean(context, "indoors.measure.wifi", measureWifi);
    }

    public static boolean isMeasureWifi(Context context) {
        PackageManager pm = context.getPackageManager();
        // The default is the reverse of isMeasureIbeacon's: true only when Bluetooth LE is
        // missing, so with neither flag stored exactly one radio type is measured.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return readBoolean(context, "indoors.measure.wifi", true);
        } else {
            return readBoolean(context, "indoors.measure.wifi", false);
        }
    }

    public static void setIgnoreHealthStatus(Context context, boolean ignoreHealthStatus) {
        writeBoolean(context, "indoors.ignore.health.status", ignoreHealthStatus);
    }

    public static boolean isIgnoreHealthStatus(Context context) {
        return readBoolean(context, "indoors.ignore.health.status", false);
    }

    public static void setAllowMultipleFloorRecording(Context context, boolean allow) {
        writeBoolean(context, "indoors.allow.multiple.floor.recording", allow);
    }

    public static boolean isAllowMultipleFloorRecording(Context context){
        return readBoolean(context, "indoors.allow.multiple.floor.recording", false);
    }

    public static void setShowCoverageOverlay(Context context, boolean show) {
        writeBoolean(context, "indoors.show.coverage.overlay", show);
    }

    public static boolean isShowCoverageOverlay(Context context) {
        return readBoolean(context, "indoors.show.coverage.overlay", false);
    }

    public static void setAdvancedRecordingMode(Context context, boolean advanced) {
        writeBoolean(context, "indoors.advanced.recording.mode", advanced);
    }

    public static boolean isAdvancedRecordingMode(Context context) {
        return readBoolean(context, "indoors.advanced.recording.mode", false);
    }

    public static void setServerInstance(Context context, String server) {
        writeString(context, "indoors.server.instance", server);
    }

    public static String getServerInstance(Context context) {
        // When no server is stored, the default comes from LocatorParams.getKServerInstance on
        // each call.
        return readString(context, "indoors.server.instance", LocatorParams.getKServerInstance());
    }

    public static void setReversePaths(Context context, boolean rps) {
        writeBoolean(context, "indoors.reversepaths", rps);
    }

    public static boolean isReversePaths(Context context) {
        return readBoolean(context, "indoors.reversepaths", false);
    }

    // String helpers
    private static String readString(Context context, String key, String def) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        return sp.getString(key, def);
    }
    
    private static void writeString(Context context, String key, String value) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString(key, value);
        // commit writes to storage on the calling thread before it returns, so callers on the UI
        // thread wait for that write.
        spEditor.commit();
    }
    
    
    // Boolean helpers
    private static Boolean readBoolean(Context context, String key, boolean def) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        // Boxes a primitive result, so the public boolean getters can unbox it without a null
        // check.
        return sp.getBoolean(key, def);
    }
    
    private static void writeBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putBoolean(key, value);
        spEditor.commit();
    }
    
    // Long helpers
    private static Long readLong(Context context, String key, long defaultValue) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        // getLong is given a primitive default, so the Long it returns is never null.
        return sp.getLong(key, defaultValue);
    }
    
    private static void writeLong(Context context, String key, long value) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putLong(key, value);
        spEditor.commit();
    }
    
    /**
     * The order is Wi-Fi first, then iBeacon. With nothing stored, a device with Bluetooth LE gets
     * wifi false and ibeacon true, giving [RADIO_IBEACON]; without LE the result is [RADIO_WIFI].
     * If both flags are stored false, the list is empty.
     */
    public static List<RadioType> getRadioTypes(Context context){
        List<RadioType> radioTypes = new ArrayList<RadioType>();
        if(SettingsStore.isMeasureWifi(context)){
            radioTypes.add(RadioType.RADIO_WIFI);
        }
        if(SettingsStore.isMeasureIbeacon(context)){
            radioTypes.add(RadioType.RADIO_IBEACON);
        }
        return radioTypes;
    }
    
    /**
     * Removes every key in the default preferences file, not only the "indoors." keys used here.
     */
    public static void clear(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = p.edit();
        e.clear();
        e.commit();
    }
}
