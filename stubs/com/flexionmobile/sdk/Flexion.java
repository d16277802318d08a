// Stand-in for Flexion billing (not served): billing is unavailable, so every call answers unpaid.
package com.flexionmobile.sdk;

import android.app.Activity;

import com.flexionmobile.sdk.billing.FlexionBillingServiceAsync;

public class Flexion {
    public static FlexionBillingServiceAsync createBillingService(Activity activity) {
        return new FlexionBillingServiceAsync();
    }
}
