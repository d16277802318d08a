// Stand-in for the KTPlay community SDK, which MainActivity finds by reflection: records each link.
package com.ktplay.open;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class KTPlay {
    public static final List<String> openedLinks = new ArrayList<>();

    public static void openDeepLink(String link) {
        Log.i("KTPlay", "openDeepLink " + link);
        openedLinks.add(link);
    }
}
