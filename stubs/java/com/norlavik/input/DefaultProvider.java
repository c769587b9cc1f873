// Stand-in for the locator SDK's default sensor provider (outside code that can't be had): the SensorManager's
// accelerometer, rotation vector and step detector.
package com.norlavik.input;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public enum DefaultProvider
{
    INSTANCE;

    private static final int[] SENSOR_TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_STEP_DETECTOR};

    /** Registers the listener with each of the three sensors the device has. */
    void register(SensorManager sensorManager, SensorEventListener listener)
    {
        for (int type : SENSOR_TYPES)
        {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null)
            {
                sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    Reading read(SensorEvent event)
    {
        switch (event.sensor.getType())
        {
            case Sensor.TYPE_ACCELEROMETER:
                return new Reading(Reading.ACCELERATION, null, "values", event.values.clone());
            case Sensor.TYPE_ROTATION_VECTOR:
                return new Reading(Reading.ROTATION, null, "values", event.values.clone());
            case Sensor.TYPE_STEP_DETECTOR:
                return new Reading(Reading.STEP, null);
            default:
                return null;
        }
    }
}
