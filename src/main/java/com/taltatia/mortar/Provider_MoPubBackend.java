/*
 * Connects the game's native code to the MoPub SDK for three kinds of ad: fullscreen
 * interstitials, banner views placed over the game's root view, and native ads whose fields go
 * back to the game as key and value arrays. The game calls the static methods, and most of them
 * post their work to the UI thread with runOnUiThread. MoPub reports results to the single
 * listener instance that Initialise creates, and those callbacks call the native game functions
 * declared at the end. State is split between statics (the interstitial, its alias and its
 * tracking parameters) and that instance (the banner and native maps, the viewport bounds and the
 * pending native space), so Initialise must run first. When an ad loads, a click URL is read out
 * of its HTML by reflection, and the URL's query pairs become ad properties and attribution data.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.mopub.mobileads.CustomEventBannerAdapter;
import com.mopub.mobileads.CustomEventInterstitialAdapter;
import com.mopub.mobileads.MoPubConversionTracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.NativeResponse;
import com.mopub.nativeads.RequestParameters;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements all three MoPub listener interfaces so that one object receives interstitial, banner
 * and native events. That object is the s_instance passed to every ad created here.
 */
public class Provider_MoPubBackend implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener,
		MoPubNative.MoPubNativeListener {

	private static final String TAG = "Provider_MoPubBackend";

	/**
	 * Assigned inside the Runnable that Initialise posts, so it stays null until the UI thread
	 * runs it. Destroy clears it.
	 */
	static private Provider_MoPubBackend s_instance = null;

	/**
	 * Only one interstitial exists at a time. LoadFullscreenAd replaces it, and the alias is the
	 * name reported to the game in AdLoadResult and AdDismissed.
	 */
	static private MoPubInterstitial s_interstitial = null;
	static private String s_interstitialAlias = null;

	/**
	 * The parameter map is created in Initialise, cleared and refilled in onInterstitialLoaded,
	 * and read for attributionTarget, provider and content in onInterstitialClicked.
	 */
	static private URL s_interstitialClickURL = null;
	static private Map<String, String> s_interstitialTrackingParameters = null;

	/**
	 * Keyed by ad unit ID. The map is synchronized because the static methods read and remove
	 * entries on the calling thread while LoadBannerAd's Runnable adds them on the UI thread.
	 */
	private Map<String, CustomAdUnit> m_adViews = Collections.synchronizedMap(new HashMap<String, CustomAdUnit>());
	
	/**
	 * Keyed by space ID. LoadNativeAd adds an entry for each request, and only onNativeFail
	 * removes one.
	 */
	private Map<String, NativeAdUnit> m_nativeAds = new HashMap<String, NativeAdUnit>();
	
	/**
	 * Safe-area rectangle, in the same units as the safeAreaX and safeAreaY that banner calls
	 * pass. SetBannerAdPosition uses it to normalise those coordinates before scaling them to the
	 * root view.
	 */
	private RectBounds m_viewportBounds = new RectBounds();
	
	/**
	 * Only one pending native request is tracked, so onNativeLoad and onNativeFail apply their
	 * result to whichever space LoadNativeAd set last. Both reset it to empty.
	 */
	private String m_currentNativeRequestSpace = "";

	// Static methods called by game or by other providers
	public static void Initialise() {
		// Once an instance exists, later calls do nothing, so the maps and the viewport bounds are
		// not replaced.
		if (s_instance == null) {
			MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
				public void run() {
					s_instance = new Provider_MoPubBackend();
					s_interstitialTrackingParameters = new HashMap<String, String>();
 					// safe area
					View rootView = MortarGameActivity.sActivity.mViewContainer
							.getChildAt(0);

					// Seeds the bounds with the root view's rectangle in its parent.
					// SetViewportBounds can overwrite them later. Without a root view the bounds
					// keep their initial values.
					if (rootView != null) {
						SetViewportBounds(rootView.getLeft(), rootView.getTop(),
								rootView.getLeft() + rootView.getWidth(),
								rootView.getTop()+rootView.getHeight());

					}
					
					new MoPubConversionTracker().reportAppOpen(MortarGameActivity.sActivity);

					// Passes the other provider's class name and its method name to
					// GeneralUtilities, which starts that provider by name.
					GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.Provider_MoPubBackend_InMobi", "Initialise");

					Log.d(TAG, "Mopub initialised");
				}
			});
		}
	}

	/**
	 * Releases only the interstitial. Banner views stay where they are, and every method that
	 * dereferences s_instance needs Initialise to run again.
	 */
	public static void Destroy() {
		if (s_interstitial != null) {
			s_interstitial.destroy();
		}
		s_interstitial = null;
		s_instance = null;
	}

	public static void Update() {
	}

	public static boolean IsFullscreenAdLoaded() {
		if (s_interstitial != null) {
			return s_interstitial.isReady();
		}
		return false;
	}

	/**
	 * Destroys the previous interstitial on the calling thread before posting the new one. The
	 * listener is s_instance, so Initialise must already have completed.
	 */
	public static void LoadFullscreenAd(String spaceID, String spaceAlias) {
		HideFullscreenAd();
		MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
			public void run() {
				s_interstitial = new MoPubInterstitial(MortarGameActivity.sActivity,
						spaceID);
				s_interstitial.setInterstitialAdListener(s_instance);
				s_interstitialAlias = spaceAlias;
				s_interstitial.load();
				Log.d(TAG, "Loading interstitial");
			}
		});
	}

	/**
	 * When no ad is ready, the game still receives AdDismissed through
	 * onInterstitialDismissed(null), so a caller waiting for the ad to close gets an answer either
	 * way.
	 */
	public static void ShowFullscreenAd() {
		if (s_interstitial != null && s_interstitial.isReady()) {
			Log.d(TAG, "Showing interstitial");
			MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
				public void run() {
					s_interstitial.show();

				}
			});
			
		} else {
			Log.d(TAG, "No interstitial to show!");
			HideFullscreenAd();
			if(s_instance != null){
				s_instance.onInterstitialDismissed(null);
			}
		}
	}

	public static void HideFullscreenAd() {
		if (s_interstitial != null) {
			s_interstitial.destroy();
		}
		s_interstitial = null;
	}

	/**
	 * The banner code uses setScaleX, setScaleY and setAlpha, which are View methods from API
	 * level 11 (HONEYCOMB).
	 */
	public static boolean SupportsBannerAds() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
	}

	/**
	 * The map key is adUnitId, not the alias, so every later banner call must pass the ad unit ID
	 * as adSpace. The alias is stored inside the CustomAdUnit and reported to the game in
	 * callbacks.
	 */
	public static void LoadBannerAd(final String adUnitId, String adSpaceAlias,
			final int adWidth, final int adHeight) {
		Log.d(TAG, "Loading banner ad");

		// Any banner already stored under this ID is destroyed and removed first, so only one view
		// exists per key.
		HideBannerAd(adUnitId);

		final Map<String, CustomAdUnit> allAdViews = s_instance.m_adViews;

		MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
			public void run() {
				CustomAdUnit adView = new CustomAdUnit(
						MortarGameActivity.sActivity, adSpaceAlias, adWidth,
						adHeight);
				adView.setAdUnitId(adUnitId);
				// Autorefresh is switched off here, and ShowBannerAd switches it off again after
				// layout.
				adView.setAutorefreshEnabled(false);
				adView.setBannerAdListener(s_instance);
				Log.d(TAG, "adView.loadAd() " + adUnitId);
				adView.loadAd();
				allAdViews.put(adUnitId, adView);
			}

		});

	}

	/**
	 * Returns 0 when no banner is stored under that key, and GetAdHeight does the same.
	 */
	public static int GetAdWidth(String adSpace) {
		CustomAdUnit adView = s_instance.m_adViews.get(adSpace);
		if (adView != null) {
			return adView.GetWidth();
		}
		return 0;
	}

	public static int GetAdHeight(String adSpace) {
		CustomAdUnit adView = s_instance.m_adViews.get(adSpace);
		if (adView != null) {
			return adView.GetHeight();
		}
		return 0;
	}

	public static boolean IsBannerAdLoaded(String adSpace) {
		CustomAdUnit adView = s_instance.m_adViews.get(adSpace);
		if (adView != null) {
			return adView.IsLoaded();
		}
		return false;
	}

	/**
	 * Reads the pixels on the UI thread, then passes the array to the native side on the render
	 * thread while holding NativeGameLib's sync object. If no banner has that key, nothing is
	 * sent.
	 */
	public static void GetBannerAdPixelData(String adSpace) {
		MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
			public void run() {
				CustomAdUnit adView = s_instance.m_adViews.get(adSpace);
				if (adView != null) {
					final int[] bitmapData = adView.GetPixelData();
					MortarGameActivity
							.QueueEventOnRenderThread(new Runnable() {
								public void run() {
									synchronized (NativeGameLib.GetSyncObj()) {
									SetPixelData(adSpace, bitmapData,
											adView.GetWidth(),
											adView.GetHeight());
									}
								}
							});
				}
			}
		});
	}

	/**
	 * Turns a point and a requested size, both in safe-area units, into a pixel rectangle in the
	 * root view, and scales the banner's children to fit. Example with bounds 0,0,1280,720, a
	 * 1920x1080 root view, a 320x50 dp ad, density 2, width 320, height 50, point 640,360 and
	 * normalised alignment: the result is left 640, top 490, right 1280, bottom 590. If adView or
	 * the root view is missing, or banners are unsupported, the RectBounds is returned as
	 * constructed.
	 */
	private static RectBounds SetBannerAdPosition(final CustomAdUnit adView,
			int safeAreaX, int safeAreaY, boolean isNormalizedAlign, int width,
			int height) {

		View rootView = MortarGameActivity.sActivity.mViewContainer
				.getChildAt(0);
		
		RectBounds adBounds = new RectBounds();
		if (adView == null) {
			Log.d(TAG, "SetBannerAdPosition failed: adView is null");
		} else if (rootView == null) {
			Log.d(TAG, "SetBannerAdPosition failed: rootView is null");
		} else if (!SupportsBannerAds()) {
			Log.d(TAG, "SetBannerAdPosition failed: does not support banner ads");
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			MortarGameActivity.sActivity.getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			
			float safeAreaWidth = s_instance.m_viewportBounds.m_right - s_instance.m_viewportBounds.m_left;
			float safeAreaHeight = s_instance.m_viewportBounds.m_bottom - s_instance.m_viewportBounds.m_top;
			
			float screenWidth = rootView.getWidth();
			float screenHeight = rootView.getHeight();

			// because the game can be rendered in landscape or portrait depending on 
			// the settings, the pointer coords move between the longer and shorted
			// screen dimensions depending on the viewport shape. When the safe area
			// is landscape, it's longer dimension will be wider
			// therefore, for example, when the safe area is landscape,
			// it's width will equal the larger screen dimension
			// and it's height will be equal to the smaller screen dimension
			if(safeAreaWidth > safeAreaHeight){
				// Makes the screen orientation follow the safe area's. For example, a portrait
				// root view of 1080x1920 paired with a landscape safe area gives screenWidth 1920
				// and screenHeight 1080.
				screenWidth = (rootView.getWidth() > rootView.getHeight() ? rootView.getWidth() : rootView.getHeight());
				screenHeight = (rootView.getWidth() > rootView.getHeight() ? rootView.getHeight() : rootView.getWidth());
			}else{
				screenWidth = (rootView.getWidth() > rootView.getHeight() ? rootView.getHeight() : rootView.getWidth());
				screenHeight = (rootView.getWidth() > rootView.getHeight() ? rootView.getWidth() : rootView.getHeight());
			}
			
			// convert the ad dimensions from dp (similar to pts or 1/160th of an inch)
			// into pixels
			int rawAdWidth = (int) (adView.GetWidth() * metrics.density);
			int rawAdHeight = (int) (adView.GetHeight() * metrics.density);

			// calculate the difference between the size of the container and
			// the size that we want to scale the ad to
			float safeAreaScaleX = screenWidth / Math.abs(safeAreaWidth);
			// Pixels per safe-area unit. In the example this is 1920/1280 = 1.5 on both axes.
			// Math.abs keeps the factor positive when the bounds are stored with right < left.
			float safeAreaScaleY = screenHeight / Math.abs(safeAreaHeight);
			
			int containerWidth = (int) (safeAreaScaleX * width);
			// The requested size in pixels: 320 × 1.5 = 480 and 50 × 1.5 = 75.
			int containerHeight = (int) (safeAreaScaleY * height);
			
			// create a scale value which will be applied to the
			// child content of the container (i.e. the ad image)
			float itemScaleX = ((float) containerWidth / adView.GetWidth())
					/ metrics.density;
			// Ratio of container pixels to the ad's own pixels. In the example this is (480/320)/2
			// = 0.75 and (75/50)/2 = 0.75, so the 640x100 px ad is drawn at 480x75.
			float itemScaleY = ((float) containerHeight / adView.GetHeight())
					/ metrics.density;

			// make sure the raw ad size is at least the same as the container
			rawAdWidth = containerWidth > rawAdWidth ? containerWidth
					: rawAdWidth;
			// The view grows to the container only when the container is larger. In the example
			// 640x100 stays, because 480x75 is smaller.
			rawAdHeight = containerHeight > rawAdHeight ? containerHeight
					: rawAdHeight;

			// normalize the raw pixel coords to the safe area
			float normalizedSafeAreaX = safeAreaX - s_instance.m_viewportBounds.m_left;
			// Moves the point to the safe area's origin, then divides it into a fraction of the
			// safe area: 640/1280 = 0.5 and 360/720 = 0.5.
			float normalizedSafeAreaY = safeAreaY - s_instance.m_viewportBounds.m_top;
			
			normalizedSafeAreaX = normalizedSafeAreaX / safeAreaWidth;
			normalizedSafeAreaY = normalizedSafeAreaY / safeAreaHeight;
			
			// account for the scaling when creating the base coordinates for the box	
			safeAreaX = (int) (screenWidth * normalizedSafeAreaX);
			// Fraction to root-view pixels: 1920 × 0.5 = 960 and 1080 × 0.5 = 540.
			safeAreaY = (int) (screenHeight * normalizedSafeAreaY);

			// If the alignment is normalized then we need to align the whole
			// scaled texture
			if (isNormalizedAlign) {
				// Centres the whole view on the point: 960 − 320 = 640 and 540 − 50 = 490.
				safeAreaX -= (int) (rawAdWidth * .5f);
				safeAreaY -= (int) (rawAdHeight * .5f);
			} else { // otherwise we're anchored to the image
				// Children scale about the view's centre by default, so the visible content sits
				// inset by half the slack. Subtracting that slack puts the content's top-left
				// corner on the point. In the example, 960 − 80 = 880.
				if (containerWidth < rawAdWidth) {
					safeAreaX -= (int) ((rawAdWidth - containerWidth) * .5f);
				}
				if (containerHeight < rawAdHeight) {
					safeAreaY -= (int) ((rawAdHeight - containerHeight) * .5f);
				}
			}

			// Gives the ad the container-to-dp ratio (480/320 = 1.5) and the half-slack on each
			// axis: (640−480)/2 = 80 and (100−75)/2 = 12 after truncation.
			adView.SetSizeScale((float) containerWidth / adView.GetWidth(),
					(float) containerHeight / adView.GetHeight());
			adView.SetBorders((int)((float)(rawAdWidth - containerWidth)*.5),
					(int)((float)(rawAdHeight - containerHeight)*.5));

			for (int i = 0; i < adView.getChildCount(); i++) {
				View child = adView.getChildAt(i);
				child.setScaleX(itemScaleX);
				child.setScaleY(itemScaleY);
			}

			// The bounds cover the full unscaled view, not just the visible container, because the
			// children are shrunk inside it.
			adBounds.m_left = safeAreaX;
			adBounds.m_top = safeAreaY;
			adBounds.m_right = adBounds.m_left + rawAdWidth;
			adBounds.m_bottom = adBounds.m_top + rawAdHeight;
		}
		return adBounds;
	}
	
	/**
	 * Exits early unless the ad reports a change since its last check. The Move methods call
	 * FlagChanged first so that this check passes. The view is positioned by its left and top
	 * margins inside the container.
	 */
	private static void LayoutAdView(final CustomAdUnit adView, final RectBounds adBounds, boolean requireUpdate){
		if(!adView.HasChangedSinceLastCheck()){
			Log.d(TAG, "LayoutAdView failed Ad hasn't changed since last check");
			return;
		}
		
		MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
			public void run() {				
				// Math.abs gives a non-negative size even when the bounds are inverted.
				int width = Math.abs(adBounds.m_right - adBounds.m_left);
				int height = Math.abs(adBounds.m_bottom - adBounds.m_top);
				
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
				lp.setMargins(adBounds.m_left, adBounds.m_top, 0, 0);

				adView.setBackgroundColor(Color.TRANSPARENT);

				// The view is added only once. Adding a view that already has a parent throws
				// IllegalStateException, so later layouts call updateViewLayout instead.
				if(adView.HasBeenAdded()){
					MortarGameActivity.sActivity.mViewContainer.updateViewLayout(adView,
							lp);
				}else{
					Log.d(TAG, "AdView added to view container");
					MortarGameActivity.sActivity.mViewContainer.addView(adView, lp);
					adView.SetHasBeenAdded(true);
				}
			}
		});
		
	}

	/**
	 * Converts a scale into a size in safe-area units. For example, a 320x50 ad at scale 1.5
	 * becomes 480x75, with fractions truncated. It then calls the int overload, which posts the
	 * actual work again.
	 */
	public static void ShowBannerAd(String adSpace, int safeAreaX, int safeAreaY,
			boolean isNormalizedAlign, float scale) {
		CustomAdUnit adView = s_instance.m_adViews.get(adSpace);

		MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (adView != null) {
					float finalAdWidth = adView.GetWidth()*scale;
					float finalAdHeight = adView.GetHeight()*scale;
					ShowBannerAd(adSpace, safeAreaX, safeAreaY,
							isNormalizedAlign, (int) finalAdWidth,
							(int) finalAdHeight);
				}
			}
		});
	}

	/**
	 * Acts only when the banner is loaded and its visibility is GONE. A banner that is already
	 * VISIBLE stays where it is, and the Move methods reposition it.
	 */
	public static void ShowBannerAd(String adSpace, int safeAreaX, int safeAreaY,
			boolean isNormalizedAlign, int width, int height) {

		CustomAdUnit adView = s_instance.m_adViews.get(adSpace);

		MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
			public void run() {

				if(adView != null && adView.IsLoaded() && adView.getVisibility() == View.GONE){
					
					adView.setVisibility(View.VISIBLE);
					
					RectBounds adBounds = SetBannerAdPosition(adView, safeAreaX, safeAreaY,
					isNormalizedAlign, width, height);
					LayoutAdView(adView, adBounds, false);
					
					adView.setAutorefreshEnabled(false);
				}
				
			}
		});
	}

	/**
	 * The map entry is removed right away on the calling thread, so lookups after this method
	 * returns find nothing. The view itself is destroyed and detached later on the UI thread.
	 */
	public static void HideBannerAd(String adSpace) {
		CustomAdUnit adView = s_instance.m_adViews.get(adSpace);

		if (adView != null) {
			MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
				public void run() {
					adView.destroy();
					MortarGameActivity.sActivity.mViewContainer
							.removeView(adView);
				}
			});
			s_instance.m_adViews.remove(adSpace);
		}
	}

	/**
	 * Uses the ad's own size as the requested size, which is a scale of 1. FlagChanged ensures
	 * that LayoutAdView does not skip this request.
	 */
	public static void MoveBannerAd(String adSpace, int safeAreaX, int safeAreaY,
			boolean isNormalizedAlign) {
		CustomAdUnit adView = s_instance.m_adViews.get(adSpace);
		
		if (adView != null) {
			// flag the changed status so the view won't skip the next layout request
			adView.FlagChanged();
			
			int finalAdWidth = adView.GetWidth();
			int finalAdHeight = adView.GetHeight();
			
			RectBounds adBounds = SetBannerAdPosition(adView, safeAreaX, safeAreaY,
			isNormalizedAlign, finalAdWidth, finalAdHeight);
			
			LayoutAdView(adView, adBounds, true);
		}
	}
	
	/**
	 * Same as MoveBannerAd, except the size is multiplied by scale and truncated to int. For
	 * example, 320 × 0.5 gives 160.
	 */
	public static void MoveBannerAdWithScale(String adSpace, int safeAreaX, int safeAreaY,
			boolean isNormalizedAlign, float scale) {
		CustomAdUnit adView = s_instance.m_adViews.get(adSpace);
		
		if (adView != null) {
			// flag the changed status so the view won't skip the next layout request
			adView.FlagChanged();
			
			int finalAdWidth = (int) (adView.GetWidth() * scale);
			int finalAdHeight = (int) (adView.GetHeight() * scale);
			
			RectBounds adBounds = SetBannerAdPosition(adView, safeAreaX, safeAreaY,
			isNormalizedAlign, finalAdWidth, finalAdHeight);
			
			LayoutAdView(adView, adBounds, true);
		}
	}

	/**
	 * Guarded by SupportsBannerAds because setAlpha needs API 11. Opacity goes straight to
	 * setAlpha, where 0 is fully transparent and 1 is opaque.
	 */
	public static void SetBannerAdOpacity(String adSpace, float opacity) {
		if (SupportsBannerAds()) {
			CustomAdUnit adView = s_instance.m_adViews.get(adSpace);

			if (adView != null) {
				MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
					public void run() {
						adView.setAlpha(opacity);
					}
				});
			}
		}
	}
	
	// NATIVE ADS

	public static void LoadNativeAd(String adSpaceID, String adSpaceAlias) {
		final Map<String, NativeAdUnit> m_nativeAds = s_instance.m_nativeAds;
		
		final Activity activity = MortarGameActivity.sActivity;

		MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
			public void run() {
				// remember which space the pending request belongs to
				s_instance.m_currentNativeRequestSpace = adSpaceID;
				
				Log.d(TAG, "Loading native ad with id " + adSpaceID);

				// s_instance is the listener, so onNativeLoad or onNativeFail later resolves the
				// request through m_currentNativeRequestSpace.
				MoPubNative nativeAd = new MoPubNative(activity, adSpaceID, s_instance);
				NativeAdUnit unit = new NativeAdUnit(adSpaceAlias);
				// The unit is stored before the request is made so that onNativeLoad can find it.
				// Requesting the same space ID again replaces the earlier unit and its response.
				s_instance.m_nativeAds.put(adSpaceID, unit);
				// onNativeLoad reads these same six assets back into the first six slots of its
				// arrays.
				final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
						RequestParameters.NativeAdAsset.TITLE,
						RequestParameters.NativeAdAsset.TEXT,
						RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
						RequestParameters.NativeAdAsset.MAIN_IMAGE,
						RequestParameters.NativeAdAsset.ICON_IMAGE,
						RequestParameters.NativeAdAsset.STAR_RATING
		    );
				
				final RequestParameters requestParameters = new RequestParameters.Builder()
		    .desiredAssets(desiredAssets)
		    .build();
				nativeAd.makeRequest(requestParameters);
				}
		});
	}
	
	/**
	 * Downloads an image on a background thread, decodes it, and passes its ARGB pixels to the
	 * native side under the space's alias. Every failure is only logged. The space must already be
	 * registered by LoadNativeAd.
	 */
	public static void LoadNativeAdTextureFromURL(String spaceID, String elementName, String url){
		final NativeAdUnit unit = s_instance.m_nativeAds.get(spaceID);
		if(unit == null){
			Log.d(TAG, "Can't load texture, spaceID: " + spaceID + " not found");
			return;
		}
			final String finalSpaceAlias = unit.GetAdSpaceAlias();
			
			MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
				public void run() {
					
					// The AsyncTask is created and executed from the UI thread, as that class
					// requires.
					new AsyncTask<Object, Void, Boolean>() {
						
						private Bitmap bitmap = null;
						
						@Override
						protected Boolean doInBackground(Object... params) {
							DefaultHttpClient client = new DefaultHttpClient();
							HttpGet getRequest;

							try {
								// HttpGet throws IllegalArgumentException for a string that is not
								// a valid URI, so that case is handled apart from I/O errors.
								getRequest = new HttpGet(url);
							} catch (IllegalArgumentException error) {
								Log.e(TAG, "Native Ad failed to get texture from URL: URL is invalid. " + error.toString());
								return false;
							}

							try {
								org.apache.http.HttpResponse response = client.execute(getRequest);
								bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
								if (bitmap == null) {
									Log.d(TAG, "Failed to get native ad image for " + elementName + ", bitmap is invalid");
									return false;
								}
								// A decoded image with zero width or height is rejected before the
								// pixel buffer is allocated.
								if (bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
									Log.d(TAG, "Native ad image for " + elementName + " is empty");
									return false;
								}

								final int w = bitmap.getWidth();
								final int h = bitmap.getHeight();
								final int[] pixels = new int[w * h];
								// Fills the buffer row by row with a stride of w. For example, a
								// 100x50 image gives 5000 ints, and row y starts at index y × 100.
								bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
								
								// This native call runs on the AsyncTask's worker thread, not on
								// the UI or render thread.
								SetTextureToNativeAd(finalSpaceAlias, elementName, pixels, w, h);
								
							} catch (IOException e) {
								Log.d(TAG, "Native Ad failed to get texture from URL: " + e.toString());
							} finally {
								// closes the connection and the response stream
								client.getConnectionManager().shutdown();
							}
							return false;
						}
					}.execute((Void) null);
				}
			});
	}

	public static void ShowNativeAd(String spaceID){
		// `GetResponse` is only set once `onNativeLoad` has run, so impression and click tracking
		// belong after the ad has loaded; before then they are not tracked.
		final NativeAdUnit unit = s_instance.m_nativeAds.get(spaceID);
		if(unit != null && unit.GetResponse() != null){
			Log.d(TAG, "NativeAd impression tracked for " + spaceID);
			// The impression is recorded against the first child of the view container.
			unit.GetResponse().recordImpression(MortarGameActivity.sActivity.mViewContainer.getChildAt(0));
		}else{
			Log.e(TAG, "Could not track NativeAd impression for " + spaceID + ", space not found or not loaded");
		}
	}
	
	public static void ClickNativeAd(String spaceID){
		final NativeAdUnit unit = s_instance.m_nativeAds.get(spaceID);

		if(unit != null && unit.GetResponse() != null){
			Log.d(TAG, "NativeAd click tracked for " + spaceID);
			// The click is handled against the same root child that ShowNativeAd uses.
			unit.GetResponse().handleClick(MortarGameActivity.sActivity.mViewContainer.getChildAt(0));
		}else{
			Log.e(TAG, "Could not track NativeAd click for " + spaceID + ", space not found or not loaded");
		}
	}

  /**
   * Ignored until Initialise has created the instance. After that, each call overwrites the bounds
   * that Initialise seeded from the root view.
   */
  public static void SetViewportBounds(int left, int top, int right, int bottom){
		if(s_instance != null){
			s_instance.m_viewportBounds.m_left = left;
			s_instance.m_viewportBounds.m_top = top;
			s_instance.m_viewportBounds.m_right = right;
			s_instance.m_viewportBounds.m_bottom = bottom;
		}
  }	
	/**
	 * Walks from the object's class up through its superclasses and returns the first declared
	 * field with that name. It returns null if no class declares the field, or if reading it
	 * throws IllegalAccessException. The callbacks use it to read the MoPub adapter and its
	 * mServerExtras map.
	 */
	public static Object GetPrivateField(String fieldName, Object instance) {
		try {
			Class c = instance.getClass();
			// crawl up the class hierarchy until we find a field or hit the end if it
			while(c != null){
				try {
					Field f = c.getDeclaredField(fieldName);
					f.setAccessible(true);

					return f.get(instance);
				} catch (NoSuchFieldException e) {
					Log.d(TAG, "Field '" + fieldName + "' not found in '" + c.getName() + "'");
					c = c.getSuperclass();
					if(c != null)
						Log.d(TAG, "Looking in superclass '" + c.getName() + "'");
				}
			}
		} catch (IllegalAccessException e) {
			Log.e(TAG, "Field is inaccessable, error occured in setAccessible(true)?");
		}

		return null;
	}	

	/**
	 * Adds each non-empty query pair to map without clearing entries already there, and a later
	 * duplicate key overwrites an earlier one. Keys and values are not URL-decoded. For the query
	 * a=1&b=&c, only a → 1 is added: b has an empty value and c has no '='.
	 */
	public static void ExtractAttributionTrackingParameters(URL clickURL, Map<String, String> map) {
		if (clickURL == null) {
			return;
		}
		String query = clickURL.getQuery();
		if (query != null) {
			// The & is escaped, so the split uses it as a literal separator.
			String[] pairs = query.split("\\&");
			for (String pair : pairs) {
				// Only the first '=' splits a pair, so in x=y=z the key is x and the value is y=z.
				int index = pair.indexOf("=");
				if (index != -1) {
					String value = pair.substring(index + 1);
					if (!value.isEmpty()) {
						String key = pair.substring(0, index);
						Log.d(TAG, "Found tracking parameter " + key + ":"
								+ value);
						map.put(key, value);
					} else {
						Log.d(TAG, "No '=' found in pair");
					}
				}
			}
		}
	}

	public static URL GetClickURLFromHTML(String content) {
		URL clickURL = null;
		try {
			// The whole body is URL-decoded before matching, so encoded markup becomes matchable.
			// '+' also becomes a space, and a '%' not followed by two hex digits stays as it is.
			String decodedBody = URLDecoder.decode(content.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
			Log.d(TAG, "Decoded body: " + decodedBody);

			// Captures the href of the first anchor, where <a href="X">text</a> gives X. Without
			// DOTALL, '.' does not match a line break, so an anchor whose text spans lines is not
			// matched.
			String regex = "<a[^>]+href=\"(.*?)\"[^>]*>.*?</a>";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(decodedBody);

			if (m.find()) {
				if (m.groupCount() < 1) {
					Log.e(TAG,
							new StringBuilder().append("Error getting url from html content: ")
									.append("no sub range found for regex: ")
									.append(regex).toString());
				} else {
					Log.d(TAG, "Click URL found: " + m.group(1));
					try {
						// A relative href or an unknown protocol throws MalformedURLException, and
						// the method then returns null.
						clickURL = new URL(m.group(1));
					} catch (MalformedURLException e) {
						Log.e(TAG, "Click URL " + m.group(1) + " malformed");
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG,
					"Decoding html body failed, encoding type is not supported");
		}
		return clickURL;
	}

	
	// Mopub ad event callbacks
	
	@Override
	public void onBannerLoaded(MoPubView banner) {
		// Marks the banner as loaded, reads its click URL by reflection, stores the URL's query
		// pairs in the banner's own map, and sends each pair to the game as an ad property under
		// the alias. It then reports a successful load.
		Log.d(TAG, "Banner Ad loaded");
		if(banner != null){
			// The cast holds because LoadBannerAd sets this listener only on CustomAdUnit views.
			CustomAdUnit bannerView = (CustomAdUnit) banner;
			bannerView.SetLoaded(true);
			
			// Get the click URL from the ad source via reflection
			CustomEventBannerAdapter adapter = (CustomEventBannerAdapter) Provider_MoPubBackend.GetPrivateField("mCustomEventBannerAdapter", banner);
			
			if(adapter != null){
				@SuppressWarnings("unchecked")
				Map<String, Object> serverExtras = (Map<String, Object>)GetPrivateField("mServerExtras", adapter);
				if (serverExtras != null) {
					// clean up the click url and use later when we need to track a click
					String htmlContent = (String) serverExtras.get("Html-Response-Body");
					// Ads without HTML in their server extras skip parameter extraction but are
					// still reported as loaded.
					if (htmlContent != null) {
						s_interstitialClickURL = GetClickURLFromHTML(htmlContent);
						ExtractAttributionTrackingParameters(s_interstitialClickURL, bannerView.GetTrackingParameterMap());
						
						// set each of the tracking parameters as ad properties
						for(Map.Entry<String, String> entry : bannerView.GetTrackingParameterMap().entrySet()){
							SetAdProperty(bannerView.GetAdSpaceAlias(), entry.getKey(), entry.getValue());
						}
					}
				}
			}
			// Notifies the game that the ad has loaded
			AdLoadResult(bannerView.GetAdSpaceAlias(), true);
		}
		
	}

	@Override
	public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
		CustomAdUnit bannerView = (CustomAdUnit) banner;
		// getAdUnitId returns the key LoadBannerAd stored the view under, so the failed view is
		// destroyed and dropped from the map before the failure is reported under its alias.
		HideBannerAd(banner.getAdUnitId());
		Log.d(TAG, "Banner Ad failed to load: " + errorCode.toString());
		AdLoadResult(bannerView.GetAdSpaceAlias(), false);
	}

	@Override
	public void onBannerClicked(MoPubView banner) {
		// AdClicked is always sent. Attribution is sent only when a non-empty attributionTarget
		// was found at load time, and provider and content may be null.
		if(banner != null){
			CustomAdUnit bannerView = (CustomAdUnit) banner;
			AdClicked(bannerView.GetAdSpaceAlias());

			String attributionTarget = bannerView.GetTrackingParameter("attributionTarget");
			if (attributionTarget != null && !attributionTarget.isEmpty()) {
				String providerID = bannerView.GetTrackingParameter("provider");
				String keywords = bannerView.GetTrackingParameter("content");
				Log.d(TAG, "Tracking banner click: " + attributionTarget + ", "
						+ providerID + ", " + keywords);
				SendAttibutionTrackingClick(attributionTarget, "banner",
						providerID, keywords);
			}
		}
		
	}

	@Override
	public void onBannerExpanded(MoPubView banner) {
		CustomAdUnit bannerView = (CustomAdUnit) banner;
		// Expand and collapse events are passed to the game under the banner's alias.
		AdExpanded(bannerView.GetAdSpaceAlias());
	}

	@Override
	public void onBannerCollapsed(MoPubView banner) {
		CustomAdUnit bannerView = (CustomAdUnit) banner;
		AdCollapsed(bannerView.GetAdSpaceAlias());
	}
	
	// Native ads callbacks

  @Override
  public void onNativeImpression(View view) {

  }

  /**
   * Nothing is forwarded to the game here.
   */
  @Override
  public void onNativeClick(View view) {
  	
  }

	/**
	 * Builds parallel key and value arrays. The six requested assets fill slots 0–5, and the
	 * response's extras follow in the map's iteration order. For example, two extras give arrays
	 * of length 8. The arrays, the space ID, the alias and the click destination go to
	 * BuildNativeAd. If the unit is missing, failure is reported under the space ID.
	 */
	@Override
	public void onNativeLoad(NativeResponse response) {
		
		final NativeAdUnit unit = s_instance.m_nativeAds.get(m_currentNativeRequestSpace);
		if(unit == null){
			Log.e(TAG, "Failed to load native response for '" + m_currentNativeRequestSpace 
					+ "' because the NativeAdUnit was lost before response was recieved. this shouldn't happen and is likely a critical error");
			AdLoadResult(m_currentNativeRequestSpace, false);
			m_currentNativeRequestSpace = "";
		}else{
			unit.SetResponse(response);
			
			// repackage the exising keys and values from the response + the extracts from the ad space and response
			Map<String, Object> loadedExtras = response.getExtras();
			
			// valueArray has the same length as keyArray, so both arrays always stay aligned.
			String [] keyArray = new String[loadedExtras.size()+6];
			String [] valueArray = new String[keyArray.length];
					
			// Each key is the asset enum's toString, so the game must look fields up by those
			// names.
			keyArray[0] = RequestParameters.NativeAdAsset.MAIN_IMAGE.toString();
			valueArray[0] = response.getMainImageUrl();
			keyArray[1] = RequestParameters.NativeAdAsset.ICON_IMAGE.toString();
			valueArray[1] = response.getIconImageUrl();
			keyArray[2] = RequestParameters.NativeAdAsset.TITLE.toString();
			valueArray[2] = response.getTitle();
			keyArray[3] = RequestParameters.NativeAdAsset.TEXT.toString();
			valueArray[3] = response.getText();
			keyArray[4] = RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT.toString();
			valueArray[4] = response.getCallToAction();
			keyArray[5] = RequestParameters.NativeAdAsset.STAR_RATING.toString();
			valueArray[5] = String.valueOf(response.getStarRating());
			
			Iterator<Map.Entry<String, Object>> it = loadedExtras.entrySet().iterator();
			
			// The loop runs exactly loadedExtras.size() times, so the iterator is never advanced
			// past its last entry.
			for(int i = 6; i < keyArray.length; ++i){
				Map.Entry<String, Object> entry = it.next();
				keyArray[i] = entry.getKey().toString();
				valueArray[i] = entry.getValue().toString();
			}
			
			BuildNativeAd(m_currentNativeRequestSpace, unit.GetAdSpaceAlias(), keyArray, valueArray, response.getClickDestinationUrl());
			
			Log.d(TAG, "Recieved Native ad data for '" + unit.GetAdSpaceAlias() + "':'" + m_currentNativeRequestSpace + "'");
			m_currentNativeRequestSpace = "";
		}
	}

	@Override
	public void onNativeFail(NativeErrorCode errorCode) {
		// The failed space's unit is removed, so a new LoadNativeAd is needed before textures,
		// impressions or clicks can use it.
		Log.d(TAG, "Failed to load native ad for '" + m_currentNativeRequestSpace + "': " + errorCode);
		AdLoadResult(m_currentNativeRequestSpace, false);
		s_instance.m_nativeAds.remove(m_currentNativeRequestSpace);
		m_currentNativeRequestSpace = "";
	}
	
	// Fullscreen ad callbacks

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		// AdLoadResult is sent before the tracking parameters are parsed, so the game receives the
		// load result first and the SetAdProperty calls after it.
		Log.d(TAG, "Interstitial loaded!");
		AdLoadResult(s_interstitialAlias, true);
		// Cleared so that parameters from a previous interstitial are not reported or used for
		// this one's clicks.
		s_interstitialTrackingParameters.clear();
		
		// Get the click URL from the ad source via reflection
		CustomEventInterstitialAdapter adapter = (CustomEventInterstitialAdapter)GetPrivateField("mCustomEventInterstitialAdapter",interstitial);
		
		if(adapter != null){
			@SuppressWarnings("unchecked")
			Map<String, Object> serverExtras = (Map<String, Object>) GetPrivateField("mServerExtras", adapter);
			if (serverExtras != null) {
				String htmlContent = (String) serverExtras.get("Html-Response-Body");
				
				if (htmlContent != null) {
				  s_interstitialClickURL = GetClickURLFromHTML(htmlContent);
					ExtractAttributionTrackingParameters(s_interstitialClickURL, s_interstitialTrackingParameters);
					
					// set each of the tracking parameters as ad properties
					for(Map.Entry<String, String> entry : s_interstitialTrackingParameters.entrySet()){
						SetAdProperty(s_interstitialAlias, entry.getKey(), entry.getValue());
					}
				}
			}
		}
		
		
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial,
			MoPubErrorCode errorCode) {
		// The failed interstitial is destroyed and dropped, so IsFullscreenAdLoaded and
		// IsInterstitialLoaded then report nothing loaded.
		Log.d(TAG, "Failed to load interstitial: " + errorCode);
		if (s_interstitial != null) {
			s_interstitial.destroy();
		}
		s_interstitial = null;
		AdLoadResult(s_interstitialAlias, false);
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		// Interstitial clicks send only attribution, and only when attributionTarget was present
		// in the click URL. No AdClicked is sent.
		String attributionTarget = s_interstitialTrackingParameters
				.get("attributionTarget");
		if (attributionTarget != null) {
			String providerID = s_interstitialTrackingParameters.get("provider");
			String keywords = s_interstitialTrackingParameters.get("content");
			Log.d(TAG, "Tracking interstitial click: " + attributionTarget
					+ ", " + providerID + ", " + keywords);
			SendAttibutionTrackingClick(attributionTarget, "fullscreen",providerID, keywords);
		}
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		// Also reached with a null argument from ShowFullscreenAd when nothing was ready. In both
		// cases the ad is released and AdDismissed uses the stored alias.
		if (s_interstitial != null) {
			s_interstitial.destroy();
		}
		s_interstitial = null;
		AdDismissed(s_interstitialAlias);
	}

	// Provider native methods
	
	static int IsInterstitialLoaded() {
		// Returns 0 when there is no interstitial, 1 when one is ready, and 2 when one exists but
		// is still loading.
		int result = 0;

		if (s_interstitial != null) {
			boolean isReady = s_interstitial.isReady();
			if (isReady) {
				result = 1;
			} else {
				result = 2;
			}
		}

		return result;
	}
	
	// Game callbacks

  	private static native void AdLoadResult(String adSpace, boolean bLoaded);
  	private static native void AdClicked(String adSpace);
  	private static native void AdExpanded(String adSpace);
  	private static native void AdCollapsed(String adSpace);
  	private static native void AdDismissed(String adSpace);

  	/**
  	 * SetPixelData runs on the render thread under the sync object, and SetTextureToNativeAd runs
  	 * on the AsyncTask's worker thread. The other native calls come from the listener callbacks
  	 * above.
  	 */
  	private static native void SetPixelData(String adSpace, int[] pixelData, int width, int height);
  	private static native void SetAdProperty(String adSpace, String key, String value);
  	private static native void SetTextureToNativeAd(String adSpace, String elementName, int[] pixelData, int width, int height);
  	private static native void BuildNativeAd(String spaceID, String spaceAlias, String[] keyArray, String[] valueArray, String clickURL);
	
	/**
	 * Called with adType "banner" from onBannerClicked and "fullscreen" from
	 * onInterstitialClicked.
	 */
	public static native void SendAttibutionTrackingClick(String attributionTarget, String adType, String providerID, String keywords);

}
