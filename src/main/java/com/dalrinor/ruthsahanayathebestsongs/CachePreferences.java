package com.dalrinor.ruthsahanayathebestsongs;

/**
 * The cache settings. The app offers no screen to change them, so caching is always on.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    public static boolean isEnabled() {
        return true;
    }
}
