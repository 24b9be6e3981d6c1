package com.google.android.gms.plus.model.people;

/**
 * Stand-in for Google Play services' Person: a Google+ profile's id and display name.
 */
public class Person
{
	private final String mId;
	private final String mDisplayName;

	public Person( String id, String displayName )
	{
		mId = id;
		mDisplayName = displayName;
	}

	public String getId()
	{
		return mId;
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}
}
