/*
 * Runs the measurement screen for one building, taken from the intent's API key, building id and
 * name. Binding to the toolkit service and creating the options menu can finish in either order;
 * once both have happened the building load starts, and its progress fills a download dialog. The
 * finished load builds the map surface, shows the hidden floor and surface fragments and stacks
 * the recorder mode fragment on top. Connectivity broadcasts start a background device health
 * check, which sets the health icon and whether recorder controls are enabled. Upload and recorder
 * callbacks are posted through mainHandler, and back navigation branches on the name of the top
 * back-stack entry and on recording flags the recorder fragment sets.
 */
package com.norlavik.android.mmt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.norlavik.android.mmt.presentation.BuildingSelectionActivity;
import com.norlavik.android.mmt.presentation.CroutonHelper;
import com.norlavik.android.mmt.presentation.CustomProgressDialog;
import com.norlavik.android.mmt.presentation.FloorSelectionFragment;
import com.norlavik.android.mmt.presentation.HealthCheckerFragment;
import com.norlavik.android.mmt.presentation.IndoorsSurfaceFragment2;
import com.norlavik.android.mmt.presentation.LoginActivity;
import com.norlavik.android.mmt.presentation.ProgressAlertBuilder;
import com.norlavik.android.mmt.presentation.RecorderModeFragment;
import com.norlavik.android.mmt.presentation.SettingsFragment;
import com.norlavik.android.mmt.presentation.ZoomButtonsFragment;
import com.norlavik.android.mmt.presentation.view.DistanceGridOverlay;
import com.norlavik.android.mmt.service.ServiceBinder;
import com.norlavik.android.mmt.service.ServiceCallback;
import com.norlavik.android.mmt.service.ToolkitService;
import com.norlavik.android.mmt.service.health.HealthService;
import com.norlavik.android.mmt.service.health.model.HealthCheckItem;
import com.norlavik.android.mmt.service.health.model.HealthLevel;
import com.norlavik.android.mmt.settings.SettingsStore;
import com.norlavik.library.ErrorCode;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsLocationListener;
import com.norlavik.library.callbacks.LoadingBuildingStatus;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Floor;
import com.norlavik.library.model.Zone;
import com.norlavik.locator.IOnDemandRecorderListener;
import com.norlavik.locator.IUploadMonitorListener;
import com.norlavik.locator.UploadMonitor;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.DefaultSurfacePainterConfiguration;
import com.norlavik.surface.library.IndoorsSurface;
import com.norlavik.surface.library.SurfacePainterConfiguration;
import com.norlavik.surface.library.SurfaceState;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.List;

/**
 * Acts as the listener for building loading, which drives setup; the position, zone, floor-change
 * and orientation callbacks are left empty, so live location updates have no effect on this
 * screen.
 */
public class MeasurementActivity extends AppCompatActivity implements FloorSelectionFragment.OnFloorSelectedListener, IndoorsLocationListener {

    private final static String logTag = MeasurementActivity.class.getSimpleName();

    // the indoors API properties
    private String apiKey;
    /**
     * Read from the intent extras; a value of zero or below makes onCreate stop after showing an
     * error dialog.
     */
    private long buildingId;

    // the helper object used to display crouton messages
    private CroutonHelper croutonPresenter;
    
    // the indoors surface, accessible via the getIndoorsSurface method
    private IndoorsSurface indoorsSurface;

    // the current surfaceState
    private SurfaceState surfaceState;

    // the UI
    private Menu menu;
    /**
     * Download progress dialog shown in onCreate; closed by a finished load, a load error or a
     * cancelled load.
     */
    private CustomProgressDialog progressDialog;
    private DialogInterface.OnClickListener dialogClickListener;
    
    private FloorSelectionFragment floorSelectionFragment;
    private IndoorsSurfaceFragment2 surfaceFragment;
    private HealthCheckerFragment healthCheckerFragment;
    /**
     * Stays null when onCreate stops on missing parameters, and onCreateOptionsMenu checks this to
     * skip all setup.
     */
    private FragmentManager fragmentManager;

    /**
     * Crosshair fixed at the screen centre; getCurrentCoordinate turns the map point under that
     * centre into a coordinate.
     */
    private ImageView pinpointView;
    private ImageView healthStatusIndicator;

