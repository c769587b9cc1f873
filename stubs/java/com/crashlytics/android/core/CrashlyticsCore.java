// Plain stand-in for the crash-reporting service's core (a service that is not rebuilt): its builder
// only keeps the disabled flag, so the app's init runs.
package com.crashlytics.android.core;

public class CrashlyticsCore
{
    public final boolean disabled;

    CrashlyticsCore(boolean disabled)
    {
        this.disabled = disabled;
    }

    public static class Builder
    {
        private boolean disabled;

        public Builder disabled(boolean disabled)
        {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build()
        {
            return new CrashlyticsCore(disabled);
        }
    }
}
