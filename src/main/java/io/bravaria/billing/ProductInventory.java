/*
 * Keeps two insertion-ordered maps keyed by sku, guarded by the instance lock because a query's
 * worker thread fills them while other threads read. A second entry for the same sku replaces the
 * first but keeps its original position.
 */
package io.bravaria.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Product details and owned purchases by sku, as a query found them. */
public class ProductInventory {
    private final Map<String, ProductDetails> details = new LinkedHashMap<>();
    private final Map<String, PurchaseRecord> purchases = new LinkedHashMap<>();

    public synchronized ProductDetails getProductDetails(String sku) {
        return details.get(sku);
    }

    synchronized void addProductDetails(ProductDetails product) {
        details.put(product.getSku(), product);
    }

    public synchronized PurchaseRecord getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * Returns copies, so callers can iterate while purchases are added or removed.
     */
    public synchronized List<String> getAllOwnedSkus() {
        return new ArrayList<>(purchases.keySet());
    }

    public synchronized List<PurchaseRecord> getAllPurchases() {
        return new ArrayList<>(purchases.values());
    }

    public synchronized void addPurchase(PurchaseRecord purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public synchronized void removePurchase(String sku) {
        purchases.remove(sku);
    }
}
