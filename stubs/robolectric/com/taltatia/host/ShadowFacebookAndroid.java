package com.taltatia.host;

import com.taltatia.bricknet.FacebookAndroid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for FacebookAndroid's natives: each call goes to Engine.
 */
@Implements( FacebookAndroid.class )
public class ShadowFacebookAndroid
{
	@Implementation
	protected static String GetApplicationIdNative() { Engine.call( "GetApplicationIdNative" ); return Engine.applicationId; }
	@Implementation
	protected static void GotCurrentSessionInfoNative( String userId, String token, String expiresIn ) { Engine.call( "GotCurrentSessionInfoNative", userId, token, expiresIn ); }
	@Implementation
	protected static void LoginFinishedNative( String error ) { Engine.call( "LoginFinishedNative", error ); }
	@Implementation
	protected static void GotUserDetailsNative( String name, String id ) { Engine.call( "GotUserDetailsNative", name, id ); }
	@Implementation
	protected void FeedPostResultNative( int result ) { Engine.call( "FeedPostResultNative", result ); }
}
