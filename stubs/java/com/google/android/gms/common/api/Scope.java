package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Scope: an OAuth 2.0 scope a client asks for.
 */
public final class Scope
{
	private final String mUri;

	public Scope( String uri )
	{
		mUri = uri;
	}

	@Override
	public String toString()
	{
		return mUri;
	}
}
