// Plain stand-in for the crash-reporting SDK's entry point (a service that is not rebuilt): init
// sends nothing.
package a.a.a.a;

import android.content.Context;

public class c
{
    /** with(Context, Kit...) */
    public static c a(Context context, Object... kits)
    {
        return new c();
    }
}
