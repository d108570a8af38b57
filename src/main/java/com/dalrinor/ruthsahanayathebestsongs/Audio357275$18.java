package com.dalrinor.ruthsahanayathebestsongs;

final class Audio357275$18 implements Runnable {
	final Audio357275 this$0;
	final AudioItem val$a;

	Audio357275$18(Audio357275 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void run() {
		// This shows the same dialog as when track info arrives, but with empty texts.
		this$0.removeDialog(Audio357275.DIALOG_GET_TRACK_INFO);
		Audio357275.access$5300(this$0);
		Audio357275.access$5500(this$0);

		this$0.dialogTitle = val$a.title;
		this$0.dialogPrimaryText = "";
		this$0.dialogSecondaryText = "";
		this$0.dialogExtraText = "";
		this$0.dialogNote = "";
		this$0.dialogDetails = val$a.description;
		Audio357275.access$5100(this$0);
		// The ready flag is set even without track info, so the info dialog can still be shown.
		this$0.trackInfoReady = true;
		this$0.showDialog(Audio357275.DIALOG_TRACK_INFO);
	}
}
