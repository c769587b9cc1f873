/*
 * Builds and owns the locator objects needed to record one building. The constructor starts the
 * available radio scanners and feeds them, with the position provider, into an InputManager. That
 * input manager then backs the recorder factory, the BuildingInformation and the SlamManager.
 * RecordingSession buffers user-placed position samples and drives the shared OnDemandRecorder;
 * BuildingInformationAccess wraps BuildingInformation for suggestions, ground truth and heatmaps.
 * Sessions and accessors are created after construction, and release() must come last, since it
 * deletes the native objects and nulls the fields that both rely on.
 */
package com.norlavik.android.mmt.service;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.norlavik.compat.CompatInputProvider;
import com.norlavik.input.BeaconScanner;
import com.norlavik.input.CompatBeaconScanner;
import com.norlavik.input.DefaultProvider;
import com.norlavik.input.InputSource;
import com.norlavik.input.Scanner;
import com.norlavik.input.ScannerSupport;
import com.norlavik.input.WifiScanner;
import com.norlavik.locator.BuildingInformation;
import com.norlavik.locator.CacheManager;
import com.norlavik.locator.Coordinate2D;
import com.norlavik.locator.CppVectorOfDoubles;
import com.norlavik.locator.CppVectorOfVectorOfDouble;
import com.norlavik.locator.Distance;
import com.norlavik.locator.DistanceUnit;
import com.norlavik.locator.IOnDemandRecorderListener;
import com.norlavik.locator.InputManager;
import com.norlavik.locator.LocatorParams;
import com.norlavik.locator.MapLocation;
import com.norlavik.locator.NetworkManager;
import com.norlavik.locator.OnDemandRecorder;
import com.norlavik.locator.RadioType;
import com.norlavik.locator.SlamManager;
import com.norlavik.locator.Suggestion;
import com.norlavik.locator.ToolkitRecorderFactory;
import com.norlavik.position.PositionProvider;
import com.norlavik.service.DeviceInfo;
import com.norlavik.service.UidProvider;
import com.norlavik.shared.Coordinate;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;

public class RecordingManager
{
    /**
     * One user-placed position with its wall-clock time in milliseconds; a timestamp of 0 marks a
     * sample added without a time.
     */
    public static class PositionSample
    {
        Coordinate position;
        long timestamp;

        public PositionSample()
        {
            this(null, 0);
        }

        public PositionSample(Coordinate position, long timestamp)
        {
            this.position = position;
            this.timestamp = timestamp;
        }
    }

    private final InputManager inputManager;
    private PositionProvider dataStore;
    private CompatInputProvider legacyStore;
    private BuildingInformation buildingInfo;

    private final ToolkitService toolkitService;
    private ToolkitRecorderFactory recorderFactory;
    private OnDemandRecorder onDemandRecorder;

    private Scanner wifiScanner;
    private Scanner beaconScanner;
    private InputSource inputSource;
    private final ListeningExecutorService executor;
    /**
     * Holds the handler passed in as backgroundHandler; heatmap updates and recording-data fetches
     * are posted to it, so they run on that handler's looper thread.
     */
    private Handler uiHandler;
    private final String phoneId;

