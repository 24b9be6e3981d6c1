/*
 * Wraps a MoPub banner view with the layout data the game needs to capture it as a pixel array.
 * SetSizeScale, SetBorders and FlagChanged raise a change flag, and HasChangedSinceLastCheck reads
 * and clears it, so a poller sees each change once. GetPixelData draws the view at scaled size
 * into an offscreen bitmap and resamples it back to the nominal width and height. Loaded and added
 * flags and a string map of tracking parameters are only stored here for callers.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mopub.mobileads.MoPubView;

import java.util.HashMap;
import java.util.Map;

class CustomAdUnit extends MoPubView
{
	private String m_adSpaceAlias;
	private int m_width;
	private int m_height;
	private boolean m_isLoaded;
	private boolean m_hasChanged;
	private boolean m_hasBeenAdded;
	/**
	 * Borders are not set in the constructor, so they stay 0 until SetBorders is called.
	 */
	private int m_topBorder;
	private int m_leftBorder;
	private float m_scaleWidth;
	private float m_scaleHeight;
	private Map<String, String> m_trackingParameters;
	
	public CustomAdUnit(Activity activity, String adSpaceAlias, int width, int height)
	{
		super(activity);
		
		//All ads start hidden
		//might as well do this as early as possible
		setVisibility(View.GONE);
		
		m_adSpaceAlias = adSpaceAlias;
		m_width = width;
		m_height = height;
		m_scaleWidth = 1.0f;
		m_scaleHeight = 1.0f;
		m_isLoaded = false;
		m_hasChanged = false;
		m_hasBeenAdded = false;
		m_trackingParameters = new HashMap<String, String>();
	}
	
	public void SetSizeScale(float widthScale, float heightScale)
	{
		// Exact float comparison: setting the same scale again leaves the change flag untouched.
		if(m_scaleWidth != widthScale || m_scaleHeight != heightScale)
		{
			m_scaleWidth = widthScale;
			m_scaleHeight = heightScale;
			m_hasChanged = true;
		}
	}
	
	public void SetBorders(int leftBorder, int topBorder)
	{
		if(m_leftBorder != leftBorder || m_topBorder != topBorder)
		{
			m_leftBorder = leftBorder;
			m_topBorder = topBorder;
			m_hasChanged = true;
		}
	}
	
	public void FlagChanged()
	{
		m_hasChanged = true;
	}
	
	public String GetAdSpaceAlias()
	{
		return m_adSpaceAlias;
	}
	
	public float GetWidthScale()
	{
		return m_scaleWidth;
	}

	public float GetHeightScale()
	{
		return m_scaleHeight;
	}
	
	public int GetWidth()
	{
		return m_width;
	}
	
	public int GetHeight()
	{
		return m_height;
	}
	
	public void SetHasBeenAdded(boolean hasBeenAdded)
	{
		m_hasBeenAdded = hasBeenAdded;
	}
	
	public void SetLoaded(boolean isLoaded)
	{
		m_isLoaded = isLoaded;
	}
	
	public boolean IsLoaded()
	{
		return m_isLoaded;
	}
	
	public boolean HasChangedSinceLastCheck()
	{
		// Read-and-clear: a second call without an intervening change returns false.
		boolean hasChanged = m_hasChanged;
		m_hasChanged = false;
		return hasChanged;
	}
	
	public boolean HasBeenAdded()
	{
		return m_hasBeenAdded;
	}
	
	/*
	 * Make this render takes in account the scale and border as well
	 */
	public int[] GetPixelData()
	{
		//getPixels is faster than reading pixels one by one
		//but to guarantee that it works correctly the call specific to a bitmap
		//have to be performed
		int width = m_width;
		int height = m_height;
		int leftBorder = m_leftBorder;
		int topBorder = m_topBorder;
		float widthScale = m_scaleWidth;
		float heightScale = m_scaleHeight;
		
		// Example: width 320 with widthScale 1.5 gives scaledWidth 480, and with leftBorder 10 the
		// bitmap is 490 wide. A scale that truncates either size to 0 makes createBitmap throw.
		int scaledWidth  = (int)(width * widthScale);
		int scaledHeight = (int)(height * heightScale);
		int scaledWidthWithBorder  = scaledWidth + leftBorder;
		int scaledHeightWithBorder = scaledHeight + topBorder;

		Bitmap b = Bitmap.createBitmap(scaledWidthWithBorder, scaledHeightWithBorder, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		
		int scaledPixels [] = new int[scaledWidth * scaledHeight];
		
		this.draw(c);
		// Only the scaled region starting at (leftBorder, topBorder) is read, so the top and left
		// border strips are left out; pixels come back as packed ARGB ints.
		b.getPixels(scaledPixels, 0, scaledWidth, leftBorder, topBorder, scaledWidth, scaledHeight);
		
		int pixels [] = new int[width * height];
		int lastIndex = scaledPixels.length - 1;
		
		for (int x = 0; x < width; x++) 
		{
			for (int y = 0; y < height; y++) 
			{
				// Nearest-neighbour resample back to the nominal size: with widthScale 1.5, x =
				// 100 reads column 150 of the scaled image. The clamp keeps any index past the end
				// on the last scaled pixel, and the output is row-major with stride width.
				int index = ((int)(x * widthScale)) + ((int)(y * heightScale)) * scaledWidth;
				if (index > lastIndex)
				{
					index = lastIndex;
				}
				pixels[x + y * width] = scaledPixels[index];
		    }
		}
		return pixels;
	}
	
	public void SetTrackingParameter(String parameterName, String value)
	{
		m_trackingParameters.put(parameterName, value);
	}
	
	public String GetTrackingParameter(String parameterName)
	{
		// An unknown parameter name yields null.
		return m_trackingParameters.get(parameterName);
	}
	
	public Map<String, String> GetTrackingParameterMap()
	{
		// Returns the live map, so changes made through it show up in later GetTrackingParameter
		// lookups.
		return m_trackingParameters;
	}
}
