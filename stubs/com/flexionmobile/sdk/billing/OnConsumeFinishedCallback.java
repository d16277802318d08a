// Stand-in for Flexion billing (not served): billing is unavailable, so every call answers unpaid.
package com.flexionmobile.sdk.billing;

public interface OnConsumeFinishedCallback {
    void onSuccess();

    void onError(BillingError error);
}
