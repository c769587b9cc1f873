/*
 * Wraps a service instance in a Binder so that a client in the same process can get the object
 * back with getService; only classes in this package can construct one.
 */
package com.norlavik.android.mmt.service;

import android.os.Binder;

public class LocalBinder<S> extends Binder
{
    private final S service;

    public S getService()
    {
        return service;
    }

    LocalBinder(S service)
    {
        this.service = service;
    }
}
