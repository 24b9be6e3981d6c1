// Stand-in for the MoPub SDK's native ad loader: asks the ad server stand-in for its ad unit's native
// ad; listener callbacks come on the main thread.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mopub.mobileads.AdServer;

public class MoPubNative
{
	public interface MoPubNativeListener
	{
		void onNativeLoad( NativeResponse response );
		void onNativeFail( NativeErrorCode errorCode );
		void onNativeImpression( View view );
		void onNativeClick( View view );
	}

	private final String mAdUnitId;
	private final MoPubNativeListener mListener;

	/**
	 * The context is ignored here; the SDK's loader keeps it to load its ads.
	 */
	public MoPubNative( Context context, String adUnitId, MoPubNativeListener listener )
	{
		mAdUnitId = adUnitId;
		mListener = listener;
	}

	public void makeRequest( final RequestParameters parameters )
	{
		final AdServer.NativeAd ad = AdServer.nativeAd( mAdUnitId );
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			public void run()
			{
				if ( ad == null )
				{
					mListener.onNativeFail( NativeErrorCode.NETWORK_NO_FILL );
				}
				else
				{
					mListener.onNativeLoad( new NativeResponse( mAdUnitId, ad, parameters.desiredAssets(), mListener ) );
				}
			}
		} );
	}
}
