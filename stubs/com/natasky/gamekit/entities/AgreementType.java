// Stand-in for the game kit SDK (sign-in, store, ads, tracking, share, pages; no network), see README.md.
package com.natasky.gamekit.entities;

public enum AgreementType {
    PRIVACY_AGREEMENT, USER_AGREEMENT, SUBSCRIPTION_AGREEMENT, DEREGISTER_AGREEMENT
}
