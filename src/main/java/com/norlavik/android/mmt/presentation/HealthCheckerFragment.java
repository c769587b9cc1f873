/*
 * Lists health checks from HealthService in a swipe-to-refresh list. It reloads them when the user
 * pulls to refresh, when a child activity returns, or when Bluetooth, Wi-Fi or location provider
 * state changes while the fragment is started. Every reload creates a new HealthLoadTask that
 * builds a fresh HealthService on a pool thread and fetches the items. Back on the main thread,
 * the task puts the items into the adapter and clears the refresh indicator. The fragment keeps
 * the latest task and service so onStop can cancel both. onCreateView must run before any load,
 * because the task uses the adapter and refresh layout it creates.
 */
package com.norlavik.android.mmt.presentation;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavik.android.mmt.R;
import com.norlavik.android.mmt.presentation.view.HealthCheckerAdapter;
import com.norlavik.android.mmt.service.health.HealthService;
import com.norlavik.android.mmt.service.health.model.HealthCheckItem;

import java.util.List;

public class HealthCheckerFragment extends Fragment {
    private static final String TAG = HealthCheckerFragment.class.getSimpleName();
    /**
     * Every registered broadcast is handled the same way, by reloading the whole list; the
     * receiver is registered in onStart and removed in onStop.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadHealth();
        }
    };
    /**
     * Written by the background thread of whichever task last began fetching, and read on the main
     * thread to cancel that fetch.
     */
    private HealthService healthService;
    /**
     * Only the most recent task is kept; starting a new load drops the reference to an earlier
     * one, which onStop then no longer cancels.
     */
    private AsyncTask<Void, Void, List<HealthCheckItem>> loadTask;
    private HealthCheckerAdapter adapter;
    private SwipeRefreshLayout refreshLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_health_checker, container, false);
        view.setBackgroundColor(Color.WHITE);
        adapter = new HealthCheckerAdapter(this);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh_health);
        ListView listview = (ListView) view.findViewById(R.id.list_health);
        listview.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHealth();
            }
        });
        // The first load starts as soon as the views exist, so the list fills without a pull
        // gesture.
        loadHealth();

        View description = view.findViewById(R.id.healthchecker_description);
        description.setVisibility(View.VISIBLE);
        ((TextView) description.findViewById(R.id.description_title)).setText(R.string.health_checker);
        ((TextView) description.findViewById(R.id.description_info_text)).setText(R.string.health_checker_description);
        return view;
    }

    public void loadHealth() {
        loadTask = new HealthLoadTask();
        // The thread pool executor lets a new load run while an earlier one is still fetching,
        // instead of queuing behind it on the serial default executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 reloads only when the child activity reports RESULT_OK; request code 2
        // reloads whatever the result; any other code is ignored.
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    loadHealth();
                }
                break;
            }

            case 2: {
                loadHealth();
                break;
            }

            default:
                break;
        }

    }

    @Override
    public void onStart() {
        // A change to Bluetooth state, location providers or Wi-Fi state triggers a reload through
        // statusReceiver while the fragment is started.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(statusReceiver, intentFilter);

        super.onStart();
    }

    @Override
    public void onResume() {
        // The host must be an AppCompatActivity with a support action bar, since the calls that
        // follow cast to it and use that bar.
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.health_checker);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(statusReceiver);
        super.onStop();
        // Passing true also interrupts the pool thread if the fetch is blocking; only the task
        // held in loadTask is cancelled.
        loadTask.cancel(true);
        // healthService is set only once the task has started fetching.
        if (healthService != null) {
            healthService.cancel();
        }
    }

    /**
     * Runs one health fetch, with each AsyncTask callback delegating to a named protected helper.
     */
    private class HealthLoadTask extends AsyncTask<Void, Void, List<HealthCheckItem>> {
        @Override
        protected void onPreExecute() {
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected List<HealthCheckItem> doInBackground(Void... params) {
            return fetchHealth(params);
        }

        @Override
        protected void onPostExecute(List<HealthCheckItem> healthCheckItems) {
            showResults(healthCheckItems);
        }

        /**
         * AsyncTask calls this instead of onPostExecute once the task is cancelled, so items from
         * a cancelled fetch never reach the adapter.
         */
        protected void onCancelled(List<HealthCheckItem> healthCheckItems) {
            handleCancelled(healthCheckItems);
        }

        protected List<HealthCheckItem> fetchHealth(Void... parameters) {
            // Runs on the background thread and replaces the fragment's healthService, so onStop
            // cancels the service of the newest fetch.
            healthService = new HealthService(getActivity());
            return healthService.getHealthCheckItems();
        }

        protected void showResults(List<HealthCheckItem> healthCheckItems) {
            // A null list leaves both the adapter and the refresh indicator as they are.
            if (healthCheckItems == null) {
                return;
            }

            adapter.setItems(healthCheckItems);
            // notifyDataSetChanged makes the ListView redraw with the new items.
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
        }

        protected void onCancelled() {
            super.onCancelled();
            Log.i(TAG, "Cancel Async Task");
            if (healthService != null) {
                healthService.cancel();
            }
        }

        protected void handleCancelled(List<HealthCheckItem> result) {
            super.onCancelled(result);
            Log.i(TAG, "Cancel Async Task");
            if (healthService != null) {
                healthService.cancel();
            }
        }

    }

}
