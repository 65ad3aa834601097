/*
 * Runs playlist jobs on the IntentService worker thread, picked by the intent's action: LOAD reads
 * a playlist file and checks its age, EXPAND builds a full playlist from the loaded one plus
 * string-array resources, and SAVE writes the loaded playlist back to a file. Results go out as
 * local broadcasts carrying the status, file name or playlist ID. The loaded playlist lives in a
 * static field, so EXPAND and SAVE depend on an earlier LOAD or setLoadedPlaylist. Status is kept
 * in a volatile field and mirrored to SharedPreferences, where the static readStatus helpers read
 * it. CANCEL is acted on in onStartCommand on the main thread, and the volatile fields carry that
 * request to the worker.
 */
package com.mivorio.dev842139.app1074577;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628093_PlaylistManager extends IntentService {

	/**
	 * Read by onDestroy on the main thread and by broadcastError; setStatus is the only writer
	 * after this initial UNKNOWN.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each loadPlaylist and savePlaylist call, so cancelling through this field
	 * reaches whichever loader was created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true by CANCEL and never reset in this class, so every later LOAD or EXPAND handled
	 * by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so a playlist set by one service instance is still visible to later instances and to
	 * getLoadedPlaylist callers while the process lives.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio628093_PlaylistManager() {
		super("Audio628093_PlaylistManager");
	}
		
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a load that is still in progress, unless a save is under way
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		// Stop an expansion that is still in progress
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onStartCommand sees the intent as soon as it arrives,
		// while onHandleIntent would only reach it after the queued work ahead of it.
		if (intent != null 
				&& "com.mivorio.dev842139.app1074577.Audio628093.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (expander != null)
				expander.cancel();
			this.stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and it later reaches the empty CANCEL
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId); 		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load the playlist from a file
			if ("com.mivorio.dev842139.app1074577.Audio628093.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME");
				// The 86400000 ms (24 h) default applies only when the extra is absent.
				// createLoadIntent puts 0 here, which skips the age check.
				final long maxAge = intent.getLongExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// An expander left over from an earlier EXPAND in this instance also counts here,
				// so its cancelled state marks this load as cancelled too.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist != null) {
						// Tell the UI the playlist has been loaded, passing it the playlist ID
						Intent broadcastPlaylistLoaded = new Intent();
						broadcastPlaylistLoaded.setAction("com.mivorio.dev842139.app1074577.Audio628093.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers that call
						// getLoadedPlaylist see the new playlist.
						setLoadedPlaylist(playlist);
						broadcastPlaylistLoaded.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", filename);
						broadcastPlaylistLoaded.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastPlaylistLoaded);
					}
					else {
						// Tell the UI the playlist wasn't loaded, passing it the status so it can display an appropriate message
						Intent broadcastPlaylistNotLoaded = new Intent();
						broadcastPlaylistNotLoaded.setAction("com.mivorio.dev842139.app1074577.Audio628093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
						broadcastPlaylistNotLoaded.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.STATUS", status.name());
						broadcastPlaylistNotLoaded.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastPlaylistNotLoaded);
					}
				}
			}
			// Expand the loaded playlist into a fully-fledged playlist
			else if ("com.mivorio.dev842139.app1074577.Audio628093.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String loadedPlaylistId = loadedPlaylist.id;
				// Each resource ID extra falls back to 0 when it is absent.
				final int filesResId = intent.getIntExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descResId = intent.getIntExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME");
				// A null fileName passes the empty-string test, so save follows the flag alone,
				// and savePlaylist then rejects the null name with ERROR_SAVING.
				final boolean save = (!"".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				// Checked before any expander is built, so a cancel that arrived earlier skips
				// resource reading entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else if (loadedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// A new expander per request, which copies the loaded playlist's ID, title
						// and metadata fields before the tracks are added.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = loadedPlaylist.description;
							expander.imageUrl = loadedPlaylist.imageUrl;
							expander.author = loadedPlaylist.author;
							expander.link = loadedPlaylist.link;
							// The four arrays are passed as they are, in files, titles,
							// descriptions and track types order.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Catches a cancel from onStartCommand or onDestroy that landed while build ran,
				// and reports it with the ID captured before expansion.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the static is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent broadcastPlaylistExpanded = new Intent();
					broadcastPlaylistExpanded.setAction("com.mivorio.dev842139.app1074577.Audio628093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one, so a later SAVE intent writes
					// the expanded version.
					setLoadedPlaylist(expandedPlaylist);
					broadcastPlaylistExpanded.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastPlaylistExpanded);
					// Runs after the PLAYLIST_EXPANDED broadcast, so receivers get that before
					// PLAYLIST_SAVED or the save error.
					if (save) {
						savePlaylist(expandedPlaylist, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			}
			// Save the expanded playlist to a file
			else if ("com.mivorio.dev842139.app1074577.Audio628093.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null or empty filename, or no loaded playlist, ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME"));
			}
			// Cancelling is handled in onStartCommand
			else if ("com.mivorio.dev842139.app1074577.Audio628093.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before load starts, so onStartCommand or onDestroy can set its
		// cancel state while it runs.
		loader = new Playlist.PlaylistLoader(); 
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from when the load began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now-loader.timestamp;
					// With maxAge 86400000 and a timestamp 90000000 ms before now, age is 90000000
					// > maxAge, so the status is STALE and null is returned. A timestamp after now
					// gives a negative age, which is also STALE. A maxAge of 0 or less skips the
					// check.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				// This clause must come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// On success it returns after the PLAYLIST_SAVED broadcast. A null playlist, a null or
		// empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for saving, and the SAVING status set just above keeps
			// onDestroy from cancelling this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The preference copy lets other components read the status through readStatus without
		// holding this service.
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app1074577.Audio628093.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name and key as saveStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev842139.app1074577.Audio628093.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// saveStatus stores name(), so valueOf maps the string back to the same constant.
			// UNKNOWN is returned when nothing was ever stored.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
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
		Intent load = new Intent("com.mivorio.dev842139.app1074577.Audio628093.PlaylistManager.action.LOAD", null, context, Audio628093_PlaylistManager.class);
		load.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", filename);
		// A max age of zero turns off the staleness check
		load.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return load;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastPlaylistSaved = new Intent();
		broadcastPlaylistSaved.setAction("com.mivorio.dev842139.app1074577.Audio628093.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastPlaylistSaved.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastPlaylistSaved);
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Tell the UI there was an error, passing the status and whatever is known about the playlist
		Intent broadcastError = new Intent();
		broadcastError.setAction("com.mivorio.dev842139.app1074577.Audio628093.PlaylistManager.broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		// The current field value is sent, so callers set the status before they call this.
		broadcastError.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastError.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastError.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastError);		
	}
	
	public static String getActionPrefix() {
		// This is the start of the action and broadcast strings used here. The extra keys use a
		// different prefix.
		return "com.mivorio.dev842139.app1074577.Audio628093.PlaylistManager.";
	}
}
