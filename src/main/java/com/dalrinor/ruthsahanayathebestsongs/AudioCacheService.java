/*
 * Keeps one in-memory audio cache map for the currently selected cache file and coordinates
 * separate loader, saver, updater and downloader services through in-process broadcasts. Requests
 * arrive either as start intents in onStartCommand or through the AudioCacheControl methods. Their
 * outcomes come back to four inner receivers registered in onCreate, which update the map, the set
 * of pending download keys and the active-download counter, then send the service's own AudioCache
 * broadcasts. A static registry shares map instances by filename with the loader and saver. A
 * change timestamp compared against a save timestamp decides whether the map still needs saving.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dalrinor.ruthsahanayathebestsongs.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * currentFilename names the cache file the live map belongs to. savingFilename and
     * loaderFilename record the file whose save or load is in flight: replies for other names are
     * ignored, and a repeat request for the same name is skipped. pendingFilename is started as a
     * load once a tracked save finishes.
     */
    private String
        currentFilename = "",
        pendingFilename = "",
        savingFilename,
        loaderFilename;
    /**
     * Assigned in onCreate, and every broadcast and receiver registration goes through it, so no
     * broadcast helper may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Millisecond wall-clock stamps. lastChangeTime is set on every status change and after a load
     * or merge. lastSaveTime is set only when the saver confirms a save.
     */
    private long
        lastChangeTime,
        lastSaveTime;
    /**
     * When set, this listener is told about each status change after the local STATUS_CHANGE
     * broadcast has gone out.
     */
    private AudioCacheStatusListener externalStatusListener;
    /**
     * Static, so the registry outlives any single service instance and is visible to other classes
     * through getCache. It is created lazily by registerCache. ConcurrentHashMap rejects null keys
     * and values, which is why registerCache filters empty names and removes the entry instead of
     * storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * The receivers stay null until onCreate registers them and are nulled again in onDestroy, so
     * the null checks in both methods prevent double registration and double unregistration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Source-URI keys of downloads this service is counting in activeDownloads. It is created by
     * addPendingDownload and reset to null whenever its last key is removed, so every reader must
     * test for null.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Handed to each map the service adopts. It turns a map's delete result into a DELETED
     * broadcast, or into an error broadcast whose message includes the path that could not be
     * deleted.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String file, String path, boolean result) {
            if( result ) {
                broadcastDeleted(file, path);
            }
            else {
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * statusListener is declared below this field, so it is still null while this initializer
     * runs. onCreate and switchCache attach it afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Each status change stamps lastChangeTime, which makes hasUnsavedChanges true until the next
     * confirmed save. It then broadcasts the state's enum name together with the file key.
     */
    private AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(INTENT_AUDIO_CACHE_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, file);
            broadcastManager.sendBroadcast(intent);
            if( externalStatusListener != null ) {
                externalStatusListener.onStatusChanged(file, state);
            }
        }
    };
    /**
     * Kept at zero or above: a decrement that would drop below zero is reset to 0 at every place
     * that lowers it.
     */
    private int activeDownloads;

    // Saves the current cache if it changed since the last save.
    private void applyPendingCache() {
        if( hasUnsavedChanges() ) {
            // Uses currentFilename, so nothing is saved when no file is selected or when that
            // file's save is already in flight.
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * A null or empty filename is ignored. A null cache removes the name from the registry instead
     * of storing it.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if( filename != null && filename.length() > 0 ) {
            if( cacheRegistry == null ) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if( cacheRegistry != null ) {
                if( cache != null ) {
                    cacheRegistry.put(filename, cache);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a name that was never registered, and before the first
     * registration creates the registry.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && cacheRegistry != null ? cacheRegistry.get(filename) : null;
    }

    /**
     * Writes the boolean key "notfound_" plus the filename into the service's private preferences.
     * For example, "old.cache" becomes "notfound_old.cache". mergeCache reads the same key and
     * skips loading a file marked this way. apply() queues the write rather than waiting for it.
     */
    private static void markNotFound(Context context, String filename) {
        if( filename != null && filename.length() > 0 ) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * The saver is started with only the filename, so the map is first placed in the shared
     * registry under that name. The foreground start lets the saver run on Android O and later.
     * savingFilename blocks a second save of the same name until a SAVED, CANCELLED or ERROR reply
     * for that name clears it.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if( filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename) ) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered for the name, a fresh empty map becomes current, is registered, and
     * a load starts. The later LOADED reply calls back here with mergeCurrent true. If a map is
     * registered, it is adopted with this service's listeners attached. When mergeCurrent is set
     * and the registered map is a different object, the current map is first merged into it. The
     * previous map is not merged on the first path.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap cache = getCache(filename);
        if( cache == null ) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            startLoader(filename);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if( mergeCurrent && cacheMap != null && cache != cacheMap ) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        currentFilename = filename;
    }

    /**
     * For example, a change at 1000 ms after a save at 900 ms gives true, and a later save at 1200
     * ms gives false. Equal stamps count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so startForeground and every progress update modify the same
     * notification under the same channel. Only-alert-once keeps frequent progress updates from
     * alerting again, and ongoing keeps the user from swiping it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the live map, whatever name is passed. An explicit SAVE request with another
     * filename therefore writes the current entries under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * A set, so adding a key that is already pending has no effect and does not count it twice.
     */
    private void addPendingDownload(String fromUri) {
        if( pendingDownloads == null ) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Handles the four outcomes of AudioCacheLoader. Intents flagged with EXTRA_MERGE_AND_DELETE
     * come from mergeCache and fold another file's cache into the live one. Other intents answer
     * startLoader and are matched against currentFilename or loaderFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( INTENT_AUDIO_CACHE_LOADER_LOADED.equals(action) ) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if( filename != null && filename.length() > 0 ) {
                    // Merge mode: the map the loader registered under the other filename becomes
                    // the live map after the current entries are merged into it. It is then
                    // registered under currentFilename, so later lookups and saves of the current
                    // file find the merged result. The source file is deleted, marked not-found
                    // and dropped from the registry.
                    if( intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false) ) {
                        boolean merged = false;
                        // A merge of the current file into itself is skipped. If nothing was
                        // registered under the loaded name, nothing changes and no broadcast is
                        // sent.
                        if( filename != null && filename.length() > 0 && !filename.equals(currentFilename) ) {
                            AudioCacheMap cache = getCache(filename);
                            if( cache != null ) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                if( cache != cacheMap && cacheMap != null ) {
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                registerCache(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs in the background and its
                                // result is not acted on.
                                File file = getFileStreamPath(filename);
                                final String sPath = file.getAbsolutePath();
                                if( file.exists() ) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public final void onResult( boolean result ) {
                                        }
                                    }).execute(sPath);
                                }
                                // The file is marked even if its deletion later fails, so
                                // mergeCache will not load it again.
                                markNotFound(AudioCacheService.this, filename);
                                if( cacheRegistry != null ) {
                                    cacheRegistry.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // Stamping a change makes the merged map count as unsaved, so the next
                        // save-if-changed writes it.
                        if( merged ) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if( filename.equals(currentFilename) ) {
                        // With mergeCurrent true, entries gathered in the placeholder map while
                        // the load ran are merged into the loaded map before it becomes current.
                        switchCache(filename, true);
                        if( filename.equals(pendingFilename) ) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loaderFilename lets startLoader load this same file again
                        // later.
                        loaderFilename = "";
                    }
                }
            }
            else if( INTENT_AUDIO_CACHE_LOADER_CANCELLED.equals(action) ) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load recorded in loaderFilename is reported as cancelled. Stale replies
                // are dropped.
                if( filename != null && filename.equals(loaderFilename) ) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            }
            else if( INTENT_AUDIO_CACHE_LOADER_FILE_NOT_FOUND.equals(action) ) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is only recorded, so mergeCache will not retry it,
                // and no error is broadcast. A normal load reports a generic error.
                if( intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false) ) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if( filename != null && filename.equals(loaderFilename) ) {
                    broadcastError();
                    loaderFilename = "";
                }
            }
            else if( INTENT_AUDIO_CACHE_LOADER_ERROR.equals(action) ) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge-mode loads are not reported. Only the tracked normal load
                // clears loaderFilename and broadcasts an error.
                if( !intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false) && filename != null && filename.equals(loaderFilename) ) {
                    broadcastError();
                    loaderFilename = "";
                }
            }
        }
    }

    /**
     * Each outcome is accepted only for the name in savingFilename. Clearing it lets startSaver
     * save that name again. Only SAVED stamps lastSaveTime, so after a cancel or an error
     * hasUnsavedChanges stays true and the next applyPendingCache tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( INTENT_AUDIO_CACHE_SAVER_SAVED.equals(action) ) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if( filename != null && filename.equals(savingFilename) ) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // A load that was waiting for the save to finish is started now, and the
                    // pending name is cleared.
                    if( pendingFilename != null && pendingFilename.length() > 0 ) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if( INTENT_AUDIO_CACHE_SAVER_CANCELLED.equals(action) ) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if( filename != null && filename.equals(savingFilename) ) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if( pendingFilename != null && pendingFilename.length() > 0 ) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if( INTENT_AUDIO_CACHE_SAVER_ERROR.equals(action) ) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if( filename != null && filename.equals(savingFilename) ) {
                    broadcastError();
                    savingFilename = "";
                    if( pendingFilename != null && pendingFilename.length() > 0 ) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles events from FileDownloader. Each event carries the cache filename the download was
     * queued for. An event updates the live map when that filename is the current one, or when the
     * live map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(),
                cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(currentFilename);
            // A download seen here is added to the pending set even if another path queued it, so
            // later events can lower the counter for it.
            if (INTENT_FILEDOWNLOADER_DOWNLOADING.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if( isCurrentCache || cacheMap.hasItem(key) ) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(key, CacheState.DOWNLOADING);
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
            }
            if (INTENT_FILEDOWNLOADER_DOWNLOADED.equals(action)) {
                final String sKey = intent.getStringExtra(EXTRA_FROM_URI);
                if (sKey != null && sKey.length() > 0) {
                    if( isCurrentCache || cacheMap.hasItem(sKey) ) {
                        final String sPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is set before the status change, so listeners woken
                        // by the status broadcast already see the item as downloaded.
                        cacheMap.setDownloaded(sKey, true);
                        cacheMap.setStatus(sKey, CacheState.DOWNLOADED);
                        // The caller's PendingIntent is fired to start playback. If the sender has
                        // since cancelled it, the exception is swallowed so the bookkeeping below
                        // still runs.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // active must be computed before the key is removed, because removing it
                        // would make isPendingDownload false. For example, a pending key for
                        // another cache gives active true, and the remove then empties the set and
                        // resets it to null.
                        boolean active = isCurrentCache || isPendingDownload(sKey);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(sKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(sKey, sPath);
                        if( active ) {
                            // When the last counted download finishes, a changed cache is saved
                            // and the service leaves the foreground, removing its notification.
                            if( --activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                applyPendingCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download queued under a different cache file, AudioCacheUpdater is
                    // asked to record it in that file. The original extras are copied first and
                    // then the cache name, key and path are set explicitly. This runs even when
                    // the live map also held the key.
                    if (!isCurrentCache) {
                        final String sPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFilename != null && cacheFilename.length() > 0 && sKey != null && sKey.length() > 0 && sPath != null && sPath.length() > 0) {
                            Intent i = new Intent(ACTION_AUDIO_CACHE_UPDATER_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if( intent != null ) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                            i.putExtra(AudioCacheUpdaterReceiver.EXTRA_KEY, sKey);
                            i.putExtra(AudioCacheUpdaterReceiver.EXTRA_PATH, sPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            else if (INTENT_FILEDOWNLOADER_PROGRESS.equals(action)) {
                // The notification shows the part of the path after the last '/' or, if there is
                // none, after the last '\\'. For example, "/files/a/song.mp3" shows "song.mp3",
                // and a path with neither separator is shown whole.
                final String sKey = intent.getStringExtra(EXTRA_FROM_URI);
                if (sKey != null && sKey.length() > 0) {
                    if( isCurrentCache || cacheMap.hasItem(sKey) ) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long max = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String name = "";
                        if (path != null) {
                            name = path;
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                name = path.substring(i + 1);
                            }
                        }
                        // Posting under the same id that startForeground used replaces the
                        // foreground notification rather than adding a second one.
                        Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) max, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if (INTENT_FILEDOWNLOADER_CANCELLED.equals(action)) {
                // A cancel follows the same pending-set and counter steps as a finished download,
                // but no DOWNLOADED broadcast is sent.
                final String sKey = intent.getStringExtra(EXTRA_FROM_URI);
                if (sKey != null && sKey.length() > 0) {
                    if( isCurrentCache || cacheMap.hasItem(sKey) ) {
                        cacheMap.setStatus(sKey, CacheState.CANCELLED);
                        boolean active = isCurrentCache || isPendingDownload(sKey);
                        if( pendingDownloads != null ) {
                            pendingDownloads.remove(sKey);
                            if( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        if( active ) {
                            if( --activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                applyPendingCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if (INTENT_FILEDOWNLOADER_ERROR.equals(action)) {
                final String sKey = intent.getStringExtra(EXTRA_FROM_URI);
                if (sKey != null && sKey.length() > 0) {
                    if( isCurrentCache || cacheMap.hasItem(sKey) ) {
                        cacheMap.setStatus(sKey, CacheState.ERROR);
                        // The downloader's own message is forwarded when present. Otherwise a
                        // generic error with an empty file extra is sent.
                        String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if( msg != null && msg.length() > 0 ) {
                            broadcastErrorMessage(msg);
                        }
                        else {
                            broadcastError();
                        }
                        boolean active = isCurrentCache || isPendingDownload(sKey);
                        if( pendingDownloads != null ) {
                            pendingDownloads.remove(sKey);
                            if( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        if( active ) {
                            if( --activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                applyPendingCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the outcomes of AudioCacheUpdater runs started for downloads of other cache files.
     * The counter is lowered only for keys still in the pending set. A key reaches this receiver
     * pending only when the DOWNLOADED event neither matched the live map nor removed it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (INTENT_AUDIO_CACHE_UPDATER_SAVED.equals(action)) {
                final String sKey = intent.getStringExtra(AudioCacheUpdaterReceiver.EXTRA_KEY);
                if (sKey != null && sKey.length() > 0) {

                    final String sPath = intent.getStringExtra(AudioCacheUpdaterReceiver.EXTRA_PATH);
                    if (intent.getBooleanExtra(AudioCacheUpdaterReceiver.EXTRA_AUTOPLAY, false)) {
                        PendingIntent pi = intent.getParcelableExtra(AudioCacheUpdaterReceiver.EXTRA_AUTOPLAY_INTENT);
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if( isPendingDownload(sKey) ) {
                        if( pendingDownloads != null ) {
                            pendingDownloads.remove(sKey);
                            if( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        // The DOWNLOADED broadcast is sent whether or not the key was counted, so
                        // listeners learn of the file either way.
                        broadcastDownloaded(sKey, sPath);
                        if(--activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            applyPendingCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(sKey, sPath);
                    }
                }
            }
            else if (INTENT_AUDIO_CACHE_UPDATER_CANCELLED.equals(action)) {
                final String sKey = intent.getStringExtra(AudioCacheUpdaterReceiver.EXTRA_KEY);
                if (sKey != null && sKey.length() > 0) {
                    if( isPendingDownload(sKey) ) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sKey);
                            if( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        if(--activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            applyPendingCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (INTENT_AUDIO_CACHE_UPDATER_ERROR.equals(action)) {
                final String sKey = intent.getStringExtra(AudioCacheUpdaterReceiver.EXTRA_KEY);
                if (sKey != null && sKey.length() > 0) {
                    if( isPendingDownload(sKey) ) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sKey);
                            if( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        if(--activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            applyPendingCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        /**
         * Action names of the updater's reply broadcasts, built on the same package prefix as the
         * service's other actions.
         */
        static final String
            INTENT_AUDIO_CACHE_UPDATER_SAVED       = ACTION_AUDIO_PLAYER_BASE + "AudioCacheUpdater.broadcast.SAVED",
            INTENT_AUDIO_CACHE_UPDATER_CANCELLED   = ACTION_AUDIO_PLAYER_BASE + "AudioCacheUpdater.broadcast.CANCELLED",
            INTENT_AUDIO_CACHE_UPDATER_ERROR       = ACTION_AUDIO_PLAYER_BASE + "AudioCacheUpdater.broadcast.ERROR";

        /**
         * Extra keys that the updater request and its replies share with this receiver.
         * EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT have the same values as the service's own
         * extras of those names.
         */
        static final String
            EXTRA_KEY       = PACKAGE_NAME + ".extra.KEY",
            EXTRA_PATH      = PACKAGE_NAME + ".extra.PATH",
            EXTRA_AUTOPLAY  = PACKAGE_NAME + ".extra.AUTOPLAY",
            EXTRA_AUTOPLAY_INTENT  = PACKAGE_NAME + ".extra.AUTOPLAY_INTENT";
    }

    /**
     * A new binder built around this service is returned for each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, rather than onBind, when clients bind again.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the notification channel, the live map and the four receivers. Each receiver is
     * registered only if its field is still null, and the in-flight save and load names are reset
     * as their receivers are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Android O and later drop notifications that have no channel. This one is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The EMPTY instance is replaced with a fresh map, so the listeners attached next go onto
        // a map this service owns.
        if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if( downloaderReceiver == null ) {
            IntentFilter downloaderFilter = new IntentFilter(INTENT_FILEDOWNLOADER_DOWNLOADED);
            downloaderFilter.addAction(INTENT_FILEDOWNLOADER_DOWNLOADING);
            downloaderFilter.addAction(INTENT_FILEDOWNLOADER_PROGRESS);
            downloaderFilter.addAction(INTENT_FILEDOWNLOADER_CANCELLED);
            downloaderFilter.addAction(INTENT_FILEDOWNLOADER_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if( downloaderReceiver != null ) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if( saverReceiver == null ) {
            IntentFilter saverFilter = new IntentFilter(INTENT_AUDIO_CACHE_SAVER_SAVED);
            saverFilter.addAction(INTENT_AUDIO_CACHE_SAVER_CANCELLED);
            saverFilter.addAction(INTENT_AUDIO_CACHE_SAVER_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if( saverReceiver != null ) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }
        if( loaderReceiver == null ) {
            IntentFilter loaderFilter = new IntentFilter(AudioCacheService.INTENT_AUDIO_CACHE_LOADER_LOADED);
            loaderFilter.addAction(AudioCacheService.INTENT_AUDIO_CACHE_LOADER_FILE_NOT_FOUND);
            loaderFilter.addAction(AudioCacheService.INTENT_AUDIO_CACHE_LOADER_CANCELLED);
            loaderFilter.addAction(AudioCacheService.INTENT_AUDIO_CACHE_LOADER_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if( loaderReceiver != null ) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loaderFilename = "";
            }
        }
        if( updaterReceiver == null ) {
            IntentFilter updaterFilter = new IntentFilter(AudioCacheUpdaterReceiver.INTENT_AUDIO_CACHE_UPDATER_SAVED);
            updaterFilter.addAction(AudioCacheUpdaterReceiver.INTENT_AUDIO_CACHE_UPDATER_CANCELLED);
            updaterFilter.addAction(AudioCacheUpdaterReceiver.INTENT_AUDIO_CACHE_UPDATER_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if( updaterReceiver != null ) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first so no late reply touches the map during teardown. Any
     * unsaved change is then handed to the saver. The listeners are detached because the map can
     * stay in the static registry after this service is gone. With cacheMap null, the control
     * methods below become no-ops.
     */
    @Override
    public void onDestroy() {
        if( downloaderReceiver != null  ) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if( saverReceiver != null ) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if( loaderReceiver != null ) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if( updaterReceiver != null ) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was just cleared, so startSaver does not skip the current file as already
        // saving.
        applyPendingCache();
        if( cacheMap != null ) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * getAction() must not be null here. START and SET_ITEM only cause the service to be started.
     * START_NOT_STICKY means the system does not recreate the service for these requests after
     * killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_AUDIO_CACHE_START)) {
        } else if (action.equals(ACTION_AUDIO_CACHE_SAVE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A SAVE or LOAD without a filename falls back to the current file. With
            // EXTRA_ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges is true.
            if( (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 ) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            if( !onlyIfChanged || hasUnsavedChanges() ) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_AUDIO_CACHE_LOAD)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if( (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 ) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals(ACTION_AUDIO_CACHE_SET_ITEM)) {
        } else if (action.equals(ACTION_AUDIO_CACHE_DOWNLOAD)) {
            // The FROM_URI extra is the download's source URI, which also serves as its key in the
            // cache map.
            final String filename = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(filename, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_AUDIO_CACHE_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    public void onLowMemory() {
    	super.onLowMemory();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * All broadcast helpers go through LocalBroadcastManager, so only receivers in this process
     * see them. Each adds CATEGORY_DEFAULT.
     */
    final void broadcastDownloaded( String filename, String path) {
        Intent intent = new Intent();
        intent.setAction(INTENT_AUDIO_CACHE_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction(INTENT_AUDIO_CACHE_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted( String filename, String path) {
        Intent intent = new Intent();
        intent.setAction(INTENT_AUDIO_CACHE_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast without a file extra, used for downloader messages that name no cache entry.
     */
    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction(INTENT_AUDIO_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(INTENT_AUDIO_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty file extra is sent so receivers reading EXTRA_FILE get "" rather than null.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(INTENT_AUDIO_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded( String filename ) {
        Intent intent = new Intent();
        intent.setAction(INTENT_AUDIO_CACHE_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_AUDIO_CACHE_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_AUDIO_CACHE_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Skipped for an empty name or for the name whose load is already in flight. loaderFilename is
     * set before the start so replies can be matched to it. Unlike the saver, the loader is
     * started with plain startService.
     */
    final void startLoader(String filename) {
        if( filename != null && filename.length() > 0 && !filename.equals(loaderFilename) ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loaderFilename = filename;
            startService(intent);
            if( filename.equals(pendingFilename) ) {
                pendingFilename = "";
            }
        }
    }

    /**
     * These setters forward to the live map and do nothing once onDestroy has cleared it.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if( cacheMap != null ) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setStatus(String key, CacheState status) {
        if( cacheMap != null ) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if( cacheMap != null ) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Null-safe because pendingDownloads is null whenever no key is pending.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Queues without overwrite or autoplay. It returns true when the file is already pending,
     * already cached on disk, or newly queued.
     */
    @Override
    public final boolean enqueueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * A cancel is sent only while the key is QUEUED or DOWNLOADING. It is tagged with the current
     * cache file and a timestamp, and its outcome returns as the downloader's CANCELLED broadcast
     * handled above.
     */
    @Override
    public final void cancelDownload(String key) {
        if( cacheMap != null && key != null && key.length() > 0 ) {
            CacheState state = cacheMap.getStatus(key);
            if( state == CacheState.QUEUED || state == CacheState.DOWNLOADING ) {
                Intent intent = new Intent(ACTION_FILEDOWNLOADER_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns whether the key was cached, before any deletion has run, so true does not mean the
     * file is gone. The result is reported later by a DELETED or error broadcast. Nothing happens
     * while caching is disabled. When the file is already missing, the entry is reset to
     * not-downloaded and READY at once, without a broadcast.
     */
    @Override
    public final boolean deleteCachedFile(final String key) {
        boolean result = false;
        if( cacheMap != null && key != null && key.length() > 0 && CachePreferences.isEnabled() ) {
            result = cacheMap.isCached(key);
            if( result ) {
                final String sPath = cacheMap.getPath(key);
                if( sPath != null && sPath.length() > 0 ) {
                    File file = new File(sPath);
                    if( file.exists() ) {
                        new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                            @Override
                            public final void onResult(boolean result) {
                                if( result ) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheState.READY);
                                    broadcastDeleted(key, sPath);
                                }
                                else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, sPath));
                                }
                            }
                        }).execute(sPath);
                    }
                    else {
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheState.READY);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final CacheItem getCacheItem(String file) {
        // After onDestroy, an empty item is returned instead of null.
        return cacheMap!=null ? cacheMap.getItem(file) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        return cacheMap!=null && cacheMap.hasItem(key);
    }

    @Override
    public final boolean isInCache(String key) {
        boolean b = false;
        if( cacheMap != null ) {
            b = cacheMap.isCached(key);
        }
        return b;
    }

    /**
     * filename must not be null. Selecting the current file does nothing. With no file selected
     * yet, the new cache is adopted with merging, so entries gathered before any selection are
     * kept. Otherwise the live map is registered and saved under the old name, then replaced
     * without merging. After onDestroy the save is skipped and only the switch runs.
     */
    @Override
    public final void selectFile(String filename) {
        if( filename.length() > 0 ) {
            if( cacheMap != null ) {
                if( filename.equals(currentFilename) ) {
                    return;
                }
                if( currentFilename == null || currentFilename.length() <= 0 ) {
                    switchCache(filename, true);
                    return;
                }
                registerCache(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Asks the loader to read another cache file in merge-and-delete mode. The loader receiver's
     * merge branch then folds that file into the live map and deletes it. Files marked not-found
     * and the current file are skipped. loaderFilename is not set, so a merge load runs
     * independently of startLoader's tracking. filename must not be null.
     */
    @Override
    public final void mergeCache( String filename ) {
        boolean noloader = false;
        if( filename.length() > 0 ) {
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
                if (prefs != null) {
                    noloader = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!noloader && !filename.equals(currentFilename)) {
                Intent intent = new Intent( this, AudioCacheLoader.class );
                intent.putExtra( EXTRA_FILENAME, filename );
                intent.putExtra( EXTRA_MERGE_AND_DELETE, true );
                startService(intent);
            }
        }
    }

    @Override
    public final String getCachePath(String key) {
        return cacheMap!=null ? cacheMap.getPath(key) : "";
    }

    public final boolean download(final String filename, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // If already downloading, return true to signal download will occur
        if (isPendingDownload(filename)) {
            return true;
        }
        if( cacheMap != null && filename != null && filename.length() > 0 ) {
            // A cached entry whose file no longer exists falls through and is downloaded again.
            // When the file does exist, the entry is set back to READY and ALREADY_IN_CACHE is
            // broadcast with its path.
            if( !overwrite && cacheMap.isCached(filename) ) {
                final String sPath = cacheMap.getPath(filename);
                File file = new File(sPath);
                if (file.exists()) {
                    cacheMap.setStatus(filename, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(INTENT_AUDIO_CACHE_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, filename);
                    intent.putExtra(EXTRA_TO_PATH, sPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Queuing needs caching to be enabled. The entry is marked QUEUED, the cache directory
            // is created if missing, and a freshly generated path is stored before the downloader
            // is told where to write.
            if( CachePreferences.isEnabled() ) {
                cacheMap.setStatus(filename, CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                final String sPath = cacheMap.generatePath(filename);
                cacheMap.setPath(filename, sPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, filename);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(filename));
                // The request accepts audio types and lists text/html as unacceptable.
                // EXTRA_OVERWRITE is always false here, so the overwrite argument only decides
                // whether the cached-file check above is bypassed.
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if( autoplayIntent != null ) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add(MIME_TYPE_HTML);
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The counter rises only for a download that is queued. Only a DOWNLOADED,
                // CANCELLED or ERROR broadcast for a pending key lowers it, and when it reaches
                // zero the cache is saved and foreground ends.
                activeDownloads++;
                // The service enters the foreground with the shared notification before the
                // downloader starts, and stays there until the counter returns to zero.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // The key becomes pending after the request is sent. The downloader's DOWNLOADING
                // event adds it again, which the set ignores.
                addPendingDownload(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Every action and extra below is the package name plus a suffix. For example,
     * ACTION_AUDIO_CACHE_LOAD is
     * "com.dalrinor.ruthsahanayathebestsongs.AudioCache.action.LOAD_CACHE".
     */
    private static final String
        PACKAGE_NAME = "com.dalrinor.ruthsahanayathebestsongs",
        ACTION_AUDIO_PLAYER_BASE = PACKAGE_NAME + ".";

    /**
     * The same id names the channel created in onCreate and the channel the notification builder
     * posts to.
     */
    private static final String
        NOTIFICATION_CHANNEL_ID = "audio_cache";

    private static final String
        ACTION_AUDIO_CACHE_START = ACTION_AUDIO_PLAYER_BASE + "AudioCache.action.START",
        ACTION_AUDIO_CACHE_LOAD = ACTION_AUDIO_PLAYER_BASE + "AudioCache.action.LOAD_CACHE",
        ACTION_AUDIO_CACHE_SAVE = ACTION_AUDIO_PLAYER_BASE + "AudioCache.action.SAVE_CACHE",
        ACTION_AUDIO_CACHE_DOWNLOAD = ACTION_AUDIO_PLAYER_BASE + "AudioCache.action.DOWNLOAD",
        ACTION_AUDIO_CACHE_DELETE = ACTION_AUDIO_PLAYER_BASE + "AudioCache.action.DELETE",
        ACTION_AUDIO_CACHE_SET_ITEM = ACTION_AUDIO_PLAYER_BASE + "AudioCache.action.SET_ITEM",
        ACTION_FILEDOWNLOADER_CANCEL = ACTION_AUDIO_PLAYER_BASE + "FileDownloader.action.CANCEL",
        INTENT_AUDIO_CACHE_STATUS_CHANGE = ACTION_AUDIO_PLAYER_BASE + "AudioCache.broadcast.STATUS_CHANGE",
        INTENT_AUDIO_CACHE_DELETED = ACTION_AUDIO_PLAYER_BASE + "AudioCache.broadcast.DELETED",
        INTENT_AUDIO_CACHE_DOWNLOADING = ACTION_AUDIO_PLAYER_BASE + "AudioCache.broadcast.DOWNLOADING",
        INTENT_AUDIO_CACHE_DOWNLOADED = ACTION_AUDIO_PLAYER_BASE + "AudioCache.broadcast.DOWNLOADED",
        INTENT_AUDIO_CACHE_CANCELLED = ACTION_AUDIO_PLAYER_BASE + "AudioCache.broadcast.CANCELLED",
        INTENT_AUDIO_CACHE_SAVED = ACTION_AUDIO_PLAYER_BASE + "AudioCache.broadcast.SAVED",
        INTENT_AUDIO_CACHE_LOADED = ACTION_AUDIO_PLAYER_BASE + "AudioCache.broadcast.LOADED",
        INTENT_AUDIO_CACHE_ERROR = ACTION_AUDIO_PLAYER_BASE + "AudioCache.broadcast.ERROR",
        INTENT_AUDIO_CACHE_ALREADY_IN_CACHE = ACTION_AUDIO_PLAYER_BASE + "AudioCache.broadcast.ALREADY_IN_CACHE",
        INTENT_FILEDOWNLOADER_DOWNLOADING = ACTION_AUDIO_PLAYER_BASE + "FileDownloader.broadcast.DOWNLOADING",
        INTENT_FILEDOWNLOADER_DOWNLOADED = ACTION_AUDIO_PLAYER_BASE + "FileDownloader.broadcast.DOWNLOADED",
        INTENT_FILEDOWNLOADER_CANCELLED = ACTION_AUDIO_PLAYER_BASE + "FileDownloader.broadcast.CANCELLED",
        INTENT_FILEDOWNLOADER_PROGRESS = ACTION_AUDIO_PLAYER_BASE + "FileDownloader.broadcast.PROGRESS",
        INTENT_FILEDOWNLOADER_ERROR = ACTION_AUDIO_PLAYER_BASE + "FileDownloader.broadcast.ERROR",
        INTENT_AUDIO_CACHE_SAVER_SAVED = ACTION_AUDIO_PLAYER_BASE + "AudioCacheSaver.broadcast.SAVED",
        INTENT_AUDIO_CACHE_SAVER_CANCELLED = ACTION_AUDIO_PLAYER_BASE + "AudioCacheSaver.broadcast.CANCELLED",
        INTENT_AUDIO_CACHE_SAVER_ERROR = ACTION_AUDIO_PLAYER_BASE + "AudioCacheSaver.broadcast.ERROR";

    /**
     * Package-private, unlike the constants around it, so other classes in the package can use
     * these loader broadcast names and the updater action.
     */
    static final String
        INTENT_AUDIO_CACHE_LOADER_LOADED = ACTION_AUDIO_PLAYER_BASE + "AudioCacheLoader.broadcast.LOADED",
        INTENT_AUDIO_CACHE_LOADER_FILE_NOT_FOUND = ACTION_AUDIO_PLAYER_BASE + "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
        INTENT_AUDIO_CACHE_LOADER_CANCELLED  = ACTION_AUDIO_PLAYER_BASE + "AudioCacheLoader.broadcast.CANCELLED",
        INTENT_AUDIO_CACHE_LOADER_ERROR      = ACTION_AUDIO_PLAYER_BASE + "AudioCacheLoader.broadcast.ERROR",
        ACTION_AUDIO_CACHE_UPDATER_SET_DOWNLOADED = ACTION_AUDIO_PLAYER_BASE + "AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String
        EXTRA_FILE = PACKAGE_NAME + ".extra.FILE",
        EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI",
        EXTRA_TO_PATH = PACKAGE_NAME + ".extra.TO_PATH",
        EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE",
        EXTRA_OVERWRITE = PACKAGE_NAME + ".extra.OVERWRITE",
        EXTRA_TIMESTAMP = PACKAGE_NAME + ".extra.TIMESTAMP",
        EXTRA_STATUS = PACKAGE_NAME + ".extra.STATUS",
        EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY",
        EXTRA_AUTOPLAY_INTENT = PACKAGE_NAME + ".extra.AUTOPLAY_INTENT",
        EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME",
        EXTRA_AUDIO_CACHE_FILENAME = PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME",
        EXTRA_MERGE_AND_DELETE = PACKAGE_NAME + ".extra.MERGE_AND_DELETE",
        EXTRA_ONLY_IF_CHANGED = PACKAGE_NAME + ".extra.ONLY_IF_CHANGED",
        EXTRA_ACCEPT_HEADER = PACKAGE_NAME + ".extra.ACCEPT_HEADER",
        EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES",
        EXTRA_PROGRESS_BYTES = PACKAGE_NAME + ".extra.PROGRESS_BYTES",
        EXTRA_TOTAL_BYTES = PACKAGE_NAME + ".extra.TOTAL_BYTES";

    /**
     * Passed to the downloader as the one unacceptable MIME type.
     */
    private static final String
        MIME_TYPE_HTML = "text/html";

}
