package io.bravaria.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase read from the store's purchase JSON, kept with the store's signature of it. */
public class PurchaseRecord {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String purchaseId;
    private final String packageName;
    private final int purchaseState;

    public PurchaseRecord(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        originalJson = json;
        this.signature = signature;
        sku = o.getString("productId");
        purchaseId = o.getString("purchaseToken");
        packageName = o.optString("packageName");
        purchaseState = o.optInt("purchaseState");
    }

    public String getSku() {
        return sku;
    }

    /** The purchase token, which consumes the purchase at the store. */
    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPackageName() {
        return packageName;
    }

    /** 0 purchased. */
    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseRecord: " + originalJson;
    }
}
