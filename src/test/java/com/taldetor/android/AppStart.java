/*
 * Builds the activity that the launcher intent resolves to. It then keeps idling the main looper
 * and building whatever activity the current one started, until an activity starts nothing. After
 * one more second of idling it draws the window's decor view into a bitmap and writes it as a PNG.
 * The class rule keeps the server running for the whole run.
 */
package com.taldetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServerRule;

/**
 * The README's start command, not a test: starts the manifest's launcher activity as a device
 * does, with the stand-in server up, lets the splash time pass and saves the screen that shows
 * to target/screen.png (or -Dscreen=path).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@ClassRule
	public static StubServerRule server = new StubServerRule();

	@Test
	public void start() throws Exception {
		// Limiting the intent to this package makes the first resolved activity this app's
		// launcher. The explicit class is then set, so the built activity receives the intent a
		// launcher would send.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		// Each pass gives timers, such as a splash delay, five seconds to fire. A chain in which
		// every activity starts another would never leave this loop.
		while (true) {
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				break;
			}
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is made absolute, so a relative one resolves against the working directory, and
		// its parent folders are created before writing.
		File png = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value does not change the pixels.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen of " + activity.getClass().getName() + " saved to " + png);
	}
}
