/*
 * Hosts the building list fragment and turns a chosen building into a MeasurementActivity launch
 * that carries the stored credentials and the building's id and name. ToolkitService is bound here
 * only to keep a reference for session resets. While the settings fragment is on the back stack,
 * the up button acts as back; otherwise it asks whether to reset the session and return to
 * application selection. Opening settings clears the options menu, and a back-stack listener
 * restores the title, the up button and the overlay menu when the stack empties.
 */
package com.norlavik.android.mmt.presentation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.norlavik.android.mmt.MeasurementActivity;
import com.norlavik.android.mmt.R;
import com.norlavik.android.mmt.service.ServiceBinder;
import com.norlavik.android.mmt.service.ServiceCallback;
import com.norlavik.android.mmt.service.ToolkitService;
import com.norlavik.android.mmt.settings.SettingsStore;
import com.norlavik.library.model.Building;

public class BuildingSelectionActivity extends AppCompatActivity implements BuildingSelectionFragment.OnBuildingSelectedListener {
    private ToolkitService toolkit;
    private BuildingSelectionFragment fragment;
    private FragmentManager fragmentManager;
    private SettingsFragment settingsFragment;
    private CroutonHelper settingsListener;
    private Menu optionsMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buildings);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.buildings_title);
        // The fragment comes from the layout. setupAdapter returns at once here unless the
        // fragment's own service binding has already connected; otherwise the fragment builds its
        // list itself when it connects.
        fragment = (BuildingSelectionFragment)getSupportFragmentManager().findFragmentById(R.id.building_fragment_in_activity);
        fragment.setupAdapter();
        // The returned handle is not kept. toolkit stays null until this callback runs, which is
        // why logout checks it.
        ServiceBinder.bind(BuildingSelectionActivity.this, ToolkitService.class, new ServiceCallback<ToolkitService>() {
            @Override
            public void onResult(ToolkitService toolkit) {
                BuildingSelectionActivity.this.toolkit = toolkit;
            }
        });
        settingsListener = new CroutonHelper(this);
        View descView = findViewById(R.id.building_description);
        descView.setVisibility(View.VISIBLE);
        ((TextView) descView.findViewById(R.id.description_title)).setText(R.string.buildings_title);
        ((TextView) descView.findViewById(R.id.description_info_text)).setText(R.string.buildings_description);
        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        // A count of 0 means settings were popped, so the action bar state and the
                        // menu that changed when they opened are put back.
                        if (BuildingSelectionActivity.this.fragmentManager.getBackStackEntryCount() == 0) {
                            getSupportActionBar().setHomeButtonEnabled(true);
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            getSupportActionBar().setTitle(R.string.buildings_title);
                            getMenuInflater().inflate(R.menu.overlay_menu, optionsMenu);
                        }
                    }
                });
    }

    /** Creates the option menu in action bar. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.overlay_menu, menu);
        // Stored so the menu can be cleared and refilled around the settings fragment.
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }


    /**
     * Handles option item selected event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // home is the up arrow enabled in onCreate.
            case android.R.id.home:
                showResetCacheDialog();
                break;
            case R.id.item_settings:
                //Load settings fragment
                FragmentManager fm = getSupportFragmentManager();
                // Pops back to an existing settings entry if there is one, instead of adding a
                // second settings fragment.
                boolean popped = fm.popBackStackImmediate("settings_fragment", 0);
                if (!popped) {
                    FragmentTransaction ft = fm.beginTransaction();
                    settingsFragment = new SettingsFragment();
                    settingsFragment.setAttachCallback(settingsListener);
                    ft.replace(android.R.id.content, settingsFragment, "settings_fragment");
                    ft.addToBackStack("settings_fragment");
                    ft.commit();
                }
                optionsMenu.clear();
                break;
            case R.id.logout:
                SettingsStore.setPassword(this, null);
                SettingsStore.setApiKey(this, null);
                // Unlike logout on the application screen, this also resets the toolkit session,
                // once the service has connected.
                if (toolkit != null) {
                    toolkit.resetSession();
                }
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            default:
                // Unhandled items go to the superclass; handled ones leave the switch and return
                // true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBuildingSelected(Building building) {

        Intent intent = new Intent(this, MeasurementActivity.class);
        // Each extra is read from SettingsStore when the building is chosen, so it is whatever
        // value was last stored, or null if none was.
        intent.putExtra("EXTRA_API_KEY", SettingsStore.getApiKey(this));
        intent.putExtra("EXTRA_USER", SettingsStore.getEmail(this));
        intent.putExtra("EXTRA_PASSWORD", SettingsStore.getPassword(this));
        intent.putExtra("EXTRA_BUILDING_ID", building.getId());
        intent.putExtra("EXTRA_BUILDING_NAME", building.getName());
        // If a MeasurementActivity is already in the task, CLEAR_TOP removes the activities above
        // it; finish drops this screen in either case.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void showResetCacheDialog() {
        // While settings are on the back stack, up behaves as back and closes them instead of
        // showing the prompt.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.warning_reset_building_cache)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The session reset, the cleared key and the switch to
                            // ApplicationOverviewActivity belong together: with no key stored,
                            // that screen shows its list rather than jumping straight back here.
                            toolkit.resetSession();
                            SettingsStore.setApiKey(getApplicationContext(), null);
                            startActivity(new Intent(getApplicationContext(), ApplicationOverviewActivity.class));
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel_button_text, null)
                    .create().show();
        } else {
            onBackPressed();
        }
    }

}
