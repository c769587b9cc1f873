/*
 * Drives MeasurementActivity's map surface through its buttons, floor list taps and synthetic
 * touches, then checks SurfaceState fields and what the surface drew. Every test writes its
 * SettingsStore values first and then calls openBuilding(), which fills the activity, surface and
 * state fields that all the helpers read. draw() calls surface.draw on a DrawnCanvas, which
 * records the coordinates of rectangles, lines and circles instead of painting them. Geometry is
 * checked in pixels and positions in millimetres, at 20 mm per pixel.
 */
package com.norlavik.android.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.norlavik.android.mmt.SampleSession.idle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.norlavik.android.mmt.settings.SettingsStore;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurface;
import com.norlavik.surface.library.SurfaceState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** See the map, choose a floor, zoom and pan, on the measurement screen. */
@RunWith(RobolectricTestRunner.class)
public class SurfaceJobsTest
{
    /**
     * Gives each test a fresh folder for the SampleSession, which is removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private MeasurementActivity activity;
    private IndoorsSurface surface;
    private SurfaceState state;

    /** Signs in as the sample account and opens building 100 until its map is up. */
    private void openBuilding() throws Exception
    {
        SampleSession session = new SampleSession(tmp.newFolder());
        session.service.selectApplication(session.apiKey);
        activity = Robolectric.buildActivity(MeasurementActivity.class, session.measurement(context)).setup().get();
        // Polls for up to 500 rounds of 10 ms, calling idle() between checks, until the surface
        // exists and has been laid out. A surface still at width 0 after the last round passes the
        // null check below.
        for (int i = 0; i < 500 && (activity.getIndoorsSurface() == null || activity.getIndoorsSurface().getWidth() == 0); i++)
        {
            Thread.sleep(10);
            idle();
        }
        surface = activity.getIndoorsSurface();
        assertNotNull("no map after loading", surface);
        // Tests read this same object again after each action to see its new values.
        state = surface.surfaceState;
    }

    private DrawnCanvas draw()
    {
        idle();
        DrawnCanvas canvas = new DrawnCanvas();
        surface.draw(canvas);
        return canvas;
    }

