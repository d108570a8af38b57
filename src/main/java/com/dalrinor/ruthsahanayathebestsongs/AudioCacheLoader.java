/*
 * IntentService that loads a saved cache file on its worker thread. Each intent names a file in
 * the app's private files folder; the file is parsed with AudioCacheMap.read, the map is
 * registered with AudioCacheService under that name, and the outcome goes out as a local broadcast
 * whose action ends in the result word. The MERGE_AND_DELETE flag is not used here; it is copied
 * unchanged into the broadcast.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's private storage, registers its map with AudioCacheService
 * and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile. It is
     * checked only after the file is parsed, so a cancel stops registration but not the read.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service; onHandleIntent relies on it being set before the first intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.dalrinor.ruthsahanayathebestsongs.extra.MERGE_AND_DELETE", false);
        // getFileStreamPath resolves the name inside the app's private files folder; a name
        // holding a path separator makes it throw IllegalArgumentException.
        File file = getFileStreamPath(filename);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.read(file);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // Registered before the broadcast: the service reads it back with getCache.
                    AudioCacheService.registerCache(filename, map);
                    // Only this path registers a map; FILE_NOT_FOUND, CANCELLED and ERROR leave
                    // AudioCacheService unchanged.
                    result = "LOADED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any read or JSON failure ends as ERROR, since read wraps parse errors in
                // IOException.
                result = "ERROR";
            }
        }
        // Example: a missing file sends the action ending in broadcast.FILE_NOT_FOUND, with the
        // file name and the echoed flag as extras.
        Intent broadcast = new Intent("com.dalrinor.ruthsahanayathebestsongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FILENAME", filename);
        broadcast.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(broadcast);
    }
}
