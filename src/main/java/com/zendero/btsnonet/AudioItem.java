/*
 * An immutable value holding one track's title, URL, description and track type; the URL is what
 * AudioItemLoader and the cache key on.
 */
package com.zendero.btsnonet;

/**
 * One track of a playlist.
 */
final class AudioItem {

    final String title;
    final String url;
    final String description;
    final String trackType;

    AudioItem(String title, String url, String description, String trackType) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.trackType = trackType;
    }
}
