/*
 * Tracks location for one named request in one of two modes: plain updates, or a circular geofence
 * around the latest fix when the radius is above zero. Each fix goes to
 * AndroidLocationService.GotLocation, and in geofence mode the same fix then re-centres the fence.
 * On a fence exit, AndroidGeoFenceService makes the service stop the fence and start plain
 * updates, whose next fix rebuilds the fence, so the fence follows the device. Every method checks
 * AndroidLocationService's backend flag to choose between LocationClient and LocationManager. The
 * start methods call StopTracking first to drop any earlier registration.
 */
package com.taltatia.bricknet;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationStatusCodes;

import java.util.ArrayList;

public class AndroidLocationRequest implements LocationClient.OnAddGeofencesResultListener, LocationClient.OnRemoveGeofencesResultListener{
	//static members
	private static String TAG = AndroidLocationRequest.class.getName();
	
	//members
	private String m_name;
	/**
	 * Radius in metres. Zero, set by the two-argument constructor, selects plain tracking;
	 * anything above zero selects geofence mode.
	 */
	private float m_geoFenceRadius;
	/**
	 * AndroidLocationService reads this flag on backgrounding: a false request is stopped then and
	 * restarted on return.
	 */
	private boolean m_runInBackground;
	/**
	 * Kept so the LocationManager path can remove the proximity alert; replaced on each fence
	 * start.
	 */
	private PendingIntent m_pendingIntent;
	/**
	 * Listeners are created on the first plain start and then reused, so StopNormalTracking
	 * removes the same object that was registered.
	 */
	private AndroidLocationManagerListener m_locationManagerListener;
	private AndroidLocationClientListener m_locationClientListener;
	
	public AndroidLocationRequest(String name, boolean runInBackground)
	{
		m_name = name;
		m_geoFenceRadius = 0f;
		m_runInBackground = runInBackground;
		m_pendingIntent = null;
		m_locationManagerListener = null;
		m_locationClientListener = null;
	}
	
	public AndroidLocationRequest(String name, float geoFenceRadius, boolean runInBackground)
	{
		m_name = name;
		m_geoFenceRadius = geoFenceRadius;
		m_runInBackground = runInBackground;
		m_pendingIntent = null;
		m_locationManagerListener = null;
		m_locationClientListener = null;
	}
	
	public String GetName()
	{
		return m_name;
	}
	
	public boolean ShouldRunInBackground()
	{
		return m_runInBackground;
	}
	
	public void StartTracking()
	{
		// Geofence mode starts from the cached fix; with none, StartGeoFenceTracking falls back to
		// plain updates.
		if (m_geoFenceRadius > 0)
		{
			StartGeoFenceTracking(AndroidLocationService.GetLastLocation());		
		}
		else
		{
			StartNormalTracking();
		}
	}
	
