package com.taltatia.host;

import com.taltatia.bricknet.FacebookDeepLinkService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for FacebookDeepLinkService's natives: each call goes to Engine.
 */
@Implements( FacebookDeepLinkService.class )
public class ShadowFacebookDeepLinkService
{
	@Implementation
	protected static void FinishedProcessingRequestsNative() { Engine.call( "FinishedProcessingRequestsNative" ); }
	@Implementation
	protected static void ProcessedRequestNative( String[] urlKeys, String[] urlValues, int count ) { Engine.call( "ProcessedRequestNative", urlKeys, urlValues, count ); }
	@Implementation
	protected static void NeedsAuthenticationRenewedNative() { Engine.call( "NeedsAuthenticationRenewedNative" ); }
}
