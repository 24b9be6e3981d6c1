package com.facebook.model;

/** Stand-in for the Facebook SDK 3 GraphObject: a Graph API object's properties (nested objects as JSONObject). */
public interface GraphObject
{
	/**
	 * Only getProperty exists here; the SDK interface also sets and removes properties.
	 */
	Object getProperty( String propertyName );
}
