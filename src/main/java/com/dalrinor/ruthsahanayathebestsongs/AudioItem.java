/*
 * Describes one playlist entry and tells entries apart: by kind, by URI (also the cache key) and
 * by display text. Two entries count as the same track when both kind and URI match, and the
 * shared EMPTY entry never matches anything. Entries travel between components as Parcelables
 * whose write and read orders mirror each other.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file shipped with the app, a remote file, a live stream or a
 * podcast feed.
 */
public class AudioItem implements Parcelable {
    /**
     * Only REMOTE_FILE is cacheable; only LIVE_STREAM reports isLiveStream.
     */
    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared placeholder; isSameAs tests for it by identity, so even an equal copy made elsewhere
     * is not treated as EMPTY.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    /** The asset's file name under the playlist's folder, or the URL; also the cache key. */
    public String uri;
    public String title;
    public String description;
    /**
     * Artist, album and year are not set by the constructor and stay null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is never the same as a real one. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file can be downloaded into the cache; a live stream cannot. */
    public boolean isCacheable() {
        // Assets, live streams and podcast feeds all return false.
        return type == Type.REMOTE_FILE;
    }

    public boolean isSameAs(AudioItem other) {
        // Title and description are ignored: two items with the same type and URI but different
        // titles are the same. A null URI never matches, not even itself.
        return other != null && this != EMPTY && other != EMPTY && type == other.type
                && uri != null && uri.equals(other.uri);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Null-safe for both: a null a or b gives false.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must stay identical to the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type must be non-null here, or name() throws NullPointerException.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            // Built with a null type that is filled in a few lines below, once the strings before
            // it have been read in order.
            AudioItem item = new AudioItem(uri, title, description, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws IllegalArgumentException if the name is not a Type.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
