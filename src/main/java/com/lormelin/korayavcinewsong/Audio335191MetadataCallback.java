/*
 * Receives the result of a remote lookup made for one item. Metadata goes straight to
 * activity.showTrackInfo together with that item. An error only records the returned HTML, and
 * only for codes -3 and -1.
 */
package com.lormelin.korayavcinewsong;

/**
 * Callback which is given track info lookup results
 */
final class Audio335191MetadataCallback implements RemoteInfoTask.Listener {
    final Audio335191 activity;
    final AudioItem item;

    Audio335191MetadataCallback(Audio335191 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // The item is the one captured when this callback was built, so the result is shown
        // against it.
        activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String htmlCode, int code) {
        // Only failure codes -3 and -1 keep the returned HTML on the activity as lastBadHtml.
        // Every other code is dropped with no effect.
        switch (code) {
        case -3:
        case -1:
            // Any earlier lastBadHtml is overwritten; the activity keeps only the most recent one.
            activity.lastBadHtml = htmlCode;
            break;
        default:
            break;
        }
    }
}
