// Stand-in for the locator SDK's network provider interface (outside code that can't be had).
package com.norlavik.locator;

public interface INetworkProvider
{
    boolean isConnected();

    void delete();
}
