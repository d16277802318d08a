// Stand-in for the game kit SDK (sign-in, store, ads, tracking, share, pages; no network), see README.md.
package com.natasky.gamekit.globals;

public enum Language {
    ENGLISH, GERMAN, FRENCH, SPANISH, PORTUGUESE, RUSSIAN, TURKISH, CHINESE_TRADITIONAL, KOREAN
}
