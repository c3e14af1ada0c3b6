/*
 * Opens a sign-in page in a full-screen WebView and hands the final callback URL back to the
 * caller. onCreate loads the URL passed as the "query" extra with JavaScript enabled.
 * PicasaWebViewClient watches each navigation, and one that starts with REDIRECT_URI ends the
 * activity with RESULT_OK and the whole URL as the extra "url". The back key finishes with
 * RESULT_CANCELED instead.
 */
package com.taldetor.android.picasa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taldetor.android.L;

public class PicasaWebAuthentication extends Activity {
    public static final String TAG = "PicasaWebAuthentication - ";
    /**
     * Callback prefix matched in shouldOverrideUrlLoading; a navigation to it marks the end of
     * sign-in.
     */
    public static final String REDIRECT_URI     = "picasa-android:///";
    public static final String CANCEL_URI = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.picasa_authentication);
        
        //retrieve extras
        Intent i = getIntent();
        // The caller must supply the page to open as the "query" extra.
        String url = i.getExtras().getString("query");
        
        // setup webview
        WebView webView = (WebView) findViewById(R.id.picasa_webview);
        webView.setWebViewClient(new PicasaWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        // get the authentication page to authenticate
        webView.loadUrl(url);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always ends with RESULT_CANCELED and an empty intent. Every key, back included, is
        // still passed on to the superclass.
        if ( keyCode == KeyEvent.KEYCODE_BACK) {
            
            L.d(TAG, "Finishing PicasaWebAuthentication Activity...");
            
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private class PicasaWebViewClient extends WebViewClient
    {   
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
            // Without its query, which on the callback holds the sign-in's token and verifier.
            System.out.println(TAG + "shouldOverrideUrlLoading : Redirect URL: "+url.split("\\?")[0]);

            // check for our custom callback protocol otherwise use default
            // behavior
            if (url.startsWith(REDIRECT_URI))
            {
                // The full URL, query included, is returned so the caller can read the callback
                // parameters from it.
                Intent intent = new Intent();
                intent.putExtra("url", url);
                setResult(RESULT_OK, intent);
            
                finish();
                
                // Returning true keeps the WebView from loading the callback URL itself. Returning
                // false for any other URL lets it load as usual.
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Errors are only logged. The page stays open and no result is set until back is
            // pressed or the callback arrives.
            System.out.println("ERROR : failingUrl = " + failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            System.out.println(TAG + "onPageStarted : URL: "+url);
            
            super.onPageStarted(view, url, favicon);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            System.out.println(TAG + "onPageFinished : URL: "+url);
            
            super.onPageFinished(view, url);
        }
        
        
    }

}
