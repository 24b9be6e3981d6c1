/*
 * Frames are drawn only when a test calls drawFrames, on the test's own thread, so the order of
 * renderer calls is fixed by the test.
 */
package com.taltatia.host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for GLSurfaceView's GL thread and the GPU (host parts). It keeps the renderer and the
 * EGL config chooser that the view is given, and when a run or test asks for frames it does what
 * the GL thread does: asks the chooser for a config among a few stand-in configs, creates and sizes
 * the surface, then draws each frame with a stand-in GL10 that records its calls. Pause and resume
 * are harmless.
 */
@Implements( GLSurfaceView.class )
public class GLThread extends org.robolectric.shadows.ShadowSurfaceView
{
	/** A stand-in EGL config: its attributes by EGL name. */
	public static final class Config extends EGLConfig
	{
		public final Map<Integer, Integer> attributes = new HashMap<Integer, Integer>();

		public Config( int red, int green, int blue, int alpha, int depth, int stencil, int caveat )
		{
			attributes.put( EGL10.EGL_RED_SIZE, red );
			attributes.put( EGL10.EGL_GREEN_SIZE, green );
			attributes.put( EGL10.EGL_BLUE_SIZE, blue );
			attributes.put( EGL10.EGL_ALPHA_SIZE, alpha );
			attributes.put( EGL10.EGL_DEPTH_SIZE, depth );
			attributes.put( EGL10.EGL_STENCIL_SIZE, stencil );
			attributes.put( EGL10.EGL_CONFIG_CAVEAT, caveat );
		}
	}

	/** The configs the stand-in display offers; a test may replace them. */
	public static List<Config> displayConfigs = defaultConfigs();

	public static List<Config> defaultConfigs()
	{
		List<Config> configs = new ArrayList<Config>();
		configs.add( new Config( 5, 6, 5, 0, 16, 0, EGL10.EGL_NONE ) );
		configs.add( new Config( 8, 8, 8, 8, 24, 8, EGL10.EGL_NONE ) );
		configs.add( new Config( 8, 8, 8, 0, 24, 0, EGL10.EGL_SLOW_CONFIG ) );
		configs.add( new Config( 8, 8, 8, 8, 0, 0, EGL10.EGL_NONE ) );
		return configs;
	}

	private static final EGLDisplay DISPLAY = new EGLDisplay() {};

	private GLSurfaceView.Renderer mRenderer;
	private GLSurfaceView.EGLConfigChooser mChooser;
	private EGLConfig mChosenConfig;
	private boolean mSurfaceReady = false;
	private int mFrames = 0;
	/** Every GL10 call made so far, by method name. */
	public final List<String> glCalls = new ArrayList<String>();

	@Implementation
	protected void setRenderer( GLSurfaceView.Renderer renderer ) { mRenderer = renderer; }
	@Implementation
	protected void setEGLConfigChooser( GLSurfaceView.EGLConfigChooser chooser ) { mChooser = chooser; }
	@Implementation
	protected void setEGLContextClientVersion( int version ) {}
	@Implementation
	protected void onPause() {}
	@Implementation
	protected void onResume() {}
	@Implementation
	protected void onAttachedToWindow() {}
	@Implementation
	protected void onDetachedFromWindow() {}

	public static GLThread of( Object view )
	{
		return (GLThread)Shadow.extract( view );
	}

	public GLSurfaceView.Renderer renderer() { return mRenderer; }
	public EGLConfig chosenConfig() { return mChosenConfig; }
	public int frames() { return mFrames; }

	/** Draws count frames, creating the surface (width x height) first if it has none yet. */
	public void drawFrames( int count, int width, int height )
	{
		GL10 gl = standInGL();
		// Width and height count only when the surface is first made; GLSurfaceView calls
		// onSurfaceChanged again whenever the view's size changes.
		if ( !mSurfaceReady )
		{
			if ( mChooser != null )
			{
				// With no chooser set the renderer gets a null config, where GLSurfaceView would
				// use its default chooser.
				mChosenConfig = mChooser.chooseConfig( standInEGL(), DISPLAY );
			}
			mRenderer.onSurfaceCreated( gl, mChosenConfig );
			mRenderer.onSurfaceChanged( gl, width, height );
			mSurfaceReady = true;
		}
		for ( int i = 0; i < count; ++i )
		{
			mRenderer.onDrawFrame( gl );
			++mFrames;
		}
	}

