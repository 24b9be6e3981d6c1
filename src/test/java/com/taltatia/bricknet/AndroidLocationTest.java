/*
 * Runs the game under Robolectric and drives AndroidLocationService through simulated device
 * fixes, checking which GotLocationNative calls reach the recording Engine. Each test starts the
 * game with or without a Play Services package installed, which decides whether tracking goes
 * through the location client or through LocationManager. fix reports one fix and returns only the
 * calls it caused; runGeoFenceService plays the system's part by handing each started service
 * intent to AndroidGeoFenceService. Static service state is reset by reflection before and after
 * every test.
 */
package com.taltatia.bricknet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.taltatia.host.Engine;
import com.taltatia.host.StartGame;
import com.taltatia.mortar.MortarGameActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith( RobolectricTestRunner.class )
public class AndroidLocationTest
{
	private ActivityController<MortarGameActivity> game;
	/**
	 * Shadow of the platform LocationManager, used to simulate fixes and to switch providers off.
	 */
	private ShadowLocationManager device;

	/**
	 * Runs both before and after each test, so no test sees another's requests, client or recorded
	 * calls.
	 */
	@Before
	@After
	public void freshService() throws Exception
	{
		Engine.reset();
		// the service's state is static: start and leave each test as a fresh process would
		Object[][] fresh = { { "s_gpsConnected", false }, { "s_useGPSLocationClient", true }, { "s_locationClient", null },
			{ "s_locationManager", null }, { "s_locationRequests", new HashMap<String, AndroidLocationRequest>() },
			{ "s_pendingRequests", new ArrayList<AndroidLocationRequest>() } };
		for ( Object[] field : fresh )
		{
			// The names must match AndroidLocationService's fields exactly; a renamed field makes
			// getDeclaredField throw and fails every test here.
			Field f = AndroidLocationService.class.getDeclaredField( (String)field[0] );
			f.setAccessible( true );
			f.set( null, field[1] );
		}
	}

	private void start( boolean playServices )
	{
		Application app = RuntimeEnvironment.getApplication();
		if ( playServices )
		{
			PackageInfo info = new PackageInfo();
			info.packageName = "com.google.android.gms";
			shadowOf( app.getPackageManager() ).installPackage( info );
		}
		game = StartGame.launch( StartGame.launchIntent( null, null ), 3 );
		// the expansion download the game's start started is ExpansionDownloadTest's
		shadowOf( app ).clearStartedServices();
		device = shadowOf( (LocationManager)app.getSystemService( Context.LOCATION_SERVICE ) );
	}

	/** The device reports a fix; returns the engine's GotLocationNative calls it caused. */
	private List<String> fix( String provider, double lat, double lon, long timeMs )
	{
		// Counting first makes the result hold only this fix's calls: 3 earlier calls and 5 after
		// give a list of the last 2.
		int before = Engine.calls( "GotLocationNative" ).size();
		Location location = new Location( provider );
		location.setLatitude( lat );
		location.setLongitude( lon );
		// Altitude and accuracy are fixed, so each recorded call reads (lat, lon, 3.0, 4.0, time
		// in whole seconds); 1999 ms shows as 1.
		location.setAltitude( 3 );
		location.setAccuracy( 4 );
		location.setTime( timeMs );
		device.simulateLocation( location );
		// Idling the main looper delivers the fix to the listeners and runs whatever they post.
		idle();
		List<String> calls = Engine.calls( "GotLocationNative" );
		return calls.subList( before, calls.size() );
	}

	private static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** The system starts each service intent sent so far; returns how many. */
	private static int runGeoFenceService()
	{
		int count = 0;
		Intent intent;
		// getNextStartedService removes each intent it returns, so a later call counts only
		// intents started since.
		while ( ( intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ) != null )
		{
			// onHandleIntent is called directly on a fresh service, without the service lifecycle.
			new AndroidGeoFenceService().onHandleIntent( intent );
			++count;
		}
		return count;
	}

