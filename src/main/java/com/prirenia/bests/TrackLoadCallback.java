/*
 * Links a TrackLoadTask to the activity. The result goes to showTrackInfo for the captured item.
 * The two failure warnings, unreachable server and unreadable page, leave the stream URL in
 * lastBadStreamUrl.
 */
package com.prirenia.bests;

/*
	Callback for the track info lookup of an audio item.
*/

final class TrackLoadCallback implements TrackInfoTask.LoadCallback {
	final Audio537969 audio;
	final AudioItem item;

	TrackLoadCallback (final Audio537969 activity, final AudioItem itm) {
		audio = activity;
		item = itm;
	}

	@Override
	public final void onTrackLoaded (TrackMetadata metadata) {
		// The lookup result is shown for the item this callback was created with.
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onWarning (String streamUrl, int warnCode) {
		// Remember the stream URL that caused one of these two warnings:
		if (warnCode == -3 || warnCode == -1) {
			// Any other warning code leaves lastBadStreamUrl as it was.
			audio.lastBadStreamUrl = streamUrl;
		}
	}
}
