package com.google.android.gms.common;

import android.content.Intent;

/**
 * Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services needs a
 * fix the user can make through the intent.
 */
public class GooglePlayServicesRepairableException extends Exception
{
	private final Intent mIntent;

	public GooglePlayServicesRepairableException( int connectionStatusCode, String message, Intent intent )
	{
		// Unlike Play services' class, this stub keeps the status code only in the message and has
		// no getConnectionStatusCode().
		super( message + " (" + connectionStatusCode + ")" );
		mIntent = intent;
	}

	public Intent getIntent()
	{
		return mIntent;
	}
}
