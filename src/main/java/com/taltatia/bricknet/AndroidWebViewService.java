/*
 * Keeps the game's web view sessions in three layers and sets their stacking order inside one
 * parent FrameLayout. Initialise, setActivity and setFrameLayout must all run before
 * CreateSession, because it uses the lock, the lists, the activity and the layout that they set.
 * CreateSession runs on the game thread. It builds a session, files it under its layer while
 * holding the shared lock, and posts ReorderWebViews to the UI thread. Reordering sorts each list
 * by priority and brings sessions forward in this order: base, then modal, then overlays, so
 * overlays end up drawn on top.
 */
package com.taltatia.bricknet;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AndroidWebViewService
{
	private final static String TAG = AndroidWebViewService.class.getName();
	
	/**
	 * Layer codes passed as the type argument of CreateSession; each one picks which of the three
	 * holders below receives the new session.
	 */
	private final static int TYPE_BASE = 0;
	private final static int TYPE_MODAL = 1;
	private final static int TYPE_OVERLAY = 2;
	
	/**
	 * Lock shared with each session's Initialise, so building a WebView and changing or reordering
	 * the layers never overlap; it stays null until Initialise runs.
	 */
	private static Object s_syncObject = null;
	private static Activity s_activity = null;
	private static FrameLayout s_parentLayout = null;
	private static SessionComparator s_comparator = null;
	private static ArrayList<AndroidWebViewSession> s_baseSessions = null;
	/**
	 * CreateSession refuses a second modal session while this is set.
	 */
	private static AndroidWebViewSession s_modalSession = null;
	private static ArrayList<AndroidWebViewSession> s_overlaySessions = null;
	
	/*** Functions to be called by game ***/
	
	public static void Initialise()
	{
		Log.d(TAG, "Initialising AndroidWebViewService");
		s_syncObject = new Object();
		s_baseSessions = new ArrayList<AndroidWebViewSession>();
		s_overlaySessions = new ArrayList<AndroidWebViewSession>();
		
		// The lack of an activity is only logged: the lists and lock are still built, so
		// setActivity may run later but must come before CreateSession.
		if (s_activity == null)
		{
			Log.e(TAG, "Activity is not set");
		}
	}
	
	public static void setActivity(Activity activity)
	{
		s_activity = activity;
	}
	
	public static void setFrameLayout(FrameLayout parentLayout)
	{
		s_parentLayout = parentLayout;
	}
	
	/**
	 * Size of the parent layout in pixels, which each session reads to size its frame; it is 0
	 * until the layout has been measured.
	 */
	public static int GetScreenWidth()
	{
		return s_parentLayout.getWidth();
	}
	
	public static int GetScreenHeight()
	{
		return s_parentLayout.getHeight();
	}
	
	public static float GetDensity()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		s_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}
	
	// called from game thread, return instance and attach to game object for use later
	public static Object CreateSession(int type, String name, int priority, int pointer)
	{
		Log.d(TAG, "CreateSession: type=" + type + " name=" + name + " priority=" + priority);
		AndroidWebViewSession session = null;
		
		// A second modal request builds nothing and returns null, so the caller must handle a null
		// session.
		if (type == TYPE_MODAL && s_modalSession != null)
		{
			Log.e(TAG, "Can only have one modal session running at once");
			return session;
		}
		
		session = new AndroidWebViewSession(s_activity, s_parentLayout, name, priority, pointer);
		
		// A type other than 0, 1 or 2 still builds a session, but it joins no layer and is never
		// reordered. The layers change under the lock that a reorder on the UI thread holds.
		synchronized (s_syncObject)
		{
			if (type == TYPE_BASE) 
			{
				s_baseSessions.add(session);
			} 
			else if (type == TYPE_MODAL) 
			{
				s_modalSession = session;
			} 
			else if (type == TYPE_OVERLAY) 
			{
				s_overlaySessions.add(session);
			}
		}
		// Initialise posts the WebView build to the UI thread, and the reorder posted just after
		// it runs later from the same queue.
		session.Initialise(s_syncObject);
		
		s_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ReorderWebViews();
			}
		});
		
		Log.d(TAG, "Session created");
		return session;
	}

	/**
	 * Must run on the UI thread because it moves child views. bringChildToFront moves a child to
	 * the end of the draw order, so the last one moved is drawn on top. Base priorities 5, 1, 3
	 * sort to 1, 3, 5, and the session with priority 5 ends up above the other base sessions.
	 */
	public static void ReorderWebViews()
	{
		Log.d(TAG, "ReorderWebViews");
		synchronized (s_syncObject)
		{
			Log.i(TAG, "doing ReorderWebViews");
			// Created lazily on the first reorder and reused afterwards.
			if (s_comparator == null)
			{
				s_comparator = new SessionComparator();
			}

			// sort sessions
			if (!s_baseSessions.isEmpty())
				Collections.sort(s_baseSessions, s_comparator);
			if (!s_overlaySessions.isEmpty())
				Collections.sort(s_overlaySessions, s_comparator);

			for (AndroidWebViewSession session : s_baseSessions) {
				Log.d(TAG, "base session bringing to front: " + session.GetName() + "-" + session.GetPriority());
				s_parentLayout.bringChildToFront(session);
			}

			if (s_modalSession != null) {
				Log.d(TAG, "modal session bringing to front: " + s_modalSession.GetName() + "-" + s_modalSession.GetPriority());
				s_parentLayout.bringChildToFront(s_modalSession);
			}

			for (AndroidWebViewSession session : s_overlaySessions) {
				Log.d(TAG, "overlay session bringing to front: " + session.GetName() + "-" + session.GetPriority());
				s_parentLayout.bringChildToFront(session);
			}
		}
	}
	
	/**
	 * Orders sessions by ascending priority. Equal priorities compare as 0, and Collections.sort
	 * is stable, so such sessions keep the order in which they were added.
	 */
	public static class SessionComparator implements Comparator<AndroidWebViewSession>
	{
		@Override
	    public int compare(AndroidWebViewSession e1, AndroidWebViewSession e2)
		{
			int result = 0;
			
			int priority1 = e1.GetPriority();
			int priority2 = e2.GetPriority();
			
			if (priority1 < priority2)
			{
				result = -1;
			}
			else if (priority1 == priority2)
			{
				result = 0;
			}
			else if (priority1 > priority2)
			{
				result = 1;
			}
			
	        return result;
	    }
	}
}
