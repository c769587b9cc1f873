// Stand-in for the locator SDK's native vector of double vectors (outside code that can't be had).
package com.norlavik.locator;

public class CppVectorOfVectorOfDouble
{
    private final double[][] rows;

    CppVectorOfVectorOfDouble(double[][] rows)
    {
        this.rows = rows;
    }

    public long size()
    {
        return rows.length;
    }

    public CppVectorOfDoubles get(int index)
    {
        return new CppVectorOfDoubles(rows[index]);
    }
}
