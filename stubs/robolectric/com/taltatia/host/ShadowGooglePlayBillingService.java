package com.taltatia.host;

import com.taltatia.bricknet.GooglePlayBillingService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for GooglePlayBillingService's natives: each call goes to Engine.
 */
@Implements( GooglePlayBillingService.class )
public class ShadowGooglePlayBillingService
{
	@Implementation
	protected static void PurchaseResultNative( String requestId, boolean succeeded, boolean cancelled, String purchaseTransactionData, String purchaseDataSigature ) { Engine.call( "PurchaseResultNative", requestId, succeeded, cancelled, purchaseTransactionData, purchaseDataSigature ); }
	@Implementation
	protected static void UnsolicitedReceiptNative( String requestId, boolean succeeded, String purchaseTransactionData, String purchaseDataSigature ) { Engine.call( "UnsolicitedReceiptNative", requestId, succeeded, purchaseTransactionData, purchaseDataSigature ); }
	@Implementation
	protected static void GotDisplayCostNative( String skuId, String displayCost ) { Engine.call( "GotDisplayCostNative", skuId, displayCost ); }
}
