/*
 * Runs the device checks a recording depends on and returns one HealthCheckItem per CheckType, in
 * enum order. Sensor, Bluetooth, Wi-Fi and location checks are immediate lookups. The magnetometer
 * check registers a listener and blocks for up to CALIBRATION_WAIT_MS waiting for one reading,
 * whose accuracy decides between GOOD and a MEDIUM calibration request. cancel() may be called
 * from another thread: it sets a flag and unregisters the listener, and it counts down the latch
 * so the waiting thread wakes early. The volatile fields carry that shared state between the two
 * threads.
 */
package com.norlavik.android.mmt.service.health;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;

import com.norlavik.android.mmt.R;
import com.norlavik.android.mmt.service.health.check.CheckStatus;
import com.norlavik.android.mmt.service.health.check.CheckType;
import com.norlavik.android.mmt.service.health.model.HealthCheckItem;
import com.norlavik.android.mmt.service.health.model.HealthLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Checks the sensors and radios a recording needs. Call it off the main thread: the magnetometer
 * check waits up to CALIBRATION_WAIT_MS for a reading delivered on the main looper.
 */
public class HealthService
{
    /**
     * Upper bound on how long the magnetometer check blocks; if no reading arrives in time, the
     * check reports GOOD.
     */
    private static final long CALIBRATION_WAIT_MS = 1000;

    private final Context context;
    private final SensorManager sensorManager;
    /**
     * Once set, it is never reset, so every later magnetometer check on this instance skips the
     * wait and returns the bare sensor result.
     */
    private volatile boolean cancelled;
    /**
     * Held only while a check waits, so that cancel() can unregister the listener from another
     * thread.
     */
    private volatile SensorEventListener magneticListener;
    /**
     * Latch of the latest check; counting it down again after it has reached zero has no effect.
     */
    private volatile CountDownLatch magneticLatch;

