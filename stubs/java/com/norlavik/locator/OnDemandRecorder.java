// Stand-in for the locator SDK's on-demand recorder (outside code that can't be had): collects the readings of the
// input source and the ground truths of the position provider while recording, writes the finished recording
// as a pending upload (JSON) to <baseDir>/pending/<randomId>.json and starts its upload through the upload
// monitor of the factory's network manager.
package com.norlavik.locator;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norlavik.input.Reading;
import com.norlavik.position.PositionProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class OnDemandRecorder
{
    static final String PENDING_DIR = "pending";
    /** How long after start the recorder waits before telling its listener that no radio data or steps came. */
    static final long NO_DATA_DELAY_MS = 10000;

    /** Which kinds of data a stopped recording holds. */
    public static class AvailableData
    {
        private final boolean radio, groundTruth, rotation, steps, acceleration;

        AvailableData(boolean radio, boolean groundTruth, boolean rotation, boolean steps, boolean acceleration)
        {
            this.radio = radio;
            this.groundTruth = groundTruth;
            this.rotation = rotation;
            this.steps = steps;
            this.acceleration = acceleration;
        }

        public boolean getRadio_data_available()
        {
            return radio;
        }

        public boolean getGround_truth_available()
        {
            return groundTruth;
        }

        public boolean getRotation_data_available()
        {
            return rotation;
        }

        public boolean getSteps_available()
        {
            return steps;
        }

        public boolean getAcceleration_available()
        {
            return acceleration;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final ToolkitRecorderFactory factory;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<RadioType> enabledRadios = EnumSet.allOf(RadioType.class);
    private final Map<String, String> metadata = new LinkedHashMap<>();
    private final List<Reading> readings = new ArrayList<>();
    private final List<PositionProvider.Position> groundTruths = new ArrayList<>();
    private final Consumer<Reading> collector = this::collect;
    private volatile IOnDemandRecorderListener listener;
    private String randomId = newRandomId();
    private boolean started;
    private boolean recording;
    private int firstPosition;
    private long startTime;
    private long endTime;

    private final Runnable noDataCheck = new Runnable()
    {
        @Override
        public void run()
        {
            IOnDemandRecorderListener target = listener;
            if (target == null || !isRecording())
            {
                return;
            }
            if (!has(null))
            {
                target.notifyNoRadioData();
            }
            if (!has(Reading.STEP))
            {
                target.notifyNoStepsData();
            }
        }
    };

    OnDemandRecorder(ToolkitRecorderFactory factory)
    {
        this.factory = factory;
    }

    private static String newRandomId()
    {
        return Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    public synchronized void setRadioTypeEnabled(RadioType type, boolean enabled)
    {
        if (enabled)
        {
            enabledRadios.add(type);
        }
        else
        {
            enabledRadios.remove(type);
        }
    }

    public void setListener(IOnDemandRecorderListener listener)
    {
        this.listener = listener;
    }

    public synchronized void start()
    {
        if (recording)
        {
            return;
        }
        readings.clear();
        groundTruths.clear();
        started = true;
        recording = true;
        startTime = System.currentTimeMillis();
        firstPosition = factory.inputManager.positionProvider.size();
        factory.inputManager.inputSource.addListener(collector);
        handler.postDelayed(noDataCheck, NO_DATA_DELAY_MS);
    }

    private synchronized boolean isRecording()
    {
        return recording;
    }

    private synchronized void collect(Reading reading)
    {
        if (recording && (reading.radio == null || enabledRadios.contains(reading.radio)))
        {
            readings.add(reading);
        }
    }

    /** Whether a reading of the type has been collected; type null: any radio reading. */
    private synchronized boolean has(String type)
    {
        for (Reading reading : readings)
        {
            if (type == null ? reading.radio != null : type.equals(reading.type))
            {
                return true;
            }
        }
        return false;
    }

    /** Ends the collection; the ground truths added since start belong to the recording. */
    public synchronized void stop()
    {
        if (!recording)
        {
            return;
        }
        recording = false;
        endTime = System.currentTimeMillis();
        handler.removeCallbacks(noDataCheck);
        factory.inputManager.inputSource.removeListener(collector);
        groundTruths.addAll(factory.inputManager.positionProvider.since(firstPosition));
    }

    public synchronized AvailableData getAvailableData()
    {
        return new AvailableData(has(null), !groundTruths.isEmpty(), has(Reading.ROTATION), has(Reading.STEP),
                has(Reading.ACCELERATION));
    }

    public synchronized void addMetadata(String key, String value)
    {
        metadata.put(key, value);
    }

    /** The id of the current recording, or of the next one while none is going on. */
    public synchronized String getRandomId()
    {
        return randomId;
    }

    /** Writes the recording, made for the building with the given id, as a pending upload. */
    public synchronized void finish(long buildingId)
    {
        stop();
        if (started)
        {
            try
            {
                File file = new File(new File(factory.baseDir, PENDING_DIR), randomId + ".json");
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), toJson(buildingId).toString().getBytes(StandardCharsets.UTF_8));
                UploadMonitor monitor = factory.networkManager.uploadMonitor;
                if (monitor != null)
                {
                    monitor.triggerUpload();
                }
            }
            catch (IOException | JSONException e)
            {
                Log.e("OnDemandRecorder", "Could not write recording " + randomId, e);
            }
        }
        reset();
    }

    /** Drops the current recording. */
    public synchronized void cancel()
    {
        stop();
        reset();
    }

    private void reset()
    {
        started = false;
        metadata.clear();
        readings.clear();
        groundTruths.clear();
        randomId = newRandomId();
    }

    private JSONObject toJson(long buildingId) throws JSONException
    {
        JSONArray radioTypes = new JSONArray();
        for (RadioType type : enabledRadios)
        {
            radioTypes.put(type.name());
        }
        JSONArray points = new JSONArray();
        for (PositionProvider.Position position : groundTruths)
        {
            points.put(new JSONObject().put("x", position.coordinate.x).put("y", position.coordinate.y)
                    .put("floor", position.coordinate.z).put("timestamp", position.timestamp));
        }
        JSONArray data = new JSONArray();
        for (Reading reading : readings)
        {
            data.put(reading.toJson());
        }
        JSONObject device = new JSONObject().put("name", factory.deviceName).put("sdkVersion", factory.sdkVersion)
                .put("osVersion", factory.osVersion).put("mobileUid", factory.mobileUid);
        return new JSONObject().put("id", randomId).put("buildingId", buildingId).put("startTime", startTime)
                .put("endTime", endTime).put("device", device).put("radioTypes", radioTypes)
                .put("metadata", new JSONObject(metadata)).put("groundTruths", points).put("readings", data);
    }

    public synchronized void delete()
    {
        stop();
    }
}
