/*
 * Drives SoundboardService under Robolectric by handing intents straight to onStartCommand and
 * draining the main looper, then checks its playback state, position, foreground notification and
 * the local broadcasts it sends. setUp gives each asset and the stream URL shadow media info,
 * records each newly created shadow player in lastPlayer, and collects every matching broadcast in
 * got, which states() and last() read back. Most tests share a two-track playlist (bell, gong)
 * with repeat off and sequential order. The last test goes through AudioService and the playlist
 * manager instead, to follow a play request that must first wait for its playlist to load.
 */
package com.garvevik.gong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Prefixes only: action and extra names are built by appending a name, as in ACTION + "PAUSE".
     */
    private static final String ACTION = "com.garvevik.gong.soundboard.action.";
    private static final String EXTRA = "com.garvevik.gong.extra.";
    private static final String URL = "http://127.0.0.1/radio.mp3";

    private Application app;
    private SoundboardService service;
    private Playlist playlist;
    /**
     * Replaced each time the service creates a player, so tests compare identities to tell whether
     * a player was reused or rebuilt.
     */
    private ShadowMediaPlayer lastPlayer;
    /**
     * Every broadcast in delivery order; only the error test clears it between cases.
     */
    private final List<Intent> got = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Assets are played from a descriptor into the resource apk: name them by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so idling 1000 ms
        // ends a track and idling 400 ms puts the position at exactly 400.
        ShadowMediaPlayer.addMediaInfo(asset("bell.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(asset("gong.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Runs for each player created after this point, including the ones the service makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter("com.garvevik.gong.broadcast.STATE_CHANGED");
        filter.addAction("com.garvevik.gong.broadcast.POSITION_CHANGED");
        filter.addAction("com.garvevik.gong.broadcast.TRACK_CHANGED");
        filter.addAction("com.garvevik.gong.broadcast.ERROR");
        // An intent that carries a category matches only a filter that lists it, so this admits
        // broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Only create() runs; send() and play() call onStartCommand directly instead of going
        // through startService.
        service = Robolectric.buildService(SoundboardService.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "sounds";
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Four parallel arrays (files, titles, descriptions, track types): index i of each
        // describes track i, so track 1 is gong.wav titled Gong.
        expander.setTracks(new String[] {"bell.wav", "gong.wav"}, new String[] {"Bell", "Gong"},
                new String[] {"", ""}, new String[] {"0", "0"});
        playlist = expander.build();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // Drops the descriptor transform set in setUp so it does not leak into other test classes.
        DataSource.reset();
    }

    /**
     * Builds the same key the service's player gets for the asset, so info and exceptions
     * registered under it match; the transform turns it into "asset@" plus the start offset.
     */
    private DataSource asset(String name) throws IOException {
        AssetFileDescriptor fd = app.getAssets().openFd(name);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // Only the offset and length are needed for the key, so the descriptor can be closed at
        // once.
        fd.close();
        return source;
    }

    private void send(String action) {
        // Every call uses flags 0 and start id 1; idling afterwards lets posted work and
        // broadcasts land before the asserts.
        service.onStartCommand(new Intent(ACTION + action), 0, 1);
        idle();
    }

    private void play(int index) {
        Intent intent = new Intent(ACTION + "PLAY");
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        // The player type is echoed back in the STATE_CHANGED broadcast, as the first test checks.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 1);
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        // Runs only tasks already due; tests that need playback time to pass use idleFor, which
        // also advances the shadow players' clocks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * In broadcast order, so a fresh start reads [Preparing, Playing].
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /**
     * The latest broadcast whose action ends with the given name, or null when none arrived.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : got) {
            if (intent.getAction().endsWith(broadcast)) {
                found = intent;
            }
        }
        return found;
    }

    private String notificationText() {
        return shadowOf(service).getLastForegroundNotification().extras.getString(NotificationCompat.EXTRA_TITLE);
    }

    @Test
    public void playStartsTheChosenTrackAndPlayAgainRestartsIt() {
        // -1 means nothing is loaded yet.
        assertEquals(-1, service.getPosition());
        play(1);

        assertEquals(AudioService.State.Playing, service.getPlaybackState());
        assertEquals("gong.wav", service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertNotNull(last("TRACK_CHANGED"));
        // The service posts its notification under id 2; AudioService in the last test uses id 1.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Gong (playing)", notificationText());
        assertEquals("Gong", service.getNowPlayingText());

        // PLAY on the playing track goes back to 0 on the same player.
        ShadowMediaPlayer player = lastPlayer;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(400, service.getPosition());
        play(1);
        // Same player object: playing the current track again seeks to 0 instead of preparing a
        // new player.
        assertSame(player, lastPlayer);
        assertEquals(0, service.getPosition());
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertTrue(service.isPlaying());
    }

    @Test
    public void controlsActOnThePlayerAndBroadcastTheirState() {
        play(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send("PAUSE");
        assertTrue(service.isPaused());
        // Pausing after 300 ms broadcasts the position it stopped at.
        assertEquals(300, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals("Bell (paused)", notificationText());
        send("PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        assertEquals(300, service.getPosition());
        send("PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());

        // SKIP from a paused bell moves to gong and starts it playing.
        send("SKIP");
        assertEquals("gong.wav", service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getPlaybackState());
        send("REWIND");
        assertEquals("bell.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // The stream address travels as the intent's data, not as an extra.
        Intent url = new Intent(ACTION + "URL", Uri.parse(URL));
        service.onStartCommand(url, 0, 1);
        idle();
        assertEquals(URL, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());

        send("STOP");
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", states().get(states().size() - 1));
        // STOP also leaves the foreground and stops the service itself.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.hasNowPlaying());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void unpluggedHeadphonesPauseAndLeaveAStoppedPlayerAlone() {
        // Sent as a system broadcast while nothing plays: the service stays stopped and broadcasts
        // nothing.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertTrue(service.isStopped());
        assertTrue(got.isEmpty());

        play(0);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertTrue(service.isPaused());
    }

    @Test
    public void repeatModeDecidesAtTheEndOfATrack() {
        // OFF: on to the next track, then stop after the last one
        play(0);
        // 1000 ms is one full track, so bell ends and gong follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("gong.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        // A second 1000 ms ends gong, the last track, and with repeat OFF playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());

        // ALL_TRACKS wraps from the last index, 1, back to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        ShadowMediaPlayer player = lastPlayer;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK replays track 0 on a newly created player rather than the old one.
        assertNotSame(player, lastPlayer);
        assertEquals(AudioService.State.Playing, service.getPlaybackState());
    }

    @Test
    public void aTrackThatCannotBePlayedBroadcastsAnError() throws IOException {
        // Makes setting the data source for gong fail, so the error comes before playback; the
        // message is built from the track title.
        ShadowMediaPlayer.addException(asset("gong.wav"), new IOException("bad file"));
        play(1);
        assertEquals("Unable to play Gong", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        got.clear();
        play(0);
        // The second failure happens during playback, through the error listener, and also resets
        // the position to -1.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        assertEquals("Unable to play Bell", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void focusIsRequestedOnPlayAndAbandonedOnStop() {
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        play(0);
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.audioFocusRequest.getFocusGain());
        assertEquals(AudioService.AudioFocus.Focused, service.audioFocus);

        // Losing the focus for a while pauses; getting it back resumes.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPaused());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        send("STOP");
        // The abandoned request is the very object requested on play.
        assertSame(request.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.AudioFocus.NoFocus, service.audioFocus);
    }

    @Test
    public void playWithoutAPlaylistLoadsItThenPlays() {
        // A separate AudioService with no playlist set, so PLAY has to ask for one.
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        Intent load = new Intent(Audio106960_PlaylistManager.ACTION_LOAD_PLAYLIST, null, app, Audio106960_PlaylistManager.class);
        Intent intent = new Intent("com.garvevik.gong.audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", 1);
        intent.putExtra(EXTRA + "PLAYLIST_ID", "sounds");
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        audioService.onStartCommand(intent, 0, 1);
        idle();
        // Without the playlist the service stays stopped and fires the pending intent, which shows
        // up as a started service.
        assertTrue(audioService.isStopped());
        assertEquals(Audio106960_PlaylistManager.ACTION_LOAD_PLAYLIST,
                shadowOf(app).getNextStartedService().getAction());

        Playlist other = new Playlist.PlaylistExpander(app).build();
        other.id = "other";
        // A loaded playlist whose id differs from the requested "sounds" is ignored.
        AudioService.onPlaylistLoaded(other);
        idle();
        assertNull(audioService.getPlaylist());

        // The manager's EXPAND of the empty seed hands the service the expanded playlist.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.name = "sounds";
        // The cached seed is named "sounds", the id the pending PLAY waits for.
        Audio106960_PlaylistManager.setCachedPlaylist(seed.build());
        Intent expand = new Intent(Audio106960_PlaylistManager.ACTION_EXPAND_PLAYLIST);
        expand.putExtra(Audio106960_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio106960_track_files);
        expand.putExtra(Audio106960_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio106960_track_titles);
        expand.putExtra(Audio106960_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio106960_track_descriptions);
        expand.putExtra(Audio106960_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio106960_track_types);
        // onHandleIntent runs synchronously here rather than on the service's worker.
        Robolectric.buildService(Audio106960_PlaylistManager.class).create().get().onHandleIntent(expand);
        idle();
        // The expanded playlist has both tracks and the saved track index 1 plays gong.
        assertEquals(2, audioService.getPlaylist().size());
        assertEquals("gong.wav", audioService.getCurrentItem().uri);
        assertTrue(audioService.isPlaying());
        assertEquals(1, shadowOf(audioService).getLastForegroundNotificationId());
    }
}
