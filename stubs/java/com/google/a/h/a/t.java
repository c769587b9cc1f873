// Stand-in for Guava's SettableFuture under the shortened name the app calls: hands on to Guava.
package com.google.a.h.a;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.Executor;

public final class t<V> extends ForwardingListenableFuture<V>
{
    private final SettableFuture<V> future = SettableFuture.create();

    /** create */
    public static <V> t<V> h()
    {
        return new t<>();
    }

    /** set */
    public boolean a(V value)
    {
        return future.set(value);
    }

    /** addListener */
    public void a(Runnable listener, Executor executor)
    {
        future.addListener(listener, executor);
    }

    @Override
    protected ListenableFuture<V> delegate()
    {
        return future;
    }
}
