// Plain stand-in for the crash-reporting service's kit (a service that is not rebuilt): it only holds
// its core, so the app's init runs.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics
{
    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core)
    {
        this.core = core;
    }

    public static class Builder
    {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core)
        {
            this.core = core;
            return this;
        }

        public Crashlytics build()
        {
            return new Crashlytics(core);
        }
    }
}
