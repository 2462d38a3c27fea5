/*
 * Checks the screen's first state after a plain launch through Host: the "Music" title, all four
 * tracks in the list, the no_track text and a current time of 0:00, before anything has played.
 */
package com.prirenia.bests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio537969Test {
    /**
     * A fresh Host per test resets the shared statics and registers the service binders before
     * launch.
     */
    private final Host host = new Host();

    @Test
    public void opensWithTheTrackListAndIdleControls() {
        Audio537969 screen = host.launch(null).get();
        assertEquals("Music", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }
}
