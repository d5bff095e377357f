/*
 * Keeps the cache's per-URI CacheItem records in memory, ordered from least to most recently used,
 * and persists them as one JSON object in a private app file. Every read and write goes through
 * the map's own lock. The setters create a missing entry first, so any of them can push the map
 * past its capacity; that evicts the oldest entry, deletes its downloaded file and tells
 * removalListener. updateState alone also notifies statusListener. load and save are the only path
 * between memory and disk, and the loader, saver and updater services call them.
 */
package com.elravia.new_music_Lalgerino2019;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's entries by source URI, least recently used first. Past its capacity the oldest
 * entry goes, and its file with it.
 */
public class AudioCacheMap {

    /**
     * Told when an entry leaves the map; deleted tells whether its file was removed.
     */
    public interface EntryRemovalListener {
        void onEntryRemoved(String fromUri, String toPath, boolean deleted);
    }

    /**
     * With capacity 0, any put makes size() 1, which exceeds 0, so the entry just added is evicted
     * at once; this shared map therefore never keeps an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile so a thread reading them sees the latest assignment without
     * taking the map's lock.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile EntryRemovalListener removalListener;
    private final Map<String, CacheItem> entries;

    public AudioCacheMap(final int capacity, EntryRemovalListener removalListener) {
        this.removalListener = removalListener;
        // The true argument selects access order: both get and put move an entry to the tail, so
        // the head is always the least recently used entry, and LinkedHashMap asks
        // removeEldestEntry after every put.
        entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // For example, with capacity 2, a third new URI makes size() 3, which is over 2,
                // so the head entry is dropped; at or under capacity nothing happens.
                if (size() <= capacity) {
                    return false;
                }
                String path = pathOf(eldest.getValue());
                File file = new File(path);
                // Without a file name, pathOf would give the cache directory plus "/", so a delete
                // is attempted only when a name exists; otherwise deleted stays false.
                boolean deleted = eldest.getValue().fileName.length() > 0 && file.delete();
                // The field is read once into a local, so a concurrent reassignment between the
                // null check and the call cannot cause a null dereference.
                EntryRemovalListener listener = AudioCacheMap.this.removalListener;
                if (listener != null) {
                    listener.onEntryRemoved(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    /**
     * The folder of the downloaded files, on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/audio_cache")
                .getAbsolutePath();
    }

    public synchronized boolean contains(String fromUri) {
        return entries.containsKey(fromUri);
    }

    /**
     * In access order even this lookup moves a found entry to the tail. A missing URI yields
     * CacheItem.empty() and is not added, so the read-only getters below never grow the map.
     */
    public synchronized CacheItem getEntry(String fromUri) {
        CacheItem item = entries.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String fromUri) {
        return getEntry(fromUri).state;
    }

    public synchronized boolean hasDownloadedFile(String fromUri) {
        return getEntry(fromUri).flagged;
    }

    public synchronized String getName(String fromUri) {
        return getEntry(fromUri).fileName;
    }

    /**
     * The downloaded file's path, or "" while the entry has no file name.
     */
    public synchronized String getPath(String fromUri) {
        CacheItem item = getEntry(fromUri);
        return item.fileName.length() > 0 ? pathOf(item) : "";
    }

    private String pathOf(CacheItem item) {
        return getDirectory() + "/" + item.fileName;
    }

    /**
     * A file name of the URI's last segment, made unique by the URI's hash.
     */
    public String createFileName(String fromUri) {
        String last = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A negative hashCode prints as its eight-digit two's-complement hex form, so the prefix
        // never carries a minus sign.
        return Integer.toHexString(fromUri.hashCode()) + "_" + last;
    }

    /**
     * Like the other setters, this goes through entry(), which inserts a new CacheItem for an
     * unknown URI and may evict the oldest entry.
     */
    public synchronized void putFileName(String fromUri, String fileName) {
        entry(fromUri).fileName = fileName;
    }

    public void updateState(String fromUri, CacheItem.CacheState state) {
        synchronized (this) {
            entry(fromUri).state = state;
        }
        // The listener is called after the lock is released, so other threads can use the map
        // while it runs; it fires even when the state is unchanged.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        entry(fromUri).flagged = downloaded;
    }

    public synchronized void updateProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    /**
     * The two updates take the lock separately, so another thread can see the new progress
     * alongside the old state.
     */
    public void updateProgressAndState(String fromUri, int progress, CacheItem.CacheState state) {
        updateProgress(fromUri, progress);
        updateState(fromUri, state);
    }

    /**
     * Takes in the other map's entries that this one lacks.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // The other map is snapshotted under its own lock, which is released before the loop runs.
        // Existing entries keep this map's values, CacheItem objects are shared rather than
        // copied, and each put may evict according to this map's capacity.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.entries);
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            if (!entries.containsKey(entry.getKey())) {
                entries.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The get marks a found entry as used, and the put appends a new one, so the entry touched
     * last always survives the eviction its own insertion may cause.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = entries.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            entries.put(fromUri, item);
        }
        return item;
    }

    /**
     * Writes the entries as JSON to the app's private file.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file, and try-with-resources closes the
        // stream on every path.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                json.put(entry.getKey(), entry.getValue().toJson());
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // JSON failures are rethrown as IOException so callers handle a single exception type,
            // as the services do.
            throw new IOException(e);
        }
    }

    /**
     * Reads a map that save wrote; throws FileNotFoundException when there is none.
     */
    public static AudioCacheMap load(Context context, String filename, int capacity)
            throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            // Lines are joined without separators, which JSON tolerates because newlines are only
            // whitespace between tokens.
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line);
            }
            JSONObject json = new JSONObject(text.toString());
            AudioCacheMap map = new AudioCacheMap(capacity, null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Entries go straight into the access-ordered map, so more stored keys than
                // capacity evict early ones, and their files are deleted, with no listener
                // attached yet.
                map.entries.put(key, CacheItem.fromJson(json.getJSONObject(key)));
            }
            return map;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
