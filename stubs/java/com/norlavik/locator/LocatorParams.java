// Stand-in for the locator SDK's global parameters (outside code that can't be had): the server
// instance (first label of the server host) and the names of the recording settings.
package com.norlavik.locator;

public class LocatorParams
{
    public static final String DEFAULT_SERVER_INSTANCE = "api";

    private static volatile String serverInstance = DEFAULT_SERVER_INSTANCE;

    public static String getKServerInstance()
    {
        return serverInstance;
    }

    public static void setKServerInstance(String instance)
    {
        serverInstance = instance;
    }

    /** Setting key of the recording server's base URL. */
    public static String getKRecordingServerBaseUrl()
    {
        return "recording_server_base_url";
    }

    /** Setting key of the SLAM server's URL. */
    public static String getKSlamServerUrl()
    {
        return "slam_server_url";
    }
}
