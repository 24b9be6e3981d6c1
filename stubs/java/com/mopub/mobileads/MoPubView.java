// Stand-in for the MoPub SDK's banner view: loads its ad unit's creative from the ad server stand-in
// and shows it as a child view; listener callbacks come on the main thread.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout
{
	public interface BannerAdListener
	{
		void onBannerLoaded( MoPubView banner );
		void onBannerFailed( MoPubView banner, MoPubErrorCode errorCode );
		void onBannerClicked( MoPubView banner );
		void onBannerExpanded( MoPubView banner );
		void onBannerCollapsed( MoPubView banner );
	}

	private String mAdUnitId;
	private BannerAdListener mListener;
	private CustomEventBannerAdapter mCustomEventBannerAdapter;
	private boolean mDestroyed = false;

	public MoPubView( Context context )
	{
		super( context );
	}

	public void setAdUnitId( String adUnitId ) { mAdUnitId = adUnitId; }
	public String getAdUnitId() { return mAdUnitId; }
	public void setBannerAdListener( BannerAdListener listener ) { mListener = listener; }

	/** This stand-in never refreshes on its own: the code here always turns refreshing off. */
	public void setAutorefreshEnabled( boolean enabled ) {}

	public void loadAd()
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
					mListener.onBannerFailed( MoPubView.this, MoPubErrorCode.NO_FILL );
					return;
				}
				mCustomEventBannerAdapter = new CustomEventBannerAdapter( html );
				removeAllViews();
				addView( Creative.show( getContext(), html, new Creative.Actions()
				{
					public void clicked() { mListener.onBannerClicked( MoPubView.this ); }
					public void expanded() { mListener.onBannerExpanded( MoPubView.this ); }
					public void collapsed() { mListener.onBannerCollapsed( MoPubView.this ); }
				} ), new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
				mListener.onBannerLoaded( MoPubView.this );
			}
		} );
	}

	public void destroy()
	{
		mDestroyed = true;
		removeAllViews();
	}
}
