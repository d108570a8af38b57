package com.dalrinor.ruthsahanayathebestsongs;

import android.widget.Toast;

final class Audio357280$19 implements Runnable {
    final Audio357280 activity;

    Audio357280$19(Audio357280 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
