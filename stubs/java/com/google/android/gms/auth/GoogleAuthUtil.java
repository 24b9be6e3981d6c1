package com.google.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil and Google's sign-in service: getToken answers
 * from the account and scope asked for. A "oauth2:server:client_id:ID:api_scope:..." scope gives a
 * one-time server auth code for that client and account, a plain "oauth2:..." scope an access token.
 */
public final class GoogleAuthUtil
{
	/** Set by a test: how many of the next requests ask the user to allow access first. */
	public static int s_consentsToAsk = 0;

	private static int s_issued = 0;

	/**
	 * The extras bundle is ignored here, while the library passes its options on to the sign-in
	 * service.
	 */
	public static String getToken( Context context, String accountName, String scope, Bundle extras )
		throws IOException, UserRecoverableAuthException, GoogleAuthException
	{
		if ( Looper.myLooper() == Looper.getMainLooper() )
		{
			throw new IllegalStateException( "getToken blocks: call it off the main thread" );
		}
		if ( accountName == null || accountName.length() == 0 )
		{
			throw new IllegalArgumentException( "no account name" );
		}
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable( context );
		if ( status != ConnectionResult.SUCCESS )
		{
			throw new GooglePlayServicesAvailabilityException( status, "Google Play services unavailable",
				new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.google.android.gms" ) ) );
		}
		if ( scope == null || !scope.startsWith( "oauth2:" ) )
		{
			throw new GoogleAuthException( "Unknown scope: " + scope );
		}
		synchronized ( GoogleAuthUtil.class )
		{
			if ( s_consentsToAsk > 0 )
			{
				--s_consentsToAsk;
				throw new UserRecoverableAuthException( "NeedPermission", new Intent( "com.google.android.gms.auth.ALLOW_ACCESS" )
					.putExtra( AccountManager.KEY_ACCOUNT_NAME, accountName ).putExtra( "scope", scope ) );
			}
			++s_issued;
		}
		String server = "oauth2:server:client_id:";
		if ( scope.startsWith( server ) )
		{
			String clientId = scope.substring( server.length() ).split( ":api_scope:" )[0];
			return "code/" + clientId + "/" + accountName + "/" + s_issued;
		}
		return "token/" + accountName + "/" + s_issued;
	}
}
