// Stand-in for Guava's Preconditions under the shortened name the app calls: hands on to Guava.
package com.google.a.a;

import com.google.common.base.Preconditions;

public final class k
{
    /** checkNotNull */
    public static <T> T a(T reference, Object errorMessage)
    {
        return Preconditions.checkNotNull(reference, errorMessage);
    }

    /** checkArgument */
    public static void a(boolean expression, Object errorMessage)
    {
        Preconditions.checkArgument(expression, errorMessage);
    }
}
