package com.taltatia.bricknet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusShare;
import com.taltatia.mortar.NativeGameLib;

/**
 * Class to bring together all the Google plus features for a cross platform
 * environment. Reports results to the native side.
 *
 */
public class GoogleSocialService {
	
	private final static String TAG = GoogleSocialService.class.getName();
	private static Activity s_activity = null;
	
	/**
	 * Request codes used to route onActivityResult. They must differ from other codes in the app,
	 * such as PURCHASE_REQUEST_CODE (3055).
	 */
	private static final int GOOGLE_PLUS_APP_FIX = 6000;
	private static final int GOOGLE_FEED_POST_FINISH = 6001;

	/**
	 * Sets the activity handle.
	 * @param activity The activity.
	 */
	public static void setActivity(Activity activity) {
		s_activity = activity;
	}
	
	/**
	 * Called when a feed post has finished.
	 * @param succeeded A value indicating whether a success or failure result was returned.
	 * @param cancelled A value indicating whether the action was cancelled.
	 */
	public static void FeedPostResult(boolean succeeded, boolean cancelled) {
		synchronized (NativeGameLib.GetSyncObj()) {
			FeedPostResultNative(succeeded, cancelled);
		}
	}
	
	/**
	 * The share is built on the UI thread. When no activity is set, nothing is shown and no result
	 * is reported to native code.
	 */
	public static void FeedPost(final String message, final String link, final String picture, final String name, final String caption, final String clientId) {
		if(s_activity == null) {
			Log.d(TAG, "activity is null");
		}
		else {
			s_activity.runOnUiThread(new Runnable() {
				public void run() {
					FeedPostShow(message, link, picture, name, caption, clientId);
				}
			});
		}
	}
	
	/**
	 * Prompts the user to share an interactive post on Google+.
	 * @param deepLink The location of the content we are referencing.
	 */
	public static void FeedPostInteractive(final String title, final String message, final String deepLink, final String clientId) {
		if(s_activity == null) {
			Log.d(TAG, "activity is null");
		}
		else {
			s_activity.runOnUiThread(new Runnable() {
				public void run() {
					// Both dl_id and the call-to-action link use deepLink. The values are encoded
					// for the query string.
					String url = "https://plus.google.com/share?client_id=" + clientId;
					url += "&title=" + Uri.encode(title);
					url += "&text=" + Uri.encode(message);	
					url += "&dl_id=" + Uri.encode(deepLink);
					url += "&callToActionDeepLinkId=" + Uri.encode(deepLink);
					url += "&callToActionLabel=JOIN";
					url += "&isInteractivePost=1";
					url += "&continue=http%3A%2F%2Flogin.example%2Fshare";
					
					GoogleWebDialog dlg = new GoogleWebDialog(s_activity, url);
					dlg.setOnCompleteListener(new GoogleWebDialog.OnCompleteListener() {
						public void onComplete(Bundle values, Exception error) {
							// This dialog always reports cancelled as true. Success requires no
							// error and a non-null values bundle.
							if(error != null) {
								FeedPostResult(false, true);
							}
							else if(values != null) {
								FeedPostResult(true, true);
							}
							else {
								FeedPostResult(false, true);
							}
						}
					});
					dlg.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                    WindowManager.LayoutParams.FLAG_FULLSCREEN); 
					dlg.show();
				}
			});
		}
	}
	
	private static void FeedPostShow(final String message, final String link, final String picture, final String name, final String caption, final String clientId) {
		// Play Services must be available to build the PlusShare intent. Otherwise the error
		// dialog is shown, and its result arrives with GOOGLE_PLUS_APP_FIX.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(s_activity);
		if (status == ConnectionResult.SUCCESS) {
			
			// Uses link when it is given, otherwise picture, so the content URL is always set.
			String uri = link != null ? link : picture; // ContentUrl needs to be something
			
			Intent share = new PlusShare.Builder(s_activity)
										.setType("text/plain")
										.setText(message)
										.setContentUrl(Uri.parse(uri))
										.setContentDeepLinkId("deepLinkId")
										.getIntent();
			
			s_activity.startActivityForResult(
					share,
					GOOGLE_FEED_POST_FINISH);
			
		} else {
			// Google Play Services cannot be used. Prompt the user to install Google Play Services.

			Dialog outputDialog = GooglePlayServicesUtil.getErrorDialog(status, s_activity, GOOGLE_PLUS_APP_FIX);
			if (outputDialog != null)
				outputDialog.show();
		}	
	}
	
	public static void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if(requestCode == GOOGLE_FEED_POST_FINISH) {
			// Success depends only on RESULT_OK. Cancelled is always false here.
			FeedPostResult(responseCode == Activity.RESULT_OK, false);
		}
		else if (requestCode == GOOGLE_PLUS_APP_FIX)	{
			// After the Play Services fix dialog, the post is reported as failed and not retried.
			FeedPostResult(false, false);
		}
	}

	private static native void FeedPostResultNative(boolean succeeded, boolean cancelled);
}
