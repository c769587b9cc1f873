// Stand-in for the locator SDK's parameter resetter (outside code that can't be had): puts the
// SDK's parameters back to their defaults.
package com.norlavik.reset;

import com.norlavik.locator.LocatorParams;

public class AppResetter
{
    public static void reset()
    {
        LocatorParams.setKServerInstance(LocatorParams.DEFAULT_SERVER_INSTANCE);
    }
}
