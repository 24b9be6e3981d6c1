// Stand-in for Google Play services' LocationStatusCodes (a library not served).
package com.google.android.gms.location;

public final class LocationStatusCodes
{
	public static final int SUCCESS = 0;
	/** The device's location is off: geofences cannot be added, and those in place are dropped. */
	public static final int GEOFENCE_NOT_AVAILABLE = 1000;

	private LocationStatusCodes()
	{
	}
}
