/*
 * Sends a one-off HTTP request in the background and discards the response. BeginRequest works
 * only once setActivity has been called; it packs the URL into an intent and starts this
 * IntentService. onHandleIntent then handles each intent in turn on the service's worker thread,
 * opening the connection and requesting its input stream.
 */
package com.taltatia.bricknet;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BackgroundWebRequest extends IntentService
{
	private final static String TAG = BackgroundWebRequest.class.getName();

	private static Activity s_activity = null;

	public BackgroundWebRequest()
	{
	    super(BackgroundWebRequest.class.getName());
	}

	public static void setActivity(Activity activity)
	{
	    s_activity = activity;
	}

    public static void BeginRequest(String url)
    {
        if (s_activity == null) {
            Log.d(TAG, "activity is null");
            return;
        }

        Log.d(TAG, "BeginRequest");
    	Intent intent = new Intent(s_activity, BackgroundWebRequest.class);
	    intent.putExtra("url", url);
	    s_activity.startService(intent);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
	    String url = intent.getStringExtra("url");

		Log.d(TAG, "HandleIntent " + url);
        HttpURLConnection urlConnection = null;
        try {
            URL targetUrl = new URL(url);
            urlConnection = (HttpURLConnection) targetUrl.openConnection();
            // Asking for the input stream is what sends the request; the body is never read.
            new BufferedInputStream(urlConnection.getInputStream());
        } catch (Exception e) {
            // Any failure, including a malformed or null URL, is only logged, and a connection
            // that was opened is still disconnected below.
            Log.d(TAG, String.valueOf(e.getMessage()));
        }

        if (urlConnection != null)
            urlConnection.disconnect();
    }
}
