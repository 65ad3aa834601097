/*
 * Runs an Android service that owns the active in-memory audio cache map and starts downloads into
 * it. It hands saving, loading, per-file updating and downloading to separate services, then
 * reacts to their local broadcasts. Start intents and bound callers both reach enqueueDownload,
 * startSave, startLoad and deleteCache. Four inner receivers, registered in onCreate, update item
 * states, the pending-URL set and the activeDownloads counter; when that counter reaches zero, the
 * service saves if changed and leaves the foreground. A save is due when lastChangeTime, stamped
 * by the status listener and by load results, is later than lastSaveTime, stamped when the saver
 * reports SAVED.
 */
package com.mivorio.dev842139.app1074577;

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
 * Works as a started service through onStartCommand and as a bound one, since onBind hands out a
 * ServiceBinder wrapping this instance; bound clients call the public methods below directly on
 * the main-thread instance.
 */
public class AudioCacheService extends Service implements StatusNotifier {
    /**
     * Name of the cache file the active map belongs to, empty until switchCache runs. It is the
     * default name for save and load requests, and is compared with the cache name echoed by
     * downloader broadcasts to decide whether a result belongs to the active map.
     */
    private String currentCacheName = "";
    /**
     * A cache name whose load waits until the save in flight ends; each saver outcome starts that
     * load and clears this field, and startLoad clears it when it starts the same name itself.
     */
    private String pendingCacheName = "";
    /**
     * Epoch milliseconds of the last status change or load; isChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Epoch milliseconds of the last SAVED broadcast that matched savingFile; CANCELLED and ERROR
     * results leave it unchanged.
     */
    private long lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty when none is running; startSave drops a second request
     * for the same name, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the ordinary load in flight, or empty when none is running; merge loads from
     * mergeCache never set it.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private LocalBroadcastManager broadcastManager;

    /**
     * Number of downloads counted by startDownloadForeground and not yet settled by a DOWNLOADED,
     * CANCELLED or ERROR broadcast. Each decrement clamps at zero, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Lazily built by getNotificationBuilder and then reused, so every progress update mutates and
     * rebuilds this one builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static registry of maps by cache name, shared by every instance and by static callers. It is
     * created on first registerCache and kept after onDestroy, so a map handed to the saver stays
     * reachable by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URLs handed to the downloader and not yet settled; reset to null whenever a removal leaves
     * it empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Receives each status change after the local STATUS_CHANGE broadcast has been sent.
     */
    private StatusNotifier.StatusListener externalListener;

