// Stand-in for Flexion billing (not served): billing is unavailable, so every call answers unpaid.
package com.flexionmobile.sdk.billing;

public enum ItemType {
    IN_APP, SUBSCRIPTION
}
