/*
 * Immutable result handed to AudioItemLoader listeners, such as PlayTrackListener.onResult.
 */
package com.zendero.btsnonet;

/**
 * What AudioItemLoader got for a track: the path of its file, or null when the load failed.
 */
final class LoadResult {

    final String path;

    LoadResult(String path) {
        this.path = path;
    }
}
