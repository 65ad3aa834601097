package com.mivorio.dev842139.app1074577;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks, so that a page can hold whichever one runs in one field and
 * cancel it. A cancelled task calls no listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives the tags of a file or asset on the main thread; a missing tag is null. */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year of one source with MediaMetadataRetriever and hands
     * them to the listener. A source that cannot be read gives all tags null, so the listener is
     * still called and the page can close its progress dialog.
     */
    abstract static class TagTask<Params> extends TrackInfoTask<Params, String[]> {
        private final Listener listener;

        TagTask(Listener listener) {
            this.listener = listener;
        }

        /** Points the retriever at the source; a source it cannot read throws. */
        abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

        @Override
        @SafeVarargs
        protected final String[] doInBackground(Params... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, params[0]);
                return new String[] {
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
                };
            } catch (RuntimeException e) {
                e.printStackTrace();
                return new String[4];
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(String[] tags) {
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
