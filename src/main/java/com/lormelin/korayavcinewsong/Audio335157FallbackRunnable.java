package com.lormelin.korayavcinewsong;

/**
 * Shows the track-info dialog with only the playlist item's title and description.
 */
final class Audio335157FallbackRunnable implements Runnable {
	final Audio335157 asset;
	final AudioItem playlistItem;

	Audio335157FallbackRunnable(Audio335157 audio335157, AudioItem item) {
		asset = audio335157;
		playlistItem = item;
	}

	@Override
	public final void run() {
		asset.removeDialog(3);
		asset.hideProgress();
		asset.trackInfoTitle = playlistItem.title;
		asset.trackInfoArtist = "";
		asset.trackInfoAlbum = "";
		asset.trackInfoYear = "";
		asset.trackInfoShoutcast = "";
		asset.trackInfoDescription = playlistItem.description;
		asset.refreshTrackInfoViews();
		asset.showingTrackInfo = true;
		// Fields are set first, so listeners see the new values.
		asset.notifyTrackInfoChanged();
		asset.showDialog(2);
	}
}
