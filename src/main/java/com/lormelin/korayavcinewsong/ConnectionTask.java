/*
 * Declares only a callback type that reports a cache key together with its new CacheItem.Status.
 */
package com.lormelin.korayavcinewsong;

/**
 * A connection to the audio cache, implemented by AudioCacheService. It has no methods of its own;
 * its nested listener reports status changes of cache entries.
 */
public interface ConnectionTask {

    /**
     * Told when the status of a cache entry changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
