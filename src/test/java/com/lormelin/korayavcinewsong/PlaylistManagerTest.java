/*
 * Drives the three playlist managers end to end under Robolectric and checks them through what
 * they broadcast, what they persist and what the screens' lists show. setUp registers one receiver
 * for every manager's broadcast actions. The receiver appends each arrival to heard as a short
 * NAME or NAME:STATUS token, so most tests assert the whole ordered list of tokens. Screens are
 * opened through open, which also runs the services they start via the ServiceHost, and tearDown
 * takes every opened screen down. The feed is served before a screen opens, because the 183 screen
 * asks its manager to load or expand during setup.
 */
package com.lormelin.korayavcinewsong;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist jobs: the screens build their lists from the track arrays; Audio335183's podcast
 * list goes through its manager (load, expand, save, refresh), answered by local broadcasts with
 * the status kept in preferences; the 157 and 191 managers and every manager's cancel, driven
 * with the intents the screens build. A local server stands in for the feed's host.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The folder expected on 183's list after an expansion. It is also written into the hand-made
     * saved file, so that file carries the same folder a saved 183 list does.
     */
    private static final String FOLDER_183 = "Audio335183/playlist_813558_681005_335183";
    /**
     * The name under which the 183 manager saves its list in the app's private files. Tests check
     * its length or existence to tell whether a save reached disk.
     */
    private static final String FILE_183 = "Audio335183_playlist.json";
    /** The extras prefix the 157 and 191 screens use. */
    private static final String EXTRA = "com.lormelin.korayavcinewsong.PlaylistManager.extra.";
    /**
     * One RSS item. Both placeholders get the same episode number, so number 2 yields the title
     * "Episode 2" and the enclosure episode2.mp3, which becomes the track's URL uri.
     */
    private static final String EPISODE = "<item><title>Episode %d</title>"
            + "<enclosure url=\"http://media.example.com/audio/episode%d.mp3\"/></item>";
    /**
     * One hour in milliseconds. The 24-hour maximum age and the 23- and 25-hour file ages are
     * built from it.
     */
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tokens in arrival order. Tests clear it when only later broadcasts matter.
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The 157 and 191 managers put the status under the shared extras prefix. When that
            // key is absent, the 183 manager's own status key is tried.
            String status = intent.getStringExtra(EXTRA + "STATUS");
            if (status == null) {
                status = intent.getStringExtra(Audio335183_PlaylistManager.EXTRA_STATUS);
            }
            // Keeps the part after the last dot. An action ending in
            // "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded as
            // "PLAYLIST_NOT_LOADED:NOT_FOUND", and one with no status just as its name.
            String name = action.substring(action.lastIndexOf('.') + 1);
            heard.add(status == null ? name : name + ":" + status);
        }
    };
    /**
     * Every controller built by open, kept so tearDown can take each screen down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private LocalServer web;
    private ServiceHost host;

    /** Records the three managers' broadcasts as NAME or NAME:STATUS. */
    @Before
    public void setUp() throws Exception {
        web = new LocalServer().proxyAll();
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        for (String prefix : new String[] {Audio335157_PlaylistManager.getActionPrefix(),
                Audio335183_PlaylistManager.getActionPrefix(),
                Audio335191_PlaylistManager.getActionPrefix()}) {
            // The five broadcast names are registered under each of the three prefixes, fifteen
            // actions in all. A broadcast under any other action is not recorded.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // Every category a broadcast carries must also be in the filter, so adding the default one
        // lets broadcasts that carry it through. Broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** Stops the screens and the recorder: the local broadcast manager outlives the test. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Runs each screen through the rest of its lifecycle, so no activity from one test is
            // left running into the next.
            screen.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        web.close();
    }

    /** Serves the podcast feed of Audio335183's track arrays with the given episodes. */
    private void serveFeed(int episodes) {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= episodes; i++) {
            items.append(String.format(EPISODE, i, i));
        }
        // Serving the same path again replaces the earlier answer.
        // refreshInTheOptionsMenuExpandsAgain relies on this to see a second episode.
        web.serve("/feed.xml", 200, "application/rss+xml",
                "<rss><channel><title>Feed</title>" + items + "</channel></rss>");
    }

    /** Opens a screen from its launcher entry and runs the services it starts. */
    private <A extends Activity> A open(Class<A> type) throws Exception {
        // The intent carries the launcher's action and category, so the screen takes the same
        // start path as from the launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, type.getName());
        // setup drives the activity through create, start, resume and becoming visible. Whatever
        // the screen starts in those callbacks is waiting when runStarted is called next.
        ActivityController<A> screen = Robolectric.buildActivity(type, launcher).setup();
        screens.add(screen);
        // Without this the manager's work would not run, and heard would still be empty at the
        // assertions.
        host.runStarted();
        return screen.get();
    }

    /** The titles the screen's list shows. */
    private static List<String> titles(Activity screen) {
        // The view must be the recycler in the screen's layout and its adapter a PlaylistAdapter;
        // the casts fail otherwise.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        // Titles are read from the adapter, not from views, so rows scrolled off screen count too.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** Writes 183's saved list (one "Saved Episode") as a file last changed ageMs ago. */
    private void writeSaved183(long ageMs) throws Exception {
        // Written into the same private files area under the manager's file name, with the id,
        // folder and tracks fields of a saved list.
        FileOutputStream out = app.openFileOutput(FILE_183, Context.MODE_PRIVATE);
        out.write(("{\"id\":\"" + Audio335183.class.getName() + "\",\"folder\":\"" + FOLDER_183
                + "\",\"tracks\":[{\"title\":\"Saved Episode\","
                + "\"uri\":\"http://media.example.com/audio/saved.mp3\",\"type\":\"url\"}]}")
                .getBytes("UTF-8"));
        out.close();
        // The modification time is set back by ageMs. The 23- and 25-hour ages the tests use fall
        // on either side of the age at which the 183 manager reports the file as STALE.
        long time = System.currentTimeMillis() - ageMs;
        // setLastModified returns false when the time cannot be set. Asserting it keeps an age
        // test from silently running on a brand-new file.
        assertTrue(app.getFileStreamPath(FILE_183).setLastModified(time));
    }

    @Test
    public void screenBuildsItsListFromTheTrackArraysInItsFolder() throws Exception {
        Audio335157 screen = open(Audio335157.class);
        // Pressing play and running the started services hands the list to the audio service,
        // whose playlist is then read back.
        screen.findViewById(R.id.play).performClick();
        host.runStarted();

        Playlist list = host.audioService.getPlaylist();
        assertEquals(Audio335157.class.getName(), list.id);
        assertEquals("Audio335157/playlist_813558_681005_335157", list.folder);
        assertEquals(Arrays.asList("First Song", "Second Song", "Live Radio"), titles(screen));
        // Each track's type comes from the screen's type array: asset, url and stream in row
        // order.
        assertEquals(AudioItem.Type.ASSET, list.getItem(0).type);
        assertEquals(AudioItem.Type.URL, list.getItem(1).type);
        assertEquals(AudioItem.Type.STREAM, list.getItem(2).type);
        assertEquals("A song played from the web", list.getItem(1).description);
        // Opening and playing on 157's screen sends no manager broadcast at all.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void firstRunFindsNoFileThenExpandsTheFeedAndSaves() throws Exception {
        // The episode is served before opening, because with no saved file the screen expands
        // during setup.
        serveFeed(1);
        Audio335183 screen = open(Audio335183.class);

        // No file yet gives NOT_LOADED with NOT_FOUND. The screen then expands its arrays plus the
        // feed and saves, all before open returns.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, Audio335183_PlaylistManager.getStatus(app));
        // The two array tracks come first and the feed's episode is appended after them, so the
        // episode sits at index 2.
        assertEquals(Arrays.asList("Opening Song", "Live Radio", "Episode 1"), titles(screen));
        Playlist list = Audio335183_PlaylistManager.getCurrentPlaylist();
        assertEquals(FOLDER_183, list.folder);
        assertEquals(Audio335183.class.getName(), list.id);
        AudioItem episode = list.getItem(2);
        assertEquals(AudioItem.Type.URL, episode.type);
        assertEquals("http://media.example.com/audio/episode1.mp3", episode.uri);
        // A non-empty file shows the save reached disk.
        assertTrue(app.getFileStreamPath(FILE_183).length() > 0);
    }

    @Test
    public void savedFileUnderADayOldIsLoadedWithoutFetching() throws Exception {
        writeSaved183(23 * HOUR);
        Audio335183 screen = open(Audio335183.class);

        // No feed is served: an expansion would end in ERROR.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        // The fresh file is loaded as is. Its one track replaces the array tracks, and the status
        // ends as SAVED.
        assertEquals(Arrays.asList("Saved Episode"), titles(screen));
        assertEquals(PlaylistStatus.SAVED, Audio335183_PlaylistManager.getStatus(app));
    }

    @Test
    public void savedFileOverADayOldIsStaleAndExpandedAgain() throws Exception {
        // 25 hours is past the maximum age, so the load reports STALE first and the expansion's
        // broadcasts follow.
        writeSaved183(25 * HOUR);
        serveFeed(1);
        Audio335183 screen = open(Audio335183.class);

        assertEquals("PLAYLIST_NOT_LOADED:STALE", heard.get(0));
        // The stale file's "Saved Episode" is gone; the list is rebuilt from the arrays and the
        // one served episode.
        assertEquals(Arrays.asList("Opening Song", "Live Radio", "Episode 1"), titles(screen));
    }

    @Test
    public void refreshInTheOptionsMenuExpandsAgain() throws Exception {
        serveFeed(1);
        Audio335183 screen = open(Audio335183.class);
        // The first open already used the one-episode feed; the refresh will see two.
        serveFeed(2);
        // Drops the first open's broadcasts, so only the refresh's are compared.
        heard.clear();

        // clickMenuItem returns whether the screen handled the item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.runStarted();

        // Refresh expands straight away and saves, with no load step, so neither NOT_LOADED nor
        // LOADED appears.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList("Opening Song", "Live Radio", "Episode 1", "Episode 2"),
                titles(screen));
    }

    @Test
    public void failedFeedFetchReportsErrorExpanding() throws Exception {
        // A 500 answer makes the feed fetch fail.
        web.serve("/feed.xml", 500, "text/plain", "down");
        open(Audio335183.class);

        // The failure ends as ERROR with ERROR_EXPANDING, and no SAVED follows.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_EXPANDING"),
                heard);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio335183_PlaylistManager.getStatus(app));
        // The failed expansion writes nothing, so not even an empty file exists.
        assertFalse(app.getFileStreamPath(FILE_183).exists());
    }

    /** The template the screens hand over before EXPAND (their expandPlaylist). */
    private Playlist template(Class<?> owner, String folder) {
        // The built list has no tracks yet but carries the folder and owner. The later asserts of
        // "F157" or "F191" on the loaded list trace back to this folder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = folder;
        expander.ownerClassName = owner.getName();
        return expander.build();
    }

    /** A request as the 157 and 191 screens build it; EXPAND uses 183's arrays (with the feed). */
    private Intent request(Class<?> manager, String prefix, String action, String file) {
        // Setting the component to the manager class makes startService target that IntentService.
        // The action is the prefix plus "action." plus the request name.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", file);
        if (action.equals("EXPAND")) {
            // Every manager is given 183's arrays. Their feed entry makes the expansion end with
            // the served episode at index 2. SAVE_AFTER_EXPANDING makes a SAVED broadcast follow
            // EXPANDED.
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio335183_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio335183_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID",
                            R.array.Audio335183_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio335183_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        else if (action.equals("LOAD")) {
            // LOAD accepts a file up to 24 hours old. A file saved moments before is well within
            // that, hence FRESH afterwards.
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * HOUR);
        }
        return intent;
    }

    /**
     * EXPAND's save-after gives the first SAVED and the explicit SAVE request the second; LOAD
     * then gives LOADED.
     */
    private static final List<String> EXPAND_SAVE_LOAD = Arrays.asList("PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED");

    @Test
    public void manager157ExpandsSavesAndLoads() throws Exception {
        Class<?> type = Audio335157_PlaylistManager.class;
        String prefix = Audio335157_PlaylistManager.getActionPrefix();
        String file = "Audio335157_playlist.json";
        serveFeed(1);
        // The template is made current before EXPAND, as the screens do. Its folder is what the
        // loaded list reports later.
        Audio335157_PlaylistManager.setCurrentPlaylist(template(Audio335157.class, "F157"));
        app.startService(request(type, prefix, "EXPAND", file));
        host.runStarted();
        Playlist expanded = Audio335157_PlaylistManager.getCurrentPlaylist();
        // Index 2 is the feed episode. Setting it before SAVE checks that the current position is
        // written to the file and restored by LOAD.
        expanded.setCurrentIndex(2);
        app.startService(request(type, prefix, "SAVE", file));
        // SAVE and LOAD are both started before the services run. The broadcasts show they ran in
        // the order started.
        app.startService(request(type, prefix, "LOAD", file));
        host.runStarted();

        assertEquals(EXPAND_SAVE_LOAD, heard);
        Playlist loaded = Audio335157_PlaylistManager.getCurrentPlaylist();
        // LOAD makes a new object current. matches then compares content and current track, not
        // identity.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals("F157", loaded.folder);
        assertEquals("Episode 1", loaded.getCurrentItem().title);
        // readStatus reports FRESH from preferences after the load.
        assertEquals(PlaylistStatus.FRESH, Audio335157_PlaylistManager.readStatus(app));
    }

    @Test
    public void manager191ExpandsSavesAndLoads() throws Exception {
        Class<?> type = Audio335191_PlaylistManager.class;
        String prefix = Audio335191_PlaylistManager.getActionPrefix();
        String file = "Audio335191_playlist.json";
        serveFeed(1);
        Audio335191_PlaylistManager.setCurrentPlaylist(template(Audio335191.class, "F191"));
        app.startService(request(type, prefix, "EXPAND", file));
        host.runStarted();
        Playlist expanded = Audio335191_PlaylistManager.getCurrentPlaylist();
        expanded.setCurrentIndex(2);
        app.startService(request(type, prefix, "SAVE", file));
        app.startService(request(type, prefix, "LOAD", file));
        host.runStarted();

        // Same sequence and checks as for 157, so both managers must give the same broadcasts and
        // final status.
        assertEquals(EXPAND_SAVE_LOAD, heard);
        Playlist loaded = Audio335191_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals("F191", loaded.folder);
        assertEquals("Episode 1", loaded.getCurrentItem().title);
        assertEquals(PlaylistStatus.FRESH, Audio335191_PlaylistManager.readStatus(app));
    }

    /** CANCEL arrives through onStartCommand; the request the instance then runs is cancelled. */
    @Test
    public void cancelReachesTheNextRequestOfEachManager() throws Exception {
        cancelThenLoad(Audio335157_PlaylistManager.class,
                Audio335157_PlaylistManager.getActionPrefix(), EXTRA);
        // The 183 manager reads its extras under its own prefix, not EXTRA, so its filename is
        // passed under that one.
        cancelThenLoad(Audio335183_PlaylistManager.class,
                Audio335183_PlaylistManager.getActionPrefix(),
                "com.example.korayavcinewsong.PlaylistManager.extra.");
        cancelThenLoad(Audio335191_PlaylistManager.class,
                Audio335191_PlaylistManager.getActionPrefix(), EXTRA);
    }

    /** A file that is not a playlist fails the load without throwing: NOT_LOADED carries ERROR_LOADING. */
    @Test
    public void unreadableFileIsReportedAsErrorLoadingByEachManager() throws Exception {
        loadUnreadable(Audio335157_PlaylistManager.class,
                Audio335157_PlaylistManager.getActionPrefix(), EXTRA);
        loadUnreadable(Audio335183_PlaylistManager.class,
                Audio335183_PlaylistManager.getActionPrefix(),
                "com.example.korayavcinewsong.PlaylistManager.extra.");
        loadUnreadable(Audio335191_PlaylistManager.class,
                Audio335191_PlaylistManager.getActionPrefix(), EXTRA);
    }

    private void loadUnreadable(Class<? extends IntentService> type, String prefix, String extras)
            throws Exception {
        // Called three times in one test, so each manager's broadcasts are checked alone.
        heard.clear();
        // The same broken.json is rewritten for each manager.
        FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        app.startService(new Intent(prefix + "action.LOAD", null, app, type)
                .putExtra(extras + "FILENAME", "broken.json"));
        host.runStarted();
        // The message is the manager's class name, so a failure tells which of the three broke.
        assertEquals(type.getSimpleName(), Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), heard);
    }

    private void cancelThenLoad(Class<? extends IntentService> type, String prefix, String extras) {
        heard.clear();
        Intent load = new Intent(prefix + "action.LOAD", null, app, type)
                .putExtra(extras + "FILENAME", "any.json");
        // The service is created with LOAD as its intent but not yet handed it.
        IntentServiceController<? extends IntentService> manager =
                Robolectric.buildIntentService(type, load).create();
        // CANCEL goes straight into onStartCommand with start id 1, before LOAD is handled, so the
        // cancel is already set when the load begins.
        manager.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, type), 0, 1);
        // handleIntent runs onHandleIntent with LOAD on the test thread.
        manager.handleIntent();
        // Idling lets the local broadcast reach the recorder before heard is checked.
        ServiceHost.idle();
        // Only the cancelled error arrives. The load reports neither LOADED nor NOT_LOADED.
        assertEquals(type.getSimpleName(), Arrays.asList("ERROR:CANCELLED_LOADING"), heard);
    }
}
