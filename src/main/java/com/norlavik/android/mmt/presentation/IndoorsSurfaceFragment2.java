/*
 * Hosts an IndoorsSurface view inside a FrameLayout that outlives view recreation, because the
 * fragment is retained and reuses the same container every time its view is rebuilt. The surface
 * can be given at construction or later through setSurface. onDestroyView detaches the container
 * from its old parent so that the next onCreateView can return it again.
 */
package com.norlavik.android.mmt.presentation;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.norlavik.surface.library.IndoorsSurface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("ValidFragment")
public class IndoorsSurfaceFragment2 extends Fragment {

    private final static Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    private IndoorsSurface surface;

    private FrameLayout container;

    public IndoorsSurfaceFragment2() {
        this(null);
    }

    public IndoorsSurfaceFragment2(IndoorsSurface surface) {
        this.surface = surface;
        // Retaining the instance keeps surface and container across activity recreation instead of
        // a new fragment being built.
        setRetainInstance(true);
    }

    public IndoorsSurface getSurface() {
        return surface;
    }

    public void setSurface(IndoorsSurface surface) {
        this.surface = surface;
        // Before the fragment is added, the surface is only stored, and onCreateView attaches it
        // when the container is first built.
        if ( isAdded() ) {
            attachSurface(surface);
        }
    }

    private void attachSurface(IndoorsSurface surface) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        container.addView(surface, params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if ( this.container == null ) {
            this.container = new FrameLayout(getActivity());
            if ( this.surface != null )
                attachSurface(surface);
        }
        return this.container;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if ( surface != null ) {
            // A view can have only one parent, so the container is removed here to let the next
            // onCreateView give the same instance to a new parent.
            ViewGroup containerParent = (ViewGroup) container.getParent();
            if ( containerParent != null ) {
                containerParent.removeView(container);
            }
        }
    }
}
