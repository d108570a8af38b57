/*
 * A holder for an audio file's tags, whose public fields RemoteInfoTask.readTags fills.
 */
package com.dalrinor.ruthsahanayathebestsongs;

/**
 * The tags of an audio file; each is "" when the file has none.
 */
public class TrackInfo {
    /**
     * Shared by every caller of empty(), so its fields must be left unchanged.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /** The shared result that means no information. */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
