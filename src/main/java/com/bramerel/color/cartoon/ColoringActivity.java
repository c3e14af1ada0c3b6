/*
 * Hosts a coloring canvas with a strip of six recent colors above it and a tool bar below it, plus
 * two overlays that take turns on screen: a template grid and a full color picker. The canvas
 * class depends on the SDK level, and that choice is stored in ColoringContext, where the menu
 * setup later reads it to pick the bottom panel layout and which buttons to wire. The currentView
 * field records which overlay is open; most handlers act only in VIEW_MAIN, and the back key
 * closes the open overlay before it offers promo or exit. Sharing renders the canvas to a bitmap,
 * writes it to a temp folder as a PNG and hands the File to an Observer, which starts the export
 * screen. A JSON config from SinContext, read at startup or pushed later to this listener, decides
 * how the ad view is prepared.
 */
package com.bramerel.color.cartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galvonor.rat.ExceptionHandler;
import com.taldetor.android.BaseActivity;
import com.taldetor.android.BitmapUtils;
import com.taldetor.android.ColoringUtils;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.activity.ExceptionReportActivity;
import com.taldetor.android.ads.SinAdView;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.promo.PromoManager;
import com.taldetor.android.util.ActivityUtil;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.ReflectionUtils;
import com.taldetor.android.util.ResManager;
import com.taldetor.android.util.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides prepareMenu and onSinConfigurationChange, which are hooks supplied by BaseActivity.
 */
public class ColoringActivity extends BaseActivity{

	private LinearLayout bottomMenuLayout;
	private RelativeLayout templatesLayout;
	private RelativeLayout colotpickerLayout;

	private LinearLayout topMenuLayout;
	private GridView templateGrid;
	private GridView colorpickerGrid;
	private GridView currentColorGrid;

	private SinAdView adView;
	private ColoringView coloringView;

	/**
	 * These three values make up the state stored in currentView; only VIEW_MAIN lets the canvas
	 * and tool buttons respond.
	 */
	private final int VIEW_MAIN = 0;
	private final int VIEW_COLORPICKER = 1;
	private final int VIEW_TEMPLATES = 2;
	
	private int currentView = VIEW_MAIN;

	public static final int DIALOG_EXIT = 1;
	public static final int DIALOG_RESET_CONFIRM = 2;

	/**
	 * Holds indices into ColoringView.colorIcons, not ARGB colors; the top strip shows these six
	 * entries from left to right.
	 */
	int[] currentColors = {1,2,4,23,26,32};
	/**
	 * Ring cursor for replacing recent colors; it starts one past the end, so the first new color
	 * goes into the last slot.
	 */
	int cPointer = currentColors.length;
	/**
	 * Slot in currentColors whose icon gets the selection border, and whose color the canvas is
	 * painting with.
	 */
	int topColorPos = 0;
	private int templatePerRow = 3;
	/**
	 * Shared by the top strip, which sets it to six, and the color picker, which sets it from the
	 * screen width; each sets it again right before using it.
	 */
	private int colorPerRow = 5;
	/**
	 * Multiplier for the top strip, template and picker icon sizes, chosen in onCreate from the
	 * screen width.
	 */
	private float iconScale = 1f;
	private int menuPanelLayoutID;

	/**
	 * True while the bottom tool panel is inflated; the arrow button switches between removing and
	 * rebuilding it.
	 */
	private boolean isMenuVisible = true;
	private ImageView menuArrowBtn = null;
	private ImageView menuHandleBtn = null;
	private ImageView menuFingerBtn = null;
	private ImageView menuRandomBtn = null;
	private ImageView menuTemplatesBtn = null;
	private ImageView menuDragBtn = null;	
	private ImageView menuZoominBtn = null;
	private ImageView menuZoomoutBtn = null;
	private ImageView menuShareBtn = null;
	private ImageView menuResetBtn = null;

	private JSONObject jsonConfig = null;

	private static ProgressDialog progressDialog;  

	TaldetorAdView taldetorAdView = null;

	/**
	 * Remembers whether the arrow tool (true) or finger painting (false) was picked last, so the
	 * mode can be restored after drag mode and after the menu is rebuilt.
	 */
	private boolean toolMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(L.LOGTAG, "ColoringActivity......");
		ActivityUtil.noNotificationBar(this);
		ActivityUtil.noTitleBar(this);

		PromoManager.getContext().getPromoApps(this, getString(R.string.app_type), getString(R.string.configVersion), getString(R.string.app_name_short));

		//--- configure crash reporter ---
		ExceptionHandler.register(this, ExceptionReportActivity.class);

		// Picks a random starting picture between index 4 and the last icon index, using
		// ColoringUtils.getRandom.
		int random = ColoringUtils.getRandom(4, ColoringView.imagesIcons.length-1 );
		ColoringContext.getContext().setRecentImage(random);	//set a random drawing at first start

		ColoringContext.getContext().setAppDir(getString(R.string.app_name_short));
		setContentView(R.layout.main);		

		// A width under 320 gives 1.1, over 320 gives 2.2, and exactly 320 gives 1.5; at 480 px
		// wide the top color icons become 30*2.2 = 66 px.
		if (SinContext.getContext(null).getScreenWidth() < 320){
			iconScale = 1.1f;
		}else if (SinContext.getContext(null).getScreenWidth() > 320){
			iconScale = 2.2f;
		}else{
			iconScale = 1.5f;
		}

