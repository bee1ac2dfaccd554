/*
 * Shows the track-info dialog using only the playlist item's own title and description, with
 * artist, album, year and shoutcast cleared. It first dismisses the loading dialog and progress
 * indicator, then refreshes views and notifies listeners before opening the info dialog.
 */
package com.lormelin.korayavcinewsong;

final class Audio335157FallbackRunnable implements Runnable {
	final Audio335157 activity;
	final AudioItem playlistItem;

	Audio335157FallbackRunnable(Audio335157 activity, AudioItem item) {
		this.activity = activity;
		playlistItem = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio335157.GET_TRACK_INFO_DIALOG_ID);
		activity.hideProgress();
		activity.trackInfoTitle = playlistItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = playlistItem.description;
		activity.refreshTrackInfoViews();
		// The flag is set after the views are refreshed and before listeners are notified and the
		// dialog is opened.
		activity.showingTrackInfo = true;
		activity.notifyTrackInfoChanged();
		activity.showDialog(Audio335157.TRACK_INFO_DIALOG_ID);
	}
}
