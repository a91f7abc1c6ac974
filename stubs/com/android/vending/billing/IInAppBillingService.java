// Stand-in for the app store's in-app billing service, which can't be had here. It answers
// unpaid: no purchases, and a buy request is refused with BILLING_UNAVAILABLE (3). Only a binder
// that a test itself hands in, whose local interface is an IInAppBillingService, answers otherwise.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class Stub {

		public static IInAppBillingService asInterface(IBinder binder) {
			IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return new IInAppBillingService() {
				@Override
				public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
					Bundle answer = new Bundle();
					answer.putInt("RESPONSE_CODE", 3);
					return answer;
				}

				@Override
				public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
					Bundle answer = new Bundle();
					answer.putInt("RESPONSE_CODE", 0);
					answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
					answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
					answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
					return answer;
				}

				@Override
				public IBinder asBinder() {
					return null;
				}
			};
		}
	}
}
