/*
 * Background worker that loads a saved cache map from the app-private file named in the request.
 * It registers the map with AudioCacheService under that name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR locally. The static load helper is shared with AudioCacheUpdater.
 */
package com.lormelin.korayavcinewsong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads the private file EXTRA_FILENAME and registers its map with AudioCacheService.putCacheMap
 * before reporting LOADED. Every result echoes the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    /**
     * These strings are the broadcast actions that receivers must match; each request gets exactly
     * one of them.
     */
    private static final String BROADCAST_LOADED =
            "com.example.korayavcinewsong.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND =
            "com.example.korayavcinewsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR =
            "com.example.korayavcinewsong.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        // A missing file is reported as FILE_NOT_FOUND rather than ERROR, and nothing is
        // registered.
        if (!getFileStreamPath(filename).exists()) {
            result = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                // The registry is only updated after a full read. readFrom wraps JSON and
                // status-name errors as IOException, so a corrupt file gives ERROR and registers
                // nothing.
                AudioCacheService.putCacheMap(filename, load(this, filename));
                result = BROADCAST_LOADED;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        // putExtras copies every extra of the request, so receivers get FILENAME and
        // MERGE_AND_DELETE back. The action tells them the outcome.
        Intent response = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }

    /**
     * Reads the map stored in the private file of that name.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // try-with-resources closes the stream even when readFrom throws.
        try (FileInputStream in = new FileInputStream(file)) {
            return AudioCacheMap.readFrom(in);
        }
    }
}
