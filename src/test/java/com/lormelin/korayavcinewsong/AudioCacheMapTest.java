/*
 * Exercises the cache index AudioCacheMap. The first test writes a filled map to a byte stream and
 * reads it back, then feeds in a damaged index. The second test merges a second map into one that
 * owns real files in the cache folder. That test checks which status and file path wins for each
 * key, and that a file replaced by a different one is deleted and reported. The folder comes from
 * getFolder, so the deleted file is a real file on disk.
 */
package com.lormelin.korayavcinewsong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Rules of the cache index, AudioCacheMap: written and read back as the workers store it, and merged
 * when a registered or loaded index takes over the entries held so far.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /** Every field survives writeTo/readFrom; a download running at save time loads as QUEUED; a
     *  damaged index is an IOException (the loader's ERROR), not a crash. */
    @Test
    public void indexWrittenAndReadBack() throws IOException {
        // A null delete listener is enough here, because nothing is merged or deleted in this
        // part.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.setDownloaded("a", true);
        // A full path is stored, but only its name, "a.mp3", comes back as fileName, as the
        // assertion below shows.
        map.setFilePath("a", "/any/a.mp3");
        map.setProgress("a", 42);
        // Saved while in the DOWNLOADING state, this entry must read back as QUEUED.
        map.setStatus("b", CacheItem.Status.DOWNLOADING);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);

        AudioCacheMap read = AudioCacheMap.readFrom(new ByteArrayInputStream(out.toByteArray()));
        CacheItem a = read.getItem("a");
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertTrue(a.cached);
        assertEquals("a.mp3", a.fileName);
        assertEquals(42, a.progress);
        assertEquals(CacheItem.Status.QUEUED, read.getStatus("b"));
        try {
            // The status name "GONE" is not a CacheItem.Status, so readFrom must fail with
            // IOException instead of a runtime error.
            AudioCacheMap.readFrom(new ByteArrayInputStream(
                    "{\"a\":{\"status\":\"GONE\"}}".getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (IOException expected) {
            // The loader reports ERROR.
        }
    }

    /** The other map's entry wins, but a file only this map names is kept; when both name different
     *  files, this map's file is stale: deleted and reported to the delete listener. */
    @Test
    public void mergeKeepsOwnFileAndDeletesStaleOne() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // Each deletion is recorded as "key path success", so the whole list can be compared with
        // a single expected string.
        AudioCacheMap mine = new AudioCacheMap(new AudioCacheMap.DeleteListener() {
            @Override
            public void onFileDeleted(String key, String path, boolean success) {
                deleted.add(key + " " + path + " " + success);
            }
        });
        File folder = new File(mine.getFolder());
        // The folder and the file must really exist for the deletion to succeed and be reported
        // with success true.
        folder.mkdirs();
        File stale = new File(folder, "old.mp3");
        assertTrue(stale.createNewFile());
        // "kept" is cached with a file in this map only; the other map sets a status for it but no
        // path.
        mine.setDownloaded("kept", true);
        mine.setFilePath("kept", "/any/kept.mp3");
        mine.setDownloaded("moved", true);
        // "moved" points at the real stale file, and the other map names a different file,
        // new.mp3.
        mine.setFilePath("moved", stale.getPath());
        AudioCacheMap theirs = new AudioCacheMap(null);
        theirs.setStatus("kept", CacheItem.Status.QUEUED);
        theirs.setFilePath("moved", "/any/new.mp3");
        // "added" exists only in the other map, so the merge must bring it in.
        theirs.setStatus("added", CacheItem.Status.ERROR);

        mine.mergeFrom(theirs);
        // For "kept", the other map's status wins, yet the cached flag and the file stay, because
        // only this map names a file.
        assertEquals(CacheItem.Status.QUEUED, mine.getStatus("kept"));
        assertTrue(mine.isCached("kept"));
        // The kept path "/any/kept.mp3" comes back as kept.mp3 in the cache folder, so the merged
        // paths are resolved by file name into getFolder.
        assertEquals(new File(folder, "kept.mp3").getPath(), mine.getFilePath("kept"));
        assertEquals(new File(folder, "new.mp3").getPath(), mine.getFilePath("moved"));
        assertEquals(CacheItem.Status.ERROR, mine.getStatus("added"));
        assertFalse(stale.exists());
        // Only "moved" is reported. The path of "kept" was not replaced, so nothing was deleted
        // for it.
        assertEquals(Arrays.asList("moved " + stale.getPath() + " true"), deleted);
    }
}
