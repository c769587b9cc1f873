/*
 * Immutable value that HealthService builds for one check, through its item helper. It pairs the
 * check type with a level, the status that explains that level, and a description already resolved
 * from a string resource. The fields are public and final, so the checker list can read them
 * directly.
 */
package com.norlavik.android.mmt.service.health.model;

import com.norlavik.android.mmt.service.health.check.CheckStatus;
import com.norlavik.android.mmt.service.health.check.CheckType;

/**
 * The result of one check: its level, the status behind that level and a text for the user.
 */
public class HealthCheckItem
{
    public final CheckType type;
    public final HealthLevel level;
    public final CheckStatus status;
    public final String description;

    public HealthCheckItem(CheckType type, HealthLevel level, CheckStatus status, String description)
    {
        this.type = type;
        this.level = level;
        this.status = status;
        this.description = description;
    }
}
