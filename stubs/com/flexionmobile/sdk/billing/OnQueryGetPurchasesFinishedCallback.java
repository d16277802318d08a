// Stand-in for Flexion billing (not served): billing is unavailable, so every call answers unpaid.
package com.flexionmobile.sdk.billing;

import java.util.Map;

public interface OnQueryGetPurchasesFinishedCallback {
    void onSuccess(ItemType itemType, Map<String, Purchase> purchases);

    void onError(BillingError error);
}
