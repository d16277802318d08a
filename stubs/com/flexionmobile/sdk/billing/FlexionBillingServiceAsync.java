// Stand-in for Flexion billing (not served): billing is unavailable, so every call answers unpaid.
package com.flexionmobile.sdk.billing;

import android.app.Activity;

import java.util.List;

public class FlexionBillingServiceAsync {
    private static BillingError unavailable() {
        return new BillingError(BillingError.ResponseType.BILLING_UNAVAILABLE);
    }

    public void isBillingSupported(ItemType itemType, OnQueryBillingSupportedCallback callback) {
        callback.onError(unavailable());
    }

    public void getItemDetails(ItemType itemType, List<String> itemIds, OnQueryItemDetailsFinishedCallback callback) {
        callback.onError(unavailable());
    }

    public void getPurchases(ItemType itemType, List<String> itemIds, OnQueryGetPurchasesFinishedCallback callback) {
        callback.onError(unavailable());
    }

    public void launchPurchaseFlow(Activity activity, String itemId, ItemType itemType, String payload,
                                   OnPurchaseFinishedCallback callback) {
        callback.onError(unavailable());
    }

    public void consumePurchase(String token, OnConsumeFinishedCallback callback) {
        callback.onError(unavailable());
    }

    public void dispose() {
    }
}
