/*
 * Runnable that shows the track info dialog for one item using only the item's own title and
 * description. It removes the progress dialog, resets and prepares the info fields, then fills
 * them and opens the dialog.
 */
package com.dalrinor.ruthsahanayathebestsongs;

final class Audio357275_ShowItemInfo implements Runnable {
	final Audio357275 audio;
	final AudioItem item;

	Audio357275_ShowItemInfo(Audio357275 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This shows the same dialog as when track info arrives, but with empty texts.
		audio.removeDialog(Audio357275.DIALOG_GET_TRACK_INFO);
		audio.resetTrackInfo();
		// Here the dialog is prepared before the fields are filled, while the callback prepares it
		// after.
		audio.prepareTrackInfoDialog();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoText();
		// showingTrackInfo is set even without track info, so the info dialog can still be shown.
		audio.showingTrackInfo = true;
		audio.showDialog(Audio357275.DIALOG_TRACK_INFO);
	}
}
