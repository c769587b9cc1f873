/*
 * Pair of zoom buttons that drive the map surface of a sibling fragment. On attach it finds the
 * fragment tagged "indoors" in the host's support fragment manager and keeps that fragment's
 * surface; clicks then call zoomIn or zoomOut on it.
 */
package com.norlavik.android.mmt.presentation;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlavik.android.mmt.R;
import com.norlavik.surface.library.IndoorsSurface;

public class ZoomButtonsFragment extends Fragment implements View.OnClickListener {
	
	private IndoorsSurfaceFragment2 indoorsFragment;
	private IndoorsSurface surface;
	
	private View zoomInButton;
	private View zoomOutButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_zoombuttons, container, false);
		
		zoomInButton = rootView.findViewById(R.id.button_zoom_in);
		zoomInButton.setOnClickListener(this);
		
		zoomOutButton = rootView.findViewById(R.id.button_zoom_out);
		zoomOutButton.setOnClickListener(this);	
		
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host must be a FragmentActivity that has already added the fragment under this tag
		// before this fragment attaches, or attaching throws.
		indoorsFragment = (IndoorsSurfaceFragment2) ((FragmentActivity)activity).getSupportFragmentManager().findFragmentByTag("indoors");
		if (indoorsFragment == null) {
			throw new RuntimeException("Couldn't find indoorsFragment in host activity.");
		}
		
		// The surface is read once, at attach; a surface the indoors fragment creates later is not
		// seen here.
		surface = indoorsFragment.getSurface();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_zoom_in: 
			surface.zoomIn();
			break;
		case R.id.button_zoom_out: 
			surface.zoomOut();
			break;
		}
	}

}
