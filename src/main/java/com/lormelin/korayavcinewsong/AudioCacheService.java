/*
 * Keeps the in-memory map of cached audio downloads for the current cache file and coordinates
 * several worker services through in-process broadcasts. Requests arrive either as start commands
 * in onStartCommand or as direct calls from bound clients. Downloads go to FileDownloader, saves
 * to AudioCacheSaver, loads and merges to AudioCacheLoader, and records for other cache files to
 * AudioCacheUpdater. Each worker answers with broadcasts that one of four inner receivers turns
 * into map status changes and outgoing events. Maps reach the workers through a static registry
 * keyed by cache file name. The service stays in the foreground while activeDownloads is above
 * zero and saves a changed map when that count drops to zero, when the service is destroyed, or
 * when selectFile switches away from the current file.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public methods below are called directly by clients holding the binder from onBind. The
 * static registry and the package-visible constants are shared with the worker services.
 */
public class AudioCacheService extends Service implements ConnectionTask {

    // Broadcast actions: receive only
    private static final String BROADCAST_DOWNLOADED =
            "com.example.korayavcinewsong.FileDownloader.broadcast.DOWNLOADED";
    /**
     * FileDownloaderReceiver registers for the DOWNLOADED action and this one together with
     * PROGRESS, CANCELLED and ERROR.
     */
    private static final String BROADCAST_DOWNLOADING =
            "com.example.korayavcinewsong.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS =
            "com.example.korayavcinewsong.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED =
            "com.example.korayavcinewsong.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.example.korayavcinewsong.FileDownloader.broadcast.ERROR";
    /**
     * Saver results are accepted only when their file name equals pendingSaveFile, so a result
     * from an older or a foreign save is dropped.
     */
    private static final String BROADCAST_SAVED =
            "com.example.korayavcinewsong.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_SAVER_CANCELLED =
            "com.example.korayavcinewsong.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_SAVER_ERROR =
            "com.example.korayavcinewsong.AudioCacheSaver.broadcast.ERROR";
    /**
     * Loader results carry EXTRA_MERGE_AND_DELETE when they were requested by mergeAndDelete, and
     * AudioCacheLoaderReceiver branches on that flag.
     */
    private static final String BROADCAST_LOADED =
            "com.example.korayavcinewsong.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_LOADER_CANCELLED =
            "com.example.korayavcinewsong.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_LOADER_ERROR =
            "com.example.korayavcinewsong.AudioCacheLoader.broadcast.ERROR";
    private static final String BROADCAST_LOADER_NOT_FOUND =
            "com.example.korayavcinewsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    /**
     * These three actions are sent by AudioCacheUpdater despite the SAVER prefix, and
     * AudioCacheUpdaterReceiver handles them.
     */
    private static final String BROADCAST_SAVER_SAVED =
            "com.example.korayavcinewsong.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_SAVER_SAVER_CANCELLED =
            "com.example.korayavcinewsong.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_SAVER_SAVER_ERROR =
            "com.example.korayavcinewsong.AudioCacheUpdater.broadcast.ERROR";

    // Broadcast actions: receive and send
    static final String BROADCAST_LOADED_FILE =
            "com.example.korayavcinewsong.AudioCache.broadcast.LOADED";
    /**
     * Sent to clients once the saver confirms the pending save. Only the file name is included.
     */
    static final String BROADCAST_SAVED_FILE =
            "com.example.korayavcinewsong.AudioCache.broadcast.SAVED";
    static final String BROADCAST_DOWNLOADED_FILE =
            "com.example.korayavcinewsong.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DOWNLOADING_FILE =
            "com.example.korayavcinewsong.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DELETED =
            "com.example.korayavcinewsong.AudioCache.broadcast.DELETED";
    /**
     * Sent by startDownload instead of a download when the entry is cached and its file still
     * exists on disk.
     */
    static final String BROADCAST_ALREADY_IN_CACHE =
            "com.example.korayavcinewsong.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_ERROR_MESSAGE =
            "com.example.korayavcinewsong.AudioCache.broadcast.ERROR";
    static final String BROADCAST_CANCELLED_FILE =
            "com.example.korayavcinewsong.AudioCache.broadcast.CANCELLED";
    /**
     * Sent for every status change the map reports. EXTRA_STATUS holds the enum name and
     * EXTRA_FILE holds the key.
     */
    static final String BROADCAST_STATUS_CHANGE =
            "com.example.korayavcinewsong.AudioCache.broadcast.STATUS_CHANGE";


