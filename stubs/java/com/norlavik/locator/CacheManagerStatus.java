// Stand-in for the locator SDK's cache manager status (outside code that can't be had).
package com.norlavik.locator;

public enum CacheManagerStatus
{
    SUCCESS,
    FAIL,
    FAIL_NETWORK,
    FAIL_NO_SUCH_BUILDING,
    CANCELED
}
