/*
 * IntentService that marks one key as downloaded, at a given path, in a named cache file. It
 * updates the map AudioCacheService holds under that name or, if none, the map read from the file,
 * or a new empty one, then writes it to the file. The outcome is a local broadcast whose action
 * ends in SAVED, CANCELLED or ERROR; SAVED also carries the path and the autoplay extras from the
 * request.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrinor.ruthsahanayathebestsongs.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, and reports SAVED,
 * CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions return at once and send no broadcast.
        if (!"com.dalrinor.ruthsahanayathebestsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.KEY");
        String path = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PATH");
        Intent broadcast = new Intent();
        try {
            // A map registered under the name is newer than its file, and is updated too.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            File file = getFileStreamPath(filename);
            if (map == null) {
                // Example: with no registered map and no file, a new empty map is used, so the
                // file ends up holding only this one key.
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            // Path and flag are stored before setStatus, so a status listener already sees the
            // full item.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheState.DOWNLOADED);
            // When cancelled, a registered map has already been changed in memory; only the write
            // to the file is skipped.
            if (cancelled) {
                broadcast.setAction("com.dalrinor.ruthsahanayathebestsongs.AudioCacheUpdater.broadcast.CANCELLED");
            } else {
                // Written straight to the file, without the temporary file AudioCacheSaver uses.
                map.write(file);
                broadcast.setAction("com.dalrinor.ruthsahanayathebestsongs.AudioCacheUpdater.broadcast.SAVED");
                broadcast.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PATH", path);
                broadcast.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.dalrinor.ruthsahanayathebestsongs.extra.AUTOPLAY", false));
                // The AUTOPLAY extras are passed on unchanged, and only on SAVED.
                broadcast.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.AUTOPLAY_INTENT",
                        (PendingIntent) intent.getParcelableExtra("com.dalrinor.ruthsahanayathebestsongs.extra.AUTOPLAY_INTENT"));
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed read leaves nothing changed; a failed write comes after the in-memory
            // update.
            broadcast.setAction("com.dalrinor.ruthsahanayathebestsongs.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every outcome carries the key, so the receiver can match it to the request.
        broadcast.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.KEY", key);
        broadcastManager.sendBroadcast(broadcast);
    }
}
