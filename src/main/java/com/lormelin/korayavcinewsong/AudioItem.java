/*
 * Parcelable value for one playlist track: its text fields, the uri that also serves as the cache
 * key, and a Type that decides how it is played. Type.parse derives the type from a token or from
 * the file address, and isUrl, isCacheable and isLiveStream branch on it. Identity is by uri and
 * title through isSameAs and areSame. The parcel writes all seven fields in a fixed order that
 * CREATOR reads back the same way.
 */
package com.lormelin.korayavcinewsong;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. For an asset, uri is relative to the playlist folder; otherwise it is
 * the full URL. The uri is also the track's cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track is played from.
     */
    public enum Type {
        ASSET, URL, STREAM;

        /**
         * True only for a live stream, which has no length and cannot be cached or set as a
         * ringtone.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Maps a track-type token (asset, url, stream; any case) to a type. An empty or unknown
         * token gives URL for an http(s) file and ASSET otherwise.
         */
        static Type parse(String token, String file) {
            // A null token becomes "" and is trimmed. Matching ignores case, so " Stream " gives
            // STREAM.
            String t = token == null ? "" : token.trim();
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(t)) {
                    return type;
                }
            }
            String f = file == null ? "" : file.trim().toLowerCase(Locale.US);
            return f.startsWith("http://") || f.startsWith("https://") ? URL : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String title;
    public String description;
    public String album;
    public String artist;
    /** Year tag, also the slot of the share text (stream title). */
    public String year;
    public String uri;
    public Type type = Type.ASSET;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        // A null type becomes ASSET; CREATOR passes null here and sets the type afterwards.
        this.type = type != null ? type : Type.ASSET;
    }

    /**
     * The shared item with no title or uri; it is never the same as a real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True only if both items are non-null and the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.isSameAs(b);
    }

    /**
     * The same track: equal uri and equal title (nulls equal each other).
     */
    public boolean isSameAs(AudioItem o) {
        // Description, album, artist, year and type are ignored by this check.
        return o != null && equal(uri, o.uri) && equal(title, o.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True when the uri is a network address (URL or stream).
     */
    public boolean isUrl() {
        return type == Type.URL || type == Type.STREAM;
    }

    /**
     * Only whole files from the network can be cached.
     */
    public boolean isCacheable() {
        // Streams and assets are excluded; only URL tracks pass.
        return type == Type.URL;
    }

    static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match createFromParcel exactly, since a parcel has no field names.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first two reads become title and
            // description; uri and type are set below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            // valueOf reads back the name that writeToParcel wrote and throws for a name that is
            // not in Type.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
