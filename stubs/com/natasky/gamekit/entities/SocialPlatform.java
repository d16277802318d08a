// Stand-in for the game kit SDK (sign-in, store, ads, tracking, share, pages; no network), see README.md.
package com.natasky.gamekit.entities;

public enum SocialPlatform {
    FACEBOOK;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        /** The platform whose name matches value, ignoring case; else fallback. */
        public SocialPlatform getEnumByValue(String value, SocialPlatform fallback) {
            for (SocialPlatform platform : values()) {
                if (platform.name().equalsIgnoreCase(value)) {
                    return platform;
                }
            }
            return fallback;
        }
    }
}
