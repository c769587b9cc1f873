// Stand-in for the locator SDK's input manager (outside code that can't be had): holds the inputs, the cache and
// the network manager the recorders and the building information work with, and the SDK settings.
package com.norlavik.locator;

import com.norlavik.compat.CompatInputProvider;
import com.norlavik.input.InputSource;
import com.norlavik.position.PositionProvider;

import java.util.HashMap;
import java.util.Map;

public class InputManager
{
    final InputSource inputSource;
    final PositionProvider positionProvider;
    private final CacheManager cacheManager;
    private final NetworkManager networkManager;
    private final Map<String, String> settings = new HashMap<>();

    public InputManager(InputSource inputSource, CompatInputProvider compatInputProvider, PositionProvider positionProvider,
                        CacheManager cacheManager, NetworkManager networkManager)
    {
        this(inputSource, positionProvider, cacheManager, networkManager);
    }

    public InputManager(InputSource inputSource, PositionProvider positionProvider, CacheManager cacheManager,
                        NetworkManager networkManager)
    {
        this.inputSource = inputSource;
        this.positionProvider = positionProvider;
        this.cacheManager = cacheManager;
        this.networkManager = networkManager;
    }

    public synchronized void writeSetting(String key, String value)
    {
        settings.put(key, value);
    }

    public CacheManager getCacheManager()
    {
        return cacheManager;
    }

    public NetworkManager getNetworkManager()
    {
        return networkManager;
    }

    public void delete()
    {
    }
}
