/*
 * Hosts the game's OpenGL ES surface: init takes the GL client version from NativeGameLib,
 * installs a touch handler and an EGL config chooser, then attaches a Renderer. Key and touch
 * events reach the game only while the static input flag is on, yet the view consumes them either
 * way. On the GL thread the Renderer first retries system init and shows a splash screen, then
 * runs the game's init hooks once, then draws the game each frame. The config chooser asks EGL for
 * configs with at least 16 depth bits and ranks them by caveat and by distance from a target
 * colour depth.
 */
package com.taltatia.mortar;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public final class MortarGameViewPatched extends GLSurfaceViewPatched implements IMortarGameView{
    
    private static final String TAG = "taltatia.MortarGameViewPatched";
    private static final boolean DisplayAvailableGLContextFormats = false;
    private static final boolean DEBUG = false;
    private Renderer m_renderer = null;
    /**
     * Static, so it is shared by every instance; the Renderer reads it at the end of each frame,
     * and only SetGfxFix changes it.
     */
    private static boolean USE_GFX_FIX = false;
    /**
     * Static, so SetInputEnabled on any view switches game key and touch input for all instances;
     * events are still consumed while it is false.
     */
    private static boolean m_isInputEnabled = true;


    public static IMortarGameView Construct(Context context, MortarGameActivity activity)
    {
        return InternalConstruct(context, activity);
    }
    public static IMortarGameView Construct(Context context, MortarGameActivity activity, boolean translucent, int depth, int stencil)
    {
        return InternalConstruct(context, activity, translucent, depth, stencil);
    }


    /**
     * Returns the concrete type, whereas Construct hands out the IMortarGameView interface.
     */
    public static MortarGameViewPatched InternalConstruct(Context context, MortarGameActivity activity)
    {
        return new MortarGameViewPatched(context, activity);
    }
    public static MortarGameViewPatched InternalConstruct(Context context, MortarGameActivity activity, boolean translucent, int depth, int stencil)
    {
        return new MortarGameViewPatched(context, activity, translucent, depth, stencil);
    }

    private MortarGameViewPatched(Context context, MortarGameActivity activity) {
        super(context);
        init(false, 0, 0, context, activity);
    }

    /**
     * When translucent is true, init gives the surface holder a translucent pixel format before
     * the config chooser is installed.
     */
    private MortarGameViewPatched(Context context, MortarGameActivity activity, boolean translucent, int depth, int stencil) {
        super(context);
        init(translucent, depth, stencil, context, activity);
    }

    public SurfaceView getSurfaceView()
    {
        return this;
    }

    /**
     * Passes the size to the Renderer, which updates the splash and the game without a GL handle
     * and without touching the viewport.
     */
    public void UpdateScreenSize(int width, int height) {
        m_renderer.UpdateScreenSize(width, height);
    }

    /**
     * Because the field is static, the value applies to every view's Renderer from its next frame
     * on.
     */
    public void SetGfxFix(boolean value)
    {
        USE_GFX_FIX = value;
        Log.w(TAG, "Setting GFX Fix to "+value);
    }
    public boolean GetGfxFix()
    {
        return USE_GFX_FIX;
    }

    public void SetInputEnabled(boolean value)
    {
        m_isInputEnabled = value;
    }

    @Override
    public void RegisterKeyEvent(KeyEvent event)
    {
        m_renderer.RegisterKeyEvent(event);
    }

    /**
     * Returns false for volume, menu, home and call keys, so onKeyDown and onKeyUp report them
     * unhandled and the default handling still runs. Every other key goes to the game while input
     * is enabled.
     */
    private boolean HandleKey(int keyCode, KeyEvent event)
    {
        boolean handleKey = true;
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
                handleKey = false;
                break;
        }
        return handleKey;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A key for which HandleKey returns true is reported handled even while input is disabled,
        // so it is swallowed instead of reaching default handling; only the excluded system keys
        // return false.
        boolean handled = false;
        if(HandleKey(keyCode, event))
        {
            if (m_isInputEnabled)
                RegisterKeyEvent(event);
            handled = true;
        }

        return handled;
    }

    /**
     * Same rule as onKeyDown, so the game receives both the down and the up event of a key.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
        boolean handled = false;
        if(HandleKey(keyCode, event))
        {
            if (m_isInputEnabled)
                RegisterKeyEvent(event);
            handled = true;
        }

        return handled;
    }
    
    
    public TouchInputHandler getTouchInputHandler() {
        return mTouchInputHandler;
    }

    /**
     * Always returns true and so consumes every touch stream, even with input disabled; the touch
     * handler sees events only while enabled, but SoundStateManager.onTouch runs on every
     * ACTION_DOWN and ACTION_POINTER_DOWN regardless.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (m_isInputEnabled)
            mTouchInputHandler.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_DOWN)
        {
            // Only on the down events
            SoundStateManager.onTouch();
        }

        return true;
    }

    // Touch handling
    private TouchInputHandler mTouchInputHandler = null;
    
    /**
     * Catching Throwable covers Errors raised while building the multi-touch handler as well as
     * Exceptions; the plain TouchInputHandler is the fallback, so the result is never null.
     */
    protected static TouchInputHandler CreateTouchHandler()
    {      
        TouchInputHandler handler = null;

        try
        {
            handler = new MultiTouchInputHandler(); // This line is the risk
        }
        catch (java.lang.Throwable t)
        {
            Log.e(TAG, "Failed to create Multi-Touch handler, reason: " + t.getMessage());
            handler = new TouchInputHandler();
        }

        return handler;
    }
    
    @Override
    public void onResume() {
        // Flags the Renderer before super.onResume, so the game is not drawn on the first frame
        // after resuming; the flag lasts one frame and has no effect while the splash is showing.
        if (m_renderer != null)
            m_renderer.skipNextDraw();

    	super.onResume();
    }
    
    private void init(boolean translucent, int depth, int stencil, Context context, MortarGameActivity activity) {

        // The same GLESVersion value is passed to the config chooser, which adds the ES2
        // renderable bit only when that value equals 2.
        setEGLContextClientVersion(NativeGameLib.GLESVersion());
        mTouchInputHandler = CreateTouchHandler();

        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        
        setEGLConfigChooser(new IntelligentConfigChooser(NativeGameLib.GLESVersion()));

        /* Set the renderer responsible for frame rendering */
        m_renderer = new Renderer(context, activity);
        // Client version, surface format and config chooser are all set before setRenderer, which
        // receives the Renderer that handles every frame.
        setRenderer(m_renderer);
    }


    /**
     * Owns the splash until the one-time game init, and the GameManager for the whole lifetime;
     * the GL callbacks below are its entry points.
     */
    private static class Renderer implements GLSurfaceView.Renderer {

        public Renderer(Context context, MortarGameActivity activity) {
            Log.i(TAG, "Rendererer constructor");
            mContext = context;
            mActivity = activity;
            mSplash = new SplashScreen(context, R.raw.splash);
            mGame = new GameManager(context, activity);
        }

        public void onDrawFrame(GL10 gl) {
            mActivity.waitForPendingEvents();

            if(mIsInitializing)
            {
                // SystemInit is retried on every frame until it returns true; only then does
                // mIsInitializing become false and the splash may hand over.
                mIsInitializing = !(mGame.SystemInit(gl));
                Log.d(TAG, "game.SystemInit complete from Java");
            }

            if(mSplash != null)
            {
                mSplash.Render(gl);

                // Handover runs on the first frame where the splash has finished and system init
                // has succeeded; the order is startup texture, preGameInit, GameInit,
                // postGameInit, clearing the native startup texture, then releasing the splash and
                // setting it to null, so this block runs once.
                if(mSplash.HasFinished() && !mIsInitializing)
                {
                    Log.d(TAG, "Splash finished.  GameInit");
                    mSplash.SetStartupTexture();

                    preGameInit();
                    mGame.GameInit();
                    postGameInit();

                    NativeGameLib.SetStartupTexture(null, 0, 0, false);
                    mSplash.ReleaseResources(gl);
                    mSplash = null;
                }
            }
            else
            {
                // The game draws only after the splash is gone, so the handover frame itself shows
                // the splash and not the game.
                if(!mIsInitializing && !mSkipNextDraw)
                {
                    mGame.Render(gl);
                }
            }
            // Cleared on every frame, so skipNextDraw suppresses at most one game draw, and a
            // request made while the splash is up is used up without effect.
            mSkipNextDraw = false;

            // Each frame then ends with glFlush and glFinish, and glFinish blocks until all queued
            // GL commands have completed.
            if(USE_GFX_FIX)
            {
                gl.glFlush();
                gl.glFinish();
            }
        }



        /**
         * Static, so these hold the last size seen by any Renderer; onSurfaceChanged and
         * UpdateScreenSize write them.
         */
        private static int m_width = 0;
        private static int m_height = 0;

        public void skipNextDraw()
        {
            mSkipNextDraw = true;
        }

        /**
         * If the launch intent's extras carry the fromNotification string, the whole extras bundle
         * goes to PushReceived before GameInit; with no extras or no such key only a log line is
         * written.
         */
        private void preGameInit()
        {
            Log.i(TAG, "Checking intent for launch from Notification, preGameInit");
            Bundle launchBundle = mActivity.getIntent().getExtras();
            if (launchBundle != null) {
                String fromNotification = launchBundle.getString("com.taltatia.mortar.fromNotification");

                if (fromNotification != null) {
                    Log.i(TAG, "has fromNotification: " + fromNotification);
                    NativeGameLib.PushReceived(launchBundle, false);
                } else {
                    Log.i(TAG, "fromNotification is null");
                }
            }
        }

        /**
         * HandleAttribution always runs; the intent's data URI goes to LaunchedFromUrl only when
         * the fromNotification extra is absent. For example, an intent carrying both the extra and
         * a URI triggers PushReceived in preGameInit and no URL launch here.
         */
        private void postGameInit()
        {
            MortarGameActivity.HandleAttribution(mActivity.getBaseContext());

            Log.i(TAG, "Checking intent for launch from Url, postGameInit");
            Bundle launchbundle = mActivity.getIntent().getExtras();
            boolean fromNotification = false;
            if (launchbundle != null) {
                String value = launchbundle.getString("com.taltatia.mortar.fromNotification");
                fromNotification = (value != null);
            }

            if (fromNotification == false) {


                Uri launchURI = mActivity.getIntent().getData();
                if (launchURI == null) {
                    Log.i(TAG, "launchuri is null");
                } else {
                    Log.i(TAG, "launchURI is: " + launchURI.toString());
                    NativeGameLib.LaunchedFromUrl(launchURI.toString());
                }
            }

        }


        public void onSurfaceChanged(GL10 gl, int width, int height) {
            m_width = width;
            m_height = height;

            // The viewport spans the whole new surface; a live splash releases its GL resources
            // and then takes the new size.
            gl.glViewport(0, 0, m_width, m_height);
            if(mSplash != null)
            {
                mSplash.ReleaseResources(gl);
                mSplash.SetScreenSize(width, height);
            }

            mGame.onSurfaceChanged(gl, width, height);
        }

        /**
         * Same size bookkeeping as onSurfaceChanged but with no GL context: there is no viewport
         * call, and the game receives a null GL10 handle.
         */
        public void UpdateScreenSize(int width, int height) {
            m_width = width;
            m_height = height;
            if(mSplash != null)
            {
                mSplash.SetScreenSize(width, height);
            }

            mGame.onSurfaceChanged(null, width, height);
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

            mGame.onSurfaceCreated(gl, config);
        }

        public void RegisterKeyEvent(KeyEvent event)
        {
            mGame.RegisterKeyEvent(event);
        }

        private Context mContext;
        private SplashScreen mSplash = null;
        private MortarGameActivity mActivity = null;
        private GameManager mGame = null;
        private boolean mIsInitializing = true;
        private boolean mSkipNextDraw = false;
    }

    /**
     * Calls eglGetError repeatedly, logging each non-success code in hex after the prompt, and
     * stops at the first EGL_SUCCESS.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

    /**
     * GLSurfaceView calls chooseConfig(egl, display) with the spec built in the constructor; the
     * protected overload does the ranking.
     */
    public class IntelligentConfigChooser implements GLSurfaceView.EGLConfigChooser{

        public IntelligentConfigChooser(){
            this(0);
        }
        /**
         * The spec sets minimums only: at least one bit per colour channel, any alpha, at least 16
         * depth bits, any stencil; EGL returns every config that meets them, and the ranking then
         * prefers the target colour depth.
         */
        public IntelligentConfigChooser(int contextClientVersion) {

            mEGLContextClientVersion = contextClientVersion;

            // One-element buffer shared by findConfigAttrib and by the count query in
            // chooseConfig.
            mValue = new int[1];

                                        int RedSize         = 1;
                                        int GreenSize       = 1;
                                        int BlueSize        = 1;
                                        int AlphaSize       = 0;
                final                   int DepthSize       = 16;
                                        int StencilSize     = 0;
            
            mConfigSpec = new int[]{
                EGL10.EGL_RED_SIZE, RedSize,
                EGL10.EGL_GREEN_SIZE, GreenSize,
                EGL10.EGL_BLUE_SIZE, BlueSize,
                EGL10.EGL_ALPHA_SIZE, AlphaSize,
                EGL10.EGL_DEPTH_SIZE, DepthSize,
                EGL10.EGL_STENCIL_SIZE, StencilSize,
                EGL10.EGL_NONE
            };
            
            mConfigSpec = filterConfigSpec(mConfigSpec);
        }

        /**
         * Maps known EGL enum values to names for logging; any other value, including a query
         * fallback, prints as its decimal number.
         */
        String EGLConfigToString(int value)
        {
            String text = null;

            switch(value)
            {
                case EGL14.EGL_FALSE:                   text = "FALSE";                 break;
                case EGL14.EGL_TRUE:                    text = "TRUE";                  break;
                case EGL10.EGL_NONE:                    text = "NONE";                  break;
                case EGL10.EGL_SLOW_CONFIG:             text = "SLOW_CONFIG";           break;
                case EGL10.EGL_NON_CONFORMANT_CONFIG:   text = "NON_CONFORMANT_CONFIG"; break;
                case EGL10.EGL_DONT_CARE:               text = "DONT_CARE";             break;
                default:                                text = "" + value;              break;
            }

            return text;
        }
        /**
         * Builds a one-line description for logging; each failed query shows its fallback value
         * (0, -1 or 1337) instead of a real attribute.
         */
        String GetConfigDescript(EGL10 egl, EGLDisplay display, EGLConfig config)
        {
            int r,g,b,a,d,s,sb,MS,Cv,NR,RT,ST,bRGB,bRGBA,MaxW,MaxH,MaxP;
            r    = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
            g    = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
            b    = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
            a    = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
            d    = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            s    = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
            sb   = findConfigAttrib(egl, display, config, EGL10.EGL_SAMPLE_BUFFERS, -1);
            MS   = findConfigAttrib(egl, display, config, EGL10.EGL_SAMPLES, -1);
            Cv   = findConfigAttrib(egl, display, config, EGL10.EGL_CONFIG_CAVEAT, -1);
            NR   = findConfigAttrib(egl, display, config, EGL10.EGL_NATIVE_RENDERABLE, -1);
            RT   = findConfigAttrib(egl, display, config, EGL10.EGL_RENDERABLE_TYPE, -1);
            ST   = findConfigAttrib(egl, display, config, EGL10.EGL_SURFACE_TYPE, -1);
            bRGB = findConfigAttrib(egl, display, config, EGL14.EGL_BIND_TO_TEXTURE_RGB, 1337);
            bRGBA= findConfigAttrib(egl, display, config, EGL14.EGL_BIND_TO_TEXTURE_RGBA, 1337);
            MaxW = findConfigAttrib(egl, display, config, EGL10.EGL_MAX_PBUFFER_WIDTH, 1337);
            MaxH = findConfigAttrib(egl, display, config, EGL10.EGL_MAX_PBUFFER_HEIGHT, 1337);
            MaxP = findConfigAttrib(egl, display, config, EGL10.EGL_MAX_PBUFFER_PIXELS, 1337);

            String config_desc = "RGBA(" + r + "," + g  + "," + b + "," + a + ")" +
                    " Depth/Stencil: " + d + "/" + s +
                    ", SampleBuffers: " + sb +
                    ", Samples: " + MS +
                    ", Caveat: " + EGLConfigToString(Cv) +
                    ", Native renderable: " + EGLConfigToString(NR) +
                    ", RenderableType: " + RT +
                    ", SurfaceType: " + ST + 
                    ", Bind To RGB: " + bRGB +
                    ", Bind To RGBA: " + bRGBA +
                    ", Max PBuffer W: " + MaxW + 
                    ", Max PBuffer H: " + MaxH + 
                    ", Max PBuffer Pix: " + MaxP + ""; 
            return config_desc;
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

            // Aliases mValue; the count is read out of it before the overload below calls
            // findConfigAttrib, which overwrites that buffer.
            int[] num_config = mValue;
            EGLConfig[] configs = null;
            EGLConfig config = null;

            // The first call passes a null array only to learn the match count, and the second
            // fills an array of that size; a failure or zero matches throws
            // IllegalArgumentException instead of returning null.
            if (!egl.eglChooseConfig(display, mConfigSpec, null, 0, num_config)) {
                throw new IllegalArgumentException("eglChooseConfig failed");
            }

            int numConfigs = num_config[0];

            if (numConfigs <= 0) {
                throw new IllegalArgumentException(
                        "No configs match configSpec");
            }

            configs = new EGLConfig[num_config[0]];
            if (!egl.eglChooseConfig(display, mConfigSpec, configs, numConfigs, num_config)) {
                throw new IllegalArgumentException("eglChooseConfig#2 failed");
            }

            config = chooseConfig(egl, display, configs); // Select best config 

            // Null comes from the ranking when no returned config has 16 or more depth bits.
            if (config == null) {
                throw new IllegalArgumentException("No config chosen");
            }

            return config;
        }


        /**
         * Returns defaultValue when eglGetConfigAttrib fails, so each caller picks a default that
         * marks a failed query.
         */
        private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {

            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                return mValue[0];
            } else {
                return defaultValue;
            }
        }

        /**
         * Higher is better: NONE 4, NON_CONFORMANT 3, DONT_CARE 2, SLOW 1; any other value,
         * including -1 from a failed query, ranks 0.
         */
        protected int GetCaveatPriority(EGL10 egl, EGLDisplay display, EGLConfig config)
        {        
            int Cv = findConfigAttrib(egl, display, config, EGL10.EGL_CONFIG_CAVEAT, -1);
            switch(Cv)
            {
            default: return 0;

            case EGL10.EGL_NONE:                    return 4;

            case EGL10.EGL_NON_CONFORMANT_CONFIG:   return 3;

            case EGL10.EGL_DONT_CARE:               return 2;

            case EGL10.EGL_SLOW_CONFIG:             return 1;
            }
        }

        /**
         * Lower is better: distance from 5/6/5 before JELLY_BEAN and from 8/8/8 on later versions.
         * Channel distance is doubled and any alpha adds 1, so alpha only separates configs of
         * equal colour distance. On a newer device 8/8/8/0 scores 0, 8/8/8/8 scores 1, and 5/6/5/0
         * scores (3+2+3)*2 = 16.
         */
        protected int GetRGBDiff(EGL10 egl, EGLDisplay display, EGLConfig config)
        {
            int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
            int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
            int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
            int diff = 0;

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                diff =  Math.abs(r-5) + Math.abs(g-6) + Math.abs(b-5);
            }
            else
            {
                diff =  Math.abs(r-8) + Math.abs(g-8) + Math.abs(b-8);
            }

            diff *= 2;
            int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
            if(a != 0)
                diff += 1;

            return diff;
        }

        protected int GetPixelFormat(EGL10 egl, EGLDisplay display, EGLConfig config) {

            int red = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
            int grn = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
            int blu = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
            int alp = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

            return GetPixelFormat(egl, display, config, red, grn, blu, alp);

        }
        
        // Maps channel sizes to a pixel format id; 0 when the combination is unknown.
        protected int GetPixelFormat(EGL10 egl, EGLDisplay display, EGLConfig config, int red, int green, int blue, int alpha) {
            int pixelformat = 0;

            // For example 8/8/8/8 gives 1, 8/8/8/0 gives 3, 5/6/5/0 gives 4 and 5/5/5/1 gives 6;
            // 8/8/8 with any other alpha stays 0.
            if ((red == 8) && (green == 8) && (blue == 8))
            {
                if (alpha == 8) pixelformat = 1;

                else if (alpha == 0) pixelformat = 3;
            }
            else if ((red == 5) && (blue == 5))
            {
                if ((green == 6) && (alpha == 0))
                {
                    pixelformat = 4;
                }
                else if ((green == 5) && (alpha == 1)) pixelformat = 6;
            }
            else if ((red == 4) && (green == 4) && (blue == 4) && (alpha == 4))
            {
                pixelformat = 7;
            }
            else if ((red == 3) && (green == 3) && (blue == 2) && (alpha == 0)) {
                pixelformat = 11;
            }
            return pixelformat;
        }

        /**
         * Configs with fewer than 16 depth bits are skipped. Among the rest a higher caveat
         * priority always wins, and within one priority the lower GetRGBDiff wins; both tests are
         * strict, so the earliest config wins a full tie. Since best_cav starts at -1, the first
         * eligible config is always taken.
         */
        protected EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)  {
            int best_diff = 1<<20; //1M
            int best_cav = -1;
            EGLConfig best_config = null;

            for (EGLConfig config : configs) {
                int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

                if (d >= 16) {
                    int cur_cav  = GetCaveatPriority(egl, display, config);
                    int cur_diff = GetRGBDiff(egl, display, config);

                    boolean best = false;
                    boolean equal = (best_cav==cur_cav);

                    if(best_cav < cur_cav)
                        best = true;
                    else if(equal && cur_diff < best_diff)
                        best = true;

                    if(best)
                    {
                        best_cav    = cur_cav;
                        best_diff   = cur_diff;
                        best_config = config;
                    }
                }

            }
            return best_config;
        }

        /**
         * For client version 2 only, the copy drops the final EGL_NONE and appends
         * EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT and a new EGL_NONE, so the 13-entry spec becomes
         * 15 entries; any other version returns the spec unchanged.
         */
        private int[] filterConfigSpec(int[] configSpec) {
            if (mEGLContextClientVersion != 2) {
                return configSpec;
            }

            /* We know none of the subclasses define EGL_RENDERABLE_TYPE.
             * And we know the configSpec is well formed.
             */
            int len = configSpec.length;
            int[] newConfigSpec = new int[len + 2];
            System.arraycopy(configSpec, 0, newConfigSpec, 0, len-1);
            newConfigSpec[len-1] = EGL10.EGL_RENDERABLE_TYPE;
            newConfigSpec[len] = EGL14.EGL_OPENGL_ES2_BIT;
            newConfigSpec[len+1] = EGL10.EGL_NONE;
            return newConfigSpec;
        }



        protected int mEGLContextClientVersion;
        protected int[] mValue;
        protected int[] mConfigSpec;

    }
}
