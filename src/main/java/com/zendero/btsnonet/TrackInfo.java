/*
 * Reads artist, album and year from a file path with MediaMetadataRetriever inside the
 * constructor, so an instance always holds all three, never null.
 */
package com.zendero.btsnonet;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file; a missing tag is "".
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    // reads the file's tags; slow, so not on the main thread.
    TrackInfo(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        } finally {
            // Release runs even when setDataSource throws, so the retriever's native resources are
            // freed on a bad path; the exception then leaves no instance.
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
