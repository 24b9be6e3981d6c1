/*
 * Overrides the single-pointer handler so the engine sees every pointer, all within one hold of
 * the engine lock, so no other engine call comes between the calls for one event.
 */
package com.taltatia.mortar;

import android.view.MotionEvent;

/**
 * Hands touches to the engine with every pointer: a pointer going down or up is sent alone, any
 * other action is sent once for each pointer.
 */
public class MultiTouchInputHandler extends TouchInputHandler
{
	@Override
	public void onTouchEvent( MotionEvent event )
	{
		final int action = event.getActionMasked();
		synchronized ( NativeGameLib.GetSyncObj() )
		{
			// For pointer down or up the action index names the pointer that changed: a second
			// finger landing sends one call with that finger's id and position, not one per
			// finger.
			if ( action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP )
			{
				final int index = event.getActionIndex();
				NativeGameLib.touchEvent( action, event.getPointerId( index ), event.getX( index ), event.getY( index ) );
				return;
			}
			// A move with three fingers sends three calls with the same masked action, each with
			// its own pointer id and position.
			for ( int index = 0; index < event.getPointerCount(); ++index )
			{
				NativeGameLib.touchEvent( action, event.getPointerId( index ), event.getX( index ), event.getY( index ) );
			}
		}
	}
}
