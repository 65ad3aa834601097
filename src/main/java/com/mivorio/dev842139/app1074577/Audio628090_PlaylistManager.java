/*
 * Runs playlist work (loading from a file, expanding with resource string arrays, saving to a
 * file) on the IntentService worker thread, one queued intent at a time, and reports each outcome
 * as a local broadcast. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers
 * without binding to the service. The static currentPlaylist is the playlist shared between
 * actions: load and expand replace it, and save and expand read it. A cancel intent is acted on in
 * onStartCommand on the main thread, where it flags the loader or expander that the worker thread
 * is using.
 */
package com.mivorio.dev842139.app1074577;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628090_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set cancel state on
	 * this object while onHandleIntent uses it on the worker thread; savePlaylist also replaces it
	 * with a loader that wraps the playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and checked by load and expand on the worker thread.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app1074577.Audio628090.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1074577.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app1074577.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1074577.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1074577.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1074577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1074577.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1074577.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Set by setStatus
	/**
	 * The status is stored under STATUS_KEY in this preferences file, which readStatus reads back
	 * from any Context.
	 */
	private static final String STATUS_PREFS_NAME = "com.mivorio.dev842139.app1074577.Audio628090.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives a single service instance; broadcastPlaylist replaces it, and save
	 * and expand read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio628090_PlaylistManager() {
		super("Audio628090_PlaylistManager");
	}
	
	/**
	 * Lets other code pick which playlist a later save or expand intent will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress also uses loader, so the loader is left alone while SAVING, so that
		// stopping the service does not mark the save cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Cancel requests take effect right away instead of waiting in the work queue
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is set here, before the worker thread reaches any intent still queued, so a
			// running load or expand sees it when it next checks.
			cancelled = true;
			if (loader != null) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued, where onHandleIntent takes no action
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		String filename;
		String id;
		
		// Load a playlist by file name
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before any work so that isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				playlist = null;
				// A null or empty file name goes straight to ERROR_LOADING without creating a
				// loader.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel can come from the flag, the loader or a leftover expander; any one
					// of them turns the result into CANCELLED_LOADING even if a playlist was read.
					if (!(cancelled) && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylist(ACTION_PLAYLIST_LOADED, filename, playlist);
						} else {
							// EXTRA_STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, which tells receivers why
							// nothing was loaded.
							broadcast.putExtra(Audio628090_PlaylistManager.EXTRA_STATUS, status.name());
							broadcast.putExtra(Audio628090_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// setStatus must run before broadcastError, because the error broadcast
						// reads the status field.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
		
			// Expand the current playlist with the items from the resource arrays
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a concurrent setCurrentPlaylist cannot change the
				// source halfway through.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					id = sourcePlaylist.id;
					// Missing resource id extras default to 0.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, and savePlaylist then reports
					// ERROR_SAVING for it.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					playlist = null;
					// A cancel that arrived before this intent was handled ends the expand before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before the arrays are read, so a cancel from
							// the main thread can reach this expander while it builds.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								
								// Get the raw data elements from the resources
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								
								// Copy the playlist's settings to the expander, add the raw elements and build the expanded playlist
								expander.title = sourcePlaylist.title;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								// The four arrays are passed as read, and the expander builds a
								// new playlist with the source's id and settings.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked first, so a playlist built by a cancelled expander
					// is neither broadcast nor saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the expanded playlist, which also goes out in the broadcast and
						// becomes currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
				
						// Broadcast the current playlist
						broadcastPlaylist(ACTION_PLAYLIST_EXPANDED, null, playlist);
						
						// Only save if the playlist was actually expanded and saving was requested
						if (saveAfterExpanding) {
							// Runs on the same worker thread right after the expanded broadcast,
							// so the save finishes before the next queued intent.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			// Save the playlist that is most recently loaded/expanded
			else if (ACTION_SAVE.equals(action)) {
				// The status is set before savePlaylist, so onDestroy sees SAVING and leaves the
				// loader running.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist, which may be null if nothing has been loaded
				// or expanded yet; savePlaylist then reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow read does not make the file look
				// older.
				long then = System.currentTimeMillis();
				loader.load(this, filename);
				// If cancelled, the status stays as it was and null is returned; a failed read is
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the stored playlist, measured from its timestamp: if loaded 2 hours
					// ago, ago = 7,200,000 ms, which is within the one-day default of 86,400,000
					// ms, so it is FRESH.
					long ago = then - loader.timestamp;
					// A maxAge of zero or less turns off the age test; a negative ago (a timestamp
					// later than now) counts as STALE.
					if ((maxAgeMillisecs <= 0) || (ago >= 0 && ago <= maxAgeMillisecs)) {
				        playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// The playlist is passed to AudioService before onHandleIntent broadcasts
						// it and makes it currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					// A cancelled loader leaves LOADING in place, which onHandleIntent then turns
					// into CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnfException) {
				// Checked before IOException because FileNotFoundException is a subclass; a
				// missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Used by the save action and after expanding when saving was requested

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so that the loader being saved is the one onStartCommand and
			// onDestroy can reach.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty file name, or a failed write; the success
		// path returns before this line.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Keeps the field and the stored copy the same, so readStatus in another component sees
		// each change.
		saveStatus(STATUS_KEY, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences.Editor prefsEditor;
		
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	prefsEditor = prefs.edit();
        	if (prefsEditor != null) {
        		prefsEditor.putString(key,  status.name());
        		// commit writes synchronously, so the status is stored before the next step of the
        		// action runs.
        		prefsEditor.commit();
        	}
        }
	}
	
	/**
	 * Returns UNKNOWN if no status has ever been stored; an unknown stored name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName;
		
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
        	statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusName);
        }
        return status;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio628090_PlaylistManager.class);
		intent.putExtra(Audio628090_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test, so a file of any age loads as FRESH.
		intent.putExtra(Audio628090_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylist(String action, String filename, Playlist playlist) {
			Intent broadcast = new Intent();
			broadcast.setAction(action);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
			// this playlist; the playlist must not be null because its id is read.
			currentPlaylist = playlist;
			if (filename != null) {
				broadcast.putExtra(Audio628090_PlaylistManager.EXTRA_FILENAME, filename);
			}
			broadcast.putExtra(Audio628090_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio628090_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio628090_PlaylistManager.ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status name as it stands now, so callers set the status first.
		broadcast.putExtra(Audio628090_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Audio628090_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcast.putExtra(Audio628090_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static public String getActionPrefix() {
	    return ACTION_PREFIX;
	}
}
