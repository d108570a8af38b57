/*
 * Runnable posted when a track-info lookup for Audio357279 fails; it only closes the progress
 * dialog and toasts the failure, leaving the trackInfo fields and showingTrackInfo as they were.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.widget.Toast;

// Dismisses the progress dialog and reports that track info could not be retrieved
final class Audio357279_TrackInfoFailure implements Runnable {

    final Audio357279 audio;
    
    Audio357279_TrackInfoFailure(Audio357279 a) {
		audio = a;
	}

	@Override
	public void run() {
		// The progress dialog is removed first, then a long toast reports the failure.
		audio.removeDialog(Audio357279.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	    
}
