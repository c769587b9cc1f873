// Plain stand-in for the crash-reporting SDK's entry point (a service that is not rebuilt): init keeps
// the kits and sends nothing.
package a.a.a.a;

import android.content.Context;

public class c
{
    private static Object[] kits = new Object[0];

    /** with(Context, Kit...) */
    public static c a(Context context, Object... kits)
    {
        c.kits = kits;
        return new c();
    }
}
