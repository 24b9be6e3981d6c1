package com.taltatia.host;

import android.os.Bundle;

import com.taltatia.mortar.NativeGameLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for NativeGameLib's natives: each call goes to Engine.
 */
@Implements( NativeGameLib.class )
public class ShadowNativeGameLib
{
	@Implementation
	protected static int GLESVersion() { Engine.call( "GLESVersion" ); return Engine.glesVersion; }
	@Implementation
	protected static boolean SystemInit() { Engine.call( "SystemInit" ); return Engine.systemInitDone; }
	@Implementation
	protected static void GameInit() { Engine.call( "GameInit" ); }
	@Implementation
	protected static void Render() { Engine.call( "Render" ); }
	@Implementation
	protected static void SurfaceCreated() { Engine.call( "SurfaceCreated" ); }
	@Implementation
	protected static void SurfaceChanged( int width, int height ) { Engine.call( "SurfaceChanged", width, height ); }
	@Implementation
	protected static void SetStartupTexture( int[] pixels, int width, int height, boolean hasAlpha ) { Engine.call( "SetStartupTexture", pixels, width, height, hasAlpha ); }
	@Implementation
	protected static void PushReceived( Bundle extras, boolean appActive ) { Engine.call( "PushReceived", extras, appActive ); }
	@Implementation
	protected static void LaunchedFromUrl( String url ) { Engine.call( "LaunchedFromUrl", url ); }
	@Implementation
	protected static void SetInstallReferrer( String referrer ) { Engine.call( "SetInstallReferrer", referrer ); }
	@Implementation
	protected static void keyEvent( int action, int keyCode, int unicodeChar ) { Engine.call( "keyEvent", action, keyCode, unicodeChar ); }
	@Implementation
	protected static void touchEvent( int action, int pointerId, float x, float y ) { Engine.call( "touchEvent", action, pointerId, x, y ); }
	@Implementation
	protected static void motionEvent( int deviceId, int channel, float x, float y ) { Engine.call( "motionEvent", deviceId, channel, x, y ); }
	@Implementation
	protected static void onGameControllerAttach( int deviceId, String name ) { Engine.call( "onGameControllerAttach", deviceId, name ); }
	@Implementation
	protected static void onGameControllerDetach( int deviceId ) { Engine.call( "onGameControllerDetach", deviceId ); }
	@Implementation
	protected static void keyboardTextChanged( String text, int selStart, int selEnd, int composeStart, int composeEnd ) { Engine.call( "keyboardTextChanged", text, selStart, selEnd, composeStart, composeEnd ); }
	@Implementation
	protected static boolean keyboardProcessDone() { Engine.call( "keyboardProcessDone" ); return true; }
	@Implementation
	protected static void pauseAudioSL() { Engine.call( "pauseAudioSL" ); }
	@Implementation
	protected static void resumeAudioSL() { Engine.call( "resumeAudioSL" ); }
}
