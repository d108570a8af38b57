/*
 * A mutable holder of a stream's counts and title; empty() returns one shared instance, so
 * changing its fields changes every empty result.
 */
package com.dalrinor.ruthsahanayathebestsongs;

/**
 * A live stream's status, as its SHOUTcast server reports it.
 */
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    public int currentListeners;
    /** Non-zero while the stream is on the air. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package-private: LiveStreamInfoTask sets it, other packages read it through getStreamTitle.
     */
    String streamTitle = "";

    /** The shared result that means no information. */
    public static LoadResult empty() {
        return EMPTY;
    }

    /** The song now on the air, "" when none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
