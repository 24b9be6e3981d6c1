/*
 * Forwards each fix from the Play services location client to the AndroidLocationRequest it was
 * built for; with a null request, updates are dropped.
 */
package com.taltatia.bricknet;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

public class AndroidLocationClientListener implements LocationListener {
	//members
	private AndroidLocationRequest m_request;
	
	public AndroidLocationClientListener(AndroidLocationRequest request)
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
}
