/*
 * Groups an addressable item's tracks into video, audio and subtitle lists.
 */
package com.tencent.thumbplayer.media.source;

import java.util.List;

public interface MediaStreams extends Addressable {
    List<Track> getVideoStreams();
    List<Track> getAudioStreams();
    List<Track> getSubtitleStreams();
}
