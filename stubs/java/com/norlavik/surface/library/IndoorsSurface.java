// Plain stand-in for the SDK's map renderer (outside code that can't be had): the map view, floor drawn as a rectangle.
package com.norlavik.surface.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows the current floor's extent from tiles.json in the tiles dir, then every added overlay.
 * A drag pans the map; zoomIn/zoomOut and a resize keep the point under the view centre.
 */
public class IndoorsSurface extends View
{
    private static final String TAG = IndoorsSurface.class.getSimpleName();

    public final SurfaceState surfaceState;
    private final SurfacePainterConfiguration configuration;
    private final List<IndoorsSurfaceOverlay> overlays = new CopyOnWriteArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastTouchX;
    private float lastTouchY;

    /** The base overlay, when not null, is painted under every overlay added later. */
    public IndoorsSurface(Context context, SurfaceState surfaceState, SurfacePainterConfiguration configuration,
                          IndoorsSurfaceOverlay baseOverlay, File tilesDir)
    {
        super(context);
        this.surfaceState = surfaceState;
        this.configuration = configuration;
        loadTiles(new File(tilesDir, "tiles.json"));
        addOverlay(baseOverlay);
    }

    private void loadTiles(File file)
    {
        try
        {
            JSONArray floors = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("floors");
            for (int i = 0; i < floors.length(); i++)
            {
                JSONObject floor = floors.getJSONObject(i);
                surfaceState.tilesByLevel.put(floor.getInt("level"), new SurfaceState.Tiles(floor.getDouble("mmPerPixel"),
                        floor.getInt("pixelWidth"), floor.getInt("pixelHeight")));
            }
        }
        catch (IOException | JSONException e)
        {
            Log.e(TAG, "no tiles read from " + file, e);
        }
        surfaceState.setFloor(surfaceState.currentFloor);
    }

    public void addOverlay(IndoorsSurfaceOverlay overlay)
    {
        if (overlay != null && !overlays.contains(overlay))
        {
            overlay.initialize(configuration);
            overlays.add(overlay);
            postInvalidate();
        }
    }

    public void removeOverlay(IndoorsSurfaceOverlay overlay)
    {
        if (overlays.remove(overlay))
        {
            postInvalidate();
        }
    }

    /** Repaints; may be called from any thread. */
    public void updatePainter()
    {
        postInvalidate();
    }

    public void zoomIn()
    {
        zoomBy(2f);
    }

    public void zoomOut()
    {
        zoomBy(0.5f);
    }

    /** Keeps the building point under the view centre in place. */
    private void zoomBy(float factor)
    {
        synchronized (surfaceState)
        {
            surfaceState.mapX = surfaceState.surfaceWidth / 2 - (surfaceState.surfaceWidth / 2 - surfaceState.mapX) * factor;
            surfaceState.mapY = surfaceState.surfaceHeight / 2 - (surfaceState.surfaceHeight / 2 - surfaceState.mapY) * factor;
            surfaceState.mapZoomFactor *= factor;
        }
        invalidate();
    }

    /** Moves the map offset to the given canvas position at once. */
    public void scrollToPositionAnimated(float mapX, float mapY)
    {
        synchronized (surfaceState)
        {
            surfaceState.mapX = mapX;
            surfaceState.mapY = mapY;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        synchronized (surfaceState)
        {
            // A resize keeps the building point under the view centre; the first layout leaves the map where it is.
            if (oldWidth > 0 && oldHeight > 0)
            {
                surfaceState.mapX += width / 2 - oldWidth / 2;
                surfaceState.mapY += height / 2 - oldHeight / 2;
            }
            surfaceState.surfaceWidth = width;
            surfaceState.surfaceHeight = height;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_MOVE:
                synchronized (surfaceState)
                {
                    surfaceState.mapX += event.getX() - lastTouchX;
                    surfaceState.mapY += event.getY() - lastTouchY;
                }
                invalidate();
                // falls through
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(configuration.backgroundColor);
        // Nothing to show (and nothing overlays could place) until a floor with tiles is selected.
        if (surfaceState.currentFloor == null || surfaceState.currentTiles == null)
        {
            return;
        }
        IndoorsSurfaceOverlayUtil.CanvasCoordinate topLeft = IndoorsSurfaceOverlayUtil.buildingCoordinateToCanvasAbsolute(surfaceState, 0f, 0f);
        float right = topLeft.x + surfaceState.currentTiles.getSumPixWidth() * surfaceState.mapZoomFactor;
        float bottom = topLeft.y + surfaceState.currentTiles.getSumPixHeight() * surfaceState.mapZoomFactor;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(configuration.floorColor);
        canvas.drawRect(topLeft.x, topLeft.y, right, bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(configuration.outlineColor);
        canvas.drawRect(topLeft.x, topLeft.y, right, bottom, paint);
        for (IndoorsSurfaceOverlay overlay : overlays)
        {
            overlay.paint(canvas, surfaceState);
        }
    }
}
