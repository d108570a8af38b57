/*
 * Runnable posted when a track-info lookup on Audio357280 fails: it removes the progress dialog
 * and shows a long toast, touching no trackInfo field.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.widget.Toast;

final class Audio357280_TrackInfoFailure implements Runnable {
    final Audio357280 activity;

    Audio357280_TrackInfoFailure(Audio357280 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio357280.DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
