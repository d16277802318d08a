// Stand-in for Flexion billing (not served): billing is unavailable, so every call answers unpaid.
package com.flexionmobile.sdk.billing;

import java.util.Map;

public interface OnQueryItemDetailsFinishedCallback {
    void onSuccess(ItemType itemType, Map<String, Item> items);

    void onError(BillingError error);
}
