// Stand-in for the locator SDK's building loading status (outside code that can't be had).
package com.norlavik.library.callbacks;

public class LoadingBuildingStatus
{
    private String phase;
    private int progress;
    private int totalsteps;
    private int step;

    public String getPhase()
    {
        return phase;
    }

    public void setPhase(String phase)
    {
        this.phase = phase;
    }

    public int getProgress()
    {
        return progress;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    public void setTotalsteps(int totalsteps)
    {
        this.totalsteps = totalsteps;
    }

    public void setStep(int step)
    {
        this.step = step;
    }
}
