package com.taltatia.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the platform's proximity alerts (LocationManager.addProximityAlert), which
 * Robolectric's LocationManager does not fire: each simulated fix that enters or leaves an alert's
 * circle sends its PendingIntent with KEY_PROXIMITY_ENTERING true or false. Everything else is
 * Robolectric's own ShadowLocationManager.
 */
@Implements( LocationManager.class )
public class ShadowProximityLocationManager extends ShadowLocationManager
{
	private static final class Alert
	{
		double latitude;
		double longitude;
		float radius;
		long endsAt;
		PendingIntent intent;
		Boolean inside;
	}

	private final List<Alert> m_alerts = new ArrayList<Alert>();

	/**
	 * Unlike the platform's addProximityAlert, which throws SecurityException without the
	 * ACCESS_FINE_LOCATION permission, this stub checks no permission and accepts every call.
	 */
	@Implementation
	protected void addProximityAlert( double latitude, double longitude, float radius, long expiration, PendingIntent intent )
	{
		Alert alert = new Alert();
		alert.latitude = latitude;
		alert.longitude = longitude;
		alert.radius = radius;
		// The platform treats -1 as an alert that never expires; this stub treats every negative
		// expiration that way.
		alert.endsAt = expiration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + expiration;
		alert.intent = intent;
		m_alerts.add( alert );
	}

	@Implementation
	protected void removeProximityAlert( PendingIntent intent )
	{
		for ( Iterator<Alert> it = m_alerts.iterator(); it.hasNext(); )
		{
			if ( it.next().intent.equals( intent ) )
			{
				it.remove();
			}
		}
	}

	@Override
	public void simulateLocation( String provider, Location... locations )
	{
		super.simulateLocation( provider, locations );
		float[] distance = new float[ 1 ];
		for ( Location location : locations )
		{
			for ( Alert alert : new ArrayList<Alert>( m_alerts ) )
			{
				if ( SystemClock.elapsedRealtime() > alert.endsAt )
				{
					m_alerts.remove( alert );
					continue;
				}
				Location.distanceBetween( alert.latitude, alert.longitude, location.getLatitude(), location.getLongitude(), distance );
				boolean inside = distance[0] <= alert.radius;
				// the first fix reports an entry only; after that every change is reported
				if ( ( alert.inside == null && inside ) || ( alert.inside != null && alert.inside != inside ) )
				{
					send( alert.intent, new Intent().putExtra( LocationManager.KEY_PROXIMITY_ENTERING, inside ) );
				}
				alert.inside = inside;
			}
		}
	}

	private static void send( PendingIntent intent, Intent fillIn )
	{
		try
		{
			intent.send( RuntimeEnvironment.getApplication(), 0, fillIn );
		}
		catch ( PendingIntent.CanceledException e )
		{
			// the receiver is gone: nothing to tell
		}
	}
}
