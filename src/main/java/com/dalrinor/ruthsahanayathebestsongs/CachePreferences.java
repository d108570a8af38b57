/*
 * Fixed answers with no storage behind them: caching on and automatic re-enqueueing off;
 * isCacheEnabled follows isEnabled, so changing one changes both.
 */
package com.dalrinor.ruthsahanayathebestsongs;

/**
 * The cache settings. The app offers no screen to change them: caching is on, and queued
 * downloads are not started again on their own.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    public static boolean isEnabled() {
        return true;
    }

    /** Whether downloaded files count for the screens' cache states. */
    public static boolean isCacheEnabled() {
        return isEnabled();
    }

    /** Whether queued downloads are enqueued again when a screen syncs its cache states. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
