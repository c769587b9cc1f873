/*
 * Checked device parts; the declaration order is HealthService's report order.
 */
package com.norlavik.android.mmt.service.health.check;

/**
 * The device parts the health service checks, in the order it reports them.
 */
public enum CheckType
{
    ACCELEROMETER,
    GYROSCOPE,
    MAGNETIC_FIELD,
    BLUETOOTH,
    WIFI,
    LOCATION
}
