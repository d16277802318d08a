// Stand-in for the game kit SDK (sign-in, store, ads, tracking, share, pages; no network), see README.md.
package com.natasky.gamekit.entities;

public class GameRole {
    public enum ServerType {
        NORMAL, TEST;

        public static final Companion Companion = new Companion();

        public static final class Companion {
            /** The type whose name matches value, ignoring case; else null. */
            public ServerType getEnumByValue(String value) {
                for (ServerType type : values()) {
                    if (type.name().equalsIgnoreCase(value)) {
                        return type;
                    }
                }
                return null;
            }
        }
    }
}
