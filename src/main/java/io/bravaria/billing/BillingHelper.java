/*
 * startSetup must succeed before the other calls: it stores the bound service in a volatile field,
 * and every later operation reads that field once into a local and fails with the unavailable code
 * while it is null. A purchase runs in two steps: launchPurchaseFlow saves the request code, sku
 * and listener, and handleActivityResult takes and clears them when the screen returns. Inventory
 * queries and consumes each run on a new thread and post their result through the main-looper
 * handler.
 */
package io.bravaria.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing over the store's billing service: binds to it, queries product details and owned
 * purchases, runs the store's purchase screen and consumes purchases. A purchase counts only when
 * its signature (SHA1withRSA over its JSON) verifies against the app's public key. Listeners are
 * called on the main thread, except for failures found before anything was asked of the store.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";
    /**
     * Setting the package on the bind intent pins it to the store's own billing service, whatever
     * else answers the action.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    // The helper's own response codes; the store's are positive (7: the user cancelled).
    private static final int ERROR_SERVICE_UNAVAILABLE = -1;
    /**
     * Negative so they can never collide with a store code or with 0, which BillingResult treats
     * as success.
     */
    private static final int ERROR_REMOTE = -2;
    private static final int ERROR_BAD_RESPONSE = -3;
    private static final int ERROR_VERIFICATION_FAILED = -4;
    private static final int USER_CANCELLED = IInAppBillingService.RESULT_USER_CANCELED;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, String sku, PurchaseRecord purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(PurchaseRecord purchase, BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, ProductInventory inventory);
    }

    private final Context context;
    private final String publicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * Written by the connection callbacks and read from the query and consume worker threads,
     * hence volatile. It is null before setup and after a disconnect.
     */
    private volatile IInAppBillingService service;

    // The purchase screen awaiting its result, if any.
    private int purchaseRequestCode;
    private String purchaseSku;
    /**
     * Non-null only while a purchase screen is outstanding; handleActivityResult uses it as the
     * marker that a result is expected and clears it before answering.
     */
    private volatile PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String message) {
        if (debugLogging) Log.d(TAG, message);
    }

    /** Binds to the store's billing service; without a store answering, setup fails. */
    public void startSetup(final SetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface yields null for a null binder, which is the only failure this
                // callback reports after a successful bind.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    // Unbinds before reporting, so a failed setup leaves no connection behind.
                    context.unbindService(this);
                    listener.onSetupFinished(new BillingResult(ERROR_SERVICE_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                logDebug("Billing service connected.");
                listener.onSetupFinished(new BillingResult(0, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Later calls then fail with the unavailable code until onServiceConnected runs
                // again.
                service = null;
            }
        };
        boolean bound;
        try {
            bound = context.bindService(new Intent(BIND_ACTION).setPackage(STORE_PACKAGE), connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // Only a bind failure is reported here, synchronously on the caller's thread; success is
        // reported later from onServiceConnected.
        if (!bound) {
            listener.onSetupFinished(new BillingResult(ERROR_SERVICE_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Starts the store's purchase screen for result with requestCode. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String extraData) {
        // Read once, so the null check and the call see the same service even if a disconnect
        // clears the field in between.
        IInAppBillingService store = service;
        if (store == null) {
            listener.onPurchaseFinished(new BillingResult(ERROR_SERVICE_UNAVAILABLE, "Billing is not set up."), sku, null);
            return;
        }
        try {
            Bundle buy = store.getBuyIntent(context.getPackageName(), sku, extraData);
            // A missing code defaults to the bad-response code rather than 0, so a bundle without
            // one is never taken as success.
            int response = buy.getInt(IInAppBillingService.RESPONSE_CODE, ERROR_BAD_RESPONSE);
            PendingIntent screen = buy.getParcelable(IInAppBillingService.BUY_INTENT);
            if (response != 0 || screen == null) {
                // For example, a store code of 0 with no intent goes through failure() and reports
                // -3 with "(response 0)" in the message.
                listener.onPurchaseFinished(failure(response, "Unable to buy item " + sku), sku, null);
                return;
            }
            logDebug("Launching purchase screen for " + sku);
            // Saved before the screen starts so that its result, whenever it comes back, finds
            // them; a new launch overwrites an older pending one.
            purchaseRequestCode = requestCode;
            purchaseSku = sku;
            purchaseListener = listener;
            activity.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // Clears the pending state so that a later result with this request code is not
            // matched to this failed launch.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(ERROR_REMOTE, "Failed to start the purchase screen: " + e), sku, null);
        }
    }

    /** Takes the purchase screen's result (its request code only) and tells the purchase listener. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        PurchaseFinishedListener listener = purchaseListener;
        // Results for other request codes, or results when no purchase is pending, return false so
        // the caller can pass them on.
        if (listener == null || requestCode != purchaseRequestCode) return false;
        // Cleared before any listener call, so each launch gets at most one answer even if the
        // same result is delivered twice.
        purchaseListener = null;
        String sku = purchaseSku;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(USER_CANCELLED, "User cancelled."), sku, null);
            return true;
        }
        int response = data == null ? ERROR_BAD_RESPONSE : data.getIntExtra(IInAppBillingService.RESPONSE_CODE, ERROR_BAD_RESPONSE);
        String json = data == null ? null : data.getStringExtra(IInAppBillingService.PURCHASE_DATA);
        String signature = data == null ? null : data.getStringExtra(IInAppBillingService.DATA_SIGNATURE);
        // Any result other than RESULT_OK, a nonzero store code, or missing data or signature
        // fails; failure() keeps the store's code when it is nonzero.
        if (resultCode != Activity.RESULT_OK || response != 0 || json == null || signature == null) {
            listener.onPurchaseFinished(failure(response, "Purchase of " + sku + " failed, result " + resultCode), sku, null);
            return true;
        }
        PurchaseRecord purchase;
        try {
            purchase = new PurchaseRecord(json, signature);
        } catch (JSONException e) {
            listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE, "Failed to parse purchase data."), sku, null);
            return true;
        }
        // The check covers the exact JSON string the store returned, so that string must not be
        // reformatted before this point.
        if (!verify(json, signature)) {
            listener.onPurchaseFinished(new BillingResult(ERROR_VERIFICATION_FAILED, "Signature verification failed for sku " + sku), sku, null);
            return true;
        }
        logDebug("Purchase successful: " + json);
        listener.onPurchaseFinished(new BillingResult(0, "Success"), sku, purchase);
        return true;
    }

    /** Queries owned purchases and, with querySkuDetails, the details of skus, off the main thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ProductInventory inventory = new ProductInventory();
                // Runs on this worker thread because the calls to the service block; the inventory
                // is filled here and reaches the main thread only after the query returns.
                final BillingResult result = queryInventory(querySkuDetails, skus, inventory);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed query hands the listener null instead of a partly filled
                        // inventory.
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                    }
                });
            }
        }, "BillingHelper query").start();
    }

    private BillingResult queryInventory(boolean querySkuDetails, List<String> skus, ProductInventory inventory) {
        IInAppBillingService store = service;
        if (store == null) return new BillingResult(ERROR_SERVICE_UNAVAILABLE, "Billing is not set up.");
        try {
            Bundle owned = store.getPurchases(context.getPackageName());
            int response = owned.getInt(IInAppBillingService.RESPONSE_CODE, ERROR_BAD_RESPONSE);
            ArrayList<String> data = owned.getStringArrayList(IInAppBillingService.PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(IInAppBillingService.SIGNATURE_LIST);
            // The two lists pair up by index, so unequal sizes fail the whole query rather than
            // mismatching data and signatures.
            if (response != 0 || data == null || signatures == null || data.size() != signatures.size()) {
                return failure(response, "Error refreshing inventory (querying owned items)");
            }
            for (int i = 0; i < data.size(); i++) {
                // Each owned purchase is verified before it is parsed. One that fails is logged
                // and skipped while the rest still count, but unparsable JSON in a verified one
                // ends the query with the bad-response code.
                if (verify(data.get(i), signatures.get(i))) {
                    inventory.addPurchase(new PurchaseRecord(data.get(i), signatures.get(i)));
                } else {
                    Log.w(TAG, "Owned purchase not counted, its signature does not verify: " + data.get(i));
                }
            }
            if (querySkuDetails) {
                // Asked only after the owned purchases succeeded; a failure here returns a failure
                // result, so the listener gets null and the purchases already added are not
                // delivered.
                Bundle details = store.getProductDetails(context.getPackageName(), skus);
                response = details.getInt(IInAppBillingService.RESPONSE_CODE, ERROR_BAD_RESPONSE);
                ArrayList<String> list = details.getStringArrayList(IInAppBillingService.DETAILS_LIST);
                if (response != 0 || list == null) {
                    return failure(response, "Error refreshing inventory (querying prices of items)");
                }
                for (String json : list) {
                    inventory.addProductDetails(new ProductDetails(json));
                }
            }
            return new BillingResult(0, "Inventory refresh successful.");
        } catch (RemoteException e) {
            return new BillingResult(ERROR_REMOTE, "Remote exception while refreshing inventory: " + e);
        } catch (JSONException e) {
            return new BillingResult(ERROR_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory: " + e);
        }
    }

    /** Consumes the purchase at the store, off the main thread. */
    public void consumeAsync(final PurchaseRecord purchase, final ConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BillingResult result = consume(purchase);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }, "BillingHelper consume").start();
    }

    /**
     * Consumes by the purchase token; this method does not touch any inventory.
     */
    private BillingResult consume(PurchaseRecord purchase) {
        IInAppBillingService store = service;
        if (store == null) return new BillingResult(ERROR_SERVICE_UNAVAILABLE, "Billing is not set up.");
        try {
            int response = store.consumePurchase(context.getPackageName(), purchase.getPurchaseId());
            if (response != 0) return failure(response, "Error consuming sku " + purchase.getSku());
            return new BillingResult(0, "Successfully consumed sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new BillingResult(ERROR_REMOTE, "Remote exception while consuming: " + e);
        }
    }

    private static BillingResult failure(int response, String message) {
        // Maps a store code of 0 to the bad-response code so that an error path can never report
        // success, while the message still shows the original code. For example, failure(0, "x")
        // gives -3 with "x (response 0)", and failure(7, "x") keeps 7.
        return new BillingResult(response != 0 ? response : ERROR_BAD_RESPONSE, message + " (response " + response + ")");
    }

    /** Whether signature is the SHA1withRSA signature of json under the app's public key. */
    private boolean verify(String json, String signature) {
        // Without a key or a signature nothing can verify, so both count as a failed check rather
        // than an exception.
        if (publicKey == null || signature == null) return false;
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            verifier.update(json.getBytes(StandardCharsets.UTF_8));
            // Bad base64 makes the decoder throw IllegalArgumentException, which is caught below
            // and counted as a failed check, like a bad key or an algorithm error.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