	public void drawFrames( int count )
	{
		drawFrames( count, 480, 320 );
	}

	private GL10 standInGL()
	{
		return (GL10)Proxy.newProxyInstance( GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, ( proxy, method, args ) -> {
			synchronized ( glCalls )
			{
				glCalls.add( method.getName() );
			}
			// Names are always 1 to n, so every call hands out the same ones, unlike a real GL,
			// which gives names not in use.
			if ( method.getName().equals( "glGenTextures" ) )
			{
				int[] names = (int[])args[1];
				for ( int i = 0; i < (Integer)args[0]; ++i )
				{
					names[(Integer)args[2] + i] = i + 1;
				}
			}
			return method.getReturnType() == int.class ? 0 : null;
		} );
	}

	/**
	 * The EGL calls a config chooser makes, answered from displayConfigs. A class of its own rather
	 * than a proxy: a proxy would initialise EGL10, which loads the platform's native EGL binding.
	 */
	public static EGL10 standInEGL()
	{
		return new StandInEGL();
	}

	private static final class StandInEGL implements EGL10
	{
		/**
		 * Matches come back in displayConfigs order; real EGL sorts the matching configs by its
		 * own rules, caveat first.
		 */
		public boolean eglChooseConfig( EGLDisplay display, int[] spec, EGLConfig[] configs, int size, int[] count )
		{
			List<Config> matching = matching( spec );
			count[0] = configs == null ? matching.size() : Math.min( size, matching.size() );
			for ( int i = 0; configs != null && i < count[0]; ++i )
			{
				configs[i] = matching.get( i );
			}
			return true;
		}

		public boolean eglGetConfigAttrib( EGLDisplay display, EGLConfig config, int attribute, int[] value )
		{
			Integer found = ( (Config)config ).attributes.get( attribute );
			if ( found != null )
			{
				value[0] = found;
			}
			return found != null;
		}

		/**
		 * Always success, where EGL reports the last error, such as a failed eglGetConfigAttrib.
		 */
		public int eglGetError() { return EGL10.EGL_SUCCESS; }

		// The GL thread stand-in makes no surfaces or contexts: the other calls answer nothing.
		public boolean eglCopyBuffers( EGLDisplay d, EGLSurface s, Object p ) { return false; }
		public EGLContext eglCreateContext( EGLDisplay d, EGLConfig c, EGLContext s, int[] a ) { return null; }
		public EGLSurface eglCreatePbufferSurface( EGLDisplay d, EGLConfig c, int[] a ) { return null; }
		public EGLSurface eglCreatePixmapSurface( EGLDisplay d, EGLConfig c, Object p, int[] a ) { return null; }
		public EGLSurface eglCreateWindowSurface( EGLDisplay d, EGLConfig c, Object w, int[] a ) { return null; }
		public boolean eglDestroyContext( EGLDisplay d, EGLContext c ) { return false; }
		public boolean eglDestroySurface( EGLDisplay d, EGLSurface s ) { return false; }
		public boolean eglGetConfigs( EGLDisplay d, EGLConfig[] c, int size, int[] n ) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface( int which ) { return null; }
		public EGLDisplay eglGetDisplay( Object id ) { return null; }
		public boolean eglInitialize( EGLDisplay d, int[] v ) { return false; }
		public boolean eglMakeCurrent( EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c ) { return false; }
		public boolean eglQueryContext( EGLDisplay d, EGLContext c, int a, int[] v ) { return false; }
		public String eglQueryString( EGLDisplay d, int name ) { return null; }
		public boolean eglQuerySurface( EGLDisplay d, EGLSurface s, int a, int[] v ) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers( EGLDisplay d, EGLSurface s ) { return false; }
		public boolean eglTerminate( EGLDisplay d ) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative( int engine, Object b ) { return false; }
	}

	// EGL matches sizes as minimums; other attributes (such as the renderable type) all match here.
	private static List<Config> matching( int[] spec )
	{
		List<Config> matching = new ArrayList<Config>();
		for ( Config config : displayConfigs )
		{
			boolean matches = true;
			for ( int i = 0; spec[i] != EGL10.EGL_NONE; i += 2 )
			{
				Integer value = config.attributes.get( spec[i] );
				if ( value != null && spec[i] != EGL10.EGL_CONFIG_CAVEAT && value < spec[i + 1] )
				{
					matches = false;
				}
			}
			if ( matches )
			{
				matching.add( config );
			}
		}
		return matching;
	}
}
