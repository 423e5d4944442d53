/*
 * A track that lists its segments and reports a duration and a codec id.
 */
package com.tencent.thumbplayer.media.source;

import java.util.List;

public interface Track extends Addressable {
    List<Segment> getSegments();
    long getDurationUs();
    int getCodecId();
}
