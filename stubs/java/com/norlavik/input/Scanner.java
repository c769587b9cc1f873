// Stand-in for the locator SDK's radio scanner (outside code that can't be had).
package com.norlavik.input;

import java.util.function.Consumer;

public interface Scanner
{
    void start();

    void stop();

    /** Where the scanner hands its readings (null: nowhere). */
    void setListener(Consumer<Reading> listener);
}
