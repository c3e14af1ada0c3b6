package com.taldetor.android.ads;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Base of the library's ad banners: a horizontal LinearLayout that holds the banner of the
 * running ad provider.
 */
public class SinAdView extends LinearLayout {

	/**
	 * There is no constructor taking attributes, so this view is built in code, not inflated from
	 * XML.
	 */
	public SinAdView(Context context) {
		super(context);
	}
}
