/*
 * Calls pile up in one shared list that every test sees until reset(), which also puts
 * glesVersion, systemInitDone and applicationId back to their starting values, so tests call it
 * between runs.
 */
package com.taltatia.host;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Stand-in for the game engine's C++ library (not part of this project). The shadows beside this
 * file route every native method here: each call is kept in order and printed as
 * "engine: Name(arg, ...)". Non-void calls answer plainly, from the fields below.
 */
public final class Engine
{
	private static final List<String> s_calls = new ArrayList<String>();

	public static int glesVersion = 2;
	public static boolean systemInitDone = true;
	public static String applicationId = null;

	public static synchronized void call( String name, Object... args )
	{
		StringBuilder line = new StringBuilder( name ).append( '(' );
		for ( int i = 0; i < args.length; ++i )
		{
			line.append( i > 0 ? ", " : "" ).append( show( args[i] ) );
		}
		line.append( ')' );
		s_calls.add( line.toString() );
		System.out.println( "engine: " + line );
	}

	private static String show( Object arg )
	{
		if ( arg instanceof String[] )
		{
			return Arrays.toString( (String[])arg );
		}
		if ( arg instanceof int[] )
		{
			return "int[" + ( (int[])arg ).length + "]";
		}
		if ( arg instanceof Bundle )
		{
			Bundle bundle = (Bundle)arg;
			StringBuilder text = new StringBuilder( "{" );
			for ( String key : new TreeSet<String>( bundle.keySet() ) )
			{
				text.append( text.length() > 1 ? ", " : "" ).append( key ).append( '=' ).append( bundle.get( key ) );
			}
			return text.append( '}' ).toString();
		}
		return String.valueOf( arg );
	}

	/** The calls so far, in order. */
	public static synchronized List<String> calls()
	{
		return new ArrayList<String>( s_calls );
	}

	/** The calls so far whose name is the given one. */
	public static synchronized List<String> calls( String name )
	{
		List<String> named = new ArrayList<String>();
		for ( String call : s_calls )
		{
			if ( call.startsWith( name + "(" ) )
			{
				named.add( call );
			}
		}
		return named;
	}

	public static synchronized void reset()
	{
		s_calls.clear();
		glesVersion = 2;
		systemInitDone = true;
		applicationId = null;
	}
}
