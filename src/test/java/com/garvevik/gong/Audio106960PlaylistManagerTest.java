/*
 * Drives the playlist manager's jobs directly under Robolectric. Each job is handed to
 * onHandleIntent on the test's thread, and the main looper is idled so that local broadcasts
 * arrive. Each test starts with no cached playlist. setUp records every broadcast of the five
 * playlist actions, and through a preferences listener it records each status write together with
 * the loading, saving and expanding flags read at that moment. handle clears both records first,
 * so every assertion sees the output of one job only.
 */
package com.garvevik.gong;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static com.garvevik.gong.Audio106960_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio106960PlaylistManagerTest {

    private static final String FILE = "Audio106960_playlist.json";
    /**
     * Robolectric's application, which backs both the private file written by writeFile and the
     * preferences the status is kept in.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private Audio106960_PlaylistManager manager;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Before
    public void setUp() {
        setCachedPlaylist(null);
        // Only onCreate runs; the tests never go through onStartCommand's queue for jobs and call
        // onHandleIntent themselves.
        manager = Robolectric.buildService(Audio106960_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter(BROADCAST_ERROR);
        for (String action : new String[]{BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED})
            filter.addAction(action);
        // An intent that carries a category matches only a filter that lists it, so adding the
        // default category lets broadcasts sent with it reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Records each status written with what isLoading, isSaving and isExpanding tell of it
        listener = (prefs, key) -> statuses.add(getStatus(app) + ":" + (isLoading(app) ? "L" : "")
                + (isSaving(app) ? "S" : "") + (isExpanding(app) ? "E" : ""));
        // SharedPreferences holds its change listeners only weakly, so the field keeps this one
        // from being collected while the test runs.
        app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
    }

    // The empty playlist the screen hands the manager before an expand
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio106960/playlist_0";
        return expander.build();
    }

    private Intent intent(String action) {
        // Explicit component plus EXTRA_FILENAME, which names the file in the app's private files
        // directory, the same one writeFile writes.
        Intent intent = new Intent(action, null, app, Audio106960_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, FILE);
        return intent;
    }

    // Runs one job and returns the broadcasts' actions, status extras in brackets
    private List<String> handle(Intent intent) {
        received.clear();
        statuses.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so nothing reaches received until the
        // looper is idled.
        shadowOf(getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent i : received)
            actions.add(i.getAction().replaceAll(".*\\.", "") + (i.hasExtra(EXTRA_STATUS) ? "[" + i.getStringExtra(EXTRA_STATUS) + "]" : ""));
        return actions;
    }

    private void writeFile(String text) throws Exception {
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void expandSavesThenLoadReadsTheSameItems() {
        Playlist base = screenPlaylist();
        // Expanding works on the cached playlist, so the screen's empty one has to be cached
        // first.
        setCachedPlaylist(base);
        Intent expand = intent(ACTION_EXPAND_PLAYLIST);
        expand.putExtra(EXTRA_FILES_RES_ID, R.array.Audio106960_track_files);
        expand.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio106960_track_titles);
        expand.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio106960_track_descriptions);
        expand.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio106960_track_types);
        // With this flag the expand job goes on to save, which is why two broadcasts follow one
        // intent.
        expand.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));
        assertEquals(base.id, received.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(asList("EXPANDING:LSE", "EXPANDED:", "SAVING:S", "SAVED:"), statuses);
        Playlist expanded = getCachedPlaylist();
        // After growing to two items, the expanded playlist still matches the empty one it came
        // from.
        assertTrue(expanded.matches(base));
        assertEquals(2, expanded.size());
        assertEquals(new AudioItem("gong.wav", "Gong", "A low gong", AudioItem.TrackType.AUDIO_FILE), expanded.getItem(1));

        // With no cached copy, the load has to read the file the expand saved.
        setCachedPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), handle(intent(ACTION_LOAD_PLAYLIST)));
        assertEquals(asList("LOADING:L", "FRESH:"), statuses);
        assertEquals(expanded.items, getCachedPlaylist().items);
        assertTrue(getCachedPlaylist().matches(base));
    }

    @Test
    public void loadReportsNotFoundStaleAndUnreadableFiles() throws Exception {
        assertEquals(asList("PLAYLIST_NOT_LOADED[NOT_FOUND]"), handle(intent(ACTION_LOAD_PLAYLIST)));
        assertEquals(PlaylistStatus.NOT_FOUND, getStatus(app));

        // Saved at time 0: stale for the default 24 hours, fine when the age check is off
        writeFile("{\"timestamp\":0,\"id\":\"Audio106960/playlist_0\",\"currentIndex\":-1,\"items\":[]}");
        assertEquals(asList("PLAYLIST_NOT_LOADED[STALE]"), handle(intent(ACTION_LOAD_PLAYLIST)));
        // createLoadIntent builds a load with the age check off, so the same old file now loads.
        assertEquals(asList("PLAYLIST_LOADED"), handle(createLoadIntent(app, FILE)));
        assertEquals("Audio106960/playlist_0", getCachedPlaylist().id);

        // The JSON is cut off partway, so parsing fails and the load reports ERROR_LOADING rather
        // than NOT_FOUND.
        writeFile("{\"timestamp\":");
        assertEquals(asList("PLAYLIST_NOT_LOADED[ERROR_LOADING]"), handle(intent(ACTION_LOAD_PLAYLIST)));
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(app));
    }

    @Test
    public void saveWritesTheCachedPlaylistOrReportsAnError() {
        // With no cached playlist to write, the save answers with an ERROR broadcast rather than
        // PLAYLIST_SAVED.
        assertEquals(asList("ERROR[ERROR_SAVING]"), handle(intent(ACTION_SAVE_PLAYLIST)));
        assertEquals(PlaylistStatus.ERROR_SAVING, getStatus(app));

        Playlist playlist = screenPlaylist();
        playlist.items.add(new AudioItem("bell.wav", "Bell", "", AudioItem.TrackType.AUDIO_FILE));
        setCachedPlaylist(playlist);
        assertEquals(asList("PLAYLIST_SAVED"), handle(intent(ACTION_SAVE_PLAYLIST)));
        assertEquals(FILE, received.get(0).getStringExtra(EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsTheJobs() {
        Playlist base = screenPlaylist();
        setCachedPlaylist(base);
        // Once the cancel has come through onStartCommand, the jobs handled afterwards report
        // cancelled instead of running: the expand below and then the load.
        manager.onStartCommand(intent(ACTION_CANCEL_PLAYLIST_ACTION), 0, 1);
        assertEquals(asList("ERROR[CANCELLED_EXPANDING]"), handle(intent(ACTION_EXPAND_PLAYLIST)));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));
        // A cancelled expand leaves the very same cached object in place.
        assertSame(base, getCachedPlaylist());
        assertEquals(asList("ERROR[CANCELLED_LOADING]"), handle(intent(ACTION_LOAD_PLAYLIST)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus(app));
    }
}
