/*
 * Runs the recording screen on which a user marks ground-truth positions on an indoor map and
 * records sensor data along them. In the standard flow the user places untimed points at the
 * crosshair while drawing, then walks the drawn path and confirms each point, and replaceSample
 * stamps that point in the RecordingSession. In advanced mode each confirm adds a timed point at
 * the crosshair and asks the routing helper for a suggested next point. Stopping a recording
 * through toggleRecording yields the available-data flags, which lead to a missing-data notice and
 * then an upload-or-discard dialog. initialize must run before the fragment is attached, and the
 * mode, stepIndex, pointIndex and coordinates fields carry the state between button clicks.
 */
package com.norlavik.android.mmt.presentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavik.android.mmt.MeasurementActivity;
import com.norlavik.android.mmt.R;
import com.norlavik.android.mmt.presentation.view.DistanceGridOverlay;
import com.norlavik.android.mmt.presentation.view.ProbabilityGridOverlay;
import com.norlavik.android.mmt.presentation.view.RoutePathOverlay;
import com.norlavik.android.mmt.service.RecordingManager;
import com.norlavik.android.mmt.service.RecordingManager.BuildingInformationAccess;
import com.norlavik.android.mmt.service.RecordingManager.PositionSample;
import com.norlavik.android.mmt.service.RecordingManager.RecordingSession;
import com.norlavik.android.mmt.service.ToolkitService;
import com.norlavik.android.mmt.settings.SettingsStore;
import com.norlavik.locator.Coordinate2D;
import com.norlavik.locator.OnDemandRecorder;
import com.norlavik.locator.RadioType;
import com.norlavik.locator.Suggestion;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurface;
import com.norlavik.surface.library.SurfaceState;
import com.google.common.util.concurrent.MoreExecutors;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Handles every recorder button itself through onClick, and keeps the buttons, overlays and
 * session state in fields shared by all the mode-switching helpers.
 */
public class RecorderModeFragment extends Fragment implements View.OnClickListener {

