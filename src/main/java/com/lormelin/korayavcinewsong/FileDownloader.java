/*
 * Downloads files for the audio cache on IntentService's single worker thread, one queued request
 * at a time, and reports each step by local broadcast. Cancels bypass the queue: onStartCommand
 * records a cancel time per uri in the static map, and onHandleIntent checks that map before it
 * starts and after every buffer it reads. connect follows redirects itself and checks the status
 * and content type. The body is then streamed to a ".part" file that is renamed into place.
 */
package com.lormelin.korayavcinewsong;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Every broadcast echoes the request's
 * extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...). A CANCEL is handled at once in
 * onStartCommand: it stops the requests for that uri stamped at or before it, and is answered
 * with CANCELLED; the stopped requests then end without a broadcast of their own.
 */
public class FileDownloader extends IntentService {

    /**
     * The cancel action and the five reply broadcasts; every reply copies the request's extras.
     */
    private static final String ACTION_CANCEL =
            "com.example.korayavcinewsong.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING =
            "com.example.korayavcinewsong.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS =
            "com.example.korayavcinewsong.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED =
            "com.example.korayavcinewsong.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED =
            "com.example.korayavcinewsong.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.example.korayavcinewsong.FileDownloader.broadcast.ERROR";

    /**
     * Applied separately to connecting and to each read, on every hop of a redirect chain.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * With 5, up to five redirects are followed. A sixth 3xx falls through to the non-2xx check
     * and fails.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Limits PROGRESS broadcasts to about two per second.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Time of the latest cancel per uri. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        // The name of the worker thread.
        super("FileDownloader");
    }

    /**
     * Records a cancel before it queues behind the running download; the queued cancel intent
     * itself is then ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Without a time stamp, the cancel takes the current time, which stops every request
            // for that uri stamped up to now.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
            // Answered at once, even when no download for that uri is queued or running.
            send(BROADCAST_CANCELLED, intent);
        }
        // The cancel intent still joins the queue, where onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * An existing target counts as downloaded unless OVERWRITE is set. Otherwise the body is
     * written to a temp file beside the target, which is renamed to it at the end.
     */
    @Override
    protected void onHandleIntent(Intent request) {
        // Skips null intents, queued cancel intents, and requests already cancelled before their
        // turn.
        if ((request == null) || ACTION_CANCEL.equals(request.getAction()) || isCancelled(request))
            return;
        File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // An existing target is reported as DOWNLOADED without touching the network, unless
        // OVERWRITE is set.
        if (target.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            send(BROADCAST_DOWNLOADED, request);
            return;
        }
        send(BROADCAST_DOWNLOADING, request);
        // Example: the target "a.mp3" is written as "a.mp3.part", so a partial body never sits
        // under the target's name.
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = connect(request);
            // -1 when the server gives no length; it is passed on as TOTAL_BYTES as is.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at minus one interval makes the first chunk always broadcast progress,
            // because elapsedRealtime is never negative.
            long lastProgress = -PROGRESS_INTERVAL_MS;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // A cancel in mid-download deletes the partial file and returns with no
                    // broadcast; the CANCELLED reply was already sent by onStartCommand.
                    if (isCancelled(request)) {
                        temp.delete();
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        // Example: for a 1000000-byte body, PROGRESS carries PROGRESS_BYTES as the
                        // bytes so far and TOTAL_BYTES 1000000, at most once per 500 ms.
                        send(new Intent(BROADCAST_PROGRESS).putExtras(request)
                                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // A failed rename becomes an IOException and therefore an ERROR broadcast.
            if (!temp.renameTo(target))
                throw new IOException("Unable to rename " + temp + " to " + target);
            send(BROADCAST_DOWNLOADED, request);
        } catch (IOException e) {
            // Every IOException, including HTTP and content-type refusals from connect, removes
            // the partial file and is reported as ERROR. String.valueOf turns a null message into
            // the text "null".
            temp.delete();
            send(new Intent(BROADCAST_ERROR).putExtras(request)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
        } finally {
            // Runs on every exit, including the early return after a cancel.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Opens FROM_URI with the ACCEPT_HEADER, following redirects by hand (also between http and
     * https). Only a 2xx answer whose Content-Type is not in UNACCEPTABLE_MIME_TYPES is returned.
     */
    private HttpURLConnection connect(Intent request) throws IOException {
        // An absent ACCEPT_HEADER extra sends no Accept header; an absent refused list checks no
        // types.
        String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
        List<String> refused = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
        URL url = new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        for (int redirects = 0; ; ++redirects) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are followed by hand, so the loop can count them and move between http and
            // https, which HttpURLConnection does not do by itself.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx without a Location header is not followed and fails as a non-2xx answer.
            if ((code / 100 == 3) && (location != null) && (redirects < MAX_REDIRECTS)) {
                connection.disconnect();
                // Resolving against the current URL handles a relative Location.
                url = new URL(url, location);
                continue;
            }
            if (code / 100 != 2) {
                String message = "HTTP " + code + " " + connection.getResponseMessage();
                connection.disconnect();
                throw new IOException(message);
            }
            String type = connection.getContentType();
            // Example: "Text/HTML; charset=utf-8" is compared as "text/html", so the list must
            // hold lower-case types without parameters.
            if ((type != null) && (refused != null)
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                connection.disconnect();
                throw new IOException("Unacceptable content type " + type);
            }
            return connection;
        }
    }

    /** Whether a cancel for the request's uri came at or after the request's time stamp. */
    private static boolean isCancelled(Intent request) {
        // Example: a request stamped 1000 is stopped by a cancel stamped 1000 or later; one
        // stamped 1500, after a cancel at 1200, runs. A request without a stamp counts as 0, so
        // any cancel for its uri stops it.
        Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return (cancelTime != null)
                && (request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0) <= cancelTime);
    }

    /** Broadcasts the action with all extras of the request. */
    private void send(String action, Intent request) {
        send(new Intent(action).putExtras(request));
    }

    private void send(Intent response) {
        // Added to every reply so that filters listing CATEGORY_DEFAULT match it.
        response.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
