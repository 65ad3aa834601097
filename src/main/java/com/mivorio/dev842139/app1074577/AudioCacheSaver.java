package com.mivorio.dev842139.app1074577;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService has registered under FILENAME to that file in the app's
 * private files. Replies SAVED, CANCELLED when no map is registered under the name any more, or
 * ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1074577.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it must enter the foreground at once. */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        String result;
        if (map == null) {
            result = "com.mivorio.dev842139.app1074577.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                map.save(getFileStreamPath(fileName));
                result = "com.mivorio.dev842139.app1074577.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                result = "com.mivorio.dev842139.app1074577.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
