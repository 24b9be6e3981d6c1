package com.taltatia.host;

import com.taltatia.bricknet.GoogleAndroidDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for GoogleAndroidDelegate's natives: each call goes to Engine.
 */
@Implements( GoogleAndroidDelegate.class )
public class ShadowGoogleAndroidDelegate
{
	@Implementation
	protected static void LoginFinishedNative( String reason ) { Engine.call( "LoginFinishedNative", reason ); }
	@Implementation
	protected static void GotUserDetailsNative( String displayName, String id ) { Engine.call( "GotUserDetailsNative", displayName, id ); }
}
