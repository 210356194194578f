/*
 * Checks Playlist navigation under each repeat and shuffle mode, index handling and matching,
 * AudioItem kinds and parceling, the remote-track check of isExpandable, and a JSON save and load
 * through Playlist.Serializer. Most tests start from threeTracks, a playlist built by
 * PlaylistExpander, and moves runs compact step strings that pair each move with its expected
 * result and index. The serializer tests compare every field after a round trip and check the
 * FAULTED state on a missing or malformed file.
 */
package com.garvevik.gong;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import static com.garvevik.gong.Playlist.AdvanceReason.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Tracks a, b and c with flags 0, 1 and 0, so only b gets the flag that itemKindsAndParcel
     * shows to mean a live stream.
     */
    private Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio106960/playlist_0";
        expander.setTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                new String[]{"0", "1", "0"});
        expander.repeatMode = repeatMode;
        return expander.build();
    }

    // Steps "move moved index"; moves: n next, c track completed, p previous
    private static void moves(Playlist p, String... steps) {
        for (String step : steps) {
            char move = step.charAt(0);
            boolean moved = move == 'p' ? p.previous() : p.next(move == 'n' ? MANUAL : TRACK_COMPLETED);
            // The step itself is the failure message; the expected text is everything after the
            // move letter, such as "t 1".
            assertEquals(step, step.substring(2), (moved ? "t " : "f ") + p.getCurrentIndex());
        }
    }

    @Test
    public void nextAndPreviousWrapOnlyForRepeatAll() {
        Playlist p = threeTracks(Playlist.RepeatMode.OFF);
        // With OFF, neither end wraps: previous at 0 and next or completion at 2 all return false.
        moves(p, "p t 0", "p f 0", "n t 1", "c t 2", "c f 2", "n f 2");
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK: a completed track at 2 returns true and stays at 2, but a manual next at the
        // end still fails.
        moves(p, "c t 2", "n f 2", "p t 1", "p t 0", "p f 0", "n t 1");
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From 1: completion moves to 2, next wraps to 0, and previous wraps back to 2.
        moves(p, "c t 2", "n t 0", "p t 2");
        p.setCurrentIndex(-1);
        // From index -1, next starts at the first track.
        moves(p, "n t 0");

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Ten alternating shuffled moves must each succeed and land on a different valid index.
        for (int i = 0; i < 10; i++) {
            int before = p.getCurrentIndex();
            assertTrue(i % 2 == 0 ? p.next(MANUAL) : p.previous());
            assertTrue(before != p.getCurrentIndex() && p.isValidIndex(p.getCurrentIndex()));
        }
    }

    @Test
    public void indexesAndMatches() {
        Playlist p = threeTracks(Playlist.RepeatMode.OFF), q = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(p.isValidIndex(2) && !p.isValidIndex(3) && !p.isValidIndex(-1));
        assertNull(p.getItem(3));
        p.setCurrentIndex(5);
        // After the out-of-range setCurrentIndex(5), index -1 is still not reported as current.
        assertFalse(p.isCurrentIndex(-1));
        // Matching ignores items and repeat mode; a different id or null does not match.
        q.items.clear();
        assertTrue(p.matches(q));
        q.id = "other";
        assertFalse(p.matches(q) || p.matches(null));
    }

    @Test
    public void itemKindsAndParcel() {
        AudioItem local = new AudioItem("bell.wav", "Bell", "", AudioItem.TrackType.fromFlag("0"));
        AudioItem remote = new AudioItem("HTTPS://x/b.mp3", "B", "", AudioItem.TrackType.fromFlag("1"));
        // A plain name is an asset; uppercase HTTPS still counts as remote and cacheable.
        assertTrue(local.isAsset() && !local.isRemote() && !local.isCacheable() && !local.trackType.isLiveStream());
        assertTrue(!remote.isAsset() && remote.isRemote() && remote.isCacheable() && remote.trackType.isLiveStream());
        // Absolute paths and content URIs are not assets.
        assertFalse(new AudioItem("/sdcard/a.mp3", null, null, null).isAsset());
        assertFalse(new AudioItem("content://media/1", null, null, null).isAsset());

        remote.year = "1999";
        Parcel parcel = Parcel.obtain();
        remote.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The parcel copy, including year, is equal to the original.
        assertEquals(remote, AudioItem.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void isExpandableWhenATrackIsRemote() {
        // The app's own resources give no remote track.
        assertFalse(Playlist.isExpandable(app));
        Resources res = app.getResources();
        final Resources remote = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Every string array lookup returns one asset and one https URL, and the https
                // entry makes the playlist expandable.
                return new String[]{"bell.wav", "https://example.com/a.mp3"};
            }
        };
        assertTrue(Playlist.isExpandable(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return remote;
            }
        }));
    }

    @Test
    public void serializerRoundTripsEveryField() throws Exception {
        Playlist p = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        p.title = "T";
        p.summary = "S";
        p.icon = "ic";
        p.label = "L";
        p.assetFolder = "sounds";
        p.ownerClassName = "Owner";
        p.source = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.playbackState = AudioService.State.Paused;
        p.properties.put("k", "v");
        p.getItem(2).album = "Album";
        p.setCurrentIndex(2);

        // Lower bound for the saved timestamp.
        long before = System.currentTimeMillis();
        new Playlist.Serializer(p).save(app, "t.json");
        Playlist.Serializer loader = new Playlist.Serializer();
        loader.load(app, "t.json");
        assertEquals(Playlist.Serializer.State.FINISHED, loader.state);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist q = new Playlist(loader, app);
        assertEquals(fields(p), fields(q));
        // Items are compared too, so album on track 2 must survive the round trip.
        assertEquals(p.items, q.items);
    }

    private static String fields(Playlist p) {
        return Arrays.asList(p.id, p.name, p.title, p.summary, p.description, p.icon, p.label, p.assetFolder,
                p.ownerClassName, p.type, p.source, p.shuffleMode, p.repeatMode, p.playbackState, p.properties,
                p.getCurrentIndex()).toString();
    }

    @Test
    public void loadFaultsOnAMissingOrInvalidFile() throws Exception {
        Playlist.Serializer loader = new Playlist.Serializer();
        try {
            // A missing file throws FileNotFoundException and leaves the loader FAULTED.
            loader.load(app, "missing.json");
            fail();
        } catch (FileNotFoundException e) {
            assertEquals(Playlist.Serializer.State.FAULTED, loader.state);
        }
        // Valid JSON, but a type that is no Playlist.Type
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":1,\"currentIndex\":0,\"type\":\"X\"}".getBytes("UTF-8"));
        }
        loader = new Playlist.Serializer();
        try {
            loader.load(app, "bad.json");
            fail();
        } catch (IOException e) {
            // A bad type fails as a plain IOException, not as a missing file, and still leaves the
            // loader FAULTED.
            assertFalse(e instanceof FileNotFoundException);
            assertEquals(Playlist.Serializer.State.FAULTED, loader.state);
        }
    }
}
