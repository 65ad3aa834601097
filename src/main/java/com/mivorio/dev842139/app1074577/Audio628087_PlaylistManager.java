/*
 * An IntentService that loads, expands and saves playlists on its worker thread. onHandleIntent
 * dispatches on the intent action and reports each outcome through local broadcasts. The latest
 * playlist sits in a static field; expanding reads it, and a successful load or expand replaces
 * it. Every status change goes through setStatus, which keeps it in a field and commits it to
 * SharedPreferences, so the static helpers can query it from other components. Cancel intents are
 * acted on in onStartCommand, which flags cancellation and cancels the active loader or expander.
 * onDestroy cancels leftover work, except that it leaves the loader alone during a save.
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

public class Audio628087_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a service instance. Other classes read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread. Nothing in this class resets it to false.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Stays UNKNOWN until the first setStatus call. Broadcasts report this value by name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio628087_PlaylistManager() {
        super("Audio628087_PlaylistManager");
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this instance. The framework calls onCreate
        // before any intent is delivered.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // savePlaylist reuses the playlistLoader field for writing, so the loader is left alone
        // while the status is SAVING.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so it can interrupt a load
        // or expand already in progress on the worker thread.
        if (intent != null && "com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is one day; createLoadIntent passes 0 instead, which
                // turns off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after the load returns. A flag set by
                    // onStartCommand, or a cancelled loader or expander, turns any result into
                    // CANCELLED_LOADING.
                    if (!this.cancelRequested && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new playlist.
                                setCurrentPlaylist(loaded);
                                loadedIntent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", fileName);
                                loadedIntent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                                this.broadcaster.sendBroadcast(loadedIntent);
                                return;
                            }
                            return;
                        }
                        // A null result carries the status loadPlaylist left: NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcaster.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // This is reached when the file name extra is missing or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else if ("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load or expand stored; with none
                // it reports ERROR_EXPANDING without a playlist id.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME");
                    // A missing file name passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A fresh expander is kept in the field so that onStartCommand and
                            // onDestroy can cancel it while addTracks runs.
                            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.artist = sourcePlaylist.artist;
                                this.playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                this.playlistExpander.album = sourcePlaylist.album;
                                this.playlistExpander.genre = sourcePlaylist.genre;
                                // The four resource arrays are passed in parallel after the source
                                // playlist's artist, image, album and genre are copied.
                                playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation during the build takes precedence over a non-null result.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving comes after the broadcast, so the status moves on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no current playlist is stored, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME"));
            } else {
                "com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH. Otherwise the status is left as
     * STALE, NOT_FOUND or ERROR_LOADING, or is left unchanged when the read is cancelled. The
     * loader is kept in a field so that a cancel can reach it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The clock is read before the load, so age counts from when the request started.
                // With maxAge 86400000 and a file timestamp 90000000 ms earlier, the age exceeds
                // the limit and the result is STALE.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                // A cancelled read returns null without changing the status; a failed one is
                // ERROR_LOADING.
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long age = currentTimeMillis - this.playlistLoader.timestamp;
                    // A timestamp in the future gives a negative age and counts as STALE, unless
                    // maxAgeMillis is zero or less, which accepts any age.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty file name. It replaces the playlistLoader field
     * with a loader wrapping the playlist and broadcasts PLAYLIST_SAVED on success.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // This is reached for invalid arguments or after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // Each change is persisted under the key STATUS, so loadStatus sees it from any component
        // that shares the same context.
        putStatusPreference("STATUS", playlistStatus);
    }

    private void putStatusPreference(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, which blocks only the worker thread here and makes
                // the value visible before the next step.
                edit.commit();
            }
        }
    }

    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // The default passed to getString is not reached, because contains was checked first.
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = loadStatus(contextWrapper);
        return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = loadStatus(contextWrapper);
        return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.action.LOAD", null, context, Audio628087_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * The current status name is always attached; the file name and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev842139.app1074577.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    public static String getPreferencesName() {
        return "com.mivorio.dev842139.app1074577.Audio628087.PlaylistManager.";
    }
}
