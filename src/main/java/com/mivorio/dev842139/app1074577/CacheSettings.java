package com.mivorio.dev842139.app1074577;

import android.os.Environment;

/**
 * Settings of the download cache. The app offers no switches for caching or for the download
 * queue, so both are on; the cache needs mounted external storage, where its directory lies.
 */
public final class CacheSettings {
    private CacheSettings() {}

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isQueueEnabled() {
        return true;
    }
}
