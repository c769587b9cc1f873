// Stand-in for the locator SDK's radio types (outside code that can't be had).
package com.norlavik.locator;

public enum RadioType
{
    RADIO_WIFI, RADIO_IBEACON
}
