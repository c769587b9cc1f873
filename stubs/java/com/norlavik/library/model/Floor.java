// Stand-in for the locator SDK's floor model (outside code that can't be had).
package com.norlavik.library.model;

public class Floor
{
    private final long id;
    private final int level;
    private final String name;

    public Floor(long id, int level, String name)
    {
        this.id = id;
        this.level = level;
        this.name = name;
    }

    public long getId()
    {
        return id;
    }

    public int getLevel()
    {
        return level;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Floor && ((Floor) o).id == id;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(id);
    }
}
