/*
 * Runs playlist load, expand and save requests as a queued background service, one intent at a
 * time on the IntentService worker thread, and reports each outcome through local broadcasts.
 * Progress is kept as a PlaylistStatus that setStatus writes both to a field and to private shared
 * preferences, so the static getStatus helpers can query it from any context. A loaded or expanded
 * playlist becomes the static current playlist, which later expand and save requests work on, so a
 * load or setCurrentPlaylist must come first. A cancel intent is caught in onStartCommand on the
 * main thread, which flags the running loader or expander and stops the service.
 */
package com.lormelin.korayavcinewsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio335183_PlaylistManager extends IntentService {
    private final static String ACTION_PREFIX = "com.example.korayavcinewsong.Audio335183.PlaylistManager";
    private final static String EXTRA_PREFIX = "com.example.korayavcinewsong.PlaylistManager";

    /**
     * These action strings select the branch taken in onHandleIntent; CANCEL is acted on in
     * onStartCommand instead.
     */
    final static String ACTION_LOAD = Audio335183_PlaylistManager.ACTION_PREFIX + ".action.LOAD";
    final static String ACTION_SAVE = Audio335183_PlaylistManager.ACTION_PREFIX + ".action.SAVE";
    final static String ACTION_EXPAND = Audio335183_PlaylistManager.ACTION_PREFIX + ".action.EXPAND";
    final static String ACTION_CANCEL = Audio335183_PlaylistManager.ACTION_PREFIX + ".action.CANCEL";

    /**
     * Extra keys carried both by request intents and by the outgoing broadcasts; the four
     * resource-id extras are read only for EXPAND.
     */
    final static String EXTRA_FILENAME =  Audio335183_PlaylistManager.EXTRA_PREFIX + ".extra.FILENAME";
    final static String EXTRA_STATUS =  Audio335183_PlaylistManager.EXTRA_PREFIX + ".extra.STATUS";
    final static String EXTRA_MAX_AGE_MILLISECS =  Audio335183_PlaylistManager.EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    final static String EXTRA_SAVE_AFTER_EXPANDING =  Audio335183_PlaylistManager.EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_PLAYLIST_ID =  Audio335183_PlaylistManager.EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    final static String EXTRA_FILES_RES_ID =  Audio335183_PlaylistManager.EXTRA_PREFIX + ".extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID =  Audio335183_PlaylistManager.EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID =  Audio335183_PlaylistManager.EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID =  Audio335183_PlaylistManager.EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Static so it outlives each service instance, which IntentService stops once its queue
     * empties, and so other classes can reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread assigns loader and expander, while onStartCommand and
     * onDestroy read them on the main thread to cancel the work.
     */
    volatile private Playlist.PlaylistExpander expander;
    volatile private Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the status last passed to setStatus; broadcasts and onDestroy read this
     * field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a CANCEL intent sets this, it stays true for the life of this instance, so every later
     * LOAD or EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The preference file name reuses the action prefix, and KEY_STATUS holds the status
     * constant's name.
     */
    private static final String PREFS_NAME =  Audio335183_PlaylistManager.ACTION_PREFIX;
    private static final String KEY_STATUS = "STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process see
     * them.
     */
    final static String BROADCASTS_PREFIX = ACTION_PREFIX + ".broadcast";
    final static String ACTION_PLAYLIST_LOADED = BROADCASTS_PREFIX + ".PLAYLIST_LOADED";
    final static String ACTION_PLAYLIST_NOT_LOADED = BROADCASTS_PREFIX + ".PLAYLIST_NOT_LOADED";
    final static String ACTION_ERROR = BROADCASTS_PREFIX + ".ERROR";
    final static String ACTION_PLAYLIST_EXPANDED = BROADCASTS_PREFIX + ".PLAYLIST_EXPANDED";
    final static String ACTION_PLAYLIST_SAVED = BROADCASTS_PREFIX + ".PLAYLIST_SAVED";

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Returns UNKNOWN until some status has been saved; only setStatus writes this key and it
     * stores a constant's name, so valueOf gets a valid name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(KEY_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each of these predicates reads the preferences afresh, so it reflects the latest committed
     * status even when asked from another component while the worker is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a file of any age; an intent built without this
     * extra falls back to the 24-hour limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadingIntent = new Intent(ACTION_LOAD,
            null, context, Audio335183_PlaylistManager.class);
        loadingIntent.putExtra(EXTRA_FILENAME, filename);
        loadingIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadingIntent;
    }

    public Audio335183_PlaylistManager() {
        super("Audio335183_PlaylistManager");
    }

    /**
     * Load a given playlist from a file, but only if it was fetched within
     * a given time period, in milliseconds. This method should be called only
     * in a background thread.
     *
     * @param filename  Name of the file in which the playlist to be loaded has been saved.
     *
     * @param maxAge    The longest time, in milliseconds, since the playlist was fetched
     *                  for it to be accepted; if maxAge is 0 or less, any age is accepted.
     *
     * @return the loaded playlist, or null if it was not loaded or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;

        // Assigning the field before loading lets a cancel arriving on the main thread mark this
        // loader cancelled while the load runs.
        if (null != (loader = new Playlist.PlaylistLoader())) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status unchanged here. onHandleIntent then sees the
                // loader cancelled and reports the load as cancelled.
                if (loader.isCancelled() || loader.hasError()) {
                    //
                    // Loading did not finish, so there is nothing to return
                    //
                    if (loader.hasError())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    //
                    // Only accept the playlist if it is no older than maxAge
                    //
                    long stale = start - loader.lastModified;
                    // Staleness is measured from when this load started: with start 10000,
                    // lastModified 4000 and maxAge 5000, stale is 6000 and the playlist is
                    // rejected as STALE. A negative stale, meaning a file stamped after the start,
                    // is also rejected unless maxAge is 0 or less.
                    if ((maxAge <= 0) || ((stale >= 0) && (stale <= maxAge))) {
                        // Parsing happens only once the age check passes, so a stale file is never
                        // parsed.
                        newPlaylist = loader.parse(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent makes it the
                        // current playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fe) {
                // A missing file becomes NOT_FOUND rather than a load error, and onHandleIntent
                // then sends PLAYLIST_NOT_LOADED carrying that status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // As with a missing file, this returns null, so the caller sends
                // PLAYLIST_NOT_LOADED rather than an ERROR broadcast.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails before any write, giving ERROR_SAVING
        // and an error broadcast that carries whatever filename was given.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save goes through a loader wrapped around the playlist and stored in the field,
            // so onDestroy and onStartCommand can see it; onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // The status becomes SAVED before the broadcast, so receivers that call
                    // getStatus see the final state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(playlistSavedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so getStatus from any context sees the new value once this
     * returns. Callers must set the status before broadcasting, because broadcastError copies the
     * status field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(KEY_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the most recently set status, so each caller must first call setStatus with
        // the failure status.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every handler broadcasts through this manager, and onHandleIntent only runs after
        // onCreate has set it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed, a load is cancelled but a save in progress is not; an
        // expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending()) ) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService delivers intents here one at a time on its worker thread, in the order
        // they were started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
                // sets 0 instead, which accepts any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename fails at once with an ERROR broadcast and no load
                // attempt.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // A loader or expander left cancelled after loadPlaylist returns means a cancel
                    // interrupted the work. That is reported as CANCELLED_LOADING even if a
                    // playlist came back.
                    final boolean loadCancelled =
                            ((loader != null) && loader.isCancelled()) ||
                                    ((expander != null) && expander.isCancelled());
                    if (cancelled || loadCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if ( newPlaylist != null ) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced before the broadcast, so
                            // receivers can fetch it at once through getCurrentPlaylist.
                            currentPlaylist = newPlaylist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Reached when the file was stale, missing or unreadable, and the status
                        // extra tells these cases apart.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the shared static playlist makes the null check, the id and the
                // expander all use the same object.
                final Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist newPlaylist = null;
                    final String playlistId = existingPlaylist.id;
                    // Each id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // pass all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off but a null one does not. A null filename
                    // reaches savePlaylist, which reports ERROR_SAVING after the EXPANDED
                    // broadcast has gone out.
                    final boolean saveAfterExpanding =
                            (!("".equals(filename))) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                    } else if (existingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the existing playlist's id and folder and
                            // takes over its four source settings before expanding with the
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id,
                                    existingPlaylist.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                expander.titleSource = existingPlaylist.titleSource;
                                expander.fileSource = existingPlaylist.fileSource;
                                expander.descriptionSource = existingPlaylist.descriptionSource;
                                expander.typeSource = existingPlaylist.typeSource;
                                newPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built just as a
                    // cancel arrived is discarded and reported as CANCELLED_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before the current
                            // playlist is replaced below.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As in the load path, the current playlist is replaced before
                                // receivers are told.
                                currentPlaylist = newPlaylist;
                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                localBroadcastManager.sendBroadcast(playlistExpandedIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so the status moves on to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on the normal path, or ERROR_SAVING with an error
                // broadcast if no playlist has been loaded yet.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as soon as the cancel is started, ahead of the queued
            // work, which is why cancellation is handled here. The worker sees the flags once its
            // current load or expand step returns.
            if ( Audio335183_PlaylistManager.ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service and leads to onDestroy. The intent is still passed to
                // super, so CANCEL is queued like any other intent and does nothing in
                // onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
