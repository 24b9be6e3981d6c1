/*
 * Holds the vertex data for a screen-filling quad in direct buffers, built once and reused for
 * every draw. draw picks its path from the GLES version given at construction: the GLES 2 path
 * binds the caller's attribute locations, so the program that owns them must already be in use,
 * while the GLES 1 path sets fixed-function client arrays. Both paths switch off afterwards what
 * they switched on, so later drawing starts from the state it had before.
 */
package com.taltatia.mortar;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A full-screen quad drawn as a triangle strip, showing the part of the texture between left/right
 * and top/bottom (texture coordinates, (0,0) at the top left). GLES 1 draws it from client arrays,
 * GLES 2 from the shader's attributes.
 */
public class Quad
{
	private final int mGlesVersion;
	private final FloatBuffer mPositions;
	private final FloatBuffer mUVs;
	private final FloatBuffer mColours;

	public Quad( int glesVersion, float left, float right, float top, float bottom )
	{
		mGlesVersion = glesVersion;
		// top left, top right, bottom left, bottom right: clockwise, matching glFrontFace(GL_CW)
		mPositions = floatBuffer( new float[] { -1, 1, 0,   1, 1, 0,   -1, -1, 0,   1, -1, 0 } );
		// Each UV pair matches the position at the same index, so (left, top) lands at the
		// screen's top left; for example left 0 and right 0.5 stretch the texture's left half over
		// the whole width.
		mUVs = floatBuffer( new float[] { left, top,   right, top,   left, bottom,   right, bottom } );
		// Opaque white at every vertex, so multiplying by it leaves the texture's colours
		// unchanged.
		mColours = floatBuffer( new float[] { 1, 1, 1, 1,   1, 1, 1, 1,   1, 1, 1, 1,   1, 1, 1, 1 } );
	}

	private static FloatBuffer floatBuffer( float[] values )
	{
		// GL reads client arrays from direct, native-order storage; each float takes 4 bytes.
		FloatBuffer buffer = ByteBuffer.allocateDirect( values.length * 4 ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
		// Position is reset to 0 after put so GL reads from the first value.
		buffer.put( values ).position( 0 );
		return buffer;
	}

	public void draw( GL10 gl, int posAttrib, int uvAttrib, int colourAttrib )
	{
		// Any version other than 2 takes the GLES 1 path.
		if ( mGlesVersion == 2 )
		{
			setAttrib( posAttrib, 3, mPositions );
			setAttrib( uvAttrib, 2, mUVs );
			setAttrib( colourAttrib, 4, mColours );
			// Four vertices in a strip make two triangles: top left, top right, bottom left, then
			// top right, bottom left, bottom right.
			GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, 4 );
			disableAttrib( posAttrib );
			disableAttrib( uvAttrib );
			disableAttrib( colourAttrib );
		}
		else
		{
			// Each client state is switched on only for this draw and switched off again below in
			// reverse order.
			gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
			gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
			gl.glEnableClientState( GL10.GL_COLOR_ARRAY );
			gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, mPositions );
			gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, mUVs );
			gl.glColorPointer( 4, GL10.GL_FLOAT, 0, mColours );
			gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4 );
			gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
			gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
			gl.glDisableClientState( GL10.GL_VERTEX_ARRAY );
		}
	}

	// An attribute the shader does not use has location -1 and is skipped.
	private static void setAttrib( int location, int size, FloatBuffer values )
	{
		if ( location >= 0 )
		{
			GLES20.glVertexAttribPointer( location, size, GLES20.GL_FLOAT, false, 0, values );
			GLES20.glEnableVertexAttribArray( location );
		}
	}

	private static void disableAttrib( int location )
	{
		if ( location >= 0 )
		{
			GLES20.glDisableVertexAttribArray( location );
		}
	}
}
