package com.google.android.vending.expansion.downloader.impl;

/**
 * Stand-in for the store's licence server (an outside service): it refuses every check.
 */
final class LicenseServer
{
	static final int LICENSED = 0;
	static final int NOT_LICENSED = 1;

	private LicenseServer()
	{
	}

	/** Answers a licence check for the package; no application is licensed here. */
	static int check( String packageName, long nonce )
	{
		// The nonce is ignored, whereas Google Play's licensing answer echoes it back for
		// checking.
		return NOT_LICENSED;
	}
}
