// Stand-in for the MoPub SDK's ad error codes.
package com.mopub.mobileads;

public enum MoPubErrorCode
{
	/**
	 * Only NO_FILL exists here; the SDK's enum has many more codes.
	 */
	NO_FILL
}
