/*
 * Builds the colouring screen and waits for the ad view in its ad panel to get its first child,
 * which is the maker's banner. It then clicks the banner to check that the opened apps-page URL
 * carries the keywords the configuration gave.
 */
package com.taldetor.android.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.bramerel.color.cartoon.ColoringActivity;
import com.taldetor.android.R;
import com.taldetor.android.Wait;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class TaldetorAdManagerTest {

	@ClassRule
	public static StubServerRule server = new StubServerRule();

	@Test
	public void configurationStartsTheProviderAndSetsTheKeywords() throws Exception {
		ColoringActivity coloring = Robolectric.buildActivity(ColoringActivity.class).setup().get();
		final TaldetorAdView ad = (TaldetorAdView) ((ViewGroup) coloring.findViewById(R.id.ad_panel)).getChildAt(0);
		Wait.until(() -> ad.getChildCount() > 0);	// the maker's own banner shows

		// The banner opens the apps page for the keywords that the configuration gave the ad view.
		ad.getChildAt(0).performClick();
		// The keywords arrive comma-joined, with each comma percent-encoded as %2C in promoQuery.
		assertEquals("http://apps.example/?app_short_name=cartooncoloring&app_type=coloring&app_package=com.bramerel.color.cartoon"
				+ "&promoQuery=cartoon%2Ccoloring%2Ckids", shadowOf(coloring).getNextStartedActivity().getDataString());
	}
}
