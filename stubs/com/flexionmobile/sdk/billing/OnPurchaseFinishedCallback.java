// Stand-in for Flexion billing (not served): billing is unavailable, so every call answers unpaid.
package com.flexionmobile.sdk.billing;

public interface OnPurchaseFinishedCallback {
    void onSuccess(Purchase purchase);

    void onPending(Purchase purchase);

    void onUserCanceled();

    void onError(BillingError error);
}
