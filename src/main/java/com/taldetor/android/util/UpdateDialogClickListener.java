/*
 * Handles the Update click of the optional update dialog. It sends a referrer request tagged
 * campaign=update in the background, opens either the app-catalog URL with an encoded referrer and
 * configVersion or a direct APK URL, then calls observer.onContinue(null). The listener keeps
 * every input in final fields set by DialogUtils.showUpdateAvailableDialog, and holds no other
 * state.
 */
package com.taldetor.android.util;

import android.content.Context;
import android.content.DialogInterface;

import com.taldetor.android.FlowObserver;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

class UpdateDialogClickListener implements DialogInterface.OnClickListener {
	
	private final String appType;
	private final String appShortName;
	private final String marketQuery;
	private final boolean directDownload;
	private final Context context;
	private final String version;
	private final FlowObserver observer;
	
	UpdateDialogClickListener(String appType, String appShortName, String marketQuery, boolean directDownload,
			Context context, String version, FlowObserver observer) {
		super();
		this.appType = appType;
		this.appShortName = appShortName;
		this.marketQuery = marketQuery;
		this.directDownload = directDownload;
		this.context = context;
		this.version = version;
		this.observer = observer;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		//send to back-end
		String referrerURI = "from="+appType + "_"+ appShortName+"&campaign=update&action=1&to="+marketQuery;
		String adturnsUrl = "http://referrer.example/promo/referrer.php?"+referrerURI;
		// The referrer call is fire-and-forget: its JSON reply is only logged, and the URL below
		// opens without waiting.
		NetUtils.getToJsonAsync(adturnsUrl, new RequestListenerEmpty<JSONObject>(){
			@Override
			public void onComplete(JSONObject jsonObject) {
				L.d("updateDialog clickListener", "referrer call result: " + jsonObject);
			}					
		});
		if (!directDownload) {
		
			// An absent configVersion resource leaves this empty, so the URL carries
			// "&configVersion=" with no value.
			String configVersion = "";
			if (ResManager.isResIdExists(context,"string","configVersion")) {
				configVersion = context.getString(ResManager.getResStringId(context, "configVersion"));
			}
		
			String url = SinContext.appsUrl + "?app_short_name="+appShortName+"&app_type="+appType+"&app_package="+context.getPackageName();
			url +="&promoQuery="+marketQuery+"&configVersion="+configVersion;					
			try {
				// Percent-encoding nests the referrer as one parameter. UTF-8 is a required
				// charset on all Java platforms, so the catch should not run.
				url +="&referrer="+URLEncoder.encode(referrerURI,"UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			L.d("showMustUpdateDialog() open URL - ", url);					
			NetUtils.openUrl(context, url);
		}else{
			String url;
			// Builds the direct APK path on appsUrl, for example appsUrl +
			// "android/market/q/2.1.apk" for query q and version 2.1.
			url = SinContext.appsUrl + "android/market/"+marketQuery+"/" + version + ".apk";
			L.d("showMustUpdateDialog() open URL - ", url);					
			NetUtils.openUrl(context, url);
		}
		
        // Runs after either branch, so the caller's flow continues once the update URL has been
        // opened.
        observer.onContinue(null);
	}	
}
