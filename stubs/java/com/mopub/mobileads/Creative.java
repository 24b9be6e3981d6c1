// Stand-in for the MoPub SDK's HTML creative view: a WebView showing the creative, where the user's
// tap on a link is a click (the link opens in the browser) and the MRAID expand/close links expand
// and collapse the ad.
package com.mopub.mobileads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class Creative
{
	interface Actions
	{
		void clicked();
		void expanded();
		void collapsed();
	}

	static WebView show( final Context context, String html, final Actions actions )
	{
		WebView view = new WebView( context );
		view.setWebViewClient( new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading( WebView webView, String url )
			{
				if ( url.equals( "mraid://expand" ) )
				{
					actions.expanded();
				}
				else if ( url.equals( "mraid://close" ) )
				{
					actions.collapsed();
				}
				else
				{
					actions.clicked();
					context.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ) );
				}
				return true;
			}
		} );
		view.loadDataWithBaseURL( null, html, "text/html", "UTF-8", null );
		return view;
	}
}
