/*
 * Reads a track's artist, album and year on a background thread and hands the result to a listener
 * on the main thread. The URI decides how the data source is opened. A source that cannot be read
 * gives the listener null instead of an exception.
 */
package com.lormelin.korayavcinewsong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from its URI: an http(s) URL or a file path.
 */
class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The finally block releases the retriever on both the success path and the failure
            // path.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the main thread after doInBackground, so the listener is always called there,
        // with a TrackInfo or with null.
        listener.onTrackInfo(trackInfo);
    }
}
