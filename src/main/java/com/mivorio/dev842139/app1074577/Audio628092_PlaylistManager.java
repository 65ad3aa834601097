/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts and a status persisted to shared preferences. LOAD reads a file with
 * PlaylistLoader and keeps the result only if it is fresh enough. EXPAND builds a new playlist
 * from the static current playlist plus four string-array resources using PlaylistExpander, then
 * optionally saves it; SAVE writes the current playlist. A successful load or expansion replaces
 * the shared static playlist. CANCEL is caught in onStartCommand on the main thread, where it sets
 * flags and state that the worker checks; other components read progress through getStatus and the
 * is* helpers.
 */
package com.mivorio.dev842139.app1074577;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app1074577.Playlist.PlaylistExpander;
import com.mivorio.dev842139.app1074577.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio628092_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string is this prefix plus a suffix, so senders and receivers
     * must build them the same way; extra keys use a different, shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app1074577.Audio628092.PlaylistManager.";
    }

    /**
     * Set in onCreate; every result and error broadcast goes through this local broadcaster, so
     * none leaves the app process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; the loader field is replaced by each load and by each save.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Holds the last value given to setStatus; sendErrorBroadcast and the PLAYLIST_NOT_LOADED
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with package code through the
     * accessors below; EXPAND and SAVE both read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // the service is shutting down
        // cancel the tasks that know how to be cancelled
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.cancelState = PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // run the default behaviour for this function
        super.onDestroy();
    }

    public Audio628092_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super("Audio628092_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL can reach a loader
        // or expander that onHandleIntent is still running for an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio628092_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = PlaylistLoader.CancelState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to IntentService and queued; onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;

        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio628092_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before the filename check so status readers see the request
                // begin; a null or empty filename then moves it to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME");
                // The default max age is one day (24 × 60 × 60 × 1000 = 86,400,000 ms); zero or
                // less turns off the age check in loadPlaylist, and createLoadIntent passes 0.
                long playlistMaxAgeMillis = intent.getLongExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    //load the playlist
                    playlist = loadPlaylist(filename, playlistMaxAgeMillis);
                    //abort if loading or expanding was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist != null) {
                            // notify UI that a fresh playlist is available
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio628092_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so a
                                // receiver calling getCurrentPlaylist sees the new playlist.
                                Audio628092_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // notify UI that attempt failed to load existing playlist
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio628092_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ((Audio628092_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // have the current playlist, so expand it
                playlist = currentPlaylist;
                String playlistId = null;
                filesResId = 0;
                titlesResId = 0;
                descriptionsResId = 0;
                trackTypesResId = 0;
                final String filename;
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each id defaults to 0 when absent; the four must name string arrays, since
                    // getStringArray throws Resources.NotFoundException for an id that does not,
                    // such as 0.
                    filesResId = intent.getIntExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME");

                    // Saving afterwards needs both the flag and a filename other than empty; a
                    // null filename still passes this test, and savePlaylist then ends with
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // expanding was cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        playlist = null;
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander gets the current playlist's id and title here, and
                                // its artist, album, image URL and genre just below, while the
                                // tracks come from the resources.
                                expander = new PlaylistExpander(playlist.id, playlist.title);

                                if (expander != null) {
                                    String files[] = resources.getStringArray(filesResId);
                                    String titles[] = resources.getStringArray(titlesResId);
                                    String descriptions[] = resources.getStringArray(descriptionsResId);
                                    String trackTypes[] = resources.getStringArray(trackTypesResId);

                                    expander.artist = playlist.artist;
                                    expander.album = playlist.album;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.genre = playlist.genre;

                                    // The built playlist is only a candidate; currentPlaylist
                                    // keeps the old one until the checks below pass.
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                } else {
                                    //expander not available
                                    playlist = null;
                                }
                            } else {
                                //resources not available
                                playlist = null;
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // A cancel flagged while expanding overrides a built playlist, so the result is
                // discarded and currentPlaylist is left unchanged.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then PLAYLIST_EXPANDED is broadcast, and only
                    // then does the optional save run, so its SAVED or ERROR broadcast comes after
                    // the expanded one.
                    AudioService.onPlaylistExpanded(playlist);

                    // notify UI that a fresh playlist is available
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio628092_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio628092_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // filename is always assigned here, because the branch with no current
                    // playlist returned early.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if ((Audio628092_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((Audio628092_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                //ignored here..handled by onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when it loaded and is fresh. Stale, missing, failed and cancelled
     * loads all return null. After a cancel, status is left as it was; a loader failure is
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, long playlistMaxAgeMillis) {
        loader = new PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // now is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    // cancelled
                } else if (loader.hasFailed()) {
                    // failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // playlist loaded
                    final long playlistAgeMillis = now - loader.timestamp;
                    // Example: with max age 86,400,000 and a timestamp 90,000,000 ms before now,
                    // the age exceeds the limit, so status becomes STALE and null is returned. A
                    // negative age (timestamp after now) is also stale unless the limit is zero or
                    // less.
                    if (playlistMaxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= playlistMaxAgeMillis)) {
                        //playlist is fresh
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                //file does not exist yet
                playlist = null;
                // A missing file is NOT_FOUND rather than an error; FileNotFoundException is an
                // IOException, so this catch must come before the next one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // save the new playlist
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field with a saving loader, which is why onDestroy skips
            // cancelling it while status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcasts from this instance, and the persisted copy feeds getStatus in
        // other components, so both are updated together.
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(final String key, PlaylistStatus value) {
        // The file name must match the one used in getStatus().
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev842139.app1074577.Audio628092.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the broadcast that follows most setStatus calls.
                editor.commit();
            }
        }
    }

    /**
     * Returns the last persisted status, or UNKNOWN if none was ever stored; valueOf throws
     * IllegalArgumentException for a stored name that PlaylistStatus lacks.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev842139.app1074577.Audio628092.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        // Load intents built here carry a max age of 0, which loadPlaylist treats as no age limit,
        // so any playlist that loads counts as fresh.
        final Intent loadPlaylistIntent = new Intent(Audio628092_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio628092_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", filename);
        loadPlaylistIntent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadPlaylistIntent;
    }

    /**
     * Sent only after a completed save, carrying the filename that was written.
     */
    private void sendSavedBroadcast(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio628092_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra is the only thing that separates causes, so status must be set before this
     * is called; filename and playlist id are added only when not null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        // notify UI that an error has occurred
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio628092_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
