/*
 * Callback that turns a finished track info lookup for one item into the track info dialog. It
 * drops the progress dialog and resets the fields. It then takes the title and description from
 * the item and the artist, album and year from the lookup, and leaves the Shoutcast text empty.
 */
package com.dalrinor.ruthsahanayathebestsongs;

final class Audio357275_TrackInfoCallback implements DialogCallback {
	final Audio357275 audio;
	final AudioItem item;

	Audio357275_TrackInfoCallback(Audio357275 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the info dialog is shown.
		audio.removeDialog(Audio357275.DIALOG_GET_TRACK_INFO);
		audio.resetTrackInfo();

		audio.trackInfoTitle = item.title;
		// A missing track info gives empty texts rather than nulls, so the dialog fields are never
		// null.
		if (trackInfo == null) {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		} else {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// setTrackInfoText runs after every text field is assigned, so it sees this track's
		// values.
		audio.setTrackInfoText();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		// All fields and showingTrackInfo are set first, so the info dialog is built from this
		// track's values.
		audio.showDialog(Audio357275.DIALOG_TRACK_INFO);
	}
}
