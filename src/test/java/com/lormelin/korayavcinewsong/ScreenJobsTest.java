/*
 * Runs the same checks against each of the three screens, one parameter row per screen. Each row
 * gives the row holding a live stream, the context menu entry and RingtoneManager type for the
 * screen's sound, the media folder the sound lands in, and the sound's name. setUp serves a
 * one-episode feed, mounts external storage, opens the screen from its launcher entry and records
 * SetRingtoneService's broadcasts. Tests then drive views, menus and dialogs and run the started
 * services through ServiceHost. Helpers call ServiceHost.idle after each action, so posted work
 * such as dialogs and service starts has happened before the assertions.
 */
package com.lormelin.korayavcinewsong;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens' jobs besides playback, on each of the three screens (each has its own code):
 * shuffle and repeat, share, go to current track, setting a row as a sound through the permission
 * flow and SetRingtoneService, and what survives recreation.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    private static final String SOUND_PREFIX = "com.lormelin.korayavcinewsong.SetRingtoneService.";

    /**
     * "{0}" labels each run with the screen's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The types 1, 2 and 4 are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM. The stream row is 2 for 157 and 191 but 1 for 183, whose live stream follows
        // a single array track.
        return Arrays.asList(new Object[][] {
            { "Audio335157", 2, R.string.audio_context_menu_ringtone, 1, "Ringtones", R.string.ringtone },
            { "Audio335183", 1, R.string.audio_context_menu_notification_sound, 2, "Notifications",
                    R.string.notification_sound },
            { "Audio335191", 2, R.string.audio_context_menu_alarm_sound, 4, "Alarms", R.string.alarm_sound },
        });
    }

    private final String screen;
    /**
     * Row of the screen's list that holds the live stream.
     */
    private final int streamRow;
    private final int soundEntry;
    private final int soundType;
    /**
     * Media folder, without the trailing slash, expected as the sound file's RELATIVE_PATH.
     */
    private final String soundFolder;
    private final int soundName;

    private LocalServer web;
    private ServiceHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * Actions of the RINGTONE_SET and ERROR broadcasts, in arrival order.
     */
    private final List<String> soundBroadcasts = new ArrayList<>();

    /** Parameters are made outside Robolectric's class loader, so the screen goes by name. */
    public ScreenJobsTest(String screen, int streamRow, int soundEntry, int soundType, String soundFolder,
            int soundName) {
        this.screen = screen;
        this.streamRow = streamRow;
        this.soundEntry = soundEntry;
        this.soundType = soundType;
        this.soundFolder = soundFolder;
        this.soundName = soundName;
    }

    @Before
    public void setUp() throws Exception {
        ServiceHost.decodeEverySourceAs30Seconds();
        // Every screen gets a feed, since the 183 screen expands on open.
        web = new LocalServer().serveOneEpisodeFeed().proxyAll();
        // External storage is reported as mounted to the screens and the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ServiceHost();
        open();
        IntentFilter filter = new IntentFilter(SOUND_PREFIX + "RINGTONE_SET");
        filter.addAction(SOUND_PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                soundBroadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        web.close();
    }

    /**
     * The shuffle button toggles, the repeat button cycles; each toasts and stores the mode and
     * shows it in the theme's active or inactive tint.
     */
    @Test
    public void shuffleAndRepeatButtonsToastAndStoreTheMode() {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        // The tint right after turning shuffle on is taken as the active colour, and after turning
        // it off as the inactive one. The repeat checks reuse both.
        int on = tint(R.id.indicator_shuffle);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        int off = tint(R.id.indicator_shuffle);
        assertTrue(on != off);

        // Three clicks from OFF cycle through ONE_TRACK and ALL_TRACKS, then back to OFF.
        String[] toasts = { "Repeating current song", "Repeating all songs", "Repeat is off" };
        String[] stored = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(stored[i], modes().getString("REPEAT_MODE", null));
            // The first two repeat modes show the active tint, OFF the inactive one.
            assertEquals(i < 2 ? on : off, tint(R.id.indicator_repeat));
        }
    }

    /** The options menu's mode entries store the mode, and the menu then shows them checked. */
    @Test
    public void optionsMenuModeEntriesAreStoredAndShownChecked() {
        Menu menu = optionsMenu();
        // Preferences start empty in each test, so both off entries are checked.
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        // performIdentifierAction runs each item as if the user chose it.
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));

        // A newly prepared menu reads the stored modes back as checked entries.
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    /**
     * Share from a row and from the options menu (the current track, the first until one plays)
     * sends "Listening to …"; go to current track toasts.
     */
    @Test
    public void shareSendsListeningTextAndGotoCurrentTrackToasts() {
        ShadowActivity shadow = shadowOf(activity);
        // selectRowEntry returns whether the screen handled row 0's share entry.
        assertTrue(selectRowEntry(0, R.string.audio_context_menu_share));
        Intent sent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to " + rowTitle(0), sent.getStringExtra(Intent.EXTRA_TEXT));

        // No track has played yet, so the options menu's share also names the first row.
        optionsMenu().performIdentifierAction(R.id.share, 0);
        sent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + rowTitle(0), sent.getStringExtra(Intent.EXTRA_TEXT));

        optionsMenu().performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    /** With both permissions held, the row's entry has SetRingtoneService put the track in place. */
    @Test
    public void rowSetAsSoundCopiesTheTrackAndReportsSet() throws Exception {
        // Only storage is granted; write-settings access is left as the shadow has it.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        selectRowEntry(0, soundEntry);
        host.runStarted();
        assertSoundSet();
        // The default for the screen's type points at a MediaStore row, whose RELATIVE_PATH and
        // DATA columns give the folder and the file.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, soundType);
        Cursor row = host.app.getContentResolver().query(sound, new String[] {
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATA }, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(soundFolder + "/", row.getString(0));
        // substring(5) drops "Audio", so Audio335157 gives
        // Audio335157/playlist_813558_681005_335157/track1.mp3, row 0's asset.
        String asset = screen + "/playlist_813558_681005_" + screen.substring(5) + "/track1.mp3";
        AssetFileDescriptor track = host.app.getAssets().openFd(asset);
        // Equal lengths show the whole asset was copied.
        assertEquals(track.getLength(), new File(row.getString(1)).length());
        track.close();
        row.close();
    }

    /**
     * Without write-settings access the screen asks, opens the system screen, and on return goes
     * on to the storage permission; once granted the sound is set.
     */
    @Test
    public void writeSettingsThenStoragePermissionThenSet() throws Exception {
        setCanWrite(false);
        selectRowEntry(0, soundEntry);
        // Write-settings is denied, so the screen asks in a dialog before anything else.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handler start the system screen for a result.
        ServiceHost.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());

        // Access is allowed before the result arrives. Only with access granted does the storage
        // request follow.
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Only WRITE_EXTERNAL_STORAGE is requested.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        // The grant is also recorded on the app, so permission checks made after the callback see
        // it held.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.runStarted();
        assertSoundSet();
    }

    /** Refused write-settings access or a denied storage permission sets nothing. */
    @Test
    public void deniedPermissionsSetNothing() throws Exception {
        setCanWrite(false);
        selectRowEntry(0, soundEntry);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelled while canWrite is still false, so no storage request follows.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        setCanWrite(true);
        // With access allowed and no rationale set, the screen goes straight to the storage
        // request without a dialog.
        selectRowEntry(0, soundEntry);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        // Running started services here shows none was queued.
        host.runStarted();
        assertTrue(soundBroadcasts.isEmpty());
        // A null peek means nothing was started.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    /** After an earlier refusal the screen explains first; cancel drops the request, OK asks again. */
    @Test
    public void storageRationaleExplainsBeforeAsking() throws Exception {
        // Marks the permission as refused before, so the screen explains first.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        selectRowEntry(0, soundEntry);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ServiceHost.idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // A second attempt shows the explanation again, and its OK leads to the request.
        selectRowEntry(0, soundEntry);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.runStarted();
        assertSoundSet();
    }

    /** A live stream cannot become a sound: the screen says so and starts no service. */
    @Test
    public void liveStreamIsRefusedAsSound() throws Exception {
        // Permission is held, so the refusal comes from the track being a live stream.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        selectRowEntry(streamRow, soundEntry);
        assertEquals("A live stream cannot be set as the " + activity.getString(soundName) + ".",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    /**
     * A recreated screen shows the same title text, refresh entry and list position; a screen
     * opened anew after leaving goes back to the list position too.
     */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void recreationKeepsTitleAndListPosition() throws Exception {
        // The 320 by 300 dp window leaves rows off screen, so scrolling to row 2 moves the first
        // fully visible row past 0.
        rowView(0).performClick();
        host.runStarted();
        String title = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
        assertEquals(rowTitle(0), title);
        // row_state is shown only on the playing row.
        assertEquals(View.VISIBLE, rowView(0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, rowView(1).findViewById(R.id.row_state).getVisibility());
        ((RecyclerView) activity.findViewById(R.id.recycler)).scrollToPosition(2);
        ServiceHost.idle();
        int first = firstRow();
        assertTrue(first > 0);

        // Only the 183 screen's menu has a refresh entry.
        boolean refreshable = optionsMenu().findItem(R.id.refresh) != null;
        assertEquals(screen.equals("Audio335183"), refreshable);
        // recreate rebuilds the screen through its saved instance state.
        controller.recreate();
        activity = controller.get();
        host.runStarted();
        assertEquals(title, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(refreshable, optionsMenu().findItem(R.id.refresh) != null);
        assertEquals(first, firstRow());

        // A full destroy and a new open carry no instance state. The same first row afterwards
        // shows the position is kept outside it.
        controller.pause().stop().destroy();
        open();
        assertEquals(first, firstRow());
    }

    /** Opens the screen from its launcher entry, as the launcher does. */
    private void open() throws ClassNotFoundException {
        // The class name is the test's package plus the parameter's screen name.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, getClass().getPackage().getName() + "." + screen);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup runs the screen up to resumed, and runStarted then runs the services it started.
        controller = Robolectric.buildActivity(type, launcher).setup();
        activity = controller.get();
        host.runStarted();
    }

    private int firstRow() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible.
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private int tint(int button) {
        // The tint is read as a PorterDuffColorFilter; the cast fails if the button is tinted any
        // other way.
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(button)).getColorFilter()).getColor();
    }

    private SharedPreferences modes() {
        // All three screens keep their modes in this one preferences file, under PLAYLIST_MODE and
        // REPEAT_MODE.
        return host.app.getSharedPreferences("com.lormelin.korayavcinewsong.AudioActivity", Context.MODE_PRIVATE);
    }

    /** The toolbar's menu after the screen has (re)prepared it. */
    private Menu optionsMenu() {
        // Idling lets the invalidated menu be prepared again before it is read.
        activity.invalidateOptionsMenu();
        ServiceHost.idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private View rowView(int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, and this
        // then throws.
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private String rowTitle(int row) {
        return ((TextView) rowView(row).findViewById(R.id.row_title)).getText().toString();
    }

    /** Builds the row's context menu as the list does and selects the entry with this title. */
    private boolean selectRowEntry(int row, int title) {
        // Builds the menu the row shows on a long press. Entries are matched by their displayed
        // title, not their id.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rowView(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (activity.getString(title).equals(item.getTitle().toString())) {
                boolean handled = activity.onContextItemSelected(item);
                // Idling lets posted dialogs, activity starts and service starts happen before
                // returning.
                ServiceHost.idle();
                return handled;
            }
        }
        throw new AssertionError("no entry " + activity.getString(title));
    }

    /** Settings.System.canWrite follows the app-op, as on a device. */
    private void setCanWrite(boolean allowed) {
        // MODE_ERRORED makes canWrite false, MODE_ALLOWED true.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** RINGTONE_SET came, and the screen's sound type now has a default. */
    private void assertSoundSet() {
        // Exactly one broadcast arrived, and it was not ERROR.
        assertEquals(Arrays.asList(SOUND_PREFIX + "RINGTONE_SET"), soundBroadcasts);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, soundType));
    }
}
