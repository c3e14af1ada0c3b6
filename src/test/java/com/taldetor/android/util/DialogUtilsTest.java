/*
 * Robolectric tests of DialogUtils' dialogs, using an OtherGamesActivity as host, the stub server,
 * and SoundShadow to record sound effects. Before each test the host is built, SinContext's JSON
 * config is waited for, and the recorded sounds are cleared. Each test shows a dialog, picks an
 * item or clicks a button through click, which idles the main looper, and then checks the link
 * that was opened, the messages, referrals or fans recorded by the stubs, and the exact order of
 * sounds played. getNextStartedActivity removes each intent it returns, so successive opened()
 * calls see successive starts.
 */
package com.taldetor.android.util;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.media.AudioManager.FX_KEYPRESS_DELETE;
import static android.media.AudioManager.FX_KEYPRESS_STANDARD;
import static android.media.AudioManager.FX_KEY_CLICK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.taldetor.android.FlowObserver;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.SoundShadow;
import com.taldetor.android.Wait;
import com.taldetor.android.activity.OtherGamesActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.FansStub;
import stubs.MessageStub;
import stubs.ReferrerStub;
import stubs.StubServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundShadow.class)
public class DialogUtilsTest {

	@ClassRule
	public static StubServerRule server = new StubServerRule();

	/**
	 * The catalogue link that every opened store URL starts with; the tests append promoQuery and
	 * the referrer after it.
	 */
	private static final String APPS = "http://apps.example/?app_short_name=cartooncoloring&app_type=coloring&app_package=com.bramerel.color.cartoon";

