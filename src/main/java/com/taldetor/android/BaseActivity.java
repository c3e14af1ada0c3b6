package com.taldetor.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;

import org.json.JSONObject;

/**
 * Base of the library's screens: sets up SinContext and the app's identity, builds the options
 * menu through prepareMenu each time it is shown, and plays the click sounds.
 */
public class BaseActivity extends Activity {

	protected Activity self;
	protected Handler handler;
	protected String appId;
	protected String appType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		handler = new Handler();
		// The first screen creates SinContext and starts the configuration fetch. This does not
		// register the screen as a listener; subclasses call addListener.
		SinContext.getContext(this);
		appId = getString(R.string.app_name_short);
		appType = getString(R.string.app_type);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Without clear, every showing would add prepareMenu's items again.
		menu.clear();
		prepareMenu(menu);
		// Returning true lets the menu show.
		return true;
	}

	/**
	 * Subclasses add their menu items here.
	 */
	protected void prepareMenu(Menu menu) {
	}

	/**
	 * Called on the UI thread when SinContext has fetched the app's configuration.
	 */
	public void onSinConfigurationChange(JSONObject jsonConfig) {
	}

	public void soundClickPositive() {
		SinContext.getContext().getSoundMethods().soundClickPositive();
	}

	public void soundClickNegative() {
		SinContext.getContext().getSoundMethods().soundClickNegative();
	}
}
