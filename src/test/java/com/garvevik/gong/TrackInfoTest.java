/*
 * Checks the Audio106960 screen's context menu: the track info dialog for assets and live streams,
 * and setting a track as ringtone, notification or alarm sound through SetRingtoneService.
 * screen() binds the two services, builds the activity and hands it a cached playlist through the
 * PLAYLIST_LOADED broadcast; choose() then delivers menu picks as Android would. A local HTTP
 * server answers stream status requests and counts them, and the Media provider records rows
 * inserted for the copied tracks. Broadcasts from SetRingtoneService are kept by their last action
 * segment, and runRingtoneService runs the intents it was started with.
 */
package com.garvevik.gong;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio106960 screen;
    private HttpServer server;
    /**
     * Written by the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile String statusPage;
    /**
     * Incremented on the handler thread, read by the test after the lookups finish.
     */
    private volatile int requests;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern strips everything up to the last dot, leaving only the final
                // segment of the action.
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // The screens and services built here stay registered: later tests get a new broadcast manager
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    // The screen with the sample tracks (0 bell, 1 gong) and extra items, handed over as the manager does
    private void screen(AudioItem... extra) {
        bindable(new Intent("com.garvevik.gong.soundboard.action.START", null, app, SoundboardService.class),
                Robolectric.buildService(SoundboardService.class).create().get());
        bindable(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
        screen = Robolectric.buildActivity(Audio106960.class).setup().get();
        Resources r = app.getResources();
        // Built from the same resource arrays the manager uses, giving bell at index 0 and gong at
        // index 1.
        Playlist playlist = new Playlist.Expander("Audio106960/playlist_0", "Audio106960/playlist_0").addItems(
                r.getStringArray(R.array.Audio106960_track_files), r.getStringArray(R.array.Audio106960_track_titles),
                r.getStringArray(R.array.Audio106960_track_descriptions), r.getStringArray(R.array.Audio106960_track_types)).build();
        for (AudioItem item : extra) {
            // Extras are appended after the sample tracks, so the first one sits at index 2.
            playlist.items.add(item);
        }
        Audio106960_PlaylistManager.setCachedPlaylist(playlist);
        Intent loaded = new Intent("com.garvevik.gong.Audio106960.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent with the default category, as the manager's own broadcast is.
        LocalBroadcastManager.getInstance(app).sendBroadcast(loaded);
        shadowOf(getMainLooper()).idle();
    }

    private void bindable(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    // A context menu choice as Android delivers it
    private void choose(int group, int position) {
        // The item id is the track position; the group picks the action, which the tests use as 1
        // ringtone, 2 notification, 3 alarm and 6 track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    // Waits (bounded) for the background lookup to end in the info dialog. Robolectric's removeDialog
    // forgets a dialog without dismissing it, and it prepares a dialog only on creating it.
    private Dialog infoDialog() throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 seconds, for the background lookup to finish.
        for (int i = 0; i < 100 && !screen.trackInfoShowing; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(screen.trackInfoShowing);
        // The tests treat dialog id 3 as the wait dialog and id 2 as the info dialog.
        assertNull("wait dialog removed", shadowOf(screen).getDialogById(3));
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    // A shown line of the info dialog, null when hidden
    private static String line(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Null for a hidden line, so asserts can tell a hidden line from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void serve() throws Exception {
        // Port 0 picks a free port; stream() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            // As a stream server: the status page at /7.html, for browsers only
            boolean page = statusPage != null && "/7.html".equals(exchange.getRequestURI().getPath())
                    && exchange.getRequestHeaders().getFirst("User-Agent").contains("Mozilla");
            // Anything else gets a 500 with body "no", so a lookup gets the page only by asking
            // for /7.html with a browser user agent.
            byte[] body = (page ? statusPage : "no").getBytes("UTF-8");
            exchange.sendResponseHeaders(page ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static AudioItem stream(int port) {
        // Path /live on the local server, typed LIVE_STREAM.
        return new AudioItem("http://127.0.0.1:" + port + "/live", "Radio", "Talk",
                AudioItem.TrackType.LIVE_STREAM);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        screen();
        choose(6, 0);
        Dialog wait = ShadowDialog.getLatestDialog();
        // The wait shows as a ProgressDialog as soon as the item is chosen.
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        Dialog dialog = infoDialog();
        assertEquals("Bell", line(dialog, R.id.title_text));
        assertEquals("A short high bell", line(dialog, R.id.description_text));
        // A file has no stream data: no status lines
        assertNull(line(dialog, R.id.shoutcast_text));
        // The finished task is no longer held by the screen.
        assertNull(screen.pendingTrackTask);
    }

    @Test
    public void trackInfoOfAMissingAssetClosesTheWaitWithAToast() {
        screen(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.AUDIO_FILE));
        // Index 2 is the missing asset: the wait dialog goes away, a toast appears and no item
        // stays pending.
        choose(6, 2);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(app.getString(R.string.could_not_get_metadata), ShadowToast.getTextOfLatestToast());
        assertNull(screen.pendingTrackItem);
    }

    @Test
    public void cancellingTheWaitStopsTheLookup() {
        List<Runnable> held = new ArrayList<>();
        // Queues the background work instead of running it, so the wait can be cancelled before
        // the lookup starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        screen();
        choose(6, 1);
        TrackInfoTask task = screen.pendingTrackTask;
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();
        // Running the held work only after the cancel shows that the cancelled task opens no info
        // dialog.
        held.forEach(Runnable::run);
        shadowOf(getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.trackInfoShowing);
    }

    @Test
    public void trackInfoOfALiveStreamReadsTheServersStatusPage() throws Exception {
        serve();
        screen(stream(server.getAddress().getPort()));
        String eol = System.getProperty("line.separator");
        // Traced from the asserts: fields 1 to 6 are listeners 3, online flag 1, peak 7, maximum
        // 100, unique 5 and bitrate 128; the rest, commas included, is the song title.
        statusPage = "<html><head><meta http-equiv=\"Pragma\"></head><body>3,1,7,100,5,128,Duo - Song, Part 2</body></html>";
        choose(6, 2);
        Dialog dialog = infoDialog();
        // The song title follows the track title after a blank line.
        assertEquals("Radio" + eol + eol + "Duo - Song, Part 2", line(dialog, R.id.title_text));
        assertEquals("Stream is online" + eol + "Listeners: 3 (5 unique)" + eol + "Peak listeners: 7" + eol
                + "Maximum listeners: 100" + eol + "Bitrate: 128 kbps", line(dialog, R.id.shoutcast_text));
        dialog.cancel();
        shadowOf(getMainLooper()).idle();

        // An online flag of 0 reads as offline, and an empty song title leaves just "Radio".
        statusPage = "<html><body>0,0,7,100,0,64,</body></html>";
        choose(6, 2);
        infoDialog();
        assertEquals("Radio", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.startsWith("Stream is offline" + eol + "Listeners: 0 (0 unique)"));
        // One request per lookup: a successful status read is fetched again next time.
        assertEquals(2, requests);
    }

    @Test
    public void aFailingStreamServerGivesAnEmptyInfoAndIsNotAskedAgain() throws Exception {
        serve();
        screen(stream(server.getAddress().getPort()));
        choose(6, 2);
        Dialog dialog = infoDialog();
        assertEquals("Radio", line(dialog, R.id.title_text));
        assertNull(line(dialog, R.id.shoutcast_text));
        dialog.cancel();
        shadowOf(getMainLooper()).idle();

        choose(6, 2);
        infoDialog();
        assertEquals("", screen.trackInfoShoutcast);
        // After a failure the second lookup sends no request and shows an empty status.
        assertEquals(1, requests);
    }

    // MediaStore's part: keeps the inserted rows, tells their MIME type
    public static class Media extends ContentProvider {
        /**
         * Keyed by the row URI that insert returns.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Row ids count up from 1 in insertion order.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }
        @Override public String getType(Uri uri) {
            // Strips any user id from the authority so such a URI still finds its row.
            ContentValues row = rows.get(getUriWithoutUserId(uri));
            return row == null ? null : row.getAsString(MIME_TYPE);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    // Hands the started SetRingtoneService intents to the service; false when there were none
    private boolean runRingtoneService() {
        shadowOf(getMainLooper()).idle();
        boolean started = false;
        // Drains every started service; intents for other services are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                // onHandleIntent runs synchronously, so its broadcasts have been sent once it
                // returns.
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
                started = true;
            }
        }
        shadowOf(getMainLooper()).idle();
        return started;
    }

    private void allowSetting() {
        // Both mounted storage and these permissions are needed; the refusal test removes the
        // storage later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmMakesTheCopiedTrackTheDefault() throws Exception {
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        allowSetting();
        screen();
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            broadcasts.clear();
            // Position i % 2 gives bell, gong, bell for ringtone, notification and alarm, matching
            // the expected names.
            choose(i + 1, i % 2);
            assertTrue(runRingtoneService());
            assertEquals("[RINGTONE_SET]", broadcasts.toString());
            // The default URI for the type must point at the row inserted for the copy.
            ContentValues row = media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            String name = i == 1 ? "gong.wav" : "bell.wav";
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), name);
            assertEquals(copy.getAbsolutePath(), row.getAsString(DATA));
            assertEquals(i == 1 ? "Gong" : "Bell", row.getAsString(TITLE));
            assertEquals("audio/x-wav", row.getAsString(MIME_TYPE));
            for (int f = 0; f < 3; f++) {
                // Only the flag for the chosen kind is true; the other two are false.
                assertEquals(flags[f], f == i, row.getAsBoolean(flags[f]));
            }
            try (InputStream asset = app.getAssets().open(name)) {
                // The copy has the asset's full length.
                assertEquals(asset.available(), copy.length());
            }
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedIsReportedAsAnError() {
        allowSetting();
        screen(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.AUDIO_FILE));
        // Notification sound for the missing asset: the copy fails, ERROR is broadcast and no
        // default is set.
        choose(2, 2);
        assertTrue(runRingtoneService());
        assertEquals("[ERROR]", broadcasts.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsShowTheirToastAndSetNothing() {
        allowSetting();
        // Port 1 is never contacted: the live stream is refused as an alarm sound before any
        // lookup.
        screen(stream(1));
        choose(3, 2);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertFalse(runRingtoneService());

        // With no phone the ringtone is refused.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(runRingtoneService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(2, 0);
        assertEquals("No storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
        assertFalse(runRingtoneService());
        // No refusal started the service, so nothing was broadcast.
        assertTrue(broadcasts.isEmpty());
    }
}
