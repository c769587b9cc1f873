// Stand-in for Guava's Lists under the shortened name the app calls: hands on to Guava.
package com.google.a.b;

import com.google.common.collect.Lists;

import java.util.ArrayList;

public final class ab
{
    /** newArrayList */
    public static <E> ArrayList<E> a()
    {
        return Lists.newArrayList();
    }
}
