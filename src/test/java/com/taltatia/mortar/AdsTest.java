/*
 * Tests the ad provider backend's static entry points against AdServer, which serves registered
 * creatives and native ads and records open, impression and click reports. setUp resets Engine and
 * AdServer, destroys the backend, launches the game and initialises the backend again. That way
 * each test starts with only the single open report. Banner, fullscreen and native ads are loaded,
 * shown, clicked and hidden. Their effects are read back from Engine's calls, the container's
 * children and the latest dialog. The remaining tests check placement arithmetic, click-URL
 * parsing, and CustomAdUnit's change flag and pixel sampling.
 */
package com.taltatia.mortar;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.mopub.mobileads.AdServer;
import com.sun.net.httpserver.HttpServer;
import com.taltatia.host.Engine;
import com.taltatia.host.GLThread;
import com.taltatia.host.StartGame;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith( RobolectricTestRunner.class )
public class AdsTest
{
	/**
	 * Its three query parameters come back both as SetAdProperty calls for the ad's name and as
	 * the store, net and kw arguments of the tracking click.
	 */
	static final String CLICK = "http://ads.example/c?attributionTarget=store&provider=net&content=kw";
	/**
	 * A single anchor wrapping CLICK, so the click URL is found in the creative.
	 */
	static final String HTML = "<a href=\"" + CLICK + "\">Play</a>";

	MortarGameActivity game;

	@Before
	public void setUp()
	{
		Engine.reset();
		AdServer.clear();
		// Destroyed before the launch and initialised after it, so the backend starts every test
		// anew.
		Provider_MoPubBackend.Destroy();
		game = StartGame.launch( StartGame.launchIntent( null, null ), 3 ).get();
		Provider_MoPubBackend.Initialise();
		// Idling lets initialisation's posted work run; bannerAds expects the open report for the
		// package to be in by then.
		idle();
	}

	static void idle()
	{
		Shadows.shadowOf( Looper.getMainLooper() ).idle();
	}

	/**
	 * Stands for a tap on a link: it asks the creative's WebViewClient whether to override loading
	 * the URL, which is where the backend sees clicks.
	 */
	static void click( WebView creative, String url )
	{
		creative.getWebViewClient().shouldOverrideUrlLoading( creative, url );
	}

	@Test
	public void bannerAds()
	{
		assertEquals( Arrays.asList( "open " + game.getPackageName() ), AdServer.reports() );
		AdServer.putCreative( "b1", HTML );
		Provider_MoPubBackend.LoadBannerAd( "b1", "top", 320, 50 );
		// Only b1 has a creative registered, so the ad named top loads and bottom fails. The name
		// reported is the second argument, not the ad unit id.
		Provider_MoPubBackend.LoadBannerAd( "b2", "bottom", 320, 50 );
		idle();
		assertEquals( Arrays.asList( "AdLoadResult(top, true)", "AdLoadResult(bottom, false)" ), Engine.calls( "AdLoadResult" ) );
		assertTrue( Engine.calls( "SetAdProperty" ).containsAll( Arrays.asList( "SetAdProperty(top, attributionTarget, store)",
				"SetAdProperty(top, provider, net)", "SetAdProperty(top, content, kw)" ) ) );
		assertFalse( Provider_MoPubBackend.IsBannerAdLoaded( "b2" ) );

		Provider_MoPubBackend.ShowBannerAd( "b1", 100, 100, true, 1.5f );
		Provider_MoPubBackend.SetBannerAdOpacity( "b1", 0.5f );
		// Child 1 is the banner, placed above the game view at child 0.
		CustomAdUnit ad = (CustomAdUnit)game.mViewContainer.getChildAt( 1 );
		assertEquals( View.VISIBLE, ad.getVisibility() );
		assertEquals( 0.5f, ad.getAlpha(), 0 );

		Provider_MoPubBackend.GetBannerAdPixelData( "b1" );
		// The pixel request is not answered at once. The data arrives when the next GL frame is
		// drawn: 320 × 50 gives int[16000].
		assertTrue( Engine.calls( "SetPixelData" ).isEmpty() );
		GLThread.of( game.mViewContainer.getChildAt( 0 ) ).drawFrames( 1 );
		assertEquals( Arrays.asList( "SetPixelData(b1, int[16000], 320, 50)" ), Engine.calls( "SetPixelData" ) );

		click( (WebView)ad.getChildAt( 0 ), CLICK );
		assertEquals( Arrays.asList( "AdClicked(top)" ), Engine.calls( "AdClicked" ) );
		// The ad kind argument is banner here and fullscreen for the dialog ad below.
		assertEquals( Arrays.asList( "SendAttibutionTrackingClick(store, banner, net, kw)" ), Engine.calls( "SendAttibutionTrackingClick" ) );

		Provider_MoPubBackend.HideBannerAd( "b1" );
		idle();
		// Hiding removes the banner from the container and unloads it.
		assertEquals( 1, game.mViewContainer.getChildCount() );
		assertFalse( Provider_MoPubBackend.IsBannerAdLoaded( "b1" ) );
	}

