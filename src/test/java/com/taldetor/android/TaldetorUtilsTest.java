/*
 * Checks TaldetorUtils.share and setAsContactPhoto against the social plugin package, with an
 * OtherGamesActivity as host. Without the plugin, share shows an alert. Its positive button opens
 * the store page with a referrer, and a referral reaches the server. With the plugin's activities
 * registered through install, both calls start intents that resolve to those activities and carry
 * the picture as a file URI.
 */
package com.taldetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.taldetor.android.activity.OtherGamesActivity;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.ReferrerStub;
import stubs.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class TaldetorUtilsTest {

	@ClassRule
	public static StubServerRule server = new StubServerRule();

	/**
	 * The plugin package. Both the registered activities and the expected store link are built
	 * from it.
	 */
	private static final String PLUGIN = "com.taldetor.android.ui";

	@Test
	public void withoutThePluginShareOffersToInstallIt() throws Exception {
		OtherGamesActivity host = Robolectric.setupActivity(OtherGamesActivity.class);
		TaldetorUtils.share(host, "coloring", "cartooncoloring", "My picture", "Look!", 1, null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString().contains("Social plugin"));
		// The click's result reaches the host only once the main looper runs, so the looper is
		// idled before the started activity is read.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The referrer is percent-encoded inside the store URL, and it carries the app type and
		// short name that were passed to share.
		assertEquals("market://details?id=" + PLUGIN + "&referrer=from%3Dcoloring_cartooncoloring%26to%3Dsinlib%26campaign%3Dcrossapp%26action%3D1",
				shadowOf(host).getNextStartedActivity().getDataString());
		// The referral is reported from a background thread, so the test polls until the server
		// has recorded one with the matching to and campaign values.
		Wait.until(() -> ReferrerStub.REFERRALS.stream().anyMatch(r -> "sinlib".equals(r.get("to")) && "crossapp".equals(r.get("campaign"))));
	}

	@Test
	public void withThePluginInstalledShareAndContactPhotoGoToIt() throws Exception {
		OtherGamesActivity host = Robolectric.setupActivity(OtherGamesActivity.class);
		install(host, PLUGIN + ".SendByContactsActivity", PLUGIN + ".SEND_BY_CONTACTS_ACTION");
		install(host, PLUGIN + ".contact.SetAsContactActivity", PLUGIN + ".contact.SET_AS_CONTACT_PHOTO_ACTION");
		File picture = File.createTempFile("coloring", ".png");

		TaldetorUtils.share(host, "coloring", "cartooncoloring", "My picture", "Look!", 1, picture);
		Intent share = shadowOf(host).getNextStartedActivity();
		// Resolving the intent through the package manager shows that it matches the registered
		// filter, and not just that it names the class.
		assertEquals(PLUGIN + ".SendByContactsActivity", host.getPackageManager().resolveActivity(share, 0).activityInfo.name);
		// The picture travels as a file: URI built from its absolute path, and the body extra
		// carries the message text.
		assertEquals("file://" + picture.getAbsolutePath(), share.getDataString());
		assertEquals("Look!", share.getStringExtra("body"));

		TaldetorUtils.setAsContactPhoto(host, "coloring", "cartooncoloring", 1, picture);
		Intent contact = shadowOf(host).getNextStartedActivity();
		assertEquals(PLUGIN + ".contact.SetAsContactActivity", host.getPackageManager().resolveActivity(contact, 0).activityInfo.name);
		assertEquals("file://" + picture.getAbsolutePath(), contact.getDataString());

		// without a picture the plugin is still opened, with no data
		TaldetorUtils.setAsContactPhoto(host, "coloring", "cartooncoloring", 1, null);
		contact = shadowOf(host).getNextStartedActivity();
		assertEquals(PLUGIN + ".contact.SetAsContactActivity", contact.getComponent().getClassName());
		// With a null file the intent has no data, which a filter with a data scheme would not
		// match. So the intent is checked by its explicit component and not resolved.
		assertNull(contact.getData());
	}

	/** The plugin's activity, as its manifest declares it. */
	private static void install(Activity host, String activity, String action) throws Exception {
		// Registers the activity, then a filter for the action that has the default category,
		// which implicit intents passed to startActivity carry, and the file scheme, so intents
		// with file URIs resolve to it.
		ComponentName component = new ComponentName(PLUGIN, activity);
		shadowOf(host.getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		shadowOf(host.getPackageManager()).addIntentFilterForActivity(component, filter);
	}
}
