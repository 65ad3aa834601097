package com.mivorio.dev842139.app1074577;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH, pinned, in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current cache. The map registered under that name is
 * used when there is one, else the file is read (a missing file starts an empty map). Replies
 * SAVED or ERROR with all extras of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev842139.app1074577.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev842139.app1074577.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev842139.app1074577.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev842139.app1074577.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so it must enter the foreground at once. */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;

        String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result;
        try {
            File file = getFileStreamPath(cacheName);
            AudioCacheMap map = AudioCacheService.findCache(cacheName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    map.load(file);
                }
            }
            map.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            map.setPinned(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            map.save(file);
            result = "com.mivorio.dev842139.app1074577.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            result = "com.mivorio.dev842139.app1074577.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