	@Test
	public void fullscreenAds()
	{
		assertEquals( 0, Provider_MoPubBackend.IsInterstitialLoaded() );
		Provider_MoPubBackend.LoadFullscreenAd( "f0", "empty" );
		idle();
		assertEquals( Arrays.asList( "AdLoadResult(empty, false)" ), Engine.calls( "AdLoadResult" ) );
		assertFalse( Provider_MoPubBackend.IsFullscreenAdLoaded() );

		AdServer.putCreative( "f1", HTML );
		Provider_MoPubBackend.LoadFullscreenAd( "f1", "full" );
		// Values seen in this test are 0 before any load, 2 while the load is still pending on the
		// looper, and 1 once it has finished.
		assertEquals( 2, Provider_MoPubBackend.IsInterstitialLoaded() );
		idle();
		assertEquals( 1, Provider_MoPubBackend.IsInterstitialLoaded() );
		assertTrue( Provider_MoPubBackend.IsFullscreenAdLoaded() );
		assertTrue( Engine.calls().containsAll( Arrays.asList( "AdLoadResult(full, true)", "SetAdProperty(full, provider, net)" ) ) );

		Provider_MoPubBackend.ShowFullscreenAd();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue( shown.isShowing() );
		// The dialog's content frame holds the creative WebView as its first child.
		click( (WebView)( (FrameLayout)shown.findViewById( android.R.id.content ) ).getChildAt( 0 ), CLICK );
		assertEquals( Arrays.asList( "SendAttibutionTrackingClick(store, fullscreen, net, kw)" ), Engine.calls( "SendAttibutionTrackingClick" ) );
		shown.onBackPressed();
		idle();
		assertFalse( shown.isShowing() );
		assertEquals( Arrays.asList( "AdDismissed(full)" ), Engine.calls( "AdDismissed" ) );

		Provider_MoPubBackend.ShowFullscreenAd();
		// Showing again without a new load reports a dismissal straight away, bringing the count
		// to two.
		assertEquals( 2, Engine.calls( "AdDismissed" ).size() );

		// a second ad's properties and click report come from its own link only
		AdServer.putCreative( "f2", "<a href=\"http://ads.example/c?provider=adnet4\">Play</a>" );
		// Clears earlier calls so the f2 assertions see only its own.
		Engine.reset();
		Provider_MoPubBackend.LoadFullscreenAd( "f2", "Trailer" );
		idle();
		assertEquals( Arrays.asList( "SetAdProperty(Trailer, provider, adnet4)" ), Engine.calls( "SetAdProperty" ) );
		Provider_MoPubBackend.ShowFullscreenAd();
		shown = ShadowDialog.getLatestDialog();
		click( (WebView)( (FrameLayout)shown.findViewById( android.R.id.content ) ).getChildAt( 0 ), "http://ads.example/c?provider=adnet4" );
		// The f2 link has no attributionTarget, and no tracking click is sent, so the earlier ad's
		// parameters are not reused.
		assertTrue( Engine.calls( "SendAttibutionTrackingClick" ).isEmpty() );
	}

