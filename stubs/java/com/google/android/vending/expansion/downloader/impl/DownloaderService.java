package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.security.SecureRandom;

/**
 * Stand-in for DownloaderService of Google's APK-expansion downloader library (not served): when
 * started it checks the licence with the subclass's public key and salt against the licence-server
 * stand-in, which refuses; the refusal is kept in getStatus() and logged, and nothing is downloaded.
 */
public abstract class DownloaderService extends Service
{
	public static final int STATUS_NOT_STARTED = 0;
	public static final int STATUS_LICENSE_REFUSED = 1;
	public static final int STATUS_LICENSED = 2;

	private static final String TAG = "DownloaderService";

	private int mStatus = STATUS_NOT_STARTED;

	public abstract String getPublicKey( Context context );

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	public int getStatus()
	{
		return mStatus;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		String key = getPublicKey( this );
		byte[] salt = getSALT();
		int answer = LicenseServer.check( getPackageName(), new SecureRandom().nextLong() );
		if ( answer != LicenseServer.LICENSED || key == null || key.isEmpty() || salt == null )
		{
			mStatus = STATUS_LICENSE_REFUSED;
			Log.w( TAG, "licence check refused for " + getPackageName() + ": nothing is downloaded" );
			// Unlike the library's service, which goes on to fetch the expansion files once
			// licensed, every start stops here at once.
			stopSelf( startId );
			return START_NOT_STICKY;
		}
		// The stand-in has no expansion files to fetch.
		mStatus = STATUS_LICENSED;
		stopSelf( startId );
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}
}
