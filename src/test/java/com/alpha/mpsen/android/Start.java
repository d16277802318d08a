package com.alpha.mpsen.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric creates GlobalApplication from the manifest and takes MainActivity through
 * create, start and resume; then the game's boot call, startActivity(). Prints every message the
 * game received. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.startActivity();
        shadowOf(Looper.getMainLooper()).idle();
        for (String message : UnityPlayer.messages) {
            System.out.println(message);
        }
    }
}