	@Test
	public void nativeAds() throws Exception
	{
		// Port 0 lets the system pick a free port. The handler serves the splash resource's bytes
		// as the ad image.
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/ad.png", exchange -> {
			try ( InputStream in = game.getResources().openRawResource( R.raw.splash ); OutputStream out = exchange.getResponseBody() )
			{
				byte[] png = in.readAllBytes();
				exchange.sendResponseHeaders( 200, png.length );
				out.write( png );
			}
		} );
		server.start();
		String image = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad.png";
		AdServer.NativeAd ad = new AdServer.NativeAd();
		ad.title = "Bears";
		ad.text = "Build";
		ad.callToAction = "Install";
		ad.mainImageUrl = ad.iconImageUrl = image;
		ad.starRating = 4.5;
		ad.clickUrl = "http://ads.example/n";
		ad.extras.put( "sponsor", "Acme" );
		AdServer.putNativeAd( "n1", ad );

		Provider_MoPubBackend.LoadNativeAd( "n1", "card" );
		// not tracked before the ad has come
		Provider_MoPubBackend.ShowNativeAd( "n1" );
		Provider_MoPubBackend.ClickNativeAd( "n1" );
		idle();
		Provider_MoPubBackend.LoadNativeAd( "n2", "none" );
		idle();
		// Field names and values come in matching order, standard fields first and then the
		// extras. The unregistered n2 fails to load.
		assertEquals( Arrays.asList( "BuildNativeAd(n1, card, [MAIN_IMAGE, ICON_IMAGE, TITLE, TEXT, CALL_TO_ACTION_TEXT, STAR_RATING, sponsor], ["
				+ image + ", " + image + ", Bears, Build, Install, 4.5, Acme], http://ads.example/n)", "AdLoadResult(n2, false)" ),
				Engine.calls().subList( Engine.calls().size() - 2, Engine.calls().size() ) );

		// Only the third request, a known ad with a valid URL, gives a texture; 64 × 64 pixels
		// make int[4096].
		Provider_MoPubBackend.LoadNativeAdTextureFromURL( "n2", "MAIN_IMAGE", image );
		Provider_MoPubBackend.LoadNativeAdTextureFromURL( "n1", "ICON_IMAGE", "not a url" );
		Provider_MoPubBackend.LoadNativeAdTextureFromURL( "n1", "MAIN_IMAGE", image );
		// The image is fetched off the main thread, so the test polls up to 100 × 50 ms, five
		// seconds in all.
		for ( int i = 0; i < 100 && Engine.calls( "SetTextureToNativeAd" ).isEmpty(); ++i )
		{
			Thread.sleep( 50 );
		}
		server.stop( 0 );
		assertEquals( Arrays.asList( "SetTextureToNativeAd(card, MAIN_IMAGE, int[4096], 64, 64)" ), Engine.calls( "SetTextureToNativeAd" ) );

		Provider_MoPubBackend.ShowNativeAd( "n2" );
		Provider_MoPubBackend.ShowNativeAd( "n1" );
		Provider_MoPubBackend.ClickNativeAd( "n1" );
		// Only the loaded n1 gives one impression and one click. The show and click made before it
		// arrived are absent, and so is the show of n2.
		assertEquals( Arrays.asList( "open " + game.getPackageName(), "impression n1", "click n1" ), AdServer.reports() );
	}

	/**
	 * An xhdpi screen of 640 × 360 dp has a density of 2, so 1280 × 720 pixels.
	 */
	@Test
	@Config( qualifiers = "w640dp-h360dp-xhdpi" )
	public void bannerPlacement()
	{
		AdServer.putCreative( "b1", HTML );
		Provider_MoPubBackend.LoadBannerAd( "b1", "top", 320, 50 );
		idle();
		Provider_MoPubBackend.SetViewportBounds( 0, 0, 640, 360 );
		// centred on the safe area's middle: twice the size on a 1280x720 screen, content unscaled
		Provider_MoPubBackend.ShowBannerAd( "b1", 320, 180, true, 320, 50 );
		CustomAdUnit ad = (CustomAdUnit)game.mViewContainer.getChildAt( 1 );
		// The 320 × 50 dp ad becomes a 640 × 100 pixel box. Centred on (320, 180) dp, which is
		// (640, 360) pixels, its left is 640 − 320 = 320 and its top is 360 − 50 = 310.
		assertPlaced( ad, 320, 310, 640, 100, 1f );
		// half size at the top left: the box keeps the ad's pixel size, its content shrinks
		Provider_MoPubBackend.MoveBannerAdWithScale( "b1", 0, 0, false, 0.5f );
		// The box stays 640 × 100 and its content is scaled to 0.5 about its centre, giving 320 ×
		// 50. Shifting the box by −160 and −25 puts the content's top-left at 0, 0.
		assertPlaced( ad, -160, -25, 640, 100, 0.5f );
		Provider_MoPubBackend.MoveBannerAd( "b1", 640, 360, false );
		// Scale returns to 1, and with the flag false (640, 360) dp is the box's top-left, doubled
		// to (1280, 720) pixels.
		assertPlaced( ad, 1280, 720, 640, 100, 1f );
	}

	/**
	 * Compares the ad's margins and size and its first child's horizontal scale, which is the
	 * content scale.
	 */
	static void assertPlaced( CustomAdUnit ad, int left, int top, int width, int height, float contentScale )
	{
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)ad.getLayoutParams();
		assertEquals( Arrays.asList( left, top, width, height ), Arrays.asList( lp.leftMargin, lp.topMargin, lp.width, lp.height ) );
		assertEquals( contentScale, ad.getChildAt( 0 ).getScaleX(), 0 );
	}

	@Test
	public void clickUrlAndTrackingParameters()
	{
		URL url = Provider_MoPubBackend.GetClickURLFromHTML( "<p>Hi</p><a class=\"b\" href=\"http%3A%2F%2Fads.example%2Fc%3Fa%3D1%26b%3D%26c\">Go</a>"
				+ "<a href=\"http://ads.example/second\">2</a>" );
		// The first anchor's percent-encoded href is decoded, and the second anchor is ignored.
		assertEquals( "http://ads.example/c?a=1&b=&c", url.toString() );
		Map<String, String> found = new HashMap<String, String>();
		Provider_MoPubBackend.ExtractAttributionTrackingParameters( url, found );
		// Only a with a value is kept; b has an empty value and c has no = at all.
		assertEquals( Collections.singletonMap( "a", "1" ), found );
		// An unknown scheme, link text spanning a newline, and no anchor all give null.
		assertNull( Provider_MoPubBackend.GetClickURLFromHTML( "<a href=\"nope://x\">bad</a>" ) );
		assertNull( Provider_MoPubBackend.GetClickURLFromHTML( "<a href=\"http://x\">two\nlines</a>" ) );
		assertNull( Provider_MoPubBackend.GetClickURLFromHTML( "no link" ) );
		assertEquals( "http://ads.example/w", Provider_MoPubBackend.GetClickURLFromHTML( "<div style=\"width:100%\"><a href=\"http://ads.example/w\">Go</a></div>" ).toString() );
	}

	@Test
	public void adUnitChangeFlagAndPixelSampling()
	{
		CustomAdUnit ad = new CustomAdUnit( game, "a", 40, 20 );
		// A fresh unit reports no change, and setting scale 1 and zero borders counts as no change
		// either. A real change is reported once and cleared by the check; FlagChanged forces the
		// next check to true.
		assertFalse( ad.HasChangedSinceLastCheck() );
		ad.SetSizeScale( 1f, 1f );
		ad.SetBorders( 0, 0 );
		assertFalse( ad.HasChangedSinceLastCheck() );
		ad.SetSizeScale( 1.5f, 1.5f );
		assertTrue( ad.HasChangedSinceLastCheck() );
		assertFalse( ad.HasChangedSinceLastCheck() );
		ad.SetBorders( 10, 10 );
		assertTrue( ad.HasChangedSinceLastCheck() );
		ad.FlagChanged();
		assertTrue( ad.HasChangedSinceLastCheck() );

		// drawn at 70x40 (60x30 scaled, 10 pixel borders): green border rows, then red, blue from x=50 (unscaled 27)
		View creative = new View( game )
		{
			@Override
			protected void onDraw( Canvas canvas )
			{
				int[] colors = new int[70 * 40];
				for ( int i = 0; i < colors.length; ++i )
				{
					colors[i] = i < 700 ? Color.GREEN : i % 70 >= 50 ? Color.BLUE : Color.RED;
				}
				canvas.drawBitmap( Bitmap.createBitmap( colors, 70, 40, Bitmap.Config.ARGB_8888 ), 0, 0, null );
			}
		};
		ad.addView( creative );
		// Both views need a layout to have a size to draw at.
		ad.layout( 0, 0, 70, 40 );
		creative.layout( 0, 0, 70, 40 );
		// The sample is the unit's 40-pixel width, so i % 40 is the column. No green is expected,
		// so the border rows are left out.
		int[] pixels = ad.GetPixelData();
		for ( int i = 0; i < pixels.length; ++i )
		{
			assertEquals( "pixel " + i, i % 40 >= 27 ? Color.BLUE : Color.RED, pixels[i] );
		}
	}
}
