// Stand-in for the locator SDK's zone model (outside code that can't be had); the app only names it.
package com.norlavik.library.model;

public class Zone
{
}
