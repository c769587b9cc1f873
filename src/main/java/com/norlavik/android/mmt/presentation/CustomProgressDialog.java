/*
 * Progress dialog with its own layout: a bar, a title, a message, a percentage label and a cancel
 * button that cancels the dialog.
 */
package com.norlavik.android.mmt.presentation;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlavik.android.mmt.R;

public class CustomProgressDialog extends ProgressDialog {

	/**
	 * These views are looked up only in onCreate, so the setters below work only after the dialog
	 * has been created, for example by showing it.
	 */
	private ProgressBar progressBar;
	private TextView title;
	private TextView message;
	private TextView percentage;
    private Button cancelButton;
	
	public CustomProgressDialog(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
	    setContentView(R.layout.custom_progress_dialog);
	    progressBar = (ProgressBar) findViewById(R.id.progressBar);
	    title = (TextView) findViewById(R.id.title);
	    message = (TextView) findViewById(R.id.message);
	    percentage = (TextView) findViewById(R.id.percentage);
        cancelButton = (Button) findViewById(R.id.custom_progress_cancel_button);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomProgressDialog.this.cancel();
            }
        });
	  }

	public void setMessageText(String text) {
		message.setText(text);
	}
	
	public void setTitleText(String text) {
		title.setText(text);
	}

	/**
	 * Replaces the built-in progress handling: the value goes to the custom bar and to a label, so
	 * 42 shows as "42%".
	 */
	@Override
	public void setProgress(int i) {
		progressBar.setProgress(i);
		percentage.setText(String.valueOf(i) + "%");		
	}
	
}