	public void StartNormalTracking()
	{
		final Handler handler = AndroidLocationService.GetHandler();
	
		// Without a handler nothing is registered and even the cached fix is not delivered.
		if (handler != null)
		{
			Location lastLocation = AndroidLocationService.GetLastLocation();
			if (lastLocation != null)
			{
				// For a geofence request this call re-adds the fence at lastLocation, but the
				// StopTracking just below removes it again, leaving plain updates until the next
				// fix.
				GotLocation(lastLocation);
			}
			
			StopTracking();
			// Registration runs later on the handler's looper thread, which
			// LocationManager.requestLocationUpdates needs when no Looper is passed.
			handler.post(new Runnable(){
					
				@Override
				public void run() {
					if (AndroidLocationService.IsUsingGPSLocationClient())
					{
						LocationClient locationClient = AndroidLocationService.GetLocationClient();
						if (locationClient != null)
						{
							if (m_locationClientListener == null)
							{
								m_locationClientListener = new AndroidLocationClientListener(AndroidLocationRequest.this);
							}
							
							LocationRequest request = LocationRequest.create();
							request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
							
							locationClient.requestLocationUpdates(request, m_locationClientListener);
						}
					}
					else
					{
						LocationManager locationManager = AndroidLocationService.GetLocationManager();
						
						if (locationManager != null)
						{
							if (m_locationManagerListener == null)
							{
								m_locationManagerListener = new AndroidLocationManagerListener(AndroidLocationRequest.this);
							}
							
							// Each provider is tried separately, so a missing or disallowed one is
							// logged without blocking the other; a minimum time and distance of 0
							// ask for every update.
							try
							{
								locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, m_locationManagerListener);
							}
							catch (Exception e)
							{
								Log.e(TAG, "Could not register for updates with GPS_PROVIDER");
							}
							
							try
							{
								locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, m_locationManagerListener);
							}
							catch (Exception e)
							{
								Log.e(TAG, "Could not register for updates with NETWORK_PROVIDER");
							}
						}
					}
				}
			});
		}		
	}
	
	public void StartGeoFenceTracking(Location lastLocation)
	{
		// Returns early when the active backend has no object yet, as before Initialise has set
		// it.
		if (AndroidLocationService.IsUsingGPSLocationClient())
		{
			if (AndroidLocationService.GetLocationClient() == null)
			{
				Log.e(TAG, "LocationClient is null");
				return;
			}
		}
		else
		{
			if (AndroidLocationService.GetLocationManager() == null)
			{
				Log.e(TAG, "LocationManager is null");
				return;
			}
		}
		
		// A direct caller with a zero radius gets only an error log; existing tracking is left as
		// it was.
		if (m_geoFenceRadius <= 0)
		{
			Log.e(TAG, "Cannot perform geo fence tracking with radius of 0");
		}
		else
		{
			StopTracking();
			
			// Without a fix there is no centre, so plain updates run and their first fix comes
			// back through GotLocation to build the fence.
			if (lastLocation == null)
			{
				StartNormalTracking();
			}
			else
			{
				double lat = lastLocation.getLatitude();
				double lon = lastLocation.getLongitude();
				
				Intent intent = new Intent(AndroidLocationService.GetActivity(), AndroidGeoFenceService.class);
				// AndroidGeoFenceService reads the "name" extra on the LocationManager path to
				// find this request.
				intent.putExtra("name", m_name);
				// The action makes each request's PendingIntent its own, so FLAG_UPDATE_CURRENT
				// only refreshes this request's fence.
				intent.setAction(m_name);
				m_pendingIntent = PendingIntent.getService(AndroidLocationService.GetActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						
				if (AndroidLocationService.IsUsingGPSLocationClient())
				{
					ArrayList<Geofence> geofences = new ArrayList<Geofence>();
					
					// Enter, dwell and exit are requested with a one-second loitering delay;
					// AndroidGeoFenceService forwards only exits.
					Geofence geofence = new Geofence.Builder()
						.setRequestId(m_name)
						.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT)
						.setLoiteringDelay(1000)
						.setCircularRegion(lat, lon, m_geoFenceRadius)
						.setExpirationDuration(Geofence.NEVER_EXPIRE)
						.build();
					geofences.add(geofence);
				
					// The outcome arrives asynchronously in onAddGeofencesResult.
					AndroidLocationService.GetLocationClient().addGeofences(geofences, m_pendingIntent, this);
				}
				else
				{
					try
					{
						// addProximityAlert reads an expiration of -1, the value of
						// Geofence.NEVER_EXPIRE, as never expiring.
						AndroidLocationService.GetLocationManager().addProximityAlert(lat, lon, m_geoFenceRadius, Geofence.NEVER_EXPIRE, m_pendingIntent);
					}
					catch (Exception e)
					{
						// The failure is only logged; m_pendingIntent stays set even though no
						// alert was registered.
						Log.e(TAG, "Exception thrown: " + e);
					}
				}
			}
		}
	}
	
	public void StopTracking()
	{
		// StopNormalTracking does nothing until a listener exists, but on the LocationClient path
		// the fence removal by name is always sent once the client exists.
		StopNormalTracking();
		StopGeoFenceTracking();
	}
	
	public void StopNormalTracking()
	{
		if (AndroidLocationService.IsUsingGPSLocationClient())
		{
			if ((m_locationClientListener != null) && (AndroidLocationService.GetLocationClient() != null))
			{
				AndroidLocationService.GetLocationClient().removeLocationUpdates(m_locationClientListener);
			}
		}
		else
		{
			if ((m_locationManagerListener != null) && (AndroidLocationService.GetLocationManager() != null))
			{
				AndroidLocationService.GetLocationManager().removeUpdates(m_locationManagerListener);
			}
		}
	}
	
	public void StopGeoFenceTracking()
	{		
		if (AndroidLocationService.IsUsingGPSLocationClient())
		{
			if (AndroidLocationService.GetLocationClient() != null)
			{
				ArrayList<String> geofences = new ArrayList<String>();
				// Removal by request id, which is m_name, reaches the fence even when
				// m_pendingIntent is not known.
				geofences.add(m_name);
				
				AndroidLocationService.GetLocationClient().removeGeofences(geofences, this);
			}
		}
		else
		{
			if ((AndroidLocationService.GetLocationManager() != null) && (m_pendingIntent != null))
			{
				AndroidLocationService.GetLocationManager().removeProximityAlert(m_pendingIntent);
			}
		}
	}
	
	public void GotLocation(Location location)
	{
		// Reports first, then in geofence mode moves the fence centre to this fix.
		AndroidLocationService.GotLocation(m_name, location);
	
		if (m_geoFenceRadius > 0)
		{
			StartGeoFenceTracking(location);
		}
	}
	
	/**
	 * implement OnAddGeofencesResultListener
	 */
	@Override
	public void onAddGeofencesResult(int statusCode, String[] geoFenceRequestIds) {
		Log.d(TAG, "onAddGeofencesResult: " + statusCode + " : " + geoFenceRequestIds);
		
		// A failure is only logged; the request stays in the service's map and nothing retries.
		if (statusCode != LocationStatusCodes.SUCCESS)
		{
			Log.e(TAG, "Unable to add GeoFence");
		}
	}	
	
	/**
	 * implement OnRemoveGeofencesResultListener
	 */
	@Override
	public void onRemoveGeofencesByPendingIntentResult(int statusCode,
			PendingIntent intent) {
		Log.d(TAG, "geo fence removed: " + statusCode);	
	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
		Log.d(TAG, "geo fence removed: " + statusCode);
	}
}