	@Test
	public void tracksThroughLocationManagerWithoutPlayServices()
	{
		start( false );
		// Three requests before Initialise; the one with a null name never yields a call, as the
		// counts below show.
		AndroidLocationService.NewLocationListener( "front", false );
		AndroidLocationService.NewLocationListener( "back", true );
		AndroidLocationService.NewLocationListener( null, true );
		// Before Initialise no fix reaches the engine.
		assertEquals( 0, fix( "gps", 1, 2, 1999 ).size() );

		AndroidLocationService.Initialise();
		idle();
		assertTrue( !AndroidLocationService.IsUsingGPSLocationClient() );
		// Two calls, for "front" and "back"; the time 1999 ms is rounded down to 1 second.
		assertEquals( Arrays.asList( "GotLocationNative(1.0, 2.0, 3.0, 4.0, 1)", "GotLocationNative(1.0, 2.0, 3.0, 4.0, 1)" ), fix( "gps", 1, 2, 1999 ) );
		assertEquals( 2, fix( "network", 5, 6, 5000 ).size() );

		game.pause();
		// Paused, only "back", the request made with true, still gets fixes.
		assertEquals( 1, fix( "gps", 7, 8, 7000 ).size() );
		game.resume();
		idle();
		// After resume and idle, "front" gets fixes again.
		assertEquals( 2, fix( "gps", 9, 10, 9000 ).size() );

		AndroidLocationService.RemoveLocationListener( "back" );
		// Only "front" is left; 11000 ms shows as 11.
		assertEquals( Arrays.asList( "GotLocationNative(11.0, 12.0, 3.0, 4.0, 11)" ), fix( "gps", 11, 12, 11000 ) );

		// a request under a name already in use replaces the earlier one, which stops
		AndroidLocationService.NewLocationListener( "front", false );
		idle();
		AndroidLocationService.RemoveLocationListener( "front" );
		// The replacement stopped and "front" was then removed, so nothing is left.
		assertEquals( 0, fix( "gps", 13, 14, 13000 ).size() );
	}

	@Test
	public void tracksThroughLocationClientWithPlayServices()
	{
		start( true );
		AndroidLocationService.NewLocationListener( "a", false );
		AndroidLocationService.Initialise();
		AndroidLocationService.NewLocationListener( "b", false );
		// With Play Services present, Initialise creates the client at once.
		assertTrue( AndroidLocationService.GetLocationClient() != null );
		// the connection comes after this fix: both queued requests start, with it as the last fix
		assertEquals( 2, fix( "gps", 1, 2, 1000 ).size() );
		assertEquals( 2, fix( "gps", 3, 4, 2000 ).size() );
		game.pause();
		// Paused, both requests, made with false, stop: nothing reaches the engine.
		assertEquals( 0, fix( "gps", 5, 6, 3000 ).size() );
		game.resume();
		idle();
		AndroidLocationService.RemoveLocationListener( "a" );
		// Only "b" is left; 4000 ms shows as 4.
		assertEquals( Arrays.asList( "GotLocationNative(7.0, 8.0, 3.0, 4.0, 4)" ), fix( "gps", 7, 8, 4000 ) );
	}

	@Test
	public void geofenceExitThroughLocationClient()
	{
		start( true );
		AndroidLocationService.Initialise();
		idle();
		// This fix is the last fix, where both fences are placed.
		fix( "gps", 0, 0, 1000 );
		AndroidLocationService.NewGeoFenceLocationListener( "f", 100, false );
		AndroidLocationService.NewGeoFenceLocationListener( "g", 100, true );
		idle();
		// Placing fences sends nothing to the engine.
		assertEquals( 0, Engine.calls( "GotLocationNative" ).size() );

		// entering changes nothing; leaving turns both back into tracking, from the last fix
		assertEquals( 0, fix( "gps", 0.0001, 0, 2000 ).size() );
		assertEquals( 2, runGeoFenceService() );
		// 0.01 degrees is about 1.1 km, outside both fences; the earlier entry intents were
		// already run.
		assertEquals( 0, fix( "gps", 0.01, 0, 3000 ).size() );
		assertEquals( 2, runGeoFenceService() );
		// The two calls come from the exits just handled, one per request.
		assertEquals( 2, Engine.calls( "GotLocationNative" ).size() );
		idle();
		// the next fix fences both there
		assertEquals( 2, fix( "gps", 0.02, 0, 4000 ).size() );
		// About 11 m from the new fences, so still inside.
		assertEquals( 0, fix( "gps", 0.0201, 0, 5000 ).size() );
		assertEquals( 2, runGeoFenceService() );

		// a request removed before its exit reaches the service stays removed
		fix( "gps", 0.03, 0, 6000 );
		AndroidLocationService.RemoveLocationListener( "g" );
		// Both exits still reach the service, but only "f"'s reaches the engine: the two earlier
		// exits plus the two fixes at 0.02 make 4, and "f" makes 5.
		assertEquals( 2, runGeoFenceService() );
		assertEquals( 5, Engine.calls( "GotLocationNative" ).size() );
		idle();
		// "f" tracks again and is fenced at this fix.
		assertEquals( 1, fix( "gps", 0.04, 0, 7000 ).size() );

		// the device's location goes off: the fence is dropped, and the service only logs the error
		device.setProviderEnabled( "gps", false );
		device.setProviderEnabled( "network", false );
		idle();
		// One intent, carrying the error for "f"'s fence; the count of 6 is the five earlier calls
		// plus the fix at 0.04, so the error adds none.
		assertEquals( 1, runGeoFenceService() );
		assertEquals( 6, Engine.calls( "GotLocationNative" ).size() );
	}

