// Stand-in for the game kit SDK (sign-in, store, ads, tracking, share, pages; no network), see README.md.
package com.natasky.gamekit.entities;

public enum ConnectPlatform {
    FACEBOOK
}
