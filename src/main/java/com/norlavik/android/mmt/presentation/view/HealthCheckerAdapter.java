/*
 * Binds health-check results to list rows, each showing a status icon, a title chosen by check
 * type, the check's description and, for some statuses, an action button. The owning fragment
 * supplies the activity, the resources and the target for each action's result, and the
 * calibration dialog calls back into it to rerun the checks. setItems only swaps the list
 * reference.
 */
package com.norlavik.android.mmt.presentation.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlavik.android.mmt.R;
import com.norlavik.android.mmt.presentation.HealthCheckerFragment;
import com.norlavik.android.mmt.service.health.check.CheckStatus;
import com.norlavik.android.mmt.service.health.model.HealthCheckItem;
import com.norlavik.android.mmt.service.health.model.HealthLevel;
import com.google.common.collect.Lists;

import java.util.List;

public class HealthCheckerAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private HealthCheckerFragment fragment;
	/**
	 * Set while a location row is bound and read later inside that row's click listener, so it is
	 * adapter state rather than per-row state.
	 */
	private boolean needsPermission = false;
	private List<HealthCheckItem> items = Lists.newArrayList();

	public HealthCheckerAdapter(HealthCheckerFragment healthCheckerFragment) {
		fragment = healthCheckerFragment;
		inflater = LayoutInflater.from(fragment.getActivity());
	}

	public void setItems(List<HealthCheckItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is cast to LinearLayout, the same type the freshly inflated row is cast to.
		LinearLayout layout = (LinearLayout) convertView;

		// A null convertView means no recycled row is available; inflating with the parent but
		// without attaching gives the row the list's layout parameters.
		if (layout == null) {
			layout = (LinearLayout) inflater.inflate(R.layout.listview_item_healthchecker, parent, false);
		}

		final Resources resources = fragment.getResources();
		final HealthCheckItem healthItem = items.get(position);

		final TextView headerText = (TextView) layout.findViewById(R.id.header_text);
		final TextView descriptionText = (TextView) layout.findViewById(R.id.description_text);
		final Button button = (Button) layout.findViewById(R.id.button_health);
		// Hidden first because a recycled row may still show a button from an earlier item; each
		// case below makes it visible only for the statuses that offer an action.
		button.setVisibility(View.GONE);

		ImageView icon = (ImageView) layout.findViewById(R.id.img_health_status);
		applyStateIcon(icon, healthItem.level);

		descriptionText.setText(healthItem.description);

		switch (healthItem.type) {
		case ACCELEROMETER:
			headerText.setText(R.string.accelerometer);
			break;
		case BLUETOOTH:
			headerText.setText(R.string.bluetooth);
			if (healthItem.status == CheckStatus.DISABLED) {
				button.setVisibility(View.VISIBLE);
				button.setText(R.string.button_enable_bluetooth);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
						// The request is sent only while Bluetooth is still off, and its result
						// returns to the fragment under request code 1.
						if (!btAdapter.isEnabled()) {
							Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							fragment.startActivityForResult(btIntent, 1);
						}
					}
				});
			}
			break;
		case WIFI:
			headerText.setText(R.string.wifi);
			if (healthItem.status == CheckStatus.DISABLED) {
				button.setVisibility(View.VISIBLE);
				button.setText(R.string.button_enable_wifi);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The Wi-Fi manager is fetched from the application context and switched
						// on directly, without a system prompt.
						WifiManager wmgr = (WifiManager) fragment.getActivity().getApplicationContext()
								.getSystemService(Context.WIFI_SERVICE);
						if (!wmgr.isWifiEnabled()) {
							wmgr.setWifiEnabled(true);
						}
					}
				});
			}
			break;
		case GYROSCOPE:
			headerText.setText(R.string.gyroscope);
			break;
		case MAGNETIC_FIELD:
			headerText.setText(R.string.magnetic_field);
			if (healthItem.status == CheckStatus.CALIBRATION) {
				button.setText(R.string.button_calibrate_magnetic);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showCalibrationDialog();
					}
				});
			}
			break;
		case LOCATION:
			headerText.setText(R.string.location);
			// Any status other than NONE shows the button: PERMISSION asks for fine location
			// access under request code 300, and otherwise a confirmation dialog leads to the
			// system location settings.
			if (healthItem.status != CheckStatus.NONE) {
				needsPermission = false;
				if (healthItem.status == CheckStatus.PERMISSION) {
					needsPermission = true;
					button.setText(R.string.button_grant_permission);
				} else if (healthItem.status == CheckStatus.DISABLED) {
					button.setText(R.string.button_enable_location);
				}
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (needsPermission) {
							ActivityCompat.requestPermissions(
									fragment.getActivity(),
									new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
									300
							);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(),
									android.R.style.Theme_DeviceDefault_Dialog);
							// The dialog cannot be cancelled by touching outside it; yes opens
							// location settings with request code 2, and no just cancels.
							builder.setMessage(resources.getString(R.string.alert_location_prompt)).setCancelable(false)
									.setPositiveButton(R.string.yes_string, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Intent locIntent = new Intent(
													android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
											fragment.startActivityForResult(locIntent, 2);
										}
									}).setNegativeButton(R.string.no_string, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
							builder.create().show();
						}
					}
				});
			}
			break;
		}
		return layout;
	}

	private void applyStateIcon(ImageView icon, HealthLevel state) {
		// CRITICAL and MISSING share the same icon and tint, so a row looks the same for both.
		switch (state) {
		case GOOD:
			icon.setImageResource(R.drawable.ic_healthstate_good);
			icon.setColorFilter(Color.argb(255, 0, 174, 3));
			break;
		case MEDIUM:
			icon.setImageResource(R.drawable.ic_healthstate_medium);
			icon.setColorFilter(Color.argb(255, 236, 166, 0));
			break;
		case CRITICAL:
		case MISSING:
			icon.setImageResource(R.drawable.ic_healthstate_missing);
			icon.setColorFilter(Color.argb(255, 210, 64, 0));
			break;
		}
	}

	private void showCalibrationDialog() {
		// A full-screen translucent dialog with calibration instructions; its OK button closes it
		// and has the fragment run the health checks again, so the new magnetic status shows.
		final Dialog dialog = new Dialog(fragment.getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.full_screen_calibration_dialog);
		Button okButton = (Button) dialog.findViewById(R.id.calibration_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				fragment.loadHealth();
			}
		});
		dialog.show();
	}
}
