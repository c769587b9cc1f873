// Stand-in for the locator SDK's exception (outside code that can't be had).
package com.norlavik.library;

public class IndoorsException extends Exception
{
    public IndoorsException(String message)
    {
        super(message);
    }

    /** A message-only exception carries no error code. */
    public ErrorCode getErrorCode()
    {
        return null;
    }
}
