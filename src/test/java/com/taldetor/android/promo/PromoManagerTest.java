/*
 * Robolectric tests of PromoManager's fetch of promo apps from the stub server, which building a
 * ColoringActivity sets off. The first test marks one promoted package as installed and then
 * expects a single app to remain, the filtered list to be cached as JSON under
 * "promo_apps_response", and that app's icon and screenshot to be decoded. The second test starts
 * the colouring screen twice with a package removed in between and checks that the second fetch
 * replaces the cached list rather than appending to it.
 */
package com.taldetor.android.promo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bramerel.color.cartoon.ColoringActivity;
import com.taldetor.android.Wait;
import com.taldetor.android.util.JsonPersister;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class PromoManagerTest {

	@ClassRule
	public static StubServerRule server = new StubServerRule();

	@Test
	public void fetchDropsInstalledAppsAndThisAppCachesTheListAndLoadsTheImages() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.bramerel.color.animals";
		// The shadow package manager now reports this package as installed, so the fetch is
		// expected to leave it out of the list.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

		ColoringActivity coloring = Robolectric.buildActivity(ColoringActivity.class).setup().get();
		final PromoManager promo = PromoManager.getContext();
		// Both images load asynchronously after the list, so the test waits for both drawables as
		// well as the single entry.
		Wait.until(() -> promo.getPromoApps().size() == 1 && promo.getPromoApps().get(0).getScreenshotDrawable() != null
				&& promo.getPromoApps().get(0).getIconDrawable() != null);

		PromoApp app = promo.getPromoApps().get(0);
		assertEquals("com.taldetor.puzzle.garden", app.getAppPackage());
		assertEquals("104", app.getAppUid());
		// Reads the cache straight through JsonPersister, passing null as the default for a
		// missing key.
		JSONArray cached = new JsonPersister().getJsonArrayForKey(coloring, "promo_apps_response", null);
		assertEquals(1, cached.length());
		assertEquals("Garden Puzzle", cached.getJSONObject(0).getString("app_name"));
		Bitmap icon = ((BitmapDrawable) app.getIconDrawable()).getBitmap();
		Bitmap screenshot = ((BitmapDrawable) app.getScreenshotDrawable()).getBitmap();
		// The size and one pixel colour are compared with what the stub server serves for the icon
		// and the screenshot.
		assertEquals(48, icon.getWidth());
		assertEquals(0xff3f9f3f, icon.getPixel(10, 10));
		assertEquals(240, screenshot.getHeight());
		assertEquals(0xff3f9f3f, screenshot.getPixel(80, 10));
	}

	@Test
	public void aRefreshReplacesTheCachedAppsInsteadOfAddingToThem() throws Exception {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.bramerel.color.animals";
		packages.installPackage(installed);
		Robolectric.buildActivity(ColoringActivity.class).setup();
		final PromoManager promo = PromoManager.getContext();
		// The first fetch ran while the animals app was installed, so the cache holds only the
		// garden app.
		Wait.until(() -> promo.isJSONValid());

		// the user uninstalls the animals app: the next start lists the cached app until the fetch's list replaces it
		packages.deletePackage("com.bramerel.color.animals");
		Robolectric.buildActivity(ColoringActivity.class).setup();
		// Seeing the animals app listed shows that the new fetch's list has arrived.
		Wait.until(() -> promo.getPromoApps().stream().anyMatch(a -> a.getAppPackage().equals("com.bramerel.color.animals")));
		List<String> shown = new ArrayList<>();
		for (PromoApp app : promo.getPromoApps()) {
			shown.add(app.getAppPackage());
		}
		// Exactly two entries, in this order. If the refresh had appended its list to the cached
		// one, the garden app would be listed twice.
		assertEquals(List.of("com.bramerel.color.animals", "com.taldetor.puzzle.garden"), shown);
	}
}
