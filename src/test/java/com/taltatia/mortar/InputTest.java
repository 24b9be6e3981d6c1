/*
 * Tests how the game view and activity pass input to Engine. Keys are delivered on the next render
 * frame, and touches are recorded as soon as they are dispatched. Disabling input blocks both. The
 * suite also covers game controllers attaching, detaching and sending axes, the soft keyboard's
 * edit box, and OpenSL sound pausing on pause, screen lock and first touch. setUp launches with
 * two frames and resets Engine again, so only each test's own calls are recorded. tearDown
 * restores the static OpenSL flag and enables input again.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import com.taltatia.host.Engine;
import com.taltatia.host.GLThread;
import com.taltatia.host.StartGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith( RobolectricTestRunner.class )
public class InputTest
{
	private ActivityController<MortarGameActivity> game;
	private View view;

	@Before
	public void setUp()
	{
		Engine.reset();
		game = StartGame.launch( StartGame.launchIntent( null, null ), 2 );
		view = game.get().mViewContainer.getChildAt( 0 );
		// Drops the startup calls so the assertions see only input.
		Engine.reset();
	}

	@After
	public void tearDown()
	{
		GameManager.UsingOpenSL = false;
		( (IMortarGameView)view ).SetInputEnabled( true );
	}

	private static void idle()
	{
		Shadows.shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void keysReachTheEngineOnTheRenderThreadButSystemKeysDoNot()
	{
		view.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A ) );
		view.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B ) );
		// Volume and menu keys are not consumed, so they stay with the system.
		assertFalse( view.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP ) ) );
		assertFalse( view.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU ) ) );
		assertTrue( Engine.calls( "keyEvent" ).isEmpty() );
		GLThread.of( view ).drawFrames( 1 );
		// Nothing arrives until a frame is drawn. Then KEYCODE_A (29) down is action 0 with
		// character 97 ('a'), and B up is action 1, code 30, character 98.
		assertEquals( Arrays.asList( "keyEvent(0, 29, 97)", "keyEvent(1, 30, 98)" ), Engine.calls( "keyEvent" ) );

		// while the game has input disabled, neither keys nor touches reach it
		( (IMortarGameView)view ).SetInputEnabled( false );
		// While input is disabled, keys are still consumed but never delivered.
		assertTrue( view.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C ) ) );
		view.dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0 ) );
		GLThread.of( view ).drawFrames( 1 );
		assertEquals( 2, Engine.calls( "keyEvent" ).size() );
		assertTrue( Engine.calls( "touchEvent" ).isEmpty() );
	}

	@Test
	public void touchesReachTheEngineWithEveryPointerAndResumeSound()
	{
		GameManager.UsingOpenSL = true;
		// Pausing with OpenSL on records pauseAudioSL as the first call.
		game.pause();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 0;
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 10; at[0].y = 20; at[1].x = 30; at[1].y = 40;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent( MotionEvent.obtain( now, now, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0 ) );
		// ACTION_POINTER_DOWN (5) with pointer index 1 shifted into the action, so pointer 1 at
		// (30, 40) is reported as action 5.
		view.dispatchTouchEvent( MotionEvent.obtain( now, now, MotionEvent.ACTION_POINTER_DOWN | ( 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT ), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0 ) );
		view.dispatchTouchEvent( MotionEvent.obtain( now, now, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0 ) );
		// A move reports every pointer, both with action 2.
		assertEquals( Arrays.asList( "touchEvent(0, 0, 10.0, 20.0)", "touchEvent(5, 1, 30.0, 40.0)",
				"touchEvent(2, 0, 10.0, 20.0)", "touchEvent(2, 1, 30.0, 40.0)" ), Engine.calls( "touchEvent" ) );
		assertEquals( "pauseAudioSL()", Engine.calls().get( 0 ) );
		assertEquals( "the first finger down resumes sound, once", Arrays.asList( "resumeAudioSL()" ), Engine.calls( "resumeAudioSL" ) );
	}

	@Test
	public void gameControllersAttachDetachAndSendAxes()
	{
		InputManager inputManager = (InputManager)RuntimeEnvironment.getApplication().getSystemService( Context.INPUT_SERVICE );
		int gamepad = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
		Shadows.shadowOf( inputManager ).addInputDevice( InputDeviceBuilder.newBuilder().setId( 7 ).setName( "Pad A" ).setSources( gamepad ).build() );
		Shadows.shadowOf( inputManager ).addInputDevice( InputDeviceBuilder.newBuilder().setId( 8 ).setName( "Pad B" ).setSources( gamepad ).build() );
		Shadows.shadowOf( inputManager ).addInputDevice( InputDeviceBuilder.newBuilder().setId( 9 ).setName( "Keys" ).setSources( InputDevice.SOURCE_KEYBOARD ).build() );
		// Pause and resume lets the activity list the devices. The keyboard-only device 9 is not
		// reported as a controller.
		game.pause().resume();
		assertEquals( Arrays.asList( "onGameControllerAttach(7, Pad A)", "onGameControllerAttach(8, Pad B)" ), Engine.calls( "onGameControllerAttach" ) );
		Shadows.shadowOf( inputManager ).removeInputDevice( 8 );
		// the system tells the registered listener
		ReflectionHelpers.<InputManager.InputDeviceListener>getField( game.get(), "mGameControllerManager" ).onInputDeviceRemoved( 8 );
		assertEquals( Arrays.asList( "onGameControllerDetach(8)" ), Engine.calls( "onGameControllerDetach" ) );

		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] axes = { new MotionEvent.PointerCoords() };
		axes[0].setAxisValue( MotionEvent.AXIS_X, 0.5f );
		axes[0].setAxisValue( MotionEvent.AXIS_HAT_X, -1f );
		axes[0].setAxisValue( MotionEvent.AXIS_RTRIGGER, 0.25f );
		// Device 7, joystick source, with X, hat X and right trigger set.
		MotionEvent stick = MotionEvent.obtain( 0, 0, MotionEvent.ACTION_MOVE, 1, ids, axes, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0 );
		game.get().onWindowFocusChanged( false );
		game.get().onGenericMotionEvent( stick );
		assertTrue( "nothing while focus is lost", Engine.calls( "motionEvent" ).isEmpty() );
		game.get().onWindowFocusChanged( true );
		game.get().onGenericMotionEvent( stick );
		// The trigger value 0.25 and the hat value −1 appear in the second and third events for
		// device 7.
		assertEquals( Arrays.asList( "motionEvent(7, 0, 0.0, 0.0)", "motionEvent(7, 1, 0.25, 0.0)",
				"motionEvent(7, 2, -1.0, 0.0)", "motionEvent(7, 3, 0.0, 0.0)" ), Engine.calls( "motionEvent" ) );
	}

	@Test
	public void softKeyboardEditsTextAndReportsDone() throws InterruptedException
	{
		SoftKeyboard.ShowKeyboard( "hi", 10, 20, 110, 60 );
		idle();
		FrameLayout container = game.get().mViewContainer;
		View editor = container.getChildAt( 1 );
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)editor.getLayoutParams();
		// The box is given by its corners: (10, 20) to (110, 60) gives a width of 100 and a height
		// of 40.
		assertEquals( Arrays.asList( 10, 20, 100, 40 ), Arrays.asList( params.leftMargin, params.topMargin, params.width, params.height ) );

		InputConnection input = editor.onCreateInputConnection( new EditorInfo() );
		input.commitText( " there", 1 );
		input.commitText( " you", 1 );
		// Each commit reports the full text and the cursor at its end: 8 after "hi there", then
		// 12.
		assertEquals( Arrays.asList( "keyboardTextChanged(hi there, 8, 8, -1, -1)", "keyboardTextChanged(hi there you, 12, 12, -1, -1)" ),
				Engine.calls( "keyboardTextChanged" ) );

		SoftKeyboard.SetText( "new" );
		idle();
		assertEquals( "SetText is silent", 2, Engine.calls( "keyboardTextChanged" ).size() );
		input = editor.onCreateInputConnection( new EditorInfo() );
		assertEquals( "new", input.getTextBeforeCursor( 10, 0 ).toString() );
		// the game thread's selection is made on the UI thread
		Thread gameThread = new Thread( () -> SoftKeyboard.SetSelectedRegion( 0, 1 ) );
		gameThread.start();
		gameThread.join();
		// The selection made from the game thread has not run yet; it runs once the main looper
		// idles.
		assertEquals( "new", input.getTextBeforeCursor( 10, 0 ).toString() );
		idle();
		assertEquals( "n", input.getSelectedText( 0 ).toString() );

		input.performEditorAction( EditorInfo.IME_ACTION_DONE );
		editor.dispatchKeyEventPreIme( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		// Both the Done action and Back seen before the IME report keyboardProcessDone.
		assertEquals( 2, Engine.calls( "keyboardProcessDone" ).size() );

		SoftKeyboard.HideKeyboard();
		idle();
		// Hiding removes the editor, leaving the game view as the only child.
		assertEquals( 1, container.getChildCount() );
	}

	@Test
	public void soundPausesAndResumesOnceForEachChange()
	{
		GameManager.UsingOpenSL = true;
		Context context = RuntimeEnvironment.getApplication();
		game.pause();
		context.sendBroadcast( new Intent( Intent.ACTION_SCREEN_OFF ) );
		idle();
		// Pausing and then locking the screen pauses sound only once.
		assertEquals( Arrays.asList( "pauseAudioSL()" ), Engine.calls() );

		game.resume();
		assertEquals( "the locked screen keeps it paused", 1, Engine.calls().size() );
		context.sendBroadcast( new Intent( Intent.ACTION_USER_PRESENT ) );
		idle();
		context.sendBroadcast( new Intent( Intent.ACTION_USER_PRESENT ) );
		idle();
		// Two USER_PRESENT broadcasts resume sound once.
		assertEquals( Arrays.asList( "pauseAudioSL()", "resumeAudioSL()" ), Engine.calls() );
	}
}
