// Stand-in for the locator SDK's position provider (outside code that can't be had): the ground-truth points the app adds.
package com.norlavik.position;

import android.content.Context;

import com.norlavik.shared.Coordinate;

import java.util.ArrayList;
import java.util.List;

public class PositionProvider
{
    /** A ground-truth point and when the user confirmed it (0: not confirmed). */
    public static final class Position
    {
        public final Coordinate coordinate;
        public final long timestamp;

        Position(Coordinate coordinate, long timestamp)
        {
            this.coordinate = coordinate;
            this.timestamp = timestamp;
        }
    }

    private final List<Position> positions = new ArrayList<>();

    public PositionProvider(Context context)
    {
    }

    public synchronized void addPosition(Coordinate coordinate, long timestamp)
    {
        positions.add(new Position(coordinate, timestamp));
    }

    public synchronized int size()
    {
        return positions.size();
    }

    /** The positions added since the given count. */
    public synchronized List<Position> since(int count)
    {
        return new ArrayList<>(positions.subList(Math.min(count, positions.size()), positions.size()));
    }

    public void delete()
    {
    }

    public synchronized void release()
    {
        positions.clear();
    }
}
