package com.mivorio.dev842139.app1074577;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page's list of tracks with its selection (the current index), its play order and its repeat
 * and shuffle modes. Rows keep the order of the resource arrays; shuffling changes only the order
 * in which advance and playPrevious move through them.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    /** The track type whose file is an RSS feed, expanded into the feed's entries. */
    static final String FEED_TYPE = "feed";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String title;
    /** Asset folder; null or empty when asset uris name files at the root of the assets. */
    public String folder;
    public String artist;
    public String album;
    public String genre;
    public String imageUrl;
    public String description;
    public String author;
    public String link;
    public String category;
    public PlaylistSource source;
    /** Class name of the page the playlist belongs to. */
    public String className;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Row indexes in shuffled play order; used while shuffleMode is SHUFFLE. */
    private final List<Integer> shuffledOrder = new ArrayList<Integer>();
    /** Row index of the selected track, -1 for none. */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        for (int i = 0; i < items.size(); ++i)
            shuffledOrder.add(i);
    }

    /**
     * True when any track of the arrays is a feed with a file, so the playlist is built by the
     * manager, which fetches the feed.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; (i < types.length) && (i < files.length); ++i) {
            if (FEED_TYPE.equals(types[i]) && !TextUtils.isEmpty(files[i]))
                return true;
        }
        return false;
    }

    /**
     * Called before a page compares its playlist with the service's.
     */
    static void logComparison() {
        Log.d(TAG, "comparing the page's playlist with the service's");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** The track at a row, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the track at a row, or null for an invalid index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Whether the row is the selected one. */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /** Whether the row holds a track that can be played: one with a uri. */
    public boolean isIndexPlayable(int index) {
        AudioItem item = getItem(index);
        return (item != null) && !TextUtils.isEmpty(item.uri);
    }

    /** Row of the first track that isSameAs the item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /** Row of the first track with the uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /** The same playlist, possibly another copy of it: same id. */
    public boolean isSameAs(Playlist other) {
        return (other != null) && TextUtils.equals(id, other.id);
    }

    /** The very same instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Same tracks in the same play order. */
    public boolean sameTracks(Playlist other) {
        if ((other == null) || (other.size() != size()))
            return false;
        List<Integer> order = playOrder();
        List<Integer> otherOrder = other.playOrder();
        for (int i = 0; i < order.size(); ++i) {
            if (!items.get(order.get(i)).isSameAs(other.items.get(otherOrder.get(i))))
                return false;
        }
        return true;
    }

    /** Makes a new random play order. */
    public void shuffle() {
        Collections.shuffle(shuffledOrder);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE)
            return shuffledOrder;
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); ++i)
            order.add(i);
        return order;
    }

    /**
     * Selects the next track in play order; with no selection, the first. After the last track it
     * wraps to the first only when repeating all tracks. A manual advance moves on whatever the
     * repeat mode. Returns whether the selection moved.
     */
    public boolean advance(AdvanceReason reason) {
        List<Integer> order = playOrder();
        if (order.isEmpty())
            return false;
        int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /**
     * Selects the previous track in play order. Before the first track it wraps to the last only
     * when repeating all tracks. Returns whether the selection moved.
     */
    public boolean playPrevious() {
        List<Integer> order = playOrder();
        if (order.isEmpty())
            return false;
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was written. One
     * loader does one load or one save; the managers cancel it through cancelState.
     */
    public static class PlaylistLoader {
        public enum CancelState { CANCELLED }

        private enum RunState { PENDING, RUNNING, DONE }

        /** Set to CANCELLED to cancel a load; null while not cancelled. */
        public volatile CancelState cancelState;
        /** When the loaded file was written, in milliseconds since the epoch. */
        public long timestamp;

        private volatile RunState runState = RunState.PENDING;
        private boolean failed;
        private Playlist playlist;

        /** A loader for reading a file. */
        public PlaylistLoader() {
        }

        /** A saver for the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return runState == RunState.PENDING;
        }

        public boolean isRunning() {
            return runState == RunState.RUNNING;
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        /** True when the file was read but held no playlist. */
        public boolean hasFailed() {
            return failed;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. A cancel before the file is
         * parsed leaves no playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            runState = RunState.RUNNING;
            try {
                String text;
                InputStream in = context.openFileInput(fileName);
                try {
                    text = readAll(in);
                } finally {
                    in.close();
                }
                if (isCancelled())
                    return;
                try {
                    JSONObject json = new JSONObject(text);
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json.getJSONObject("playlist"));
                } catch (JSONException e) {
                    Log.w(TAG, "no playlist in " + fileName, e);
                    failed = true;
                }
            } finally {
                runState = RunState.DONE;
            }
        }

        /** Writes the playlist, stamped with the time now. */
        public void save(Context context, String fileName) throws IOException {
            runState = RunState.RUNNING;
            try {
                String text;
                try {
                    JSONObject json = new JSONObject();
                    timestamp = System.currentTimeMillis();
                    json.put("timestamp", timestamp);
                    json.put("playlist", toJson(playlist));
                    text = json.toString();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } finally {
                runState = RunState.DONE;
            }
        }

        /** The playlist that was loaded, or null. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
            return bytes.toString("UTF-8");
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("artist", playlist.artist);
            json.put("album", playlist.album);
            json.put("genre", playlist.genre);
            json.put("imageUrl", playlist.imageUrl);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("link", playlist.link);
            json.put("category", playlist.category);
            if (playlist.source != null)
                json.put("source", playlist.source.name());
            json.put("className", playlist.className);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("title", item.title);
                jsonItem.put("description", item.description);
                jsonItem.put("uri", item.uri);
                jsonItem.put("artist", item.artist);
                jsonItem.put("album", item.album);
                jsonItem.put("year", item.year);
                jsonItem.put("kind", item.kind.name());
                items.put(jsonItem);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray jsonItems = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < jsonItems.length(); ++i) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                AudioItem item = new AudioItem(optString(jsonItem, "title"),
                        optString(jsonItem, "description"), optString(jsonItem, "uri"),
                        AudioItem.Kind.valueOf(jsonItem.getString("kind")));
                item.artist = optString(jsonItem, "artist");
                item.album = optString(jsonItem, "album");
                item.year = optString(jsonItem, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(optString(json, "id"), optString(json, "title"), items);
            playlist.folder = optString(json, "folder");
            playlist.artist = optString(json, "artist");
            playlist.album = optString(json, "album");
            playlist.genre = optString(json, "genre");
            playlist.imageUrl = optString(json, "imageUrl");
            playlist.description = optString(json, "description");
            playlist.author = optString(json, "author");
            playlist.link = optString(json, "link");
            playlist.category = optString(json, "category");
            String source = optString(json, "source");
            if (source != null)
                playlist.source = PlaylistSource.valueOf(source);
            playlist.className = optString(json, "className");
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        /** The string at the key, null when absent (a null field is not written). */
        private static String optString(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions,
     * types). A track of type "feed" is replaced by the entries of the RSS feed its file names,
     * fetched over HTTP; the fetch can be cancelled.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;

        private enum RunState { PENDING, RUNNING, DONE }

        public String playlistId;
        public String title;
        public String artist;
        public String album;
        public String genre;
        public String imageUrl;
        public String description;
        public String author;
        public String link;
        public String category;
        public PlaylistSource source;
        public String className;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile RunState runState = RunState.PENDING;
        private volatile boolean cancelled;
        private boolean failed;

        /** For a page building its playlist; the page sets playlistId. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /** Adds the tracks of the four resource arrays. */
        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes,
                                           int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes),
                    resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes),
                    resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per array index, expanding feeds. Stops at a cancel, or at a feed that
         * cannot be fetched or read, after which build gives null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            runState = RunState.RUNNING;
            try {
                for (int i = 0; (i < files.length) && !cancelled && !failed; ++i) {
                    if (FEED_TYPE.equals(types[i])) {
                        try {
                            addFeed(files[i]);
                        } catch (IOException e) {
                            Log.w(TAG, "feed " + files[i], e);
                            failed = true;
                        } catch (XmlPullParserException e) {
                            Log.w(TAG, "feed " + files[i], e);
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i],
                                AudioItem.Kind.fromType(types[i])));
                    }
                }
            } finally {
                runState = RunState.DONE;
            }
            return this;
        }

        /** The playlist, or null when a feed failed. */
        public Playlist build() {
            if (failed)
                return null;
            Playlist playlist = new Playlist(playlistId, title, new ArrayList<AudioItem>(items));
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.author = author;
            playlist.link = link;
            playlist.category = category;
            playlist.source = source;
            playlist.className = className;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        /**
         * Stops adding tracks; a feed being fetched is dropped once its answer arrives (its
         * connection is bounded by the timeouts).
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return runState == RunState.PENDING;
        }

        public boolean isRunning() {
            return runState == RunState.RUNNING;
        }

        /**
         * Adds each RSS item that has an enclosure as a remote track: its title, description and
         * the enclosure's url.
         */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
                InputStream in = c.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    List<AudioItem> entries = new ArrayList<AudioItem>();
                    AudioItem entry = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                         event = parser.next()) {
                        if (cancelled)
                            return;
                        if (event == XmlPullParser.START_TAG) {
                            String name = parser.getName();
                            if ("item".equals(name)) {
                                entry = new AudioItem(null, null, null, AudioItem.Kind.REMOTE);
                            } else if (entry != null && "title".equals(name)) {
                                entry.title = parser.nextText();
                            } else if (entry != null && "description".equals(name)) {
                                entry.description = parser.nextText();
                            } else if (entry != null && "enclosure".equals(name)) {
                                entry.uri = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                            if ((entry != null) && !TextUtils.isEmpty(entry.uri))
                                entries.add(entry);
                            entry = null;
                        }
                    }
                    items.addAll(entries);
                } finally {
                    in.close();
                }
            } finally {
                c.disconnect();
            }
        }
    }
}
