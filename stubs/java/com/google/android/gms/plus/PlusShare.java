package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Google Play services' PlusShare: builds the intent that opens the Google+ app's
 * share box with the text, content url and deep link id.
 */
public final class PlusShare
{
	public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";
	public static final String EXTRA_CONTENT_DEEP_LINK_ID = "com.google.android.apps.plus.CONTENT_DEEP_LINK_ID";

	public static final class Builder
	{
		private final Intent mIntent = new Intent( Intent.ACTION_SEND ).setPackage( "com.google.android.apps.plus" );

		public Builder( Activity activity )
		{
		}

		public Builder setType( String type )
		{
			mIntent.setType( type );
			return this;
		}

		public Builder setText( CharSequence text )
		{
			mIntent.putExtra( Intent.EXTRA_TEXT, text );
			return this;
		}

		public Builder setContentUrl( Uri uri )
		{
			mIntent.putExtra( EXTRA_CONTENT_URL, uri );
			return this;
		}

		public Builder setContentDeepLinkId( String deepLinkId )
		{
			mIntent.putExtra( EXTRA_CONTENT_DEEP_LINK_ID, deepLinkId );
			return this;
		}

		public Intent getIntent()
		{
			return mIntent;
		}
	}
}
