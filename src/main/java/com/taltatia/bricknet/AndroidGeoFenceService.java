/*
 * Receives geofence transition intents on the IntentService worker thread and, when a fence is
 * exited, tells AndroidLocationService the request's name so that request drops its fence and
 * returns to plain location updates. Two intent shapes are handled, matching the backend flag in
 * AndroidLocationService: Play services LocationClient intents, decoded with its static helpers,
 * and LocationManager proximity alerts, which carry an entering flag plus the "name" extra that
 * AndroidLocationRequest puts in. Exits are the only transitions that reach
 * AndroidLocationService.
 */
package com.taltatia.bricknet;

import android.app.IntentService;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import java.util.List;

public class AndroidGeoFenceService extends IntentService{
	//static members
	private static String TAG = AndroidGeoFenceService.class.getName();
	
	public AndroidGeoFenceService()
	{
		super("AndroidGeoFenceService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
		{
			if (AndroidLocationService.IsUsingGPSLocationClient())
			{
				if (LocationClient.hasError(intent))
				{
					Log.e(TAG, "Error handling intent for geo fence: " + LocationClient.getErrorCode(intent));
				}
				else
				{
					if (LocationClient.getGeofenceTransition(intent) == Geofence.GEOFENCE_TRANSITION_ENTER)
					{
						LocationClient.getTriggeringGeofences(intent);
					}
					else if (LocationClient.getGeofenceTransition(intent) == Geofence.GEOFENCE_TRANSITION_EXIT)
					{
						List<Geofence>exited = LocationClient.getTriggeringGeofences(intent);
						
						for (int i=0, size=exited.size(); i<size; i++)
						{
							AndroidLocationService.GeoFenceExited(exited.get(i).getRequestId());
						}
					}
				}
			}
			else
			{
				boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
				
				// A missing entering flag reads as false, so such an intent is treated as an exit.
				if (!entering)
				{
					String name = intent.getStringExtra("name");
					if (name != null)
					{
						AndroidLocationService.GeoFenceExited(name);
					}
				}
			}
		}
	}
}
