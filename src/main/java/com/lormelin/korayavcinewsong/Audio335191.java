package com.lormelin.korayavcinewsong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows a list of audio tracks and the embedded player controls.
 */
public class Audio335191 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean autoPlayEnabled = true;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
	 * can be reached, passing the "material" style name.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Dialog ids.
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog and removeDialog. onCreateDialog builds each dialog once, and
	 * onPrepareDialog refills it every time it is shown; for the progress dialog, that prepare
	 * step is what starts a track info lookup.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Request code of the system "modify system settings" screen.
	private static final int SETTINGS_CODE_WRITE_SETTINGS_PERMISSION = 50;

	// Permission request codes, one per kind of sound.
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * These values double as runtime permission request codes: requestSetAs passes them to
	 * requestPermissions, and onRequestPermissionsResult switches on them to pick the matching
	 * RINGTONE_TYPE value for setTrackAsSound.
	 */
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM = 3;

	// Sound types understood by SetRingtoneService.
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * Sent to SetRingtoneService in the RINGTONE_TYPE extra and accepted by getSoundTypeName,
	 * which throws for any other number. REQUEST_* codes must therefore be mapped before use; for
	 * example, REQUEST_ALARM (3) maps to RINGTONE_TYPE_ALARM (4).
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	// Context menu groups.
	private static final int CONTEXT_MENU_TRACK_RINGTONE = 1;
	/**
	 * A context menu item's group id selects the action in onContextItemSelected, and its item id
	 * carries the track's playlist position. onCreateTrackContextMenu adds only the info,
	 * ringtone, notification, alarm and share groups; the other groups are still handled if a menu
	 * item carries them.
	 */
	private static final int CONTEXT_MENU_TRACK_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_TRACK_ALARM = 3;
	private static final int CONTEXT_MENU_TRACK_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_TRACK_CACHE = 11;
	private static final int CONTEXT_MENU_TRACK_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_TRACK_CANCEL_CACHING = 13;
	private static final int CONTEXT_MENU_TRACK_PLAY = 14;
	private static final int CONTEXT_MENU_TRACK_RESUME = 15;
	private static final int CONTEXT_MENU_TRACK_PAUSE = 16;
	private static final int CONTEXT_MENU_TRACK_STOP = 17;
	private static final int CONTEXT_MENU_TRACK_CLEAR = 18;
	private static final int CONTEXT_MENU_TRACK_DELETE_CACHED = 19;

	// Preference keys.
	private static final String PREFS_APP = "com.lormelin.korayavcinewsong.AudioActivity";
	/**
	 * The two mode keys hold enum names in the PREFS_APP file returned by getPrefs and are read
	 * back with valueOf. The list index, player state and current track keys go to the activity's
	 * own getPreferences file, in savePlaybackState and refreshPlaylistView.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	// Saved instance state keys.
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * The string values, not the constant names, are the bundle keys. onSaveInstanceState writes
	 * every one of them and onCreate reads them back, so both sides must keep using the same
	 * constants.
	 */
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_PLAY_TITLE_TEXT_BAR = "StatusText";
	private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// Intent extras.
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	/**
	 * onCreate reads AutoPlayTrack from the launching intent into autoPlayTrackIndex; -1 means no
	 * track should start on its own.
	 */
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Receives broadcasts from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}

	}

	/**
	 * Receives broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Runs on the main thread for the local broadcasts registered in onStart. The early return
		 * below drops every broadcast while the service is unbound or playing another playlist, so
		 * news about another list never changes the title, seek bar or buttons here.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();

			// Ignore signals that belong to another playlist.
			if (!isPlayingThisPlaylist())
				return;

			// The STATE extra must hold the exact name of an AudioService.State constant, because
			// Enum.valueOf throws for any other string.
			if ("com.lormelin.korayavcinewsong.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent
						.getStringExtra("com.lormelin.korayavcinewsong.extra.STATE");
				intent.getIntExtra("com.lormelin.korayavcinewsong.extra.PLAYER_TYPE", 0);
				switch (AudioService.State.valueOf(stateString)) {
					// Preparing already shows the pause button, since a track is on its way, and
					// zeroes the seek bar and elapsed time for the new track.
					case Preparing:
						// New track is being prepared, which means that
						// none is playing yet.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// onStop nulls seekBar, so it is looked up again here before being reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked unless it is null or already shows the no_track
						// text, so that label survives a stop. For example, a playing title
						// becomes "", but no_track stays.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						// refreshPlaybackUi reloads duration, position and title from the service.
						// Because the service now reports playing, it also restarts the one-second
						// progressUpdater loop.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows the play button and starts blinking the elapsed time.
					// Preparing, Stopped and Playing call stopBlinking instead, which leaves the
					// time visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					default:
						break;
				}

				// Rows show per-track playback indicators, so the whole list is redrawn after any
				// state change. recyclerView is set in onCreate and is assumed present here.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.lormelin.korayavcinewsong.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions share units with the seek bar maximum, which refreshPlaybackUi sets
				// from getDuration. A missing extra reads as 0, and nothing happens while seekBar
				// is null after onStop.
				if (seekBar != null) {
					final int position = intent.getIntExtra(
							"com.lormelin.korayavcinewsong.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.lormelin.korayavcinewsong.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Missing or empty text shows the no_track label. Otherwise, while the service is
				// stopped and the bar does not show no_track, an empty string replaces the text,
				// so a stopped player keeps the blank title the Stopped branch left. While
				// playing, the text is shown as sent.
				String text = intent
						.getStringExtra("com.lormelin.korayavcinewsong.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getState() == AudioService.State.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);

			} else if ("com.lormelin.korayavcinewsong.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.

			} else if ("com.lormelin.korayavcinewsong.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text; a missing message leaves the title as
				// it was.
				final String msg = intent
						.getStringExtra("com.lormelin.korayavcinewsong.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Background task that synchronizes cache items with actual files. If the
	 * user has deleted a file from the phone, then the status of the cache item
	 * in the service is set back to "none".
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The activity whose playlist and services are checked. doInBackground dereferences it
		 * without a null check, so it must be assigned before execute.
		 */
		Audio335191 owner;

		/**
		 * Returns true if the status of any cache item changed.
		 */
		@Override
		protected final Object doInBackground(final Object[] params) {

			final Playlist ownerPlaylist = owner.playlist;
			boolean cacheStatusChanged = false;
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				// The cache-readable flag gates every file-existence test below; when it is false,
				// cached items count as missing. The download-allowed flag only decides whether
				// QUEUED downloads resume.
				final boolean onWifi = SettingsFlags.isCacheReadable();
				final boolean onMobile = SettingsFlags.isDownloadAllowed();

				// With a playback service, the pass also corrects per-item play states. Without
				// one (the else branch), only cached flags and DOWNLOADED statuses are reconciled
				// with the files on disk.
				if (owner.audioService != null) {

					// Determine if the playlist of this activity is being
					// played.
					final boolean playing = owner.playlist.isSame(owner.audioService.getPlaylist());

					// Get the currently playing item if we are playing it.
					final AudioItem sessionItem = playing ? owner.audioService.getCurrentItem()
							: AudioItem.empty();

					// The loop checks isCancelled before each item, so a cancel from onStop ends
					// the pass between items.
					final int count = owner.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						final AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameAs(sessionItem);

							if (owner.audioCacheService.isTracked(uri)) {
								final CacheItem cacheItem = owner.audioCacheService.getItem(uri);

								// A flagged item whose file is gone or unreadable loses its flag.
								// An unflagged DOWNLOADED item gains the flag if its file exists
								// and otherwise falls back to NONE; either DOWNLOADED outcome
								// counts as a change.
								if (cacheItem.cached) {
									// The file may have been removed.
									if (!(onWifi && cachedFileExists(owner, cacheItem.fileName))) {
										owner.audioCacheService.setFlag(uri, false);
										cacheStatusChanged = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// Check if file still exists.
									if (onWifi && cachedFileExists(owner, cacheItem.fileName))
										owner.audioCacheService.setFlag(uri, true);
									else
										owner.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									cacheStatusChanged = true;
								}

								// Queued downloads resume only when downloads are allowed and the
								// item is cacheable and not a live stream. An item still marked
								// PLAYING or STREAMING becomes STOPPED unless it is the service's
								// current item of this playlist, for example a track left PLAYING
								// after the service moved to another list.
								final CacheItem.Status status = cacheItem.status;
								if (onMobile && status == CacheItem.Status.QUEUED) {
									// Resume queued downloads.
									if (item.isCacheable() && !item.type.isLiveStream())
										owner.audioCacheService.download(item.uri);
								} else if ((status == CacheItem.Status.PLAYING
										|| status == CacheItem.Status.STREAMING)
										&& (!playing || !isCurrentItem)) {
									// Set non-current items that were playing
									// back to stopped.
									owner.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									cacheStatusChanged = true;
								}
							}

							// Set the playback state for the currently playing
							// item so that the indicator icons are correct.
							if (playing && isCurrentItem) {
								// For the service's current item, the cache status mirrors the
								// service: STREAMING or PLAYING while playing, PAUSED while
								// paused. In any other state, continue skips the item without
								// counting a change.
								if (owner.audioService.isPlaying())
									owner.audioCacheService.setStatus(uri,
											owner.audioService.isStreaming() ? CacheItem.Status.STREAMING
													: CacheItem.Status.PLAYING);
								else if (owner.audioService.isPaused())
									owner.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
								else
									continue;
								cacheStatusChanged = true;
							}
						}
					}
				} else {

					// Playback service is not available.
					final int count = owner.playlist.size();
					// Without the playback service no play states are touched; this loop only
					// repeats the flag and DOWNLOADED checks above.
					for (int index = 0; index < count && !isCancelled(); index++) {
						final AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							final String uri = item.uri;
							if (owner.audioCacheService.isTracked(uri)) {
								final CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									// A flagged item whose file is still readable needs nothing,
									// and continue keeps it from counting as a change.
									if (onWifi && cachedFileExists(owner, cacheItem.fileName))
										continue;
									owner.audioCacheService.setFlag(uri, false);
								} else {
									// Only unflagged items in DOWNLOADED status are examined here;
									// other statuses stay as they are.
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
										continue;
									if (onWifi && cachedFileExists(owner, cacheItem.fileName))
										owner.audioCacheService.setFlag(uri, true);
									else
										owner.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
								}
								cacheStatusChanged = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				final AudioCacheService service = owner.audioCacheService;
			}
			// Boxed so that onPostExecute can cast the generic result back to Boolean.
			return new Boolean(cacheStatusChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {

			// Update the recycler view in order to display the new indicator
			// icons.
			final Boolean changed = (Boolean) result;
			// Rows are redrawn only after a pass that ran to completion and changed something, and
			// only while the recycler view exists.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Receives broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			// Runs on the main thread like the other local receivers and reacts to the manager's
			// load, expand and error broadcasts.
			final String action = intent.getAction();
			if ("com.lormelin.korayavcinewsong.Audio335191.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Check whether the audio service plays this list (or none).
				boolean sameList = false;
				// sameList is computed before the playlist field is replaced, because afterwards
				// it would compare against the new list. It is true when the service has no
				// playlist or holds this one, and false while no service is bound.
				if (audioService != null) {
					final Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null
							|| audioServicePlaylist.isSame(playlist)) {
						sameList = true;
					}
				}

				// The modes are read from preferences before the swap and forced onto the loaded
				// list, so the user's last choice wins over whatever the file recorded.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands its result over through a static field. When that field holds
				// nothing, the current playlist and UI stay unchanged.
				final Playlist refreshedPlaylist = Audio335191_PlaylistManager
						.getCurrentPlaylist();
				if (refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Steps run in order: align the new list with the service's current track,
					// rebind the adapter, refresh the icons, save, then have the service adopt the
					// list if it was playing this list or none.
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					// Reflect shuffle and repeat modes in UI.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// savePlaylist writes the list back through the manager, passing it in the
					// same static field.
					savePlaylist();

					// sameList can only be true with a bound service, so audioService is non-null
					// here.
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();

					// The controls were just refreshed, so a service paused on this list starts
					// the time blink again.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}

			} else if ("com.lormelin.korayavcinewsong.Audio335191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// Expand the playlist.
				expandPlaylist();

			} else if ("com.lormelin.korayavcinewsong.Audio335191.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Check whether the audio service plays this list (or none).
				boolean sameList = false;
				// Handled like PLAYLIST_LOADED, except there is no save, since expandPlaylist
				// already asks the manager to save after expanding, and the player controls are
				// not refreshed.
				if (audioService != null) {
					final Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null
							|| audioServicePlaylist.isSame(playlist)) {
						sameList = true;
					}
				}

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Fetch the list that was expanded by PlaylistManager.
				final Playlist refreshedPlaylist = Audio335191_PlaylistManager
						.getCurrentPlaylist();
				if (refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();

					// Reflect shuffle and repeat modes in UI.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

				}

				// The refresh progress stops whether or not an expanded list came back.
				hideRefreshAction();

			} else if ("com.lormelin.korayavcinewsong.Audio335191.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do.
			} else if ("com.lormelin.korayavcinewsong.Audio335191.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The STATUS extra is a PlaylistStatus name. Only an expand failure stops the
				// refresh progress; save and load failures change nothing here.
				final String status = intent
						.getStringExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.lormelin.korayavcinewsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lormelin.korayavcinewsong.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Swatch color from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. The receivers
	 * compare it with the no_track string, and onSaveInstanceState stores it.
	 */
	private String statusText;

	/**
	 * True when refresh progress was requested before the refresh menu item existed.
	 * onCreateOptionsMenu replays showRefreshAction, and the flag survives recreation.
	 */
	private boolean progressActive;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. It is null until the binding connects,
	 * so code reading it checks for null.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	/**
	 * Filled by cacheConnection; while it is null, the cache menu actions fall back to starting
	 * AudioCacheService with intents.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * True while the track info dialog should be showing. It is saved across recreation and
	 * cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced wholesale by manager results in PlaylistManagerReceiver and by the service's own
	 * copy in onServiceConnected, so other code should not keep a reference to an older list.
	 */
	private Playlist playlist;

	/**
	 * Decides whether the list is loaded, expanded and saved through the manager, or built once
	 * from resources in onCreate.
	 */
	private boolean playlistExpandable;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Both colors are overwritten by applyToolbarColors, which onCreate calls. tintColor paints
	 * the controls, and dimColor paints the shuffle and repeat indicators when they are off.
	 */
	private int tintColor = -536870913;

	private int dimColor = -536870913;

	private TextView trackTitleView;

	/**
	 * serviceBound is set once onServiceConnected runs. serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind twice while a connection is pending. onStop
	 * unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private SeekBar seekBar;

	/**
	 * Whether the refresh menu item is kept; it is set for expandable playlists and saved in the
	 * bundle.
	 */
	private boolean needRefreshAction;

	/**
	 * When true and the service is idle, the first track starts once the list is shown or the
	 * service connects. onCreate clears it.
	 */
	private boolean playlistRefreshPending;

	/**
	 * The refresh menu item, or null when the menu has not been created or the item was removed;
	 * without it, showing and hiding the refresh progress has no visible effect.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when the activity hands over state for a configuration change, and cleared again in
	 * onPause.
	 */
	private boolean retainedForConfigChange;

	/**
	 * These flags decide which entries onCreateTrackContextMenu adds, and the matching handlers in
	 * onContextItemSelected check them again.
	 */
	private boolean alarmMenuEnabled = true;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The visibility the blink runnable applies next to the elapsed time view; it flips on every
	 * tick.
	 */
	private boolean blinkVisible = false;

	private boolean notificationMenuEnabled = true;

	/**
	 * Created along with the activity object on the main thread, so runnables posted from lookup
	 * callbacks touch views on that thread.
	 */
	private final Handler uiHandler = new Handler();

	private boolean ringtoneMenuEnabled = true;

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * String resource id of the app name, resolved once in onCreate; share text falls back to it.
	 */
	int appNameId = -1;

	/**
	 * Track position to start on its own, or -1 for none. refreshPlaylistView or
	 * onServiceConnected consumes it once and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * One Toast object, created on first use by showToast and given new text for each message.
	 */
	private Toast toast = null;

	/**
	 * Player type read from preferences in onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	private boolean shareMenuEnabled = true;

	/**
	 * The view inflated for the track info dialog in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Track info dialog contents. showTrackInfo fills them, onPrepareDialog displays them, and
	 * they are saved in the bundle so a recreated dialog shows the same text; a null or empty
	 * field hides its section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private ConnectionTask pendingDialogTask;

	/**
	 * Item whose info is being looked up, or null when idle. It is saved as a Parcelable so a
	 * recreated activity can resume the lookup.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Uri of a stream whose info lookup should not be repeated; isNewHtml compares against it.
	 * volatile makes writes from any thread visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Permission request code and track position waiting on a permission answer, both -1 when
	 * nothing is pending. requestSetAs and requestWriteSettings set them; a denial, cancel or
	 * result clears them.
	 */
	private int pendingPermissionRequest = -1;

	private int pendingTrackIndex = -1;

	private boolean showShareAction = true;

	/**
	 * The running info lookup task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Created in the constructor; it blinks the elapsed time while playback is paused.
	 */
	private BlinkController blinkTask;

	/**
	 * Returns true if the cached file with the given name exists.
	 */
	private static boolean cachedFileExists(final Audio335191 audio, final String fileName) {
		// Static, with the activity passed in, so CacheSyncTask can call it with its owner.
		// Returns false without a cache service or for a null or empty name; otherwise it checks
		// the file at the path the cache service builds for that name.
		return audio.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audio.audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Example: title "Intro", album "Live", artist "Band" and no year give "Intro
	 * (Live, Band)". With only a year "2001" the result is "Intro (2001)". A remote item
	 * also gets a space and its uri appended. Without a title the uri alone is used, and without
	 * either an empty description. The listening_to prefix is always added.
	 */
	private String describeTrack(final AudioItem item) {
		String trackDescription = "";
		// Only a non-empty title builds the tag description. Without one, the bare uri is used, or
		// an empty string when there is no uri either.
		if (item != null && item.title != null && item.title.length() > 0) {
			// First get all the tag metadata items, if available.
			String trackTitle = item.title;
			final String albumTitle = item.album;
			final String artistName = item.artist;
			final String year = item.year;
			final boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
			final boolean hasArtist = artistName != null && artistName.length() > 0;
			final boolean hasYear = year != null
					&& year.length() > 0;

			// Append not null parts to string.
			if (hasAlbum || hasArtist || hasYear) {
				// Parts appear in album, artist, year order, joined by ", " inside one pair of
				// parentheses. For example, no album, artist "Band" and year "2001" give "Intro
				// (Band, 2001)".
				trackTitle += " (";
				if (hasAlbum) {
					trackTitle += albumTitle;
					if (hasArtist) {
						trackTitle += ", " + artistName;
					}
					if (hasYear) {
						trackTitle += ", " + year;
					}
				} else if (hasArtist) {
					trackTitle += artistName;
					if (hasYear) {
						trackTitle += ", " + year;
					}
				} else if (hasYear) {
					trackTitle += year;
				}
				trackTitle += ")";
			}

			// Remote items also carry their address: the title is followed by a space and the uri.
			if (item.isUrl()) {
				if (trackTitle.length() > 0)
					trackTitle += " ";
				trackTitle += item.uri;
			}
			trackDescription = trackTitle;
		} else if (item == null || item.uri == null || item.uri.length() <= 0)
			trackDescription = "";
		else
			trackDescription = item.uri;

		// Always add prefix.
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Requests the permission needed to save a file, then sets the track as
	 * the requested sound.
	 *
	 * @param fileType  Permission request code for the kind of sound.
	 * @param fileIndex Index of file in playlist.
	 */
	private void requestSetAs(final int fileType, final int fileIndex) {

		// Remember the request in case permission is not granted right away.
		pendingPermissionRequest = fileType;
		pendingTrackIndex = fileIndex;

		// Writing external storage must be granted before the sound is set; the pending fields
		// above let a later answer finish the request.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When the system advises a rationale, an explanation comes first. OK requests the
			// permission with the pending code; Cancel, any other button or backing out clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(final DialogInterface dialog,
											  final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The dialog reads the pending field rather than fileType; the two
								// are equal unless another request has replaced the field in the
								// meantime.
								ActivityCompat
										.requestPermissions(
												Audio335191.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						listener, cancelListener);

			} else {
				// No explanation needed; request the permission
				ActivityCompat
						.requestPermissions(
								this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								fileType);
			}

		} else {
			// Permission has already been granted.
			switch (fileType) {

				// Already granted: the request code maps to a sound type.
				// REQUEST_NOTIFICATION_SOUND (2) sets RINGTONE_TYPE_NOTIFICATION (2),
				// REQUEST_ALARM (3) sets RINGTONE_TYPE_ALARM (4), and unknown codes do nothing.
				case REQUEST_RINGTONE:
					setTrackAsSound(fileIndex, RINGTONE_TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setTrackAsSound(fileIndex, RINGTONE_TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					setTrackAsSound(fileIndex, RINGTONE_TYPE_ALARM);
					break;
				default:
					break;
			}
			// Nothing waits on an answer in this branch, so the pending request is cleared at
			// once.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends an intent to PlaylistManager to load the playlist.
	 *
	 * @param staleTime The maximum time in milliseconds that the current file
	 *                  can be used.
	 */
	private void requestPlaylistLoad(final long staleTime) {
		// The manager is told which JSON file to read and how old it may be; nothing is returned
		// here, and the activity learns the outcome only through the manager broadcasts that
		// PlaylistManagerReceiver listens for. onCreate passes 86400000 ms (24 hours) normally and
		// 0 while track info is being restored.
		final Intent intent = new Intent(
				"com.lormelin.korayavcinewsong.Audio335191.PlaylistManager.action.LOAD", null, this,
				Audio335191_PlaylistManager.class);
		intent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.FILENAME", "Audio335191_playlist.json");
		intent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTime);
		startService(intent);
	}

	/**
	 * Fills in the track info fields from the item and its stream metadata,
	 * and shows the track info dialog.
	 *
	 * @param item     Base item with standard title tags
	 * @param metadata Additional streaming metadata
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

		// The lookup bookkeeping is cleared at once on the calling thread. The dialog work below
		// is posted to uiHandler so it runs on the main thread whichever thread calls this.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public final void run() {

					// Dismiss progress dialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Prepare the shoutcast and other metadata strings.
					String shoutcastTitle = "";
					// The metadata is compared by reference with TrackMetadata.empty(); only real
					// metadata adds the song title and the stream status lines. For example, title
					// "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
					if (metadata != null && metadata != TrackMetadata.empty()) {
						final String newLine = System
								.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle += newLine + newLine
									+ metadata.getSongTitle();
						}
						// The stream status reads online when streamStatus is non-zero. It is
						// followed by current and unique listeners, peak, maximum and bitrate, one
						// per line.
						shoutcastTitle = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners,
								metadata.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate,
								metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					// Artist, album and year are cleared so that onPrepareDialog hides sections
					// left over from an earlier track; only title, stream status and description
					// remain.
					trackInfoShoutcast = shoutcastTitle;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// New info opens at the top. showDialog builds the dialog on first use, and
					// onPrepareDialog fills it from these fields.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the track-info lookup state: no lookup task, no pending item.
	 */
	void hideProgress() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * New track info opens scrolled to the top. onPrepareDialog fills the views from the fields.
	 */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void notifyTrackInfoChanged() {
		// Nothing in this screen observes the trackInfo fields; onPrepareDialog reads them on showDialog.
	}

	/**
	 * Creates context menu for an individual track.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int id) {
		// The id is the track's playlist position, and an invalid position produces an empty menu.
		// The info entry needs a real item; otherwise the header falls back to a generic title.
		if (playlist != null && playlist.isValidIndex(id)) {
			final AudioItem selectedItem = playlist.getItem(id);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// These are intent-based audio file operations.
			if (ringtoneMenuEnabled && hasTelephony()) {
				// The ringtone entry appears only when hasTelephony reports a phone. Notification,
				// alarm and share depend only on their flags.
				menu.add(CONTEXT_MENU_TRACK_RINGTONE, id, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_TRACK_NOTIFICATION_SOUND, id, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_TRACK_ALARM, id, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_TRACK_SHARE, id, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Updates the shuffle icon according to the shuffle mode.
	 *
	 * @param shuffleMode
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int tint;
			// SEQUENTIAL resets the shuffle drawable and dims it, while SHUFFLE keeps the current
			// drawable and tints it with tintColor. SRC_IN colors only the icon's shape.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					tint = dimColor;
					break;
				case SHUFFLE:
					tint = tintColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a new shuffle mode to the playlist and service, updates the
	 * icon, stores the mode in preferences and shows the message.
	 *
	 * @param mode
	 * @param msg
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {

		// Set mode in the playlist.
		if (playlist != null) {
			// Switching to SHUFFLE reorders the local list right away; switching back to
			// SEQUENTIAL only changes the mode field.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		else
			serviceList = null;
		// The service's list gets the same mode. It is shuffled itself only when its tracks differ
		// from the local list's; a list with the same tracks keeps its order.
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Only shuffle the service playlist if it is different from
				// current list.
				if (playlist == null || !serviceList.hasSameTracks(playlist))
					serviceList.shuffle();
			}
		}

		// Sync the UI.
		updateShuffleIcon(mode);

		// Save changes to preferences.
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// getShuffleMode reads the enum name back with valueOf; commit writes it
				// synchronously.
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		// Menu callers pass null and get no toast; the shuffle button passes an on or off message.
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Updates the repeat icon according to the repeat mode.
	 *
	 * @param repeatMode
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			int tint;
			// OFF shows the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon and
			// ALL_TRACKS the plain icon, both in tintColor; the final setColorFilter call sets the
			// color that remains.
			switch (repeatMode) {

				case OFF:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					tint = dimColor;
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					tint = tintColor;
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttributeColor(this,
							R.attr.colorPrimary));
					tint = tintColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a new repeat mode to the service and playlist, updates the
	 * icon, stores the mode in preferences and shows the message.
	 *
	 * @param mode
	 * @param msg
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {

		// The service gets the mode through its setter, while the local playlist field is set
		// directly; both then match the stored preference.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		// Sync repeat icon.
		updateRepeatIcon(mode);

		// Save changes to preferences.
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument. The
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showPermissionDialog(final String msg,
									  final DialogInterface.OnClickListener listener,
									  final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows either the play or the pause button. Pause is shown only while
	 * this playlist is playing.
	 *
	 * @param isPlaying
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean showPause = isPlaying;
		// A playing service shows the pause button only when it plays this list. For example,
		// isPlaying true while another playlist plays leaves the play button visible. Whenever
		// both buttons exist, exactly one ends up visible.
		if (showPause && !isPlayingThisPlaylist()) {
			showPause = false;
		}

		// The buttons are looked up once and cached for later calls.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true if the given html string differs from the last bad one.
	 *
	 * @param html
	 * @return Flag set true if the new html string is different from last bad
	 *         one.
	 */
	private boolean isNewHtml(final String html) {
		// A null value always counts as not new. With lastBadHtml "x", "x" returns false and "y"
		// returns true; onPrepareDialog passes the stream uri to decide whether to fetch again.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Asks the user to allow altering the system sound settings.
	 *
	 * @param fileType  Permission request code for the kind of sound.
	 * @param fileIndex Index of file in playlist.
	 */
	private void requestWriteSettings(final int fileType, final int fileIndex) {

		// Remember the request in case permission is not granted right away.
		pendingPermissionRequest = fileType;
		pendingTrackIndex = fileIndex;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(final DialogInterface dialog,
									  final int which) {
				// OK opens the system settings screen for this package under request code 50, and
				// onActivityResult resumes from there using the pending fields. Cancel, other
				// buttons and backing out clear the pending request.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri limits the settings screen to this app's entry.
						intent.setData(Uri
								.parse("package:com.lormelin.korayavcinewsong"));
						startActivityForResult(intent, SETTINGS_CODE_WRITE_SETTINGS_PERMISSION);

						// onActivityResult continues the process after the
						// user has granted or denied permission.
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Shows a message in a toast.
	 *
	 * @param msg
	 */
	private void showToast(final String msg) {
		// Null or empty messages are ignored.
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Tints the player controls with the given color, or with the toolbar
	 * theme color if -1 is passed.
	 *
	 * @param toolbarColor
	 */
	private void applyToolbarColors(final int toolbarColor) {

		// -1 means take the primary text color of the toolbar theme. If that theme attribute does
		// not resolve, tintColor keeps its previous value.
		if (toolbarColor == -1) {
			final int highlight = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			if (highlight != 0) {
				tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, highlight));
			}
		} else {
			tintColor = toolbarColor;
		}
		// dimColor starts as tintColor and becomes the theme's secondary text color, with
		// tintColor passed along, whenever the toolbar theme resolves.
		dimColor = tintColor;
		final int highlight = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (highlight != 0) {
			dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, highlight), tintColor);
		}

		ImageView imageView;

		// Playback buttons, title and times take tintColor. The shuffle and repeat indicators take
		// dimColor until updateShuffleIcon and updateRepeatIcon recolor them.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(tintColor);
		}
		final TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(tintColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		//
		// Dim the embedded player status indicators.
		//
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTextTotal = (TextView) findViewById(R.id.time_total);
		if (timeTextTotal != null) {
			timeTextTotal.setTextColor(tintColor);
		}
	}

	/**
	 * Sends the selected track to SetRingtoneService so that it is set as
	 * ringtone, notification or alarm sound.
	 *
	 * @param fileId
	 * @param fileType
	 */
	private void setTrackAsSound(final int fileId, final int fileType) {

		// External storage must report "mounted", the value of Environment.MEDIA_MOUNTED. The
		// checks then run in order: a playlist, a valid item, not a live stream, and a phone for
		// ringtones. Each failure shows its own long toast and sends nothing.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An invalid position gives a null item, which is reported with
				// error_could_not_get_selected_item.
				final AudioItem item = playlist.isValidIndex(fileId) ? playlist
						.getItem(fileId) : null;
				if (item != null) {
					// Do not allow streaming stations to be set as app
					// sounds.
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(fileType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Do not allow ringtones on devices without a phone.
					else if (!hasTelephony()
							&& fileType == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;

					}

					// The service receives the item, the playlist folder and the sound type in one
					// intent.
					final Intent serviceIntent = new Intent(this,
							SetRingtoneService.class);
					serviceIntent.putExtra("com.lormelin.korayavcinewsong.SetRingtoneService.AUDIO_ITEM",
							item);
					serviceIntent.putExtra("com.lormelin.korayavcinewsong.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					serviceIntent.putExtra(
							"com.lormelin.korayavcinewsong.SetRingtoneService.RINGTONE_TYPE", fileType);
					startService(serviceIntent);

				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(fileType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Displays total time in the text view.
	 *
	 * @param formattedTotalTime
	 */
	private void setTotalTimeText(final String formattedTotalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(formattedTotalTime);
		}
	}

	/**
	 * Plays the track at specified position. If not a valid position, then
	 * nothing happens.
	 *
	 * @param position Position of track in playlist array.
	 */
	private void playTrackAt(final int position) {

		// The current index is set even when no track can be started, so the selection moves
		// regardless.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// The item comes from the adapter, so nothing plays before refreshPlaylistView has
		// installed one, and nothing is sent without a bound service.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		final AudioItem item = adapter != null ? adapter
				.getItem(position) : null;
		if (item != null && audioService != null) {

			// Set the playlist in the service.
			audioService.setPlaylist(playlist);
			// The service adopts this list with retries reset and position restoring off before
			// the play intent arrives.
			audioService.retryCount = 0;
			audioService.setRestorePosition(false);

			// The play action name comes from the service itself, and the position travels as
			// TRACK_INDEX.
			final Intent serviceIntent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			serviceIntent.putExtra("com.lormelin.korayavcinewsong.extra.TRACK_INDEX", position);
			startService(serviceIntent);

			// Force the UI to refresh.
			trackTitleView = null;

			// Without a finished binding, the same intent is also used to bind, and
			// onServiceConnected refreshes the controls. With one, the controls refresh now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Displays current time in the text view.
	 *
	 * @param formattedCurrentTime
	 */
	private void setCurrentTimeText(final String formattedCurrentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formattedCurrentTime);
		}
	}

	/**
	 * Returns the analytics event name of this activity type.
	 *
	 * @return
	 */
	private static String getAnalyticsEventName() {
		// Produces "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns a string describing the given sound type.
	 *
	 * @param fileType One of the sound types supported by this activity.
	 */
	private String getSoundTypeName(final int fileType) {
		// Only the three RINGTONE_TYPE values are accepted. For example, 4 gives the alarm sound
		// name, while 3, a REQUEST_ALARM code, throws IllegalArgumentException.
		switch (fileType) {
			case RINGTONE_TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RINGTONE_TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RINGTONE_TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + fileType);
		}
	}

	/**
	 * Sets the track title bar and keeps track of the current title.
	 *
	 * @param text
	 */
	private void setTrackTitle(final String text) {

		// statusText is updated even when the title view does not exist yet, so later refreshes
		// and the saved state see the latest text.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the PlaylistManager to expand the playlist from the track
	 * resources.
	 */
	private void expandPlaylist() {

		final Intent intent = new Intent(
				"com.lormelin.korayavcinewsong.Audio335191.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio335191_PlaylistManager.class);
		// A placeholder playlist with the list's name, the stored modes and this class name goes
		// into the manager's static slot before the service is started.
		final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		// onCreate builds the same name for a playlist made directly from resources.
		pe.name = ("Audio335191" + "/"
				+ "playlist" + "_"
				+ "813558" + "_"
				+ "681005" + "_"
				+ "335191");
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();
		Audio335191_PlaylistManager.setCurrentPlaylist(pe.build());
		// Track data comes from four parallel array resources. The manager is asked to save its
		// result to the same JSON file that requestPlaylistLoad reads.
		intent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio335191_track_files);
		intent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio335191_track_titles);
		intent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio335191_track_descriptions);
		intent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio335191_track_types);
		intent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.FILENAME", "Audio335191_playlist.json");
		intent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show the refresh progress while the manager is working.
		showRefreshAction();

	}

	/**
	 * Refreshes the view using the current playlist model.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		// Create the adapter, or update its playlist.
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once, with this activity as its click and context menu
			// listener; later calls only hand it the new playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio335191));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// The scroll position saved by savePlaybackState is restored, defaulting to the top.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int descriptionScrollOffset = prefs
					.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(descriptionScrollOffset);
			}
		}

		// Nothing starts without both a playlist and a service.
		if (playlist != null && audioService != null) {

			// Example: autoPlayTrackIndex 3 plays track 3 when the service is stopped or paused on
			// another list; paused on this list, playback is left alone. The index is cleared
			// either way, so it fires only once.
			if (autoPlayTrackIndex >= 0) {

				// Determine if the list is the same as the currently
				// playing one.
				final boolean sameList = playlist
						.isSame(audioService.getPlaylist());

				// Play if the service is stopped, or paused on another list.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameList)) {
					playTrackAt(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			} else {

				// Without a pending refresh nothing more happens. With one, the first track starts
				// under the same idle rule.
				if (!playlistRefreshPending)
					return;

				final boolean sameList = playlist
						.isSame(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
			}
			playlistRefreshPending = false;
		}
	}

	/**
	 * Returns the shared preferences of the audio activities.
	 *
	 * @return Shared preferences.
	 */
	private SharedPreferences getPrefs() {
		// One named preferences file holds the shuffle and repeat modes; the getPreferences calls
		// elsewhere use the activity's own file.
		final SharedPreferences prefs = getSharedPreferences(PREFS_APP,
				Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Retrieves the repeat mode that the user has explicitly selected.
	 *
	 * @return Repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		// Enum.valueOf never returns null and throws for an unknown stored name, so the fallback
		// chain below runs only without a preferences object. A missing key yields OFF.
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs
					.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {

			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Retrieves the shuffle mode that the user has explicitly selected.
	 *
	 * @return Shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		// As with the repeat mode, valueOf never returns null, so the fallbacks run only without
		// preferences. A missing key yields SEQUENTIAL.
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {

			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the list position and playback state so that we can return to
	 * the same position in the list.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when no row is fully visible. Player
			// state and current index are added only with a playlist, and nothing is saved before
			// the layout manager exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE,
								playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK,
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}

	}

	/**
	 * Returns true if the internal playlist is the same as the audio service
	 * playlist.
	 *
	 * @return Flag set true if audio service is playing the same list as this
	 *         activity.
	 */
	private boolean isPlayingThisPlaylist() {
		// False without a bound service or a playlist; otherwise Playlist.isSame decides.
		return audioService != null
				&& playlist != null && playlist.isSame(audioService
				.getPlaylist());
	}

	/**
	 * Returns true if app is authorized to modify sound settings.
	 */
	private boolean canWriteSettings() {

		boolean canWrite = true;
		// Before API level M there is no runtime check, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;

	}

	/**
	 * Returns true if the device has telephony.
	 */
	private boolean hasTelephony() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		return false;
	}

	/**
	 * Starts the refresh progress, or marks it to be started once the menu
	 * item exists.
	 */
	private void showRefreshAction() {
		// With the menu item present, the action view expands now. Otherwise progressActive
		// records the request so onCreateOptionsMenu can replay it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	/**
	 * Stops the refresh progress.
	 */
	private void hideRefreshAction() {
		// progressActive is cleared even without the menu item, so hiding also cancels a refresh
		// requested before the menu existed.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Synchronizes the seek bar, times, title and buttons with the audio
	 * service.
	 */
	private void refreshPlaybackUi() {

		// The seek bar is looked up again on every call because onStop clears the cached
		// reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only while the service plays this playlist. Otherwise
			// everything resets to zero times, the no_track title and the play button.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the title view is not yet cached, or when
					// the text is null or no_track, so other shown text stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					final int currentPosition = audioService.getPosition();
					String currentTimeText;
					// A -1 from the service is shown as 0:00 with the bar at 0, both for the
					// position and for the duration below.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTimeText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					final int duration = audioService.getDuration();
					String durationText;
					if (duration != -1)
						durationText = TimeFormatter.format(duration);
					else
						durationText = "0:00";
					setTotalTimeText(durationText);
					// While playing, progressUpdater is posted for one second later and keeps
					// reposting itself.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A fresh listener is set on each call. Only user drags seek, and only while this
				// list is in the service, but the time text follows the drag whenever a service is
				// bound.
				seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public final void onProgressChanged(
									final SeekBar seekBar,
									final int progress, final boolean fromUser) {

								if (fromUser) {
									if (audioService != null) {
										if (isPlayingThisPlaylist()) {
											audioService
													.seekTo(progress);
										}
										setCurrentTimeText(TimeFormatter.format(progress));
									}
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {

							}
						});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// The row indicators are redrawn because nothing from this list is playing.
				final RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the PlaylistManager to save the current playlist.
	 */
	private void savePlaylist() {

		// The manager takes the list from its static slot, which is filled before the service
		// starts, and saves it to the same JSON file that loads read.
		final Intent intent = new Intent(
				"com.lormelin.korayavcinewsong.Audio335191.PlaylistManager.action.SAVE", null,
				this, Audio335191_PlaylistManager.class);
		intent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.FILENAME", "Audio335191_playlist.json");

		// The playlist is handed over through a static field.
		Audio335191_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Turns off blinking and displays the current time.
	 */
	private void stopBlinking() {
		// Nothing is stopped without a cached time view. The view is made visible because a blink
		// tick may have left it hidden.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Aligns the given new playlist with the playlist of the audio service,
	 * then hands it to the service.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Nothing happens without a service or a new list; a service with no list simply receives
		// the new one.
		if (audioService != null && newPlaylist != null) {
			final Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.validate();
				// When the service's list neither matches the current playlist field nor is the
				// same list as the new one, the service keeps its own list and the method returns
				// early.
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSame(newPlaylist))
						return;

					// Find the service's current track in the new list.
					int audioServicePosition = audioServicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item there is the one it is
					// playing. Otherwise the current item is looked up in the new list, first as
					// an item and then by uri. Example: the service plays X and the new list holds
					// X at 2, so the new list's current index becomes 2.
					if (audioServicePosition == -1
							|| !AudioItem.areSame(audioServicePlaylist.getItem(audioServicePosition),
							audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							audioServicePosition = newPlaylist.indexOf(currentItem);
							if (audioServicePosition == -1)
								audioServicePosition = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							audioServicePosition = -1;
						}
					}
					// A position that was not found (-1) leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(audioServicePosition))
						newPlaylist.setCurrentIndex(audioServicePosition);
				}
				// The new list takes the service's player state before the service adopts it with
				// retries reset.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The title and type strings identify this screen to the analytics hooks of the base
		// activity.
		return getString(R.string.Audio335191_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screen class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode,
									final int resultCode, final Intent intent) {
		// Only the write-settings screen is handled here. If access is now granted, the pending
		// request restarts through requestSetAs, which still checks the storage permission;
		// otherwise the request is dropped. super runs in every case.
		if (requestCode == SETTINGS_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// Permission granted, continue setting the sound.
				if (pendingPermissionRequest != -1
						&& pendingTrackIndex != -1)
					requestSetAs(pendingPermissionRequest,
							pendingTrackIndex);
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		if (v != null) {
			if (v.getId() == R.id.play) {
				// Play first hands the service the current playlist so it plays this list, then
				// starts from the current index, or 0 without a playlist.
				if (audioService != null) {

					// Ensure that service has the current playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					final Intent serviceIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					serviceIntent
							.putExtra(
									"com.lormelin.korayavcinewsong.extra.TRACK_INDEX",
									(playlist != null ? playlist.getCurrentIndex()
											: 0));
					serviceIntent.putExtra("com.lormelin.korayavcinewsong.extra.PLAYER_TYPE",
							0);
					startService(serviceIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

			} else if (v.getId() == R.id.pause) {
				if (audioService != null) {
					// Pause and stop go to the service as intents using its own action names;
					// without a bound service the taps do nothing.
					final Intent serviceIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}

			} else if (v.getId() == R.id.stop) {
				if (audioService != null) {
					final Intent serviceIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}

			} else if (v.getId() == R.id.prev) {

				// While this playlist plays, the service moves; otherwise
				// the selection in the list is moved.
				if (isPlayingThisPlaylist()) {
					// While this list plays, the service moves to the neighboring track. Otherwise
					// only the local selection moves and the rows redraw, leaving the service
					// alone.
					final Intent serviceIntent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else {

					if (playlist != null) {
						playlist.previous();

						final RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

			} else if (v.getId() == R.id.next) {

				// While this playlist plays, the service moves; otherwise
				// the selection in the list is moved.
				if (isPlayingThisPlaylist()) {
					final Intent serviceIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else {

					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);

						final RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

			} else if (v.getId() == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL; each change shows a
				// toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (v.getId() == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatMode) {

					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the position of the track in the playlist.
		int id = item.getItemId();
		// An item id of -1 goes straight to the superclass.
		if (id != -1) {
			switch (item.getGroupId()) {
				// The lookup does not start here. Showing the progress dialog makes
				// onPrepareDialog read pendingTrackInfoItem and start the right task.
				case CONTEXT_MENU_TRACK_INFO:
					if (playlist != null) {

						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioItem.type.isLiveStream()) {
								pendingTrackInfoItem = audioItem;
							} else {
								pendingTrackInfoItem = audioItem;
							}
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_MENU_TRACK_RINGTONE:
					// The write-settings grant comes first; with it, requestSetAs goes on to the
					// storage permission. The entry returns true only while its flag is on.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings())
							requestSetAs(REQUEST_RINGTONE, id);
						else
							requestWriteSettings(REQUEST_RINGTONE, id);
						return true;
					}
					break;

				case CONTEXT_MENU_TRACK_NOTIFICATION_SOUND:
					if (notificationMenuEnabled) {
						if (canWriteSettings())
							requestSetAs(REQUEST_NOTIFICATION_SOUND, id);
						else
							requestWriteSettings(REQUEST_NOTIFICATION_SOUND, id);

						return true;
					}
					break;

				case CONTEXT_MENU_TRACK_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings())
							requestSetAs(REQUEST_ALARM, id);
						else
							requestWriteSettings(REQUEST_ALARM, id);

						return true;
					}
					break;

				case CONTEXT_MENU_TRACK_SHARE:
					if (shareMenuEnabled) {

						Intent intent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								// A track with no usable text falls back to the app name in the
								// listening_to message, and an ACTION_SEND plain-text intent
								// carries the result.
								String trackText = describeTrack(audioItem);
								if (trackText.length() == 0)
									trackText = getString(R.string.listening_to,
											AppNameResolver.getName(this,
													appNameId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;

				// Caching also arranges playback. A play intent with this position, the playlist
				// id, the manager prefix and the title is wrapped in a PendingIntent, along with a
				// second PendingIntent that reloads the saved playlist.
				case CONTEXT_MENU_TRACK_CACHE:
					if (playlist != null) {

						final AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

							// Build the play intent that the cache service
							// sends once the download is ready.
							final int uid = IdGenerator.next();
							final String audioItemTitle = audioItem.title;
							final Intent playIntent = new Intent(
									"com.lormelin.korayavcinewsong.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							playIntent.putExtra(
									"com.lormelin.korayavcinewsong.extra.TRACK_INDEX", id);
							playIntent.putExtra(
									"com.lormelin.korayavcinewsong.extra.PLAYER_TYPE",
									0);
							if (playlist != null)
								playIntent.putExtra(
										"com.lormelin.korayavcinewsong.extra.PLAYLIST_ID",
										playlist.id);
							playIntent
									.putExtra(
											"com.lormelin.korayavcinewsong.extra.PLAYLIST_MANAGER_PREFIX",
											Audio335191_PlaylistManager
													.getActionPrefix());
							if (audioItemTitle != null
									&& !audioItemTitle.isEmpty())
								playIntent.putExtra(
										"com.lormelin.korayavcinewsong.extra.TITLE",
										audioItemTitle);

							// Also pass a pending intent that loads the
							// playlist, so that the service can load it.
							final Intent playlistIntent = Audio335191_PlaylistManager
									.createLoadIntent(
											this,
											"Audio335191_playlist.json");
							// Each PendingIntent gets its own IdGenerator request code, so the
							// system keeps them apart instead of matching one to the other.
							playIntent
									.putExtra(
											"com.lormelin.korayavcinewsong.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent
													.getService(
															this,
															IdGenerator
																	.next(),
															playlistIntent, 0));

							final PendingIntent pendingIntent = PendingIntent
									.getService(this, uid,
											playIntent, 0);
							if (pendingIntent != null) {

								// A bound cache service starts the download directly. Otherwise a
								// DOWNLOAD intent with AUTOPLAY true carries the same
								// PendingIntent.
								if (audioCacheService != null)
									audioCacheService
											.startDownload(audioItem.uri,
													false, true,
													pendingIntent);
								else {
									final Intent serviceIntent = new Intent(
											"com.lormelin.korayavcinewsong.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									serviceIntent.putExtra(
											"com.lormelin.korayavcinewsong.extra.FROM_URI",
											audioItem.uri);
									serviceIntent
											.putExtra(
													"com.lormelin.korayavcinewsong.extra.AUTOPLAY",
													true);
									serviceIntent
											.putExtra(
													"com.lormelin.korayavcinewsong.extra.AUTOPLAY_INTENT",
													pendingIntent);
									startService(serviceIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
							// The selection counts as handled even when no PendingIntent could be
							// made.
							return true;
						}
					}
					break;

				// A plain download: no play intent, and AUTOPLAY false when the service is started
				// by intent.
				case CONTEXT_MENU_TRACK_DOWNLOAD:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
								return true;
							}
							final Intent serviceIntent = new Intent(
									"com.lormelin.korayavcinewsong.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"com.lormelin.korayavcinewsong.extra.FROM_URI",
									audioItem.uri);
							serviceIntent.putExtra(
									"com.lormelin.korayavcinewsong.extra.AUTOPLAY",
									false);
							startService(serviceIntent);
							return true;
						}
					}
					break;

				case CONTEXT_MENU_TRACK_CANCEL_CACHING:
					// Cancelling needs the bound cache service; without it the selection falls
					// through.
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;

				case CONTEXT_MENU_TRACK_PLAY:
				case CONTEXT_MENU_TRACK_RESUME:
					playTrackAt(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;

				// Pause and stop act only when the service holds this list and the chosen row is
				// its current track.
				case CONTEXT_MENU_TRACK_PAUSE:
					if (audioService != null && playlist != null) {

						boolean proceed = playlist
								.isSame(audioService.getPlaylist());
						proceed = proceed && playlist.isCurrentIndex(id);
						if (proceed) {

							audioService.retryCount = 0;
							audioService.setRestorePosition(false);

							final Intent serviceIntent = new Intent(
									audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(serviceIntent);
							return true;
						}

					}
					break;

				case CONTEXT_MENU_TRACK_STOP:
					if (audioService != null && playlist != null) {

						boolean proceed = playlist
								.isSame(audioService.getPlaylist());
						proceed = proceed && playlist.isCurrentIndex(id);
						if (proceed) {

							audioService.retryCount = 0;
							audioService.setRestorePosition(false);

							final Intent serviceIntent = new Intent(
									audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(serviceIntent);
							return true;
						}
					}
					break;

				case CONTEXT_MENU_TRACK_CLEAR:

					// Reset the stored progress of the track to the start.
					if (audioService != null && playlist != null) {
						boolean progressCleared = false;
						final boolean proceed = playlist.isSame(audioService.getPlaylist())
								&& playlist.isCurrentIndex(id);
						// The current track of the playing list is also sought to 0 in the
						// service. Other tracks only have their stored progress zeroed, which
						// needs the cache service.
						if (proceed) {
							audioService.retryCount = 0;
							audioService.setRestorePosition(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getTrackKey(id), 0);
							}
							progressCleared = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getTrackKey(id), 0);
							progressCleared = true;
						}

						// Returns true only after the rows redraw; other paths fall through.
						if (progressCleared) {
							final RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				case CONTEXT_MENU_TRACK_DELETE_CACHED:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
								return true;
							} else {
								final Intent serviceIntent = new Intent(
										"com.lormelin.korayavcinewsong.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra(
										"com.lormelin.korayavcinewsong.extra.FROM_URI",
										audioItem.uri);
								startService(serviceIntent);
								return true;
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			// Every case that breaks out lands here, so a known group is reported as handled even
			// when its action did nothing.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Broadcasts are exchanged in-process through LocalBroadcastManager.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Audio335191_activity_title);

		ImageButton button;
		// The music controls layout is inflated into the stub. NO_ID keeps the inflated root's own
		// id instead of replacing it.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The playback and mode buttons all route taps to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// Other methods use recyclerView without null checks, so the layout must contain it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppNameResolver.getNameResId(this);

		// Restore saved state parameters.
		boolean restoringTrackInfo;
		// restoringTrackInfo becomes true when the dialog was showing or a lookup was pending, and
		// it later cuts the allowed playlist file age to 0.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState
					.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState
					.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState
					.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState
					.getString(STATE_PLAY_TITLE_TEXT_BAR);
			if (statusText != null)
				setTrackTitle(statusText);
			progressActive = savedInstanceState
					.getBoolean(STATE_START_PROGRESS);
			needRefreshAction = savedInstanceState
					.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		// Get relevant parameters from the intent.
		final Intent intent = getIntent();
		if (intent != null) {
			// A missing extra gives -1, so no track starts on its own.
			autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		playlistRefreshPending = false;

		// Call the PlaylistManager only if it is not already working.
		if (Audio335191_PlaylistManager.isLoadingOrExpanding(this)) {

			// While the manager is already busy, no new request is sent. On first creation
			// expandability is computed here; on recreation it comes from the bundle. Refresh
			// progress appears only while expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio335191_track_types,
						R.array.Audio335191_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio335191_PlaylistManager.isExpanding(this))
				showRefreshAction();
		} else {

			// Otherwise an expandable list is loaded from its saved file, at most 86400000 ms (24
			// hours) old, or with age 0 while track info is being restored. A plain list is built
			// at once from the four track arrays and shown.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio335191_track_types,
					R.array.Audio335191_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				requestPlaylistLoad(!showingTrackInfo
						&& !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Build the playlist from the track resources.
				final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(
						this);
				pe.name = ("Audio335191" + "/"
						+ "playlist" + "_"
						+ "813558" + "_"
						+ "681005" + "_"
						+ "335191");
				final Playlist.PlaylistExpander tracksBuilder = pe.addTracks(this,
						R.array.Audio335191_track_files,
						R.array.Audio335191_track_titles,
						R.array.Audio335191_track_descriptions,
						R.array.Audio335191_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}

		// Volume keys adjust the media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// The current display rotation is recorded.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the tint from the toolbar theme until a swatch arrives in onToolbarSwatchReady.
		applyToolbarColors(-1);

	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Called once per id until removeDialog discards the dialog.
		switch (id) {

			case DIALOG_SHOW_TRACK_INFO:
				final LayoutInflater li = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);

				// OK and cancel both clear showingTrackInfo, so the dialog is not rebuilt after
				// recreation.
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(final DialogInterface dialog,
											  final int which) {

						// Prevent re-display on rotation.
						showingTrackInfo = false;
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(final DialogInterface dialog) {

						// Prevent re-display on rotation.
						showingTrackInfo = false;
					}
				};
				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, listener)
						.setOnCancelListener(cancelListener)
						.create();

			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(
						this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup, clears its state and
				// removes the dialog. With no task running, nothing happens.
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon, or removed.
		if (showShareAction) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// REFRESH
		if (needRefreshAction) {
			// The refresh item is kept only for lists that need it, and pending progress is
			// replayed now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload receives the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {

		// The lookup is cancelled and the service reference dropped, so later callbacks have
		// nothing to update.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before expanding, so the rebuilt list can return to
				// it.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case R.id.stop:
				if (audioService != null) {
					final Intent serviceIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				return true;

			case R.id.share:
				String trackText = "";

				// Prefer the state of the audio service while it has a track.
				if (audioService != null && audioService.isPrepared()) {

					// The service's text is preferred whenever it has a prepared track, even one
					// from another playlist. A text such as "Song A" becomes the listening_to
					// message, and a remote item adds a space and its uri.
					String sessionSummary = audioService.getNowPlayingText();
					if (sessionSummary != null
							&& sessionSummary.length() > 0
							&& !sessionSummary
							.equals(getString(R.string.no_track)))
						trackText = getString(R.string.listening_to,
								sessionSummary);

					// Append the url of remote items.
					final AudioItem audioItem = audioService
							.getCurrentItem();
					if (audioItem != null && audioItem.isUrl()) {
						if (trackText.length() > 0)
							trackText += " ";
						trackText += audioItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {

					// Share the currently selected item in the playlist.
					final AudioItem audioItem = playlist.getCurrentItem();
					// Otherwise the playlist's current item is described with describeTrack.
					trackText = describeTrack(audioItem);
				}
				// Without any text, the app name fills the message.
				if (trackText.length() == 0)
					trackText = getString(R.string.listening_to,
							AppNameResolver.getName(this, appNameId));
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(intent);
				return true;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				return true;

			// SHUFFLE_MODE
			case R.id.shuffle_mode_on:
				// The shuffle choices apply the mode without a toast and then break to the
				// superclass.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// REPEAT_MODE
			case R.id.repeat_mode_off:
				// Repeat choices apply only with a playlist; otherwise they fall through to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Preserve current scroll and play states.
		savePlaybackState();

		// The configuration-change flag is reset on every pause;
		// onRetainCustomNonConfigurationInstance sets it again when state is retained.
		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:

				// Each section's heading, divider and text appear together when the section's text
				// is non-empty and disappear together otherwise. The title instead falls back to
				// track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					View headingView;
					View lineView;

					textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0)
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					headingView = trackInfoView
							.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
							.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
							.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView
							.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
							.findViewById(R.id.description_heading);
					lineView = trackInfoView
							.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the view is laid out,
							// restoring trackInfoScrollY: 0 for fresh info, the saved offset after
							// recreation.
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {

									@Override
									public final void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});

							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:

				// The progress dialog starts the lookup chosen by item type; results come back
				// through the callback objects.
				final AudioItem trackInfoItem = pendingTrackInfoItem;
				if (trackInfoItem != null) {
					// Live streams fetch remote info unless their uri matches lastBadHtml, in
					// which case the dialog opens at once with empty metadata.
					if (trackInfoItem.type.isLiveStream()) {
						// Get info tags from the stream, unless the html is
						// the same bad one as last time.
						if (isNewHtml(trackInfoItem.uri)) {
							pendingTrackInfoItem = trackInfoItem;
							final RemoteInfoTask.Listener streamTaskListener = new Audio335191MetadataCallback(this, trackInfoItem);
							final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
									streamTaskListener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{trackInfoItem.uri});
						} else {
							showTrackInfo(trackInfoItem,
									TrackMetadata.empty());
						}
						break;
					}

					pendingTrackInfoItem = trackInfoItem;
					// Files read their tags through the track info callback. Assets are opened
					// through the AssetManager, and other uris are read from their address.
					final TrackInfoListener fileTaskListener = new Audio335191TrackInfoCallback(this, trackInfoItem);
					if (trackInfoItem.isAsset()) {
						// Parse audio file metadata in background thread.
						final AssetInfoTask assetInfoTask = new AssetInfoTask(fileTaskListener);
						trackInfoTask = assetInfoTask;
						try {
							// The playlist folder prefixes asset paths: folder "music" and uri
							// "a.mp3" give "music/a.mp3". A null or empty folder leaves the uri
							// alone.
							String path = trackInfoItem.uri;
							final String folder = playlist.folder;
							if (folder != null
									&& !"".equals(folder))
								path = folder + "/" + path;

							AssetFileDescriptor assetFD = getAssets().openFd(path);
							assetInfoTask.execute(new AssetFileDescriptor[]{assetFD});
						} catch (final IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and a
							// fallback runnable for this item is posted.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// Show the error at the next best opportunity.
							if (uiHandler != null)
								uiHandler.post(new Audio335191FallbackRunnable(this, trackInfoItem));
						}
					} else {
						// Get info tags from the URL.
						final StreamInfoTask streamInfoTask = new StreamInfoTask(fileTaskListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{trackInfoItem.uri});
					}
				} else {
					// With no pending item, an error runnable is posted instead.
					if (uiHandler != null)
						uiHandler.post(new Audio335191ErrorRunnable(this));
				}
				break;
		}
	}

	/**
	 * Ensure playlist menu items show radio checks correctly.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		// Set the shuffle list mode menu checkbox.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// The radio checks follow the stored modes, not the playlist fields.
		if (item != null) {
			final SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				item = shuffleMenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = repeatMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String permissions[], final int[] grantResults) {

		switch (requestCode) {
			case REQUEST_RINGTONE:
				// Request codes are the REQUEST_* values that requestSetAs used. A grant sets the
				// pending track as the matching sound; a denial does nothing.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex,
							RINGTONE_TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex,
							RINGTONE_TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex,
							RINGTONE_TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
		// The pending request is cleared after every answer, including unknown codes handed to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-held playlists are refreshed on return. An EXPANDED status expands again,
		// SAVED reloads with a 24-hour age limit, and any other status changes nothing.
		if (playlistExpandable) {

			AdLoader.reset();

			final PlaylistStatus playlistStatus = Audio335191_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that state is being retained for a configuration change; onPause clears the mark.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a lookup is running.
		if (pendingTrackInfoItem != null)
			outState.putParcelable(STATE_GETTING_TRACK_INFO,
					pendingTrackInfoItem);

		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

		// Leave a flag so that the dialog is rebuilt after recreation.
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The live scroll offset is read from the dialog so it can be restored after recreation.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION,
				trackInfoDescription);

		// The refresh progress, refresh item and expandability flags are saved, so onCreate need
		// not recompute them while the manager is still busy.
		outState.putBoolean(STATE_START_PROGRESS, progressActive);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_PLAY_TITLE_TEXT_BAR, statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);

		// Bind the audio service to this activity.
		if (!serviceBound && !serviceBinding) {
			// Bound with BIND_AUTO_CREATE, so the service is created if needed; the START action
			// and player type 0 travel in the intent.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.lormelin.korayavcinewsong.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.lormelin.korayavcinewsong.extra.PLAYER_TYPE",
					0);
			bindService(serviceIntent, playbackConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Register the receivers once.
		if (audioServiceReceiver == null) {
			// Receivers are registered only when none exists. onStop unregisters and nulls them,
			// so each start gets one set.
			final IntentFilter intentFilter = new IntentFilter(
					"com.lormelin.korayavcinewsong.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.lormelin.korayavcinewsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lormelin.korayavcinewsong.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lormelin.korayavcinewsong.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lormelin.korayavcinewsong.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.lormelin.korayavcinewsong.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lormelin.korayavcinewsong.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.lormelin.korayavcinewsong.Audio335191.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.lormelin.korayavcinewsong.Audio335191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.lormelin.korayavcinewsong.Audio335191.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.lormelin.korayavcinewsong.Audio335191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lormelin.korayavcinewsong.Audio335191.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
		}
		// The controls show the current state now, and onServiceConnected refreshes them again
		// once the binding completes.
		refreshPlaybackUi();

	}

	@Override
	protected void onStop() {

		super.onStop();

		// Save the playlist unless the manager is busy with it.
		if (playlistExpandable)
			if (!Audio335191_PlaylistManager
					.isSavingOrExpanding(this))
				savePlaylist();

		// The cache sync is cancelled, and onPostExecute skips cancelled tasks, so its result is
		// not applied after stop.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The service keeps running; only the binding is released.
		if (serviceBound || serviceBinding) {
			// Only the binding ends. Both flags reset so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The receivers are removed and nulled so onStart registers them anew.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Drop views that are looked up again on next start.
		trackTitleView = null;
		// Views are dropped and looked up on the next start. A null seekBar also ends the
		// progressUpdater loop.
		seekBar = null;

		// Any refresh progress stops while the screen is not visible.
		hideRefreshAction();

	}

	@Override
	protected void onToolbarSwatchReady(final int swatchRgb,
										final int overrideColor) {

		// -1 means no swatch color, so the controls keep their background. The tint is then
		// applied from overrideColor, where -1 again means the toolbar theme.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(overrideColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void onTrackSelected(final int id) {
		// Negative positions are ignored.
		if (id < 0)
			return;
		playTrackAt(id);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Connection to the audio playback service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className,
											 final IBinder iBinder) {
			// The binder carries a reference to the service. The result may be null, which the
			// later null checks tolerate.
			audioService = (AudioService) ((ServiceBinder) iBinder)
					.serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			// A service already paused on this list starts the time blink at once.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.State.Paused)
				if (blinkTask != null)
					blinkTask.start();

			// An empty service receives this list. One holding the same list becomes the
			// activity's playlist, so both work on one object and the adapter shows it. A
			// different list is left alone.
			if (playlist != null && audioService != null) {

				final Playlist servicePlaylist = audioService
						.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist yet; give it ours.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setRestorePosition(false);
				} else {

					// Take over the service's copy of the same playlist.
					if (playlist.isSame(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setRestorePosition(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending autoplay takes precedence over a pending refresh, and both flags are
				// consumed here.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playlistRefreshPending = false;
				} else if (playlistRefreshPending) {
					playTrackAt(0);
					playlistRefreshPending = false;
				}
			}

			// The icons follow the stored modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className,
											 final IBinder iBinder) {
			// The cache service is taken from the binder and pointed at the shared audio_cache.dat
			// file. Then mergeAndDelete is given this screen's own cache file name.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder)
					.serviceReference.get();

			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");

			audioCacheService
					.mergeAndDelete("Audio335191_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheServiceBound = false;
			pendingDialogTask = null;
		}
	};

	public Audio335191() {

		// Blinks the current time while playback is paused.
		blinkTask = new BlinkController(new Runnable() {

			@Override
			public final void run() {

				// Each tick flips the elapsed time between visible and invisible; stopBlinking
				// later forces it visible.
				if (currentTimeView != null) {
					currentTimeView
							.setVisibility(blinkVisible ? View.VISIBLE
									: View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}

		});
	}

	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			// The service may have gone away by the time this runs.
			if (audioService != null) {

				// onStop sets seekBar to null, which ends the loop at its next run.
				if (seekBar != null) {
					final int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);

						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						// A -1 position goes to the seek bar, which keeps progress within its
						// range, and the time shows 0:00.
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					// The updater reposts itself one second later only while the service plays, so
					// pausing or stopping ends the loop until refreshPlaybackUi starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
}
