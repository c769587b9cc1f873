/*
 * Drives the measurement screen under Robolectric through whole recording jobs: drawing or
 * confirming points, walking with simulated Wi-Fi and motion, saving, uploading, discarding, and
 * the coverage overlay. Each test starts from device(), which adds the sensors and Wi-Fi feature
 * and signs in a SampleSession on a fresh server copy; open() then starts the screen and blocks
 * until its map surface has a size. The helpers share the activity and controller fields, so
 * open() must run before click, drag, crouton or cellAlpha. Background work is advanced by idling
 * the main looper, either on the spot (idle) or in polling loops (waitFor, crouton).
 */
package com.norlavik.android.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.norlavik.android.mmt.SampleSession.idle;
import static com.norlavik.android.mmt.SampleSession.read;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norlavik.android.mmt.service.ToolkitService;
import com.norlavik.android.mmt.settings.SettingsStore;
import com.norlavik.shared.Coordinate;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Record a path, advanced mode, upload, coverage overlay, on the measurement screen. */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest
{
    /**
     * A fresh folder per test, so each test's server copy, and what it uploads there, starts from
     * the sample state.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The application context whose shadows (package manager, sensors, Wi-Fi, connectivity) the
     * helpers configure before or while the screen runs.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set anew in device() for every test; api, service and apiKey are copied out of it.
     */
    private SampleSession session;
    private File api;
    private ToolkitService service;
    private String apiKey;
    /**
     * Kept so a test can recreate or destroy the screen; activity must be reread from it
     * afterwards, because recreate gives a new instance.
     */
    private ActivityController<MeasurementActivity> controller;
    private MeasurementActivity activity;

    @Before
    public void device() throws Exception
    {
        // Crouton's queue is static: croutons of an earlier test's screen would hold up this test's.
        Crouton.cancelAllCroutons();
        // Wi-Fi is declared as a device feature so the screen sees a Wi-Fi radio to record from.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        // The sensors must be registered before the screen opens, so that getDefaultSensor finds
        // them here and in radioAndMotion, which sends events from the same three types.
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_STEP_DETECTOR})
        {
            shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
        }
        // Stored before the screen is built so it reads the value on start.
        SettingsStore.setIgnoreHealthStatus(context, true);
        session = new SampleSession(tmp.newFolder());
        api = session.api;
        service = session.service;
        apiKey = session.apiKey;
        // The constructor only sets credentials; the application is chosen here, before any screen
        // opens.
        service.selectApplication(apiKey);
    }

    /** Opens building 100 on the measurement screen until its map is up. */
    private void open()
    {
        // setup() runs create, start, resume and visible, so the screen is on screen with the
        // intent that SampleSession builds for building 100.
        controller = Robolectric.buildActivity(MeasurementActivity.class, session.measurement(context)).setup();
        activity = controller.get();
        // A surface with width 0 is not laid out yet; crosshair coordinates and cell positions
        // read later depend on the layout.
        waitFor(() -> activity.getIndoorsSurface() != null && activity.getIndoorsSurface().getWidth() > 0);
    }

    private SensorManager sensorManager()
    {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    private static void waitFor(BooleanSupplier condition)
    {
        // Polls at most 500 times with 10 ms sleeps, so about 5 s of wall time; each turn idles
        // the main looper so that results posted from background work are handled.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            idle();
        }
        // Checked once more after the loop, so a condition that turns true on the last turn still
        // passes, and one that never does fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper before the next step reads the
        // screen.
        idle();
    }

    /** Pans the map by a drag over the surface. */
    private void drag(float dx, float dy)
    {
        View surface = activity.getIndoorsSurface();
        long t = SystemClock.uptimeMillis();
        // All three events share downTime t; the move and up come 50 and 60 ms later at (10 + dx,
        // 10 + dy), so the surface sees one drag of dx by dy pixels from (10, 10).
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
        idle();
    }

    /** One access point in range, announced by the platform, and the device moving. */
    private void radioAndMotion(boolean steps)
    {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A single access point is returned by the next scan, then announced by the scan-results
        // broadcast, as the platform would after a scan.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Harbour", "00:11:22:33:44:55", "", -61, 2412)));
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        List<Integer> types = new ArrayList<>(List.of(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ROTATION_VECTOR));
        // Step events are sent only on request, so a test can leave steps out and expect the
        // missing-steps warning, or include them and expect none.
        if (steps)
        {
            types.add(Sensor.TYPE_STEP_DETECTOR);
        }
        for (int type : types)
        {
            Sensor sensor = sensorManager().getDefaultSensor(type);
            // Every sensor gets the same three values; only which sensor types report matters to
            // what is recorded, not the readings.
            shadowOf(sensorManager()).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0.1f, 0.2f, 9.8f}).build(), sensor);
        }
        idle();
    }

    /** Whether a crouton with the text comes up within 30 s (croutons show one after another). */
    private boolean crouton(String text)
    {
        // Looks before advancing the clock, so a crouton already up is found at once; 121 looks
        // with 250 ms of looper time between them cover about 30 s, time that idleFor advances on
        // the paused clock rather than waits for.
        for (int i = 0; i <= 120; i++)
        {
            if (shows(activity.getWindow().getDecorView(), text))
            {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        return false;
    }

    private static boolean shows(View view, String text)
    {
        // isShown is required so that text in a crouton view that is hidden or has left the window
        // does not count; contentEquals compares with any CharSequence, spans included.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown())
        {
            return true;
        }
        // Depth-first over the children; the loop condition also stops at once for a view that is
        // not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            if (shows(((ViewGroup) view).getChildAt(i), text))
            {
                return true;
            }
        }
        return false;
    }

    private AlertDialog dialog()
    {
        // Always the most recently created alert, so after each click that opens a new dialog this
        // must be called again instead of reusing a reference.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Confirms the missing-data dialog, then saves the recording with the user name and comment. */
    private void save(String user, String comment)
    {
        // The first dialog on finishing is the missing-data warning; its positive button leads to
        // the save dialog, which only exists after the idle.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog save = dialog();
        ((EditText) save.findViewById(R.id.recording_username)).setText(user);
        ((EditText) save.findViewById(R.id.recording_comment)).setText(comment);
        // Positive saves; the test in which discard drops the recording takes the negative button
        // of this same dialog instead.
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private File[] pending()
    {
        // listFiles gives null while the pending folder does not exist yet, which is mapped to an
        // empty array so callers can compare lengths with 0.
        File[] files = new File(context.getFilesDir(), "mmt/pending").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void drawWalkAndSaveAPath() throws Exception
    {
        open();
        // Three points at the crosshair: 2 m apart, the map panned 100 px (at 20 mm per px) between them.
        click(R.id.drawing_mode_add_position_button);
        // Dragging the map 100 px left moves the crosshair 100 px right: 100 px × 20 mm = 2000 mm
        // on x, which the assertion on points 0 and 1 checks to within 1 mm.
        drag(-100, 0);
        click(R.id.drawing_mode_add_position_button);
        // Likewise 100 px up moves the crosshair 2000 mm along y, checked between points 1 and 2.
        drag(0, -100);
        click(R.id.drawing_mode_add_position_button);
        click(R.id.drawing_mode_finish_button);
        click(R.id.walking_mode_start_button);
        // Wi-Fi, acceleration and rotation are sent but no step events, so only steps should be
        // missing when the walk ends.
        radioAndMotion(false);

        // 2 m confirmed at once is faster than walking.
        click(R.id.walking_mode_confirm_button);
        // Croutons show one after another, so the no-steps crouton is looked for only after the
        // speed crouton, each within crouton()'s 30 s.
        assertTrue(crouton(activity.getString(R.string.walking_speed_too_high)));
        assertTrue(crouton(activity.getString(R.string.crouton_no_steps)));
        click(R.id.walking_mode_finish_button);

        String message = shadowOf(dialog()).getMessage().toString();
        assertTrue(message, message.contains(activity.getString(R.string.missing_data_dialog_steps)));
        assertFalse(message, message.contains(activity.getString(R.string.missing_data_dialog_radio_data)));
        assertFalse(message, message.contains(activity.getString(R.string.missing_data_dialog_acceleration)));
        save("Ada", "north corridor");

        // Saving uploads the recording at once.
        assertTrue(crouton(activity.getString(R.string.upload_successful)));
        // An empty pending folder shows the upload went through rather than being queued.
        assertEquals(0, pending().length);
        File[] uploaded = new File(api, "recordings/100").listFiles();
        // Exactly one file under the server's recordings folder for building 100 means saving
        // uploaded once, with no duplicate.
        assertEquals(1, uploaded.length);
        JSONObject recording = new JSONObject(read(uploaded[0]));
        assertEquals(100, recording.getLong("buildingId"));
        JSONObject metadata = recording.getJSONObject("metadata");
        assertEquals("Ada", metadata.getString("username"));
        assertEquals("north corridor", metadata.getString("comment"));
        assertEquals(apiKey, metadata.getString("api_key"));
        assertEquals("4.14.1", recording.getJSONObject("device").getString("sdkVersion"));
        // Only Wi-Fi is listed as a radio type, matching the one scan result that was broadcast.
        assertEquals("[\"RADIO_WIFI\"]", recording.getJSONArray("radioTypes").toString());
        JSONArray points = recording.getJSONArray("groundTruths");
        assertEquals(3, points.length());
        // The third argument is the allowed difference: the points may be 1 mm off the exact 2000
        // mm because of rounding.
        assertEquals(2000, points.getJSONObject(1).getInt("x") - points.getJSONObject(0).getInt("x"), 1);
        assertEquals(2000, points.getJSONObject(2).getInt("y") - points.getJSONObject(1).getInt("y"), 1);
        assertTrue(points.getJSONObject(2).getLong("timestamp") > 0);
        String readings = recording.getJSONArray("readings").toString();
        // Wi-Fi (by the access point's BSSID), acceleration and rotation readings must be present
        // and step readings absent, since no step event was sent.
        assertTrue(readings, readings.contains("00:11:22:33:44:55") && readings.contains("\"acceleration\"")
                && readings.contains("\"rotation\"") && !readings.contains("\"step\""));

        // Turning the device makes the screen anew, with its map and recorder.
        controller.recreate();
        activity = controller.get();
        // The recreated screen has to load and lay out its map again before a click on the
        // crosshair can place a point.
        waitFor(() -> activity.getIndoorsSurface() != null && activity.getIndoorsSurface().getWidth() > 0);
        click(R.id.drawing_mode_add_position_button);
        // The remove button showing after adding a point proves the recreated screen's recorder
        // accepts points.
        assertTrue(activity.findViewById(R.id.drawing_mode_remove_position_button).isShown());
    }

    @Test
    public void disabledRadioIsNotRecordedAndDiscardDropsTheRecording()
    {
        // Wi-Fi measuring is turned off before the screen opens, so the scan broadcast in
        // radioAndMotion should be ignored.
        SettingsStore.setMeasureWifi(context, false);
        open();
        click(R.id.drawing_mode_add_position_button);
        drag(-100, 0);
        click(R.id.drawing_mode_add_position_button);
        click(R.id.drawing_mode_finish_button);
        click(R.id.walking_mode_start_button);
        // With steps sent this time, only radio data is missing, which the missing-data dialog is
        // checked for below.
        radioAndMotion(true);

        assertTrue(crouton(activity.getString(R.string.crouton_no_radio_data)));
        click(R.id.walking_mode_finish_button);
        String message = shadowOf(dialog()).getMessage().toString();
        assertTrue(message, message.contains(activity.getString(R.string.missing_data_dialog_radio_data)));
        assertFalse(message, message.contains(activity.getString(R.string.missing_data_dialog_steps)));

        // Positive passes the missing-data warning; negative on the save dialog that follows
        // discards the recording, which must leave nothing pending.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, pending().length);
    }

    @Test
    public void advancedModeConfirmsPointsAndSuggestsTheNext()
    {
        // Advanced mode replaces drawing and walking with confirming points at the crosshair; it
        // is switched on before the screen opens.
        SettingsStore.setAdvancedRecordingMode(context, true);
        open();
        Coordinate first = activity.getCurrentCoordinate();
        click(R.id.advanced_mode_confirm_button);

        // The map centres on the centre of the 2 m cell of the point, which one point covers in part.
        assertEquals(first.x / 2000 * 2000 + 1000, activity.getCurrentCoordinate().x, 20);
        assertEquals(first.y / 2000 * 2000 + 1000, activity.getCurrentCoordinate().y, 20);

        // 50 m to the right, beyond the 30 m wide floor: the path there covers the cells of its
        // row; the nearest uncovered cell, in the last column of a row beside, is over 20 m away.
        drag(-2500, 0);
        Coordinate far = activity.getCurrentCoordinate();
        click(R.id.advanced_mode_confirm_button);
        String toast = ShadowToast.getTextOfLatestToast().toString();
        // The suggestion is given in metres at cell centres: the 30 m floor has 15 columns of 2 m,
        // the last (index 14) centred at 14 × 2 + 1 = 29 m.
        assertTrue(toast, toast.matches("Suggestion 29\\.0/\\d+\\.0 not reachable"));
        // far.y / 2000 × 2 + 1 is the centre in metres of the row the far point lies in, e.g. y =
        // 7300 gives 3 × 2 + 1 = 7; the suggested cell must be in another row, since the path
        // already covers this one.
        assertFalse(toast, toast.equals("Suggestion 29.0/" + (far.y / 2000 * 2 + 1) + ".0 not reachable"));
    }

    @Test
    public void uploadMovesPendingRecordingsToTheServer() throws Exception
    {
        SettingsStore.setAdvancedRecordingMode(context, true);
        open();
        // Two confirmed points 2 m apart (100 px drag) make a recording to save.
        click(R.id.advanced_mode_confirm_button);
        drag(-100, 0);
        click(R.id.advanced_mode_confirm_button);
        click(R.id.advanced_mode_finish_button);

        // Saved without a network, the server can't be reached: the recording stays pending.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored later, before the upload from the menu.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        save("Ada", "");
        // The pending count 1 is passed as a long, matching how the message is expected to be
        // formatted.
        assertTrue(crouton(activity.getString(R.string.upload_failed_and_pending, 1L)));
        assertEquals(1, pending().length);
        // The pending file's name is kept to check that the server later holds the same recording
        // under the same name.
        String id = pending()[0].getName();
        MenuItem upload = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_upload);
        assertTrue(upload.isEnabled());

        // Back on the screen later, the menu offers the pending recording; with the network back it uploads it.
        controller.pause().stop().destroy();
        open();
        assertTrue(crouton(activity.getString(R.string.crouton_pending_uploads, 1L)));
        // The menu item must be looked up again on the new screen; the earlier reference belongs
        // to the destroyed one.
        upload = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_upload);
        assertTrue(upload.isEnabled());
        assertEquals(activity.getString(R.string.button_upload), upload.getTitle().toString());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf(activity).clickMenuItem(R.id.menu_upload);
        assertTrue(crouton(activity.getString(R.string.upload_successful)));
        assertEquals(0, pending().length);
        assertTrue(new File(api, "recordings/100/" + id).isFile());
        // After the upload the same item is disabled and retitled, since nothing is left pending.
        assertFalse(upload.isEnabled());
        assertEquals(activity.getString(R.string.button_no_uploads), upload.getTitle().toString());
    }

    @Test
    public void coverageOverlayShadesRecordedCellsLighter() throws Exception
    {
        // Another surveyor's uploaded recording: along y = 1 m from x = 1 m to 9 m on the ground floor.
        File uploaded = new File(api, "recordings/100/77.json");
        uploaded.getParentFile().mkdirs();
        // The path from x = 1000 to 9000 mm at y = 1000 mm lies in row 0 and spans columns 0 to 4
        // of the 2 m grid, so column 2 lies wholly inside it.
        Files.write(uploaded.toPath(), ("{\"id\": \"77\", \"buildingId\": 100, \"groundTruths\": ["
                + "{\"x\": 1000, \"y\": 1000, \"floor\": 0, \"timestamp\": 1},"
                + "{\"x\": 9000, \"y\": 1000, \"floor\": 0, \"timestamp\": 2}]}").getBytes("UTF-8"));
        // Both settings are stored before open() so the screen starts with the overlay and
        // advanced mode on.
        SettingsStore.setShowCoverageOverlay(context, true);
        SettingsStore.setAdvancedRecordingMode(context, true);
        open();
        // cellAlpha is -1 until the overlay paints that cell, so this waits for the coverage data
        // to be loaded and drawn.
        waitFor(() -> cellAlpha(2, 0) >= 0);
        // The fully covered cell (2, 0) is painted with alpha 0, while the untouched cell (10, 3)
        // keeps the uncovered shade 170.
        assertEquals(0, cellAlpha(2, 0));
        assertEquals(170, cellAlpha(10, 3));

        // This device's recording: one point at the crosshair covers its cell in part.
        Coordinate here = activity.getCurrentCoordinate();
        // Integer division maps the crosshair in mm to its 2 m cell, e.g. x = 4321 gives column 2.
        int column = here.x / 2000;
        int row = here.y / 2000;
        assertEquals(170, cellAlpha(column, row));
        click(R.id.advanced_mode_confirm_button);
        // One point covers its cell only in part, so the shade drops below 170 but stays above the
        // 0 of a fully covered cell.
        waitFor(() -> cellAlpha(column, row) < 170);
        assertTrue(cellAlpha(column, row) > 0);
    }

    /** The shade (alpha) the coverage overlay paints on the 2 m cell, -1 when none is painted. */
    private int cellAlpha(int column, int row)
    {
        // Idling first lets pending overlay updates reach the surface before it is drawn.
        idle();
        // A 2 m cell is 100 px at 20 mm per px, so cell (column, row) starts 100 px per column and
        // row from the map's origin on the surface.
        float left = activity.getIndoorsSurface().surfaceState.getMapX() + column * 100;
        float top = activity.getIndoorsSurface().surfaceState.getMapY() + row * 100;
        // A one-element array, because the anonymous Canvas can only write through an effectively
        // final reference.
        int[] alpha = {-1};
        // The 8 × 8 bitmap only backs the canvas; drawRect is overridden without calling super, so
        // nothing is painted and only the calls are inspected.
        activity.getIndoorsSurface().draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        {
            @Override
            public void drawRect(float l, float t, float r, float b, Paint paint)
            {
                // A call matches when its left and top are within half a pixel of the cell's
                // corner and its width is 100 px; if several match, the last call's alpha wins.
                if (Math.abs(l - left) < 0.5f && Math.abs(t - top) < 0.5f && Math.abs(r - l - 100) < 0.5f)
                {
                    alpha[0] = paint.getAlpha();
                }
            }
        });
        return alpha[0];
    }
}
