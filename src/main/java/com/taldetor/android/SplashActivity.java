/*
 * Shows a full-screen splash layout with no title bar, then after SPLASH_DISPLAY_LENGHT (4000 ms)
 * starts the colouring activity and finishes itself so that Back does not return here. The delayed
 * start is posted on a Handler owned by this activity. onDestroy removes anything still queued on
 * that Handler.
 */
package com.taldetor.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.bramerel.color.cartoon.ColoringActivity;

public class SplashActivity extends Activity {

    public static final int REQUEST_GET_ACCOUTS = 123;
    public static final String LOGTAG = "sin-spash";
    private final int SPLASH_DISPLAY_LENGHT = 4000;
    private MediaPlayer mediaPlayer;
    private ProgressDialog progressDialog = null;
    /**
     * Created with the activity on the main thread, so posted runnables run on the main looper.
     */
    private final Handler handler = new Handler();
    /**
     * Called when the activity is first created.
     */
    
    @Override
    public void onCreate(Bundle icicle) {
    	
        super.onCreate(icicle);

        Log.d(L.LOGTAG, "Splash.onCreate()");


 
        // Window features must be requested before setContentView, or the request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.splashscreen);
        
       
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                /* Start the main coloring activity. */
                Intent mainIntent = new Intent(SplashActivity.this, ColoringActivity.class);
                SplashActivity.this.startActivity(mainIntent);
                // finish drops the splash from the back stack once the next screen has been
                // started.
                SplashActivity.this.finish();
            }
        }, SPLASH_DISPLAY_LENGHT);

        
    }
    
	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Left during the splash time: the colouring screen is not started after all.
		handler.removeCallbacksAndMessages(null);
		System.gc();
		Log.d(L.LOGTAG,"Splash.onDestroy()");

	}
    
}