    public HealthService(Context context)
    {
        this.context = context;
        // May be null on a device without the service; checkSensor then reports every sensor as
        // MISSING.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * One item per CheckType, in its order.
     */
    public List<HealthCheckItem> getHealthCheckItems()
    {
        List<HealthCheckItem> items = new ArrayList<HealthCheckItem>();
        // The order of these calls fixes the list indices that callers rely on (0 accelerometer
        // through 5 location), which matches CheckType.
        items.add(checkSensor(CheckType.ACCELEROMETER, Sensor.TYPE_ACCELEROMETER));
        items.add(checkSensor(CheckType.GYROSCOPE, Sensor.TYPE_GYROSCOPE));
        items.add(checkMagneticField());
        items.add(checkBluetooth());
        items.add(checkWifi());
        items.add(checkLocation());
        return items;
    }

    /**
     * Stops a magnetometer check in progress; it then counts as GOOD.
     */
    public void cancel()
    {
        // The flag is set before the stop, so a check that wakes from the released latch already
        // sees cancelled and returns GOOD.
        cancelled = true;
        stopMagneticCheck();
    }

    private HealthCheckItem checkSensor(CheckType type, int sensorType)
    {
        // A sensor counts as present when the manager has a default sensor of that type; presence
        // alone gives GOOD.
        if (sensorManager == null || sensorManager.getDefaultSensor(sensorType) == null)
        {
            return item(type, HealthLevel.MISSING, CheckStatus.NONE, R.string.health_missing);
        }
        return item(type, HealthLevel.GOOD, CheckStatus.NONE, R.string.health_good);
    }

    private HealthCheckItem checkMagneticField()
    {
        // Runs the presence check first: a missing magnetometer, or an earlier cancel, returns
        // without registering anything.
        HealthCheckItem sensorItem = checkSensor(CheckType.MAGNETIC_FIELD, Sensor.TYPE_MAGNETIC_FIELD);
        if (sensorItem.level == HealthLevel.MISSING || cancelled)
        {
            return sensorItem;
        }

        // Starts at HIGH so that a timeout with no reading leaves the level at GOOD. It is an
        // array so that the anonymous listener can write to it.
        final int[] accuracy = { SensorManager.SENSOR_STATUS_ACCURACY_HIGH };
        final CountDownLatch latch = new CountDownLatch(1);
        SensorEventListener listener = new SensorEventListener()
        {
            @Override
            public void onSensorChanged(SensorEvent event)
            {
                // Only a sensor event releases the wait; the event's accuracy is the one judged,
                // and its values are ignored.
                accuracy[0] = event.accuracy;
                latch.countDown();
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int newAccuracy)
            {
                // An accuracy change alone updates the value but does not end the wait.
                accuracy[0] = newAccuracy;
            }
        };
        // Published before registering, so a cancel() that arrives while the listener is being
        // registered can still find and stop it.
        magneticLatch = latch;
        magneticListener = listener;
        sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_NORMAL);
        try
        {
            // The result of await is ignored: a reading, a cancel and a timeout all continue the
            // same way.
            latch.await(CALIBRATION_WAIT_MS, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag and goes on judging whatever accuracy has been seen so
            // far.
            Thread.currentThread().interrupt();
        }
        // Unregisters the listener on every path, so no sensor listener outlives the check.
        stopMagneticCheck();

        // Only an unreliable reading asks for calibration, and only if no cancel arrived
        // meanwhile; a cancelled check reports GOOD even after an unreliable reading.
        if (!cancelled && accuracy[0] == SensorManager.SENSOR_STATUS_UNRELIABLE)
        {
            return item(CheckType.MAGNETIC_FIELD, HealthLevel.MEDIUM, CheckStatus.CALIBRATION,
                    R.string.health_calibration);
        }
        return sensorItem;
    }

    /**
     * Called by both the checking thread and cancel(). It reads each field once into a local
     * variable, and clearing the listener field makes a second call skip unregisterListener.
     */
    private void stopMagneticCheck()
    {
        SensorEventListener listener = magneticListener;
        magneticListener = null;
        if (listener != null)
        {
            sensorManager.unregisterListener(listener);
        }
        CountDownLatch latch = magneticLatch;
        if (latch != null)
        {
            latch.countDown();
        }
    }

    private HealthCheckItem checkBluetooth()
    {
        // A null default adapter means the device has no Bluetooth and gives MISSING; an adapter
        // that is present but switched off gives CRITICAL.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
        {
            return item(CheckType.BLUETOOTH, HealthLevel.MISSING, CheckStatus.NONE, R.string.health_missing);
        }
        if (!adapter.isEnabled())
        {
            return item(CheckType.BLUETOOTH, HealthLevel.CRITICAL, CheckStatus.DISABLED, R.string.health_disabled);
        }
        return item(CheckType.BLUETOOTH, HealthLevel.GOOD, CheckStatus.NONE, R.string.health_good);
    }

    private HealthCheckItem checkWifi()
    {
        // Takes WifiManager from the application context. A device that does not declare
        // FEATURE_WIFI counts as MISSING even if a manager is returned.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI))
        {
            return item(CheckType.WIFI, HealthLevel.MISSING, CheckStatus.NONE, R.string.health_missing);
        }
        if (!wifiManager.isWifiEnabled())
        {
            return item(CheckType.WIFI, HealthLevel.CRITICAL, CheckStatus.DISABLED, R.string.health_disabled);
        }
        return item(CheckType.WIFI, HealthLevel.GOOD, CheckStatus.NONE, R.string.health_good);
    }

    /**
     * The order of the tests decides which status is reported: missing service, then permission,
     * then providers. For example, a device with the permission denied and location switched off
     * reports PERMISSION.
     */
    private HealthCheckItem checkLocation()
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
        {
            return item(CheckType.LOCATION, HealthLevel.MISSING, CheckStatus.NONE, R.string.health_missing);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {
            return item(CheckType.LOCATION, HealthLevel.CRITICAL, CheckStatus.PERMISSION, R.string.health_permission);
        }
        // Either the GPS or the network provider being on is enough for GOOD.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            return item(CheckType.LOCATION, HealthLevel.CRITICAL, CheckStatus.DISABLED, R.string.health_disabled);
        }
        return item(CheckType.LOCATION, HealthLevel.GOOD, CheckStatus.NONE, R.string.health_good);
    }

    /**
     * Resolves the description string from its resource when the item is built, so the item
     * carries text in the context's current locale.
     */
    private HealthCheckItem item(CheckType type, HealthLevel level, CheckStatus status, int descriptionId)
    {
        return new HealthCheckItem(type, level, status, context.getString(descriptionId));
    }
}
