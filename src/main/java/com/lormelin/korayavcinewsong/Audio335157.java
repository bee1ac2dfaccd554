/*
 * Shows an audio playlist in a RecyclerView with a playback bar, and drives playback by sending
 * intents to a bound AudioService. The playlist is either built at once from resource arrays or,
 * when expandable, obtained from the Audio335157_PlaylistManager service, which loads, expands and
 * saves it and replies with local broadcasts that PlaylistManagerReceiver handles. onStart binds
 * the service and registers three receivers, and onStop undoes both; serviceConnection reconciles
 * the service's playlist with this screen's and performs any pending auto-play. Track info runs as
 * a chain: a context-menu choice sets pendingTrackItem, showDialog opens a progress dialog, and
 * onPrepareDialog starts a background lookup whose results end in showTrackInfo. Ringtone actions
 * pass through write-settings and storage-permission round trips, tracked by pendingRequestCode
 * and pendingTrackIndex, before SetRingtoneService is started.
 */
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
import android.media.RingtoneManager;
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

public class Audio335157 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean trackingEnabled = true;

    /**
     * Name of the SharedPreferences file that getPrefs opens, which holds the shuffle and repeat
     * modes as enum names. The list position and player state go to getPreferences(0) instead, a
     * separate activity-private file.
     */
    private static final String TAG_SETTINGS = "com.lormelin.korayavcinewsong.AudioActivity";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; each value must be
     * written and read under the same key and type, or the restored screen loses that state.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    /**
     * File name the playlist manager loads from and saves to; loadPlaylist, savePlaylist,
     * expandPlaylist and the download auto-play intent all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio335157_playlist.json";
    /**
     * Per-screen cache record file that cacheConnection merges into the shared cache file when the
     * cache service connects.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Audio335157_cache.dat";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * These two are Intent extra keys read from the launching intent in onCreate, not Bundle keys.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * GET_TRACK_INFO_DIALOG_ID is the progress dialog shown while a lookup runs, and
     * TRACK_INFO_DIALOG_ID is the result dialog.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GET_TRACK_INFO_DIALOG_ID = 3;

    // Context menu groups.
    private static final int RINGTONE = 1;
    /**
     * Each value is used as a MenuItem group id, while the item id carries the playlist position.
     * The request codes 1, 2 and 3 that onContextItemSelected passes for ringtone, notification
     * and alarm match these values and the switch cases in requestRingtoneAccess and
     * onRequestPermissionsResult.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    /**
     * Further group ids that onContextItemSelected acts on; each case reads the playlist position
     * from the item id.
     */
    private static final int DOWNLOAD_ITEM = 11;
    private static final int DOWNLOAD_ONLY = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_ITEM = 14;
    private static final int PLAY_ITEM_CACHED = 15;
    private static final int PAUSE_ITEM = 16;
    private static final int STOP_ITEM = 17;
    private static final int RESTART_ITEM = 18;
    private static final int DELETE_ITEM = 19;

    /**
     * Lower-cases the literal activity type and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means the app-name resource has not been resolved yet; onCreate resolves it once and the
     * share paths pass it to AppNameResolver.getName.
     */
    int appNameId = -1;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    private String statusText;
    private int toolbarColor;
    /**
     * Holds the ringtone request while permission or settings screens are open, so the action can
     * resume in onActivityResult or onRequestPermissionsResult; -1 in either field means no
     * request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Starting tint values; applyToolbarTheme, called at the end of onCreate, replaces both before
     * the controls are tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track-info contents, set by showTrackInfo, saved and restored across recreation, and drawn
     * by onPrepareDialog, where a null or empty field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is running; non-null means a lookup is pending. It is saved as a
     * parcelable so a recreated progress dialog can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running background lookup; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI for which remote metadata is skipped: isNewHtml compares against it. It is
     * volatile so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be open; the dialog's OK button and cancel
     * listener set it back to false.
     */
    boolean showingTrackInfo;

    /**
     * serviceStarting is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches that decide which entries onCreateTrackContextMenu adds and which ones
     * onContextItemSelected acts on; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * When true, refreshAdapter or onServiceConnected plays track 0; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private ConnectionTask pendingPlaylistTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Toolbar refresh item whose action view shows progress; null before the menu is created or
     * when onCreateOptionsMenu removes the item.
     */
    private MenuItem refreshItem;
    /**
     * True when the playlist comes through the playlist manager (load, expand, save) rather than
     * being built directly from resource arrays; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Records a progress request made before the menu existed; onCreateOptionsMenu applies it once
     * refreshItem is found.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefresh;

    /**
     * Created during construction on the main thread, so it posts to the main looper; lookup
     * callbacks use it to reach the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * lastRotation stores the display rotation seen in onCreate; autoPlayTrack is the index from
     * the AUTO_PLAY_TRACK extra, -1 for none, and is reset to -1 once it is used.
     */
    private int lastRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * View references looked up lazily on first use; onStop nulls titleView and seekBar so they
     * are found again after a restart.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;

    /**
     * Builds the share text from an item's tags and wraps it in the listening_to string. For title
     * "T", no album, artist "A" and year "Y" the inner text is "T (A, Y)"; an item with no title
     * uses its uri, and a null item yields the resource formatted with an empty string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listenText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                listenText = trackTitle;
                // Parentheses are added only when at least one of album, artist or year is
                // present; the fields present are joined with ", " in the order album, artist,
                // year.
                if (hasAlbum || hasArtist || hasYear) {
                    listenText += " (";
                    if (hasAlbum) {
                        listenText += trackAlbum;
                        if (hasArtist) {
                            listenText += ", " + trackArtist;
                        }
                        if (hasYear) {
                            listenText += ", " + trackYear;
                        }
                    }
                    else if (hasArtist) {
                        listenText += trackArtist;
                        if (hasYear) {
                            listenText += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        listenText += trackYear;
                    }
                    listenText += ")";
                }
                // For URL items the uri follows the tag text, separated by a space, so the shared
                // text carries the address.
                if (audioItem.isUrl()) {
                    if (listenText.length() > 0)
                        listenText += " ";
                    listenText += audioItem.uri;
                }
            }
            else {
                // With no title, the raw uri stands in; a null or empty uri leaves the inner text
                // empty.
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0)
                    listenText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, listenText);
    }

    /**
     * Second step of the ringtone flow, after write-settings access has been checked. It records
     * the request, then either asks for storage permission (behind a rationale dialog when Android
     * asks for one) with the answer handled by onRequestPermissionsResult, or, when storage
     * permission is already granted, maps code 1, 2 or 3 to a RingtoneManager type and calls
     * setRingtoneFromItem at once. Any other code does nothing, and the pending state is cleared
     * on that path.
     */
    private void requestRingtoneAccess(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter; it still holds the
                                // code stored at the top unless another request has replaced it
                                // while the dialog was open.
                                ActivityCompat.requestPermissions(Audio335157.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Cancel, any other button and dismissing the dialog all drop the
                            // pending request, so a later permission result finds nothing to
                            // resume.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. The value is
     * passed through as the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long defaultMaxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.lormelin.korayavcinewsong.Audio335157.PlaylistManager.action.LOAD", null, this, Audio335157_PlaylistManager.class);
        loadIntent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Final step of the info lookup. It clears the lookup state right away, so a recreation will
     * not restart the lookup, then posts the dialog work to the main-thread handler, since the
     * caller may run on another thread. The posted work closes the progress dialog, fills the
     * track-info fields and opens the result dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                 @Override
                 public void run() {
                     Audio335157.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);

                     // The platform line separator joins the parts. For title "Radio" and song
                     // title "S", the dialog title becomes "Radio", a blank line, then "S".
                     String br = System.getProperty("line.separator");

                     // A null metadata object, or one identical by reference to
                     // TrackMetadata.empty(), shows only the item's own title and an empty status
                     // block, which onPrepareDialog hides.
                     if (metadata == null || metadata == TrackMetadata.empty()) {
                         trackInfoTitle = audioItem.title;
                         trackInfoShoutcast = "";
                     }
                     else {
                         if (metadata.getSongTitle().length() > 0) {
                             trackInfoTitle = audioItem.title + br + br + metadata.getSongTitle();
                         }
                         else {
                             trackInfoTitle = audioItem.title;
                         }

                         // Builds a five-line status block: an online or offline line chosen by
                         // whether streamStatus is non-zero, then current and unique listeners,
                         // peak listeners, max listeners and bitrate.
                         String shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                             getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br +
                             getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
                             getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
                             getString(R.string.metadata_bitrate, metadata.bitrate);

                         trackInfoShoutcast = shoutcast;
                     }

                     // Artist, album and year are cleared here, so the dialog opened from this
                     // path shows only the title, the status block and the description.
                     trackInfoArtist = "";
                     trackInfoAlbum = "";
                     trackInfoYear = "";
                     trackInfoDescription = audioItem.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     Audio335157.this.showDialog(TRACK_INFO_DIALOG_ID);

                     Audio335157.this.isNewHtml(audioItem.uri);
                 }
             }
            );
        }
    }

    /**
     * Ends the track-info lookup state: no lookup task, no pending item.
     */
    void hideProgress() {
        trackInfoTask = null;
        pendingTrackItem = null;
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
     * False for a null uri or one equal to lastBadHtml, true otherwise; while lastBadHtml is null,
     * every non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !(html.equals(lastBadHtml));
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, updates the icon,
     * stores the enum name under PLAYLIST_MODE for getShuffleMode, and toasts the status text if
     * there is any. The service's copy is shuffled separately only when there is no local playlist
     * or hasSameTracks reports a difference, so when they match it is not shuffled a second time
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right after this returns
                // the new mode.
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
            showToast(statusText);
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode: service, local playlist, icon, then the
     * REPEAT_MODE preference that getRepeatMode reads, and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
            showToast(statusText);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor; every other mode restores
     * the plain shuffle drawable and tints it with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the repeat drawable, both
     * tinted active; OFF and any other value use the repeat drawable tinted inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter replaces this filter, so activeColor is the tint
                    // that shows.
                    repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Builds the screen: it inflates the control bar, wires the buttons to onClick, sets up the
     * list, restores saved state, then either builds the playlist directly or asks the playlist
     * manager for it. It ends by loading the ad, recording the display rotation and tinting the
     * controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio335157_activity_title);
        // Inflates the control bar layout into the stub; with NO_ID as the inflated id, the
        // inflated root keeps the id its own layout gives it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Every transport, shuffle and repeat button sends its clicks to this activity's onClick,
        // which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);  // performance optimization
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appNameId == -1) {
            appNameId = AppNameResolver.getNameResId(this);
        }

        // Set true when the info dialog was showing or a lookup was pending at save time; it
        // changes the max age passed to loadPlaylist below.
        boolean isGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            isGettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // A restored pendingTrackItem lets the progress dialog, which the framework recreates
            // with its managed dialogs, run onPrepareDialog again and restart the lookup.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                isGettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the saved status text back in the title bar; setTitleText also stores it in
            // statusText again.
            if (statusText != null)
                setTitleText(statusText);
            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;
        // Starts a playlist request only when the manager is not already loading or expanding one,
        // so recreation during a request does not start a second one.
        if (!Audio335157_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the playlist needs to be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio335157_track_types, R.array.Audio335157_track_files);
            if (playlistExpandable) {
                // Load the playlist and wait for broadcast from the playlist manager to refresh the adapter.
                needRefresh = true;

                // A normal start passes 86400000 ms (one day) as the max age; when the info dialog
                // was showing or a lookup was pending it passes 0.
                loadPlaylist(!showingTrackInfo && !isGettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // Generate the playlist based on the data built into the APK.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This name identifies the playlist; expandPlaylist builds its expander with the
                // same name.
                expander.name = "Audio335157/playlist_813558_681005_335157";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio335157_track_files, R.array.Audio335157_track_titles, R.array.Audio335157_track_descriptions, R.array.Audio335157_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                // Built synchronously from the arrays, so refreshAdapter can show the list at once
                // without a broadcast.
                playlist = trackExpander.build();

                refreshAdapter();
            }
        }
        else {
            // The manager is already busy, so the flags are worked out here only on a fresh start;
            // after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio335157_track_types, R.array.Audio335157_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio335157_PlaylistManager.isExpanding(this)) {
                // Before the menu exists this only sets progressStartPending, which
                // onCreateOptionsMenu applies later.
                updateRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyToolbarTheme to take its colors from the toolbar_theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position, player state and current index each time the screen leaves the
     * foreground, so refreshAdapter can scroll back later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Undoes what onStart set up: saves an expandable playlist, cancels cache work, unbinds the
     * service and unregisters all three receivers. The receiver fields are nulled so onStart
     * registers fresh ones.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, so two writes to the playlist file do
        // not overlap.
        if (playlistExpandable && !Audio335157_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Clears both flags so the next onStart binds again; audioService itself is not cleared
        // here.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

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

        // Dropped so the next refresh looks the views up again.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Binds to AudioService with BIND_AUTO_CREATE, which creates the service if needed and
     * delivers it to serviceConnection, registers the three local receivers, then draws the
     * playback bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent intent = new Intent("com.lormelin.korayavcinewsong.audio.action.START", null, this, AudioService.class);
            // The player type extra is fixed at 0 here and in the play intents below.
            intent.putExtra("com.lormelin.korayavcinewsong.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // One receiver handles state, now-playing text, position, track change and error
            // broadcasts; AudioServiceReceiver tells them apart by action.
            IntentFilter filter = new IntentFilter("com.lormelin.korayavcinewsong.broadcast.STATE_CHANGED");
            filter.addAction("com.lormelin.korayavcinewsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lormelin.korayavcinewsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.lormelin.korayavcinewsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.lormelin.korayavcinewsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormelin.korayavcinewsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lormelin.korayavcinewsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormelin.korayavcinewsong.Audio335157.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lormelin.korayavcinewsong.Audio335157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lormelin.korayavcinewsong.Audio335157.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lormelin.korayavcinewsong.Audio335157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lormelin.korayavcinewsong.Audio335157.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService is not cleared by onStop, so on a restart this can draw from the earlier
        // connection before the new one arrives; on a first start it is null and the bar shows the
        // idle state.
        refreshPlaybackUi();
    }

    /**
     * Background task that brings the cache service's records in line with the files on disk and
     * with playback. It returns a Boolean saying whether any record changed, and onPostExecute
     * redraws the list when it did. It reads everything through the activity field.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audio335157 activity;

        /**
         * For each tracked item: a cached flag whose file is missing, or is not readable because
         * of the cache setting, is cleared; a DOWNLOADED record gets the cached flag if its file
         * exists or goes back to NONE; a QUEUED item is downloaded when downloads are allowed and
         * it is cacheable and not live; a PLAYING or STREAMING record that is not the current
         * track becomes STOPPED. The current track then takes STREAMING, PLAYING or PAUSED from
         * the service. With no service, only the file checks run.
         */
        @Override
        protected Object doInBackground(Object... params) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean useCache = SettingsFlags.isCacheReadable();
                boolean allowDownload = SettingsFlags.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When another playlist is active, an empty item stands in for "now playing";
                    // the result is always combined with playlistActive before it is used.
                    AudioItem nowPlaying = (playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int max = activity.playlist.size();
                    // Cancellation is checked before each item, so cancelling from onStop stops
                    // the loop at the next item.
                    for (int index = 0; index < max && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            if (activity.audioCacheService.isTracked(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    // With the cache not readable, fileExists stays false, so
                                    // every cached item loses its flag and every DOWNLOADED one is
                                    // reset to NONE.
                                    if (useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (cacheFile.exists())
                                            fileExists = true;
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(fileName, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (cacheFile.exists())
                                            fileExists = true;
                                    }

                                    if (fileExists)
                                        activity.audioCacheService.setFlag(fileName, true);
                                    else
                                        activity.audioCacheService.setStatus(fileName, CacheItem.Status.NONE);

                                    result = true;
                                }

                                CacheItem.Status state = cacheItem.status;
                                if (allowDownload && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                }
                                else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                                    if (!playlistActive || !isNowPlaying) {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // This runs for the current track even when it has no cache record, so
                            // playback state is written for it too.
                            if (playlistActive && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.Status.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.Status.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int max = activity.playlist.size();
                    for (int index = 0; index < max && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.isTracked(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (cacheFile.exists())
                                            fileExists = true;
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(fileName, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (cacheFile.exists())
                                            fileExists = true;
                                    }

                                    if (fileExists)
                                        activity.audioCacheService.setFlag(fileName, true);
                                    else
                                        activity.audioCacheService.setStatus(fileName, CacheItem.Status.NONE);

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task does not touch the adapter.
            if (!isCancelled()) {
                Boolean needRedraw = (Boolean)result;
                if (needRedraw && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled(){
        }
    }

    /**
     * Saves the track-info and playlist state that onCreate restores. The scroll offset is saved
     * only while the info dialog is showing and its view exists, and the pending item only when a
     * lookup is running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A color of -1 means no toolbar color was found, so the bar keeps its background; the text
     * color is passed on in any case, and -1 there makes applyToolbarTheme use theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If writing is
     * now allowed and a request is pending, it moves on to the storage-permission step; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestRingtoneAccess(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells OK from Cancel by the which argument;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Final step of the ringtone flow. It needs mounted external storage, a playlist and a valid
     * index; live streams are refused for every type, and devices without telephony are refused
     * the ringtone type only. Otherwise SetRingtoneService is started with the item, the playlist
     * folder and the type, and it reports back through SetRingtoneReceiver's broadcasts.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lormelin.korayavcinewsong.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lormelin.korayavcinewsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lormelin.korayavcinewsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 (Marshmallow) there is no runtime write-settings check, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step of the ringtone flow when settings cannot be written: after the user confirms, it
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes the flow.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lormelin.korayavcinewsong"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts; any other type throws
     * IllegalArgumentException, and the callers here pass only the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Works out activeColor from the given text color, or from the toolbar theme's primary text
     * color when it is -1, then inactiveColor as the theme's secondary text color with activeColor
     * as the base. If the theme attribute is missing, activeColor keeps its previous value and
     * inactiveColor equals it. Shuffle and repeat are tinted inactive here whatever their mode,
     * until updateShuffleIcon and updateRepeatIcon run again.
     */
    private void applyToolbarTheme(int textColor) {
        int toolbarTheme = 0;
        if (textColor == -1) {
            toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        }
        else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Keeps share as an always-visible action with its icon, or removes it, and keeps the refresh
     * item only when needRefresh is set. If progress was requested before the menu existed, it is
     * applied now through updateRefreshItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                updateRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so the checks follow changes made with the bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem modeItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem modeItem = null;
                switch (getRepeatMode()) {
                    case ONE_TRACK: modeItem = repeatSubMenu.findItem(R.id.repeat_mode_single); break;
                    case ALL_TRACKS: modeItem = repeatSubMenu.findItem(R.id.repeat_mode_all); break;
                    case OFF:
                    default: modeItem = repeatSubMenu.findItem(R.id.repeat_mode_off); break;
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Supplies the layout the base activity inflates; onCreate relies on it for the music_controls
     * stub and the recycler view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu does not exist yet, it
     * sets progressStartPending instead, which onCreateOptionsMenu applies.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the progress view if the item exists, and always clears any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing and holds
     * this screen's playlist, play otherwise, so playback of another playlist still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisActivity = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingThisActivity)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlayingThisActivity)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Redraws the playback bar from the service. When the service holds this playlist, the seek
     * bar gets the duration, position and times, the title is filled in if needed, a seek listener
     * is attached, and while playing progressUpdater is scheduled one second out. Otherwise the
     * bar is reset to the idle state. Nothing happens when the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Do we have a valid title? If not, and we have a track, show the track title.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingText());

                    String currentTime;
                    int progress = audioService.getPosition();
                    // A position of -1 is shown as 0 and "0:00"; a position of 65000 ms gives
                    // progress 65000 and whatever label TimeFormatter produces for it.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTimeText(currentTime);
                    int maxProgress = audioService.getDuration();
                    // Like the position, a duration of -1 is shown as "0:00".
                    setTotalTimeText(maxProgress != -1 ? TimeFormatter.format(maxProgress) : "0:00");
                    if (audioService.isPlaying())
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when this playlist is the one
                        // playing; the label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // The idle state shows the no-track placeholder; other code compares statusText
                // against this string to tell a real title from the placeholder.
                setTitleText(getString(R.string.no_track));
                stopBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Also stores the text in statusText, which onSaveInstanceState saves and several checks
     * compare with the no-track placeholder.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Moves the local current index, then, when both the adapter item and the service exist, hands
     * the playlist to the service with retries reset and position restore off, and sends the play
     * intent for that index. Without a service, only the index moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem newItem = adapter != null ? adapter.getItem(index) : null;
        if (newItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setRestorePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lormelin.korayavcinewsong.extra.TRACK_INDEX", index);
            startService(intent);

            // Force the title view to be looked up again.
            titleView = null;
            // If the service is not bound yet, it is bound with the same intent, and
            // onServiceConnected draws the bar; otherwise the bar is redrawn now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the control bar buttons by view id. Play, pause and stop act only with a connected
     * service. Previous and next go to the service only when it holds this playlist; otherwise
     * they move the local current index and redraw the list without starting playback, and with no
     * playlist they show an error toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        final int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.lormelin.korayavcinewsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lormelin.korayavcinewsong.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Flips between sequential and shuffle using the stored mode, and toasts the new
            // state.
            boolean shuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            if (shuffle) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new state.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Builds the long-press menu for a row. Every entry uses the row position as its item id, so
     * onContextItemSelected reads the position back through getItemId and picks the action by
     * group. An invalid position leaves the menu empty, and the ringtone entry is added only on
     * devices with telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
                menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                menu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                menu.add(ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches by group id with the playlist position taken from the item id; an id of -1 and
     * unknown groups go to super. Most cases end by returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);

        Intent intent = null;
        switch(menuItem.getGroupId()) {
            // Starts a download that plays the track when it finishes: the play intent for
            // AudioService, carrying the index, playlist id, manager action prefix, title and a
            // pending intent that reloads the playlist, is wrapped in a PendingIntent and passed
            // to the cache service. Each PendingIntent gets a fresh IdGenerator request code,
            // because PendingIntents with equal intents and the same code are reused with their
            // first extras.
            case DOWNLOAD_ITEM: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Cache the track and play it automatically when done.
                        int uniqueId = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;
                        Intent startIntent = new Intent("com.lormelin.korayavcinewsong.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.lormelin.korayavcinewsong.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.lormelin.korayavcinewsong.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null)
                            startIntent.putExtra("com.lormelin.korayavcinewsong.extra.PLAYLIST_ID", playlistCopy.id);
                        startIntent.putExtra("com.lormelin.korayavcinewsong.extra.PLAYLIST_MANAGER_PREFIX", Audio335157_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            startIntent.putExtra("com.lormelin.korayavcinewsong.extra.TITLE", title);

                        // Pending intent that reloads the playlist.
                        Intent loadIntent = Audio335157_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        startIntent.putExtra("com.lormelin.korayavcinewsong.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, startIntent, 0);
                        // If no PendingIntent can be made, the download is not started and the
                        // user sees an error.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes through a DOWNLOAD intent to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        }
                        else {
                            intent = new Intent("com.lormelin.korayavcinewsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lormelin.korayavcinewsong.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lormelin.korayavcinewsong.extra.AUTOPLAY", true);
                            intent.putExtra("com.lormelin.korayavcinewsong.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;

            // Deletes the cached file for the item, directly or through a DELETE intent when the
            // cache service is not bound.
            case DELETE_ITEM: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.lormelin.korayavcinewsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lormelin.korayavcinewsong.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Downloads without auto-play; live streams and items that are not cacheable are
            // skipped.
            case DOWNLOAD_ONLY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.lormelin.korayavcinewsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lormelin.korayavcinewsong.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lormelin.korayavcinewsong.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
            }
            break;

            // Works only while the cache service is bound; there is no intent fallback.
            case CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            // Stores the item before showDialog, because onPrepareDialog reads pendingTrackItem to
            // start the lookup; showDialog calls onPrepareDialog each time the dialog is shown.
            case TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            // Starts the ringtone flow: with write-settings access it goes straight to the
            // storage-permission step, otherwise through requestWriteSettings first. The numbers
            // 1, 2 and 3 are request codes that later pick the ringtone type.
            case RINGTONE: {
                if (ringtoneEnabled)
                {
                    boolean hasWriteSettingsPermission = canWriteSettings();
                    if (hasWriteSettingsPermission)
                        requestRingtoneAccess(1, index);
                    else
                        requestWriteSettings(1, index);
                    return true;
                }
                break;
            }

            case NOTIFICATION_SOUND: {
                if (notificationSoundEnabled) {
                    boolean hasWriteSettingsPermission = canWriteSettings();
                    if (hasWriteSettingsPermission)
                        requestRingtoneAccess(2, index);
                    else
                        requestWriteSettings(2, index);
                    return true;
                }
                break;
            }

            case ALARM_SOUND: {
                if (alarmSoundEnabled) {
                    boolean hasWriteSettingsPermission = canWriteSettings();
                    if (hasWriteSettingsPermission)
                        requestRingtoneAccess(3, index);
                    else
                        requestWriteSettings(3, index);
                    return true;
                }
                break;
            }

            // Shares the row's listening text as plain text, falling back to the app name if the
            // text comes out empty. On a missing item or playlist it shows an error toast, and
            // intent stays null so no chooser opens.
            case SHARE: {
                if (shareEnabled) {
                    int messageId;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String listeningTo = buildListeningText(audioItem);
                            if (listeningTo.length() == 0) {
                                String appName = AppNameResolver.getName(this, appNameId);
                                listeningTo = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            // Both play groups start the track at the row position; the cached variant takes the
            // same path.
            case PLAY_ITEM:
            case PLAY_ITEM_CACHED:
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Stops only when the service holds this playlist and the row is the current track;
            // the selection is consumed either way.
            case STOP_ITEM:
                if (audioService != null && playlist != null){
                    boolean playlistActive = playlist.isSame(audioService.getPlaylist());
                    if (playlistActive && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setRestorePosition(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // For the current track of the active playlist it seeks to 0 and resets the stored
            // progress; for any other row it only resets the stored progress, keyed by
            // getTrackKey. The list is redrawn when something was reset.
            case RESTART_ITEM: {
                boolean itemReset = false;

                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.isSame(audioService.getPlaylist());
                    if (playlistActive && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackKey(index), 0);
                        }
                        itemReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackKey(index), 0);
                        itemReset = true;
                    }

                    if (itemReset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Like stop: it pauses only the current track of the active playlist and always
            // consumes the selection.
            case PAUSE_ITEM:
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.isSame(audioService.getPlaylist());
                    if (playlistActive && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setRestorePosition(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * The screen title reported to analytics; the analytics call sites here call it and
     * getEventName.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio335157_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * pendingTrackIndex holds the playlist index stored by requestRingtoneAccess. Empty
     * grantResults (an interrupted request) or a denial sets nothing. The pending state is cleared
     * in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone, notification and alarm requests sent by
        // requestRingtoneAccess; the stored pendingTrackIndex picks the row.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles toolbar items; handled is set only by the cases that fully process the item, so the
     * shuffle items, and the repeat items when there is no playlist, are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int selectedItemId = item.getItemId();
        switch (selectedItemId)
        {
            case R.id.refresh:
                // The list position is saved first, so refreshAdapter scrolls back to it when the
                // expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Share text comes from the service's now-playing text when the service is prepared,
            // whichever playlist it holds, skipping the no-track placeholder and appending the uri
            // for URL items. Otherwise it comes from the local current item, and if still empty,
            // from the app name.
            case R.id.share: {
                String audioTitle = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        audioTitle = getString(R.string.listening_to, nowPlayingText);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        String fileName = audioItem.uri;
                        if (audioTitle.length() > 0)
                            audioTitle += " ";
                        audioTitle += fileName;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    audioTitle = buildListeningText(audioItem);
                }
                if (audioTitle.length() == 0) {
                    String appName = AppNameResolver.getName(this, appNameId);
                    audioTitle = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, audioTitle);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Shows a toast only; no scrolling is done.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                // Repeat modes are only handled once a playlist is set.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Return class names for parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stores the first fully visible row in activity-private preferences, using 0 when none is
     * fully visible (for example an empty list). When a playlist exists it also stores the player
     * state name and the current index.
     */
    private void savePlaylistState() {
        // Save last list position.
        if (layoutManager != null) {
            int lastListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastListIndex == -1)
                lastListIndex = 0;

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastListIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The expander, with the same name and the stored modes, is handed over through
     * the manager's static current-playlist slot, because the intent carries only resource ids and
     * the file name. The result comes back as PLAYLIST_EXPANDED, and the refresh progress is shown
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lormelin.korayavcinewsong.Audio335157.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio335157_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio335157/playlist_813558_681005_335157";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio335157_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335157_track_files);
        expandIntent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335157_track_titles);
        expandIntent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335157_track_descriptions);
        expandIntent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335157_track_types);
        expandIntent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the saved row, then
     * handles auto-play once a service is connected. A requested track, or track 0 when
     * autoPlayPending is set, is played only if the service is stopped, or paused on another
     * playlist. With no service, the auto-play state is left for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio335157));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last saved position.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int lastListIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastListIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistActive = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
                    playTrackAt(autoPlayTrack);

                // The requested track is used up even when playback was not started, so it cannot
                // fire again on a later refresh.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playlistActive = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
                    playTrackAt(0);
            }
            else {
                // Nothing was pending, so the flag reset below is skipped.
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(TAG_SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; an unknown stored name makes valueOf throw
     * IllegalArgumentException. The fallbacks to the playlist, the service, then OFF apply only
     * when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * True only when a service is connected, a playlist exists, and the service's playlist isSame
     * as this one; many controls act on the service only when this holds.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Publishes the playlist through the manager's static slot before starting the SAVE action,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lormelin.korayavcinewsong.Audio335157.PlaylistManager.action.SAVE", null, this, Audio335157_PlaylistManager.class);
        saveIntent.putExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio335157_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Brings the service in line with the given playlist, keeping the current track where possible.
    private void syncServicePlaylist(Playlist sourcePlaylist) {
        // If the service's playlist matches the playlist field, only the player state is copied.
        // If it differs and is not the same playlist, the method returns without handing anything
        // over. Otherwise the current index is kept when it still points at the service's current
        // item, or looked up in the source by item and then by uri. When the service has no
        // playlist, the source is handed over directly.
        if (audioService != null && sourcePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSame(sourcePlaylist))
                        return;

                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = sourcePlaylist.indexOf(item);
                            if (currentTrack == -1)
                                currentTrack = sourcePlaylist.indexOfUri(item.uri);
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    // Make sure the index is valid.
                    if (sourcePlaylist.isValidIndex(currentTrack))
                        sourcePlaylist.setCurrentIndex(currentTrack);
                }

                sourcePlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(sourcePlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Stops the pause blink and makes the time label visible again, since a blink step may have
     * left it invisible; nothing happens until the label has been looked up.
     */
    private void stopBlink()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The framework creates each managed dialog once and reuses it, so trackInfoView stays the
     * same view; onPrepareDialog refills it on each show. The progress dialog's cancel listener
     * cancels the lookup and removes the dialog only when a task is running.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(dialogId);
    }

    /**
     * For the info dialog it fills each section from the trackInfo fields and hides any section
     * whose field is null or empty. For the progress dialog it starts the lookup for
     * pendingTrackItem: remote metadata for a live stream whose uri passes isNewHtml, an immediate
     * empty result for one that does not, an asset read for asset items, and a stream read for
     * everything else.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View line;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows the no-title string instead of hiding the section.
                    String text = trackInfoTitle;
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        text = getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the text;
                            // before layout the content has no height and the offset would be
                            // lost. It is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == GET_TRACK_INFO_DIALOG_ID) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        RemoteInfoTask.Listener listener = new Audio335157MetadataCallback(this, audioItem);

                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        // showTrackInfo posts to the handler, so the info dialog opens after this
                        // preparation returns.
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = audioItem;
                    // Fills the track info dialog from the tags that were read.
                    TrackInfoListener listener = new Audio335157TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String baseFilePath = playlist.folder;
                            // The playlist folder prefixes the asset path: folder "a" and uri
                            // "b.mp3" open "a/b.mp3"; a null or empty folder uses the uri alone.
                            if (baseFilePath != null && !"".equals(baseFilePath))
                                fileName = baseFilePath + "/" + fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio335157FallbackRunnable(this, audioItem));
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // With no pending item, for example a progress dialog shown again without one, an
                // error runnable is posted.
                if (handler != null) {
                    handler.post(new Audio335157ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * For an expandable playlist, it resets the ad loader and acts on the manager's last recorded
     * status: EXPANDED expands again and SAVED loads with a one-day max age; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio335157_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Cancels a running lookup and drops the item and service references before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Loads the ad into the content ad layout again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * All broadcasts are ignored unless the service holds this screen's playlist. State
         * changes update the buttons, title, time and blink and then redraw the list; position,
         * now-playing text and error broadcasts update the bar directly. A missing STATE extra
         * makes valueOf throw NullPointerException.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.lormelin.korayavcinewsong.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lormelin.korayavcinewsong.extra.STATE");
                intent.getIntExtra("com.lormelin.korayavcinewsong.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    // A paused track makes the current-time label blink until a later state calls
                    // stopBlink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop, a real title is cleared to empty, while the no-track
                        // placeholder is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track state, so the whole list is redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lormelin.korayavcinewsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.lormelin.korayavcinewsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.lormelin.korayavcinewsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.lormelin.korayavcinewsong.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; non-empty text is blanked instead when the
                // service has stopped and a real title is showing, keeping the stopped bar empty.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }

                setTitleText(titleText);
            }
            else if ("com.lormelin.korayavcinewsong.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lormelin.korayavcinewsong.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lormelin.korayavcinewsong.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. Load and expand results replace the playlist with
     * the one in the manager's static slot, apply the stored modes, sync the service, redraw and
     * update the icons. A failed load falls back to expanding, and an expand error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lormelin.korayavcinewsong.Audio335157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should be handed the new playlist.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the Audio335157_PlaylistManager.
                Playlist sourcePlaylist = Audio335157_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the current playlist.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // If the service is paused on this playlist, the time label starts blinking as
                    // it would after a pause broadcast.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.lormelin.korayavcinewsong.Audio335157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded from file. Try and expand it.
                expandPlaylist();
            }
            else if ("com.lormelin.korayavcinewsong.Audio335157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service should be handed the new playlist.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the Audio335157_PlaylistManager.
                Playlist sourcePlaylist = Audio335157_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.lormelin.korayavcinewsong.Audio335157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lormelin.korayavcinewsong.Audio335157.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.lormelin.korayavcinewsong.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know;
                    // only ERROR_EXPANDING has an effect, stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lormelin.korayavcinewsong.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connect, it takes the service from the binder's reference, draws the bar and starts the
     * blink if paused on this playlist. It then adopts the service's copy when the service already
     * holds a non-empty version of this playlist, or hands this playlist over when the service has
     * none. Finally it runs any pending auto-play. Unlike refreshAdapter, the auto-play here does
     * not check whether the service is already playing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        // If playing this playlist, pick up any changes.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setRestorePosition(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // Service has no playlist yet.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setRestorePosition(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it selects the shared cache file and merges this screen's
     * cache record file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            serviceCacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(PLAYLIST_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceCacheBound = false;
            pendingPlaylistTask = null;
        }
    };

    /**
     * Set and cleared by cacheConnection.
     */
    private boolean serviceCacheBound;

    /**
     * Each run flips the current-time label between visible and invisible, alternating through
     * blinkVisible; BlinkController decides when runs happen, and stopBlink leaves the label
     * visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            final TextView textView = currentTimeView;
            if (textView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible)
                    visibility = View.VISIBLE;
                textView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position into the seek bar and time label, then reschedules itself one
     * second later while the service is playing. The chain ends once playback stops, the service
     * reference is gone, or onStop has nulled seekBar. A position of -1 is passed to the bar as
     * is, which clamps it to its minimum, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                String currentTime;
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    currentTime = TimeFormatter.format(progress);
                }
                else {
                    seekBar.setProgress(progress);
                    currentTime = "0:00";
                }

                setCurrentTimeText(currentTime);
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
}
