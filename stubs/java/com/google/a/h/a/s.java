// Stand-in for Guava's MoreExecutors under the shortened name the app calls: hands on to Guava.
package com.google.a.h.a;

import com.google.common.util.concurrent.ForwardingListeningExecutorService;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class s
{
    /** listeningDecorator */
    public static q a(ExecutorService delegate)
    {
        return new Decorated(MoreExecutors.listeningDecorator(delegate));
    }

    /** directExecutor */
    public static Executor a()
    {
        return MoreExecutors.directExecutor();
    }

    private static final class Decorated extends ForwardingListeningExecutorService implements q
    {
        private final ListeningExecutorService delegate;

        Decorated(ListeningExecutorService delegate)
        {
            this.delegate = delegate;
        }

        @Override
        protected ListeningExecutorService delegate()
        {
            return delegate;
        }
    }
}
