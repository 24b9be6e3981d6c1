// Stand-in for the MoPub SDK's banner adapter: holds the server extras of the loaded creative.
package com.mopub.mobileads;

import java.util.HashMap;
import java.util.Map;

public class CustomEventBannerAdapter
{
	private final Map<String, String> mServerExtras = new HashMap<String, String>();

	CustomEventBannerAdapter( String html )
	{
		mServerExtras.put( "Html-Response-Body", html );
	}
}
