// Stand-in for Google Play services' LocationRequest (a library not served): the priority that
// LocationClient picks the platform provider from.
package com.google.android.gms.location;

public final class LocationRequest
{
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	/**
	 * Play services starts a request at PRIORITY_BALANCED_POWER_ACCURACY; this stub starts at 0,
	 * which then picks the network provider.
	 */
	private int m_priority = 0;

	private LocationRequest()
	{
	}

	public static LocationRequest create()
	{
		return new LocationRequest();
	}

	public LocationRequest setPriority( int priority )
	{
		m_priority = priority;
		return this;
	}

	int getPriority()
	{
		return m_priority;
	}
}
