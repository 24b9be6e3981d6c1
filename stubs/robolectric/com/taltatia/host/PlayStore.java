/*
 * What the user owns lives only in memory, under the store's lock, so each install starts with
 * nothing owned, and answers reach whichever activity was resumed last.
 */
package com.taltatia.host;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's in-app billing service (a device program). install() puts it on
 * the device, under Robolectric, for the intent that apps bind it with. It sells the products a run
 * sets (sku=price), keeps what the user owns until it is consumed, and signs each purchase with a
 * key of its own. Its purchase screen (a broadcast to the store, standing in for its checkout
 * activity) answers the activity in front, which started it, on the main thread: the user
 * cancelled, unless a test called payNext() first.
 */
public class PlayStore extends IInAppBillingService.Stub
{
	private static final String SCREEN = "com.android.vending.billing.PURCHASE_SCREEN";
	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	/** The products for sale: sku to display price. */
	public final Map<String, String> products = new LinkedHashMap<String, String>();
	/** What the user owns: sku to purchase data, signature and purchase token. */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private final Application mApp;
	/** The activity in front: the one that starts the purchase screen. */
	private Activity mActivity;
	/**
	 * A fresh key pair for each install, so these signatures never verify against an app's own
	 * Play public key.
	 */
	private final KeyPair mKeys;
	private boolean mPayNext = false;
	private int mOrders = 0;

	/** Puts the store on the device for the billing intent. productList is "sku=price,sku=price". */
	public static PlayStore install( Application app, String productList )
	{
		PlayStore store = new PlayStore( app );
		for ( String product : productList.split( "," ) )
		{
			String[] skuPrice = product.split( "=", 2 );
			if ( skuPrice.length == 2 )
			{
				store.products.put( skuPrice[0].trim(), skuPrice[1].trim() );
			}
		}
		Intent bind = new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" );
		Shadows.shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( bind,
				new ComponentName( "com.android.vending", "com.android.vending.billing.InAppBillingService" ), store );
		return store;
	}

