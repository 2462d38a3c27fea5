/*
 * Copies a lookup's result, plus the item's own title and description, into the activity's
 * track-info fields, then refreshes them and swaps dialog 3 for dialog 2.
 */
package com.prirenia.bests;

/*
	Callback that fills in the track info fields from the looked-up info
	and shows the track info dialog.
*/

final class InfoLoadCallback implements InfoCallback {
	final Audio537969 audio;
	final AudioItem item;

	InfoLoadCallback (final Audio537969 activity, final AudioItem itm) {
		audio = activity;
		item = itm;
	}

	@Override
	public final void onInfoLoaded (PlaylistInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.resetTrackInfoState();

		// Title and description always come from the playlist item, never from the tags, whatever
		// the lookup returned.
		audio.trackInfoTitle = item.title;

		// A missing result blanks artist, album and year, so values from an earlier track never
		// remain.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// The shoutcast field is always blanked on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoFields();
		// The flag is set before the dialog is shown.
		audio.showingTrackInfo = true;
		audio.cancelPendingTrackInfo();
		audio.showDialog(2);
	}
}
