/*
 * Names the single playback kind that the audio service supports.
 */
package com.lormelin.korayavcinewsong;

/**
 * How the audio service plays tracks. STREAM is the only kind; its ordinal 0 is the PLAYER_TYPE
 * extra the screens send.
 */
public enum PlayerType {
    STREAM
}
