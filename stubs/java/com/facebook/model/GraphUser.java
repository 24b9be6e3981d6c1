package com.facebook.model;

/** Stand-in for the Facebook SDK 3 GraphUser: the user object that /me answers. */
public interface GraphUser extends GraphObject
{
	/**
	 * Only id and name exist here; the SDK interface has more fields.
	 */
	String getId();
	String getName();
}
