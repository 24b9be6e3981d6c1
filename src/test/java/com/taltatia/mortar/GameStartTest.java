/*
 * Tests MortarGameActivity's startup and frame loop through the calls Engine records: surface
 * setup, SystemInit, splash texture, GameInit, then Render. Further tests cover launch intents,
 * the install referrer, the render-thread event queue, frame skipping, splash UV cropping and the
 * EGL config chooser. The last argument of StartGame.launch is the number of frames drawn; with
 * SystemInit held back, three frames give three SystemInit calls. frameCalls drops GLES version
 * queries so expected sequences list only the other calls.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import com.taltatia.host.Engine;
import com.taltatia.host.GLThread;
import com.taltatia.host.StartGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

@RunWith( RobolectricTestRunner.class )
public class GameStartTest
{
	@Before
	public void setUp()
	{
		Engine.reset();
		// Restored in every test because some tests replace the display configs.
		GLThread.displayConfigs = GLThread.defaultConfigs();
	}

	private static List<String> frameCalls()
	{
		List<String> calls = Engine.calls();
		calls.removeIf( call -> call.equals( "GLESVersion()" ) );
		return calls;
	}

	@Test
	public void startGameShowsSplashThenRunsGame()
	{
		StartGame.launch( StartGame.launchIntent( null, null ), 3 );
		// The 64 × 64 splash, int[4096], is set before GameInit and released with null afterwards,
		// and the game renders only after that.
		assertEquals( Arrays.asList( "SurfaceCreated()", "SurfaceChanged(480, 320)", "SystemInit()",
				"SetStartupTexture(int[4096], 64, 64, false)", "GameInit()", "SetStartupTexture(null, 0, 0, false)",
				"Render()", "Render()" ), frameCalls() );
	}

	@Test
	public void gles1AndPatchedViewRunTheSameFrames()
	{
		Engine.glesVersion = 1;
		ActivityController<MortarGameActivity> game = StartGame.launch( StartGame.launchIntent( null, null ), 2 );
		GLThread gles1 = GLThread.of( game.get().mViewContainer.getChildAt( 0 ) );
		assertTrue( gles1.glCalls.contains( "glTexCoordPointer" ) );
		assertTrue( gles1.glCalls.contains( "glMatrixMode" ) );
		List<String> gles1Calls = frameCalls();

		Engine.reset();
		// Built for the same activity and given two frames, the patched view must make the same
		// engine calls as the GLES 1 view did.
		IMortarGameView patched = MortarGameViewPatched.Construct( game.get(), game.get() );
		GLThread.of( patched.getSurfaceView() ).drawFrames( 2 );
		assertEquals( gles1Calls, frameCalls() );
	}

	@Test
	public void launchSourceIsNotificationElseLink()
	{
		StartGame.launch( StartGame.launchIntent( "mortar://open/level3", "reward" ), 2 );
		List<String> calls = frameCalls();
		// A notification extra wins: PushReceived comes before GameInit and no URL launch is
		// reported. A link alone is reported after GameInit, and no intent data reports neither.
		assertTrue( calls.indexOf( "PushReceived({com.taltatia.mortar.fromNotification=reward}, false)" ) < calls.indexOf( "GameInit()" ) );
		assertTrue( Engine.calls( "LaunchedFromUrl" ).isEmpty() );

		Engine.reset();
		StartGame.launch( StartGame.launchIntent( "mortar://open/level3", null ), 2 );
		calls = frameCalls();
		assertTrue( calls.indexOf( "LaunchedFromUrl(mortar://open/level3)" ) > calls.indexOf( "GameInit()" ) );
		assertTrue( Engine.calls( "PushReceived" ).isEmpty() );

		Engine.reset();
		StartGame.launch( StartGame.launchIntent( null, null ), 2 );
		assertTrue( Engine.calls( "PushReceived" ).isEmpty() && Engine.calls( "LaunchedFromUrl" ).isEmpty() );
	}

	@Test
	public void installReferrerIsSavedAndHandedOnAfterGameInit()
	{
		Context context = RuntimeEnvironment.getApplication();
		File saved = new File( context.getFilesDir(), "engine/installedViaCampaign.txt" );
		context.sendBroadcast( new Intent( "com.android.vending.INSTALL_REFERRER" ).putExtra( "referrer", "" ) );
		Shadows.shadowOf( Looper.getMainLooper() ).idle();
		// An empty referrer is not written to the file.
		assertFalse( saved.exists() );

		context.sendBroadcast( new Intent( "com.android.vending.INSTALL_REFERRER" ).putExtra( "referrer", "utm_source=ad" ) );
		Shadows.shadowOf( Looper.getMainLooper() ).idle();
		StartGame.launch( StartGame.launchIntent( null, null ), 1 );
		List<String> calls = frameCalls();
		// Sent before the launch, the referrer is handed to the game only after GameInit.
		assertTrue( calls.indexOf( "SetInstallReferrer(utm_source=ad)" ) > calls.indexOf( "GameInit()" ) );
	}

	@Test
	public void queuedEventRunsAtNextFrame()
	{
		ActivityController<MortarGameActivity> game = StartGame.launch( StartGame.launchIntent( null, null ), 1 );
		final boolean[] ran = { false };
		MortarGameActivity.QueueEventOnRenderThread( () -> ran[0] = true );
		// Queuing does not run the task; the next drawn frame does.
		assertFalse( ran[0] );
		GLThread.of( game.get().mViewContainer.getChildAt( 0 ) ).drawFrames( 1 );
		assertTrue( ran[0] );
	}

	@Test
	public void framesWaitForSystemInitAndSkipOneAfterResume()
	{
		Engine.systemInitDone = false;
		ActivityController<MortarGameActivity> game = StartGame.launch( StartGame.launchIntent( null, null ), 3 );
		// While SystemInit is not done, each of the three frames retries it and GameInit never
		// runs.
		assertEquals( 3, Engine.calls( "SystemInit" ).size() );
		assertTrue( Engine.calls( "GameInit" ).isEmpty() );

		Engine.systemInitDone = true;
		GLThread frames = GLThread.of( game.get().mViewContainer.getChildAt( 0 ) );
		frames.drawFrames( 1 );
		assertEquals( 1, Engine.calls( "GameInit" ).size() );
		assertTrue( "no game draw on the frame the splash ends", Engine.calls( "Render" ).isEmpty() );

		// Pausing and resuming makes the next frame skip rendering; the frame after it renders.
		game.pause().resume();
		frames.drawFrames( 1 );
		assertTrue( "the first frame after resume is skipped", Engine.calls( "Render" ).isEmpty() );
		frames.drawFrames( 1 );
		assertEquals( 1, Engine.calls( "Render" ).size() );
	}

	@Test
	public void splashQuadCropsTheImageToTheScreen()
	{
		Engine.glesVersion = 1;
		final FloatBuffer[] uvs = new FloatBuffer[1];
		// Proxy GL10 that ignores every call but keeps the texture coordinate buffer,
		// glTexCoordPointer's fourth argument.
		GL10 gl = (GL10)Proxy.newProxyInstance( GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, ( proxy, method, args ) -> {
			if ( method.getName().equals( "glTexCoordPointer" ) )
			{
				uvs[0] = (FloatBuffer)args[3];
			}
			return null;
		} );
		SplashScreen splash = new SplashScreen( RuntimeEnvironment.getApplication(), R.raw.splash );
		float[] uv = new float[8];

		splash.SetScreenSize( 480, 320 );	// wide screen, square image: top and bottom cropped
		splash.Render( gl );
		uvs[0].get( uv );
		// A 480 × 320 screen shows 320 ⁄ 480 = 2⁄3 of the square image's height, so v runs from
		// 1⁄6 to 5⁄6. Pairs are u, v for the four corners.
		assertArrayEquals( new float[] { 0, 1 / 6f, 1, 1 / 6f, 0, 5 / 6f, 1, 5 / 6f }, uv, 1e-5f );

		splash.SetScreenSize( 320, 480 );	// tall screen: left and right cropped
		splash.Render( gl );
		// A relative get starts at the buffer's current position, so it is rewound before reading
		// again.
		uvs[0].position( 0 );
		uvs[0].get( uv );
		assertArrayEquals( new float[] { 1 / 6f, 0, 5 / 6f, 0, 1 / 6f, 1, 5 / 6f, 1 }, uv, 1e-5f );
	}

	@Test
	public void configChooserPrefersCaveatThenColourDistance()
	{
		ActivityController<MortarGameActivity> game = StartGame.launch( StartGame.launchIntent( null, null ), 1 );
		GLThread.Config chosen = (GLThread.Config)GLThread.of( game.get().mViewContainer.getChildAt( 0 ) ).chosenConfig();
		assertEquals( "8888 with no caveat beats 565 and the slow 888", 8, (int)chosen.attributes.get( EGL10.EGL_ALPHA_SIZE ) );

		MortarGameView view = (MortarGameView)game.get().mViewContainer.getChildAt( 0 );
		// Config arguments here are red, green, blue, alpha, depth, stencil and caveat, as the
		// depth and alpha checks show.
		GLThread.Config slowExact = new GLThread.Config( 8, 8, 8, 0, 24, 0, EGL10.EGL_SLOW_CONFIG );
		GLThread.Config nonConformant565 = new GLThread.Config( 5, 6, 5, 0, 16, 0, EGL10.EGL_NON_CONFORMANT_CONFIG );
		GLThread.displayConfigs = Arrays.asList( slowExact, nonConformant565, new GLThread.Config( 8, 8, 8, 0, 8, 0, EGL10.EGL_NONE ) );
		assertSame( "a higher caveat priority wins over a smaller colour distance; depth below 16 is skipped",
				nonConformant565, view.new IntelligentConfigChooser( 2 ).chooseConfig( GLThread.standInEGL(), null ) );

		GLThread.displayConfigs = Arrays.asList( new GLThread.Config( 8, 8, 8, 8, 0, 0, EGL10.EGL_NONE ) );
		try
		{
			// With no config at depth 16 or more, the chooser throws IllegalArgumentException.
			view.new IntelligentConfigChooser( 2 ).chooseConfig( GLThread.standInEGL(), null );
			fail( "no config has a depth buffer" );
		}
		catch ( IllegalArgumentException expected )
		{
		}
	}
}
