/*
 * Turns the tags read for one item into the activity's track-info fields and opens the track-info
 * dialog. Title and description always come from the item; artist, album and year come from the
 * tags when there are any.
 */
package com.lormelin.korayavcinewsong;

final class Audio335191TrackInfoCallback implements TrackInfoListener {
	final Audio335191 activity;
	final AudioItem item;

	Audio335191TrackInfoCallback(Audio335191 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tags) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown last. Missing
		// tags clear artist, album and year so values from an earlier track are not shown.
		activity.removeDialog(Audio335191.DIALOG_GETTING_TRACK_INFO);
		activity.hideProgress();
		activity.trackInfoTitle = item.title;
		// For example, a null TrackInfo (a failed read in AssetInfoTask) leaves artist, album and
		// year as empty strings.
		if (tags != null) {
			activity.trackInfoArtist = tags.artist;
			activity.trackInfoAlbum = tags.album;
			activity.trackInfoYear = tags.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This path never has a value for trackInfoShoutcast, so it is always emptied.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.notifyTrackInfoChanged();
		activity.showDialog(Audio335191.DIALOG_SHOW_TRACK_INFO);
	}
}
