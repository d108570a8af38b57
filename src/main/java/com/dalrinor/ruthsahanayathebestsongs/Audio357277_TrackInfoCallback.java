/*
 * DialogCallback run when a track-info lookup finishes: it closes the progress dialog and shows
 * the info dialog for the bound AudioItem. Title and description always come from the item;
 * artist, album and year come from the TrackInfo when one is given.
 */
package com.dalrinor.ruthsahanayathebestsongs;

// Shows the track info dialog with the retrieved details, if any
final class Audio357277_TrackInfoCallback implements DialogCallback {

    final Audio357277 audio;
    final AudioItem item;
	
	Audio357277_TrackInfoCallback(Audio357277 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed first so it is not left open while the info dialog is
		// shown.
		audio.removeDialog(Audio357277.DIALOG_GET_TRACK_INFO);

		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// With no trackInfo, artist, album and year are set to empty strings so no earlier values
		// are shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// Shoutcast is blanked on this path whatever the TrackInfo holds.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoText();
		audio.showingTrackInfo = true;
		
		// Unlike the ShowItemInfo runnable, the dialog is prepared here after the fields and text
		// are set and just before it is shown.
		audio.prepareTrackInfoDialog();
		audio.showDialog(Audio357277.DIALOG_TRACK_INFO);
	}	    
}
