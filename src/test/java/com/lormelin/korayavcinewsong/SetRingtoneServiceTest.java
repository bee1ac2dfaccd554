/*
 * Each test launches the screen, chooses the ringtone entry on the web row, runs the services that
 * starts, then checks the broadcast actions received and the media store and ringtone settings.
 * Services started by the launch itself are run before the receiver is registered, so only the
 * ringtone action's results are collected. The receiver is registered on the broadcast manager
 * built fresh for this test, so screens from earlier tests cannot add to the list.
 */
package com.lormelin.korayavcinewsong;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SetRingtoneService as the screen starts it for a web track (the second row of Audio335157,
 * served by a local server in place of its example.com host): the download becomes a media store
 * ringtone made the default, and a failing or cut-off download is reported as ERROR.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Result actions are this prefix plus RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.lormelin.korayavcinewsong.SetRingtoneService.";
    /**
     * The path the web row's track URL points at on the local server.
     */
    private static final String SONG_PATH = "/audio/song2.mp3";

    private LocalServer web;
    private ServiceHost host;
    private Audio335157 activity;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        web = new LocalServer().proxyAll();
        // Storage is marked mounted, and write permission is granted below, before the screen
        // starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Built before the activity, so the activity binds to its AudioService and uses the fresh
        // broadcast manager.
        host = new ServiceHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, Audio335157.class);
        activity = Robolectric.buildActivity(Audio335157.class, launcher).setup().get();
        // Runs what the launch started, so those services are not mixed into the ringtone action's
        // run.
        host.runStarted();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Only action strings are recorded, in arrival order, so a test can check both which
        // result came and that exactly one came.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        web.close();
    }

    /** The downloaded bytes become a ringtone row in Ringtones/ that is the default ringtone. */
    @Test
    public void webTrackIsDownloadedIntoTheMediaStoreAndMadeTheRingtone() throws Exception {
        // The pattern varies across all 20000 bytes, so a truncated or shifted copy fails the
        // comparison; for example, i = 9 gives 279, which becomes byte 23.
        byte[] song = new byte[20000];
        for (int i = 0; i < song.length; i++)
            song[i] = (byte) (i * 31);
        web.serve(SONG_PATH, 200, "audio/mpeg", song, 0);
        setWebTrackAsRingtone();

        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), broadcasts);
        // The default ringtone setting must point at the media row the service wrote, and that
        // row's stream must hold the downloaded bytes.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        InputStream in = host.app.getContentResolver().openInputStream(ringtone);
        assertArrayEquals(song, readAll(in));
        // The columns are read back by index 0 to 5, in the order listed here.
        Cursor row = host.app.getContentResolver().query(ringtone, new String[] {
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM }, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Ringtones/", row.getString(0));
        assertEquals("Second Song", row.getString(1));
        assertEquals("audio/mpeg", row.getString(2));
        // 1, 0, 0 means the row is flagged as a ringtone only, not as a notification or alarm
        // sound.
        assertEquals(Arrays.asList(1, 0, 0), Arrays.asList(row.getInt(3), row.getInt(4), row.getInt(5)));
        row.close();
    }

    /** A download the server refuses is reported as ERROR and changes no sound or media row. */
    @Test
    public void failingDownloadReportsErrorAndSetsNothing() throws Exception {
        web.serve(SONG_PATH, 404, "text/plain", "gone");
        setWebTrackAsRingtone();
        assertErrorAndNothingSet();
    }

    /** A download cut off mid-body is reported as ERROR and leaves no media row behind. */
    @Test
    public void downloadCutOffMidBodyLeavesNoMediaRow() throws Exception {
        web.serve(SONG_PATH, 200, "audio/mpeg", new byte[19286], -1);
        setWebTrackAsRingtone();
        assertErrorAndNothingSet();
    }

    private void assertErrorAndNothingSet() {
        // Exactly one ERROR, and no RINGTONE_SET next to it.
        assertEquals(Arrays.asList(PREFIX + "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        // The whole external audio table is queried, so a row inserted before the failure and left
        // behind would fail the check.
        Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        assertFalse(rows.moveToFirst());
        rows.close();
    }

    /** Chooses "Set as ringtone" in the web row's context menu and runs what the screen starts. */
    private void setWebTrackAsRingtone() throws ClassNotFoundException {
        // Adapter position 1 is the web track; ContextMenuBuilder collects whatever items the row
        // adds in its context-menu callback.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
        // Items are matched by their resource title, not by position. If none matches, nothing is
        // selected, and the broadcast assertion fails on an empty list.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (activity.getString(R.string.audio_context_menu_ringtone).equals(item.getTitle().toString()))
                activity.onContextItemSelected(item);
        }
        // Runs the service the selection started, plus anything that service starts in turn.
        host.runStarted();
    }

    /**
     * Reads until read returns -1, then closes the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        in.close();
        return out.toByteArray();
    }
}
