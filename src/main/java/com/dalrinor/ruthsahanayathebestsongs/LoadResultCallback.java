/*
 * Status codes and one callback; MetadataTask only ever sends SUCCEEDED or FAILED.
 */
package com.dalrinor.ruthsahanayathebestsongs;

/** Hears how a track-info lookup ended, with its status. */
public interface LoadResultCallback {
    int STATUS_SUCCEEDED = 0;
    int STATUS_CANCELLED = 1;
    int STATUS_FAILED = 2;

    void onLoadResult(int status, LoadResult result);
}
