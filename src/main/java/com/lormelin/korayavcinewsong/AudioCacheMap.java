/*
 * Thread-safe table of cache entries keyed by item uri; each entry holds a status, a cached flag,
 * a file name and a progress value. Mutators create entries on demand through obtain. Readers
 * return NONE, false or "" for missing keys, and getItem hands out copies, so callers never share
 * an entry. Only file names are stored and are joined to getFolder when a path is needed.
 * mergeFrom combines two maps and deletes files that lost, while writeTo and readFrom persist the
 * table as JSON.
 */
package com.lormelin.korayavcinewsong;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Table of cache entries by key, the item uri. It is used from the main thread, the screens' sync
 * tasks and the worker services, so every access holds the map's lock; listeners are called
 * outside it.
 */
public class AudioCacheMap {

    /**
     * Told when the map deleted a stale cached file.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Placeholder for "no map". */
    public static final AudioCacheMap NONE = new AudioCacheMap(null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * The listeners are volatile because they are set and read on different threads without the
     * lock. Each method reads the field once into a local before calling it.
     */
    public volatile ConnectionTask.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * Guarded by this object's monitor. Every access, and obtain's callers, holds it.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or an empty item when the key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy is returned, so the caller's changes do not reach the map and its reads do not
        // race with writers.
        return (item == null) ? CacheItem.empty() : copy(item);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item == null) ? CacheItem.Status.NONE : item.status;
    }

    /**
     * Creates the entry if needed; a real change is reported to the status listener.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            // Setting the status an entry already has does nothing and notifies no one.
            if (item.status == status)
                return;
            item.status = status;
        }
        // The listener is called after the lock is released, so listener code never runs while the
        // map is locked.
        ConnectionTask.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).cached = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Full path of the entry's file, or "" when it has none.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Callers get "" rather than null both for an unknown key and for an entry without a file.
        if ((item == null) || (item.fileName.length() == 0))
            return "";
        return getFolder() + "/" + item.fileName;
    }

    /**
     * Stores the name part of the path as the entry's file name.
     */
    public synchronized void setFilePath(String key, String path) {
        // Only the last path element is kept: "/x/y/song.mp3" stores "song.mp3", and getFilePath
        // rebuilds the path from getFolder.
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * Path in the cache folder for a key: an MD5 hash of the key plus the extension of the url's
     * last path segment, so the same key always gets the same file.
     */
    public String createFilePath(String key) {
        String hash;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF_8));
            // BigInteger(1, …) makes the digest positive, and %032x pads it with leading zeros, so
            // the hash is always 32 hex digits.
            hash = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // %08x of a negative hashCode prints its two's-complement form, so this fallback is
            // always 8 hex digits.
            hash = String.format("%08x", key.hashCode());
        }
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = (segment == null) ? -1 : segment.lastIndexOf('.');
        String extension = (dot < 0) ? "" : segment.substring(dot);
        // The extension must be a dot plus 1 to 5 letters or digits. "a.tarball1" (8 characters)
        // or no dot at all gives no extension.
        if (!extension.matches("\\.[A-Za-z0-9]{1,5}"))
            extension = "";
        return getFolder() + "/" + hash + extension;
    }

    /**
     * The cache folder on external storage. It needs no Context, because the map is built in a
     * field initialiser.
     */
    public String getFolder() {
        // The folder is only named here, not created.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lormelin.korayavcinewsong/cache/audio").getPath();
    }

    /**
     * Copies the other map's entries into this one; the other's entry wins, except that a file this
     * map alone names is kept. When both name different files for a key, this map's file is stale:
     * it is deleted and the result reported to the delete listener.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its own lock before this map is locked. The two
        // locks are never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> theirs = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                theirs.put(entry.getKey(), copy(entry.getValue()));
        }
        List<String[]> stale = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                // Example: mine "a.mp3" and theirs "" means theirs takes "a.mp3" and mine's cached
                // flag. Theirs "b.mp3" queues a.mp3 for deletion. Equal names delete nothing. Keys
                // that only this map has stay untouched.
                if ((mine != null) && (mine.fileName.length() > 0)) {
                    if (item.fileName.length() == 0) {
                        item.fileName = mine.fileName;
                        item.cached = mine.cached;
                    } else if (!item.fileName.equals(mine.fileName)) {
                        stale.add(new String[] {entry.getKey(), getFolder() + "/" + mine.fileName});
                    }
                }
                // The entry is replaced by the other map's copy, so status and progress always
                // come from the other map.
                items.put(entry.getKey(), item);
            }
        }
        // Deletion and listener calls happen after the lock is released. Only files that still
        // exist are deleted and reported.
        for (String[] keyAndPath : stale) {
            File file = new File(keyAndPath[1]);
            if (file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onFileDeleted(keyAndPath[0], keyAndPath[1], success);
            }
        }
    }

    /**
     * Writes the entries as one JSON object: key → {status, cached, fileName, progress}.
     */
    public void writeTo(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // The lock is held only while the JSON is built; the stream is written after it is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("status", item.status.name())
                            .put("cached", item.cached)
                            .put("fileName", item.fileName)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The whole table goes out as one UTF-8 string. The stream is neither flushed nor closed
        // here, so it stays the caller's.
        out.write(json.toString().getBytes(UTF_8));
    }

    /**
     * Reads a map written by writeTo. A download that was running when it was saved loads as
     * QUEUED.
     */
    public static AudioCacheMap readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The input is read to its end into memory; the stream is left open for the caller.
        for (int count; (count = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, count);
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown status name. It is caught
                // below, so one bad entry fails the whole read.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                if (item.status == CacheItem.Status.DOWNLOADING)
                    item.status = CacheItem.Status.QUEUED;
                item.cached = entry.getBoolean("cached");
                item.fileName = entry.getString("fileName");
                item.progress = entry.getInt("progress");
                // The map is written directly without the lock because no other thread can see it
                // yet.
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /** The entry for a key, created when missing. Call with the lock held. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.cached = item.cached;
        // fileName is a String and cannot change, so sharing it between the copy and the original
        // is harmless.
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }
}
