/*
 * Holds a track's artist, album and year tags as strings that are never null. read() fills them
 * from a retriever that is already set up.
 */
package com.lormelin.korayavcinewsong;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of a track; missing tags are empty strings.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        // Each null tag becomes "", so holders of a TrackInfo can use the fields without checking
        // for null.
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * Reads the tags from a retriever that has its data source set. Without a YEAR tag the year is
     * the first four characters of DATE (for example "20080101T000000.000Z" gives "2008").
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // DATE is consulted only when YEAR is absent. A DATE shorter than four characters leaves
        // year null, which the constructor then turns into "".
        if (year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date != null && date.length() >= 4)
                year = date.substring(0, 4);
        }
        // Artist and album are passed through as extracted; a missing tag here becomes "" in the
        // constructor.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }
}
