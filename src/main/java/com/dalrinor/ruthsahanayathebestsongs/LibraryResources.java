package com.dalrinor.ruthsahanayathebestsongs;

/**
 * The resources of the view library, made by aapt into the app's R.
 */
public final class LibraryResources {
    public static final class styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
