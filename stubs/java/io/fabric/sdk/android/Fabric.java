// Plain stand-in for the crash-reporting SDK's entry point (a service that is not rebuilt): init
// sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
    public static Fabric with(Context context, Object... kits)
    {
        // Ignores its arguments and starts no kits, unlike Fabric, which initializes the given
        // kits.
        return new Fabric();
    }
}
