/*
 * Lets the user choose which application key the toolkit service works with, then hands over to
 * building selection. onCreate binds ToolkitService and, unless a key is already stored, fills a
 * swipe-to-refresh list from toolkit.getApplications() using a background task. A key can come
 * from a tap on a list row, a typed dialog entry or a camera scan result. Each path stores the key
 * in SettingsStore, passes it to toolkit.selectApplication and opens BuildingSelectionActivity.
 * Opening the settings fragment clears the options menu, and a back-stack listener refills it once
 * the stack is empty again.
 */
package com.norlavik.android.mmt.presentation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavik.android.mmt.R;
import com.norlavik.android.mmt.presentation.view.ServiceItemAdapter;
import com.norlavik.android.mmt.service.ServiceBinder;
import com.norlavik.android.mmt.service.ServiceCallback;
import com.norlavik.android.mmt.service.ToolkitService;
import com.norlavik.android.mmt.service.ToolkitService.ApplicationInfo;
import com.norlavik.android.mmt.settings.SettingsStore;

import java.util.List;

public class ApplicationOverviewActivity extends AppCompatActivity {

    public static final String LOG_TAG = "ApplicationOverviewActivity";

    /**
     * Set by the bind callback and null until the service connects, so every use here assumes the
     * connection has already been made.
     */
    private ToolkitService toolkit;
    private ServiceItemAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Handle returned by ServiceBinder.bind; loadApplications checks it before it queries the
     * service.
     */
    private ServiceBinder.CallbackConnection binding;
    private SettingsFragment settingsFragment;
    private CroutonHelper settingsListener;
    /**
     * Kept from onCreateOptionsMenu so the menu can be cleared when settings open and refilled
     * when they close.
     */
    private Menu optionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binding starts before the layout exists, so the callback may arrive before or after the
        // list is set up. The callback only loads when swipeRefresh is already set, and the
        // toolkit check further down covers the other order.
        binding = ServiceBinder.bind(this, ToolkitService.class, new ServiceCallback<ToolkitService>() {
            @Override
            public void onResult(ToolkitService toolkit) {
                ApplicationOverviewActivity.this.toolkit = toolkit;
                if (swipeRefresh != null) {
                    loadApplications();
                }
            }
        }, ServiceBinder.BindTrigger.CREATE_DESTROY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_overview);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(R.string.applications_title);
        // When a key is stored, the list is never built and swipeRefresh stays null, so the bind
        // callback does not start a load either.
        String apiKey = SettingsStore.getApiKey(this);
        if (apiKey != null) {
            // already selected an application; continue to buildings screen
            Log.d(LOG_TAG, "Application already selected. Continue to Building selection.");
            openBuildingSelection();
            return;
        }
        adapter = new ServiceItemAdapter(this);
        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(itemClickListener);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadApplications();
            }
        });
        // Covers the case where the service connected before swipeRefresh was set, because the
        // bind callback would have skipped the load then.
        if (toolkit != null) {
            loadApplications();
        }
        settingsListener = new CroutonHelper(this);
        View descView = findViewById(R.id.apikey_description);
        descView.setVisibility(View.VISIBLE);
        ((TextView) descView.findViewById(R.id.description_title)).setText(R.string.applications_title);
        ((TextView) descView.findViewById(R.id.description_info_text)).setText(R.string.applications_description);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        // An empty back stack means the settings fragment was popped. The menu
                        // that was cleared when settings opened is refilled with the same two
                        // inflations as onCreateOptionsMenu.
                        if (fragmentManager.getBackStackEntryCount() == 0) {
                            getSupportActionBar().setTitle(R.string.applications_title);
                            getMenuInflater().inflate(R.menu.application_selection_menu, optionsMenu);
                            getMenuInflater().inflate(R.menu.overlay_menu, optionsMenu);
                        }
                    }
                });
    }

    /**
     * Runs getApplications off the UI thread and shows the result in the list, with the refresh
     * spinner on for the whole call.
     */
    private void loadApplications() {
        AsyncTask<Void, Void, ?> task = new AsyncTask<Void, Void, List<ApplicationInfo>>() {
            @Override
            protected void onPreExecute() {
                swipeRefresh.setRefreshing(true);
            }

            @Override
            protected List<ApplicationInfo> doInBackground(Void... voids) {
                // Without a live connection this returns null, which only stops the spinner and
                // leaves the current items in place.
                if (!binding.isConnected()) {
                    return null;
                }
                return toolkit.getApplications();
            }

            @Override
            protected void onPostExecute(List<ApplicationInfo> result) {
                showApplications(result);
            }

            protected void showApplications(List<ApplicationInfo> list) {
                if (list == null) {
                    swipeRefresh.setRefreshing(false);
                    return;
                }
                // The items are replaced as a whole, and notifyDataSetChanged is what makes the
                // ListView redraw them.
                adapter.setItems(list);
                adapter.notifyDataSetChanged();
                swipeRefresh.setRefreshing(false);
            }
        };
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (view == null) {
                return;
            }
            // Rows are ApplicationInfo objects supplied by the adapter. The key is saved before
            // the service is told, and a later onCreate that finds it stored skips straight to
            // building selection.
            ApplicationInfo app = (ApplicationInfo) parent.getItemAtPosition(position);
            String apiKey = app.getApiKey();
            // save selected api key
            SettingsStore.setApiKey(ApplicationOverviewActivity.this, apiKey);
            toolkit.selectApplication(apiKey);
            openBuildingSelection();
        }
    };

    /**
     * finish removes this screen, so pressing back on building selection does not return to this
     * list.
     */
    private void openBuildingSelection() {
        Intent intent = new Intent(getApplicationContext(), BuildingSelectionActivity.class);
        startActivity(intent);
        finish();
    }

    /** Creates the option menu in action bar. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so it can be cleared and refilled later; both menu resources are
        // inflated into it.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.application_selection_menu, menu);
        getMenuInflater().inflate(R.menu.overlay_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true keeps the menu displayed on every preparation, whatever its current
        // content.
        return true;
    }

    /**
     * Handles option item selected event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.item_settings:
                //Load settings fragment
                FragmentManager fm = getSupportFragmentManager();
                // With a name and flag 0, popBackStackImmediate pops the entries above
                // "settings_fragment" and keeps that entry, returning true only if it is on the
                // stack. A second tap therefore does not stack a second settings fragment.
                boolean popped = fm.popBackStackImmediate("settings_fragment", 0);
                if (!popped) {
                    FragmentTransaction ft = fm.beginTransaction();
                    settingsFragment = new SettingsFragment();
                    settingsFragment.setAttachCallback(settingsListener);
                    // The fragment replaces the whole content view and goes on the back stack
                    // under the same name the pop above looks for.
                    ft.replace(android.R.id.content, settingsFragment, "settings_fragment");
                    ft.addToBackStack("settings_fragment");
                    ft.commit();
                }
                // The menu stays empty while settings are shown; the back-stack listener in
                // onCreate restores it.
                optionsMenu.clear();
                return true;
            case R.id.logout:
                // Clearing the stored key as well as the password means onCreate shows the list
                // again after the next login, instead of skipping ahead.
                SettingsStore.setPassword(this, null);
                SettingsStore.setApiKey(this, null);
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return true;
            case R.id.qr_scan_button:
                // The EditText is wrapped in a vertical layout, and that layout becomes the
                // dialog's custom view.
                final LinearLayout layout = new LinearLayout(this);
                final EditText input = new EditText(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.addView(input);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.enter_api)
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String apiKey = input.getText().toString();
                                // A key that fails the format check is ignored and the dialog
                                // simply closes, for example one that contains uppercase letters.
                                if (isValidApiKey(apiKey)) {
                                    SettingsStore.setApiKey(ApplicationOverviewActivity.this, apiKey);
                                    toolkit.selectApplication(apiKey);
                                    openBuildingSelection();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel_button_text, null);
                // Scanning is offered only on devices that report a camera.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    alertDialog.setNeutralButton(R.string.scan_qr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(getApplicationContext(), getString(R.string.scan_a_qr_code), Toast.LENGTH_SHORT).show();
                            openCameraPreview();
                        }
                    });
                }
                // With no return after the dialog, control continues into default and the method
                // returns the result of super.onOptionsItemSelected.
                alertDialog.create().show();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    public void openCameraPreview() {
        Intent intent = new Intent(this, CameraPreviewActivity.class);
        // Request code 1 is the value onActivityResult checks for when the scan result comes back.
        startActivityForResult(intent, 1);
    }

    // API keys have the form 8-4-4-4-12 of digits and lowercase letters
    private boolean isValidApiKey(String apiKey) {
        // Each [[0-9][a-z]] class is the union of digits and lowercase letters, and matches
        // requires the whole string to fit. So the 36-character key
        // 0a1b2c3d-0000-aaaa-1111-abcdef012345 passes, while surrounding spaces or uppercase
        // letters fail. apiKey must not be null.
        String apiRegEx = "[[0-9][a-z]]{8}[-]{1}[[0-9][a-z]]{4}[-]{1}[[0-9][a-z]]{4}[-]{1}[[0-9][a-z]]{4}[-]{1}[[0-9][a-z]]{12}";
        if (apiKey.matches(apiRegEx)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from openCameraPreview is handled. The scanned text goes
        // through the same check and the same three steps as a typed key.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String apiKey = data.getStringExtra(CameraPreviewActivity.barcodeExtra);
            if (isValidApiKey(apiKey)) {
                SettingsStore.setApiKey(this, apiKey);
                toolkit.selectApplication(apiKey);
                openBuildingSelection();
            }
        }
    }
}
