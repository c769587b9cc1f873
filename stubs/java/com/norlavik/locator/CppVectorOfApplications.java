// Stand-in for the locator SDK's native vector of applications (outside code that can't be had).
package com.norlavik.locator;

import java.util.ArrayList;
import java.util.List;

public class CppVectorOfApplications
{
    private final List<Application> items = new ArrayList<>();

    public long size()
    {
        return items.size();
    }

    public Application get(int i)
    {
        return items.get(i);
    }

    public void add(Application application)
    {
        items.add(application);
    }
}
