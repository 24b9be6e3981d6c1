// Stand-in for Google Play services' ConnectionResult (a library not served): the outcome of a
// connection or an availability check, with the members this project calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private final int m_statusCode;
	private final PendingIntent m_resolution;

	public ConnectionResult( int statusCode, PendingIntent resolution )
	{
		m_statusCode = statusCode;
		m_resolution = resolution;
	}

	public int getErrorCode()
	{
		return m_statusCode;
	}

	public boolean hasResolution()
	{
		return m_statusCode != SUCCESS && m_resolution != null;
	}

	/** Starts the resolution's screen; its answer comes back to the activity's onActivityResult. */
	public void startResolutionForResult( Activity activity, int requestCode ) throws IntentSender.SendIntentException
	{
		if ( hasResolution() )
		{
			activity.startIntentSenderForResult( m_resolution.getIntentSender(), requestCode, null, 0, 0, 0 );
		}
	}
}
