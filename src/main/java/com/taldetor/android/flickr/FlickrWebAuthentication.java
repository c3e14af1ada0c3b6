package com.taldetor.android.flickr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The Flickr login page in a WebView. Opens the authentication URL given as "query"; when Flickr
 * sends the browser on to the app's callback URL, which carries the frob, that URL is returned as
 * "url" with RESULT_OK. Back ends it with RESULT_CANCELED, as any activity.
 */
public class FlickrWebAuthentication extends Activity {
	/** The callback URL set for the app's key on Flickr; Flickr appends "?frob=...". */
	public static final String REDIRECT_URI = "flickr-android:///";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which otherwise throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.authentication);

		// getExtras() is null without extras, so callers must pass "query".
		String url = getIntent().getExtras().getString("query");

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new FlickrWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// The first load does not go through shouldOverrideUrlLoading; only later navigations are
		// checked.
		webView.loadUrl(url);
	}

	private class FlickrWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The callback URL is the app's, not a page: hand it back instead of loading it.
			if (url.startsWith(REDIRECT_URI)) {
				Intent intent = new Intent();
				intent.putExtra("url", url);
				setResult(RESULT_OK, intent);
				finish();
				return true;
			}
			// Every other URL loads in the WebView as usual.
			return false;
		}
	}
}
