// Stand-in for the game kit SDK (sign-in, store, ads, tracking, share, pages; no network), see README.md.
package com.natasky.gamekit.android.converjava;

public interface Listener<T> {
    void onCallback(T value);
}
