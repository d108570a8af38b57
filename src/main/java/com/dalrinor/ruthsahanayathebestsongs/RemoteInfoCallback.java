/*
 * Declares the tag listener that one of RemoteInfoTask's constructors accepts.
 */
package com.dalrinor.ruthsahanayathebestsongs;

/** Hears an audio file's tags: TrackInfo.empty() when they could not be read. */
public interface RemoteInfoCallback {
    boolean onMetadataLoaded(TrackInfo info);
}
