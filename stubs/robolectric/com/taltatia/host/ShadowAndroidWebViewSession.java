package com.taltatia.host;

import com.taltatia.bricknet.AndroidWebViewSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Engine stand-in for AndroidWebViewSession's natives: each call goes to Engine. It extends
 * ShadowViewGroup, as the session is a FrameLayout.
 */
@Implements( AndroidWebViewSession.class )
public class ShadowAndroidWebViewSession extends ShadowViewGroup
{
	@Implementation
	protected static void OnBackButtonPressedNative( int pointer ) { Engine.call( "OnBackButtonPressedNative", pointer ); }
	@Implementation
	protected static void OnURLChangedNative( String url, int pointer ) { Engine.call( "OnURLChangedNative", url, pointer ); }
	@Implementation
	protected static void OnURLLoadedNative( String url, int pointer ) { Engine.call( "OnURLLoadedNative", url, pointer ); }
	@Implementation
	protected static void OnCloseButtonPressedNative( int pointer ) { Engine.call( "OnCloseButtonPressedNative", pointer ); }
}
