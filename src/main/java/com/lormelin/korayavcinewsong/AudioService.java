/*
 * Plays the tracks of a playlist one at a time and reports every change to its listeners by local
 * broadcast. Start intents carry the commands into onStartCommand. A PLAY for a list the service
 * does not hold waits in the pending fields until a manager's worker calls onPlaylistLoaded, which
 * moves to the main thread and starts the track. play() builds a fresh MediaPlayer for each track
 * and prepares it asynchronously. onPrepared starts it and enters the foreground, onCompletion
 * advances through Playlist.next, and onError retries before failing. Bound clients read state,
 * position and action names through the getters, and may seek or change the repeat mode.
 */
package com.lormelin.korayavcinewsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Bound and started service that plays the tracks of one playlist with a MediaPlayer per track.
 * Commands arrive as start intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT); every change is reported
 * to the screens by local broadcast. While a track plays, the service runs in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Player states; the names travel as the STATE extra and are read back with valueOf. */
    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * Every action, extra and broadcast name below starts with this prefix.
     */
    private static final String PREFIX = "com.lormelin.korayavcinewsong.";

    /**
     * The command actions are private; clients get them through the get...Action methods and put
     * them on start intents.
     */
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * TRACK_INDEX, PLAYLIST_ID, PLAYLIST_MANAGER_PREFIX, TITLE and PLAYLIST_LOAD_INTENT are read
     * from PLAY requests. PLAYER_TYPE, STATE, SEEK_POSITION, NOW_PLAYING_TEXT and ERROR_MESSAGE
     * are written into the broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * All of these go out through LocalBroadcastManager, so only receivers in this process get
     * them. Unlike the FileDownloader replies, they carry no category.
     */
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Channel id for the playback notification; on API 26 and later, buildNotification creates the
     * channel each time it runs.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * Boolean extra set on the intent that the notification opens, so the opened screen can tell
     * it came from a tap.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * With 3, a failing track is tried four times in all: the first play, then three retries from
     * onError, and only then fail.
     */
    private static final int MAX_RETRIES = 3;

    /** The running instance, for the managers' static callbacks; touched on the main thread only. */
    private static AudioService instance;

    /** Retries of the current track after player errors; reset per request and on each new track. */
    public int retryCount;

    /**
     * Volatile, so reads from any thread see the latest write. Every write goes through setState,
     * which also mirrors the value into the held playlist.
     */
    private volatile State state = State.Stopped;
    /**
     * Held by reference, not copied. setState writes playerState into it, and
     * next/previous/setCurrentIndex move its current index.
     */
    private Playlist playlist;
    /**
     * Used only while no playlist is held. getRepeatMode falls back to it, and setRepeatMode
     * writes both this field and the list's mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * The track the current player was made for. play compares it by reference to tell a retry
     * from a new track; halt sets it to null.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Title, uri or "" of the current track; shown as the notification's title.
     */
    private String nowPlayingText = "";
    /**
     * When set, the next onPrepared seeks to savedPosition; the flag is cleared after that one
     * use. savedPosition is written by PAUSE.
     */
    private boolean restorePosition;
    private int savedPosition;
    /**
     * A seek in ms asked for while Preparing; -1 means none. In onPrepared it takes priority over
     * a restored position.
     */
    private int startPosition = -1;

    /**
     * Used by every broadcast and by the pending receiver; it must be set before the first
     * setState.
     */
    private LocalBroadcastManager broadcastManager;

    // A PLAY for a playlist the service does not hold waits here for the manager to load it.
    private String pendingPlaylistId;
    /**
     * -1 means the PLAY named no track, and track 0 is played once the list arrives.
     */
    private int pendingIndex = -1;
    private BroadcastReceiver pendingReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because every later state change broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Lets onPlaylistLoaded, a static callback, reach this service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Unregisters a waiting receiver, so a late manager broadcast cannot reach a destroyed
        // service.
        clearPending();
        releasePlayer();
        stopForeground(true);
        // Cleared only if it still points here, so it never drops a different instance that has
        // since registered itself.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Handles the five actions. PAUSE keeps the position; STOP, or PREVIOUS/NEXT with nowhere to
     * go, ends playback. START (the bind intent) and null intents do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_NOT_STICKY, so the system does not recreate the service to
        // redeliver commands after its process is killed.
        if (intent == null || intent.getAction() == null)
            return START_NOT_STICKY;

        final String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            // Only a Playing player pauses; a PAUSE while Preparing, Paused or Stopped is dropped.
            if (state == State.Playing && player != null) {
                player.pause();
                // Recorded so that setRestorePosition(true) can resume from here on a later
                // player.
                savedPosition = player.getCurrentPosition();
                setState(State.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            int index = -1;
            // A manual skip starts the new track with a fresh retry budget.
            retryCount = 0;
            // MANUAL ignores ONE_TRACK. Both directions return -1 at an end of the order unless
            // ALL_TRACKS wraps, and -1 stops playback.
            if (playlist != null)
                index = ACTION_NEXT.equals(action) ? playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous();
            if (index < 0)
                stop();
            else
                play(index);
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY for another playlist id waits for that list to be loaded. A paused player resumes when
     * the request names no track or the loaded one; any other track is (re)started.
     */
    private void onPlay(Intent intent) {
        // -1 when absent: either resume, or continue from the list's current track.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Any id that differs from the held list's id, or any id while no list is held, goes
        // through a load. A PLAY without an id always uses the held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent, playlistId, index);
            return;
        }

        // Drops any older waiting request, so that list arriving later is ignored by
        // onPlaylistLoaded instead of replacing this PLAY.
        clearPending();
        if (playlist == null) {
            fail(getString(R.string.error_no_playlist));
        }
        else if (state == State.Paused && player != null
                && (index < 0 || AudioItem.areSame(playlist.getItem(index), currentItem))) {
            // Example: paused on track 2, a PLAY with index 2 (the same item) or with -1 resumes
            // the paused player where it stopped. Index 4 falls through to play(4) and a new
            // player.
            if (index >= 0)
                playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        }
        else {
            // Example: index -1 with current index 3 plays track 3; with no current track (-1), it
            // plays track 0.
            int start = index >= 0 ? index : playlist.getCurrentIndex();
            play(start >= 0 ? start : 0);
        }
    }

    /**
     * Keeps the request, asks the playlist's manager to load the list and listens for its
     * failure broadcasts. Success arrives through onPlaylistLoaded.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        // Replaces any earlier pending request and its receiver.
        clearPending();
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        final String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a way to load the list, or the prefix of the manager's broadcasts, the PLAY
        // fails at once.
        if (loadIntent == null || managerPrefix == null) {
            fail(getString(R.string.error_no_playlist));
            return;
        }

        pendingPlaylistId = playlistId;
        pendingIndex = index;
        final String title = intent.getStringExtra(EXTRA_TITLE);
        // The requested title is shown while loading; play replaces it with the track's own title.
        setNowPlayingText(title != null ? title : "");

        // Either failure broadcast from the manager ends the wait and reports an error. Success
        // never reaches this receiver; it comes through onPlaylistLoaded.
        pendingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                clearPending();
                fail(getString(R.string.unable_to_play_audio_file));
            }
        };
        // The manager's broadcast actions are its prefix plus these fixed suffixes.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        // The managers send their broadcasts with this category; a filter without it misses them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(pendingReceiver, filter);

        try {
            // What loads the list is whatever this PendingIntent starts. If the PendingIntent was
            // cancelled, the request fails right away and its receiver is removed.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPending();
            fail(getString(R.string.unable_to_play_audio_file));
        }
    }

    /**
     * Forgets the waiting PLAY and unregisters its receiver; with nothing waiting, it only resets
     * the fields.
     */
    private void clearPending() {
        if (pendingReceiver != null)
            broadcastManager.unregisterReceiver(pendingReceiver);
        pendingReceiver = null;
        pendingPlaylistId = null;
        pendingIndex = -1;
    }

    /**
     * Called by the playlist managers on their worker thread. On the main thread, the list
     * completes a pending PLAY with the same id; otherwise it is ignored.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps the pending fields, the playlist and the player on the
        // main thread. A list that arrives after its request was cleared or replaced, or one with
        // another id, is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    // Read before clearPending, which resets it to -1.
                    int index = service.pendingIndex;
                    service.clearPending();
                    // The loaded list replaces the held one and takes the current state before
                    // play moves its index.
                    service.setPlaylist(loaded);
                    service.play(index >= 0 ? index : 0);
                }
            }
        });
    }

    /** Receives the expanded playlist; the service never adopts it. */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    /**
     * Starts the track at index with a new player: Preparing is broadcast with the new text and
     * track, then the player prepares asynchronously.
     */
    private void play(int index) {
        // An out-of-range index leaves the current index unchanged. getItem then returns null, and
        // the request fails.
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            fail(getString(R.string.unable_to_play_audio_file));
            return;
        }

        // Only one player exists at a time; the old one is released before its replacement is
        // built.
        releasePlayer();
        // Example: a retry from onError calls play with the same item, so a seek stored during the
        // failed preparation survives, while a different track drops it.
        if (item != currentItem)
            startPosition = -1; // a kept seek belongs to the track that was preparing
        currentItem = item;
        // The title if it is not empty, else the uri, else "".
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title
                : item.uri != null ? item.uri : "";
        // Listeners get Preparing first, then the new text, then TRACK_CHANGED.
        setState(State.Preparing);
        setNowPlayingText(nowPlayingText);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU awake while the player runs, even with the screen
        // off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; a null or
            // empty folder opens "a.mp3" as is.
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows closing the descriptor as soon as setDataSource returns.
                afd.close();
            }
            else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later as a callback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures take the same retry path as player errors, so this may call play
            // again for the same index.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that is no longer current are ignored.
        if (mp != player)
            return;
        // Example: a seek to 30000 asked for while Preparing wins. Otherwise, with restorePosition
        // set and savedPosition 12000, playback resumes at 12000. Otherwise it starts at 0.
        int position = startPosition >= 0 ? startPosition : (restorePosition ? savedPosition : 0);
        // Both are single-use, so the next track starts from the beginning.
        startPosition = -1;
        restorePosition = false;
        if (position > 0)
            mp.seekTo(position);
        mp.start();
        setState(State.Playing);
        // The service becomes foreground only once sound plays; halt removes the notification
        // again.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        // Each new track starts with a fresh retry budget.
        retryCount = 0;
        // AUTOMATIC repeats the same track under ONE_TRACK; -1 at the end of the order stops the
        // service.
        int index = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (index < 0)
            stop();
        else
            play(index);
    }

    /** Retries the current track up to MAX_RETRIES times, then stops and broadcasts ERROR. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for it.
        if (mp != player)
            return true;
        // retryCount is reset only by onCompletion and PREVIOUS/NEXT, not by play. Retries of one
        // track therefore add up across its play calls.
        if (retryCount < MAX_RETRIES && playlist != null && playlist.getCurrentIndex() >= 0) {
            retryCount++;
            play(playlist.getCurrentIndex());
        }
        else {
            fail(getString(R.string.unable_to_play_audio_file));
        }
        return true;
    }

    /** Releases the player, goes Stopped with an empty text, and ends the started service. */
    private void stop() {
        // Unlike fail, stop broadcasts the emptied text and ends the started service; fail leaves
        // the service running.
        clearPending();
        halt();
        setNowPlayingText("");
        stopSelf();
    }

    /** Stops playback and broadcasts ERROR with the message. */
    private void fail(String message) {
        halt();
        // Blanked without a broadcast; listeners learn of the failure from BROADCAST_ERROR
        // instead.
        nowPlayingText = "";
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * Shared by stop and fail: drops the player and track, reports Stopped, and removes the
     * notification.
     */
    private void halt() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // The held list carries the state too, so anything holding the list sees it.
        if (playlist != null)
            playlist.playerState = newState;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    /** The playback notification; tapping it opens the screen that owns the playlist. */
    private Notification buildNotification() {
        // Creating a channel that already exists does not reset it, so this runs on every build.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent().putExtra(FROM_NOTIFICATION, true);
        // The playlist id is the owner activity's class name, so a tap opens that activity.
        // Without an id, the intent names no component.
        if (playlist != null && playlist.id != null)
            open.setClassName(this, playlist.id);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Takes effect at the next onPrepared only.
     */
    public void setRestorePosition(boolean restore) {
        restorePosition = restore;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the list without touching playback, and marks it with the current state. */
    public void setPlaylist(Playlist newPlaylist) {
        // Does not stop, start or move playback; the next play uses the new list.
        playlist = newPlaylist;
        if (playlist != null)
            playlist.playerState = state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * -1 unless Playing or Paused, because a player that is preparing or released has no duration
     * to report.
     */
    public int getDuration() {
        return isPrepared() && player != null ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() && player != null ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The list's own mode takes priority; the field is a fallback for when no list is held.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept in both places, so the mode survives until a list is held and applies to the held
        // one at once.
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list, the mode is always SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        // Reads the volatile field once, so both comparisons test the same value.
        State s = state;
        return s == State.Playing || s == State.Paused;
    }

    /** True when the loaded track comes from the network rather than the app's assets. */
    public boolean isStreaming() {
        // Reads the field once, so a concurrent halt cannot null it between the check and the
        // call.
        AudioItem item = currentItem;
        return item != null && !item.isAsset();
    }

    /**
     * Seeks now when prepared (and broadcasts the position); while Preparing, once that track is
     * prepared, and not on another. A seek while Stopped is dropped.
     */
    public void seekTo(int ms) {
        // Example: seekTo(45000) while Preparing stores 45000 for onPrepared. While Paused, it
        // seeks at once and broadcasts 45000.
        if (isPrepared() && player != null) {
            player.seekTo(ms);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
        else if (state == State.Preparing) {
            startPosition = ms;
        }
    }
}
