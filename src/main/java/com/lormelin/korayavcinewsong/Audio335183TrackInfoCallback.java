/*
 * Receives the looked-up track info for one playlist item and fills the activity's track-info
 * fields from it, then shows the info dialog. The title and description always come from the
 * playlist item. Artist, album and year come from the result when it is present. The loading
 * dialog and progress are cleared first, and the info dialog is opened last.
 */
package com.lormelin.korayavcinewsong;

final class Audio335183TrackInfoCallback implements TrackInfoListener {
	final Audio335183 activity;
	final AudioItem playlistItem;

	Audio335183TrackInfoCallback(Audio335183 activity, AudioItem item) {
		this.activity = activity;
		playlistItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio335183.DIALOG_GET_TRACK_INFO);
		activity.hideProgress();
		activity.trackInfoTitle = playlistItem.title;
		// A null result takes the same path as a failed lookup: empty artist, album and year
		// rather than nulls.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is cleared in both branches.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = playlistItem.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.notifyTrackInfoChanged();
		activity.showDialog(Audio335183.DIALOG_TRACK_INFO);
	}
}
