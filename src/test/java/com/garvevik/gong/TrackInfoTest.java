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
import android.provider.MediaStore;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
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
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio106960 screen;
    private HttpServer server;
    private volatile String statusPage;
    private volatile int requests;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    // The screen with the sample tracks (0 bell, 1 gong) and extra items, handed over as the playlist manager does
    private void screen(AudioItem... extra) {
        bindable(new Intent("com.garvevik.gong.soundboard.action.START", null, app, SoundboardService.class),
                Robolectric.buildService(SoundboardService.class).create().get());
        bindable(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
        screen = Robolectric.buildActivity(Audio106960.class).setup().get();
        Resources res = app.getResources();
        Playlist playlist = new Playlist.Expander("Audio106960/playlist_0", "Audio106960/playlist_0").addItems(
                res.getStringArray(R.array.Audio106960_track_files), res.getStringArray(R.array.Audio106960_track_titles),
                res.getStringArray(R.array.Audio106960_track_descriptions), res.getStringArray(R.array.Audio106960_track_types)).build();
        for (AudioItem item : extra) {
            playlist.items.add(item);
        }
        Audio106960_PlaylistManager.setCachedPlaylist(playlist);
        Intent loaded = new Intent("com.garvevik.gong.Audio106960.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(loaded);
        shadowOf(getMainLooper()).idle();
    }

    private void bindable(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    // A context menu choice as Android delivers it
    private void choose(int group, int position) {
        new Throwable("DBG choose").printStackTrace(System.out);
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        shadowOf(getMainLooper()).idle();
    }

    // Waits (bounded) for the lookup on its background thread to end in the info dialog
    private Dialog infoDialog() throws InterruptedException {
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse("still waiting", dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    // A shown line of the info dialog, null when hidden
    private static String line(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            // Like a stream server: the status page only at /7.html and only for a browser
            boolean page = statusPage != null && "/7.html".equals(exchange.getRequestURI().getPath())
                    && exchange.getRequestHeaders().getFirst("User-Agent").contains("Mozilla");
            byte[] body = (page ? statusPage : "no").getBytes("UTF-8");
            exchange.sendResponseHeaders(page ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private AudioItem stream() {
        return new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio", "Talk all day",
                AudioItem.TrackType.LIVE_STREAM);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        screen();
        choose(6, 0);
        for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("DBG " + d + " " + d.isShowing());
        try { Thread.sleep(500); } catch (Exception e) {}
        shadowOf(getMainLooper()).idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("DBG " + d + " " + d.isShowing()+ " " + screen.trackInfoShowing);
        System.out.println("DBG latest " + ShadowDialog.getLatestDialog() + " " + screen.pendingTrackTask + " " + ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog dialog = infoDialog();
        assertEquals("Bell", line(dialog, R.id.title_text));
        assertEquals("A short high bell", line(dialog, R.id.description_text));
        // A file has no stream data: no status lines
        assertNull(line(dialog, R.id.shoutcast_text));
        assertNull(screen.pendingTrackTask);
    }

    @Test
    public void trackInfoOfAMissingAssetClosesTheWaitWithAToast() {
        screen(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.AUDIO_FILE));
        choose(6, 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.could_not_get_metadata), ShadowToast.getTextOfLatestToast());
        assertNull(screen.pendingTrackItem);
    }

    @Test
    public void cancellingTheWaitStopsTheLookup() throws Exception {
        screen();
        choose(6, 1);
        TrackInfoTask task = screen.pendingTrackTask;
        ShadowDialog.getLatestDialog().cancel();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(task.isCancelled());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.trackInfoShowing);
    }

    @Test
    public void trackInfoOfALiveStreamReadsTheServersStatusPage() throws Exception {
        serve();
        screen(stream());
        String eol = System.getProperty("line.separator");
        statusPage = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,7,100,5,128,Duo - Song, Part 2</body></html>";
        choose(6, 2);
        Dialog dialog = infoDialog();
        assertEquals("Radio" + eol + eol + "Duo - Song, Part 2", line(dialog, R.id.title_text));
        assertEquals("Stream is online" + eol + "Listeners: 3 (5 unique)" + eol + "Peak listeners: 7" + eol
                + "Maximum listeners: 100" + eol + "Bitrate: 128 kbps", line(dialog, R.id.shoutcast_text));
        assertEquals("Talk all day", line(dialog, R.id.description_text));
        dialog.dismiss();

        statusPage = "<html><body>0,0,7,100,0,64,</body></html>";
        choose(6, 2);
        dialog = infoDialog();
        assertEquals("Radio", line(dialog, R.id.title_text));
        assertTrue(line(dialog, R.id.shoutcast_text).startsWith("Stream is offline" + eol + "Listeners: 0 (0 unique)"));
        assertEquals(2, requests);
    }

    @Test
    public void aFailingStreamServerGivesAnEmptyInfoAndIsNotAskedAgain() throws Exception {
        serve();
        screen(stream());
        choose(6, 2);
        Dialog dialog = infoDialog();
        assertEquals("Radio", line(dialog, R.id.title_text));
        assertNull(line(dialog, R.id.shoutcast_text));
        assertEquals(stream().uri, screen.lastBadHtml);
        dialog.dismiss();

        choose(6, 2);
        assertTrue(infoDialog().isShowing());
        assertEquals(1, requests);
    }

    /** MediaStore's part: keeps the inserted rows and tells their MIME type. */
    public static class Media extends ContentProvider {
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }
        @Override public String getType(Uri uri) {
            ContentValues row = rows.get(getUriWithoutUserId(uri));
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    // Hands each SetRingtoneService start to the service as Android would; false when none was started
    private boolean runRingtoneService() {
        boolean started = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
                started = true;
            }
        }
        shadowOf(getMainLooper()).idle();
        return started;
    }

    private void allowSetting() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmMakesTheCopiedTrackTheDefault() throws Exception {
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        allowSetting();
        screen();
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                null, MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, null, Environment.DIRECTORY_ALARMS};
        int[][] choices = {{1, 0, RingtoneManager.TYPE_RINGTONE}, {2, 1, RingtoneManager.TYPE_NOTIFICATION}, {3, 0, RingtoneManager.TYPE_ALARM}};
        for (int[] choice : choices) {
            broadcasts.clear();
            choose(choice[0], choice[1]);
            assertTrue(runRingtoneService());
            assertEquals("[RINGTONE_SET]", broadcasts.toString());
            int type = choice[2];
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            ContentValues row = media.rows.get(uri);
            String name = choice[1] == 0 ? "bell.wav" : "gong.wav";
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[type - 1]), name);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(choice[1] == 0 ? "Bell" : "Gong", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            for (String column : columns) {
                if (column != null) {
                    assertEquals(column, column.equals(columns[type - 1]), row.getAsBoolean(column));
                }
            }
            try (InputStream asset = app.getAssets().open(name)) {
                assertEquals(asset.available(), copy.length());
            }
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedIsReportedAsAnError() {
        allowSetting();
        screen(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.AUDIO_FILE));
        choose(2, 2);
        assertTrue(runRingtoneService());
        assertEquals("[ERROR]", broadcasts.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsShowTheirToastAndSetNothing() throws Exception {
        serve();
        allowSetting();
        screen(stream());
        choose(3, 2);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertFalse(runRingtoneService());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(runRingtoneService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(2, 0);
        assertEquals("No storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
        assertFalse(runRingtoneService());
        assertEquals(0, requests);
        assertTrue(broadcasts.isEmpty());
    }
}
