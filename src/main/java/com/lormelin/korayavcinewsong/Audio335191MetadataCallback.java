package com.lormelin.korayavcinewsong;

/**
 * Callback which is given track info lookup results
 */
final class Audio335191$16 implements RemoteInfoTask.Listener {
    final Audio335191 outer;
    final AudioItem item;

    Audio335191$16(Audio335191 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        outer.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String htmlCode, int code) {
        // Only failure codes -3 and -1 keep the returned HTML on the activity as lastBadHtml.
        // Every other code is dropped with no effect.
        switch (code) {
        case -3:
        case -1:
            outer.lastBadHtml = htmlCode;
            break;
        default:
            break;
        }
    }
}
