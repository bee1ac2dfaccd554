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

/**
 * Acts as click listener for the control buttons and as track-click and context-menu listener for
 * PlaylistAdapter rows, so user input arrives through onClick, onTrackSelected,
 * onCreateTrackContextMenu and onContextItemSelected. Most actions first check
 * isPlayingCurrentPlaylist, because the bound service may be playing a different playlist than the
 * one this screen shows.
 */
public class Audio335183 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Ids for the legacy showDialog API: onCreateDialog builds each dialog once, and
     * onPrepareDialog runs on every show. DIALOG_GET_TRACK_INFO is the progress dialog whose
     * preparation starts the lookup, and DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * These codes double as the pending request type: setRingtoneWithPermission passes the type as
     * the runtime-permission request code, so onRequestPermissionsResult can map the code straight
     * back to a RingtoneManager type. They must stay distinct from each other.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it travels
     * through startActivityForResult, not the permission callback.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for the per-track context menu; onContextItemSelected dispatches on the group id,
     * while each item's id carries the track index. Two groups sharing a value would fall into the
     * same switch case.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE_CACHED_FILE = 19;

    /**
     * One file name serves the LOAD, EXPAND, SAVE and createLoadIntent requests, so all of them
     * read and write the same saved playlist.
     */
    private static final String FILENAME_PLAYLIST_SAVE = "Audio335183_playlist.json";
    /**
     * 86,400,000 milliseconds, which is 24 hours, sent as the MAX_AGE_MILLISECS extra of a load
     * request; onCreate sends 0 instead while a track-info dialog is being restored.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Keys in the named preferences from getAppPreferences. Each mode is stored as its enum name()
     * and read back with valueOf, so renaming an enum constant makes an old stored value fail to
     * parse.
     */
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    /**
     * Keys in this activity's own getPreferences store, written by savePlaybackState.
     * TRACK_INDEX_PREFERENCE holds the first fully visible row, not the playing track, and
     * refreshPlaylistView scrolls back to it.
     */
    private static final String TRACK_INDEX_PREFERENCE = "listIndex";
    private static final String PLAYER_STATE_PREFERENCE = "playerState";
    private static final String CURRENT_TRACK_PREFERENCE = "currentTrack";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so the track-info dialog,
     * the pending lookup, the refresh-action flags and the title text survive the activity being
     * recreated.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_SAVE_KEY = "StatusText";

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!"com.lormelin.korayavcinewsong.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.lormelin.korayavcinewsong.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Applies the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the
     * activity's playlist with the manager's current one and reapply the preference modes.
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist. An ERROR with status ERROR_EXPANDING ends
     * the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            PlaylistStatus status;
            if ("com.example.korayavcinewsong.Audio335183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided before the field is replaced. updateService stays true only when a
                // service is bound and it either has no playlist or holds one that isSame as the
                // old activity playlist. Example: the service is playing another screen's list, so
                // updateService is false and the new list is not forced onto it here.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist back through this static slot rather than inside
                // the broadcast. A null result leaves the current playlist and views untouched.
                Playlist newPlaylist = Audio335183_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Use the shuffle and repeat mode from the preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Only the LOADED path saves here, so the saved file records the preference
                    // modes just applied. The EXPANDED path relies on the SAVE_AFTER_EXPANDING
                    // extra that expandPlaylist sends instead.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The controls are refreshed after the service may have received the new list.
                    // The blink is restarted because blinking the current-time label is how this
                    // screen shows a paused track.
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.example.korayavcinewsong.Audio335183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Nothing could be loaded from the save file, so the playlist is rebuilt from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.example.korayavcinewsong.Audio335183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same service check as the LOADED branch, made against the playlist that existed
                // before the expansion result arrived.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio335183_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Use the shuffle and repeat mode from the preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Collapses the refresh action view and clears refreshAnimating, ending the busy
                // indicator that expandPlaylist turned on with stopRefreshSpinner. This runs even
                // when no playlist came back.
                startRefreshSpinner();
            }
            else if ("com.example.korayavcinewsong.Audio335183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Nothing to do
            }
            else if ("com.example.korayavcinewsong.Audio335183.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The STATUS extra carries a PlaylistStatus name; valueOf throws on any other
                // string. Of the statuses listed, only ERROR_EXPANDING changes the UI, ending the
                // busy indicator as a successful expansion would.
                String sStatus = intent.getStringExtra("com.example.korayavcinewsong.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            startRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is dropped unless the bound service is playing this activity's playlist, so
     * playback started from another screen never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lormelin.korayavcinewsong.broadcast.STATE_CHANGED".equals(intentAction)) {
                // The STATE extra must hold an AudioService.State constant name for the valueOf in
                // the switch below.
                String stateName = intent.getStringExtra("com.lormelin.korayavcinewsong.extra.STATE");
                intent.getIntExtra("com.lormelin.korayavcinewsong.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows the new track's text from the service and resets position
                    // and time to zero before the real values arrive through POSITION_CHANGED.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // For Stopped, the title is cleared only when it is not already the no_track
                    // placeholder, so the placeholder survives a stop while a stale track name
                    // does not.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    // For Paused, the play button is shown again and the current-time label starts
                    // blinking; Preparing, Stopped and Playing all stop the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;
                    default:
                        break;
                }

                // After each state change the rows are redrawn, so per-row indicators follow the
                // new service state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lormelin.korayavcinewsong.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The position uses the same units as the seek bar maximum, which updateControls
                // sets from getDuration. It is ignored until the seek bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lormelin.korayavcinewsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.lormelin.korayavcinewsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String sNewPlayingText = intent.getStringExtra(
                        "com.lormelin.korayavcinewsong.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. When the service is
                // stopped and the title shows something else, the new text is blanked instead.
                // Example: stopped, title "Song A", broadcast "Song B" gives an empty title,
                // matching the Stopped case above.
                if (sNewPlayingText == null || sNewPlayingText.length() == 0) {
                    sNewPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null) {
                    if (!statusText.equals(getString(R.string.no_track))) {
                        sNewPlayingText = "";
                    }
                }

                setTrackTitle(sNewPlayingText);
            }
            else if ("com.lormelin.korayavcinewsong.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to do
            }
            else if ("com.lormelin.korayavcinewsong.broadcast.ERROR".equals(intentAction)) {
                // A non-null error message replaces the title until the next state or text change
                // overwrites it.
                String msg = intent.getStringExtra("com.lormelin.korayavcinewsong.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)". For a URL item the uri follows after a space. An item with
     * no title falls back to its uri alone. A null item, or one with neither title nor uri, passes
     * an empty argument to the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                s = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // A null field and an empty field count the same; each present field joins the
                // parentheses in the order album, artist, year, separated by ", ".
                boolean hasAlbum = album != null && album.length() > 0 ? true : false;
                boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
                boolean hasYear = year != null && year.length() > 0 ? true : false;

                if (hasAlbum || hasArtist || hasYear) {
                    // Format: "<track> (<album>, <artist>, <year>)"

                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }

                    s += ")";
                }

                // The uri is appended only in the titled branch; an untitled item reaches the else
                // branch and uses the uri alone.
                if (item.isUrl()) {
                    // Format: "<track> (<album>, <artist>, <year>) <url>"
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                // Format: "<url>"
                s = item.uri;
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Below API 23 (M), WRITE_SETTINGS is granted at install time, so the method returns true;
     * from M on, Settings.System.canWrite reports the runtime state.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Second step of setting a sound, after the write-settings check. The request is stored in the
     * pending fields first, because the rationale dialog and onRequestPermissionsResult come back
     * later and read them. With storage permission granted, the sound is set at once and the
     * fields are cleared. Otherwise the rationale dialog or the system prompt is shown, with the
     * request type as the request code.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String sMsg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // -1 in both pending fields means no request is in flight;
                                // onActivityResult checks both before retrying.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType is used as the request code so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Audio335183.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(sMsg, okListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // Maps the request type to a RingtoneManager type. An unknown type sets nothing, but
            // the pending fields are still cleared below.
            switch (requestType) {
                case REQUEST_PERMISSION_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file under the given age limit.
     * The result comes back as a PlaylistManagerReceiver broadcast, not as a return value.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.korayavcinewsong.Audio335183.PlaylistManager.action.LOAD",
                null, this, Audio335183_PlaylistManager.class);
        intent.putExtra("com.example.korayavcinewsong.PlaylistManager.extra.FILENAME",
                FILENAME_PLAYLIST_SAVE);
        intent.putExtra("com.example.korayavcinewsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a track-info lookup. The task and pending item are cleared at once, so
     * onSaveInstanceState stops storing a pending lookup. The dialog work is posted to the Handler
     * created in the constructor, so it runs on that handler's thread whichever thread calls this.
     * If the handler is null, nothing is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next lookup builds it
                    // afresh, and its cancel listener cannot act on a lookup that has already
                    // finished.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // An identity check: metadata counts as absent only when it is null or the
                    // very object TrackMetadata.empty() returns.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String sLineSep = System.getProperty("line.separator");
                        // A blank line separates the item title from the stream's song title.
                        // Example: item "Radio", song "Tune" gives "Radio", a blank line, then
                        // "Tune"; with an empty song title it is just "Radio".
                        String sNewLineSep = sLineSep + sLineSep;

                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + sNewLineSep + metadata.getSongTitle() : item.title;

                        // A non-zero streamStatus reads as online. The status text is five lines:
                        // online state, current and unique listeners, peak, maximum and bitrate.
                        String status = getString(metadata.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        status += sLineSep;
                        status += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        status += sLineSep;
                        status += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        status += sLineSep;
                        status += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        status += sLineSep;
                        status += getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = status;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections and the dialog shows only the title, the status text and the
                    // description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields must be set before this call, because showDialog runs
                    // onPrepareDialog, which copies them into the views.
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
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
     * The flag is narrowed by isPlayingCurrentPlaylist, so the play button shows whenever the
     * service is busy with another playlist. Exactly one of the two buttons is visible once both
     * are found, and both are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SEQUENTIAL tints the shuffle icon with the secondary color and SHUFFLE with the primary
     * color. SHUFFLE keeps whatever drawable the button already shows.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int color;

        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;
                case SHUFFLE:
                    color = primaryIconColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF ends with the secondary tint. ONE_TRACK and ALL_TRACKS end with the primary tint, and
     * ONE_TRACK also swaps in the repeat-one drawable. The tint applied at the end of the switch
     * overrides any filter set inside a case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color;

        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                    v.setColorFilter(color);
                    color = primaryIconColor;
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Uses the preference-backed modes, not the playlist's own fields, so the icons match what the
     * menu checks in onPrepareOptionsMenu.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The activity playlist and the service playlist may be separate objects, so the mode is set
     * on each. The service list is reshuffled only when it does not have the same tracks as the
     * activity list. Example: when both fields point to one object, it is shuffled once, above.
     * The mode is stored with a synchronous commit, and the toast appears only for a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String userMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (!(playlist != null && servicePlaylist.hasSameTracks(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }
        if (userMsg != null && userMsg.length() > 0) {
            showToast(userMsg);
        }
    }

    /**
     * The service takes the repeat mode through its setter, while the activity playlist's field is
     * written directly. Like shuffle, the mode is stored so later loads and expansions reapply it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String userMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }
        if (userMsg != null && userMsg.length() > 0) {
            showToast(userMsg);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back-press and outside-touch dismissal, so every way out of the
     * dialog reaches a handler.
     */
    private void showPermissionDialog(
            String msg,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new
                android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Returns false when no cache service is bound or the name is null or empty; otherwise it
     * checks the file at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * A missing TelephonyManager counts as a phone and returns true. Only PHONE_TYPE_NONE returns
     * false, which hides the ringtone menu entry and blocks setting a ringtone in setTrackAsSound.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step when write-settings access is missing. The request is parked in the pending
     * fields, and OK opens the system screen for managing this package's write-settings access.
     * onActivityResult resumes from there with REQUEST_WRITE_SETTINGS. Cancel, back or any other
     * button clears the pending request.
     */
    private void showWriteSettingsDialog(int requestType, int trackIndex) {
        DialogInterface.OnCancelListener cancelListener;
        DialogInterface.OnClickListener okListener;
        String sMsg;

        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        sMsg = getString(R.string.write_settings_permission_request);
        okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent
                                    (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.lormelin.korayavcinewsong"));
                            startActivityForResult(intent,
                                    REQUEST_WRITE_SETTINGS);
                        }
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(sMsg, okListener, cancelListener);
    }

    // Hands the given playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs only when a service is bound and the new playlist is non-null; with no
                // service playlist, the new one is handed over directly without the index or state
                // work.
                Playlist.validate();
                // When the service list does not match the activity's current list, the new list
                // is only adopted if it isSame as the service's; otherwise the method returns and
                // the service keeps its own list untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it points at the item the
                    // service is actually playing. Otherwise the playing item is looked up in the
                    // new list, first by item and then by uri. Example: the playing track moved
                    // from row 3 to row 5 after a reload, so indexOf finds 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's current player state before being handed over,
                // and retryCount is reset so the service starts counting retries from zero for it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony present when a ringtone is asked for. Each failure shows its own toast and
     * stops. On success the item, the playlist folder and the type go to SetRingtoneService, which
     * does the work and reports back by broadcast.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lormelin.korayavcinewsong.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lormelin.korayavcinewsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lormelin.korayavcinewsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * True only with a bound service whose playlist isSame as the activity's. Most control updates
     * and broadcasts are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean itIs = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            itIs = playlist.isSame(servicePlaylist);
        }

        return itIs;
    }

    /**
     * The seek bar is looked up again on each call because onStop clears the cached reference.
     * When the service is missing or on another playlist, the controls are zeroed and disabled and
     * the title shows no_track. Otherwise they are synced from the service.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);
            // Duration and position are read only once the player is prepared. A value of -1 from
            // the service means unknown and is shown as 0:00.
            if (audioService.isPrepared()) {
                int total = audioService.getDuration();
                seekBar.setMax(total);
                // The title is taken from the service only when the view is not cached yet or it
                // still shows the placeholder; playTrackAt clears trackTitleView to force this
                // refresh.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String pos;
                int p =  audioService.getPosition();
                if (p != -1) {
                    seekBar.setProgress(p);
                    pos = TimeFormatter.format(p);
                }
                else {
                    seekBar.setProgress(0);
                    pos = "0:00";
                }
                setCurrentTimeText(pos);

                String dur;
                int d = audioService.getDuration();
                dur = d != -1 ?
                        TimeFormatter.format(d) :
                        "0:00";
                setTotalTimeText(dur);

                // Starts the once-a-second position polling; positionUpdater reposts itself for as
                // long as the service reports that it is playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(positionUpdater, 1000);
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener is installed again on each call. Only user drags act: they seek when
            // the service is on this playlist, and otherwise just move the time label.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks up the seek bar lazily because a Stopped broadcast can arrive before updateControls
     * has cached it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * trackBlinker runs the toggle Runnable from the constructor, which flips the current-time
     * label between visible and invisible.
     */
    private void startBlinking() {
        if (trackBlinker != null) {
            trackBlinker.start();
        }
    }

    /**
     * Stopping the blink forces the label visible again, since the toggle may have left it
     * INVISIBLE. Nothing happens until the label has been looked up.
     */
    private void stopBlinking() {
        if (trackBlinker != null) {
            if (currentTimeView != null) {
                trackBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Saves the first fully visible row (NO_POSITION becomes 0) for scroll restore, plus the
     * playlist's player state and current index. It writes to the activity-private preferences,
     * not the shared mode preferences, and runs from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            trackIndex = trackIndex == RecyclerView.NO_POSITION ?
                    0 : trackIndex;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(TRACK_INDEX_PREFERENCE, trackIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREFERENCE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the url is non-null and differs from lastBadHtml; a null url returns false.
     * onPrepareDialog uses it to decide whether a live stream is queried at all.
     */
    private boolean isDifferentFromLastHtml(String url) {
        boolean itIs = url != null && !url.equals(lastBadHtml) ? true : false;

        return itIs;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An expander carrying
     * only the name and the current modes is stored as the manager's current playlist. The array
     * ids travel in the intent so the manager can fill in the tracks, and the result is saved
     * afterwards. The busy indicator is turned on at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent
                ("com.example.korayavcinewsong.Audio335183.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio335183_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio335183/playlist_813558_681005_335183";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = this.getClass().getName();

        // The playlist object travels through the manager's static setter; the intent carries only
        // resource ids, the file name and the save flag.
        Audio335183_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.example.korayavcinewsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio335183_track_files);
        intent.putExtra("com.example.korayavcinewsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio335183_track_titles);
        intent.putExtra("com.example.korayavcinewsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio335183_track_descriptions);
        intent.putExtra("com.example.korayavcinewsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio335183_track_types);
        intent.putExtra("com.example.korayavcinewsong.PlaylistManager.extra.FILENAME",
                FILENAME_PLAYLIST_SAVE);
        intent.putExtra("com.example.korayavcinewsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // stopRefreshSpinner expands the refresh action view when the menu item exists; otherwise
        // it sets refreshAnimating, and onCreateOptionsMenu applies the indicator later.
        stopRefreshSpinner();
    }

    /**
     * Moves the current index, then takes the item from the adapter, so nothing starts when there
     * is no adapter or no item at that row. The playlist goes to the service with position restore
     * off, and a play intent carries the index. When the service is not bound yet, the same intent
     * is used to bind, and bindPending stops onStart from binding twice.
     */
    private void playTrackAt(int trackIndex) {

        // Change the current track to the selected item
        // and start the audio service.

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setRestorePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.lormelin.korayavcinewsong.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Force updateControls() to get the track title from the service.
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * The adapter is created on the first call and afterwards only given the new playlist. Scroll
     * is restored from the saved first visible row. Then any pending auto-play runs, which needs
     * both a playlist and a bound service; if either is missing, the pending values wait for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio335183);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int trackIndex = prefs.getInt(TRACK_INDEX_PREFERENCE, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // The AutoPlayTrack extra wins over playFirstPending. The track plays only when the
            // service is stopped, or paused on a different playlist, so a track paused from this
            // list is not restarted. In every case the request is used up.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstPending) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // With no pending request, the method returns here and playFirstPending keeps its
                // value.
                return;
            }

            playFirstPending = false;
        }
    }

    /**
     * An argument of -1 means "derive the color": the primary color becomes the icon color for the
     * toolbar theme's background, and it keeps its previous value when no toolbar theme attribute
     * exists. The secondary color starts equal to the primary and is then derived from the toolbar
     * color. Transport icons and time texts get the primary tint, and the two mode indicators get
     * the secondary tint.
     */
    private void applyThemeColor(int color) {
        int toolbarTheme;

        if (color == -1) {
            toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getThemeColor(this, toolbarTheme);
                color = ThemeUtils.getIconColorForBackground(color);
                primaryIconColor = color;
            }
        }
        else {
            primaryIconColor = color;
        }

        secondaryIconColor = primaryIconColor;

        toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            color = ThemeUtils.getThemeColor(this, toolbarTheme);
            color = ThemeUtils.getSecondaryIconColor(color, primaryIconColor);
            secondaryIconColor = color;
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    /**
     * The result code is not used; canWriteSettings is asked directly. When access is granted and
     * a request is pending, it moves on to the storage permission step; when access is refused,
     * the request is dropped. super always runs afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The result code is ignored; check whether the
                // permission was granted instead.

                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Every entry added in onCreateTrackContextMenu uses the track index as its item id, so the
     * index is read back from getItemId. Each sound and share group is ignored when its enabled
     * flag is off. Handled groups return true even when nothing else happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_ID_RINGTONE:

                if (!ringtoneEnabled) {
                    break;
                }

                // Setting a sound takes two permission steps: write-settings access through the
                // system screen first, then the storage runtime permission inside
                // setRingtoneWithPermission.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_PERMISSION_RINGTONE, trackIndex);
                }
                else {
                    showWriteSettingsDialog(REQUEST_PERMISSION_RINGTONE, trackIndex);
                }

                break;
            case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:

                if (!notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, trackIndex);
                }
                else {
                    showWriteSettingsDialog(REQUEST_PERMISSION_NOTIFICATION_SOUND, trackIndex);
                }

                break;
            case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:

                if (!alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_PERMISSION_ALARM_SOUND, trackIndex);
                }
                else {
                    showWriteSettingsDialog(REQUEST_PERMISSION_ALARM_SOUND, trackIndex);
                }

                break;
            case CONTEXT_MENU_GROUP_ID_SHARE:
                if (!shareEnabled) {
                    break;
                }
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String sTrackText = buildNowPlayingText(audioItem);
                        // If the built text is empty, the share text names the app instead, using
                        // the name resource from AppNameResolver.
                        if (sTrackText.length() == 0) {
                            sTrackText = getString(R.string.listening_to,
                                    AppNameResolver.getName(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, sTrackText);
                    }
                    else {
                        intent = null;
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    intent = null;
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            // Downloads the track and then plays it. It builds a PendingIntent for an AudioService
            // PLAY carrying the track index, playlist id, manager action prefix, title, and a
            // nested PendingIntent that reloads the saved playlist file. Separate IdGenerator
            // request codes keep the two PendingIntents apart, since equal intents with equal
            // request codes resolve to the same PendingIntent. A bound cache service starts the
            // download directly; otherwise a DOWNLOAD intent with AUTOPLAY carries the
            // PendingIntent.
            case CONTEXT_MENU_GROUP_ID_CACHE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        String fTitle = audioItem.title;
                        Intent playIntent = new Intent("com.lormelin.korayavcinewsong.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.lormelin.korayavcinewsong.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.lormelin.korayavcinewsong.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.lormelin.korayavcinewsong.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.lormelin.korayavcinewsong.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio335183_PlaylistManager.getActionPrefix());
                        if (fTitle != null && !fTitle.isEmpty()) {
                            playIntent.putExtra("com.lormelin.korayavcinewsong.extra.TITLE", fTitle);
                        }
                        Intent loadIntent = Audio335183_PlaylistManager.createLoadIntent(this,
                                FILENAME_PLAYLIST_SAVE);
                        playIntent.putExtra("com.lormelin.korayavcinewsong.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent piPlay = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (piPlay != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, piPlay);
                            }
                            else {
                                Intent dlIntent = new Intent
                                        ("com.lormelin.korayavcinewsong.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                dlIntent.putExtra("com.lormelin.korayavcinewsong.extra.FROM_URI",
                                        audioItem.uri);
                                dlIntent.putExtra("com.lormelin.korayavcinewsong.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.lormelin.korayavcinewsong.extra.AUTOPLAY_INTENT",
                                        piPlay);
                                startService(dlIntent);
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // A plain download with no play afterwards, through the bound cache service when
            // present, or else a DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent dlIntent = new Intent
                                    ("com.lormelin.korayavcinewsong.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            dlIntent.putExtra("com.lormelin.korayavcinewsong.extra.FROM_URI",
                                    audioItem.uri);
                            dlIntent.putExtra("com.lormelin.korayavcinewsong.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one the choice does nothing.
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Play and resume both go through playTrackAt, which turns position restore off before
            // sending the play intent.
            case CONTEXT_MENU_GROUP_ID_PLAY:
            case CONTEXT_MENU_GROUP_ID_RESUME:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is on this playlist and the chosen row is
            // its current track; for any other row the choice does nothing.
            case CONTEXT_MENU_GROUP_ID_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setRestorePosition(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_STOP:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setRestorePosition(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // On the playing track, the service seeks to 0 and the cached progress is cleared. On
            // another track, only the cached progress stored under its track key is cleared, which
            // needs a bound cache service. The rows are redrawn only when something changed.
            case CONTEXT_MENU_GROUP_ID_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackKey(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackKey(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound cache service when present, or else sends a DELETE intent
            // to AudioCacheService.
            case CONTEXT_MENU_GROUP_ID_DELETE_CACHED_FILE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent
                                    ("com.lormelin.korayavcinewsong.AudioCache.action.DELETE", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.lormelin.korayavcinewsong.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Only the item is recorded here. Showing DIALOG_GET_TRACK_INFO runs
                        // onPrepareDialog, which reads pendingTrackInfoItem and starts the lookup.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity playlist to the service and plays its current index, or
            // index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    int trackIndex = 0;

                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.lormelin.korayavcinewsong.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lormelin.korayavcinewsong.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent
                            (audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent
                            (audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service when it is playing this playlist. Otherwise
                // only the activity's cursor moves and the rows are redrawn, so nothing starts
                // playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent
                            (audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent
                            (audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes. Repeat cycles OFF, then ONE_TRACK, then
                // ALL_TRACKS, then back to OFF. Each change shows a toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The steps run in order: inflate the controls stub, wire the buttons, set up the list,
     * restore saved state, read the launch extra, then load or build the playlist unless the
     * manager is already busy, and last load the ad and apply the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio335183_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps its own root id instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNameResolver.getNameResId(this);
        }

        // Set when a track-info dialog was showing or a lookup was in flight at save time; the
        // load below then passes 0 instead of PLAYLIST_MAX_AGE.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            // The saved title is restored before any playlist arrives, so the control bar text
            // survives the activity being recreated.
            statusText = savedInstanceState.getString(STATUS_TEXT_SAVE_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play; refreshPlaylistView or onServiceConnected uses the value once
            // and resets it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and the
        // receiver applies it later; any other playlist is built from the resource arrays and
        // shown at once. When the manager is busy, no new request starts: a fresh launch only
        // recomputes the flags, and an expansion in progress turns on the busy indicator.
        if (!Audio335183_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio335183_track_types,
                    R.array.Audio335183_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE : 0L);
            }
            else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio335183/playlist_813558_681005_335183";
                Playlist.PlaylistExpander filled = pe.addTracks(this, R.array.Audio335183_track_files,
                        R.array.Audio335183_track_titles,
                        R.array.Audio335183_track_descriptions,
                        R.array.Audio335183_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio335183_track_types, R.array.Audio335183_track_files);
            }
            if (Audio335183_PlaylistManager.isExpanding(this)) {
                stopRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                        // reopened after the activity is recreated.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GET_TRACK_INFO:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // Cancelling the progress dialog stops the lookup task and removes the dialog,
                    // but only while a task is recorded; if no task is recorded, the cancel
                    // changes no fields.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed, which onCreate sets for
        // expandable playlists. A busy indicator requested before the menu existed is applied now
        // through refreshAnimating.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                stopRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before the playlist is rebuilt, so refreshPlaylistView
            // can scroll back to the same row afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Without a playlist the repeat choices are not handled here and go to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share:
                {
                    // With a prepared service, the text is the service's now-playing text, with
                    // the uri added for URL items. Otherwise it is built from the playlist's
                    // current item when it has one. If the text is still empty, it names the app
                    // instead.
                    String sTrackText = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 &&
                                !trackTitle.equals(getString(R.string.no_track))) {
                            sTrackText = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            if (audioItem.isUrl()) {
                                if (sTrackText.length() > 0) {
                                    sTrackText += " ";
                                }
                                sTrackText += audioItem.uri;
                            }
                        }
                    }
                    else if (playlist != null) {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            sTrackText = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                    if (sTrackText.length() == 0) {
                        sTrackText = getString(R.string.listening_to,
                                AppNameResolver.getName(this, appNameId));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, sTrackText);
                    startActivity(intent);
                    break;
                }
            // Shuffle choices apply the mode and then still report unhandled, so the superclass
            // handler also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent
                            (audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // An unhandled item returns whatever the superclass handler decides.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Track-info sections are filled from the trackInfo fields only while showingTrackInfo is set
     * and the view exists. Each of artist, album, year, status and description shows its heading,
     * line and text only when its text is non-empty, and hides all three otherwise. A missing
     * title shows the track_has_no_title text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Starts the lookup for the pending item, and keeps the task in trackInfoTask so the
            // dialog's cancel and onDestroy can stop it. A live stream is queried with
            // RemoteInfoTask unless its uri equals lastBadHtml, in which case empty metadata is
            // shown at once. An asset is read by AssetInfoTask, and anything else by
            // StreamInfoTask on its uri. With no pending item, an error runnable is posted.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        RemoteInfoTask shoutcastTask = new RemoteInfoTask(new Audio335183MetadataCallback(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoListener tagListener = new Audio335183TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio335183FallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(tagListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio335183ErrorRunnable(this));
            }
        }
    }

    /**
     * The radio items are checked from the preference-backed modes; any repeat mode other than
     * ALL_TRACKS or ONE_TRACK checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the request type, and the track comes from pendingTrackIndex because the
     * callback does not carry it. Denied or empty results set nothing. The pending fields are
     * cleared after every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The bind runs at most once at a time: bindPending stays set until onStop, so later
        // onStart calls do not bind again before onServiceConnected fires.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent
                    ("com.lormelin.korayavcinewsong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lormelin.korayavcinewsong.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null, so each start/stop pair registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormelin.korayavcinewsong.broadcast.STATE_CHANGED");
            filter.addAction("com.lormelin.korayavcinewsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lormelin.korayavcinewsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.lormelin.korayavcinewsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.lormelin.korayavcinewsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormelin.korayavcinewsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lormelin.korayavcinewsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.korayavcinewsong.Audio335183.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.korayavcinewsong.Audio335183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.korayavcinewsong.Audio335183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.korayavcinewsong.Audio335183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.korayavcinewsong.Audio335183.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called before the bind completes, so the controls first show the unbound state;
        // onServiceConnected calls updateControls again.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, the manager's status decides what happens on return:
        // EXPANDED triggers a new expansion, SAVED reloads the file with a one-day age limit, and
        // any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio335183_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here means the scroll row and player state are stored whenever the screen leaves
        // the foreground, not just on stop.
        savePlaybackState();
        isRetainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // isRetainingConfig is set true here and reset to false in onPause.
        isRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding, so no
        // second SAVE starts while one of those is running.
        if (playlistExpandable) {
            if (!Audio335183_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind is still outstanding; both flags are cleared so the
        // next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, so the next updateControls and setTrackTitle look them up
        // again. startRefreshSpinner collapses the busy indicator.
        trackTitleView = null;
        seekBar = null;
        startRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it does not deliver results to a destroyed activity.
        // audioService is cleared here, while unbinding happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        // A swatch of -1 means no color; the control bar then keeps its background, but the icons
        // are still recolored, with -1 again meaning "derive from the theme".
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(iconColor);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index leaves the menu empty. Every entry uses trackIndex as its item id,
        // which onContextItemSelected reads back. The ringtone entry also needs telephony,
        // matching the check in setTrackAsSound.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as an unset adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds "audio_event" by lower-casing "Audio" and appending "_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type) {
        String name;

        // Only the three RingtoneManager types have names here; any other value throws
        // IllegalArgumentException, so callers pass only those constants.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * One Toast is reused, so quick mode changes replace the visible text instead of queueing
     * several toasts.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Collapses the refresh action view when the item exists and always clears refreshAnimating,
     * ending the busy indicator.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Expands the refresh action view when the item exists; otherwise it sets refreshAnimating,
     * and onCreateOptionsMenu applies the indicator once the item exists.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * statusText is updated even when the view is missing. Other code compares it with the
     * no_track placeholder, and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Puts the current playlist in the manager's static slot before sending SAVE, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.korayavcinewsong.Audio335183.PlaylistManager.action.SAVE",
                null, this, Audio335183_PlaylistManager.class);
        intent.putExtra("com.example.korayavcinewsong.PlaylistManager.extra.FILENAME",
                FILENAME_PLAYLIST_SAVE);
        Audio335183_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Preferences come first, with OFF as the default, so any readable preferences file yields a
     * mode. A stored name that is not a RepeatMode constant makes valueOf throw. The playlist, the
     * service and the OFF default are used only when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String sMode = prefs.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(sMode);
        }

        if (mode != null) {
            return mode;
        }

        if (playlist != null) {
            return playlist.repeatMode;
        }

        if (audioService != null) {
            return audioService.getRepeatMode();
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode: preferences with SEQUENTIAL as the default, then the playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String sMode = prefs.getString(PLAYLIST_MODE_PREFERENCE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(sMode);
        }

        if (mode != null) {
            return mode;
        }

        if (playlist != null) {
            return playlist.shuffleMode;
        }

        if (audioService != null) {
            return audioService.getShuffleMode();
        }

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The modes are kept in this named preferences file, not in the activity-private store that
     * savePlaybackState uses.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs = getSharedPreferences(
                "com.lormelin.korayavcinewsong.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A pending lookup item is stored only when one exists; onCreate then treats the track
        // info as pending and reloads the playlist with a zero age limit.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the dialog is showing;
        // otherwise the key is not written, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean
                (START_PROGRESS_WHEN_ACTION_READY_KEY, refreshAnimating);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_SAVE_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio335183_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean isRetainingConfig;
    /**
     * True means the refresh action view should be expanded once the menu item exists.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * When true, track 0 is played once both a playlist and a bound service exist; onCreate starts
     * it false.
     */
    private boolean playFirstPending;
    private boolean playlistExpandable;
    /**
     * Contents of the track-info dialog. They are written before showDialog, copied into the views
     * by onPrepareDialog, and saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * A non-null value means a lookup is in progress. It is saved in the instance state and
     * cleared by showTrackInfo, hideProgress, the progress dialog's cancel and onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream uri whose remote query onPrepareDialog skips, showing empty metadata instead;
     * it is kept across recreation.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private String statusText;
    private int displayRotation;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set in onServiceConnected from the binder's service reference and cleared in onDestroy;
     * nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * The list this screen shows. onServiceConnected can replace it with the service's own object
     * when the two are isSame.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound is true between connect and disconnect. bindPending covers the time between
     * bindService and onStop, so onStart does not bind twice.
     */
    private boolean serviceBound;
    private boolean bindPending;
    /**
     * Tints from applyThemeColor: primary for the transport icons and time texts, secondary for
     * the inactive mode indicators.
     */
    private int primaryIconColor;
    private int secondaryIconColor;
    private int toolbarColor;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set by cacheConnection. When it is null, cache actions fall back to intents sent to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ConnectionTask pendingTask;
    /**
     * A track index to play once, or -1 for none.
     */
    private int autoPlayTrack;
    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed; both
     * spinner methods check it.
     */
    private MenuItem refreshItem;
    private Toast toast;
    private PlayerType playerType;
    private CacheSyncTask cacheSyncTask;
    private BlinkController trackBlinker;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so posted runnables run on the thread that constructed the
     * activity.
     */
    private final Handler handler;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Feature switches for the context menu entries and the share menu item; the constructor sets
     * all five to true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    int appNameId;
    /**
     * The sound request waiting for a permission answer; -1 in both fields means none.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Runnable positionUpdater;
    private static AndromoActivity.ParentChecker parentChecker;
    private static boolean defaultFlag;

    static {
        Audio335183.defaultFlag = true;
        Audio335183.parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets the defaults described on the fields and builds the connections and runnables. The icon
     * colors stay at their initial values until applyThemeColor sets them.
     */
    public Audio335183() {
        super();
        this.appNameId = -1;
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryIconColor = -536870913;
        this.secondaryIconColor = -536870913;
        this.serviceBound = false;
        this.bindPending = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is cast to ServiceBinder, and the service is taken from its
                // serviceReference.
                audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                serviceBound = true;
                updateControls();
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.State.Paused) {
                    startBlinking();
                }
                // A non-empty service playlist that isSame as ours replaces the activity's
                // playlist and the adapter's, so both share the service's object. A missing or
                // empty one is replaced by ours. A different non-empty one is left alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSame(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setRestorePosition(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setRestorePosition(false);
                    }
                    // Pending auto-play runs here without the stopped or paused checks that
                    // refreshPlaylistView makes, then both pending values are cleared.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    }
                    else if (playFirstPending) {
                        playTrackAt(0);
                        playFirstPending = false;
                    }
                }
                updateModeIcons();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The cache service is pointed at "audio_cache.dat", and this screen's own cache
                // file is merged into it.
                cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                cacheBound = true;
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio335183_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // Disconnection also drops any pending connection task.
                pendingTask = null;
            }
        };
        this.trackBlinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                // Each run flips the current-time label between VISIBLE and INVISIBLE;
                // blinkVisible records which state the next run applies.
                if (currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    if (blinkVisible) {
                        textView = currentTimeView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        textView = currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service position and reposts itself after 1000 ms while the service is
        // playing; the chain ends once playback stops or the service or seek bar is gone. A
        // position of -1 shows as 0:00.
        this.positionUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService == null) {
                    return;
                }
                if (seekBar == null) {
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        };
    }

    /**
     * Reconciles the cache service's records with the files on disk and with playback, off the UI
     * thread. Its activity field must be set before execute. The result reports whether any record
     * changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio335183 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise the task returns false
            // without looking at any entry.
            if (playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = SettingsFlags.isCacheReadable();
                boolean autoDownload = SettingsFlags.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(), and samePlaylist being false also keeps the status update
                    // below from running.
                    AudioItem currentItem = samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked cached loses the flag when caching is off or its
                                // file is gone. A DOWNLOADED record gains the flag when the file
                                // is there and caching is on, and otherwise drops back to NONE.
                                // Example: cached is true and caching is disabled, so the flag is
                                // cleared.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // With auto-download allowed, a QUEUED cacheable, non-live item
                                // starts downloading. Otherwise a record still marked PLAYING or
                                // STREAMING that is not the service's current track is marked
                                // STOPPED.
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.Status.PLAYING
                                        || state == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !sameTrack)) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and keeps its status in any other state.
                            if (samePlaylist && sameTrack) {
                                CacheItem.Status newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ?
                                            CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound service, only the file checks run; playback statuses are
                    // left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(url, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // The rows are redrawn only when the task was not cancelled, something changed, and
            // the list view exists.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
