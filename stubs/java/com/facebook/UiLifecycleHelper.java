package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK 3 UiLifecycleHelper: while its activity is resumed, its callback
 * hears every state change of the sessions. The stand-in session logs in without an activity and
 * lives in the process, so there is no result to forward and no state to save or restore.
 */
public class UiLifecycleHelper
{
	private final Session.StatusCallback mCallback;

	public UiLifecycleHelper( Activity activity, Session.StatusCallback callback )
	{
		mCallback = callback;
	}

	public void onCreate( Bundle savedInstanceState )
	{
	}

	public void onResume()
	{
		if ( mCallback != null && !Session.s_helperCallbacks.contains( mCallback ) )
		{
			Session.s_helperCallbacks.add( mCallback );
		}
	}

	public void onPause()
	{
		Session.s_helperCallbacks.remove( mCallback );
	}

	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
	}

	public void onSaveInstanceState( Bundle outState )
	{
	}

	public void onDestroy()
	{
		Session.s_helperCallbacks.remove( mCallback );
	}
}
