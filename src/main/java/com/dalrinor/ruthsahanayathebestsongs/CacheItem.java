/*
 * A mutable holder of one track's cache state, file path and progress; empty() returns a fresh
 * instance on each call, so callers may change it.
 */
package com.dalrinor.ruthsahanayathebestsongs;

/**
 * What the cache knows of one track.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True when the downloaded file is present. */
    public boolean marked;
    public String cachePath = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
