/*
 * Tests the Playlist and AudioItem model directly, without the services. Lists are built through
 * PlaylistExpander, moved through with next and previous, and compared with isSame and matches.
 * They are also round-tripped through PlaylistLoader's save, load and parse and through a Parcel.
 * The helper list builds small lists from titles. The last test runs an expansion on its own
 * thread against a local server, so it can be cancelled while running.
 */
package com.lormelin.korayavcinewsong;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the playlist model: moving at the ends of the list under each repeat mode and under
 * shuffle, identity against content, the JSON file and parcel round trips, track type tokens and
 * cancelling an expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A list owned by id with one asset track per title (file: lower-case title + .mp3). */
    private static Playlist list(String id, String... titles) {
        // Each file is the title lower-cased plus ".mp3", so "X" becomes "x.mp3". Titles double as
        // descriptions, and the empty type array leaves each track's type to follow its file.
        String[] files = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = titles[i].toLowerCase() + ".mp3";
        }
        return new Playlist.PlaylistExpander(id, "folder").expand(files, titles, titles,
                new String[0]).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist p = list("A", "X", "Y", "Z");
        // A new list starts at index 0.
        assertEquals(0, p.getCurrentIndex());

        // OFF: no move past either end; the index stays.
        p.setCurrentIndex(2);
        assertEquals(-1, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK: the end of a track replays it, the user still moves on, ends stay closed.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // AUTOMATIC from 1 returns 1 again. MANUAL then moves to 2, and a further MANUAL at the
        // last index returns -1.
        assertEquals(1, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, p.next(Playlist.AdvanceMode.MANUAL));
        p.setCurrentIndex(0);
        assertEquals(-1, p.previous());

        // ALL_TRACKS: both ends wrap, for either advance mode.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From index 0, previous wraps to 2 and makes it current, so the following next from 2
        // wraps to 0.
        assertEquals(2, p.previous());
        assertEquals(0, p.next(Playlist.AdvanceMode.AUTOMATIC));
        p.setCurrentIndex(2);
        // MANUAL wraps from the end as well, and previous from 0 goes back to 2.
        assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.previous());
    }

    @Test
    public void shuffleChangesOnlyThePlayOrder() {
        Playlist p = list("A", "T0", "T1", "T2", "T3", "T4", "T5");
        Playlist unshuffled = list("A", "T0", "T1", "T2", "T3", "T4", "T5");
        // Assigned directly, as the screens do: next builds the order on demand.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        // The starting index 0 is part of the play order, so six tracks give six entries in all.
        played.add(p.getCurrentIndex());
        // With repeat OFF, next returns -1 once the shuffled order is used up.
        for (int i; (i = p.next(Playlist.AdvanceMode.MANUAL)) != -1; ) {
            played.add(i);
        }
        // Six distinct values among six entries means each track came exactly once.
        assertEquals("every track once, then the end", 6, new HashSet<>(played).size());
        assertEquals(6, played.size());
        assertEquals(played.get(5).intValue(), p.getCurrentIndex());
        // previous walks the same order back and stops at its start.
        for (int k = 4; k >= 0; k--) {
            // Five steps back, from the sixth entry down to the first.
            assertEquals(played.get(k).intValue(), p.previous());
        }
        assertEquals(-1, p.previous());
        // The list itself is untouched.
        assertTrue(p.matches(unshuffled));
        for (int i = 0; i < 6; i++) {
            assertEquals("T" + i, p.getItem(i).title);
        }

        // A new shuffle starts from the current track; ALL_TRACKS wraps to it.
        p.setCurrentIndex(3);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // shuffle builds a new order that begins at index 3. Five nexts visit the other five
        // tracks, and the sixth wraps back to 3 under ALL_TRACKS.
        p.shuffle();
        for (int k = 0; k < 5; k++) {
            assertTrue(p.next(Playlist.AdvanceMode.MANUAL) != 3);
        }
        assertEquals(3, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals("T0", p.getItem(0).title);
    }

    @Test
    public void isSameComparesIdentityAndMatchesComparesContent() {
        Playlist a = list("A", "X", "Y");
        Playlist copy = list("A", "X", "Y");
        Playlist otherTracks = list("A", "X", "Z");
        Playlist otherId = list("B", "X", "Y");
        Playlist noId = list(null, "X", "Y");

        // The shared id "A" makes the lists the same even with other tracks.
        assertTrue(a.isSame(otherTracks));
        assertFalse(a.matches(otherTracks));
        assertTrue(a.matches(copy));
        copy.setCurrentIndex(1);
        assertTrue(a.isSame(copy));
        assertFalse("another current track", a.matches(copy));
        assertFalse(a.isSame(otherId));
        assertFalse(a.matches(otherId));
        // Two lists without an id are never the same, yet a list is the same as itself.
        assertFalse(noId.isSame(list(null, "X", "Y")));
        assertTrue(noId.isSame(noId));
        assertFalse(a.isSame(null));
        assertFalse(a.matches(null));

        // A track is the same by uri and title.
        AudioItem x = a.getItem(0);
        AudioItem retitled = new AudioItem("Other", null, x.uri, AudioItem.Type.ASSET);
        assertFalse(x.isSameAs(retitled));
        assertTrue(AudioItem.areSame(x, copy.getItem(0)));
        // Two nulls do not count as the same track.
        assertFalse(AudioItem.areSame(null, null));
        assertFalse(x.isSameAs(AudioItem.empty()));
        // indexOf finds no track that is the same as the empty item.
        assertEquals(-1, a.indexOf(AudioItem.empty()));
    }

    @Test
    public void savedFileAndParcelKeepEveryField() throws Exception {
        // Three tracks cover the three type tokens, and B's null description checks that a missing
        // description survives as null.
        Playlist p = new Playlist.PlaylistExpander("Owner", "Folder/sub").expand(
                new String[] {"a.mp3", "http://h.example.com/b.mp3", "http://h.example.com/live"},
                new String[] {"A", "B", "Live"}, new String[] {"about a", null, "on air"},
                new String[] {"asset", "url", "stream"}).build();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The four source fields get short values only so their restoring can be checked.
        p.titleSource = "t";
        p.fileSource = "f";
        p.descriptionSource = "d";
        p.typeSource = "y";
        p.setCurrentIndex(2);
        AudioItem b = p.getItem(1);
        b.album = "Album";
        b.artist = "Artist";
        b.year = "2001";

        // One loader saves the list as round.json in private files. A fresh loader then loads that
        // file and parses it into a new list.
        new Playlist.PlaylistLoader(p).save(app, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        Playlist q = loader.parse(app);

        // load records the file's modification time.
        assertEquals(app.getFileStreamPath("round.json").lastModified(), loader.lastModified);
        assertTrue(q.matches(p));
        assertEquals("Folder/sub", q.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals("t f d y", q.titleSource + " " + q.fileSource + " " + q.descriptionSource
                + " " + q.typeSource);
        for (int i = 0; i < 3; i++) {
            assertEquals(p.getItem(i).type, q.getItem(i).type);
            assertEquals(p.getItem(i).description, q.getItem(i).description);
        }
        assertNull(q.getItem(1).description);
        assertEquals("Album Artist 2001", q.getItem(1).album + " " + q.getItem(1).artist + " "
                + q.getItem(1).year);

        // The parcel (a Bundle and the ringtone service extra) carries the same fields.
        Parcel parcel = Parcel.obtain();
        b.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem c = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(c.isSameAs(b));
        // B is an http file with the "url" token, so its type is URL.
        assertEquals("Album Artist 2001 URL", c.album + " " + c.artist + " " + c.year + " "
                + c.type);
        assertNull(c.description);
    }

    @Test
    public void typeTokensAreMatchedLooselyAndUnknownOnesFollowTheFile() {
        // Five files but four tokens, so the fifth file has no token.
        Playlist p = new Playlist.PlaylistExpander("A", null).expand(
                new String[] {"a.mp3", "https://h.example.com/b.mp3", "http://h.example.com/c",
                        "d.mp3", "http://h.example.com/e.mp3"},
                new String[] {"A", "B", "C", "D", "E"}, new String[0],
                new String[] {"mp3", "bogus", " Stream ", "URL"}).build();
        // "mp3" is not a type token, so a.mp3's type follows its plain file name: ASSET.
        assertEquals(AudioItem.Type.ASSET, p.getItem(0).type);
        // "bogus" is unknown, and the https file makes the type URL.
        assertEquals(AudioItem.Type.URL, p.getItem(1).type);
        // Surrounding spaces and letter case are ignored.
        assertEquals(AudioItem.Type.STREAM, p.getItem(2).type);
        // The known token "URL" on the plain file d.mp3 gives URL, so a known token wins over the
        // file.
        assertEquals(AudioItem.Type.URL, p.getItem(3).type);
        assertEquals("missing token", AudioItem.Type.URL, p.getItem(4).type);
    }

    @Test
    public void cancelDuringAFeedFetchLeavesTheExpanderCancelled() throws Exception {
        LocalServer web = new LocalServer().serve("/feed.xml", 200, "application/rss+xml",
                ("<rss><channel><item><title>E1</title>"
                + "<enclosure url=\"http://h.example.com/1.mp3\"/></item></channel></rss>")
                .getBytes("UTF-8"), 300);
        try {
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("A", null);
            // The feed comes first and an asset after it, so a cancel during the fetch is seen to
            // drop the later entry as well.
            final String[] files = {web.url("/feed.xml"), "after.mp3"};
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    expander.expand(files, new String[] {"Feed", "After"}, new String[0],
                            new String[] {"podcast", "asset"});
                }
            });
            // Before expand runs, the expander reports pending.
            assertTrue(expander.isPending());
            worker.start();
            // Waits at most 200 polls of 5 ms, about one second, for pending to turn false. cancel
            // is then called while expand is under way.
            for (int i = 0; i < 200 && expander.isPending(); i++) {
                Thread.sleep(5);
            }
            expander.cancel();
            // join waits at most two seconds, and the next assertion fails if expand is still
            // running.
            worker.join(2000);
            assertFalse(worker.isAlive());
            // The manager reads this to report CANCELLED_EXPANDING.
            assertTrue(expander.isCancelled());
            // Nothing is kept, neither the feed's episode nor the asset after it.
            assertEquals(0, expander.build().size());
        } finally {
            web.close();
        }
    }
}
