// Stand-in for the game kit SDK (sign-in, store, ads, tracking, share, pages; no network), see README.md.
package com.natasky.gamekit.android;

import com.natasky.gamekit.entities.AgreementType;

public class NataskyGameKit {
    public static final NataskyGameKit INSTANCE = new NataskyGameKit();

    public void onFirstActivityCreated() {
        NataskyGameKitJava.record("onFirstActivityCreated");
    }

    public void showAgreement(AgreementType type) {
        NataskyGameKitJava.record("showAgreement " + type);
    }
}
