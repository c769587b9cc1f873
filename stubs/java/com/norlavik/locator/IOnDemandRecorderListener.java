// Stand-in for the locator SDK's recorder listener (outside code that can't be had): a class the app extends.
package com.norlavik.locator;

public class IOnDemandRecorderListener
{
    /** Some seconds into a recording no radio reading has arrived. */
    public void notifyNoRadioData()
    {
    }

    /** Some seconds into a recording no step has been detected. */
    public void notifyNoStepsData()
    {
    }
}
