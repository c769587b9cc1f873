// Stand-in for Guava's ThreadFactoryBuilder under the shortened name the app calls: hands on to Guava.
package com.google.a.h.a;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

public final class u
{
    private final ThreadFactoryBuilder builder = new ThreadFactoryBuilder();

    /** setNameFormat */
    public u a(String nameFormat)
    {
        builder.setNameFormat(nameFormat);
        return this;
    }

    /** setDaemon */
    public u a(boolean daemon)
    {
        builder.setDaemon(daemon);
        return this;
    }

    /** build */
    public ThreadFactory a()
    {
        return builder.build();
    }
}
