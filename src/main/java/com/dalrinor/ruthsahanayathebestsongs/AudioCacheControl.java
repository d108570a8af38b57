/*
 * Contract a bound client uses to drive the audio cache: single downloads are queued, cancelled
 * and deleted by key, their progress and status are set, their cache item and path are read, and
 * whole cache files are selected or merged by file name.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import com.dalrinor.ruthsahanayathebestsongs.CacheItem.CacheState;

/**
 * What a bound client asks of the audio cache; keys are the tracks' URIs.
 */
public interface AudioCacheControl {
    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    boolean enqueueDownload(String key);

    CacheItem getCacheItem(String key);

    String getCachePath(String key);

    boolean hasItem(String key);

    boolean isInCache(String key);

    void mergeCache(String filename);

    void selectFile(String filename);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheState status);
}
