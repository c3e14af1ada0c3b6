/*
 * Sets up an ad view on the UI thread from an optional JSON config. It reads a provider name and
 * keywords from the config, switches the view to that provider when it differs from the current
 * one, and falls back to the default provider if the view still has none. Keywords go to both the
 * shared SinContext and the view. onCreate and onStop forward the activity lifecycle to Mobclix.
 */
package com.taldetor.android.ads;

import android.app.Activity;
import android.os.Handler;

import com.mobclix.android.sdk.Mobclix;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;

import org.json.JSONObject;

public class TaldetorAdManager {

	private static final String TAG = "TaldetorAdManager - ";

	public static void prepare(TaldetorAdView adView, TaldetorAdView.AdProvilderPolicy defaultProvider, JSONObject config, Handler uiHandler) {

		uiHandler.post(new Runnable() {

			@Override
			public void run() {

				String keywords = "games";

				String adProvider = defaultProvider.name();

				// Both "adProvider" and "ad_provider" are accepted, and the later check wins, so a
				// non-empty "ad_provider" overrides "adProvider". Keywords work the same way:
				// "key_words" beats "keywords", and "games" remains when neither is set.
				if (config != null && config.has("adProvider") && !"".equals(config.optString("adProvider"))) {
					adProvider = config.optString("adProvider");
				}
				if (config != null && config.has("ad_provider") && !"".equals(config.optString("ad_provider"))) {
					adProvider = config.optString("ad_provider");
				}

				if (config != null && config.has("keywords") && !"".equals(config.optString("keywords"))) {
					keywords = config.optString("keywords");
				}
				if (config != null && config.has("key_words") && !"".equals(config.optString("key_words"))) {
					keywords = config.optString("key_words");
				}

				if (adProvider != null && !adProvider.equals("")) {
					try {
						// valueOf throws for a name that is not an enum constant, such as "Foo";
						// the catch only logs it, and the view keeps its current provider.
						TaldetorAdView.AdProvilderPolicy provider = TaldetorAdView.AdProvilderPolicy.valueOf(adProvider);
						if (!provider.equals(adView.provider)) {
							L.d(TAG, "prepare() - changing provider to adProvider:", provider, "  !!");
							adView.start(provider);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// This runs after the config attempt, so a missing or unknown config provider
				// still gets defaultProvider started instead of leaving NONE.
				if (adView.provider.equals(TaldetorAdView.AdProvilderPolicy.NONE)) {
					try {
						adView.start(defaultProvider);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (keywords != null && !keywords.equals("")) {
					SinContext.getContext().setKeyWords(keywords);
					adView.setKeywords(keywords);
				}
			}
		});
	}

	public static void onCreate(Activity activity) {
		Mobclix.onCreate(activity);
	}

	public static void onStop(Activity activity) {
		Mobclix.onStop(activity);
	}
}