    // the building name
    private String buildingName;
    /**
     * Assigned only in showRecorderMode, which runs at the end of buildingLoaded.
     */
    private RecorderModeFragment recorderModeFragment;

    // handles buildingLoaded
    private boolean buildingLoadRequested = false;
    /**
     * Set once the first buildingLoaded call has passed its guard; later calls return at once.
     */
    private boolean buildingLoaded = false;
    private boolean menuCreated = false;
    
    private AlertDialog alertDialog = null;
    private ProgressDialog loadingDialog = null;

    // communication with toolkit service
    private ToolkitService toolkitService;
    private ServiceBinder.CallbackConnection serviceBinder;
    private IUploadMonitorListener uploadListener;
    private SettingsFragment settingsFragment;
    private UploadMonitor uploadMonitor;
    /**
     * Set when the user triggers an upload and cleared when one finishes or nothing is pending;
     * while set and uploads remain, the upload item stays disabled.
     */
    private boolean uploadInProgress;
    private Handler mainHandler;
    /**
     * After any upload has finished, stops refreshUploadMenu from showing the pending-uploads
     * message again; reset each time the menu is created.
     */
    private boolean uploadCompleted;

    private RecorderStatusListener recorderStatusListener;

    /**
     * This flag and radioRecordingActive are pushed by the recorder fragment through the setters
     * and steer what back does.
     */
    private boolean stepRecordingActive;
    private boolean radioRecordingActive;
    /**
     * Written only by the health task: false as soon as any item is MISSING or CRITICAL.
     */
    private boolean sensorDataHealthy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bind is set up before super.onCreate; its callback keeps the service and may start
        // the load, so a bind that returns early waits only for the menu.
        serviceBinder = ServiceBinder.bind(this, ToolkitService.class, new ServiceCallback<ToolkitService>() {
            @Override
            public void onResult(ToolkitService service) {
                toolkitService = service;
                loadBuildingIfReady();
            }
        }, ServiceBinder.BindTrigger.CREATE_DESTROY);

        // No fragments are restored: recorder mode is set up only through initialize(), so after a
        // configuration change the screen is built anew, as on a first start.
        super.onCreate(null);
        // Full-screen initialization dialog; dismissDialogs in buildingLoaded closes it.
        showDialog(R.string.initialization, false);

        setContentView(R.layout.activity_mobilemmt);

        // get parameters
        Bundle extras = this.getIntent().getExtras();
        apiKey = extras.getString("EXTRA_API_KEY");
        buildingId = extras.getLong("EXTRA_BUILDING_ID");
        buildingName = extras.getString("EXTRA_BUILDING_NAME");

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(buildingName);

        // Checked after the action bar is titled; returning here leaves fragmentManager, the
        // surface fragment and the listeners unset.
        if (buildingId <= 0 || apiKey == null || apiKey.length() == 0) {
            showErrorDialog(getString(R.string.no_apikey_buildingid));
            return;
        }

        this.croutonPresenter = new CroutonHelper(this);

