/*
 * Once register installs it, this handler receives any thread's uncaught throwable, turns it into
 * text, starts the report screen in a new task through the application context, and then kills its
 * own process.
 */
package com.galvonor.rat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Crash reporter: an uncaught exception opens the report activity with its stack trace (extra
 * TRACE_KEY), and the crashed process ends.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * ExceptionReportActivity reads the trace back from the intent under this same key.
	 */
	public static final String TRACE_KEY = "trace";

	private final Context context;
	private final Class<?> reportActivity;

	private ExceptionHandler(Context context, Class<?> reportActivity) {
		this.context = context;
		this.reportActivity = reportActivity;
	}

	public static void register(Activity activity, Class<?> reportActivity) {
		// The application context is kept rather than the activity, so the handler can still start
		// a screen after that activity is gone; this replaces any earlier default handler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(activity.getApplicationContext(), reportActivity));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		// printStackTrace writes the whole trace, causes included, into the StringWriter.
		ex.printStackTrace(new PrintWriter(trace));

		Intent intent = new Intent(context, reportActivity);
		intent.putExtra(TRACE_KEY, trace.toString());
		// NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
		// empties that task of older screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);

		// The report screen cannot run in this process, which ends right after the start request.
		Process.killProcess(Process.myPid());
	}
}
