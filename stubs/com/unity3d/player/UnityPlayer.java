// Stand-in for the Unity engine's player (not the engine): a plain view, and a record of every
// message sent to the game, in order, so the start and the tests can read what the game receives.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Every message, as "object method text". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    private final View view;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
        view = new FrameLayout(activity);
    }

    public View getView() {
        return view;
    }

    public boolean injectEvent(KeyEvent event) {
        return view.dispatchKeyEvent(event);
    }

    public static void UnitySendMessage(String object, String method, String text) {
        String message = object + " " + method + " " + text;
        Log.i("Unity", "UnitySendMessage " + message);
        messages.add(message);
    }
}
