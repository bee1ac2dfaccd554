/*
 * Holds the changeable state of one cache entry in public fields that its users set directly.
 */
package com.lormelin.korayavcinewsong;

/**
 * One entry of an AudioCacheMap: the status of an item and the file it is cached in.
 */
public class CacheItem {

    /**
     * The names are broadcast and stored, so they must not change.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, ERROR, CANCELLED, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    /** Whether the file is on disk. */
    public boolean cached;
    /** Name of the file inside the cache folder, "" if none. */
    public String fileName = "";
    /**
     * No range is enforced here; its meaning is up to the code that sets it.
     */
    public int progress;

    /**
     * A new item: NONE, not cached, no file, no progress.
     */
    public static CacheItem empty() {
        // Each call returns a new object, so callers never share an entry by accident.
        return new CacheItem();
    }
}
