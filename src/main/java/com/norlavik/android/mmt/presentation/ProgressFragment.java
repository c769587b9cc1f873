/*
 * Uses an indeterminate progress spinner, built in code, as the fragment's entire view, with no
 * layout file.
 */
package com.norlavik.android.mmt.presentation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class ProgressFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ProgressBar p = new ProgressBar(getActivity());
        p.setIndeterminate(true);
        return p;
    }
}
