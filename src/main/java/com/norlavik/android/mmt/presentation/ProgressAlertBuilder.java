/*
 * Builds an alert dialog holding a progress bar and a text line, with a duration given in
 * milliseconds and an optional cancel button. startCountdown then polls once per second on a
 * Handler bound to the calling thread. Each poll fills the bar with elapsed time and shows the
 * seconds left. Polling stops rescheduling once the text is no longer shown.
 */
package com.norlavik.android.mmt.presentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlavik.android.mmt.R;

public class ProgressAlertBuilder extends AlertDialog.Builder {

	private long durationMillis = 0;
	private ProgressBar progressBar;
	private TextView progressText;
	private Activity activity;

	public ProgressAlertBuilder(Activity activity, int titleId, long duration, boolean indeterminate, boolean cancelable) {
		super(activity);
		this.activity = activity;
		setTitle(titleId);
		setCancelable(cancelable);
		this.durationMillis = duration;
		setupProgressView(indeterminate);
	}
	
	private void setupProgressView(boolean indeterminate) {
		View progressDialog = activity.getLayoutInflater().inflate(R.layout.dialog_progressdialog, null);
		setView(progressDialog);
		
		progressBar = ((ProgressBar) progressDialog.findViewById(R.id.progressbar));
		progressBar.setIndeterminate(indeterminate);
		progressText = ((TextView) progressDialog.findViewById(R.id.progress_text));
		progressText.setVisibility(View.VISIBLE);
		
		if (!indeterminate) {
			progressBar.setProgress(0);
		}
	}
	
	public void startCountdown() {
		final long startMillis = System.currentTimeMillis();
		// Whole seconds only; integer division drops the remainder, so 4500 ms gives 4.
		final long durationSeconds = durationMillis / 1000;
		final Handler timeHandler = new Handler();
		timeHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Example with a 10 s duration: after 3 s, remaining is 7, and the bar is set to
				// (10 - 7) / 10, which is 30 percent.
				long remainingSeconds = durationSeconds - ((System.currentTimeMillis() - startMillis) / 1000);
				if (progressBar != null && progressText != null) {
					// At one second past the end (-1), the bar is pinned at 100 and the text reads
					// 0; any later, the bar turns indeterminate and the unusual-progress text is
					// shown.
					if (remainingSeconds >= -1) {
						float percent = ((float) (durationSeconds - remainingSeconds)) / ((float) durationSeconds);
						if (remainingSeconds == -1) {
							progressBar.setProgress(100);
							remainingSeconds = 0;
						} else {
							progressBar.setProgress((int) (percent * 100));
						}
							
						// The singular unit string is used only for exactly one second.
						if (remainingSeconds == 1) {
							progressText.setText(remainingSeconds + " " + activity.getString(R.string.measuring_remaining_time_second));
						} else {
							progressText.setText(remainingSeconds + " " + activity.getString(R.string.measuring_remaining_time_seconds));
						}
					} else {
			    		progressBar.setIndeterminate(true);			    		
			    		progressText.setText(activity.getString(R.string.progress_text_unusal));
					}
				}
				
				// Ends once the dialog is dismissed or its window is gone.
				if (progressText.isShown()) {
					timeHandler.postDelayed(this, 1000);
				}
			}
		}, 0);
	}
	
	public void setCancelButton(DialogInterface.OnClickListener listener) {
		setNegativeButton(activity.getResources().getString(R.string.cancel_button_text), listener);
	}

}
