package com.taldetor.android;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Idles the main looper until the app's background threads have done their work, or fails after 10 s. */
public final class Wait {

	public static void until(BooleanSupplier done) throws InterruptedException {
		// Wall-clock time, because the background threads run in real time and not on the looper's
		// clock.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			// The sleep lets the background threads run between idles. The idle after the loop
			// runs what they posted last.
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}
}
