/*
 * Sits between the renderer's callbacks and NativeGameLib: each callback becomes one engine call
 * made under the engine lock. SystemInit is retried on every call until the engine reports
 * success, then stays true without calling the engine again, so GameInit and Render are expected
 * only after it returns true. Key events from the UI thread are not sent directly but queued for
 * the render thread.
 */
package com.taltatia.mortar;

import android.content.Context;
import android.view.KeyEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the renderer's frame loop and key events to the engine.
 */
public class GameManager
{
	/**
	 * Set by the engine when its audio plays through OpenSL ES rather than the Java path.
	 */
	public static boolean UsingOpenSL = false;

	private final MortarGameActivity mActivity;
	/**
	 * Once true it never goes back to false.
	 */
	private boolean mSystemInitDone = false;

	public GameManager( Context context, MortarGameActivity activity )
	{
		mActivity = activity;
	}

	public boolean SystemInit( GL10 gl )
	{
		if ( !mSystemInitDone )
		{
			synchronized ( NativeGameLib.GetSyncObj() )
			{
				// A false result leaves the flag clear, so the next call tries the engine's
				// SystemInit again.
				mSystemInitDone = NativeGameLib.SystemInit();
			}
		}
		return mSystemInitDone;
	}

	public void GameInit()
	{
		synchronized ( NativeGameLib.GetSyncObj() )
		{
			NativeGameLib.GameInit();
		}
		// Called after the lock is released, so the activity's post-init work does not run while
		// holding the engine lock.
		mActivity.onGameInit();
	}

	public void Render( GL10 gl )
	{
		synchronized ( NativeGameLib.GetSyncObj() )
		{
			NativeGameLib.Render();
		}
	}

	public void onSurfaceCreated( GL10 gl, EGLConfig config )
	{
		synchronized ( NativeGameLib.GetSyncObj() )
		{
			NativeGameLib.SurfaceCreated();
		}
	}

	public void onSurfaceChanged( GL10 gl, int width, int height )
	{
		synchronized ( NativeGameLib.GetSyncObj() )
		{
			NativeGameLib.SurfaceChanged( width, height );
		}
	}

	/**
	 * Called on the UI thread; the engine gets the key on the render thread.
	 */
	public void RegisterKeyEvent( final KeyEvent event )
	{
		// The key reaches the engine at the start of a later frame, when
		// MortarGameActivity.waitForPendingEvents drains the queue.
		MortarGameActivity.QueueEventOnRenderThread( new Runnable()
		{
			public void run()
			{
				synchronized ( NativeGameLib.GetSyncObj() )
				{
					NativeGameLib.keyEvent( event.getAction(), event.getKeyCode(), event.getUnicodeChar() );
				}
			}
		} );
	}
}
