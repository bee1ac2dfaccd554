/*
 * Immutable values of one stream-statistics reading: listener counts, stream status, bitrate and
 * song title. empty() returns one shared instance for the case where there is no reading.
 */
package com.lormelin.korayavcinewsong;

/**
 * The stream statistics of a SHOUTcast 7.html page, fields in page order.
 */
final class TrackMetadata {
    /**
     * All counts are zero and the title is empty, so streamStatus 0 marks this instance as
     * offline. Because it is one shared object, an identity check identifies it.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the stream is online. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title becomes "", which is what lets getSongTitle promise never to return null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one shared "no metadata" instance; callers compare it by identity.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The current song title, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
