/*
 * Gives callers one type for either game view: getSurfaceView yields the view to place in a
 * layout, and the other methods pass size, graphics-fix, input and lifecycle changes on to it.
 */
package com.taltatia.mortar;

import android.view.KeyEvent;
import android.view.SurfaceView;

/**
 * What the activity and SoftKeyboard need of a game view, whichever GLSurfaceView it is built on.
 */
public interface IMortarGameView
{
	SurfaceView getSurfaceView();
	void UpdateScreenSize( int width, int height );
	void SetGfxFix( boolean state );
	boolean GetGfxFix();
	void SetInputEnabled( boolean state );
	void RegisterKeyEvent( KeyEvent event );
	void onPause();
	void onResume();
}
