package com.taltatia.bricknet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.taltatia.mortar.NativeGameLib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that binds to the Play Store in-app billing service, then reports purchases, owned
 * items and display costs to native code. Every native call is made while holding NativeGameLib's
 * sync object.
 */
public class GooglePlayBillingService {
	private static final String TAG = GooglePlayBillingService.class.getName();
	/**
	 *  Instance of the Google Play billing service.
	 */
	private IInAppBillingService m_service;
	
	/**
	 * Service connection to the Google Play service.
	 */
	private ServiceConnection m_serviceConnection;
	
	/**
	 * Currently, only one purchase can be initiated at a time. Calls to initiate another purchase while one is active will be ignored.
	 */
	private boolean m_waitingForCallback = false;
	
	/**
	 * List of SKU's that need are queued to have their display cost retrieved.
	 */
	private LinkedList<String> m_skusToRequest = new LinkedList<String>();
	/**
	 * The list of SKU's currently waiting for display costs to be retrieved.
	 */
	private List<String> m_skusRequested = Collections.synchronizedList(new ArrayList<String>());
	
	/**
	 * GetDisplayCosts moves at most this many SKUs into one getSkuDetails request. For example, 40
	 * queued SKUs go out as batches of 15, 15 and 10, and each batch starts only after the
	 * previous one has been answered.
	 */
	private static final int MAX_ITEMS_PER_SKU_DETAILS_REQUEST = 15;
	
	/**
	 *  Instance of this singleton.
	 */
	private static GooglePlayBillingService s_instance = null;
	/**
	 * The activity that is using this billing service. Set via GooglePlayBillingService.setActivity.
	 */
	private static Activity s_activity;
	/**
	 * The sku identifier that has most recently had a purchase initiated.
	 */
	private static String s_skuId;
	/**
	 * Unique request code when calling for a result activity.
	 */
	public static final int PURCHASE_REQUEST_CODE = 3055;
	/**
	 * Whether or not the Google Adwords referral attribution will be used.
	 */
	private static boolean s_adwordsTrackingEnabled = false;
	/**
	 * Google Adwords conversion identifier.
	 */
	private static String s_adwordsConversionId = null;
	/**
	 * Google Adwords conversion label.
	 */
	private static String s_adwordsLabel = null;
	
	
	/**
	 * API version to use.
	 */
	public static final int API_VERSION = 3;
	/**
	 * The most-common item type when purchasing an in-app item. 
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	
	/**
	 * Response code returned when the billing request was successful.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Response code returned when the user cancelled the purchase.
	 */
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/**
	 * Response code returned when the item has already been purchased, but not consumed or something equivalent. 
	 */
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	/**
	 * Gets the response code when requesting to consume an item that is not owned.
	 */
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	
	

	/**
	 * Key of the integer response code of a billing request.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Key of the string object containing details of the in-app items purchased by a user.
	 */
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	/**
	 * Key of the string object containing signature of the purchase data that was signed with the private key of the developer. 
	 * The data is signed with the private key of the developer. 
	 * The developer can use the public key to verify the signature.
	 */
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	/**
	 * Key of the object containing the purchase results for in-app purchase items owned by a user.
	 */
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	/**
	 * Key of the object containing the signatures of the purchase information returned in RESPONSE_INAPP_PURCHASE_DATA_LIST.
	 */
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Key of the object containing the line item options available for purchase.
	 */
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	/**
	 * Key of the object pointing at the string that returns the continuation token associated with every call (if available).
	 */
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	/**
	 * Key of the object containing a list of in-app purchase ids of the items that the user owns.
	 */
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	/**
	 * Key of the object containing an intent (pending intent) to start the checkout flow. 
	 */
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	/**
	 * Key of the string object corresponding to the list of in-app item IDs to retrieve details for.
	 */
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	/**
	 * Key of the string object corresponding to the item type (such as "inapp") of the in-app item type. 
	 */
	public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

	/**
	 * Reports any pending purchase as failed when the activity stops.
	 */
	public static void onStop() {
		// If there is a pending billing activity going on, fire off the
		// purchase result as failed.
		if(s_instance != null) {
			// PurchaseResult forwards only while a purchase is pending, so this does nothing when
			// none is. When one is pending, it also clears the flag, so a later onActivityResult
			// for that purchase is not forwarded.
			PurchaseResult(s_skuId, false, false, null, null);
		}
	}
	
	/**
	 * Sets the current activity to use google play services.
	 * @param activity The activity.
	 */
	public static void setActivity(Activity activity) {
		s_activity = activity;
	}
	
