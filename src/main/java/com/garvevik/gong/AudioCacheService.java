/*
 * Runs an Android service that keeps a map from audio source keys to the local files they are
 * downloaded to. It drives separate downloader, loader, saver and updater services through
 * intents. Requests arrive as onStartCommand actions or as direct calls on the bound instance, and
 * results come back as local broadcasts. Four inner receivers turn those results into cache state
 * changes and re-broadcast them as AudioCache events. One map is current at a time, and a static
 * registry holds maps by cache-file name; a map is placed there before each save starts. A counter
 * of running downloads keeps a foreground notification up, and when the counter reaches zero any
 * unsaved change is saved before the notification is removed.
 */
package com.garvevik.gong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating item queries and updates to the current cacheMap. Each
 * delegate returns false, an empty string or CacheItem.empty() when no map is set, which is the
 * case after onDestroy.
 */
public class AudioCacheService extends Service
        implements AudioCacheApi {

    /**
     * Local, in-process broadcast manager. It both registers the four receivers and sends every
     * AudioCache broadcast, so none of these events leave the app process. It is set in onCreate,
     * so nothing here may broadcast before onCreate has run.
     */
    LocalBroadcastManager cacheBroadcaster;

    /*****************************************************************
     * CONSTANTS
     *****************************************************************/

    // default cache size
    static int defaultCacheSize() { return 1024; }

    /**
     * Name of the private SharedPreferences file that holds the per-cache-file not-found flags,
     * written by markNotFound and read by wasNotFound.
     */
    private static final String cachePrefs = "AudioCacheService";

    /*****************************************************************
     * MEMBERS
     *****************************************************************/

    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for the foreground notification and for
     * every progress update, so values set on it for one download carry over to the next
     * notification built from it.
     */
    private NotificationCompat.Builder notificationBuilder;

    // listeners

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is registered in onCreate only while its field is null, and is unregistered
     * and nulled in onDestroy, so a non-null field marks a live registration.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // filename currently being saved / loaded
    private String savingFileName;
    /**
     * Name the loader was last asked for, or empty when idle. loadFile refuses a second request
     * for the same name, and CANCELLED, FILE_NOT_FOUND and ERROR loader results without
     * MERGE_AND_DELETE are acted on only when they carry this name. savingFileName plays the same
     * role for the saver and is checked by startSaver and AudioCacheSaverReceiver.
     */
    private String loadingFileName;

    // number of foreground downloads/cache updates in progress
    private int foregroundCount;

    // pending downloads
    private Set<String> pendingDownloads;

    // name of cache file currently in use
    String currentFileName = "";

    // if set this is loaded after the current save completes
    private String pendingFileName = "";

    // last time cache was saved
    private long lastSaveTime;

    // time the running save started
    private long saveStartTime;

    // last time cache was changed
    private long lastChangeTime;

    // map of per-file cache maps
    private static Map<String,AudioCacheMap> cacheMaps;

    // listener for cache events
    private AudioCacheApi.AudioCacheListener listener;

    /*****************************************************************
     * LOCALS
     *****************************************************************/

    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
        // Handed to every AudioCacheMap this service creates or adopts. It receives the item key,
        // its file path and the outcome of deleting that file, and turns them into a DELETED
        // broadcast or into an ERROR broadcast whose message names the path.
        @Override
        public void onDeleted(String item, String path, boolean success) {
            if (success) {
                broadcastDeleted(item, path);
            }
            else {
                broadcastErrorMessage ( item,
                        getString ( R.string.unable_to_delete_file, path) );
            }
        }
    };

    // map of cached items
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    // callback for cache item state changes
    private AudioCacheApi.AudioCacheListener itemCallback =
            new AudioCacheApi.AudioCacheListener() {
        // Installed as the callback of the current map. Each item state change stamps
        // lastChangeTime, which keeps hasUnsavedChanges true until a save that started later
        // completes. It then sends STATUS_CHANGE and finally forwards the change to the optional
        // listener.
        @Override
        public final void onStateChanged ( final String name, final CacheItem.CacheItemState state ) {
            // set cache has been changed
            lastChangeTime = System.currentTimeMillis();
            // broadcast change
            broadcastStatusChange(name, state);
            // if there's a listener, notify
            if ( listener != null ) {
                listener.onStateChanged(name, state);
            }
        }
    };

    /*****************************************************************
     * OVERRIDES - SERVICE
     *****************************************************************/

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new ServiceBinder built from this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // ConnectivityChecker is initialised first because startDownload and deleteFromCache
        // consult it.
        super.onCreate();
        ConnectivityChecker.init(this);
        cacheBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager =
                ( NotificationManager )getSystemService ( Context.NOTIFICATION_SERVICE );
        // Notification channels exist only from Android O on. The id audio_cache must match the
        // one getNotificationBuilder uses. The channel is kept quiet: low importance, hidden on
        // the lock screen, and no badge, lights or vibration. Creating a channel that already
        // exists does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initialiser has already built a map, so this only replaces it when it is null
        // or the shared EMPTY instance. The item callback is attached afterwards because it is not
        // a constructor argument.
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        this.cacheMap.callback = itemCallback;
        // Listens for the downloader events DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and
        // ERROR. Every filter here adds CATEGORY_DEFAULT, so only broadcasts that carry no
        // category, or just that category, reach these receivers.
        if ( downloaderReceiver == null ) {
            IntentFilter intentFilter =
                    new IntentFilter ( "com.garvevik.gong.FileDownloader.broadcast.DOWNLOADED" );
            intentFilter.addAction ( "com.garvevik.gong.FileDownloader.broadcast.DOWNLOADING" );
            intentFilter.addAction ( "com.garvevik.gong.FileDownloader.broadcast.PROGRESS" );
            intentFilter.addAction ( "com.garvevik.gong.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction ( "com.garvevik.gong.FileDownloader.broadcast.ERROR" );
            intentFilter.addCategory ( Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver ();
            if ( downloaderReceiver != null ) {
                cacheBroadcaster.registerReceiver ( downloaderReceiver, intentFilter );
            }
        }
        if ( saverReceiver == null ) {
            IntentFilter intentFilter =
                    new IntentFilter ( "com.garvevik.gong.AudioCacheSaver.broadcast.SAVED" );
            intentFilter.addAction ( "com.garvevik.gong.AudioCacheSaver.broadcast.CANCELLED" );
            intentFilter.addAction ( "com.garvevik.gong.AudioCacheSaver.broadcast.ERROR" );
            intentFilter.addCategory ( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver ();
            if ( saverReceiver != null ) {
                cacheBroadcaster.registerReceiver ( saverReceiver, intentFilter );
                // Reset along with the registration so that no save counts as in progress after
                // the service is created; startSaver compares new requests against this value.
                savingFileName = "";
            }
        }
        if ( loaderReceiver == null ) {
            IntentFilter intentFilter =
                    new IntentFilter ( "com.garvevik.gong.AudioCacheLoader.broadcast.LOADED" );
            intentFilter.addAction ( "com.garvevik.gong.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            intentFilter.addAction ( "com.garvevik.gong.AudioCacheLoader.broadcast.CANCELLED" );
            intentFilter.addAction ( "com.garvevik.gong.AudioCacheLoader.broadcast.ERROR" );
            intentFilter.addCategory ( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver ();
            if ( loaderReceiver != null ) {
                cacheBroadcaster.registerReceiver ( loaderReceiver, intentFilter );
                // Same reset for the loader: loadFile accepts any non-empty name until a load is
                // requested.
                loadingFileName = "";
            }
        }
        // The updater filter reuses the result names SAVED, CANCELLED and ERROR. Its receiver
        // reads an item key from KEY rather than a cache-file name from FILENAME.
        if ( updaterReceiver == null ) {
            IntentFilter intentFilter =
                    new IntentFilter ( "com.garvevik.gong.AudioCacheUpdater.broadcast.SAVED" );
            intentFilter.addAction ( "com.garvevik.gong.AudioCacheUpdater.broadcast.CANCELLED" );
            intentFilter.addAction ( "com.garvevik.gong.AudioCacheUpdater.broadcast.ERROR" );
            intentFilter.addCategory ( Intent.CATEGORY_DEFAULT );
            updaterReceiver = new AudioCacheUpdaterReceiver ();
            if ( updaterReceiver != null ) {
                cacheBroadcaster.registerReceiver ( updaterReceiver, intentFilter );
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results arriving after this point are dropped. That
        // includes the SAVED result of the save started just below, which therefore never advances
        // lastSaveTime in this instance.
        if ( downloaderReceiver != null ) {
            cacheBroadcaster.unregisterReceiver ( downloaderReceiver );
            downloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            cacheBroadcaster.unregisterReceiver ( saverReceiver );
            saverReceiver = null;
            savingFileName = "";
        }
        if ( loaderReceiver != null ) {
            cacheBroadcaster.unregisterReceiver ( loaderReceiver );
            loaderReceiver = null;
            loadingFileName = "";
        }
        if ( updaterReceiver != null ) {
            cacheBroadcaster.unregisterReceiver ( updaterReceiver );
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled, because startSaver rejects a null map. When a save
        // does start, the map is registered under currentFileName and stays in the static registry
        // after the field is cleared.
        saveIfChanged();
        // Both callbacks are cleared because the map can outlive the service in the static
        // registry; clearing them removes its references to this instance's callbacks.
        if ( cacheMap != null ) {
            cacheMap.callback = null;
            cacheMap.deleteCallback = null;
        }
        // With cacheMap null, every API delegate falls back to its empty result.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // decode intent
        String action = intent.getAction();
        // Each action reads only its own extras. START only makes sure the service exists;
        // SET_ITEM is accepted but ignored, and so are unknown actions.
        if ( action.equals( "com.garvevik.gong.AudioCache.action.START" ) ) {
            // do nothing
        }
        else if ( action.equals( "com.garvevik.gong.AudioCache.action.SAVE_CACHE" ) ) {
            String name = intent.getStringExtra("com.garvevik.gong.extra.FILENAME");
            // An absent or empty FILENAME falls back to the current cache file. For example, with
            // no extra and currentFileName main, main is saved. If both are empty, the name stays
            // empty and startSaver ignores the request.
            if ( (name == null || name.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0 ) {
                name = currentFileName;
            }
            // With ONLY_IF_CHANGED true, the save is skipped unless an item changed after the
            // start time of the last completed save. Without it, the save always goes to
            // startSaver, which applies its own checks.
            if ( !intent.getBooleanExtra( "com.garvevik.gong.extra.ONLY_IF_CHANGED", false ) || hasUnsavedChanges() ) {
                saveFile( name );
            }
        }
        else if ( action.equals( "com.garvevik.gong.AudioCache.action.LOAD_CACHE" ) ) {
            String name = intent.getStringExtra("com.garvevik.gong.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadFile then ignores an empty name or one that is
            // already being loaded.
            if ( (name == null || name.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0 ) {
                name = currentFileName;
            }
            loadFile( name );
        }
        else if ( action.equals( "com.garvevik.gong.AudioCache.action.SET_ITEM" ) ) {
            // not handled
        }
        else if ( action.equals( "com.garvevik.gong.AudioCache.action.DOWNLOAD" ) ) {
            // Extras map one to one onto startDownload's parameters. Missing booleans default to
            // false and a missing AUTOPLAY_INTENT gives null. The boolean result is discarded.
            startDownload (
                    intent.getStringExtra( "com.garvevik.gong.extra.FROM_URI" ),
                    intent.getBooleanExtra( "com.garvevik.gong.extra.OVERWRITE", false ),
                    intent.getBooleanExtra( "com.garvevik.gong.extra.AUTOPLAY", false ),
                    intent.getParcelableExtra( "com.garvevik.gong.extra.AUTOPLAY_INTENT" )
            );
        }
        else if ( action.equals( "com.garvevik.gong.AudioCache.action.DELETE" ) ) {
            // A missing FROM_URI gives null, which deleteFromCache rejects by returning false.
            deleteFromCache ( intent.getStringExtra( "com.garvevik.gong.extra.FROM_URI") );
        }
        else {
            // unknown intent - do nothing
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless start requests are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // later; the inherited onRebind does nothing.
        return true;
    }

    /*****************************************************************
     * SHARED PREFS & STATIC METHODS
     *****************************************************************/

    // put cache map
    public static void putCacheMap ( String fileName, AudioCacheMap map ) {
        // Static registry shared by every instance and by any caller of these methods, keyed by
        // cache-file name. A null or empty name is ignored. A null map removes the entry, so no
        // null value ever reaches ConcurrentHashMap, which rejects nulls.
        if ( fileName != null && fileName.length() > 0 ) {
            // Created lazily on the first put; getCacheMap handles the field still being null.
            if ( cacheMaps == null ) {
                cacheMaps = new ConcurrentHashMap<> ();
            }
            if ( cacheMaps != null ) {
                if ( map != null ) {
                    cacheMaps.put ( fileName, map );
                }
                else {
                    cacheMaps.remove ( fileName );
                }
            }
        }
    }

    // get cache map
    public static AudioCacheMap getCacheMap ( String fileName ) {
        AudioCacheMap map = null;
        // Returns null for a null or empty name, before any put has happened, or when nothing is
        // registered under the name.
        if ( fileName != null && fileName.length() > 0 && cacheMaps != null ) {
            map = cacheMaps.get ( fileName );
        }
        return map;
    }

    static boolean wasNotFound( Context context, String fileName ) {
        boolean notFound = false;
        // Reads the flag that markNotFound writes under notfound_ followed by the name, defaulting
        // to false. An empty name is not looked up and yields false; the name must not be null.
        if ( fileName.length() > 0 ) {
            SharedPreferences prefs =
                    context.getSharedPreferences ( cachePrefs, Context.MODE_PRIVATE );
            if ( prefs != null ) {
                notFound =
                        prefs.getBoolean ( "notfound_".concat ( fileName ), false);
            }
        }
        return notFound;
    }

    private static void markNotFound( Context context, String fileName ) {
        if ( fileName != null && fileName.length() > 0 ) {
            SharedPreferences prefs =
                    context.getSharedPreferences ( cachePrefs, Context.MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putBoolean ( "notfound_".concat ( fileName ), true );
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a following wasNotFound already sees true. Nothing in this
                    // class sets the flag back to false.
                    editor.apply ();
                }
            }
        }
    }

    /*****************************************************************
     * PUBLIC METHODS (see AudioCacheApi)
     *****************************************************************/

    // check connectivity and start download if possible
    public final boolean startDownload ( String fromPath, boolean overwrite, boolean autoplay,
                                         PendingIntent autoplayIntent ) {
        // check if we are already downloading
        if ( !isPending(fromPath) ) {
            // check for new item: already in cache?
            if ( cacheMap != null && fromPath != null && fromPath.length() > 0 ) {
                // Returns true when the request is covered: the key is already pending, its cached
                // file still exists, or a download was started. Returns false when there is no
                // map, the path is null or empty, or there is no connectivity.
                boolean downloadIt = true;
                // With overwrite false, a recorded file counts only if it is still on disk. An
                // entry whose file is gone falls through and is downloaded again. With overwrite
                // true, this check is skipped entirely.
                if ( overwrite == false && cacheMap.hasFile(fromPath) ) {
                    String toPath = cacheMap.getFilePath(fromPath);
                    if ( new File ( toPath ).exists() ) {
                        // already in cache: send ready
                        downloadIt = false;
                        cacheMap.setState(fromPath, CacheItem.CacheItemState.READY);
                        // broadcast already in cache
                        broadcastAlreadyInCache(fromPath, toPath);
                        // Nothing is added to pendingDownloads or to the foreground count here,
                        // because no download runs.
                        return true;
                    }
                }
                // downloadIt can only be false on the path that already returned, so reaching this
                // line means a download is wanted.
                if (downloadIt == true) {
                    // only download if connectivity ok
                    if (ConnectivityChecker.isConnected()) {
                        // not in cache: set state and start download
                        cacheMap.setState(fromPath, CacheItem.CacheItemState.QUEUED);
                        // make sure dir exists
                        new File(cacheMap.getDirectory()).mkdirs();
                        // generate file name and set up cache
                        String fileName = cacheMap.generateFileName(fromPath);
                        // The file name is recorded in the map before TO_PATH is read back from it
                        // below.
                        cacheMap.setFileName(fromPath, fileName);
                        // start download
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.garvevik.gong.extra.FROM_URI", fromPath);
                        intent.putExtra("com.garvevik.gong.extra.TO_PATH", cacheMap.getFilePath(fromPath));
                        intent.putExtra("com.garvevik.gong.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.garvevik.gong.extra.AUTOPLAY", autoplay);
                        // Tags the download with the cache file that is current when it starts.
                        // FileDownloaderReceiver compares the tag with currentFileName when
                        // results arrive, and hands results for a file that is no longer current
                        // to AudioCacheUpdater.
                        intent.putExtra("com.garvevik.gong.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.garvevik.gong.extra.TIMESTAMP", System.currentTimeMillis());
                        if ( autoplayIntent != null ) {
                            intent.putExtra("com.garvevik.gong.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader always receives OVERWRITE false. The overwrite argument
                        // only decides whether the already-cached check above runs.
                        intent.putExtra("com.garvevik.gong.extra.OVERWRITE", false);
                        ArrayList<String> list = new ArrayList<> ();
                        list.add("text/html");
                        intent.putStringArrayListExtra("com.garvevik.gong.extra.UNACCEPTABLE_MIME_TYPES", list);
                        // Only a started download counts for the foreground: its end takes it away.
                        showForeground(getNotificationBuilder().setContentText("").build());
                        // Example: two downloads started one after the other leave foregroundCount
                        // at 2. The notification stays until both results have come back and the
                        // count is back at 0.
                        startService(intent);
                        addPendingDownload(fromPath);
                        return true;
                    }
                }
            }
        }
        else {
            // An already pending key is treated as accepted, without restarting the download or
            // changing the foreground count.
            return true;
        }
        return false;
    }

    // download a file to the cache without autoplay
    public final boolean downloadFile ( String fromPath ) {
        // Same as startDownload with no overwrite, no autoplay and no autoplay intent.
        return startDownload(fromPath, false, false, null);
    }

    /**
     * Deletes an item's cached file and marks the item uncached and READY. This happens through
     * the task's listener when the file exists, and at once when it does not. Returns true
     * whenever the key has a recorded file, including when its path is empty and nothing is done.
     * Returns false for a null map, an empty key, a key without a file, or when
     * ConnectivityChecker reports no connection.
     */
    public final boolean deleteFromCache ( final String fromPath ) {
        if ( cacheMap != null && fromPath != null && fromPath.length() > 0 ) {
            if ( ConnectivityChecker.isConnected() ) {
                if ( cacheMap.hasFile( fromPath ) ) {
                    final String toPath = cacheMap.getFilePath( fromPath );
                    final AudioCacheMap map = cacheMap;
                    if ( toPath != null && toPath.length() > 0 ) {
                        if ( new File( toPath ).exists() ) {
                            // FileDeleteTask gets the path as its single argument. Success or
                            // failure arrives only through the listener, never as a return value
                            // of this method.
                            FileDeleteTask task = new FileDeleteTask(
                                    new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // Runs later, perhaps after another map has become
                                            // current or the service is gone, and writes to the
                                            // map checked above, which the file belongs to.
                                            if (success) {
                                                // mark item as not cached
                                                map.setCached(fromPath, false);
                                                // set state ready
                                                map.setState(fromPath, CacheItem.CacheItemState.READY);
                                                broadcastDeleted(fromPath, toPath);
                                            } else {
                                                broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, toPath));
                                            }
                                        }
                                    });
                            task.execute( toPath );
                        }
                        else {
                            // mark item as not cached
                            cacheMap.setCached( fromPath, false );
                            // set state ready
                            cacheMap.setState( fromPath, CacheItem.CacheItemState.READY );
                        }
                    }
                    // request accepted
                    return true;
                }
            }
        }
        // unable to process request
        return false;
    }

    // load cache with the specified name
    final void loadFile ( String fromFileName ) {
        // Ignores null or empty names and a name that is already being loaded. Otherwise it
        // records the name before starting AudioCacheLoader, so a repeat call is refused until a
        // loader result for that name clears it. The loader receives only the name.
        if ( fromFileName != null && fromFileName.length() > 0 &&
                !fromFileName.equals( loadingFileName ) ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garvevik.gong.extra.FILENAME", fromFileName);
            loadingFileName = fromFileName;
            startService(intent);
            // prevent pending load if just done
            if ( fromFileName.equals( pendingFileName ) ) {
                pendingFileName = "";
            }
        }
    }

    // save cache with the specified name
    final void saveFile ( String toFileName ) {
        // Saves the current map under the given name, which need not be currentFileName; the map
        // is also registered under that name.
        startSaver ( toFileName, cacheMap );
    }

    // make the cache of the given file current; a cache not yet in memory is created and loaded
    final void openCacheFor ( String fileName, boolean merge ) {
        // Switches the current map. An unregistered name gets a fresh, empty map that becomes
        // current at once, is registered, and is filled by a loader request; the previous map is
        // not merged into it. A registered map is adopted with both callbacks reattached and, when
        // merge is set, first receives the previous map's items. currentFileName is set to the
        // name in both cases.
        AudioCacheMap map = getCacheMap( fileName );
        if ( map == null ) {
            cacheMap = new AudioCacheMap( defaultCacheSize(), deleteCallback );
            cacheMap.callback = itemCallback;
            putCacheMap( fileName, cacheMap );
            // If the same name is still in loadingFileName, loadFile refuses and no second load
            // starts. This is the case when AudioCacheLoaderReceiver calls openCacheFor for a
            // LOADED result before clearing that field.
            loadFile( fileName );
        }
        else {
            map.deleteCallback = deleteCallback;
            map.callback = itemCallback;
            // copy items from the current cache
            if ( merge && cacheMap != null && map != cacheMap ) {
                map.mergeFrom( cacheMap );
            }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    // set state of a cache item
    public final void setItemState(String key, CacheItem.CacheItemState state) {
        // These setters forward to the current map and do nothing when there is none. A write
        // lands in whichever map is current at the moment of the call.
        if ( cacheMap != null ) {
            cacheMap.setState(key, state);
        }
    }

    // set whether an item is cached
    public final void setItemCached ( String key, boolean value ) {
        if ( cacheMap != null ) {
            cacheMap.setCached(key, value);
        }
    }

    // set the size of a cached item
    public final void setItemSize(String key, int size) {
        if ( cacheMap != null ) {
            cacheMap.setSize(key, size);
        }
    }

    // set size and state of a cached item
    public final void setItemSizeAndState(String key, int size, CacheItem.CacheItemState state) {
        if ( cacheMap != null ) {
            cacheMap.setSizeAndState(key, size, state);
        }
    }

    // check whether a key exists in the cache
    public final boolean isInCache(String key) {
        // Without a map, each query here returns false or an empty string.
        if ( cacheMap != null ) {
            return cacheMap.contains(key);
        }
        return false;
    }

    // check whether an item has a cached file
    public final boolean hasFile ( String key ) {
        if ( cacheMap != null ) {
            return cacheMap.hasFile(key);
        }
        return false;
    }

    // get path to cache store
    public final String getCacheDirectory() {
        if ( cacheMap != null ) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    // get path for file: not necessarily actually in the cache
    public final String getFilePath(String key) {
        if ( cacheMap != null ) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    // get file name for a key
    public final String getFileName(String key) {
        if ( cacheMap != null ) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    // get the cache item for a key
    @Override
    public final CacheItem getCacheItem ( String key ) {
        // CacheItem.empty() stands in for a missing map instead of null.
        if ( cacheMap != null ) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /*****************************************************************
     * HELPERS
     *****************************************************************/

    private void showForeground(Notification notification) {
        // Counts one more foreground job and posts the notification under
        // R.id.audio_download_notification. PROGRESS updates use the same id with
        // notificationManager.notify, so they replace this notification instead of adding another.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveIfChanged() {
        // Saves the current map under currentFileName only if an item changed after the last
        // completed save started. startSaver still ignores the request when currentFileName is
        // empty or already being saved.
        if ( hasUnsavedChanges() ) {
            startSaver ( currentFileName, cacheMap );
        }
    }

    private void broadcastAlreadyInCache(String fromPath, String toPath) {
        // Every AudioCache broadcast below carries CATEGORY_DEFAULT and goes out through
        // cacheBroadcaster, so a receiver's filter must include that category. FROM_URI holds the
        // item key and TO_PATH its local path.
        Intent intent = new Intent();
        intent.setAction("com.garvevik.gong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.gong.extra.FROM_URI", fromPath);
        intent.putExtra("com.garvevik.gong.extra.TO_PATH", toPath);
        cacheBroadcaster.sendBroadcast( intent );
    }

    /**
     * Sent for downloads finished into the current map and, through AudioCacheUpdaterReceiver, for
     * downloads recorded in another cache file.
     */
    final void broadcastDownloaded(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.gong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.gong.extra.FROM_URI", fromPath);
        intent.putExtra("com.garvevik.gong.extra.TO_PATH", toPath);
        cacheBroadcaster.sendBroadcast( intent );
    }

    /**
     * Used both by the map's delete callback and by deleteFromCache's listener.
     */
    final void broadcastDeleted(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.gong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.gong.extra.FROM_URI", fromPath);
        intent.putExtra("com.garvevik.gong.extra.TO_PATH", toPath);
        cacheBroadcaster.sendBroadcast( intent );
    }

    /**
     * FILE holds the item key here, not a cache-file name.
     */
    final void broadcastErrorMessage(String name, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.gong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.gong.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garvevik.gong.extra.FILE", name);
        cacheBroadcaster.sendBroadcast( intent );
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.gong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends ERROR without ERROR_MESSAGE and with an empty FILE. It is used when a download
        // error has no message and for saver and loader failures.
        intent.putExtra("com.garvevik.gong.extra.FILE", "");
        cacheBroadcaster.sendBroadcast( intent );
    }

    /**
     * CANCELLED and LOADED carry a cache-file name in FILENAME, unlike the item events, which use
     * FROM_URI or FILE.
     */
    final void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.gong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.gong.extra.FILENAME", name);
        cacheBroadcaster.sendBroadcast( intent );
    }

    final void broadcastLoaded(String name) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.gong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.gong.extra.FILENAME", name);
        cacheBroadcaster.sendBroadcast( intent );
    }

    private void broadcastStatusChange(String name, CacheItem.CacheItemState state) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.gong.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS holds the enum constant's name, such as READY or DOWNLOADED, which a receiver can
        // turn back into the constant with valueOf.
        intent.putExtra( "com.garvevik.gong.extra.STATUS", state.name() );
        intent.putExtra("com.garvevik.gong.extra.FILE", name);
        cacheBroadcaster.sendBroadcast( intent );
    }

    /**
     * Example: a change at 100 ms, a save started at 200, and another change at 250. When SAVED
     * arrives, lastSaveTime becomes 200, and since 250 > 200 this method stays true. Both times
     * start at 0, so nothing counts as unsaved before the first change.
     */
    private boolean hasUnsavedChanges() {
        // Changes count as saved only when the SAVED broadcast for the file being saved arrives.
        // lastSaveTime takes the time that save started, so changes made while it ran stay unsaved.
        return lastChangeTime > lastSaveTime;
    }

    // start saving file (if allowed), using specified savefile name
    private void startSaver ( String toFileName, AudioCacheMap map ) {
        // Refuses a null or empty name, a null map, or the name already being saved. A different
        // name may start while another save runs, but savingFileName then tracks only the newest
        // save, so results for the earlier name are ignored.
        if ( toFileName != null && toFileName.length() > 0 &&
                map != null && !toFileName.equals( savingFileName ) ) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // save to global map
            putCacheMap( toFileName, map );
            // The saver receives only the name; the map is available to it only through the
            // registry entry made just above.
            intent.putExtra("com.garvevik.gong.extra.FILENAME", toFileName);
            savingFileName = toFileName;
            // The start time, not the completion time, is what SAVED later copies into
            // lastSaveTime.
            saveStartTime = System.currentTimeMillis();
            // On Android O and later this calls startForegroundService, which requires the started
            // service to call startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once on the audio_cache channel and reused; callers set content text and progress
        // on this same builder before each build. setOnlyAlertOnce keeps repeated progress updates
        // from alerting again, and setOngoing marks the notification ongoing.
        if ( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder ( getApplicationContext(),
                    "audio_cache" )
                    .setContentTitle ( getString(R.string.status_downloading) )
                    .setCategory( NotificationCompat.CATEGORY_SERVICE )
                    .setSmallIcon ( android.R.drawable.stat_sys_download )
                    .setTicker ( "" )
                    .setOnlyAlertOnce ( true )
                    .setOngoing ( true )
                    .setShowWhen ( false )
            ;
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key) {
        // Created on first use. The handlers set the field back to null once the set empties, so
        // null and empty both mean no pending downloads.
        if ( pendingDownloads == null ) {
            pendingDownloads = new ArraySet<> ();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // Handles a null set and a null key. ArraySet compares with equals, so keys match by
        // string content.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /*****************************************************************
     * INNER CLASSES
     *****************************************************************/

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive ( Context context, Intent intent ) {
            // Handles downloader results. A result is applied to the current map only when it
            // carries the current tag or when its key is already in that map. Otherwise,
            // DOWNLOADED is passed to AudioCacheUpdater for the tagged file, while CANCELLED and
            // ERROR only give back a pending key's foreground count.
            String action = intent.getAction();
            String file = intent.getStringExtra( "com.garvevik.gong.extra.AUDIO_CACHE_FILENAME" );
            boolean isCurrentCacheFile = false;
            // isCurrentCacheFile is true only when the broadcast is tagged with the cache file that is
            // current now; startDownload sets the tag from currentFileName. A null tag never
            // matches. When it is false, an event is still applied if the key is already in the
            // current map.
            if ( file != null && file.equals( currentFileName ) ) {
                isCurrentCacheFile = true;
            }
            if ( "com.garvevik.gong.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
                String fromPath = intent.getStringExtra( "com.garvevik.gong.extra.FROM_URI" );
                if ( fromPath != null && fromPath.length() > 0 &&
                        ( isCurrentCacheFile || cacheMap.contains(fromPath) ) ) {
                    String toPath = intent.getStringExtra( "com.garvevik.gong.extra.TO_PATH" );
                    // DOWNLOADING adds the key to pendingDownloads again; startDownload already
                    // added it, and the set ignores the duplicate. foregroundCount is not touched.
                    cacheMap.setState(fromPath, CacheItem.CacheItemState.DOWNLOADING);
                    // track as pending download
                    addPendingDownload(fromPath);
                    // broadcast download started
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garvevik.gong.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.garvevik.gong.extra.FROM_URI", fromPath);
                    broadcastIntent.putExtra("com.garvevik.gong.extra.TO_PATH", toPath);
                    cacheBroadcaster.sendBroadcast( broadcastIntent );
                }
            }
            else if ( "com.garvevik.gong.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
                boolean inForeground = false;
                final String fromPath = intent.getStringExtra( "com.garvevik.gong.extra.FROM_URI" );
                if ( fromPath != null && fromPath.length() > 0 ) {
                    if ( isCurrentCacheFile || cacheMap.contains(fromPath) ) {
                        String toPath = intent.getStringExtra( "com.garvevik.gong.extra.TO_PATH" );
                        // update state / cache
                        cacheMap.setCached(fromPath, true);
                        cacheMap.setState(fromPath, CacheItem.CacheItemState.DOWNLOADED);
                        // Autoplay fires only when the download was started with autoplay true and
                        // an intent; a PendingIntent that was cancelled is ignored.
                        if ( intent.getBooleanExtra( "com.garvevik.gong.extra.AUTOPLAY", false ) ) {
                            PendingIntent autoplayIntent = (PendingIntent)
                                    intent.getParcelableExtra( "com.garvevik.gong.extra.AUTOPLAY_INTENT" );
                            if ( autoplayIntent != null ) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //
                                }
                            }
                        }
                        // Must be read before the key is removed from pendingDownloads just below,
                        // or isPending would already be false. A result carrying the current tag
                        // counts as foreground even when the key is not pending.
                        inForeground = isCurrentCacheFile || isPending( fromPath );
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove( fromPath );
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED goes out before the count is lowered, so it comes before any
                        // save that the count reaching zero triggers.
                        broadcastDownloaded(fromPath, toPath);
                        if ( inForeground ) {
                            // Example: with two downloads running, foregroundCount is 2. The first
                            // DOWNLOADED leaves 1 and the notification stays; the second reaches
                            // 0, saves if changed and removes the notification. The clamp keeps
                            // extra results from pushing the count below zero.
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Also runs when the key was found in the current map above, so a result
                    // tagged with another file updates both maps. In that case the pending entry
                    // is already gone, and the updater's SAVED later only sends DOWNLOADED again.
                    if ( !isCurrentCacheFile ) {
                        // call updater: it will update the cache map of the other file
                        String toPath = intent.getStringExtra("com.garvevik.gong.extra.TO_PATH");
                        // A missing tag, key or path skips the forward.
                        if (file != null && !file.isEmpty() &&
                                fromPath != null && !fromPath.isEmpty() &&
                                toPath != null && !toPath.isEmpty()
                                ) {
                            // Started as a foreground service, so on Android O and later the
                            // updater must go to the foreground shortly after it starts.
                            Intent updaterIntent = new Intent( "com.garvevik.gong.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class );
                            // copy all extras of the download broadcast
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // These three puts come after putExtras, so they override any copied
                            // values with the tag, key and path checked above.
                            updaterIntent.putExtra( "com.garvevik.gong.extra.AUDIO_CACHE_FILENAME", file );
                            updaterIntent.putExtra( "com.garvevik.gong.extra.KEY", fromPath );
                            updaterIntent.putExtra( "com.garvevik.gong.extra.PATH", toPath );
                            ContextCompat.startForegroundService ( AudioCacheService.this,
                                    updaterIntent );
                        }
                    }
                }
            }
            else if ( "com.garvevik.gong.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                String fromPath = intent.getStringExtra( "com.garvevik.gong.extra.FROM_URI" );
                if ( fromPath != null && fromPath.length() > 0 &&
                        ( isCurrentCacheFile || cacheMap.contains(fromPath) ) ) {
                    // Both sizes default to 0 when absent and are narrowed to int for setProgress.
                    long progressBytes = intent.getLongExtra( "com.garvevik.gong.extra.PROGRESS_BYTES", 0 );
                    long totalBytes = intent.getLongExtra( "com.garvevik.gong.extra.TOTAL_BYTES", 0 );
                    String name = "";
                    String toPath = intent.getStringExtra( "com.garvevik.gong.extra.TO_PATH" );
                    if ( toPath != null ) {
                        name = toPath;
                        // Shows only the file name: the text after the last forward slash, or
                        // after the last backslash when there is no forward slash. Example:
                        // /data/cache/a1.mp3 shows a1.mp3, C:\x\b.ogg shows b.ogg, and a path
                        // without separators is shown whole.
                        int slashPosition = name.lastIndexOf ( '/' );
                        if ( slashPosition < 0 ) {
                            int backslashPosition = name.lastIndexOf ( '\\' );
                            if ( backslashPosition >= 0 ) {
                                slashPosition = backslashPosition;
                            }
                        }
                        if ( slashPosition >= 0 ) {
                            name = name.substring ( slashPosition + 1 );
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText( name )
                            .setProgress( ( int ) totalBytes, ( int ) progressBytes, false )
                            .build();
                    // Posted under the foreground notification's id, so it updates that
                    // notification in place; the foreground count is not changed.
                    notificationManager.notify( R.id.audio_download_notification, notification );
                }
            }
            else if ( "com.garvevik.gong.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                boolean inForeground = false;
                final String fromPath = intent.getStringExtra( "com.garvevik.gong.extra.FROM_URI" );
                if ( fromPath != null && fromPath.length() > 0 &&
                        ( isCurrentCacheFile || cacheMap.contains( fromPath ) || isPending( fromPath ) ) ) {
                    // A pending download for another cache file only gives back its foreground count
                    if ( isCurrentCacheFile || cacheMap.contains( fromPath ) ) {
                        cacheMap.setState( fromPath, CacheItem.CacheItemState.CANCELLED );
                    }
                    // Read before the key is removed, as in DOWNLOADED. The release then follows
                    // the same count-and-clamp rule: at zero, changes are saved and the
                    // notification is removed.
                    inForeground = isCurrentCacheFile || isPending ( fromPath );
                    if ( inForeground ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove( fromPath );
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if ( foregroundCount <= 0 ) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground( true );
                        }
                    }
                }
            }
            else if ( "com.garvevik.gong.FileDownloader.broadcast.ERROR".equals( action ) ) {
                boolean inForeground = false;
                String fromPath = intent.getStringExtra( "com.garvevik.gong.extra.FROM_URI" );
                if ( fromPath != null && fromPath.length() > 0 &&
                        ( isCurrentCacheFile || cacheMap.contains( fromPath ) || isPending( fromPath ) ) ) {
                    // A pending download for another cache file only gives back its foreground count
                    if ( isCurrentCacheFile || cacheMap.contains( fromPath ) ) {
                        cacheMap.setState( fromPath, CacheItem.CacheItemState.ERROR );
                    }
                    // A non-empty ERROR_MESSAGE is passed on with the item key in FILE. Otherwise
                    // broadcastError sends ERROR with an empty FILE, which does not name the item.
                    String errorString = intent.getStringExtra("com.garvevik.gong.extra.ERROR_MESSAGE");
                    if ( errorString != null && errorString.length() > 0 ) {
                        // the error message is passed with the item, as in broadcastErrorMessage
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.garvevik.gong.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.garvevik.gong.extra.ERROR_MESSAGE", errorString);
                        errorIntent.putExtra("com.garvevik.gong.extra.FILE", fromPath);
                        cacheBroadcaster.sendBroadcast( errorIntent );
                    }
                    else {
                        broadcastError();
                    }
                    // Same release rule as CANCELLED. The error is broadcast first, so it arrives
                    // before any save that the release starts.
                    inForeground = isCurrentCacheFile || isPending( fromPath );
                    if ( inForeground ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove( fromPath );
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if ( foregroundCount <= 0 ) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive ( Context context, Intent intent ) {
            String action = intent.getAction();
            // Saver results are acted on only for the name in savingFileName; results for any
            // other name, such as an earlier save overtaken by a newer one, are ignored. Every
            // handled result frees the saver slot and starts any load queued in pendingFileName.
            if ( "com.garvevik.gong.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
                String name = intent.getStringExtra( "com.garvevik.gong.extra.FILENAME" );
                if ( name != null && name.equals( savingFileName ) ) {
                    // Only SAVED advances lastSaveTime, to this save's start time. CANCELLED and
                    // ERROR leave it unchanged, so the changes stay unsaved and the next
                    // saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.garvevik.gong.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.garvevik.gong.extra.FILENAME", name);
                    cacheBroadcaster.sendBroadcast( savedIntent );
                    // Cleared here so that startSaver accepts this name again.
                    savingFileName = "";
                    if ( pendingFileName != null && pendingFileName.length() > 0 ) {
                        // loadFile already clears pendingFileName when the names match; the
                        // assignment after it covers a name that loadFile refused.
                        loadFile( pendingFileName );
                        pendingFileName = "";
                    }
                }
            }
            else if ( "com.garvevik.gong.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
                String name = intent.getStringExtra( "com.garvevik.gong.extra.FILENAME" );
                if ( name != null && name.equals( savingFileName ) ) {
                    broadcastCancelled(name);
                    savingFileName = "";
                    if ( pendingFileName != null && pendingFileName.length() > 0 ) {
                        loadFile( pendingFileName );
                        pendingFileName = "";
                    }
                }
            }
            else if ( "com.garvevik.gong.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
                String name = intent.getStringExtra( "com.garvevik.gong.extra.FILENAME" );
                if ( name != null && name.equals( savingFileName ) ) {
                    broadcastError();
                    savingFileName = "";
                    if ( pendingFileName != null && pendingFileName.length() > 0 ) {
                        loadFile( pendingFileName );
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive ( Context context, Intent intent ) {
            String action = intent.getAction();
            // LOADED has three outcomes: a merge when MERGE_AND_DELETE is set, adoption of the
            // loaded map when it is for currentFileName, and otherwise only clearing
            // loadingFileName if the name matches.
            if ( "com.garvevik.gong.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
                String inputName = intent.getStringExtra( "com.garvevik.gong.extra.FILENAME" );
                if ( inputName != null && inputName.length() > 0 ) {
                    // Without MERGE_AND_DELETE, a LOADED result is opened only when it is for
                    // currentFileName; loads of other names only end here.
                    if ( intent.getBooleanExtra( "com.garvevik.gong.extra.MERGE_AND_DELETE", false ) ) {
                        // Merge path: the map registered under the loaded name takes the current
                        // map's items, becomes current, and is registered under currentFileName.
                        // The loaded file is then deleted, its name flagged as not found, and its
                        // registry entry dropped. Nothing happens when the name is current or has
                        // no registered map.
                        boolean copied = false;
                        String name = inputName;
                        if ( name != null && name.length() > 0 &&
                                !name.equals( currentFileName ) ) {
                            AudioCacheMap loadedMap = getCacheMap( name );
                            if ( loadedMap != null ) {
                                // hook up to callbacks
                                loadedMap.deleteCallback = deleteCallback;
                                loadedMap.callback = itemCallback;
                                // Skipped when both refer to the same object, which would
                                // otherwise merge a map into itself.
                                if ( loadedMap != cacheMap &&
                                        cacheMap != null ) {
                                    // copy items from existing cache
                                    loadedMap.mergeFrom ( cacheMap );
                                }
                                // currentFileName is left unchanged, so from here the merged items
                                // belong to the current name; the putCacheMap below is ignored
                                // when that name is empty.
                                cacheMap = loadedMap;
                                // register the merged map under the current file name
                                putCacheMap(
                                        currentFileName,
                                        cacheMap);
                                // now we can delete file
                                File file = getFileStreamPath( name );
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete task's outcome is not used.
                                String path = file.getAbsolutePath();
                                if ( file.exists() ) {
                                    // delete the file that was loaded
                                    new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteListener() {
                                                @Override
                                                public void onComplete(boolean success) {
                                                    // nothing to do
                                                }
                                            }).execute( path );
                                }
                                // mark file not found
                                markNotFound( AudioCacheService.this, name );
                                // drop reference in static list
                                if ( name != null && name.length() > 0 && cacheMaps != null ) {
                                    cacheMaps.remove( name );
                                }
                                copied = true;
                            }
                        }
                        // Stamping lastChangeTime marks the merged map as unsaved, so the next
                        // saveIfChanged writes it under currentFileName. loadingFileName is not
                        // changed on this path.
                        if ( copied ) {
                            // cache has been updated
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded( inputName );
                        }
                    }
                    else if ( inputName.equals( currentFileName ) ) {
                        // open the loaded cache and merge the current one into it
                        openCacheFor ( inputName, true );
                        // prevent pending load if just done
                        if ( inputName.equals( pendingFileName ) ) {
                            pendingFileName = "";
                        }
                        // cache has been updated
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded ( inputName );
                        // Cleared only after openCacheFor. If no map was registered for the name,
                        // the loadFile that openCacheFor calls sees the name still loading and
                        // does not start a second load.
                        loadingFileName = "";
                    }
                    else if ( inputName.equals( loadingFileName ) ) {
                        // the loader keeps the map in the registry for a later openCacheFor
                        loadingFileName = "";
                    }
                }
            }
            else if ( "com.garvevik.gong.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
                // CANCELLED is ignored unless it is for the name being loaded.
                String name = intent.getStringExtra( "com.garvevik.gong.extra.FILENAME" );
                if ( name != null && name.equals( loadingFileName ) ) {
                    broadcastCancelled ( name );
                    loadingFileName = "";
                }
            }
            else if ( "com.garvevik.gong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
                String name = intent.getStringExtra( "com.garvevik.gong.extra.FILENAME" );
                // For a merge, FILE_NOT_FOUND only sets the not-found flag, which markNotFound
                // skips for a null or empty name. For the name being loaded, it sends a generic
                // ERROR and frees the loader slot.
                if ( intent.getBooleanExtra( "com.garvevik.gong.extra.MERGE_AND_DELETE", false ) ) {
                    // mark the file name as not found
                    markNotFound ( AudioCacheService.this, name );
                }
                else if ( name != null && name.equals( loadingFileName ) ) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ( "com.garvevik.gong.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
                String name = intent.getStringExtra( "com.garvevik.gong.extra.FILENAME" );
                // A failed merge leaves loadingFileName and the current map as they were.
                if ( intent.getBooleanExtra( "com.garvevik.gong.extra.MERGE_AND_DELETE", false ) ) {
                    // errors while merging are not reported
                }
                else if ( name != null && name.equals( loadingFileName ) ) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive ( Context context, Intent intent ) {
            String action = intent.getAction();
            // Updater results concern items stored in a cache file other than the current one.
            // They carry the item key in KEY and its path in PATH.
            if ( "com.garvevik.gong.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
                String key = intent.getStringExtra( "com.garvevik.gong.extra.KEY" );
                if ( key != null && key.length() > 0 ) {
                    String path = intent.getStringExtra("com.garvevik.gong.extra.PATH");
                    // handle autoplay of files downloaded to another cache file
                    if ( intent.getBooleanExtra(
                            "com.garvevik.gong.extra.AUTOPLAY", false ) ) {
                        // The autoplay extras arrive here because FileDownloaderReceiver copies
                        // every extra of the download result into the updater intent.
                        PendingIntent autoplayIntent = (PendingIntent)
                                intent.getParcelableExtra( "com.garvevik.gong.extra.AUTOPLAY_INTENT" );
                        if ( autoplayIntent != null ) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //
                            }
                        }
                    }
                    // A pending key still holds a foreground count from startDownload and releases
                    // it with the usual clamp. A key no longer pending, for example one already
                    // removed when the result also touched the current map, only produces
                    // DOWNLOADED.
                    if ( isPending( key ) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove( key );
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded( key, path );
                        foregroundCount--;
                        if ( foregroundCount <= 0 ) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground( true );
                        }
                    }
                    else {
                        broadcastDownloaded( key, path );
                    }
                }
            }
            else if ( "com.garvevik.gong.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
                // CANCELLED only gives back the count of a pending key; no item state is changed
                // and nothing is broadcast.
                String key = intent.getStringExtra( "com.garvevik.gong.extra.KEY" );
                if ( key != null && key.length() > 0 && isPending( key ) ) {
                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove( key );
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if ( foregroundCount <= 0 ) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground( true );
                    }
                }
            }
            else if ( "com.garvevik.gong.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
                // Handled exactly like CANCELLED: only a pending key gives back its foreground
                // count.
                String key = intent.getStringExtra( "com.garvevik.gong.extra.KEY" );
                if ( key != null && key.length() > 0 && isPending( key ) ) {
                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove( key );
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if ( foregroundCount <= 0 ) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground( true );
                    }
                }
            }
        }
    }

}
