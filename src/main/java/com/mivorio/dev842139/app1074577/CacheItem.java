package com.mivorio.dev842139.app1074577;

/**
 * What the cache knows about one URL: its state, whether its downloaded file is kept (pinned),
 * the play position to resume from (progress) and its file in the cache directory.
 */
public class CacheItem {
    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public State state = State.NONE;
    public boolean pinned;
    public int progress;
    /**
     * The file's name inside the cache directory, "" while it has none; AudioCacheMap.getFilePath
     * turns it into the full path.
     */
    public String filePath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
