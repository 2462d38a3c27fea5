package com.prirenia.bests;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: no ads are loaded and the ad
 * layout stays empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout layout) {
    }

    public static void resume() {
    }
}
