package com.taltatia.host;

import com.taltatia.bricknet.AndroidLocationService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for AndroidLocationService's natives: each call goes to Engine.
 */
@Implements( AndroidLocationService.class )
public class ShadowAndroidLocationService
{
	@Implementation
	protected static void GotLocationNative( double latitude, double longitude, double altitude, double accuracy, long timestamp ) { Engine.call( "GotLocationNative", latitude, longitude, altitude, accuracy, timestamp ); }
}
