package com.lormelin.korayavcinewsong;

final class Audio335191$18 implements Runnable {
	final Audio335191 outer;
	final AudioItem item;

	Audio335191$18(Audio335191 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description. Every tag field is cleared so
		// values from an earlier track are not shown.
		outer.removeDialog(3);
		outer.hideProgress();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.notifyTrackInfoChanged();
		outer.showDialog(2);
	}
}
