package com.taldetor.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.taldetor.android.util.AnalyticUtils;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.RequestListenerEmpty;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide state of the app: its identity, the screen size, and the JSON configuration that
 * is fetched once from the config server and handed to the listening activities.
 */
public class SinContext {

	/** Page of the maker's apps; callers add the query, or "android/market/..." for an apk. */
	public static String appsUrl = "http://apps.example/";

	/**
	 * The query is built in fetchConfiguration.
	 */
	private static final String CONFIG_URL = "http://config.example/android/config/index.php";

	/**
	 * The single instance. A call with another application's context replaces it, and the new
	 * instance starts with no listeners.
	 */
	private static SinContext context;

	private final Context appContext;
	private final String appId;
	private final String appType;
	private final SoundMethods soundMethods;
	private final ArrayList<BaseActivity> listeners = new ArrayList<BaseActivity>();
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	private JSONObject jsonConfig = null;
	private String keyWords = null;

	/**
	 * The first call with a context creates the instance from its application context and starts
	 * fetching the configuration; later calls from the same application, and calls with null,
	 * return that instance.
	 */
	public static SinContext getContext(Context ctx) {
		// The application context is compared by identity. With ctx null and no instance yet, this
		// returns null.
		if (ctx != null && (context == null || context.appContext != ctx.getApplicationContext())) {
			context = new SinContext(ctx.getApplicationContext());
			context.fetchConfiguration();
		}
		return context;
	}

	public static SinContext getContext() {
		return getContext(null);
	}

	private SinContext(Context appContext) {
		this.appContext = appContext;
		this.appId = appContext.getString(R.string.app_name_short);
		this.appType = appContext.getString(R.string.app_type);
		this.soundMethods = new SoundMethods(appContext);
	}

	/**
	 * Runs on a background thread; when the server does not answer nothing changes and the
	 * listeners are not called.
	 */
	private void fetchConfiguration() {
		// The one-argument encode uses the platform's default charset.
		String url = CONFIG_URL
				+ "?appType=" + URLEncoder.encode(appType)
				+ "&appId=" + URLEncoder.encode(appId)
				+ "&configVersion=" + URLEncoder.encode(appContext.getString(R.string.configVersion))
				+ "&appPackage=" + URLEncoder.encode(appContext.getString(R.string.app_package));
		NetUtils.getToJsonAsync(url, new RequestListenerEmpty<JSONObject>() {
			@Override
			public void onComplete(final JSONObject json) {
				L.d("SinContext.fetchConfiguration() - config: ", json);
				// No answer leaves jsonConfig as it was and calls no listener.
				if (json == null) {
					return;
				}
				// Posted to the main looper, so jsonConfig and the listeners are only touched on
				// the UI thread, as onSinConfigurationChange promises.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						jsonConfig = json;
						// Iterating a copy lets a listener register others during the call.
						for (BaseActivity listener : new ArrayList<BaseActivity>(listeners)) {
							listener.onSinConfigurationChange(json);
						}
					}
				});
			}
		});
	}

	public void addListener(BaseActivity listener) {
		// A listener added twice is still called once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Null until the first configuration arrives.
	 */
	public JSONObject getJsonConfig() {
		return jsonConfig;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppType() {
		return appType;
	}

	public int getScreenWidth() {
		return appContext.getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return appContext.getResources().getDisplayMetrics().heightPixels;
	}

	/** Market query for all of the maker's apps. */
	public String getMarketQuery() {
		return appContext.getString(R.string.market_query);
	}

	/**
	 * The marketQuery of the configuration's category with this name; without a configuration or
	 * such a category, the query for all apps.
	 */
	public String getMarketQueryForCategory(String category) {
		JSONArray categories = (jsonConfig == null) ? null : jsonConfig.optJSONArray("categories");
		if (categories != null) {
			for (int i = 0; i < categories.length(); i++) {
				JSONObject item = categories.optJSONObject(i);
				// The first category with this name and a non-empty marketQuery wins; category
				// must not be null.
				if (item != null && category.equals(item.optString("category")) && item.optString("marketQuery").length() > 0) {
					return item.optString("marketQuery");
				}
			}
		}
		return getMarketQuery();
	}

	public void setKeyWords(String keyWords) {
		this.keyWords = keyWords;
	}

	/** The certificate this app is signed with, or null when the package manager has none. */
	public String getSigner() {
		try {
			Signature[] signatures = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures != null && signatures.length > 0) {
				// Only the first certificate counts.
				return signatures[0].toCharsString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public SoundMethods getSoundMethods() {
		return soundMethods;
	}

	public static void trackEvent(String category, String action, String label) {
		trackEvent(category, action, label, 0);
	}

	public static void trackEvent(String category, String action, String label, int value) {
		// Uses the instance, so getContext(ctx) must have run before.
		AnalyticUtils.getInstance(context.appContext).trackEvent(category, action, label, value);
	}

	/**
	 * The click sounds of the library's screens and dialogs: the system's own key sounds, played
	 * when the user has touch sounds on.
	 */
	public static class SoundMethods {

		private final AudioManager audioManager;

		/**
		 * Only SinContext creates these.
		 */
		SoundMethods(Context context) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}

		public void soundClickPositive() {
			audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
		}

		public void soundClickNegative() {
			audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
		}

		public void soundMenuClick() {
			audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
		}
	}
}
