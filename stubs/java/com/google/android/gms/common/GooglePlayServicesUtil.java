// Stand-in for Google Play services' GooglePlayServicesUtil (a library not served): availability
// comes from the device (the Play services package installed or not) and the error dialog offers
// the install.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GooglePlayServicesUtil
{
	private static final String PACKAGE = "com.google.android.gms";

	private GooglePlayServicesUtil()
	{
	}

	public static int isGooglePlayServicesAvailable( Context context )
	{
		try
		{
			// Only installation is checked, so an outdated or disabled package still gives SUCCESS
			// here, unlike Play services, which reports such cases with their own codes.
			context.getPackageManager().getPackageInfo( PACKAGE, 0 );
			return ConnectionResult.SUCCESS;
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	/** A dialog offering to install Play services from the store, or null for SUCCESS. */
	public static Dialog getErrorDialog( int errorCode, final Activity activity, final int requestCode )
	{
		if ( errorCode == ConnectionResult.SUCCESS )
		{
			return null;
		}
		return new AlertDialog.Builder( activity )
			.setMessage( "Google Play services is not available (error " + errorCode + ")." )
			.setPositiveButton( "Get Google Play services", new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					try
					{
						activity.startActivityForResult( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + PACKAGE ) ), requestCode );
					}
					catch ( ActivityNotFoundException e )
					{
						dialog.dismiss();
					}
				}
			} )
			.create();
	}
}
