/*
 * Tests Google sign-in through GoogleAndroidDelegate, social posting through GoogleSocialService
 * and GoogleWebDialog, and the advertising id lookup, all under Robolectric. Play services is
 * simulated by installing or removing its package. The screens the game starts for a result are
 * answered through the shadow activity. Background requests run on AsyncTask's serial executor, so
 * settle waits for them and then idles the main looper to deliver what they posted. Outcomes are
 * read from the strings Engine records for each native callback.
 */
package com.taltatia.bricknet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.taltatia.host.Engine;
import com.taltatia.host.StartGame;
import com.taltatia.mortar.GooglePlayServicesUtility;
import com.taltatia.mortar.MortarGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith( RobolectricTestRunner.class )
public class GoogleServicesTest
{
	private ActivityController<MortarGameActivity> game;
	private ShadowActivity activity;

	@Before
	public void setUp()
	{
		Engine.reset();
		// At zero a login needs no consent screen, as loginAndAccountDetails shows;
		// authorizationAskedOncePerLogin raises it.
		GoogleAuthUtil.s_consentsToAsk = 0;
		game = StartGame.launch( StartGame.launchIntent( null, null ), 3 );
		activity = shadowOf( game.get() );
		// Every test starts with Play services present; tests call playServices(false) to take it
		// away partway through.
		playServices( true );
	}

	@After
	public void tearDown()
	{
		game.pause().stop().destroy();
	}

	private void playServices( boolean installed )
	{
		// Only the package name matters here: installing or removing the package under that name
		// is how the test makes Play services appear or disappear.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		if ( installed )
			shadowOf( game.get().getPackageManager() ).installPackage( info );
		else
			shadowOf( game.get().getPackageManager() ).removePackage( info.packageName );
	}

