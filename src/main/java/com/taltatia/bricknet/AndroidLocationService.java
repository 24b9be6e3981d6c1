/*
 * Static hub between native game code and Android location: it picks a backend in Initialise,
 * keeps named AndroidLocationRequest objects, and passes every fix to GotLocationNative while
 * holding NativeGameLib's sync object. setActivity must come before Initialise, and setHandler
 * before any plain tracking, because requests use both. When Google Play services are available, a
 * LocationClient connects asynchronously and requests made before GPSCallbacks.onConnected wait in
 * s_pendingRequests; otherwise LocationManager is used and the service counts as connected at
 * once. Requests are keyed by name, so a new one with an existing name stops and replaces the old
 * one.
 */
package com.taltatia.bricknet;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.taltatia.mortar.NativeGameLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AndroidLocationService {
	//static members
	private static String TAG = AndroidLocationService.class.getName();
	private static Activity s_activity = null;
	private static Handler s_handler = null;
	private static LocationClient s_locationClient = null;
	private static LocationManager s_locationManager = null;
	private static GPSCallbacks s_callbacks = null;
	/**
	 * Gates whether new requests start at once or are queued.
	 */
	private static boolean s_gpsConnected = false;
	/**
	 * Starts true and is cleared only in Initialise when Play services are unavailable; requests
	 * read it to pick a backend.
	 */
	private static boolean s_useGPSLocationClient = true;
	/**
	 * Active requests, at most one per name.
	 */
	private static HashMap<String, AndroidLocationRequest> s_locationRequests = new HashMap<String, AndroidLocationRequest>();
	/**
	 * Requests made while not connected, kept in arrival order until SetGPSConnected(true) drains
	 * them.
	 */
	private static List<AndroidLocationRequest> s_pendingRequests = new ArrayList<AndroidLocationRequest>();
	
	public static void Initialise()
	{
		Log.d(TAG, "Initialising AndroidLocationService");
		
		if (s_activity == null)
		{
			Log.e(TAG, "Activity is not set");
		}
		else
		{
			int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(s_activity);
		
			if (result != ConnectionResult.SUCCESS)
			{
				// The flag is set before SetGPSConnected so the drained requests already use
				// LocationManager.
				s_useGPSLocationClient = false;
				//use LocationManager
				s_locationManager = (LocationManager)s_activity.getSystemService(Context.LOCATION_SERVICE);
				SetGPSConnected(true);
				Log.e(TAG, "GooglePlayServices not available: " + result);
			}
			else
			{
				s_callbacks = new GPSCallbacks();
				s_locationClient = new LocationClient(s_activity, s_callbacks, s_callbacks);
				// connect returns immediately; onConnected later drains the queue.
				s_locationClient.connect();
			}
		}
	}
	
	public static void SetGPSConnected(boolean connected)
	{
		s_gpsConnected = connected;
		
		if (connected)
		{
			// Drains front to back; a queued name that is already active replaces and stops the
			// earlier request. For example, two queued "a" requests leave only the second running.
			// Requests already in the map are not restarted here.
			while (0 < s_pendingRequests.size())
			{
				AndroidLocationRequest request = s_pendingRequests.remove(0);
				AndroidLocationRequest earlier = s_locationRequests.put(request.GetName(), request);
				if (earlier != null)
				{
					earlier.StopTracking();
				}
				
				request.StartTracking();
			}
		}
	}
	
	public static boolean IsUsingGPSLocationClient()
	{
		return s_useGPSLocationClient;
	}
	
	public static LocationClient GetLocationClient()
	{
		return s_locationClient;
	}
	
	public static LocationManager GetLocationManager()
	{
		return s_locationManager;
	}
	
	public static Location GetLastLocation()
	{
		Location location = null;
		
		if (s_useGPSLocationClient)
		{
			if (s_locationClient != null)
			{
				location = s_locationClient.getLastLocation();
			}
		}
		else
		{
			if (s_locationManager != null)
			{
				// Returns the first provider, in getAllProviders order, that has a cached fix
				// rather than the newest fix; the result is null if no provider has one.
				List<String> providers = s_locationManager.getAllProviders();
				for (String provider : providers)
				{
					location = s_locationManager.getLastKnownLocation(provider);
					
					if (location != null)
					{
						break;
					}
				}
			}
		}
		
		return location;
	}
	
	public static void setActivity(Activity activity)
	{
		s_activity = activity;
	}
	
	public static void setHandler(Handler handler)
	{
		s_handler = handler;
	}
	
	public static Handler GetHandler()
	{
		return s_handler;
	}
	
	public static Activity GetActivity()
	{
		return s_activity;
	}
	
	public static void NewLocationListener(String name, boolean runInBackground)
	{
		if (name != null)
		{
			AndroidLocationRequest request = new AndroidLocationRequest(name, runInBackground);
			
			if (s_gpsConnected)
			{
				// put replaces any earlier request with the same name in the map, and that one is
				// stopped.
				AndroidLocationRequest earlier = s_locationRequests.put(name, request);
				if (earlier != null)
				{
					earlier.StopTracking();
				}
				
				request.StartTracking();
			}
			else
			{
				// Queued requests are not in s_locationRequests yet, so AppBackgrounded,
				// AppForegrounded and GeoFenceExited do not see them.
				s_pendingRequests.add(request);
			}
		}
	}
	
	public static void NewGeoFenceLocationListener(String name, float radius, boolean runInBackground)
	{
		if (name != null)
		{
			// Same flow as NewLocationListener, except that the request carries a radius.
			AndroidLocationRequest request = new AndroidLocationRequest(name, radius, runInBackground);
			
			if (s_gpsConnected)
			{
				AndroidLocationRequest earlier = s_locationRequests.put(name, request);
				if (earlier != null)
				{
					earlier.StopTracking();
				}
				
				request.StartTracking();
			}
			else
			{
				s_pendingRequests.add(request);
			}
		}
	}
	
	public static void RemoveLocationListener(String name)
	{
		if (name != null)
		{
			int size = s_pendingRequests.size();
			// Only the first queued match is removed, so a second queued request with the same
			// name stays queued.
			for (int i=0; i<size; i++)
			{
				if (name.equals(s_pendingRequests.get(i).GetName()))
				{
					s_pendingRequests.remove(i);
					break;
				}
			}
			
			// Then stops the request if it is active; a name found in neither place is ignored.
			AndroidLocationRequest request = s_locationRequests.remove(name);
			if (request != null)
			{
				request.StopTracking();
			}
		}
	}
	
	public static void AppBackgrounded()
	{
		if (s_locationRequests.size() == 0)
		{
			return;
		}
		
		Iterator<AndroidLocationRequest> requests = s_locationRequests.values().iterator();
		while (requests.hasNext())
		{
			AndroidLocationRequest request = requests.next();
			
			// Requests flagged for background keep tracking; the others stop but stay in the map
			// for AppForegrounded.
			if (!request.ShouldRunInBackground())
			{
				request.StopTracking();
			}
		}
	}
	
	public static void AppForegrounded()
	{
		if (s_locationRequests.size() == 0)
		{
			return;
		}
		
		Iterator<AndroidLocationRequest> requests = s_locationRequests.values().iterator();
		while (requests.hasNext())
		{
			AndroidLocationRequest request = requests.next();
			
			if (!request.ShouldRunInBackground())
			{
				// StartTracking starts over, so a geofence is re-centred on the cached fix.
				request.StartTracking();
			}
		}
	}
	
	public static void GotLocation(String key, Location location)
	{
		// Accuracy widens from float to double for the native call, and time goes from
		// milliseconds to whole seconds, so 1500 ms becomes 1. The key is not passed on, so the
		// native side cannot tell which request produced the fix.
		float accuracy = location.getAccuracy();
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		double altitude = location.getAltitude();
		long timestamp = location.getTime() / 1000;
				
		// Uses the same lock that AndroidShareService holds around its native callback.
		synchronized(NativeGameLib.GetSyncObj())
		{
			GotLocationNative(latitude, longitude, altitude, accuracy, timestamp);
		}
	}
	
	public static void GeoFenceExited(String requestId)
	{
		if ((s_locationRequests != null) && (requestId != null))
		{
			// An unknown id, such as one for a request already removed, is ignored.
			AndroidLocationRequest request = s_locationRequests.get(requestId);
			if (request != null)
			{
				// Drops the fence and returns to plain updates; the next fix rebuilds the fence
				// around the new position through GotLocation.
				request.StopGeoFenceTracking();
				request.StartNormalTracking();
			}
		}
	}
	
	public static native void GotLocationNative(double latitude, double longitude, double altitude, double accuracy, long timestamp);
	
	/**
	 * Play services callbacks for s_locationClient. A failure or disconnect clears s_gpsConnected,
	 * so later requests are queued instead of started.
	 */
	public static class GPSCallbacks implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener
	{
		public void onConnectionFailed(ConnectionResult result){			
			SetGPSConnected(false);
		}
		
		public void onConnected(Bundle connectionHint){
			SetGPSConnected(true);
		}
		
		public void onDisconnected(){
			SetGPSConnected(false);
		}
	}
}