    // Actions: receive only
    static final String ACTION_START =
            "com.example.korayavcinewsong.AudioCache.action.START";
    /**
     * Takes EXTRA_FILENAME, which falls back to currentFileName when empty, and
     * EXTRA_ONLY_IF_CHANGED.
     */
    static final String ACTION_SAVE_CACHE =
            "com.example.korayavcinewsong.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE =
            "com.example.korayavcinewsong.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SET_ITEM =
            "com.example.korayavcinewsong.AudioCache.action.SET_ITEM";
    /**
     * Takes EXTRA_FROM_URI as the entry key, plus EXTRA_OVERWRITE, EXTRA_AUTOPLAY and
     * EXTRA_AUTOPLAY_INTENT, and forwards all of them to startDownload.
     */
    static final String ACTION_DOWNLOAD =
            "com.lormelin.korayavcinewsong.AudioCache.action.DOWNLOAD";
    /**
     * Takes EXTRA_FROM_URI as the key of the entry whose file is deleted.
     */
    static final String ACTION_DELETE =
            "com.lormelin.korayavcinewsong.AudioCache.action.DELETE";


    // Commands: send only
    static final String ACTION_CANCEL_DOWNLOAD =
            "com.example.korayavcinewsong.FileDownloader.action.CANCEL";
    /**
     * Sent to AudioCacheUpdater when a download finishes for a cache file other than the current
     * one, so that file's map records it.
     */
    static final String ACTION_SET_DOWNLOADED =
            "com.example.korayavcinewsong.AudioCacheUpdater.action.SET_DOWNLOADED";

    // Broadcast extras: receive and send
    static final String EXTRA_FILENAME = "com.example.korayavcinewsong.extra.FILENAME";
    static final String EXTRA_FILE = "com.example.korayavcinewsong.extra.FILE";
    static final String EXTRA_STATUS = "com.example.korayavcinewsong.extra.STATUS";
    static final String EXTRA_FROM_URI = "com.lormelin.korayavcinewsong.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.example.korayavcinewsong.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.example.korayavcinewsong.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.example.korayavcinewsong.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.example.korayavcinewsong.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.example.korayavcinewsong.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.example.korayavcinewsong.extra.ERROR_MESSAGE";
    static final String EXTRA_AUTOPLAY = "com.lormelin.korayavcinewsong.extra.AUTOPLAY";
    static final String EXTRA_MERGE_AND_DELETE = "com.example.korayavcinewsong.extra.MERGE_AND_DELETE";
    static final String EXTRA_KEY = "com.example.korayavcinewsong.extra.KEY";
    static final String EXTRA_PATH = "com.example.korayavcinewsong.extra.PATH";

    static final String EXTRA_ONLY_IF_CHANGED = "com.example.korayavcinewsong.extra.ONLY_IF_CHANGED";
    static final String EXTRA_OVERWRITE = "com.example.korayavcinewsong.extra.OVERWRITE";
    /**
     * Tags each downloader request with the cache file that was current when it was sent.
     * Receivers compare this tag with currentFileName to decide how the result is handled.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.example.korayavcinewsong.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.example.korayavcinewsong.extra.TIMESTAMP";

    /**
     * A PendingIntent that the receivers fire when a download finishes with EXTRA_AUTOPLAY set.
     */
    static final String EXTRA_AUTOPLAY_INTENT =
            "com.lormelin.korayavcinewsong.extra.AUTOPLAY_INTENT";

    /**
     * Used both for the channel created on API 26 and later and for the progress notification
     * builder.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";


    /**
     * A process-wide registry of maps keyed by cache file name, created on first put. Workers and
     * later service instances look maps up here by name instead of receiving them in intents.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * An empty or null name is ignored. A null map removes the name from the registry, so
     * putCacheMap("a", null) unregisters "a".
     */
    public static void putCacheMap(String filename,AudioCacheMap cacheMap){
        if ((filename == null) || (filename.length()==0))
            return;

        if (cacheMaps == null){
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (cacheMap == null){
                cacheMaps.remove(filename);
            }else
                cacheMaps.put(filename,cacheMap);
        }
    }

    /**
     * Returns null for an empty name, before any map has been put, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename){
        if ((filename == null) || (filename.length()==0))
            return null;

        if (cacheMaps == null){
            return null;
        }else
            return cacheMaps.get(filename);
    }

    /**
     * Every broadcast sent or received in this class goes through this manager, so none of it
     * leaves the process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The name of the cache file whose map is cacheMap. It stays empty until a file is opened, and
     * it is the default target for saving, loading and tagging downloads.
     */
    private String currentFileName = "";
    /**
     * A file whose load waits for the save in flight. Each saver result loads it and clears it,
     * and loadFile clears it when that same name is loaded directly.
     */
    private String queuedFileName = "";
    /**
     * The name of the save in flight, or empty when no save is running. While it is set,
     * startSaver refuses a second save of the same name.
     */
    private String pendingSaveFile;
    /** When the save in flight started; a successful save moves lastSaveTime to it. */
    private long pendingSaveTime;
    /**
     * The name of the load in flight. loadFile drops a request for this same name, and loader
     * results for other names are ignored.
     */
    private String loadingFileName;
    /**
     * hasChanged compares these two values. For example, a change at 1000 with a save that started
     * at 900 and then succeeded leaves lastSaveTime at 900, so the map still counts as changed.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * When set, it is told of each status change after the broadcast has gone out.
     */
    private ConnectionTask.StatusListener externalListener;

