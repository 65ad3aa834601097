package com.mivorio.dev842139.app1074577;

/** Receives a stream's status on the main thread; result is LoadResult.empty() when unusable. */
public interface LoadStreamInfoListener {
    void onStreamInfoLoaded(String url, LoadResult result);
}
