/*
 * Shows a page in a WebView dialog and reports exactly one outcome to a listener. Set the redirect
 * url and the listener before showing, because onCreate loads the page and every page start is
 * checked against the redirect url from then on. A matching start stops the load, turns the url's
 * query into a Bundle and completes with it, then dismisses; cancelling completes with an error
 * instead. complete clears the listener before calling it, so whichever outcome comes first wins
 * and the rest are dropped.
 */
package com.taltatia.bricknet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A full-screen dialog showing a web page. It completes once the page reaches a url that starts
 * with the redirect url, with that url's query parameters as values, or with an error when it is
 * cancelled.
 */
public class WebDialog extends Dialog
{
	public interface OnCompleteListener
	{
		void onComplete(Bundle values, Exception error);
	}

	private final String m_url;
	private String m_redirectUrl;
	private OnCompleteListener m_listener;

	public WebDialog(Context context, String url)
	{
		super(context, android.R.style.Theme_NoTitleBar);
		m_url = url;
		setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cancelling (back key or code) reports a null Bundle with an error; a dismiss
				// after success does not run this listener.
				complete(null, new Exception("WebDialog cancelled"));
			}
		});
	}

	public void setRedirectUrl(String redirectUrl)
	{
		m_redirectUrl = redirectUrl;
	}

	public void setOnCompleteListener(OnCompleteListener listener)
	{
		m_listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				if (m_redirectUrl != null && url != null && url.startsWith(m_redirectUrl))
				{
					view.stopLoading();
					Uri uri = Uri.parse(url);
					Bundle values = new Bundle();
					// Each name keeps its first value only: ?a=1&a=2&b=3 gives a=1 and b=3.
					for (String name : uri.getQueryParameterNames())
					{
						values.putString(name, uri.getQueryParameter(name));
					}
					// complete runs before dismiss, so the listener sees the values while the
					// dialog is still showing.
					complete(values, null);
					dismiss();
					return;
				}
				// Pages that do not match load normally inside the dialog.
				super.onPageStarted(view, url, favicon);
			}
		});
		setContentView(webView);
		webView.loadUrl(m_url);
	}

	// Reports at most once, as a page may start more than once before the dialog is gone.
	private void complete(Bundle values, Exception error)
	{
		OnCompleteListener listener = m_listener;
		// Cleared before the call, so a listener that triggers another page start or a cancel is
		// not called again.
		m_listener = null;
		if (listener != null)
		{
			listener.onComplete(values, error);
		}
	}
}
