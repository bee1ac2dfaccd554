/*
 * Exercises playback end to end. It opens each real screen from its launcher intent, clicks its
 * views, and after every action lets ServiceHost run the service starts, so the screen and
 * AudioService react before the asserts. setUp sets up three things: a descriptor transform so
 * asset sources get stable names that asset() can rebuild, a create listener that records every
 * shadow player in order, and a receiver that turns each playback broadcast into one short string
 * in broadcasts. A proxying LocalServer keeps screens off the network and serves the podcast feed.
 * tearDown closes that server, which also clears the proxy properties.
 */
package com.lormelin.korayavcinewsong;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback jobs through the three real screens, bound to one real AudioService by ServiceHost:
 * tapping a row, the play/pause/previous/next buttons, Stop in the menu, seeking, advancing on
 * completion and giving up after failed retries. Every source "lasts" 30 s; an asset's source is
 * named by a hash of the first KB behind its descriptor.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String PREFIX = "com.lormelin.korayavcinewsong.";
    private static final String SONG2 = "http://media.example.com/audio/song2.mp3";
    private static final String RADIO = "http://radio.example.com:8000/;stream.mp3";

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    private LocalServer web;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Up to 1024 bytes starting at the asset's offset in its file. A shorter asset
                // leaves the rest of the buffer as zeros.
                ByteBuffer head = ByteBuffer.allocate(1024);
                try {
                    new FileInputStream(fd).getChannel().read(head, offset);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // Hashing the head gives the same name every time for the same asset, so asset()
                // can build the expected source on its own.
                return "fd:" + Arrays.hashCode(head.array());
            }
        });
        ServiceHost.decodeEverySourceAs30Seconds();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        // Audio335183's podcast feed; also keeps every screen off the real network.
        web = new LocalServer().serveOneEpisodeFeed().proxyAll();
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the common prefix, leaving names such as "STATE_CHANGED".
                String name = intent.getAction().substring((PREFIX + "broadcast.").length());
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                String text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                String error = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                int position = intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1);
                // Only the first extra present is appended, checked in the order state, text,
                // error, position. For example, a position of 15000 is recorded as
                // "POSITION_CHANGED 15000", and a broadcast with no extras as just
                // "TRACK_CHANGED".
                broadcasts.add(name + (state != null ? " " + state : text != null ? " " + text
                        : error != null ? " " + error : position >= 0 ? " " + position : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Closing clears the JVM-wide proxy properties, so the next test starts without them.
        web.close();
    }

    @Test
    public void tapOnRowPlaysTrackOnAudio335157() throws Exception {
        assertTapPlaysFirstRow(Audio335157.class, "Songs 1", "First Song", asset("Audio335157"));
    }

    @Test
    public void tapOnRowPlaysTrackOnAudio335183() throws Exception {
        assertTapPlaysFirstRow(Audio335183.class, "Songs 2", "Opening Song", asset("Audio335183"));
    }

    @Test
    public void tapOnRowPlaysTrackOnAudio335191() throws Exception {
        assertTapPlaysFirstRow(Audio335191.class, "Songs 3", "New Song", asset("Audio335191"));
    }

    /** Pause shows play and blinks the time; play resumes the same player without blinking. */
    @Test
    public void pauseBlinksTimeAndPlayResumes() throws Exception {
        Activity screen = open(Audio335183.class);
        tapRow(screen, 0);
        click(screen, R.id.pause);
        assertEquals(AudioService.State.Paused, host.audioService.getState());
        assertButtons(screen, false);
        View time = screen.findViewById(R.id.time_current);
        // The two 500 ms steps show one full blink: the time is hidden after the first step and
        // shown again after the second.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        // A third step leaves the blink in the middle of its cycle, so the check after play also
        // shows that resuming turns the time visible again.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        click(screen, R.id.play);
        // Still only one player, so play resumed the paused player instead of opening the track
        // again.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertButtons(screen, true);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Half a second after play the time is still visible, which shows the blinking stopped.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /** Next streams the web song from its URL; previous goes back to the asset. */
    @Test
    public void nextAndPreviousButtonsChangeTrack() throws Exception {
        Activity screen = open(Audio335191.class);
        tapRow(screen, 0);
        click(screen, R.id.next);
        // Next creates a new player, so last() is the one for the web song.
        assertEquals(DataSource.toDataSource(SONG2), last().getDataSource());
        assertEquals("Web Song", text(screen, R.id.track_title));
        assertButtons(screen, true);
        click(screen, R.id.prev);
        assertEquals(asset("Audio335191"), last().getDataSource());
        assertEquals("New Song", text(screen, R.id.track_title));
        assertEquals(AudioService.State.Playing, host.audioService.getState());
    }

    @Test
    public void stopInMenuEndsPlayback() throws Exception {
        Activity screen = open(Audio335157.class);
        tapRow(screen, 0);
        // The menu item is clicked through the activity's shadow, since no menu view is laid out.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runStarted();
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
        // END is the shadow player's state after release, so Stop must release the player, not
        // just pause it.
        assertEquals(ShadowMediaPlayer.State.END, last().getState());
        assertEquals("No track", text(screen, R.id.track_title));
        assertButtons(screen, false);
    }

    /** A drag on the seek bar (the screen's listener, told fromUser) seeks; the screen follows. */
    @Test
    public void seekBarSeeks() throws Exception {
        Activity screen = open(Audio335157.class);
        tapRow(screen, 0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set, standing in for a drag that the
        // shadow seek bar cannot perform.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
        ServiceHost.idle();
        assertEquals(15000, host.audioService.getPosition(), 100);
        assertTrue(broadcasts.contains("POSITION_CHANGED 15000"));
        // 15 000 ms is shown as 0:15, and the seek bar's progress follows the position broadcast.
        assertEquals("0:15", text(screen, R.id.time_current));
        assertEquals(15000, seekBar.getProgress());
    }

    /**
     * Shuffle turned on while the last row plays: its play order starts there, so completion
     * goes on to the other two tracks (in list order it would stop), then stops.
     */
    @Test
    public void completionAdvancesInShuffleOrder() throws Exception {
        Activity screen = open(Audio335191.class);
        tapRow(screen, 2);
        click(screen, R.id.indicator_shuffle);
        // Collecting the titles in a set checks that the three tracks played were distinct without
        // depending on the random order.
        Set<String> played = new HashSet<>();
        played.add(text(screen, R.id.track_title));
        for (int i = 0; i < 2; i++) {
            last().invokeCompletionListener();
            host.runStarted();
            assertEquals(AudioService.State.Playing, host.audioService.getState());
            played.add(text(screen, R.id.track_title));
        }
        assertEquals(3, played.size());
        // The third completion comes after every track in the shuffle order has played, so
        // playback stops instead of wrapping.
        last().invokeCompletionListener();
        host.runStarted();
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
        assertEquals("No track", text(screen, R.id.track_title));
    }

    /** A source that cannot be opened is tried four times, then the screen shows the error. */
    @Test
    public void failedRetriesStopAndShowError() throws Exception {
        // Every attempt to open the radio URL throws, so each retry fails the same way the first
        // attempt did.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RADIO), new IOException("unreachable"));
        Activity screen = open(Audio335183.class);
        tapRow(screen, 1);
        // Four players: the first attempt plus three retries, each on a new player.
        assertEquals(4, players.size());
        assertEquals("ERROR Unable to play the audio file.", broadcasts.get(broadcasts.size() - 1));
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
        // The error message replaces the track title in the screen's title view.
        assertEquals("Unable to play the audio file.", text(screen, R.id.track_title));
        assertButtons(screen, false);
    }

    /**
     * The idle screen (toolbar title, rows, "No track", 0:00, play only); a tap on the first row
     * opens its asset, broadcasts the change and shows title, times, seek bar and pause.
     */
    private void assertTapPlaysFirstRow(Class<? extends Activity> type, String title, String row,
            DataSource source) throws Exception {
        Activity screen = open(type);
        assertEquals(title, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(row, ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertButtons(screen, false);

        tapRow(screen, 0);
        assertEquals(1, players.size());
        assertEquals(source, last().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, last().getState());
        // containsAll ignores order and any other broadcasts in between; the list is printed if
        // the check fails.
        assertTrue(broadcasts.toString(), broadcasts.containsAll(Arrays.asList(
                "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED " + row, "TRACK_CHANGED",
                "STATE_CHANGED Playing")));
        assertEquals(row, text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        // The 30 000 ms stub duration is shown as 0:30, and it is also the seek bar's maximum, so
        // progress is in milliseconds.
        assertEquals("0:30", text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(30000, seekBar.getMax());
        assertButtons(screen, true);
    }

    /** Opens the screen from its launcher entry, lets its services run and lays it out. */
    private Activity open(Class<? extends Activity> type) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), type);
        Activity screen = Robolectric.buildActivity(type, launcher).setup().get();
        // Runs the service starts the screen made while opening, before the screen is laid out.
        host.runStarted();
        // The RecyclerView only creates its row views during layout, so without this step
        // getChildAt and findViewHolderForAdapterPosition would find no rows.
        layout(screen);
        return screen;
    }

    private void layout(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private void tapRow(Activity screen, int row) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The row must be laid out, or the holder lookup returns null and the click throws.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.runStarted();
        // Lays the screen out again so views changed by the service's broadcasts have their new
        // size and visibility.
        layout(screen);
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStarted();
    }

    /** The source of the screen's track1.mp3 asset, as the descriptor transform names it. */
    private static DataSource asset(String screen) throws IOException {
        byte[] head = new byte[1024];
        InputStream in = RuntimeEnvironment.getApplication().getAssets()
                .open(screen + "/playlist_813558_681005_" + screen.substring(5) + "/track1.mp3");
        // readFully needs a full KB, so an asset shorter than that throws an EOFException here.
        new DataInputStream(in).readFully(head);
        in.close();
        return DataSource.toDataSource("fd:" + Arrays.hashCode(head));
    }

    private ShadowMediaPlayer last() {
        // The newest player, which is the one handling the current track.
        return players.get(players.size() - 1);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Exactly one of play and pause shows: pause while playing. */
    private static void assertButtons(Activity screen, boolean playing) {
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
