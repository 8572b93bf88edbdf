// Stand-in for the Play Store's in-app billing service interface, reduced to the calls BillingHelper makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IInAppBillingService extends IInterface {
    int RESULT_OK = 0;
    int RESULT_ITEM_UNAVAILABLE = 4;
    int RESULT_ERROR = 6;
    /**
     * Play Billing uses 1 for user cancel, 7 for already owned and 8 for not owned.
     */
    int RESULT_USER_CANCELED = 7;
    int RESULT_ITEM_ALREADY_OWNED = 8;
    int RESULT_ITEM_NOT_OWNED = 9;

    String RESPONSE_CODE = "RESPONSE_CODE";
    String DETAILS_LIST = "DETAILS_LIST";
    String BUY_INTENT = "BUY_INTENT";
    String PURCHASE_DATA_LIST = "PURCHASE_DATA_LIST";
    String SIGNATURE_LIST = "SIGNATURE_LIST";
    String PURCHASE_DATA = "PURCHASE_DATA";
    String DATA_SIGNATURE = "DATA_SIGNATURE";

    Bundle getProductDetails(String packageName, List<String> skus) throws RemoteException;

    Bundle getBuyIntent(String packageName, String sku, String developerPayload) throws RemoteException;

    Bundle getPurchases(String packageName) throws RemoteException;

    int consumePurchase(String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            // A binder from another process gives null here, not a generated proxy.
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
