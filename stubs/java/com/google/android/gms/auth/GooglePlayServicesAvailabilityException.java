package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' GooglePlayServicesAvailabilityException: a token request
 * found Play services unusable, with its status code.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException
{
	private final int mConnectionStatusCode;

	public GooglePlayServicesAvailabilityException( int connectionStatusCode, String message, Intent intent )
	{
		super( message, intent );
		mConnectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode()
	{
		return mConnectionStatusCode;
	}
}
