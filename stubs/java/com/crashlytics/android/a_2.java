// Plain stand-in for the crash-reporting service's kit (a service that is not rebuilt): it only holds
// its core, so the app's init runs.
package com.crashlytics.android;

import com.crashlytics.android.c.l;

public class a_2
{
    public final l core;

    a_2(l core)
    {
        this.core = core;
    }

    public static class a_3
    {
        private l core;

        /** core */
        public a_3 a(l core)
        {
            this.core = core;
            return this;
        }

        /** build */
        public a_2 a()
        {
            return new a_2(core);
        }
    }
}
