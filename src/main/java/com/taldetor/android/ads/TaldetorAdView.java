/*
 * start records the provider and rebuilds the view. It first removes any banner and then, for
 * TALDETOR only, adds a full-width text banner. A click on that banner builds the apps page URL
 * from SinContext's identity and the keywords as they stand at that moment. For this reason
 * setKeywords works before or after start.
 */
package com.taldetor.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.NetUtils;

import java.net.URLEncoder;

/**
 * The ad banner. With the TALDETOR provider it shows the maker's own banner, which opens the
 * apps page for the banner's keywords; with NONE it shows nothing.
 */
public class TaldetorAdView extends SinAdView {

	public enum AdProvilderPolicy {
		NONE, TALDETOR
	}

	/**
	 * This holds the last provider passed to start, and is NONE until then.
	 */
	public AdProvilderPolicy provider = AdProvilderPolicy.NONE;

	/**
	 * The value stays empty until setKeywords is called, which gives an empty promoQuery.
	 */
	private String keywords = "";

	public TaldetorAdView(Context context) {
		super(context);
	}

	public void start(AdProvilderPolicy provider) {
		this.provider = provider;
		// Calling start again with either provider never stacks banners.
		removeAllViews();
		if (provider == AdProvilderPolicy.TALDETOR) {
			TextView banner = new TextView(getContext());
			banner.setText(R.string.get_more_games);
			banner.setTextColor(Color.WHITE);
			banner.setBackgroundColor(Color.rgb(0x30, 0x30, 0x90));
			banner.setGravity(Gravity.CENTER);
			banner.setPadding(8, 8, 8, 8);
			banner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Context context = getContext();
					String url = SinContext.appsUrl + "?app_short_name=" + SinContext.getContext().getAppId() + "&app_type=" + SinContext.getContext().getAppType() + "&app_package=" + context.getPackageName();
					// Keywords are URL-encoded here, so "cat dog" is sent as "cat+dog".
					url += "&promoQuery=" + URLEncoder.encode(keywords);
					NetUtils.openUrl(context, url);
				}
			});
			addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
}
