// Stand-in for the Play Store's purchase screen: ends cancelled unless the store is set to complete purchases.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InAppBillingService store = InAppBillingService.running;
        Intent data = store == null ? null : store.completePurchase(getIntent());
        if (data == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra(IInAppBillingService.RESPONSE_CODE,
                    IInAppBillingService.RESULT_USER_CANCELED));
        } else {
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
