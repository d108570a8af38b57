/*
 * Declares one callback that receives a cache key and its new CacheState.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import com.dalrinor.ruthsahanayathebestsongs.CacheItem.CacheState;

public interface AudioCacheStatusListener {
    void onStatusChanged(String key, CacheState state);
}
