/*
 * Shows the buildings from ToolkitService in a swipe-to-refresh list and reports a tapped building
 * to its host. It binds the service itself in onStart and unbinds in onStop. The bound flag, set
 * in onServiceConnected, gates both setupAdapter and the background load. Each connection builds a
 * fresh adapter and starts loadBuildingsAsync, which fetches the list off the UI thread and then,
 * on the UI thread, adds the buildings the CacheManager reports as cached. The host activity must
 * implement OnBuildingSelectedListener, and onAttach enforces this.
 */
package com.norlavik.android.mmt.presentation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norlavik.android.mmt.R;
import com.norlavik.android.mmt.service.LocalBinder;
import com.norlavik.android.mmt.service.ToolkitService;
import com.norlavik.library.model.Building;
import com.norlavik.locator.CacheManager;
import com.norlavik.locator.CppVectorOfBuildingInfo;
import com.norlavik.service.converter.BuildingConverter;

import java.util.ArrayList;
import java.util.List;

public class BuildingSelectionFragment extends ListFragment {
    private SwipeRefreshLayout swipeRefresh;
    private OnBuildingSelectedListener listener;
    private BuildingListAdapter adapter;
    private ItemClickListener itemClickListener;
    private ToolkitService toolkit;
    /**
     * Read on the background thread in doInBackground as well as on the UI thread; it is cleared
     * in onStop and on disconnect.
     */
    private boolean bound = false;

    public BuildingSelectionFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_generic_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), ToolkitService.class);
        // The service is bound on every onStart and unbound in onStop, connected or not. bound
        // becomes true only in onServiceConnected.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // A new listener is made on each start, and setupAdapter sets it on the list again after
        // replacing the adapter.
        itemClickListener = new ItemClickListener();
        getListView().setOnItemClickListener(itemClickListener);
        swipeRefresh = (SwipeRefreshLayout)getView().findViewById(R.id.building_swiperefresh);
        // The refresh listener is attached only when the layout provides the refresh view.
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadBuildingsAsync();
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing bound right after unbinding keeps setupAdapter, and any background load that
        // starts later, from using toolkit once the fragment has stopped.
        getActivity().unbindService(serviceConnection);
        bound = false;
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to ToolkitService; get the service instance from the binder
            LocalBinder binder = (LocalBinder) service;
            // The binder is expected to be a LocalBinder wrapping the ToolkitService instance.
            toolkit = (ToolkitService) binder.getService();
            bound = true;
            // The list is built only at this point, because setupAdapter needs bound to be true.
            setupAdapter();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bound = false;
        }
    };

    /**
     * The host activity also calls this method, but before the connection it returns at once and
     * the call from onServiceConnected does the work. Every later call replaces the adapter and
     * reloads the buildings.
     */
    public void setupAdapter() {
        if (!bound) {
            return;
        }
        adapter = new BuildingListAdapter(getActivity());
        getListView().setTextFilterEnabled(true);
        getListView().setOnItemClickListener(itemClickListener);
        setListAdapter(adapter);
        loadBuildingsAsync();
    }

    private void loadBuildingsAsync() {
        AsyncTask<Void, Void, List<Building>> task = new AsyncTask<Void, Void, List<Building>>() {
            @Override
            protected void onPreExecute() {
                 ((SwipeRefreshLayout)getView().findViewById(R.id.building_swiperefresh)).setRefreshing(true);
            }

            @Override
            protected List<Building> doInBackground(Void... voids) {
                // Null tells showBuildings to leave the list unchanged.
                if(!bound) {
                    return null;
                }
                List<Building> buildings = toolkit.getBuildings();
                return buildings;
            }

            @Override
            protected void onPostExecute(List<Building> result) {
                showBuildings(result);
            }

            protected void showBuildings(List<Building> list) {
                // The task can finish after the fragment is detached, and without this check
                // getView would return null.
                if (!isAdded()) {
                    return;
                }
                if (list == null) {
                    ((SwipeRefreshLayout)getView().findViewById(R.id.building_swiperefresh)).setRefreshing(false);
                    return;
                }
                // Both lists are handed to the adapter before a single notifyDataSetChanged
                // redraw.
                adapter.setCachedBuildings(list);
                // listCachedBuildings queries the CacheManager here, on the UI thread.
                List<Building> onlineBuildings = listCachedBuildings();
                adapter.setOnlineBuildings(onlineBuildings);
                adapter.notifyDataSetChanged();
                SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)getView().findViewById(R.id.building_swiperefresh);
                swipeRefresh.setRefreshing(false);
            }
        };
        task.execute();
    }

    /**
     * Walks every entry from CacheManager.listBuildings, keeps only those whose id
     * isBuildingCached confirms, and converts each one with BuildingConverter. An empty listing
     * yields an empty list. It uses toolkit, so it may only run after the service has connected.
     */
    private List<Building> listCachedBuildings() {
        CacheManager cm = toolkit.getCacheManager();
        CppVectorOfBuildingInfo buildingsInfo = cm.listBuildings();
        ArrayList<Building> buildings = new ArrayList<Building>();
        for (int i = 0; i < buildingsInfo.size(); i++) {
            CacheManager.BuildingInfo bi = buildingsInfo.get(i);
            if (cm.isBuildingCached(bi.getBuilding_id())) {
                Building b = BuildingConverter.convert(bi);
                buildings.add(b);
            }
        }
        return buildings;
    }

    /**
     * This interface must be implemented by activities that contain this fragment.
     */
    public interface OnBuildingSelectedListener {
        /**
         * Called when a building is selected
         */
        void onBuildingSelected(Building building);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rethrowing with the activity's name makes a missing interface fail at attach time rather
        // than on the first tap.
        try {
            listener = (OnBuildingSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBuildingSelectedListener");
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows are BuildingEntry wrappers looked up by position in this fragment's adapter;
            // only the wrapped Building is passed to the host.
            BuildingListAdapter.BuildingEntry item = (BuildingListAdapter.BuildingEntry)adapter.getItem(position);
            Building building = item.building;
            listener.onBuildingSelected(building);
        }
    }

}
