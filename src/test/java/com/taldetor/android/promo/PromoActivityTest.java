/*
 * Robolectric tests of the promo screen that a back press on the colouring screen opens for a
 * result, run against the class-wide stub server. Each test first builds a ColoringActivity so
 * that PromoManager's shared context is filled, and waits on that context. It then builds
 * PromoActivity from the intent the back press produced, or from no intent at all, and checks the
 * app shown, the market link and referral made by install, the more and quit buttons, what back
 * does, and an install when no app is held.
 */
package com.taldetor.android.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import com.bramerel.color.cartoon.ColoringActivity;
import com.taldetor.android.R;
import com.taldetor.android.Wait;
import com.taldetor.android.activity.OtherGamesActivity;

import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubs.ReferrerStub;
import stubs.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class PromoActivityTest {

	/**
	 * As a ClassRule, the stub server is started once and shared by every test in the class.
	 */
	@ClassRule
	public static StubServerRule server = new StubServerRule();

	@Test
	public void backOnTheColoringScreenShowsARandomAppToInstallOrMoreOrQuit() throws Exception {
		ColoringActivity coloring = Robolectric.buildActivity(ColoringActivity.class).setup().get();
		// The list and the second app's icon arrive asynchronously, so the test waits until both
		// apps are listed and the icon has loaded, so that whichever app the screen picks has an
		// icon to show.
		Wait.until(() -> PromoManager.getContext().isJSONValid() && PromoManager.getContext().getPromoApps().size() == 2
				&& PromoManager.getContext().getPromoApps().get(1).getIconDrawable() != null);
		Intent request = back(coloring);
		PromoActivity promo = Robolectric.buildActivity(PromoActivity.class, request).setup().get();

		String name = ((TextView) promo.findViewById(R.id.promo_app_name_id)).getText().toString();
		PromoApp shown = null;
		// If two apps share the shown name, the last match is kept.
		for (PromoApp app : PromoManager.getContext().getPromoApps()) {
			shown = app.getAppName().equals(name) ? app : shown;
		}
		assertNotNull(name, shown);
		assertNotNull(promo.findViewById(R.id.promo_app_icon).getBackground());

		promo.findViewById(R.id.promo_button_install_id).performClick();
		// The referrer is a URL-encoded query, with %3D for '=' and %26 for '&'. It decodes to
		// from=coloring_cartooncoloring&to=<uid>&campaign=promo_install&action=1.
		assertEquals("market://details?id=" + shown.getAppPackage() + "&referrer=from%3Dcoloring_cartooncoloring%26to%3D"
				+ shown.getAppUid() + "%26campaign%3Dpromo_install%26action%3D1", shadowOf(promo).getNextStartedActivity().getDataString());
		// The referral reaches the stub off the main thread, so the test waits for exactly one
		// before reading it.
		Wait.until(() -> ReferrerStub.REFERRALS.size() == 1);
		Map<String, String> referral = ReferrerStub.REFERRALS.get(0);
		assertEquals(shown.getAppUid(), referral.get("to"));
		assertEquals("coloring_cartooncoloring", referral.get("from"));

		promo.findViewById(R.id.promo_button_more_id).performClick();
		assertEquals(OtherGamesActivity.class.getName(), shadowOf(promo).getNextStartedActivity().getComponent().getClassName());
		// The analytics event is checked through the log lines written under the
		// GoogleAnalyticsTracker tag.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().anyMatch(l -> l.msg.endsWith("event clicks/promo/get_more/1")));

		promo.findViewById(R.id.promo_button_quit_id).performClick();
		assertTrue(promo.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(promo).getResultCode());
		// Hands quit's RESULT_OK back under the same request intent, then idles the main looper so
		// the colouring screen's result handling runs before its state is checked.
		shadowOf(coloring).receiveResult(request, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertTrue(coloring.isFinishing());
	}

	@Test
	public void backOnThePromoScreenCancels() throws Exception {
		ColoringActivity coloring = Robolectric.buildActivity(ColoringActivity.class).setup().get();
		Wait.until(() -> PromoManager.getContext().isJSONValid());
		PromoActivity promo = Robolectric.buildActivity(PromoActivity.class, back(coloring)).setup().get();
		// Both halves of a back press are sent, down and then up.
		promo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		promo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(promo.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(promo).getResultCode());
	}

	@Test
	public void installDoesNothingWhenNoAppIsHeld() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The live network info is kept so that it can be restored once the offline start is done.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// a first start offline, with nothing cached, leaves the promo manager with no app
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Robolectric.buildActivity(ColoringActivity.class).setup();
		// Only the colouring screen's first start sees the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(online);

		// Built without the back-press intent, so the screen opens with whatever the promo manager
		// holds.
		PromoActivity promo = Robolectric.buildActivity(PromoActivity.class).setup().get();
		promo.findViewById(R.id.promo_button_install_id).performClick();
		// Null means the install click started no activity.
		assertNull(shadowOf(promo).getNextStartedActivity());
	}

	/** Back on the colouring screen starts the promo screen for a result. */
	private static Intent back(ColoringActivity coloring) {
		// Only the key-down is sent; the test expects it alone to start the promo screen.
		coloring.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The same intent is later given to receiveResult, so that the result matches this
		// request.
		return shadowOf(coloring).getNextStartedActivityForResult().intent;
	}
}
