/*
 * Displays one license asset as plain black text on white inside a ScrollView, both built in code.
 * The asset path and the title come from the fragment arguments "extra_license_path" and
 * "extra_license_name", so both must be set before the fragment is shown. The file is read in full
 * when the view is created, and the action bar title is set each time the fragment resumes.
 */
package com.norlavik.android.mmt.presentation.legal;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the text of the license asset named by "extra_license_path" under the
 * "extra_license_name" title.
 */
public class LicenseDetailFragment extends Fragment
{
    /**
     * Log tag for failed asset reads.
     */
    private static final String TAG = LicenseDetailFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Converts 16 dp to pixels; for example, a density of 2.0 gives 32 px on every side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView textView = new TextView(getActivity());
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(Color.BLACK);
        // Reads the asset synchronously on the UI thread while the view is created; a read failure
        // leaves the text empty.
        textView.setText(readAsset(getArguments().getString("extra_license_path")));

        // Wrapping the TextView lets long license texts scroll.
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.addView(textView);
        return scrollView;
    }

    @Override
    public void onResume()
    {
        // Setting the title in onResume rather than onCreateView sets it again whenever this
        // fragment returns to the front. The cast requires an AppCompatActivity host that has a
        // support action bar.
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getArguments().getString("extra_license_name"));
    }

    /**
     * Copies the whole asset into memory in 4096-byte chunks and decodes it only at the end. This
     * way a UTF-8 character split across two chunks still decodes correctly. The stream is closed
     * by try-with-resources on every path.
     */
    private String readAsset(String path)
    {
        try (InputStream in = getActivity().getAssets().open(path))
        {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; )
            {
                text.write(buffer, 0, read);
            }
            return text.toString("UTF-8");
        }
        catch (IOException e)
        {
            // A missing or unreadable asset is only logged, and the view shows an empty text
            // instead of failing.
            Log.e(TAG, "Cannot read license " + path, e);
            return "";
        }
    }
}
