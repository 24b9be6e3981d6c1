package com.facebook;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK 3 Response: the object or the error a Graph request was answered with. */
public class Response
{
	private final JSONObject mObject;
	private final FacebookRequestError mError;

	Response( JSONObject object, FacebookRequestError error )
	{
		mObject = object;
		mError = error;
	}

	public FacebookRequestError getError()
	{
		return mError;
	}

	/**
	 * Always a GraphUser here, whatever the object, while the SDK returns a plain GraphObject.
	 */
	public GraphUser getGraphObject()
	{
		if ( mObject == null )
		{
			return null;
		}
		return new GraphUser()
		{
			public Object getProperty( String name ) { return mObject.opt( name ); }
			public String getId() { return mObject.optString( "id", null ); }
			public String getName() { return mObject.optString( "name", null ); }
		};
	}
}
