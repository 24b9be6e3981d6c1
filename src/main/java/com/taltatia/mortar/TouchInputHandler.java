/*
 * Sends one engine call per event under the engine lock; MultiTouchInputHandler overrides
 * onTouchEvent to cover every pointer.
 */
package com.taltatia.mortar;

import android.view.MotionEvent;

/**
 * Hands touches to the engine: the action and the first pointer only.
 */
public class TouchInputHandler
{
	public void onTouchEvent( MotionEvent event )
	{
		synchronized ( NativeGameLib.GetSyncObj() )
		{
			// getX() and getY() without an index read pointer 0, matching the id passed.
			NativeGameLib.touchEvent( event.getActionMasked(), event.getPointerId( 0 ), event.getX(), event.getY() );
		}
	}
}
