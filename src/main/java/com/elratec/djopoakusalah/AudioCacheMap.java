package com.elratec.djopoakusalah;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 Maps items (their URI strings) to CacheItems and holds at most the capacity it is given: when full
 it drops the least recently used entry and deletes that entry's file. Every access is
 synchronized, because the saver reads a map on its worker thread while the service changes it.
 The cache file that AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share is written and
 read here: a JSON array of entries, eldest first.
 */
public class AudioCacheMap {

    public interface EntryRemovedListener {
        void onEntryRemoved(String item, String path, boolean deleted);
    }

    /**
     * With capacity 0 every insert is evicted at once, so this map never keeps an entry. Status
     * listeners on it would still be notified.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Read once into a local before each call, so a listener cleared from another thread can't
     * become null between the check and the call.
     */
    volatile EntryRemovedListener entryRemovedListener;
    volatile StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EntryRemovedListener entryRemovedListener) {
        this.entryRemovedListener = entryRemovedListener;
        // accessOrder true means get and put move an entry to the end. Even getItem, isCached and
        // getPath count as use, and iteration (and so the file) runs from least to most recently
        // used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insert. With capacity 2, a third new item removes the least
                // recently used one.
                if (size() <= capacity) return false;
                String path = eldest.getValue().path;
                EntryRemovedListener listener = AudioCacheMap.this.entryRemovedListener;
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // A file that is already gone counts as deleted. The entry is removed even
                    // when the delete fails, and the listener hears of it only if the entry had a
                    // path.
                    boolean deleted = !file.exists() || file.delete();
                    // Runs on the thread doing the put, while that thread holds the map's lock.
                    if (listener != null) listener.onEntryRemoved(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    /**
     * The entry of the item, created when missing. The caller holds the lock.
     */
    private CacheItem entry(String item) {
        CacheItem cacheItem = items.get(item);
        if (cacheItem == null) {
            cacheItem = new CacheItem();
            items.put(item, cacheItem);
        }
        return cacheItem;
    }

    /**
     * Called after the lock is released, so the listener never runs while holding the map's lock.
     */
    private void statusChanged(String item, CacheItem.CacheStatus status) {
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(item, status);
    }

    public synchronized boolean hasItem(String item) {
        return items.containsKey(item);
    }

    public synchronized CacheItem getItem(String item) {
        CacheItem cacheItem = items.get(item);
        // Callers get a copy, or a blank item for an unknown one, so they can never change an
        // entry outside the lock.
        return cacheItem == null ? CacheItem.empty() : cacheItem.copy();
    }

    public void setStatus(String item, CacheItem.CacheStatus status) {
        synchronized (this) {
            entry(item).status = status;
        }
        statusChanged(item, status);
    }

    public void setProgressAndStatus(String item, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem cacheItem = entry(item);
            cacheItem.progress = progress;
            cacheItem.status = status;
        }
        statusChanged(item, status);
    }

    public synchronized void setProgress(String item, int progress) {
        entry(item).progress = progress;
    }

    public synchronized void setCached(String item, boolean cached) {
        entry(item).cached = cached;
    }

    public synchronized boolean isCached(String item) {
        CacheItem cacheItem = items.get(item);
        return cacheItem != null && cacheItem.cached;
    }

    public synchronized void setPath(String item, String path) {
        entry(item).path = path;
    }

    public synchronized String getPath(String item) {
        CacheItem cacheItem = items.get(item);
        // An unknown item gives "". A known item can still give null if setPath was given null.
        return cacheItem == null ? "" : cacheItem.path;
    }

    public String getFileName(String item) {
        return AudioCacheService.getFileName(getPath(item));
    }

    /**
     * The public folder that audio is downloaded to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /**
     * A path in getDirectory named after the item's file name.
     */
    public String createPath(String item) {
        return new File(getDirectory(), AudioCacheService.getFileName(item)).getPath();
    }

    /**
     * Copies the other map's entries in; for an item held by both, the other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> otherItems;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken. Two maps merging into each other therefore never hold both locks.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                // Each put makes the item most recent and may evict entries here. No status
                // listener is notified.
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    }

    /**
     * Writes the map to the app's private file of that name and clears the file's "notfound_"
     * mark.
     */
    void writeFile(Context context, String fileName) throws IOException {
        String text;
        // The JSON is built under the lock and the file is written after it is released, so
        // changes wait only for the snapshot, not for the disk.
        synchronized (this) {
            JSONArray array = new JSONArray();
            try {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem cacheItem = entry.getValue();
                    array.put(new JSONObject()
                            .put("item", entry.getKey())
                            .put("path", cacheItem.path)
                            .put("cached", cacheItem.cached)
                            .put("progress", cacheItem.progress)
                            .put("status", cacheItem.status.name()));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            text = array.toString();
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // Reached only after a successful write, so readFile sees this file again.
        preferences(context).edit().remove("notfound_" + fileName).apply();
    }

    /**
     * Reads the app's private file of that name into the map. A file marked "notfound_" counts as
     * missing.
     */
    void readFile(Context context, String fileName) throws IOException {
        // The mark is checked before the file, so a marked file reads as missing even if it
        // exists.
        if (preferences(context).getBoolean("notfound_" + fileName, false)) {
            throw new FileNotFoundException(fileName);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                // Entries are applied in file order, so the last one read ends up most recent. If
                // the JSON fails partway, the entries read before the error stay in the map.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem cacheItem = entry(object.getString("item"));
                    cacheItem.path = object.getString("path");
                    cacheItem.cached = object.getBoolean("cached");
                    cacheItem.progress = object.getInt("progress");
                    // An unknown status name throws IllegalArgumentException. Like a missing key,
                    // it ends as an IOException.
                    cacheItem.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
