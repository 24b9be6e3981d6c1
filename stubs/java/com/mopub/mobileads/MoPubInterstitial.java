// Stand-in for the MoPub SDK's full-screen ad: loads its ad unit's creative from the ad server
// stand-in and shows it in a full-screen dialog that the user dismisses; listener callbacks come on
// the main thread.
package com.mopub.mobileads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial
{
	public interface InterstitialAdListener
	{
		void onInterstitialLoaded( MoPubInterstitial interstitial );
		void onInterstitialFailed( MoPubInterstitial interstitial, MoPubErrorCode errorCode );
		void onInterstitialShown( MoPubInterstitial interstitial );
		void onInterstitialClicked( MoPubInterstitial interstitial );
		void onInterstitialDismissed( MoPubInterstitial interstitial );
	}

	private final Activity mActivity;
	private final String mAdUnitId;
	private InterstitialAdListener mListener;
	private CustomEventInterstitialAdapter mCustomEventInterstitialAdapter;
	private String mHtml;
	private boolean mReady = false;
	private boolean mDestroyed = false;
	private Dialog mDialog;

	public MoPubInterstitial( Activity activity, String adUnitId )
	{
		mActivity = activity;
		mAdUnitId = adUnitId;
	}

	public void setInterstitialAdListener( InterstitialAdListener listener ) { mListener = listener; }
	public boolean isReady() { return mReady && !mDestroyed; }

	public void load()
	{
		final String html = AdServer.creative( mAdUnitId );
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			public void run()
			{
				if ( mDestroyed || mListener == null )
				{
					return;
				}
				if ( html == null )
				{
					mListener.onInterstitialFailed( MoPubInterstitial.this, MoPubErrorCode.NO_FILL );
					return;
				}
				mHtml = html;
				mCustomEventInterstitialAdapter = new CustomEventInterstitialAdapter( html );
				mReady = true;
				mListener.onInterstitialLoaded( MoPubInterstitial.this );
			}
		} );
	}

	/**
	 * Returns nothing; the SDK's show() returns a boolean telling whether the ad was shown.
	 */
	public void show()
	{
		if ( !isReady() )
		{
			return;
		}
		mReady = false;
		mDialog = new Dialog( mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen );
		mDialog.setContentView( Creative.show( mActivity, mHtml, new Creative.Actions()
		{
			public void clicked() { mListener.onInterstitialClicked( MoPubInterstitial.this ); }
			public void expanded() {}
			public void collapsed() {}
		} ) );
		mDialog.setOnDismissListener( new DialogInterface.OnDismissListener()
		{
			public void onDismiss( DialogInterface dialog )
			{
				if ( !mDestroyed )
				{
					mListener.onInterstitialDismissed( MoPubInterstitial.this );
				}
			}
		} );
		mDialog.show();
		mListener.onInterstitialShown( this );
	}

	public void destroy()
	{
		mDestroyed = true;
		if ( mDialog != null )
		{
			mDialog.dismiss();
		}
	}
}
