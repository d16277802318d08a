// Stand-in for Flexion billing (not served): billing is unavailable, so every call answers unpaid.
package com.flexionmobile.sdk.billing;

public interface Purchase {
    ItemType getItemType();

    PurchaseState getState();

    String getToken();

    String getOrderId();

    String getSignature();

    String toJson();
}
