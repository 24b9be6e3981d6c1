package com.facebook;

/** Stand-in for the Facebook SDK 3 FacebookOperationCanceledException: the user cancelled a login or dialog. */
public class FacebookOperationCanceledException extends FacebookException
{
	/**
	 * Only the message constructor exists here, unlike the SDK class.
	 */
	public FacebookOperationCanceledException( String message )
	{
		super( message );
	}
}