    @Override
    public void onCreate() {
        super.onCreate();

        // broadcastManager must be set before any helper sends a broadcast or a receiver is
        // registered; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older releases NotificationCompat
        // ignores the channel id given to the builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the one used in getNotificationBuilder, or the
            // download notification would post to a channel that does not exist.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, no lock-screen content, no badge, lights or vibration keep the
            // progress notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Swaps the shared EMPTY sentinel, or a missing map, for a fresh writable map of the
        // default size.
        if(audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The field initializer passes only the delete listener, so the status listener is
        // attached here; without it, state changes would neither stamp lastChangeTime nor
        // broadcast STATUS_CHANGE.
        audioCache.statusListener = cacheListener;

        if(downloaderReceiver == null) {
            // Each filter carries CATEGORY_DEFAULT, and the matching senders must add it too,
            // because an intent with a category the filter lacks does not match it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074577.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app1074577.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app1074577.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app1074577.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1074577.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074577.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app1074577.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1074577.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // An empty savingFile means that no save is in flight.
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074577.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app1074577.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app1074577.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1074577.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // An empty loadingFile means that no ordinary load is in flight.
                loadingFile = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1074577.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app1074577.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1074577.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    // Constants

    private static final String ACTION_START = "com.mivorio.dev842139.app1074577.AudioCache.action.START";
    /**
     * onStartCommand compares the incoming action with these strings; ACTION_START and
     * ACTION_SET_ITEM reach empty branches, so they only start the service.
     */
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev842139.app1074577.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev842139.app1074577.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev842139.app1074577.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev842139.app1074577.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev842139.app1074577.AudioCache.action.DELETE";

    /**
     * These extra keys go on intents sent to the downloader, saver, loader and updater services
     * and are read back from their broadcasts, so both sides must use identical strings.
     */
    private static final String EXTRA_FROM = "com.mivorio.dev842139.app1074577.extra.FROM_URI";
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1074577.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev842139.app1074577.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev842139.app1074577.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev842139.app1074577.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev842139.app1074577.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev842139.app1074577.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev842139.app1074577.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev842139.app1074577.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev842139.app1074577.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev842139.app1074577.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev842139.app1074577.extra.TOTAL_BYTES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev842139.app1074577.extra.MERGE_AND_DELETE";
    private static final String EXTRA_KEY = "com.mivorio.dev842139.app1074577.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev842139.app1074577.extra.PATH";

    /**
     * Actions this service sends on the local broadcast manager; each helper near the end of the
     * class builds one of them.
     */
    private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev842139.app1074577.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_LOADED = "com.mivorio.dev842139.app1074577.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev842139.app1074577.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app1074577.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app1074577.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app1074577.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DELETED = "com.mivorio.dev842139.app1074577.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1074577.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev842139.app1074577.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * EXTRA_STATUS holds the state's enum name, EXTRA_FILE a key or error text, EXTRA_TO a
     * destination path.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app1074577.extra.STATUS";
    private static final String EXTRA_FILE = "com.mivorio.dev842139.app1074577.extra.FILE";
    private static final String EXTRA_TO = "com.mivorio.dev842139.app1074577.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app1074577.extra.ERROR_MESSAGE";

    // Helpers

    static int defaultCacheSize() {
        // This capacity argument is passed to every map this service creates, including those made
        // in onCreate, setCurrentCache and the field initializer.
        return 1024;
    }

    // Service

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires a non-null intent with a non-null action. START_NOT_STICKY at the end means the
        // system does not restart the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty file name falls back to the current cache name; if that is empty
            // too, startSave receives the empty name and does nothing.
            String cacheName = intent.getStringExtra(EXTRA_FILENAME);
            if(cacheName == null || cacheName.length() == 0) {
                if(currentCacheName != null && currentCacheName.length() > 0) {
                    cacheName = currentCacheName;
                }
            }
            // With ONLY_IF_CHANGED set, a save runs only when lastChangeTime is later than
            // lastSaveTime; for example, a change at 5000 and a save at 7000 skip the save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if(onlyIfChanged == false || isChanged()) {
                saveCache(cacheName);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String cacheName = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as the save branch; startLoad returns at once for an empty or null
            // name.
            if((cacheName == null || cacheName.length() == 0) &&
                    (currentCacheName != null && currentCacheName.length() > 0)) {
                cacheName = currentCacheName;
            }
            startLoad(cacheName);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // The autoplay PendingIntent extra may be absent, in which case null is passed on and
            // no autoplay is sent.
            enqueueDownload(
                    intent.getStringExtra(EXTRA_FROM),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        else if (action.equals(ACTION_DELETE)) {
            // For deletion, EXTRA_FROM carries the item URL rather than a download source.
            deleteCache(intent.getStringExtra(EXTRA_FROM));
        }

        return START_NOT_STICKY;
    }

    private void startDownloadForeground(Notification notification) {
        // Counted before startForeground; each increment here is paired with one decrement in a
        // receiver when that download settles.
        activeDownloads++;
        // The PROGRESS branch notifies with this same id, so its updates replace this foreground
        // notification instead of adding new ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveIfChanged() {
        // Saves under currentCacheName only when something changed since the last successful save;
        // with an empty current name, startSave does nothing.
        if(isChanged()) {
            System.currentTimeMillis();
            startSave(currentCacheName, audioCache);
        }
    }

    private void saveCache(String cacheName) {
        // Always saves, whether or not anything changed.
        startSave(cacheName, audioCache);
    }

    private void startSave(String cacheName, AudioCacheMap map) {
        if(cacheName != null && cacheName.length() > 0 && map != null) {
            // A repeat request for the name already being saved is dropped. A request for a
            // different name replaces savingFile, after which saver broadcasts for the earlier
            // name are ignored.
            if(cacheName.equals(savingFile)) return;

            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // Registers the map before the saver starts so that it can be found by name through
            // findCache while the save runs.
            registerCache(cacheName, map);
            saveIntent.putExtra(EXTRA_FILENAME, cacheName);
            savingFile = cacheName;

            // On API 26 and later, startForegroundService obliges the started service to call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    final void startLoad(String cacheName) {
        if(cacheName == null || cacheName.length() == 0) return;
        // A second load of a name already being loaded is dropped; loadingFile is cleared by the
        // loader receiver.
        if(cacheName.equals(loadingFile)) return;

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, cacheName);
        loadingFile = cacheName;
        startService(loadIntent);

        // A deferred load for this name is now running, so the deferral is cleared.
        if(cacheName.equals(pendingCacheName)) {
            pendingCacheName = "";
        }
    }

    /**
     * A null map removes the name from the registry; null or empty names are ignored, which also
     * keeps null keys out of the ConcurrentHashMap, since that map rejects them.
     */
    public static void registerCache(String cacheName, AudioCacheMap map) {
        if(cacheName == null || cacheName.length() == 0) return;

        if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

        if (cacheMaps != null) {
            if(map != null) {
                cacheMaps.put(cacheName, map);
            }
            else {
                cacheMaps.remove(cacheName);
            }
        }
    }

    public static AudioCacheMap findCache(String cacheName) {
        // Returns null for an empty name, before any registration, or for a name never registered.
        if(cacheName == null || cacheName.length() == 0 || cacheMaps == null) return null;

        return cacheMaps.get(cacheName);
    }

    /**
     * Asks the loader to read another cache file with the merge-and-delete flag. The LOADED
     * handler then merges the active map into it, adopts the result under the current name,
     * deletes the file and marks the name not found. The name must be non-null, and names already
     * marked or equal to the current one are skipped.
     */
    public final void mergeCache(String cacheName) {
        if(cacheName.length() == 0) return;
        if(isMarkedNotFound(this, cacheName)) return;
        if(cacheName.equals(currentCacheName)) return;

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, cacheName);
        loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        // loadingFile is not set, so merge loads neither block nor are blocked by startLoad; the
        // receivers tell them apart by EXTRA_MERGE_AND_DELETE.
        startService(loadIntent);
    }

    private void persistCurrent() {
        // Registers the map under its own name before saving, so the outgoing map stays findable
        // after audioCache is replaced.
        registerCache(currentCacheName, audioCache);

        saveCache(currentCacheName);
    }

    /**
     * If the registry holds a map for the name, adopts it, optionally merging the active map into
     * it first. Otherwise it creates, registers and activates an empty map and starts a load. For
     * example, switching to an unknown "a" registers a new map as "a"; the later LOADED for "a"
     * calls this again, finds that same map, and skips the merge because it is already active.
     */
    private void setCurrentCache(String cacheName, boolean merge) {
        AudioCacheMap cacheMap = findCache(cacheName);
        if(cacheMap == null) {
            audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            audioCache.statusListener = cacheListener;
            registerCache(cacheName, audioCache);

            startLoad(cacheName);
        }
        else {
            // A registered map may carry other listeners or none, so both are rewired; its changes
            // then stamp lastChangeTime and are broadcast from this service.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheListener;
            // Items of the active map are merged into the adopted map only when the two are
            // different objects.
            if(merge && audioCache != null && cacheMap != audioCache) {
                cacheMap.mergeFrom(audioCache);
            }
            audioCache = cacheMap;
        }
        // The name is set last; neither branch above reads currentCacheName.
        currentCacheName = cacheName;
    }

    /**
     * Four cases: the same name does nothing; a named active map is saved first and the new map
     * replaces it without merging; an unnamed active map is merged into the target, so unsaved
     * items carry over; no active map, after onDestroy, just switches. The name must be non-null.
     */
    public final void switchCache(String cacheName) {
        if(cacheName.length() == 0) return;

        if(audioCache != null) {
            if(cacheName.equals(currentCacheName)) {
                return;
            }
            else if(currentCacheName != null && currentCacheName.length() > 0) {
                persistCurrent();
                setCurrentCache(cacheName, false);
            }
            else {
                setCurrentCache(cacheName, true);
            }
        }
        else {
            setCurrentCache(cacheName, false);
        }
    }

    private boolean isChanged() {
        // For example, lastChangeTime 1200 and lastSaveTime 1000 mean changed; a later SAVED
        // stamping 1500 makes it false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use; receivers set it back to null once it empties. A URL added
     * twice is held once.
     */
    private void markPending(String url) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    final boolean isPending(String url) {
        // Returns false for a null URL or when nothing is pending.
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    public final boolean requestDownload(String url) {
        // Starts a plain download with no overwrite and no autoplay.
        return enqueueDownload(url, false, false, null);
    }

    /**
     * Created once with the application context on the "audio_cache" channel; callers set content
     * text, and the PROGRESS branch also sets progress, on this same builder before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            Context appContext = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(appContext, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the file is already cached on disk or a download was started; false for a
     * null or empty URL, no cache or unavailable storage. An already-pending URL returns true
     * without another download or count. Only a started download is counted and enters the
     * foreground; an already-cached file is played at once when autoplay is set.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the null and empty test; isPending is false for null, so a null URL falls
        // through and returns false below.
        if(isPending(url)) {
            return true;
        }

        boolean retval = false;
        if(audioCache != null && url != null && url.length() > 0) {
            // A cached entry counts only while its file exists; if the file is gone, a fresh
            // download is started below.
            if(overwrite == false && audioCache.isCached(url)) {
                String filePath = audioCache.getFilePath(url);
                File cacheFile = new File(filePath);
                if(cacheFile.exists()) {
                    // Setting READY fires the status listener, which stamps lastChangeTime and
                    // broadcasts STATUS_CHANGE.
                    audioCache.setState(url, CacheItem.State.READY);
                    broadcastAlreadyInCache(url, filePath);
                    if(autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    retval = true;
                }
            }
            // When storage is unavailable, no state changes and the method returns false.
            if(!retval && CacheSettings.isStorageAvailable()) {
                audioCache.setState(url, CacheItem.State.QUEUED);

                File cacheDir = new File(audioCache.getCacheDir());
                // Creates the cache directory and any missing parents before its path is handed to
                // the downloader.
                cacheDir.mkdirs();

                // The generated name is stored on the item first, so the getFilePath call below
                // returns the new destination.
                String fileName = audioCache.generateFileName(url);
                audioCache.setFileName(url, fileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM, url);
                intent.putExtra(EXTRA_TO, audioCache.getFilePath(url));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the current cache name. The downloader receiver compares
                // it with currentCacheName on reply, so a download that outlives a switchCache is
                // routed to the updater for its original cache.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentCacheName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> badTypes = new ArrayList<>();
                // The downloader is given text/html as a MIME type it must not accept.
                badTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badTypes);

                // The shared builder may still hold the text of an earlier file, so it is cleared
                // before entering the foreground.
                Notification notification = getNotificationBuilder().setContentText("").build();
                startDownloadForeground(notification);
                startService(intent);

                // The URL is marked pending only once a download has actually been started; the
                // receivers remove it when it settles.
                markPending(url);
                retval = true;
            }
        }
        return retval;
    }

    public final void cancelDownload(String url) {
        // Only QUEUED or DOWNLOADING items get a cancel request. State, counting and notification
        // changes follow from the downloader's CANCELLED broadcast, not from here.
        if(audioCache != null && url != null && url.length() > 0) {
            CacheItem.State state = audioCache.getState(url);
            if(state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                // The cancel request names the downloader class explicitly and passes the cache
                // name, so the reply routes like any other downloader broadcast.
                Intent cancelIntent = new Intent("com.mivorio.dev842139.app1074577.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM, url);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentCacheName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever storage is available and the URL is cached, even when the path is
     * empty or the file is already gone. The actual deletion runs in DeleteTask, and its outcome
     * is reported later as DELETED or ERROR.
     */
    public final boolean deleteCache(final String url) {
        if(audioCache != null && url != null &&
                url.length() > 0 &&
                CacheSettings.isStorageAvailable() &&
                audioCache.isCached(url)) {
            final String filePath = audioCache.getFilePath(url);
            if(filePath != null && filePath.length() > 0) {
                File cacheFile = new File(filePath);
                if(cacheFile.exists()) {
                    // The callback reads the audioCache field when it runs, not when the task
                    // starts, so it acts on whichever map is active at that time.
                    DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if(success) {
                                // On success the item is unpinned and returned to READY before
                                // DELETED is broadcast.
                                audioCache.setPinned(url, false);
                                audioCache.setState(url, CacheItem.State.READY);
                                broadcastDeleted(url, filePath);
                            }
                            else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                }
                else {
                    // The file is already gone, so the item is reset without a DELETED broadcast.
                    audioCache.setPinned(url, false);
                    audioCache.setState(url, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Passed to every map this service creates; it reports deletions that a map performs itself,
     * as DELETED or ERROR broadcasts.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String url, String filePath, boolean success) {
            if(success) {
                broadcastDeleted(url, filePath);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Java runs field initializers in text order, so deleteListener above is already set here;
     * moving this line above it would pass null.
     */
    private AudioCacheMap audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Each item state change stamps lastChangeTime, so isChanged stays true until the next
     * successful save; it then broadcasts STATUS_CHANGE with the key and the state's enum name,
     * and forwards the change to externalListener.
     */
    private final StatusNotifier.StatusListener cacheListener = new StatusNotifier.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);

            if(externalListener != null) {
                externalListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * These accessors delegate to the active map; after onDestroy sets audioCache to null, they
     * return "", CacheItem.empty() or false, or do nothing.
     */
    public final String getAudioCacheDir() {
        return audioCache != null ? audioCache.getCacheDir() : "";
    }

    public final CacheItem getItem(String key) {
        return audioCache != null ? audioCache.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return audioCache != null && audioCache.hasItem(key);
    }

    public final boolean isCached(String key) {
        return audioCache != null && audioCache.isCached(key);
    }

    public final void setPinned(String key, boolean pinned) {
        if(audioCache != null) {
            audioCache.setPinned(key, pinned);
        }
    }

    public final void setProgress(String key, int progress) {
        if(audioCache != null) {
            audioCache.setProgress(key, progress);
        }
    }

    public final void setState(String key, CacheItem.State state) {
        if(audioCache != null) {
            audioCache.setState(key, state);
        }
    }

    public final void setProgressState(String key, int progress, CacheItem.State state) {
        if(audioCache != null) {
            audioCache.setProgressState(key, progress, state);
        }
    }

    public final String getFilePath(String url) {
        return audioCache != null ? audioCache.getFilePath(url) : "";
    }

    public final String getTempFilePath(String url) {
        return audioCache != null ? audioCache.getTempFilePath(url) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast arrives after the map is detached and
        // nulled below.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while audioCache is still set, because startSave needs the map; the save is
        // asynchronous, and registering the map keeps it reachable by name afterwards.
        saveIfChanged();
        if(audioCache != null) {
            // The map can outlive the service in the static registry, so its listeners are
            // detached and it no longer calls into this destroyed instance.
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles downloader broadcasts. A reply applies to the active map when its cache name equals
     * currentCacheName or when the active map already has the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // For example, a download started under cache "a" that finishes after switchCache("b")
            // has cacheName "a" against current "b", so isCurrent is false.
            boolean isCurrent = cacheName != null && cacheName.equals(currentCacheName);

            if("com.mivorio.dev842139.app1074577.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM);
                if(url != null && url.length() > 0 && (isCurrent || audioCache.hasItem(url))) {
                    String filePath = intent.getStringExtra(EXTRA_TO);
                    audioCache.setState(url, CacheItem.State.DOWNLOADING);
                    // The set holds each URL once, so re-marking a URL enqueued here changes
                    // nothing.
                    markPending(url);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM, url);
                    broadcastIntent.putExtra(EXTRA_TO, filePath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if("com.mivorio.dev842139.app1074577.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM);
                if(url != null && url.length() > 0) {
                    if(isCurrent || audioCache.hasItem(url)) {
                        String filePath = intent.getStringExtra(EXTRA_TO);
                        // Pinning and DOWNLOADED each fire the status listener, stamping
                        // lastChangeTime twice.
                        audioCache.setPinned(url, true);
                        audioCache.setState(url, CacheItem.State.DOWNLOADED);

                        // A result for another cache is played and broadcast once, by the
                        // updater's SAVED receiver.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if(autoplay && isCurrent) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URL leaves the pending set; afterwards isPending
                        // would return false.
                        boolean isActive = isCurrent || isPending(url);

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if(isCurrent) {
                            broadcastDownloaded(url, filePath);
                        }

                        // For example, with two downloads active the count is 2; the first
                        // DOWNLOADED leaves 1 and the notification stays; the second leaves 0,
                        // saves if changed, and removes the notification.
                        if(isActive) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are written into that file by the updater service.
                    if(!isCurrent) {
                        String filePath = intent.getStringExtra(EXTRA_TO);
                        // The updater needs a cache name, key and path; if any is missing, the
                        // result is not written into another cache.
                        if(cacheName != null && !cacheName.isEmpty() &&
                                url != null && !url.isEmpty() &&
                                filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev842139.app1074577.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // Copies every downloader extra, including the autoplay flag and
                                // intent, then overrides the cache name, key and path with
                                // explicit values.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheName);
                            updaterIntent.putExtra(EXTRA_KEY, url);
                            updaterIntent.putExtra(EXTRA_PATH, filePath);

                            // On API 26 and later, the updater must call startForeground soon
                            // after starting.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if("com.mivorio.dev842139.app1074577.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM);
                if(url != null && url.length() > 0) {
                    if(isCurrent || audioCache.hasItem(url)) {
                        // Byte counts are longs cast to int for the progress bar; values above
                        // Integer.MAX_VALUE do not fit the cast and keep only their low 32 bits.
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String filePath = intent.getStringExtra(EXTRA_TO);

                        String fileName = "";
                        if (filePath != null) {
                            // Takes the text after the last separator; for example,
                            // "/files/cache/abc.mp3" gives "abc.mp3". A path with no '/' tries
                            // '\\', and a path with neither is used whole.
                            int lastSlashIndex = filePath.lastIndexOf('/');
                            if (lastSlashIndex < 0) {
                                lastSlashIndex = filePath.lastIndexOf('\\');
                            }

                            if (lastSlashIndex >= 0) {
                                fileName = filePath.substring(lastSlashIndex + 1);
                            }
                            else {
                                fileName = filePath;
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Same id as startForeground, so the ongoing foreground notification is
                        // replaced in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.mivorio.dev842139.app1074577.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM);
                if(url != null && url.length() > 0) {
                    if(isCurrent || audioCache.hasItem(url)) {
                        audioCache.setState(url, CacheItem.State.CANCELLED);

                        // Only downloads counted here, or results for the current cache, release a
                        // foreground slot.
                        boolean isActive = isCurrent || isPending(url);

                        if(isActive) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev842139.app1074577.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM);
                if(url != null && url.length() > 0) {
                    if(isCurrent || audioCache.hasItem(url)) {
                        audioCache.setState(url, CacheItem.State.ERROR);

                        // A downloader message goes out in EXTRA_FILE with no key, whereas
                        // broadcastErrorMessage puts the key in EXTRA_FILE and the message in
                        // EXTRA_ERROR_MESSAGE; listeners of ERROR receive both shapes.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if(errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        boolean isActive = isCurrent || isPending(url);

                        if(isActive) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only broadcasts for savingFile are handled. Each outcome clears savingFile and starts any
     * deferred load, but only SAVED advances lastSaveTime; after CANCELLED or ERROR, isChanged
     * stays true, so the next conditional save retries.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev842139.app1074577.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // For example, a change at 1000 followed by SAVED at 1500 sets lastSaveTime to
                    // 1500, so isChanged becomes false.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFile = "";

                    if(pendingCacheName != null && pendingCacheName.length() > 0) {
                        // The deferred load runs only after the save has ended, so loading never
                        // overlaps a save that is still running.
                        startLoad(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }
            else if("com.mivorio.dev842139.app1074577.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    if(pendingCacheName != null && pendingCacheName.length() > 0) {
                        startLoad(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }
            else if("com.mivorio.dev842139.app1074577.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if(pendingCacheName != null && pendingCacheName.length() > 0) {
                        startLoad(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader broadcasts. Merge loads, flagged by EXTRA_MERGE_AND_DELETE, fold the active
     * map into the loaded one; ordinary loads adopt the loaded map only when the name is still
     * current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev842139.app1074577.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean deleteAfter = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (deleteAfter) {
                        boolean successful = false;
                        if (fileName.length() > 0 && fileName.equals(currentCacheName) == false) {
                            // Uses the map registered under fileName; if none is registered,
                            // nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap cacheMap = findCache(fileName);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = cacheListener;
                                if (cacheMap != audioCache && audioCache != null) {
                                    // For example, active "main" holds A and "old" loads with B: A
                                    // is merged into the "old" map, which becomes active and is
                                    // registered as "main", while the "old" entry is removed and
                                    // its file deleted.
                                    cacheMap.mergeFrom(audioCache);
                                }
                                audioCache = cacheMap;

                                registerCache(currentCacheName, audioCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion outcome is ignored.
                                File tempCacheFile = getFileStreamPath(fileName);
                                String tempCachePath = tempCacheFile.getAbsolutePath();
                                if (tempCacheFile.exists()) {
                                    DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {}
                                    });
                                    deleteTask.execute(tempCachePath);
                                }

                                // Recorded in SharedPreferences, so later mergeCache calls skip
                                // this name, even after a restart.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                successful = true;
                            }
                        }

                        if (successful) {
                            // Marks the merged map as changed, so the next conditional save writes
                            // it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentCacheName)) {
                        // Adopts the registered map, merging only if the active map is a different
                        // object; LOADED results for a name that is no longer current are ignored.
                        setCurrentCache(fileName, true);

                        if (fileName.equals(pendingCacheName)) {
                            pendingCacheName = "";
                        }

                        // A finished load counts as a change, so the next conditional save writes
                        // the adopted map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            }
            else if("com.mivorio.dev842139.app1074577.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if("com.mivorio.dev842139.app1074577.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean deleteAfter = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // The merge source file does not exist, so the name is marked and later mergeCache
                // calls skip it; no broadcast is sent.
                if(deleteAfter) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if("com.mivorio.dev842139.app1074577.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean deleteAfter = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped without a broadcast; only the pending
                // ordinary load reports an error.
                if(!deleteAfter && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles updater broadcasts for downloads written into another cache file; their autoplay and
     * DOWNLOADED broadcast happen here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev842139.app1074577.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay flag and intent arrive because the downloader receiver copied
                    // all downloader extras onto the updater intent.
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Still pending means the downloader receiver has not counted this download
                    // down; if it has, only the DOWNLOADED broadcast is sent.
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.mivorio.dev842139.app1074577.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Cancelled or failed updates only release the foreground slot of a download still
                // pending; no broadcast is sent.
                if(key != null && key.length() > 0 && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if("com.mivorio.dev842139.app1074577.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0 && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Intent helpers
    final void broadcastDownloaded(String url, String filePath) {
        // These helpers build a CATEGORY_DEFAULT local broadcast and send it through
        // broadcastManager, so they require onCreate to have run.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM, url);
        intent.putExtra(EXTRA_TO, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String url, String filePath) {
        // Carries the same URL and path extras as DOWNLOADED.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM, url);
        intent.putExtra(EXTRA_TO, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM, url);
        intent.putExtra(EXTRA_TO, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // EXTRA_FILE is sent empty, so listeners receive no key or message.
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each marker key is the prefix plus the cache name; for example, "old" is stored as
     * "notfound_old".
     */
    private static final String preferencesName = "AudioCacheService";
    private static final String preferencesKeyPrefix = "notfound_";

    private static void markNotFound(Context context, String name) {
        // Null or empty names are ignored, so no bare-prefix key is written.
        if(name == null || name.length() == 0) return;

        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(preferencesKeyPrefix + name, true);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so isMarkedNotFound sees the mark immediately.
                editor.apply();
            }
        }
    }

    private static boolean isMarkedNotFound(Context context, String name) {
        // Returns false for an empty name or a name never marked; nothing in this class clears a
        // mark.
        if(name == null || name.length() == 0) return false;

        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if(prefs != null) {
            return prefs.getBoolean(preferencesKeyPrefix + name, false);
        }

        return false;
    }
}
