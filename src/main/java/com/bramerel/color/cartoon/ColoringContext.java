/*
 * Keeps app-wide coloring state in one lazily created shared instance: the most recent image
 * index, the selected color position, an asset directory name and a multi-touch flag. Callers
 * reach it only through getContext, so each setter changes what every caller sees.
 */
package com.bramerel.color.cartoon;

public class ColoringContext {

	private static ColoringContext context;
	private Integer recentImage = 0;
	private Integer selectedColorPos = 0;
	private String appDir = "svg";
	private boolean multiTouchSupport = false;

	private ColoringContext() {
	}

	/**
	 * Builds the instance on the first call and returns that same one afterwards.
	 */
	public static ColoringContext getContext() {
		if (context == null) {
			context = new ColoringContext();
		}

		return context;
	}

	public Integer getRecentImage() {
		return recentImage;
	}

	public void setRecentImage(Integer recentImage) {
		this.recentImage = recentImage;
	}

	public Integer getSelectedColorPos() {
		return selectedColorPos;
	}

	public void setSelectedColorPos(Integer selectedColorPos) {
		this.selectedColorPos = selectedColorPos;
	}

	public String getAppDir() {
		return appDir;
	}

	public void setAppDir(String appDir) {
		this.appDir = appDir;
	}

	public boolean isMultiTouchSupport() {
		return multiTouchSupport;
	}

	public void setMultiTouchSupport(boolean multiTouchSupport) {
		this.multiTouchSupport = multiTouchSupport;
	}
}
