/*
 * Lets the user pick a Flickr photo and returns its large-image URL to the calling activity.
 * onCreate reads the API key from the Intent, sizes the grid to the screen and wires a tag
 * Gallery, arrow buttons and a search box held in a header ViewFlipper (child 0 is the title bar,
 * 1 is the search entry, 2 is the small progress bar). Each search runs on a new thread: one of
 * the synchronized fetch methods refills imagesArray from the Flickr REST API, then
 * addImagesToGrid renders it as HTML in a WebView. A tapped cell calls obj.myAction(index) through
 * the JavaScript bridge, which finishes with RESULT_OK and a "path" extra.
 */
package com.taldetor.android.flickr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.taldetor.android.util.ReflectionUtils;
import com.taldetor.android.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrSearchImagesActivity extends Activity {

    public static final String TAG = FlickrSearchImagesActivity.class.getSimpleName() + " - ";

    /**
     * Static copy of the "fApiKey" extra, set in onCreate; every request URL built by the fetch
     * methods uses it.
     */
    private static String FLICKRAPIKEY;

    private String searchText = "";
    /**
     * Shared by reference with TagsAdapter, so the Gallery shows exactly these entries in
     * insertion order.
     */
    ArrayList<String> tags = new ArrayList<String>();

    private String flickrApiKey = "";
    private String flickrApiSecret = "";

    /**
     * Pixel edge of each square grid cell; onCreate replaces the default with a value derived from
     * the screen width.
     */
    private double imageSize = 60;
    private int displayWidth = 0;

    /**
     * Result code for the "user photos" button, which finishes without a data Intent so the caller
     * can tell it apart from RESULT_OK.
     */
    public static int RESULT_GET_USER_IMAGES = 123;

    /**
     * Built by addImagesToGrid on a worker thread and read later inside its UI-thread Runnable, so
     * it must not be reassigned between those two steps.
     */
    private String innerHTML = "";

    /**
     * Cleared and refilled by each fetch; grid cell i and myAction(i) both index into it, so its
     * order must match the HTML that was last rendered.
     */
    public ArrayList<FlickrImage> imagesArray = new ArrayList<FlickrImage>();
    private WebView webView;
    private ProgressDialog progressDialog = null;
    private Activity self;

    private ViewFlipper headerFlipper;

    /**
     * per_page count used for tag-gallery searches; recomputed in onCreate.
     */
    private int imgCount = 33;
    private int imgCountInLine = 3;
    private Gallery gallery;

    /**
     * Pixels subtracted from the screen width before dividing it among the cells of a row.
     */
    private double rightLine = 2.1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        self = this;

        Intent flickrActivityIntent = getIntent();
        // Missing "fApiKey" aborts creation with IllegalStateException, so callers must always
        // supply it, and "fApiSecret" as well.
        if (flickrActivityIntent.hasExtra("fApiKey"))
            flickrApiKey = flickrActivityIntent.getStringExtra("fApiKey");
        else
            // activity is able to accept intent extras only if this extra exist
            throw new IllegalStateException();
        Log.i(TAG, "onCreate() - flickrApiKey: " + flickrApiKey);

        if (flickrActivityIntent.hasExtra("fApiSecret"))
            flickrApiSecret = flickrActivityIntent.getStringExtra("fApiSecret");
        else
            // activity is able to accept intent extras only if this extra exist
            throw new IllegalStateException();
        Log.i(TAG, "onCreate() - flickrApiSecret received");

        progressDialog = new ProgressDialog(self);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Loading, please wait...");

        tags.add("interesting");
        tags.add("art");
        tags.add("beach");
        tags.add("birthday");
        tags.add("california");
        tags.add("italy");
        tags.add("japan");
        tags.add("france");
        tags.add("wedding");
        tags.add("nature");
        tags.add("music");
        tags.add("party");
        tags.add("night");
        tags.add("snow");
        tags.add("travel");
        tags.add("london");
        tags.add("people");
        tags.add("sea");
        tags.add("sky");
        tags.add("photography");
        tags.add("summer");
        searchText = "interesting";

        setContentView(R.layout.flickr_get_images);

        Intent input = getIntent();
        if (input.hasExtra("fApiKey"))
            FLICKRAPIKEY = input.getStringExtra("fApiKey");
        else
            throw new IllegalStateException();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        this.displayWidth = displaymetrics.widthPixels;
        // Worked example: width 720 gives 720/120 = 6 cells per row and imgCount = (120/6)*6 =
        // 120; width 480 keeps 3 per row and gives 40*3 = 120; width 840 gives 7 and 17*7 = 119.
        // imgCount is therefore always 120 rounded down to a whole number of rows.
        if (displayWidth > 500)
            imgCountInLine = displayWidth / 120;
        imgCount = (120 / imgCountInLine) * imgCountInLine;

        if (displayWidth > 320)
            rightLine = 3.1;

        // With width 720 and rightLine 3.1 this gives (720 - 3.1) / 6 ≈ 119.48 px per cell.
        this.imageSize = (displayWidth - rightLine) / imgCountInLine;

        // small progress bar on title
        ProgressBar smallProgressBar = (ProgressBar) findViewById(R.id.title_refresh_progress);

        // Tapping the small progress bar returns the header to the title (child 0) without
        // cancelling the running fetch.
        smallProgressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                headerFlipper.setDisplayedChild(0);
            }
        });

        // Web view with images 
        webView = (WebView) findViewById(R.id.flickr_images_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // The name "obj" must match the onclick handler that addImagesToGrid writes into each
        // cell.
        webView.addJavascriptInterface(new JavascriptInterface(), "obj");
        webView.setClickable(true);
        webView.setInitialScale(100);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        gallery = (Gallery) findViewById(R.id.tags_gallery);
        gallery.setAdapter(new TagsAdapter(tags));
        gallery.setClickable(true);
        gallery.setSpacing(10);

        // Starts the Gallery centred: with 21 tags, index 10 is selected.
        gallery.setSelection(tags.size() / 2, true);
        gallery.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                showSmallProgress();

                // searchText is a field shared with the worker thread and the UI Runnables below,
                // which read it again when they run rather than capturing this value.
                searchText = (String) parent.getItemAtPosition(position);

                // start thread that search images by selected tag text and replace images in current grid (web view)
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // The "interesting" tag uses the interestingness list instead of a
                            // text search; all other tags go through flickrSearchPhoto with
                            // imgCount results.
                            if (searchText.equals("interesting")) {

                                searchText = "interesting";
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((TextView) findViewById(R.id.flickr_images_title)).setText("Flickr '" + searchText + "'");
                                        ((TextView) findViewById(R.id.flickr_images_title_progress)).setText("Flickr '" + searchText + "'");
                                    }
                                });

                                flickrGetInterestingPhotos(imgCount);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((TextView) findViewById(R.id.flickr_images_title)).setText("Flickr '" + searchText + "'");
                                        ((TextView) findViewById(R.id.flickr_images_title_progress)).setText("Flickr '" + searchText + "'");
                                    }
                                });

                                flickrSearchPhoto(searchText, imgCount);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        addImagesToGrid();
                    }
                }).start();
            }
        });

        Button leftButton = (Button) findViewById(R.id.flickr_getimage_arrow_left);
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrows only move the Gallery selection within 0..tags.size()-1; a fetch
                // starts only when an item is clicked.
                if (gallery.getSelectedItemPosition() + 1 < tags.size())
                    gallery.setSelection(gallery.getSelectedItemPosition() + 1, true);
            }
        });

        Button rightButton = (Button) findViewById(R.id.flickr_getimage_arrow_right);
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gallery.getSelectedItemPosition() - 1 >= 0)
                    gallery.setSelection(gallery.getSelectedItemPosition() - 1, true);
            }
        });

        // user flickr images button
        Button flickrUserPhotos = (Button) findViewById(R.id.flickr_user_photos);
        // When this returns false the button is hidden; otherwise a tap ends the activity with
        // RESULT_GET_USER_IMAGES.
        if (!ReflectionUtils.isApiMoreThan4()) 
            flickrUserPhotos.setVisibility(View.GONE);
        else flickrUserPhotos.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(FlickrSearchImagesActivity.RESULT_GET_USER_IMAGES);
                finish();
            }
        });

        // initial state of top bar
        headerFlipper = (ViewFlipper) findViewById(R.id.flickr_header_flipper);

        findViewById(R.id.flickr_search_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                headerFlipper.setDisplayedChild(1);
            }
        });

        findViewById(R.id.flickr_done_search_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // collapse keyboard
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // The text is not trimmed here, so whitespace-only input passes the empty check
                // below; flickrSearchPhoto(String) trims it before building the URL.
                searchText = ((EditText) findViewById(R.id.flickr_search_text)).getText().toString();
                headerFlipper.setDisplayedChild(0);
                if (searchText.equals("")) {
                    Utils.showToastShort(self, "Please enter text");
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.clearView();
                        }
                    });

                    ((TextView) findViewById(R.id.flickr_images_title)).setText("Flickr '" + searchText + "'");
                    ((TextView) findViewById(R.id.flickr_images_title_progress)).setText("Flickr '" + searchText + "'");

                    // start thread that search image by entered text and replace images in current grid (web view)
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // This overload sends no per_page, so the page size is left to the
                                // Flickr default. Errors are swallowed, and the grid is rebuilt
                                // from imagesArray regardless.
                                flickrSearchPhoto(searchText);
                            } catch (IOException e) {
                            } catch (JSONException e) {
                            }

                            addImagesToGrid();
                        }
                    }).start();

                    // The progress header is shown after the thread starts; addImagesToGrid
                    // switches back to child 0 once the HTML is loaded.
                    showSmallProgress();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.flickr_images_title)).setText("Flickr 'interesting'");
                ((TextView) findViewById(R.id.flickr_images_title_progress)).setText("Flickr 'interesting'");
            }
        });

        // Leaves the header on child 0; showSmallProgress below then switches it to the progress
        // bar.
        headerFlipper.setDisplayedChild(1);
        headerFlipper.setDisplayedChild(0);

        showSmallProgress();

        // start thread that get flickr interesting photos and put it in current grid (web view)
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The first load asks for 120 interesting photos rather than imgCount.
                    flickrGetInterestingPhotos(120);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                addImagesToGrid();
            }
        }).start();
    }

    /**
     * Synchronized on the activity, the same monitor as the three fetch methods, so the HTML is
     * never built while a fetch is clearing and refilling imagesArray. Each photo becomes an
     * imageSize-square div with its thumbnail centred as a background image and an onclick that
     * passes the photo's index to the JavaScript bridge.
     */
    private synchronized void addImagesToGrid() {
        this.innerHTML = "<html><head></head><body style = \"padding:0px\" marginwidth=\"0\" marginheight=\"0\" leftmargin=\"1\" topmargin=\"0\">";
        for (int i=0, len=imagesArray.size(); i < len;i++) {
            try {
                innerHTML = innerHTML + "<div style=\"width:" + imageSize + "px;height:"
                        + imageSize + "px;float:left;background-color: #dce0eb;background-repeat:no-repeat;background-position:center center;border-right:solid 1px #fff;border-bottom:solid 1px #fff;background-image:url('"
                        + imagesArray.get(i).getThumbUrl()
                        + "');\" onclick=\"obj.myAction("
                        + i
                        + ")\"></div>";
            } catch(IndexOutOfBoundsException e) {
               // Stops at the current end of the list if it holds fewer entries than len.
               break;
            }
        }
        innerHTML = innerHTML + "</body></html>";

        System.out.println(innerHTML);

        // WebView calls must run on the UI thread. The view is cleared and pointed at about:blank
        // before the new markup is loaded, and the header returns to the title bar.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                headerFlipper.setDisplayedChild(0);

                webView.clearView();
                webView.removeAllViews();
                webView.loadUrl("about:blank");
                webView.loadDataWithBaseURL(null, innerHTML, "text/html", "utf-8", null);
            }
        });
    }

    /**
     * Sets searchText to "interesting", downloads the list and joins its lines without separators.
     * It then cuts the JSON out of the response wrapper, from just after the first "(" to just
     * before the last character. Each photo becomes a FlickrImage with id "img" + index and large
     * (_b), small (_s) and thumbnail (_m) URLs. imagesArray is refilled with the same objects that
     * are returned.
     */
    public synchronized ArrayList<FlickrImage> flickrGetInterestingPhotos(int numberOfItems) throws IOException, JSONException{
        searchText = "interesting";
        Utils.dumpMemory();

        URL uri = new URL("http://api.flickr.com/services/rest/?method=flickr.interestingness.getList&api_key=" + FLICKRAPIKEY + "&per_page=" + numberOfItems + "&format=json");
        URLConnection Connection = uri.openConnection();
        StringBuilder sb = new StringBuilder();

        BufferedReader in = new BufferedReader( new InputStreamReader(Connection.getInputStream()));
        try {
            for (String s = in.readLine(); s != null; s = in.readLine()) {
                sb.append(s);
            }
        } finally {
            in.close();
        }
        Log.d("not good", sb.toString());

        // response is JSONP, cut out the JSON between the wrapper parentheses
        int startPosition = sb.toString().indexOf("(") + 1;
        int secondPosition = sb.toString().length() - 1;
        String cutString = sb.toString().substring(startPosition, secondPosition);
        System.out.println("INTERESTING___" +cutString);
        JSONObject result = new JSONObject(cutString);

        JSONObject innerObject = result.getJSONObject("photos");
        // get photo info
        JSONArray photoArray = innerObject.getJSONArray("photo");

        // temp array with images from single flickr tag name searching
        imagesArray.clear();
        ArrayList<FlickrImage> tempImages = new ArrayList<FlickrImage>();

        for (int i=0; i < photoArray.length(); i++) {
            JSONObject item = photoArray.getJSONObject(i);
            FlickrImage fr = new FlickrImage();
            fr.setId("img" + i);
            // large image url
            fr.setLargeUrl(constructFlickrImgUrl(item) + "_b.jpg");
            // small image url
            fr.setSmallUrl(constructFlickrImgUrl(item) + "_s.jpg");
            // thumb url
            fr.setThumbUrl(constructFlickrImgUrl(item) + "_m.jpg");
            tempImages.add(fr);

            imagesArray.add(fr);
        }

        return tempImages;
    }

    /**
     * Same download, unwrap and parse steps as flickrGetInterestingPhotos, but using a
     * flickr.photos.search text query URL-encoded as UTF-8 and limited to numberOfItems per page.
     * It leaves searchText unchanged.
     */
    public synchronized ArrayList<FlickrImage> flickrSearchPhoto(String searchPattern, int numberOfItems) throws IOException, JSONException {

        Utils.dumpMemory();

        URL url = new URL("http://api.flickr.com/services/rest/?method=flickr.photos.search&text=" + URLEncoder.encode(searchPattern, "UTF-8")
                + "&api_key=" + FLICKRAPIKEY + "&per_page=" + numberOfItems + "&format=json");

        URLConnection Connection = url.openConnection();
        StringBuilder sb = new StringBuilder();

        BufferedReader in = new BufferedReader( new InputStreamReader(Connection.getInputStream()));
        try {
            for (String s = in.readLine(); s != null; s = in.readLine()) {
                sb.append(s);
            }
        } finally {
            in.close();
        }
        Log.d("not good", sb.toString());

        int startPosition = sb.toString().indexOf("(") + 1;
        int secondPosition = sb.toString().length() - 1;
        String cutString = sb.toString().substring(startPosition, secondPosition);

        JSONObject result = new JSONObject(cutString);

        JSONObject innerObject = result.getJSONObject("photos");
        // get photo info
        JSONArray photoArray = innerObject.getJSONArray("photo");

        // temp array with images from single flickr tag name searching
        imagesArray.clear();
        ArrayList<FlickrImage> tempImages = new ArrayList<FlickrImage>();

        for (int i=0; i < photoArray.length(); i++) {
            JSONObject item = photoArray.getJSONObject(i);
            FlickrImage fr = new FlickrImage();
            fr.setId("img" + i);
            // large image url
            fr.setLargeUrl(constructFlickrImgUrl(item) + "_b.jpg");
            // small image url
            fr.setSmallUrl(constructFlickrImgUrl(item) + "_s.jpg");
            // thumb url
            fr.setThumbUrl(constructFlickrImgUrl(item) + "_m.jpg");
            tempImages.add(fr);

            imagesArray.add(fr);
        }

        return tempImages;
    }

    /**
     * Trims the pattern, then runs the same search without a per_page limit; the tag list and the
     * search box both feed it through the shared searchText field.
     */
    public synchronized ArrayList<FlickrImage> flickrSearchPhoto(String searchPattern) throws IOException, JSONException {
        searchPattern = searchPattern.trim();
        System.out.println("searching :::: " + searchPattern);
        Utils.dumpMemory();

        URL url = new URL("http://api.flickr.com/services/rest/?method=flickr.photos.search&text=" + URLEncoder.encode(searchPattern, "UTF-8")
                + "&api_key=" + FLICKRAPIKEY  + "&format=json");

        System.out.println("url is :" + url.toString());

        URLConnection Connection = url.openConnection();
        StringBuilder sb = new StringBuilder();

        BufferedReader in = new BufferedReader( new InputStreamReader(Connection.getInputStream()));
        try {
            for (String s = in.readLine(); s != null; s = in.readLine()) {
                sb.append(s);
            }
        } finally {
            in.close();
        }
        Log.d("not good", sb.toString());

        int startPosition = sb.toString().indexOf("(") + 1;
        int secondPosition = sb.toString().length() - 1;
        String cutString = sb.toString().substring(startPosition, secondPosition);

        JSONObject result = new JSONObject(cutString);

        JSONObject innerObject = result.getJSONObject("photos");
        // get photo info
        JSONArray photoArray = innerObject.getJSONArray("photo");

        // temp array with images from single flickr tag name searching
        imagesArray.clear();
        ArrayList<FlickrImage> tempImages = new ArrayList<FlickrImage>();

        for (int i=0; i < photoArray.length(); i++) {
            JSONObject item = photoArray.getJSONObject(i);
            FlickrImage fr = new FlickrImage();
            fr.setId("img" + i);
            // large image url
            fr.setLargeUrl(constructFlickrImgUrl(item) + "_b.jpg");
            // small image url
            fr.setSmallUrl(constructFlickrImgUrl(item) + "_s.jpg");
            // thumb url
            fr.setThumbUrl(constructFlickrImgUrl(item) + "_m.jpg");
            tempImages.add(fr);

            imagesArray.add(fr);

            System.out.println(fr.getThumbUrl());
        }

        return tempImages;
    }

    // get image url
    private String constructFlickrImgUrl(JSONObject input) throws JSONException {
        String FARMID = encodeUrlPart(input.getString("farm"));
        String SERVERID = encodeUrlPart(input.getString("server"));
        String SECRET = encodeUrlPart(input.getString("secret"));
        String ID = encodeUrlPart(input.getString("id"));
        return "http://farm" + FARMID + ".static.flickr.com/" + SERVERID + "/" + ID + "_" + SECRET;
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the checked exception is rethrown
     * unchecked rather than declared.
     */
    private static String encodeUrlPart(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Child 2 of the header flipper holds the small progress bar.
     */
    private void showSmallProgress() {
        // key 2 show small progress bar on title
        headerFlipper.setDisplayedChild(2);
    }

    /**
     * Returns the header to the title bar, child 0.
     */
    private void removeSmallDialog() {
        headerFlipper.setDisplayedChild(0);
    }

    /**
     * Interface for onclick action on grid item
     */
    class JavascriptInterface {

        /**
         * The annotation exposes the method to page JavaScript. WebView invokes it on its own
         * bridge thread, not the UI thread, so the dialog is posted to the UI thread and skipped
         * once the activity is finishing. The id is the cell index written by addImagesToGrid, and
         * the result's "path" extra carries that photo's large-image URL.
         */
        @android.webkit.JavascriptInterface
        public void myAction(int id) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!isFinishing())
                        progressDialog.show();
                }
            });

            Intent resultData = new Intent();
            resultData.putExtra("path", imagesArray.get(id).getLargeUrl());

            self.setResult(RESULT_OK, resultData);
            self.finish();
        }
    }

    /**
     * Backs the tag Gallery. The item id is the position, getItem returns the tag string that
     * onItemClick casts back to String, and getView inflates a fresh row each call instead of
     * reusing convertView.
     */
    class TagsAdapter extends BaseAdapter {
        private ArrayList<String> tags;

        public TagsAdapter(ArrayList<String> items) {
            this.tags = items;
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Object getItem(int position) {
            return tags.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = self.getLayoutInflater().inflate(R.layout.flickr_tags_item, null);
            ((TextView)v.findViewById(R.id.tag_item_text)).setText(tags.get(position));
            return v;
        }
    }
}
