// Stand-in for the locator SDK's initializer (outside code that can't be had). The SDK loads its
// native library here; the stand-in is plain Java, so there is nothing to load.
package com.norlavik.platform;

public class Initializer
{
    public static void init()
    {
    }
}
