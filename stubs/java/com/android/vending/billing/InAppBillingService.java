// Stand-in for the Play Store's billing service: knows no product and no purchase unless a test sets them.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends Service {
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_PAYLOAD = "payload";
    static final String EXTRA_PACKAGE = "package";

    static volatile InAppBillingService running;

    /**
     * Products and purchases live only in this instance's memory and vanish with the service,
     * while Play keeps purchases on its servers.
     */
    private final Map<String, String> products = new LinkedHashMap<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // token -> json, signature, sku
    private PrivateKey signingKey;
    private boolean completesPurchases;
    private int failure = RESULT_OK;

    private static final int RESULT_OK = IInAppBillingService.RESULT_OK;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public synchronized void putProduct(String sku, String title, String description, long priceMicros, String currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        try {
            products.put(sku, new JSONObject().put("productId", sku).put("title", title)
                    .put("description", description).put("price", format.format(priceMicros / 1e6))
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void setSigningKey(PrivateKey key) {
        signingKey = key;
    }

    public synchronized void setCompletesPurchases(boolean completes) {
        completesPurchases = completes;
    }

    public synchronized void setFailure(int code) {
        failure = code;
    }

    synchronized Intent completePurchase(Intent screen) {
        if (!completesPurchases) return null;
        Intent data = new Intent();
        String sku = screen.getStringExtra(EXTRA_SKU);
        if (failure != RESULT_OK || signingKey == null || !products.containsKey(sku)) {
            return data.putExtra(IInAppBillingService.RESPONSE_CODE, failure != RESULT_OK ? failure : IInAppBillingService.RESULT_ERROR);
        }
        try {
            String token = UUID.randomUUID().toString();
            String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", screen.getStringExtra(EXTRA_PACKAGE)).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", screen.getStringExtra(EXTRA_PAYLOAD)).put("purchaseToken", token).toString();
            // Play signs purchase data with the app's own licensing key; here a test sets the key,
            // and with none set the purchase ends with RESULT_ERROR.
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey);
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            owned.put(token, new String[] {json, signature, sku});
            return data.putExtra(IInAppBillingService.RESPONSE_CODE, RESULT_OK)
                    .putExtra(IInAppBillingService.PURCHASE_DATA, json)
                    .putExtra(IInAppBillingService.DATA_SIGNATURE, signature);
        } catch (JSONException | GeneralSecurityException e) {
            return data.putExtra(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.RESULT_ERROR);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt(IInAppBillingService.RESPONSE_CODE, code);
        return bundle;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getProductDetails(String packageName, List<String> skus) {
            synchronized (InAppBillingService.this) {
                if (failure != RESULT_OK) return response(failure);
                ArrayList<String> details = new ArrayList<>();
                for (String sku : skus) {
                    if (products.containsKey(sku)) details.add(products.get(sku));
                }
                Bundle bundle = response(RESULT_OK);
                bundle.putStringArrayList(IInAppBillingService.DETAILS_LIST, details);
                return bundle;
            }
        }

        @Override
        public Bundle getBuyIntent(String packageName, String sku, String developerPayload) {
            synchronized (InAppBillingService.this) {
                if (failure != RESULT_OK) return response(failure);
                if (!products.containsKey(sku)) return response(IInAppBillingService.RESULT_ITEM_UNAVAILABLE);
                for (String[] purchase : owned.values()) {
                    if (purchase[2].equals(sku)) {
                        return response(IInAppBillingService.RESULT_ITEM_ALREADY_OWNED);
                    }
                }
                Intent screen = new Intent(InAppBillingService.this, PurchaseActivity.class)
                        .putExtra(EXTRA_SKU, sku).putExtra(EXTRA_PAYLOAD, developerPayload)
                        .putExtra(EXTRA_PACKAGE, packageName);
                Bundle bundle = response(RESULT_OK);
                bundle.putParcelable(IInAppBillingService.BUY_INTENT, PendingIntent.getActivity(InAppBillingService.this, 0,
                        screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                return bundle;
            }
        }

        @Override
        public Bundle getPurchases(String packageName) {
            synchronized (InAppBillingService.this) {
                if (failure != RESULT_OK) return response(failure);
                // packageName is ignored: every kept purchase is listed whatever package asks,
                // while Play lists only the caller's own.
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                for (String[] purchase : owned.values()) {
                    data.add(purchase[0]);
                    signatures.add(purchase[1]);
                }
                Bundle bundle = response(RESULT_OK);
                bundle.putStringArrayList(IInAppBillingService.PURCHASE_DATA_LIST, data);
                bundle.putStringArrayList(IInAppBillingService.SIGNATURE_LIST, signatures);
                return bundle;
            }
        }

        @Override
        public int consumePurchase(String packageName, String purchaseToken) {
            synchronized (InAppBillingService.this) {
                if (failure != RESULT_OK) return failure;
                // packageName is ignored here as well, so any kept token is consumed for any
                // package.
                return owned.remove(purchaseToken) != null ? RESULT_OK : IInAppBillingService.RESULT_ITEM_NOT_OWNED;
            }
        }
    };
}
