// Stand-in for the MoPub SDK's interstitial adapter: holds the server extras of the loaded creative.
package com.mopub.mobileads;

import java.util.HashMap;
import java.util.Map;

public class CustomEventInterstitialAdapter
{
	private final Map<String, String> mServerExtras = new HashMap<String, String>();

	CustomEventInterstitialAdapter( String html )
	{
		mServerExtras.put( "Html-Response-Body", html );
	}
}
