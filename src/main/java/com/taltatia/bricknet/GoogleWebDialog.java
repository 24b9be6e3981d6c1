/*
 * Builds a WebDialog whose redirect url is read from the page url itself, so completion is set up
 * before the dialog is ever shown.
 */
package com.taltatia.bricknet;

import android.content.Context;
import android.net.Uri;

/**
 * A WebDialog for a share page: it completes at the url given in the share url's "continue"
 * parameter.
 */
public class GoogleWebDialog extends WebDialog
{
	public GoogleWebDialog(Context context, String url)
	{
		super(context, url);
		// Without a continue parameter this sets a null redirect url, and the dialog then
		// completes only when cancelled.
		setRedirectUrl(Uri.parse(url).getQueryParameter("continue"));
	}
}
