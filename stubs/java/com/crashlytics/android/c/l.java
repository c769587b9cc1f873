// Plain stand-in for the crash-reporting service's core (a service that is not rebuilt): its builder
// only keeps the disabled flag, so the app's init runs.
package com.crashlytics.android.c;

public class l
{
    public final boolean disabled;

    l(boolean disabled)
    {
        this.disabled = disabled;
    }

    public static class a_2
    {
        private boolean disabled;

        /** disabled */
        public a_2 a(boolean disabled)
        {
            this.disabled = disabled;
            return this;
        }

        /** build */
        public l a()
        {
            return new l(disabled);
        }
    }
}
