package com.mivorio.dev842139.app1074577;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by URL, with their files in one cache directory. Every setState or
 * setProgressState is reported to statusListener. Past size items the least recently used
 * unpinned ones are dropped, and a file of theirs still on disk is deleted and reported to
 * deleteListener. Methods are synchronized: pages read the map from background tasks.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String url, String filePath, boolean success);
    }

    /** Stands for "no map yet"; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusNotifier.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int size;
    // Access order: the least recently used item comes first.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev842139.app1074577/cache/audio").getPath();
    }

    public synchronized boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    /** The stored item, or a new empty one for an unknown URL. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /** True when the URL has a file name in the cache; whether the file exists is not checked. */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.filePath.length() > 0;
    }

    public synchronized CacheItem.State getState(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    public void setState(String url, CacheItem.State state) {
        synchronized (this) {
            item(url).state = state;
        }
        notifyStatus(url, state);
    }

    public void setProgressState(String url, int progress, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = item(url);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(url, state);
    }

    public synchronized void setPinned(String url, boolean pinned) {
        item(url).pinned = pinned;
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public synchronized void setFileName(String url, String fileName) {
        item(url).filePath = fileName;
    }

    /**
     * The full path of the URL's file; a key that is no item is taken as a file name in the cache
     * directory (pages pass CacheItem.filePath). "" when there is no name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        String name = item != null ? item.filePath : key;
        if (name == null || name.length() == 0) return "";
        return new File(getCacheDir(), name).getPath();
    }

    /** Where FileDownloader writes the file until it is complete. */
    public String getTempFilePath(String url) {
        String path = getFilePath(url);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * A name for the URL's file made from the last segment of its path, e.g. "song.mp3", or
     * "song_1.mp3" when a file or another item already has that name.
     */
    public synchronized String generateFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        String candidate = name;
        for (int i = 1; new File(getCacheDir(), candidate).exists() || isNameTaken(candidate, url); ++i) {
            candidate = base + "_" + i + extension;
        }
        return candidate;
    }

    /** Copies every item of other into this map, replacing items with the same URL. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
            trim(null);
        }
    }

    /** Writes the items, one line each: URL, state, pinned, progress, file name, tab-separated. */
    public synchronized void save(File file) throws IOException {
        File tempFile = new File(file.getPath() + ".tmp");
        Writer writer = new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.pinned + "\t"
                        + item.progress + "\t" + item.filePath + "\n");
            }
        } finally {
            writer.close();
        }
        if (!tempFile.renameTo(file)) {
            tempFile.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /** Adds the items of a file written by save; FileNotFoundException when there is none. */
    public synchronized void load(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) throw new IOException("Bad line in " + file + ": " + line);
                CacheItem item = new CacheItem();
                try {
                    item.state = CacheItem.State.valueOf(fields[1]);
                    item.progress = Integer.parseInt(fields[3]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad line in " + file + ": " + line);
                }
                item.pinned = Boolean.parseBoolean(fields[2]);
                item.filePath = fields[4];
                items.put(fields[0], item);
            }
        } finally {
            reader.close();
        }
        trim(null);
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            trim(url);
        }
        return item;
    }

    private boolean isNameTaken(String name, String url) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().filePath) && !url.equals(entry.getKey())) return true;
        }
        return false;
    }

    /** Drops least recently used unpinned items, other than keep, until size is reached. */
    private void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (item.pinned || (keep != null && keep.equals(entry.getKey()))) continue;
            iterator.remove();
            if (item.filePath.length() > 0) {
                File file = new File(getCacheDir(), item.filePath);
                if (file.exists()) {
                    boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(entry.getKey(), file.getPath(), success);
                    }
                }
            }
        }
    }

    private void notifyStatus(String url, CacheItem.State state) {
        StatusNotifier.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.pinned = item.pinned;
        copy.progress = item.progress;
        copy.filePath = item.filePath;
        return copy;
    }
}
