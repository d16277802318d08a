// Stand-in for Flexion billing (not served): billing is unavailable, so every call answers unpaid.
package com.flexionmobile.sdk.billing;

public class BillingError {
    public enum ResponseType {
        BILLING_UNAVAILABLE
    }

    private final ResponseType responseType;

    public BillingError(ResponseType responseType) {
        this.responseType = responseType;
    }

    public ResponseType getResponseType() {
        return responseType;
    }
}
