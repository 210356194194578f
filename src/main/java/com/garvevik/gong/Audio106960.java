/*
 * Shows a soundboard playlist in a RecyclerView and drives playback by sending intents to a bound
 * audio service, while a second bound service tracks which tracks are cached on storage. onStart
 * binds both services and registers local broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters. The playlist is built directly from string-array resources, or, when
 * expandable, loaded and expanded by the playlist manager service. That service's broadcasts
 * replace currentPlaylist, hand it to the player and refresh the adapter. A background task
 * reconciles each track's cache entry with files on storage and with the player's state.
 * Context-menu actions lead to ringtone setting behind two permission steps, sharing, downloads
 * and track-info dialogs.
 */
package com.garvevik.gong;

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
import android.content.res.Resources;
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio106960 extends AndromoActivity implements View.OnClickListener,
        AudioItemAdapter.OnItemClickListener, AudioItemAdapter.OnItemContextMenuListener {
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper sParentHelper = new AndromoActivity.ParentHelper();
    /**
     * Controls whether onCreateItemContextMenu adds the track-info entry (menu group 6); it is
     * static and true, so every instance offers it.
     */
    private static boolean sTrackInfoEnabled = true;

    /**
     * The RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND values are passed to setTrackAs and on to
     * SetRingtoneService. They are not the permission request codes: request codes 1, 2 and 3 map
     * to types 1, 2 and 4 in the switches of requestStoragePermissionAndSet and
     * onRequestPermissionsResult.
     */
    private static final int ALARM_SOUND = 4;
    /**
     * DIALOG_TRACK_INFO and DIALOG_WAIT_TRACK_INFO are managed-dialog ids shared by showDialog,
     * onCreateDialog, onPrepareDialog and removeDialog; changing one means changing every switch
     * that tests it.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT_TRACK_INFO = 3;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int RINGTONE = 1;

    /**
     * Local broadcast manager obtained in onCreate; every receiver registered in onStart goes
     * through it and is unregistered through it in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * Set by the connection callbacks and cleared in onStop after unbinding, so it says whether
     * the connection is live, not whether audioService is non-null.
     */
    private boolean audioServiceBound = false;
    /**
     * On connect it adopts or seeds the service's playlist and then runs any pending auto-play,
     * because playTrack needs audioService before it can send intents.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes out of the binder's serviceRef; the null check just below
            // covers the case where get() yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            // Nothing happens until the activity has a playlist; if the connection arrives first,
            // refreshAdapter later runs the auto-play once the playlist exists.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // If the service doesn't have a playlist yet, set it here
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 1;
                    audioService.setPlaylistChanged(false);
                } else {
                    // When the service already holds a different playlist, it is left alone so
                    // playback started elsewhere is not replaced; only a matching playlist is
                    // adopted.
                    if (currentPlaylist.matches(playlist)) {
                        // Use the service's instance of the same playlist
                        currentPlaylist = playlist;
                        audioService.playerType = 1;
                        audioService.setPlaylistChanged(false);
                        AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // autoPlayIndex comes from the launching intent's "AutoPlayTrack" extra. It is
                // reset to -1 after use so refreshAdapter does not start the same track a second
                // time.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            audioServiceBound = false;
        }
    };
    /**
     * Last status or error text shown in the title view; saved in onSaveInstanceState and shown
     * again by onCreate after recreation.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Reference to the most recently started cache sync task; onStop cancels it, and
     * startCacheSync overwrites it with each new task.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Layout inflated once in onCreateDialog for the track-info dialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, restored after recreation and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line stream summary (status, listeners, bitrate) that showTrackInfo builds;
     * empty for tracks that are not live streams.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched, or about to be. A non-null value also makes onCreate
     * treat the screen as restoring track info, and it is saved as a parcelable.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; cancelled when the wait dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * URI of the last live stream whose lookup failed. isNewBadHtml compares against it so the
     * same stream is not queried twice in a row; it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by the playlist manager service (load, expand, save)
     * rather than built in place from resources.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to be played once both the playlist and the service are ready;
     * consumed by the connection callback or refreshAdapter.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, so onDestroy and
     * onUserLeaveHint do not stop playback during a configuration change.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Means the refresh spinner should be expanded as soon as the menu item exists; set by
     * showRefreshMenuItem when the menu is not built yet.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists need it.
     */
    private boolean refreshNeeded;
    /**
     * Index of this activity in the activity_000_classes array, used for the share fallback title;
     * -1 until onCreate finds it.
     */
    int listPosition = -1;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK button or cancel,
     * and saved across recreation.
     */
    boolean trackInfoShowing;

    /**
     * Playlist shown in the list. It is replaced wholesale when the playlist manager broadcasts a
     * load or expansion, and may be the very instance the service holds.
     */
    private Playlist currentPlaylist;
    private AudioCacheApi playlistData;
    /**
     * pendingRequestCode and pendingRequestItem carry the menu group (1 to 3) and the track index
     * through the write-settings screen and the storage permission request; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio service: the cache service instance is read from
            // the binder's serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // The shared cache file is opened in the cache service on every connect. If a
            // different file is open, it is saved and closed first so its entries are not lost.
            // The boolean passed to openCacheFor differs between the three paths, so keep each path's
            // value when editing.
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!cacheFileName.equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.openCacheFor(cacheFileName, true);
                        } else {
                            AudioCacheService.putCacheMap(audioCacheService.currentFileName, audioCacheService.cacheMap);
                            audioCacheService.saveFile(audioCacheService.currentFileName);
                            audioCacheService.openCacheFor(cacheFileName, false);
                        }
                    }
                } else {
                    audioCacheService.openCacheFor(cacheFileName, false);
                }
            }
            String activityCacheFileName = "Audio106960_cache.dat";
            if (activityCacheFileName.length() > 0
                    && !AudioCacheService.wasNotFound(audioCacheService, activityCacheFileName)
                    && !activityCacheFileName.equals(audioCacheService.currentFileName)) {
                // Merge this activity's own cache file into the shared cache
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.garvevik.gong.extra.FILENAME", activityCacheFileName);
                intent.putExtra("com.garvevik.gong.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // The first sync runs at once even if the cache file is still loading;
            // AudioCacheServiceReceiver runs it again after the LOADED broadcast.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // The cached playlist data is dropped together with the connection.
            playlistData = null;
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView titleView;

    private Toast toast = null;
    private int colorOverride = -536870913;
    private int secondaryColorOverride = -536870913;

    private int toolbarColor;

    /**
     * Created when the activity is constructed, so its posts run on the main thread; task
     * callbacks use it to close and show dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation seen in onCreate. onPause compares against it to tell a rotation, where
     * playback continues, from leaving the screen.
     */
    private int lastRotation = -1;
    private int autoPlayIndex = -1;

    /**
     * Shows the player position once and then reschedules itself every 1000 ms, but only while the
     * service reports playing, so the loop ends on its own when playback stops or pauses.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none; the bar still gets the raw value
                    // but the time label shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio106960.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Row clicks arrive here from the adapter; a negative position means the row is no longer
     * bound, so it is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audioitem = currentPlaylist.getItem(position);
            if (audioitem != null) {
                menu.setHeaderTitle(audioitem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when the device has telephony; hasTelephony also
            // treats a missing TelephonyManager as telephony present.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (sTrackInfoEnabled) {
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio106960_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" key whether the parent activity can be
        // reached.
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsAndSet uses to open the system write-settings
     * screen. On return, if the permission is now granted and a request is pending, the flow
     * continues to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingRequestItem);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        int i;
        if (view == null) {
            return;
        }
        i = view.getId();
        // Play hands currentPlaylist to the service and starts it with the playlist's current
        // index, or 0 without a playlist, so playback resumes from the selected row.
        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playIndex = 0;
                if (currentPlaylist != null) {
                    playIndex = currentPlaylist.getCurrentIndex();
                }
                intent.putExtra("com.garvevik.gong.extra.TRACK_INDEX", playIndex);
                intent.putExtra("com.garvevik.gong.extra.PLAYER_TYPE", 1);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.prev) {
            // When the service plays this playlist, prev and next are sent to it; otherwise only
            // the local playlist's index moves and the list redraws, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String toastMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String toastMessage = getString(R.string.audio_shuffle_is_off);
            }
        } else if (i == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving each new mode
            // and showing its message through setRepeatMode.
            Playlist.RepeatMode repeatmode = getRepeatMode();
            switch (repeatmode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // itemId is the track position stored by onCreateItemContextMenu; -1 means the item
        // carries no track, so the default handling applies.
        int itemId = menuitem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuitem);
        }
        AudioItem audioitem;
        Intent intent;
        // Dispatches on the menu group: 1 to 3 set a system sound, 4 shares, 6 shows track info,
        // 11 downloads then plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses,
        // 17 stops, 18 releases the player and resets the cached size, and 19 deletes from the
        // cache.
        switch (menuitem.getGroupId()) {
            case 1:
                // When settings may already be written, the flow skips to the storage permission
                // step; otherwise the write-settings prompt comes first and onActivityResult
                // resumes the flow.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent;
                    int messageId;
                    shareIntent = null;
                    messageId = 0;
                    // Share text comes from buildTrackLabel; when that is empty it falls back to a
                    // "listening to" line with this activity's title, looked up by listPosition.
                    if (currentPlaylist != null) {
                        audioitem = currentPlaylist.getItem(itemId);
                        if (audioitem != null) {
                            String label = buildTrackLabel(audioitem);
                            String shareString;
                            if (label.length() == 0) {
                                shareString = getString(R.string.listening_to, ActivityTitles.getTitle(this, listPosition));
                            } else {
                                shareString = label;
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareString);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download-then-play: a play intent for this track is wrapped in a PendingIntent and
            // handed to the cache service as the autoplay intent of the download. Live streams and
            // items that cannot be cached are skipped.
            case 11:
                if (currentPlaylist != null) {
                    audioitem = currentPlaylist.getItem(itemId);
                    if (audioitem != null && audioitem.isCacheable() && !audioitem.trackType.isLiveStream()) {
                        // A fresh request code for each PendingIntent matters: PendingIntent
                        // matching ignores extras, so reusing a code with flags 0 could return an
                        // earlier intent carrying another track's index.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String trackTitle = audioitem.title;
                        Intent playIntent = new Intent("com.garvevik.gong.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garvevik.gong.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.garvevik.gong.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            playIntent.putExtra("com.garvevik.gong.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.garvevik.gong.extra.PLAYLIST_MANAGER_PREFIX", Audio106960_PlaylistManager.getPrefsKeyPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.garvevik.gong.extra.TITLE", trackTitle);
                        }
                        // The play intent also carries a PendingIntent that reloads this playlist
                        // file, plus the playlist id and manager prefix, so the service can
                        // rebuild the playlist itself.
                        Intent loadPlaylistIntent = Audio106960_PlaylistManager.createLoadIntent(this, "Audio106960_playlist.json");
                        playIntent.putExtra("com.garvevik.gong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent downloadAndPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (downloadAndPlayIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise the service is started with a DOWNLOAD intent carrying the
                            // same URI and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioitem.uri, false, true, downloadAndPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.garvevik.gong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garvevik.gong.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.garvevik.gong.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garvevik.gong.extra.AUTOPLAY_INTENT", downloadAndPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (currentPlaylist != null) {
                    audioitem = currentPlaylist.getItem(itemId);
                    if (audioitem != null && audioitem.isCacheable() && !audioitem.trackType.isLiveStream()) {
                        // Plain download without autoplay, again calling the bound service
                        // directly or starting it with an intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioitem.uri);
                        } else {
                            intent = new Intent("com.garvevik.gong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvevik.gong.extra.FROM_URI", audioitem.uri);
                            intent.putExtra("com.garvevik.gong.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel needs the bound cache service because it reads the cache map state; only
                // QUEUED or DOWNLOADING entries produce a cancel intent for FileDownloader.
                if (currentPlaylist != null && audioCacheService != null) {
                    audioitem = currentPlaylist.getItem(itemId);
                    if (audioitem != null) {
                        String fromUri = audioitem.uri;
                        if (audioCacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.CacheItemState state = audioCacheService.cacheMap.getState(fromUri);
                            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.garvevik.gong.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.garvevik.gong.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("com.garvevik.gong.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.garvevik.gong.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause (16) and stop (17) act only when the service plays this playlist and the
                // chosen row is its current track; any other row does nothing.
                if (audioService != null && currentPlaylist != null) {
                    boolean isCurrent = false;
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                        isCurrent = true;
                    }
                    if (isCurrent) {
                        audioService.playerType = 1;
                        audioService.setPlaylistChanged(false);
                        Intent pauseService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseService);
                    }
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null) {
                    boolean isCurrent = false;
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                        isCurrent = true;
                    }
                    if (isCurrent) {
                        audioService.playerType = 1;
                        audioService.setPlaylistChanged(false);
                        Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopService);
                    }
                }
                break;
            // Release (18): for the current track of the playing playlist it releases the player
            // and, if the cache service is bound, sets the item size to 0; for other rows it only
            // resets the size. The list is redrawn whenever something changed.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                        changed = true;
                    }
                    if (changed) {
                        audioService.playerType = 1;
                        audioService.setPlaylistChanged(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(currentPlaylist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // Example: a non-current row with the cache service bound resets the size
                        // and redraws; with the service unbound, changed becomes false and the
                        // list is left as it was.
                        audioCacheService.setItemSize(currentPlaylist.getItemUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete from cache, called directly on the bound service or sent as a DELETE
                // intent when it is not bound.
                if (currentPlaylist != null) {
                    audioitem = currentPlaylist.getItem(itemId);
                    if (audioitem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioitem.uri);
                        } else {
                            intent = new Intent("com.garvevik.gong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvevik.gong.extra.FROM_URI", audioitem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // The item is stored before showDialog so that onPrepareDialog, which runs during
            // showDialog, can start the lookup for it.
            case 6:
                if (currentPlaylist != null) {
                    audioitem = currentPlaylist.getItem(itemId);
                    if (audioitem != null) {
                        pendingTrackItem = audioitem;
                        showDialog(DIALOG_WAIT_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Sets up the toolbar and list, finds listPosition, restores saved state, reads the auto-play
     * extra, and then either loads or builds the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        Intent intent;
        Resources resources;
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio106960_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this activity's index in activity_000_classes by comparing full class names.
        // Example: with entry "Audio106960" and package "com.garvevik.gong", the match is
        // "com.garvevik.gong.Audio106960". No match leaves -1, which the share fallback passes to
        // ActivityTitles.
        if (listPosition == -1) {
            // The first array entry that equals the class's simple name after the package prefix
            // wins; later duplicates are ignored.
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int foundPosition = -1;
            for (int i = 0; i < activityClasses.length; i++) {
                if (className.equals(prefix + activityClasses[i])) {
                    foundPosition = i;
                    break;
                }
            }
            listPosition = foundPosition;
        }
        boolean restoringTrackInfo = false;
        // The bundle keys read here must match the ones written in onSaveInstanceState.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play track; the fromNotification extra is read but its value is not
            // kept.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is already loading, no second request is sent; otherwise an
        // expandable playlist is loaded through the manager and a fixed one is built here from the
        // four resource arrays.
        if (!Audio106960_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The cache age limit is 86400000 ms, which is 24 hours. When a track info dialog
                // was showing, or a lookup was pending at save time, 0 is passed instead.
                // restoringTrackInfo covers both cases, because a restored pending item sets it too.
                loadPlaylist(!trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The same name, type and mode settings are used when expandPlaylist builds the
                // playlist shell for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio106960/playlist_0";
                expander.source = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio106960_track_files), resources.getStringArray(R.array.Audio106960_track_titles), resources.getStringArray(R.array.Audio106960_track_descriptions), resources.getStringArray(R.array.Audio106960_track_types));
                expander.type = Playlist.Type.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                currentPlaylist = expander.build();
                // A fixed playlist exists right away, so the adapter is attached here instead of
                // waiting for a broadcast.
                refreshAdapter();
            }
        } else {
            // Without saved state the flags are recomputed; with saved state the restored values
            // stand. The chained assignment sets refreshNeeded and playlistExpandable to the same
            // result.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio106960_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The starting rotation is recorded for the rotation check in onPause.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Creates each managed dialog once per id. The track-info dialog clears trackInfoShowing on OK
     * or cancel. Cancelling the wait dialog cancels the lookup and removes the dialog, so the next
     * showDialog creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                };
                android.support.v7.app.AlertDialog alertdialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        }).create();
                dialog = alertdialog;
                break;

            case DIALOG_WAIT_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only an active task triggers the cleanup; cancelling while no task
                        // exists leaves pendingTrackItem and the cached dialog as they are.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        return dialog;
    }

    /**
     * Share stays in the menu only when shareMenuShown is set, and refresh only when refreshNeeded
     * is set. A refresh requested before the menu existed (refreshInProgress) expands its spinner
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the activity really ends, but not when an instance is being retained for
     * a configuration change, and cancels any running lookup.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here, including the repeat items when there is no playlist, fall through
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean isOptionsHandled;
        isOptionsHandled = true;
        switch (menuitem.getItemId()) {
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isOptionsHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isOptionsHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isOptionsHandled = false;
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                isOptionsHandled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                isOptionsHandled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                String shareText = "";
                // Share prefers the service's now-playing text, skipped when it equals the
                // no-track string, and appends the stream URI for remote items. Without playback
                // it uses the playlist's current item, and finally the activity title.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
                    shareText = buildTrackLabel(audioItem);
                }
                String shareString = null;
                if (shareText.length() == 0) {
                    shareString = getString(R.string.listening_to, ActivityTitles.getTitle(this, listPosition));
                } else {
                    shareString = shareText;
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareString);
                startActivity(intent);
                break;
            }
            default:
                isOptionsHandled = false;
                break;
        }
        if (isOptionsHandled)
            return true;
        else
            return super.onOptionsItemSelected(menuitem);
    }

    /**
     * Stops playback when the display rotation still matches the one recorded in onCreate.
     * Example: created at rotation 0 and turned to 1, the pause sees 1, which differs from 0, so
     * playback continues and the new instance records 1.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        // The scroll position is saved on every pause so restoreScrollPosition can return to it
        // after the adapter is refreshed.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For the track-info dialog, each of the five sections shows its heading, rule and text when
     * the value is non-empty and hides all three when it is empty. For the wait dialog it starts
     * the lookup that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView textView = null;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out; scrolling
                        // before layout would have no content height to move within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(runnable);
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams use StreamTrackInfoTask unless the URI equals lastBadHtml, in which
                // case empty data is shown at once instead of querying a stream that just failed.
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(TrackData trackData) {
                                showTrackInfo(audioItem, trackData);
                            }

                            @Override
                            public void onError(Exception exception) {
                                // Remember the failing stream so it is not queried again
                                lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, TrackData.empty());
                            }
                        };
                        StreamTrackInfoTask streamTrackData = new StreamTrackInfoTask(callback);
                        pendingTrackTask = streamTrackData;
                        streamTrackData.execute(new String[]{
                                audioItem.uri
                        });
                    } else {
                        showTrackInfo(audioItem, TrackData.empty());
                        return;
                    }
                } else {
                    pendingTrackItem = audioItem;
                    final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfo(TrackData trackdata) {
                            showTrackInfo(audioItem, trackdata);
                        }

                        @Override
                        public void onError(Exception exception) {
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WAIT_TRACK_INFO);
                                        String errorToast = getString(R.string.could_not_get_metadata);
                                        Toast.makeText(getApplicationContext(), errorToast, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTrackData = new AssetTrackInfoTask(callback);
                        pendingTrackTask = assetTrackData;
                        try {
                            String fileName = audioItem.uri;
                            // Asset paths are prefixed with the playlist's asset folder when it
                            // has one; for example folder "sounds" and URI "gong.mp3" open
                            // "sounds/gong.mp3".
                            String assetFolder = currentPlaylist.assetFolder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fileName = assetFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTrackData.execute(new AssetFileDescriptor[]{
                                    afd
                            });
                        } catch (IOException ioexception) {
                            ioexception.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WAIT_TRACK_INFO);
                                        String errorToast = getString(R.string.could_not_get_metadata);
                                        Toast.makeText(getApplicationContext(), errorToast, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoTask audioTrackData = new UrlTrackInfoTask(callback);
                        pendingTrackTask = audioTrackData;
                        audioTrackData.execute(new String[]{
                                audioItem.uri
                        });
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_WAIT_TRACK_INFO);
                        String errorToast = getString(R.string.could_not_get_metadata);
                        Toast.makeText(getApplicationContext(), errorToast, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entry for the current repeat mode; any mode other than ONE_TRACK or
     * ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatSubMenu = menuItem != null ? menuItem.getSubMenu() : null;
        if (repeatSubMenu != null) {
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (currentRepeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            MenuItem findItem = repeatSubMenu.findItem(checkedId);
            if (findItem != null) {
                findItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestStoragePermissionAndSet. A grant maps them to
        // sound types 1, 2 and 4; a denial or an empty result, as after an interrupted request,
        // does nothing.
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestItem, RINGTONE);
                }
                break;
            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestItem, NOTIFICATION_SOUND);
                }
                break;
            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestItem, ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every path, including denial and unknown codes, so a
        // later result cannot act on a stale track.
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * For expandable playlists only: an EXPANDED status triggers a fresh expansion, a SAVED status
     * reloads the file with the 24-hour cache limit, and any other status leaves things unchanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetState();
            PlaylistStatus playlistStatus = Audio106960_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called only during a configuration change, so the flag lets onDestroy and onUserLeaveHint
     * keep playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back. The scroll offset is read from the
     * live view only while the dialog is showing, because otherwise the view may not exist.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        if (pendingTrackItem != null) {
            outstate.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outstate.putBoolean("NeedRefreshAction", refreshNeeded);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playback mode is reread on each start so changes made on other screens take effect.
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // audioServiceBound becomes true once the connection callback has run, and serviceStarted
        // becomes true as soon as a bind has been requested. Checking both keeps onStart and
        // playTrack from binding twice before the first connection arrives.
        if (!audioServiceBound && !serviceStarted) {
            serviceStarted = true;
            final Intent serviceIntent = new Intent("com.garvevik.gong.soundboard.action.START", null, this, SoundboardService.class);
            serviceIntent.putExtra("com.garvevik.gong.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service when not connected; its connection callback opens the cache file
        // and starts the first sync.
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so start and stop stay paired without duplicate registrations.
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.garvevik.gong.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.garvevik.gong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.garvevik.gong.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.garvevik.gong.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.garvevik.gong.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.garvevik.gong.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.garvevik.gong.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.garvevik.gong.Audio106960.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.garvevik.gong.Audio106960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.garvevik.gong.Audio106960.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.garvevik.gong.Audio106960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.garvevik.gong.Audio106960.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.garvevik.gong.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addCategory("android.intent.category.DEFAULT");
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, cacheIntentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving it, so one save is not queued
        // on top of another.
        if (playlistExpandable && !Audio106960_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceStarted is cleared together with the binding so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceStarted = false;
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // The cached views are dropped: setStatusText and setCurrentTimeText look them up again,
        // and a null seekBar makes seekBarUpdater skip its work.
        titleView = null;
        seekBar = null;
        hideRefreshMenuItem();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int type) {
        // -1 is skipped so the stored toolbar color is only replaced by a usable value.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Leaving the app through a user action stops playback unless a configuration change is
     * retaining the instance.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year)" using only the parts present, appends the URI for
     * remote items, uses the bare URI when there is no title, and wraps the result in the
     * listening_to string. Example: title "Gong", artist "Temple", album "Bells" gives "Gong
     * (Temple, Bells)".
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String s = item.title;
            if (s != null && s.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String formatString = s + " (";
                    if (hasArtist) {
                        formatString = formatString + artist;
                        if (hasAlbum) {
                            formatString += ", ";
                            formatString = formatString + album;
                        }
                        if (hasYear) {
                            formatString += ", ";
                            formatString = formatString + year;
                        }
                    } else if (hasAlbum) {
                        formatString += album;
                        if (hasYear) {
                            formatString += ", ";
                            formatString = formatString + year;
                        }
                    } else if (hasYear) {
                        formatString += year;
                    }
                    formatString += ")";
                    s = formatString;
                }
                // For remote items the URI follows after a space, so a shared message also carries
                // the stream address.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + item.uri;
                }
                label = s;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Stores the pending request first, because the dialog and permission callbacks only have the
     * fields. When the permission is granted the sound is set at once; otherwise a rationale
     * dialog or a direct request follows, and the answer reaches onRequestPermissionsResult with
     * the same code.
     */
    private void requestStoragePermissionAndSet(int requestCode, int item) {
        pendingRequestCode = requestCode;
        pendingRequestItem = item;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio106960.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                };
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        } else {
            // Maps request codes 1, 2 and 3 to sound types 1, 2 and 4; codes outside 1 to 3 set
            // nothing but still clear the pending state.
            switch (requestCode) {
                case 1: // ringtone
                    setTrackAs(pendingRequestItem, RINGTONE);
                    break;
                case 2: // notification sound
                    setTrackAs(pendingRequestItem, NOTIFICATION_SOUND);
                    break;
                case 3: // alarm sound
                    setTrackAs(pendingRequestItem, ALARM_SOUND);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting a cached copy no older
     * than the given milliseconds; 0 asks for no cached copy. The result arrives as a LOADED or
     * NOT_LOADED broadcast.
     */
    private void loadPlaylist(long useCacheMaxAgeMilliseconds) {
        Intent loadPlaylistIntent = new Intent("com.garvevik.gong.Audio106960.PlaylistManager.action.LOAD", null, Audio106960.this, Audio106960_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.garvevik.gong.PlaylistManager.extra.FILENAME", "Audio106960_playlist.json");
        loadPlaylistIntent.putExtra("com.garvevik.gong.PlaylistManager.extra.MAX_AGE_MILLISECS", useCacheMaxAgeMilliseconds);
        startService(loadPlaylistIntent);
    }

    /**
     * Clears the pending lookup at once, then posts the UI work to the main thread, since callers
     * may be task callbacks. It closes the wait dialog, stores the fields onPrepareDialog reads,
     * and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackData trackData) {
        // close the 'please wait' dialog and show metadata...
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    String info = "";
                    // The stream summary is built only for real data; TrackData.empty() is
                    // compared by identity, so only that exact instance counts as empty.
                    if (trackData != null && trackData != TrackData.empty()) {
                        String endOfLine = System.getProperty("line.separator");
                        if (trackData.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endOfLine + endOfLine + trackData.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        info = getString(trackData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        info = info + endOfLine + getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners);
                        info = info + endOfLine + getString(R.string.metadata_peak_listeners, trackData.peakListeners);
                        info = info + endOfLine + getString(R.string.metadata_max_listeners, trackData.maxListeners);
                        info = info + endOfLine + getString(R.string.metadata_bitrate, trackData.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = info;
                    // Artist, album and year are cleared so that the dialog shows only the title,
                    // stream summary and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // For TrackDataRequestCallback, TrackMetaDialogCallback and ShowPlainTrackInfo: show the info, reset the scroll offset, clear the pending task and item
    static void showTrackInfoFor(Audio106960 owner, AudioItem item, TrackData trackData) {
        owner.showTrackInfo(item, trackData);
    }

    static void resetTrackInfoScroll(Audio106960 owner) {
        owner.trackInfoScrollY = 0;
    }

    static void clearPendingTrackTask(Audio106960 owner) {
        owner.pendingTrackTask = null;
    }

    static void clearPendingTrackItem(Audio106960 owner) {
        owner.pendingTrackItem = null;
    }

    /**
     * Applies the mode to the service and playlist when present and stores its enum name under
     * REPEAT_MODE, where getSavedRepeatMode reads it. One Toast is reused, so quick taps replace
     * the text instead of queueing messages.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.garvevik.gong.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; a
     * back-press cancel goes to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Cache file names are relative to the cache service's directory; without the bound service,
     * or with no name, the file counts as missing.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; null gives false. Example: with
     * lastBadHtml "a", the URL "b" gives true and "a" gives false.
     */
    private boolean isNewBadHtml(String streamUrl) {
        boolean result = false;
        if (streamUrl != null) {
            if (!streamUrl.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package;
     * code 50 brings the result back to onActivityResult.
     */
    private void requestWriteSettingsAndSet(int requestCode, int item) {
        pendingRequestCode = requestCode;
        pendingRequestItem = item;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.garvevik.gong"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, listener, cancelListener);
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                Playlist current = currentPlaylist;
                boolean identical;
                // Same object, or equal in every listed field, counts as identical, and then no
                // index search is done; a null currentPlaylist fails the instanceof test and
                // counts as different.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        identical = ObjectUtils.equal(servicePlaylist.type, current.type)
                                && ObjectUtils.equal(servicePlaylist.id, current.id)
                                && ObjectUtils.equal(servicePlaylist.label, current.label)
                                && ObjectUtils.equal(servicePlaylist.assetFolder, current.assetFolder)
                                && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                && ObjectUtils.equal(servicePlaylist.source, current.source)
                                && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                && ObjectUtils.equal(servicePlaylist.properties, current.properties)
                                && ObjectUtils.equal(servicePlaylist.items, current.items)
                                && ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName);
                    } else {
                        identical = false;
                    }
                } else {
                    identical = true;
                }
                if (!identical) {
                    // A non-matching playlist ends the method before setPlaylist, so the service
                    // keeps playing its own playlist.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 2 but its item at 2 is no longer the playing
                    // item; the search then finds the playing item at position 5 of the new list,
                    // and 5 becomes current.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (item.equals(playlist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = item.uri;
                                if (playlist.items != null && uri != null) {
                                    int size = playlist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(playlist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index left at -1, or outside the list, leaves the new playlist's current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist before the service
                // takes it over.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the text for saving and shows it, finding the title view only when the cached
     * reference is null; onStop and playTrack clear that reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each run flips the time label between visible and invisible, so repeated runs make the
     * current time blink.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * serviceStarted is set when a bind is requested and cleared in onStop. The allowed flags gate
     * the context-menu entries and their handlers, and shareMenuShown gates the share action in
     * the options menu.
     */
    private boolean serviceStarted = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareMenuShown = false;
    private boolean timeVisible = false;

    /**
     * Moves the playlist's current index first, then plays only if the adapter has an item at that
     * position. It hands the playlist to the service and sends a play intent with the index, and
     * binds with the same intent if the service is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        AudioItemAdapter adapter = (AudioItemAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 1;
                audioService.setPlaylistChanged(false);
                Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                trackIntent.putExtra("com.garvevik.gong.extra.TRACK_INDEX", trackIndex);
                startService(trackIntent);
                titleView = null;
                if (!audioServiceBound) {
                    serviceStarted = true;
                    bindService(trackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, not a live stream, and, for
     * ringtones only, telephony. Each failed check shows its own toast; passing all starts
     * SetRingtoneService with the item, asset folder and type.
     */
    private void setTrackAs(int trackIndex, int type) {
        boolean hasExternalStorage = isExternalStorageMounted();
        if (hasExternalStorage) {
            AudioItem item = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    Intent intent;
                    if (item.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvevik.gong.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garvevik.gong.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.assetFolder);
                        intent.putExtra("com.garvevik.gong.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 have labels; any other value throws, so callers must pass one of the
     * three constants.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RINGTONE:
                resId = R.string.ringtone;
                break;
            case NOTIFICATION_SOUND:
                resId = R.string.notification_sound;
                break;
            case ALARM_SOUND:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getAnalyticsEvent() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Stores a playlist shell with the name, type, modes and owner in the manager's static cache,
     * then sends EXPAND with the four resource array ids. The manager saves the file after
     * expanding, and the refresh spinner shows until the EXPANDED or error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvevik.gong.Audio106960.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio106960_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio106960/playlist_0";
        expander.type = Playlist.Type.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio106960_PlaylistManager.setCachedPlaylist(expander.build());
        intent.putExtra("com.garvevik.gong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106960_track_files);
        intent.putExtra("com.garvevik.gong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106960_track_titles);
        intent.putExtra("com.garvevik.gong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106960_track_descriptions);
        intent.putExtra("com.garvevik.gong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106960_track_types);
        intent.putExtra("com.garvevik.gong.PlaylistManager.extra.FILENAME", "Audio106960_playlist.json");
        intent.putExtra("com.garvevik.gong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenuItem();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * position. Auto-play runs only when the service is stopped, or paused on a different
     * playlist, because the condition groups as stopped OR (paused AND not the same playlist).
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioItemAdapter(this, this, this, currentPlaylist));
        } else {
            AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreScrollPosition();
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                // The auto-play index is cleared even when no track started, so a later refresh
                // does not start it unexpectedly.
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The saved preference wins; the playlist, service and OFF fallbacks apply only when no
     * preferences object is available. Stored values come from RepeatMode.name(), which valueOf
     * parses back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The preference file is shared with setRepeatMode; an absent key reads as OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.garvevik.gong.SoundBoardActivity", 0);
        return sharedPreferences != null
                ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Scrolls to the first row saved by saveScrollPosition in this activity's private preferences,
     * or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, which means no row is fully visible, is stored as 0
     * so restoring never scrolls to an invalid position.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a local playlist exist and the service's playlist
     * matches it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant is needed to write system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the spinner expands now; otherwise refreshInProgress is set so
     * onCreateOptionsMenu expands it once the menu exists.
     */
    private void showRefreshMenuItem() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    /**
     * Collapses the spinner when the item exists and clears the pending flag in either case.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Hands currentPlaylist to the manager through its static cache before sending SAVE for the
     * playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvevik.gong.Audio106960.PlaylistManager.action.SAVE", null, this,
                Audio106960_PlaylistManager.class);
        intent.putExtra("com.garvevik.gong.PlaylistManager.extra.FILENAME", "Audio106960_playlist.json");
        Audio106960_PlaylistManager.setCachedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.gong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garvevik.gong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts only while the service plays this playlist: state changes redraw the list, position
     * changes move the seek bar and time label, and errors show their message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.garvevik.gong.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvevik.gong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing seek position is treated as 0.
                    int seekPos = intent.getIntExtra("com.garvevik.gong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                }
            } else if ("com.garvevik.gong.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.garvevik.gong.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    // Syncs again once the cache file is loaded: the sync on connecting may find the map still empty
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Starts a new sync task for the current playlist; the field keeps only the latest task.
     */
    private void startCacheSync() {
        cacheSyncTask = new PlaylistCacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * A load or expansion replaces currentPlaylist with the manager's cached playlist. The repeat
     * and shuffle modes in effect before are carried over, the playlist is synced to the service,
     * the list refreshed and the cache resynced. NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.gong.Audio106960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, because afterwards the comparison
                // would be against the new list; a service without a playlist counts as on this
                // playlist.
                boolean playerIsOnThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode prevRepMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio106960_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = prevRepMode;
                    currentPlaylist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    startCacheSync();
                    // After a load the playlist is saved back; the expanded branch skips this
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (playerIsOnThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 1;
                    }
                }
                return;
            }
            if ("com.garvevik.gong.Audio106960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.garvevik.gong.Audio106960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerIsOnThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode prevRepMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio106960_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = prevRepMode;
                    currentPlaylist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    startCacheSync();
                    if (playerIsOnThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 1;
                    }
                }
                // The spinner is hidden after expansion even when the manager returned no
                // playlist.
                hideRefreshMenuItem();
                return;
            }
            // The condition reduces to the ERROR action; a SAVED broadcast needs no action here.
            if (!"com.garvevik.gong.Audio106960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garvevik.gong.Audio106960.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garvevik.gong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING leads to a visible change.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread, reading the activity's fields directly, and reports through
     * onPostExecute whether any cache entry changed, which redraws the list. It reconciles cache
     * flags with files on storage, restarts queued downloads when connected and, with the player
     * bound, marks each item's play state.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio106960 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageReadable;
                // These strings are the values of Environment.MEDIA_MOUNTED and
                // MEDIA_MOUNTED_READ_ONLY; storage counts as readable in both.
                if (!"mounted".equals(externalStorageState) && !"mounted_ro".equals(externalStorageState)) {
                    storageReadable = false;
                } else {
                    storageReadable = true;
                }
                boolean connected = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When another playlist is playing, an empty item stands in for the current
                    // one, and playingThisPlaylist keeps it from matching any row.
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem;
                            // URIs are normalized and compared ignoring case, so small spelling
                            // differences in a URI still identify the current item.
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrentItem = false;
                            }
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry marked cached whose file is missing or unreadable loses
                                // the flag; a DOWNLOADED entry not yet flagged becomes cached if
                                // its file exists, and falls back to NONE if not.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.cacheFileExists(cacheItem.localFile))) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (storageReadable && activity.cacheFileExists(cacheItem.localFile)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // Queued items restart downloading only with a network connection.
                                // An item left PLAYING or STREAMING that is not the current track
                                // of the playing playlist is set to STOPPED.
                                if (connected && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run: a cached entry whose file still
                    // exists is skipped, and so is anything not yet DOWNLOADED.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.cacheFileExists(cacheItem.localFile)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cacheFileExists(cacheItem.localFile)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so the cast holds; a cancelled task or a
            // missing list skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
