// Stand-in for the MoPub SDK's native ad request parameters: the assets a request asks for.
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters
{
	public enum NativeAdAsset
	{
		TITLE, TEXT, CALL_TO_ACTION_TEXT, MAIN_IMAGE, ICON_IMAGE, STAR_RATING
	}

	public static class Builder
	{
		private EnumSet<NativeAdAsset> mDesiredAssets = EnumSet.allOf( NativeAdAsset.class );

		public Builder desiredAssets( EnumSet<NativeAdAsset> assets )
		{
			mDesiredAssets = EnumSet.copyOf( assets );
			return this;
		}

		public RequestParameters build()
		{
			return new RequestParameters( mDesiredAssets );
		}
	}

	private final EnumSet<NativeAdAsset> mDesiredAssets;

	private RequestParameters( EnumSet<NativeAdAsset> desiredAssets )
	{
		mDesiredAssets = desiredAssets;
	}

	EnumSet<NativeAdAsset> desiredAssets()
	{
		return mDesiredAssets;
	}
}