    /**
     * Each receiver field is null while unregistered. onCreate registers only the ones that are
     * null, and onDestroy nulls them again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads that hold the foreground notification. startDownload raises it before its
     * checks, and every finish, error or cancel path lowers it and clamps it at zero. Reaching
     * zero saves the map if it changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Holds keys that were submitted or reported as downloading. It is created lazily and set back
     * to null whenever it empties, so every check tests for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Turns the map's delete results into a DELETED broadcast or an error broadcast that names the
     * path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The field initializer gives the service an empty map before any file is opened. openFile and
     * the merge path later replace it.
     */
    AudioCacheMap cacheMap= new AudioCacheMap(mapListener);

    /**
     * Each status change stamps lastChangeTime so the map counts as unsaved, then broadcasts the
     * change and forwards it.
     */
    private ConnectionTask.StatusListener internalStatusListener = new ConnectionTask.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The low importance, secret lock-screen
        // visibility, and disabled badge, lights and vibration keep the progress notification
        // quiet.
        if (Build.VERSION.SDK_INT >= 26){
            int importance = NotificationManager.IMPORTANCE_LOW;
            String id = AUDIO_CACHE_NOTIFICATION_CHANNEL;
            NotificationChannel mChannel = new NotificationChannel(id, getString(R.string.audio_manager_notification_channel), importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces the map only when it is null or the NONE sentinel. The instance created by the
        // field initializer is kept.
        if ((cacheMap==null) || (cacheMap == AudioCacheMap.NONE))
            cacheMap = new AudioCacheMap(mapListener);
        // Without this listener, status changes would not mark the map dirty or reach clients.
        cacheMap.statusListener = internalStatusListener;

        if (downloaderReceiver == null) {
            // Each receiver's filter lists only the actions of its own worker.
            IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADED);
            filter.addAction(BROADCAST_DOWNLOADING);
            filter.addAction(BROADCAST_PROGRESS);
            filter.addAction(BROADCAST_CANCELLED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(
                    downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_SAVED);
            filter.addAction(BROADCAST_SAVER_CANCELLED);
            filter.addAction(BROADCAST_SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver, filter);
                // A newly registered saver receiver starts with no save in flight.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_LOADED);
            filter.addAction(BROADCAST_LOADER_NOT_FOUND);
            filter.addAction(BROADCAST_LOADER_CANCELLED);
            filter.addAction(BROADCAST_LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver, filter);
                // A newly registered loader receiver starts with no load in flight.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_SAVER_SAVED);
            filter.addAction(BROADCAST_SAVER_SAVER_CANCELLED);
            filter.addAction(BROADCAST_SAVER_SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(
                        updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_START does nothing beyond starting the service, so onCreate runs.
        String action = intent.getAction();
        if (action.equals(ACTION_START)){
        }else if (action.equals(ACTION_SAVE_CACHE)){
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to currentFileName. If both are empty, startSaver returns
            // without saving.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0))
                    filename = currentFileName;
            }
            boolean only_if_changed = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without EXTRA_ONLY_IF_CHANGED the save always starts. With it, the save starts only
            // when a change is newer than the last save start.
            if (!only_if_changed || hasChanged())
                saveCache(filename);
        }else if (action.equals(ACTION_LOAD_CACHE)){
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0))
                    filename = currentFileName;
            }
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);
        }else if (action.equals(ACTION_SET_ITEM)){

        }else if (action.equals(ACTION_DOWNLOAD)) {
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The PendingIntent is passed on so the download's completion can trigger playback.
            PendingIntent autoplay_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(from_uri, overwrite, autoplay, autoplay_intent);
        }else if (action.equals(ACTION_DELETE)){
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(from_uri);
        }


