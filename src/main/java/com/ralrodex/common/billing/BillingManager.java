/*
 * Wraps one BillingClient whose purchase results come back to this same object, so the
 * subscription query and the purchase flow both pass the same response-code check before the
 * listener hears of them. The constructor returns before setup is done. Only a setup that finishes
 * with OK announces itself and queries subscriptions, and nothing here retries a failed
 * connection.
 */
package com.ralrodex.common.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Talks to Play Billing for one activity. Once connected it tells the listener and hands it the
 * user's subscriptions; initiatePurchaseFlow starts a purchase, whose outcome arrives the same way.
 * Only answers with the OK response reach the listener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingUpdatesListener listener;
    private final BillingClient billingClient;

    public BillingManager(Activity activity, final BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Registering this object as the client's listener routes every purchase-flow outcome into
        // onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // Setup is announced first, and the stored subscriptions follow in the same
                    // callback.
                    listener.onBillingClientSetupFinished();
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    // The query result goes through this class's own handler, so a failed query is
                    // dropped just as a failed purchase would be.
                    onPurchasesUpdated(result.getResponseCode(), result.getPurchasesList());
                }
            }
        });
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build());
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Any other code, such as a cancelled purchase flow, is dropped without a word.
        if (responseCode == BillingClient.BillingResponse.OK) {
            listener.onPurchasesUpdated(purchases);
        }
    }
}
