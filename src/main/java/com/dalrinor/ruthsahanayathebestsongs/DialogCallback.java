/*
 * One callback, called once a track's tags are known or found missing.
 */
package com.dalrinor.ruthsahanayathebestsongs;

/** Fills the track-info dialog with a track's tags, null when there are none. */
public interface DialogCallback {
    void onTrackInfo(TrackInfo info);
}
