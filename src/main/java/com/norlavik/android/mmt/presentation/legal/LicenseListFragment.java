/*
 * Shows a list of license titles and, when one is tapped, opens a LicenseDetailFragment for it.
 * The title-to-file table in LICENSE_FILES is the single source: onCreate copies its keys into
 * licenseNames, which backs the adapter. The click handler maps the tapped row back to a title
 * through that same list, then looks up the file name. It passes both to the detail fragment as
 * arguments and puts it on the back stack. onResume restores the action bar title each time the
 * list becomes visible again.
 */
package com.norlavik.android.mmt.presentation.legal;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norlavik.android.mmt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LicenseListFragment extends ListFragment
{
    /**
     * Maps each displayed title to its license file name; because it is a HashMap, the order of
     * rows in the list is not the order of the put calls below.
     */
    protected static final Map<String,String> LICENSE_FILES = new HashMap<String,String>();
    static
    {
        LICENSE_FILES.put("indoo.rs EULA",           "EULA.txt");
        LICENSE_FILES.put("Android Dependencies",    "NOTICE_ANDROID.txt");
    }

    private ArrayList<String> licenseNames;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The key set is copied once into this list, and the adapter shows this very list, so row
        // position N in onListItemClick always refers to licenseNames.get(N).
        licenseNames = new ArrayList<String>(LICENSE_FILES.keySet());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                licenseNames
        );

        setListAdapter(adapter);
    }

    @Override
    public void onStart()
    {
        // The fragment's view already exists by onStart, so getView() is non-null here; the white
        // background keeps the list from showing through whatever lies beneath it.
        getView().setBackgroundColor(Color.WHITE);
        super.onStart();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        String licenseName = licenseNames.get(position);
        String licensePath = LICENSE_FILES.get(licenseName);

        Bundle arguments = new Bundle();
        // The detail fragment gets both the title and the file name under these two keys, so any
        // rename here must be matched where the arguments are read.
        arguments.putString("extra_license_name", licenseName);
        arguments.putString("extra_license_path", licensePath);

        LicenseDetailFragment detailFragment = new LicenseDetailFragment();
        detailFragment.setArguments(arguments);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Replacing android.R.id.content swaps the whole activity content for the detail view; the
        // back stack entry, named by the license title, lets Back restore this list.
        ft.replace(android.R.id.content, detailFragment);
        ft.addToBackStack(licenseName);
        ft.commit();
    }




    @Override
    public void onResume()
    {
		super.onResume();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.licenses);
	}

}
