/*
 * Reads the tags of a packaged asset on a background thread. MediaMetadataRetriever is given the
 * descriptor together with its start offset and length, because an asset's descriptor covers only
 * a region of a larger file. RemoteInfoTask.readTags fills trackInfo, and any runtime failure goes
 * through fail with LiveStreamInfoTask.ERROR_BAD_PAGE. The finally block releases the retriever
 * and closes the descriptor on both paths, so the caller hands ownership of the descriptor to this
 * task.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file shipped in the app's assets.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {
    public AssetInfoTask(LoadResultCallback callback) {
        super(callback);
    }

    public AssetInfoTask(MetadataTask.Callback callback) {
        super(callback);
    }

    public AssetInfoTask(RemoteInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Boolean doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            trackInfo = RemoteInfoTask.readTags(retriever);
            return true;
        } catch (RuntimeException e) {
            return fail(e.toString(), LiveStreamInfoTask.ERROR_BAD_PAGE);
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