        // START_NOT_STICKY means the system does not restart the service on its own after killing
        // it. The next command starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first so no worker result reaches this instance after its
        // map is released. Clearing pendingSaveFile here also stops an earlier in-flight save of
        // the current file from blocking the final save below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the map under its name, so the saver can still reach it after
        // cacheMap is nulled below.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after the service ends. Detaching the
            // listeners stops it from calling back into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    private void saveIfChanged(){
        if (hasChanged()){
            // Only the current file is saved. A map registered under another name is left as it
            // is.
            startSaver(currentFileName, cacheMap);
        }
    }

    private boolean hasChanged(){
        // The comparison is strict. For example, a change at 1000 and a save that started at 1000
        // count as saved.
        return lastChangeTime > lastSaveTime;
    }

    private static final String SHARED_PREFS_NAME = "AudioCacheService";

    /**
     * Writes "notfound_" plus the key as true in private preferences. mergeAndDelete reads this
     * flag to skip files already merged or missing, and nothing in this class clears it.
     */
    private static void markNotFound(Context context, String key){
        if ((key == null) || (key.length()==0))
            return;

        SharedPreferences shared = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (shared == null)
            return;

        SharedPreferences.Editor editor = shared.edit();
        if (editor != null){
            editor.putBoolean("notfound_" + key, true);
            editor.apply();
        }

    }

    private NotificationCompat.Builder getNotificationBuilder(){
        // The builder is created once and reused, so every set call changes it for later builds.
        // Each caller therefore sets its content text before building.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL)
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private void saveCache(String filename){
        // Saves the current in-memory map under the given name.
        startSaver(filename, cacheMap);
    }


    private void startSaver(String filename, AudioCacheMap map){
        // A save is skipped when there is no name, no map, or a save of the same name already in
        // flight. A save for a different name replaces pendingSaveFile, so results for the earlier
        // name are then ignored.
        if ((filename == null) || (filename.length()==0) ||
                (map == null) || (filename.equals(pendingSaveFile)))
            return;

        // Save map in a local map for retrieval by the worker
        Intent saver_service = new Intent(this, AudioCacheSaver.class);
        // Only the name travels in the intent. The saver reads the map from the static registry
        // under that name.
        putCacheMap(filename, map);
        saver_service.putExtra(EXTRA_FILENAME, filename);

        pendingSaveFile = filename;
        // The start time is stamped before the worker runs. Changes made while it writes stay
        // newer than lastSaveTime and keep the map dirty.
        pendingSaveTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on API 26 and later and startService before
        // that.
        ContextCompat.startForegroundService(this, saver_service);
    }

    /**
     * These setters are for bound callers. They do nothing once onDestroy has released the map.
     */
    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public void setFlag(String key, boolean flag) {
        // The flag maps to the entry's downloaded state.
        if (cacheMap != null)
            cacheMap.setDownloaded(key, flag);
    }

    /**
     * Makes filename current. With no registered map, a fresh map is registered and filled by an
     * async load. Otherwise the registered map is adopted. With restore set, entries of the map
     * held until now are merged into the new one.
     */
    private void openFile(String filename, boolean restore){
        // Example: when "b" is not registered, a fresh map is created, optionally filled from the
        // old map, registered as "b", and a load is requested. When the LOADED broadcast arrives,
        // openFile runs again, finds the registered map, and adopts it.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // The outgoing map is kept aside only so its entries can be merged when restore is
            // set.
            AudioCacheMap collected = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = internalStatusListener;
            if (restore && (collected != null))
                cacheMap.mergeFrom(collected);
            // The map is registered before the load starts, so the later LOADED pass finds a map
            // under this name.
            putCacheMap(filename,cacheMap);
            loadFile(filename);
        }else{
            map.deleteListener = mapListener;
            map.statusListener = internalStatusListener;
            // Merging is skipped when the registered map is already the current one, so a map is
            // never merged into itself.
            if (restore && (cacheMap != null) && (map != cacheMap)) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }

        // Both branches end with cacheMap belonging to this name.
        currentFileName = filename;
    }

    void loadFile(String filename){
        // Only one load is tracked at a time. Asking again for the name in flight does nothing,
        // while a different name replaces loadingFileName.
        if ((filename == null) || (filename.length()==0) ||
                (filename.equals(loadingFileName)))
            return;

        Intent loader_service = new Intent(this, AudioCacheLoader.class);
        loader_service.putExtra(EXTRA_FILENAME, filename);
        // The name is recorded before the worker starts, so a repeated request issued right away
        // is dropped.
        loadingFileName = filename;
        startService(loader_service);
        // Loading the queued file directly means the saver receiver has nothing left to load for
        // it.
        if (filename.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * Example: with "a" current, selecting "b" registers the map as "a", saves it, and then opens
     * "b" without merging. With no file current, the entries collected so far are merged into "b".
     * Selecting the current file does nothing.
     */
    public void selectFile(String filename){

        if (filename.length()>0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName))
                    return;

                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    putCacheMap(currentFileName, cacheMap);
                    // The save is skipped if a save of the same file is already in flight.
                    saveCache(currentFileName);
                } else {
                    openFile(filename, true);
                    return;
                }
            }
            openFile(filename, false);
        }
    }


    boolean isPendingDownload(String key){
        // A null set or a null key counts as not pending.
        return ((pendingDownloads != null) &&
                (key != null) && pendingDownloads.contains(key));
    }

    void addPendingDownload(String key){
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    }

    public boolean download(String filename){
        // A plain download with no overwrite and no autoplay.
        return startDownload(filename, false, false, null);
    }

    public void cancelDownload(String filename){
        // Only QUEUED or DOWNLOADING entries are cancelled. The CANCELLED broadcast that follows
        // updates the status and releases the foreground count.
        if (cacheMap != null){
            if ((filename != null) && (filename.length()>0)){
                CacheItem.Status status = cacheMap.getStatus(filename);
                if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                    Intent downloader_service = new Intent(ACTION_CANCEL_DOWNLOAD, null,
                            getApplicationContext(), FileDownloader.class);
                    downloader_service.putExtra(EXTRA_FROM_URI, filename);
                    // The timestamp and cache file tag match those of the download request.
                    downloader_service.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    downloader_service.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    startService(downloader_service);
                }
            }
        }
    }

    public boolean deleteCachedFile(final String filename){
        // Returns false when there is no map or no name, when the setting is off, or when the
        // entry is not cached. Otherwise it returns true, even when the entry holds no path and
        // nothing changes.
        if ((cacheMap == null) || (filename == null) || (filename.length()==0)
                || !SettingsFlags.isEnabled() || !cacheMap.isCached(filename))
            return false;

        final String filePath = cacheMap.getFilePath(filename);
        // The callback runs later on completion, so it works on the map captured here rather than
        // on the field.
        final AudioCacheMap map = cacheMap;
        if ((filePath!=null) && (filePath.length()>0)){
            // An existing file is deleted asynchronously, and the entry is reset only if that
            // deletion succeeds.
            if (new File(filePath).exists()){
                new DeleteFileTask(new DeleteFileTask.Callback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            // The map the entry was in: after onDestroy cacheMap is null.
                            map.setDownloaded(filename, false);
                            map.setStatus(filename, CacheItem.Status.READY);
                            broadcastDeleted(filename, filePath);
                        } else {
                            broadcastErrorMessage(filename,
                                    getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                }).execute(filePath);
                return true;
            }
            // File is already gone: only reset the entry
            cacheMap.setDownloaded(filename, false);
            cacheMap.setStatus(filename, CacheItem.Status.READY);
        }
        return true;
    }

    public CacheItem getItem(String key){
        // Without a map, callers get an empty item rather than null.
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public boolean isTracked(String key){
        if (cacheMap != null)
            return cacheMap.contains(key);
        return false;
    }

    public boolean isCached(String key){
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    public String getFilePath(String key){
        // Without a map the path is empty, which callers should treat as not cached.
        if (cacheMap != null)
            return cacheMap.getFilePath(key);
        return "";
    }

    /**
     * Path of a cached file given by its name inside the cache folder; "" when there is no map
     * or no name, so callers read "cannot check" as "not cached".
     */
    public String getCachePath(String fileName){
        if ((cacheMap == null) || (fileName == null) || (fileName.length()==0))
            return "";
        // Only joins the folder and the name. The file is not checked for existence.
        return new File(cacheMap.getFolder(), fileName).getPath();
    }

    /**
     * Returns true when the key is already pending, already cached on disk, or newly submitted.
     * Returns false when there is no map or no name, or the setting is off. Because the foreground
     * and the counter are taken before these checks, each early exit must undo the increment.
     */
    public boolean startDownload(String filename, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent){
        // Return immediately if download already in progress
        if (isPendingDownload(filename))
            return true;

        // Run in the foreground while downloading
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Calling startForeground again with the same id replaces the notification, so several
        // downloads share one notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);


        if (cacheMap != null) {
            if ((filename != null) && (filename.length()>0)){
                // With overwrite set, the cache check is skipped and the file is downloaded again
                // to a new path.
                if (!overwrite) {
                    if (cacheMap.isCached(filename)) {
                        String filepath = cacheMap.getFilePath(filename);
                        File downloaded_file = new File(filepath);
                        // A cached entry whose file is gone from disk falls through and is
                        // downloaded again.
                        if (downloaded_file.exists()) {
                            // File already downloaded
                            cacheMap.setStatus(filename, CacheItem.Status.READY);
                            Intent response_intent = new Intent();
                            response_intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                            response_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            response_intent.putExtra(EXTRA_FROM_URI, filename);
                            response_intent.putExtra(EXTRA_TO_PATH, filepath);
                            localBroadcastManager.sendBroadcast(response_intent);
                            // Undoes the increment above. If no other download is active, the map
                            // is saved and the foreground is released.
                            if (--activeDownloads <= 0) { activeDownloads = 0; saveIfChanged(); stopForeground(true); } return true;
                        }
                    }
                }
                // When the setting is off, nothing is queued and the failure path at the end runs.
                if (SettingsFlags.isEnabled()) {
                    // Mark the download as queued immediately so we don't submit duplicates
                    cacheMap.setStatus(filename, CacheItem.Status.QUEUED);
                    File cacheFolder = new File(cacheMap.getFolder());
                    // Creates the folder chain if it is missing. An existing folder is left as it
                    // is.
                    cacheFolder.mkdirs();
                    // A fresh path is stored on the entry, and EXTRA_TO_PATH then reads it back
                    // from the map.
                    String filepath = cacheMap.createFilePath(filename);
                    cacheMap.setFilePath(filename, filepath);
                    Intent downloader_service = new Intent(this, FileDownloader.class);
                    downloader_service.putExtra(EXTRA_FROM_URI, filename);
                    downloader_service.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(filename));
                    // The downloader is asked for audio and told to reject a text/html response,
                    // such as an HTML page served instead of the file.
                    downloader_service.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    downloader_service.putExtra(EXTRA_AUTOPLAY, autoplay);
                    downloader_service.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    downloader_service.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                    if (autoplay_intent != null)
                        downloader_service.putExtra(EXTRA_AUTOPLAY_INTENT, autoplay_intent);

                    // The downloader always receives false here. The overwrite argument only
                    // decides whether the cache check above is skipped.
                    downloader_service.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptable_mime_types = new ArrayList<>();
                    unacceptable_mime_types.add("text/html");
                    downloader_service.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable_mime_types);
                    startService(downloader_service);
                    // The key is also added again on the DOWNLOADING broadcast, which does no harm
                    // because the set holds each key once.
                    addPendingDownload(filename);
                    return true;
                }
            }
        }
        // The failure path also undoes the increment and returns false.
        if (--activeDownloads <= 0) { activeDownloads = 0; saveIfChanged(); stopForeground(true); } return false;
    }

    /**
     * Asks the loader to load another cache file for merging. The file is skipped when it was
     * marked not found or is the current file. AudioCacheLoaderReceiver then merges the current
     * entries into it, adopts the result, and deletes the old file.
     */
    public void mergeAndDelete(String filename){
        if (filename.length() > 0){
            boolean not_found = false;
            if (filename.length() > 0) {
                SharedPreferences shared = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                if (shared != null)
                    not_found = shared.getBoolean("notfound_" + filename, false);
            }

            if (!not_found && !filename.equals(currentFileName)){
                Intent loader_service = new Intent(this, AudioCacheLoader.class);
                loader_service.putExtra(EXTRA_FILENAME, filename);
                // The merge flag travels back in the loader's reply, which is how the receiver
                // tells a merge apart from a normal load.
                loader_service.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loader_service);
            }
        }

    }

    /**
     * Need a broadcast mechanism to notify about changes to cache map.
     * Use intents to perform broadcast.
     */

    private void broadcastLoaded(String filename) {
        // Tells clients that the map for this cache file is ready or has been merged.
        Intent response_intent = new Intent();
        response_intent.setAction(BROADCAST_LOADED_FILE);
        response_intent.addCategory(Intent.CATEGORY_DEFAULT);
        response_intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(response_intent);
    }

    /**
     * EXTRA_FROM_URI holds the entry key and EXTRA_TO_PATH holds the local file.
     */
    void broadcastDownloaded(String key, String path) {
        Intent response_intent = new Intent();
        response_intent.setAction(BROADCAST_DOWNLOADED_FILE);
        response_intent.addCategory(Intent.CATEGORY_DEFAULT);
        response_intent.putExtra(EXTRA_FROM_URI, key);
        response_intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(response_intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent response_intent = new Intent();
        response_intent.setAction(BROADCAST_DELETED);
        response_intent.addCategory(Intent.CATEGORY_DEFAULT);
        response_intent.putExtra(EXTRA_FROM_URI, key);
        response_intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(response_intent);
    }

    void broadcastError() {
        // Used for failures that have no message or key, so EXTRA_FILE is empty and no error text
        // is attached.
        Intent response_intent = new Intent();
        response_intent.setAction(BROADCAST_ERROR_MESSAGE);
        response_intent.addCategory(Intent.CATEGORY_DEFAULT);
        response_intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(response_intent);
    }

    void broadcastErrorMessage(String key, String message) {
        // Error broadcasts with a message put the key in EXTRA_FILE, not in EXTRA_FROM_URI.
        Intent response_intent = new Intent();
        response_intent.setAction(BROADCAST_ERROR_MESSAGE);
        response_intent.addCategory(Intent.CATEGORY_DEFAULT);
        response_intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        response_intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(response_intent);
    }

    void broadcastCancelled(String filename) {
        // Sent when a save or a load that was in flight is cancelled.
        Intent response_intent = new Intent();
        response_intent.setAction(BROADCAST_CANCELLED_FILE);
        response_intent.addCategory(Intent.CATEGORY_DEFAULT);
        response_intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(response_intent);
    }

    void broadcastDownloadingFile(String key, String path) {
        Intent response_intent = new Intent();
        response_intent.setAction(BROADCAST_DOWNLOADING_FILE);
        response_intent.addCategory(Intent.CATEGORY_DEFAULT);
        response_intent.putExtra(EXTRA_FROM_URI, key);
        response_intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(response_intent);
    }

    void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent response_intent = new Intent();
        response_intent.setAction(BROADCAST_STATUS_CHANGE);
        response_intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers must map it back by name.
        response_intent.putExtra(EXTRA_STATUS, status.name());
        response_intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(response_intent);
    }

    /**
     * Applies downloader results to the current map. A result counts against activeDownloads only
     * when this service owns it, meaning it was tagged with the current file or its key is
     * pending, so results for other files never release the foreground twice.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action_string = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Broadcasts for another cache file are only handled for keys tracked in the current map
            boolean ignore_progress = ((filename == null) || (!filename.equals(currentFileName)));
            if (BROADCAST_DOWNLOADING.equals(action_string)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length()>0)){
                    if (ignore_progress && !cacheMap.contains(key))
                        return;
                    String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // A download started elsewhere becomes pending here too, so its later result
                    // is counted.
                    addPendingDownload(key);
                    broadcastDownloadingFile(key, filepath);
                }
            }
            // This check is not chained to the one above, but the two actions differ, so at most
            // one of the blocks runs.
            if (BROADCAST_DOWNLOADED.equals(action_string)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if ((key != null) && (key.length()>0)) {
                    if (!ignore_progress || cacheMap.contains(key)) {
                        String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Sets both the downloaded flag and the status, so the entry reads as
                        // cached.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplay_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplay_intent != null) {
                                try {
                                    // Fires the playback request. An intent that was already
                                    // cancelled is ignored.
                                    autoplay_intent.send();
                                } catch (PendingIntent.CanceledException cancel_err) {
                                }
                            }
                        }
                        // This is computed before the key is removed below, because
                        // isPendingDownload would return false afterwards.
                        boolean counted = !ignore_progress || isPendingDownload(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filepath);

                        if (counted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Not the current cache file: let the updater record the download in that file's map
                    if (ignore_progress) {
                        // Runs for any result from another file, even when the current map also
                        // tracks the key. A key that is not tracked here is released later by
                        // AudioCacheUpdaterReceiver.
                        String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                filepath != null && !filepath.isEmpty()) {

                            Intent updater_service = new Intent(ACTION_SET_DOWNLOADED, null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updater_service.putExtras(intent.getExtras());

                            updater_service.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updater_service.putExtra(EXTRA_KEY, key);
                            updater_service.putExtra(EXTRA_PATH, filepath);
                            // The updater is started as a foreground service on API 26 and later,
                            // like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater_service);
                        }
                    }
                }


            }
            else if (BROADCAST_ERROR.equals(action_string)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length()>0)) {
                    if (ignore_progress && !cacheMap.contains(key))
                        return;

                    // An entry stays in ERROR until another download or a delete changes its
                    // status.
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    String error_message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if ((error_message != null) && (error_message.length()>0)) {
                        Intent response_intent = new Intent();
                        response_intent.setAction(BROADCAST_ERROR_MESSAGE);
                        response_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        response_intent.putExtra(EXTRA_ERROR_MESSAGE, error_message).putExtra(EXTRA_FILE, key);
                        localBroadcastManager.sendBroadcast(response_intent);
                    } else
                        broadcastError();
                    // An error ends the download, so an owned key is released just as it would be
                    // after a finish.
                    boolean counted = !ignore_progress || isPendingDownload(key);

                    if (counted) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }
            else if (BROADCAST_PROGRESS.equals(action_string)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length()>0)) {
                    if (ignore_progress && !cacheMap.contains(key))
                        return;

                    // Missing extras read as zero. The values are cast to int for the progress
                    // bar.
                    long completed = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                    // The key variable is reused for the display name. For example, "/cache/x.mp3"
                    // becomes "x.mp3" and "C:\a\b.mp3" becomes "b.mp3", while a path with no
                    // separator is shown whole.
                    key = intent.getStringExtra(EXTRA_TO_PATH);

                    // Show only the file name of the target path
                    if (key == null) {
                        key = "";
                    }else{
                        int filename_start = key.lastIndexOf('/');
                        if (filename_start < 0)
                            filename_start = key.lastIndexOf('\\');
                        if (filename_start >= 0){
                            key = key.substring(filename_start+1);
                        }
                    }


                    // Display current notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(key)
                            .setProgress( (int)total, (int)completed, false)
                            .build();
                    // The id matches the one used by startForeground, so this update replaces the
                    // foreground notification rather than adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            }
            else if (BROADCAST_CANCELLED.equals(action_string)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length()>0)) {
                    if (ignore_progress && !cacheMap.contains(key))
                        return;

                    // CANCELLED follows cancelDownload. An owned key releases its foreground count
                    // here.
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    boolean counted = !ignore_progress || isPendingDownload(key);

                    if (counted) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the result of the save in flight. Every outcome clears pendingSaveFile and starts
     * any queued load, but only a success moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action_string = intent.getAction();
            if (BROADCAST_SAVED.equals(action_string)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(pendingSaveFile))) {
                    // Changes made after the save started may be missing from the file, so they
                    // stay unsaved.
                    lastSaveTime = pendingSaveTime;
                    Intent response_intent = new Intent();
                    response_intent.setAction(BROADCAST_SAVED_FILE);
                    response_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    response_intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(response_intent);
                    // Clearing the name lets the next save of the same file start.
                    pendingSaveFile = "";
                    if (queuedFileName != null && queuedFileName.length()>0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if (BROADCAST_SAVER_CANCELLED.equals(action_string)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(pendingSaveFile))) {
                    // The map keeps counting as changed, so a later saveIfChanged retries the
                    // save.
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (queuedFileName != null && queuedFileName.length()>0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if (BROADCAST_SAVER_ERROR.equals(action_string)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(pendingSaveFile))) {
                    // The failure is reported without the file name, and the change times stay
                    // unsaved.
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedFileName != null && queuedFileName.length()>0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of loader results: a normal load of the current file, and merge loads
     * requested by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action_string = intent.getAction();
            if (BROADCAST_LOADED.equals(action_string)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length()>0)) {
                    // Example: with "b" current, merging "a" merges the current entries into the
                    // loaded "a" map. That map is adopted and registered as "b", the "a" file is
                    // deleted and marked not found, and "a" is unregistered.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean success = false;
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // The adopted map reports through this service from now on.
                                map.deleteListener = mapListener;
                                map.statusListener = internalStatusListener;

                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                // Switch to the loaded map
                                cacheMap = map;
                                // Register it under the current file name
                                AudioCacheService.putCacheMap(currentFileName, cacheMap);

                                // Delete the merged file
                                File text_file = getFileStreamPath(filename);
                                // The file lives in the app's private files directory under the
                                // merged name.
                                final String text_file_path = text_file.getAbsolutePath();
                                if (text_file.exists()) {
                                    // The delete result is ignored, because the not-found mark
                                    // below already keeps this file from being merged again.
                                    new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public void onComplete(boolean deleted) {
                                        }
                                    }).execute(text_file_path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                // Removes the old name so the same map is not registered under
                                // both names.
                                if (cacheMaps != null) {
                                    if ((filename != null) && (filename.length()>0))
                                        cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Set timestamps
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }else if (filename.equals(currentFileName)) {
                        // Adopts the map the loader registered. If it differs from the map held
                        // until now, the held entries are merged into it first.
                        openFile(filename, true);

                        if (filename.equals(queuedFileName))
                            queuedFileName = "";

                        // Marks the loaded map dirty, because merged entries may not be in the
                        // file yet.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // The load is finished, so the same name can be loaded again.
                        loadingFileName = "";
                    }
                }
            } else if (BROADCAST_LOADER_CANCELLED.equals(action_string)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Cancellation is reported only for the load in flight.
                if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if (BROADCAST_LOADER_NOT_FOUND.equals(action_string)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A file missing during a merge is marked so mergeAndDelete skips it next time,
                // and no error is broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)){

                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if ((filename != null) && (filename.equals(loadingFileName))) {

                    broadcastError();
                    loadingFileName = "";
                }
            } else if (BROADCAST_LOADER_ERROR.equals(action_string)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Merge errors are dropped without marking the file, so a later mergeAndDelete
                // tries it again.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)){

                    return;
                }
                if ((filename != null) && (filename.equals(loadingFileName))) {

                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles updater results for downloads recorded in another cache file's map. Only keys still
     * pending release the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action_string = intent.getAction();
            if (BROADCAST_SAVER_SAVED.equals(action_string)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length()>0)) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException cancel_err) {
                            }
                        }
                    }
                    // A key not tracked in the current map skips the downloader receiver's
                    // bookkeeping, so its pending entry is released here. Other keys only get the
                    // DOWNLOADED broadcast.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if (BROADCAST_SAVER_SAVER_CANCELLED.equals(action_string)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length()>0)) {
                    // A cancelled update still ends the download, so a pending key releases its
                    // count.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (BROADCAST_SAVER_SAVER_ERROR.equals(action_string)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length()>0)) {
                    // An update error releases a pending key without sending any error broadcast.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
