package com.mivorio.dev842139.app1074577;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file from its uri. */
public class HtmlFetchTask extends TrackInfoTask.TagTask<String> {

    public HtmlFetchTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The headers form is the one that accepts network uris.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
