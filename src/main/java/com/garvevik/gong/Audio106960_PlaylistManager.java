/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts inside this process. Each
 * setStatus call writes the new status synchronously to private SharedPreferences. Because of
 * that, the static getStatus, isLoading, isSaving and isExpanding can read progress from any
 * ContextWrapper without binding to the service. The static cachedPlaylist links the steps: a
 * successful load stores the playlist there, an expand uses it as the base and replaces it with
 * the result, and a save writes whatever it holds. Cancel requests are acted on in onStartCommand,
 * where they flag the current serializer or expander.
 */
package com.garvevik.gong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio106960_PlaylistManager extends IntentService
{
	/**
	 * These actions pick the branch in onHandleIntent; the cancel action does its work in
	 * onStartCommand instead.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.garvevik.gong.Audio106960.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = "com.garvevik.gong.Audio106960.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = "com.garvevik.gong.Audio106960.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL_PLAYLIST_ACTION = "com.garvevik.gong.Audio106960.PlaylistManager.action.CANCEL";

	/**
	 * Each of these is sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only receivers
	 * registered in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.garvevik.gong.Audio106960.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvevik.gong.Audio106960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvevik.gong.Audio106960.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.garvevik.gong.Audio106960.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.garvevik.gong.Audio106960.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the private SharedPreferences file whose PREFS_STATUS entry holds the persisted
	 * status.
	 */
	public static final String PREFS_NAME =         "com.garvevik.gong.Audio106960.PlaylistManager";

	// Intent keys
	public static final String EXTRA_PLAYLIST_ID = "com.garvevik.gong.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.garvevik.gong.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.garvevik.gong.PlaylistManager.extra.FILENAME";
	/**
	 * Value in milliseconds; 0 or a negative value turns the age check off, and a load intent
	 * without this extra gets a limit of 86400000 (one day).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garvevik.gong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras are string-array resource IDs read by the expand branch; a missing one
	 * reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.garvevik.gong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.garvevik.gong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvevik.gong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvevik.gong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvevik.gong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Preferences keys
	public static final String PREFS_STATUS =         "STATUS";

	// Current playlist and operation state
	private static Playlist cachedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these on the worker thread.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Replaced for each operation and kept afterwards, so that a cancel or onDestroy can reach
	 * whichever serializer or expander is current.
	 */
	private volatile Playlist.Serializer playlistSerializer;
	private volatile Playlist.Expander playlistExpander;
	/**
	 * Mirrors the last setStatus value and supplies EXTRA_STATUS in the broadcasts.
	 */
	private volatile PlaylistStatus status;

	// Broadcast manager registered to broadcast a local event
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates the service with a worker thread named after this class.
	 */
	public Audio106960_PlaylistManager() {
		super(Audio106960_PlaylistManager.class.getSimpleName());
		// Sets only the in-memory copy; the preferences keep whatever an earlier instance stored.
		status = PlaylistStatus.UNKNOWN;
	}

	// ------------------------------------------------------------------------
	// getStatus
	// ------------------------------------------------------------------------
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Falls back to UNKNOWN when nothing is stored; a stored string must be a PlaylistStatus
		// name, as putStatus writes it, or valueOf throws IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(PREFS_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	// ------------------------------------------------------------------------
	// isLoading
	// ------------------------------------------------------------------------
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so a caller checking either
		// one sees an expand as busy.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// ------------------------------------------------------------------------
	// isSaving
	// ------------------------------------------------------------------------
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// ------------------------------------------------------------------------
	// isExpanding
	// ------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	// ------------------------------------------------------------------------
	// getPrefsKeyPrefix
	// ------------------------------------------------------------------------
	public static String getPrefsKeyPrefix()
	{
		return PREFS_NAME + ".";
	}

	// ------------------------------------------------------------------------
	// getCachedPlaylist
	// ------------------------------------------------------------------------
	static Playlist getCachedPlaylist()
	{
		// Static, so the playlist outlives a single service instance and is shared with every
		// caller in the process.
		return cachedPlaylist;
	}

	// ------------------------------------------------------------------------
	// setCachedPlaylist
	// ------------------------------------------------------------------------
	static void setCachedPlaylist(Playlist cachedPlaylist)
	{
		// Lets other code provide the base playlist that a later expand or save works on.
		Audio106960_PlaylistManager.cachedPlaylist = cachedPlaylist;
	}

	// ------------------------------------------------------------------------
	// Builds an intent that makes this service load the given playlist file
	// ------------------------------------------------------------------------
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio106960_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A limit of 0 turns off the age check in loadPlaylist, so a playlist loaded through this
		// intent is never reported as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// ------------------------------------------------------------------------
	// loadPlaylist
	// ------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		playlistSerializer = new Playlist.Serializer();
		if (playlistSerializer != null)
		{
			// Load the playlist from file
			try
			{
				// The clock is read before loading, and the age is measured against the timestamp
				// the serializer reads from the file.
				long tsNow = System.currentTimeMillis();
				playlistSerializer.load(this, filename);

				// Only use the result when loading was neither cancelled nor faulted
				if (!playlistSerializer.isCancelled() &&
					playlistSerializer.state != Playlist.Serializer.State.FAULTED)
				{
					// The limit maxAgeMillisecs is in milliseconds, as passed from
					// EXTRA_MAX_AGE_MILLISECS. A negative age (a future timestamp) also counts as
					// stale. Example: a limit of 86400000 with an age of 90000000 gives STALE.
					long ageMilliseconds = (tsNow - playlistSerializer.timestamp);
					if (maxAgeMillisecs > 0)
					{
						if (ageMilliseconds < 0 || ageMilliseconds > maxAgeMillisecs)
						{
							setStatus(PlaylistStatus.STALE);
							// Returning null here makes onHandleIntent send PLAYLIST_NOT_LOADED,
							// with STALE in EXTRA_STATUS.
							return playlist;
						}
					}

					playlist = new Playlist(playlistSerializer, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent caches it and
					// sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null when loading is cancelled, faulted, stale or throws; a cancelled or faulted load
		// sets no status here, so the status stays LOADING.
		return playlist;
	}

	// ------------------------------------------------------------------------
	// savePlaylist
	// ------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
		// below.
		if (playlist != null && (filename != null && !"".equals(filename)))
		{
			// For expand-then-save, this moves the status from EXPANDED to SAVING.
			setStatus(PlaylistStatus.SAVING);

			// Create playlist serializer instance from expanded playlist
			this.playlistSerializer = new Playlist.Serializer(playlist);
			if (playlistSerializer == null)
				return;

			try
			{
				// If save throws, saved stays false and the shared failure path below reports it.
				this.playlistSerializer.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				saved = true;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// setStatus runs first because broadcastError reads the status field for EXTRA_STATUS.
			broadcastError(filename, null);
		}
	}
	// ------------------------------------------------------------------------
	// setStatus
	// ------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status)
	{
		// The field is set before the value is persisted, so the broadcast helpers and the stored
		// value agree.
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}

	// ------------------------------------------------------------------------
	// putStatus
	// ------------------------------------------------------------------------
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value as soon as this returns.
				editor.commit();
			}
		}
	}

	// ------------------------------------------------------------------------
	// broadcastPlaylistSaved
	// ------------------------------------------------------------------------
	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		// Uses broadcastManager, which onCreate sets before any intent is handled.
		broadcastManager.sendBroadcast(i);
	}

	// ------------------------------------------------------------------------
	// broadcastError
	// ------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	// ------------------------------------------------------------------------
	// onCreate
	// ------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must run before any broadcast helper, because those helpers use broadcastManager without
		// a null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// ------------------------------------------------------------------------
	// onDestroy
	// ------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// While a save is under way its serializer is left alone, so the file write is not marked
		// cancelled; a loading serializer that is pending or running is marked CANCELLED.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistSerializer != null)
			{
				if (    playlistSerializer.state == Playlist.Serializer.State.PENDING ||
						playlistSerializer.state == Playlist.Serializer.State.RUNNING)
				{
					playlistSerializer.state = Playlist.Serializer.State.CANCELLED;
				}
			}
		}

		if (playlistExpander != null)
		{
			if (    playlistExpander.state == Playlist.Expander.State.PENDING ||
					playlistExpander.state == Playlist.Expander.State.RUNNING){
				// The expander is cancelled whatever the status is.
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	// ------------------------------------------------------------------------
	// onHandleIntent
	// ------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// Persisted before the filename is checked, so isLoading reports true as soon as
				// the request starts.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Runs synchronously on the worker thread; a cancel from onStartCommand can change
				// the serializer's state while this call runs.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// If the current operation was cancelled, set to cancelled status
				if (cancelRequested ||
					(playlistSerializer != null && playlistSerializer.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
					// Checked after loading, so a cancel that arrives late still discards a
					// playlist that did load, and cachedPlaylist is not updated.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Cached before the broadcast, so a receiver calling getCachedPlaylist
						// gets the new playlist.
						cachedPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					// Broadcast that the playlist could not be loaded
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when loading faulted
					// without an exception.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The base is whatever the last load or expand cached; without one, the error
				// broadcast carries neither a filename nor an ID.
				Playlist basePlaylist = cachedPlaylist;
				if (basePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String basePlaylistId = basePlaylist.id;
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename gets past the empty-string test; savePlaylist then rejects it
				// and reports ERROR_SAVING.
				final boolean save = (!"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// Checked before any resources are read, so a cancel that was already pending
				// skips the expansion.
				if (cancelRequested)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else
				{
					if (basePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expanded playlist keeps the base playlist's id and name, and the
							// next lines copy its title, summary, description and icon.
							playlistExpander = new Playlist.Expander(basePlaylist.id, basePlaylist.name);
							if (playlistExpander != null)
							{
								// Each ID must name a string-array resource; getStringArray throws
								// Resources.NotFoundException for an ID, such as 0, that names
								// none.
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypeFlags = resources.getStringArray(trackTypesResID);

								playlistExpander.title = basePlaylist.title;
								playlistExpander.summary = basePlaylist.summary;
								playlistExpander.description = basePlaylist.description;
								playlistExpander.icon = basePlaylist.icon;

								// This can run long on the worker thread, and a cancel in
								// onStartCommand may cancel the expander meanwhile; the check
								// below catches that.
								playlist = playlistExpander.addItems(files, titles, descriptions, trackTypeFlags).build();
							}
						}
					}
				}

				// If the current operation was cancelled, set to cancelled status
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}
				
				if (playlist != null)
				{
					// EXPANDED is persisted before AudioService is notified and the expanded
					// broadcast is sent.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the base means a later save, or another expand, works on the
						// expanded playlist.
						cachedPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}

					// Save playlist if requested
					if (save)
						savePlaylist(playlist, expandedFilename);
				}
				else
				{
					// Reached when resources or the expander were unavailable and no playlist was
					// built.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// Saves cachedPlaylist; when that is null or the filename is null or empty, this
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(cachedPlaylist, filename);
			}
			else if (ACTION_CANCEL_PLAYLIST_ACTION.equals(action))
			{
			}
		}
	}

	// ------------------------------------------------------------------------
	// onStartCommand
	// ------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before IntentService queues the intent, so a
		// cancel takes effect while an earlier intent is still in onHandleIntent.
		if (intent != null)
			if (ACTION_CANCEL_PLAYLIST_ACTION.equals(intent.getAction()))
			{
				cancelRequested = true;
				if (playlistSerializer != null)
					playlistSerializer.state = Playlist.Serializer.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}

		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
