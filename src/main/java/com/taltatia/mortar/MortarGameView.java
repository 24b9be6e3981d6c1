/*
 * Hosts the game inside a GLSurfaceView and routes input and frame callbacks to it. A static
 * factory picks this class or a patched variant by API level, and init then sets the GL ES
 * version, touch handler, EGL config chooser and renderer, in that order. On the GL thread, the
 * Renderer shows a splash screen until native system init succeeds and the splash finishes, runs
 * the game start-up hooks once, and then draws the game each frame. Keys and touches reach the
 * game only while the static input flag is set. The nested chooser scores EGL configs by caveat
 * and by how close their colour depth is to a target.
 */
package com.taltatia.mortar;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public final class MortarGameView 
							extends GLSurfaceView 
							implements IMortarGameView
{
	/**
	 * Returns the view itself, so callers that only hold the IMortarGameView interface can still
	 * reach the underlying SurfaceView.
	 */
	public SurfaceView getSurfaceView(){
		return this;
	}
	
	private static final String TAG = "taltatia.MortarGameView";
	private static final boolean DisplayAvailableGLContextFormats = false;
	private static final boolean DEBUG = false;
	
	private Renderer m_renderer = null;
	
	/**
	 * Static, so one setting applies to every instance; onDrawFrame reads it after each frame to
	 * decide whether to block on glFlush and glFinish.
	 */
	private static boolean USE_GFX_FIX = false;
	
	/**
	 * Static and shared by all instances; it gates whether keys and touches are forwarded to the
	 * game, not whether the view consumes them.
	 */
	private static boolean m_isInputEnabled = true;
	
	/**
	 * Delegates to the renderer, which init always creates before any constructor returns, so
	 * m_renderer is non-null here.
	 */
	public void UpdateScreenSize(int width, int height){
		m_renderer.UpdateScreenSize(width, height);
	}
	
	public void SetGfxFix(boolean state){
		USE_GFX_FIX = state;
		Log.w(TAG, "Setting GFX Fix to " + state);
	}
	
	public boolean GetGfxFix(){
		return USE_GFX_FIX;
	}
	
	public void SetInputEnabled(boolean state){
		m_isInputEnabled = state;
	}
	
	private TouchInputHandler mTouchInputHandler = null;
	
	/**
	 * API level JELLY_BEAN and later get this class; older devices get the patched variant through
	 * the same interface.
	 */
	public static IMortarGameView Construct(Context context, MortarGameActivity activity){
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ? 
				MortarGameView.InternalConstruct(context, activity) : 
				MortarGameViewPatched.InternalConstruct(context, activity);
				
	}

	/**
	 * Same API-level split as the two-argument overload, passing the surface options through.
	 */
	public static IMortarGameView Construct(Context context, MortarGameActivity activity, boolean translucent, int depth, int stencil){
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ? 
				MortarGameView.InternalConstruct(context, activity, translucent, depth, stencil) : 
				MortarGameViewPatched.InternalConstruct(context, activity, translucent, depth, stencil);
	}
	
	public static MortarGameView InternalConstruct(Context context, MortarGameActivity activity){
		return new MortarGameView(context, activity);
	}
	
	public static MortarGameView InternalConstruct(Context context, MortarGameActivity activity, boolean translucent, int depth, int stencil){
		return new MortarGameView(context, activity, translucent, depth, stencil);
	}
	
	/**
	 * Private constructors leave InternalConstruct as the only way to build this class; the short
	 * form means opaque with zero depth and stencil.
	 */
	private MortarGameView(Context context, MortarGameActivity activity){
		super(context);
		init(false, 0, 0, context, activity);
	}
	
	private MortarGameView(Context context, MortarGameActivity activity, boolean translucent, int depth, int stencil){
		super(context);
		init(translucent, depth, stencil, context, activity);
	}
	
	public void RegisterKeyEvent(KeyEvent event){
		m_renderer.RegisterKeyEvent(event);
	}
	
	/**
	 * Driven by GLSurfaceView on its GL thread; owns the splash and the game manager and decides
	 * each frame which of them draws.
	 */
	private static class Renderer implements GLSurfaceView.Renderer {
		/**
		 * Static, so the last surface size is shared by every Renderer instance.
		 */
		private static int m_width = 0;
		private static int m_height = 0;
		private SplashScreen mSplash = null;
		private MortarGameActivity mActivity = null;
		private GameManager mGame = null;
		/**
		 * Stays true until GameManager.SystemInit returns true; a false result is retried on the
		 * next frame.
		 */
		private boolean mIsInitializing = true;
		/**
		 * Set by onResume and cleared at the end of every frame, so it suppresses at most one game
		 * draw.
		 */
		private boolean mSkipNextDraw = false;		
		private Context mContext;

		public Renderer(Context context, MortarGameActivity activity) {
			Log.i(TAG, "Rendererer constructor");
			mContext = context;
			mActivity = activity;			
			mSplash = new SplashScreen(context, R.raw.splash);
			mGame = new GameManager(context, activity);
		}
		
		public void RegisterKeyEvent(KeyEvent event){
			mGame.RegisterKeyEvent(event);
		}
				
		public void skipNextDraw(){
			mSkipNextDraw = true;
		}
		
		/**
		 * Runs just before GameInit. When the launch intent carries the fromNotification extra,
		 * the whole extras bundle goes to the native push handler with false as its flag;
		 * otherwise nothing is sent.
		 */
		private void preGameInit()
		{
			Log.i(TAG, "Checking intent for launch from Notification, preGameInit");
			Bundle extras = mActivity.getIntent().getExtras();
			if( extras != null )
			{
					
				final String fromNotification = extras.getString("com.taltatia.mortar.fromNotification");
				if( fromNotification != null )
				{	
					Log.i(TAG, "has fromNotification: " + fromNotification );
					NativeGameLib.PushReceived(extras, false);
				}
				else
				{
					Log.i(TAG, "fromNotification is null");
				}
			}
		}
		
		/**
		 * Runs just after GameInit. After reporting attribution, it passes the intent's data URI
		 * to native code only when the fromNotification extra is absent, so a notification launch
		 * takes precedence over a URL launch.
		 */
		private void postGameInit()
		{
			//send attribution info to server
			MortarGameActivity.HandleAttribution(mActivity.getBaseContext());
			
			Log.i(TAG, "Checking intent for launch from Url, postGameInit");
			
			// next, check for launching from url (only alternative)
			boolean launchedViaNotification = false;
			Bundle extras = mActivity.getIntent().getExtras();
			if( extras != null )
			{
				final String fromNotification = extras.getString("com.taltatia.mortar.fromNotification");
				if( fromNotification != null )
					launchedViaNotification = true;
			}
			
			// if not then look for uri payload
			if (launchedViaNotification == false) 
			{
				//check for launched from URI
				Uri launchURI = mActivity.getIntent().getData();
				if(launchURI != null)
				{
					Log.i(TAG, "launchURI is: " + launchURI.toString());
					NativeGameLib.LaunchedFromUrl(launchURI.toString());
				}
				else
				{
					Log.i(TAG, "launchuri is null");
				}
			}			
		}
		
		/**
		 * Waits for pending activity events first, so they are applied before any GL work in this
		 * frame.
		 */
		public void onDrawFrame(GL10 gl) {
			mActivity.waitForPendingEvents();
			
			if(mIsInitializing)
			{								
				mIsInitializing = !mGame.SystemInit(gl);				
				Log.d(TAG, "game.SystemInit complete from Java");
			}
			
			// While the splash exists it draws every frame, and the game never draws in that
			// branch, even after init succeeds.
			if( mSplash!= null)
			{
				mSplash.Render(gl);
				// Both conditions are needed: a finished splash still waits for SystemInit, and a
				// finished init still waits for the splash.
				if( mSplash.HasFinished() && !mIsInitializing)
				{
					Log.d(TAG, "Splash finished.  GameInit");
					// One-time hand-off, done in this order: splash startup texture, pre-init
					// hook, GameInit, post-init hook, clearing the native startup texture, then
					// releasing the splash GL resources while this context is current. Setting
					// mSplash to null sends all later frames to the game branch.
					mSplash.SetStartupTexture();
					preGameInit();
					mGame.GameInit();
					postGameInit();
					NativeGameLib.SetStartupTexture( null, 0,0, false);
					mSplash.ReleaseResources(gl);
					mSplash = null;
				}
			}
			else
			{
				if (!mIsInitializing && !mSkipNextDraw) {					
					mGame.Render(gl);
				}		
			}
			
			// Cleared whether or not the game drew, so a skip requested during the splash is used
			// up without effect.
			mSkipNextDraw=false;
			
			if (USE_GFX_FIX) 
			{
				// glFinish blocks until the GPU has completed all queued commands, which makes
				// each frame fully synchronous when the fix is on.
				gl.glFlush();
				gl.glFinish();				
			}

		}

		/**
		 * Sets a full-surface viewport. The splash, if still present, drops its GL resources and
		 * takes the new size before the game manager is told.
		 */
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			m_width = width;
			m_height = height;
			gl.glViewport(0, 0, m_width, m_height);
			if( mSplash != null )
			{
				mSplash.ReleaseResources(gl);
				mSplash.SetScreenSize(width, height);
			}
			mGame.onSurfaceChanged(gl, width, height);
		}
		
		/**
		 * Same size propagation as onSurfaceChanged, but with no viewport change and a null GL
		 * handle passed to the game manager.
		 */
		public void UpdateScreenSize(int width, int height){
			m_width = width;
			m_height = height;
			if( mSplash != null ){
				mSplash.SetScreenSize(width, height);
			}			
			mGame.onSurfaceChanged(null, width, height);
		}
		
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			mGame.onSurfaceCreated(gl, config);
		}
	}
	
	/**
	 * GLSurfaceView requires the client version and config chooser to be set before setRenderer,
	 * so this order must be kept. The same GLESVersion value feeds both, so the chooser adds the
	 * ES2 renderable bit exactly when the context is ES2.
	 */
	private void init(boolean translucent, int depth, int stencil, Context context, MortarGameActivity activity){
		
		setEGLContextClientVersion(NativeGameLib.GLESVersion());

		mTouchInputHandler = CreateTouchHandler();

		if (translucent) {
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		
		setEGLConfigChooser(new IntelligentConfigChooser(NativeGameLib.GLESVersion()));

		m_renderer = new Renderer(context, activity);
		setRenderer(m_renderer);
	}
	
	/**
	 * Catches Throwable, so errors raised while loading or constructing the multi-touch handler
	 * also lead to the basic handler instead of failing view creation.
	 */
	protected static TouchInputHandler CreateTouchHandler() {
		TouchInputHandler touchHandler;
		
		try {
			touchHandler = new MultiTouchInputHandler();
		} catch (Throwable t) {
			Log.e(TAG, "Failed to create Multi-Touch handler, reason: " + t.getMessage());
			// Fall back to the basic touch handler.
			touchHandler = new TouchInputHandler();
		}
		
		return touchHandler;
	}
	
	/**
	 * Returns HandleKey's answer even while input is disabled, so game keys are still consumed but
	 * not forwarded.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = HandleKey(keyCode, event);
		if( result && m_isInputEnabled )
			RegisterKeyEvent(event);
		return result;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result = HandleKey(keyCode, event);
		if( result && m_isInputEnabled )
			RegisterKeyEvent(event);
		return result;
	}
	
	private boolean HandleKey(int keyCode, KeyEvent event)
	{
		boolean isHandled = true;
		// Every key not listed is consumed, and forwarded to the game while input is enabled. The
		// listed keys return false and are not forwarded.
		switch( keyCode )	
		{
			// System keys are left to the platform.
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_CALL:
			case KeyEvent.KEYCODE_ENDCALL:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_MENU:	
				isHandled = false; break;
		}
		
		return isHandled;
	}
	
	public TouchInputHandler getTouchInputHandler() {
		return mTouchInputHandler;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		if (m_isInputEnabled)
			mTouchInputHandler.onTouchEvent(event);
		
		// getActionMasked strips the pointer index, so ACTION_POINTER_DOWN matches for a second or
		// later finger. The sound notification fires on every press whatever the input flag says.
		final int action = event.getActionMasked();
		
		if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN){
			SoundStateManager.onTouch();
		}
		// The event is always consumed, so later events of the same gesture keep arriving. While
		// input is enabled, the touch handler sees every event before the sound check.
		return true;
	}
	
	@Override
	public void onResume(){
		// The skip is requested before super.onResume restarts rendering, so the first game frame
		// after a resume is not drawn.
		if(m_renderer != null){
			m_renderer.skipNextDraw();
		}
		super.onResume();
	}
	
	/**
	 * Non-static inner class. The no-argument constructor passes version 0, which leaves the spec
	 * without a renderable-type filter.
	 */
	public class IntelligentConfigChooser implements GLSurfaceView.EGLConfigChooser {
		
		public IntelligentConfigChooser() {
			this(0);
		}
		
		protected int mEGLContextClientVersion;
		
		public IntelligentConfigChooser(int glContextClientVersion) {
			mEGLContextClientVersion = glContextClientVersion;

			mValue = new int[1];
			// eglChooseConfig treats these sizes as minimums: at least one bit per colour channel,
			// any alpha and stencil, and at least a 16-bit depth buffer.
			mConfigSpec = filterConfigSpec(new int[] {
					EGL10.EGL_RED_SIZE, 1,
					EGL10.EGL_GREEN_SIZE, 1,
					EGL10.EGL_BLUE_SIZE, 1,
					EGL10.EGL_ALPHA_SIZE, 0,
					EGL10.EGL_DEPTH_SIZE, 16, 
					EGL10.EGL_STENCIL_SIZE, 0,
					EGL10.EGL_NONE
				});
		}
		
		/**
		 * Maps the EGL constants that can appear as caveat or boolean attribute values to names;
		 * any other value is printed in decimal.
		 */
		String EGLConfigToString(int config){
			switch(config){
				case EGL10.EGL_DONT_CARE : return "DONT_CARE";
				case EGL10.EGL_NONE : return "NONE";
				// The boolean values EGL reports for attributes such as EGL_NATIVE_RENDERABLE.
				// Unknown values are printed as numbers.
				case EGL14.EGL_FALSE : return "FALSE";
				case EGL14.EGL_TRUE : return "TRUE";
				case EGL10.EGL_SLOW_CONFIG : return "SLOW_CONFIG";
				case EGL10.EGL_NON_CONFORMANT_CONFIG : return "NON_CONFORMANT_CONFIG";
				default: break;
			}
			return config + "";
		}
				
		/**
		 * Builds a one-line description of a config for logging. Each attribute that cannot be
		 * queried shows the default passed for it instead of a real value.
		 */
		String GetConfigDescript(EGL10 egl, EGLDisplay display, EGLConfig config) {
			final int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
            final int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
            final int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
            final int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
        	final int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            final int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
        	final int samplesBuffers = findConfigAttrib(egl, display, config, EGL10.EGL_SAMPLE_BUFFERS, -1);
            final int samples = findConfigAttrib(egl, display, config, EGL10.EGL_SAMPLES, -1);
            final int caveat = findConfigAttrib(egl, display, config, EGL10.EGL_CONFIG_CAVEAT, -1);
            final int native_ren = findConfigAttrib(egl, display, config, EGL10.EGL_NATIVE_RENDERABLE, -1);
            
            final int render_type = findConfigAttrib(egl, display, config, EGL10.EGL_RENDERABLE_TYPE, -1);
            final int surface_type = findConfigAttrib(egl, display, config, EGL10.EGL_SURFACE_TYPE, -1);
            
            final int bind_rgb = findConfigAttrib(egl, display, config, EGL14.EGL_BIND_TO_TEXTURE_RGB, 1337);
            final int bind_rgba = findConfigAttrib(egl, display, config, EGL14.EGL_BIND_TO_TEXTURE_RGBA, 1337);
            
            final int pb_width = findConfigAttrib(egl, display, config, EGL10.EGL_MAX_PBUFFER_WIDTH, 1337);
            final int pb_height = findConfigAttrib(egl, display, config, EGL10.EGL_MAX_PBUFFER_HEIGHT, 1337);
            final int pb_pixels = findConfigAttrib(egl, display, config, EGL10.EGL_MAX_PBUFFER_PIXELS, 1337);
			
			return "RGBA(" + r + "," + g + "," + b + "," + a + ") Depth/Stencil: " + d + "/" + s +
					 ", SampleBuffers: " + samplesBuffers + ", Samples: " + samples + ", Caveat: " + EGLConfigToString(caveat) + ", Native renderable: " + EGLConfigToString(native_ren) +
					  ", RenderableType: " + render_type + ", SurfaceType: " + surface_type + 
					  ", Bind To RGB: " + bind_rgb + ", Bind To RGBA: " + bind_rgba +
					  ", Max PBuffer W: " + pb_width + ", Max PBuffer H: " + pb_height + ", Max PBuffer Pix: " + pb_pixels;
		}
			
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// Reuses the chooser's one-element scratch buffer for the match count.
			final int[] value = mValue;
			
			// First pass with a null array only counts matches; the second pass fills an array of
			// exactly that size.
			if (!egl.eglChooseConfig(display, mConfigSpec, null, 0, value))
			{
				throw new IllegalArgumentException("eglChooseConfig failed");
			}

			// Copied to a local before scoring, because findConfigAttrib overwrites mValue[0] for
			// every attribute it reads.
			final int numConfigs = value[0];

			if (numConfigs <= 0) {
				throw new IllegalArgumentException("No configs match configSpec");
			}

			EGLConfig[] configs = new EGLConfig[numConfigs];
			if (!egl.eglChooseConfig(display, mConfigSpec, configs, numConfigs, value))
			{
				throw new IllegalArgumentException("eglChooseConfig#2 failed");
			}
			// Throws if scoring picks nothing, so callers always get a non-null config or an
			// exception.
			EGLConfig config = chooseConfig(egl, display, configs);
			if (config == null) {
				throw new IllegalArgumentException("No config chosen");
			}
			return config;
		}

		/**
		 * Writes into the shared mValue buffer and returns defaultValue when the query fails.
		 */
		private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {

			if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
				return mValue[0];
			}
			return defaultValue;
		}

		/**
		 * Higher is preferred: no caveat 4, non-conformant 3, don't-care 2, slow 1, and 0 for a
		 * failed query or unknown value.
		 */
		protected int GetCaveatPriority(EGL10 egl, EGLDisplay display, EGLConfig config){
			final int CAVEAT_SLOW_CONFIG = 1;
			final int CAVEAT_DONT_CARE_CONFIG = 2;
			final int CAVEAT_NON_CONF_CONFIG = 3;
			final int CAVEAT_NONE_CONFIG = 4;
			
            final int caveat = findConfigAttrib(egl, display, config, EGL10.EGL_CONFIG_CAVEAT, -1);
            int caveatPriority = 0;            
            switch(caveat){
            case EGL10.EGL_NON_CONFORMANT_CONFIG:
            	caveatPriority = CAVEAT_NON_CONF_CONFIG;
            	break;
            case EGL10.EGL_SLOW_CONFIG:
            	caveatPriority = CAVEAT_SLOW_CONFIG;
            	break;
            case EGL10.EGL_NONE:
            	caveatPriority = CAVEAT_NONE_CONFIG;
            	break;
            case EGL10.EGL_DONT_CARE:
            	caveatPriority = CAVEAT_DONT_CARE_CONFIG;
            	break;
            }
            
            return caveatPriority;
		}
		
		/**
		 * Measures distance from 5/6/5 before JELLY_BEAN and from 8/8/8 after. The sum is doubled
		 * and one is added when alpha is nonzero, so alpha only breaks ties. On JELLY_BEAN+, RGBA
		 * 8/8/8/0 scores 0, 8/8/8/8 scores 1, and 5/6/5/0 scores (3+2+3)*2 = 16.
		 */
		protected int GetRGBDiff(EGL10 egl, EGLDisplay display, EGLConfig config) {
			final int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
            final int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
            final int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
            final int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                        
            int rgbDiff = 0;
            
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				rgbDiff = Math.abs(r - 5) + Math.abs(g - 6) + Math.abs(b - 5);
			} else {
				rgbDiff = Math.abs(r - 8) + Math.abs(g - 8) + Math.abs(b - 8);
			}

			rgbDiff *= 2;

			if (a != 0) {
				rgbDiff += 1;
			}
            
			return rgbDiff;
		}
		
		/**
		 * The result depends only on the four channel sizes: a fixed code for a few exact layouts,
		 * or 0 for any other.
		 */
		protected int GetPixelFormat(EGL10 egl, EGLDisplay display, EGLConfig config, int r, int g, int b, int a) {
		
			if ((r == 8) && (g == 8) && (b == 8)) {
		        if (a == 8) {
		            return 1;
		        }
		        else if (a == 0) {
		            return 3;
		        }
		    } else if ((r == 5) && (b == 5)) {
		        if ((g == 6) && (a == 0)) {
		            return 4;
		        }
		        else if ((g == 5) && (a == 1)) {
		            return 6;
		        }
		    } else if ((r == 4) && (g == 4) && (b == 4) && (a == 4)) {
		        return 7;
		    } else if ((r == 3) && (g == 3) && (b == 2) && (a == 0)) {
		        return 11;
		    }
		    return 0;
		}

		/**
		 * Queries the four channel sizes, treating failed queries as 0, then maps them with the
		 * overload above.
		 */
		protected int GetPixelFormat(EGL10 egl, EGLDisplay display, EGLConfig config) {
			final int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
			final int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
			final int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
			final int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

			return GetPixelFormat(egl, display, config, r, g, b, a);
		}    
		
		/**
		 * Despite their names, the two trackers hold the best caveat priority so far, which is the
		 * highest, and the RGB score that came with it. Starting at -1, the first config with
		 * enough depth is always taken, since every priority is at least 0.
		 */
		protected EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			EGLConfig chosenConfig = null;            
			int minCaveatPriority = -1;
			int minRGBDiff = 0x00100000;
			
			for (EGLConfig config : configs) {
				
				final int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
	            final int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
	            
	            // skip configs with less than a 16-bit depth buffer
	            if (d < 16 ) {
	                continue;
	            }
	            
	            final int currentCaveatPriority	= GetCaveatPriority(egl, display, config);
	            final int currentRGBDiff = GetRGBDiff(egl, display, config);
	            
	            // A config replaces the current choice if its priority is strictly higher, even
	            // with a worse RGB score, or if its priority is not lower and its score is
	            // strictly lower. With A (no caveat, 16), B (no caveat, 0) and C (slow, 0), B
	            // replaces A and C is rejected; on exact ties the earlier config stays.
	            boolean isChosenConfig = (minCaveatPriority < currentCaveatPriority);
	            if((minCaveatPriority <= currentCaveatPriority) && (currentRGBDiff < minRGBDiff)) {
	                isChosenConfig = true;
	            }
	            
	            if(isChosenConfig) {
	            	minCaveatPriority = currentCaveatPriority;
	                minRGBDiff = currentRGBDiff;	            
		            chosenConfig = config;
	            }
			}
			
			return chosenConfig;
		}
		
		/**
		 * Called from the constructor after mEGLContextClientVersion is set, which it depends on.
		 * For version 2 it copies everything but the trailing EGL_NONE and appends the renderable
		 * type, the ES2 bit and a new EGL_NONE, so the 13-element spec becomes 15 elements.
		 */
		private int[] filterConfigSpec(int[] configSpec) {
			if (mEGLContextClientVersion != 2) {
				return configSpec;
			}
			/* Insert EGL_RENDERABLE_TYPE before the terminating EGL_NONE. */
			int len = configSpec.length;
			int[] newConfigSpec = new int[len + 2];
			System.arraycopy(configSpec, 0, newConfigSpec, 0, len-1);
			newConfigSpec[len-1] = EGL10.EGL_RENDERABLE_TYPE;
			newConfigSpec[len] = EGL14.EGL_OPENGL_ES2_BIT;
			newConfigSpec[len+1] = EGL10.EGL_NONE;
			return newConfigSpec;
		}
		
		/**
		 * Built once per chooser and sent unchanged to both eglChooseConfig passes.
		 */
		protected int[] mConfigSpec;
		/**
		 * Single scratch slot shared by the count query and every attribute lookup; each use
		 * overwrites the previous value.
		 */
		protected int[] mValue;		
	}	
	
	/**
	 * EGL can hold more than one pending error, so this loops and logs each one until eglGetError
	 * reports success.
	 */
	private static void checkEglError(String prompt, EGL10 egl) {
		int error;
		while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
			Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
		}
	}
	
}
