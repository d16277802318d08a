// Stand-in for Flexion billing (not served): billing is unavailable, so every call answers unpaid.
package com.flexionmobile.sdk.billing;

public interface Item {
    String getTitle();

    String getDescription();

    String getPrice();

    long getPriceAmountMicros();

    String getPriceCurrencyCode();
}
