/*
 * Reads a single stored setting; a missing key yields null, which PlayerType.of turns into STREAM,
 * as it does with any unknown name.
 */
package com.prirenia.bests;

import android.content.Context;

public class PodcastPreferences {

    /** The player type stored under "playerType" in the "PodcastPreferences" file, STREAM if none. */
    public static PlayerType readPlayerType(Context context) {
        return PlayerType.of(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("playerType", null));
    }
}
