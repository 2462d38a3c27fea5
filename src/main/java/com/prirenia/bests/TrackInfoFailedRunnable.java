/*
 * Posted when the lookup cannot supply metadata. It swaps the progress dialog for the info dialog,
 * filling it from the item alone.
 */
package com.prirenia.bests;

/*
	Shows the track info dialog with only the item's own title and description.
*/

final class TrackInfoFailedRunnable implements Runnable {
	final Audio537969 audio;
	final AudioItem item;

	TrackInfoFailedRunnable (final Audio537969 activity, final AudioItem itm) {
		audio = activity;
		item = itm;
	}

	@Override
	public final void run () {
		// Same steps as the lookup callback, except that every field but title and description is
		// always blank.
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.cancelPendingTrackInfo();
		// The title and description come from the item captured at construction, not from whatever
		// track is current now.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
