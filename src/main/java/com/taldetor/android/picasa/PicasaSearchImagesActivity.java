/*
 * Shows a grid of photo thumbnails from a public JSON photo feed and returns the chosen photo's
 * URL to the calling activity. On start it fetches the featured feed. A tap on a gallery tag or a
 * typed search fetches a keyword feed instead. Each fetch runs on a new thread, parses the entries
 * into a fresh PicasaItem list and swaps it into imagesArray. addImagesToGrid then writes an HTML
 * page of clickable tiles and loads it into the WebView on the UI thread. A tile's onclick calls
 * the JavaScript bridge, which returns the item's URL as "path" and finishes, while the
 * user-photos button finishes with RESULT_GET_USER_IMAGES.
 */
package com.taldetor.android.picasa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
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

import com.taldetor.android.picasa.model.PicasaItem;
import com.taldetor.android.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicasaSearchImagesActivity extends Activity {

    public static final String TAG = PicasaSearchImagesActivity.class.getSimpleName() + " - ";
    /**
     * Result code sent back when the user-photos button closes the screen, so the caller can tell
     * it apart from RESULT_OK with a chosen photo.
     */
    public static int RESULT_GET_USER_IMAGES = 123;
    
    private String searchText = "";
    ArrayList<String> tags = new ArrayList<String>();
    /**
     * Edge length in pixels of each square tile; onCreate replaces the default with the screen
     * width divided among the tiles of one row.
     */
    private double imageSize = 60;
    /**
     * HTML of the last built grid page, written by addImagesToGrid and read later on the UI thread
     * when the page is loaded.
     */
    private String innerHTML = "";
    
    /**
     * Each fetch fills a fresh list and then puts it here whole, so the fetch threads, the page
     * builder and the page's taps never see a list that is being changed.
     */
    public volatile ArrayList<PicasaItem> imagesArray = new ArrayList<PicasaItem>();
    private WebView webView = null;   
    private Activity self;
    private Gallery gallery;
 
    private ViewFlipper headerFlipper;
    private ProgressDialog progressDialog = null;
    /**
     * Number of results asked of the feed; onCreate replaces 33 with a whole number of rows.
     */
    private int imgCount = 33;
    private int imgCountInLine;
    private int displayWidth;
    /**
     * Pixels taken off the screen width before it is split into tiles.
     */
    private double rightLine;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        self = this; 
        
        // Shown only after a tile is tapped, while the activity closes; cancelable so the user can
        // dismiss it.
        progressDialog = new ProgressDialog(self);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Loading, please wait...");
 
        // These tags fill the gallery. Each one is sent as a search query when tapped, except
        // "interesting", which loads the featured feed instead.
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
         
        setContentView(R.layout.picasa_get_images);
        
        headerFlipper = (ViewFlipper) findViewById(R.id.picasa_header_flipper);
            
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        displayWidth = dm.widthPixels;
        // Wide screens get one tile per 120 pixels and others get three. E.g. width 720 gives
        // 720/120 = 6 per row and imgCount = (60/6)*6 = 60. Width 1000 gives 8 per row and
        // (60/8)*8 = 7*8 = 56, so the requested count fills whole rows.
        if (displayWidth > 500) {
            imgCountInLine = displayWidth / 120;
        } else {
            imgCountInLine = 3;
        }
        imgCount = (60 / imgCountInLine) * imgCountInLine;
        rightLine = 2.1;
        if (displayWidth > 320) {
            rightLine = 3.1;
        }
        
        // E.g. width 720 gives (720 - 3.1) / 6 ≈ 119.48 px per tile. It is kept as a double, so
        // the fraction reaches the CSS width.
        imageSize = (dm.widthPixels - rightLine) / imgCountInLine;
        ProgressBar smallProgressBar = (ProgressBar) findViewById(R.id.picasa_progressbar_small);
        // Tapping the small progress bar brings back header child 0 without stopping the running
        // fetch.
        smallProgressBar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                headerFlipper.setDisplayedChild(0);
            }
        });
        webView = (WebView) findViewById(R.id.picasa_returned_images_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript must be on for this bridge, which page scripts reach as obj. Each tile's
        // onclick calls obj.myAction(index).
        webView.addJavascriptInterface(new JavascriptInterface(), "obj");
        webView.setClickable(true);
        webView.setInitialScale(100);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        gallery = (Gallery) findViewById(R.id.tags_gallery);
        gallery.setAdapter(new TagsAdapter(tags));
        gallery.setClickable(true);
        gallery.setSpacing(10);
        // Starts in the middle: 21 tags / 2 gives index 10, "music".
        gallery.setSelection(tags.size()/2, true);
        gallery.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                showSmallProgress();
                 
                // The adapter's getItem returns the tag string, so the cast holds. searchText is
                // then read by the worker thread and the posted title updates.
                searchText = (String) parent.getItemAtPosition(position);
                // The network work stays off the UI thread; title changes are posted back to it
                // with runOnUiThread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            if (searchText.equals("interesting")) {
                                searchText = "interesting";
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ((TextView)findViewById(R.id.picasa_images_title)).setText("Picasa '" + searchText + "'");
                                        ((TextView)findViewById(R.id.picasa_images_title_progress)).setText("Picasa '" + searchText + "'");
                                    }
                                });
                                picasaFeaturedPhotos();
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ((TextView)findViewById(R.id.picasa_images_title)).setText("Picasa '" + searchText + "'");
                                        ((TextView)findViewById(R.id.picasa_images_title_progress)).setText("Picasa '" + searchText + "'");
                                    }
                                });
                                picasaSearchPhoto(searchText);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs even after a failed fetch. The grid is then rebuilt from what
                        // imagesArray still holds, the previous results.
                        addImagesToGrid();
                    }
                }).start();
            }
        });
         
        Button btnSearchPrev = (Button) findViewById(R.id.picasa_getimage_arrow_left);
        btnSearchPrev.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Moves the selection one tag to the right, stopping at the last tag. Selecting
                // alone does not fetch; only a tap does.
                if ((gallery.getSelectedItemPosition() + 1) < tags.size()) {
                    gallery.setSelection(gallery.getSelectedItemPosition() + 1, true);
                }
            }
        });
         
        Button btnSearchNext = (Button) findViewById(R.id.picasa_getimage_arrow_right);
        btnSearchNext.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Moves the selection one tag to the left, stopping at index 0.
                if ((gallery.getSelectedItemPosition() - 1) >= 0) {
                    gallery.setSelection(gallery.getSelectedItemPosition() - 1, true);
                }
            }
        });
 
        Button btnUserPhotos = (Button) findViewById(R.id.picasa_user_photos);
        btnUserPhotos.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_GET_USER_IMAGES);
                finish();
            }
        });
 
        // Shows header child 1, where the search text is typed; the done button returns to child
        // 0.
        findViewById(R.id.picasa_search_btn).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                headerFlipper.setDisplayedChild(1);
            }
        });
 
        findViewById(R.id.picasa_done_search_btn).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
 
                // Only an exact empty string is refused below; text made only of spaces is still
                // sent as a query.
                searchText = ((EditText) findViewById(R.id.picasa_search_text)).getText().toString();
               
                headerFlipper.setDisplayedChild(0);
                 
                if (searchText.equals("")) {
                    Utils.showToastShort(self, "Please enter text");
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            webView.clearView();
                        }
                    });
                     
                    ((TextView)findViewById(R.id.picasa_images_title)).setText("Picasa '" + searchText + "'");
                    ((TextView)findViewById(R.id.picasa_images_title_progress)).setText("Picasa '" + searchText + "'");
                     
                    // Fetch errors are dropped here without logging, and the grid is then rebuilt
                    // from the previous results.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                picasaSearchPhoto(searchText);
                            } catch (IOException e) {
                            } catch (JSONException e) {
                            }
                            addImagesToGrid();
                        }
                    }).start();
                     
                    // The progress header appears once the thread is started. addImagesToGrid
                    // later switches back to child 0.
                    showSmallProgress();
                }
            }
        });
    }
 
    /**
     * Runs once the views exist. It sets the titles to the starting tag, shows the progress header
     * and fetches the featured feed, whose grid then replaces the progress header.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        runOnUiThread(new Runnable() {
            public void run() {
                ((TextView)findViewById(R.id.picasa_images_title)).setText("Picasa 'interesting'");
                ((TextView)findViewById(R.id.picasa_images_title_progress)).setText("Picasa 'interesting'");
            }
        });
        
        headerFlipper.setDisplayedChild(1);
        headerFlipper.setDisplayedChild(0);
        showSmallProgress();
         
        new Thread(new Runnable() {
            public void run() {
                try {
                    picasaFeaturedPhotos();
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
     * Synchronized, so two finished fetches cannot write innerHTML at the same time. Each tile's
     * onclick passes its index in the list read here, and myAction later looks that index up in
     * imagesArray.
     */
    private synchronized void addImagesToGrid() {
        innerHTML = "<html><head></head><body style = \"padding:0px\" marginwidth=\"0\" marginheight=\"0\" leftmargin=\"1\" topmargin=\"0\">";
        
        // Read once into a local, so the loop works on one list even if a fetch swaps imagesArray
        // meanwhile.
        ArrayList<PicasaItem> images = imagesArray;
        int picturesCount = images.size();
        
        for (int i = 0; i < picturesCount; i++) {
            try {
            // The thumbnail URL goes through encodeStyleUrl because it sits inside url('...')
            // within a double-quoted style attribute.
            innerHTML += "<div style=\"width:" + imageSize + "px;height:" + imageSize + "px;float:left;" +
                    "background-color: #dce0eb;" +
                    "background-repeat:no-repeat;background-position:center center;" +
                    "border-right:solid 1px #fff;border-bottom:solid 1px #fff;" +
                    "background-image:url('" +  encodeStyleUrl(images.get(i).getThumb()) + "');" +
                    "\" onclick=\"obj.myAction(" + i + ")" + "\"></div>";
            } catch (IndexOutOfBoundsException e) {
                // A list in imagesArray is never changed, so this is not reached.
                break;
            }
        }
 
        innerHTML += "</body></html>";
 
        // WebView calls must run on the UI thread. The view is cleared and reset to about:blank
        // before the new HTML loads, and header child 0 replaces any progress bar.
        runOnUiThread(new Runnable() {
            public void run() {
                headerFlipper.setDisplayedChild(0);
                
                webView.clearView();
                webView.removeAllViews();
                webView.loadUrl("about:blank");
                webView.loadDataWithBaseURL(null, innerHTML, "text/html", "utf-8", null);
            }
        });
    }
 
    public void picasaFeaturedPhotos() throws IOException, JSONException {
        // max-results is imgCount, so the feed is asked for whole rows of tiles.
        URL url = new URL("http://picasaweb.google.com/data/feed/base/featured?alt=json&kind=photo&access=public&slabel=featured&hl=en_US&max-results=" + imgCount);
        URLConnection googleConnection = url.openConnection();
        StringBuilder sb = new StringBuilder();
        // readLine drops line breaks, so the body is joined into one line, which JSON parsing
        // ignores. The reader is closed in finally even when a read fails, and an IOException
        // leaves imagesArray unchanged.
        BufferedReader in = new BufferedReader(new InputStreamReader(googleConnection.getInputStream()));
        String line;
        try {
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            in.close();
        }
        String str = sb.toString();

        JSONObject jsonObject = new JSONObject(str);
        JSONObject feedObject = jsonObject.getJSONObject("feed");
        // A missing "feed" or "entry" throws here, so the previous list is kept.
        JSONArray picturesArray = feedObject.getJSONArray("entry");
        
        ArrayList<PicasaItem> found = new ArrayList<PicasaItem>();

        int picturesCount = picturesArray.length();
        
        PicasaItem item;
        String smallUrl;
        for (int i = 0; i < picturesCount; i++) {
            item = new PicasaItem();
            // Thumbnail 1 becomes the grid image and thumbnail 2 the returned URL. An entry with
            // fewer than three thumbnails throws JSONException and the previous list is kept.
            smallUrl = picturesArray.getJSONObject(i).getJSONObject("media$group").getJSONArray("media$thumbnail").getJSONObject(1)
                    .getString("url");
            smallUrl = smallUrl.replaceAll("s144", "s288");
            item.setThumb(smallUrl);
            item.setUrl(picturesArray.getJSONObject(i).getJSONObject("media$group").getJSONArray("media$thumbnail").getJSONObject(2).getString("url"));
            found.add(item);
        }
        // Only a fully parsed feed reaches this swap, which the volatile field makes visible to
        // the other threads.
        imagesArray = found;
    }
 
    public void picasaSearchPhoto(final String searchString) throws IOException, JSONException {
        // URLEncoder applies form encoding in UTF-8, e.g. "new york" becomes new+york and "é"
        // becomes %C3%A9.
        URL url = new URL("http://picasaweb.google.com/data/feed/base/all?alt=json&kind=photo&access=public&filter=1&q=" + URLEncoder.encode(searchString, "UTF-8") + "&hl=en_US&max-results=" + imgCount);
        URLConnection googleConnection = url.openConnection();
        StringBuilder sb = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(googleConnection.getInputStream()));
        String line;
        try {
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            in.close();
        }
        String str = sb.toString();

        // Writes the whole response body to standard output.
        System.out.println("TAGS ______________" + str);

        JSONObject jsonObject = new JSONObject(str);
        JSONObject feedObject = jsonObject.getJSONObject("feed");
        JSONArray picturesArray = feedObject.getJSONArray("entry");
        
        ArrayList<PicasaItem> found = new ArrayList<PicasaItem>();

        int picturesCount = picturesArray.length();
        
        PicasaItem item;
        String smallUrl;
        for (int i = 0; i < picturesCount; i++) {
            item = new PicasaItem();

            // Uses the same entry layout as the featured feed: thumbnail 1 for the grid and
            // thumbnail 2 as the returned URL. An entry short of either throws, and the previous
            // list is kept.
            smallUrl = picturesArray.getJSONObject(i).getJSONObject("media$group").getJSONArray("media$thumbnail").getJSONObject(1)
                    .getString("url");
            smallUrl = smallUrl.replaceAll("s144", "s288");

            System.out.println("Res :: " + smallUrl);

            item.setThumb(smallUrl);
            item.setUrl(picturesArray.getJSONObject(i).getJSONObject("media$group").getJSONArray("media$thumbnail").getJSONObject(2).getString("url"));
            found.add(item);
        }
        imagesArray = found;
    }
 
    /**
     * Makes a URL fit inside a single-quoted CSS url() within a double-quoted style attribute. &
     * becomes &amp;. Control characters, space, DEL, quotes, backslash and angle brackets become
     * %XX, e.g. a space becomes %20 and ' becomes %27, so none can end the url(), the attribute or
     * the tag. Null gives url('').
     */
    private static String encodeStyleUrl(String url) {
        if (url == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '&') {
                sb.append("&amp;");
            } else if (c < 0x21 || c == 0x7f || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>') {
                // E.g. '"' (0x22) becomes %22 and '<' (0x3C) becomes %3C. %02X always gives two
                // uppercase hex digits here, since every escaped character is below 0x80.
                sb.append('%').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
 
    /**
     * Header child 2 holds the small progress bar.
     */
    private void showSmallProgress() {
        headerFlipper.setDisplayedChild(2);
    }
 
    /**
     * Sets the same header state that addImagesToGrid sets when a page loads.
     */
    private void removeSmallDialog() {
        headerFlipper.setDisplayedChild(0);
    }
 
    /**
     * Bound as "obj" in onCreate. WebView calls these methods on a background thread, not the UI
     * thread, which is why the dialog is posted.
     */
    class JavascriptInterface {
        @android.webkit.JavascriptInterface
        public void myAction(final int position) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        progressDialog.show();
                    }
                }
            });
             
            Intent intent = new Intent();
            // The index comes from the page's onclick. It is looked up in the list imagesArray
            // holds at tap time, and that item's full URL goes back as the extra "path".
            intent.putExtra("path", imagesArray.get(position).getUrl());
            // setResult and finish go through self, the activity captured in onCreate.
            self.setResult(Activity.RESULT_OK, intent);
            self.finish();
        }
    }
 
    /**
     * Adapts the tag list for the gallery; each item id is its position.
     */
    class TagsAdapter extends BaseAdapter {
        private ArrayList<String> tags;
 
        public TagsAdapter(ArrayList<String> items) {
            this.tags = items;
        }
 
        public int getCount() {
            return tags.size();
        }
 
        public Object getItem(int position) {
            return tags.get(position);
        }
 
        public long getItemId(int position) {
            return position;
        }
 
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and filled with the tag at that position.
            View itemLayout = self.getLayoutInflater().inflate(R.layout.picasa_tags_item, null);
            ((TextView)itemLayout.findViewById(R.id.tag_item_text)).setText(tags.get(position));
 
            return itemLayout;
        }
    }
}
