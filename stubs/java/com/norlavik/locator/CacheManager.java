// Stand-in for the locator SDK's cache manager (outside code that can't be had): fetches the
// selected application's buildings from the server and copies a building and its tiles into the
// cache dir on a worker thread, telling its listeners the progress.
package com.norlavik.locator;

import com.norlavik.library.ICacheManagerAdapter;
import com.norlavik.library.model.Floor;
import com.norlavik.service.BuildingReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

public class CacheManager
{
    private static final AtomicLong nextRequestId = new AtomicLong(1);

    private final NetworkManager networkManager;
    private final File cacheDir;
    private final List<ICacheManagerAdapter> listeners = new CopyOnWriteArrayList<>();

    /** A building of the kept list. */
    public static class BuildingInfo
    {
        private final com.norlavik.model.Building building;

        BuildingInfo(com.norlavik.model.Building building)
        {
            this.building = building;
        }

        public long getBuilding_id()
        {
            return building.getId();
        }

        public String getName()
        {
            return building.getName();
        }

        public List<Floor> getFloors()
        {
            return building.getFloors();
        }
    }

    /** A running load; get() waits for its end. */
    public static class LoadRequest
    {
        private final FutureTask<CacheManagerStatus> task;

        LoadRequest(FutureTask<CacheManagerStatus> task)
        {
            this.task = task;
        }

        public CacheManagerStatus get()
        {
            try
            {
                return task.get();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return CacheManagerStatus.CANCELED;
            }
            catch (ExecutionException e)
            {
                return CacheManagerStatus.FAIL;
            }
        }
    }

    public CacheManager(NetworkManager networkManager, String cacheDir)
    {
        this.networkManager = networkManager;
        this.cacheDir = new File(cacheDir);
    }

    public void addListener(ICacheManagerAdapter listener)
    {
        listeners.add(listener);
    }

    public void removeListener(ICacheManagerAdapter listener)
    {
        listeners.remove(listener);
    }

    /** Fetches the buildings of the application whose API key is set and keeps them in the cache dir. */
    public CacheManagerStatus refreshBuildings()
    {
        try
        {
            JSONObject application = findApplication();
            if (application == null)
            {
                return CacheManagerStatus.FAIL;
            }
            JSONArray ids = application.optJSONArray("buildings");
            JSONArray kept = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++)
            {
                kept.put(networkManager.readObject("buildings/" + ids.optLong(i) + "/building.json"));
            }
            cacheDir.mkdirs();
            Files.write(keptList().toPath(), kept.toString().getBytes(StandardCharsets.UTF_8));
            return CacheManagerStatus.SUCCESS;
        }
        catch (IOException e)
        {
            return CacheManagerStatus.FAIL_NETWORK;
        }
    }

    /** The list kept by the last refresh; empty when there is none. */
    public CppVectorOfBuildingInfo listBuildings()
    {
        CppVectorOfBuildingInfo result = new CppVectorOfBuildingInfo();
        try
        {
            JSONArray kept = new JSONArray(new String(Files.readAllBytes(keptList().toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < kept.length(); i++)
            {
                result.add(new BuildingInfo(BuildingReader.parse(kept.getJSONObject(i))));
            }
        }
        catch (IOException | JSONException e)
        {
            // nothing kept yet
        }
        return result;
    }

    public boolean isBuildingCached(long buildingId)
    {
        return new File(getBuildingPath(buildingId), "building.json").isFile();
    }

    public boolean areTilesCached(long buildingId)
    {
        return new File(getTilesPath(buildingId), "tiles.json").isFile();
    }

    public String getBuildingPath(long buildingId)
    {
        return cacheDir + "/buildings/" + buildingId;
    }

    public String getTilesPath(long buildingId)
    {
        return cacheDir + "/tiles/" + buildingId;
    }

    /** Copies the building and its tiles into the cache on a worker thread; requestIds[0] gets the request's id. */
    public LoadRequest loadBuildingAndTilesAsync(final long buildingId, long[] requestIds)
    {
        if (requestIds != null && requestIds.length > 0)
        {
            requestIds[0] = nextRequestId.getAndIncrement();
        }
        FutureTask<CacheManagerStatus> task = new FutureTask<>(() -> load(buildingId));
        new Thread(task, "CacheManager-load-" + buildingId).start();
        return new LoadRequest(task);
    }

    private CacheManagerStatus load(long buildingId)
    {
        try
        {
            JSONObject application = findApplication();
            JSONArray ids = application == null ? null : application.optJSONArray("buildings");
            boolean listed = false;
            for (int i = 0; ids != null && i < ids.length(); i++)
            {
                listed |= ids.optLong(i) == buildingId;
            }
            String[] phases = {"building", "tiles"};
            File[] sources = {networkManager.serverFile("buildings/" + buildingId + "/building.json"),
                    networkManager.serverFile("buildings/" + buildingId + "/tiles.json")};
            File[] targets = {new File(getBuildingPath(buildingId), "building.json"),
                    new File(getTilesPath(buildingId), "tiles.json")};
            if (!listed || !sources[0].isFile() || !sources[1].isFile())
            {
                return CacheManagerStatus.FAIL_NO_SUCH_BUILDING;
            }
            for (int step = 0; step < phases.length; step++)
            {
                targets[step].getParentFile().mkdirs();
                Files.copy(sources[step].toPath(), targets[step].toPath(), StandardCopyOption.REPLACE_EXISTING);
                for (ICacheManagerAdapter listener : listeners)
                {
                    listener.onDownloadProgressUpdate(100L * (step + 1) / phases.length, step + 1, phases.length, phases[step]);
                }
            }
            return CacheManagerStatus.SUCCESS;
        }
        catch (IOException e)
        {
            return CacheManagerStatus.FAIL_NETWORK;
        }
    }

    private JSONObject findApplication() throws IOException
    {
        JSONArray applications = networkManager.readArray("applications.json");
        for (int i = 0; i < applications.length(); i++)
        {
            JSONObject application = applications.optJSONObject(i);
            if (application != null && application.optString("apiKey").equals(networkManager.getApiKey()))
            {
                return application;
            }
        }
        return null;
    }

    private File keptList()
    {
        return new File(cacheDir, "buildings.json");
    }

    public void delete()
    {
    }
}
