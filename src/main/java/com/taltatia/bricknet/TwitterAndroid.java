/*
 * Builds a Twitter tweet-intent URL from a message and an optional link, shows it in a full-screen
 * WebDialog, and reports the outcome to native code. setActivity must be called before FeedPost,
 * which uses the stored activity to move onto the UI thread. There, FeedPostShow creates and shows
 * the dialog, and the dialog's completion callback sends a status to the native side.
 */
package com.taltatia.bricknet;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.taltatia.mortar.NativeGameLib;

import java.net.URLEncoder;

public class TwitterAndroid {
	
	private static Activity s_activity = null;

	/**
	 * Status values sent to native code; only SUCCESS and CANCELLED are sent here.
	 */
	private static int SOCIALPOSTSTATUS_UNKNOWN = 0;
	private static int SOCIALPOSTSTATUS_CANCELLED = 1;
	private static int SOCIALPOSTSTATUS_SUCCESS = 2;
	private static native void FeedPostResultNative(int status);
	
	public static void setActivity(Activity activity) {
		s_activity = activity;
	}
	
	public static void FeedPost(final String message, final String link, final String picture, final String name, final String caption, final String description)
	{
		s_activity.runOnUiThread(new Runnable() {
			public void run() {
				FeedPostShow(message, link, picture, name, caption, description);
			}
		});
	}
	
	private static void FeedPostShow(String message, String link, String picture, String name, String caption, String description)
	{	
		// The message is URL-encoded, so "a & b" becomes text=a+%26+b; the link is appended only
		// when it is non-null.
		String url = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(message);
		// Add the link to the tweet.
		if(link != null)
		{
			url += "&url=" + URLEncoder.encode(link);
		}
		
		WebDialog dlg = new WebDialog(s_activity, url);
		dlg.setOnCompleteListener(new WebDialog.OnCompleteListener() {
			public void onComplete(Bundle values, Exception error) {
				Log.i("taltatia.mortar", "Twitter post to feed onComplete");
				if(error != null)
				{
					Log.e("taltatia.mortar", error.toString());
				}
    			// The native call is made while holding the shared NativeGameLib lock, the same
    			// lock the other native callbacks take.
    			synchronized (NativeGameLib.GetSyncObj()) {
    				// A null error is reported as SUCCESS and any error as CANCELLED.
    				TwitterAndroid.FeedPostResultNative(error == null ? SOCIALPOSTSTATUS_SUCCESS : SOCIALPOSTSTATUS_CANCELLED);
    			}
			}
		});
		dlg.setRedirectUrl("https://twitter.com/intent/tweet/complete");
		
		dlg.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		dlg.show();
	}
}
