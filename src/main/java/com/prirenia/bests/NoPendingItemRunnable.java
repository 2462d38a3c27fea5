/*
 * Ends a track-info request that could not be served by removing dialog 3 and posting a long
 * toast; it keeps only the activity reference.
 */
package com.prirenia.bests;

import android.widget.Toast;

/*
	Closes the dialog and shows that the track info could not be got.
*/

final class NoPendingItemRunnable implements Runnable {
	final Audio537969 audio;

	NoPendingItemRunnable (final Audio537969 activity) {
		audio = activity;
	}

	@Override
	public final void run () {
		// Dialog 3 is removed first so the toast is not left behind it.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
