/*
 * Fetches the device's advertising id through Google Play services and returns an empty string
 * whenever it can't be obtained. Play services availability is checked first but only logged, and
 * the id lookup is attempted either way.
 */
package com.taltatia.mortar;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public class GooglePlayServicesUtility 
{
	public static String GetAdvertisingId()
	{
		Log.d("taltatia.Mortar", "Calling GooglePlayServicesUtility::GetAdvertisingId()");
		
		AdvertisingIdClient.Info adInfo = null;
		
		/*
		 * Check whether Google Play Services is available
		 */
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MortarApplication.getContext());
		if (resultCode == ConnectionResult.SUCCESS) 
		{
			Log.d("taltatia.Mortar", "GetAdvertisingId: GooglePlayServices Available");
		}
		else 
		{
			Log.d("taltatia.Mortar", "GetAdvertisingId: GooglePlayServices Not available: error " + resultCode);
		}
		
		
		/*
		 * Get advertising id info.
		 */
		String advertisingId = "";
		try 
		{
			// getAdvertisingIdInfo blocks on a service connection and throws IllegalStateException
			// on the main thread, so callers must run this off the UI thread.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MortarApplication.getContext());
			if (adInfo != null)
			{
				advertisingId = adInfo.getId();
				Log.d("taltatia.Mortar", "Retrieved advertising id: " + advertisingId);
			}
			else
			{
				Log.d("taltatia.Mortar", "No advertiser id info found: adInfo is null");
				advertisingId = "";
			}
		} 
		catch (IOException e) 
		{
			Log.d("taltatia.Mortar", "Can not get advertiser id, is the version to old?");
			advertisingId = "";
		}
		catch (IllegalStateException e) 
		{
			Log.d("taltatia.Mortar", "Can't get advertiser id: getAdvertisingIdInfo Can't be called in the main thread! Execute from a different thread");
			advertisingId = "";
		} 
		catch (GooglePlayServicesRepairableException e) 
		{
			// Encountered a recoverable error connecting to Google Play services. 
			Log.d("taltatia.Mortar", "Can't get advertiser id: Encountered recoverable error");
			advertisingId = "";
		}
		catch (GooglePlayServicesNotAvailableException e)
		{
			Log.d("taltatia.Mortar", "Can't get advertiser id: Google play services unavailable");
			advertisingId = "";
		}
		
		// Beyond the logs, callers can't tell a caught failure from an empty id; exception types
		// not caught above propagate instead of returning.
		return advertisingId;
	}	
}
