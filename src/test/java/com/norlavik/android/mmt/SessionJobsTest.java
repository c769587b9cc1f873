/*
 * Exercises the session screens under Robolectric: logging in, picking an application from the
 * list or by a key typed into a dialog, picking a building, and loading it on the measurement
 * screen, plus reset, logout and failure paths. Each test first calls host() to store a chosen
 * session in SettingsStore and start the service on a fresh copy of the sample server, then builds
 * the activity it needs. Outcomes are read from the next started activity, from SettingsStore, and
 * from the text of the views and dialogs, with waitFor idling the main looper until background
 * work reports back.
 */
package com.norlavik.android.mmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavik.android.mmt.presentation.ApplicationOverviewActivity;
import com.norlavik.android.mmt.presentation.BuildingSelectionActivity;
import com.norlavik.android.mmt.presentation.CustomProgressDialog;
import com.norlavik.android.mmt.presentation.LoginActivity;
import com.norlavik.android.mmt.service.ToolkitService;
import com.norlavik.android.mmt.settings.SettingsStore;
import com.norlavik.library.model.Building;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** The session jobs: log in, choose an application, choose a building, load it. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest
{
    /**
     * Fixed values the sample server is expected to hold for its account and its two applications;
     * the tests compare stored settings and row text with them.
     */
    private static final String EMAIL = "surveyor@example.com";
    private static final String PASSWORD = "walk-the-grid";
    private static final String KEY_1 = "3f2a9c4e-7b1d-4e8a-9c2f-5d6e7f8a9b0c";
    private static final String KEY_2 = "a1b2c3d4-e5f6-4a7b-8c9d-0e1f2a3b4c5d";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The copied server's root, kept so a test can delete files from it to make the server lose
     * data.
     */
    private File server;
    private ToolkitService service;

    /** Starts the host with the given stored session (null: none), as the app finds it on start. */
    private void host(String email, String password, String apiKey) throws IOException
    {
        // The settings are written before the host starts so it finds this session as stored from
        // an earlier run.
        SettingsStore.setEmail(context, email);
        SettingsStore.setPassword(context, password);
        SettingsStore.setApiKey(context, apiKey);
        server = StartApp.copyServer(tmp.newFolder("server"));
        service = StartApp.host(server);
    }

    @After
    public void tearDown()
    {
        // Crouton's queue is static, so croutons left from this test's screens would otherwise
        // hold up the next test's.
        Crouton.cancelAllCroutons();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 500 turns of 10 ms, about 5 s of wall time, each idling the main looper so that
        // callbacks posted from background work run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static String text(View view)
    {
        // Collects the text of every TextView depth-first, each followed by a newline, so a row
        // with a name and a key reads "name\nkey\n".
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView)
        {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private static String row(ListView list, int position)
    {
        // A fresh row view is asked of the adapter (no view to reuse), so the text reflects the
        // data at that position now.
        return text(list.getAdapter().getView(position, null, list));
    }

    private static Intent next(Activity activity)
    {
        // Returns and removes the next started activity intent, so calling it twice gives the
        // second one, or null when there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String nextClass(Activity activity)
    {
        Intent intent = next(activity);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private LoginActivity login(String email, String password) throws InterruptedException
    {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(activity, email, password);
        return activity;
    }

    private static void submit(LoginActivity activity, String email, String password) throws InterruptedException
    {
        // Old croutons are cleared first so an error text from an earlier submit cannot satisfy
        // the wait below.
        Crouton.cancelAllCroutons();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        // Login ends either by the activity finishing on success or by an error text on screen,
        // from the server's refusal or from the e-mail check.
        waitFor(() -> activity.isFinishing() || text(activity.getWindow().getDecorView()).contains("Authentication failed")
                || text(activity.getWindow().getDecorView()).contains("No valid"));
    }

    @Test
    public void logInWithTheAccountOpensTheApplicationsAndStoresTheCredentials() throws Exception
    {
        // No stored session, as on a first start.
        host(null, null, null);
        LoginActivity activity = login(EMAIL, PASSWORD);

        assertEquals(ApplicationOverviewActivity.class.getName(), nextClass(activity));
        assertEquals(EMAIL, SettingsStore.getEmail(context));
        assertEquals(PASSWORD, SettingsStore.getPassword(context));
    }

    @Test
    public void logInRefusesWrongCredentialsBadEmailAndFailedRequests() throws Exception
    {
        host(null, null, null);
        LoginActivity activity = login(EMAIL, "wrong");
        String screen = text(activity.getWindow().getDecorView());
        // The error shows the title and reason on two lines, as the newline between TextViews in
        // text() shows.
        assertTrue(screen, screen.contains("Authentication failed:\nCredentials are not correct"));

        submit(activity, "someone.else@example.com", PASSWORD);
        assertTrue(text(activity.getWindow().getDecorView()).contains("Credentials are not correct"));

        // refused before any request: the form is never disabled
        submit(activity, "surveyor-at-example.com", PASSWORD);
        assertTrue(text(activity.getWindow().getDecorView()).contains("No valid e-mail entered"));
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());

        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // With no active network the request cannot be made, giving the "Unable to login" error
        // instead of a wrong-credentials one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        submit(activity, EMAIL, PASSWORD);
        assertTrue(text(activity.getWindow().getDecorView()).contains("Authentication failed:\nUnable to login"));

        assertNull(next(activity));
        // The password stays null after every failed attempt, so only a successful login stores
        // it.
        assertNull(SettingsStore.getPassword(context));
    }

    @Test
    public void loginAndBuildingRefreshBeforeTheServiceConnectsFailWithoutCrashing() throws Exception
    {
        host(EMAIL, null, KEY_1);
        // Binding to the service is made to fail, so both login and the building refresh run
        // without a connected service.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, ToolkitService.class));
        LoginActivity login = login(EMAIL, PASSWORD);
        assertTrue(text(login.getWindow().getDecorView()).contains("Authentication failed:\nUnable to login"));
        // The button being enabled again shows the failed login released the form.
        assertTrue(login.findViewById(R.id.login_button).isEnabled());

        // The user pulls the building list down to refresh it.
        Activity buildings = Robolectric.buildActivity(BuildingSelectionActivity.class).setup().get();
        SwipeRefreshLayout refresh = buildings.findViewById(R.id.building_swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        assertTrue(refresh.isRefreshing());
        // The spinner must stop by itself, showing the refresh ended in failure rather than
        // hanging.
        waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void chooseAnApplicationOfTheAccountOpensItsBuildings() throws Exception
    {
        // Credentials but no key stored, so the application overview lists the account's
        // applications.
        host(EMAIL, PASSWORD, null);
        Activity activity = Robolectric.buildActivity(ApplicationOverviewActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Waits until both of the account's applications have arrived from the server.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Harbour Office\n" + KEY_1 + "\n", row(list, 0));
        assertEquals("Harbour Office (test)\n" + KEY_2 + "\n", row(list, 1));

        // Clicking the second row selects its key, opens the building list, and loads the one
        // building of that application.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        assertEquals(KEY_2, SettingsStore.getApiKey(context));
        assertEquals(BuildingSelectionActivity.class.getName(), nextClass(activity));
        assertEquals(1, service.getBuildings().size());
    }

    @Test
    public void anApiKeyEnteredByHandIsTakenOnlyInTheAppsForm() throws Exception
    {
        host(EMAIL, PASSWORD, null);
        Activity activity = Robolectric.buildActivity(ApplicationOverviewActivity.class).setup().get();
        // The upper-case key and the key missing its first character are both refused; the exact
        // key comes last, so the refusals are checked while no key is stored yet.
        for (String key : new String[] {KEY_1.toUpperCase(), KEY_1.substring(1), KEY_1})
        {
            shadowOf(activity).clickMenuItem(R.id.qr_scan_button);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The first child of the dialog's layout is taken to be the key field.
            ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
            ((EditText) layout.getChildAt(0)).setText(key);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (!key.equals(KEY_1))
            {
                assertNull(key, SettingsStore.getApiKey(context));
                assertNull(key, next(activity));
            }
        }
        assertEquals(KEY_1, SettingsStore.getApiKey(context));
        assertEquals(BuildingSelectionActivity.class.getName(), nextClass(activity));
        assertEquals("Harbour Office", service.getBuildings().get(0).getName());
    }

    private ListView buildingList(Activity activity) throws InterruptedException
    {
        ListView list = activity.findViewById(android.R.id.list);
        // Waits until the adapter exists and holds the one building of the selected application.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        return list;
    }

    @Test
    public void chooseABuildingOpensTheMeasurementWithItsKeyIdAndName() throws Exception
    {
        host(EMAIL, PASSWORD, KEY_1);
        Activity activity = Robolectric.buildActivity(BuildingSelectionActivity.class).setup().get();
        ListView list = buildingList(activity);
        // The second line shows the id and, in brackets, that it is online; a cached building adds
        // "cached".
        assertEquals("Harbour Office\n100 (online)\n", row(list, 0));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent intent = next(activity);
        assertEquals(MeasurementActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(KEY_1, intent.getStringExtra("EXTRA_API_KEY"));
        assertEquals(100L, intent.getLongExtra("EXTRA_BUILDING_ID", 0));
        assertEquals("Harbour Office", intent.getStringExtra("EXTRA_BUILDING_NAME"));
    }

    @Test
    public void resetDialogAndLogoutDropTheCacheAndTheSession() throws Exception
    {
        host(EMAIL, PASSWORD, KEY_1);
        // Loading the building beforehand fills the cache, so the row shows it as cached and the
        // reset has something to delete.
        service.loadBuilding(100, new IgnoringCallback());
        Activity activity = Robolectric.buildActivity(BuildingSelectionActivity.class).setup().get();
        assertEquals("Harbour Office\n100 (online, cached)\n", row(buildingList(activity), 0));

        // The home item opens the reset dialog, and its positive button confirms it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The reset removes the building's cached folder and the stored key, then returns to the
        // application overview.
        assertFalse(new File(context.getFilesDir(), "cache/buildings/100").exists());
        assertNull(SettingsStore.getApiKey(context));
        assertEquals(ApplicationOverviewActivity.class.getName(), nextClass(activity));

        SettingsStore.setApiKey(context, KEY_2);
        // A key is stored and selected again so the building list can open for the logout part.
        service.selectApplication(KEY_2);
        activity = Robolectric.buildActivity(BuildingSelectionActivity.class).setup().get();
        buildingList(activity);
        shadowOf(activity).clickMenuItem(R.id.logout);

        assertEquals(LoginActivity.class.getName(), nextClass(activity));
        assertNull(SettingsStore.getApiKey(context));
        assertNull(SettingsStore.getPassword(context));
        // Logout clears the key and password but keeps the e-mail.
        assertEquals(EMAIL, SettingsStore.getEmail(context));
    }

    private MeasurementActivity measure(long buildingId) throws InterruptedException
    {
        // Builds the same intent the building list starts, with key, id and name as extras.
        Intent intent = new Intent(context, MeasurementActivity.class)
                .putExtra("EXTRA_API_KEY", KEY_1)
                .putExtra("EXTRA_BUILDING_ID", buildingId)
                .putExtra("EXTRA_BUILDING_NAME", "Harbour Office");
        return Robolectric.buildActivity(MeasurementActivity.class, intent).setup().get();
    }

    private static CustomProgressDialog progressDialog()
    {
        // The first shown dialog of the progress type, or null when no screen has shown one.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog instanceof CustomProgressDialog)
            {
                return (CustomProgressDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void loadABuildingShowsTheDownloadThenComesFromTheCache() throws Exception
    {
        host(EMAIL, PASSWORD, KEY_1);
        MeasurementActivity activity = measure(100);
        waitFor(() -> activity.getIndoorsSurface() != null);

        CustomProgressDialog progress = progressDialog();
        // By the time the surface exists the download has finished: the dialog is closed and shows
        // 100%.
        assertFalse(progress.isShowing());
        assertEquals("Downloading tiles", ((TextView) progress.findViewById(R.id.message)).getText().toString());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.percentage)).getText().toString());
        Building building = activity.getIndoorsSurface().surfaceState.building;
        assertEquals(100, building.getId());
        assertEquals("First floor", building.getFloorByLevel(1).getName());
        assertEquals(2, building.getFloors().size());
        assertEquals(100, service.getBuildingId());

        // the server no longer has it: the second load reads the cache and downloads nothing
        for (File file : new File(server, "api/buildings/100").listFiles())
        {
            assertTrue(file.delete());
        }
        // Clears the shown dialogs so progressDialog() finds the second screen's dialog, not the
        // first's.
        ShadowDialog.reset();
        MeasurementActivity again = measure(100);
        waitFor(() -> again.getIndoorsSurface() != null);
        // The second load stops at the connecting message, as no tiles are downloaded.
        assertEquals("Connecting...", ((TextView) progressDialog().findViewById(R.id.message)).getText().toString());
        // The building still has both floors, so it came from the cache after the server's files
        // were deleted.
        assertEquals(2, again.getIndoorsSurface().surfaceState.building.getFloors().size());
    }

    @Test
    public void anUnknownBuildingGivesTheErrorDialog() throws Exception
    {
        host(EMAIL, PASSWORD, KEY_1);
        // No building 999 exists on the sample server, so the load fails.
        MeasurementActivity activity = measure(999);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Could not load building".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        // The failed load leaves the progress dialog closed.
        assertFalse(progressDialog().isShowing());
        // A load cancelled before recorder mode was added is handled like back: the screen closes.
        activity.buildingLoadingCanceled();
        assertTrue(activity.isFinishing());
        // The error dialog's neutral button leads back to the building list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BuildingSelectionActivity.class.getName(), nextClass(activity));
        // No surface is created for a building that failed to load.
        assertNull(activity.getIndoorsSurface());
    }

    @Test
    public void noBuildingIdShowsOnlyTheErrorDialog() throws Exception
    {
        host(EMAIL, PASSWORD, KEY_1);
        // The device status check runs at once, so its result reaches the screen during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Id 0 stands for a missing building id, so the screen shows its error without starting a
        // load.
        MeasurementActivity activity = measure(0);

        assertEquals(context.getString(R.string.no_apikey_buildingid),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // No progress dialog is shown and no surface is made, so the error dialog is the only
        // thing on screen.
        assertNull(progressDialog());
        assertNull(activity.getIndoorsSurface());
    }

    /** A callback for loads started by the test itself. */
    private static class IgnoringCallback implements com.norlavik.library.callbacks.LoadingBuildingCallback
    {
        @Override
        public void loadingBuilding(com.norlavik.library.callbacks.LoadingBuildingStatus status)
        {
        }

        @Override
        public void buildingLoaded(Building building)
        {
        }

        @Override
        public void onError(com.norlavik.library.IndoorsException exception)
        {
        }

        @Override
        public void buildingLoadingCanceled()
        {
        }
    }
}
