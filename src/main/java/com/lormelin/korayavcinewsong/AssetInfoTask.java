/*
 * Reads an asset's embedded tags with MediaMetadataRetriever in doInBackground, and onPostExecute
 * passes the TrackInfo to the listener. A read failure gives null. The descriptor is kept in a
 * field, so it is closed both when the background work ends and when the task is cancelled.
 */
package com.lormelin.korayavcinewsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file. The task owns the descriptor given to execute and closes it.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;
    private AssetFileDescriptor descriptor;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used. It is stored so that onCancelled can close it too.
        descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's own byte range; an asset
            // descriptor can point into a larger packaged file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A failed setDataSource or read becomes a null result. The listener gets null and can
            // then show empty tag fields.
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, including the
            // null result.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free.
            }
            close();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }

    @Override
    protected void onCancelled() {
        // This only closes anything if doInBackground has already stored the descriptor.
        close();
    }

    /**
     * Closes the descriptor once doInBackground has received it; closing twice is harmless.
     */
    private void close() {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed or unusable.
            }
        }
    }
}
