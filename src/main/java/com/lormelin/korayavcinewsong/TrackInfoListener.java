package com.lormelin.korayavcinewsong;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, on the main thread.
 */
interface TrackInfoListener {

    /**
     * @param trackInfo the tags, or null when nothing could be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
