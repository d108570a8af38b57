package com.dalrinor.ruthsahanayathebestsongs;

final class Audio357280$16 implements LiveStreamInfoTask.ResultListener {
    final Audio357280 activity;
    final AudioItem item;

    Audio357280$16(Audio357280 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int errCode) {
        // Codes -1 and -3 store the message on the activity. -2 and any other code leave it
        // unchanged.
        switch (errCode) {
            case -3:
                this.activity.lastBad7Html = message;
                return;
            case -2:
                return;
            case -1:
                this.activity.lastBad7Html = message;
                return;
            default:
        }
    }
}
