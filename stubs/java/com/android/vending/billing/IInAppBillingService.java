package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's in-app billing interface (API version 3): the five calls that
 * GooglePlayBillingService makes. Stub.asInterface answers for a service bound in this process only.
 */
public interface IInAppBillingService extends IInterface
{
	int isBillingSupported( int apiVersion, String packageName, String type ) throws RemoteException;

	Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle ) throws RemoteException;

	Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload ) throws RemoteException;

	Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken ) throws RemoteException;

	int consumePurchase( int apiVersion, String packageName, String purchaseToken ) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface( this, DESCRIPTOR );
		}

		/** The service behind the binder, or null when there is none. */
		public static IInAppBillingService asInterface( IBinder binder )
		{
			// A binder from another process gives null here, while the AIDL-generated Stub wraps
			// it in a proxy.
			IInterface service = binder == null ? null : binder.queryLocalInterface( DESCRIPTOR );
			return service instanceof IInAppBillingService ? (IInAppBillingService)service : null;
		}

		public IBinder asBinder()
		{
			return this;
		}
	}
}
