/*
 * Tests xtPurchase, the billing bridge the engine calls. It runs against InAppBillingService and
 * PurchaseActivity from com.android.vending.billing, registered so that binding the store's
 * billing action reaches them. Each test clears xtPurchase's static helper and inventory, makes a
 * fresh RSA key pair and launches the activity. startStore binds the service, lists products a and
 * b and signs with the private key, and init hands xtPurchase the matching public key in Base64
 * and waits for the connection result. Results come from engine calls named connection,
 * queryInventory or purchase; ShadowLog is cleared before each step so only that step's lines are
 * seen.
 */
package io.bravaria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private xtActivity activity;
    private InAppBillingService store;
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        // xtPurchase keeps its helper and inventory in static fields, so they are reset here or a
        // previous test's connection and purchases would carry over.
        xtPurchase.helper = null;
        xtPurchase.inventory = null;
        keys = newKeys();
        activity = TestApp.launch();
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Each call makes an unrelated pair, so a second pair's private key signs purchases that
        // the first pair's public key fails to verify.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** The store answers the billing binding, knows a, b and signs with the test's key. */
    private void startStore() {
        store = Robolectric.buildService(InAppBillingService.class).create().get();
        // The bind intent expected from xtPurchase: this action aimed at the com.android.vending
        // package, answered with the service's binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(bind));
        // Prices are in micros: 1990000 is 1.99 and 500000 is 0.50, shown in query results as
        // 1.990000 and 0.500000.
        store.putProduct("a", "Gems", "A bag of gems", 1990000, "USD");
        store.putProduct("b", "Coins", "Coins", 500000, "EUR");
        store.setSigningKey(keys.getPrivate());
    }

    private void init() {
        ShadowLog.clear();
        // NO_WRAP keeps the encoded public key on one line without line breaks.
        xtPurchase.init(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        await("connection");
    }

    /** What reached the engine from xtPurchase since the last clear. */
    private static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (String call : TestApp.engineCalls()) {
            // Keeps only lines of the three xtPurchase families: a word-character suffix, then
            // optional space-separated arguments.
            if (call.matches("(connection|queryInventory|purchase)\\w+( .*)?")) calls.add(call);
        }
        return calls;
    }

    /** Runs the main looper until the engine hears a call starting with prefix; returns that line. */
    private static String await(String prefix) {
        // Waits up to 10 s, idling the main looper and checking every 5 ms; it returns the first
        // matching line since the last clear, so callers clear first or an older result would be
        // returned.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String call : calls()) {
                if (call.startsWith(prefix)) return call;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure message lists the lines that did arrive.
        throw new AssertionError("no " + prefix + " in " + calls());
    }

    private List<String> query(String... skus) {
        ShadowLog.clear();
        // Clears first, so the returned list holds only this query's lines: the result, then one
        // line per owned purchase that verifies.
        xtPurchase.queryInventory(activity, skus);
        await("queryInventory");
        return calls();
    }

    /** purchase(sku) as the engine calls it, then the store's screen run and its result handed back. */
    private Intent buy(String sku) {
        ShadowLog.clear();
        xtPurchase.purchase(activity, sku, "payload-1");
        // purchase launches the store's intent sender under request code 360097, and the started
        // activity is the store screen.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(360097, request.requestCode);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Creating PurchaseActivity sets its result at once; that result goes back to the
        // activity's onActivityResult under the same request code.
        Activity ended = Robolectric.buildActivity(PurchaseActivity.class, screen).create().get();
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(ended).getResultCode(), shadowOf(ended).getResultIntent());
        await("purchase");
        return shadowOf(ended).getResultIntent();
    }

    /**
     * The success line expected: full purchase JSON, package name, sku, purchase token and
     * signature, separated by spaces.
     */
    private static String succeeded(Intent result, String sku) throws Exception {
        String json = result.getStringExtra("PURCHASE_DATA");
        JSONObject o = new JSONObject(json);
        return "purchaseSucceeded " + json + " " + o.getString("packageName") + " " + sku + " "
                + o.getString("purchaseToken") + " " + result.getStringExtra("DATA_SIGNATURE");
    }

    @Test
    public void initConnectsToTheStoreOrFails() {
        init();
        // With no store bound, init reports connectionFailed with a reason.
        assertTrue(await("connection").startsWith("connectionFailed "));
        startStore();
        init();
        assertEquals("connectionSucceeded", await("connection"));
    }

    @Test
    public void queryReportsKnownProductsInOrderAndOwnedPurchases() throws Exception {
        startStore();
        init();
        // The unknown x is left out and the count is 2, with b before a in the order asked; each
        // product reads sku|title|description|price|currency.
        assertEquals("queryInventorySucceeded 2 [b|Coins|Coins|0.500000|EUR] [a|Gems|A bag of gems|1.990000|USD]",
                query("b", "x", "a").get(0));
        store.setCompletesPurchases(true);
        String bought = succeeded(buy("a"), "a");
        // Index 1, after the result line, is the owned purchase; a second query gives the same
        // answer.
        assertEquals(bought, query("a").get(1));
        assertEquals(bought, query("a").get(1));
    }

    @Test
    public void queryFailsOnStoreErrorAndSkipsUnverifiedPurchases() throws Exception {
        startStore();
        init();
        query("a");
        store.setCompletesPurchases(true);
        // Signing with another pair's key makes verification fail: the store still returns
        // PURCHASE_DATA, yet the query lists no owned purchase.
        store.setSigningKey(newKeys().getPrivate());
        assertTrue(buy("a").hasExtra("PURCHASE_DATA"));
        assertEquals(1, query("a").size());
        // A store error code makes the query report queryInventoryFailed.
        store.setFailure(6);
        assertTrue(query("a").get(0).startsWith("queryInventoryFailed "));
    }

    @Test
    public void purchaseOfSignedResultSucceeds() throws Exception {
        startStore();
        init();
        query("a");
        store.setCompletesPurchases(true);
        Intent result = buy("a");
        assertEquals(succeeded(result, "a"), await("purchase"));
        // The payload passed to purchase is carried into the purchase data as developerPayload.
        assertTrue(result.getStringExtra("PURCHASE_DATA").contains("\"developerPayload\":\"payload-1\""));
    }

    @Test
    public void purchaseFailures() throws Exception {
        startStore();
        init();
        query("a");
        buy("a");
        // The flag after the sku is true when the store does not complete the purchase, and false
        // for a signature that fails or for an unknown sku.
        assertTrue(await("purchase").startsWith("purchaseFailed a true "));
        store.setCompletesPurchases(true);
        store.setSigningKey(newKeys().getPrivate());
        buy("a");
        assertTrue(await("purchase").startsWith("purchaseFailed a false "));
        ShadowLog.clear();
        // The unknown sku x fails with a false flag.
        xtPurchase.purchase(activity, "x", "p");
        assertTrue(await("purchase").startsWith("purchaseFailed x false "));
        xtPurchase.purchase(activity, "b", "p");
        // 9002 is not the purchase request code, so handleActivityResult declines it and returns
        // false.
        assertFalse(xtPurchase.handleActivityResult(9002, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void consumeDropsThePurchase() throws Exception {
        startStore();
        init();
        query("a");
        store.setCompletesPurchases(true);
        Intent result = buy("a");
        String token = new JSONObject(result.getStringExtra("PURCHASE_DATA")).getString("purchaseToken");
        // An unknown token consumes nothing: the query still lists the result and the owned
        // purchase.
        xtPurchase.consume(activity, "unknown");
        assertEquals(2, query("a").size());
        xtPurchase.consume(activity, token);
        // Consumption finishes asynchronously, so this polls for up to 10 s until the inventory no
        // longer holds a purchase for a.
        for (long end = System.currentTimeMillis() + 10000; xtPurchase.inventory.getPurchase("a") != null
                && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(xtPurchase.inventory.getPurchase("a"));
        assertEquals(1, query("a").size());
    }
}
