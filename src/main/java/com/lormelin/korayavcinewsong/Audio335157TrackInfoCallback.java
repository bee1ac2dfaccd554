package com.lormelin.korayavcinewsong;

/**
 * Fills the owner's track-info fields and shows dialog 2. Title and description always come from
 * the playlist item.
 */
final class Audio335157TrackInfoCallback implements TrackInfoListener {
	final Audio335157 asset;
	final AudioItem playlistItem;

	Audio335157TrackInfoCallback(Audio335157 audio335157, AudioItem item) {
		asset = audio335157;
		playlistItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		asset.removeDialog(3);
		asset.hideProgress();
		asset.trackInfoTitle = playlistItem.title;
		if (trackInfo != null) {
			asset.trackInfoArtist = trackInfo.artist;
			asset.trackInfoAlbum = trackInfo.album;
			asset.trackInfoYear = trackInfo.year;
		} else {
			asset.trackInfoArtist = "";
			asset.trackInfoAlbum = "";
			asset.trackInfoYear = "";
		}
		asset.trackInfoShoutcast = "";
		asset.trackInfoDescription = playlistItem.description;
		asset.refreshTrackInfoViews();
		asset.showingTrackInfo = true;
		// Fields are set first, so listeners see the new values.
		asset.notifyTrackInfoChanged();
		asset.showDialog(2);
	}
}
