package com.tencent.tav.asset;

import com.tencent.tav.coremedia.MediaTimeRange;

/**
 * Stand-in for the media core's track segment (not served): a media type and a time range.
 */
public class Segment {
    private final int mediaType;
    protected MediaTimeRange timeRange;

    public Segment(int mediaType, MediaTimeRange timeRange) {
        this.mediaType = mediaType;
        this.timeRange = timeRange;
    }

    /** The media type. */
    public int getMediaType() {
        return mediaType;
    }

    /** The time range. */
    public MediaTimeRange getTimeRange() {
        return timeRange;
    }

    @Override
    public String toString() {
        return "Segment{mediaType=" + mediaType + ", timeRange=" + (timeRange == null ? "none" : timeRange.toSimpleString()) + '}';
    }
}
