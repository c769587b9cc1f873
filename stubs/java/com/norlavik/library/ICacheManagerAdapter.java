// Stand-in for the locator SDK's cache manager listener (outside code that can't be had).
package com.norlavik.library;

public interface ICacheManagerAdapter
{
    /** progress in percent; value is the current step of max steps; currentService names the phase. */
    void onDownloadProgressUpdate(long progress, long value, long max, String currentService);
}
