/*
 * Fills the activity's track-info fields from the item alone and opens the track-info dialog, with
 * no tag data involved.
 */
package com.lormelin.korayavcinewsong;

final class Audio335191FallbackRunnable implements Runnable {
	final Audio335191 activity;
	final AudioItem item;

	Audio335191FallbackRunnable(Audio335191 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description. Every tag field is cleared so
		// values from an earlier track are not shown.
		activity.removeDialog(Audio335191.DIALOG_GETTING_TRACK_INFO);
		activity.hideProgress();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The fields are assigned and the views refreshed before showDialog, so the dialog opens
		// with this item's values.
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.notifyTrackInfoChanged();
		activity.showDialog(Audio335191.DIALOG_SHOW_TRACK_INFO);
	}
}
