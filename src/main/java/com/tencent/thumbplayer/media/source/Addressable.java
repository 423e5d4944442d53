/*
 * Gives every source, stream set, track and segment a URL and a track id.
 */
package com.tencent.thumbplayer.media.source;

public interface Addressable {
    String getUrl();
    int getTrackId();
}
