// Stand-in for the locator SDK's building reader (outside code that can't be had): parses a
// building folder's building.json (id, name, floors).
package com.norlavik.service;

import com.norlavik.library.model.Floor;
import com.norlavik.model.Building;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class BuildingReader
{
    /** The building in dir/building.json, or null when there is none or it cannot be read. */
    public static Building read(File buildingDir)
    {
        try
        {
            byte[] json = Files.readAllBytes(new File(buildingDir, "building.json").toPath());
            return parse(new JSONObject(new String(json, StandardCharsets.UTF_8)));
        }
        catch (IOException | JSONException e)
        {
            return null;
        }
    }

    public static Building parse(JSONObject json) throws JSONException
    {
        List<Floor> floors = new ArrayList<>();
        JSONArray array = json.optJSONArray("floors");
        for (int i = 0; array != null && i < array.length(); i++)
        {
            JSONObject floor = array.getJSONObject(i);
            floors.add(new Floor(floor.getLong("id"), floor.getInt("level"), floor.optString("name")));
        }
        return new Building(json.getLong("id"), json.optString("name"), floors);
    }
}
