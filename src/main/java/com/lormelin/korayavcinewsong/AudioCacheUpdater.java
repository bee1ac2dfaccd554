/*
 * Foreground worker that marks one key as downloaded in the cache map of a named file and saves
 * that map. It uses the live map from AudioCacheService's registry when there is one. Otherwise it
 * loads the file with AudioCacheLoader.load, or starts an empty map when the file is missing. It
 * then writes through AudioCacheSaver.save and broadcasts SAVED or ERROR with the request's
 * extras.
 */
package com.lormelin.korayavcinewsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the map of a cache file other than the current one, and saves
 * that map. It is started as a foreground service, so it enters the foreground when created.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED =
            "com.example.korayavcinewsong.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED =
            "com.example.korayavcinewsong.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR =
            "com.example.korayavcinewsong.AudioCacheUpdater.broadcast.ERROR";

    /**
     * This id differs from the saver's, so the two notifications do not replace each other.
     */
    private static final int NOTIFICATION_ID = 0xCAC2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
    }

    /**
     * Takes the file's map from the registry, else from its file, else a new one; marks KEY as
     * downloaded to PATH and saves the map. The result echoes the request's extras (KEY, PATH,
     * AUTOPLAY, AUTOPLAY_INTENT).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and no broadcast is sent.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = BROADCAST_SAVED;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A file that exists but cannot be read gives ERROR, and nothing is saved.
                map = getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.load(this, filename) : new AudioCacheMap(null);
            }
            // The flag and file name are set before the status. Only setStatus notifies a status
            // listener, so the listener sees a complete entry.
            map.setDownloaded(key, true);
            // setFilePath keeps only the last element of the path.
            map.setFilePath(key, path);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }
        // putExtras echoes KEY, PATH and the autoplay extras, so the receiver can act on the same
        // download.
        Intent response = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
