/*
 * Connects native code to BillingHelper for in-app purchases. init builds the static helper and
 * starts setup, then reports the outcome through connectionSucceeded or connectionFailed.
 * queryInventory, purchase and consume start helper operations on the UI thread. Results return
 * through onQueryInventoryResult, onPurchaseResult and consumeListener, which update the shared
 * static inventory and call back into native code. Before init, a null helper makes these calls
 * only log. consume also needs an inventory from an earlier query.
 */
package io.bravaria;

import android.app.NativeActivity;
import android.content.Intent;
import android.util.Log;

import io.bravaria.billing.BillingHelper;
import io.bravaria.billing.BillingResult;
import io.bravaria.billing.ProductDetails;
import io.bravaria.billing.ProductInventory;
import io.bravaria.billing.PurchaseRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class xtPurchase {

    // The helper object
    static BillingHelper helper;
    /**
     * Set to the result of the first query and never replaced by later ones; purchases and
     * consumes change it in place.
     */
    static ProductInventory inventory;

    @xtJNIAccess
    public static void init(final NativeActivity activity, String publicKey) {
        // Create the helper
        Log.d("xtPurchase", "Creating IAB helper");
        // Each call builds a new helper over the given public key.
        helper = new BillingHelper(activity, publicKey);

        // enable debug logging (for a production application, you should set this to false).
        helper.enableDebugLogging(false);

        // Start setup; the listener is called once setup completes.
        Log.d("xtPurchase", "Starting setup.");
        helper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d("xtPurchase", "Setup finished.");

                // A failed setup goes to connectionFailed with the result's message and stops
                // there; a success calls connectionSucceeded.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d("xtPurchase", "Problem setting up in-app billing: " + result);
                    connectionFailed(result.getMessage());
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (helper == null) return;

                // IAB is fully set up.
                Log.d("xtPurchase", "Setup successful.");
                connectionSucceeded();
            }
        });
    }

    /**
     * Returns false when there is no helper; otherwise the helper decides whether the result is
     * its own.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (helper==null) return false;
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs when a query started by queryInventory completes. The kept inventory is set before the
     * failure check, so a failed first query still supplies it.
     */
    public static void onQueryInventoryResult(String[] skus, BillingResult result, ProductInventory inv) {
        Log.d("xtPurchase", "Query inventory finished.");

        // Have we been disposed of in the meantime? If so, quit.
        if (inventory == null) inventory = inv;
        if (helper == null) return;

        // Is it a failure?
        if (result.isFailure()) {
            queryInventoryFailed(result.getMessage());
            Log.d("xtPurchase", "Failed to query inventory: " + result);
            return;
        }

        Log.d("xtPurchase", "Query inventory was successful.");

         List<Product> sendList = new ArrayList<>();

        for (String sku : skus) {
            ProductDetails details = inv.getProductDetails(sku);
            if (details!=null) {
                Log.d("xtPurchase", "ProductID:" + sku + " " + details.getPrice());
                // The price goes from micros to units as a float: 990000 micros becomes 0.99. SKUs
                // with no details are skipped.
                sendList.add(new Product(sku, details.getTitle(), details.getDescription(), (float)details.getPriceMicros()/1000000.f, details.getCurrency()));
            }
            else
                Log.d("xtPurchase", "ProductID:" + sku + " not found");
        }
        // The array is sent even when it is empty.
        queryInventorySucceeded(sendList.toArray(new Product[sendList.size()]));

        List<String> skuList = inv.getAllOwnedSkus();
        for (String sku : skuList) {
            PurchaseRecord purchase = inv.getPurchase(sku);
            // Owned records whose state is 0 are replayed to native code through
            // purchaseSucceeded.
            if (purchase.getPurchaseState()==0) {
                purchaseSucceeded(purchase.getOriginalJson(), purchase.getPackageName(), sku, purchase.getPurchaseId(), purchase.getSignature());
            }
        }
    }

    public static void onPurchaseResult(BillingResult result, String sku, PurchaseRecord purchase) {
        Log.d("xtPurchase", "Purchase finished: " + result + ", purchase: " + purchase + ", sku: " + sku);

        // if we were disposed of in the meantime, quit.
        if (helper == null) return;

        if (result.isFailure()) {
            Log.d("xtPurchase", "Error purchasing: " + result);
            // userCancelled is true only when the response code equals 7.
            purchaseFailed(sku, result.getResponse()==7, result.getMessage());
            return;
        }

        // The purchase is recorded so that consume can find it by its purchase id.
        inventory.addPurchase(purchase);

        Log.d("xtPurchase", "Purchase successful.");

        purchaseSucceeded(purchase.getOriginalJson(), purchase.getPackageName(), sku, purchase.getPurchaseId(), purchase.getSignature());
    }

    /**
     * Shared by every consume call. A success removes the record by SKU so it is not replayed; a
     * failure only logs and tells native code nothing.
     */
    static BillingHelper.ConsumeFinishedListener consumeListener = new BillingHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(PurchaseRecord purchase, BillingResult result) {
            Log.d("xtPurchase", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (helper == null) return;

            String sku = purchase.getSku();
            if (result.isSuccess()) {
                inventory.removePurchase(sku);
                Log.d("xtPurchase", "Consume successful");
            }
            else {
                Log.d("xtPurchase", "Error while consuming: " + result);
            }
        }
    };

    @xtJNIAccess
    public static void purchase(final NativeActivity activity, final String sku, final String data) {
        Log.d("xtPurchase", "purchase("+sku+")");
        if (helper != null) {
            Log.d("xtPurchase", "purchase() : launchPurchaseFlow() ");
            BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
                @Override
                public void onPurchaseFinished(BillingResult result, String skuToBuy, PurchaseRecord purchase) {
                    // Passes the SKU captured from purchase(), not skuToBuy from the callback.
                    onPurchaseResult(result, sku, purchase);
                }

            };
            // The helper matches results by this request code, so the host activity must forward
            // its results through handleActivityResult.
            helper.launchPurchaseFlow(activity, sku, 360097, purchaseListener, data);
        }
        else {
            Log.d("xtPurchase", "mHelper is null!");
        }

    }

    @xtJNIAccess
    public static void consume(final NativeActivity activity, final String sku) {
        Log.d("xtPurchase", "consume("+sku+")");
        // Check if we are initialized and already got inventory
        if (helper != null && inventory != null) {

            Collection<PurchaseRecord> purchases = inventory.getAllPurchases();
            for (PurchaseRecord purchase : purchases) {
                // The sku argument is compared against each record's purchase id, which is the
                // value sent to native code as consumablePurchaseId. Only the first match is
                // consumed; if nothing matches, nothing is logged or reported.
                if (purchase.getPurchaseId().equals(sku)) {
                    // found!
                    Log.d("xtPurchase", "Purchase found, sku " + purchase.getSku());


                    // The new thread only posts to the UI thread, so consumeAsync starts there.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    helper.consumeAsync(purchase, consumeListener);
                                }
                            });
                        }
                    };
                    thread.start();

                    return;
                }
            }
        }
        else
            Log.d("xtPurchase", "mHelper is null!");
    }


    @xtJNIAccess
    public static void queryInventory(final NativeActivity activity, String[] skus) {
        Log.d("xtPurchase", "queryInventory");

        for (String sku : skus) {
            Log.d("xtPurchase", "  will query " + sku);
        }
        // With no helper, the SKUs are only logged and native code receives no callback.
        if (helper != null) {
            Log.d("xtPurchase", "mHelper.queryInventoryAsync");

            Thread thread = new Thread() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            helper.queryInventoryAsync(true, Arrays.asList(skus), new BillingHelper.QueryInventoryListener() {
                                @Override
                                public void onQueryInventoryFinished(BillingResult result, ProductInventory inv) {
                                    onQueryInventoryResult(skus, result, inv);
                                }
                            });
                        }
                    });
                }
            };
            thread.start();
        }
    }

    /**
     * Leaves helper and inventory as they are.
     */
    @xtJNIAccess
    public static void deinit() {
    }

    /**
     * Read by native code through its annotated fields. price is in currency units and unit holds
     * the currency from the product details.
     */
    @xtJNIAccess
    public static class Product {

        @xtJNIAccess
        public String productId;
        @xtJNIAccess
        public String title;
        @xtJNIAccess
        public String desc;
        @xtJNIAccess
        public float price;
        @xtJNIAccess
        public String unit;

        public Product(String productId, String title, String desc, float price, String unit) {
            this.productId = productId;
            this.title = title;
            this.desc = desc;
            this.price = price;
            this.unit = unit;
        }
    }

    public static native void queryInventorySucceeded(Product[] productsPayload);

    public static native void queryInventoryFailed(String messagePayload);

    /**
     * consumablePurchaseId is the value consume() later expects as its sku argument.
     */
    public static native void purchaseSucceeded(String purchaseDetails, String packageName, String productId, String consumablePurchaseId, String signature);

    /**
     * userCancelled comes from the response-code check in onPurchaseResult.
     */
    public static native void purchaseFailed(String productId, boolean userCancelled, String message);

    public static native void connectionSucceeded();

    public static native void connectionFailed(String message);
}
