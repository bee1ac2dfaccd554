/*
 * Handles each intent on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and sound type, and setSound opens the source, inserts a media store row, copies the
 * bytes into that row's file and sets it as the default. One broadcast then reports whether all of
 * it finished. Any IOException or RuntimeException ends as ERROR, and a failed copy also deletes
 * the inserted row.
 */
package com.lormelin.korayavcinewsong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a playlist track as the ringtone, notification or alarm sound. The track is copied from
 * the assets or downloaded into the matching public directory through the media store and made
 * the default; the outcome goes out as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and actions share the class-name prefix so they cannot clash with keys of other
     * intents.
     */
    private static final String PREFIX = "com.lormelin.korayavcinewsong.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * Applies separately to connecting and to each read of a download.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false for a null intent, a refused item or any caught exception, so every intent
        // sends exactly one broadcast.
        boolean done = false;
        if (intent != null) {
            try {
                done = setSound((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                        intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                        intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            } catch (IOException | RuntimeException e) {
                Log.w("SetRingtoneService", "The sound was not set", e);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
    }

    /**
     * Registers the sound in the media store under the public directory of its type, copies the
     * bytes into it and makes it the default of that type. From Android 10 on, the media store
     * places the file itself (relative path); before, the row names the file's path.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.uri == null)
            return false;

        // Any type other than notification or alarm, such as RingtoneManager.TYPE_ALL, is stored
        // with the ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "sound.mp3";

        InputStream in;
        HttpURLConnection connection = null;
        // Asset tracks are opened under the folder when one is given, e.g. folder tracks and uri
        // a.mp3 open tracks/a.mp3.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        else {
            // getInputStream throws IOException for an HTTP error status, which ends in the ERROR
            // broadcast.
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            in = connection.getInputStream();
        }
        try {
            // The lower-cased text after the last dot picks the MIME type, e.g. b.MP3 gives mp3. A
            // name with no dot uses the whole name, and an unknown extension falls back to
            // audio/mpeg.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For the three known types exactly one flag is true, matching the directory chosen
            // above.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri collection;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Creates the public directory if it is missing, so the path stored in DATA can be
                // written.
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                collection = MediaStore.Audio.Media.getContentUriForPath(path);
            }

            Uri uri = getContentResolver().insert(collection, values);
            // Without a row nothing is copied and the sound is not set.
            if (uri == null)
                return false;
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } catch (IOException | RuntimeException e) {
                // A failed copy takes its row, and the partial file, out of the media store.
                getContentResolver().delete(uri, null, null);
                throw e;
            } finally {
                // The output is closed before the default is set, so the file is complete when the
                // system points at it.
                out.close();
            }
            // Writing the system default needs the settings-write permission; a SecurityException
            // here reaches onHandleIntent as a RuntimeException.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } finally {
            in.close();
            if (connection != null)
                connection.disconnect();
        }
    }
}
