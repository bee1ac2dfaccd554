/*
 * Fixed switches that the audio cache reads; each one always returns true, so no code path that
 * depends on them is ever turned off.
 */
package com.lormelin.korayavcinewsong;

/**
 * Switches of the audio cache. This app has no settings screen, so all are on.
 */
public final class SettingsFlags {

    private SettingsFlags() {
    }

    /** Master switch of the cache. */
    public static boolean isEnabled() {
        return true;
    }

    /** Whether cached files count as available. */
    public static boolean isCacheReadable() {
        return true;
    }

    /** Whether queued downloads are resumed. */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
