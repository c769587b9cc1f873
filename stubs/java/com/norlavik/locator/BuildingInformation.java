// Stand-in for the locator SDK's building information (outside code that can't be had): the ground truths of the
// building's recordings (this device's and those uploaded to the server), the coverage heatmap per floor computed
// from them and the suggestion where to record next.
package com.norlavik.locator;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A floor's extent (from tiles.json) is cut into square cells of getHeatmapGranularity() metres from
 * the origin 0,0. A cell's value is the length of the recordings' paths in it (their ground truths
 * in order, joined on the same floor) divided by the cell's edge, at most 1 (fully covered).
 */
public class BuildingInformation
{
    private static final double GRANULARITY_M = 2.0;
    /** The path length a point without a neighbour on its floor counts as. */
    private static final double POINT_MM = 250;
    private static final double REACH_MM = 20000;

    /** A heatmap row by row: getData().get(y).get(x) is the cell x, y. */
    public static class HeatmapDTO
    {
        private final double[][] rows;

        HeatmapDTO(double[][] rows)
        {
            this.rows = rows;
        }

        public CppVectorOfVectorOfDouble getData()
        {
            return new CppVectorOfVectorOfDouble(rows);
        }
    }

    private final InputManager inputManager;
    private final NetworkManager networkManager;
    private final int buildingId;
    private final Map<String, List<MapLocation>> recordings = new LinkedHashMap<>();
    private List<MapLocation> current = new ArrayList<>();
    private final Map<Integer, double[][]> heatmaps = new HashMap<>();

    public BuildingInformation(InputManager inputManager, NetworkManager networkManager, int buildingId)
    {
        this.inputManager = inputManager;
        this.networkManager = networkManager;
        this.buildingId = buildingId;
    }

    /** Adds a ground truth to the recording going on. */
    public synchronized void addGroundTruth(MapLocation location)
    {
        current.add(location);
    }

    /** The ground truths added so far belong to the recording with this id. */
    public synchronized void finishRecording(String id)
    {
        if (!current.isEmpty())
        {
            recordings.put(id, current);
        }
        current = new ArrayList<>();
    }

    /** Loads the ground truths of the building's recordings on the server; false when it can't be reached. */
    public boolean fetchRecordingData()
    {
        try
        {
            File[] files = networkManager.serverFile("recordings/" + buildingId).listFiles((dir, name) -> name.endsWith(".json"));
            for (File file : files == null ? new File[0] : files)
            {
                JSONObject recording = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                JSONArray points = recording.getJSONArray("groundTruths");
                List<MapLocation> path = new ArrayList<>();
                for (int i = 0; i < points.length(); i++)
                {
                    JSONObject point = points.getJSONObject(i);
                    MapLocation location = new MapLocation();
                    location.x = point.getDouble("x");
                    location.y = point.getDouble("y");
                    location.floor = point.getInt("floor");
                    location.timestamp = point.getLong("timestamp");
                    path.add(location);
                }
                synchronized (this)
                {
                    recordings.put(recording.getString("id"), path);
                }
            }
            return true;
        }
        catch (IOException | JSONException e)
        {
            Log.e("BuildingInformation", "Could not fetch the recordings of building " + buildingId, e);
            return false;
        }
    }

    /** Computes the heatmap of every floor; false when the floors' extents can't be read. */
    public boolean updateHeatmaps()
    {
        Map<Integer, double[]> extents = readExtents();
        if (extents == null)
        {
            return false;
        }
        for (Map.Entry<Integer, double[]> floor : extents.entrySet())
        {
            double[][] heatmap = coverage(floor.getKey(), floor.getValue());
            synchronized (this)
            {
                heatmaps.put(floor.getKey(), heatmap);
            }
        }
        return true;
    }

    /** The floor's heatmap as last computed by updateHeatmaps (empty before). */
    public synchronized HeatmapDTO getHeatmapDTO(int floor)
    {
        double[][] heatmap = heatmaps.get(floor);
        return new HeatmapDTO(heatmap == null ? new double[0][] : heatmap);
    }

    public double getHeatmapGranularity()
    {
        return GRANULARITY_M;
    }

