/*
 * Tests AndroidWebViewSession under Robolectric. Sessions are created through
 * AndroidWebViewService, configured, and shown in the game activity's view container. Each
 * session's callbacks are then compared with the calls that Engine records. Before the service is
 * initialised, setUp resets Engine and launches the game to get its container, so every test
 * starts with an empty call record and a place for sessions to attach. After creation, show and
 * hide, the main looper is idled so that posted UI work has run before anything is asserted.
 */
package com.taltatia.bricknet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taltatia.host.Engine;
import com.taltatia.host.StartGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class WebViewSessionTest
{
	/**
	 * Container of the launched activity, which sessions join when shown. Child 0 is not a
	 * session, which is why the stacking test reads from index 1.
	 */
	private FrameLayout mContainer;

	@Before
	public void setUp()
	{
		Engine.reset();
		mContainer = StartGame.launch( StartGame.launchIntent( null, null ), 3 ).get().mViewContainer;
		AndroidWebViewService.Initialise();
	}

	/**
	 * Casts the service's result, which is null when creation is refused. It then idles the main
	 * looper so that work posted during creation has run. The last argument comes back as the
	 * trailing number in every Native call recorded for that session.
	 */
	private static AndroidWebViewSession create( int type, String name, int priority, int pointer )
	{
		AndroidWebViewSession session = (AndroidWebViewSession)AndroidWebViewService.CreateSession( type, name, priority, pointer );
		idle();
		return session;
	}

	private static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	// The device's WebView hands keys to the view's key listener; Robolectric's one doesn't.
	private static boolean back( WebView web )
	{
		// Pulls the key listener out of View's private fields and replays a Back key-down through
		// it. The boolean tells whether the session consumed the key.
		View.OnKeyListener keys = ReflectionHelpers.getField( ReflectionHelpers.getField( web, "mListenerInfo" ), "mOnKeyListener" );
		return keys.onKey( web, KeyEvent.KEYCODE_BACK, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
	}

	@Test
	public void sessionShowsPagesAndReportsToEngine()
	{
		AndroidWebViewSession session = create( 0, "news", 1, 42 );
		WebView web = session.GetWebView();
		ShadowWebView shadow = shadowOf( web );
		// Makes later loads run the client's page callbacks; that is where the OnURLLoadedNative
		// report for the SetURL below comes from.
		shadow.performSuccessfulPageLoadClientCallbacks();
		session.SetURL( "http://news.test/a" );
		session.SetSize( 200, 100 );
		session.SetPosition( 10, 20 );
		session.SetBackgroundColour( 1, 2, 3, 255 );
		session.SetHorizontalScrollEnabled( false );
		session.SetVerticalScrollEnabled( true );
		Object bridge = new Object();
		session.AddJavascriptInterface( bridge, "bridge" );
		session.AddJavascriptInterface( new Object(), "Game" );
		session.RemoveJavascriptInterfact( "Game" );
		session.SetInterceptBackButton( true );
		session.Show();
		// Shown twice with a texture that does not exist, yet child 1 is the one button that is
		// clicked below. After HideCloseButton only the WebView is left as a child.
		session.ShowCloseButton( 5, 6, 30, 30, "no_such_texture" );
		session.ShowCloseButton( 5, 6, 30, 30, "no_such_texture" );
		idle();

		assertSame( mContainer, session.getParent() );
		assertEquals( "http://news.test/a", shadow.getLastLoadedUrl() );
		FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams)web.getLayoutParams();
		assertEquals( Arrays.asList( 200, 100, 10, 20 ), Arrays.asList( frame.width, frame.height, frame.leftMargin, frame.topMargin ) );
		// SetBackgroundColour(1, 2, 3, 255) puts alpha in the top byte, then red, green and blue,
		// giving 0xff010203.
		assertEquals( 0xff010203, shadow.getBackgroundColor() );
		assertFalse( web.isHorizontalScrollBarEnabled() );
		assertTrue( web.isVerticalScrollBarEnabled() );
		assertSame( bridge, shadow.getJavascriptInterface( "bridge" ) );
		assertNull( shadow.getJavascriptInterface( "Game" ) );

		( (ImageView)session.getChildAt( 1 ) ).performClick();
		assertTrue( back( web ) );
		shadow.getWebViewClient().shouldOverrideUrlLoading( web, "http://news.test/b" );
		// The last four calls are the load report, then close, Back and the URL change, each
		// carrying pointer 42.
		assertEquals( Arrays.asList( "OnURLLoadedNative(http://news.test/a, 42)", "OnCloseButtonPressedNative(42)",
			"OnBackButtonPressedNative(42)", "OnURLChangedNative(http://news.test/b, 42)" ), Engine.calls().subList( Engine.calls().size() - 4, Engine.calls().size() ) );
		// Percent and hash signs would act as escapes or a fragment in a plain data URL. The test
		// expects base64 encoding and decodes the data back to the exact text.
		session.LoadHTML( "<p>100% #1</p>" );
		idle();
		assertEquals( "base64", shadow.getLastLoadData().encoding );
		assertEquals( "<p>100% #1</p>", new String( Base64.decode( shadow.getLastLoadData().data, Base64.DEFAULT ), StandardCharsets.UTF_8 ) );

		session.HideCloseButton();
		session.Hide();
		idle();
		assertNull( session.getParent() );
		assertEquals( 1, session.getChildCount() );
		// After Hide the session is detached and Back is no longer consumed, even though
		// interception was never turned off.
		assertFalse( back( web ) );
	}

	@Test
	public void layersStackByTypeThenPriorityAndSecondModalIsRefused()
	{
		AndroidWebViewSession overlay = create( 2, "overlay", 0, 1 );
		AndroidWebViewSession modal = create( 1, "modal", 9, 2 );
		AndroidWebViewSession high = create( 0, "high", 5, 3 );
		AndroidWebViewSession lowFirst = create( 0, "lowFirst", 1, 4 );
		AndroidWebViewSession lowSecond = create( 0, "lowSecond", 1, 5 );
		// Shown in a scrambled order, so the container order comes from type first and then
		// priority. At equal priority, lowFirst (created first, shown last) ends below lowSecond.
		for ( AndroidWebViewSession session : Arrays.asList( overlay, modal, high, lowSecond, lowFirst ) )
		{
			session.Show();
		}
		idle();
		// A second type-1 session is refused while one exists. The "late" session is created but
		// never shown, so it never enters the container.
		assertNull( AndroidWebViewService.CreateSession( 1, "modal2", 0, 6 ) );
		create( 0, "late", 100, 7 );

		List<View> expected = Arrays.<View>asList( lowFirst, lowSecond, high, modal, overlay );
		List<View> stacked = new ArrayList<View>();
		for ( int i = 1; i < mContainer.getChildCount(); ++i )
		{
			stacked.add( mContainer.getChildAt( i ) );
		}
		assertEquals( expected, stacked );
	}

	@Test
	public void cancelledUrlsMatchExactlyOrByWildcardUntilRemoved()
	{
		AndroidWebViewSession session = create( 0, "s", 0, 8 );
		WebViewClient client = shadowOf( session.GetWebView() ).getWebViewClient();
		WebView web = session.GetWebView();
		session.AddURLToCancelLoad( "http://block.test/x" );
		// Added twice, so one removal below still leaves the URL blocked.
		session.AddURLToCancelLoad( "http://block.test/x" );
		session.AddURLToCancelLoad( "http://ads.test/*" );
		session.AddURLToCancelLoad( null );

		assertTrue( client.shouldOverrideUrlLoading( web, "http://block.test/x" ) );
		assertFalse( client.shouldOverrideUrlLoading( web, "http://block.test/x/y" ) );
		assertTrue( client.shouldOverrideUrlLoading( web, "http://ads.test/banner" ) );
		// The wildcard also blocks a URL that only contains its prefix inside the query, so
		// matching is not tied to the URL's start.
		assertTrue( client.shouldOverrideUrlLoading( web, "http://page.test/?from=http://ads.test/" ) );
		// A null URL is blocked and is still reported with a null URL and pointer 8.
		assertTrue( client.shouldOverrideUrlLoading( web, (String)null ) );
		assertEquals( "OnURLChangedNative(null, 8)", Engine.calls().get( Engine.calls().size() - 1 ) );

		session.RemoveURLToCancelLoad( "http://block.test/x" );
		assertTrue( client.shouldOverrideUrlLoading( web, "http://block.test/x" ) );
		session.RemoveURLToCancelLoad( "http://block.test/x" );
		session.RemoveURLToCancelLoad( "http://ads.test/*" );
		assertFalse( client.shouldOverrideUrlLoading( web, "http://block.test/x" ) );
		assertFalse( client.shouldOverrideUrlLoading( web, "http://ads.test/banner" ) );
	}
}
