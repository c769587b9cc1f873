// Stand-in for the locator SDK's login result (outside code that can't be had).
package com.norlavik.locator;

public enum LoginResult
{
    LOGIN_SUCCESS,
    LOGIN_FAILED,
    REQUEST_FAILED
}