	@Test
	public void geofenceExitThroughProximityAlert()
	{
		start( false );
		// Made before Initialise, when there is no fix yet.
		AndroidLocationService.NewGeoFenceLocationListener( "p", 100, false );
		AndroidLocationService.Initialise();
		idle();
		// no fix yet: the request tracks until one comes, and fences it
		assertEquals( 1, fix( "gps", 0, 0, 1000 ).size() );
		// About 11 m away, inside the 100 m alert: the entry intent reaches the engine as nothing.
		assertEquals( 0, fix( "gps", 0.0001, 0, 2000 ).size() );
		assertEquals( 1, runGeoFenceService() );
		assertEquals( 1, Engine.calls( "GotLocationNative" ).size() );

		// About 1.1 km away: the exit turns "p" back into tracking, from this fix.
		assertEquals( 0, fix( "gps", 0.01, 0, 3000 ).size() );
		assertEquals( 1, runGeoFenceService() );
		// The second call carries the exit's fix, at 3000 ms.
		assertEquals( Arrays.asList( "GotLocationNative(0.01, 0.0, 3.0, 4.0, 3)" ), Engine.calls( "GotLocationNative" ).subList( 1, 2 ) );
		idle();
		// Tracking again, the next fix reaches the engine and becomes the new fence's centre.
		assertEquals( 1, fix( "gps", 0.02, 0, 4000 ).size() );
		assertEquals( 0, fix( "gps", 0.0201, 0, 5000 ).size() );
	}

	@Test
	public void proximityAlertsKeepEachFenceApart()
	{
		start( false );
		AndroidLocationService.Initialise();
		idle();
		fix( "gps", 0, 0, 1000 );
		AndroidLocationService.NewGeoFenceLocationListener( "home", 150, false );
		AndroidLocationService.NewGeoFenceLocationListener( "shop", 400, true );
		// At the fences' centre nothing reaches the engine; each fence then sends one entry
		// intent.
		assertEquals( 0, fix( "gps", 0, 0, 2000 ).size() );
		assertEquals( 2, runGeoFenceService() );

		// 300 m away: out of "home" only, and handled for "home"
		assertEquals( 0, fix( "gps", 0.0027, 0, 3000 ).size() );
		// peekNextStartedService reads the intent without removing it, so runGeoFenceService still
		// counts it.
		assertEquals( "home", shadowOf( RuntimeEnvironment.getApplication() ).peekNextStartedService().getStringExtra( "name" ) );
		assertEquals( 1, runGeoFenceService() );
		assertEquals( Arrays.asList( "GotLocationNative(0.0027, 0.0, 3.0, 4.0, 3)" ), Engine.calls( "GotLocationNative" ) );
		idle();

		// in the background "home" stops; "shop" keeps its alert, and leaving it reaches the engine
		game.pause();
		// 0.0045 degrees is about 500 m, outside "shop" too.
		assertEquals( 0, fix( "gps", 0.0045, 0, 4000 ).size() );
		assertEquals( 1, runGeoFenceService() );
		// The second call is "shop"'s exit at 4000 ms; there is no call for "home".
		assertEquals( "GotLocationNative(0.0045, 0.0, 3.0, 4.0, 4)", Engine.calls( "GotLocationNative" ).get( 1 ) );
		assertEquals( 2, Engine.calls( "GotLocationNative" ).size() );
	}
}
