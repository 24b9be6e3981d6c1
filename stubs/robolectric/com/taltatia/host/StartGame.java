package com.taltatia.host;

import android.content.Intent;
import android.net.Uri;

import com.taltatia.mortar.MortarGameActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start example, doing the host's part only: the device launches MortarGameActivity (with a
 * link as the intent's data, or with notification extras, when asked), the GL thread stand-in draws
 * a few frames, and the engine stand-in prints every call it receives. With --products the Play
 * Store's billing service stand-in is on the device before the game starts, selling those products.
 *
 * Usage: StartGame [--link URL] [--notification TEXT] [--frames N] [--products sku=price,...]
 */
@RunWith( RobolectricTestRunner.class )
public class StartGame
{
	public static void main( String[] args )
	{
		for ( int i = 0; i + 1 < args.length; i += 2 )
		{
			System.setProperty( "startgame." + args[i].replace( "--", "" ), args[i + 1] );
		}
		System.setProperty( "robolectric.usePreinstrumentedJars", "false" );
		Result result = JUnitCore.runClasses( StartGame.class );
		for ( Failure failure : result.getFailures() )
		{
			System.out.println( failure.getTrace() );
		}
		System.exit( result.wasSuccessful() ? 0 : 1 );
	}

	/** The intent the launcher starts the game with. */
	public static Intent launchIntent( String link, String notification )
	{
		Intent intent = new Intent( Intent.ACTION_MAIN );
		if ( link != null )
		{
			intent.setData( Uri.parse( link ) );
		}
		if ( notification != null )
		{
			intent.putExtra( "com.taltatia.mortar.fromNotification", notification );
		}
		return intent;
	}

	/** Launches the game and draws its first frames. */
	public static ActivityController<MortarGameActivity> launch( Intent intent, int frames )
	{
		if ( System.getProperty( "startgame.products" ) != null )
		{
			PlayStore.install( RuntimeEnvironment.getApplication(), System.getProperty( "startgame.products" ) );
		}
		ActivityController<MortarGameActivity> game = Robolectric.buildActivity( MortarGameActivity.class, intent ).setup();
		GLThread.of( game.get().mViewContainer.getChildAt( 0 ) ).drawFrames( frames );
		return game;
	}

	@Test
	public void run()
	{
		Intent intent = launchIntent( System.getProperty( "startgame.link" ), System.getProperty( "startgame.notification" ) );
		launch( intent, Integer.parseInt( System.getProperty( "startgame.frames", "3" ) ) );
		System.out.println( "host: " + Engine.calls().size() + " engine calls" );
	}
}
