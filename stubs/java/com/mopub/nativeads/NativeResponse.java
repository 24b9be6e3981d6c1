// Stand-in for the MoPub SDK's native ad: the assets the request asked for, and impression and click
// reports to the ad server stand-in (a click opens the click url in the browser).
package com.mopub.nativeads;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.mopub.mobileads.AdServer;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mopub.nativeads.RequestParameters.NativeAdAsset;

public class NativeResponse
{
	private final String mAdUnitId;
	private final AdServer.NativeAd mAd;
	private final EnumSet<NativeAdAsset> mAssets;
	private final MoPubNative.MoPubNativeListener mListener;

	NativeResponse( String adUnitId, AdServer.NativeAd ad, EnumSet<NativeAdAsset> assets, MoPubNative.MoPubNativeListener listener )
	{
		mAdUnitId = adUnitId;
		mAd = ad;
		mAssets = assets;
		mListener = listener;
	}

	public String getTitle() { return pick( NativeAdAsset.TITLE, mAd.title ); }
	public String getText() { return pick( NativeAdAsset.TEXT, mAd.text ); }
	public String getCallToAction() { return pick( NativeAdAsset.CALL_TO_ACTION_TEXT, mAd.callToAction ); }
	public String getMainImageUrl() { return pick( NativeAdAsset.MAIN_IMAGE, mAd.mainImageUrl ); }
	public String getIconImageUrl() { return pick( NativeAdAsset.ICON_IMAGE, mAd.iconImageUrl ); }
	public Double getStarRating() { return pick( NativeAdAsset.STAR_RATING, mAd.starRating ); }
	public String getClickDestinationUrl() { return mAd.clickUrl; }
	public Map<String, Object> getExtras() { return new LinkedHashMap<String, Object>( mAd.extras ); }

	/**
	 * Reports on every call; the SDK's NativeResponse records an impression only once.
	 */
	public void recordImpression( View view )
	{
		AdServer.report( "impression " + mAdUnitId );
		mListener.onNativeImpression( view );
	}

	public void handleClick( View view )
	{
		AdServer.report( "click " + mAdUnitId );
		mListener.onNativeClick( view );
		if ( mAd.clickUrl != null )
		{
			view.getContext().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( mAd.clickUrl ) ) );
		}
	}

	private <T> T pick( NativeAdAsset asset, T value )
	{
		return mAssets.contains( asset ) ? value : null;
	}
}
