package com.mivorio.dev842139.app1074577;

/**
 * Something that reports cache status changes to a StatusListener.
 */
public interface StatusNotifier {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
