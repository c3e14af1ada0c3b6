/*
 * Builds its whole layout in code: a message, the Send and Close buttons, then the trace in a
 * scroll view at the bottom. The trace comes from the extra that ExceptionHandler sets. Send
 * shares it as the body of a mail through a chooser, and both buttons close the screen.
 */
package com.taldetor.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvonor.rat.ExceptionHandler;

/**
 * Opened by ExceptionHandler after a crash: shows the stack trace, and Send hands it to a mail
 * app addressed to the crash reports mailbox.
 */
public class ExceptionReportActivity extends Activity {

	private static final String REPORT_ADDRESS = "crash@reports.example";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Crash report");

		// This is null when the screen is started without the extra, and the trace view then shows
		// nothing.
		final String trace = getIntent().getStringExtra(ExceptionHandler.TRACE_KEY);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView message = new TextView(this);
		message.setText("Sorry, the app stopped because of an error. Please send us the report below.");
		layout.addView(message);

		Button send = new Button(this);
		send.setText("Send report");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				// The rfc822 type limits the chooser to apps that send mail, and EXTRA_EMAIL takes
				// an array of addresses.
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { REPORT_ADDRESS });
				intent.putExtra(Intent.EXTRA_SUBJECT, "Crash report " + getPackageName());
				intent.putExtra(Intent.EXTRA_TEXT, trace);
				startActivity(Intent.createChooser(intent, "Send report"));
				// The screen finishes as soon as it has handed off, so it is not left behind the
				// mail app.
				finish();
			}
		});
		layout.addView(send);

		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(close);

		TextView traceView = new TextView(this);
		traceView.setText(trace);
		// A ScrollView takes a single child, so only the trace scrolls while the message and
		// buttons stay above it.
		ScrollView scroll = new ScrollView(this);
		scroll.addView(traceView);
		layout.addView(scroll);

		setContentView(layout);
	}
}