    RecordingManager(int buildingId, ToolkitService toolkitService, NetworkManager networkManager,
                     CacheManager cacheManager, File baseMmtDir, Handler backgroundHandler)
    {
        this.toolkitService = toolkitService;
        this.uiHandler = backgroundHandler;
        // The device UID as a string, used both for the recorder factory's mobile UID and for the
        // session's phone_id metadata.
        phoneId = "" + UidProvider.getInstance(toolkitService).getUid();

        PackageManager packageManager = toolkitService.getPackageManager();

        // A cached pool of daemon threads named WorkerExecutor, so these threads never keep the
        // process alive; it is handed to the Wi-Fi scanner.
        executor = MoreExecutors.listeningDecorator(
            Executors.newCachedThreadPool(
                new ThreadFactoryBuilder().setNameFormat("WorkerExecutor").setDaemon(true).build()
            )
        );
        // Without Wi-Fi hardware wifiScanner stays null and InputSource receives null for it.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI))
        {
            wifiScanner = new WifiScanner(executor, toolkitService);
            wifiScanner.start();
        }

        // The full beacon scanner is preferred, the compat one is the fallback, and if neither is
        // supported beaconScanner stays null and is never started.
        if (ScannerSupport.supportsBeaconScanner(packageManager))
        {
            beaconScanner = new BeaconScanner(toolkitService);
        }
        else if (ScannerSupport.supportsCompatBeaconScanner(packageManager))
        {
            beaconScanner = new CompatBeaconScanner(toolkitService);
        }
        if (beaconScanner != null)
        {
            beaconScanner.start();
        }
        inputSource = new InputSource(toolkitService, DefaultProvider.INSTANCE, beaconScanner, wifiScanner);

        dataStore = new PositionProvider(toolkitService);

        String androidVersion = android.os.Build.VERSION.RELEASE;
        // Only an exact release string of "6.0.0" or one containing "4.4" (for example "4.4.2")
        // gets the extra CompatInputProvider; "6.0" or "6.0.1" take the other branch.
        if (androidVersion.equals("6.0.0") || androidVersion.contains("4.4"))
        {
            legacyStore = new CompatInputProvider(toolkitService);
            inputManager = new InputManager(inputSource, legacyStore, dataStore, cacheManager, networkManager);
        }
        else
        {
            inputManager = new InputManager(inputSource, dataStore, cacheManager, networkManager);
        }

        inputManager.writeSetting(LocatorParams.getKRecordingServerBaseUrl(), String.format("https://%s.locator.example:443/recordings-api/", LocatorParams.getKServerInstance()));
        inputManager.writeSetting(LocatorParams.getKSlamServerUrl(), "https://slam-diy-test.locator.example:443/");

        // recording
        recorderFactory = new ToolkitRecorderFactory(inputManager, networkManager, baseMmtDir.getAbsolutePath());
        // These identify the device to the recorder; the OS version is "android-" plus the release
        // string, for example "android-6.0".
        recorderFactory.setDeviceName(DeviceInfo.getDeviceName());
        recorderFactory.setSDKVersion("4.14.1");
        recorderFactory.setOSVersion("android-" + android.os.Build.VERSION.RELEASE);
        recorderFactory.setMobileUID(phoneId);

        // OnDemandRecorder
        onDemandRecorder = recorderFactory.getOnDemandRecorder();

        // BuildingInformation and SlamManager share the same input manager, network manager and
        // building id as the recorder.
        buildingInfo = new BuildingInformation(inputManager, networkManager, buildingId);

        slamManager = new SlamManager(inputManager, networkManager, buildingId);
    }

    /**
     * A session buffers samples locally and hands them to the data store only when recording
     * stops. A typical order is beginSession, startRecording, addSample calls, stopRecording, then
     * finishRecording or cancelRecording. All sessions of one manager share the manager's single
     * OnDemandRecorder, so its metadata and radio settings are not per session.
     */
    public class RecordingSession
    {
        private LinkedList<PositionSample> samples = new LinkedList<>();
        /**
         * Stays -1 until beginSession sets it; finishRecording passes whatever value it holds.
         */
        private long recordingId = -1;

        public void startRecording(List<RadioType> allowedRadios)
        {
            // The recorder is requested again from the factory if the field is null; a still-null
            // result is only logged.
            if (onDemandRecorder == null)
            {
                onDemandRecorder = recorderFactory.getOnDemandRecorder();
                if (onDemandRecorder == null)
                {
                    Log.d("ToolkitRecorder", "onDemandRecorder is still null!");
                }
            }
            // Every radio type is set explicitly, so types enabled by an earlier session are
            // switched off; a list holding one type enables that type and disables all others.
            for (RadioType rt : RadioType.values())
            {
                onDemandRecorder.setRadioTypeEnabled(rt, allowedRadios.contains(rt));
            }

            onDemandRecorder.start();
        }

