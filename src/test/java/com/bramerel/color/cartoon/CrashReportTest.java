/*
 * Starts the colouring screen and lets an exception escape a worker thread. It checks that the
 * registered handler starts the report screen with the stack trace and kills the process. It then
 * builds that report screen from the same intent and checks that its send button passes the trace
 * on, unchanged, inside a send intent.
 */
package com.bramerel.color.cartoon;

import static com.bramerel.color.cartoon.ColoringRun.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galvonor.rat.ExceptionHandler;
import com.taldetor.android.activity.ExceptionReportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/**
 * The crash reporter that ColoringActivity registers.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void uncaughtExceptionOpensTheReportWhichSendsTheTrace() throws Exception {
		ColoringActivity activity = start();
		// The exception has to come from a thread other than the test's, so that the default
		// uncaught-exception handler receives it and JUnit does not. The join lets the handler
		// finish before the asserts run.
		Thread worker = new Thread() {
			public void run() {
				throw new IllegalStateException("colouring failed");
			}
		};
		worker.start();
		worker.join();

		// The report intent is looked for on the application's shadow, because the handler starts
		// it from the application and not from the activity.
		Intent report = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(ExceptionReportActivity.class.getName(), report.getComponent().getClassName());
		String trace = report.getStringExtra(ExceptionHandler.TRACE_KEY);
		assertTrue(trace.startsWith("java.lang.IllegalStateException: colouring failed"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		ExceptionReportActivity screen = Robolectric.buildActivity(ExceptionReportActivity.class, report).setup().get();
		// The report layout is reached by position. The send button is the second child of the
		// first view under the content root.
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		View send = layout.getChildAt(1);
		assertEquals("Send report", ((Button) send).getText().toString());
		send.performClick();
		// The send intent arrives wrapped in the EXTRA_INTENT of the started intent, and its text
		// must equal the trace exactly.
		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(trace, mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