        fragmentManager = getSupportFragmentManager();
        // When the settings or health screen is left and recorder mode is on top again, restores
        // the action bar and rebuilds the menu those screens cleared.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int lastBackStack = fragmentManager.getBackStackEntryCount() - 1;
                if (fragmentManager.getBackStackEntryAt(lastBackStack).getName().equals("recorder_mode_fragment")) {
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setTitle(buildingName);
                    rebuildOptionsMenu();
                }
            }
        });

        // The floor fragment may already come from the layout; a new one is added only when none
        // is found. Both stay hidden until buildingLoaded shows them.
        floorSelectionFragment = (FloorSelectionFragment) fragmentManager.findFragmentById(R.id.floors_fragment);
        surfaceFragment = new IndoorsSurfaceFragment2();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.surface_container, surfaceFragment, "indoors");
        ft.hide(surfaceFragment);
        if (floorSelectionFragment == null) {
            floorSelectionFragment = new FloorSelectionFragment();
            ft.add(R.id.floors_fragment, floorSelectionFragment, "indoorsFloors");
            ft.hide(floorSelectionFragment);
        }
        ft.commit();

        CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();

        // Initialize crash reporting.
        Fabric.with(this, new Crashlytics.Builder().core(core).build());

        pinpointView = (ImageView) findViewById(R.id.crosshair_pinpoint);
        // Gives the crosshair a bottom margin of half the pinpoint drawable's intrinsic height, so
        // a 64 px tall drawable gets a 32 px margin and sits higher than true centre.
        int bottomMargin = this.getResources().getDrawable(R.drawable.pinpoint).getIntrinsicHeight() / 2;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        params.setMargins(0, 0, 0, bottomMargin);
        pinpointView.setLayoutParams(params);

        healthStatusIndicator = (ImageView) findViewById(R.id.health_status_indicator);
        // The health icon is drawn at half size.
        healthStatusIndicator.setScaleX(0.5f);
        healthStatusIndicator.setScaleY(0.5f);
        healthStatusIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The health screen opens only when not recording; it replaces the whole content
                // under a named back-stack entry, so onBackPressed can refresh device status on
                // leaving it.
                if (isNotRecording()) {
                    healthCheckerFragment = (HealthCheckerFragment) fragmentManager.findFragmentByTag("health_checker_fragment");
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    if (healthCheckerFragment == null) {
                        healthCheckerFragment = new HealthCheckerFragment();
                    }

                    ft.replace(android.R.id.content, healthCheckerFragment, "health_checker_fragment");
                    ft.addToBackStack("health_checker_fragment");
                    ft.commit();
                    // The menu stays empty until the back-stack listener sees recorder mode on top
                    // again.
                    menu.clear();
                } else {
                    Toast.makeText(MeasurementActivity.this.getApplicationContext(), R.string.health_checker_warning, Toast.LENGTH_SHORT).show();
                }
            }
        });
        actionBar.setTitle(buildingName);

        progressDialog = new CustomProgressDialog(this);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancelling the dialog, by back since touches outside are ignored, goes to
        // LoadCancelListener.
        progressDialog.setOnCancelListener(new LoadCancelListener());
        progressDialog.show();
        progressDialog.setTitleText("Downloading " + buildingName);
        progressDialog.setMessageText("Connecting...");
        progressDialog.setProgress(0);

        recorderStatusListener = new RecorderStatusListener();
        mainHandler = new Handler();
        // Upload callbacks touch the menu and croutons, so each is posted to mainHandler, which
        // was created on this activity's thread.
        uploadListener = new IUploadMonitorListener() {

            @Override
            public void startedUpload(final long uploadId) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showUploadingState();
                    }
                });
            }

            @Override
            public void finishedUpload(final long uploadId, final boolean successful) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUploadFinished(successful);
                    }
                });
            }
        };
    }

    /**
     * Both preconditions come from callbacks that can arrive in either order (the service bind,
     * the menu's creation), so each calls this. The two flags keep it to a single load request.
     * buildingLoaded needs the menu for refreshUploadMenu, which is why the menu must exist first.
     */
    private void loadBuildingIfReady() {
        if (buildingLoaded || buildingLoadRequested) {
            return;
        }
        if (menuCreated && toolkitService != null) {
            buildingLoadRequested = true;
            // This activity is the listener, so loadingBuilding, buildingLoaded,
            // buildingLoadingCanceled and onError report the result.
            toolkitService.loadBuildingAsync(buildingId, this);
        }
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receiver is registered for just these three actions, and the check repeats them.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                    || action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)
                    || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                refreshDeviceStatus();
            }
        }
    };

    @Override
    protected void onStart() {
        // Registered here and unregistered in onStop, so changes while stopped are missed; the
        // immediate refresh below catches them up.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(connectivityReceiver, filter);
        refreshDeviceStatus();
        super.onStart();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(connectivityReceiver);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 300 is handled: a grant makes the health checker fragment load its
        // data, a denial or an empty result shows a toast.
        if (requestCode == 300) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //permission granted, load up data
                healthCheckerFragment.loadHealth();
            } else {
                //permission denied, show message
                Toast.makeText(this, R.string.location_permissions, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Each call starts a new task on the shared thread pool, so several checks can run at once;
     * each result is applied on the UI thread in order of completion.
     */
    public void refreshDeviceStatus() {
        DeviceStatusTask fetchDeviceStatusTask = new DeviceStatusTask();
        fetchDeviceStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Needs toolkitService for the tile directory; a fresh SurfaceState is made each call and
     * shared with the surface and later the floor fragment.
     */
    private void setUpSurface() {
        surfaceState = new SurfaceState();
        SurfacePainterConfiguration surfaceConfiguration = DefaultSurfacePainterConfiguration.getConfiguration();

        File tilesDir = toolkitService.getTilesDir();
        indoorsSurface = new IndoorsSurface(this, surfaceState, surfaceConfiguration, null, tilesDir);
        indoorsSurface.setKeepScreenOn(true);
        surfaceFragment.setSurface(indoorsSurface);
    }

    public IndoorsSurface getIndoorsSurface() {
        return indoorsSurface;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Setup was skipped in onCreate: no menu, and no building is loaded.
        if (fragmentManager == null) {
            return false;
        }
        // The menu reference is kept for later rebuilds and upload item updates.
        this.menu = menu;
        rebuildOptionsMenu();
        uploadCompleted = false;
        menuCreated = true;
        loadBuildingIfReady();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                navigateUp();
                break;
                
            case R.id.item_settings:
                // Settings are refused while recording, with an info message instead.
                if (recorderModeFragment.isRecording()) {
                    croutonPresenter.showResourceMessage(R.string.recording_active, Style.INFO, Configuration.DEFAULT);
                } else {
                    showSettings();
                }
                break;

            case R.id.logout:
                // Logout clears the stored password and API key and resets the service session
                // before going to login and finishing.
                SettingsStore.setPassword(this, null);
                SettingsStore.setApiKey(this, null);
                toolkitService.resetSession();
                startActivity(new Intent(this,LoginActivity.class));
                finish();
                break;
                
            case R.id.menu_upload:
                // The item itself changes when the monitor reports startedUpload.
                uploadMonitor.triggerUpload();
                uploadInProgress = true;
                break;
                
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void showUploadingState() {
        MenuItem item = menu.findItem(R.id.menu_upload);
        item.setTitle(R.string.button_uploading);
        item.setEnabled(false);
    }

    /**
     * With 3 uploads still pending, a failure shows an alert naming 3; a success shows a long info
     * message when none remain, or an info message naming the count otherwise.
     */
    private void onUploadFinished(boolean successful) {
        long open = uploadMonitor.getPendingUploads();
        if (!successful) {
            croutonPresenter.showMessage(getString(R.string.upload_failed_and_pending, open), Style.ALERT);
        } else {
            if (open == 0) {
                croutonPresenter.showResourceMessage(R.string.upload_successful, Style.INFO, CroutonHelper.longDuration);
            } else {
                croutonPresenter.showMessage(getString(R.string.upload_successful_and_pending, open), Style.INFO);
            }
        }
        uploadCompleted = true;
        uploadInProgress = false;
        refreshUploadMenu();        
    }

    /**
     * Three states: uploading while open > 0 and uploadInProgress; disabled "no uploads" when open
     * is 0; otherwise enabled. For example open 2, not uploading and nothing finished yet enables
     * the item and shows a message naming 2.
     */
    private void refreshUploadMenu() {
        long open = uploadMonitor.getPendingUploads();
        Log.d(logTag, "pending upload: " + open);
        MenuItem item = menu.findItem(R.id.menu_upload);
        if (open > 0 && uploadInProgress) {
            item.setEnabled(false);
            item.setTitle(R.string.button_uploading);            
        } else if (open == 0) {
            item.setEnabled(false);
            item.setTitle(R.string.button_no_uploads);
            uploadInProgress = false;
        } else {
            item.setEnabled(true);
            item.setTitle(R.string.button_upload);
            if (!uploadCompleted) {
                croutonPresenter.showMessage(getString(R.string.crouton_pending_uploads, open), Style.INFO);                
            }
        }
    }

    /**
     * When not recording, goes to building selection and ends this screen; otherwise hands over to
     * onBackPressed, which reports an active recording.
     */
    private void navigateUp() {
        if (isNotRecording()) {
            Intent i = new Intent(this, BuildingSelectionActivity.class);
            startActivity(i);
            finish();
        } else {
            onBackPressed();
        }
    }

    /**
     * A distance of zero or less hides the grid; for example 1000 shows it with a 1000 mm spacing.
     */
    private void showDistanceGrid(long millimeters) {
        DistanceGridOverlay overlay = DistanceGridOverlay.getInstance(this, indoorsSurface);
        overlay.setDistance(millimeters);
        overlay.setVisible(millimeters > 0);
    }
    
    private void showSettings() {
        // With flags 0, entries above the named one are popped and it stays on top; true means a
        // settings screen already existed and is reused.
        boolean poped = fragmentManager.popBackStackImmediate("settings_fragment", 0);
        if (!poped) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            settingsFragment = new SettingsFragment();
            settingsFragment.setAttachCallback(croutonPresenter);
            ft.replace(android.R.id.content, settingsFragment, "settings_fragment");
            ft.addToBackStack("settings_fragment");
            ft.commit();
        }
        menu.clear();
    }
    
    private void showRecorderMode() {
        // Same reuse pattern; a new recorder fragment is initialized before being added over the
        // surface, so it gets the crouton helper, this activity and the surface fragment.
        boolean poped = fragmentManager.popBackStackImmediate("recorder_mode_fragment", 0);
        if (!poped) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            recorderModeFragment = new RecorderModeFragment();
            recorderModeFragment.initialize(croutonPresenter, this, surfaceFragment);
            ft.add(R.id.surface_container, recorderModeFragment, "recorder_mode_fragment");
            ft.addToBackStack("recorder_mode_fragment");
            ft.commit();
        }
    }
    
    private void popFragmentIfPresent(String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            // POP_BACK_STACK_INCLUSIVE removes the named entry and everything above it, and only
            // runs when a fragment with that tag exists.
            fragmentManager.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Inflates both menus afresh; the upload item is updated only once buildingLoaded has made the
     * monitor, and any settings screen is closed.
     */
    public void rebuildOptionsMenu() {
        menu.clear(); //clear all items if already inflated
        getMenuInflater().inflate(R.menu.mobilemmt_menu, menu);
        getMenuInflater().inflate(R.menu.overlay_menu, menu);
        if (uploadMonitor != null) {
            refreshUploadMenu();            
        }
        popFragmentIfPresent("settings_fragment");
    }

    @Override
    public void onError(IndoorsException ex) {
        // An uncalibrated device is not treated as a failure; any other error closes the download
        // dialog and shows the message.
        if (ex.getErrorCode() == ErrorCode.LOCATING_DEVICE_NOT_CALIBRATED) {
            // ignore this error
            return;
        }

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        showErrorDialog(ex.getMessage());
    }

    /**
     * The only button returns to building selection and finishes; back or cancel closes just the
     * dialog.
     */
    public void showErrorDialog(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(errorMessage);

        builder.setCancelable(true);

        builder.setNeutralButton(getString(R.string.error_dialog_go_back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(getApplicationContext(), BuildingSelectionActivity.class);
                startActivity(i);
                finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // Without a back-stack entry (building not loaded yet), back takes the default path.
        int lastBackStack = fragmentManager.getBackStackEntryCount() - 1;
        // With no entries, the index is -1 and the empty tag falls to the default branch.
        String lastTag = lastBackStack < 0 ? "" : fragmentManager.getBackStackEntryAt(lastBackStack).getName();

        switch (lastTag) {
            case "recorder_mode_fragment":
                // While recording, back is refused. Otherwise an active radio recording is
                // discarded before a step recording is finished, so with both flags set it is
                // discarded; with neither, the activity finishes.
                if (recorderModeFragment.isRecording()) {
                    croutonPresenter.showResourceMessage(R.string.recording_active, Style.INFO, Configuration.DEFAULT);
                } else {
                    if(radioRecordingActive) {
                        recorderModeFragment.discardRecording();
                    } else if(stepRecordingActive) {
                        recorderModeFragment.finishRecording();
                    } else {
                        finish();                        
                    }
                }
                break;

            case "settings_fragment":
                // Leaving settings with no recording active redraws the recorder view and
                // re-applies the health result to its controls.
                if(!(radioRecordingActive || stepRecordingActive)) {
                    recorderModeFragment.prepareDrawing();
                    recorderModeFragment.setControlsEnabled(sensorDataHealthy);
                }
                super.onBackPressed();
                break;

            case "health_checker_fragment":
                refreshDeviceStatus();
                // falls through
            default:
                super.onBackPressed();
                break;
        }
    }

    public String getApiKey() {
        return apiKey;
    }

    public Long getBuildingId() {
        return buildingId;
    }

    private class LoadCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface arg0) {
            // Cancelling the download dialog only calls the service's doNothing.
            toolkitService.doNothing();
        }
    }

    @Override
    public void buildingLoadingCanceled() {
        // After closing the dialog, back handling runs; with an empty back stack that is the
        // default back action.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        onBackPressed();
    }

    @Override
    public void loadingBuilding(final LoadingBuildingStatus loadingBuildingStatus) {
        // Loading callbacks are run on the UI thread; a null status leaves the dialog as it is,
        // and a status gives its phase as text and its progress value as the bar position.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (loadingBuildingStatus != null) {
                        progressDialog.setMessageText("Downloading " + loadingBuildingStatus.getPhase());
                        progressDialog.setProgress(loadingBuildingStatus.getProgress());
                    }
                }
            }
        });
    }

    @Override
    public void buildingLoaded(Building aBuilding) { 
        // The flag guard makes a repeated call do nothing.
        if (buildingLoaded) {
            return; // prevent multiple calls
        }
        // The monitor must exist before refreshUploadMenu; the menu already exists, since the load
        // is requested only after onCreateOptionsMenu.
        uploadMonitor = new UploadMonitor(toolkitService.getNetworkManager());
        uploadMonitor.setListener(uploadListener);
        refreshUploadMenu();

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        buildingLoaded = true;
        // Clearing the request flag is harmless because buildingLoaded now blocks any new request.
        buildingLoadRequested = false;
        setUpSurface();
        showDistanceGrid(SettingsStore.getGridOverlayRecording(this));

        surfaceState.lastFloorLevelSelectedByLibrary = Integer.MIN_VALUE;
        surfaceState.setBuilding(aBuilding);
        // A building with no floors gets no floor selected here.
        if (!aBuilding.getFloors().isEmpty()) {
            surfaceState.setFloor(aBuilding.getFloors().get(0));
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.show(surfaceFragment);
        ft.show(floorSelectionFragment);
        // Surface and floor fragments become visible in the same transaction that adds the zoom
        // buttons.
        ft.add(R.id.zoom_buttons_container, new ZoomButtonsFragment());
        ft.commit();

        floorSelectionFragment.setBuilding(aBuilding, surfaceState);
        dismissDialogs();
        // Recorder mode comes last so it starts with the surface set up and the floors known.
        showRecorderMode();
        
        // Recorder warnings are wired only after the building has loaded.
        toolkitService.getRecordingManager().setListener(recorderStatusListener);
    }

    @Override
    public void leftBuilding(Building aBuilding) {
    }

    @Override
    public void enteredZones(List<Zone> zones) {
    }

    @Override
    public void positionUpdated(Coordinate coordinate, int accuracy) {
    }

    @Override
    public void changedFloor(int newFloor, String floorName) {
    }

    @Override
    public void buildingReleased(Building building) {
    }

    public void setStepRecordingActive(boolean bool) {
        this.stepRecordingActive = bool;
    }

    @Override
    public void onFloorSelected(Floor aFloor) {
        // Re-selecting the current floor, matched by id, does nothing.
        if (surfaceState.currentFloor != null && aFloor.getId() == surfaceState.currentFloor.getId()) {
            return;
        }
        // Switching floors is allowed when not recording, or when the multiple-floor setting
        // permits it; autoSelect is cleared and routing updated.
        if (isNotRecording() || SettingsStore.isAllowMultipleFloorRecording(this)) {
            surfaceState.autoSelect = false;
            surfaceState.setFloor(aFloor);
            recorderModeFragment.updateRouting();            
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_floor_switching_recording_drawing_mode, Toast.LENGTH_LONG).show();
        }
    }

    public void showDialog(int aDialogMessageRessource, boolean cancelable) {
        // A full dialog with no countdown, shown by passing -1.
        showDialogWithOptions(aDialogMessageRessource, cancelable, true, -1);
    }

    public void showDialogWithOptions(int aDialogMessageRessource, boolean cancelable, boolean full, long countdown) {
        ProgressAlertBuilder builder = new ProgressAlertBuilder(this, aDialogMessageRessource, countdown, full, cancelable);
        if (dialogClickListener != null) {
            builder.setCancelButton(dialogClickListener);
        }
        // The new dialog replaces the stored reference; an earlier one still open is not dismissed
        // here.
        alertDialog = builder.create();
        alertDialog.show();
        // Only a non-full dialog keeps the screen on and may run a countdown, which starts only
        // when countdown is zero or more.
        if (!full) {
            alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (countdown >= 0) {
                builder.startCountdown();
            }
        }
    }

    public void dismissDialogs() {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        // Both references are cleared whether or not a dialog was showing.
        alertDialog = null;

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    @Override
    public void orientationUpdated(float orientation) {
    }

    @SuppressWarnings("deprecation")
    public Coordinate getCurrentCoordinate() {
        // Locks the shared surface state so the map position, zoom and tiles are read together.
        synchronized (surfaceState) {
            // Screen centre minus map offset, undone by zoom, times mm per pixel: width 1080, mapX
            // 40, zoom 2 and 10 mm per pixel give (540 - 40) / 2 * 10 = 2500 mm.
            float x = (surfaceState.surfaceWidth / 2 - surfaceState.getMapX()) / surfaceState.mapZoomFactor * (float) surfaceState.currentTiles.getMmPerPixel();
            float y = (surfaceState.surfaceHeight / 2 - surfaceState.getMapY()) / surfaceState.mapZoomFactor * (float) surfaceState.currentTiles.getMmPerPixel();
            return new Coordinate((int) x, (int) y, surfaceState.currentFloor.getLevel());
        }
    }

    @Override
    protected void onPause() {
        // Pending croutons are cleared so they do not show after the activity is paused.
        Crouton.clearCroutonsForActivity(this);
        super.onPause();
    }

    public void setRadioRecordingActive(boolean bool) {
        this.radioRecordingActive = bool;
    }

    public void updateActionBar() {
        ActionBar ab = getSupportActionBar();
        ab.setTitle(buildingName);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    private boolean isNotRecording() {
        return !recorderModeFragment.isRecording();
    }

    public boolean isSensorDataHealthy() {
        return sensorDataHealthy;
    }

    private class DeviceStatusTask extends AsyncTask<Void, Void, List<HealthCheckItem>> {

        @Override
        protected List<HealthCheckItem> doInBackground(Void... params) {
            return fetchDeviceStatuses(params);
        }

        @Override
        protected void onPostExecute(List<HealthCheckItem> result) {
            updateHealthIndicator(result);
        }

        protected List<HealthCheckItem> fetchDeviceStatuses(Void... params) {
            // The health checks run in the background thread; onPostExecute hands the list to
            // updateHealthIndicator on the UI thread.
            return new HealthService(MeasurementActivity.this).getHealthCheckItems();
        }

        protected void updateHealthIndicator(List<HealthCheckItem> result) {
            // A null result, or no indicator because setup was skipped, leaves the indicator and
            // the health flag unchanged. The first MISSING or CRITICAL item decides the icon and
            // ends the scan; a MEDIUM item gives the warning icon unless such an item follows.
            // Only MISSING or CRITICAL clears sensorDataHealthy.
            if (result != null && healthStatusIndicator != null) {
                int imageResource = R.drawable.green_checkmark;
                sensorDataHealthy = true;
                for (int i = 0; i < result.size(); i++) {
                    HealthLevel level = result.get(i).level;
                    if (level == HealthLevel.MISSING || level == HealthLevel.CRITICAL) {
                        imageResource = R.drawable.red_warning;
                        sensorDataHealthy = false;
                        break;
                    }
                    else if (level == HealthLevel.MEDIUM) {
                        imageResource = R.drawable.yellow_warning;
                    }
                }
                healthStatusIndicator.setImageResource(imageResource);
                // Recorder controls are updated only once that fragment exists and reports its
                // views as bound.
                if (recorderModeFragment != null && recorderModeFragment.viewsBound) {
                    recorderModeFragment.setControlsEnabled(sensorDataHealthy);
                }
            }
        }
    };

    public ToolkitService getToolkitService() {
        return toolkitService;
    }
    
    /**
     * Recorder warnings are posted to mainHandler and shown as alert croutons, one for missing
     * radio data, one for missing steps.
     */
    private class RecorderStatusListener extends IOnDemandRecorderListener {
        @Override
        public void notifyNoRadioData() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    croutonPresenter.showResourceMessage(R.string.crouton_no_radio_data, Style.ALERT, Configuration.DEFAULT);
                }
            });
        }
        @Override
        public void notifyNoStepsData() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    croutonPresenter.showResourceMessage(R.string.crouton_no_steps, Style.ALERT, Configuration.DEFAULT);
                }
            });
        }
    }
}