        public OnDemandRecorder.AvailableData stopRecording()
        {
            // Samples go into the data store before the recorder stops, so they are present when
            // getAvailableData reports what was recorded.
            flushSamples();
            onDemandRecorder.stop();
            return onDemandRecorder.getAvailableData();
        }

        public void addSample(Coordinate coord)
        {
            PositionSample ps = new PositionSample();
            ps.position = coord;
            ps.timestamp = System.currentTimeMillis();
            samples.add(ps);
        }

        // add sample without a timestamp
        public void addUntimedSample(Coordinate coord)
        {
            // The timestamp stays 0 from the no-argument constructor; replaceSample can stamp it
            // later.
            PositionSample ps = new PositionSample();
            ps.position = coord;
            samples.add(ps);
        }

        /**
         * Gives the sample at index the current time while keeping its position; an empty list or
         * an index at or past the end does nothing, and a negative index makes LinkedList.get
         * throw IndexOutOfBoundsException.
         */
        public void replaceSample(int index)
        {
            if (samples == null || samples.isEmpty())
            {
                return;
            }
            if (index >= samples.size())
            {
                return;
            }

            PositionSample ps = new PositionSample();
            ps.position = samples.get(index).position;
            ps.timestamp = System.currentTimeMillis();
            samples.set(index, ps);
        }

        public void removeLastSample()
        {
            if (samples.isEmpty())
            {
                return;
            }
            // The empty check keeps removeLast from throwing NoSuchElementException.
            samples.removeLast();
        }

        /**
         * Returns a new list in insertion order, so changing it does not affect the buffered
         * samples.
         */
        public List<Coordinate> getCoordinates()
        {
            List<Coordinate> cds = new LinkedList<Coordinate>();
            for (PositionSample ps : samples)
            {
                cds.add(ps.position);
            }
            return cds;
        }

        public Coordinate getCoordinate(int i)
        {
            return samples.get(i).position;
        }

        public void setComment(String comment)
        {
            onDemandRecorder.addMetadata("comment", comment);
        }

        public void setUsername(String username)
        {
            onDemandRecorder.addMetadata("username", username);
        }

        /**
         * Stores the id used later by finishRecording and attaches the session metadata. Here
         * os_version uses the SDK level, for example "android-23", while the factory was given the
         * release string.
         */
        public void beginSession(String apiKey, long id)
        {
            recordingId = id;

            onDemandRecorder.addMetadata("api_key", apiKey);
            onDemandRecorder.addMetadata("device_name", DeviceInfo.getDeviceName());
            onDemandRecorder.addMetadata("app_version", "4.14.1");
            onDemandRecorder.addMetadata("os_version", "android-" + android.os.Build.VERSION.SDK_INT);
            onDemandRecorder.addMetadata("phone_id", phoneId);
        }

        /**
         * Each sample is passed with its own timestamp, so untimed samples arrive with 0; clearing
         * afterwards keeps a second stop from sending them twice.
         */
        private void flushSamples()
        {
            for (PositionSample ps : samples)
            {
                dataStore.addPosition(ps.position, ps.timestamp);
            }
            samples.clear();
        }

        public void cancelRecording()
        {
            onDemandRecorder.cancel();
        }

        public void finishRecording()
        {
            onDemandRecorder.finish(recordingId);
        }

        public String getRandomId()
        {
            return onDemandRecorder.getRandomId();
        }
    }

    /**
     * A thin accessor over the manager's BuildingInformation that converts Coordinate values into
     * locator types, reading x and y as millimetres and z as the floor.
     */
    public class BuildingInformationAccess
    {
        public Suggestion suggestNext(Coordinate c)
        {
            // For a coordinate with x 1500, y 2000 and z 1, the suggestion is asked for at (1500
            // mm, 2000 mm) on floor 1.
            return buildingInfo.suggestNext(new Coordinate2D(c.x, c.y, DistanceUnit.mm), c.z);
        }