	/**
	 * Call this from the main device activity to initialize the billing system.
	 */
	public static void Initialise() {
		//If the instance has been created, there is no need to continue or else
		//we'll register more than one service connection.
		if(s_instance != null) {
			return;
		}
		// setActivity must be called first. Without an activity the constructor returns without
		// binding, and because s_instance is already set, later calls never retry.
		s_instance = new GooglePlayBillingService();
		Log.d(TAG, "Created GooglePlayBillingService");
	}
	
	/**
	 * A constructor for the setting up the required billing attributes. 
	 */
	public GooglePlayBillingService() {
		Log.d(TAG, "Constructing billing service");
		if (s_activity == null) {
			Log.e(TAG, "Activity is null");
			return;
		}
		// m_service is filled in asynchronously. It is null until the connection completes and
		// again after a disconnect, so callers check it before use.
		m_serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				m_service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				m_service = IInAppBillingService.Stub
						.asInterface(service);
			}
		};
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Android 5.0 and later reject implicit intents in bindService, so the intent is pinned to
		// the Play Store package.
		serviceIntent.setPackage("com.android.vending");
		s_activity.bindService(serviceIntent, m_serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * This should be called when the application exits.
	 */
	public static void Destroy() {
		if (s_activity == null) {
			Log.e(TAG, "Activity is null");
			return;
		}
		// Unbinds only if the constructor got as far as creating the connection.
		if (s_instance != null && s_instance.m_serviceConnection != null) {
			s_activity.unbindService(s_instance.m_serviceConnection);
		}
		s_instance = null;
	}

	/**
	 * Determines whether or not the current device supports the Google Play
	 * Billing API.
	 * 
	 * @return Whether or not billing is supported.
	 */
	public static boolean IsBillingSupported() {
		if (s_instance == null) {
			Log.e(TAG, "Instance is null");
			return false;
		}

		if (s_activity == null) {
			// no connection
			Log.e(TAG, "Activity is null");
			return false;
		}
		boolean supported = false;
		try {

			// If m_service is not connected yet, this call throws, and the catch below leaves the
			// result false.
			int response = s_instance.m_service.isBillingSupported(API_VERSION,
					s_activity.getPackageName(), ITEM_TYPE_INAPP);
			// 0 is BILLING_RESPONSE_RESULT_OK.
			if (response != 0) {
				Log.e(TAG,
						"Could not get display cost - billing api version not supported");
				supported = false;
			} else {
				supported = true;
			}
		} catch (Exception e) {
			// probably not supported
			Log.e(TAG, "Could not check billing service availability. Error: "
					+ e);
		}

		return supported;
	}
	
	/**
	 * Initiates a purchase.
	 * @param skuId The identifier of the sku.
	 * @param developerId The developer payload passed with the purchase request.
	 * @return True if the purchase flow was started or its result has been reported.
	 */
	public static boolean InitiatePurchase(String skuId, String developerId) {
		if (s_instance == null || s_instance.m_service == null) {
			Log.e(TAG, "Instance or Service is null");
			return false;
		}
		if (s_activity == null) {
			Log.e(TAG, "Activity is null");
			return false;
		}
		// The flag is cleared only by PurchaseResult. A purchase whose result never arrives blocks
		// further purchases until onStop.
		if(s_instance.m_waitingForCallback == true) {
			Log.e(TAG, "Pending purchase already!");
			return false;
		}
		
		// The flag must be set before any PurchaseResult call below, because PurchaseResult drops
		// results while the flag is false.
		s_instance.m_waitingForCallback = true;
		GooglePlayBillingService.s_skuId = skuId;
			
		try {
			//Call the purchase request.
			Bundle buyIntentBundle = s_instance.m_service.getBuyIntent(API_VERSION, s_activity.getPackageName(), skuId,
					ITEM_TYPE_INAPP, developerId);
			// Returns true because the failure has already been reported to native code.
			if(buyIntentBundle == null) {
				PurchaseResult(skuId, false, false, null, null);
				return true;
			}
			
			// Look at the owned purchases as well. If any are still owned, they are
			// reported instead of starting a new checkout flow.
			boolean previouslyPurchased = false;
			// A null continuation token asks for the first page of owned items only.
			Bundle ownedItems = s_instance.m_service.getPurchases(API_VERSION, s_activity.getPackageName(), ITEM_TYPE_INAPP, null);
			ArrayList<String> dataLists = null;
			ArrayList<String> signatureLists = null;
			if(ownedItems.getInt(RESPONSE_CODE) == BILLING_RESPONSE_RESULT_OK)
			{
				dataLists = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				signatureLists = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				
				// This is true if any item is owned, even one with a different SKU than the
				// requested one.
				previouslyPurchased = dataLists.size() > 0;
			}
			
			int responseCode = buyIntentBundle.getInt("RESPONSE_CODE", -1);
			// Owned items with another productId go to native code as unsolicited receipts. The
			// item matching skuId becomes this purchase's result. Only the first PurchaseResult is
			// forwarded, because that call clears the flag.
			if(responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED || previouslyPurchased) {
				boolean found = false;
				for(int i = 0; i < dataLists.size(); ++i) {
					String data = dataLists.get(i);
					String signature = signatureLists.get(i);
					
					try {
						JSONObject o = new JSONObject(data);
						String orderId = o.getString("productId");
						@SuppressWarnings("unused")
						String purchaseToken = o.getString("purchaseToken");
						
						if(!orderId.equals(skuId))
							UnsolicitedReceipt(skuId, true, data, signature);
						else {
							PurchaseResult(skuId, true, false, data, signature);
							found = true;
						}
					} catch (Exception e) {
						Log.e(TAG, "Exception thrown trying to parse purchase data");
					}
				}
				// Reports failure when no owned item matched. If a match was already reported,
				// this call does nothing.
				if(!found)
					PurchaseResult(skuId, false, false, null, null);
				return true;
			}
			PendingIntent pendingIntent = buyIntentBundle
					.getParcelable(RESPONSE_BUY_INTENT);
			// The result comes back through onActivityResult with PURCHASE_REQUEST_CODE. The
			// pending flag stays set until then.
			s_activity.startIntentSenderForResult(
					pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE,
					new Intent(), Integer.valueOf(0), Integer.valueOf(0),
					Integer.valueOf(0));
		} catch (Exception e) {
			Log.e(TAG, "Exception thrown: " + e.toString());
			// Any exception ends the pending purchase as a failure, so the flag is cleared.
			PurchaseResult(skuId, false, false, null, null);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Generic on-activity result call. Make sure this is in the GameLib java
	 * listener.
	 * 
	 * @param requestCode
	 *            The request code.
	 * @param resultCode
	 *            The resulting code.
	 * @param result
	 *            The intent data.
	 */
	public static void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		if (requestCode != PURCHASE_REQUEST_CODE)
			return;

		// A missing response code counts as OK, so the outcome is decided by the purchase data and
		// resultCode.
		int responseCode = result.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = result.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = result.getStringExtra("INAPP_DATA_SIGNATURE");

		
		// Falls back to the SKU that started the purchase. It is replaced by the productId in the
		// data when the data parses.
		String skuId = s_skuId;
		boolean success = false;
		boolean cancelled = false;

		if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			// Purchase was cancelled.
			cancelled = true;
		}
		else if(purchaseData == null) {
				// Something failed..
				cancelled = false;
		}
		else {
			try {
				JSONObject o = new JSONObject(purchaseData);
				skuId = o.getString("productId");
				int purchaseState = o.getInt("purchaseState");
				@SuppressWarnings("unused")
				String purchaseToken = o.getString("purchaseToken");
				// A purchaseState of 1 is reported as cancelled and never as success. Success also
				// requires resultCode to be RESULT_OK.
				success = resultCode == Activity.RESULT_OK && purchaseState != 1;
				cancelled = purchaseState == 1;
			} catch (Exception e) {
				Log.e(TAG, "Exception thrown and handled trying to parse data: " + e.toString());
				PurchaseResult(skuId, false, false, null, null);
				return;
			}
		}
		// A conversion is reported only when tracking is enabled and both the id and the label are
		// set. Throwable is caught so that an error from the reporter still lets the purchase
		// result below go out.
		if(success &&  (s_adwordsConversionId != null && s_adwordsLabel != null && s_adwordsTrackingEnabled)){
			try {
				AdWordsConversionReporter.reportWithConversionId(s_activity, s_adwordsConversionId, s_adwordsLabel, "0.00", true);
			} catch(Throwable e) {
				Log.e(TAG, "Error with AdWordsConversionReporter : " + e.getMessage());
			}
		}
		
		// The purchase data is only passed on for successful purchases.
		PurchaseResult(skuId, success, cancelled, success ? purchaseData : null, success ? dataSignature : null);
	}

	/**
	 * Called when an unsolicited receipt has been received.
	 * @param requestId The identifier of the purchase request.
	 * @param succeeded A value indicating whether the purchase request succeeded or not.
	 * @param purchaseTransactionData The json transaction data object.
	 * @param purchaseDataSigature The signature for the transaction data object.
	 */
	public static void UnsolicitedReceipt(String requestId, boolean succeeded, String purchaseTransactionData, String purchaseDataSigature) {
		// Holding the sync object keeps this native call from interleaving with other calls into
		// native code.
		synchronized (NativeGameLib.GetSyncObj()) {
			GooglePlayBillingService.UnsolicitedReceiptNative(requestId, succeeded, purchaseTransactionData, purchaseDataSigature);
		}
	}
	
	/**
	 * Called when the result of a purchase request has been received.
	 * @param requestId The identifier of the purchase request.
	 * @param succeeded A value indicating whether the purchase request succeeded or not.
	 * @param cancelled A value indicating whether the purchase request was cancelled or not.
	 * @param purchaseTransactionData The json transaction data object.
	 * @param purchaseDataSigature The signature for the transaction data object.
	 */
	public static void PurchaseResult(String requestId, boolean succeeded, boolean cancelled, String purchaseTransactionData, String purchaseDataSigature) {
		// Requires s_instance to be set. The flag is cleared before the native call, so each
		// purchase delivers at most one result.
		if(s_instance.m_waitingForCallback == true) {
			s_instance.m_waitingForCallback = false;
		
			synchronized (NativeGameLib.GetSyncObj()) {
				GooglePlayBillingService.PurchaseResultNative(requestId, succeeded, cancelled, purchaseTransactionData, purchaseDataSigature);
			}
		}
	}
	private static native void PurchaseResultNative(String requestId, boolean succeeded, boolean cancelled, String purchaseTransactionData, String purchaseDataSigature);
	private static native void UnsolicitedReceiptNative(String requestId, boolean succeeded, String purchaseTransactionData, String purchaseDataSigature);

	/**
	 * Initiates the retrieval of the display costs.
	 */
	public static void GetDisplayCosts() {
		// With nothing queued, no request thread is started.
		if(s_instance == null || s_instance.m_skusToRequest.size() == 0)
			return;
		
		// While a batch is in flight, no new batch is started. The next batch is started from
		// RequestDisplayCostsFromGoogle or GetDisplayCostsFailed once the current one is answered.
		synchronized(s_instance.m_skusRequested) {
			if(s_instance.m_skusRequested.size() > 0)
				return;

			//break up our request into multiple requests of only 15 items each.
			while(s_instance.m_skusToRequest.size() > 0 &&
					s_instance.m_skusRequested.size() < MAX_ITEMS_PER_SKU_DETAILS_REQUEST)
			{
				s_instance.m_skusRequested.add(s_instance.m_skusToRequest.getFirst());
				s_instance.m_skusToRequest.removeFirst();
			}
		}
		
		// Start the display cost request.
		Thread task = new Thread(new Runnable() {
			public void run() {
				s_instance.RequestDisplayCostsFromGoogle();
			}
		});
		task.start();
	}
	
	/**
	 * Called by the native code to set the adwords conversionId and label.
	 * @param conversionId A unique string that identifies the Adwords conversion.
	 * @param label A unique string that identifies the type of conversion.
	 */
	public static void SetAdwordsConfig(String conversionId, String label) {
		s_adwordsConversionId = conversionId;
		s_adwordsLabel = label;
		Log.d(TAG, "Setting AdWords config. conversionID: " + conversionId + " label: " + label);
	}
	
	/**
	 * Specifies whether to track successful IAP conversions.
	 * @param enabled true for tracking and false for not tracking.
	 */
	public static void SetAdwordTrackingEnabled(boolean enabled) {
		s_adwordsTrackingEnabled = enabled;
		Log.d(TAG, "AdWords traking is " + (s_adwordsTrackingEnabled ? "enabled":"disabled"));
	}
	
	/**
	 * Queues the skuId to have a display cost retrieved. 
	 * @param skuId The unique identifier of the sku.
	 */
	public static void QueueGetDisplayCost(String skuId) {
		// A null SKU, or a call before Initialise, is answered at once with an empty cost so
		// native code is not left waiting.
		if(skuId == null || s_instance == null)
			GotDisplayCost(skuId, "");
		else
			s_instance.m_skusToRequest.add(skuId);
	}
	
	private static native void GotDisplayCostNative(String skuId, String displayCost);
	/**
	 * An empty displayCost means no price could be retrieved for the SKU.
	 */
	public static void GotDisplayCost(String skuId, String displayCost) {
		synchronized (NativeGameLib.GetSyncObj()) {
			GotDisplayCostNative(skuId, displayCost);
		}
	}
	
	/**
	 * Consumes the transaction.
	 * @param signedData The json transaction data object.
	 * @param signature The signature for the transaction data object.
	 */
	public static void ConsumeReceipt(final String signedData, final String signature) {
		Log.d(TAG, "Consume receipt " + signedData);
		if(s_instance != null) {
			// Consumption runs off the calling thread. Its response code is only logged, and
			// failures are not reported to native code.
			Thread task = new Thread(new Runnable() {
				public void run() {
					try {
						JSONObject o = new JSONObject(signedData);
						String purchaseToken = o.getString("purchaseToken");
						int responseCode = s_instance.m_service.consumePurchase(
								API_VERSION, s_activity.getPackageName(), 
								purchaseToken);

						Log.d(TAG, "Consume receipt2 " + purchaseToken);
						Log.d(TAG, "Consume receipt3 " + Integer.toString(responseCode));
					} catch (Exception e) {
						Log.d(TAG, "Exception thrown trying to consume: " + e.toString());
					}
					
				}
			});
			task.start();
		}
	}
	
	/**
	 * Internal method to retrieve the display costs from Google Play.
	 */
	private void RequestDisplayCostsFromGoogle() {
		if (m_service == null) {
			Log.e(TAG, "Billing service is null");
			GetDisplayCostsFailed();
			return;
		}
		
		if (s_activity == null) {
			Log.e(TAG, "Activity is null");
			GetDisplayCostsFailed();
			return;
		}
		
		// This also makes a blocking remote call, on this worker thread.
		if(IsBillingSupported() == false) {
			GetDisplayCostsFailed();
			return;
		}
		
		try {
			// A copy is sent, so removals from m_skusRequested while results are handled do not
			// affect the request bundle.
			ArrayList<String> skuList = new ArrayList<String>(m_skusRequested);			
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
			Bundle skuDetails = m_service.getSkuDetails(API_VERSION, s_activity.getPackageName(), ITEM_TYPE_INAPP, querySkus);
			
			// A bundle without a details list always ends the batch as failed, whatever its
			// response code.
			if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
				int response = skuDetails.getInt("RESPONSE_CODE", -1);
				if (response != 0) {
					Log.e(TAG, "getSkuDetails() failed. Response code:" + response);
					GetDisplayCostsFailed();
					return;
				}
				else {
					Log.e(TAG, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
				}
				
				GetDisplayCostsFailed();
				return;
			}

		    ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		    
		    for (String thisResponse : responseList) {
		        JSONObject object = new JSONObject(thisResponse);
		        String productId = object.getString("productId");
		        String price = object.getString("price");

		        GotDisplayCost(productId, price);
		        
		        synchronized(m_skusRequested) {
		        	// Answered SKUs leave the list, so whatever remains got no details back.
		        	m_skusRequested.remove(productId);
		        }
		    }
		    
		    // Each remaining SKU gets an empty cost. For example, if 15 are requested and 13 are
		    // returned, 2 are answered with "".
		    synchronized(m_skusRequested) {
		    	for(String productId : m_skusRequested)
		    		GotDisplayCost(productId, "");
		    	
		    	m_skusRequested.clear();
		    }
		    
		    // Clearing the list above lets this start the next queued batch.
		    GetDisplayCosts();
		    return;
		}
		catch(RemoteException e) {
			Log.e(TAG, "Remote exception while refreshing inventory: " + e);
		}
		catch(JSONException e) {
			Log.e(TAG, "Error parsing JSON response while refreshing inventory: " + e);
		}
		catch(Exception e) {
			Log.e(TAG, "Some exception was thrown (and has been handled): " + e);
		}
		
		GetDisplayCostsFailed();
	}
	
	/**
	 * Reports an empty display cost for every requested sku and continues with the next queued request.
	 */
	private void GetDisplayCostsFailed() {
		// Every SKU in the failed batch still gets an answer. The list is then cleared so
		// GetDisplayCosts can start the next batch.
		for(String skuId : m_skusRequested)
    		GotDisplayCost(skuId, "");
    	
    	m_skusRequested.clear();
    	GetDisplayCosts();
	}
	
	
}
