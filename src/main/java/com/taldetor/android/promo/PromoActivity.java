/*
 * Shows one randomly picked promoted app from PromoManager's shared list, with Install, Quit and
 * More buttons. onCreate reads three optional string extras and inflates the layout.
 * initPromoDialog then looks up the views and wires the buttons before showPromoDialog fills them,
 * because the fill writes to the view fields that the lookup sets. Install and More act only when
 * the network is available, and Install passes the chosen app and a referrer string to
 * NetUtils.install. Quit ends with RESULT_OK and Back with RESULT_CANCELED; no app is shown unless
 * PromoManager.getPromoApps has already filled the list.
 */
package com.taldetor.android.promo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.activity.OtherGamesActivity;
import com.taldetor.android.util.ActivityUtil;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.Utils;

public class PromoActivity extends Activity{

    /********************************** Fields ***********************************/
    public static final String APP_TYPE_KEY = "appType";
    public static final String CONFIG_VERSION_KEY = "configVersion";
    public static final String APP_ID_KEY = "appId";
    
	private ImageView promoAppIcon					= null;
	private ImageView promoAppScreenshot	        = null;
	private TextView promoAppName					= null;
	private TextView promoAppDesc					= null;
	
	private Button promoQuitButton					= null;
	private Button promoInstallButton				= null;
	private Button promoMoreButton					= null;
	
	/**
	 * Chosen once per onCreate by showPromoDialog; it stays null when the manager's list is null
	 * or empty, and the Install listener then does nothing.
	 */
	private PromoApp promoApp						= null;
	
	/**
	 * Each stays the empty string when its extra is absent; appType and appId are joined into the
	 * Install referrer, and appType is also passed to NetUtils.install.
	 */
	private String appType = "";
	private String configVersion = "";
	private String appId = "";
	
    /********************************** Methods **********************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        ActivityUtil.noNotificationBar(this);
        ActivityUtil.noTitleBar(this);
        
        Intent i = getIntent();
        if (i.hasExtra(APP_TYPE_KEY))
        	appType = i.getStringExtra(APP_TYPE_KEY);

        if (i.hasExtra(CONFIG_VERSION_KEY))
        	configVersion = i.getStringExtra(CONFIG_VERSION_KEY);
        
        if (i.hasExtra(APP_ID_KEY))
        	appId = i.getStringExtra(APP_ID_KEY);

        
        setContentView(R.layout.si_common_promo_dialog);
        // Listeners are wired before a promo app is picked. If no app is available, the buttons
        // still exist and Install does nothing.
        initPromoDialog();
        // Must follow initPromoDialog, since it writes to the view fields that initPromoDialog
        // looks up.
        showPromoDialog();

	}
	
	/* ====================================================== */
	/* ====================== OVERRIDE ====================== */
	/* ====================================================== */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only Back sets a result here; the event still goes to super, so the default Back
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/* ========= Prepare And Show Promo Dialog ========== */
	
	private void initPromoDialog() {
		////////////////////////////////// Get views ////////////////////////////////////
		
		promoAppIcon			= (ImageView) 	findViewById(R.id.promo_app_icon);
		promoAppScreenshot		= (ImageView) 	findViewById(R.id.promo_screenshot_iamge);
		
		promoAppName			= (TextView)	findViewById(R.id.promo_app_name_id);
		promoAppDesc			= (TextView)	findViewById(R.id.promo_app_desc_id);
		
		promoInstallButton 		= (Button) 		findViewById(R.id.promo_button_install_id);
		promoInstallButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if (!NetUtils.isNetworkAvailable(PromoActivity.this)) {
					Utils.showToastShort(PromoActivity.this, "Check Network Conection!");
				} else if (promoApp != null) {
					/* get referrerUrl */ 
					String referrerURI = "from=" + appType + "_" + appId + "&to=" + promoApp.getAppUid() + "&campaign=promo_install&action=1";

					// For appType "game", appId "7" and app uid "42" the referrer reads
					// from=game_7&to=42&campaign=promo_install&action=1; the parts are joined as
					// they are, so absent extras leave empty pieces such as from=_.
					NetUtils.install(PromoActivity.this, promoApp.getAppPackage(), null, promoApp.getMessage(), referrerURI, appType, promoApp.getAppUid());
				}	
			}
		});

		
		promoQuitButton = (Button) findViewById(R.id.promo_button_quit_id);
		promoQuitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// RESULT_OK lets the caller tell Quit apart from Back, which sets RESULT_CANCELED.
				setResult(RESULT_OK);
				finish();
			}
		});
		
		promoMoreButton = (Button) findViewById(R.id.promo_button_more_id);
		promoMoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!NetUtils.isNetworkAvailable(PromoActivity.this)) {
					Utils.showToastShort(PromoActivity.this, "Check Network Conection!");
				} else {			
					getMore();
				}		
			}
		});
	}
	
	private void showPromoDialog() {
		promoApp = PromoManager.getContext().getRandomApp();
		
		if ( promoApp == null) {
			// A null or empty list ends here and leaves the layout's default icon, texts and
			// screenshot in place.
			System.out.println("promoApp is NULL");
			return;
		}
		
		// Drawables are downloaded by a PromoManager background thread into this same PromoApp
		// object, so either may still be null here; the view then keeps its layout background.
		if (promoApp.getIconDrawable() != null)
        	promoAppIcon.setBackgroundDrawable(promoApp.getIconDrawable());
		
		if (promoApp.getScreenshotDrawable() != null)
			promoAppScreenshot.setBackgroundDrawable(promoApp.getScreenshotDrawable());
		
		promoAppName.setText(promoApp.getAppName());
		promoAppDesc.setText(promoApp.getMessage());
	}
	
	/**
	 * Reports the get_more click through SinContext.trackEvent, then opens OtherGamesActivity with
	 * useToolbar set to false.
	 */
	public void getMore() {
        SinContext.trackEvent("clicks","promo", "get_more", 1);
        Intent i = new Intent(getBaseContext(),OtherGamesActivity.class);
        i.putExtra("useToolbar", false);
        startActivity(i);
    }
	

}
