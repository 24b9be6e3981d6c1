/*
 * Adapts the platform's location callbacks to one AndroidLocationRequest: only a new fix is passed
 * on, through GotLocation, while status and provider changes are ignored, so a provider being
 * switched on or off never reaches the request.
 */
package com.taltatia.bricknet;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Forwards LocationManager fixes to one request; a null request makes every update a no-op.
 */
public class AndroidLocationManagerListener implements LocationListener {
	//members
	private AndroidLocationRequest m_request;
	
	public AndroidLocationManagerListener(AndroidLocationRequest request)
	{
		m_request = request;
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		if (m_request != null)
		{
			m_request.GotLocation(location);
		}
	}
	
	/**
	 * Status changes are dropped; only onLocationChanged passes anything on.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
	
	@Override
	public void onProviderEnabled(String provider)
	{
	}
	
	@Override
	public void onProviderDisabled(String provider)
	{
	}
}
