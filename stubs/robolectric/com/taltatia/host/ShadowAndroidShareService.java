package com.taltatia.host;

import com.taltatia.bricknet.AndroidShareService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for AndroidShareService's natives: each call goes to Engine.
 */
@Implements( AndroidShareService.class )
public class ShadowAndroidShareService
{
	@Implementation
	protected static void OnShareFinished( int result ) { Engine.call( "OnShareFinished", result ); }
}
