/*
 * Answers podcast settings through static calls; nothing is read from storage, so every caller
 * gets STREAM.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.content.Context;

/**
 * The podcast settings. The app offers no screen to change them, so tracks are always streamed.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // The context is never used, so any context works here.
        return PlayerType.STREAM;
    }
}
