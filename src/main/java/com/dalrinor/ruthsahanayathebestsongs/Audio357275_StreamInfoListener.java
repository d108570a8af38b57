/*
 * Receives the result of a live stream info lookup for one item. A loaded result is passed with
 * that item to the audio's showTrackInfo, and some errors leave their message in infoErrorMessage.
 */
package com.dalrinor.ruthsahanayathebestsongs;

final class Audio357275_StreamInfoListener implements LiveStreamInfoTask.ResultListener {
	final Audio357275 audio;
	final AudioItem item;

	Audio357275_StreamInfoListener(Audio357275 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Only a page that was not understood and a failed connection keep their message. Every
		// other error is dropped here.
		if (errorCode == LiveStreamInfoTask.ERROR_BAD_PAGE || errorCode == LiveStreamInfoTask.ERROR_CONNECTION) {
			// Nothing is shown here; the message is only stored.
			audio.infoErrorMessage = error;
		}
	}
}
