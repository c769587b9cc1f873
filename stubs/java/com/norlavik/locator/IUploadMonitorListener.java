// Stand-in for the locator SDK's upload listener (outside code that can't be had); called on the upload thread.
package com.norlavik.locator;

public interface IUploadMonitorListener
{
    void startedUpload(long uploadId);

    void finishedUpload(long uploadId, boolean successful);
}
