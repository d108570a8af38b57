package com.dalrinor.ruthsahanayathebestsongs;

final class Audio357275$16 implements LiveStreamInfoTask.ResultListener {
	final Audio357275 this$0;
	final AudioItem val$a;

	Audio357275$16(Audio357275 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audio357275.access$3300(this$0, val$a, result);
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Only a page that was not understood and a failed connection keep their message. Every
		// other error is dropped here.
		if (errorCode == LiveStreamInfoTask.ERROR_BAD_PAGE || errorCode == LiveStreamInfoTask.ERROR_CONNECTION) {
			this$0.infoErrorMessage = error;
		}
	}
}
