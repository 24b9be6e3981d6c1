package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' AdvertisingIdClient: the device's advertising id, a random
 * UUID that Play services makes once per device (here: once per run).
 */
public final class AdvertisingIdClient
{
	private static String s_deviceId = null;

	/**
	 * Only getId exists here; the library's Info also has isLimitAdTrackingEnabled.
	 */
	public static final class Info
	{
		private final String mId;

		Info( String id )
		{
			mId = id;
		}

		public String getId()
		{
			return mId;
		}
	}

	public static Info getAdvertisingIdInfo( Context context )
		throws IOException, IllegalStateException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		if ( Looper.myLooper() == Looper.getMainLooper() )
		{
			throw new IllegalStateException( "getAdvertisingIdInfo blocks: call it off the main thread" );
		}
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable( context );
		if ( status != ConnectionResult.SUCCESS )
		{
			throw new GooglePlayServicesNotAvailableException( status );
		}
		synchronized ( AdvertisingIdClient.class )
		{
			if ( s_deviceId == null )
			{
				s_deviceId = UUID.randomUUID().toString();
			}
			return new Info( s_deviceId );
		}
	}
}