    /**
     * Public flag that bindViews sets after it has looked up all controls; nothing here ever sets
     * it back to false.
     */
    public boolean viewsBound = false;
    private Button addPositionButton, finishWalkingButton, cancelWalkingButton, startWalkingButton, confirmWalkingButton, removePositionButton, finishDrawingButton, advancedConfirmButton,
            advancedFinishButton, advancedRemoveButton;
    private LinearLayout drawingInfoLayout, durationLayout;
    private View crosshair;
    /**
     * True while a recording session is running; toggleRecording flips it, and discardRecording,
     * finishRecording and onStop clear it.
     */
    private boolean recording = false;
    /**
     * Keeps one decimal and drops a leading zero, so 12.34 becomes "12.3" and 0.5 becomes ".5".
     */
    private static final Format coordFormat = new DecimalFormat("#.0");
    private CroutonHelper host;
    private MeasurementActivity activity;
    private IndoorsSurfaceFragment2 surfaceFragment;
    private SurfaceState surfaceState;
    private static final String TAG = RecorderModeFragment.class.getSimpleName();
    private IndoorsSurface indoorsSurface;
    private RecordingSession recordingSession;
    /**
     * Formats elapsed milliseconds as if they were a time of day, so 83,000 ms becomes "01:23";
     * initialize sets its zone to UTC.
     */
    private DateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.US);
    /**
     * startTime marks the start of the recording, and lastPointTime marks the most recent
     * confirmed or added point; the duration timer and the speed check measure from them.
     */
    private long startTime, lastPointTime;
    private String durationText, lastGroundTruthText;
    private ProgressDialog progressDialog;
    private Vibrator vibrator;
    /**
     * Index of the drawn point currently highlighted or being walked to; -1 means no point is
     * highlighted.
     */
    private int stepIndex = -1;
    /**
     * Index of the last timed sample; checkWalkingSpeed compares samples pointIndex and pointIndex
     * + 1, so it starts at -1 and is raised around each new timed point.
     */
    private int pointIndex = -1;
    private TextView infoText;
    private Mode mode;
    /**
     * Limit compared against distance per millisecond in checkWalkingSpeed.
     */
    private static double speedLimit = 2.5;
    private String sessionId;
    private RoutePathOverlay pathOverlay;
    private DistanceGridOverlay positionOverlay;
    private BuildingInformationAccess routingHelper;
    private ProbabilityGridOverlay routeOverlay;
    /**
     * routingEnabled mirrors the coverage-overlay setting, routeOverlayAdded records whether
     * routeOverlay is currently on the surface, and overrideEnabled lets the controls stay usable
     * even when the sensor health is bad.
     */
    private boolean routingEnabled, routeOverlayAdded, overrideEnabled;
    /**
     * Reference to the session's coordinate list, refreshed at the start of every onClick; it is
     * null until the first click, which is why advanceStep and updateButtons check it.
     */
    private List<Coordinate> coordinates;
    /**
     * Set only after reversePath has replayed a path backwards; the next reversePath call clears
     * it and does nothing else, and any added or removed point also clears it.
     */
    private boolean reversing = false;

    /**
     * PREPARE_DRAWING means nothing is being drawn, DRAWING_ON means points are being placed,
     * PREPARE_WALKING means the path is drawn and waits for start, WALKING_ON means each point is
     * being confirmed, and ADVANCED means each confirm adds a timed point directly.
     */
    private enum Mode {
        PREPARE_DRAWING, DRAWING_ON, PREPARE_WALKING, WALKING_ON, ADVANCED
    }

    /**
     * Joins the one-decimal X and Y values with a slash for the unreachable-suggestion toast.
     */
    private String formatCoordinate(Coordinate2D point) {
        return coordFormat.format(point.getX()) + "/" + coordFormat.format(point.getY());
    }

    /**
     * Must be called before the fragment is attached, because onAttach, onStart and bindViews use
     * the surface, activity and session fields set here. It creates the recording manager in the
     * toolkit service, and onDestroy destroys that manager again.
     */
    public void initialize(CroutonHelper host, MeasurementActivity activity, IndoorsSurfaceFragment2 surfaceFragment) {
        this.activity = activity;
        this.host = host;
        this.indoorsSurface = surfaceFragment.getSurface();
        this.surfaceFragment = surfaceFragment;
        // The durations are formatted as times of day in UTC, so no zone offset shifts them.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        setHasOptionsMenu(true);
        this.vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        this.surfaceState = indoorsSurface.surfaceState;
        routingEnabled = false;
        routeOverlayAdded = false;
        overrideEnabled = false;
        // createRecordingManager must run before getRecordingManager, which hands out the manager
        // that the session and building-information helper come from.
        ToolkitService toolkitService = activity.getToolkitService();
        toolkitService.createRecordingManager();
        RecordingManager recordingManager = toolkitService.getRecordingManager();
        recordingSession = recordingManager.createSession();
        routingHelper = recordingManager.getBuildingInformation();
    }

    @Override
    public void onStart() {
        // A new path overlay is built for the session on every start, and the routing flag is read
        // before bindViews so that setupModeViews applies the current setting through setRouting.
        pathOverlay = new RoutePathOverlay(surfaceFragment, recordingSession);
        routingEnabled = SettingsStore.isShowCoverageOverlay(getActivity());
        indoorsSurface.addOverlay(pathOverlay);
        indoorsSurface.updatePainter();
        // bindViews runs last because setupModeViews, which it calls, needs the overlay and the
        // routing flag set above.
        bindViews(activity);
        super.onStart();
    }

    @Override
    public void onStop() {
        // A running recording is stopped and then cancelled, so leaving the screen never saves
        // data.
        indoorsSurface.updatePainter();
        if (recording) {
            recordingSession.stopRecording();
            recordingSession.cancelRecording();
        }
        recording = false;
        resetRouting();
        indoorsSurface.removeOverlay(pathOverlay);
        // Repeats removeLastPoint based on the list read at the last click, stripping the drawn
        // samples from the session; removeLastPoint also returns to PREPARE_DRAWING once the list
        // is empty.
        if (coordinates != null) {
            for (int i = 0; i <= coordinates.size(); i++) {
                removeLastPoint();
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the recording manager that initialize created.
        activity.getToolkitService().destroyRecordingManager();
    }

    /**
     * Looks the controls up in the activity's layout rather than in a view of this fragment, and
     * registers this fragment as their click listener. It ends with setupModeViews, which needs
     * every field found here to be non-null.
     */
    private void bindViews(MeasurementActivity activity) {
        addPositionButton = (Button) activity.findViewById(R.id.drawing_mode_add_position_button);
        removePositionButton = (Button) activity.findViewById(R.id.drawing_mode_remove_position_button);
        finishDrawingButton = (Button) activity.findViewById(R.id.drawing_mode_finish_button);
        confirmWalkingButton = (Button) activity.findViewById(R.id.walking_mode_confirm_button);
        startWalkingButton = (Button) activity.findViewById(R.id.walking_mode_start_button);
        cancelWalkingButton = (Button) activity.findViewById(R.id.walking_mode_cancel_button);
        finishWalkingButton = (Button) activity.findViewById(R.id.walking_mode_finish_button);
        advancedRemoveButton = (Button) activity.findViewById(R.id.drawing_mode_advanced_remove_button);
        advancedConfirmButton = (Button) activity.findViewById(R.id.advanced_mode_confirm_button);
        advancedFinishButton = (Button) activity.findViewById(R.id.advanced_mode_finish_button);
        drawingInfoLayout = (LinearLayout) activity.findViewById(R.id.drawing_mode_info_layout);
        durationLayout = (LinearLayout) activity.findViewById(R.id.duration_layout);
        viewsBound = true;
        removePositionButton.setOnClickListener(this);
        addPositionButton.setOnClickListener(this);
        finishDrawingButton.setOnClickListener(this);
        advancedRemoveButton.setOnClickListener(this);
        advancedFinishButton.setOnClickListener(this);
        advancedConfirmButton.setOnClickListener(this);
        confirmWalkingButton.setOnClickListener(this);
        startWalkingButton.setOnClickListener(this);
        cancelWalkingButton.setOnClickListener(this);
        finishWalkingButton.setOnClickListener(this);
        crosshair = activity.findViewById(R.id.crosshair_pinpoint);
        infoText = (TextView) activity.findViewById(R.id.recording_mode_info_text);
        infoText.setVisibility(View.VISIBLE);
        setupModeViews();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // indoorsSurface must already be set by initialize, or this call fails.
        positionOverlay = DistanceGridOverlay.getInstance(getActivity(), indoorsSurface);
        indoorsSurface.addOverlay(positionOverlay);
        // Uses the activity field set by initialize, not the activity passed in.
        progressDialog = new ProgressDialog(this.activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the recorder bar and crosshair, takes all three overlays off the surface, and
        // turns step recording off.
        activity.findViewById(R.id.recorder_bottom).setVisibility(View.GONE);
        indoorsSurface.removeOverlay(routeOverlay);
        indoorsSurface.removeOverlay(pathOverlay);
        indoorsSurface.removeOverlay(positionOverlay);
        activity.setStepRecordingActive(false);
        activity.findViewById(R.id.crosshair_pinpoint).setVisibility(View.GONE);
    }

    /**
     * Rebuilds the controls from the settings: advanced mode starts in ADVANCED with only the
     * confirm button visible, and otherwise PREPARE_DRAWING shows only the add button. INVISIBLE
     * keeps a button's layout space, while GONE frees it. updateForMode also calls this when
     * returning to PREPARE_DRAWING.
     */
    private void setupModeViews() {
        // Read before setControlsEnabled below so that the override setting takes effect for the
        // current health state.
        overrideEnabled = SettingsStore.isIgnoreHealthStatus(getActivity());
        activity.findViewById(R.id.recorder_bottom).setVisibility(View.VISIBLE);
        activity.updateActionBar();
        resetDurationLabels();
        crosshair.setVisibility(View.VISIBLE);
        startWalkingButton.setVisibility(View.GONE);
        cancelWalkingButton.setVisibility(View.GONE);
        confirmWalkingButton.setVisibility(View.GONE);
        finishWalkingButton.setVisibility(View.GONE);
        if (SettingsStore.isAdvancedRecordingMode(getActivity())) {
            mode = Mode.ADVANCED;
            infoText.setText(R.string.advanced_mode_description);
            addPositionButton.setVisibility(View.GONE);
            removePositionButton.setVisibility(View.GONE);
            finishDrawingButton.setVisibility(View.GONE);
            advancedConfirmButton.setVisibility(View.VISIBLE);
            advancedRemoveButton.setVisibility(View.INVISIBLE);
            advancedFinishButton.setVisibility(View.INVISIBLE);
        } else {
            mode = Mode.PREPARE_DRAWING;
            infoText.setText(R.string.drawing_mode_description);
            advancedConfirmButton.setVisibility(View.GONE);
            advancedFinishButton.setVisibility(View.GONE);
            advancedRemoveButton.setVisibility(View.GONE);
            addPositionButton.setVisibility(View.VISIBLE);
            removePositionButton.setVisibility(View.INVISIBLE);
            finishDrawingButton.setVisibility(View.INVISIBLE);
            confirmWalkingButton.setVisibility(View.INVISIBLE);
        }
        // Runs after the mode is chosen so that the info text it sets matches the mode, unless a
        // bad health state replaces that text.
        setControlsEnabled(activity.isSensorDataHealthy());
        updateInfoLayout();
        // Reapplies the coverage overlay for the current routing setting.
        setRouting(routingEnabled);
    }

    /**
     * Receives the flags returned by stopRecording. In every case the user reaches the save
     * dialog: directly when all five data kinds are present, or after acknowledging an alert that
     * lists the missing ones.
     */
    public void onAvailableData(OnDemandRecorder.AvailableData availableData) {
        boolean radioData = availableData.getRadio_data_available();
        boolean groundTruthData = availableData.getGround_truth_available();
        boolean rotationVectorData = availableData.getRotation_data_available();
        boolean stepData = availableData.getSteps_available();
        boolean accelerationData = availableData.getAcceleration_available();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Example: with steps missing and the rest present, the alert names only steps, and its OK
        // button opens the save dialog.
        if (radioData && groundTruthData && rotationVectorData && stepData && accelerationData) {
            showSaveDialog();
        } else {
            String missingDataMsg = buildMissingDataMessage(radioData, groundTruthData, rotationVectorData, stepData, accelerationData);
            if (isAdded() && activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.data_missing_dialog_title);
                builder.setCancelable(false);
                builder.setMessage(missingDataMsg);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        showSaveDialog();
                    }

                });
                builder.show();
            }
        }
    }

    /**
     * Builds the alert text in a fixed order: the base message, an extra sentence only when both
     * radio and rotation data are present, a colon, then one line per missing kind in the order
     * radio, rotation, ground truths, acceleration, steps.
     */
    private String buildMissingDataMessage(boolean radioData, boolean groundTruthData, boolean rotationVectorData, boolean stepData, boolean accelerationData) {
        StringBuilder missingDataMsgBuilder = new StringBuilder();
        missingDataMsgBuilder.append(activity.getString(R.string.missing_data_dialog_message));
        // Example: radio and rotation present with acceleration and steps missing gives base +
        // add-data text + colon + "\n" acceleration + "\n" steps.
        if (radioData && rotationVectorData) {
            missingDataMsgBuilder.append(activity.getString(R.string.missing_data_dialog_add_data));
        }
        missingDataMsgBuilder.append(activity.getString(R.string.missing_data_dialog_colon));
        if (!radioData) {
            missingDataMsgBuilder.append("\n");
            missingDataMsgBuilder.append(activity.getString(R.string.missing_data_dialog_radio_data));
        }
        if (!rotationVectorData) {
            missingDataMsgBuilder.append("\n");
            missingDataMsgBuilder.append(activity.getString(R.string.missing_data_dialog_rotation_data));
        }
        if (!groundTruthData) {
            missingDataMsgBuilder.append("\n");
            missingDataMsgBuilder.append(activity.getString(R.string.missing_data_dialog_ground_truths));
        }
        if (!accelerationData) {
            missingDataMsgBuilder.append("\n");
            missingDataMsgBuilder.append(activity.getString(R.string.missing_data_dialog_acceleration));
        }
        if (!stepData) {
            missingDataMsgBuilder.append("\n");
            missingDataMsgBuilder.append(activity.getString(R.string.missing_data_dialog_steps));
        }
        return missingDataMsgBuilder.toString();
    }

    /**
     * Shows a non-cancellable dialog with a centred custom title, so the user must choose upload
     * or discard; the comment and username fields come from the inflated layout.
     */
    private void showSaveDialog() {
        if (isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            LayoutInflater inflater = activity.getLayoutInflater();
            View titleView = inflater.inflate(R.layout.dialog_recording, null);
            builder.setView(titleView);

            TextView customTitleView = new TextView(activity);
            customTitleView.setText(getString(R.string.recording_dialog_title));
            customTitleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            customTitleView.setTextSize(20);
            builder.setCustomTitle(customTitleView);
            builder.setCancelable(false);

            final EditText commentField = (EditText) titleView.findViewById(R.id.recording_comment), usernameField = (EditText) titleView.findViewById(R.id.recording_username);
            // Get last username
            String lastUser = SettingsStore.getUser(activity);
            // With a stored user the name is prefilled and focus goes to the comment, so only the
            // comment has to be typed.
            if (lastUser != null) {
                usernameField.setText(lastUser);
                commentField.requestFocus();
            } else {
                usernameField.requestFocus();
            }

            // saveRecording runs first so the comment and username are on the session before
            // finishRecording, and the path is reversed afterwards from the coordinates captured
            // at that time.
            builder.setPositiveButton(R.string.recording_upload, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    activity.showDialog(R.string.upload_recording_progress, false);
                    saveRecording(usernameField, commentField);
                    // Captures the shared coordinates field so that reversePath works on the list
                    // that was uploaded.
                    List<Coordinate> coordinates = RecorderModeFragment.this.coordinates;
                    recordingSession.finishRecording();
                    resetRouting();
                    reversePath(coordinates);
                }
            });
            // Discard cancels the session instead of finishing it, and never reverses the path.
            builder.setNegativeButton(R.string.recording_discard, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    activity.showDialog(R.string.saving_recording_progress, false);
                    recordingSession.cancelRecording();
                    resetRouting();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * When the setting is on, this replays the uploaded path backwards as untimed points in
     * drawing mode so the same route can be walked the other way, then centres on the new last
     * point. Example: A, B, C becomes C, B, A, and the map centres on A.
     */
    private void reversePath(List<Coordinate> coordinates) {
        if (!SettingsStore.isReversePaths(getActivity())) {
            return;
        }
        // After a reversed path is uploaded, this call only clears the flag, so paths alternate
        // between forward and reversed instead of flipping again.
        if (reversing) {
            reversing = false;
            return;
        }
        // Reverses the captured list itself rather than a copy.
        Collections.reverse(coordinates);
        enterDrawingMode();
        for (Coordinate coordinate : coordinates) {
            recordPoint(coordinate);
        }
        // Set after the loop because each recordPoint call clears the flag.
        reversing = true;
        Coordinate lastPoint = coordinates.get(coordinates.size() - 1);
        centerOnPoint(lastPoint);
        host.showResourceMessage(R.string.path_reversed, Style.INFO, CroutonHelper.longDuration);
    }

    /**
     * Flips the recording state and refreshes the action bar. Stopping hands the session id to the
     * routing helper, refreshes heatmaps if routing is on, and passes the available-data flags to
     * the dialogs; starting opens a session on the selected radio types and starts the duration
     * timer.
     */
    public void toggleRecording() {
        recording = !recording;
        activity.updateActionBar();
        if (!recording) {
            OnDemandRecorder.AvailableData availableData = recordingSession.stopRecording();
            // Uses the session id saved at start, which links the ground truths sent through
            // addGroundTruth to this recording.
            routingHelper.finishRecording(sessionId);
            if (routingEnabled) {
                routingHelper.updateHeatmaps();
            }
            onAvailableData(availableData);
            resetRouting();
        } else {// start recording
            // The comment is first set to the list of radio types; saveRecording replaces it with
            // the user's comment before upload.
            List<RadioType> types = SettingsStore.getRadioTypes(getActivity());
            recordingSession.setComment(types.toString());
            recordingSession.startRecording(types);
            recordingSession.beginSession(activity.getApiKey(), activity.getBuildingId());
            sessionId = recordingSession.getRandomId();

            // Both times begin at the start of the recording, so the "last point" label counts
            // from the start until a point is confirmed.
            startTime = System.currentTimeMillis();
            lastPointTime = startTime;
            startDurationTimer();
        }
    }

    /**
     * Posts a runnable every 1000 ms on a Handler bound to the calling thread's looper. While
     * recording it updates the duration and time-since-last-point labels and reschedules itself;
     * once recording is false it resets the labels and stops.
     */
    private void startDurationTimer() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The first check happens one second after the call, so a recording that lasts
                // less than a second never updates the labels.
                if (recording) {
                    long currentTime = System.currentTimeMillis();
                    long currentDuration = currentTime - startTime;
                    long timeSinceLastGroundtruth = currentTime - lastPointTime;
                    durationText = timeFormat.format(currentDuration);
                    lastGroundTruthText = timeFormat.format(timeSinceLastGroundtruth);
                    if (isAdded() && activity != null) {
                        TextView durationLabel = (TextView) activity.findViewById(R.id.recording_duration);
                        durationLabel.setText(String.format("%s: %s", getString(R.string.recording_mode_duration), durationText));
                        TextView lastPointLabel = (TextView) activity.findViewById(R.id.last_ground_truth);
                        lastPointLabel.setText(String.format("%s: %s", getString(R.string.recording_mode_last_gt), lastGroundTruthText));
                    }
                    // Rescheduling only happens inside the recording branch, so the loop ends at
                    // the first tick after recording stops.
                    handler.postDelayed(this, 1000);
                } else {
                    resetDurationLabels();
                }
            }
        }, 1000);
    }

    /**
     * Shows the placeholder text in both labels, but only while the fragment is added, because
     * getString needs it.
     */
    private void resetDurationLabels() {
        if (isAdded()) {
            TextView durationLabel = (TextView) activity.findViewById(R.id.recording_duration);
            durationLabel.setText(String.format("%s: %s", getString(R.string.recording_mode_duration), getString(R.string.menu_recording_duration)));
            TextView lastPointLabel = (TextView) activity.findViewById(R.id.last_ground_truth);
            lastPointLabel.setText(String.format("%s: %s", getString(R.string.recording_mode_last_gt), getString(R.string.menu_recording_duration)));
        }
    }

    /**
     * Copies the trimmed comment to the session and stores the typed username whenever none is
     * stored or it differs, so after this the stored name always equals the typed one. A blank
     * name is sent as the "unspecified" string.
     */
    private void saveRecording(EditText usernameField, EditText commentField) {
        String comment = commentField.getText().toString().trim();
        recordingSession.setComment(comment);
        String typedName = usernameField.getText().toString();
        String savedname = SettingsStore.getUser(activity);
        // Example: typed "  " with nothing stored saves "  "; the trim check below then sends the
        // unspecified text instead.
        if (savedname == null) {
            SettingsStore.setUser(activity, typedName);
        } else {
            if (!savedname.equals(typedName)) {
                SettingsStore.setUser(activity, typedName);
            }
        }
        // Reads the stored name back, so the value sent is exactly what was just saved.
        String username = SettingsStore.getUser(activity);
        if (username == null || username.trim().equals("")) {
            username = getString(R.string.unspecified);
            recordingSession.setUsername(username);
        } else {
            recordingSession.setUsername(username);
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Drops the session's last sample and re-reads the list: an empty list returns to
     * PREPARE_DRAWING, fewer than two points while drawing hides finish, and the floor changes to
     * the level of the new last point.
     */
    public void removeLastPoint() {
        recordingSession.removeLastSample();
        List<Coordinate> coordinates = recordingSession.getCoordinates();
        int size = coordinates.size();
        // prepareDrawing destroys the path overlay's drawing and resets the controls for a new
        // path.
        if (coordinates.isEmpty()) {
            prepareDrawing();
        }
        // A path needs at least two points before it can be finished, matching
        // showDrawingControls.
        if (size < 2 && mode == Mode.DRAWING_ON) {
            finishDrawingButton.setVisibility(View.INVISIBLE);
        }
        refreshPainter();
        // Example: with three points left, the floor becomes the level of the point at index 2.
        if (size > 0) {
            surfaceState.setFloor(surfaceState.building.getFloorByLevel(coordinates.get(size - 1).z));
        }
        reversing = false;
    }

    /**
     * Vibrates for 250 ms only in WALKING_ON as a touch cue, then repaints the surface.
     */
    private void refreshPainter() {
        if (mode == Mode.WALKING_ON) {
            vibrator.vibrate(250);
        }
        indoorsSurface.updatePainter();
    }

    /**
     * Adds a timed point, starting the recording first if none is running. The speed check runs
     * before lastPointTime moves, so it measures from the previous point, and pointIndex rises
     * afterwards. Example: on the second point pointIndex is still 0, so samples 0 and 1 are
     * compared.
     */
    public void addPoint(Coordinate point) {
        if (!isRecording()) {
            toggleRecording();
        }
        if (point != null) {
            recordingSession.addSample(point);
            final long newTime = System.currentTimeMillis();
            // Does nothing on the first point, because it needs two samples.
            checkWalkingSpeed();
            pointIndex++;
            // The routing helper gets the same timestamp that becomes lastPointTime.
            routingHelper.addGroundTruth(new PositionSample(point, newTime));
            lastPointTime = newTime;
            pathOverlay.clearAnchor();
            refreshPainter();
        }
    }

    /**
     * Warns with an alert when the last step was too fast. Coordinates are in millimetres, since
     * centerOnPoint divides them by millimetres per pixel, so millimetres per millisecond equals
     * metres per second and the limit works out to 2.5 m/s.
     */
    private void checkWalkingSpeed() {
        if (recordingSession.getCoordinates().size() < 2) {
            return;
        }
        // Callers set pointIndex so that pointIndex + 1 is the newest sample and pointIndex the
        // one before it.
        Coordinate nextPoint = recordingSession.getCoordinate(pointIndex + 1);
        Coordinate currentPoint = recordingSession.getCoordinate(pointIndex);
        long newTime = System.currentTimeMillis();
        long timeDiff = newTime - lastPointTime;
        double xDiff = (nextPoint.x - currentPoint.x);
        double yDiff = (nextPoint.y - currentPoint.y);
        // Only X and Y count, so a floor change adds no distance.
        double distance = Math.sqrt(Math.pow(xDiff, 2) + Math.pow(yDiff, 2));
        double speed = distance / timeDiff;
        // Example: (0,0) to (3000,4000) is 5000 mm; over 1000 ms that is 5.0, which is above 2.5,
        // so the alert is shown.
        if (speed > speedLimit) {
            host.showResourceMessage(R.string.walking_speed_too_high, Style.ALERT, Configuration.DEFAULT);
        }
    }

    /**
     * Adds an untimed point without starting a recording; it is used while drawing and when
     * replaying a reversed path.
     */
    public void recordPoint(Coordinate point) {
        if (point != null) {
            recordingSession.addUntimedSample(point);
            pathOverlay.clearAnchor();
            refreshPainter();
            reversing = false;
        }
    }

    /**
     * Clears the surface's routing path, repaints, and closes activity dialogs such as the upload
     * progress shown by showSaveDialog.
     */
    private void resetRouting() {
        indoorsSurface.surfaceState.setRoutingPath(null);
        indoorsSurface.updatePainter();
        activity.dismissDialogs();
    }

    /**
     * Refreshes coordinates from the session before the switch, so every helper in the chosen
     * branch reads the session's current list.
     */
    @Override
    public void onClick(final View view) {
        coordinates = recordingSession.getCoordinates();
        switch (view.getId()) {
            case R.id.drawing_mode_add_position_button:
                // Every press switches to DRAWING_ON, which resets stepIndex, then records the
                // crosshair position as an untimed point through the path anchor.
                enterDrawingMode();
                if (mode == Mode.DRAWING_ON) {
                    pathOverlay.setAnchor(activity.getCurrentCoordinate());
                    recordPoint(pathOverlay.getAnchor());
                    if (coordinates.size() >= 1) {
                        finishDrawingButton.setVisibility(View.VISIBLE);
                    } else {
                        finishDrawingButton.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.drawing_mode_remove_position_button:
                // Outside drawing and walking, as in ADVANCED, the highlighted step moves back
                // along with the removed point.
                if (mode != Mode.DRAWING_ON && mode != Mode.WALKING_ON) {
                    stepIndex--;
                    pathOverlay.setCurrentIndex(stepIndex);
                }
                removeLastPoint();
                break;
            case R.id.drawing_mode_finish_button:
                prepareWalking();
                break;
            case R.id.walking_mode_cancel_button:
                discardRecording();
                break;
            case R.id.walking_mode_confirm_button:
                // The button stays disabled for 500 ms, so a quick second tap cannot confirm two
                // points.
                view.setEnabled(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 500);
                confirmWalkingPoint();
                break;
            case R.id.walking_mode_finish_button:
            // Finishing stamps the current step, stops the recording, which leads into the data
            // and save dialogs, and returns to a fresh drawing state with both indices at -1.
            case R.id.advanced_mode_finish_button:
                recordingSession.replaceSample(stepIndex);
                advanceStep();
                toggleRecording();
                // prepareDrawing runs before the indices are set to -1, and it sets stepIndex
                // itself as well.
                prepareDrawing();
                stepIndex = -1;
                pointIndex = -1;
                break;
            case R.id.walking_mode_start_button:
                startWalking();
                break;
            case R.id.drawing_mode_advanced_remove_button:
                if (mode != Mode.DRAWING_ON && mode != Mode.WALKING_ON) {
                    stepIndex--;
                    pathOverlay.setCurrentIndex(stepIndex);
                }
                removeLastPoint();
                break;
            case R.id.advanced_mode_confirm_button:
                confirmDrawnPoint();
                drawingInfoLayout.setVisibility(View.GONE);
                durationLayout.setVisibility(View.VISIBLE);
                advancedRemoveButton.setVisibility(View.VISIBLE);
                if (coordinates.size() >= 1) {
                    advancedFinishButton.setVisibility(View.VISIBLE);
                } else {
                    advancedFinishButton.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * Starts the recording and stamps point 0 as reached; the view then moves to point 1, and
     * stepIndex becomes 1 before walking mode is entered.
     */
    private void startWalking() {
        toggleRecording();
        vibrator.vibrate(450);
        stepIndex = 0;
        pathOverlay.setCurrentIndex(stepIndex);
        if (coordinates.size() >= 2) {
            centerOnPoint(coordinates.get(1));
        }
        // Reads index stepIndex + 1, which is 1, so at least two drawn points are expected here.
        surfaceState.setFloor(surfaceState.building.getFloorByLevel(coordinates.get(stepIndex + 1).z));
        recordingSession.replaceSample(stepIndex);
        stepIndex++;
        enterWalkingMode();
    }

    /**
     * Moves to the first point's floor and centres on it, swaps the drawing buttons for start and
     * cancel, and sets stepIndex to -1 so no point is highlighted before walking.
     */
    private void prepareWalking() {
        mode = Mode.PREPARE_WALKING;
        surfaceState.setFloor(surfaceState.building.getFloorByLevel(coordinates.get(0).z));
        crosshair.setVisibility(View.GONE);
        addPositionButton.setVisibility(View.GONE);
        removePositionButton.setVisibility(View.GONE);
        finishDrawingButton.setVisibility(View.GONE);
        startWalkingButton.setVisibility(View.VISIBLE);
        cancelWalkingButton.setVisibility(View.VISIBLE);
        // Radio recording is on while the user waits to start, not only once walking has begun.
        activity.setRadioRecordingActive(true);
        pathOverlay.setFollowingUser(true);
        infoText.setText(R.string.walking_mode_description);
        if (coordinates.size() > 0) {
            centerOnPoint(coordinates.get(0));
        }
        stepIndex = -1;
        pathOverlay.setCurrentIndex(stepIndex);
        indoorsSurface.updatePainter();
    }

    /**
     * Advanced-mode confirm: turns step and radio recording off, adds the crosshair position as a
     * timed point, which starts the recording on the first confirm, highlights it, then moves the
     * view to the routing helper's suggested next point.
     */
    private void confirmDrawnPoint() {
        activity.setStepRecordingActive(false);
        activity.setRadioRecordingActive(false);
        Coordinate newPoint = activity.getCurrentCoordinate();
        pathOverlay.setAnchor(newPoint);
        addPoint(pathOverlay.getAnchor());
        vibrator.vibrate(250);
        stepIndex++;
        pathOverlay.setCurrentIndex(stepIndex);
        // The suggestion is based on the point just confirmed; null is only logged, and an
        // unreachable suggestion is shown as a toast.
        Suggestion suggestion = routingHelper.suggestNext(newPoint);
        if (suggestion == null) {
            Log.i(TAG, "No suggestion for next point");
        } else {
            // The suggested point is rounded to whole millimetres and keeps the confirmed point's
            // level.
            if (suggestion.getReachable()) {
                Coordinate2D cloudPoint = suggestion.getMap_point();
                // no scaling needed, the suggested point is given in millimeters
                centerOnPoint(new Coordinate((int) cloudPoint.getX().mm(), (int) cloudPoint.getY().mm(), newPoint.z));
            } else {
                // just show a toast
                Toast.makeText(activity, "Suggestion " + formatCoordinate(suggestion.getMap_point()) + " not reachable", Toast.LENGTH_SHORT).show();
            }
        }
        // Heatmaps are refreshed only while the coverage overlay is enabled.
        if (routingEnabled) {
            updateRouting();
        }
        updateInfoLayout();
    }

    /**
     * Recomputes heatmaps and, when the returned future completes, loads the current floor's grid
     * into routeOverlay. The direct executor runs the listener on the thread that completes the
     * future, or at once if it is already done; routeOverlay must be non-null, which setRouting
     * ensures before calling this.
     */
    public void updateRouting() {
        if (!routingEnabled) {
            return;
        }
        // The floor is read when the listener runs, not when the update was requested.
        routingHelper.updateHeatmaps().addListener(new Runnable() {
            @Override
            public void run() {
                double[][] heatmap = routingHelper.getHeatmap(surfaceState.currentFloor.getLevel());
                routeOverlay.setValues(heatmap, routingHelper.getHeatmapGranularity());
                indoorsSurface.updatePainter();
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Walking confirm: stamps the current step, centres on the next one, and runs the speed check
     * between samples pointIndex and pointIndex + 1 before lastPointTime moves. Example with 3
     * points: start stamps 0 and sets stepIndex to 1, then this stamps 1 and sets stepIndex to 2,
     * which shows finish, and finish stamps 2.
     */
    private void confirmWalkingPoint() {
        int size = coordinates.size();
        recordingSession.replaceSample(stepIndex);
        advanceStep();
        vibrator.vibrate(250);
        pointIndex++;
        checkWalkingSpeed();
        lastPointTime = System.currentTimeMillis();
        startDurationTimer();
        // size still holds the full count here, so the floor only changes while stepIndex is a
        // valid index.
        if (size > stepIndex) {
            surfaceState.setFloor(surfaceState.building.getFloorByLevel(coordinates.get(stepIndex).z));
        }
        // Pre-decrementing turns size into the last index; from there on finish replaces confirm.
        if (stepIndex >= --size) {
            confirmWalkingButton.setVisibility(View.GONE);
            finishWalkingButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Highlights the current step, centres on the next point if there is one, then moves stepIndex
     * forward by one.
     */
    private void advanceStep() {
        int pointCount = (coordinates != null) ? coordinates.size() : 0;
        pathOverlay.setCurrentIndex(stepIndex);
        // In effect only stepIndex + 1 < pointCount matters. Example with 3 points: stepIndex 1
        // centres on point 2, and stepIndex 2 centres on nothing.
        if (stepIndex < pointCount && stepIndex + 1 < pointCount) {
            Coordinate newPoint = coordinates.get(stepIndex + 1);
            centerOnPoint(newPoint);
        }
        stepIndex++;
    }

    /**
     * The text and buttons follow the mode set first, since updateButtons reads it.
     */
    private void enterWalkingMode() {
        mode = Mode.WALKING_ON;
        infoText.setText(getString(R.string.info_walking_mode));
        updateButtons();
    }

    /**
     * Resets the highlighted step, because drawing may add or replay points.
     */
    public void enterDrawingMode() {
        mode = Mode.DRAWING_ON;
        stepIndex = -1;
        pathOverlay.setCurrentIndex(stepIndex);
        infoText.setText(getString(R.string.info_drawing_mode));
        updateButtons();
    }

    /**
     * With this mode, updateButtons goes on through setupModeViews, which may switch to ADVANCED
     * depending on the settings.
     */
    public void prepareDrawing() {
        mode = Mode.PREPARE_DRAWING;
        stepIndex = -1;
        pathOverlay.destroy();
        updateButtons();
    }

    /**
     * Radio recording runs only in WALKING_ON and step recording only in DRAWING_ON, and the path
     * overlay follows the user only while walking.
     */
    private void updateButtons() {
        int pointCount = (coordinates != null) ? coordinates.size() : 0;
        updateForMode(pointCount);
        pathOverlay.setFollowingUser(mode == Mode.WALKING_ON);
        activity.setRadioRecordingActive(mode == Mode.WALKING_ON);
        activity.setStepRecordingActive(mode == Mode.DRAWING_ON);
    }

    /**
     * PREPARE_WALKING and ADVANCED change no buttons here; only the info layout is updated for
     * them.
     */
    private void updateForMode(int pointCount) {
        if (mode == Mode.DRAWING_ON) {
            showDrawingControls();
        } else if (mode == Mode.WALKING_ON) {
            showWalkingControls(pointCount);
        } else if (mode == Mode.PREPARE_DRAWING) {
            setupModeViews();
        }
        updateInfoLayout();
    }

    /**
     * Finish appears only with more than one point, and the crosshair is shown so that new points
     * can be aimed.
     */
    private void showDrawingControls() {
        addPositionButton.setVisibility(View.VISIBLE);
        removePositionButton.setVisibility(View.VISIBLE);
        if (coordinates.size() > 1) {
            finishDrawingButton.setVisibility(View.VISIBLE);
        } else {
            finishDrawingButton.setVisibility(View.INVISIBLE);
        }
        startWalkingButton.setVisibility(View.GONE);
        cancelWalkingButton.setVisibility(View.GONE);
        confirmWalkingButton.setVisibility(View.GONE);
        finishWalkingButton.setVisibility(View.GONE);
        advancedConfirmButton.setVisibility(View.GONE);
        advancedFinishButton.setVisibility(View.GONE);
        activity.findViewById(R.id.crosshair_pinpoint).setVisibility(View.VISIBLE);
    }

    /**
     * Shows confirm for a non-empty path and switches to finish once stepIndex reaches the last
     * index.
     */
    private void showWalkingControls(int pointCount) {
        addPositionButton.setVisibility(View.GONE);
        removePositionButton.setVisibility(View.GONE);
        finishDrawingButton.setVisibility(View.GONE);
        startWalkingButton.setVisibility(View.GONE);
        confirmWalkingButton.setText(R.string.recording_mode_confirm_gt);
        if (pointCount == 0) {
            finishWalkingButton.setVisibility(View.GONE);
        } else {
            confirmWalkingButton.setVisibility(View.VISIBLE);
        }
        // Example with 3 points: stepIndex 2 is at least 3 - 1, so finish replaces confirm.
        if (stepIndex >= coordinates.size() - 1) {
            indoorsSurface.updatePainter();
            mode = Mode.WALKING_ON;
            confirmWalkingButton.setVisibility(View.GONE);
            finishWalkingButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The duration labels are shown only in WALKING_ON; every other mode shows the drawing info.
     */
    private void updateInfoLayout() {
        if (mode == Mode.WALKING_ON) {
            drawingInfoLayout.setVisibility(View.GONE);
            durationLayout.setVisibility(View.VISIBLE);
        } else {
            drawingInfoLayout.setVisibility(View.VISIBLE);
            durationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns to drawing mode, cancels the session's recording, clears the route, and shows an
     * info message.
     */
    public void discardRecording() {
        enterDrawingMode();
        indoorsSurface.updatePainter();
        recording = false;
        recordingSession.cancelRecording();
        resetRouting();
        host.showResourceMessage(R.string.discard_recording_process, Style.INFO, Configuration.DEFAULT);
    }

    /**
     * Stops and then cancels the session, as onStop does, before resetting to a fresh drawing
     * state.
     */
    public void finishRecording() {
        indoorsSurface.updatePainter();
        recording = false;
        recordingSession.stopRecording();
        recordingSession.cancelRecording();
        prepareDrawing();
        resetRouting();
    }

    /**
     * Converts the point from millimetres to screen pixels at the current zoom, then shifts the
     * map offset so the point lands at the surface centre.
     */
    private void centerOnPoint(Coordinate point) {
        float mapOverviewX = (float) ((point.x / (surfaceState.currentTiles.getMmPerPixel() / surfaceState.mapZoomFactor)) + surfaceState.getMapX());
        float mapOverviewY = (float) (point.y / (surfaceState.currentTiles.getMmPerPixel() / surfaceState.mapZoomFactor)) + surfaceState.getMapY();
        // Example: 50 mm per pixel at zoom 2 gives 25 mm per pixel; x 5000 is 200 px, plus mapX
        // -100 gives screen x 100; a width of 1080 puts the centre at 540, so the new mapX is -100
        // + 440 = 340.
        float mapX = surfaceState.getMapX() + ((indoorsSurface.getWidth() / 2) - mapOverviewX);
        float mapY = surfaceState.getMapY() + ((indoorsSurface.getHeight() / 2) - mapOverviewY);
        indoorsSurface.scrollToPositionAnimated(mapX, mapY);
    }

    /**
     * Fetches the stored recording data and recomputes heatmaps off the main thread.
     */
    private void loadRoutingInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                routingHelper.fetchRecordingData();
                routingHelper.updateHeatmaps();
                return null;
            }

            // Runs on the main thread after the background work, pushing the fetched data into the
            // overlay once.
            protected void onPostExecute(Void result) {
                // update overlay once so we get recorded data if available
                updateRouting();

            };
        }.execute();
    }

    /**
     * Adds the coverage overlay once when enabled, starting a background load and an immediate
     * update. When it is enabled and already added, the same overlay is removed and added again
     * without reloading; when disabled it is removed and dropped.
     */
    public void setRouting(boolean showCoverageOverlay) {
        this.routingEnabled = showCoverageOverlay;

        if (routingEnabled && !routeOverlayAdded) {
            // add overlay
            routeOverlay = new ProbabilityGridOverlay();
            // load available recording data
            loadRoutingInBackground();
            // show current heatmaps
            updateRouting();
            // add overlays now and they will be updated later
            indoorsSurface.addOverlay(routeOverlay);
            routeOverlayAdded = true;
        } else if (routingEnabled && routeOverlayAdded) {
            indoorsSurface.removeOverlay(routeOverlay);
            indoorsSurface.addOverlay(routeOverlay);
        } else {
            // remove overlay
            indoorsSurface.removeOverlay(routeOverlay);
            // Clearing the reference lets the next enable build a fresh overlay and load the data
            // again.
            routeOverlay = null;
            routeOverlayAdded = false;
        }
    }

    /**
     * Controls stay enabled when the sensors are healthy or the override setting is on. Example:
     * unhealthy with override gives true, and unhealthy without override gives false.
     */
    public void setControlsEnabled(boolean enabled) {
        // This changes only the local parameter, which then drives every button below.
        if (!enabled && !overrideEnabled) {
            enabled = false;
        } else {
            enabled = true;
        }
        addPositionButton.setEnabled(enabled);
        finishDrawingButton.setEnabled(enabled);
        removePositionButton.setEnabled(enabled);
        startWalkingButton.setEnabled(enabled);
        finishWalkingButton.setEnabled(enabled);
        cancelWalkingButton.setEnabled(enabled);
        confirmWalkingButton.setEnabled(enabled);
        advancedConfirmButton.setEnabled(enabled);
        advancedFinishButton.setEnabled(enabled);
        // Disabled buttons are drawn at 30% opacity and enabled ones fully opaque.
        float alpha = enabled ? 1.0f : 0.3f;
        addPositionButton.setAlpha(alpha);
        finishDrawingButton.setAlpha(alpha);
        removePositionButton.setAlpha(alpha);
        startWalkingButton.setAlpha(alpha);
        finishWalkingButton.setAlpha(alpha);
        cancelWalkingButton.setAlpha(alpha);
        confirmWalkingButton.setAlpha(alpha);
        advancedConfirmButton.setAlpha(alpha);
        advancedFinishButton.setAlpha(alpha);
        // The health warning takes priority over the mode text; otherwise the text follows the
        // current mode.
        if (!enabled) {
            infoText.setText(R.string.health_checker_red_status_description);
        } else if (mode == Mode.ADVANCED) {
            infoText.setText(R.string.advanced_mode_description);
        } else if (mode == Mode.DRAWING_ON) {
            infoText.setText(R.string.info_drawing_mode);
        } else if (mode == Mode.WALKING_ON) {
            infoText.setText(R.string.info_walking_mode);
        } else if (mode == Mode.PREPARE_DRAWING) {
            infoText.setText(R.string.drawing_mode_description);
        } else if (mode == Mode.PREPARE_WALKING) {
            infoText.setText(R.string.walking_mode_description);
        }
    }
}
