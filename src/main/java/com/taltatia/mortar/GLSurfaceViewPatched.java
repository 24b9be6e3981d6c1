/*
 * Adds nothing to GLSurfaceView: it only passes the context through, so a view built on it behaves
 * as a plain GLSurfaceView.
 */
package com.taltatia.mortar;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GLSurfaceView that MortarGameViewPatched builds on for releases before SDK 16.
 */
public class GLSurfaceViewPatched extends GLSurfaceView
{
	public GLSurfaceViewPatched( Context context )
	{
		super( context );
	}
}
