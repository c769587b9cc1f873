/*
 * Robolectric tests that drive the measurement screen, the health checker, settings, legal notes
 * and QR scanning through a SampleSession and its idle() helper. healthyDevice makes every health
 * check pass; openBuilding selects the session's application and opens MeasurementActivity. settle
 * pumps the main looper and feeds magnetometer events, so that health checks blocking on their own
 * thread finish quickly instead of running into their timeout. Two tests build HealthService
 * directly and check its levels, its statuses and cancellation.
 */
package com.norlavik.android.mmt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.norlavik.android.mmt.SampleSession.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavik.android.mmt.presentation.ApplicationOverviewActivity;
import com.norlavik.android.mmt.presentation.BuildingSelectionActivity;
import com.norlavik.android.mmt.presentation.CameraPreviewActivity;
import com.norlavik.android.mmt.presentation.view.DistanceGridOverlay;
import com.norlavik.android.mmt.service.ToolkitService;
import com.norlavik.android.mmt.service.health.HealthService;
import com.norlavik.android.mmt.service.health.check.CheckStatus;
import com.norlavik.android.mmt.service.health.model.HealthCheckItem;
import com.norlavik.android.mmt.service.health.model.HealthLevel;
import com.norlavik.android.mmt.settings.SettingsStore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/** Health checker, settings, licences and QR scan. */
@RunWith(RobolectricTestRunner.class)
public class HealthSettingsJobsTest
{
    /**
     * Gives each test a fresh folder for its SampleSession.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared Robolectric services; shadowOf on sensors and wifi changes what HealthService sees on
     * the same application.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    private SampleSession session;
    private ToolkitService service;
    private String apiKey;

    @Before
    public void host() throws Exception
    {
        // A new session per test, so stored settings and selected applications come from a known
        // start.
        session = new SampleSession(tmp.newFolder());
        service = session.service;
        apiKey = session.apiKey;
    }

    /** Sensors, Bluetooth, Wi-Fi and location all present, on and allowed. */
    private void healthyDevice()
    {
        // Registers exactly the three sensor types that HealthService.checkSensor looks up.
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD})
        {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        // Bluetooth is switched on here; Wi-Fi is left as it is, because the bare device already
        // reports it on (see the GOOD Wi-Fi item in healthRulesForMissingOffAndDeniedParts).
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Idles the main looper until done, answering magnetometer checks with the given accuracy. */
    private void settle(int accuracy, BooleanSupplier done) throws InterruptedException
    {
        // Null when healthyDevice was not called; settle then only idles the looper.
        Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // At most 500 rounds of roughly 10 ms each, so about 5 s plus idle time, before the "timed
        // out" assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            // Sends an event only while a listener is registered, so each waiting check receives
            // one reading with the given accuracy and its latch is released.
            if (magnetometer != null && listening())
            {
                try
                {
                    // HealthService reads only the event's accuracy, so the values just need to
                    // form a valid event.
                    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                            .setValues(new float[] {20f, 0f, 40f}).setAccuracy(accuracy).build(), magnetometer);
                }
                catch (ConcurrentModificationException e)
                {
                    // the check unregistered meanwhile; a new check gets the next round's event
                }
            }
            // The sleep gives the checking thread time to register or finish before idle() runs
            // what it posted to the main looper.
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** ShadowSensorManager is not thread-safe, and the check registers its listener on its own thread. */
    private boolean listening()
    {
        try
        {
            // A ConcurrentModificationException here means the checking thread changed the
            // listener list mid-read; the round counts as not listening and is retried.
            return !shadowOf(sensors).getListeners().isEmpty();
        }
        catch (ConcurrentModificationException e)
        {
            return false;
        }
    }

    private MeasurementActivity openBuilding() throws Exception
    {
        // Stores and selects the session's key so that the activity opens the session's building.
        SettingsStore.setApiKey(context, apiKey);
        service.selectApplication(apiKey);
        // setup() takes the activity through create, start and resume.
        final MeasurementActivity activity = Robolectric.buildActivity(MeasurementActivity.class, session.measurement(context)).setup().get();
        // Waits for the surface and a visible add-position button; HIGH accuracy keeps the first
        // round of checks all GOOD.
        settle(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, () -> activity.getIndoorsSurface() != null
                && activity.findViewById(R.id.drawing_mode_add_position_button) != null
                && activity.findViewById(R.id.drawing_mode_add_position_button).isShown());
        return activity;
    }

    /** Taps the health indicator and waits until the health checker lists its six checks. */
    private ListView openHealthChecker(final MeasurementActivity activity) throws InterruptedException
    {
        activity.findViewById(R.id.health_status_indicator).performClick();
        // Six rows means one finished item per CheckType.
        settle(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, () -> activity.findViewById(R.id.list_health) != null
                && ((ListView) activity.findViewById(R.id.list_health)).getAdapter().getCount() == 6);
        return (ListView) activity.findViewById(R.id.list_health);
    }

    private static boolean shows(ImageView view, int drawable)
    {
        // Compares the resource id the drawable was created from, because the indicator image is
        // swapped by resource.
        return shadowOf(view.getDrawable()).getCreatedFromResId() == drawable;
    }

    /** The indicator follows the checks, critical checks lock the recorder, the checker lists them. */
    @Test
    public void healthIndicatorAndChecker() throws Exception
    {
        healthyDevice();
        final MeasurementActivity activity = openBuilding();
        final ImageView indicator = (ImageView) activity.findViewById(R.id.health_status_indicator);
        final View addPoint = activity.findViewById(R.id.drawing_mode_add_position_button);
        // With every check GOOD, the indicator turns green and recording controls stay enabled.
        settle(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, () -> shows(indicator, R.drawable.green_checkmark));
        assertTrue(addPoint.isEnabled());

        // A magnetometer needing calibration only warns.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // The broadcast prompts a new round of checks while Bluetooth stays on, and answering with
        // UNRELIABLE makes the magnetometer MEDIUM with CALIBRATION.
        settle(SensorManager.SENSOR_STATUS_UNRELIABLE, () -> shows(indicator, R.drawable.yellow_warning));
        assertTrue(addPoint.isEnabled());

        // Wi-Fi switched off is critical, also behind the magnetometer's warning: the recorder's
        // controls are disabled.
        wifi.setWifiEnabled(false);
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // Wi-Fi now reports CRITICAL while the magnetometer still reports MEDIUM, and the
        // indicator shows red, so the critical result decides the indicator.
        settle(SensorManager.SENSOR_STATUS_UNRELIABLE, () -> shows(indicator, R.drawable.red_warning));
        assertFalse(addPoint.isEnabled());
        assertEquals(context.getString(R.string.health_checker_red_status_description),
                ((TextView) activity.findViewById(R.id.recording_mode_info_text)).getText().toString());

        // Unless "ignore health status" is ticked in the settings.
        shadowOf(activity).clickMenuItem(R.id.item_settings);
        // Lets the settings screen attach before its checkbox is looked up.
        idle();
        activity.findViewById(R.id.ignore_health_checkbox).performClick();
        activity.onBackPressed();
        idle();
        // The checks are still red, yet the add-point button is enabled again because of the
        // ticked setting.
        assertTrue(addPoint.isEnabled());

        // The health checker lists every check; the Wi-Fi row offers to switch it on.
        ListView list = openHealthChecker(activity);
        // Each row is built through the adapter, so the headers are read without scrolling the
        // list.
        String[] headers = new String[6];
        View wifiRow = null;
        for (int i = 0; i < 6; i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            headers[i] = ((TextView) row.findViewById(R.id.header_text)).getText().toString();
            if (headers[i].equals(context.getString(R.string.wifi)))
            {
                wifiRow = row;
            }
        }
        // The header order matches CheckType and getHealthCheckItems.
        assertArrayEquals(new String[] {context.getString(R.string.accelerometer), context.getString(R.string.gyroscope),
                context.getString(R.string.magnetic_field), context.getString(R.string.bluetooth),
                context.getString(R.string.wifi), context.getString(R.string.location)}, headers);
        // Only a disabled check shows this button, and its label names the fix for the row.
        Button enableWifi = wifiRow.findViewById(R.id.button_health);
        assertEquals(View.VISIBLE, enableWifi.getVisibility());
        assertEquals(context.getString(R.string.button_enable_wifi), enableWifi.getText().toString());
        enableWifi.performClick();
        // The click switches Wi-Fi on through WifiManager directly.
        assertTrue(wifi.isWifiEnabled());

        // Closed again before its check has started, the checker closes cleanly.
        activity.onBackPressed();
        // A no-op executor means the checker's AsyncTask never runs, so the checker opens with no
        // check started. The override stays in place for the rest of this test.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        activity.findViewById(R.id.health_status_indicator).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.list_health).isShown());
        activity.onBackPressed();
        idle();
        // After Back the list view is gone, so closing an unstarted checker tears it down.
        assertNull(activity.findViewById(R.id.list_health));
    }

    /** "Grant permission" asks with code 300; a denial shows a toast, a grant reloads the checks. */
    @Test
    public void grantLocationPermissionFromHealthChecker() throws Exception
    {
        healthyDevice();
        // Denying fine location makes the location check report PERMISSION, which offers the grant
        // button.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MeasurementActivity activity = openBuilding();
        ListView list = openHealthChecker(activity);
        // Row 5 is LOCATION in CheckType order.
        Button grant = list.getAdapter().getView(5, null, list).findViewById(R.id.button_health);
        assertEquals(context.getString(R.string.button_grant_permission), grant.getText().toString());
        grant.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code and the permission list that onRequestPermissionsResult is fed back
        // below.
        assertEquals(300, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // A denied result keeps the checks as they were and only shows a toast.
        activity.onRequestPermissionsResult(300, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(context.getString(R.string.location_permissions), ShadowToast.getTextOfLatestToast());

        // The shadow grant must come first, because reloading runs checkLocation again against the
        // context's permission.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(300, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Once reloaded, the location row is GOOD and has no button.
        settle(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, () -> list.getAdapter().getView(5, null, list)
                .findViewById(R.id.button_health).getVisibility() == View.GONE);
    }

    /** Fault paths of the health rules: missing, switched-off and not-allowed parts. */
    @Test
    public void healthRulesForMissingOffAndDeniedParts()
    {
        // Robolectric's bare device: no sensors, Bluetooth off, location permission not granted.
        List<HealthCheckItem> items = new HealthService(context).getHealthCheckItems();
        // Indices follow CheckType order: with no sensors registered, the first three report
        // MISSING.
        assertItem(items.get(0), HealthLevel.MISSING, CheckStatus.NONE);
        assertItem(items.get(1), HealthLevel.MISSING, CheckStatus.NONE);
        assertItem(items.get(2), HealthLevel.MISSING, CheckStatus.NONE);
        assertItem(items.get(3), HealthLevel.CRITICAL, CheckStatus.DISABLED);
        // The bare device reports Wi-Fi present and on.
        assertItem(items.get(4), HealthLevel.GOOD, CheckStatus.NONE);
        // Location is checked for permission before providers, so a denial shows PERMISSION even
        // though location is on.
        assertItem(items.get(5), HealthLevel.CRITICAL, CheckStatus.PERMISSION);
        assertEquals(context.getString(R.string.health_permission), items.get(5).description);

        // No Wi-Fi radio or Bluetooth adapter; location allowed but switched off.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted and location switched off, neither the GPS nor the network
        // provider is enabled.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // A fresh service picks up the changed device.
        items = new HealthService(context).getHealthCheckItems();
        assertItem(items.get(3), HealthLevel.MISSING, CheckStatus.NONE);
        assertItem(items.get(4), HealthLevel.MISSING, CheckStatus.NONE);
        assertItem(items.get(5), HealthLevel.CRITICAL, CheckStatus.DISABLED);
    }

    private static void assertItem(HealthCheckItem item, HealthLevel level, CheckStatus status)
    {
        // The type in each message names the failing check.
        assertEquals(item.type + " level", level, item.level);
        assertEquals(item.type + " status", status, item.status);
    }

    /** The magnetometer check: unreliable accuracy asks for calibration; cancel() ends the wait. */
    @Test
    public void magnetometerCalibrationAndCancel() throws Exception
    {
        healthyDevice();
        // The magnetometer check blocks, so it runs on a worker thread while settle feeds events
        // from the test thread.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try
        {
            final HealthService health = new HealthService(context);
            Future<List<HealthCheckItem>> result = worker.submit(health::getHealthCheckItems);
            // Answering with UNRELIABLE turns item 2 into MEDIUM with CALIBRATION.
            settle(SensorManager.SENSOR_STATUS_UNRELIABLE, result::isDone);
            assertItem(result.get().get(2), HealthLevel.MEDIUM, CheckStatus.CALIBRATION);
            // No listener remains after the check, whatever its outcome.
            assertTrue(shadowOf(sensors).getListeners().isEmpty());

            final HealthService cancelled = new HealthService(context);
            result = worker.submit(cancelled::getHealthCheckItems);
            // Polls for up to about 1 s until the check has registered, so that cancel()
            // interrupts a wait already in progress.
            for (int i = 0; i < 200 && !listening(); i++)
            {
                Thread.sleep(5);
            }
            long start = System.nanoTime();
            cancelled.cancel();
            assertItem(result.get().get(2), HealthLevel.GOOD, CheckStatus.NONE);
            // Half a second is well below CALIBRATION_WAIT_MS, so only cancel() can have ended the
            // wait this quickly.
            assertTrue("cancel() did not end the wait", System.nanoTime() - start < 500_000_000L);
            assertTrue(shadowOf(sensors).getListeners().isEmpty());
        }
        finally
        {
            // shutdownNow interrupts a check that is still blocked, so a failed assertion does not
            // leave the worker waiting.
            worker.shutdownNow();
        }
    }

    /** The grid-size dialog, a stored setting, the hidden settings and reset to defaults. */
    @Test
    public void settingsScreen() throws Exception
    {
        healthyDevice();
        MeasurementActivity activity = openBuilding();
        shadowOf(activity).clickMenuItem(R.id.item_settings);
        idle();

        activity.findViewById(R.id.show_coverage_overlay_checkbox).performClick();
        // The checkbox writes its state to SettingsStore at once.
        assertTrue(SettingsStore.isShowCoverageOverlay(context));

        activity.findViewById(R.id.change_grid_size).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Off", "1 m", "2 m", "5 m", "10 m"), labels(shadowOf(dialog).getItems()));
        // Position 3 is "5 m", so that is the preselected grid size here.
        assertEquals(3, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(2);
        idle();
        // Choosing "2 m" at position 2 makes the overlay report a distance of 2000.
        assertEquals(2000, DistanceGridOverlay.getInstance(activity, activity.getIndoorsSurface()).getDistance());

        View hidden = activity.findViewById(R.id.hidden_settings);
        // The hidden settings appear only after the fifth tap on the version text; each earlier
        // tap is checked to leave them hidden.
        for (int i = 0; i < 5; i++)
        {
            assertFalse(hidden.isShown());
            activity.findViewById(R.id.version_text).performClick();
        }
        assertTrue(hidden.isShown());
        assertEquals(apiKey, ((TextView) activity.findViewById(R.id.api_key_text).findViewById(R.id.description))
                .getText().toString());

        activity.findViewById(R.id.reset_to_defaults).performClick();
        // Confirming the reset clears the stored settings and kills the process.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(SettingsStore.isShowCoverageOverlay(context));
        assertNull(SettingsStore.getApiKey(context));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static List<String> labels(CharSequence[] items)
    {
        // Converts the CharSequence labels to strings so that they compare equal to the expected
        // list.
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++)
        {
            labels[i] = items[i].toString();
        }
        return Arrays.asList(labels);
    }

    /** Settings, legal notes, a licence shows its text under its title. */
    @Test
    public void licenceText() throws Exception
    {
        healthyDevice();
        MeasurementActivity activity = openBuilding();
        shadowOf(activity).clickMenuItem(R.id.item_settings);
        idle();
        activity.findViewById(R.id.eula).performClick();
        idle();
        ListView licences = (ListView) activity.findViewById(android.R.id.list);
        // Stays -1 if no row is titled "Android Dependencies"; the last matching row wins.
        int position = -1;
        for (int i = 0; i < licences.getAdapter().getCount(); i++)
        {
            if (licences.getAdapter().getItem(i).equals("Android Dependencies"))
            {
                position = i;
            }
        }
        // The row click opens LicenseDetailFragment for that entry.
        licences.performItemClick(null, position, position);
        idle();

        // The title comes from LicenseDetailFragment.onResume.
        assertEquals("Android Dependencies", activity.getSupportActionBar().getTitle().toString());
        // The fragment's view is the ScrollView, and its only child is the TextView holding the
        // asset text.
        ViewGroup scroll = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        String text = ((TextView) scroll.getChildAt(0)).getText().toString();
        // Each name must appear somewhere in the licence text.
        for (String library : new String[] {"Android Support Library 25.3.1", "Crouton 1.8.5", "Guava", "ZXing core", "ZXing Scanner View 1.9.8",
                "SLF4J"})
        {
            assertTrue(library + " not listed", text.contains(library));
        }
    }

    /** Scan opens the camera; a frame without a code returns nothing, a QR key selects the application. */
    @Test
    public void qrScanSelectsApplication() throws Exception
    {
        // Declares a camera so that the scan option is offered.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ApplicationOverviewActivity overview = Robolectric.buildActivity(ApplicationOverviewActivity.class).setup().get();
        shadowOf(overview).clickMenuItem(R.id.qr_scan_button);
        // The neutral button of the dialog shown by the scan menu item starts the camera activity
        // for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        ShadowActivity.IntentForResult scan = shadowOf(overview).getNextStartedActivityForResult();
        assertEquals(CameraPreviewActivity.class.getName(), scan.intent.getComponent().getClassName());

        // The camera permission asked for and denied: the scan closes instead of asking again.
        CameraPreviewActivity denied = Robolectric.buildActivity(CameraPreviewActivity.class, scan.intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        // Code 100 identifies the camera request in CameraPreviewActivity.
        assertEquals(100, request.requestCode);
        denied.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial finishes the scan without asking again.
        assertTrue(denied.isFinishing());

        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        // Registers a camera with id 0 and an orientation of 90 degrees so that the scanner finds
        // a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class, scan.intent).setup().get();
        // The scanner opens the camera on its own thread, then adds its preview. Robolectric's surface holder has
        // no Surface, so the preview is shown here as a device's surfaceChanged shows it.
        ViewGroup scanner = (ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        // healthyDevice was not called, so the magnetometer is null and settle only idles until
        // the preview has been added.
        settle(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, () -> scanner.getChildCount() > 1);
        CameraPreview surface = (CameraPreview) scanner.getChildAt(0);
        surface.surfaceCreated(surface.getHolder());
        surface.showCameraPreview();
        // The scanner keeps its camera in a private field, so reflection is used to reach it.
        Camera camera = ((CameraWrapper) ReflectionHelpers.getField(scanner, "mCameraWrapper")).mCamera;
        // A blank frame has no code, so the scan stays open.
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        idle();
        assertFalse(preview.isFinishing());
        // A frame carrying the key ends the scan with RESULT_OK.
        shadowOf(camera).invokePreviewCallback(frame(camera, apiKey));
        idle();
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        // Passing the result back stores the key and moves on to building selection.
        shadowOf(overview).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertEquals(apiKey, SettingsStore.getApiKey(context));
        assertEquals(BuildingSelectionActivity.class.getName(),
                shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
    }

    /** An NV21 frame of the camera's preview size, white, with the text as a QR code in its centre when not null. */
    private static byte[] frame(Camera camera, String text) throws Exception
    {
        // Frames match the preview size the scanner set on the camera.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a width×height luma plane followed by half as many interleaved chroma bytes; for
        // example, 640×480 gives 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Filling every byte with 255, chroma included, makes the frame a white background.
        Arrays.fill(nv21, (byte) 255);
        if (text != null)
        {
            // The code fills a square half the shorter side wide; at 640×480 that is 240 pixels.
            int side = Math.min(size.width, size.height) / 2;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++)
            {
                for (int x = 0; x < side; x++)
                {
                    if (code.get(x, y))
                    {
                        // Dark modules set the luma byte to 0 inside the centred square. At
                        // 640×480 the square starts at row 120 and column 200, so every write
                        // stays inside the luma plane.
                        nv21[(y + (size.height - side) / 2) * size.width + x + (size.width - side) / 2] = 0;
                    }
                }
            }
        }
        return nv21;
    }
}
