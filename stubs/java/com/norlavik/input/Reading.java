// Stand-in for the locator SDK's input reading (outside code that can't be had): one radio or sensor reading.
package com.norlavik.input;

import com.norlavik.locator.RadioType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Reading
{
    public static final String ACCELERATION = "acceleration";
    public static final String ROTATION = "rotation";
    public static final String STEP = "step";

    public final String type;
    /** The radio type of a radio reading, null for a sensor reading. */
    public final RadioType radio;
    public final long timestamp;
    private final Map<String, Object> values = new LinkedHashMap<>();

    Reading(String type, RadioType radio, Object... keysAndValues)
    {
        this.type = type;
        this.radio = radio;
        this.timestamp = System.currentTimeMillis();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    public JSONObject toJson() throws JSONException
    {
        return new JSONObject(values).put("type", type).put("timestamp", timestamp);
    }
}
