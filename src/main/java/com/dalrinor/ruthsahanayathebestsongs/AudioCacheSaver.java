/*
 * IntentService that saves one registered cache map to its file. The map is taken from
 * AudioCacheService by the intent's file name, written to a temporary file and renamed over the
 * real one; the outcome goes out as a local broadcast whose action ends in SAVED, CANCELLED or
 * ERROR, carrying the file name. The service runs in the foreground while it works.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file in the
 * app's private storage, and reports SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onDestroy and read on the worker thread, hence volatile; it is checked only after the
     * write finishes.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service started in the foreground. */
    static Notification foregroundNotification(Context context) {
        // Also used by AudioCacheUpdater, so both services show the same notification under the
        // same id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Started in onCreate, so the service is in the foreground before the first intent is
        // handled.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the name, when writing throws, or when the
        // rename fails.
        String result = "ERROR";
        if (map != null) {
            // Written beside the file first, so a cancelled or failed save leaves the old file.
            File temp = getFileStreamPath(filename + ".tmp");
            try {
                map.write(temp);
                // A cancel after a full write still throws the temporary file away instead of
                // renaming it.
                if (cancelled) {
                    result = "CANCELLED";
                } else if (temp.renameTo(getFileStreamPath(filename))) {
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
        }
        Intent broadcast = new Intent("com.dalrinor.ruthsahanayathebestsongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