	/** Waits for the background requests, then runs what they posted to the UI thread. */
	private static void settle() throws Exception
	{
		// The serial executor runs tasks in order, so this no-op task finishing means every
		// earlier request has finished. The 10 s limit throws instead of hanging.
		FutureTask<Object> done = new FutureTask<Object>( () -> null );
		AsyncTask.SERIAL_EXECUTOR.execute( done );
		done.get( 10, TimeUnit.SECONDS );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** The user answers the screen the game started for a result. */
	private Intent answer( int result, Intent data ) throws Exception
	{
		// Idling first lets a start posted to the main thread happen before the started intent is
		// read. The intent is returned so callers can check its extras.
		shadowOf( Looper.getMainLooper() ).idle();
		Intent started = activity.getNextStartedActivityForResult().intent;
		activity.receiveResult( started, result, data );
		settle();
		return started;
	}

	private void loginAs( String account ) throws Exception
	{
		GoogleAndroidDelegate.Login();
		Intent picker = answer( Activity.RESULT_OK, new Intent().putExtra( AccountManager.KEY_ACCOUNT_NAME, account ) );
		// The account picker is limited to the "com.google" account type.
		assertEquals( Arrays.asList( "com.google" ), Arrays.asList( picker.getStringArrayExtra( "allowableAccountTypes" ) ) );
	}

	@Test
	public void loginAndAccountDetails() throws Exception
	{
		GoogleAndroidDelegate.Initialise( "web-client" );
		loginAs( "alice@example.com" );
		assertEquals( Arrays.asList( "LoginFinishedNative(null)" ), Engine.calls( "LoginFinishedNative" ) );
		String code = GoogleAndroidDelegate.GetAuthenticationCode();
		// The code starts with "code/<client id>/<account>/"; the rest differs from one login to
		// the next, as the later assertNotEquals checks.
		assertTrue( code, code.startsWith( "code/web-client/alice@example.com/" ) );
		GoogleAndroidDelegate.GetAccountDetails();
		shadowOf( Looper.getMainLooper() ).idle();
		String alice = Engine.calls( "GotUserDetailsNative" ).get( 0 );
		assertTrue( alice, alice.startsWith( "GotUserDetailsNative(alice, " ) );

		// connected: a new login asks no account and gets a new code
		GoogleAndroidDelegate.Login();
		settle();
		assertNull( activity.getNextStartedActivityForResult() );
		assertEquals( Arrays.asList( "LoginFinishedNative(null)", "LoginFinishedNative(null)" ), Engine.calls( "LoginFinishedNative" ) );
		assertNotEquals( code, GoogleAndroidDelegate.GetAuthenticationCode() );

		// After ClearCache there is no code, and account details asked before the next login come
		// back as (null, null), which is entry 1 below.
		GoogleAndroidDelegate.ClearCache();
		assertNull( GoogleAndroidDelegate.GetAuthenticationCode() );
		GoogleAndroidDelegate.GetAccountDetails();
		loginAs( "bob@example.com" );
		GoogleAndroidDelegate.GetAccountDetails();
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( GoogleAndroidDelegate.GetAuthenticationCode().startsWith( "code/web-client/bob@example.com/" ) );
		String bob = Engine.calls( "GotUserDetailsNative" ).get( 2 );
		assertEquals( "GotUserDetailsNative(null, null)", Engine.calls( "GotUserDetailsNative" ).get( 1 ) );
		assertTrue( bob, bob.startsWith( "GotUserDetailsNative(bob, " ) );
		assertNotEquals( alice.replace( "alice", "bob" ), bob );
	}

	@Test
	public void oneLoginAtATimeAndOneReportEach() throws Exception
	{
		GoogleAndroidDelegate.Initialise( "web-client" );
		// The second Login while the picker is open starts nothing more, so cancelling leaves no
		// other screen pending.
		GoogleAndroidDelegate.Login();
		GoogleAndroidDelegate.Login();
		answer( Activity.RESULT_CANCELED, null );
		assertNull( activity.getNextStartedActivityForResult() );
		GoogleAndroidDelegate.Login();
		answer( Activity.RESULT_OK, null );

		// Play services goes while the user picks an account: the token request offers the fix
		GoogleAndroidDelegate.Login();
		playServices( false );
		answer( Activity.RESULT_OK, new Intent().putExtra( AccountManager.KEY_ACCOUNT_NAME, "erin@example.com" ) );
		assertTrue( ShadowDialog.getLatestDialog().isShowing() );
		ShadowDialog.getLatestDialog().dismiss();

		GoogleAndroidDelegate.Login();
		assertTrue( ShadowDialog.getLatestDialog().isShowing() );
		// the fix's refusal ends no second time, and its success has no client to connect
		activity.callOnActivityResult( 9001, Activity.RESULT_CANCELED, null );
		activity.callOnActivityResult( 9001, Activity.RESULT_OK, null );
		activity.callOnActivityResult( 9000, Activity.RESULT_CANCELED, null );
		// There is one result per started login: a cancel, an OK without data, Play services
		// leaving during the pick, and a login with Play services gone. The extra activity results
		// add nothing.
		assertEquals( Arrays.asList( "LoginFinishedNative(user cancelled)", "LoginFinishedNative(intent data is null)",
			"LoginFinishedNative(com.google.android.gms.auth.GooglePlayServicesAvailabilityException: Google Play services unavailable)",
			"LoginFinishedNative(google error: 1)" ), Engine.calls( "LoginFinishedNative" ) );
		// None of these logins produced a code.
		assertNull( GoogleAndroidDelegate.GetAuthenticationCode() );
		assertTrue( Engine.calls( "OnShareFinished" ).isEmpty() );
	}

	@Test
	public void authorizationAskedOncePerLogin() throws Exception
	{
		GoogleAndroidDelegate.Initialise( "web-client" );
		// One consent screen answered OK completes the login. ClearCache makes the next login show
		// the account picker again.
		GoogleAuthUtil.s_consentsToAsk = 1;
		loginAs( "carol@example.com" );
		answer( Activity.RESULT_OK, null );
		GoogleAndroidDelegate.ClearCache();

		GoogleAuthUtil.s_consentsToAsk = 1;
		loginAs( "carol@example.com" );
		answer( Activity.RESULT_CANCELED, null );

		// With two consents needed, only one screen is shown for the login and it carries the
		// account name. After it, no screen starts and the login fails with the NeedPermission
		// exception.
		GoogleAuthUtil.s_consentsToAsk = 2;
		loginAs( "dave@example.com" );
		Intent consent = answer( Activity.RESULT_OK, null );
		assertEquals( "dave@example.com", consent.getStringExtra( AccountManager.KEY_ACCOUNT_NAME ) );
		assertNull( activity.getNextStartedActivityForResult() );
		assertEquals( Arrays.asList( "LoginFinishedNative(null)", "LoginFinishedNative(user cancelled)",
			"LoginFinishedNative(com.google.android.gms.auth.UserRecoverableAuthException: NeedPermission)" ),
			Engine.calls( "LoginFinishedNative" ) );
	}

	@Test
	public void feedPost() throws Exception
	{
		GoogleSocialService.FeedPost( "Hello", "http://link.example/a", null, "name", "caption", "cid" );
		// A plain post reports (true, false) when the share screen answers OK and (false, false)
		// when it is cancelled. When an image URL is given, it is passed as the content URL extra.
		Intent share = answer( Activity.RESULT_OK, null );
		assertEquals( "Hello", share.getStringExtra( Intent.EXTRA_TEXT ) );
		GoogleSocialService.FeedPost( "Again", null, "http://pic.example/b.png", "name", "caption", "cid" );
		share = answer( Activity.RESULT_CANCELED, null );
		assertEquals( "http://pic.example/b.png", share.getParcelableExtra( "com.google.android.apps.plus.CONTENT_URL" ).toString() );

		playServices( false );
		// With Play services gone, a dialog shows instead of a share screen and the post ends in
		// (false, false).
		GoogleSocialService.FeedPost( "Third", "http://link.example/c", null, "name", "caption", "cid" );
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( ShadowDialog.getLatestDialog().isShowing() );
		assertNull( activity.getNextStartedActivityForResult() );
		activity.callOnActivityResult( 6000, Activity.RESULT_OK, null );
		assertEquals( Arrays.asList( "FeedPostResultNative(true, false)", "FeedPostResultNative(false, false)",
			"FeedPostResultNative(false, false)" ), Engine.calls( "FeedPostResultNative" ) );
		assertTrue( Engine.calls( "OnShareFinished" ).isEmpty() );
	}

	private WebView interactivePost( String title )
	{
		GoogleSocialService.FeedPostInteractive( title, "Join me", "level3", "cid" );
		shadowOf( Looper.getMainLooper() ).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue( dialog instanceof GoogleWebDialog && dialog.isShowing() );
		return find( dialog.getWindow().getDecorView() );
	}

	private static WebView find( android.view.View view )
	{
		// Depth-first search that returns the first WebView under view, or null when there is
		// none.
		if ( view instanceof WebView )
			return (WebView)view;
		if ( view instanceof android.view.ViewGroup )
			for ( int i = 0; i < ( (android.view.ViewGroup)view ).getChildCount(); ++i )
			{
				WebView found = find( ( (android.view.ViewGroup)view ).getChildAt( i ) );
				if ( found != null )
					return found;
			}
		return null;
	}

	@Test
	public void interactivePostOutcomes()
	{
		// The &, = and % in the title come back intact as a query parameter, so the loaded URL
		// encodes them.
		WebView page = interactivePost( "Bears & Art = 100%" );
		Uri shared = Uri.parse( shadowOf( page ).getLastLoadedUrl() );
		assertEquals( Arrays.asList( "Bears & Art = 100%", "Join me", "level3" ), Arrays.asList( shared.getQueryParameter( "title" ),
			shared.getQueryParameter( "text" ), shared.getQueryParameter( "dl_id" ) ) );
		// A page start that is not the return address reports nothing; the one carrying status=ok
		// reports (true, true), and cancelling the next dialog reports (false, true).
		shadowOf( page ).getWebViewClient().onPageStarted( page, "https://plus.google.com/share/next", null );
		assertTrue( Engine.calls( "FeedPostResultNative" ).isEmpty() );
		shadowOf( page ).getWebViewClient().onPageStarted( page, "http://login.example/share?status=ok", null );
		shadowOf( Looper.getMainLooper() ).idle();

		interactivePost( "Art" );
		ShadowDialog.getLatestDialog().cancel();
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( Arrays.asList( "FeedPostResultNative(true, true)", "FeedPostResultNative(false, true)" ),
			Engine.calls( "FeedPostResultNative" ) );
	}

	@Test
	public void advertisingId() throws Exception
	{
		// On the test thread the id is empty. From a worker thread it is 36 hex digits and dashes,
		// stays the same on a second call, and is empty again once Play services is removed.
		assertEquals( "", GooglePlayServicesUtility.GetAdvertisingId() );
		String id = Executors.newSingleThreadExecutor().submit( GooglePlayServicesUtility::GetAdvertisingId ).get();
		assertTrue( id, id.matches( "[0-9a-f-]{36}" ) );
		assertEquals( id, Executors.newSingleThreadExecutor().submit( GooglePlayServicesUtility::GetAdvertisingId ).get() );
		playServices( false );
		assertEquals( "", Executors.newSingleThreadExecutor().submit( GooglePlayServicesUtility::GetAdvertisingId ).get() );
	}
}
