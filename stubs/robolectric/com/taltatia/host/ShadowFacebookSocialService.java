package com.taltatia.host;

import com.taltatia.bricknet.FacebookSocialService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for FacebookSocialService's natives: each call goes to Engine.
 */
@Implements( FacebookSocialService.class )
public class ShadowFacebookSocialService
{
	@Implementation
	protected static void RequestResultCallbackNative( int result, int callbackPtr, String[] recipientIDs, int numSentTo ) { Engine.call( "RequestResultCallbackNative", result, callbackPtr, recipientIDs, numSentTo ); }
}
