/*
 * Foreground worker that saves a map from AudioCacheService's registry to the app-private file of
 * the same name and broadcasts SAVED or ERROR. The write goes to a unique temp file that is then
 * renamed over the target. The static helpers save and enterForeground are shared with
 * AudioCacheUpdater. The notification keeps the service in the foreground while queued requests
 * are handled one after another.
 */
package com.lormelin.korayavcinewsong;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the map registered under EXTRA_FILENAME to the private file of that name. It is started as
 * a foreground service, so it enters the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED =
            "com.example.korayavcinewsong.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR =
            "com.example.korayavcinewsong.AudioCacheSaver.broadcast.ERROR";

    /**
     * Both cache workers post to this one channel through enterForeground.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_cache";
    /**
     * The updater uses a different id, so each service has its own foreground notification.
     */
    private static final int NOTIFICATION_ID = 0xCAC1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground runs in onCreate, before any request is handled.
        enterForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a file name with no registered map and a failed write give the
        // same result.
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                save(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                // Reported as ERROR below
            }
        }
        // Unlike the loader and updater, only the file name is echoed back, not the other request
        // extras.
        Intent response = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }

    /**
     * Writes the map to a temp file of its own and renames it over the private file, so a reader
     * never sees a half-written file, and the saver and updater never share a temp file.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The temp file gets a unique name in the same folder, so the rename stays on the same
        // filesystem. createTempFile needs a prefix of at least 3 characters, so a shorter
        // filename throws IllegalArgumentException.
        File temp = File.createTempFile(filename, ".tmp", file.getParentFile());
        try (FileOutputStream out = new FileOutputStream(temp)) {
            map.writeTo(out);
            // sync pushes the bytes to storage before the rename, so the renamed file has all its
            // content.
            out.getFD().sync();
        }
        // A failed rename becomes an IOException, which onHandleIntent reports as ERROR.
        if (!temp.renameTo(file))
            throw new IOException("Unable to rename " + temp);
    }

    /**
     * Shows the cache worker notification and makes the service a foreground service; the channel
     * is created first on API 26 and later.
     */
    static void enterForeground(Service service, int id) {
        // NotificationChannel exists only from API 26; earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // The title reuses the channel's name string; ongoing and without a timestamp, the
        // notification lasts as long as the service is in the foreground.
        service.startForeground(id, new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }
}
