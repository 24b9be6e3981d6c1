/*
 * Keeps the application context in a static so code without an activity can reach it; getContext
 * returns null until onCreate has run.
 */
package com.taltatia.mortar;

import android.app.Application;
import android.content.Context;

public class MortarApplication extends Application
{
	private static Context s_context = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		s_context = getApplicationContext();
	}

	public static Context getContext()
	{
		return s_context;
	}
}
