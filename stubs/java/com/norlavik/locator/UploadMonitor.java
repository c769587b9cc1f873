// Stand-in for the locator SDK's upload monitor (outside code that can't be had): counts the pending recordings
// under the network manager's base dir and moves them to the server stand-in on a worker thread.
package com.norlavik.locator;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UploadMonitor
{
    private final NetworkManager networkManager;
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            runnable -> new Thread(runnable, "UploadMonitor"));
    private volatile IUploadMonitorListener listener;

    public UploadMonitor(NetworkManager networkManager)
    {
        this.networkManager = networkManager;
        networkManager.uploadMonitor = this;
        // The worker thread ends when idle, so a monitor that is dropped leaves no thread behind.
        worker.allowCoreThreadTimeOut(true);
    }

    public void setListener(IUploadMonitorListener listener)
    {
        this.listener = listener;
    }

    private File[] pendingFiles()
    {
        File[] files = new File(networkManager.getBaseDir(), OnDemandRecorder.PENDING_DIR)
                .listFiles((dir, name) -> name.endsWith(".json"));
        return files == null ? new File[0] : files;
    }

    public long getPendingUploads()
    {
        return pendingFiles().length;
    }

    /** Uploads the pending recordings one by one; the first that fails ends the run and stays pending. */
    public void triggerUpload()
    {
        worker.execute(() ->
        {
            for (File file : pendingFiles())
            {
                String id = file.getName().substring(0, file.getName().length() - ".json".length());
                long uploadId = Long.parseLong(id);
                IUploadMonitorListener target = listener;
                if (target != null)
                {
                    target.startedUpload(uploadId);
                }
                boolean successful;
                try
                {
                    byte[] data = Files.readAllBytes(file.toPath());
                    long buildingId = new JSONObject(new String(data, StandardCharsets.UTF_8)).getLong("buildingId");
                    networkManager.writeFile("recordings/" + buildingId + "/" + file.getName(), data);
                    successful = file.delete();
                }
                catch (IOException | JSONException e)
                {
                    Log.e("UploadMonitor", "Upload of " + id + " failed", e);
                    successful = false;
                }
                if (target != null)
                {
                    target.finishedUpload(uploadId, successful);
                }
                if (!successful)
                {
                    return;
                }
            }
        });
    }
}
