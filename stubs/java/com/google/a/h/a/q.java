// Stand-in for Guava's ListeningExecutorService under the shortened name the app calls.
package com.google.a.h.a;

import com.google.common.util.concurrent.ListeningExecutorService;

public interface q extends ListeningExecutorService
{
}
