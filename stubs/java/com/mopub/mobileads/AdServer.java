// Stand-in for the MoPub ad server: serves ads from an inventory that a run or test sets, per ad
// unit id (none means no fill), and keeps the reports it receives (app opens, impressions, clicks).
package com.mopub.mobileads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdServer
{
	/** A native ad's assets as the server holds them. */
	public static final class NativeAd
	{
		public String title, text, callToAction, mainImageUrl, iconImageUrl, clickUrl;
		public Double starRating;
		public final Map<String, Object> extras = new LinkedHashMap<String, Object>();
	}

	private static final Map<String, String> s_creatives = new HashMap<String, String>();
	private static final Map<String, NativeAd> s_nativeAds = new HashMap<String, NativeAd>();
	private static final List<String> s_reports = new ArrayList<String>();

	/** Sets the HTML creative served for a banner or interstitial ad unit. */
	public static synchronized void putCreative( String adUnitId, String html ) { s_creatives.put( adUnitId, html ); }
	public static synchronized void putNativeAd( String adUnitId, NativeAd ad ) { s_nativeAds.put( adUnitId, ad ); }

	public static synchronized String creative( String adUnitId ) { return s_creatives.get( adUnitId ); }
	public static synchronized NativeAd nativeAd( String adUnitId ) { return s_nativeAds.get( adUnitId ); }

	public static synchronized void report( String report ) { s_reports.add( report ); }
	public static synchronized List<String> reports() { return new ArrayList<String>( s_reports ); }

	public static synchronized void clear()
	{
		s_creatives.clear();
		s_nativeAds.clear();
		s_reports.clear();
	}
}
