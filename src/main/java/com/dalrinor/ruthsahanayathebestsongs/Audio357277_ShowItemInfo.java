/*
 * Runnable that swaps the progress dialog of a track-info lookup for the info dialog, filled only
 * from the bound AudioItem: it resets the screen's trackInfo fields, assigns title and
 * description, blanks the rest, builds the text, flags the dialog as showing and then shows it.
 */
package com.dalrinor.ruthsahanayathebestsongs;

// Shows the track info dialog with only the item's own title and description
final class Audio357277_ShowItemInfo implements Runnable {

    final Audio357277 audio;
    final AudioItem item;
	
	Audio357277_ShowItemInfo(Audio357277 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public void run() {
		audio.removeDialog(Audio357277.DIALOG_GET_TRACK_INFO);

		audio.resetTrackInfo();
		// Here the dialog is prepared before the fields are set; artist, album, year and shoutcast
		// stay empty.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Called only after every trackInfo field is assigned, so the text is built from this
		// item's values and not from leftovers of an earlier track.
		audio.setTrackInfoText();
		audio.showingTrackInfo = true;
		// The flag is set before the dialog is shown.
		audio.showDialog(Audio357277.DIALOG_TRACK_INFO);
	}	    
}
