package com.facebook;

/** Stand-in for the Facebook SDK 3 SessionState: the states the stand-in Session goes through. */
public enum SessionState
{
	/**
	 * CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED are absent here.
	 */
	CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