	private OtherGamesActivity host;
	/**
	 * A main-looper handler, handed to the dialogs that take one.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Before
	public void startTheCallersScreen() throws Exception {
		host = Robolectric.buildActivity(OtherGamesActivity.class).setup().get();
		// The config loads asynchronously, and the dialogs are given it.
		Wait.until(() -> SinContext.getContext().getJsonConfig() != null);
		// Sounds played while the host was set up are dropped, so each list holds only the test's
		// own sounds.
		SoundShadow.PLAYED.clear();
	}

	@Test
	public void promoMoreOpensThePickedCategoryAndTellsTheStatsServer() throws Exception {
		DialogUtils.showPromoMoreDialog(host, SinContext.getContext().getJsonConfig());
		// Item 2 of this dialog is expected to be the puzzles category.
		shadowOf(latest()).clickOnItem(2);
		// The referrer decodes to from=coloring_cartooncoloring&campaign=catalog_puzzle.
		assertEquals(APPS + "&promoQuery=puzzles&referrer=from%3Dcoloring_cartooncoloring%26campaign%3Dcatalog_puzzle", opened());
		// The stats message is sent off the main thread, so the test waits for the stub to record
		// it.
		waitForMessage("puzzles");

		DialogUtils.showPromoMoreDialog(host, SinContext.getContext().getJsonConfig());
		click(latest(), BUTTON_NEUTRAL);
		// One click sound for the picked item, then the delete sound for the neutral button.
		assertEquals(Arrays.asList(FX_KEY_CLICK, FX_KEYPRESS_DELETE), SoundShadow.PLAYED);
	}

	@Test
	public void updateDialogsReportTheReferralOpenTheUpdateAndResumeTheFlow() throws Exception {
		final List<Object> resumed = new ArrayList<Object>();
		FlowObserver observer = data -> resumed.add(data);
		// The message argument is URL-encoded; the next assertion expects %20 decoded to spaces.
		DialogUtils.showUpdateAvailableDialog(host, "Cartoon Coloring", "cartooncoloring", "coloring", "cartooncoloring", "Version%202%20is%20out", false, "2.0", observer);
		assertEquals("Version 2 is out", shadowOf(latest()).getMessage());
		click(latest(), BUTTON_POSITIVE);
		// The referrer decodes to
		// from=coloring_cartooncoloring&campaign=update&action=1&to=cartooncoloring.
		assertEquals(APPS + "&promoQuery=cartooncoloring&configVersion=1&referrer=from%3Dcoloring_cartooncoloring%26campaign%3Dupdate%26action%3D1%26to%3Dcartooncoloring", opened());
		DialogUtils.showUpdateAvailableDialog(host, "Cartoon Coloring", "cartooncoloring", "coloring", "cartooncoloring", "Later?", false, "2.0", observer);
		// Cancelling is also expected to resume the flow; the looper is idled so that any posted
		// callback runs.
		latest().cancel();
		ShadowLooper.idleMainLooper();

		DialogUtils.showMustUpdateDialog(host, "Cartoon Coloring", "cartooncoloring", "coloring", "cartooncoloring", "Update now", true, "2.0", observer);
		// The must-update dialog cannot be cancelled.
		assertFalse(shadowOf(latest()).isCancelable());
		click(latest(), BUTTON_POSITIVE);
		// The APK link is built from the short name and the version string "2.0".
		assertEquals("http://apps.example/android/market/cartooncoloring/2.0.apk", opened());
		// Three resumes: the positive button on the first dialog, the cancel on the second, and
		// the positive button on the must-update dialog.
		assertEquals(3, resumed.size());
		// Referrals are reported asynchronously; each update kind's campaign must reach the stub.
		Wait.until(() -> campaigns().containsAll(Arrays.asList("update", "forceUpdate")));
	}

	@Test
	public void becomingAFanRegistersTheUserAndCountsTheFans() throws Exception {
		// A fixed device id, so that the fan stubs can be searched for this device.
		Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
		// The counter is reset so that the value checked after registering comes from this
		// registration alone.
		SinPreferenceManager.fanUsers = 0;
		DialogUtils.showBecomeAFanDialog(host, handler);
		click(latest(), BUTTON_POSITIVE);
		// The test waits for both the thank-you toast and the stub's record of the user, since
		// registering runs off the main thread.
		Wait.until(() -> "Thanks for becoming a fan!".equals(ShadowToast.getTextOfLatestToast())
				&& FansStub.USERS.get("cartooncoloring").contains("device-7"));
		assertTrue(FansStub.FANS.get("cartooncoloring").contains("device-7"));
		assertEquals(4, SinPreferenceManager.fanUsers);

		// Registering is followed by a dialog asking for a rating, whose positive button opens
		// this app's store page.
		assertEquals("Please comment and rate 5 stars!", shadowOf(latest()).getTitle());
		click(latest(), BUTTON_POSITIVE);
		assertEquals("market://details?id=com.bramerel.color.cartoon", opened());

		DialogUtils.showYouAFanDialog(host, handler);
		assertEquals("5 Fans.", shadowOf(latest()).getMessage());
		click(latest(), BUTTON_POSITIVE);
		DialogUtils.showBecomeAFanDialog(host, handler);
		click(latest(), BUTTON_NEGATIVE);
		assertEquals(Arrays.asList(FX_KEY_CLICK, FX_KEY_CLICK, FX_KEYPRESS_DELETE), SoundShadow.PLAYED);
	}

	@Test
	public void exitDialogsOpenMoreGamesOrQuit() throws Exception {
		DialogUtils.showExitDialog(host, handler, "Cartoon Coloring", new String[] {"Puzzles", "Arcade"}, new String[] {"puzzles", "arcade"}, "cartooncoloring", "coloring");
		shadowOf(latest()).clickOnItem(1);
		// The referrer names the picked item's index in its campaign: item 1 gives exit_1 and
		// promoQuery=arcade.
		assertEquals(APPS + "&promoQuery=arcade&referrer=from%3D_coloring_cartooncoloring%26campaign%3Dexit_1", opened());
		waitForMessage("exit_more");
		DialogUtils.showExitDialog(host, handler, "Cartoon Coloring", new String[] {"Puzzles", "Arcade"}, new String[] {"puzzles", "arcade"}, "cartooncoloring", "coloring");
		click(latest(), BUTTON_POSITIVE);
		// The positive button on this exit dialog leaves the host open.
		assertFalse(host.isFinishing());

		// The variant without names and queries is expected to list coloring-books as item 0.
		DialogUtils.showExitDialog(host, handler);
		shadowOf(latest()).clickOnItem(0);
		assertEquals(APPS + "&promoQuery=coloring-books&referrer=from%3D_coloring_cartooncoloring%26campaign%3Dexit_0", opened());
		waitForMessage("exit_more_coloring");
		DialogUtils.showExitDialog(host, handler);
		// The negative button is labelled Quit and finishes the host.
		assertEquals("Quit", latest().getButton(BUTTON_NEGATIVE).getText());
		click(latest(), BUTTON_NEGATIVE);
		assertTrue(host.isFinishing());
		assertEquals(Arrays.asList(FX_KEYPRESS_STANDARD, FX_KEY_CLICK, FX_KEYPRESS_STANDARD, FX_KEYPRESS_DELETE), SoundShadow.PLAYED);
	}

	@Test
	public void showAndDismissSkipAFinishingActivity() {
		Dialog dialog = new AlertDialog.Builder(host).setMessage("Saving...").create();
		// On a live activity, showDialog shows the dialog at once.
		DialogUtils.showDialog(host, dialog);
		assertTrue(dialog.isShowing());
		DialogUtils.dismissDialog(host, dialog);
		// The dismiss is checked only after the main looper has been idled.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		// Once the host is finishing, showDialog is expected to leave the dialog hidden.
		host.finish();
		DialogUtils.showDialog(host, dialog);
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String opened() {
		return shadowOf(host).getNextStartedActivity().getDataString();
	}

	private static void waitForMessage(final String message) throws InterruptedException {
		// A message counts only if both its text and its appId match.
		Wait.until(() -> MessageStub.MESSAGES.stream().anyMatch(m -> message.equals(m.get("message")) && "cartooncoloring".equals(m.get("appId"))));
	}

	/**
	 * Collects the campaign of every referral the stub has recorded so far, in the order they
	 * arrived.
	 */
	private static List<String> campaigns() {
		List<String> campaigns = new ArrayList<String>();
		for (Map<String, String> referral : ReferrerStub.REFERRALS) {
			campaigns.add(referral.get("campaign"));
		}
		return campaigns;
	}
}
