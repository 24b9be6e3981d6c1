package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

/**
 * Stand-in for Google Play services' Plus and the Google+ service: the signed-in person is the
 * profile of the client's account (display name from the account name, id from the account).
 */
public final class Plus
{
	public static final Api API = new Api( "Plus.API" );
	public static final Scope SCOPE_PLUS_LOGIN = new Scope( "https://www.googleapis.com/auth/plus.login" );
	public static final People PeopleApi = new People();
	public static final Account AccountApi = new Account();

	public static final class People
	{
		/** Null when the client is not connected or has no account. */
		public Person getCurrentPerson( GoogleApiClient client )
		{
			if ( !client.hasApi( API ) )
			{
				throw new IllegalStateException( "Plus.API was not added to the client" );
			}
			String account = client.getAccountName();
			if ( !client.isConnected() || account == null )
			{
				return null;
			}
			String id = String.valueOf( account.toLowerCase().hashCode() & 0x7fffffffL );
			return new Person( id, account.split( "@" )[0] );
		}
	}

	public static final class Account
	{
		public void clearDefaultAccount( GoogleApiClient client )
		{
			client.clearAccountName();
		}
	}
}
