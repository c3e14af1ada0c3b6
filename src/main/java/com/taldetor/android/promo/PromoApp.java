/*
 * Holds a promo entry's name, ids, package, message and two image URLs as plain fields, plus the
 * drawables loaded from those URLs. Only the two drawables are volatile, so a drawable stored by
 * one thread's setter is seen by a getter on another thread; the other fields carry no such
 * guarantee.
 */
package com.taldetor.android.promo;

import android.graphics.drawable.Drawable;

/**
 * One app of the promo list. The images are loaded on a background thread and stay null until
 * they arrive.
 */
public class PromoApp {

	private String appName;
	private String appUid;
	private String appPackage;
	private String message;
	private String iconUrl;
	private String screenshotUrl;
	/**
	 * Null until setIconDrawable runs, and the getter does not wait for it, so any read can still
	 * find null.
	 */
	private volatile Drawable iconDrawable;
	private volatile Drawable screenshotDrawable;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppUid() {
		return appUid;
	}

	public void setAppUid(String appUid) {
		this.appUid = appUid;
	}

	public String getAppPackage() {
		return appPackage;
	}

	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getScreenshotUrl() {
		return screenshotUrl;
	}

	public void setScreenshotUrl(String screenshotUrl) {
		this.screenshotUrl = screenshotUrl;
	}

	public Drawable getIconDrawable() {
		return iconDrawable;
	}

	public void setIconDrawable(Drawable iconDrawable) {
		this.iconDrawable = iconDrawable;
	}

	public Drawable getScreenshotDrawable() {
		return screenshotDrawable;
	}

	public void setScreenshotDrawable(Drawable screenshotDrawable) {
		this.screenshotDrawable = screenshotDrawable;
	}
}