	private PlayStore( Application app )
	{
		mApp = app;
		app.registerActivityLifecycleCallbacks( new Application.ActivityLifecycleCallbacks()
		{
			public void onActivityResumed( Activity activity ) { mActivity = activity; }
			public void onActivityCreated( Activity activity, Bundle state ) {}
			public void onActivityStarted( Activity activity ) {}
			public void onActivityPaused( Activity activity ) {}
			public void onActivityStopped( Activity activity ) {}
			public void onActivitySaveInstanceState( Activity activity, Bundle state ) {}
			public void onActivityDestroyed( Activity activity ) {}
		} );
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
			generator.initialize( 2048 );
			mKeys = generator.generateKeyPair();
		}
		catch ( GeneralSecurityException e )
		{
			throw new IllegalStateException( e );
		}
		app.registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				answerPurchaseScreen( intent.getStringExtra( "sku" ), intent.getStringExtra( "payload" ) );
			}
		}, new IntentFilter( SCREEN ), Context.RECEIVER_NOT_EXPORTED );
	}

	/** The user pays on the next purchase screen (a test's own call). */
	public synchronized void payNext()
	{
		mPayNext = true;
	}

	private void answerPurchaseScreen( String sku, String payload )
	{
		Intent answer = new Intent();
		int result = Activity.RESULT_CANCELED;
		synchronized ( this )
		{
			if ( mPayNext )
			{
				String[] purchase = sell( sku, payload );
				answer.putExtra( "RESPONSE_CODE", OK ).putExtra( "INAPP_PURCHASE_DATA", purchase[0] ).putExtra( "INAPP_DATA_SIGNATURE", purchase[1] );
				result = Activity.RESULT_OK;
			}
			else
			{
				answer.putExtra( "RESPONSE_CODE", USER_CANCELED );
			}
			mPayNext = false;
		}
		int requestCode = Shadows.shadowOf( mActivity ).getLastIntentSenderRequest().requestCode;
		Shadows.shadowOf( mActivity ).callOnActivityResult( requestCode, result, answer );
	}

	private String[] sell( String sku, String payload )
	{
		try
		{
			JSONObject data = new JSONObject();
			data.put( "orderId", "order." + ( ++mOrders ) );
			data.put( "packageName", mApp.getPackageName() );
			data.put( "productId", sku );
			data.put( "purchaseTime", System.currentTimeMillis() );
			data.put( "purchaseState", 0 );
			data.put( "developerPayload", payload );
			String token = UUID.randomUUID().toString();
			data.put( "purchaseToken", token );
			Signature signer = Signature.getInstance( "SHA1withRSA" );
			signer.initSign( mKeys.getPrivate() );
			signer.update( data.toString().getBytes( "UTF-8" ) );
			String[] purchase = { data.toString(), Base64.getEncoder().encodeToString( signer.sign() ), token };
			mOwned.put( sku, purchase );
			return purchase;
		}
		catch ( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}

	private static boolean supported( int apiVersion, String type )
	{
		// Only "inapp" counts here; the real billing service also supports the "subs" type for
		// subscriptions.
		return apiVersion >= 3 && "inapp".equals( type );
	}

	private static Bundle response( int code )
	{
		Bundle bundle = new Bundle();
		bundle.putInt( "RESPONSE_CODE", code );
		return bundle;
	}

	public synchronized int isBillingSupported( int apiVersion, String packageName, String type )
	{
		return supported( apiVersion, type ) ? OK : BILLING_UNAVAILABLE;
	}

	public synchronized Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle )
	{
		ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList( "ITEM_ID_LIST" );
		if ( !supported( apiVersion, type ) )
		{
			return response( BILLING_UNAVAILABLE );
		}
		if ( skus == null )
		{
			return response( DEVELOPER_ERROR );
		}
		ArrayList<String> details = new ArrayList<String>();
		for ( String sku : skus )
		{
			if ( products.containsKey( sku ) )
			{
				try
				{
					// Each detail holds only productId, type and price; the real service also
					// gives fields such as title and description.
					details.add( new JSONObject().put( "productId", sku ).put( "type", type ).put( "price", products.get( sku ) ).toString() );
				}
				catch ( JSONException e )
				{
					throw new IllegalStateException( e );
				}
			}
		}
		Bundle bundle = response( OK );
		bundle.putStringArrayList( "DETAILS_LIST", details );
		return bundle;
	}

	public synchronized Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload )
	{
		if ( !supported( apiVersion, type ) )
		{
			return response( BILLING_UNAVAILABLE );
		}
		if ( mOwned.containsKey( sku ) )
		{
			return response( ITEM_ALREADY_OWNED );
		}
		if ( !products.containsKey( sku ) )
		{
			return response( ITEM_UNAVAILABLE );
		}
		Intent screen = new Intent( SCREEN ).setPackage( mApp.getPackageName() ).putExtra( "sku", sku ).putExtra( "payload", developerPayload );
		Bundle bundle = response( OK );
		bundle.putParcelable( "BUY_INTENT", PendingIntent.getBroadcast( mApp, ++mOrders, screen, PendingIntent.FLAG_IMMUTABLE ) );
		return bundle;
	}

	/**
	 * The continuation token is ignored and everything owned comes back at once; the real service
	 * may page its list with INAPP_CONTINUATION_TOKEN.
	 */
	public synchronized Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken )
	{
		if ( !supported( apiVersion, type ) )
		{
			return response( BILLING_UNAVAILABLE );
		}
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for ( Map.Entry<String, String[]> owned : mOwned.entrySet() )
		{
			skus.add( owned.getKey() );
			data.add( owned.getValue()[0] );
			signatures.add( owned.getValue()[1] );
		}
		Bundle bundle = response( OK );
		bundle.putStringArrayList( "INAPP_PURCHASE_ITEM_LIST", skus );
		bundle.putStringArrayList( "INAPP_PURCHASE_DATA_LIST", data );
		bundle.putStringArrayList( "INAPP_DATA_SIGNATURE_LIST", signatures );
		return bundle;
	}

	public synchronized int consumePurchase( int apiVersion, String packageName, String purchaseToken )
	{
		for ( Map.Entry<String, String[]> owned : mOwned.entrySet() )
		{
			if ( owned.getValue()[2].equals( purchaseToken ) )
			{
				mOwned.remove( owned.getKey() );
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}
}