    /**
     * The centre of the floor's cell nearest to the point that is not fully covered (reachable when
     * within 20 m), or null when there is none.
     */
    public Suggestion suggestNext(Coordinate2D point, int floor)
    {
        Map<Integer, double[]> extents = readExtents();
        if (extents == null || !extents.containsKey(floor))
        {
            return null;
        }
        double[][] heatmap = coverage(floor, extents.get(floor));
        double cell = GRANULARITY_M * 1000;
        double bestDistance = Double.MAX_VALUE;
        Coordinate2D best = null;
        for (int y = 0; y < heatmap.length; y++)
        {
            for (int x = 0; x < heatmap[y].length; x++)
            {
                double cx = (x + 0.5) * cell;
                double cy = (y + 0.5) * cell;
                double distance = Math.hypot(cx - point.getX().mm(), cy - point.getY().mm());
                if (heatmap[y][x] < 1 && distance < bestDistance)
                {
                    bestDistance = distance;
                    best = new Coordinate2D((int) cx, (int) cy, DistanceUnit.mm);
                }
            }
        }
        return best == null ? null : new Suggestion(best, bestDistance <= REACH_MM);
    }

    public void delete()
    {
    }

    /** Width and height in mm of each floor level, from the cached tiles.json; null when it can't be read. */
    private Map<Integer, double[]> readExtents()
    {
        try
        {
            File tiles = new File(inputManager.getCacheManager().getTilesPath(buildingId), "tiles.json");
            JSONArray floors = new JSONObject(new String(Files.readAllBytes(tiles.toPath()), StandardCharsets.UTF_8)).getJSONArray("floors");
            Map<Integer, double[]> extents = new HashMap<>();
            for (int i = 0; i < floors.length(); i++)
            {
                JSONObject floor = floors.getJSONObject(i);
                double mmPerPixel = floor.getDouble("mmPerPixel");
                extents.put(floor.getInt("level"), new double[] {floor.getInt("pixelWidth") * mmPerPixel, floor.getInt("pixelHeight") * mmPerPixel});
            }
            return extents;
        }
        catch (IOException | JSONException e)
        {
            Log.e("BuildingInformation", "Could not read the tiles of building " + buildingId, e);
            return null;
        }
    }

    private double[][] coverage(int floor, double[] extent)
    {
        List<List<MapLocation>> paths;
        synchronized (this)
        {
            paths = new ArrayList<>(recordings.values());
            paths.add(new ArrayList<>(current));
        }
        double cell = GRANULARITY_M * 1000;
        double[][] length = new double[(int) Math.ceil(extent[1] / cell)][(int) Math.ceil(extent[0] / cell)];
        for (List<MapLocation> path : paths)
        {
            MapLocation previous = null;
            for (MapLocation location : path)
            {
                if (location.floor != floor)
                {
                    previous = null;
                    continue;
                }
                if (previous == null)
                {
                    add(length, location.x, location.y, POINT_MM);
                }
                else
                {
                    // The segment is cut where it crosses cell borders; each piece goes to its cell.
                    List<Double> cuts = new ArrayList<>(List.of(0.0, 1.0));
                    cut(cuts, previous.x, location.x);
                    cut(cuts, previous.y, location.y);
                    Collections.sort(cuts);
                    double distance = Math.hypot(location.x - previous.x, location.y - previous.y);
                    for (int k = 1; k < cuts.size(); k++)
                    {
                        double t = (cuts.get(k - 1) + cuts.get(k)) / 2;
                        add(length, previous.x + (location.x - previous.x) * t, previous.y + (location.y - previous.y) * t,
                                (cuts.get(k) - cuts.get(k - 1)) * distance);
                    }
                }
                previous = location;
            }
        }
        for (double[] row : length)
        {
            for (int x = 0; x < row.length; x++)
            {
                row[x] = Math.min(1, row[x] / cell);
            }
        }
        return length;
    }

    /** Adds the fractions of the way from..to at which it crosses a cell border. */
    private static void cut(List<Double> cuts, double from, double to)
    {
        double cell = GRANULARITY_M * 1000;
        for (double border = Math.ceil(Math.min(from, to) / cell) * cell; border < Math.max(from, to); border += cell)
        {
            cuts.add((border - from) / (to - from));
        }
    }

    private static void add(double[][] length, double x, double y, double amount)
    {
        int row = (int) Math.floor(y / (GRANULARITY_M * 1000));
        int column = (int) Math.floor(x / (GRANULARITY_M * 1000));
        if (row >= 0 && row < length.length && column >= 0 && column < length[row].length)
        {
            length[row][column] += amount;
        }
    }
}
