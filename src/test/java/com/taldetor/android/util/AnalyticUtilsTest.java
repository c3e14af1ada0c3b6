package com.taldetor.android.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.taldetor.android.SinContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticUtilsTest {

	@Test
	public void tracksPageViewsAndEventsThroughTheTrackerThatTheAssetNames() {
		Application app = RuntimeEnvironment.getApplication();
		SinContext.getContext(app);
		AnalyticUtils.getInstance(app).trackPageView("/promo");
		SinContext.trackEvent("clicks", "promo", "get_more", 1);

		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			sent.add(item.msg);
		}
		assertEquals(Arrays.asList("dispatch pageview /promo", "dispatch event clicks/promo/get_more/1"), sent);
	}
}
