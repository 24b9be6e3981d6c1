/*
 * Builds a FrameLayout holding the game view, wires soft keyboard text, game controllers and
 * screen-state sound handling, then hands itself to each bricknet service; afterwards each
 * lifecycle call and activity result is fanned out to those services. Work from other threads
 * reaches the render thread through a static queue that waitForPendingEvents drains each frame.
 * sActivity lets static code reach the current activity. HandleAttribution reads a referrer saved
 * in a file and passes its text to the engine.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.taltatia.bricknet.AndroidLocationService;
import com.taltatia.bricknet.AndroidShareService;
import com.taltatia.bricknet.AndroidWebViewService;
import com.taltatia.bricknet.BackgroundWebRequest;
import com.taltatia.bricknet.FacebookAndroid;
import com.taltatia.bricknet.GoogleAndroidDelegate;
import com.taltatia.bricknet.GooglePlayBillingService;
import com.taltatia.bricknet.GoogleSocialService;
import com.taltatia.bricknet.TwitterAndroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The game's activity and the program's start: it builds the game view, hands every service its
 * activity, and forwards the activity's lifecycle and results to the classes that take them.
 */
public class MortarGameActivity extends Activity
{
	/**
	 * Set in onCreate and not cleared anywhere here, so after onDestroy it still refers to the
	 * last activity created.
	 */
	public static MortarGameActivity sActivity = null;

	/**
	 * Holds the game view as child 0 and everything that is added over it.
	 */
	public FrameLayout mViewContainer = null;

	/**
	 * Static and lock-free, so any thread may add while the render thread polls; events run in the
	 * order they were added.
	 */
	private static final ConcurrentLinkedQueue<Runnable> s_renderThreadEvents = new ConcurrentLinkedQueue<Runnable>();

	private IMortarGameView mGameView = null;
	private AndroidGameControllerManager mGameControllerManager = null;
	private final MotionInputHandler mMotionInputHandler = new MotionInputHandler();

