// Stand-in for Guava's Strings under the shortened name the app calls: hands on to Guava.
package com.google.a.a;

import com.google.common.base.Strings;

public final class m
{
    /** isNullOrEmpty */
    public static boolean a(String string)
    {
        return Strings.isNullOrEmpty(string);
    }
}
