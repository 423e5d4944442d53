package com.tencent.tav.hSMnJ;

import com.tencent.tav.coremedia.Vtqjy_2;

/**
 * Stand-in for the media core's track segment (not served): a media type and a time range.
 */
public class PiaCa {
    private final int mediaType;
    protected Vtqjy_2 timeRange;

    public PiaCa(int mediaType, Vtqjy_2 timeRange) {
        this.mediaType = mediaType;
        this.timeRange = timeRange;
    }

    /** The media type. */
    public int hSMnJ() {
        return mediaType;
    }

    /** The time range. */
    public Vtqjy_2 XJ4ms() {
        return timeRange;
    }

    @Override
    public String toString() {
        return "Segment{mediaType=" + mediaType + ", timeRange=" + (timeRange == null ? "none" : timeRange.QHfsN()) + '}';
    }
}
