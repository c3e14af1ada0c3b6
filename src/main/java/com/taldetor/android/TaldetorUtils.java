/*
 * Hands a picture to a separate plugin app, either to send to contacts or to set as a contact
 * photo, through explicit intents naming the plugin's activities. Each method first asks
 * Utils.isAppInstalled whether the plugin package is present. If it is missing, a
 * TaldetorInstallAlert offers to install it, with a source string built from appType and appUID.
 * Launch errors are printed, not rethrown.
 */
package com.taldetor.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.taldetor.android.util.TaldetorInstallAlert;
import com.taldetor.android.util.Utils;

import java.io.File;

public class TaldetorUtils {
	/**
	 * Prefix passed as the first argument to every log call in this class.
	 */
	public static final String TAG = "Utils - ";
	
	
	public static void share(Context context, final String appType, final String appUID, String subject, String body, int orientation, File shareFile){
		String pluginPackage = "com.taldetor.android.ui";
		if (Utils.isAppInstalled(context, pluginPackage)) {

			L.d(TAG,"share() - instlled");

			try {
				Intent i = new Intent();
			    i.setAction("com.taldetor.android.ui.SEND_BY_CONTACTS_ACTION");
			    i.addCategory(Intent.CATEGORY_DEFAULT);
				i.setClassName("com.taldetor.android.ui","com.taldetor.android.ui.SendByContactsActivity");
				

		        if (shareFile != null && shareFile.exists()) {
		        	i.setData(Uri.parse("file://" + shareFile.getAbsolutePath()));
		        }
		        
				// Without FLAG_ACTIVITY_NEW_TASK, context must be an Activity; any other context
				// makes startActivity throw, and the catch below prints the error.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				i.putExtra("subject", subject);
				i.putExtra("body", body);
				i.putExtra("orientation", orientation);
				
				L.d(TAG,"Starting intent Show send by contacts");
				
				context.startActivity(i);

			} catch (Exception e) {
				// ActivityNotFoundException and other launch errors end here, so the caller gets
				// no sign of failure.
				e.printStackTrace();
			}

		} else {
			L.d(TAG,"share() - not instlled suggest to install");


			String content = "This feature requires Social Plugin.\n\n Please install Social plugin from the Market.";
			// For example, appType "free" and appUID "42" give
			// from=free_42&to=sinlib&campaign=crossapp&action=1.
			String source = "from="+appType+"_"+appUID+"&to=sinlib&campaign=crossapp&action=1";
			new TaldetorInstallAlert(context, pluginPackage, null, content, source, appType, appUID).show();
		}
	}
	
	public static void setAsContactPhoto(Context context, final String appType, final String appUID, int orientation, File shareFile){
		String pluginPackage = "com.taldetor.android.ui";
		if (Utils.isAppInstalled(context, pluginPackage)) {
			L.d(TAG,"setAsContactPhoto() -URI= "+(shareFile != null ? Uri.parse("file://" + shareFile.getAbsolutePath()) : null));			
			try {
				Intent i = new Intent();
			    i.setAction("com.taldetor.android.ui.contact.SET_AS_CONTACT_PHOTO_ACTION");
			    i.addCategory(Intent.CATEGORY_DEFAULT);
				i.setClassName("com.taldetor.android.ui","com.taldetor.android.ui.contact.SetAsContactActivity");

		        if (shareFile != null && shareFile.exists()) {
		        	i.setData(Uri.parse("file://" + shareFile.getAbsolutePath()));
		        }
		        
				// NEW_TASK is set here, so any Context, not only an Activity, can start the
				// contact-photo screen.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				i.putExtra("orientation", orientation);
				
				L.d(TAG,"Starting intent Show set as contact photo");
				
				context.startActivity(i);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			L.d(TAG,"share() - not instlled suggest to install");


			String content = "This feature requires Social Plugin.\n\n Please install Social plugin from the Market.";
			String source = "from="+appType+"_"+appUID+"&to=sinlib&campaign=crossapp&action=1";
			new TaldetorInstallAlert(context, pluginPackage, null, content, source, appType, appUID).show();
		}
	}
}
