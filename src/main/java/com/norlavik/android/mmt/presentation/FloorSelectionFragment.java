/*
 * Lists the floors of a building in a single-choice list and keeps the checked row on the floor
 * that the SurfaceState reports as current. setBuilding and onCreateView may run in either order,
 * and whichever runs once both the floors and the ListView exist fills the list. A tap is passed
 * to the host activity, and then the mark is recomputed from the surface, so the check only moves
 * if the host actually switched floors.
 */
package com.norlavik.android.mmt.presentation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norlavik.library.model.Building;
import com.norlavik.library.model.Floor;
import com.norlavik.surface.library.SurfaceState;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the building's floors by name and marks the one the surface shows. A tap hands the floor
 * to the host activity, which must implement OnFloorSelectedListener and decides whether to switch.
 */
public class FloorSelectionFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Created in onCreateView; while it is null, setBuilding only stores its data.
     */
    private ListView listView;
    /**
     * Starts empty, so a view created before setBuilding shows an empty list; row positions match
     * indices in this list.
     */
    private List<Floor> floors = new ArrayList<Floor>();
    /**
     * Stays null until setBuilding; while it is null, no row is checked.
     */
    private SurfaceState surfaceState;

    public FloorSelectionFragment() {

    }

    /**
     * This interface must be implemented by activities that contain this fragment.
     */
    public interface OnFloorSelectedListener {
        void onFloorSelected(Floor floor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code rather than inflated, and it is the whole view of the
        // fragment.
        listView = new ListView(getActivity());
        // Single choice makes setItemChecked move the one activated row, which
        // simple_list_item_activated_1 shows highlighted.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
        showFloors();
        return listView;
    }

    /**
     * May be called before the view exists; the list is filled once it does.
     */
    public void setBuilding(Building building, SurfaceState surfaceState) {
        // The list is taken from the building as is, so it must keep the order the rows were built
        // from for onItemClick's floors.get(position) to hit the tapped floor.
        this.floors = building.getFloors();
        this.surfaceState = surfaceState;
        if (listView != null) {
            showFloors();
        }
    }

    /**
     * Rebuilds the adapter from the floor names in list order and then re-applies the
     * current-floor mark, which the new adapter would otherwise not carry over.
     */
    private void showFloors() {
        List<String> names = new ArrayList<String>();
        for (Floor floor : floors) {
            names.add(floor.getName());
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, names));
        markCurrentFloor();
    }

    private void markCurrentFloor() {
        // Finds the current floor with List.indexOf, so it matches by Floor equality; a null state
        // or a floor not in the list gives -1. Example: with floors [A, B, C] and current floor B,
        // the index is 1 and row 1 is checked.
        int current = surfaceState == null ? -1 : floors.indexOf(surfaceState.currentFloor);
        if (current >= 0) {
            listView.setItemChecked(current, true);
        } else {
            // Clears a stale mark when the surface shows no floor from this building.
            listView.clearChoices();
        }
    }

    /**
     * Runs on the UI thread; the cast assumes the host implements OnFloorSelectedListener, as the
     * class comment requires.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((OnFloorSelectedListener) getActivity()).onFloorSelected(floors.get(position));
        // The host may refuse the switch, so the mark follows the surface rather than the tap.
        markCurrentFloor();
    }
}
