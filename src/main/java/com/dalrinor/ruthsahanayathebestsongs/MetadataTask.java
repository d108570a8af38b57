/*
 * Subclasses fill loadResult or trackInfo in doInBackground and return true, or call fail() and
 * return its false. onPostExecute then runs on the main thread and calls every callback that is
 * set; each constructor sets exactly one, so one listener hears each outcome.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.os.AsyncTask;

/**
 * A track-info lookup off the main thread. Each kind of screen hears the outcome through its own
 * callback; a lookup that finds nothing hands on the empty result.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Boolean> {
    public interface Callback {
        void onMetadataReady(LoadResult result);
    }

    /** A live stream's status, when this looks one up. */
    protected LoadResult loadResult = LoadResult.empty();
    /** A file's tags, when this looks them up. */
    protected TrackInfo trackInfo = TrackInfo.empty();
    /**
     * Set only through fail(); stays null on success.
     */
    protected String error;
    protected int errorCode;

    private LoadResultCallback loadResultCallback;
    private StreamInfoCallback streamInfoCallback;
    private RemoteInfoCallback remoteInfoCallback;
    private Callback callback;
    private LiveStreamInfoTask.ResultListener resultListener;

    protected MetadataTask(LoadResultCallback callback) {
        loadResultCallback = callback;
    }

    protected MetadataTask(StreamInfoCallback callback) {
        streamInfoCallback = callback;
    }

    protected MetadataTask(RemoteInfoCallback callback) {
        remoteInfoCallback = callback;
    }

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    protected MetadataTask(LiveStreamInfoTask.ResultListener listener) {
        resultListener = listener;
    }

    /** Records why the lookup failed, and returns false for doInBackground to return. */
    protected Boolean fail(String message, int code) {
        // error and errorCode reach only a ResultListener, in onPostExecute.
        error = message;
        errorCode = code;
        return false;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        // On failure the status callbacks get the shared empty result, never a half-filled one;
        // only the ResultListener hears the message and code.
        LoadResult result = succeeded ? loadResult : LoadResult.empty();
        if (loadResultCallback != null) {
            loadResultCallback.onLoadResult(succeeded ? LoadResultCallback.STATUS_SUCCEEDED : LoadResultCallback.STATUS_FAILED, result);
        }
        if (streamInfoCallback != null) {
            streamInfoCallback.onStreamInfoLoaded(result);
        }
        if (callback != null) {
            callback.onMetadataReady(result);
        }
        if (remoteInfoCallback != null) {
            // Remote-info listeners get tags rather than a LoadResult; a failure gives them
            // TrackInfo.empty().
            remoteInfoCallback.onMetadataLoaded(succeeded ? trackInfo : TrackInfo.empty());
        }
        if (resultListener != null) {
            if (succeeded) {
                resultListener.onLoaded(loadResult);
            } else {
                resultListener.onError(error, errorCode);
            }
        }
    }
}
