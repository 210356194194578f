/*
 * onStartCommand sends each intent to one action. PLAY needs a playlist, which the screen sets
 * through the binder or the playlist manager delivers after its load intent. The static
 * onPlaylistLoaded passes it in on the main thread. load closes the old player, requests focus,
 * creates a Playback and sets Preparing; onPrepared starts playing, and onCompletion advances by
 * the playlist's repeat mode or stops. Each state change is copied into the playlist's
 * playbackState and broadcast. Action names, the notification id and the empty hooks can be
 * overridden by subclasses.
 */
package com.garvevik.gong;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, or a single address, through a Playback. It runs in the
 * foreground with a notification while it plays and reports its state by local broadcasts.
 * SoundboardService extends it with its own action names and focus request.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from load until onPrepared; isPlaying counts it as playing, but pause
     * ignores it.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * Set by requestFocus and abandonFocus, and by AudioFocusHelper when the focus is gained or
     * lost for good.
     */
    enum AudioFocus { NoFocus, Focused }

    /**
     * These three names are fixed, unlike the overridable play, pause, stop, skip and rewind
     * names.
     */
    static final String ACTION_URL = "com.garvevik.gong.audio.action.URL";
    static final String ACTION_PAUSE_IF_PLAYING = "com.garvevik.gong.audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = "com.garvevik.gong.audio.action.PLAY_IF_PAUSED";

    /**
     * Missing or -1 means the playlist's current track.
     */
    static final String EXTRA_TRACK_INDEX = "com.garvevik.gong.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.garvevik.gong.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.garvevik.gong.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.garvevik.gong.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "com.garvevik.gong.extra.TITLE";
    static final String EXTRA_STATE = "com.garvevik.gong.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.garvevik.gong.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.garvevik.gong.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.garvevik.gong.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.garvevik.gong.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.garvevik.gong.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.garvevik.gong.broadcast.ERROR";

    /**
     * Kept apart from the "audio_cache" channel of the cache services.
     */
    private static final String CHANNEL_ID = "audio";

    // The running service; the playlist manager hands it the playlists it loads.
    private static AudioService instance;

    State state = State.Stopped;
    /**
     * Null when nothing is loaded; pause dereferences it only in the Playing state.
     */
    Playback player;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper focusHelper;
    /**
     * Kept from the last PLAY or URL intent that carried it, and sent with every state broadcast.
     */
    public int playerType;

    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    /**
     * True forces the next PLAY to reload the track even when the same item is loaded.
     */
    private boolean playlistChanged;
    // the item loaded into the player, null without a player
    private AudioItem item;
    /**
     * Built once and reused so that abandoning the focus passes the same request that was granted.
     */
    private AudioFocusRequest focusRequest;
    // set by a pause that did not come from the user, such as a focus loss
    private boolean resumeOnFocusGain;
    // a PLAY that waits for the playlist manager to load its playlist
    private String pendingPlaylistId;
    /**
     * The track index of the pending PLAY; -1 means the current track.
     */
    private int pendingIndex = -1;

    /*****************************************************************
     * SERVICE
     *****************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static playlist callbacks reach this running service.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if no newer instance has already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The play, pause, stop, skip and rewind names come from overridable getters; unknown
            // actions and null intents do nothing.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /*****************************************************************
     * PLAYLIST MANAGER
     *****************************************************************/

    // Called on the manager's worker thread, so the playlist is handed over on the main thread.
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once, so the posted task acts on this service even if instance changes before it
        // runs.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    // Plays a pending PLAY once its playlist arrives, or replaces the held playlist with a new
    // copy of it on the same track.
    private void takePlaylist(Playlist loaded) {
        // A PLAY waiting for this playlist id plays it now. Example: pendingIndex 2 makes the
        // third track current and loads it.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            playTrack(pendingIndex);
        } else if (playlist != null && playlist.matches(loaded)) {
            // Keeps the position and does not set playlistChanged, so the loaded track plays on
            // undisturbed.
            loaded.setCurrentIndex(playlist.getCurrentIndex());
            playlist = loaded;
        }
    }

    /*****************************************************************
     * ACTIONS
     *****************************************************************/

    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (playlist == null) {
            // Started without the screen: ask the playlist manager to load the playlist first.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent, a PLAY that comes before any playlist is dropped.
            if (loadIntent != null) {
                pendingPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Cleared so that a later load cannot start an unwanted play.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        playTrack(index);
    }

    // Plays the track at index, or the current one (the first without one) for an invalid index.
    private void playTrack(int index) {
        // Example: index 5 in a three-track playlist with no current track selects track 0.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        // playlistChanged is checked too, because a new playlist with an equal item at this index
        // still needs a fresh load.
        if (item != null && !playlistChanged && AudioItem.isSame(item, playlist.getCurrentItem())) {
            // The track is already loaded: resume it when paused, else it goes on.
            if (state == State.Paused) {
                requestFocus();
                startPlaying();
            }
            return;
        }
        playCurrent();
    }

    // A pause from the user lasts until the user plays again; any other pause ends when the
    // audio focus comes back.
    void pause(boolean byUser) {
        if (state != State.Playing) {
            return;
        }
        // A player without PAUSE is stopped, which also ends the service.
        if (!player.supports(Playback.Capability.PAUSE)) {
            stop();
            return;
        }
        player.pause();
        // False after a user pause, so a later focus gain leaves it paused.
        resumeOnFocusGain = !byUser;
        setState(State.Paused);
        // Lets the screen show the paused position.
        broadcastPosition();
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        onPlaybackPaused();
    }

    void pauseIfPlaying() {
        // Counts as a pause from outside the user, so resumeOnFocusGain is set.
        pause(false);
    }

    void playIfPaused(Intent intent) {
        // Goes through play, so with no index in the intent the paused current track resumes.
        if (state == State.Paused) {
            play(intent);
        }
    }

    void resumeAfterFocusLoss() {
        // Acts only when the focus comes back after a pause that the user did not make.
        if (resumeOnFocusGain && state == State.Paused) {
            startPlaying();
        }
    }

    void skip() {
        if (playlist == null) {
            return;
        }
        // Past the last track, with a repeat mode that gives no next track, the service stops.
        if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
        } else {
            stop();
        }
    }

    // Plays the previous track; on the first one without ALL_TRACKS it starts that one again.
    void rewind() {
        if (playlist == null) {
            return;
        }
        playlist.previous();
        playCurrent();
    }

    // Plays the address in the intent's data, outside the playlist.
    void playUrl(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String url = intent.getDataString();
        String title = intent.getStringExtra(EXTRA_TITLE);
        // Played without touching the playlist; the title falls back to the address, and the item
        // has no description.
        load(new AudioItem(url, title != null ? title : url, null, AudioItem.TrackType.AUDIO_FILE));
    }

    void stop() {
        // stopSelf ends the service, but a bound screen still keeps it alive until it unbinds.
        releasePlayer();
        stopSelf();
    }

    // Stops playback and frees the player, its focus and its notification.
    public void releasePlayer() {
        // The player closes before Stopped is broadcast, so receivers never see a live player in
        // that state.
        closePlayer();
        resumeOnFocusGain = false;
        setState(State.Stopped);
        abandonFocus();
        // true also removes the notification.
        stopForeground(true);
        onPlaybackStopped();
    }

    /*****************************************************************
     * PLAYER
     *****************************************************************/

    private void playCurrent() {
        // A null current item makes load stop the service.
        load(playlist.getCurrentItem());
    }

    private void load(AudioItem next) {
        // Also sets item to null, so a null next leaves nothing loaded.
        closePlayer();
        if (next == null) {
            stop();
            return;
        }
        item = next;
        playlistChanged = false;
        // The grant is not checked: preparing goes ahead even without focus.
        requestFocus();
        // Each track gets a fresh Playback; the old one was released by closePlayer.
        player = new Playback(this);
        setState(State.Preparing);
        // Sent before preparing, so the screen shows the new track while it loads.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        onSourceChanged(next.uri);
        try {
            // assetFolder is null for an address played outside a playlist.
            player.prepare(this, playlist != null ? playlist.assetFolder : null, next);
        } catch (IOException e) {
            // Only a synchronous failure ends here; later failures arrive through onError.
            playbackError();
        }
    }

    private void closePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        item = null;
    }

    // Starts the prepared or paused player and shows it in the notification.
    private void startPlaying() {
        // State and notification come before start, so a start failure is reported after the
        // Playing broadcast.
        setState(State.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    void startPlayer() {
        player.start();
        onPlaybackStarted();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        startPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        // The repeat mode decides; an address played outside the playlist just stops.
        if (playlist != null && AudioItem.isSame(item, playlist.getCurrentItem())
                && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        broadcastPosition();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        playbackError();
        // True marks the error as handled, so MediaPlayer does not then call onCompletion.
        return true;
    }

    private void playbackError() {
        // Built before stop clears item, so the message still names the failed track.
        String message = getString(R.string.audio_error_playing, getTrackTitle());
        onStatus(message, System.currentTimeMillis());
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
        stop();
    }

    void setState(State state) {
        this.state = state;
        // Lets a screen that reads the playlist see the state without a broadcast.
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    void updateNotification(String text) {
        // The first call puts the service in the foreground; later calls replace the notification
        // with the same id.
        startForeground(getNotificationId(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(true)
                .build());
    }

    String getTrackTitle() {
        AudioItem current = getCurrentItem();
        if (current == null) {
            return "";
        }
        // Example: an item with an empty title and uri "a.mp3" shows "a.mp3".
        return TextUtils.isEmpty(current.title) ? current.uri : current.title;
    }

    /*****************************************************************
     * AUDIO FOCUS
     *****************************************************************/

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return focusRequest;
    }

    void requestFocus() {
        // An ungranted request leaves NoFocus, so the next load asks again.
        if (audioFocus != AudioFocus.Focused && focusHelper != null) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusHelper.requestFocus(getFocusRequest())
                    : focusHelper.requestLegacyFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                audioFocus = AudioFocus.Focused;
            }
        }
    }

    void abandonFocus() {
        if (audioFocus == AudioFocus.Focused && focusHelper != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusHelper.abandonFocus(getFocusRequest())
                    : focusHelper.abandonLegacyFocus();
            // If abandoning fails, Focused stays, and a later abandonFocus tries again.
            if (abandoned) {
                audioFocus = AudioFocus.NoFocus;
            }
        }
    }

    /*****************************************************************
     * HOOKS AND NAMES FOR SUBCLASSES
     *****************************************************************/

    protected void onSourceChanged(String mediaPath) {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onStatus(String message, long time) {
    }

    int getServiceType() {
        return 0;
    }

    int getNotificationId() {
        return 1;
    }

    public String getPlayAction() {
        return "com.garvevik.gong.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.garvevik.gong.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.garvevik.gong.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.garvevik.gong.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.garvevik.gong.audio.action.REWIND";
    }

    /**
     * Next and previous are the skip and rewind actions under other names.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPrevAction() {
        return getRewindAction();
    }

    /*****************************************************************
     * FOR THE SCREEN
     *****************************************************************/

    public Playlist getPlaylist() {
        return playlist;
    }

    // A playlist other than the held one makes the next PLAY load its track afresh.
    public void setPlaylist(Playlist playlist) {
        // A null on either side counts as a change, so setting the first playlist also forces a
        // reload.
        if (this.playlist == null || playlist == null || !this.playlist.matches(playlist)) {
            playlistChanged = true;
        }
        this.playlist = playlist;
    }

    public void setPlaylistChanged(boolean changed) {
        playlistChanged = changed;
    }

    public int getPosition() {
        // -1 when no player exists, e.g. after stop.
        return player == null ? -1 : player.getPosition();
    }

    // A track being prepared counts as playing.
    public boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        AudioItem current = getCurrentItem();
        // A remote audio file counts as streaming just as a live stream does.
        return current != null && (current.trackType.isLiveStream() || current.isRemote());
    }

    // The loaded item, or the playlist's current one when nothing is loaded.
    public AudioItem getCurrentItem() {
        // Differs from the playlist's current item while an address from playUrl plays.
        if (item != null) {
            return item;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean hasNowPlaying() {
        // A paused track still counts as now playing.
        return !isStopped() && getCurrentItem() != null;
    }

    public String getNowPlayingText() {
        return hasNowPlaying() ? getTrackTitle() : getString(R.string.no_track);
    }

    public State getPlaybackState() {
        return state;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
