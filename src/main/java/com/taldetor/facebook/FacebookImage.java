package com.taldetor.facebook;

/**
 * One cell of a Facebook grid: an album, a friend or a photo. imageUrl is what the cell shows
 * (a photo's small picture) and imageSource a photo's full-size picture.
 */
public class FacebookImage {

	/**
	 * Every field starts empty rather than null, so a getter returns null only after a setter was
	 * given null.
	 */
	private String imageId = "";
	private String imageTitle = "";
	private String imageUrl = "";
	private String imageSource = "";

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getImageTitle() {
		return imageTitle;
	}

	public void setImageTitle(String imageTitle) {
		this.imageTitle = imageTitle;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageSource() {
		return imageSource;
	}

	public void setImageSource(String imageSource) {
		this.imageSource = imageSource;
	}
}
