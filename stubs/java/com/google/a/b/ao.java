// Stand-in for Guava's Sets under the shortened name the app calls: hands on to Guava.
package com.google.a.b;

import com.google.common.collect.Sets;

import java.util.HashSet;

public final class ao
{
    /** newHashSet */
    public static <E> HashSet<E> a()
    {
        return Sets.newHashSet();
    }
}
