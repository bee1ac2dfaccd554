/*
 * Static-only holder whose single query returns a constant, so every caller gets the streaming
 * player whatever context it passes.
 */
package com.lormelin.korayavcinewsong;

import android.content.Context;

/**
 * Player preferences for podcast and stream tracks.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player to use; always the streaming player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
