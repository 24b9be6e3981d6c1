// Stand-in for the MoPub SDK's conversion tracker: reports the app open to the ad server stand-in.
package com.mopub.mobileads;

import android.content.Context;

public class MoPubConversionTracker
{
	public void reportAppOpen( Context context )
	{
		// Reports on every call; the SDK's tracker reports the app open only once per install.
		AdServer.report( "open " + context.getPackageName() );
	}
}
