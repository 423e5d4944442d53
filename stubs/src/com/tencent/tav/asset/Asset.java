package com.tencent.tav.asset;

import com.tencent.tav.coremedia.MediaTime;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media core's asset (not served): a duration and its track segments.
 */
public class Asset {
    private final MediaTime duration;
    private final List<Segment> segments;

    public Asset(MediaTime duration, List<Segment> segments) {
        this.duration = duration;
        this.segments = segments;
    }

    /** The duration. */
    public MediaTime getDuration() {
        return duration;
    }

    /** The segments of one media type, in order. */
    public List<Segment> getSegments(int mediaType) {
        List<Segment> result = new ArrayList<>();
        for (Segment segment : segments) {
            if (segment.getMediaType() == mediaType) {
                result.add(segment);
            }
        }
        return result;
    }
}
