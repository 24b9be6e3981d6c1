package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' GoogleAuthException: a token request was refused.
 */
public class GoogleAuthException extends Exception
{
	/**
	 * Only the message constructor exists here, unlike the library class.
	 */
	public GoogleAuthException( String message )
	{
		super( message );
	}
}
