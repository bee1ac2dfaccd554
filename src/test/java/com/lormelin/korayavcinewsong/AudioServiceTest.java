/*
 * Runs one AudioService inside ServiceHost and drives it the way the screens do: it starts the
 * service with PLAY, NEXT and STOP intents and then runs the queued starts. Robolectric's shadow
 * media players stand in for the device player. The setUp listeners collect every player the
 * service creates into players, so a count of players equals the number of attempts made. The
 * local ERROR and NOW_PLAYING_TEXT_CHANGED broadcasts are collected into broadcasts.
 * preparationDelay is shared with the media-info provider, so a test can set it before a PLAY to
 * decide whether the next player prepares at once or stays in Preparing until the test calls its
 * prepared listener.
 */
package com.lormelin.korayavcinewsong;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * AudioService's rules, driven by the start intents the screens send: where completion goes at
 * the end of the list, the retry limit per track, a seek before a track is prepared, and a PLAY
 * for a playlist the service does not hold.
 * Also TimeFormatter, which the screens use for every time they show.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "com.lormelin.korayavcinewsong.";
    private static final String OWNER = PREFIX + "Audio335157";
    /**
     * The full entry the receiver below records for the service's playback error, including its
     * "ERROR " prefix.
     */
    private static final String UNABLE = "ERROR Unable to play the audio file.";

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    /** Preparation delay of every source; -1 leaves a player preparing. */
    private int preparationDelay;
    private ServiceHost host;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every source reports a 30 000 ms duration, which is what positions and seeks
                // below are measured against.
                return new ShadowMediaPlayer.MediaInfo(30000, preparationDelay);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        host = new ServiceHost();
        service = host.audioService;
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String error = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                broadcasts.add(error != null ? "ERROR " + error
                        : "TEXT " + intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
            }
        }, filter);
    }

    /** Completion of the last track: OFF stops, ONE_TRACK replays it, ALL_TRACKS wraps to 0. */
    @Test
    public void completionAtEndOfListFollowsRepeatMode() throws Exception {
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS};
        // A value of -1 means the service is expected to stop; any other value is the index the
        // service must go on to. Track 2 is the last of the three.
        int[] expected = {-1, 2, 0};
        for (int i = 0; i < modes.length; i++) {
            Playlist list = playlist();
            service.setPlaylist(list);
            service.setRepeatMode(modes[i]);
            play(2);
            // The newest player is the one playing track 2; its count is kept so the test can tell
            // whether completion created another player.
            int started = players.size();
            players.get(started - 1).invokeCompletionListener();
            host.runStarted();
            if (expected[i] < 0) {
                assertEquals(AudioService.State.Stopped, service.getState());
                assertEquals("", service.getNowPlayingText());
                // Stopping must not open a new player, while the replay and the wrap must each
                // open exactly one.
                assertEquals(started, players.size());
            } else {
                assertEquals(modes[i].name(), AudioService.State.Playing, service.getState());
                assertEquals(list.getItem(expected[i]), service.getCurrentItem());
                assertEquals(started + 1, players.size());
            }
        }
    }

    /**
     * Three player errors are retried with a new player each; the fourth stops with ERROR. NEXT
     * then gives the next track retries of its own: its first failure is retried and it plays.
     */
    @Test
    public void playerErrorsAreRetriedThreeTimesPerTrack() throws Exception {
        // With a delay of -1 every player stays in Preparing, so each error arrives before the
        // track ever plays.
        preparationDelay = -1;
        service.setPlaylist(playlist());
        // Sets retryCount to 0 before the first PLAY, so the attempt tally in the loop starts from
        // there.
        service.retryCount = 0;
        play(1);
        for (int attempt = 1; attempt <= 4; attempt++) {
            // Attempt n must be running on the nth player: every retry has to create a fresh
            // player instead of reusing the failed one.
            assertEquals(attempt, players.size());
            assertEquals(AudioService.State.Preparing, service.getState());
            players.get(attempt - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            ServiceHost.idle();
        }
        assertEquals(4, players.size());
        assertEquals(AudioService.State.Stopped, service.getState());
        assertNull(service.getCurrentItem());
        assertEquals(UNABLE, broadcasts.get(broadcasts.size() - 1));

        // NEXT goes through the same start intent the screens send, not through a direct method
        // call.
        host.app.startService(new Intent(service.getNextAction(), null, host.app, AudioService.class));
        host.runStarted();
        preparationDelay = 0;
        // Player 4 (the fifth) is the next track's first attempt, still preparing. Setting the
        // delay to 0 beforehand makes the retry's player, the sixth, prepare and play at once.
        players.get(4).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ServiceHost.idle();
        assertEquals(6, players.size());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Live Radio", service.getCurrentItem().title);
    }

    /**
     * A seek while Stopped is dropped; one while Preparing applies once that track is prepared,
     * and not to the track played after a Stop.
     */
    @Test
    public void seekWhileStoppedIsDroppedAndWhilePreparingKept() throws Exception {
        service.setPlaylist(playlist());
        service.seekTo(20000);
        // The seek to 20000 was made before any track existed, so track 0 must start at 0. The
        // tolerance of 100 ms allows for the shadow player's clock.
        play(0);
        assertEquals(0, service.getPosition(), 100);

        preparationDelay = -1;
        play(1);
        service.seekTo(15000);
        // Player 1 was created by play(1), because play(0) created player 0. Preparing it by hand
        // is what triggers the queued seek.
        players.get(1).invokePreparedListener();
        ServiceHost.idle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(15000, service.getPosition(), 100);

        // The delay is still -1, so track 2 stays preparing when the seek to 9000 is queued and
        // when STOP arrives.
        play(2);
        service.seekTo(9000);
        host.app.startService(new Intent(service.getStopAction(), null, host.app, AudioService.class));
        host.runStarted();
        preparationDelay = 0;
        // Track 0 prepares at once here; a position near 0 shows the seek queued for track 2 was
        // discarded by the Stop.
        play(0);
        assertEquals(0, service.getPosition(), 100);
    }

    /**
     * PLAY naming a playlist the service lacks shows its title and sends the load intent; the
     * manager's "not loaded" ends it with ERROR, a loaded list plays the requested track.
     */
    @Test
    public void playForAnotherPlaylistWaitsForItsLoad() throws Exception {
        requestPlay("missing.json");
        // No player is created: the requested title is announced first, and the failed load then
        // ends the attempt.
        assertEquals(0, players.size());
        assertEquals("TEXT Second Song", broadcasts.get(0));
        assertEquals(UNABLE, broadcasts.get(broadcasts.size() - 1));
        assertEquals(AudioService.State.Stopped, service.getState());

        // Writes the test playlist to saved.json so the manager's load intent can find it on the
        // second request.
        new Playlist.PlaylistLoader(playlist()).save(host.app, "saved.json");
        requestPlay("saved.json");
        // The service now holds the list it loaded, identified by the owning screen's id.
        assertEquals(OWNER, service.getPlaylist().id);
        assertEquals("Second Song", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
        // Player 0 is the first player of this test, because the missing-file request created
        // none. Track 1 streams from its web URL.
        assertEquals(DataSource.toDataSource("http://media.example.com/audio/song2.mp3"),
                players.get(0).getDataSource());
    }

    /** m:ss, minutes not wrapped at an hour, seconds truncated, negatives as 0:00. */
    @Test
    public void timeFormatter() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59 999 ms is 59.999 s, and the seconds are truncated to 59, not rounded up to 1:00.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        // 3 661 000 ms is 3 661 s, which is 61 min and 1 s; there is no hour field.
        assertEquals("61:01", TimeFormatter.format(3661000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }

    /** Audio335157's three tracks (asset, web song, radio stream), owned by that screen. */
    private Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(OWNER,
                "Audio335157/playlist_813558_681005_335157");
        // The four resource arrays are read in parallel, one entry per track, to build the list
        // under OWNER.
        return expander.addTracks(host.app, R.array.Audio335157_track_files, R.array.Audio335157_track_titles,
                R.array.Audio335157_track_descriptions, R.array.Audio335157_track_types).build();
    }

    private void play(int index) throws Exception {
        // Sends the same PLAY start intent a row tap sends, then runs it so the service has acted
        // before the caller's asserts.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", index));
        host.runStarted();
    }

    /** Track 1 of Audio335157's list, as its cache autoplay asks for it, loaded from file. */
    private void requestPlay(String file) throws Exception {
        // Different file names need different PendingIntents. Android matches PendingIntents
        // without comparing extras, so the request code file.length() keeps them apart: 12 for
        // "missing.json" and 10 for "saved.json". Reusing one code would send the first load
        // intent again.
        Intent load = Audio335157_PlaylistManager.createLoadIntent(host.app, file);
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", OWNER)
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio335157_PlaylistManager.getActionPrefix())
                .putExtra(PREFIX + "extra.TITLE", "Second Song")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, file.length(), load, 0)));
        host.runStarted();
    }
}
