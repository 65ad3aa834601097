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

/**
 * A background service for background tasks related to
 * playlist management, which include
 *
 *  - Loading an existing playlist from a file.
 *  - Expanding a playlist from static resources contained within the APK.
 *  - Saving a currently loaded playlist to a file.
 *
 * The service manages the Playlist instance and there can only be one playlist
 * active at any time. This is a static, singleton instance.
 *
 * Multiple tasks are serialised by this service.
 */
public class Audio628094_PlaylistManager extends IntentService {
    // This is the static, application-wide playlist. There can only be one such 
    // playlist, hence the static.
    private static Playlist currentPlaylist;
    
    // The active loader/saver
    private volatile Playlist.PlaylistLoader store;

    // The active expander
    private volatile Playlist.PlaylistExpander builder;    
    
    // Status of the manager - or more accurately the status of the last operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Used for in-process broadcasting.
    private LocalBroadcastManager localBroadcastManager;

    // Set once a cancel request has arrived; checked before and after the steps
    // of a load or an expansion.
    private volatile boolean cancelled;
    
    public Audio628094_PlaylistManager() {
        // The name is used for the worker thread that handles the queued intents.
        super("Audio628094_PlaylistManager");
    }
    
    /** 
     * For setting the static playlist to be managed by the playlist manager.
     * 
     * @param playlist A reference to the static playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // handleLoadSuccess and handleExpansionSuccess also replace this field, on the worker
        // thread.
        currentPlaylist = playlist;
    }
    
    /**
     * Returns a reference to the playlist being managed by the playlist
     * manager. There can only be only such playlist per application.
     * 
     * @return The static playlist currently being managed.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Create the service and obtain the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so every broadcast sees this
        // set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any load or expansion that is still running.
     */
    @Override
    public void onDestroy() {
        // A save that is in progress is not interrupted.
        if (status != PlaylistStatus.SAVING && store != null) {
            // Cancel an existing loading operation if still running . . .
            if (store.isPending() || store.isRunning()) {
                // Only a loader that is pending or running is marked cancelled.
                store.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (builder != null) {
            // Cancel an existing expanding operation if still running . . .
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }
    
    /**
     * Handles a cancel request as soon as it arrives rather than queuing it: the
     * running load or expansion is cancelled and the service is stopped. There is
     * no distinction between what type of operation is being cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread while onHandleIntent runs on the worker
                // thread, which is why cancelled, store and builder are volatile; setting them
                // here reaches a load or expansion already in progress.
                cancelled = true;
                if (store != null) {
                    store.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();   
            }
        }
        // The cancel intent is still passed on and queued; when the worker reaches it, the
        // ACTION_CANCEL branch of onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Handles the different types of operation the Audio628094_PlaylistManager has been 
     * asked to perform.
     * 
     * If Action is called LOAD then the playlist is loaded from a file referenced by
     * the FILENAME property. A playlist older than MAX_AGE_MILLISECS (one day by default)
     * is treated as stale.
     * 
     * If Action is called EXPAND then the playlist is built from a static array of values
     * contained in the resources folder of the APK.  These resources are indicated by 
     * the FILES_RES_ID, TITLES_RES_ID, etc. properties, each of which must be interpreted
     * as a String array. To store the expanded results in a file, set SAVE_AFTER_EXPANDING 
     * to TRUE.
     * 
     * If Action is called SAVE then the current playlist is saved to the location
     * indicated by FILENAME.
     * 
     * If the Audio628094_PlaylistManager is busy the request to perform an operation
     * can only be serviced sequentially so the processing may be delayed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load playlist from file.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
                // The filename extra is left out of the error broadcast when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Checked only after loadPlaylist returns, so a cancel that lands while the
                    // file is being read is reported as CANCELLED_LOADING and the loaded playlist
                    // is dropped instead of replacing currentPlaylist.
                    if (cancelled || ((store != null) && store.isCancelled()) || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newPlaylist != null) {
                            handleLoadSuccess(filename, newPlaylist);
                        } else {
                            handleLoadFailed(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand playlist from raw data.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the id, name and other properties all come from the same instance
                // even if currentPlaylist is replaced during the expansion.
                Playlist baseline = currentPlaylist;
                if (baseline == null) {
                    // Can't expand on a non-existent playlist!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept so the error broadcasts can carry the id without touching baseline
                    // again.
                    final String id = baseline.id;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns the save off here. A missing filename with the
                    // flag set still requests a save, which savePlaylist rejects with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // A cancel that arrived before this intent was reached skips the expansion
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseline.id);
                        return;
                    } else {
                        // Time to expand a playlist contained in a few, linked arrays: define
                        // a playlist building operation and then load the resources that
                        // comprise the linked arrays.
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field, not a local, so onStartCommand and onDestroy
                            // can cancel it from the main thread.
                            builder = new Playlist.PlaylistExpander(baseline.id, baseline.title);
                            if (builder != null) {
                                // Each *_RES_ID extra must name a string array; with the default
                                // 0, getStringArray throws Resources.NotFoundException.
                                String[] trackFilesArray = resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
                                String[] trackTitlesArray = resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
                                String[] trackDescriptionsArray = resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
                                String[] trackTypesArray = resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
                                // Set the expander's properties . . .
                                builder.description = baseline.description;
                                builder.author = baseline.author;
                                builder.category = baseline.category;
                                builder.imageUrl = baseline.imageUrl;
                                // Expand . . .
                                expanded = builder.addTracks(
                                        trackFilesArray,
                                        trackTitlesArray,
                                        trackDescriptionsArray,
                                        trackTypesArray).build();
                            }
                        }
                    }
                    
                    // Handle the outcome of the expansion . . .
                    if ((builder != null) && builder.isCancelled()) {
                        // The expansion was explicitly cancelled. 
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expanded != null) {
                            handleExpansionSuccess(filename, expanded, saveAfterExpanding);
                        } else {
                            handleExpansionError(id);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current, in-memory playlist to the location indicated by
                // the FILENAME property for the intent. No check is made to see if
                // a save to that location is desirable or even possible (i.e. no 
                // "is writable" test is performed).
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // currentPlaylist is read when this intent is handled, not when it was sent.
                // Because intents are handled one at a time, a SAVE queued after a LOAD saves the
                // playlist that was loaded.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Already handled in onStartCommand
            }
        }
    }
    
    /**
     * Return a new playlist instance loaded from a file.
     * 
     * @param filename An external file to load the playlist from.
     * @param maxAgeMillis Maximum allowed age of a playlist file. If the file is older than
     *                     this value, in milliseconds, then the age doesn't satisfy the
     *                     max age condition and the playlist should be considered
     *                     stale.
     * @return A new playlist instance loaded from the external file.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        store = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        // Should always return a non-null reference to a store but paranoia means it's always checked.
        if (store != null) {
            try {
                // The time is taken before load() runs, so the age is measured from when the
                // request started. A file modified during the load gives a negative age and counts
                // as stale.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                if ((store.isCancelled()) || (store.hasFailed())) {
                    // Returns null; a failed read is ERROR_LOADING, and the caller decides
                    // between cancelled and not loaded.
                    if (store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return newPlaylist;
                }
                final long age = now - store.timestamp;
                // Example with the one-day default: a file modified 2 h ago has age 7,200,000 ms,
                // which is at most 86,400,000, so it loads as FRESH; at 25 h (90,000,000 ms) it is
                // STALE and null is returned.
                if ((maxAgeMillis <= 0) ||  // A max age of 0 or less means no age check, just load it. 
                    ((age >= 0) &&
                     (age <= maxAgeMillis))) {
                    newPlaylist = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before the caller checks for cancellation and
                    // before currentPlaylist is replaced in handleLoadSuccess.
                    AudioService.onPlaylistLoaded(newPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }
    
    /**
     * Saves the in-memory playlist to the file indicated by filename. Broadcasts
     * an error should there be a problem saving to the file.
     * 
     * @param playlist A reference to a playlist to save.
     * @param filename The name of a file to save the playlist to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if ((playlist != null) &&
            (filename != null) && (!"".equals(filename))) {
            // Set again because this method is also reached from an expansion, where the status is
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this loader alone. A cancel request
            // still sets cancelState on it, since it is whatever store holds.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    success = true;
                } catch (IOException e) {
                    // Not much to do but print the error and fall through to
                    // broadcast an error.
                    e.printStackTrace();
                }                
            }
        }
        // A null playlist or a null or empty filename also ends here, as ERROR_SAVING.
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Use this to set the service's status and persist it a shared 
     * preferences store.
     * 
     * @param newStatus The new status of the service.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // Persisted so the static helpers can query the status from any component without a
        // reference to the service instance.
        saveStatus(PREF_STATUS, newStatus);
    }
    
    /**
     * Utility method to persist an instance of the service's status to a 
     * shared preferences store.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences preferences = 
                    this.getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor sharedPrefsEditor = preferences.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, value.name());
                // commit() writes synchronously, so the new status is in the preferences before
                // the broadcast that follows; receivers calling readStatus see it.
                sharedPrefsEditor.commit();
            }
        }
    }
    
    /**
     * This is used to obtain a persisted instance of the current status of the
     * PlaylistManager.
     * @param context A context for obtaining access to the shared preferences where
     *                the manager's status was persisted.
     * @return The current status or a PlaylistStatus.UNKNOWN status if the manager
     *         has never been used.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = 
                    context.getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        // If the key has never been written, UNKNOWN is returned.
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            // valueOf needs a constant name; saveStatus is the only writer in this class and
            // stores value.name().
            statusValue = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));            
        }
        return statusValue;
    }
    
    /**
     * This is used to test whether the the PlaylistManager is currently expanding
     * a playlist.
     *  
     * @param context A context for obtaining access to the status instance saved
     *                to a persistent shared preferences store.
     * @return TRUE if the PlaylistManager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reflects the last persisted status, not whether the worker thread is running right
        // now.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }    

    /**
     * This is used to test whether the the PlaylistManager is busy creating a playlist 
     * in one form or another. A playlist is "created" by either being loaded from a file
     * or by being expanded from raw data.
     * 
     * @param context A context for obtaining access to the status instance saved
     *                to a persistent shared preferences store.
     * @return TRUE if the PlaylistManager is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)    ||
               (status == PlaylistStatus.EXPANDING);
    }    

    /**
     * This is used to test whether the the PlaylistManager is busy saving
     * or expanding a playlist.
     * 
     * @param context A context for obtaining access to the status instance saved
     *                to a persistent shared preferences store.
     * @return TRUE if the PlaylistManager is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)     ||
               (status == PlaylistStatus.EXPANDING);
    }    
    
    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     * 
     * @param context The context used to address this service.
     * @param filename The playlist file to load.
     * @return The LOAD intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service, with the LOAD action and no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio628094_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so the file loads however old it
        // is.
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }
    
    /**
     * This method is called each time a playlist is successfully loaded. It makes the
     * new playlist the managed one and broadcasts that it has been loaded.
     * 
     * @param filename The file the playlist was loaded from.
     * @param newPlaylist A reference to the newly loaded playlist.
     */
    private void handleLoadSuccess(final String filename, Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
        // The id is read from the new playlist, which is non-null because the caller checked it.
        broadcastLoaded(filename, newPlaylist.id);
    }
    
    /**
     * Called when no playlist could be loaded; broadcasts that the playlist was
     * not loaded.
     * 
     * @param filename The file that could not be loaded.
     */
    private void handleLoadFailed(String filename) {
        broadcastNotLoaded(filename);
    }

    /**
     * This method is called each time a playlist is successfully expanded. It signals
     * success with a broadcast and optionally writes the expanded playlist
     * to the file indicated by filename.
     * 
     * @param filename The file to save the expanded playlist to.
     * @param newPlaylist A reference to the newly expanded playlist.
     * @param saveAfterExpanding Whether the expanded playlist is to be saved.
     */
    private void handleExpansionSuccess(
            String filename,
            Playlist newPlaylist,
            boolean saveAfterExpanding) {
        // The status becomes EXPANDED and AudioService is told about the expanded playlist before
        // currentPlaylist is switched to it.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(newPlaylist);
        if (newPlaylist != null) {
            currentPlaylist = newPlaylist;
            broadcastExpanded(newPlaylist.id);
        }
        // The save runs after the expanded broadcast, so the status moves from EXPANDED to SAVING
        // and then to SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
            savePlaylist(newPlaylist, filename);
        }
    }
    
    /**
     * Called when the expansion produced no playlist; broadcasts an error.
     * 
     * @param id The id of the playlist the expansion started from.
     */
    private void handleExpansionError(String id) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, id);
    }    
    
