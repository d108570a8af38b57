/*
 * Runnable that ends a failed track-info lookup on the Audio357275 screen by closing the lookup's
 * progress dialog and showing a long toast; it changes no other state on the screen.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.widget.Toast;

final class Audio357275_TrackInfoFailure implements Runnable {
	/**
	 * The screen whose dialog is removed; it is also the Context for the toast.
	 */
	final Audio357275 audio;

	Audio357275_TrackInfoFailure(Audio357275 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// This dismisses the progress dialog and reports that no track info could be got.
		audio.removeDialog(Audio357275.DIALOG_GET_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
