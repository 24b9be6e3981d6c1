package com.taltatia.host;

import com.taltatia.mortar.Provider_MoPubBackend;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for Provider_MoPubBackend's natives: each call goes to Engine.
 */
@Implements( Provider_MoPubBackend.class )
public class ShadowProvider_MoPubBackend
{
	@Implementation
	protected static void AdLoadResult( String adSpace, boolean bLoaded ) { Engine.call( "AdLoadResult", adSpace, bLoaded ); }
	@Implementation
	protected static void AdClicked( String adSpace ) { Engine.call( "AdClicked", adSpace ); }
	@Implementation
	protected static void AdExpanded( String adSpace ) { Engine.call( "AdExpanded", adSpace ); }
	@Implementation
	protected static void AdCollapsed( String adSpace ) { Engine.call( "AdCollapsed", adSpace ); }
	@Implementation
	protected static void AdDismissed( String adSpace ) { Engine.call( "AdDismissed", adSpace ); }
	@Implementation
	protected static void SetPixelData( String adSpace, int[] pixelData, int width, int height ) { Engine.call( "SetPixelData", adSpace, pixelData, width, height ); }
	@Implementation
	protected static void SetAdProperty( String adSpace, String key, String value ) { Engine.call( "SetAdProperty", adSpace, key, value ); }
	@Implementation
	protected static void SetTextureToNativeAd( String adSpace, String elementName, int[] pixelData, int width, int height ) { Engine.call( "SetTextureToNativeAd", adSpace, elementName, pixelData, width, height ); }
	@Implementation
	protected static void BuildNativeAd( String spaceID, String spaceAlias, String[] keyArray, String[] valueArray, String clickURL ) { Engine.call( "BuildNativeAd", spaceID, spaceAlias, keyArray, valueArray, clickURL ); }
	@Implementation
	protected static void SendAttibutionTrackingClick( String attributionTarget, String adType, String providerID, String keywords ) { Engine.call( "SendAttibutionTrackingClick", attributionTarget, adType, providerID, keywords ); }
}
