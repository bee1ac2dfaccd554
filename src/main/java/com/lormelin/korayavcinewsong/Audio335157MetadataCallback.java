/*
 * A RemoteInfoTask listener that hands received metadata, together with the item it was created
 * for, to the activity's showTrackInfo, and keeps the returned HTML for error codes -3 and -1.
 */
package com.lormelin.korayavcinewsong;

final class Audio335157MetadataCallback implements RemoteInfoTask.Listener {
	final Audio335157 activity;
	final AudioItem playlistItem;

	Audio335157MetadataCallback(Audio335157 activity, AudioItem item) {
		this.activity = activity;
		playlistItem = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.showTrackInfo(playlistItem, metadata);
	}

	@Override
	public final void onError(String html, int error) {
		// Any other error code is ignored and leaves lastBadHtml as it was.
		switch (error) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}
}
