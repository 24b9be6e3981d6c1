/*
 * Loads the native library when the class is first used and exposes its entry points as static
 * natives, grouped as start and frame loop, input, and sound. The lock object is created with the
 * class and never replaced, so every caller synchronizes on the same monitor.
 */
package com.taltatia.mortar;

import android.os.Bundle;

/**
 * The calls into the game engine's native library. Every call is made while holding GetSyncObj(),
 * so Java threads never run inside the engine at the same time.
 */
public class NativeGameLib
{
	private static final Object s_syncObj = new Object();

	static
	{
		// If loading fails, the error fails the class's initialization, and later uses of
		// NativeGameLib throw NoClassDefFoundError.
		System.loadLibrary( "game" );
	}

	/**
	 * Returns the same object every time; synchronizing on any other object would not keep out
	 * other callers.
	 */
	public static Object GetSyncObj()
	{
		return s_syncObj;
	}

	// start and frame loop
	public static native int GLESVersion();
	public static native boolean SystemInit();
	public static native void GameInit();
	public static native void Render();
	public static native void SurfaceCreated();
	public static native void SurfaceChanged( int width, int height );
	public static native void SetStartupTexture( int[] pixels, int width, int height, boolean hasAlpha );
	public static native void PushReceived( Bundle extras, boolean appActive );
	public static native void LaunchedFromUrl( String url );
	public static native void SetInstallReferrer( String referrer );

	// input
	public static native void keyEvent( int action, int keyCode, int unicodeChar );
	public static native void touchEvent( int action, int pointerId, float x, float y );
	public static native void motionEvent( int deviceId, int channel, float x, float y );
	public static native void onGameControllerAttach( int deviceId, String name );
	public static native void onGameControllerDetach( int deviceId );
	public static native void keyboardTextChanged( String text, int selStart, int selEnd, int composeStart, int composeEnd );
	public static native boolean keyboardProcessDone();

	// sound
	public static native void pauseAudioSL();
	public static native void resumeAudioSL();
}
