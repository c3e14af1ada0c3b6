/*
 * Static helpers that change an activity's window: one makes it fullscreen by hiding the status
 * bar, the other drops the title bar.
 */
package com.taldetor.android.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window settings; call them before setContentView.
 */
public class ActivityUtil {

	public static void noNotificationBar(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void noTitleBar(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