	/**
	 * Screen off and user present (unlock) drive SoundStateManager; any other action is ignored.
	 */
	private final BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			if ( Intent.ACTION_SCREEN_OFF.equals( intent.getAction() ) )
			{
				SoundStateManager.onRecieveScreenOff();
			}
			else if ( Intent.ACTION_USER_PRESENT.equals( intent.getAction() ) )
			{
				SoundStateManager.onRecieveUserPresent();
			}
		}
	};

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		sActivity = this;

		mViewContainer = new FrameLayout( this );
		// The game view must exist before SoftKeyboard.Prepare, which is given it, and before the
		// container becomes the content view.
		mGameView = MortarGameView.Construct( this, this );
		mViewContainer.addView( mGameView.getSurfaceView() );
		setContentView( mViewContainer );
		// Focusable in touch mode with focus requested, so key events go to the game view even
		// after touches.
		mGameView.getSurfaceView().setFocusableInTouchMode( true );
		mGameView.getSurfaceView().requestFocus();

		// input, text entry and sound
		SoftKeyboard.Prepare( mGameView );
		SoftKeyboard.setTextInputListener( new TextInputListener()
		{
			public void onCommitText( String text, int selStart, int selEnd, int composeStart, int composeEnd )
			{
				// Taken under the engine lock like every other engine call.
				synchronized ( NativeGameLib.GetSyncObj() )
				{
					NativeGameLib.keyboardTextChanged( text, selStart, selEnd, composeStart, composeEnd );
				}
			}
		} );
		mGameControllerManager = new AndroidGameControllerManager( this );
		IntentFilter screenFilter = new IntentFilter( Intent.ACTION_SCREEN_OFF );
		screenFilter.addAction( Intent.ACTION_USER_PRESENT );
		// Registered here and unregistered in onDestroy; the two must stay paired.
		registerReceiver( mScreenStateReceiver, screenFilter );

		// in-app purchases
		GooglePlayBillingService.setActivity( this );
		// setActivity comes first so the billing service has an activity before Initialise runs.
		GooglePlayBillingService.Initialise();

		// APK expansion download
		startService( new Intent( this, ExpansionDownloaderService.class ) );

		// Facebook
		FacebookAndroid.onCreate( savedInstanceState, this );

		// web views, Twitter, sharing, background requests
		AndroidWebViewService.setActivity( this );
		// Web views get the same container the game view sits in.
		AndroidWebViewService.setFrameLayout( mViewContainer );
		AndroidShareService.setActivity( this );
		BackgroundWebRequest.setActivity( this );
		TwitterAndroid.setActivity( this );

		// location
		AndroidLocationService.setActivity( this );
		// Created in onCreate on the main thread, so the Handler posts to the main looper.
		AndroidLocationService.setHandler( new Handler() );

		// Google sign-in and Google+ posts
		GoogleAndroidDelegate.setActivity( this );
		GoogleSocialService.setActivity( this );
	}

	/**
	 * Called by GameManager on the render thread once the engine's game init is done.
	 */
	void onGameInit()
	{
		mGameControllerManager.onPostGameInit();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// onResume repeats this order: game view, controllers, sound, Facebook, then location.
		mGameView.onPause();
		mGameControllerManager.onPause();
		SoundStateManager.onPause();
		FacebookAndroid.onPause();
		// Location is told of backgrounding last, after the view and sound have paused.
		AndroidLocationService.AppBackgrounded();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mGameView.onResume();
		mGameControllerManager.onResume();
		SoundStateManager.onResume();
		FacebookAndroid.onResume();
		AndroidLocationService.AppForegrounded();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		GooglePlayBillingService.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// Unregistered before super.onDestroy, matching the registration in onCreate.
		unregisterReceiver( mScreenStateReceiver );
		GooglePlayBillingService.Destroy();
		FacebookAndroid.onDestroy();
		GoogleAndroidDelegate.Destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		FacebookAndroid.onSaveInstanceState( outState );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Every result goes to all five services in turn, whatever its request code.
		super.onActivityResult( requestCode, resultCode, data );
		GooglePlayBillingService.onActivityResult( requestCode, resultCode, data );
		FacebookAndroid.onActivityResult( requestCode, resultCode, data );
		AndroidShareService.onActivityResult( requestCode, resultCode, data );
		GoogleAndroidDelegate.onActivityResult( requestCode, resultCode, data );
		GoogleSocialService.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public boolean onGenericMotionEvent( MotionEvent event )
	{
		mMotionInputHandler.onMotionEvent( event );
		// The motion handler only observes: the event still gets default handling and its result
		// is returned.
		return super.onGenericMotionEvent( event );
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		super.onWindowFocusChanged( hasFocus );
		// Focus coming back and focus lost are both passed on, so the handler can reset what it
		// tracks across a focus change.
		if ( hasFocus )
		{
			mMotionInputHandler.onFocusRetrieved();
		}
		else
		{
			mMotionInputHandler.onFocusLost();
		}
	}

	/**
	 * Runs on the render thread at the start of every frame: runs the events queued since the last
	 * frame.
	 */
	public void waitForPendingEvents()
	{
		Runnable event;
		// poll returns null once the queue is empty; an event added while this loop runs is taken
		// in the same pass if it arrives before that.
		while ( ( event = s_renderThreadEvents.poll() ) != null )
		{
			event.run();
		}
	}

	public static void QueueEventOnRenderThread( Runnable event )
	{
		// add on this unbounded queue does not block, so callers on any thread return at once.
		s_renderThreadEvents.add( event );
	}

	/**
	 * Called after game init: hands the install referrer that StoreIntentReceiver saved to the
	 * engine.
	 */
	public static void HandleAttribution( Context context )
	{
		// The file sits under the app's files directory at engine/installedViaCampaign.txt.
		File referrerFile = new File( context.getFilesDir(), "engine/installedViaCampaign.txt" );
		// With no file the engine is given no referrer at all.
		if ( !referrerFile.exists() )
		{
			return;
		}
		try
		{
			FileInputStream in = new FileInputStream( referrerFile );
			// The buffer is sized to the file's length when read, and the whole file is read into
			// it.
			byte[] content = new byte[ (int)referrerFile.length() ];
			int read = 0;
			// read can return fewer bytes than asked, so it repeats at the next offset until the
			// buffer is full.
			while ( read < content.length )
			{
				read += in.read( content, read, content.length - read );
			}
			in.close();
			synchronized ( NativeGameLib.GetSyncObj() )
			{
				// new String(byte[]) decodes with the platform default charset, which is UTF-8 on
				// Android.
				NativeGameLib.SetInstallReferrer( new String( content ) );
			}
		}
		catch ( IOException e )
		{
			// Any read failure is only logged; the engine is not told of it.
			android.util.Log.i( "taltatia.Mortar", "HandleAttribution failed: " + e.getMessage() );
		}
	}
}
