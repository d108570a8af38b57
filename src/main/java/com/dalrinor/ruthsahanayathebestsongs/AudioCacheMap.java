/*
 * Holds the cache state of tracks, keyed by URI, for one cache file, and moves it to and from that
 * file as JSON. Setters create an item on first use, getters fall back to CacheItem.empty() so
 * callers never see null, and setStatus notifies the status listener after storing the state.
 * merge folds a second map into this one and deletes duplicate downloads through FileDeleteTask,
 * reporting each delete to the delete listener.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.os.Environment;
import android.webkit.URLUtil;

import com.dalrinor.ruthsahanayathebestsongs.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by key (the track's URI).
 */
public class AudioCacheMap {
    /**
     * Told, for each file merge deletes, the key, the deleted path and whether the delete
     * succeeded.
     */
    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * A shared map with no delete listener; any setter called on it changes this one instance for
     * every user.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Relative to Environment.getDataDirectory(), giving
     * /data/data/com.dalrinor.ruthsahanayathebestsongs/files/audio_cache.
     */
    private static final String DIRECTORY = "data/com.dalrinor.ruthsahanayathebestsongs/files/audio_cache";

    /**
     * ConcurrentHashMap refuses null keys and values, so the setters throw NullPointerException on
     * a null key, while the getters check for it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Called only from setStatus, on the caller's thread; null means no one is told.
     */
    public AudioCacheStatusListener statusListener;
    public DeleteResultListener deleteListener;

    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates a default item the first time a key is set, so a setter never fails for an unknown
     * key.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** The folder of the downloaded files, in the app's private storage. */
    public String getDirectory() {
        return new File(Environment.getDataDirectory(), DIRECTORY).getPath();
    }

    /** A new file path in getDirectory() for the key, named after its URL. */
    public String generatePath(String key) {
        // The hex hash of the whole URL keeps two URLs with the same last segment apart. Example:
        // a URL ending in /song.mp3 whose hashCode is 0x1a2b gives 1a2b_song.mp3; a negative
        // hashCode gives eight hex digits. Neither the folder nor the file is created here.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    public boolean hasItem(String key) {
        // False for null instead of letting containsKey throw.
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        // Never null: an unknown or null key yields CacheItem.empty(), so getStatus, getPath and
        // isCached read that item's defaults.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public String getPath(String key) {
        return getItem(key).cachePath;
    }

    public boolean isCached(String key) {
        // Reads the downloaded flag, not the state; setDownloaded and setStatus are set apart, so
        // the two can disagree.
        return getItem(key).marked;
    }

    public void setStatus(String key, CacheState state) {
        // Stored before the listener runs, so a listener that reads the map sees the new state.
        obtain(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        // Changes only the flag; the state and path are left as they were.
        obtain(key).marked = downloaded;
    }

    public void setPath(String key, String path) {
        obtain(key).cachePath = path;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Takes the other map's items that this one lacks, and its downloads where this one has none.
     * Where both hold a different download of a track, the other's file is deleted.
     */
    public void merge(AudioCacheMap other) {
        // The other map's CacheItem objects are put in as they are, so both maps then hold the
        // same instances.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            // Example: mine missing takes theirs; mine unmarked and theirs marked takes theirs;
            // mine marked and theirs unmarked keeps mine. With both marked and equal paths nothing
            // happens.
            if (mine == null || (!mine.marked && theirs.marked)) {
                items.put(key, theirs);
            } else if (mine.marked && theirs.marked && !mine.cachePath.equals(theirs.cachePath)) {
                // Both are downloaded to different files: this map keeps its own entry and only
                // the other's file is deleted.
                final String path = theirs.cachePath;
                // The delete runs asynchronously; deleteListener is read when the result arrives,
                // so it may be set or cleared after merge returns.
                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(key, path, result);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /** Writes the items to the file as JSON. */
    void write(File file) throws IOException {
        try {
            // One JSON object maps each key to {state, marked, path, progress}, e.g.
            // {"k":{"state":"DOWNLOADED","marked":true,"path":"...","progress":100}}.
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("marked", item.marked)
                        .put("path", item.cachePath)
                        .put("progress", item.progress));
            }
            // The target file is overwritten as a whole.
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            // Wrapped so callers handle a single IOException for both writing and encoding.
            throw new IOException(e);
        }
    }

    /** Reads a map that write() wrote. */
    static AudioCacheMap read(File file) throws IOException {
        // Sized from the file length, so the file must fit in an int-sized array.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int off = 0;
            int n;
            // Loops because read may return fewer bytes than asked; it stops when the buffer is
            // full or read returns 0 or -1.
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
        }
        // A read map has neither delete nor status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for a name that is not a CacheState,
                // which is caught below.
                item.state = CacheState.valueOf(entry.getString("state"));
                item.marked = entry.getBoolean("marked");
                item.cachePath = entry.getString("path");
                item.progress = entry.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A malformed entry fails the whole read; no partial map is returned.
            throw new IOException(e);
        }
        return map;
    }
}
