package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' UserRecoverableAuthException: the user must first act on the
 * intent (e.g. allow access), then the request can be made again.
 */
public class UserRecoverableAuthException extends GoogleAuthException
{
	private final Intent mIntent;

	public UserRecoverableAuthException( String message, Intent intent )
	{
		super( message );
		mIntent = intent;
	}

	public Intent getIntent()
	{
		return mIntent;
	}
}
