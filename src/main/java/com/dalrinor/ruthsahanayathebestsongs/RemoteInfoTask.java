/*
 * Reads the title, artist, album and year tags of a remote audio URL with MediaMetadataRetriever
 * on the task's background thread. It stores them in the inherited trackInfo field. The three
 * constructors hand their different callback kinds on to MetadataTask. A failure goes to the
 * inherited fail method with LiveStreamInfoTask's connection error code.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web.
 */
public class RemoteInfoTask extends MetadataTask<String> {
    public RemoteInfoTask(LoadResultCallback callback) {
        super(callback);
    }

    public RemoteInfoTask(MetadataTask.Callback callback) {
        super(callback);
    }

    public RemoteInfoTask(RemoteInfoCallback callback) {
        super(callback);
    }

    /**
     * Package-visible and static, so the tags can be read from any prepared retriever; a missing
     * tag becomes "", so no field is ever null.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used, and it is opened with an empty header map.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            trackInfo = readTags(retriever);
            return true;
        } catch (RuntimeException e) {
            // setDataSource reports an unreachable or unreadable URL as a runtime exception, and
            // the task's result is whatever fail returns.
            return fail(e.toString(), LiveStreamInfoTask.ERROR_CONNECTION);
        } finally {
            try {
                // Runs in finally so the retriever is released on success and on failure alike.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
