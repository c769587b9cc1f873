// Stand-in for the locator SDK's error codes (outside code that can't be had).
package com.norlavik.library;

public enum ErrorCode
{
    LOCATING_DEVICE_NOT_CALIBRATED
}
