/*
 * Listener given to a LiveStreamInfoTask for one AudioItem. A loaded result is forwarded with that
 * item to the activity's showTrackInfo. On an error, only a bad page or a failed connection store
 * the message in lastBad7Html, and nothing is shown.
 */
package com.dalrinor.ruthsahanayathebestsongs;

final class Audio357280_StreamInfoListener implements LiveStreamInfoTask.ResultListener {
    final Audio357280 activity;
    final AudioItem item;

    Audio357280_StreamInfoListener(Audio357280 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // The item is the one bound at construction, so the result is paired with the track that
        // was asked about.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int errCode) {
        // A failed connection and a page that was not understood store the message on the
        // activity. A cancelled lookup and any other code leave it unchanged.
        switch (errCode) {
            case LiveStreamInfoTask.ERROR_BAD_PAGE:
                this.activity.lastBad7Html = message;
                return;
            case LiveStreamInfoTask.ERROR_CANCELLED:
                return;
            case LiveStreamInfoTask.ERROR_CONNECTION:
                this.activity.lastBad7Html = message;
                return;
            // Unknown codes fall through and return without touching the activity.
            default:
        }
    }
}
