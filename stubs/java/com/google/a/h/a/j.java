// Stand-in for Guava's FutureCallback under the shortened name the app calls.
package com.google.a.h.a;

public interface j<V>
{
    /** onSuccess */
    void a(V result);

    /** onFailure */
    void a(Throwable t);
}
