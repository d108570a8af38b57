/*
 * Listener given to a LiveStreamInfoTask for one AudioItem. A loaded result goes, together with
 * that item, to the screen's showTrackInfo; an error may store the returned page in lastBadHtml
 * and shows nothing.
 */
package com.dalrinor.ruthsahanayathebestsongs;

// Receives the outcome of loading track info for an item
final class Audio357279_StreamInfoListener implements LiveStreamInfoTask.ResultListener {

    final Audio357279 audio;
    final AudioItem item;
    
    Audio357279_StreamInfoListener(Audio357279 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onLoaded(LoadResult result) {
    	// The item is the one bound at construction, so the result is paired with the track that
    	// was asked about.
    	audio.showTrackInfo(item, result);
	}

	@Override
	public void onError(String html, int status_code) {
    	// Only a page that was not understood and a failed connection record the page in
    	// lastBadHtml; every other code is ignored and leaves it unchanged.
    	switch(status_code) {
    		case LiveStreamInfoTask.ERROR_BAD_PAGE:
    		case LiveStreamInfoTask.ERROR_CONNECTION:
    			audio.lastBadHtml = html;
    			break;
    	}
	}	    
}