        public void addGroundTruth(PositionSample ps)
        {
            MapLocation ml = new MapLocation();
            ml.setX(new Distance(ps.position.x, DistanceUnit.mm));
            ml.setY(new Distance(ps.position.y, DistanceUnit.mm));
            ml.setFloor(ps.position.z);
            ml.setTimestamp(ps.timestamp);
            buildingInfo.addGroundTruth(ml);
        }

        public void finishRecording(String id)
        {
            buildingInfo.finishRecording(id);
        }

        public double[][] getHeatmap(int floor)
        {
            BuildingInformation.HeatmapDTO hdto = buildingInfo.getHeatmapDTO(floor);
            return toArray(hdto);
        }

        /**
         * Copies the native nested vector row by row into a jagged Java array, so rows keep their
         * own lengths; two native rows of three values become double[2][3].
         */
        private double[][] toArray(BuildingInformation.HeatmapDTO hdto)
        {
            CppVectorOfVectorOfDouble data = hdto.getData();
            double[][] arr = new double[(int)data.size()][];
            for (int y = 0; y < data.size(); ++y)
            {
                CppVectorOfDoubles row = data.get(y);
                arr[y] = new double[(int)row.size()];
                for (int x = 0; x < row.size(); ++x)
                {
                    arr[y][x] = row.get(x);
                }
            }
            return arr;
        }

        /**
         * Runs the update on the handler's thread and completes the future with null once
         * updateHeatmaps returns; if that call throws, the future is never set.
         */
        public SettableFuture<Void> updateHeatmaps()
        {
            final SettableFuture<Void> future = SettableFuture.create();
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    buildingInfo.updateHeatmaps();
                    future.set(null);
                }
            });
            return future;
        }

        /**
         * Same pattern as updateHeatmaps: the fetch runs on the handler's thread and the future
         * completes after it returns.
         */
        public SettableFuture<Void> fetchRecordingData()
        {
            final SettableFuture<Void> future = SettableFuture.create();
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    buildingInfo.fetchRecordingData();
                    future.set(null);
                }
            });

            return future;
        }

        public double getHeatmapGranularity()
        {
            return buildingInfo.getHeatmapGranularity();
        }
    }

    private SlamManager slamManager;

    /**
     * Each call returns a new session, but every session works on the same recorder and data
     * store.
     */
    public RecordingSession createSession()
    {
        return new RecordingSession();
    }

    public BuildingInformationAccess getBuildingInformation()
    {
        return new BuildingInformationAccess();
    }

    /**
     * Sets the listener on the current recorder, so it must be called before release(), which
     * nulls that field.
     */
    public void setListener(IOnDemandRecorderListener listener)
    {
        onDemandRecorder.setListener(listener);
    }

    /**
     * buildingInfo and recorderFactory are deleted before the inputManager they were built from,
     * and inputManager before the dataStore and inputSource it uses. The scanners are stopped
     * after that, then the recorder, data store, input source and legacy store are freed. Nulled
     * fields make later use of this manager fail.
     */
    public void release()
    {
        buildingInfo.delete();
        recorderFactory.delete();
        inputManager.delete();
        slamManager.delete();

        if (wifiScanner != null)
        {
            wifiScanner.stop();
        }
        if (beaconScanner != null)
        {
            beaconScanner.stop();
        }

        onDemandRecorder.delete();
        onDemandRecorder = null;

        // The data store, input source and legacy store each get delete() followed by release().
        dataStore.delete();
        dataStore.release();
        dataStore = null;

        inputSource.delete();
        inputSource.release();
        inputSource = null;

        if (legacyStore != null)
        {
            legacyStore.delete();
            legacyStore.release();
            legacyStore = null;
        }
    }
}