		// Must run before initColorPosition and initMenuButtons, since both use coloringView
		// (setColor and canvasScale).
		initColoringView();
		initColorPosition();		
		templatesLayout = (RelativeLayout)findViewById(R.id.templates_layout);
		colotpickerLayout = (RelativeLayout)findViewById(R.id.colorpicker_layout);
		bottomMenuLayout = (LinearLayout)findViewById(R.id.bootom_menu_layout);		
		topMenuLayout = (LinearLayout)findViewById(R.id.top_menu_layout);

		// showBottomMenu inflates the panel that holds the buttons, so it must come before
		// initMenuButtons, whose findViewById calls would return null otherwise.
		if (isMenuVisible){
			showBottomMenu();
			initMenuButtons();
		}		


		showTopMenu();

		showAds();


		// On SDK levels below DONUT, both overlays are hidden and touch is switched on explicitly.
		if (ReflectionUtils.getSdkInt() < Build.VERSION_CODES.DONUT)
			showColoring();
	}

	private void initColoringView(){
		// Build.VERSION.SDK is a string, so it is parsed before comparing; ECLAIR and later get
		// the multitouch canvas.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR){
			L.i(L.LOGTAG, "coloringView created with multitouch mode...");
			coloringView = new ColoringViewMultitouch(ColoringActivity.this);
			ColoringContext.getContext().setMultiTouchSupport(true);			
		}else{
			L.i("BaseActivity - ", "coloringView created with singletouch mode...");
			coloringView = new ColoringView(ColoringActivity.this);
			ColoringContext.getContext().setMultiTouchSupport(false);
		}

		// The shared handler is given to the view, and multitouch starts enabled; picking a tool
		// or a color later turns it off.
		coloringView.setHandler(handler);
		coloringView.setMultiTouchEnabled(true);
		((ViewGroup)findViewById(R.id.coloringView)).addView(coloringView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.clearCache(this);
		// Deletes the temp folder that saveViewToFile writes share images into.
		BitmapUtils.clearDir(this, getString(R.string.image_dir)+"/"+getString(R.string.image_dir_temp));
	}

	@Override
	protected void onStop() {
		super.onStop();
		TaldetorAdManager.onStop(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Clears the folder named after the short app name, the same name that onCreate sets as
		// ColoringContext's app dir.
		BitmapUtils.clearDir(this, getString(R.string.app_name_short));		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void showAds(){ 
		// The ad view is added to ad_panel before any config arrives, so onSinConfigurationChange
		// always has a view to prepare.
		taldetorAdView = new TaldetorAdView(ColoringActivity.this);
		((ViewGroup)findViewById(R.id.ad_panel)).addView(taldetorAdView);
		TaldetorAdManager.onCreate(self);	

		// Registers for later config pushes; if a config is already cached, it is applied at once
		// rather than waiting for the next push.
		SinContext.getContext(null).addListener(this);
		jsonConfig = SinContext.getContext(null).getJsonConfig();				
		if (jsonConfig != null){
			onSinConfigurationChange(jsonConfig);
		}
	}


	/**
	 * Back is always consumed (returns true), so the system never finishes the activity by itself;
	 * other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean result = true;
		if (keyCode  == KeyEvent.KEYCODE_BACK ) {			
			if (currentView == VIEW_TEMPLATES){
				hideView(templatesLayout);				
				ColoringView.touchEnabled = true;
				currentView = VIEW_MAIN;
			}else if (currentView == VIEW_COLORPICKER){
				hideView(colotpickerLayout);
				// Only the color picker path turns multitouch back on, because opening the picker
				// from the top strip turned it off.
				coloringView.setMultiTouchEnabled(true);
				ColoringView.touchEnabled = true;
				currentView = VIEW_MAIN;
			}else{
				openPromoDialog();
			}
			
		}else{
			result = super.onKeyDown(keyCode, msg);
		}

		return result;
	}
	
	
	/**
	 * Request code for the promo screen; onActivityResult finishes this activity when that screen
	 * returns RESULT_OK with this code.
	 */
	private static final int REQUEST_FINISH = 7;
	
	private void openPromoDialog(){
		// If the promo data is valid, the promo activity is opened by class name and closing the
		// app is left to its result; otherwise the app closes right away.
		if (PromoManager.getContext().isJSONValid()){			
        	Intent i=new Intent();
        	i.addCategory(Intent.CATEGORY_DEFAULT);
        	
			i.setClassName(getPackageName(), "com.taldetor.android.promo.PromoActivity");
			i.putExtra("appType", getString(R.string.app_type));	
			i.putExtra("appId", getString(R.string.app_name_short));	
			i.putExtra("configVersion", getString(R.string.configVersion));
			startActivityForResult(i, REQUEST_FINISH);					
		}else{
			finish();		// exit app
		}
	}

	private void initColorPosition(){
		// With cPointer at its start value of 6, the slot becomes 5, so the strip starts on
		// currentColors[5] = 32; a negative pointer is clamped to 0.
		topColorPos = (cPointer == currentColors.length) ? cPointer-1 : (cPointer < 0) ? 0 : cPointer;
		final int p = currentColors[topColorPos];

		ColoringContext.getContext().setSelectedColorPos(p);
		// The color value comes from the drawable's resource name, not from its pixels (see
		// getColorValue).
		int color = getColorValue(ColoringView.colorIcons[p]);
		ColoringContext.getContext().setSelectedColorPos(p);

		coloringView.setColor(color);
	}

	private void showRandomColoring(){
		// Unlike the first-start choice in onCreate, any template index from 0 up can be picked
		// here; init reloads the canvas with the new picture.
		ColoringContext.getContext().setRecentImage(ColoringUtils.getRandom(0, ColoringView.imagesIcons.length-1));
		showColoring();
		coloringView.init();
	}

	private void initMenuButtons(){
		menuArrowBtn = (ImageView)findViewById(R.id.menu_arrow_btn);
		// The listener is bound again each time initMenuButtons runs, which also happens after the
		// panel is rebuilt.
		menuArrowBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if (currentView == VIEW_MAIN){
					// Touch is turned off while the panel views are being removed or inflated,
					// then turned back on.
					coloringView.touchEnabled = false;
					if (isMenuVisible){
						// Collapsing removes the whole inflated panel; expanding inflates a fresh
						// one, so every button reference and listener has to be set again.
						bottomMenuLayout.removeAllViews();
						v.setBackgroundResource(R.drawable.menu_up_icon);	//up arrow
						isMenuVisible = false;
					}else{
						showBottomMenu();
						initMenuButtons();
						v.setBackgroundResource(R.drawable.menu_down_icon);	//down arrow
						isMenuVisible = true;
					}
					coloringView.touchEnabled = true;
				}
			}

		});


		menuFingerBtn = (ImageView) findViewById(R.id.menu_finger_control_btn);
		menuHandleBtn = (ImageView) findViewById(R.id.menu_handle_control_btn);
		menuRandomBtn = (ImageView) findViewById(R.id.menu_random_btn);
		// The drag button exists only in the single-touch panel; in multitouch mode menuDragBtn
		// stays null, which is why later code checks it first.
		if (!ColoringContext.getContext().isMultiTouchSupport()){
			menuDragBtn = (ImageView) findViewById(R.id.menu_drag_btn);
		}

		// Brings the pressed and normal images back in line with toolMode after the panel is
		// rebuilt.
		if (toolMode){
			menuFingerBtn.setBackgroundResource(R.drawable.button_finger_paint_normal);
			menuHandleBtn.setBackgroundResource(R.drawable.button_tool_paint_pressed);
		}else{
			menuFingerBtn.setBackgroundResource(R.drawable.button_finger_paint_pressed);
			menuHandleBtn.setBackgroundResource(R.drawable.button_tool_paint_normal);
		}
		menuHandleBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if (currentView == VIEW_MAIN){
					showCurrentColor();
					
					// Both painting modes turn multitouch off, so a single touch paints instead of
					// starting a pinch or drag.
					toolMode = true;
					coloringView.touchMode= coloringView.TOOL_MODE;	//arrow tool painting
					coloringView.setMultiTouchEnabled(false);
					coloringView.invalidate();

					menuFingerBtn.setBackgroundResource(R.drawable.button_finger_paint_normal);
					menuHandleBtn.setBackgroundResource(R.drawable.button_tool_paint_pressed);
					if (menuDragBtn != null){
						menuDragBtn.setBackgroundResource(R.drawable.button_drag_normal);
					}

					Utils.showToastShort(ColoringActivity.this, "Use arrow tool to fill color.");
				}
			}
		});

		menuFingerBtn = (ImageView) findViewById(R.id.menu_finger_control_btn);
		menuFingerBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (currentView == VIEW_MAIN){
					showCurrentColor();
					
					toolMode = false;
					coloringView.touchMode= coloringView.HAND_MODE;	//finger painting
					coloringView.setMultiTouchEnabled(false);
					coloringView.invalidate();

					menuFingerBtn.setBackgroundResource(R.drawable.button_finger_paint_pressed);
					menuHandleBtn.setBackgroundResource(R.drawable.button_tool_paint_normal);
					if (menuDragBtn != null){
						menuDragBtn.setBackgroundResource(R.drawable.button_drag_normal);
					}
					Utils.showToastShort(ColoringActivity.this, "Touch on screen to fill color.");
				}
			}
		});

			// Random fill is sent straight to the canvas; the strip and the selected color stay as
			// they are.
			menuRandomBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (currentView == VIEW_MAIN){
						coloringView.randomFillColor();
					}
				}
			});

		menuTemplatesBtn = (ImageView) findViewById(R.id.menu_temples_btn);
		menuTemplatesBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (currentView == VIEW_MAIN){
					showTemplates();
				}
			}
		});

		menuZoominBtn = (ImageView) findViewById(R.id.menu_zoomin_btn);
		menuZoominBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (currentView == VIEW_MAIN){
					coloringView.zoomIn();
					// In multitouch mode, zoom-in is the only zoom button, and the toast points
					// the user to pinch gestures.
					if (ColoringContext.getContext().isMultiTouchSupport()){
						Utils.showToastShort(ColoringActivity.this, "Zoom or Drag using multi-touch");
					}
				}
			}
		});

		// The multitouch panel carries share and reset buttons; the single-touch panel carries
		// drag and zoom-out instead.
		if (ColoringContext.getContext().isMultiTouchSupport()){
			menuShareBtn = (ImageView) findViewById(R.id.menu_share_btn);
			menuShareBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					share();					
				}
			});
			menuResetBtn = (ImageView) findViewById(R.id.menu_reset_btn);
			menuResetBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {					
					showDialog(DIALOG_RESET_CONFIRM);
				}
			});
		}else{
			menuDragBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (currentView == VIEW_MAIN){
						// The drag button works as a toggle: the first press enters DRAG_MODE and
						// hides the color border, and a second press goes back to the painting
						// mode saved in toolMode.
						if (coloringView.touchMode != coloringView.DRAG_MODE){	//not dragging yet
							hideCurrentColor();
							coloringView.touchMode= coloringView.DRAG_MODE;

							menuFingerBtn.setBackgroundResource(R.drawable.button_finger_paint_normal);
							menuHandleBtn.setBackgroundResource(R.drawable.button_tool_paint_normal);
							menuDragBtn.setBackgroundResource(R.drawable.button_drag_pressed);

							Utils.showToastShort(ColoringActivity.this, "Touch on screen to drag image");
						}else{
							showCurrentColor();
							resetDrag();
						}
					}
				}
			});

			menuZoomoutBtn = (ImageView) findViewById(R.id.menu_zoomout_btn);
			menuZoomoutBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (currentView == VIEW_MAIN){
						coloringView.zoomOut();
					}
				}
			});
		}

		// Sizes every button in the panel from the canvas scale; every child of menu_panel_layout
		// must be an ImageView, or the cast throws ClassCastException.
		LinearLayout mp = (LinearLayout)findViewById(R.id.menu_panel_layout);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mp.getLayoutParams();
		lp.width = SinContext.getContext().getScreenWidth();

		for (int i=0; i<mp.getChildCount(); i++){
			ImageView child = (ImageView)mp.getChildAt(i);

			// Children without an id keep their size from the layout; with canvasScale 2, each
			// other button becomes 50 px square with a 14 px left margin.
			if (child.getId() != View.NO_ID){
				LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)child.getLayoutParams();
				int size = (int)(25*coloringView.canvasScale);
				child.setScaleType(ScaleType.FIT_CENTER);
				p.width = size;
				p.height = size;
				p.leftMargin = (int)(7*coloringView.canvasScale);
			}
		}

		changeSize(menuArrowBtn);
	}

	/**
	 * Sets the same 25*canvasScale square as the panel loop, but leaves the margin alone; it is
	 * used for the arrow button.
	 */
	public void changeSize(ImageView btn){
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)btn.getLayoutParams();
		int size = (int)(25*coloringView.canvasScale);
		btn.setScaleType(ScaleType.FIT_CENTER);
		lp.width = size;
		lp.height = size;

	}

	/**
	 * Goes back from drag mode to whichever painting mode toolMode records, and repaints the three
	 * buttons to match; the top strip calls it too when a color is tapped during a drag.
	 */
	public void resetDrag(){
		if (toolMode){
			coloringView.touchMode= coloringView.TOOL_MODE;
			menuFingerBtn.setBackgroundResource(R.drawable.button_finger_paint_normal);
			menuHandleBtn.setBackgroundResource(R.drawable.button_tool_paint_pressed);
		}else{
			coloringView.touchMode= coloringView.HAND_MODE;
			menuFingerBtn.setBackgroundResource(R.drawable.button_finger_paint_pressed);
			menuHandleBtn.setBackgroundResource(R.drawable.button_tool_paint_normal);
		}
		if (menuDragBtn != null){
			menuDragBtn.setBackgroundResource(R.drawable.button_drag_normal);
		}
	}

	/**
	 * Reads the color from the resource name: everything after the last "c_" gets a "#" in front,
	 * so a name ending in c_ff8800 becomes #ff8800. A name without "c_" is parsed whole, and
	 * Color.parseColor throws IllegalArgumentException if it is not a valid color.
	 */
	public int getColorValue(int resid){
		String name = getResources().getResourceName(resid);
		String prefix = "c_";
		if (name.contains(prefix)){
			name = name.substring(name.lastIndexOf(prefix)+prefix.length(), name.length());
		}
		return Color.parseColor("#"+name);
	}

	/**
	 * Takes a palette index. If it is already in the strip, that slot is selected and rewritten
	 * with the same value. Otherwise the cursor steps back one slot and overwrites it, wrapping
	 * from 0 to 5. The first new pick replaces slot 5, the next slot 4, and so on.
	 */
	private void updateCurrentColors(int newColor){
		int pos = isInCurrent(newColor);
		if (pos != -1){
			cPointer = pos;
		}else if (cPointer != 0){
			cPointer--;
		}else{
			cPointer = currentColors.length-1;
		}

		topColorPos = cPointer;
		// The slot written here also becomes the selected slot, so the redrawn strip puts the
		// border on the color just picked.
		currentColors[cPointer] = newColor;

		showTopMenu();
	}

	/**
	 * Linear search that returns the first matching slot, or -1 when the index is not in the
	 * strip.
	 */
	private int isInCurrent(int color){
		int pos = -1;
		for (int i=0; i< currentColors.length; i++){
			if (color == currentColors[i]){
				pos = i;
				break;
			}
		}
		return pos;
	}


	private void showTopMenu(){
		// The strip grid is built once and only gets a new adapter on later calls, so the item
		// listener and the column count are set a single time.
		final int size = (int)(30*iconScale);

		colorPerRow = currentColors.length;

		int[] c = new int[currentColors.length];
		for (int i=0; i< currentColors.length; i++){
			c[i] = ColoringView.colorIcons[currentColors[i]];
		}

		if (currentColorGrid == null){
			currentColorGrid = createGridView(colorPerRow, size);
			// Width is the screen width minus one icon, which leaves room for the color picker
			// button on the same row.
			currentColorGrid.setLayoutParams(new GridView.LayoutParams(SinContext.getContext().getScreenWidth()-size, LayoutParams.WRAP_CONTENT));
			currentColorGrid.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					if (currentView == VIEW_MAIN){
						// Picking a color during a drag first goes back to painting, so the new
						// color can be used at once.
						if (coloringView.touchMode == coloringView.DRAG_MODE){
							resetDrag();
						}						
						coloringView.setMultiTouchEnabled(false);
						coloringView.touchEnabled = false;
						
						topColorPos = position;

						int p = currentColors[topColorPos];
						ColoringContext.getContext().setSelectedColorPos(p);
						coloringView.setColor(getColorValue(ColoringView.colorIcons[p]));

						int[] c1 = new int[currentColors.length];
						for (int i=0; i< currentColors.length; i++){
							c1[i] = ColoringView.colorIcons[currentColors[i]];
						}

						// A new adapter is the way the border moves, because ImageAdapter fixes
						// its selected position when it is built.
						currentColorGrid.setAdapter(new ImageAdapter(c1, topColorPos, R.drawable.color_select_border, size, size));
						currentColorGrid.invalidate();
						topMenuLayout.invalidate();
						
						coloringView.touchEnabled = true;
					}								
				}				
			});

			currentColorGrid.setAdapter(new ImageAdapter(c, topColorPos, R.drawable.color_select_border, size, size));
			topMenuLayout.addView(currentColorGrid);
		}else{

			currentColorGrid.setAdapter(new ImageAdapter(c, topColorPos, R.drawable.color_select_border, size, size));
		}

		ImageView b = (ImageView)findViewById(R.id.menu_top_colorpicker);
		b.setScaleType(ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)b.getLayoutParams();
		lp.width = size;
		lp.height = size;

		// Setting a listener replaces the earlier one, so calling this method many times still
		// leaves one handler on the picker button.
		b.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (currentView == VIEW_MAIN){					
					if (coloringView.touchMode == coloringView.DRAG_MODE){
						resetDrag();
					}
					coloringView.setMultiTouchEnabled(false);
					coloringView.touchEnabled = false;
					showColorPicker();
										
				}								
			}			
		});		

		currentColorGrid.invalidate();
		topMenuLayout.invalidate();
	}

	public void hideCurrentColor(){
		int size = (int)(30*iconScale);

		int[] c = new int[currentColors.length];
		for (int i=0; i< currentColors.length; i++){
			c[i] = ColoringView.colorIcons[currentColors[i]];
		}

		// Passing -1 as the selected position matches no item, so the strip shows no border while
		// dragging.
		currentColorGrid.setAdapter(new ImageAdapter(c, -1, R.drawable.color_select_border, size, size));
	}

	public void showCurrentColor(){
		int size = (int)(30*iconScale);

		int[] c = new int[currentColors.length];
		for (int i=0; i< currentColors.length; i++){
			c[i] = ColoringView.colorIcons[currentColors[i]];
		}

		currentColorGrid.setAdapter(new ImageAdapter(c, topColorPos, R.drawable.color_select_border, size, size));
	}

	/**
	 * The old panel is removed first so that a rebuild never leaves two panels stacked.
	 */
	private void showBottomMenu(){
		bottomMenuLayout.removeAllViews();
		if (ColoringContext.getContext().isMultiTouchSupport()){
			menuPanelLayoutID = R.layout.menu_panel_multitouch;
		}else{
			menuPanelLayoutID = R.layout.menu_panel;
		}

		LinearLayout menuPanel = (LinearLayout)View.inflate(this, menuPanelLayoutID, null);
		bottomMenuLayout.addView(menuPanel);

	}

	/**
	 * The template grid is built lazily; every call gives it a fresh adapter so that the border
	 * marks the current picture.
	 */
	private void showTemplates(){
		currentView = VIEW_TEMPLATES;
		int size = (int)(72*iconScale);

		if (templateGrid == null){
			templateGrid = createGridView(templatePerRow, 72*iconScale);
			templateGrid.setOnItemClickListener(new OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					// The tapped position is used directly as the picture index; showColoring
					// switches back to the canvas before init reloads it.
					ColoringContext.getContext().setRecentImage(position);
					showColoring();
					coloringView.init();
				}				
			});


			templateGrid.setAdapter(new ImageAdapter(ColoringView.imagesIcons, ColoringContext.getContext().getRecentImage(), R.drawable.icon_border, size, size));
			templatesLayout.addView(templateGrid);
		}

		templateGrid.setAdapter(new ImageAdapter(ColoringView.imagesIcons, ColoringContext.getContext().getRecentImage(), R.drawable.icon_border, size, size));
		showView(templatesLayout);

		ColoringView.touchEnabled = false;
	}

	/**
	 * The column count is screen width divided by icon size: at 480 px and scale 2.2, the size is
	 * 83 and the count is 5. It is applied only when the grid is first built.
	 */
	private void showColorPicker(){
		currentView = VIEW_COLORPICKER;		
		int size = (int)(38*iconScale);

		colorPerRow = SinContext.getContext().getScreenWidth() / size;

		if (colorpickerGrid == null){
			colorpickerGrid = createGridView(colorPerRow, size);
			colorpickerGrid.setOnItemClickListener(new OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					// The picked color is sent to the canvas, added to the strip through
					// updateCurrentColors, and then the picker closes.
					ColoringContext.getContext().setSelectedColorPos(position);
					coloringView.setColor(getColorValue(ColoringView.colorIcons[position]));
					updateCurrentColors(position);
					showColoring();
				}				
			});

			colorpickerGrid.setAdapter(new ImageAdapter(ColoringView.colorIcons, ColoringContext.getContext().getSelectedColorPos(), R.drawable.color_select_border, size, size));
			colotpickerLayout.addView(colorpickerGrid);
		}

		colorpickerGrid.setAdapter(new ImageAdapter(ColoringView.colorIcons, ColoringContext.getContext().getSelectedColorPos(), R.drawable.color_select_border, size, size));
		showView(colotpickerLayout);

		ColoringView.touchEnabled = false;
	}

	/**
	 * Hides both overlays and turns canvas touch back on; the multitouch setting is left as it is.
	 */
	private void showColoring(){
		currentView = VIEW_MAIN;
		hideView(templatesLayout);
		hideView(colotpickerLayout);

		ColoringView.touchEnabled = true;
	}

	/**
	 * Grid adapter over drawable resource ids that draws a background border only behind the item
	 * at selectedPos; -1 means no item gets a border.
	 */
	public class ImageAdapter extends BaseAdapter {	

		int selectedPos = -1;
		int selectedBg = R.drawable.icon_border;
		int[] items;
		int width = 0;
		int height = 0;

		public ImageAdapter(int[] _items, int _selectedPos, Integer _selectedBg, int _width, int _height) {
			items = _items;
			selectedPos = _selectedPos;
			// A null background id keeps the default icon_border.
			if (_selectedBg!=null) selectedBg = _selectedBg;
			width = _width;
			height = _height;
		}

		public int getCount() {
			return items.length;
		}

		public Object getItem(int position) {
			// Returns the drawable resource id boxed as an Integer, not a drawable.
			return items[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public boolean hasStableIds() {
			return true;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Recycled views are reused. The background is set on both branches below, so a reused
			// view never keeps an old border.
			if (convertView == null) {  
				imageView = new ImageView(ColoringActivity.this);

			} else {
				imageView = (ImageView) convertView;
			}

			imageView.setPadding(5, 5, 5, 5);
			imageView.setScaleType(ScaleType.FIT_CENTER);
			// A width or height of 0 or less falls back to WRAP_CONTENT.
			final int w = (width > 0) ? width : LayoutParams.WRAP_CONTENT;
			final int h = (height > 0) ? height : LayoutParams.WRAP_CONTENT;
			imageView.setLayoutParams(new GridView.LayoutParams(w, h));
			if (position == selectedPos){
				imageView.setBackgroundDrawable(getResources().getDrawable(selectedBg));
			}else{
				imageView.setBackgroundDrawable(null);
			}			
			imageView.setImageResource(items[position]);			
			return imageView;
		}		
	}

	/**
	 * The column width is truncated to an int, so 72*2.2 = 158.4 becomes 158.
	 */
	public GridView createGridView(int numCols, float colWidth){
		GridView gridView = new GridView(getApplicationContext());		
		gridView.setLayoutParams(new GridView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));			
		gridView.setNumColumns(numCols);			
		gridView.setColumnWidth((int)colWidth);

		return gridView;
	}

	/**
	 * Option menu item ids; value 1 is not used among them.
	 */
	public static final int MENU_EXPORT = 0;
	public static final int MENU_MORE = 2;
	public static final int MENU_NEW = 3;
	public static final int MENU_RESET = 4;
	
	@Override
	protected void prepareMenu(Menu menu) {
		super.prepareMenu(menu);
		
		menu.add(0, MENU_EXPORT, 0, getResources().getString(R.string.menu_export)).setIcon(android.R.drawable.ic_menu_share);
		menu.add(0, MENU_MORE, 0, getResources().getString(R.string.menu_more)).setIcon(android.R.drawable.ic_menu_more);
		menu.add(0, MENU_NEW, 0, getResources().getString(R.string.menu_new)).setIcon(R.drawable.ic_menu_new);
		menu.add(0, MENU_RESET, 0, getResources().getString(R.string.menu_reset)).setIcon(android.R.drawable.ic_menu_revert);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_EXPORT:
			share();
			handled = true;
			break;	
			
		case MENU_MORE:
			getMore();
			handled = true;
			break;		
		case MENU_NEW:
			showTemplates();
			handled = true;
			break;
		case MENU_RESET:
			showDialog(DIALOG_RESET_CONFIRM);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
	
		return handled;
	}

	public void getMore(){
		Intent innerIntent = new Intent(Intent.ACTION_VIEW);
		Log.d(L.LOGTAG, SinContext.getContext(null).getMarketQuery());
		// Opens a market search for the query that SinContext supplies; nothing here checks that
		// an app can handle the intent.
		innerIntent.setData(Uri.parse("market://search?q="+SinContext.getContext(null).getMarketQuery()));
		startActivity(innerIntent);
	}

	private void sendViewAsEmail(){
		//send mail using intent
		if (FileUtils.isSdcardAvailable()){
			saveViewToFile(new Observer(){

				public void update(Observable observable, final Object data) {
					// The Observer is called on the UI thread, so the email share and the event
					// tracking are moved onto a new thread.
					new Thread(){
						public void run(){							
							File file = (File)data;
							
							String tempImagePath = "file://" + file.getPath();
							Utils.shareImage(ColoringActivity.this, Uri.parse(tempImagePath), "email");
																			
							SinContext.trackEvent("clicks", "sendMail", "toolbar", 1);
						}
					}.start();
				}
				
			});
		}else{
			Utils.showToastShort(getApplicationContext(), R.string.msg_no_sdcard);
		}
	}
	

	/**
	 * Renders the canvas and saves it as a timestamped PNG in the temp folder, then passes the
	 * resulting File to observer.update with a null Observable. The progress dialog cannot be
	 * cancelled and is closed once the save finishes.
	 */
	public void saveViewToFile(final Observer observer){
		if (!FileUtils.isSdcardAvailable()){
			Utils.showToastLong(ColoringActivity.this, R.string.msg_no_sdcard);
		}
		
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Working...", false, false);
		handler.post(new Runnable(){
			@Override
			public void run() {
				// drawCanvas runs inside the handler's Runnable; the save then goes through
				// runOnUiThread so that writing the file, notifying the observer and closing the
				// dialog happen together.
				final Bitmap bmp = coloringView.drawCanvas();
				ColoringActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// The millisecond timestamp keeps repeated shares from overwriting each
						// other's files.
						String fileName = "coloring_"+System.currentTimeMillis()+".png";
						String tempDir = getString(R.string.image_dir)+"/"+getString(R.string.image_dir_temp);
						final File file = BitmapUtils.saveBitmapToSdCard(tempDir, fileName, bmp, ColoringActivity.this, false);
						observer.update(null, file);
						
						if (progressDialog != null && progressDialog.isShowing()){
							progressDialog.dismiss();
						}
					}					
				});				
			}			
		});		
	}

	public void share(){
		if (FileUtils.isSdcardAvailable()){
			saveViewToFile(new Observer(){
				public void update(Observable observable, final Object data){
					// Starting the export screen happens off the UI thread, inside the observer
					// callback.
					new Thread(){
						public void run(){
							File f = (File)data;
							openSaveExportDialog(f);
						}
					}.start();
				}
			});

		}else{
			Utils.showToastShort(getApplicationContext(), R.string.msg_no_sdcard);
		}
	}

	private void openSaveExportDialog(File f){
		Uri uri = Uri.parse("file://"+f.getAbsolutePath());

		Intent intent = new Intent();
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClassName(getPackageName(), "com.taldetor.android.ui.share.SaveExportActivity");
		intent.setData(uri);
		// CLEAR_TOP together with RESET_TASK_IF_NEEDED brings back an export screen that is
		// already on the stack, rather than adding another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra("subject", getString(R.string.app_name));
		intent.putExtra("fbAppName", getString(R.string.taldetor_fb_app_name));
		intent.putExtra("fbAppId", getString(R.string.taldetor_fb_app_id));
		intent.putExtra("fApiKey", getString(R.string.taldetor_flickr_app_key));
		intent.putExtra("fApiSecret", getString(R.string.taldetor_flickr_app_secret));
		intent.putExtra("body", getEmailBody(ColoringActivity.this));
		intent.putExtra("subFolderName", getString(R.string.image_dir));

		intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		intent.putExtra("appType", getString(R.string.app_package));
		intent.putExtra("appType", getString(R.string.app_type));
		intent.putExtra("appUID", getString(R.string.app_name_short));
		intent.putExtra("fileAbsolutePath", uri.getPath());
		intent.putExtra("appGalleryName", "");
		intent.putExtra("socialProvider", "");
		intent.putExtra("showPublicGallery", false);
		intent.putExtra("showContactIcon", false);
		intent.putExtra("showPicsin", true);

		startActivity(intent);
	}

	private void openAboutDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.app_name))
		.setIcon(R.drawable.icon_small)				
		.setMessage(getResources().getString(R.string.description))
		.setNeutralButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {					
				dialog.cancel();
			}
		});

		alert.create().show();
	}

	public void setViewAsWallpaper(){
		Bitmap bitmap = coloringView.drawCanvas();
		Utils.setAsWallPaper(this, bitmap);
		// The rendered bitmap is recycled once the wallpaper call returns, so nothing may use it
		// afterwards.
		if (bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
		}
	}

	/**
	 * Builds a stats link from socialType, the short app id and the URL-encoded package name, then
	 * places it in the msg_email_text string, which is looked up by name and must contain a %s.
	 */
	public String getEmailBody(Context context) {
		String s = "from="+getString(R.string.app_type)+"_"+getString(R.string.app_name_short)+"&to="+getString(R.string.app_type)+"_"+getString(R.string.app_name_short)+"&campaign=email&action=1";
		StringBuilder stringBuilder = new StringBuilder("http://stats.example/logstat.php?act_own=32&socialType=");        
		stringBuilder.append(getString(R.string.socialType))
		.append("&appId=")
		.append(getString(R.string.app_name_short))
		.append("&channel=")
		.append("fromEmail")
		.append("&redirectTo=")
		.append(URLEncoder.encode( context.getPackageName() ));
		String logUrl = stringBuilder.toString();

		return String.format(context.getResources().getString(ResManager.getResStringId(context, "msg_email_text")), logUrl);
	}


	/**
	 * Android calls this only the first time each id is shown and reuses the dialog after that;
	 * unknown ids are passed to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {
		case DIALOG_EXIT:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon_small)				
			.setTitle(R.string.app_name)
			.setItems(R.array.dialog_exit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
					case 0:	//other apps
						Log.d(L.LOGTAG, "exit dialog open other dressups");
						getMore();
						break;
					case 1:	//promo
						// appId and appType come from BaseActivity; the link also carries the
						// market query and the other_games promo key.
						String url2 = SinContext.appsUrl + "?app_short_name="+appId+"&app_type="+appType+"&app_package="+getPackageName();						
						url2 += "&promoQuery="+SinContext.getContext(null).getMarketQuery()+"&promoKey=other_games";
						NetUtils.openUrl(self, url2);
						Utils.sendRemoteMessageAsync(self, "exit_more");
						SinContext.trackEvent("clicks", "promo", "exit_more", 1);

						break;
					default:										
						break;
					}
				}					
			})
			.setNegativeButton(getResources().getString(R.string.menu_quit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.setPositiveButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {					
					dialog.cancel();
				}
			})
			.create();
			break;
		// The labels are swapped in this dialog: the positive button is Cancel, and the negative
		// button is OK, which clears the canvas.
		case DIALOG_RESET_CONFIRM:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon_small)				
			.setTitle(R.string.title_reset_confirm)
			.setPositiveButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {					
					dialog.cancel();
				}
			})
			.setNegativeButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					coloringView.reset();
				}
			})
			.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
		}	

		return dialog;
	}

	/**
	 * Saves the canvas on the calling thread with no progress dialog and returns the file from
	 * ColoringUtils.
	 */
	public File saveViewToSdCard(){
		String fileName = "coloring_"+System.currentTimeMillis()+".png";
		String tempDir = getString(R.string.image_dir)+"/"+getString(R.string.image_dir_temp);
		return ColoringUtils.saveBitmapToSdCard(tempDir, fileName, coloringView.drawCanvas(), ColoringActivity.this, true);
	}

	/**
	 * Only VISIBLE changes to GONE; an INVISIBLE view stays as it is.
	 */
	public void hideView(View view){
		if (view.getVisibility() == View.VISIBLE){
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Only GONE changes to VISIBLE, matching hideView; an INVISIBLE view stays as it is.
	 */
	public void showView(View view){
		if (view.getVisibility() == View.GONE){
			view.setVisibility(View.VISIBLE);
		}		
	}

	@Override
	public void onSinConfigurationChange(JSONObject jsonConfig) {
		super.onSinConfigurationChange(jsonConfig);
		try {
			L.d("ColoringActivity.onSinConfigurationChange() - config:", jsonConfig);
			JSONArray categoriesArray = jsonConfig.optJSONArray("categories");
			JSONArray itemsArray = null;
			if (categoriesArray != null){

				// The loop does not break, so if several categories match, the last one wins.
				for (int i=0; i<jsonConfig.getJSONArray("categories").length(); i++){
					if (categoriesArray.getJSONObject(i).getString("category").equals(getString(R.string.app_type))){
						itemsArray = categoriesArray.getJSONObject(i).getJSONArray("categoryItems");
					}
				}

				if (itemsArray != null){					
					for (int i=0; i<itemsArray.length(); i++){
						JSONObject jsonItem = itemsArray.getJSONObject(i);	
						// Each matching item calls prepare, so duplicate entries prepare the ad
						// view more than once.
						if (jsonItem.getString("itemUri").equals(getResources().getString(R.string.app_name_short))){
							TaldetorAdManager.prepare(taldetorAdView, TaldetorAdView.AdProvilderPolicy.TALDETOR, jsonItem, handler);
						}
					}
				}
			}else{
				TaldetorAdManager.prepare(taldetorAdView, TaldetorAdView.AdProvilderPolicy.TALDETOR, new JSONObject(), handler);
			}
		} catch (Exception e) {
			e.printStackTrace();
			TaldetorAdManager.prepare(taldetorAdView, TaldetorAdView.AdProvilderPolicy.TALDETOR, new JSONObject(), handler);
		}		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only an OK result from the promo screen closes the activity; other results leave the
		// user in the app.
		if (resultCode == Activity.RESULT_OK){
            switch (requestCode) {
            case(REQUEST_FINISH):            	
            	finish();
            	break;
            default:
            	break;
            }
		}
	}

}
