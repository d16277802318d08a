// Stand-in for the game kit SDK (sign-in, store, ads, tracking, share, pages; no network), see README.md.
package com.natasky.gamekit.android.utils.consent;

public class ConsentConfig {
    public ConsentConfig(String accountId, String codeId, String host, String appName, String language) {
    }
}
