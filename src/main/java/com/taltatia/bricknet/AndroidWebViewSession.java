/*
 * Wraps one WebView in a FrameLayout that the game drives through a native session pointer. Calls
 * come from the game thread, and most of them post their view work to the UI thread with
 * runOnUiThread, so that work runs in call order; the WebView exists only after the task posted by
 * Initialise has run. SetEnabled attaches the wrapper to the parent layout or detaches it, and
 * m_added records that state, which gates resizing, repositioning, the back key and touch
 * handling. Navigations, page loads, the back key and the close button are reported to native code
 * through the static On... methods, each called under the native library's lock.
 */
package com.taltatia.bricknet;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taltatia.mortar.NativeGameLib;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("deprecation")
public class AndroidWebViewSession extends FrameLayout
{
	private static String TAG = AndroidWebViewSession.class.getName();
	
	/**
	 * Static, so every session shares the activity passed to the most recent constructor call.
	 */
	private static Activity m_activity = null;
	
	/**
	 * Lets the posted Runnables refer to this wrapper.
	 */
	private FrameLayout m_instance = this;
	private FrameLayout m_parentLayout;
	private int m_priority;
	private String m_name;
	/**
	 * Passed back unchanged with every callback into native code.
	 */
	private int m_sessionPtr;
	private WebView m_webView;
	/**
	 * m_frame places the wrapper in the parent at full parent size, and m_webViewFrame places the
	 * WebView inside the wrapper; SetSize and SetPosition edit only the second.
	 */
	private LayoutParams m_frame;
	private LayoutParams m_webViewFrame;
	/**
	 * True only while the wrapper is a child of the parent layout; SetEnabled writes it on the UI
	 * thread, while SetSize and SetPosition read it on the calling thread.
	 */
	private boolean m_added;
	/**
	 * When this is false, onInterceptTouchEvent takes every touch before the WebView sees it.
	 */
	private boolean m_inputEnabled;
	// Changed from the game thread while the UI thread checks navigations.
	private CopyOnWriteArrayList<String> m_urlsNotToLoad;
	/**
	 * Holds only the text before the '*' of each wildcard pattern; a URL is blocked if it contains
	 * any of these strings anywhere.
	 */
	private CopyOnWriteArrayList<String> m_wildcardUrlsNotToLoad;
	private boolean m_interceptBackButton;
	private ImageView m_closeButton;
	private LayoutParams m_closeButtonFrame;
	/**
	 * Close button offset and size, kept so that SetPosition can lay the button out again.
	 */
	private int m_closeButtonX;
	private int m_closeButtonY;
	private int m_closeButtonWidth;
	private int m_closeButtonHeight;

	public AndroidWebViewSession(Activity activity, FrameLayout parentLayout, String name, int priority, int pointer)
	{
		super(activity);
		
		m_activity = activity;
		m_parentLayout = parentLayout;
		m_name = name;
		m_priority = priority;
		m_sessionPtr = pointer;
		m_added = false;
		m_interceptBackButton = false;
		m_inputEnabled = true;
		m_closeButton = null;
		
		// If the parent layout has not been measured yet, both frames start at 0 by 0; SetEnabled
		// later resets m_frame to the parent's size.
		int width = AndroidWebViewService.GetScreenWidth();
		int height = AndroidWebViewService.GetScreenHeight();
		
		m_frame = new FrameLayout.LayoutParams(width, height);
		m_frame.leftMargin = 0;
		m_frame.topMargin = 0;
		m_frame.rightMargin = 0;
		m_frame.bottomMargin = 0;
		m_frame.gravity = Gravity.LEFT | Gravity.TOP;
		
		m_webViewFrame = new FrameLayout.LayoutParams(width, height);
		m_webViewFrame.leftMargin = 0;
		m_webViewFrame.topMargin = 0;
		m_webViewFrame.rightMargin = 0;
		m_webViewFrame.bottomMargin = 0;
		m_webViewFrame.gravity = Gravity.LEFT | Gravity.TOP;
		
		m_urlsNotToLoad = new CopyOnWriteArrayList<String>();
		m_wildcardUrlsNotToLoad = new CopyOnWriteArrayList<String>();
	}
	