    private ListView floorList()
    {
        // The cast holds only while the fragment's root view is the ListView itself.
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.floors_fragment).getView();
    }

    private void tapFloor(int position)
    {
        ListView list = floorList();
        // Goes through the list's item-click handling, with the id taken from the adapter, so the
        // listener and the checked position react as they would to a tap.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle();
    }

    private void drag(float fromX, float fromY, float toX, float toY)
    {
        // A single down, move and up gesture at t, t+50 and t+60 ms. The whole offset arrives in
        // one move event.
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    @Test
    public void seeTheMap() throws Exception
    {
        // Written before openBuilding(), so the activity reads the 2000 mm grid when it is built.
        SettingsStore.setGridOverlayRecording(context, 2000);
        openBuilding();

        assertTrue(surface.isShown());
        assertEquals(0, state.currentFloor.getLevel());
        // Record a point at the crosshair: the panel below the map changes height, the map keeps the
        // point under the crosshair (within a pixel, 20 mm), and the path overlay marks it there.
        Coordinate before = activity.getCurrentCoordinate();
        // Taken before the click, to show that recording changes the surface height.
        int height = state.surfaceHeight;
        activity.findViewById(R.id.drawing_mode_add_position_button).performClick();
        DrawnCanvas canvas = draw();
        assertNotEquals(height, state.surfaceHeight);
        assertEquals(before.x, activity.getCurrentCoordinate().x, 20);
        assertEquals(before.y, activity.getCurrentCoordinate().y, 20);
        // surfaceHeight is an int, so halving it truncates (801 gives 400). The circle check
        // allows this half pixel because it accepts anything under 1 px.
        float centreX = state.surfaceWidth / 2;
        float centreY = state.surfaceHeight / 2;

        // Floor 0 is 1500 x 1000 px in tiles.json, drawn at zoom 1 from the map offset.
        float[] floor = canvas.rects.get(0);
        // The first rectangle drawn is taken as the floor.
        assertEquals(1500f, floor[2] - floor[0], 0.01f);
        assertEquals(1000f, floor[3] - floor[1], 0.01f);
        // Grid lines every 2000 mm = 100 px at 20 mm per pixel.
        List<Float> verticals = new ArrayList<>();
        for (float[] line : canvas.lines)
        {
            // Keeps only vertical lines (equal x at both ends) that start on the floor's top edge,
            // which leaves out horizontal lines and anything else drawn.
            if (line[0] == line[2] && line[1] == floor[1])
            {
                verticals.add(line[0]);
            }
        }
        // 1500 px at 100 px per gap gives 15 gaps. With lines on both edges, at left, left+100 …
        // left+1500, that makes 16 lines.
        assertEquals(16, verticals.size());
        assertEquals(100f, verticals.get(1) - verticals.get(0), 0.01f);
        boolean marked = false;
        for (float[] circle : canvas.circles)
        {
            // The |= keeps the flag true once any circle of radius 25 lies within a pixel of the
            // crosshair.
            marked |= Math.abs(circle[0] - centreX) < 1 && Math.abs(circle[1] - centreY) < 1
                    && Math.abs(circle[2] - 25f) < 0.01f;
        }
        assertTrue("recorded point not painted at the crosshair", marked);
    }

    @Test
    public void gridSizeZeroHidesTheGrid() throws Exception
    {
        SettingsStore.setGridOverlayRecording(context, 0);
        openBuilding();

        DrawnCanvas canvas = draw();
        // With a grid size of 0 no line is drawn at all, while the frame still has the 2
        // rectangles that chooseFloor also counts.
        assertEquals(2, canvas.rects.size());
        assertEquals(0, canvas.lines.size());
    }

    @Test
    public void chooseFloor() throws Exception
    {
        openBuilding();
        ListView list = floorList();
        assertEquals(2, list.getCount());
        assertEquals("Ground floor", list.getItemAtPosition(0));
        assertEquals("First floor", list.getItemAtPosition(1));
        // The checked position follows the current floor, starting on level 0.
        assertEquals(0, list.getCheckedItemPosition());

        tapFloor(1);

        assertEquals(1, state.currentFloor.getLevel());
        assertEquals(1, list.getCheckedItemPosition());
        // Switching floors still gives a full frame with the same 2 rectangles.
        assertEquals(2, draw().rects.size());
    }

    @Test
    public void floorSwitchDuringRecordingNeedsMultiFloorSetting() throws Exception
    {
        SettingsStore.setAdvancedRecordingMode(context, true);
        SettingsStore.setIgnoreHealthStatus(context, true);
        openBuilding();
        // The click and idle() bring the mode into effect before the first floor tap.
        activity.findViewById(R.id.advanced_mode_confirm_button).performClick();
        idle();

        tapFloor(1);
        // The refused tap leaves both the level and the checked row on 0, and the latest toast
        // gives the reason.
        assertEquals(0, state.currentFloor.getLevel());
        assertEquals(0, floorList().getCheckedItemPosition());
        assertEquals(activity.getString(R.string.no_floor_switching_recording_drawing_mode), ShadowToast.getTextOfLatestToast());

        // Changed on the running activity without rebuilding it, so the next tap reads the new
        // value when it happens.
        SettingsStore.setAllowMultipleFloorRecording(context, true);
        tapFloor(1);
        assertEquals(1, state.currentFloor.getLevel());
        assertFalse(state.autoSelect);
    }

    @Test
    public void zoomAndPan() throws Exception
    {
        openBuilding();
        Coordinate start = activity.getCurrentCoordinate();

        activity.findViewById(R.id.button_zoom_in).performClick();
        // One zoom-in step takes the zoom factor from 1 to 2.
        assertEquals(2f, state.mapZoomFactor, 0.001f);
        // The crosshair keeps its building point while zooming.
        assertEquals(start.x, activity.getCurrentCoordinate().x, 1);
        assertEquals(start.y, activity.getCurrentCoordinate().y, 1);

        // Dragging the map 50 px right and 20 px up moves the crosshair 25 px (500 mm) left
        // and 10 px (200 mm) down on the map at zoom 2.
        drag(100, 100, 150, 80);
        Coordinate moved = activity.getCurrentCoordinate();
        // The 1 mm tolerance allows for float rounding after the pixel-to-millimetre conversion.
        assertEquals(start.x - 500, moved.x, 1);
        assertEquals(start.y + 200, moved.y, 1);

        activity.findViewById(R.id.button_zoom_out).performClick();
        assertEquals(1f, state.mapZoomFactor, 0.001f);
        // Zooming out keeps the crosshair on the building point it reached by dragging.
        assertEquals(moved.x, activity.getCurrentCoordinate().x, 1);
        // The floor is drawn where the map now lies.
        float[] floor = draw().rects.get(0);
        // At zoom 1 the floor starts at the map offset and keeps its unscaled 1500 px width.
        assertEquals(state.getMapX(), floor[0], 0.01f);
        assertEquals(1500f, floor[2] - floor[0], 0.01f);
    }

    /** Keeps what the surface draws instead of drawing it. */
    private static class DrawnCanvas extends Canvas
    {
        /**
         * Entries are kept in draw order: rects as left, top, right, bottom, lines as start x,
         * start y, end x, end y, and circles as centre x, centre y, radius.
         */
        final List<float[]> rects = new ArrayList<>();
        final List<float[]> lines = new ArrayList<>();
        final List<float[]> circles = new ArrayList<>();

        DrawnCanvas()
        {
            // Canvas needs a bitmap to draw on. The overridden calls never touch it, so any other
            // kind of draw call lands on these 8×8 pixels and is not recorded.
            super(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint)
        {
            rects.add(new float[] {left, top, right, bottom});
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint)
        {
            lines.add(new float[] {startX, startY, stopX, stopY});
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint)
        {
            circles.add(new float[] {cx, cy, radius});
        }
    }
}
