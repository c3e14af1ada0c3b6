package com.taldetor.android.flickr;

/**
 * One Flickr photo as the screens show it: its title and the addresses of its sizes (the thumb
 * in the grid, the small one as the header picture, the large one handed back when picked).
 */
public class FlickrImage {
	/**
	 * Every field stays null until its setter is called; this class parses nothing itself.
	 */
	private String id;
	private String title;
	private String largeUrl;
	private String smallUrl;
	private String thumbUrl;

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLargeUrl() {
		return largeUrl;
	}

	public void setLargeUrl(String largeUrl) {
		this.largeUrl = largeUrl;
	}

	public String getSmallUrl() {
		return smallUrl;
	}

	public void setSmallUrl(String smallUrl) {
		this.smallUrl = smallUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
}
