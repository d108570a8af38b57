/*
 * DialogCallback run when a track-info lookup on Audio357280 finishes. It closes the progress
 * dialog, fills the activity's trackInfo fields from the bound item and the optional TrackInfo,
 * builds the text, and only then prepares and shows the info dialog.
 */
package com.dalrinor.ruthsahanayathebestsongs;

final class Audio357280_TrackInfoCallback implements DialogCallback {
    final Audio357280 activity;
    final AudioItem item;

    Audio357280_TrackInfoCallback(Audio357280 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed first, so it is not left open under the info dialog.
        this.activity.removeDialog(Audio357280.DIALOG_GET_TRACK_INFO);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo blanks artist, album and year instead of keeping values from an earlier
        // track.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared, because this path has no value for it.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setTrackInfoText();
        // Set before showDialog(2) so the activity treats the info dialog as showing.
        this.activity.showingTrackInfo = true;
        // Prepared after the fields and text are set, unlike ShowItemInfo, which prepares before
        // assigning them.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(Audio357280.DIALOG_TRACK_INFO);
    }
}
