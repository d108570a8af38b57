/*
 * Runnable that closes the progress dialog of a track-info lookup on Audio357280 and shows the
 * info dialog, filled only from the bound AudioItem's title and description, with artist, album,
 * year and shoutcast blanked.
 */
package com.dalrinor.ruthsahanayathebestsongs;

final class Audio357280_ShowItemInfo implements Runnable {
    final Audio357280 activity;
    final AudioItem item;

    Audio357280_ShowItemInfo(Audio357280 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio357280.DIALOG_GET_TRACK_INFO);
        this.activity.resetTrackInfo();
        // The dialog is prepared before any field is assigned, after the reset; the text is built
        // only once all fields are set.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setTrackInfoText();
        // Set before showDialog so the flag already holds when the info dialog appears.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio357280.DIALOG_TRACK_INFO);
    }
}
