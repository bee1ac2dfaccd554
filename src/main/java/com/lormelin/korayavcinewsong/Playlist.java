/*
 * Holds the tracks of one playlist and moves through them. getItem reads list order, while next
 * and previous follow either list order or a shuffled order array that playOrder builds when
 * needed. PlaylistExpander gathers tracks from resource arrays, fetches podcast feeds on a worker
 * thread, and builds a new Playlist. PlaylistLoader saves a Playlist as a private JSON file and
 * reads one back with load, then parse. Both helpers use the
 * PENDING/RUNNING/FINISHED/FAILED/CANCELLED states; a cancel set from another thread blocks every
 * later state change.
 */
package com.lormelin.korayavcinewsong;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes. Built by
 * {@link PlaylistExpander#build()} or {@link PlaylistLoader#parse(Context)}. {@link #isSame}
 * compares identity (the owner's id), {@link #matches} compares content.
 */
public class Playlist {

    /** Stored by name in the preferences; the names must not change. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Stored by name in the preferences; the names must not change. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How a playlist is expanded. */
    public enum ExpandMode { AUTOMATIC }

    /** Who moves to the next track: the user (MANUAL) or the end of a track (AUTOMATIC). */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Compared ignoring case and surrounding spaces, so " Podcast " counts.
     */
    private static final String PODCAST = "podcast";

    /** The owner activity's class name: the playlist's identity. */
    public String id;
    /** Asset folder; null or "" means no prefix. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Written by AudioService's setState and setPlaylist; Playlist itself never changes it.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * These four are carried through build, save and parse unchanged; nothing in this class reads
     * them.
     */
    public String titleSource;
    public String fileSource;
    public String descriptionSource;
    public String typeSource;

    /**
     * Replaced wholesale by build and filled by parse. AudioService reads it through getItem.
     */
    private List<AudioItem> tracks = new ArrayList<>();
    /**
     * -1 means no current track. build and parse set it to 0 when there is at least one track.
     */
    private int currentIndex = -1;
    /** The shuffled play order (track indexes), or null if not built yet. */
    private int[] order;

    /**
     * Package-private, so playlists come from PlaylistExpander or PlaylistLoader.
     */
    Playlist() {
    }

    /**
     * True if any entry of the track-type array is a podcast feed, which must be expanded.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Only the types array is scanned; the first podcast token ends the scan.
        for (String token : context.getResources().getStringArray(typesResId)) {
            if (isPodcast(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hook called before comparing playlists; there is nothing to prepare.
     */
    public static void validate() {
    }

    public int size() {
        return tracks.size();
    }

    /**
     * The track at the list position, or null when out of range.
     */
    public AudioItem getItem(int index) {
        // Never throws for a bad index; callers must handle null.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /**
     * The current track's index, or -1 for none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Sets the current track; an out-of-range index is ignored.
     */
    public void setCurrentIndex(int index) {
        // Example: with 5 tracks, setCurrentIndex(7) or (-1) keeps the old index.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * The first index holding the same track, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Uses AudioItem.isSameAs, and returns the first match when duplicates exist.
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first index whose item has this uri, or -1.
     */
    public int indexOfUri(String uri) {
        // A null uri fails the loop condition at once and yields -1.
        for (int i = 0; uri != null && i < tracks.size(); i++) {
            if (uri.equals(tracks.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The track's cache key (its uri), or null for a bad index.
     */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Builds a new random play order, starting with the current track, for next and previous to
     * follow while shuffling. The list order seen by getItem does not change.
     */
    public void shuffle() {
        // Example: four tracks, current 2, shuffled to [3,2,0,1]. Track 2 is moved to the front,
        // giving [2,3,0,1], so the current track is position 0 of the order.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop that value, not the element at that position.
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        // Replaces any earlier order, so a later shuffle call reorders the upcoming tracks.
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track of the play order and returns its index, or -1 (index unchanged)
     * when it cannot move. AUTOMATIC stays on the track under ONE_TRACK; both modes wrap only
     * under ALL_TRACKS.
     */
    public int next(AdvanceMode mode) {
        // An empty list never moves and always returns -1.
        if (tracks.isEmpty()) {
            return -1;
        }
        // Only the end of a track repeats it; a manual next moves on even under ONE_TRACK.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // While shuffling, the order is built when missing or when its length no longer matches
        // the list.
        int[] o = playOrder(true);
        // Example in list order with 3 tracks: current 1 gives position 2, so track 2. Current 2
        // gives position 3, which returns -1 unless ALL_TRACKS wraps it to 0. Current -1 gives
        // position 0.
        int pos = positionOf(o, currentIndex) + 1;
        if (pos >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            pos = 0;
        }
        // Maps the position back to a track index through the shuffled order, if there is one.
        currentIndex = o != null ? o[pos] : pos;
        return currentIndex;
    }

    /**
     * Moves to the previous track of the play order and returns its index, or -1 (index
     * unchanged) at the start unless repeating all tracks.
     */
    public int previous() {
        if (tracks.isEmpty()) {
            return -1;
        }
        int[] o = playOrder(true);
        // With no current track, the move counts as running off the start.
        int pos = currentIndex < 0 ? -1 : positionOf(o, currentIndex) - 1;
        // Example: 3 tracks with current position 0 gives -1, which under ALL_TRACKS wraps to the
        // last position, 2.
        if (pos < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            pos = tracks.size() - 1;
        }
        currentIndex = o != null ? o[pos] : pos;
        return currentIndex;
    }

    /**
     * Identity: the same object, or both have the same non-null id.
     */
    public boolean isSame(Playlist o) {
        // Two lists without ids differ unless they are the same object.
        return this == o || (o != null && id != null && id.equals(o.id));
    }

    /**
     * Content: the same playlist, with the same tracks in list order and the same current index.
     */
    public boolean matches(Playlist o) {
        // Compares list order and current index, not shuffle order or modes.
        if (!isSame(o) || o.size() != size() || o.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameAs(o.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for the same object, or the same tracks in the same play order.
     */
    public boolean hasSameTracks(Playlist o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.size() != size()) {
            return false;
        }
        // Passing false never builds an order, so a shuffling list without a built order is
        // compared in list order. Unlike matches, ids and current index are ignored.
        int[] a = playOrder(false);
        int[] b = o.playOrder(false);
        for (int i = 0; i < tracks.size(); i++) {
            AudioItem mine = tracks.get(a != null ? a[i] : i);
            if (!mine.isSameAs(o.tracks.get(b != null ? b[i] : i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The shuffled order while shuffling (built when missing if asked), else null for list order.
     */
    private int[] playOrder(boolean build) {
        // A sequential list returns null even if an older shuffled order is still stored.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (build && (order == null || order.length != tracks.size())) {
            shuffle();
        }
        // A stale order of the wrong length is never returned.
        return order != null && order.length == tracks.size() ? order : null;
    }

    /**
     * With no order, the position is the index itself, and a negative index passes through. An
     * index missing from the order gives -1.
     */
    private static int positionOf(int[] o, int index) {
        if (o == null || index < 0) {
            return index;
        }
        for (int pos = 0; pos < o.length; pos++) {
            if (o[pos] == index) {
                return pos;
            }
        }
        return -1;
    }

    private static boolean isPodcast(String token) {
        return token != null && PODCAST.equalsIgnoreCase(token.trim());
    }

    /**
     * Covers parallel arrays shorter than the files array: a missing entry gives null.
     */
    private static String at(String[] array, int i) {
        return array != null && i < array.length ? array[i] : null;
    }

    /**
     * Collects tracks from the four parallel track arrays and builds a playlist. Podcast feeds
     * are fetched by {@link #expand} (on a worker thread) and replaced by their episodes.
     */
    public static class PlaylistExpander {

        private static final int TIMEOUT_MS = 15000;

        /** The asset folder; becomes the playlist's folder. */
        public String name;
        /** The owner activity's class name; becomes the playlist's id. */
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String titleSource;
        public String fileSource;
        public String descriptionSource;
        public String typeSource;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because cancel may be called from another thread while expand runs.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        /**
         * An expander owned by the given activity (its class name is the default id).
         */
        public PlaylistExpander(Context context) {
            // The class name of the context passed in becomes the playlist id; name stays null
            // until set.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        /**
         * Adds one item per entry of the four track arrays, without fetching anything.
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // The files array drives the loop. Podcast entries are added as they are here, not
            // expanded.
            for (int i = 0; i < files.length; i++) {
                add(files[i], at(titles, i), at(descriptions, i), at(types, i));
            }
            return this;
        }

        /**
         * Adds the entries, replacing each podcast feed by its episodes as URL items. Blocks on
         * the network; cancellation is checked between entries. A failed fetch makes build()
         * return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // If cancelled before it starts, expand adds nothing.
            if (!setState(PlaylistLoader.State.RUNNING)) {
                return this;
            }
            try {
                // Cancellation is checked between entries, and the tracks added so far are kept.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (isPodcast(at(types, i))) {
                        addFeed(files[i]);
                    } else {
                        add(files[i], at(titles, i), at(descriptions, i), at(types, i));
                    }
                }
                // After a cancel in the loop, setState refuses and the state stays CANCELLED,
                // which build still turns into a playlist of the tracks gathered.
                setState(PlaylistLoader.State.FINISHED);
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                // FAILED unless already cancelled. The tracks added before the failure are kept
                // but never built.
                setState(PlaylistLoader.State.FAILED);
            }
            return this;
        }

        /**
         * The playlist of the collected tracks (empty when none), with current index 0 if it has
         * tracks; null when expand failed.
         */
        public Playlist build() {
            // Only FAILED yields null. PENDING, RUNNING, FINISHED and CANCELLED all build.
            if (state == PlaylistLoader.State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.folder = name;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.titleSource = titleSource;
            playlist.fileSource = fileSource;
            playlist.descriptionSource = descriptionSource;
            playlist.typeSource = typeSource;
            // A copy, so later additions to the expander do not change a built playlist.
            playlist.tracks = new ArrayList<>(tracks);
            playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        /** True while expand runs. */
        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        /** True until expand starts. */
        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        /** Changes the state unless cancelled; returns false if cancelled. */
        private boolean setState(PlaylistLoader.State newState) {
            // CANCELLED is final: once set, no later state change takes effect.
            if (isCancelled()) {
                return false;
            }
            state = newState;
            return true;
        }

        private void add(String file, String title, String description, String token) {
            // The type comes from AudioItem.Type.parse, given the token and the file.
            tracks.add(new AudioItem(title, description, file, AudioItem.Type.parse(token, file)));
        }

        /**
         * Fetches an RSS feed and adds each item's enclosure url (or its link) as a URL track.
         */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            // The feed url is trimmed, since resource strings may carry spaces.
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl.trim()).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            try {
                int code = conn.getResponseCode();
                // Any answer other than 200 fails the whole expand.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the document's own encoding.
                parser.setInput(conn.getInputStream(), null);
                String title = null, description = null, link = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && !isCancelled(); event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Each item starts with cleared fields, so values never carry over from
                        // the previous item.
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = description = link = enclosure = null;
                        } else if (!inItem) {
                            continue;
                        } else if ("enclosure".equals(tag) && enclosure == null) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            // nextText leaves the parser on the element's end tag; the loop's
                            // next() then moves past it.
                            title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            description = parser.nextText().trim();
                        } else if ("link".equals(tag)) {
                            link = parser.nextText().trim();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // Example: an item with an enclosure url uses it; one with only a link
                        // uses the link; one with neither, or with an empty link, is skipped.
                        String uri = enclosure != null && enclosure.trim().length() > 0
                                ? enclosure.trim() : link;
                        if (uri != null && uri.length() > 0) {
                            // Feed episodes are always URL tracks, whatever their file type.
                            tracks.add(new AudioItem(title, description, uri, AudioItem.Type.URL));
                        }
                    }
                }
            } finally {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. A load reads the file
     * ({@link #load}) and then builds the playlist ({@link #parse}); a save writes the playlist
     * given to the constructor.
     */
    public static class PlaylistLoader {

        /**
         * The states shared with PlaylistExpander.
         */
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Written by the main thread to cancel. */
        public volatile State state = State.PENDING;
        /** The loaded file's modification time (ms). */
        public long lastModified;

        private final Playlist playlist;
        /**
         * Set by load and read by parse, so parse needs a successful load first.
         */
        private JSONObject json;

        /** A loader for reading a file. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader for saving the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            // A null playlist here is for reading only; save would fail on it.
            this.playlist = playlist;
        }

        /**
         * Reads the file and its modification time. A missing file throws FileNotFoundException;
         * content that is not a JSON object sets FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            // If already cancelled, load returns without reading, leaving json unset.
            if (!setState(State.RUNNING)) {
                return;
            }
            try {
                // Taken before opening. A missing file gives 0 here, and then openFileInput throws
                // FileNotFoundException.
                lastModified = context.getFileStreamPath(fileName).lastModified();
                FileInputStream in = context.openFileInput(fileName);
                String text;
                try {
                    text = read(in);
                } finally {
                    in.close();
                }
                // Text that is not a JSON object sets FAILED without throwing; a later parse then
                // reports "No playlist loaded".
                json = new JSONObject(text);
                setState(State.FINISHED);
            } catch (JSONException e) {
                setState(State.FAILED);
            } catch (IOException e) {
                setState(State.FAILED);
                // IO errors set FAILED and are also rethrown to the caller.
                throw e;
            }
        }

        /**
         * Builds the playlist from what load read.
         */
        public Playlist parse(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist loaded");
            }
            try {
                Playlist p = new Playlist();
                p.id = string(json, "id");
                p.folder = string(json, "folder");
                // An unknown mode name makes valueOf throw IllegalArgumentException, which becomes
                // an IOException below; a missing name gives the default.
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode",
                        ShuffleMode.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode",
                        RepeatMode.OFF.name()));
                p.titleSource = string(json, "titleSource");
                p.fileSource = string(json, "fileSource");
                p.descriptionSource = string(json, "descriptionSource");
                p.typeSource = string(json, "typeSource");
                JSONArray array = json.optJSONArray("tracks");
                // Missing "tracks" gives an empty playlist; a non-object entry throws
                // JSONException.
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject t = array.getJSONObject(i);
                    String uri = string(t, "uri");
                    AudioItem item = new AudioItem(string(t, "title"), string(t, "description"),
                            uri, AudioItem.Type.parse(string(t, "type"), uri));
                    item.album = string(t, "album");
                    item.artist = string(t, "artist");
                    item.year = string(t, "year");
                    p.tracks.add(item);
                }
                // Starts at 0, or -1 when empty. The stored index then applies only if it is in
                // range; for example, 5 tracks with a stored 7 stay at 0.
                p.currentIndex = p.tracks.isEmpty() ? -1 : 0;
                p.setCurrentIndex(json.optInt("currentIndex", 0));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                // JSON and enum errors both reach the caller as IOException, with the cause kept.
                throw new IOException("Bad playlist: " + e.getMessage(), e);
            }
        }

        /**
         * Writes the playlist to the private file, replacing it.
         */
        public void save(Context context, String fileName) throws IOException {
            // If already cancelled, nothing is written.
            if (!setState(State.RUNNING)) {
                return;
            }
            try {
                JSONObject o = new JSONObject();
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file, and string() reads them back as null.
                o.put("id", playlist.id);
                o.put("folder", playlist.folder);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                // The current index is stored in list order; the shuffled order itself is not
                // saved.
                o.put("currentIndex", playlist.currentIndex);
                o.put("titleSource", playlist.titleSource);
                o.put("fileSource", playlist.fileSource);
                o.put("descriptionSource", playlist.descriptionSource);
                o.put("typeSource", playlist.typeSource);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject t = new JSONObject();
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("uri", item.uri);
                    // The type is written in lower case and read back through
                    // AudioItem.Type.parse.
                    t.put("type", item.type.name().toLowerCase(Locale.US));
                    t.put("album", item.album);
                    t.put("artist", item.artist);
                    t.put("year", item.year);
                    array.put(t);
                }
                o.put("tracks", array);
                // MODE_PRIVATE replaces any earlier contents of the file.
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    // Written as UTF-8, matching read.
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(State.FINISHED);
            } catch (JSONException e) {
                setState(State.FAILED);
                // Wrapped, so callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.FAILED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /** Changes the state unless cancelled; returns false if cancelled. */
        private boolean setState(State newState) {
            if (isCancelled()) {
                return false;
            }
            state = newState;
            return true;
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoded as UTF-8, matching save.
            return bytes.toString("UTF-8");
        }

        /** The string value, or null when missing or JSON null. */
        private static String string(JSONObject o, String key) {
            // isNull is true for both a missing key and JSON null. optString alone would turn JSON
            // null into the text "null".
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
