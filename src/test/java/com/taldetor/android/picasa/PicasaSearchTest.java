/*
 * Tests PicasaSearchImagesActivity against the stub's public photos: the featured photos shown on
 * opening, a tag picked from the tag gallery, typed search words, and the URL returned for a
 * picked photo. Each step waits through shown until the web view gets a page different from the
 * one before. shown then turns the page's photo links into titles by matching each entry of the
 * activity's imagesArray against the stub photo ids. The order of titles in each assertion is the
 * order of the grid.
 */
package com.taldetor.android.picasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;

import com.taldetor.android.Wait;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.PicasaStub;
import stubs.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class PicasaSearchTest {

	@ClassRule
	public static StubServerRule server = new StubServerRule();

	@Test
	public void featuredThenATagThenTypedWordsAndThePickedPhotosUrl() throws Exception {
		PicasaSearchImagesActivity search = Robolectric.buildActivity(PicasaSearchImagesActivity.class).setup().get();
		ShadowWebView page = shadowOf((WebView) search.findViewById(R.id.picasa_returned_images_web_view));
		// Opening the screen must show exactly the stub photos marked featured, in the stub's
		// order.
		List<String> featured = new ArrayList<String>();
		for (PicasaStub.Photo photo : PicasaStub.PUBLIC) {
			if (photo.featured) featured.add(photo.title);
		}
		assertEquals(featured, shown(search, page, null));

		Gallery tags = (Gallery) search.findViewById(R.id.tags_gallery);
		// Finds the tag's position in the activity's own tag list, so the test does not depend on
		// the order of the tags.
		tags.performItemClick(null, search.tags.indexOf("snow"), 0);
		// Passing the current page makes the wait hold out for the filtered page.
		assertEquals(List.of("Snowy hills"), shown(search, page, page.getLastLoadDataWithBaseURL().data));

		search.findViewById(R.id.picasa_search_btn).performClick();
		EditText words = (EditText) search.findViewById(R.id.picasa_search_text);
		shadowOf(search).setCurrentFocus(words);
		words.setText("Travel");
		search.findViewById(R.id.picasa_done_search_btn).performClick();
		// The three titles must come in this order for the search on "Travel".
		assertEquals(List.of("Old town", "Lighthouse", "Mountain lake"), shown(search, page, page.getLastLoadDataWithBaseURL().data));

		((PicasaSearchImagesActivity.JavascriptInterface) page.getJavascriptInterface("obj")).myAction(1);
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		String path = shadowOf(search).getResultIntent().getStringExtra("path");
		// The returned URL ends in the photo's id, then the "s288" size segment and the file name.
		assertTrue(path, path.endsWith("/" + PicasaStub.PUBLIC.get(3).id + "/s288/photo.png"));
	}

	/**
	 * The titles of the photos in the grid once the page has changed from the previous one. The
	 * page goes in as it is, not as a data URL, which would cut it at its first '#' colour.
	 */
	private static List<String> shown(PicasaSearchImagesActivity search, ShadowWebView page, String previous) throws Exception {
		// A null previous page means any loaded page counts, which the first call uses.
		Wait.until(() -> page.getLastLoadDataWithBaseURL() != null && !page.getLastLoadDataWithBaseURL().data.equals(previous));
		List<String> titles = new ArrayList<String>();
		// The number of myAction calls in the page gives the number of grid cells; the cell at
		// index i is matched to a stub photo by the "/id/" part of its URL.
		for (int i = 0; i < page.getLastLoadDataWithBaseURL().data.split("obj.myAction").length - 1; i++) {
			for (PicasaStub.Photo photo : PicasaStub.PUBLIC) {
				if (search.imagesArray.get(i).getUrl().contains("/" + photo.id + "/")) titles.add(photo.title);
			}
		}
		return titles;
	}
}
