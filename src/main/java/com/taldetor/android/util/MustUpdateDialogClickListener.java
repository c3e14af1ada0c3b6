/*
 * Handles the OK click of the forced-update dialog. It fires an asynchronous referrer request,
 * then opens either an app-catalog URL with the referrer attached or a direct APK URL, and finally
 * calls observer.onContinue(null). All inputs are fixed in final fields when
 * DialogUtils.showMustUpdateDialog builds the listener.
 */
package com.taldetor.android.util;

import android.app.Activity;
import android.content.DialogInterface;

import com.taldetor.android.FlowObserver;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

class MustUpdateDialogClickListener implements DialogInterface.OnClickListener {
	
	private final String appType;
	private final String appShortName;
	private final String marketQuery;
	private final boolean directDownload;
	private final Activity activity;
	private final String version;
	private final FlowObserver observer;
	
	MustUpdateDialogClickListener(String appType, String appShortName,
			String marketQuery, boolean directDownload, Activity activity,
			String version, FlowObserver observer) {
		
		super();
		this.appType = appType;
		this.appShortName = appShortName;
		this.marketQuery = marketQuery;
		this.directDownload = directDownload;
		this.activity = activity;
		this.version = version;
		this.observer = observer;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		//send to back-end
		String referrerURI = "from="+appType + "_"+ appShortName+"&campaign=forceUpdate&action=1&to="+marketQuery;
		String adturnsUrl = "http://referrer.example/promo/referrer.php?"+referrerURI;
		// The request runs asynchronously and its result is only logged, so opening the update URL
		// does not wait for it.
		NetUtils.getToJsonAsync(adturnsUrl, new RequestListenerEmpty<JSONObject>(){
			@Override
			public void onComplete(JSONObject jsonObject) {
				L.d("showMustUpdateDialog clickListener", "referrer call result: " + jsonObject);
			}					
		});
		if (!directDownload) {
		
			// Stays empty when the resource is absent, which yields a bare "&configVersion=".
			String configVersion = "";
			if (ResManager.isResIdExists(activity,"string","configVersion")) {
				configVersion = activity.getString(ResManager.getResStringId(activity, "configVersion"));
			}
		
			String url = SinContext.appsUrl + "?app_short_name="+appShortName+"&app_type="+appType+"&app_package="+activity.getPackageName();
			url +="&promoQuery="+marketQuery+"&configVersion="+configVersion;					
			try {
				// Encoding keeps the referrer's own & and = from splitting the outer query. UTF-8
				// is supported on every Java platform, so the catch is not expected to run.
				url +="&referrer="+URLEncoder.encode(referrerURI,"UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			L.d("showMustUpdateDialog() open URL - ", url);					
			NetUtils.openUrl(activity, url);
		}else{
			String url;
			// appsUrl is joined directly to the path. For example, query q and version 2.1 give
			// appsUrl + "android/market/q/2.1.apk".
			url = SinContext.appsUrl + "android/market/"+marketQuery+"/" + version + ".apk";
			L.d("showMustUpdateDialog() open direct URL - ", url);					
			NetUtils.openUrl(activity, url);
		}
		
        observer.onContinue(null);
	}	
}
