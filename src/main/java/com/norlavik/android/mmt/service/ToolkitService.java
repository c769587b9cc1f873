/*
 * A bound Android service that owns the locator NetworkManager, Toolkit and CacheManager for the
 * app, plus an optional RecordingManager. onCreate initialises the library and network stack,
 * starts a background HandlerThread and restores saved credentials and the selected application.
 * Clients then log in, select an application (which creates the CacheManager), list buildings and
 * load one; a successful load sets buildingId. createRecordingManager needs both buildingId and a
 * CacheManager. Building loads run on the background thread, and their callbacks are posted to the
 * main thread.
 */
package com.norlavik.android.mmt.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.norlavik.android.mmt.settings.AppDirs;
import com.norlavik.android.mmt.settings.SettingsStore;
import com.norlavik.library.ICacheManagerAdapter;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.callbacks.LoadingBuildingCallback;
import com.norlavik.library.callbacks.LoadingBuildingStatus;
import com.norlavik.library.model.Building;
import com.norlavik.locator.Application;
import com.norlavik.locator.CacheManager;
import com.norlavik.locator.CacheManagerStatus;
import com.norlavik.locator.CppVectorOfApplications;
import com.norlavik.locator.INetworkProvider;
import com.norlavik.locator.LocatorParams;
import com.norlavik.locator.LoginResult;
import com.norlavik.locator.NetworkManager;
import com.norlavik.locator.Toolkit;
import com.norlavik.platform.AndroidNetworkProvider;
import com.norlavik.platform.AppResetter;
import com.norlavik.platform.Initializer;
import com.norlavik.service.BuildingReader;
import com.norlavik.service.UidProvider;
import com.norlavik.service.util.BuildingConverter;
import com.norlavik.service.util.NotificationFactory;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ToolkitService extends Service
{
    private final static String LOG_TAG = ToolkitService.class.getSimpleName();
    /**
     * Set true at the end of onCreate and false in onDestroy.
     */
    private static boolean serviceRunning = false;

    /**
     * A Java-side copy of one application entry returned by the toolkit.
     */
    public class ApplicationInfo
    {
        final long id;
        final String apiKey;
        final String name;

        ApplicationInfo(long id, String apiKey, String name)
        {
            this.id = id;
            this.apiKey = apiKey;
            this.name = name;
        }

        public String getApiKey()
        {
            return apiKey;
        }

        public String getName()
        {
            return name;
        }
    }

    /**
     * If set before onCreate, the service uses this provider instead of creating an
     * AndroidNetworkProvider.
     */
    public static INetworkProvider sharedNetworkProvider;

    private Toolkit toolkit;
    private NetworkManager networkManager;
    private INetworkProvider networkProvider;
    private CacheManager cacheManager;
    private String apiKey = null;
    private String username = null;
    private String password = null;
    /**
     * Null until a successful load reads a building; getBuildingId unboxes it and throws
     * NullPointerException before that.
     */
    private Long buildingId = null;
    private RecordingManager recordingManager;

    private Handler mainHandler;
    private HandlerThread backgroundThread;
    /**
     * Also handed to the RecordingManager, so its heatmap work is queued on the same thread as
     * building loads and runs one task at a time with them.
     */
    private Handler backgroundHandler;


    @Override
    public IBinder onBind(Intent intent)
    {
        // start as foreground service
        startForeground(5000, NotificationFactory.create(getApplicationContext(), getClass()));

        // Each bind returns a new LocalBinder wrapping this service, which ServiceBinder unwraps
        // for the client.
        return new LocalBinder<ToolkitService>(this);
    }

    @Override
    public void onDestroy()
    {
        Log.d(LOG_TAG, "Destroying ToolkitService");

        // quitSafely lets messages already queued run before the looper stops, and join waits for
        // them. A pending building load therefore finishes before the cache and network managers
        // are deleted below.
        backgroundThread.quitSafely();

        try
        {
            backgroundThread.join();
        }
        catch(InterruptedException e)
        {
            Log.e(LOG_TAG, "failed to wait for backgroundThread", e);
        }

        // The recording manager was built from the network and cache managers, so it is released
        // before they are deleted.
        destroyRecordingManager();

        if (cacheManager != null)
        {
            cacheManager.delete();
            cacheManager = null;
        }

        // indoors library cleanup
        networkManager.delete();
        // The network manager is deleted before the provider it was initialised with.
        networkManager = null;
        networkProvider.delete();
        networkProvider = null;

        serviceRunning = false;
        Log.d(LOG_TAG, "ToolkitService destroyed");

        super.onDestroy();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The library is initialised and the server instance set before any URL is formatted from
        // that instance, here and in RecordingManager.
        Initializer.init();
        LocatorParams.setKServerInstance(SettingsStore.getServerInstance(this));

        File baseMmtDir = AppDirs.getDirectory(this, "mmt");
        if (sharedNetworkProvider != null)
        {
            networkProvider = sharedNetworkProvider;
        }
        else
        {
            networkProvider = new AndroidNetworkProvider(getApplicationContext());
        }
        networkManager = new NetworkManager(baseMmtDir.getAbsolutePath());

        // The provider is attached before the base URL and UID are set on the manager.
        networkManager.init(networkProvider);
        networkManager.setDefaultBaseUrl(String.format("https://%s.locator.example:443/locator/rest/", LocatorParams.getKServerInstance()));
        networkManager.setDefaultUID(String.valueOf(UidProvider.getInstance(this).getUid()));

        toolkit = new Toolkit(networkManager);

        backgroundThread = new HandlerThread(ToolkitService.class.getSimpleName() + "-background");
        backgroundThread.start();
        // HandlerThread.getLooper waits until the started thread has created its looper, so the
        // handler is always bound to the background looper.
        backgroundHandler = new Handler(backgroundThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());

        serviceRunning = true;

        // Runs last because selectApplication needs the network manager created above.
        loadSavedSettings();
    }

    /**
     * The credentials are kept for the checks in getBuildings and also become the network
     * manager's default authentication.
     */
    public void setCredentials(String username, String password)
    {
        this.username = username;
        this.password = password;
        networkManager.setDefaultAuth(username, password);
    }

    private void loadSavedSettings()
    {
        String username = SettingsStore.getEmail(this);
        String password = SettingsStore.getPassword(this);

        // Both values must be non-empty; otherwise nothing is set and the fields stay null.
        if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password))
        {
            setCredentials(username, password);
        }

        String apiKey = SettingsStore.getApiKey(this);

        if (!Strings.isNullOrEmpty(apiKey))
        {
            selectApplication(apiKey);
        }
    }

    /**
     * Credentials are stored only for LOGIN_SUCCESS; every other result is returned unchanged.
     */
    public LoginResult login(String email, String password)
    {
        LoginResult loginResult = toolkit.login(email, password);

        if (loginResult == LoginResult.LOGIN_SUCCESS)
        {
            setCredentials(email, password);
        }

        return loginResult;
    }

    public List<ApplicationInfo> getApplications()
    {
        final List<ApplicationInfo> result = Lists.newArrayList();

        CppVectorOfApplications applications = toolkit.getApplications();
        for (int i = 0; i < applications.size(); i++)
        {
            Application app = applications.get(i);
            result.add(new ApplicationInfo(app.getId(), app.getApiKey(), app.getName()));
        }

        return result;
    }

    public void selectApplication(String applicationApiKey)
    {
        apiKey = applicationApiKey;
        networkManager.setDefaultApiKey(applicationApiKey);

        File cacheDir = AppDirs.getDirectory(this, "cache");
        // A cache manager of an earlier selection is deleted before it is replaced.
        if (cacheManager != null)
        {
            cacheManager.delete();
        }
        cacheManager = new CacheManager(networkManager, cacheDir.getAbsolutePath());
    }

    /**
     * Each missing credential or api key throws NullPointerException with this message. A failed
     * refresh is logged and returns an empty list instead of throwing.
     */
    public List<com.norlavik.library.model.Building> getBuildings()
    {
        Preconditions.checkNotNull(username, "No credentials available");
        Preconditions.checkNotNull(password, "No credentials available");
        Preconditions.checkNotNull(apiKey, "No credentials available");

        if (cacheManager.refreshBuildings() != CacheManagerStatus.SUCCESS)
        {
            Log.e(LOG_TAG, "Could not retrieve list of buildings");
            return Collections.emptyList();
        }

        return BuildingConverter.convert(cacheManager.listBuildings(), false);
    }

    /**
     * Moves the blocking loadBuilding call onto the background thread; the callback is still
     * called on the main thread.
     */
    public void loadBuildingAsync(final long buildingId, final LoadingBuildingCallback callback)
    {
        backgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                loadBuilding(buildingId, callback);
            }
        });
    }

    public void loadBuilding(final long buildingId, final LoadingBuildingCallback callback)
    {
        CacheManagerStatus result;

        // A download is skipped only if both the building data and its tiles are cached.
        boolean buildingIsCached = cacheManager.isBuildingCached(buildingId) && cacheManager.areTilesCached(buildingId);
        if (buildingIsCached)
        {
            result = CacheManagerStatus.SUCCESS;
        }
        else
        {
            long[] requestIds = new long[1];

            ICacheManagerAdapter cacheListener = new ICacheManagerAdapter()
            {
                @Override
                public void onDownloadProgressUpdate(long progress, long value, long max, String currentService)
                {
                    final LoadingBuildingStatus status = new LoadingBuildingStatus();
                    status.setPhase(currentService);
                    // The long progress values are narrowed to int, so values above
                    // Integer.MAX_VALUE wrap; each update is posted to the main thread.
                    status.setProgress((int) progress);
                    status.setTotalsteps((int) max);
                    status.setStep((int) value);

                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.loadingBuilding(status);
                        }
                    });
                }
            };

            try
            {
                cacheManager.addListener(cacheListener);
                // get() blocks the current thread until the load ends, which is why
                // loadBuildingAsync runs this method on the background thread.
                result = cacheManager.loadBuildingAndTilesAsync(buildingId, requestIds).get();
            }
            finally
            {
                // Removing the listener in finally keeps later progress events from reaching this
                // callback, even if get() throws.
                cacheManager.removeListener(cacheListener);
            }
        }

        switch (result)
        {
            case SUCCESS:
                com.norlavik.model.Building osmBuilding = BuildingReader.read(getBuildingDir(buildingId));
                // The id comes from the building read from disk, or null if nothing was read; a
                // Building is built and delivered either way.
                ToolkitService.this.buildingId = osmBuilding != null ? osmBuilding.getId() : null;
                final Building libBuilding = new Building(osmBuilding);

                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.buildingLoaded(libBuilding);
                    }
                });
                break;

            // All three failure statuses are reported to the callback as one IndoorsException.
            case FAIL:
            case FAIL_NETWORK:
            case FAIL_NO_SUCH_BUILDING:
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onError(new IndoorsException("Could not load building"));
                    }
                });
                break;

            case CANCELED:
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.buildingLoadingCanceled();
                    }
                });
                break;

            // Any other status ends the load without calling the callback.
            default:
                break;
        }
    }

    public void doNothing()
    {
    }

    public long getBuildingId()
    {
        return buildingId;
    }

    public File getTilesDir()
    {
        // Uses the id of the building loaded last, so it throws until a load has set buildingId.
        return new File(cacheManager.getTilesPath(getBuildingId()));
    }

    public File getBuildingDir(long buildingId)
    {
        return new File(cacheManager.getBuildingPath(buildingId));
    }

    public void createRecordingManager()
    {
        File baseMmtDir = AppDirs.getDirectory(this, "mmt");
        // Needs a loaded building and a cache manager. intValue keeps only the low 32 bits of the
        // long id, so 4294967297 becomes 1.
        recordingManager = new RecordingManager(buildingId.intValue(), this, networkManager, cacheManager, baseMmtDir, backgroundHandler);
    }

    public void destroyRecordingManager()
    {
        if (recordingManager == null)
        {
            return;
        }

        // Nulling the field after release makes a second call return early.
        recordingManager.release();
        recordingManager = null;
    }

    public RecordingManager getRecordingManager()
    {
        return recordingManager;
    }

    public void resetSession()
    {
        // Requires an application to have been selected, then drops the cache manager and clears
        // the "mmt" and "cache" directories and the saved api key. selectApplication must run
        // again before buildings can be listed or loaded.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(apiKey), "No application selected");

        cacheManager.delete();
        cacheManager = null;

        AppResetter.reset(getApplicationContext(), "mmt");
        AppResetter.reset(getApplicationContext(), "cache");
        SettingsStore.setApiKey(this, null);
    }

    public NetworkManager getNetworkManager()
    {
        return networkManager;
    }

    public CacheManager getCacheManager()
    {
        return cacheManager;
    }
}
