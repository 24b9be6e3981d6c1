package com.facebook;

/** Stand-in for the Facebook SDK 3 HttpMethod: the Graph API methods used here. */
public enum HttpMethod
{
	/**
	 * POST is absent here, unlike the SDK enum.
	 */
	GET, DELETE
}
