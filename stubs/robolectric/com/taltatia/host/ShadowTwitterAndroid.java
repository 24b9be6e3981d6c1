package com.taltatia.host;

import com.taltatia.bricknet.TwitterAndroid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for TwitterAndroid's natives: each call goes to Engine.
 */
@Implements( TwitterAndroid.class )
public class ShadowTwitterAndroid
{
	@Implementation
	protected static void FeedPostResultNative( int status ) { Engine.call( "FeedPostResultNative", status ); }
}
