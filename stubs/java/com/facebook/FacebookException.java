package com.facebook;

/** Stand-in for the Facebook SDK 3 FacebookException: an error from a session, request or dialog. */
public class FacebookException extends RuntimeException
{
	/**
	 * Only the message constructor exists here; the SDK class also takes a cause.
	 */
	public FacebookException( String message )
	{
		super( message );
	}
}
