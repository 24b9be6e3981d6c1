package com.taltatia.mortar;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one raw-resource image as a full-screen textured quad under GLES 1 or 2 and can pass the
 * decoded pixels to the native side. All GL calls need the GL thread with a current context.
 */
public class SplashScreen
{

    private static String TAG = "taltatia.Mortar.SplashScreen";
    private static boolean isDebugBuild = false;

	public SplashScreen(Context context, int resourceID)
	{
		// Static, so the last constructed instance decides it for all. Only debuggable builds make
		// checkGlError throw; other builds just log.
		isDebugBuild = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);

		mContext = context;
		mResourceID = resourceID;

		// Only version 2 loads shaders; only version 1 sets the fixed-function matrices in Render.
		mGlesVersion = NativeGameLib.GLESVersion();

		// create the quad geometry
		RecalculateDisplayQuad();

		// create the texture
		// the textureID integer must be stored as an object that can be passed by reference, so it can be modified by OpenGL
		m_textures = new int[ 1 ];
		// A zero handle means "no texture yet". Render creates resources when it sees 0, and
		// ReleaseResources sets it back to 0.
		m_textures[0] = 0;
	}
	
	/**
	 * Called with the default sizes, again after SetScreenSize, and again after the image is
	 * decoded; each call builds a new Quad. With a 480x320 screen and a 512x512 image: screenRatio
	 * 1.5, imgRatio 1.0, cropRatio 1.5, so top 0.1667 and bottom 0.8333. With a 320x480 screen:
	 * cropRatio 0.6667, so left 0.1667 and right 0.8333. A zero height or width makes the ratios
	 * infinite.
	 */
	private void RecalculateDisplayQuad()
	{
		// calculate the quad dimensions to fit the image on screen
		float screenRatio = (float)m_screenWidth / m_screenHeight;
		float imgRatio = (float)m_imgHeight / m_imgWidth;
		float cropRatio = screenRatio * imgRatio;

		float left = 0.0f;
		float top = 0.0f;
		float right = 1.0f;
		float bottom = 1.0f;

		// if (screen width > screen height and viewport is letterboxed) or (screen width < screen height and viewport is pillarboxed)
		if ( cropRatio < 1.0f )
		{
			left = (1.0f - cropRatio) / 2.0f;
			right = 1.0f - left;
		}
		else // if (screen width > screen height and viewport cropped on left and right) or (screen width < screen height and viewport cropped on top and bottom)
		{
			top = (1.0f - 1.0f / cropRatio) / 2.0f;
			bottom = 1.0f - top;
		}
		
		// create the display quad
		mQuad = new Quad( mGlesVersion, left, right, top, bottom );
	}
	
	public void SetScreenSize( int screenWidth, int screenHeight )
	{
		m_screenWidth = screenWidth;
		m_screenHeight = screenHeight;
		RecalculateDisplayQuad();
	}
	
	public void CreateResources( GL10 gl )
	{		
		// LoadShaders throws an Error if no program could be linked.
		if ( mGlesVersion== 2 )
		{
			LoadShaders( gl );
			checkGlError( "LoadShaders()" );
		}

		LoadTextures( gl );
	}

	public void SetStartupTexture()
	{
		// hand the decoded pixel data over to the native side
		if ( m_pixelBuffer != null )
		{
			// m_pixelBuffer is only set after a successful decode in LoadTextures, so before that
			// nothing is handed over.
			NativeGameLib.SetStartupTexture( m_pixelBuffer, m_imgWidth, m_imgHeight, m_hasAlpha );
		}
	}

	private void LoadTextures( GL10 gl )
	{
		// create texture handle if necessary
		if ( m_textures[0] == 0 )
		{
			gl.glGenTextures( m_textures.length, m_textures, 0 );
			checkGlError( "glGenTextures()" );
		}

		// binds the texture as the current TEXTURE_2D
		// calling texImage2D subsequently will load data into the bound texture
		gl.glBindTexture( GL10.GL_TEXTURE_2D, m_textures[0] );
		checkGlError( "glBindTexture()" );

		InputStream is = mContext.getResources().openRawResource( mResourceID );
		Bitmap bitmap = null;

		try
		{
			// Read in the resource
			bitmap = BitmapFactory.decodeStream( is );

			m_imgWidth = bitmap.getWidth();
			m_imgHeight = bitmap.getHeight();

			// assign the bitmap data to the texture
			GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			checkGlError( "texImage2D()" );
			
			// One packed ARGB int per pixel; a 512x512 image needs 262144 ints (1 MiB). The copy
			// must happen before the bitmap is recycled in finally.
			m_pixelBuffer = new int[ m_imgWidth * m_imgHeight ];
			bitmap.getPixels(m_pixelBuffer, 0, m_imgWidth, 0, 0, m_imgWidth, m_imgHeight );
			m_hasAlpha = bitmap.hasAlpha();

			// recalculate the colour display quad to fit on screen
			RecalculateDisplayQuad();
		}
		catch (Exception e)
		{
			Log.e( TAG, "Failed to load splash texture: " + e.getMessage() );
		}
		finally
		{
			if ( bitmap != null )
			{
				// Frees the bitmap's pixel memory. Its data has already been uploaded and copied
				// at this point.
				bitmap.recycle();
			}
			try
			{
				is.close();
			}
			catch ( IOException e )
			{
			}
		}


		// set texture filter type
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
		checkGlError( "glTexParameterf(GL_TEXTURE_MIN_FILTER)" );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
		checkGlError( "glTexParameterf(GL_TEXTURE_MAG_FILTER)" );

		// enable blending.
		gl.glEnable( GL10.GL_BLEND );
		checkGlError( "glEnable(GL_BLEND)" );
		// glTexEnvf is fixed-function only. MODULATE multiplies the texel by the vertex colour.
		if ( mGlesVersion < 2 )
		{
			// set the texture blend mode.
			gl.glTexEnvf( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE );
			checkGlError( "glTexEnvf()" );
		}
	}

	private int m_shaderProgram = 0;
	private int m_fragShader = 0;
	private int m_vertShader = 0;
	private int m_shaderAttrib_pos;
	private int m_shaderAttrib_uv;
	private int m_shaderAttrib_vertColour;
	private int m_shaderUniform_matrixWorld;
	private int m_shaderUniform_matrixView;
	private int m_shaderUniform_matrixProj;
	private int m_shaderUniform_diffuseMap;
	private int m_shaderUniform_displayColour;

	/**
	 * Returns -1 when the name is not an active attribute in the linked program.
	 */
	private int getShaderAttrib( String varName )
	{
		int location = GLES20.glGetAttribLocation( m_shaderProgram, varName );
		checkGlError( "glGetAttribLocation: " + varName );
		return location;
	}

	/**
	 * Returns -1 when the uniform is not active; Render skips those locations.
	 */
	private int getShaderUniform( String varName )
	{
		int location = GLES20.glGetUniformLocation( m_shaderProgram, varName );
		checkGlError( "glGetUniformLocation: " + varName  );
		return location;
	}

	private void LoadShaders( GL10 gl )
	{
		// Compiles only once. ReleaseResources zeroes the handles so the shaders are built again
		// after a context loss.
		if ( m_vertShader == 0 && m_fragShader == 0)
		{
			String vertexShaderSrc = readRawResource( R.raw.splash_screen_shader_vert );
			String fragmentShaderSrc = readRawResource( R.raw.splash_screen_shader_frag );

			// load & compile shaders
			m_vertShader = loadShader( GLES20.GL_VERTEX_SHADER, vertexShaderSrc );
			m_fragShader = loadShader( GLES20.GL_FRAGMENT_SHADER, fragmentShaderSrc );
			if ( m_vertShader != 0 && m_fragShader != 0 )
			{
				// link the shaders into a program
				m_shaderProgram = createShaderProgram( m_vertShader, m_fragShader );

				// get the handles to the shader uniforms and retrieved attributes
				m_shaderAttrib_pos = getShaderAttrib( "IN_position" );
				m_shaderAttrib_uv = getShaderAttrib( "IN_uv" );
				m_shaderAttrib_vertColour = getShaderAttrib( "IN_vertexcolour" );
				
				m_shaderUniform_matrixWorld = getShaderUniform( "worldmatrix" );
				m_shaderUniform_matrixView = getShaderUniform( "viewmatrix" );
				m_shaderUniform_matrixProj = getShaderUniform( "projectionmatrix" );
				m_shaderUniform_diffuseMap = getShaderUniform( "DiffuseMap" );
				m_shaderUniform_displayColour = getShaderUniform( "displaycolour" );

				Log.i(TAG, "Created shader program successfully" );

				Log.i(TAG, "Uniform matrixWorld: " + m_shaderUniform_matrixWorld );
				Log.i(TAG, "Uniform matrixView:  " + m_shaderUniform_matrixView );
				Log.i(TAG, "Uniform matrixProj:  " + m_shaderUniform_matrixProj );
				Log.i(TAG, "Uniform diffuseMap:  " + m_shaderUniform_diffuseMap );

				Log.i(TAG, "Attribute pos:        " + m_shaderAttrib_pos );
				Log.i(TAG, "Attribute uv:         " + m_shaderAttrib_uv );
				Log.i(TAG, "Attribute vertColour: " + m_shaderAttrib_vertColour );
			}
		}

		// Throws Error rather than Exception, so handlers that catch Exception do not swallow it.
		if ( m_shaderProgram == 0 )
		{
			throw new Error( "Failed to create the shader for rendering the splash screen. V: " + m_vertShader + ", F: " + m_fragShader + ", P: " + m_shaderProgram );
		}
	}

    /**
     * Returns null if the resource is empty or cannot be read.
     */
    private String readRawResource( int resourceId )
    {
        String result = null;

        InputStream is = mContext.getResources().openRawResource( resourceId );

        try
        {
            // "\\A" makes the scanner return the whole stream as one token
            Scanner s = new Scanner(is).useDelimiter("\\A");
            if ( s.hasNext() )
            {
                result = s.next();
            }
        }
        catch (Exception e)
        {
			Log.e( TAG, "Failed to load raw resource " + resourceId + ", reason: " + e.getMessage() );
        }
        finally
        {
            try { is.close(); } catch ( IOException e2 ) { }
        }

        return result;
    }

    /**
     * Checks out glError to work out if there was an Error
     *
     * Function used to check the integrity of the program after
     * performing a call. String parameter used to identify where
     * error occured if any.
     *
     */
    private static void checkGlError( String sCallForDebug )
    {
        int iGLError;

        // if there is an error keep going
        while( ( iGLError = GLES20.glGetError() ) != GLES20.GL_NO_ERROR )
        {
			Log.e( TAG, sCallForDebug + ": glError " + iGLError );
			if ( isDebugBuild )
			{
				throw new RuntimeException( sCallForDebug + ": glError " + iGLError );
			}
        }
    }

    /**
     * Creates and links a program from vert and frag shaders
     */
    private static int createShaderProgram( int vertexShader, int fragmentShader )
    {
        // Returns 0 on failure. On a link failure the program is deleted, but the shaders stay
        // owned by the caller.
        int program = GLES20.glCreateProgram();
        if ( program != 0 )
        {
            GLES20.glAttachShader( program, vertexShader );
            checkGlError( "glAttachShader" );
            GLES20.glAttachShader( program, fragmentShader );
            checkGlError( "glAttachShader" );
            GLES20.glLinkProgram( program );
            int[] linkStatus = new int[ 1 ];
            GLES20.glGetProgramiv( program, GLES20.GL_LINK_STATUS, linkStatus, 0 );
            if ( linkStatus[ 0 ] != GLES20.GL_TRUE )
            {
				Log.e( TAG, "Could not link program: " );
				Log.e( TAG, GLES20.glGetProgramInfoLog( program ) );
                GLES20.glDeleteProgram( program );
                program = 0;
            }
        }
        return program;
    }

    /**
     * Given a vertex or fragment shader in string form, compile it.
     * A handle to the shader is returned or 0 on failure. Simple!
     */
    private static int loadShader( int shaderType, String source )
    {
        // Returns 0 if the shader cannot be created or does not compile.
        int shader = GLES20.glCreateShader( shaderType );
        if ( shader != 0 )
        {
            GLES20.glShaderSource( shader, source );
            GLES20.glCompileShader( shader );
            int[] compiled = new int[1];
            GLES20.glGetShaderiv( shader, GLES20.GL_COMPILE_STATUS, compiled, 0 );
            if ( compiled[0] == 0 )
            {
				Log.e( TAG, "Could not compile shader " + shaderType + ":" );
				Log.e( TAG, GLES20.glGetShaderInfoLog( shader ) );
                GLES20.glDeleteShader( shader );
                shader = 0;
            }
        }
        return shader;
    }

	public void ReleaseResources(GL10 gl)
	{
		// GL ignores a texture name of 0, so this is harmless before any texture exists.
		gl.glDeleteTextures( m_textures.length, m_textures, 0 );
		m_textures[0] = 0;

		if ( m_shaderProgram != 0 )
		{
            GLES20.glDeleteProgram( m_shaderProgram );
            GLES20.glDeleteShader( m_fragShader );
            GLES20.glDeleteShader( m_vertShader );
			m_shaderProgram = 0;
			m_fragShader = 0;
			m_vertShader = 0;
		}
	}

	/**
	 * Does nothing; Render still passes the elapsed seconds.
	 */
	public void Update( float seconds )
	{

	}

	public void Render( GL10 gl )
	{
        // the initial start time for each animation phase
        if (previousTime == 0)
        {
            previousTime = System.nanoTime();
        }

        long currentTime = System.nanoTime();
        // Converts nanoseconds to seconds, e.g. 16,666,667 ns ≈ 0.0167 s.
        float elapsedSeconds = (currentTime - previousTime) * 0.000000001f;

        Update(elapsedSeconds);
        previousTime = currentTime;

        // flush out any pre-existing GL Errors
		while ( true )
		{
        	int error = GLES20.glGetError();
        	if ( error == GLES20.GL_NO_ERROR )
        	{
        		break;
        	}
        	Log.e( TAG, "GL Error from outside the SplashScreen class: " + error);
		}

        // Resources are created lazily on the first frame, and again after ReleaseResources.
        if ( m_textures[0] == 0 )
        {
			CreateResources(gl);
			checkGlError("CreateResources()");
		}

	    // clear the screen and depth buffer
		gl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
		checkGlError("glClear");


		if ( mGlesVersion == 2 )
		{
            GLES20.glUseProgram(m_shaderProgram);
            checkGlError("glUseProgram");
        }


        // set the texture diffuse map
		gl.glBindTexture( GL10.GL_TEXTURE_2D, m_textures[0] );
		checkGlError( "glBindTexture: GL10.GL_TEXTURE_2D" );


		// using the clockwise flag means the quad doesn't need to be inverted. Texture coordinates can be standard of of (0,0) top left
		gl.glFrontFace(GL10.GL_CW);
		checkGlError( "glFrontFace: gl.GL_CW");

        // Identity projection and modelview matrices keep the quad's coordinates as given.
        if ( mGlesVersion == 1 )
		{
        	gl.glEnable( GL10.GL_TEXTURE_2D );

            // world matrix = matrix identity
            gl.glMatrixMode( GL10.GL_PROJECTION );
            gl.glLoadIdentity();

            // view matrix = matrix identity
            // proj matrix = matrix identity
            gl.glMatrixMode( GL10.GL_MODELVIEW );
            gl.glLoadIdentity();
        }
        else
        {
        	// select the texture unit (in this case, we only have one texture and it's called GL_TEXTURE0)
			GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );

			// set the shader uniforms that the shader actually uses
			if ( m_shaderUniform_diffuseMap >= 0 )
			{
				// The sampler uses texture unit 0 to match the unit selected above.
				GLES20.glUniform1i(m_shaderUniform_diffuseMap, 0);
				checkGlError( "glUniform1i" );
			}
			if ( m_shaderUniform_displayColour >= 0 )
			{
				// Opaque white.
				GLES20.glUniform4f(m_shaderUniform_displayColour, 1.0f, 1.0f, 1.0f, 1.0f );
				checkGlError( "glUniform1i" );
			}

			if ( m_shaderUniform_matrixWorld >= 0 )
			{
				// The transpose flag must be false in GLES 2.
				GLES20.glUniformMatrix4fv( m_shaderUniform_matrixWorld, 1, false, m_identityMatrix4x4, 0 );
				checkGlError( "glUniformMatrix4fv: world" );
			}
			if ( m_shaderUniform_matrixView >= 0 )
			{
				GLES20.glUniformMatrix4fv( m_shaderUniform_matrixView, 1, false, m_identityMatrix4x4, 0 );
				checkGlError( "glUniformMatrix4fv: view" );
			}
			if ( m_shaderUniform_matrixProj >= 0 )
			{
				GLES20.glUniformMatrix4fv( m_shaderUniform_matrixProj, 1, false, m_identityMatrix4x4, 0 );
				checkGlError( "glUniformMatrix4fv: proj" );
			}
		}

		// Call the render function
		mQuad.draw( gl, m_shaderAttrib_pos, m_shaderAttrib_uv, m_shaderAttrib_vertColour );
		checkGlError("mQuad.draw");

		// cleanup
		if ( mGlesVersion == 2 )
		{
			// Unbinds the program so GL code that runs afterwards does not inherit it.
			GLES20.glUseProgram(0);
			checkGlError("glUseProgram: 0");
		}
	}

	public boolean HasFinished()
	{
		// Always true: the splash never reports itself as still running.
		return true;
	}

	private Context mContext;

	private int mResourceID;
	private int mGlesVersion;

	/**
	 * These defaults hold until SetScreenSize runs or a texture is decoded.
	 */
	private int m_screenWidth = 480;
	private int m_screenHeight = 320;
	private int m_imgWidth = 512;
	private int m_imgHeight = 512;
	private int[] m_pixelBuffer = null;
	private boolean m_hasAlpha = false;

    // texture stuff
	private int[] m_textures;
	
	// 3D data
	private Quad mQuad;

    /**
     * A column-major identity, used for the world, view and projection matrices.
     */
    private float[] m_identityMatrix4x4 = new float[]
            {
                    1.0f, 0, 0, 0,
                    0, 1.0f, 0, 0,
                    0, 0, 1.0f, 0,
                    0, 0, 0, 1.0f
            };


	// timing data
    private long previousTime = 0;
}
