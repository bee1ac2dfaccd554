/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. setStatus records progress as a
 * PlaylistStatus, both in a field and in private shared preferences, so the static readStatus
 * helpers can query it from other components. The loaded or expanded playlist is held in the
 * static currentPlaylist, which EXPAND reads as its source and SAVE writes out. CANCEL is handled
 * in onStartCommand on the main thread by flagging the running loader or expander, and
 * onHandleIntent checks those flags after each step.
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

public class Audio335157_PlaylistManager extends IntentService {

	/**
	 * Serves both as the prefix for every action and broadcast name and as the name of the
	 * preferences file that holds the status.
	 */
	private static final String BASE_NAME = "com.lormelin.korayavcinewsong.Audio335157.PlaylistManager";

	public static String getActionPrefix() {
		return BASE_NAME + '.';
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.lormelin.korayavcinewsong.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.lormelin.korayavcinewsong.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.lormelin.korayavcinewsong.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RESOURCE_ID = "com.lormelin.korayavcinewsong.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.lormelin.korayavcinewsong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.lormelin.korayavcinewsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.lormelin.korayavcinewsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lormelin.korayavcinewsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24*60*60*1000 = 86,400,000 ms; used as the max age only when a LOAD intent lacks the extra.
	 */
	private static final long MILLISECONDS_PER_DAY = 24L * 60 * 60 * 1000;
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lormelin.korayavcinewsong.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared by every caller in the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and expander from the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio335157_PlaylistManager() {
		super("Audio335157_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio335157_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// maxAge > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, load error, stale file or missing file. Every case except a
	 * plain cancellation also records a status. The playlist is parsed and passed to AudioService
	 * only after all checks pass.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so age is measured from when the request
				// started.
				final long msNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long age = msNow - loader.lastModified;

				// Example: now 10,000, lastModified 4,000 gives age 6,000; with maxAge 5,000 this
				// is STALE. A negative age, meaning a timestamp in the future, is also treated as
				// stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.parse(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The string is passed to valueOf, which throws IllegalArgumentException if it is not a
		// PlaylistStatus constant name.
		SharedPreferences prefs = wrapper.getSharedPreferences(BASE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. On success the status becomes SAVED and PLAYLIST_SAVED is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent notificationIntent = new Intent();
				notificationIntent.setAction(PLAYLIST_SAVED);
				notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notificationIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(notificationIntent);

				// Returning here keeps a successful save out of the error path below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(BASE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the failing status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(ERROR);
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			notificationIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(notificationIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * service instance and can show a state left by an earlier run.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return Audio335157_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Audio335157_PlaylistManager.readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Audio335157_PlaylistManager.readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left as it is; otherwise a running or failed loader is
		// marked cancelled, and a running or pending expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.hasError())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);

				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after loading and takes priority, so a playlist loaded
				// just before the cancel is dropped and not broadcast.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent notificationIntent = new Intent();
						notificationIntent.setAction(PLAYLIST_LOADED);
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load.
						currentPlaylist = playlist;
						notificationIntent.putExtra(EXTRA_FILENAME, filename);
						notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(notificationIntent);
					}
				} else {
					Intent notificationIntent = new Intent();
					notificationIntent.setAction(PLAYLIST_NOT_LOADED);
					notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers why nothing loaded, for example STALE or
					// NOT_FOUND.
					notificationIntent.putExtra(EXTRA_STATUS, status.name());
					notificationIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notificationIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Takes a snapshot of the static field so the rest of this branch works on one
				// playlist even if it is replaced meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = sourcePlaylist.id;

				// The resource ids default to 0, and getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so the four extras
				// must be supplied.
				int filesRsrcId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID,
						0);
				int titlesRsrcId = intent
						.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
				int descsRsrcId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
				int typesRsrcId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A non-empty filename plus the flag requests a save. A missing filename makes
				// !"".equals(null) true, so the save can still run and then ends in ERROR_SAVING.
				boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				} else if (sourcePlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								sourcePlaylist.id,
								sourcePlaylist.folder);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesRsrcId);
							String[] titles = resources
									.getStringArray(titlesRsrcId);
							String[] descriptions = resources
									.getStringArray(descsRsrcId);
							String[] types = resources
									.getStringArray(typesRsrcId);
							Playlist.PlaylistExpander currentExpander = expander;
							// The expander takes its title, file, description and type sources
							// from the source playlist before expand runs.
							currentExpander.titleSource = sourcePlaylist.titleSource;
							currentExpander.fileSource = sourcePlaylist.fileSource;
							currentExpander.descriptionSource = sourcePlaylist.descriptionSource;
							currentExpander.typeSource = sourcePlaylist.typeSource;
							expandedPlaylist = currentExpander.expand(files, titles,
									descriptions, types).build();
						}
					}
				}
				// Cancellation is checked after expand returns, and the expanded result is then
				// discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, not the source one.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent notificationIntent = new Intent();
						notificationIntent.setAction(PLAYLIST_EXPANDED);
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later SAVE writes
						// the expanded version.
						Audio335157_PlaylistManager.currentPlaylist = expandedPlaylist;
						notificationIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(notificationIntent);
					}
					// The save runs on the same worker thread, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// Every intent, CANCEL included, is still handed to IntentService for queuing;
		// onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