	/**
	 * Runs on the UI thread after Initialise's task, since m_webView is used here without a null
	 * check.
	 */
	public void Destroy()
	{
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_instance.removeView(m_webView);
				m_parentLayout.removeView(m_instance);
				// m_webView is cleared before destroy, so the null checks in SetURL, LoadHTML,
				// SetSize and SetPosition skip any later calls.
				WebView webViewTemp = m_webView;
				m_webView = null;
				webViewTemp.destroy();
			}
		});
	}
	
	/**
	 * syncObject is the lock the service holds while it changes or reorders its layers, so the
	 * WebView is not added while those run.
	 */
	public void Initialise(final Object syncObject)
	{
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (syncObject)
				{
					CreateWebView();
				}
			}
		});
	}
	
	private void CreateWebView()
	{
		m_webView = new WebView(m_activity);
		m_webView.setWebChromeClient(new WebChromeClient());
		m_webView.setWebViewClient(new CustomWebViewClient());
		m_webView.setBackgroundColor(Color.TRANSPARENT);
		m_webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Every page in this WebView loads with no cache and with JavaScript enabled.
		m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		m_webView.getSettings().setJavaScriptEnabled(true);
		
		m_webView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN)
			    {
			        // The back key is consumed and sent to native code only when interception is
			        // on and the session is shown; returning false lets the activity handle it.
			        if (keyCode == KeyEvent.KEYCODE_BACK && m_interceptBackButton && m_added)
			        {
			        	OnBackButtonPressed(m_sessionPtr);
			        	return true;
			        }
			    }
			    return false;
			}
		});
		
		m_instance.addView(m_webView, m_webViewFrame);
	}
	
	public WebView GetWebView()
	{
		return m_webView;
	}
	
	public int GetPriority()
	{
		return m_priority;
	}
	
	public String GetName()
	{
		return m_name;
	}
	
	/**
	 * The parameters change at once, but the view picks them up now only while it is shown;
	 * otherwise the next SetEnabled(true) applies them.
	 */
	public void SetSize(int width, int height)
	{
		// Update to the new size
		m_webViewFrame.width = width;
		m_webViewFrame.height = height;
	
		if (m_webView != null && m_added)
		{
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_instance.updateViewLayout(m_webView, m_webViewFrame);
				}
			});
		}
	}
	
	/**
	 * The close button is placed from m_frame's margins, which stay 0, so it keeps its offset from
	 * the wrapper's corner and not from the WebView; an offset of x=20 gives leftMargin 0 + 20 =
	 * 20.
	 */
	public void SetPosition(int x, int y)
	{
		// Update to the new position
		m_webViewFrame.leftMargin = x;
		m_webViewFrame.topMargin = y;

		if (m_closeButtonFrame != null)
		{			
			// Offset from the top-left corner of the frame
			m_closeButtonFrame.leftMargin = m_frame.leftMargin + m_closeButtonX;
			m_closeButtonFrame.topMargin = m_frame.topMargin + m_closeButtonY;
			m_closeButtonFrame.rightMargin = m_closeButtonFrame.leftMargin + m_closeButtonWidth;
			m_closeButtonFrame.bottomMargin = m_closeButtonFrame.topMargin + m_closeButtonHeight;
		}
		
		if (m_webView != null && m_added)
		{
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_instance.updateViewLayout(m_webView, m_webViewFrame);
					if (m_closeButtonFrame != null)
					{
						m_instance.updateViewLayout(m_closeButton, m_closeButtonFrame);
					}
				}
			});
		}
	}
	
	/**
	 * Channels are 0 to 255, as Color.argb expects.
	 */
	public void SetBackgroundColour(final int r, final int g, final int b, final int a)
	{
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Set on both the wrapping FrameLayout and the WebView
				m_instance.setBackgroundColor(Color.argb(a, r, g, b));
				m_webView.setBackgroundColor(Color.argb(a, r, g, b));
			}
		});
	}
	
	/**
	 * Offsets are relative to the wrapper's top-left corner. textureFilePath is looked up as a
	 * drawable resource name in the app package. Only the first call loads the image and sets the
	 * listener, so a different name passed later has no effect.
	 */
	public void ShowCloseButton(final int x, final int y, final int width, final int height, final String textureFilePath)
	{
		Log.i(TAG, "ShowCloseButton: " + x + " - " + y + " - " + width + " - " + height);
		m_closeButtonX = x;
		m_closeButtonY = y;
		m_closeButtonWidth = width;
		m_closeButtonHeight = height;

		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Anchor at the top-left corner
				m_closeButtonFrame = new LayoutParams(width, height);
				m_closeButtonFrame.gravity = Gravity.LEFT | Gravity.TOP;
				m_closeButtonFrame.leftMargin = m_frame.leftMargin + m_closeButtonX;
				m_closeButtonFrame.topMargin = m_frame.topMargin + m_closeButtonY;
				m_closeButtonFrame.rightMargin = m_closeButtonFrame.leftMargin + m_closeButtonWidth;
				m_closeButtonFrame.bottomMargin = m_closeButtonFrame.topMargin + m_closeButtonHeight;
				
				// The ImageView is built once and reused, but its layout parameters are rebuilt on
				// each call; a button still shown is taken out before it is added again.
				if (m_closeButton == null)
				{
					m_closeButton = new ImageView(m_activity);
					m_closeButton.setLayoutParams(m_closeButtonFrame);
					
					// getIdentifier returns 0 when no drawable has that name; the button is then
					// still added and clickable but shows no image.
					int resourceId = m_activity.getResources().getIdentifier(textureFilePath, "drawable", m_activity.getPackageName());
					if (resourceId != 0) {
						Drawable asset = m_activity.getResources().getDrawable(resourceId);
						if (asset != null)
							m_closeButton.setImageDrawable(asset);
						else
							Log.e(TAG, "Close button asset could not be found");
					} else {
						Log.e(TAG, "Close button asset could not be found");
					}
					
					m_closeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							OnCloseButtonPressed(m_sessionPtr);
				        }
					});
				}
				
				m_instance.removeView(m_closeButton);
				m_instance.addView(m_closeButton, m_closeButtonFrame);
			}
		});
	}
	
	/**
	 * Removing a view that is not currently a child does nothing, so hiding an already hidden
	 * button has no effect.
	 */
	public void HideCloseButton()
	{
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_instance.removeView(m_closeButton);
			}
		});
	}
	
	public void SetHorizontalScrollEnabled(final boolean enabled)
	{
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_webView.setHorizontalScrollBarEnabled(enabled);
			}
		});
	}
	
	public void SetVerticalScrollEnabled(final boolean enabled)
	{
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_webView.setVerticalScrollBarEnabled(enabled);
			}
		});
	}
	
	/**
	 * A null object or name is ignored; the interface becomes visible to page JavaScript once a
	 * page loads after it is added.
	 */
	public void AddJavascriptInterface(final Object object, final String name)
	{
		if (object == null || name == null)
			return;
		
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_webView.addJavascriptInterface(object, name);
			}
		});
	}
	
	public void RemoveJavascriptInterfact(final String name)
	{
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_webView.removeJavascriptInterface(name);
			}
		});
	}
	
	public void Show()
	{
		SetEnabled(true);
	}
	
	public void Hide()
	{
		SetEnabled(false);
	}
	
	/**
	 * m_added makes repeated calls harmless: showing twice adds the wrapper once, and hiding it
	 * when hidden does nothing. On show, the wrapper's frame takes the parent's current size and
	 * the WebView's parameters are applied again, which is when changes made by SetSize or
	 * SetPosition while hidden take effect.
	 */
	public void SetEnabled(final boolean value) 
	{
		Log.d(TAG, "SetEnabled: " + value);
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (value && m_added == false)
				{
					// Focus lets the WebView's key listener receive the back key.
					m_webView.requestFocus();
					m_added = true;
					
					// Match the current screen size
					m_frame.width = AndroidWebViewService.GetScreenWidth();
					m_frame.height = AndroidWebViewService.GetScreenHeight();
					
					m_parentLayout.addView(m_instance, m_frame);
					m_instance.updateViewLayout(m_webView, m_webViewFrame);
				}
				else if (value == false && m_added == true)
				{
					m_parentLayout.removeView(m_instance);
					m_added = false;
				}
			}
		});
	}
	
	public void SetURL(final String url)
	{
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_webView != null)
					m_webView.loadUrl(url);
			}
		});
	}
	
	/**
	 * Encoding the UTF-8 bytes as Base64 and passing "base64" means characters such as '#' or '%'
	 * in the HTML are not read as URL syntax.
	 */
	public void LoadHTML(final String html)
	{
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_webView != null)
					m_webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
			}
		});
	}
	
	/**
	 * Only a '*' at a positive index counts as a wildcard, so a URL with no '*' or with '*' first
	 * is stored as an exact match. For example, "abc*def" stores "abc" and blocks any URL
	 * containing "abc", while "*abc" is stored as it is.
	 */
	public void AddURLToCancelLoad(String url)
	{
		if (url != null)
		{
			// Check for a wildcard character
			int wildcardIndex = url.indexOf("*");
			if (wildcardIndex > 0)
			{
				// Cut at * and store
				String trimmedURL = url.substring(0, wildcardIndex);
				m_wildcardUrlsNotToLoad.add(trimmedURL);
			}
			else
			{
				m_urlsNotToLoad.add(url);
			}
		}
	}
	
	/**
	 * Must receive the same string that was passed to AddURLToCancelLoad so that it trims to the
	 * same entry; remove drops only the first equal entry, so a URL added twice needs two
	 * removals.
	 */
	public void RemoveURLToCancelLoad(String url)
	{
		if (url != null)
		{
			// Check for a wildcard character
			int wildcardIndex = url.indexOf("*");
			if (wildcardIndex > 0)
			{
				// Cut at * and remove
				String trimmedURL = url.substring(0, wildcardIndex);
				m_wildcardUrlsNotToLoad.remove(trimmedURL);
			}
			else
				m_urlsNotToLoad.remove(url);
		}
	}
	
	/**
	 * Read on the UI thread by the touch handlers below.
	 */
	public void SetInputEnabled(boolean enabled)
	{
		m_inputEnabled = enabled;
	}
	
	/**
	 * Takes effect on the next back key press, which the key listener in CreateWebView checks.
	 */
	public void SetInterceptBackButton(boolean intercept)
	{
		m_interceptBackButton = intercept;
	}
	
	/*** Functions called from JNI ***/
	
	public static void OnBackButtonPressed(int pointer)
	{
		synchronized(NativeGameLib.GetSyncObj())
		{
			OnBackButtonPressedNative(pointer);
		}
	}
	public static native void OnBackButtonPressedNative(int pointer);
	
	public static void OnURLChanged(String url, int pointer)
	{
		synchronized(NativeGameLib.GetSyncObj())
		{
			OnURLChangedNative(url, pointer);
		}
	}
	public static native void OnURLChangedNative(String url, int pointer);
	
	public static void OnURLLoaded(String url, int pointer)
	{
		synchronized(NativeGameLib.GetSyncObj())
		{
			OnURLLoadedNative(url, pointer);
		}
	}
	public static native void OnURLLoadedNative(String url, int pointer);
	
	public static void OnCloseButtonPressed(int pointer)
	{
		synchronized(NativeGameLib.GetSyncObj())
		{
			OnCloseButtonPressedNative(pointer);
		}
	}
	public static native void OnCloseButtonPressedNative(int pointer);
	
	/**
	 * Returning true takes the whole gesture away from the WebView and sends it to this wrapper's
	 * onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		 // True (i.e. event blocked) if no native input is enabled
		 return (!m_inputEnabled);
	}
	
	/**
	 * Touches that reach the wrapper are consumed while it is shown with input on, so they do not
	 * fall through to views beneath it in the parent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// True (i.e. event handled by WebView) if WebView input is enabled and is displaying
		return (m_inputEnabled && m_added);
	}
	
	/*** Helpers ***/
	
	public class CustomWebViewClient extends WebViewClient
	{
		/**
		 * Native code is told about every navigation, blocked ones included, before the block
		 * lists are checked. A null URL is always cancelled. For example, with the wildcard entry
		 * "abc" stored, "xabcy" contains it and returning true cancels the load.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			boolean urlCancelled = false;

			// Call native code
			OnURLChanged(url, m_sessionPtr);

			// Cancel load of any URLs not required
			if (url == null) {
				urlCancelled = true;
			} else if (m_urlsNotToLoad.contains(url))
				urlCancelled = true;
			else
			{
				for (String wildcardUrl : m_wildcardUrlsNotToLoad)
				{
					if (url.contains(wildcardUrl))
					{
						urlCancelled = true;
						break;
					}
				}
			}

			if (urlCancelled)
				return true;
			else
				return super.shouldOverrideUrlLoading(view, url);
		}
		
		/**
		 * Reports the finished URL to native code after the base class has handled it.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			OnURLLoaded(url, m_sessionPtr);
		}
	}
}
