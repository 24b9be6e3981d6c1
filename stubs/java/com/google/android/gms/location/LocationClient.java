// Stand-in for Google Play services' LocationClient (a library not served; the Play services
// program on the device): connects when Play services is installed, hands fixes and updates on to
// the platform's LocationManager, and watches the geofences it is given, sending each enter or
// exit (or an error when the device's location goes off) through the fence's PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient
{
	public interface OnAddGeofencesResultListener
	{
		void onAddGeofencesResult( int statusCode, String[] geofenceRequestIds );
	}

	public interface OnRemoveGeofencesResultListener
	{
		void onRemoveGeofencesByRequestIdsResult( int statusCode, String[] geofenceRequestIds );

		void onRemoveGeofencesByPendingIntentResult( int statusCode, PendingIntent pendingIntent );
	}

	private static final String EXTRA_ERROR = "com.google.android.gms.location.ERROR_CODE";
	private static final String EXTRA_TRANSITION = "com.google.android.gms.location.TRANSITION";
	private static final String EXTRA_FENCES = "com.google.android.gms.location.TRIGGERING_IDS";

	/** A geofence in place: where it sends, when it ends, and whether the last fix was inside. */
	private static final class Watched
	{
		Fence fence;
		PendingIntent intent;
		long endsAt;
		boolean inside;
	}

	private final Context m_context;
	private final ConnectionCallbacks m_callbacks;
	private final OnConnectionFailedListener m_failedListener;
	private final LocationManager m_locationManager;
	private final Handler m_handler = new Handler( Looper.getMainLooper() );
	private final Map<LocationListener, android.location.LocationListener> m_listeners = new HashMap<LocationListener, android.location.LocationListener>();
	private final Map<String, Watched> m_fences = new LinkedHashMap<String, Watched>();
	private boolean m_connected = false;

	private final android.location.LocationListener m_fenceWatcher = new android.location.LocationListener()
	{
		public void onLocationChanged( Location location )
		{
			checkFences( location );
		}

		public void onProviderDisabled( String provider )
		{
			if ( !isLocationOn() )
			{
				dropFences();
			}
		}
	};

	public LocationClient( Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener )
	{
		m_context = context;
		m_callbacks = callbacks;
		m_failedListener = failedListener;
		m_locationManager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
	}

	/** Reports onConnected, or onConnectionFailed when Play services is not on the device. */
	public void connect()
	{
		final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable( m_context );
		m_handler.post( new Runnable()
		{
			public void run()
			{
				m_connected = status == ConnectionResult.SUCCESS;
				if ( m_connected )
				{
					m_callbacks.onConnected( null );
				}
				else
				{
					m_failedListener.onConnectionFailed( new ConnectionResult( status, null ) );
				}
			}
		} );
	}

	/** The newest fix any platform provider has, or null. */
	public Location getLastLocation()
	{
		checkConnected();
		Location newest = null;
		for ( String provider : m_locationManager.getAllProviders() )
		{
			Location location = m_locationManager.getLastKnownLocation( provider );
			if ( location != null && ( newest == null || location.getTime() > newest.getTime() ) )
			{
				newest = location;
			}
		}
		return newest;
	}

	public void requestLocationUpdates( LocationRequest request, final LocationListener listener )
	{
		checkConnected();
		removeLocationUpdates( listener );
		android.location.LocationListener platformListener = new android.location.LocationListener()
		{
			public void onLocationChanged( Location location )
			{
				listener.onLocationChanged( location );
			}
		};
		m_listeners.put( listener, platformListener );
		String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		// Interval and distance are passed as 0, and every priority but high accuracy goes to the
		// network provider; Play services' fused provider paces updates by the request's interval.
		m_locationManager.requestLocationUpdates( provider, 0, 0, platformListener, Looper.getMainLooper() );
	}

	public void removeLocationUpdates( LocationListener listener )
	{
		checkConnected();
		android.location.LocationListener platformListener = m_listeners.remove( listener );
		if ( platformListener != null )
		{
			m_locationManager.removeUpdates( platformListener );
		}
	}

	/** Adds (or replaces, by request id) the fences; none are added while the device's location is off. */
	public void addGeofences( List<Geofence> geofences, PendingIntent pendingIntent, final OnAddGeofencesResultListener listener )
	{
		checkConnected();
		final String[] ids = new String[ geofences.size() ];
		boolean on = isLocationOn();
		// No count limit is checked here, where Play services refuses more than 100 fences per app
		// with GEOFENCE_TOO_MANY_GEOFENCES.
		for ( int i = 0; i < ids.length; ++i )
		{
			Fence fence = (Fence)geofences.get( i );
			ids[i] = fence.requestId;
			if ( on )
			{
				Watched watched = new Watched();
				watched.fence = fence;
				watched.intent = pendingIntent;
				watched.endsAt = fence.expirationMs < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + fence.expirationMs;
				m_fences.put( fence.requestId, watched );
			}
		}
		watchFences();
		final int status = on ? LocationStatusCodes.SUCCESS : LocationStatusCodes.GEOFENCE_NOT_AVAILABLE;
		m_handler.post( new Runnable()
		{
			public void run()
			{
				listener.onAddGeofencesResult( status, ids );
			}
		} );
	}

	public void removeGeofences( List<String> geofenceRequestIds, final OnRemoveGeofencesResultListener listener )
	{
		checkConnected();
		final String[] ids = geofenceRequestIds.toArray( new String[ 0 ] );
		for ( String id : ids )
		{
			m_fences.remove( id );
		}
		watchFences();
		m_handler.post( new Runnable()
		{
			public void run()
			{
				listener.onRemoveGeofencesByRequestIdsResult( LocationStatusCodes.SUCCESS, ids );
			}
		} );
	}

	public static boolean hasError( Intent intent )
	{
		return intent.hasExtra( EXTRA_ERROR );
	}

	public static int getErrorCode( Intent intent )
	{
		return intent.getIntExtra( EXTRA_ERROR, -1 );
	}

	public static int getGeofenceTransition( Intent intent )
	{
		return intent.getIntExtra( EXTRA_TRANSITION, -1 );
	}

	/** The fences (request ids only) that the transition in the intent is about, or null. */
	public static List<Geofence> getTriggeringGeofences( Intent intent )
	{
		String[] ids = intent.getStringArrayExtra( EXTRA_FENCES );
		if ( ids == null )
		{
			return null;
		}
		List<Geofence> fences = new ArrayList<Geofence>();
		for ( String id : ids )
		{
			fences.add( new Fence( id, 0, 0, 0, 0, Geofence.NEVER_EXPIRE ) );
		}
		return fences;
	}

	private void checkConnected()
	{
		if ( !m_connected )
		{
			throw new IllegalStateException( "Not connected. Call connect() and wait for onConnected() to be called." );
		}
	}

	private boolean isLocationOn()
	{
		return m_locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || m_locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
	}

	/** Fixes come to the fences from both platform providers while any fence is in place. */
	private void watchFences()
	{
		m_locationManager.removeUpdates( m_fenceWatcher );
		if ( !m_fences.isEmpty() )
		{
			m_locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, m_fenceWatcher, Looper.getMainLooper() );
			m_locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, m_fenceWatcher, Looper.getMainLooper() );
		}
	}

	private void checkFences( Location location )
	{
		Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<PendingIntent, ArrayList<String>>();
		Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<PendingIntent, ArrayList<String>>();
		float[] distance = new float[ 1 ];
		for ( Iterator<Watched> it = m_fences.values().iterator(); it.hasNext(); )
		{
			Watched watched = it.next();
			if ( SystemClock.elapsedRealtime() > watched.endsAt )
			{
				it.remove();
				continue;
			}
			Fence fence = watched.fence;
			Location.distanceBetween( fence.latitude, fence.longitude, location.getLatitude(), location.getLongitude(), distance );
			boolean inside = distance[0] <= fence.radius;
			if ( inside != watched.inside )
			{
				int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
				if ( ( fence.transitionTypes & transition ) != 0 )
				{
					Map<PendingIntent, ArrayList<String>> group = inside ? entered : exited;
					if ( !group.containsKey( watched.intent ) )
					{
						group.put( watched.intent, new ArrayList<String>() );
					}
					group.get( watched.intent ).add( fence.requestId );
				}
				watched.inside = inside;
			}
		}
		if ( m_fences.isEmpty() )
		{
			watchFences();
		}
		send( entered, Geofence.GEOFENCE_TRANSITION_ENTER );
		send( exited, Geofence.GEOFENCE_TRANSITION_EXIT );
	}

	private void send( Map<PendingIntent, ArrayList<String>> groups, int transition )
	{
		for ( Map.Entry<PendingIntent, ArrayList<String>> group : groups.entrySet() )
		{
			Intent fillIn = new Intent();
			fillIn.putExtra( EXTRA_TRANSITION, transition );
			fillIn.putExtra( EXTRA_FENCES, group.getValue().toArray( new String[ 0 ] ) );
			send( group.getKey(), fillIn );
		}
	}

	/** The device's location went off: every fence is dropped and told so. */
	private void dropFences()
	{
		List<PendingIntent> intents = new ArrayList<PendingIntent>();
		for ( Watched watched : m_fences.values() )
		{
			if ( !intents.contains( watched.intent ) )
			{
				intents.add( watched.intent );
			}
		}
		m_fences.clear();
		watchFences();
		for ( PendingIntent intent : intents )
		{
			send( intent, new Intent().putExtra( EXTRA_ERROR, LocationStatusCodes.GEOFENCE_NOT_AVAILABLE ) );
		}
	}

	private void send( PendingIntent intent, Intent fillIn )
	{
		try
		{
			intent.send( m_context, 0, fillIn );
		}
		catch ( PendingIntent.CanceledException e )
		{
			// the receiver is gone: nothing to tell
		}
	}
}
