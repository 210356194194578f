package com.garvevik.gong;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of one cache file, keyed by the audio uri. It keeps at most `maxEntries` entries:
 * adding one more drops the least recently used entry and deletes its file, which is reported to
 * deleteCallback. State changes are reported to callback.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    // a map that holds nothing
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.AudioCacheListener callback;
    public DeleteCallback deleteCallback;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxEntries, DeleteCallback deleteCallback) {
        this.maxEntries = maxEntries;
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxEntries) {
                    return false;
                }
                dropFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.hasFile();
    }

    // the entry of key, or an empty one when there is none
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getState(String key) {
        return getItem(key).state;
    }

    public synchronized void setState(String key, CacheItem.CacheItemState state) {
        CacheItem item = entry(key);
        if (item.state != state) {
            item.state = state;
            changed(key, state);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        CacheItem item = entry(key);
        if (item.cached != cached) {
            item.cached = cached;
            changed(key, item.state);
        }
    }

    // a size change is reported too, so that the service saves it
    public synchronized void setSize(String key, long size) {
        CacheItem item = entry(key);
        if (item.size != size) {
            item.size = size;
            changed(key, item.state);
        }
    }

    public synchronized void setSizeAndState(String key, long size, CacheItem.CacheItemState state) {
        CacheItem item = entry(key);
        if (item.size != size || item.state != state) {
            item.size = size;
            item.state = state;
            changed(key, state);
        }
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.localFile != null ? item.localFile : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).localFile = fileName;
    }

    // a new file name for key, keeping the extension of its last path segment
    public String generateFileName(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? segment.substring(dot) : "";
        return UUID.randomUUID().toString() + extension;
    }

    public String getFilePath(String key) {
        return getDirectory() + "/" + getFileName(key);
    }

    // the app's external files folder "audio_cache", or the same folder in its files folder
    // when there is no external storage
    public String getDirectory() {
        Context context = ConnectivityChecker.getContext();
        File dir = context.getExternalFilesDir("audio_cache");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        return dir.getAbsolutePath();
    }

    /**
     * Copies the entries of other into this map. For a key in both, the entry of other wins,
     * unless only this map's entry has a file.
     */
    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                if (mine == null || !mine.hasFile() || e.getValue().hasFile()) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    // cache file format: the java serialization of a LinkedHashMap of key to CacheItem
    synchronized void write(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(
                new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeObject(copyItems());
        }
    }

    @SuppressWarnings("unchecked")
    void read(File file) throws IOException, ClassNotFoundException {
        LinkedHashMap<String, CacheItem> read;
        try (ObjectInputStream in = new ObjectInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            read = (LinkedHashMap<String, CacheItem>) in.readObject();
        }
        synchronized (this) {
            items.putAll(read);
        }
    }

    private synchronized LinkedHashMap<String, CacheItem> copyItems() {
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copies.put(e.getKey(), e.getValue().copy());
        }
        return copies;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.CacheItemState state) {
        if (callback != null) {
            callback.onStateChanged(key, state);
        }
    }

    // deletes the file of a dropped entry, if it has one on disk
    private void dropFile(String key, CacheItem item) {
        if (item.hasFile()) {
            File file = new File(getDirectory(), item.localFile);
            if (file.exists()) {
                boolean success = file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleted(key, file.getAbsolutePath(), success);
                }
            }
        }
    }
}
