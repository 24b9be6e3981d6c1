package com.facebook;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's servers (not part of the SDK): the login page, the Graph API and the
 * dialogs, in memory. Login issues a token for the stand-in user, or fails or is cancelled when a
 * test says so. The Graph answers /me with that user, and GET or DELETE of an object id (the app
 * requests the requests dialog sent, the posts the feed dialog made). Every call needs a token it
 * issued that has not expired or been revoked.
 */
public final class GraphServer
{
	public enum LoginAnswer { ACCEPT, CANCEL, FAIL }

	public static LoginAnswer loginAnswer = LoginAnswer.ACCEPT;
	public static String userId = "4242";
	public static String userName = "Alex Player";
	public static long tokenSeconds = 60L * 24 * 3600;

	private static final Map<String, Date> s_tokens = new HashMap<String, Date>();
	private static final Map<String, JSONObject> s_objects = new LinkedHashMap<String, JSONObject>();
	private static long s_nextId = 1000;

	/** Forgets every token and object, and sets the login page and user back. */
	public static void reset()
	{
		loginAnswer = LoginAnswer.ACCEPT;
		userId = "4242";
		userName = "Alex Player";
		tokenSeconds = 60L * 24 * 3600;
		s_tokens.clear();
		s_objects.clear();
		Session.reset();
	}

	/** Invalidates every token issued so far (as when the user removes the app). */
	public static void revokeTokens()
	{
		s_tokens.clear();
	}

	/** The ids of the app requests the graph holds, in the order they were sent. */
	public static Set<String> appRequestIds()
	{
		Set<String> ids = new LinkedHashSet<String>();
		for ( Map.Entry<String, JSONObject> entry : s_objects.entrySet() )
		{
			if ( entry.getValue().has( "to" ) )
			{
				ids.add( entry.getKey() );
			}
		}
		return ids;
	}

	/** A request the app itself sends to a user, so it has no sender; returns its id. */
	public static String sendAppRequest( String to, String data )
	{
		String id = s_nextId++ + "_" + to;
		JSONObject request = put( put( new JSONObject(), "id", id ), "to", put( new JSONObject(), "id", to ) );
		s_objects.put( id, put( put( request, "data", data ), "created_time", now() ) );
		return id;
	}

	static String logIn()
	{
		if ( loginAnswer == LoginAnswer.CANCEL )
		{
			throw new FacebookOperationCanceledException( "User canceled log in." );
		}
		if ( loginAnswer == LoginAnswer.FAIL )
		{
			throw new FacebookException( "Log in failed." );
		}
		String token = UUID.randomUUID().toString().replace( "-", "" );
		s_tokens.put( token, new Date( System.currentTimeMillis() + tokenSeconds * 1000L ) );
		return token;
	}

	static Date expiryOf( String token )
	{
		return s_tokens.get( token );
	}

	private static String tokenError( Session session )
	{
		String token = session == null ? null : session.getAccessToken();
		if ( token == null )
		{
			return "An active access token must be used.";
		}
		Date expiry = s_tokens.get( token );
		if ( expiry == null )
		{
			return "Error validating access token: the session has been invalidated.";
		}
		return expiry.after( new Date() ) ? null : "Error validating access token: the session has expired.";
	}

	static Response answer( Request request )
	{
		String error = tokenError( request.session );
		if ( error != null )
		{
			return new Response( null, new FacebookRequestError( 190, error ) );
		}
		// Only me and the ids stored here are known, so any other path, such as an edge like
		// me/friends, answers error 100, which the Graph API would serve.
		JSONObject object = "me".equals( request.graphPath ) ? user() : s_objects.get( request.graphPath );
		if ( object == null )
		{
			return new Response( null, new FacebookRequestError( 100, "Unknown object: " + request.graphPath ) );
		}
		if ( request.method == HttpMethod.DELETE )
		{
			s_objects.remove( request.graphPath );
			return new Response( put( new JSONObject(), "success", true ), null );
		}
		return new Response( object, null );
	}

	/** The user's send or post in a dialog: its answer, or a FacebookException. */
	public static Bundle dialog( Session session, String action, Bundle params )
	{
		String error = tokenError( session );
		if ( error != null )
		{
			throw new FacebookException( error );
		}
		Bundle values = new Bundle();
		String id = String.valueOf( s_nextId++ );
		if ( "feed".equals( action ) )
		{
			JSONObject post = put( new JSONObject(), "id", userId + "_" + id );
			for ( String key : params.keySet() )
			{
				put( post, key, params.getString( key ) );
			}
			s_objects.put( userId + "_" + id, put( post, "from", user() ) );
			values.putString( "post_id", userId + "_" + id );
			return values;
		}
		// With no to field, every suggested id receives the request, while Facebook's dialog lets
		// the user pick among the suggestions.
		String recipients = params.containsKey( "to" ) ? params.getString( "to" ) : params.getString( "suggestions" );
		int count = 0;
		for ( String to : recipients == null ? new String[0] : recipients.split( "," ) )
		{
			if ( to.trim().isEmpty() )
			{
				continue;
			}
			JSONObject request = put( new JSONObject(), "id", id + "_" + to.trim() );
			put( request, "from", user() );
			put( request, "to", put( new JSONObject(), "id", to.trim() ) );
			put( request, "message", params.getString( "message" ) );
			put( request, "data", params.getString( "data" ) );
			put( request, "created_time", now() );
			s_objects.put( id + "_" + to.trim(), request );
			values.putString( "to[" + count++ + "]", to.trim() );
		}
		if ( count > 0 )
		{
			values.putString( "request", id );
		}
		return values;
	}

	private static JSONObject user()
	{
		return put( put( new JSONObject(), "id", userId ), "name", userName );
	}

	private static String now()
	{
		SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US );
		format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		return format.format( new Date() );
	}

	private static JSONObject put( JSONObject object, String key, Object value )
	{
		try
		{
			return object.putOpt( key, value );
		}
		catch ( JSONException e )
		{
			throw new FacebookException( e.toString() );
		}
	}
}
