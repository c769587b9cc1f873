/*
 * Receives the service instance once a CallbackConnection has connected.
 */
package com.norlavik.android.mmt.service;

public interface ServiceCallback<T>
{
    public abstract void onResult(T service);
}
