/*
 * Looks up now-playing data for a stream in the background. The task derives the 7.html address,
 * reads at most MAX_BYTES and takes the text between the body tags. It parses six integers and a
 * title into a TrackMetadata. A failure returns TrackMetadata.empty() and leaves a code in error,
 * which onPostExecute reports before it always calls onMetadata.
 */
package com.lormelin.korayavcinewsong;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the 7.html statistics page of a SHOUTcast stream: scheme://host:port/7.html, whatever
 * the stream path. Its body reads "current,status,peak,max,unique,bitrate,song title".
 */
class RemoteInfoTask extends TrackInfoTask<String, TrackMetadata> {

    /**
     * Receives the lookup result on the main thread.
     */
    interface Listener {

        /** Always called last; failures give TrackMetadata.empty(). */
        void onMetadata(TrackMetadata metadata);

        /**
         * Called before onMetadata when the lookup failed.
         *
         * @param html the stream URI given to execute
         * @param error -1 page not in 7.html form, -3 HTTP status other than 200, -2 I/O error
         */
        void onError(String html, int error);
    }

    /**
     * A longer page is cut here; if </body> falls past the cut, BODY finds no match and the code
     * is -1.
     */
    private static final int MAX_BYTES = 8192;
    /**
     * The lazy group stops at the first </body>, and DOTALL lets the body span lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    private String uri;
    /**
     * 0 means success; doInBackground sets it only on failure, and onPostExecute reads it
     * afterwards.
     */
    private int error;

    RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -3;
                return TrackMetadata.empty();
            }
            Matcher body = BODY.matcher(read(connection.getInputStream()));
            // The limit of 7 keeps commas inside the title, e.g. "3,1,10,100,5,128,Artist, Song"
            // gives the title "Artist, Song"; no body match gives zero fields.
            String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
            if (fields.length != 7) {
                error = -1;
                return TrackMetadata.empty();
            }
            int[] values = new int[6];
            for (int i = 0; i < 6; i++)
                values[i] = Integer.parseInt(fields[i].trim());
            return new TrackMetadata(values[0], values[1], values[2], values[3], values[4],
                    values[5], fields[6]);
        } catch (NumberFormatException e) {
            error = -1;
        } catch (IOException e) {
            // Covers a malformed URI, timeouts and connection failures.
            error = -2;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return TrackMetadata.empty();
    }

    /**
     * Reads at most MAX_BYTES of the page as UTF-8 and closes the stream.
     */
    private static String read(InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[MAX_BYTES];
            int length = 0;
            int count;
            // Fills the buffer until it is full or the stream ends.
            while (length < MAX_BYTES && (count = in.read(buffer, length, MAX_BYTES - length)) > 0)
                length += count;
            return new String(buffer, 0, length, "UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (error != 0)
            listener.onError(uri, error);
        listener.onMetadata(metadata);
    }
}
