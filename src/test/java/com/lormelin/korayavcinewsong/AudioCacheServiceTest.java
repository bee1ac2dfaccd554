/*
 * Runs AudioCacheService as a screen would drive it. Each test creates the service for a first
 * intent, registers a recorder for the cache's local broadcasts and selects the index. Commands
 * then go through the controller. The IntentService workers that the service starts (downloader,
 * loader, saver, updater) are pulled from the started-service queue and run synchronously in
 * order. The main looper is idled between steps so that broadcasts travel back to the service. The
 * recorder keeps every answer, so the tests check the outcome through the latest broadcast of each
 * action, the index on disk, the file in the cache folder and whether the service has left the
 * foreground.
 */
package com.lormelin.korayavcinewsong;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of the audio cache: AudioCacheService started by the intents a screen sends, with the index
 * selected as the screen's cacheConnection does; its workers run as the system would run them, their
 * local broadcasts fed back through the main looper, and a LocalServer answering the downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The index that create() selects, standing in for the screen's usual index.
     */
    private static final String INDEX = "audio_cache.dat";
    /**
     * A second index name, used to switch away while a download is pending; tearDown clears it
     * too.
     */
    private static final String OTHER_INDEX = "Audio335183_cache.dat";
    /**
     * Prefix of the action and extra names the service reads. The broadcast prefixes below use a
     * different package name, so each is spelled out separately.
     */
    private static final String APP = "com.lormelin.korayavcinewsong.";
    private static final String CACHE = "com.example.korayavcinewsong.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.example.korayavcinewsong.FileDownloader.broadcast.";
    private static final String LOADER_NOT_FOUND =
            "com.example.korayavcinewsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    /**
     * Action of the autoplay PendingIntent; a start of AudioService with this action shows that
     * autoplay fired.
     */
    private static final String PLAY = APP + "audio.action.PLAY";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All recorded broadcasts in arrival order; last() searches it from the end.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Captured at the moment a PROGRESS broadcast arrives, because by the end of the run the
     * service has left the foreground.
     */
    private Notification progressNotification;
    private LocalServer web;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Increased for each command, so every start gets its own id.
     */
    private int startId;

    /** Records the cache's answers, and the download notification as each PROGRESS arrives. */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            // Looks up the download notification by its fixed id in Robolectric's notification
            // manager, at the moment of this broadcast.
            if ((DOWNLOADER + "PROGRESS").equals(intent.getAction()))
                progressNotification = shadowOf((NotificationManager) app.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Each test gets a fresh local server; tearDown closes it.
        web = new LocalServer();
    }

    @After
    public void tearDown() {
        // The broadcast manager and the map registry outlive the test: detach what it left behind.
        if (controller != null)
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Passing null clears both registry entries, so the next test does not start with a map
        // left over from this one.
        AudioCacheService.putCacheMap(INDEX, null);
        AudioCacheService.putCacheMap(OTHER_INDEX, null);
        web.close();
    }

    /** DOWNLOAD with AUTOPLAY: fetched into the cache folder under a "Downloading…" notification with
     *  progress, marked cached and DOWNLOADED, index saved, DOWNLOADED broadcast, AudioService asked to PLAY. */
    @Test
    public void downloadCachesFileSavesIndexAndAutoplays() throws Exception {
        // A final non-zero byte makes the byte comparison below catch a file that stopped short.
        byte[] song = new byte[20000];
        song[19999] = 7;
        // With proxyAll, the local server answers the media.example.com URL that the test
        // downloads.
        web.serve("/audio/song.mp3", 200, "audio/mpeg", song, 0).proxyAll();
        String uri = "http://media.example.com/audio/song.mp3";
        Intent download = download(uri, autoplay());
        create(download);
        // With nothing saved yet, the load that selectFile started ends in the loader's
        // FILE_NOT_FOUND broadcast.
        assertNotNull("first run: no index yet", last(LOADER_NOT_FOUND));

        command(download);
        // Checked right after the command and before any worker runs, so the foreground
        // notification is already up.
        assertEquals(app.getString(R.string.status_downloading), shadowOf(cache)
                .getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Runs the downloader and whatever it leads to. The only start that is not a worker is the
        // autoplay one.
        List<Intent> others = runWorkers();

        // The progress maximum equals the body length of 20000 bytes, and the notification text is
        // the cached file's name.
        assertEquals(song.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        File file = new File(cache.getFilePath(uri));
        assertEquals(file.getName(), progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        // A fresh map reports the same folder, so the cache folder does not depend on the map
        // instance.
        assertTrue(file.getPath().startsWith(new AudioCacheMap(null).getFolder()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        assertEquals(file.getPath(), last(CACHE + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(1, others.size());
        assertEquals(PLAY, others.get(0).getAction());
        assertNotNull(last(CACHE + "SAVED"));
        // Reading the index back from disk shows that the save really wrote the DOWNLOADED entry.
        AudioCacheMap saved = AudioCacheLoader.load(app, INDEX);
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** A text/html answer is refused: ERROR with the reason, the item ERROR, no file, slot given back. */
    @Test
    public void downloadRefusesHtmlAnswer() throws Exception {
        // The charset parameter is included so that the content type must be recognised as HTML by
        // its type and not by an exact string match.
        String uri = web.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>").url("/page.mp3");
        Intent download = download(uri, null);
        create(download);
        command(download);
        runWorkers();

        Intent error = last(CACHE + "ERROR");
        // The ERROR broadcast carries the uri in EXTRA_FILE, and a message that names the refused
        // type.
        assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
        assertFalse(cache.isCached(uri));
        // getFilePath still gives a path for the uri, but no file may exist at it.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** On start the index is loaded; a DOWNLOAD of an item it lists as cached answers ALREADY_IN_CACHE
     *  without fetching, and that early return drops the notification (mended ACS:764). */
    @Test
    public void cachedItemFromLoadedIndexAnswersAlreadyInCache() throws Exception {
        // web.url only builds the URL and nothing is served there, so any fetch would fail and not
        // be a silent success.
        String uri = web.url("/cached.mp3");
        // The index is saved before the service exists, so the load that create() starts finds
        // this entry.
        File file = writeCachedItem(uri);
        Intent download = download(uri, null);
        create(download);
        assertEquals(INDEX, last(CACHE + "LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(cache.isCached(uri));

        command(download);
        // A copy of every service started so far. None of them may be FileDownloader, which proves
        // nothing was fetched.
        List<Intent> started = new ArrayList<>(shadowOf(app).getAllStartedServices());
        Intent answer = last(CACHE + "ALREADY_IN_CACHE");
        assertEquals(uri, answer.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), answer.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        for (Intent intent : started)
            assertFalse(intent.getComponent().getClassName().equals(FileDownloader.class.getName()));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** Cancelling a running download (slow body): CANCELLED answer, item CANCELLED, nothing kept. */
    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // serve's last argument is 0 everywhere else; here 700 slows the body, so the download is
        // still running when it is cancelled.
        String uri = web.serve("/slow.mp3", 200, "audio/mpeg", new byte[4096], 700).url("/slow.mp3");
        Intent download = download(uri, null);
        create(download);
        command(download);
        // The first start after DOWNLOAD is the downloader's request; it is built by hand, because
        // runWorkers would block on it.
        final Intent request = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request)
                .create().get();
        // The download runs on its own thread, as on the IntentService's worker thread.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                downloader.onHandleIntent(request);
            }
        });
        worker.start();
        // Polls for at most 400 × 5 ms, about 2 s, idling the main looper each time so the service
        // sees the downloader's broadcasts.
        for (int i = 0; (i < 400) && (cache.getItem(uri).status != CacheItem.Status.DOWNLOADING); i++) {
            Thread.sleep(5);
            ServiceHost.idle();
        }
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(uri).status);

        cache.cancelDownload(uri);
        // Delivers the cancel request that cancelDownload started, with start id 2, to the same
        // downloader while the download is still in progress.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Waits up to 5 s for the worker to end. The idle that follows delivers the CANCELLED
        // broadcast.
        worker.join(5000);
        ServiceHost.idle();

        assertFalse(worker.isAlive());
        assertEquals(uri, last(DOWNLOADER + "CANCELLED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertNull(last(CACHE + "DOWNLOADED"));
        File file = new File(cache.getFilePath(uri));
        assertFalse(file.exists());
        // Neither the finished name nor the ".part" file may remain after a cancel.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** DELETE of a cached item removes the file, resets the entry to not cached and broadcasts DELETED. */
    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = web.url("/old.mp3");
        File file = writeCachedItem(uri);
        Intent delete = new Intent(APP + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(APP + "extra.FROM_URI", uri);
        create(delete);
        command(delete);
        // The file is deleted by an AsyncTask on a real background thread.
        for (int i = 0; (i < 400) && (last(CACHE + "DELETED") == null); i++) {
            Thread.sleep(5);
            ServiceHost.idle();
        }

        Intent deleted = last(CACHE + "DELETED");
        assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    /** A download that ends after another index was selected is recorded in its own index through
     *  AudioCacheUpdater; DOWNLOADED is broadcast and autoplay sent once. */
    @Test
    public void downloadForAnotherIndexGoesThroughUpdater() throws Exception {
        String uri = web.serve("/other.mp3", 200, "audio/mpeg", new byte[100], 0).url("/other.mp3");
        Intent download = download(uri, autoplay());
        create(download);
        command(download);
        // The index is switched after DOWNLOAD is queued and before the workers run, so the
        // download finishes for an index that is no longer selected.
        cache.selectFile(OTHER_INDEX);
        List<Intent> others = runWorkers();

        AudioCacheMap first = AudioCacheLoader.load(app, INDEX);
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(uri));
        assertTrue(new File(first.getFilePath(uri)).exists());
        // The newly selected map does not track the uri. The entry lives only in INDEX on disk,
        // which the updater wrote.
        assertFalse(cache.isTracked(uri));
        assertEquals(uri, last(CACHE + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(1, others.size());
        assertEquals(PLAY, others.get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** A DOWNLOAD without a uri returns early and still gives back the slot (mended ACS:806). */
    @Test
    public void downloadWithoutUriDropsNotification() throws Exception {
        // The intent has no FROM_URI extra, so the service takes its early return.
        Intent download = new Intent(APP + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        create(download);
        command(download);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** A DOWNLOAD that arrives before the screen selects the index is recorded in that index. */
    @Test
    public void downloadBeforeIndexIsSelectedIsKeptInIt() throws Exception {
        String uri = web.serve("/early.mp3", 200, "audio/mpeg", new byte[100], 0).url("/early.mp3");
        Intent download = download(uri, null);
        // Built without create(), so no index is selected yet and no recorder is registered when
        // DOWNLOAD arrives.
        controller = Robolectric.buildService(AudioCacheService.class, download).create();
        cache = controller.get();
        command(download);
        // The index is selected only after the DOWNLOAD command, and the entry must still end up
        // in it.
        cache.selectFile(INDEX);
        runWorkers();

        assertTrue(cache.isCached(uri));
        assertTrue(AudioCacheLoader.load(app, INDEX).isCached(uri));
    }

    /** A change made while a save is in flight is not in that file: the final save writes it. */
    @Test
    public void changeDuringSaveIsSavedLater() throws Exception {
        // Starts the service with no job, so the only work done is saving.
        create(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
        cache.setStatus("first", CacheItem.Status.CANCELLED);
        // SystemClock.sleep moves Robolectric's clock forward by a second between steps.
        SystemClock.sleep(1000);
        command(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        // Runs the saver directly, so the save happens between the first change and the second.
        Robolectric.buildIntentService(AudioCacheSaver.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        SystemClock.sleep(1000);
        cache.setStatus("second", CacheItem.Status.CANCELLED);
        SystemClock.sleep(1000);
        ServiceHost.idle();
        assertNotNull(last(CACHE + "SAVED"));
        // "second" was set after the save had run, so it must not be in the file yet.
        assertFalse(AudioCacheLoader.load(app, INDEX).contains("second"));

        // Destroying the service leads to a final save, which runWorkers then runs. Setting
        // controller to null keeps tearDown from destroying the service a second time.
        controller.destroy();
        controller = null;
        runWorkers();
        assertTrue(AudioCacheLoader.load(app, INDEX).contains("second"));
    }

    /** The screen's DOWNLOAD intent, with an autoplay PendingIntent when one is given. */
    private Intent download(String uri, PendingIntent autoplay) {
        // AUTOPLAY is true only when a PendingIntent is given; otherwise the AUTOPLAY_INTENT extra
        // is null.
        return new Intent(APP + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(APP + "extra.FROM_URI", uri)
                .putExtra(APP + "extra.AUTOPLAY", autoplay != null)
                .putExtra(APP + "extra.AUTOPLAY_INTENT", autoplay);
    }

    /** The screen's autoplay PendingIntent: AudioService PLAY. */
    private PendingIntent autoplay() {
        // Uses request code 1 and no flags.
        return PendingIntent.getService(app, 1, new Intent(PLAY, null, app, AudioService.class), 0);
    }

    /** Creates the service for its first intent; the screen's cacheConnection then selects the index.
     *  The recorder is registered after the service's receivers, so it sees their effect. */
    private void create(Intent first) throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class, first).create();
        cache = controller.get();
        IntentFilter filter = new IntentFilter();
        // Listens for every cache answer the tests check, plus the downloader's PROGRESS and
        // CANCELLED and the loader's FILE_NOT_FOUND.
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED"})
            filter.addAction(CACHE + name);
        filter.addAction(DOWNLOADER + "PROGRESS");
        filter.addAction(DOWNLOADER + "CANCELLED");
        filter.addAction(LOADER_NOT_FOUND);
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Selects the index as the screen's connection would. runWorkers then runs the load this
        // starts, so LOADED or FILE_NOT_FOUND is recorded.
        cache.selectFile(INDEX);
        runWorkers();
    }

    /** Delivers a start intent to the running service. */
    private void command(Intent intent) {
        // Each command gets the next start id, and the idle delivers the broadcasts it caused
        // before the test goes on.
        controller.withIntent(intent).startCommand(0, ++startId);
        ServiceHost.idle();
    }

    /** Runs the started workers in order, idling between; returns the other starts (AudioService). */
    private List<Intent> runWorkers() throws ClassNotFoundException {
        List<Intent> others = new ArrayList<>();
        // Idles first, so any start queued by pending main-looper work is already in the queue.
        ServiceHost.idle();
        Intent intent;
        // getNextStartedService removes the starts one at a time, oldest first.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // IntentService workers run synchronously through handleIntent; any other start, such
            // as AudioService, is only returned.
            if (IntentService.class.isAssignableFrom(type)) {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> worker = (Class<? extends IntentService>) type;
                Robolectric.buildIntentService(worker, intent).create().handleIntent();
            } else {
                others.add(intent);
            }
            // Idles after each worker, so its broadcasts are handled and any starts they cause
            // join the queue before the next one is taken.
            ServiceHost.idle();
        }
        return others;
    }

    /** The latest recorded broadcast with this action, or null. */
    private Intent last(String action) {
        // Searches backwards, so the most recent broadcast with the action wins.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction()))
                return received.get(i);
        }
        return null;
    }

    /** Puts a file for uri in the cache folder and lists it as cached in the index file. */
    private File writeCachedItem(String uri) throws IOException {
        // A throwaway map, used only to name the file and to write the index.
        AudioCacheMap map = new AudioCacheMap(null);
        // createFilePath gives the path the cache uses for uri inside its folder, so the service
        // finds the file where it expects it.
        File file = new File(map.createFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        map.setFilePath(uri, file.getPath());
        map.setDownloaded(uri, true);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        // Saved synchronously to INDEX before the service is created, ready for the service's
        // first load.
        AudioCacheSaver.save(app, INDEX, map);
        return file;
    }
}
