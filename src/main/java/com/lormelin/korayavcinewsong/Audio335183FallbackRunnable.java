package com.lormelin.korayavcinewsong;

/**
 * Shows the track-info dialog with only the playlist item's title and description.
 */
final class Audio335183FallbackRunnable implements Runnable {
	final Audio335183 asset;
	final AudioItem playlistItem;

	Audio335183FallbackRunnable(Audio335183 audio335183, AudioItem item) {
		asset = audio335183;
		playlistItem = item;
	}

	@Override
	public final void run() {
		asset.removeDialog(3);
		asset.hideProgress();
		// Unlike the track-info callback, this notifies before the fields are updated.
		asset.notifyTrackInfoChanged();
		asset.trackInfoTitle = playlistItem.title;
		asset.trackInfoArtist = "";
		asset.trackInfoAlbum = "";
		asset.trackInfoYear = "";
		asset.trackInfoShoutcast = "";
		asset.trackInfoDescription = playlistItem.description;
		asset.refreshTrackInfoViews();
		asset.showingTrackInfo = true;
		asset.showDialog(2);
	}
}
