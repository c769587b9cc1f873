/*
 * Binds an activity to a local service on a schedule tied to that activity's lifecycle. bind()
 * registers application-wide lifecycle callbacks that ignore every activity but the target. It
 * binds on the create, start or resume event chosen by the BindTrigger and unbinds on the matching
 * destroy, stop or pause event. CallbackConnection unwraps the LocalBinder, hands the service to
 * the ServiceCallback and tracks whether it is connected. The callbacks unregister themselves when
 * the target is destroyed.
 */
package com.norlavik.android.mmt.service;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class ServiceBinder
{
    /**
     * Receives the system's bind results for one activity; the same instance is reused for every
     * bind and unbind cycle of that activity.
     */
    public static class CallbackConnection<T> implements ServiceConnection
    {
        private T boundValue;
        private boolean connected = false;
        private final ServiceCallback<T> callback;

        public CallbackConnection(ServiceCallback<T> callback)
        {
            this.callback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder must be a LocalBinder, or this throws ClassCastException; the type T
            // itself is not checked at run time because of erasure.
            boundValue = ((LocalBinder<T>) service).getService();
            connected = true;
            if (callback != null)
            {
                // The callback runs on every connection, so with START_STOP or RESUME_PAUSE it
                // fires again after each rebind.
                callback.onResult(boundValue);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The system calls this only when the connection is lost unexpectedly, not on
            // unbindService, which is why unbinding clears the flag itself.
            connected = false;
        }

        public boolean isConnected()
        {
            return connected;
        }

        public void setConnected(boolean connected)
        {
            this.connected = connected;
        }
    }

    /**
     * Each value pairs the lifecycle event that binds with the event that unbinds: start with
     * stop, resume with pause, create with destroy.
     */
    public enum BindTrigger
    {
        START_STOP, RESUME_PAUSE, CREATE_DESTROY
    }

    /**
     * Uses START_STOP, so the service is bound while the activity is visible.
     */
    public static <T> CallbackConnection bind(Activity activity, Class<T> serviceClass, ServiceCallback<T> callback)
    {
        return bind(activity, serviceClass, callback, BindTrigger.START_STOP);
    }

    private static final String TAG = ServiceBinder.class.getSimpleName();

    /**
     * Only lifecycle events arriving after this registration act, so bind() has to be called
     * before the chosen trigger event fires for the activity. For example, for START_STOP it can
     * be called from onCreate.
     */
    public static <T> CallbackConnection bind(Activity activity, final Class<T> serviceClass, final ServiceCallback<T> callback, final BindTrigger bindTrigger)
    {
        final Activity target = activity;
        final CallbackConnection connection = new CallbackConnection(callback);

        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            private void bindActivityService()
            {
                Log.d(TAG, "Binding service " + serviceClass.getSimpleName() + " for activity " + target.getLocalClassName());
                Intent i = new Intent(target, serviceClass);
                target.bindService(i, connection, Context.BIND_AUTO_CREATE);
            }

            private void unbindActivityService()
            {
                Log.d(TAG, "Unbinding service " + serviceClass.getSimpleName() + " for activity " + target.getLocalClassName());
                target.unbindService(connection);
                // Set by hand because unbindService does not lead to onServiceDisconnected.
                connection.setConnected(false);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
                // The callbacks are registered on the Application and see every activity, so each
                // handler first filters by identity against the target.
                if (target != activity)
                {
                    return;
                }
                if (bindTrigger == BindTrigger.CREATE_DESTROY)
                {
                    bindActivityService();
                }
            }

            @Override
            public void onActivityStarted(Activity activity)
            {
                if (target != activity)
                {
                    return;
                }
                if (bindTrigger == BindTrigger.START_STOP)
                {
                    bindActivityService();
                }
            }

            @Override
            public void onActivityResumed(Activity activity)
            {
                if (target != activity)
                {
                    return;
                }
                if (bindTrigger == BindTrigger.RESUME_PAUSE)
                {
                    bindActivityService();
                }
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
                if (target != activity)
                {
                    return;
                }
                if (bindTrigger == BindTrigger.RESUME_PAUSE)
                {
                    unbindActivityService();
                }
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                if (target != activity)
                {
                    return;
                }
                if (bindTrigger == BindTrigger.START_STOP)
                {
                    unbindActivityService();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {
                if (target != activity)
                {
                    return;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
                if (target != activity)
                {
                    return;
                }
                if (bindTrigger == BindTrigger.CREATE_DESTROY)
                {
                    unbindActivityService();
                }
                Log.d(TAG, "Unregistering lifecycle callback for " + target.getLocalClassName());
                // The listener removes itself here, so it and its reference to the target do not
                // outlive the activity; with CREATE_DESTROY the unbind above happens first.
                target.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        });

        return connection;
    }
}
