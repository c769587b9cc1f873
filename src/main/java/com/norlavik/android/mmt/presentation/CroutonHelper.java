/*
 * Shows Crouton banners on one activity using preset long and short display times; each banner
 * hides when tapped, and cancelAll removes every banner at once.
 */
package com.norlavik.android.mmt.presentation;

import android.app.Activity;
import android.view.View;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class CroutonHelper {

	public static final Configuration longDuration;
	public static final Configuration shortDuration;
	
	private Activity activity;

    static {
        // Durations are in milliseconds: 5000 for the long preset and 3000 for the short one.
        longDuration = new Configuration.Builder()
        								.setDuration(5000).build();
        shortDuration = new Configuration.Builder()
        								.setDuration(3000).build();
    }
	
	public CroutonHelper(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Resolves the string resource through the activity, then delegates.
	 */
	public Crouton showResourceMessage(int resourceId, Style style, Configuration configuration) {
		return showMessageWithConfig(activity.getString(resourceId), style, configuration);
	}
	
	/**
	 * Uses the long, five-second preset.
	 */
	public synchronized Crouton showMessage(String text, Style style) {
		return showMessageWithConfig(text, style, longDuration);
	}
	
	public synchronized Crouton showMessageWithConfig(final String text, final Style style, final Configuration configuration) {
        final Crouton crouton = Crouton.makeText(activity, text, style);
        crouton.setConfiguration(configuration);
        // A tap hides the banner before its duration runs out.
        crouton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				crouton.hide();
			}
		});
        crouton.show();
        
        return crouton;
	}
	
	public synchronized void cancelAll() {
		Crouton.cancelAllCroutons();
	}

}
