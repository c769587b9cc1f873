/*
 * Reason attached to a check result, which picks the fix the checker offers.
 */
package com.norlavik.android.mmt.service.health.check;

/**
 * Why a check is not GOOD, which decides the action the health checker offers.
 */
public enum CheckStatus
{
    NONE,
    DISABLED,
    CALIBRATION,
    PERMISSION
}
