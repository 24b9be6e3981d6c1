/*
 * Tests posting through web dialogs (the tweet page and GoogleWebDialog), sharing through the
 * system chooser with cleanup of shared images, and background HTTP GETs, each started from a
 * launched game activity under Robolectric. Web navigation is simulated by firing the WebView
 * client callbacks and loading URLs directly. Outcomes are read from Engine's recorded native
 * calls, from the dialog listener, or from a local HTTP server.
 */
package com.taltatia.bricknet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.taltatia.host.Engine;
import com.taltatia.host.StartGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class PostShareRequestTest
{
	private Activity mActivity;

	@Before
	public void setUp()
	{
		Engine.reset();
		mActivity = StartGame.launch( StartGame.launchIntent( null, null ), 3 ).get();
		// the expansion download the game's start started is ExpansionDownloadTest's
		shadowOf( mActivity ).clearStartedServices();
	}

	private static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	private static WebView page()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The WebView is expected to be the first child of the dialog's content view; a different
		// layout fails here with a ClassCastException.
		return (WebView)( (ViewGroup)dialog.findViewById( android.R.id.content ) ).getChildAt( 0 );
	}

	// The page in the shown dialog goes to url.
	private static void reach( String url )
	{
		// Fires the page-load client callbacks, loads url, then runs whatever the load posted to
		// the main thread.
		shadowOf( page() ).performSuccessfulPageLoadClientCallbacks();
		page().loadUrl( url );
		idle();
	}

	@Test
	public void tweetReportsSuccessAtCompletePageAndCancelledOnCancel()
	{
		TwitterAndroid.FeedPost( "hi there", "http://game.test/x", null, null, null, null );
		idle();
		// The text is form-encoded, with the space becoming +, and the link is percent-encoded;
		// the null arguments add no parameters.
		assertEquals( "https://twitter.com/intent/tweet?text=hi+there&url=http%3A%2F%2Fgame.test%2Fx", shadowOf( page() ).getLastLoadedUrl() );
		reach( "https://twitter.com/login" );
		assertTrue( Engine.calls( "FeedPostResultNative" ).isEmpty() );
		// Only the completion page closes the dialog and reports 2; the cancelled second post
		// reports 1.
		reach( "https://twitter.com/intent/tweet/complete?latest_status_id=7" );
		assertFalse( ShadowDialog.getLatestDialog().isShowing() );

		TwitterAndroid.FeedPost( "again", null, null, null, null, null );
		idle();
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertEquals( Arrays.asList( "FeedPostResultNative(2)", "FeedPostResultNative(1)" ), Engine.calls( "FeedPostResultNative" ) );
	}

	@Test
	public void dialogCompletesOnceWithRedirectParameters()
	{
		final List<Object> results = new ArrayList<Object>();
		GoogleWebDialog dialog = new GoogleWebDialog( mActivity, "https://share.test/?text=a&continue=http%3A%2F%2Fdone.test%2Fshare" );
		dialog.setOnCompleteListener( new GoogleWebDialog.OnCompleteListener()
		{
			public void onComplete( Bundle values, Exception error )
			{
				results.add( values == null ? error : values.getString( "id" ) + "," + values.getString( "x" ) );
			}
		} );
		dialog.show();
		reach( "http://other.test/share?id=1" );
		assertTrue( results.isEmpty() );
		reach( "http://done.test/share?id=9&x=a%20b" );
		dialog.cancel();
		idle();
		assertEquals( Arrays.<Object>asList( "9,a b" ), results );

		dialog = new GoogleWebDialog( mActivity, "https://share.test/?continue=http%3A%2F%2Fdone.test%2F" );
		dialog.setOnCompleteListener( ( values, error ) -> results.add( error ) );
		dialog.show();
		// Cancelling before the return address is reached gives the listener an Exception instead
		// of values.
		dialog.cancel();
		idle();
		assertTrue( results.get( 1 ) instanceof Exception );
	}

	@Test
	public void shareOpensChooserAndResultCleansUpImages() throws Exception
	{
		File folder = new File( mActivity.getCacheDir(), "engine/share_images" );
		// The "keep" subfolder must survive the cleanup, while both png files, not just the shared
		// one, are removed once the chooser answers.
		new File( folder, "keep" ).mkdirs();
		assertTrue( new File( folder, "a.png" ).createNewFile() && new File( folder, "b.png" ).createNewFile() );
		AndroidShareService.ShareImage( "b.png", "msg", "subj", "Share via" );
		Intent image = shadowOf( mActivity ).getNextStartedActivityForResult().intent;
		assertEquals( Intent.ACTION_CHOOSER, image.getAction() );
		Intent send = image.getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( Arrays.asList( "image/*", "msg", "subj" ), Arrays.asList( send.getType(), send.getStringExtra( Intent.EXTRA_TEXT ), send.getStringExtra( Intent.EXTRA_SUBJECT ) ) );
		// The stream is a content URI under the share_images path of the app's file provider, not
		// a file path.
		assertEquals( Uri.parse( "content://com.taltatia.bearsvsart.AndroidShareFileProvider/share_images/b.png" ), send.getParcelableExtra( Intent.EXTRA_STREAM ) );
		assertTrue( Engine.calls( "OnShareFinished" ).isEmpty() );
		shadowOf( mActivity ).receiveResult( image, Activity.RESULT_OK, null );
		idle();
		assertEquals( Arrays.asList( "keep" ), Arrays.asList( folder.list() ) );

		AndroidShareService.ShareText( "text", "subj2", "Tell" );
		Intent text = shadowOf( mActivity ).getNextStartedActivityForResult().intent;
		send = text.getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( Arrays.asList( "text/plain", "text", "Tell" ), Arrays.asList( send.getType(), send.getStringExtra( Intent.EXTRA_TEXT ), text.getStringExtra( Intent.EXTRA_TITLE ) ) );
		shadowOf( mActivity ).receiveResult( text, Activity.RESULT_CANCELED, null );
		idle();
		// Both shares report 1 whatever the chooser answered, and only once it has answered.
		assertEquals( Arrays.asList( "OnShareFinished(1)", "OnShareFinished(1)" ), Engine.calls( "OnShareFinished" ) );

		try
		{
			// A name that leaves the share folder is rejected before any chooser starts.
			AndroidShareService.ShareImage( "../outside.png", "m", "s", "t" );
			fail();
		}
		catch ( IllegalArgumentException expected )
		{
		}
		AndroidShareService.setActivity( null );
		// With no activity the share reports 0 at once.
		AndroidShareService.ShareText( "m", "s", "t" );
		assertEquals( "OnShareFinished(0)", Engine.calls( "OnShareFinished" ).get( 2 ) );
	}

	@Test
	public void backgroundRequestSendsOneGet() throws Exception
	{
		final List<String> received = new ArrayList<String>();
		// Binds an ephemeral port on loopback, records each request's method and URI, and answers
		// 204 with no body.
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", exchange -> {
			received.add( exchange.getRequestMethod() + " " + exchange.getRequestURI() );
			exchange.sendResponseHeaders( 204, -1 );
			exchange.close();
		} );
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			for ( String url : new String[] { base + "/ping?a=1", base + "/track", null } )
			{
				BackgroundWebRequest.BeginRequest( url );
				Intent started = shadowOf( mActivity ).getNextStartedService();
				// The started service is run synchronously here. The null URL sends nothing, since
				// only two requests arrive.
				Robolectric.buildIntentService( BackgroundWebRequest.class, started ).create().handleIntent();
			}
			BackgroundWebRequest.setActivity( null );
			// With no activity, BeginRequest starts no service, so the request is dropped.
			BackgroundWebRequest.BeginRequest( base + "/dropped" );
			assertNull( shadowOf( mActivity ).getNextStartedService() );
			assertEquals( Arrays.asList( "GET /ping?a=1", "GET /track" ), received );
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop( 0 );
		}
	}
}
