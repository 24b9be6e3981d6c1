package com.facebook;

/** Stand-in for the Facebook SDK 3 FacebookRequestError: the error a Graph request was answered with. */
public class FacebookRequestError
{
	private final int mCode;
	private final String mMessage;

	/**
	 * The code is kept but has no getter here, unlike the SDK class.
	 */
	FacebookRequestError( int code, String message )
	{
		mCode = code;
		mMessage = message;
	}

	public String getErrorMessage()
	{
		return mMessage;
	}

	@Override
	public String toString()
	{
		return "FacebookRequestError(" + mCode + ", " + mMessage + ")";
	}
}
