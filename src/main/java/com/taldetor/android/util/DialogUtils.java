/*
 * Builds and shows Android alert dialogs for a category promotion list, optional and forced
 * updates, rating and fan prompts, and exit choices, plus helpers that show or dismiss an existing
 * dialog on the UI thread. Most promotion clicks build a URL on SinContext.appsUrl carrying the
 * app short name, app type, package and a promoQuery, open it with NetUtils.openUrl, and often
 * also send a remote message and an analytics event. The update dialogs hand their positive click
 * to UpdateDialogClickListener or MustUpdateDialogClickListener, which end by calling the
 * FlowObserver's onContinue. Every method is static and the class keeps no state of its own.
 */
package com.taldetor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.BaseActivity;
import com.taldetor.android.FlowObserver;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogUtils {

	/**
	 * Expects jsonObj to hold a "categories" array whose objects carry categoryName, category and
	 * marketQuery. A null object, or any exception while reading the array or building and showing
	 * the dialog, falls back to openDefaultMarket. Exceptions thrown later inside the item click
	 * handler are not covered by this fallback.
	 */
	public static void showPromoMoreDialog(final Context context, JSONObject jsonObj) {
		try {
			if (jsonObj != null) {
				final JSONArray categoriesArrayJson = jsonObj.getJSONArray("categories");
				// Two parallel arrays share the JSON index, so the clicked row index selects both
				// the shown name and the category used in the referrer campaign.
				final String[] categoryNames = new String[categoriesArrayJson.length()];
				final String[] categories = new String[categoriesArrayJson.length()];
				for (int i = 0; i < categoriesArrayJson.length(); i++) {
					categoryNames[i] = categoriesArrayJson.getJSONObject(i).getString("categoryName");
					categories[i] = categoriesArrayJson.getJSONObject(i).getString("category");
				}

				AlertDialog.Builder alert = new AlertDialog.Builder(context)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle((context.getString(ResManager.getResStringId(context, "category"))))
						.setItems(categoryNames,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (context instanceof BaseActivity) {
											((BaseActivity)context).soundClickPositive();
										}
										try {
											// The clicked row index reads the same JSON object
											// again. A missing marketQuery key throws a
											// JSONException, which is only logged below, so
											// nothing opens. An empty query is replaced with
											// "PlayGameSite".
											String query = categoriesArrayJson.getJSONObject(which).getString("marketQuery");
											if (query==null||query.length()==0){
												query = "PlayGameSite";
											}
											String appType = context.getString(ResManager.getResStringId(context, "app_type"));
											String appShortName = context.getString(ResManager.getResStringId(context, "app_name_short"));
											// The parameters are joined without URL encoding. For
											// example, with short name abc, type game and package
											// com.x this gives appsUrl +
											// "?app_short_name=abc&app_type=game&app_package=com.x".
											String url = SinContext.appsUrl + "?app_short_name="+appShortName+"&app_type="+appType+"&app_package="+context.getPackageName();
											url +="&promoQuery="+query;
											// The referrer value is already percent-encoded (%3D
											// is '=', %26 is '&'), so it stays one query
											// parameter. Decoded it reads
											// from=game_abc&campaign=catalog_ followed by the
											// clicked category.
											url += "&referrer=from%3D" + appType + "_"+ appShortName +"%26campaign%3Dcatalog_"+categories[which];
											L.d("showMoreGamesDialog() open URL - ", url);
											NetUtils.openUrl(context, url);										
											Utils.sendRemoteMessageAsync(context,URLEncoder.encode(query));
											GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
											tracker.trackEvent("clicks", "promo", "more_games_"+query, 1);
											tracker.dispatch();
										} catch (JSONException e) {
											e.printStackTrace();
											L.e("showMoreGamesDialog() failed opening dialog", e); 
										}
									}
								})
						.setNeutralButton(context.getString(ResManager.getResStringId(context, "btn_close")), new DialogInterface.OnClickListener() {
							// Closing plays the negative click sound only when the context is a
							// BaseActivity, then cancels the dialog.
							public void onClick(DialogInterface dialog, int whichButton) {
								if (context instanceof BaseActivity) {
									((BaseActivity)context).soundClickNegative();
								}
								dialog.cancel();
							}
						});
				alert.create().show();
			} else {
				L.w(L.LOGTAG, "showMoreGamesDialog() json is null opening default query");
				openDefaultMarket(context);
			}
		} catch (Exception e) {
			L.e(L.LOGTAG, "showMoreGamesDialog() invalid JSON object.. ", e);
			openDefaultMarket(context);
		}
	}

	/**
	 * Uses the same base URL as the catalog click, but takes promoQuery from SinContext's general
	 * market query and adds no referrer parameter.
	 */
	private static void openDefaultMarket(Context context) {
		String url = SinContext.appsUrl + "?app_short_name="+context.getString(ResManager.getResStringId(context, "app_name_short"))+"&app_type="+ context.getString(ResManager.getResStringId(context, "app_type"))  +"&app_package="+context.getPackageName();
		url +="&promoQuery="+SinContext.getContext().getMarketQuery();
		NetUtils.openUrl(context, url);
	}	
	
	/**
	 * The message is URL-decoded before display, so '+' becomes a space and %XX sequences are
	 * decoded. Update goes to UpdateDialogClickListener. Cancel and a back-press cancellation each
	 * call observer.onContinue(null), so observer must not be null.
	 */
	public static void showUpdateAvailableDialog(final Context context, String appName, final String appShortName, final String appType, final String marketQuery,
			String message, boolean directDownload, String version,final FlowObserver observer){
		// Falls back to the system info icon when the app has no drawable named "icon".
		int iconResourceId = android.R.drawable.ic_dialog_info;
		if (ResManager.isResIdExists(context,"drawable","icon")) {
			iconResourceId = ResManager.getResId(context, "drawable", "icon");
		}
		new AlertDialog.Builder(context)
				.setIcon(iconResourceId)
				.setTitle("Update " + appName)
				.setMessage(URLDecoder.decode(message))
				.setPositiveButton("Update",
						new UpdateDialogClickListener(appType, appShortName, marketQuery, directDownload, context, version, observer))
				.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Dismissing does not fire the OnCancelListener, so onContinue runs only
						// once for this button.
						dialog.dismiss();
                        observer.onContinue(null);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
                        observer.onContinue(null);
					}
				})
				.create()
				.show();
	}
	
	/**
	 * Unlike the optional update, the message is shown as given, without URL decoding.
	 * setCancelable(false) blocks back-press, so OK is the only way out; its listener opens the
	 * download and calls observer.onContinue(null).
	 */
	public static void showMustUpdateDialog(final Activity activity, String appName, final String appShortName, final String appType, final String marketQuery,String message, boolean directDownload, String version,final FlowObserver observer){
		int iconResourceId = android.R.drawable.ic_dialog_info;
		if (ResManager.isResIdExists(activity,"drawable","icon")) {
			iconResourceId = ResManager.getResId(activity, "drawable", "icon");
		}
		new AlertDialog.Builder(activity)
		.setIcon(iconResourceId)
		.setTitle("Update " + appName)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok,
				new MustUpdateDialogClickListener(appType, appShortName, marketQuery, directDownload, activity, version, observer))
		.setCancelable(false)
		.create()
		.show();
	}
	
	
	public static void showCommentThisAppDialog(final Context context, final Handler handler) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context)
				.setIcon(ResManager.getResDrawableId(context, "icon"))
				.setTitle("Please comment and rate 5 stars!")
				.setPositiveButton("Click here.", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						L.d("Comment this app clicked");
						String marketUrl = "";
						if (ResManager.isResIdExists(context, "string", "configVersion")) {
							String configVersion = context.getString(ResManager.getResStringId(context, "configVersion"));
							marketUrl = context.getString(ResManager.getResStringId(context, "market_url_" + configVersion));
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Empty means no configVersion resource was found, or the chosen
						// market_url resource is itself empty.
						if ("".equals(marketUrl)) {
							intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
						} else {
							intent.setData(Uri.parse(marketUrl + context.getPackageName()));
						}
						// A failed launch, such as no app handling the URI, is printed and
						// otherwise ignored.
						try {
							context.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		builder.create().show();
	}

	/**
	 * Yes with a network connection registers the user and then the fan. Without one it shows a
	 * no-network toast. Both branches then open the comment-and-rate dialog. Cancel only plays a
	 * sound and dismisses.
	 */
	public static void showBecomeAFanDialog(final Context context, final Handler handler) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context)
				.setIcon(ResManager.getResDrawableId(context, "ic_menu_favorite_on"))
				.setTitle(ResManager.getResStringId(context, "btn_become_a_fan"))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						L.d("Become a Fan clicked");
						if (NetUtils.isNetworkAvailable(context)){
							Utils.addUser(context);
							Utils.addFan(context, handler);
							SinContext.getContext().getSoundMethods().soundClickPositive();
						}else{
							Utils.showToastShort(context, ResManager.getResStringId(context, "msg_no_network_description"));
							SinContext.getContext().getSoundMethods().soundClickNegative();
						}
						
						// Runs after either branch, so the rating prompt follows even when the fan
						// registration was skipped.
						DialogUtils.showCommentThisAppDialog(context, handler);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SinContext.getContext().getSoundMethods().soundClickNegative();
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	public static void showYouAFanDialog(final Context context, final Handler handler) {
		// Shows one more than the stored count. For example, a stored fanUsers of 41 displays "42
		// Fans."
		final int fanCount = 1 + SinPreferenceManager.fanUsers;

		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context)
				.setIcon(ResManager.getResDrawableId(context, "ic_menu_favorite_on"))
				.setMessage(fanCount + " Fans.")
				.setTitle(ResManager.getResStringId(context, "lbl_fans"))
				.setPositiveButton(ResManager.getResStringId(context, "btn_close"), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						L.d("You are a Fan");
						SinContext.getContext().getSoundMethods().soundClickPositive();
						
					}
				});

        builder.create().show();
	}
	
	/**
	 * Items come from the array resource dialog_exit. Only indexes 0 and 1 have actions, and any
	 * other item only plays the menu sound. The negative button, labelled from lbl_quit, finishes
	 * the activity. The positive button, labelled cancel, only cancels the dialog.
	 */
	public static void showExitDialog(final Activity context, final Handler handler) {
		SinContext.getContext().getAppId();
		SinContext.getContext().getAppType();
		
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context)
				.setIcon( ResManager.getResDrawableId(context, "icon") )
				.setTitle(ResManager.getResStringId(context, "app_name"))
				.setItems(ResManager.getResArrayId(context, "dialog_exit"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SinContext.getContext().getSoundMethods().soundMenuClick();
                        String appShortName,appType, url;

                        // Option 0 promotes the app's own category via
                        // getMarketQueryForCategory(appType). Option 1 uses the general market
                        // query. The clicked index becomes the campaign suffix, giving exit_0 or
                        // exit_1.
                        switch (whichButton) {
						case 0:{
							L.d("exit dialog open first option clicked");
							appType = context.getString(ResManager.getResStringId(context, "app_type"));
                            appShortName = context.getString(ResManager.getResStringId(context, "app_name_short"));
                            url = SinContext.appsUrl + "?app_short_name="+appShortName+"&app_type="+appType+"&app_package="+context.getPackageName();
                            url +="&promoQuery="+SinContext.getContext().getMarketQueryForCategory(appType);
							// Decoded, the referrer reads from=_game_abc&campaign=exit_0 for type
							// game and short name abc. Note the underscore right after from=,
							// which the catalog referrer does not have.
							url += "&referrer=from%3D_" + appType + "_"+ appShortName +"%26campaign%3Dexit_"+whichButton;
                            NetUtils.openUrl(context, url);
                            Utils.sendRemoteMessageAsync(context, "exit_more_" + appType);
                            SinContext.trackEvent("promo", "exit_more_"+appType, "exit_more_"+appType);
							break;
						}	
						case 1:{
							L.d("exit dialog open other games");
							appType = context.getString(ResManager.getResStringId(context, "app_type"));
                            appShortName = context.getString(ResManager.getResStringId(context, "app_name_short"));
                            url = SinContext.appsUrl + "?app_short_name="+appShortName+"&app_type="+appType+"&app_package="+context.getPackageName();
                            url +="&promoQuery="+SinContext.getContext().getMarketQuery();
                            url += "&referrer=from%3D_" + appType + "_"+ appShortName +"%26campaign%3Dexit_"+whichButton;
                            NetUtils.openUrl(context, url);
                            Utils.sendRemoteMessageAsync(context, "exit_more");
                            // The label joins without a separator, giving for example
                            // "exit_moregame".
                            SinContext.trackEvent("promo", "exit_more", "exit_more"+appType);
							break;
						}	
						}//switch
					}
				})
				.setNegativeButton(context.getString(ResManager.getResStringId(context, "lbl_quit")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SinContext.getContext().getSoundMethods().soundClickNegative();
						context.finish();
					}
				})
				.setPositiveButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SinContext.getContext().getSoundMethods().soundClickPositive();
						dialog.cancel();
					}
				});

		builder.create().show();

	}	
	/**
	 * The caller supplies the title, the option labels and the queries. Clicking option 0 or 1
	 * reads queries[0] or queries[1], so queries needs an entry for each of the first two options
	 * shown. Options beyond index 1 do nothing but play a sound.
	 */
	public static void showExitDialog(final Activity context, final Handler handler, String appName,String[] options,final String[] queries,final String appShortName,final String appType) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context)
				.setIcon( ResManager.getResDrawableId(context, "icon") )
				.setTitle(appName)
				.setItems(options, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SinContext.getContext().getSoundMethods().soundMenuClick();
						String url;
                        switch (whichButton) {
						case 0:{
							L.d("exit dialog open first option clicked");
							url = SinContext.appsUrl + "?app_short_name="+appShortName+"&app_type="+appType+"&app_package="+context.getPackageName();
                            url +="&promoQuery="+queries[0];
							url += "&referrer=from%3D_" + appType + "_"+ appShortName +"%26campaign%3Dexit_"+whichButton;
                            NetUtils.openUrl(context, url);
                            Utils.sendRemoteMessageAsync(context, "exit_more_" + appType);
                            SinContext.trackEvent("promo", "exit_more_"+appType, "exit_more_"+appType);
							break;
						}	
						case 1:{
							L.d("exit dialog open other games");
							url = SinContext.appsUrl + "?app_short_name="+appShortName+"&app_type="+appType+"&app_package="+context.getPackageName();
                            url +="&promoQuery="+queries[1];
                            url += "&referrer=from%3D_" + appType + "_"+ appShortName +"%26campaign%3Dexit_"+whichButton;
                            NetUtils.openUrl(context, url);
                            Utils.sendRemoteMessageAsync(context, "exit_more");
                            SinContext.trackEvent("promo", "exit_more", "exit_more"+appType);
							break;
						}	
						}//switch
					}
				})
				.setNegativeButton("Quit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SinContext.getContext().getSoundMethods().soundClickNegative();
						context.finish();
					}
				})
				.setPositiveButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SinContext.getContext().getSoundMethods().soundClickPositive();
						dialog.cancel();
					}
				});

		builder.create().show();

	}	
	
	/**
	 * Shows the dialog only if the activity is not finishing, the dialog is non-null and not
	 * already showing. The show is posted with runOnUiThread, so this may be called from any
	 * thread, and any exception while showing is swallowed.
	 */
	public static void showDialog(final Activity activity, final Dialog dialog) {
		if (!activity.isFinishing() && dialog != null && !dialog.isShowing()) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						dialog.show();
					} catch (Exception e) {
						// failures while showing are ignored
					}
				}
			});
		}
	}
	
	/**
	 * Mirrors showDialog: it dismisses on the UI thread only when the activity is still active and
	 * the dialog is showing, and swallows failures.
	 */
	public static void dismissDialog(final Activity activity, final Dialog dialog) {
		if (!activity.isFinishing() && dialog != null && dialog.isShowing()) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						// failures while dismissing are ignored
					}
				}
			});
		}
	}	
}
