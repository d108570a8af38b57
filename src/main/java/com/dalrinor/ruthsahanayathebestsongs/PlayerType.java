/*
 * Only one playback kind exists, so a switch over it has a single case.
 */
package com.dalrinor.ruthsahanayathebestsongs;

/** How tracks are played: streamed by AudioService. */
public enum PlayerType {
    STREAM
}
