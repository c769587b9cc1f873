/*
 * Severity of one check result; HealthService assigns each of these four values.
 */
package com.norlavik.android.mmt.service.health.model;

public enum HealthLevel
{
    GOOD,
    MEDIUM,
    CRITICAL,
    MISSING
}