    /**
     * Create and send a playlist loaded broadcast intent.
     * @param filename The name of the file that was loaded.
     * @param playlistId The id of the loaded playlist.
     */
    private void broadcastLoaded(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);        
    }
    
    /**
     * Create and send a playlist not loaded broadcast intent, carrying the
     * current status.
     * 
     * @param filename The name of the file that could not be loaded.
     */
    private void broadcastNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Here the status is whatever loadPlaylist left, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Create and send a playlist expanded broadcast intent.
     * 
     * @param playlistId The id of the expanded playlist.
     */
    private void broadcastExpanded(final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Create and send a broadcast intent indicating an error occurred. The error
     * in question is that indicated by the instance property.
     * 
     * @param filename Name of file being processed.
     * @param playlistId An optional playlist identifier.
     */
    private void broadcastError(
            final String filename, 
            final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller calls setStatus first to pick the
        // status carried by the error.
        intent.putExtra(EXTRA_STATUS, status.name());        
        // Null values are left out, so receivers get null from getStringExtra for the missing
        // extra.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);        
    }
        
    /**
     * Create and send a playlist saved broadcast intent.
     * 
     * @param filename The name of the file where the playlist was saved to.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);                
    }
    
    /**
     * Prefix for identifying the intent's action command.
     * 
     * @return The intent action prefix for this class.
     */
    public static String getActionPrefix() {
        // The extras use their own fixed prefix; only actions and broadcasts are built from this
        // one.
        return "com.mivorio.dev842139.app1074577.Audio628094.PlaylistManager.";
    }

    /**
     * Load a playlist from the file given by the FILENAME extra.
     */
    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    /**
     * Expand the current playlist from the string array resources given by
     * the *_RES_ID extras.
     */
    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    
    /**
     * Save the current playlist to the location indicated by the filename field.
     */
    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    
    /**
     * Cancel the PlaylistManager if it is currently busy with an operation.
     */
    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    
    // ----- Extra intent parameters that are passed to or sent by this IntentService ----
    
    /** The name of a playlist file for loading or saving */
    public static final String EXTRA_FILENAME = 
            "com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME";
    
    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = 
            "com.mivorio.dev842139.app1074577.PlaylistManager.extra.STATUS";

    /**
     * Carries the playlist id on loaded, expanded and some error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = 
            "com.mivorio.dev842139.app1074577.PlaylistManager.extra.PLAYLIST_ID";

    /** A flag indicating whether to write the contents of an expanded playlist to a file */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.mivorio.dev842139.app1074577.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /** Maximum age of playlist file, in milliseconds */
    public static final String EXTRA_MAX_AGE_MILLIS =
            "com.mivorio.dev842139.app1074577.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /** Resource Id for the string array of files being expanded  */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILES_RES_ID";
    
    /** Resource Id for the string array of titles being expanded  */
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev842139.app1074577.PlaylistManager.extra.TITLES_RES_ID";
    
    /** Resource Id for the string array of descriptions being expanded  */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev842139.app1074577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /** Resource Id for the string array of track types being expanded  */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev842139.app1074577.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
    
    // ----- Local broadcast actions for in-process messages sent by the playlist manager.
    /**
     * Indicates that the Audio628094_PlaylistManager has parsed a playlist file and
     * is now ready to be accessed.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    /** No playlist could be loaded; the status extra tells why */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    /** The Audio628094_PlaylistManager has expanded the current playlist */
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    /** The Audio628094_PlaylistManager has saved the in-memory playlist to a file */
    public static final String BROADCAST_PLAYLIST_SAVED = 
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /**
     * An error occurred. The type of error can be ascertained by the status field
     * attached to the intent.
     */
    public static final String BROADCAST_ERROR = 
            getActionPrefix() + "broadcast.ERROR";
    
    /**
     * The key under which the status name is stored in the SHARED_PREFERENCES_ID file.
     */
    private static final String PREF_STATUS = "STATUS";
    
    // Shared preferences placed here so only defined once . . .
    private static final String SHARED_PREFERENCES_ID =
            "com.mivorio.dev842139.app1074577.Audio628094.PlaylistManager";    
}
