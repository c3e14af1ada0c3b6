/*
 * Stores the dialog texts and the install target, and each show() builds a new info dialog from
 * them. The positive button passes all seven values to NetUtils.install, and the cancel button
 * only dismisses. The constructor checks nothing, so null texts reach the dialog and the install
 * call as given.
 */
package com.taldetor.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks the user to install an app that a feature needs; Install goes to its market page with the
 * referrer, through NetUtils.install.
 */
public class TaldetorInstallAlert {

	private final Context context;
	private final String packageName;
	private final String title;
	private final String message;
	private final String referrer;
	private final String appType;
	private final String appUid;

	public TaldetorInstallAlert(Context context, String packageName, String title, String message, String referrer, String appType, String appUid) {
		this.context = context;
		this.packageName = packageName;
		this.title = title;
		this.message = message;
		this.referrer = referrer;
		this.appType = appType;
		this.appUid = appUid;
	}

	/**
	 * Each call builds and shows a separate dialog, so calling twice puts two dialogs on screen.
	 */
	public void show() {
		new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("Install", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The dialog's own title and message go to the install call too; the
						// dialog is not dismissed here but closes by the default behaviour of a
						// button click.
						NetUtils.install(context, packageName, title, message, referrer, appType, appUid);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}
}
