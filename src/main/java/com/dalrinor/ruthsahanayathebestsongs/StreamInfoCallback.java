/*
 * A single-method listener, so a lambda or an anonymous class can implement it.
 */
package com.dalrinor.ruthsahanayathebestsongs;

/** Hears a live stream's status: LoadResult.empty() when it could not be read. */
public interface StreamInfoCallback {
    boolean onStreamInfoLoaded(LoadResult result);
}
