package com.lormelin.korayavcinewsong;

final class Audio335191$17 implements TrackInfoListener {
	final Audio335191 outer;
	final AudioItem item;

	Audio335191$17(Audio335191 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tags) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown last. Missing
		// tags clear artist, album and year so values from an earlier track are not shown.
		outer.removeDialog(3);
		outer.hideProgress();
		outer.trackInfoTitle = item.title;
		if (tags != null) {
			outer.trackInfoArtist = tags.artist;
			outer.trackInfoAlbum = tags.album;
			outer.trackInfoYear = tags.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.notifyTrackInfoChanged();
		outer.showDialog(2);
	}
}
