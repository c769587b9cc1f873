// Stand-in for the locator SDK's input provider for older Android releases (outside code that can't be had): on the
// releases the app uses it for, the default sensors of InputSource already serve, so it holds nothing.
package com.norlavik.compat;

import android.content.Context;

public class CompatInputProvider
{
    public CompatInputProvider(Context context)
    {
    }

    public void delete()
    {
    }

    public void release()
    {
    }
}
