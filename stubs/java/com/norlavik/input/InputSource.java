// Stand-in for the locator SDK's input source (outside code that can't be had): gathers the sensor and scanner readings.
package com.norlavik.input;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class InputSource
{
    private final SensorManager sensorManager;
    private final DefaultProvider provider;
    private final Scanner[] scanners;
    private final List<Consumer<Reading>> listeners = new CopyOnWriteArrayList<>();

    private final SensorEventListener sensorListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            Reading reading = provider.read(event);
            if (reading != null)
            {
                deliver(reading);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    /** Either scanner may be null. */
    public InputSource(Context context, DefaultProvider provider, Scanner beaconScanner, Scanner wifiScanner)
    {
        this.provider = provider;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        provider.register(sensorManager, sensorListener);
        scanners = new Scanner[] {beaconScanner, wifiScanner};
        for (Scanner scanner : scanners)
        {
            if (scanner != null)
            {
                scanner.setListener(this::deliver);
            }
        }
    }

    public void addListener(Consumer<Reading> listener)
    {
        listeners.add(listener);
    }

    public void removeListener(Consumer<Reading> listener)
    {
        listeners.remove(listener);
    }

    private void deliver(Reading reading)
    {
        for (Consumer<Reading> listener : listeners)
        {
            listener.accept(reading);
        }
    }

    public void delete()
    {
    }

    /** Stops listening to the sensors and the scanners. */
    public void release()
    {
        sensorManager.unregisterListener(sensorListener);
        for (Scanner scanner : scanners)
        {
            if (scanner != null)
            {
                scanner.setListener(null);
            }
        }
        listeners.clear();
    }
}
