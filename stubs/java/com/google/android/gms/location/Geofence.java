// Stand-in for Google Play services' Geofence and Geofence.Builder (a library not served): a
// circular region that LocationClient watches for enter and exit (dwell is not reported).
package com.google.android.gms.location;

public interface Geofence
{
	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	int GEOFENCE_TRANSITION_DWELL = 4;
	long NEVER_EXPIRE = -1L;

	String getRequestId();

	final class Builder
	{
		private String m_requestId;
		private int m_transitionTypes;
		private double m_latitude;
		private double m_longitude;
		private float m_radius;
		private long m_expirationMs = NEVER_EXPIRE;

		public Builder setRequestId( String requestId )
		{
			m_requestId = requestId;
			return this;
		}

		public Builder setTransitionTypes( int transitionTypes )
		{
			m_transitionTypes = transitionTypes;
			return this;
		}

		/** Only used for dwell, which this stand-in does not report. */
		public Builder setLoiteringDelay( int loiteringDelayMs )
		{
			return this;
		}

		public Builder setCircularRegion( double latitude, double longitude, float radius )
		{
			m_latitude = latitude;
			m_longitude = longitude;
			m_radius = radius;
			return this;
		}

		public Builder setExpirationDuration( long durationMs )
		{
			m_expirationMs = durationMs;
			return this;
		}

		public Geofence build()
		{
			// Nothing is checked and an unset expiration never ends, unlike Play services, whose
			// build() throws IllegalArgumentException when the request id, region, transition
			// types or expiration is unset.
			return new Fence( m_requestId, m_transitionTypes, m_latitude, m_longitude, m_radius, m_expirationMs );
		}
	}
}

/** The fence a Builder makes, or one read back from a transition intent (its request id only). */
final class Fence implements Geofence
{
	final String requestId;
	final int transitionTypes;
	final double latitude;
	final double longitude;
	final float radius;
	final long expirationMs;

	Fence( String requestId, int transitionTypes, double latitude, double longitude, float radius, long expirationMs )
	{
		this.requestId = requestId;
		this.transitionTypes = transitionTypes;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.expirationMs = expirationMs;
	}

	public String getRequestId()
	{
		return requestId;
	}
}
