/*
 * Screens are opened through ServiceHost while a LocalServer answers web requests. Each test
 * long-presses a row, picks Track info and polls the main looper until info dialog 2 shows, then
 * reads only the visible text views. Tags are fed to ShadowMediaMetadataRetriever, keyed by URL or
 * by an asset's fd source. 7.html answers come from the local server. The last three tests run
 * RemoteInfoTask and StreamInfoTask directly to pin down when and on which thread their listeners
 * are called. setUp changes global media and fd-key state, and tearDown resets the data source
 * state.
 */
package com.lormelin.korayavcinewsong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info (issue 5): the "Track info" context-menu entry of the three screens, the progress and
 * info dialogs it opens, the tag and 7.html lookups behind them, and the lookup tasks' own rules.
 * Each screen path is taken once, on the screen whose callback classes it goes through.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The live stream row's URL; after its page fetch fails, the screen records it in lastBadHtml.
     */
    private static final String STREAM = "http://radio.example.com:8000/;stream.mp3";
    /**
     * Tags are registered under this exact string, so the lookup must pass the web row's URL
     * unchanged.
     */
    private static final String WEB_SONG = "http://media.example.com/audio/song2.mp3";
    /**
     * Traced through runRemote's field order: current listeners 12, status 1, peak 40, max 100,
     * unique 9, bitrate 128, then the title, which keeps its comma.
     */
    private static final String SEVEN_HTML =
            "<html><body>12,1,40,100,9,128,Night Tune, Part 2</body></html>";
    /**
     * The expected dialog texts join their lines with the platform separator.
     */
    private static final String BR = System.getProperty("line.separator");

    private LocalServer web;

    @Before
    public void setUp() throws Exception {
        // Every player reports 30 s and prepares at once, so screens that prepare media on start
        // do not stall.
        ServiceHost.decodeEverySourceAs30Seconds();
        // The fd-based setDataSource keys its source by fd.toString() + offset; a fresh fd per
        // openFd would never match, so the key here is the asset's offset in the package alone.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "fd@" + offset;
            }
        });
        web = new LocalServer().serveOneEpisodeFeed().proxyAll();
    }

    @After
    public void tearDown() {
        // Clears the fd-key transform so later tests start from the default.
        DataSource.reset();
        web.close();
    }

    /** Tags of the bundled asset fill the info dialog; empty sections are hidden. */
    @Test
    public void assetTrackShowsItsTags() throws Exception {
        DataSource asset = assetSource("Audio335157/playlist_813558_681005_335157/track1.mp3");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Koray");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        Dialog info = awaitInfo(open(Audio335157.class).get(), 0);

        assertEquals("First Song", shown(info, R.id.title_text));
        assertEquals("Koray", shown(info, R.id.artist_text));
        assertEquals("First Album", shown(info, R.id.album_text));
        assertEquals("2015", shown(info, R.id.year_text));
        assertEquals("A short tone stored with the app", shown(info, R.id.description_text));
        // A file row has no stream section, so the heading and the text are both hidden.
        assertNull(shown(info, R.id.shoutcast_heading));
        assertNull(shown(info, R.id.shoutcast_text));
    }

    /** A web file's tags are read from its URL; without YEAR the year comes from DATE. */
    @Test
    public void urlTrackShowsTagsWithYearFromDate() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(WEB_SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Artist");
        // No YEAR tag is given, so the year must be cut from DATE: "20080101T000000.000Z" gives
        // "2008".
        ShadowMediaMetadataRetriever.addMetadata(WEB_SONG, MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");
        Dialog info = awaitInfo(open(Audio335191.class).get(), 1);

        assertEquals("Web Song", shown(info, R.id.title_text));
        assertEquals("Web Artist", shown(info, R.id.artist_text));
        assertEquals("2008", shown(info, R.id.year_text));
        // With no ALBUM tag, the heading is hidden along with the text.
        assertNull(shown(info, R.id.album_heading));
        assertNull(shown(info, R.id.album_text));
    }

    /** A live stream shows its server's 7.html statistics and the song playing now. */
    @Test
    public void liveStreamShowsServerStatistics() throws Exception {
        web.serve("/7.html", 200, "text/html", SEVEN_HTML);
        Dialog info = awaitInfo(open(Audio335183.class).get(), 1);

        // The row title, a blank line, then the song from the page, whole despite its comma.
        assertEquals("Live Radio" + BR + BR + "Night Tune, Part 2", shown(info, R.id.title_text));
        // Built from SEVEN_HTML: 12 current with 9 unique, 40 peak, 100 max, 128 kbps.
        assertEquals("Stream online" + BR + "Current listeners: 12 (unique: 9)" + BR
                + "Peak listeners: 40" + BR + "Max listeners: 100" + BR + "Bitrate: 128 kbps",
                shown(info, R.id.shoutcast_text));
        assertNull(shown(info, R.id.artist_text));
        assertEquals("A live radio stream", shown(info, R.id.description_text));
    }

    /** A server without 7.html (404 here) still ends in the info dialog, and is not asked again. */
    @Test
    public void serverWithoutPageIsRememberedAndNotAskedAgain() throws Exception {
        // Row 2 is a stream whose server has no 7.html yet, so the page request gets 404.
        Audio335191 screen = open(Audio335191.class).get();
        Dialog info = awaitInfo(screen, 2);
        assertEquals("Live Radio", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals(STREAM, screen.lastBadHtml);

        // The same screen is reused, so the remembered bad URL carries over to the second lookup.
        info.cancel();
        web.serve("/7.html", 200, "text/html", SEVEN_HTML);
        info = awaitInfo(screen, 2);
        // Had the page been asked for now, its statistics would show.
        assertEquals("Live Radio", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
    }

    /** Tags that cannot be read still close the progress dialog and show title and description. */
    @Test
    public void unreadableTagsStillShowTheTrack() throws Exception {
        ShadowMediaMetadataRetriever.addException(
                assetSource("Audio335183/playlist_813558_681005_335183/track1.mp3"),
                new IllegalArgumentException("not audio"));
        Dialog info = awaitInfo(open(Audio335183.class).get(), 0);

        assertEquals("Opening Song", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.album_text));
        assertNull(shown(info, R.id.year_text));
        assertEquals("A short tone stored with the app", shown(info, R.id.description_text));
    }

    /** Cancelling "Getting track info…" cancels the lookup: its late result shows nothing. */
    @Test
    public void cancellingProgressCancelsLookup() throws Exception {
        // Released only after the cancel has been checked, so the lookup is still blocked in
        // setDataSource while the progress dialog is cancelled.
        final CountDownLatch decoder = new CountDownLatch(1);
        // The retriever's setDataSource on the lookup thread waits until the test lets it go.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                try {
                    // Only the lookup thread is held; calls made on the main looper, such as the
                    // screen's own player setup, pass at once.
                    if (Looper.myLooper() != Looper.getMainLooper())
                        decoder.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // cancel(true) interrupts the lookup thread.
                }
                // The same key as setUp's transform, so registered sources still match.
                return "fd@" + offset;
            }
        });
        Audio335157 screen = open(Audio335157.class).get();
        ProgressDialog progress = pickTrackInfo(screen, 0);
        // Taken right after the pick, while the task is still the one running.
        TrackInfoTask task = screen.trackInfoTask;

        progress.cancel();
        // Idling runs the cancel callbacks queued on the main looper before the checks below.
        ServiceHost.idle();
        assertTrue(task.isCancelled());
        assertNull(shadowOf(screen).getDialogById(3));
        decoder.countDown();
        // Waiting for FINISHED makes sure the late result has been handled before the checks
        // below, so they do not pass just because nothing had arrived yet.
        awaitFinished(task);
        assertNull(shadowOf(screen).getDialogById(2));
        assertFalse(screen.showingTrackInfo);
    }

    /** The shown track info comes back with the recreated screen. */
    @Test
    public void infoDialogSurvivesRecreation() throws Exception {
        DataSource asset = assetSource("Audio335191/playlist_813558_681005_335191/track1.mp3");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Koray");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        ActivityController<Audio335191> controller = open(Audio335191.class);
        Dialog before = awaitInfo(controller.get(), 0);

        // Idling after recreation runs work the new screen posted while starting.
        controller.recreate();
        ServiceHost.idle();
        // Android would now restore the managed dialog; Robolectric's ShadowActivity keeps no
        // managed dialogs, so the test shows it as the restore would.
        controller.get().showDialog(2);
        Dialog after = shadowOf(controller.get()).getDialogById(2);
        // A new dialog, filled from the kept track info and not carried over from the old screen.
        assertNotSame(before, after);
        assertEquals("New Song", shown(after, R.id.title_text));
        assertEquals("Koray", shown(after, R.id.artist_text));
        assertEquals("2016", shown(after, R.id.year_text));
        assertNull(shown(after, R.id.album_text));
        assertEquals("A short tone stored with the app", shown(after, R.id.description_text));
    }

    /**
     * The 7.html body gives six numbers, then the title with its commas, fetched from the stream's
     * host and port; failures give onError(uri, code) and then the empty metadata: 404 -3, a body
     * of the wrong shape -1, no server -2.
     */
    @Test
    public void remoteInfoTaskReadsSevenHtmlAndReportsFailures() throws Exception {
        // No 7.html is served yet, so the server answers 404, reported as -3.
        String uri = web.url("/;stream.mp3");
        assertEquals(Arrays.asList("error " + uri + " -3", "empty"), runRemote(uri));
        web.serve("/7.html", 200, "text/html", SEVEN_HTML);
        assertEquals(Arrays.asList("metadata 12,1,40,100,9,128,Night Tune, Part 2"), runRemote(uri));
        // Only three fields, fewer than the six numbers plus title, so -1.
        web.serve("/7.html", 200, "text/html", "<html><body>1,1,5</body></html>");
        assertEquals(Arrays.asList("error " + uri + " -1", "empty"), runRemote(uri));
        // A non-numeric first field is the wrong shape too, so -1.
        web.serve("/7.html", 200, "text/html", "<html><body>a,1,5,9,2,64,Title</body></html>");
        assertEquals(Arrays.asList("error " + uri + " -1", "empty"), runRemote(uri));
        // Binding port 0 on loopback picks a free port; closing the socket at once leaves nothing
        // listening there, so the connection fails and gives -2.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String goneUri = "http://127.0.0.1:" + gone.getLocalPort() + "/;stream.mp3";
        gone.close();
        assertEquals(Arrays.asList("error " + goneUri + " -2", "empty"), runRemote(goneUri));
    }

    /** Tag results come only from onPostExecute on the main thread; a cancelled task reports nothing. */
    @Test
    public void tagTaskReportsOnlyFromOnPostExecuteAndNothingAfterCancel() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(WEB_SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Artist");
        final List<String> calls = new ArrayList<>();
        TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                calls.add(trackInfo.artist);
            }
        };
        StreamInfoTask kept = new StreamInfoTask(listener);
        StreamInfoTask cancelled = new StreamInfoTask(listener);
        kept.execute(WEB_SONG);
        cancelled.execute(WEB_SONG);
        // get waits only for doInBackground; onPostExecute is posted to the main looper, which has
        // not been idled, so no listener call has come yet.
        kept.get(2, TimeUnit.SECONDS);
        cancelled.get(2, TimeUnit.SECONDS);
        assertTrue(calls.isEmpty());

        // Cancelling after doInBackground has ended but before the posted finish runs makes
        // AsyncTask call onCancelled in place of onPostExecute, so only kept reports.
        cancelled.cancel(true);
        ServiceHost.idle();
        assertEquals(Arrays.asList("Web Artist"), calls);
    }

    /** Opens a screen from its launcher entry, with the services it starts and binds. */
    private static <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception {
        // A new host per screen clears the broadcast manager and registers a fresh AudioService
        // binding.
        ServiceHost host = new ServiceHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, launcher).setup();
        // Runs the services the screen started on launch, so the screen is settled before rows are
        // clicked.
        host.runStarted();
        return controller;
    }

    /** The retriever source of an asset as the fd-based setDataSource names it. */
    private static DataSource assetSource(String path) throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        try {
            // Built through the transform set in setUp, so the key matches what the screen's
            // fd-based setDataSource produces for the same asset.
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // Closing is harmless here because the key depends only on the offset, not on the
            // descriptor.
            afd.close();
        }
    }

    /** Long-presses a row, picks "Track info" and checks that "Getting track info…" shows. */
    private static ProgressDialog pickTrackInfo(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // getChildAt counts visible children, so row matches the adapter position only while the
        // list sits at its top.
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int index = 0;
        // If no item is titled "Track info", the index runs past the end and getItem throws.
        while (!"Track info".equals(((MenuItem) items.getItem(index)).getTitle().toString()))
            index++;
        shadowOf(menu).clickOnItem(index);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Dialog 3 is the progress dialog, shown by the screen's managed showDialog.
        assertSame(progress, shadowOf(screen).getDialogById(3));
        assertTrue(progress.isShowing());
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
        return progress;
    }

    /**
     * Picks "Track info" on a row and lets the lookup run until the info dialog (2) shows; by then
     * the progress dialog (3) must be removed. Robolectric's removeDialog only forgets a dialog, so
     * removal is read from the screen's dialogs, not from isShowing.
     */
    private static Dialog awaitInfo(Activity screen, int row) throws InterruptedException {
        pickTrackInfo(screen, row);
        // Up to 500 rounds of 10 ms, about 5 s, idling each round so a result posted from the
        // lookup thread can run.
        for (int i = 0; i < 500; i++) {
            ServiceHost.idle();
            Dialog info = shadowOf(screen).getDialogById(2);
            if (info != null && info.isShowing()) {
                assertNull(shadowOf(screen).getDialogById(3));
                return info;
            }
            Thread.sleep(10);
        }
        // fail throws, so the null return only satisfies the compiler.
        fail("no track info dialog");
        return null;
    }

    /** Waits (bounded) until a task has run its last step on the main thread. */
    private static void awaitFinished(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // The same bound as awaitInfo, sleeping before each idle so the background step can post
        // its finish.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            ServiceHost.idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    /** The text of a dialog view, or null when it is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Both GONE and INVISIBLE views count as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Runs a RemoteInfoTask and returns its listener calls in order; checks that none came before
     * the main thread ran onPostExecute.
     */
    private static List<String> runRemote(String uri) throws Exception {
        final List<String> calls = new ArrayList<>();
        RemoteInfoTask task = new RemoteInfoTask(new RemoteInfoTask.Listener() {
            @Override
            public void onMetadata(TrackMetadata m) {
                // Counted as empty only when m is the very object TrackMetadata.empty() returns;
                // the fields are listed in the order SEVEN_HTML gives them.
                calls.add(m == TrackMetadata.empty() ? "empty" : "metadata " + m.currentListeners + ","
                        + m.streamStatus + "," + m.peakListeners + "," + m.maxListeners + ","
                        + m.uniqueListeners + "," + m.bitrate + "," + m.getSongTitle());
            }

            @Override
            public void onError(String html, int error) {
                calls.add("error " + html + " " + error);
            }
        });
        task.execute(uri);
        // Waits up to 5 s for the background step, and throws TimeoutException if it takes longer.
        task.get(5, TimeUnit.SECONDS);
        assertTrue(calls.isEmpty());
        // Idling runs the posted onPostExecute, which delivers the listener calls recorded above.
        ServiceHost.idle();
        return calls;
    }
}
