/*
 * Settings screen whose checkboxes write straight to SettingsStore when tapped, and whose buttons
 * change the grid overlay size, restart the app or reset to defaults. onCreateView builds the
 * visible sections. Tapping the version text five times builds and reveals hidden sections for the
 * API key, credential resets and server instance. Every click goes to one onClick that dispatches
 * on view id. restartApp kills the app's ":remote" process if it is running, then its own process.
 */
package com.norlavik.android.mmt.presentation;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavik.android.mmt.MeasurementActivity;
import com.norlavik.android.mmt.R;
import com.norlavik.android.mmt.presentation.legal.LicenseListFragment;
import com.norlavik.android.mmt.presentation.view.DistanceGridOverlay;
import com.norlavik.android.mmt.settings.SettingsStore;
import com.norlavik.locator.LocatorParams;
import com.norlavik.reset.AppResetter;
import com.norlavik.surface.library.IndoorsSurface;
import com.google.common.util.concurrent.FutureCallback;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsFragment extends Fragment implements View.OnClickListener, FutureCallback<Object> {

    /**
     * The anonymous subclass's enclosing class is SettingsFragment, so the logger is named after
     * this class.
     */
    private final static Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

	private View rootView;
	/**
	 * Optional helper whose banners are all cancelled when this fragment attaches; it must be set
	 * before attach to take effect.
	 */
	private CroutonHelper attachCallback;
	/**
	 * Counts taps on the version text; the hidden sections are built on the fifth tap only, and
	 * later taps do nothing more.
	 */
	private int versionClickCount;
	/**
	 * Per-instance flags, so each credential is cleared at most once while this fragment lives; a
	 * repeated tap only shows the already-reset toast.
	 */
	private boolean apiKeyReset = false;
	private boolean emailReset = false;
	private boolean passwordReset = false;

	private CheckBox advancedRecordingCheckBox, coverageOverlayCheckBox, allowMultifloorCheckBox;
	private CheckBox reversePathsCheckBox;
	private CheckBox ibeaconCheckBox, wifiCheckBox;
	private CheckBox ignoreHealthCheckBox;

	/**
	 * Read once in onCreateView; without Bluetooth LE the iBeacon checkbox is disabled.
	 */
	private boolean hasBluetoothLe = false;

	/**
	 * Grid overlay sizes in millimetres, where 0 means off; the indexes match the items of the
	 * grid size dialog.
	 */
	private final long[] gridSizes = {
		0, 1000, 2000, 5000, 10000
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.settings_fragment, container, false);
		
		// Must be set before setupDebugSettings, which reads it.
		hasBluetoothLe = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

		setupGeneralSettings();
		setupInfoSection();
		setupDebugSettings();
		setupResetButton();
		setupHealthCheckbox();

		return rootView;
	}

	private void setupGeneralSettings() {
		// Each section header is a shared layout, so its headerText child is looked up inside that
		// section's own container.
		TextView sectionTitle = (TextView) rootView.findViewById(R.id.settings_header).findViewById(R.id.headerText);
		sectionTitle.setText(getString(R.string.settings_header_text));

		coverageOverlayCheckBox = ((CheckBox) rootView.findViewById(R.id.show_coverage_overlay_checkbox));
		coverageOverlayCheckBox.setOnClickListener(this);
		// Initial states come from stored settings; setChecked does not fire the click listener,
		// so nothing is written back here.
		coverageOverlayCheckBox.setChecked(SettingsStore.isShowCoverageOverlay(getActivity()));

		advancedRecordingCheckBox = ((CheckBox) rootView.findViewById(R.id.advanced_recording_mode_checkbox));
		advancedRecordingCheckBox.setOnClickListener(this);
		advancedRecordingCheckBox.setChecked(SettingsStore.isAdvancedRecordingMode(getActivity()));

		allowMultifloorCheckBox = ((CheckBox) rootView.findViewById(R.id.allow_multifloor));
		allowMultifloorCheckBox.setOnClickListener(this);
		allowMultifloorCheckBox.setChecked(SettingsStore.isAllowMultipleFloorRecording(getActivity()));

		reversePathsCheckBox = ((CheckBox) rootView.findViewById(R.id.reverse_paths_checkbox));
		reversePathsCheckBox.setOnClickListener(this);
		reversePathsCheckBox.setChecked(SettingsStore.isReversePaths(getActivity()));

		rootView.findViewById(R.id.change_grid_size).setOnClickListener(this);
		rootView.findViewById(R.id.restart_app).setOnClickListener(this);
	}

	private void setupInfoSection() {
		TextView sectionTitle = (TextView) rootView.findViewById(R.id.info_header).findViewById(R.id.headerText);
		sectionTitle.setText(getString(R.string.info));

		// Set click listener on version string, so developer can open
		// developer preferences by clicking version number 5 times.
		TextView versionTextView = (TextView) rootView.findViewById(R.id.version_text);
		versionTextView.setText(getString(R.string.settings_version) + "");
		versionTextView.setOnClickListener(this);

		// Set Legal Notes and register OnClickListener
		TextView legalView = (TextView) rootView.findViewById(R.id.eula);
		SpannableString content = new SpannableString(getString(R.string.legalnotes));
		// Underlines the whole text so the legal notes label looks like a link.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		legalView.setText(content);
		legalView.setOnClickListener(this);
	}

	private void setupDebugSettings() {
		TextView sectionTitle = (TextView) rootView.findViewById(R.id.debug_settings_header).findViewById(R.id.headerText);
		sectionTitle.setText(getString(R.string.debug_settings_header));

		ibeaconCheckBox = (CheckBox) rootView.findViewById(R.id.measurement_data_ibeacon);
		ibeaconCheckBox.setOnClickListener(this);
		ibeaconCheckBox.setChecked(SettingsStore.isMeasureIbeacon(getActivity()));

		if (!hasBluetoothLe) {
			ibeaconCheckBox.setEnabled(false);
		}

		wifiCheckBox = (CheckBox) rootView.findViewById(R.id.measurement_data_wifi);
		wifiCheckBox.setOnClickListener(this);
		wifiCheckBox.setChecked(SettingsStore.isMeasureWifi(getActivity()));
	}

	private void setupServerSettings() {
		TextView sectionTitle = (TextView) rootView.findViewById(R.id.server_settings_header).findViewById(R.id.headerText);
		sectionTitle.setText(getString(R.string.settings_header_server));

		// Each radio button is checked when the current server instance equals its key, and a
		// click on it saves that same key.
		RadioButton prodButton = (RadioButton) rootView.findViewById(R.id.checkbox_production);
		prodButton.setOnClickListener(this);
		prodButton.setChecked(LocatorParams.getKServerInstance().equals("api"));

		RadioButton testingButton = (RadioButton) rootView.findViewById(R.id.checkbox_testing);
		testingButton.setOnClickListener(this);
		testingButton.setChecked(LocatorParams.getKServerInstance().equals("testing"));

		RadioButton dev1Button = (RadioButton) rootView.findViewById(R.id.checkbox_dev1);
		dev1Button.setOnClickListener(this);
		dev1Button.setChecked(LocatorParams.getKServerInstance().equals("dev1"));

		RadioButton dev2Button = (RadioButton) rootView.findViewById(R.id.checkbox_dev2);
		dev2Button.setOnClickListener(this);
		dev2Button.setChecked(LocatorParams.getKServerInstance().equals("dev2"));

		RadioButton usButton = (RadioButton) rootView.findViewById(R.id.checkbox_us);
		usButton.setOnClickListener(this);
		usButton.setChecked(LocatorParams.getKServerInstance().equals("api-us"));
	}

	private void setupResetButton() {
		// Reset to defaults is wired only outside LoginActivity; there the button gets no
		// listener.
		boolean validForState = getActivity() instanceof LoginActivity == false;
		if (!validForState) {
			return;
		}

		View resetToDefaultsButton = rootView.findViewById(R.id.reset_to_defaults);
		resetToDefaultsButton.setOnClickListener(this);
	}

	private void setupCredentialSection() {
		RelativeLayout credSettingsView = (RelativeLayout) rootView.findViewById(R.id.credential_settings_header);
		TextView sectionTitle = (TextView) credSettingsView.findViewById(R.id.headerText);
		sectionTitle.setText(getString(R.string.settings_header_api_key));

		rootView.findViewById(R.id.api_key_reset).setOnClickListener(this);
		rootView.findViewById(R.id.email_reset).setOnClickListener(this);
		rootView.findViewById(R.id.password_reset).setOnClickListener(this);
	}

	private void setupApiKeySection() {
		View apiKeyView = rootView.findViewById(R.id.api_key_text);

		TextView sectionTitle = (TextView) apiKeyView.findViewById(R.id.headerText);
		sectionTitle.setText(getString(R.string.settings_api_key));

		TextView apiKeyText = (TextView) apiKeyView.findViewById(R.id.description);
		// Shows the stored API key as plain text.
		apiKeyText.setText(SettingsStore.getApiKey(getActivity()));
	}

	private void setupHealthCheckbox() {
		ignoreHealthCheckBox = (CheckBox) rootView.findViewById(R.id.ignore_health_checkbox);
		ignoreHealthCheckBox.setOnClickListener(this);
		ignoreHealthCheckBox.setChecked(SettingsStore.isIgnoreHealthStatus(getActivity()));
	}

	public void setAttachCallback(CroutonHelper attachCallback) {
		this.attachCallback = attachCallback;
	}

	@Override
	public void onResume() {
		super.onResume();

		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.settings);
		((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Clears any banners still showing when this fragment attaches.
		if (attachCallback != null) {
			attachCallback.cancelAll();
		}
	}

	@Override
	public void onClick(View v) {
	  // Each branch handles one view id and returns; checkbox branches save the box's state after
	  // the click has toggled it.
	  if (v.getId() == R.id.ignore_health_checkbox) {
	    SettingsStore.setIgnoreHealthStatus(getActivity(), ignoreHealthCheckBox.isChecked());
	    return;
	  }

	  if (v.getId() == R.id.show_coverage_overlay_checkbox) {
	    SettingsStore.setShowCoverageOverlay(getActivity(), coverageOverlayCheckBox.isChecked());
	    return;
	  }

	  if (v.getId() == R.id.advanced_recording_mode_checkbox) {
	    SettingsStore.setAdvancedRecordingMode(getActivity(), advancedRecordingCheckBox.isChecked());
	    return;
	  }
	  if (v.getId() == R.id.allow_multifloor) {
	    SettingsStore.setAllowMultipleFloorRecording(getActivity(), allowMultifloorCheckBox.isChecked());
	    return;
	  }
	  if (v.getId() == R.id.reverse_paths_checkbox) {
	    SettingsStore.setReversePaths(getActivity(), reversePathsCheckBox.isChecked());
	    return;
	  }

	  // Changing a measured radio type also shows a confirmation toast.
	  if (v.getId() == R.id.measurement_data_wifi) {
	    SettingsStore.setMeasureWifi(getActivity(), wifiCheckBox.isChecked());
	    showToast(getString(R.string.settings_feedback_radio_type_changed));
	    return;
	  }
	  if (v.getId() == R.id.measurement_data_ibeacon) {
	    SettingsStore.setMeasureIbeacon(getActivity(), ibeaconCheckBox.isChecked());
	    showToast(getString(R.string.settings_feedback_radio_type_changed));
	    return;
	  }

	  if (v.getId() == R.id.checkbox_production) {
	    setServerInstance("api");
	    return;
	  }
	  if (v.getId() == R.id.checkbox_testing) {
	    setServerInstance("testing");
	    return;
	  }
	  if (v.getId() == R.id.checkbox_dev1) {
	    setServerInstance("dev1");
	    return;
	  }
	  if (v.getId() == R.id.checkbox_dev2) {
	    setServerInstance("dev2");
	    return;
	  }
	  if (v.getId() == R.id.checkbox_us) {
	        setServerInstance("api-us");
	        return;
	  }
	  if (v.getId() == R.id.change_grid_size) {
	    showGridSizeDialog();
	    return;
	  }
	  if (v.getId() == R.id.restart_app) {
	    restartApp();
	    return;
	  }

	  if (v.getId() == R.id.api_key_reset) {
	    resetApiKey();
	    return;
	  }
	  if (v.getId() == R.id.email_reset) {
	    resetEmail();
	    return;
	  }
	  if (v.getId() == R.id.password_reset) {
	    resetPassword();
	    return;
	  }

	  if (v.getId() == R.id.reset_to_defaults) {
	    confirmResetToDefaults();
	    return;
	  }

      if (v.getId() == R.id.eula) {
		  ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.licenses));

		  FragmentTransaction ftrans = getActivity().getSupportFragmentManager().beginTransaction();
		  // Looks for a licenses fragment by the licenses string; only when none is found is a new
		  // one put in place, with a back stack entry named by the same string. The transaction is
		  // committed in either case.
		  LicenseListFragment legalnotesfragment = (LicenseListFragment) getActivity().getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.licenses));
		  if (null == legalnotesfragment) {
			  legalnotesfragment = new LicenseListFragment();
			  ftrans.replace(android.R.id.content, legalnotesfragment);
			  ftrans.addToBackStack(getResources().getString(R.string.licenses));
		  }
		  ftrans.commit();
	  }

		if (v.getId() == R.id.version_text) {
			versionClickCount++;
			// Checks for exactly 5, so the hidden sections are set up once.
			if (versionClickCount == 5) {
				showHiddenSettings();
			}
		}
	}

	private void showHiddenSettings() {
		setupApiKeySection();
		setupCredentialSection();
		setupServerSettings();
		((RelativeLayout) rootView.findViewById(R.id.hidden_settings)).setVisibility(View.VISIBLE);
	}

	/**
	 * Finds the first running process whose name contains the package name plus ":remote" and
	 * kills it; pid stays -1 when none matches.
	 */
	private void restartApp() {
		ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		String appId = getActivity().getPackageName();

		int pid = -1;
		final String processToRestart = appId + ":remote";
		for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
			if (runningAppProcessInfo.processName.contains(processToRestart)) {
				pid = runningAppProcessInfo.pid;
				break;
			}
		}

		if (pid != -1) {
			Process.killProcess(pid);
		}


		// Killing the current process ends execution here.
		Process.killProcess(Process.myPid());
	}

	private void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

	private void resetApiKey() {
	  if (apiKeyReset) {
	    showToast(getString(R.string.settings_feedback_already_reset_restart));
	  } else {
	    apiKeyReset = true;
	    // Stores null as the key; the flag above keeps this from running twice.
	    SettingsStore.setApiKey(getActivity(), null);
	    showToast(getString(R.string.settings_feedback_api_key_reset_restart));
	  }
	}

	private void resetPassword() {
	  if (passwordReset) {
	    showToast(getString(R.string.settings_feedback_already_reset_restart));
	  } else {
	    passwordReset = true;
	    SettingsStore.setPassword(getActivity(), null);
	    showToast(getString(R.string.settings_feedback_password_reset_restart));
	  }
	}

	private void resetEmail() {
	  if (emailReset) {
	    showToast(getString(R.string.settings_feedback_already_reset_restart));
	  } else {
	    emailReset = true;
	    SettingsStore.setEmail(getActivity(), null);
	    showToast(getString(R.string.settings_feedback_email_reset_restart));
	  }
	}

  /**
   * Saves the instance key and shows the restart toast.
   */
  private void setServerInstance(String serverInstance) {
    SettingsStore.setServerInstance(getActivity(), serverInstance);
    showToast(getString(R.string.settings_restart_app));
  }

  private void confirmResetToDefaults() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // The dialog cannot be cancelled, so the user must choose; only OK runs
    // performResetToDefaults.
    builder
      .setTitle(R.string.warning_reset_to_default_dialog_title)
      .setMessage(R.string.warning_reset_to_default_dialog_message)
      .setCancelable(false)
      .setPositiveButton(R.string.warning_reset_to_default_dialog_OK, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          performResetToDefaults();
        }
      });
    builder.setNegativeButton(R.string.warning_reset_to_default_dialog_Cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });

    AlertDialog alert11 = builder.create();
    alert11.show();
  }

  /**
   * Runs in order: AppResetter.reset, then the stored settings are cleared, then restartApp ends
   * the process.
   */
  private void performResetToDefaults() {
    AppResetter.reset();
    SettingsStore.clear(getActivity());
    restartApp();
  }

  private void showGridSizeDialog() {
    final Activity activity = getActivity();

    final CharSequence[] items = buildGridSizeLabels();

    // The stored size picks the item checked first; values not in gridSizes fall back to index 0,
    // the "Off" item.
    long gridSize = SettingsStore.getGridOverlayRecording(getContext());
    int defaultIndex = indexOfGridSize((int) gridSize);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle("Grid Options");
    builder.setCancelable(true);
    builder.setSingleChoiceItems(items, defaultIndex, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int item) {
        // Inside MeasurementActivity the size is applied to the live overlay; in any other host it
        // is only saved to settings.
        if (activity instanceof MeasurementActivity) {
          applyGridSize(gridSizes[item]);
        } else {
          SettingsStore.setGridOverlayRecording(getContext(), gridSizes[item]);
      }
        dialog.dismiss();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  private void applyGridSize(long gridSizeMillimeters) {
    IndoorsSurface surface = null;
    FragmentActivity activity = getActivity();
    if (activity instanceof MeasurementActivity) {
      surface = ((MeasurementActivity)activity).getIndoorsSurface();
    }
    // surface stays null when the host is not MeasurementActivity; the overlay is hidden for size
    // 0 and shown for any larger size.
    DistanceGridOverlay gridOverlay = DistanceGridOverlay.getInstance(getActivity(), surface);
    gridOverlay.setDistance(gridSizeMillimeters);
    gridOverlay.setVisible(gridSizeMillimeters > 0);

  }

  private CharSequence[] buildGridSizeLabels() {
    int size = gridSizes.length;
    CharSequence[] labels = new CharSequence[size];

    for (int i = 0; i < size; i++) {
      // Example labels: 0 gives "Off", 5000 gives "5 m" and 10000 gives "10 m", formatted in
      // metres with no decimals in the default locale.
      if (gridSizes[i] < 1) {
        labels[i] = "Off";
      } else {
        float value = gridSizes[i] / 1000.0f;
        String str = String.format(Locale.getDefault(), "%.0f m", value);
        labels[i] = str;
      }
    }

    return labels;
  }

  /**
   * Linear search that returns 0 when the size is absent, so 3000 maps to the "Off" item.
   */
  private int indexOfGridSize(int gridSizeMillimeters){
    for (int i = 0; i<gridSizes.length; i++) {
      if (gridSizes[i] == gridSizeMillimeters) {
        return i;
      }
    }

    return 0;
  }

  /**
   * When the future succeeds, stored settings are cleared and the app restarts; on failure there
   * is only a toast and a log entry.
   */
  @Override
  public void onSuccess(Object result) {
    SettingsStore.clear(getActivity());
    restartApp();
  }

  @Override
  public void onFailure(Throwable t) {
    showToast("Failed to reset to defaults");

    logger.error("Failed to reset to defaults", t);
  }

}
