package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient: connect() answers on the main thread with
 * onConnected, or with onConnectionFailed when Play services is not on the device.
 */
public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected( Bundle connectionHint );
		void onConnectionSuspended( int cause );
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed( ConnectionResult result );
	}

	public static final class Builder
	{
		private final GoogleApiClient mClient;

		public Builder( Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener )
		{
			mClient = new GoogleApiClient( context, callbacks, failedListener );
		}

		public Builder addScope( Scope scope )
		{
			// The scope is dropped here; Play services would ask the user to consent to it on
			// connect.
			return this;
		}

		public Builder addApi( Api api )
		{
			mClient.mApis.add( api );
			return this;
		}

		public Builder setAccountName( String accountName )
		{
			mClient.mAccountName = accountName;
			return this;
		}

		public GoogleApiClient build()
		{
			return mClient;
		}
	}

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	private final List<Api> mApis = new ArrayList<Api>();
	private String mAccountName = null;
	private volatile boolean mConnecting = false;
	private volatile boolean mConnected = false;

	private GoogleApiClient( Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener )
	{
		mContext = context;
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	public void connect()
	{
		if ( mConnected || mConnecting )
		{
			return;
		}
		mConnecting = true;
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			public void run()
			{
				if ( !mConnecting )
				{
					return;
				}
				mConnecting = false;
				// Only installation decides here; the real client also signs the account in and
				// can fail with SIGN_IN_REQUIRED and a resolution, whereas this failure never has
				// one.
				int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable( mContext );
				if ( status == ConnectionResult.SUCCESS )
				{
					mConnected = true;
					mCallbacks.onConnected( null );
				}
				else
				{
					mFailedListener.onConnectionFailed( new ConnectionResult( status, null ) );
				}
			}
		} );
	}

	public void disconnect()
	{
		mConnecting = false;
		mConnected = false;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	/** The stand-in's own: the account the client is signed in with, null when none. */
	public String getAccountName()
	{
		return mAccountName;
	}

	/** The stand-in's own: whether the api was added. */
	public boolean hasApi( Api api )
	{
		return mApis.contains( api );
	}

	/** The stand-in's own: forgets the client's account. */
	public void clearAccountName()
	{
		mAccountName = null;
	}
}
