package com.dalrinor.ruthsahanayathebestsongs;

final class Audio357275$17 implements DialogCallback {
	final Audio357275 this$0;
	final AudioItem val$a;

	Audio357275$17(Audio357275 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// The progress dialog is removed before the info dialog is shown.
		this$0.removeDialog(Audio357275.DIALOG_GET_TRACK_INFO);
		Audio357275.access$5300(this$0);

		this$0.dialogTitle = val$a.title;
		// A missing track info gives empty texts rather than nulls, so the dialog fields are never
		// null.
		if (ti == null) {
			this$0.dialogPrimaryText = "";
			this$0.dialogSecondaryText = "";
			this$0.dialogExtraText = "";
		} else {
			this$0.dialogPrimaryText = ti.artist;
			this$0.dialogSecondaryText = ti.album;
			this$0.dialogExtraText = ti.year;
		}
		this$0.dialogNote = "";
		this$0.dialogDetails = val$a.description;
		Audio357275.access$5100(this$0);
		this$0.trackInfoReady = true;
		Audio357275.access$5500(this$0);
		// All fields and the ready flag are set first, so the info dialog is built from this
		// track's values.
		this$0.showDialog(Audio357275.DIALOG_TRACK_INFO);
	}
}
