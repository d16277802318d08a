package com.alpha.mpsen.android;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;

public class ScreenAdapterUtil {
    /**
     * True when the window's insets report a display cutout (Android 9 and later). False before the
     * window is attached, since it has no insets then.
     */
    public static boolean hasNotchScreen(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }
}
