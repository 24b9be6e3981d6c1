package com.taltatia.host;

import com.taltatia.bricknet.GoogleSocialService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for GoogleSocialService's natives: each call goes to Engine.
 */
@Implements( GoogleSocialService.class )
public class ShadowGoogleSocialService
{
	@Implementation
	protected static void FeedPostResultNative( boolean succeeded, boolean cancelled ) { Engine.call( "FeedPostResultNative", succeeded, cancelled ); }
}
