package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3 Session. Opening with login UI asks GraphServer's login page,
 * which opens the session for the stand-in user (a token and its expiry date) unless a test told it
 * to fail or cancel; without login UI only a cached token opens it. State changes reach the
 * session's callbacks, then those of resumed UiLifecycleHelpers, on the main thread.
 */
public class Session
{
	public interface StatusCallback
	{
		void call( Session session, SessionState state, Exception exception );
	}

	private static Session s_active = null;
	private static String s_cachedToken = null;
	private static Date s_cachedExpiry = null;
	static final List<StatusCallback> s_helperCallbacks = new ArrayList<StatusCallback>();

	private final Handler mMainHandler = new Handler( Looper.getMainLooper() );
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private SessionState mState = SessionState.CREATED;
	private String mAccessToken = null;
	private Date mExpirationDate = null;

	public static Session getActiveSession()
	{
		return s_active;
	}

	public static Session openActiveSession( Activity activity, boolean allowLoginUI, StatusCallback callback )
	{
		return openActiveSession( activity, allowLoginUI, null, callback );
	}

	/**
	 * The permissions are ignored, so every login here grants the same kind of token.
	 */
	public static Session openActiveSession( Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback )
	{
		if ( !allowLoginUI && s_cachedToken == null )
		{
			return null;
		}
		final Session session = new Session();
		s_active = session;
		if ( callback != null )
		{
			session.mCallbacks.add( callback );
		}
		if ( !allowLoginUI )
		{
			session.open( s_cachedToken, s_cachedExpiry );
			return session;
		}
		session.changeState( SessionState.OPENING, null );
		session.mMainHandler.post( new Runnable()
		{
			public void run()
			{
				try
				{
					String token = GraphServer.logIn();
					session.open( token, GraphServer.expiryOf( token ) );
				}
				catch ( FacebookException e )
				{
					session.changeState( SessionState.CLOSED_LOGIN_FAILED, e );
				}
			}
		} );
		return session;
	}

	public void removeCallback( StatusCallback callback )
	{
		mCallbacks.remove( callback );
	}

	static void reset()
	{
		s_active = null;
		s_cachedToken = null;
		s_cachedExpiry = null;
		s_helperCallbacks.clear();
	}

	private void open( String token, Date expirationDate )
	{
		// The token is cached only in static fields, so it lasts only while the process lives,
		// while the SDK keeps it in shared preferences across runs.
		mAccessToken = s_cachedToken = token;
		mExpirationDate = s_cachedExpiry = expirationDate;
		changeState( SessionState.OPENED, null );
	}

	private void changeState( final SessionState state, final Exception exception )
	{
		mState = state;
		final List<StatusCallback> callbacks = new ArrayList<StatusCallback>( mCallbacks );
		callbacks.addAll( s_helperCallbacks );
		mMainHandler.post( new Runnable()
		{
			public void run()
			{
				for ( StatusCallback callback : callbacks )
				{
					callback.call( Session.this, state, exception );
				}
			}
		} );
	}

	public boolean isOpened()
	{
		return mState == SessionState.OPENED;
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public Date getExpirationDate()
	{
		return mExpirationDate;
	}

	public void closeAndClearTokenInformation()
	{
		mAccessToken = s_cachedToken = null;
		mExpirationDate = s_cachedExpiry = null;
		changeState( SessionState.CLOSED, null );
	}
}
