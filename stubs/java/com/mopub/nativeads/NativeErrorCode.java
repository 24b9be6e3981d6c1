// Stand-in for the MoPub SDK's native ad error codes.
package com.mopub.nativeads;

public enum NativeErrorCode
{
	/**
	 * Only NETWORK_NO_FILL exists here; the SDK's enum has many more codes.
	 */
	NETWORK_NO_FILL
}
